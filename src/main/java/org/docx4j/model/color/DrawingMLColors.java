package org.docx4j.model.color;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.dml.CTColor;
import org.docx4j.dml.CTHslColor;
import org.docx4j.dml.CTPresetColor;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTScRgbColor;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTSystemColor;

import jakarta.xml.bind.JAXBElement;

/**
 * Resolves a DrawingML colour to sRGB: a scheme colour through the theme, a
 * preset colour by its name, a system colour by its last computed value, HSL
 * and scRGB converted, and then the colour's transforms applied in their order.
 */
public final class DrawingMLColors {
	
	// ST_PresetColorVal: each name followed by its sRGB value.
	private static final Map<String, Integer> PRESETS = new HashMap<>();
	static {
		String[] table = ("aliceBlue F0F8FF antiqueWhite FAEBD7 aqua 00FFFF aquamarine 7FFFD4"
				+ " azure F0FFFF beige F5F5DC bisque FFE4C4 black 000000 blanchedAlmond FFEBCD"
				+ " blue 0000FF blueViolet 8A2BE2 brown A52A2A burlyWood DEB887 cadetBlue 5F9EA0"
				+ " chartreuse 7FFF00 chocolate D2691E coral FF7F50 cornflowerBlue 6495ED"
				+ " cornsilk FFF8DC crimson DC143C cyan 00FFFF dkBlue 00008B dkCyan 008B8B"
				+ " dkGoldenrod B8860B dkGray A9A9A9 dkGreen 006400 dkKhaki BDB76B dkMagenta 8B008B"
				+ " dkOliveGreen 556B2F dkOrange FF8C00 dkOrchid 9932CC dkRed 8B0000"
				+ " dkSalmon E9967A dkSeaGreen 8FBC8F dkSlateBlue 483D8B dkSlateGray 2F4F4F"
				+ " dkTurquoise 00CED1 dkViolet 9400D3 deepPink FF1493 deepSkyBlue 00BFFF"
				+ " dimGray 696969 dodgerBlue 1E90FF firebrick B22222 floralWhite FFFAF0"
				+ " forestGreen 228B22 fuchsia FF00FF gainsboro DCDCDC ghostWhite F8F8FF gold FFD700"
				+ " goldenrod DAA520 gray 808080 green 008000 greenYellow ADFF2F honeydew F0FFF0"
				+ " hotPink FF69B4 indianRed CD5C5C indigo 4B0082 ivory FFFFF0 khaki F0E68C"
				+ " lavender E6E6FA lavenderBlush FFF0F5 lawnGreen 7CFC00 lemonChiffon FFFACD"
				+ " ltBlue ADD8E6 ltCoral F08080 ltCyan E0FFFF ltGoldenrodYellow FAFAD2"
				+ " ltGray D3D3D3 ltGreen 90EE90 ltPink FFB6C1 ltSalmon FFA07A ltSeaGreen 20B2AA"
				+ " ltSkyBlue 87CEFA ltSlateGray 778899 ltSteelBlue B0C4DE ltYellow FFFFE0"
				+ " lime 00FF00 limeGreen 32CD32 linen FAF0E6 magenta FF00FF maroon 800000"
				+ " medAquamarine 66CDAA medBlue 0000CD medOrchid BA55D3 medPurple 9370DB"
				+ " medSeaGreen 3CB371 medSlateBlue 7B68EE medSpringGreen 00FA9A"
				+ " medTurquoise 48D1CC medVioletRed C71585 midnightBlue 191970 mintCream F5FFFA"
				+ " mistyRose FFE4E1 moccasin FFE4B5 navajoWhite FFDEAD navy 000080 oldLace FDF5E6"
				+ " olive 808000 oliveDrab 6B8E23 orange FFA500 orangeRed FF4500 orchid DA70D6"
				+ " paleGoldenrod EEE8AA paleGreen 98FB98 paleTurquoise AFEEEE paleVioletRed DB7093"
				+ " papayaWhip FFEFD5 peachPuff FFDAB9 peru CD853F pink FFC0CB plum DDA0DD"
				+ " powderBlue B0E0E6 purple 800080 red FF0000 rosyBrown BC8F8F royalBlue 4169E1"
				+ " saddleBrown 8B4513 salmon FA8072 sandyBrown F4A460 seaGreen 2E8B57"
				+ " seaShell FFF5EE sienna A0522D silver C0C0C0 skyBlue 87CEEB slateBlue 6A5ACD"
				+ " slateGray 708090 snow FFFAFA springGreen 00FF7F steelBlue 4682B4 tan D2B48C"
				+ " teal 008080 thistle D8BFD8 tomato FF6347 turquoise 40E0D0 violet EE82EE"
				+ " wheat F5DEB3 white FFFFFF whiteSmoke F5F5F5 yellow FFFF00 yellowGreen 9ACD32")
				.split(" ");
		for (int i = 0; i < table.length; i += 2) {
			PRESETS.put(table[i], Integer.parseInt(table[i + 1], 16));
		}
	}
	
	private DrawingMLColors() {
	}
	
	/**
	 * The sRGB colour of a solid fill, a {@code CTColor}, or any of the six
	 * colour kinds; null for null, and for what cannot be resolved, such as a
	 * scheme colour without a theme.
	 */
	public static ResolvedColor resolve(Object colour, ThemeColors theme) {
		if (colour instanceof CTSolidColorFillProperties f) {
			return resolve(first(f.getSchemeClr(), f.getSrgbClr(), f.getPrstClr(),
					f.getSysClr(), f.getHslClr(), f.getScrgbClr()), theme);
		}
		if (colour instanceof CTColor c) {
			return resolve(first(c.getSchemeClr(), c.getSrgbClr(), c.getPrstClr(),
					c.getSysClr(), c.getHslClr(), c.getScrgbClr()), theme);
		}
		// red, green, blue and alpha, each 0..1
		double[] c;
		List<JAXBElement<?>> transforms;
		if (colour instanceof CTSchemeColor s) {
			// The theme's own entry is resolved without a theme, so a scheme
			// colour inside the scheme cannot loop.
			c = theme == null || s.getVal() == null ? null
					: rgba(resolve(theme.get(s.getVal().value()), null));
			transforms = s.getEGColorTransform();
		} else if (colour instanceof CTSRgbColor s) {
			c = hex(s.getVal());
			transforms = s.getEGColorTransform();
		} else if (colour instanceof CTPresetColor s) {
			Integer rgb = s.getVal() == null ? null : PRESETS.get(s.getVal().value());
			c = rgb == null ? null : rgb(rgb);
			transforms = s.getEGColorTransform();
		} else if (colour instanceof CTSystemColor s) {
			byte[] last = s.getLastClr();
			c = last == null || last.length != 3 ? null
					: rgb((last[0] & 255) << 16 | (last[1] & 255) << 8 | last[2] & 255);
			transforms = s.getEGColorTransform();
		} else if (colour instanceof CTHslColor s) {
			c = new double[] { 0, 0, 0, 1 };
			// The hue is in 60000ths of a degree, saturation and luminance in 1/100000.
			fromHsl(c, s.getHue() / 21600000.0, s.getSat() / 100000.0, s.getLum() / 100000.0);
			transforms = s.getEGColorTransform();
		} else if (colour instanceof CTScRgbColor s) {
			// scRGB is linear: each component is gamma-encoded into sRGB.
			c = new double[] { encode(s.getR() / 100000.0), encode(s.getG() / 100000.0),
					encode(s.getB() / 100000.0), 1 };
			transforms = s.getEGColorTransform();
		} else {
			return null;
		}
		if (c == null) {
			return null;
		}
		for (JAXBElement<?> t : transforms) {
			transform(c, t.getName().getLocalPart(), value(t.getValue()));
		}
		return new ResolvedColor((int) Math.round(c[0] * 255), (int) Math.round(c[1] * 255),
				(int) Math.round(c[2] * 255), (int) Math.round(c[3] * 100000));
	}
	
	private static Object first(Object... colours) {
		for (Object c : colours) {
			if (c != null) {
				return c;
			}
		}
		return null;
	}
	
	private static double[] rgba(ResolvedColor c) {
		return c == null ? null : new double[] { c.getRed() / 255.0, c.getGreen() / 255.0,
				c.getBlue() / 255.0, c.getAlpha() / 100000.0 };
	}
	
	private static double[] rgb(int rgb) {
		return new double[] { (rgb >> 16 & 255) / 255.0, (rgb >> 8 & 255) / 255.0,
				(rgb & 255) / 255.0, 1 };
	}
	
	private static double[] hex(String value) {
		try {
			return value == null || value.length() != 6 ? null : rgb(Integer.parseInt(value, 16));
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	// The val of a transform element; 0 for those without one, such as comp.
	private static double value(Object transform) {
		try {
			return ((Number) transform.getClass().getMethod("getVal").invoke(transform))
					.doubleValue();
		} catch (ReflectiveOperationException | ClassCastException e) {
			return 0;
		}
	}
	
	/**
	 * Applies one transform, as ECMA-376 defines it, to c. Percentages are in
	 * 1/100000 and angles in 60000ths of a degree; tint and shade work on the
	 * linear components, the hue, saturation and luminance transforms in HSL.
	 */
	private static void transform(double[] c, String name, double raw) {
		double v = raw / 100000;
		switch (name) {
		case "alpha" -> c[3] = v;
		case "alphaMod" -> c[3] *= v;
		case "alphaOff" -> c[3] += v;
		// A 10% tint is 10% of the colour and 90% white; a 10% shade is 10% of it and 90% black.
		case "tint" -> {
			for (int k = 0; k < 3; k++) {
				c[k] = encode(1 - (1 - decode(c[k])) * v);
			}
		}
		case "shade" -> {
			for (int k = 0; k < 3; k++) {
				c[k] = encode(decode(c[k]) * v);
			}
		}
		case "inv" -> {
			for (int k = 0; k < 3; k++) {
				c[k] = 1 - c[k];
			}
		}
		case "gray" -> c[0] = c[1] = c[2] = 0.3 * c[0] + 0.59 * c[1] + 0.11 * c[2];
		case "hue", "hueOff", "hueMod", "comp", "sat", "satOff", "satMod", "lum", "lumOff",
				"lumMod" -> {
			double[] hsl = toHsl(c);
			switch (name) {
			case "hue" -> hsl[0] = raw / 21600000;
			case "hueOff" -> hsl[0] += raw / 21600000;
			case "hueMod" -> hsl[0] *= v;
			case "comp" -> hsl[0] += 0.5;
			case "sat" -> hsl[1] = v;
			case "satOff" -> hsl[1] += v;
			case "satMod" -> hsl[1] *= v;
			case "lum" -> hsl[2] = v;
			case "lumOff" -> hsl[2] += v;
			default -> hsl[2] *= v;
			}
			fromHsl(c, hsl[0] - Math.floor(hsl[0]), clamp(hsl[1]), clamp(hsl[2]));
		}
		// gamma, invGamma and the red, green and blue transforms are not applied.
		default -> { }
		}
		for (int k = 0; k < 4; k++) {
			c[k] = clamp(c[k]);
		}
	}
	
	private static double clamp(double v) {
		return Math.max(0, Math.min(1, v));
	}
	
	// sRGB to linear
	private static double decode(double v) {
		return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
	}
	
	// linear to sRGB
	private static double encode(double v) {
		v = clamp(v);
		return v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
	}
	
	// Hue, saturation and luminance, each 0..1.
	private static double[] toHsl(double[] c) {
		double max = Math.max(c[0], Math.max(c[1], c[2]));
		double min = Math.min(c[0], Math.min(c[1], c[2]));
		double l = (max + min) / 2;
		double d = max - min;
		if (d == 0) {
			return new double[] { 0, 0, l };
		}
		double s = l <= 0.5 ? d / (max + min) : d / (2 - max - min);
		double h = max == c[0] ? (c[1] - c[2]) / d + (c[1] < c[2] ? 6 : 0)
				: max == c[1] ? (c[2] - c[0]) / d + 2 : (c[0] - c[1]) / d + 4;
		return new double[] { h / 6, s, l };
	}
	
	private static void fromHsl(double[] c, double h, double s, double l) {
		double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
		double p = 2 * l - q;
		c[0] = hue(p, q, h + 1 / 3.0);
		c[1] = hue(p, q, h);
		c[2] = hue(p, q, h - 1 / 3.0);
	}
	
	private static double hue(double p, double q, double t) {
		t -= Math.floor(t);
		if (t < 1 / 6.0) {
			return p + (q - p) * 6 * t;
		}
		if (t < 1 / 2.0) {
			return q;
		}
		if (t < 2 / 3.0) {
			return p + (q - p) * (2 / 3.0 - t) * 6;
		}
		return p;
	}
	
}
