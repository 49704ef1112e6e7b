package org.docx4j.chart.render.api;

import java.awt.Color;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.dml.CTGlowEffect;
import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTGradientStop;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTOuterShadowEffect;
import org.docx4j.dml.CTPatternFillProperties;
import org.docx4j.dml.CTRelativeRect;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.ThemeColors;

/**
 * Converts OOXML fill / line / effect declarations into the resolved AWT types
 * the {@link Drawing} model carries. All colours route through
 * {@link DrawingMLColors} — so theme palette, {@code lumMod} /
 * {@code lumOff} / {@code tint} / {@code shade} — onto the resolved sRGB
 * painted, never a DrawingML enum name.
 */
public final class Fills {

	private final ThemeColors theme;

	public Fills(ThemeColors theme) {
		this.theme = theme;
	}

	/** AWT colour for a resolved sRGB, or null. The alpha is in DrawingML
	 *  percentage units (100000 = opaque), not 0-255. */
	public static Color awt(ResolvedColor c) {
		if (c == null) {
			return null;
		}
		// Alpha arrives in 1/100000 units, so 100000 maps to 255 and 50000 to 127.5, which rounds
		// to 128.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(),
				(int) Math.round(255.0 * c.getAlpha() / 100000));
	}

	/** Solid fill colour of a shape, or null (no fill, or not a solid fill). */
	public Color fill(CTShapeProperties sp) {
		if (sp == null || sp.getNoFill() != null) {
			return null;
		}
		if (sp.getSolidFill() != null) {
			return awt(DrawingMLColors.resolve(sp.getSolidFill(), theme));
		}
		return null;
	}

	/** The shape's hosted gradient (its {@code a:gradFill}) lowered to a
	 *  {@link Drawing.Gradient}, or null (no gradient, or no stops). */
	public Drawing.Gradient gradient(CTShapeProperties sp) {
		return sp == null ? null : gradient(sp.getGradFill());
	}

	/** A {@code a:gradFill} lowered to a {@link Drawing.Gradient}: every stop's
	 *  colour resolved through the theme (any colour kind, grey if
	 *  unresolvable), stops sorted by position, positions saturated into
	 *  {@code [0,1]} and made strictly increasing. Handles both the linear
	 *  {@code a:lin} (angle / scaled) and the radial {@code a:path} (the
	 *  {@code fillToRect} as focus). Null if no usable stops. */
	public Drawing.Gradient gradient(CTGradientFillProperties g) {
		if (g == null || g.getGsLst() == null) {
			return null;
		}
		// Sort a copy so the stop list held by the gradient fill keeps its document order.
		List<CTGradientStop> gs = new ArrayList<>(g.getGsLst().getGs());
		if (gs.isEmpty()) {
			return null;
		}
		// List.sort is stable, so stops with equal positions keep their document order.
		gs.sort((a, b) -> Integer.compare(a.getPos(), b.getPos()));
		float[] stops = new float[gs.size()];
		Color[] cs = new Color[gs.size()];
		for (int i = 0; i < gs.size(); i++) {
			CTGradientStop st = gs.get(i);
			// The first colour kind present wins, in this order. A stop with none resolves to no
			// colour and is painted grey below.
			Object c = st.getSchemeClr() != null ? st.getSchemeClr()
					: st.getSrgbClr() != null ? st.getSrgbClr()
					: st.getPrstClr() != null ? st.getPrstClr()
					: st.getSysClr() != null ? st.getSysClr()
					: st.getHslClr() != null ? st.getHslClr()
					: st.getScrgbClr();
			cs[i] = awt(DrawingMLColors.resolve(c, theme));
			if (cs[i] == null) {
				cs[i] = Color.GRAY;
			}
			// The position is in 1/100000 units: 50000 becomes 0.5. Out-of-range values are
			// clamped into [0,1].
			float f = (float) Math.max(0, Math.min(1, st.getPos() / 100000.0));
			// A position that does not exceed its predecessor is nudged 1e-5 past it, so 0.4, 0.4
			// becomes 0.4, 0.40001. It is capped at 1, so trailing stops can still collide at 1.
			stops[i] = (i > 0 && f <= stops[i - 1])
					? Math.min(1f, stops[i - 1] + 1e-5f) : f;
		}
		// if the last stop collides with the one before it (clamped at 1),
		// pull the preceding stops back so the sequence stays strictly
		// increasing.
		if (stops.length > 1 && stops[stops.length - 1] <= stops[stops.length - 2]) {
			// Walk back from the end until a stop is already below its successor. For example,
			// 0.5, 1, 1 becomes 0.5, 0.99999, 1.
			for (int i = stops.length - 2; i >= 0 && stops[i] >= stops[i + 1]; i--) {
				stops[i] = stops[i + 1] - 1e-5f;
			}
		}
		if (g.getPath() != null) {
			// radial: path/fillToRect (l, t, r, b as fractions of the shape)
			// is passed on as the focus; absent, the centre.
			CTRelativeRect r = g.getPath().getFillToRect();
			// The focus order is l, t, r, b. Each value is a 1/100000 fraction, so 50000 is 0.5.
			double[] focus = r == null ? new double[] { 0.5, 0.5, 0.5, 0.5 }
					: new double[] {
							r.getL() / 100000.0, r.getT() / 100000.0,
							r.getR() / 100000.0, r.getB() / 100000.0 };
			// A radial gradient carries no angle or scaling, only the focus.
			return new Drawing.Gradient(stops, cs, false, 0, false, focus);
		}
		double angle = 0;
		boolean scaled = false;
		if (g.getLin() != null) {
			if (g.getLin().getAng() != null) {
				// The angle is in 60000ths of a degree: 5400000 becomes 90 degrees.
				angle = g.getLin().getAng().intValue() / 60000.0;
			}
			// An absent scaled attribute yields null, which counts as false here.
			scaled = Boolean.TRUE.equals(g.getLin().isScaled());
		}
		return new Drawing.Gradient(stops, cs, true, angle, scaled, null);
	}

	/** The shape's hosted effects (its {@code a:effectLst}) lowered to
	 *  {@link Drawing.Shadow}s: an {@code a:glow} becomes a soft halo; an
	 *  {@code a:outerShdw} becomes a drop-shadow. null if none. */
	public List<Drawing.Shadow> shadows(CTShapeProperties sp) {
		if (sp == null || sp.getEffectLst() == null) {
			return null;
		}
		List<Drawing.Shadow> out = new ArrayList<>();
		CTGlowEffect gl = sp.getEffectLst().getGlow();
		if (gl != null) {
			Object c = gl.getSchemeClr() != null ? gl.getSchemeClr()
					: gl.getSrgbClr() != null ? gl.getSrgbClr()
					: gl.getPrstClr() != null ? gl.getPrstClr()
					: gl.getSysClr() != null ? gl.getSysClr()
					: gl.getHslClr() != null ? gl.getHslClr()
					: gl.getScrgbClr();
			Drawing.Shadow g = Drawing.Shadow.glow(
					awt(DrawingMLColors.resolve(c, theme)), gl.getRad() / 12700.0);
			// A glow whose colour does not resolve, or whose radius is zero, is dropped.
			if (g.getColour() != null && g.getGlow() > 0) {
				out.add(g);
			}
		}
		CTOuterShadowEffect os = sp.getEffectLst().getOuterShdw();
		if (os != null) {
			Object c = os.getSchemeClr() != null ? os.getSchemeClr()
					: os.getSrgbClr() != null ? os.getSrgbClr()
					: os.getPrstClr() != null ? os.getPrstClr()
					: os.getSysClr() != null ? os.getSysClr()
					: os.getHslClr() != null ? os.getHslClr()
					: os.getScrgbClr();
			// An absent alignment defaults to bottom. The last letter gives the horizontal anchor
			// and the first letter the vertical one: "tl" is (0, 0), "br" is (1, 1), and "b" is
			// (0.5, 1). The centre, "ctr", is (0.5, 0.5).
			String al = os.getAlgn() == null ? "b" : os.getAlgn().value();
			// Blur and distance are EMU converted to points. Direction and skew are in 60000ths of
			// a degree. Scale is in 1/100000, so 100000 is 100%.
			Drawing.Shadow sh = Drawing.Shadow.outer(
					awt(DrawingMLColors.resolve(c, theme)),
					os.getBlurRad() / 12700.0, os.getDist() / 12700.0,
					os.getDir() / 60000.0,
					os.getSx() / 100000.0, os.getSy() / 100000.0,
					os.getKx() / 60000.0, os.getKy() / 60000.0,
					al.endsWith("l") ? 0 : al.endsWith("r") && !"ctr".equals(al) ? 1 : 0.5,
					al.startsWith("t") ? 0 : al.startsWith("b") ? 1 : 0.5);
			if (sh.getColour() != null) {
				out.add(sh);
			}
		}
		return out.isEmpty() ? null : out;
	}

	/** The shape's hosted pattern fill (its {@code a:pattFill}) lowered to a
	 *  {@link Drawing.Pattern} — foreground / background resolved through the
	 *  theme, an absent colour falling back to black / white. */
	public Drawing.Pattern pattern(CTShapeProperties sp) {
		if (sp == null || sp.getPattFill() == null) {
			return null;
		}
		CTPatternFillProperties pf = sp.getPattFill();
		// An absent foreground is black and an absent background is white. A foreground that fails
		// to resolve also falls back to black below.
		Color fg = pf.getFgClr() == null ? Color.BLACK
				: awt(DrawingMLColors.resolve(pf.getFgClr(), theme));
		Color bg = pf.getBgClr() == null ? Color.WHITE
				: awt(DrawingMLColors.resolve(pf.getBgClr(), theme));
		// With no preset named, the pattern defaults to "pct5".
		String prst = pf.getPrst() == null ? "pct5" : pf.getPrst().value();
		return new Drawing.Pattern(Drawing.Pattern.preset(prst),
				fg == null ? Color.BLACK : fg, bg);
	}

	/**
	 * Build {@code shape}'s filled, outlined {@link Drawing.Area}: a gradient
	 * when hosted, else a hosted pattern, else {@code fill}; the {@code a:ln}
	 * outline and dashes, the hosted effects (shadow / glow), and the given
	 * {@code clip}.
	 */
	public Drawing.Area area(Shape shape, CTShapeProperties sp, Color fill,
			String role, Shape clip) {
		Drawing.Gradient gr = gradient(sp);
		// A gradient takes precedence, and the pattern is only looked up when there is none.
		Drawing.Pattern pt = gr == null ? pattern(sp) : null;
		// The area's base colour is the lowest-position gradient stop, else the pattern
		// foreground, else the caller's fill.
		Drawing.Area a = new Drawing.Area(shape,
				gr != null ? gr.getColours()[0] : pt != null
						? pt.getForeground() : fill,
				lineColour(sp), lineWidth(sp), role, clip);
		a.setGradient(gr);
		a.setPattern(pt);
		a.setShadows(shadows(sp));
		// Dashes are scaled by the width the area actually resolved, so they must be set after it
		// is built.
		a.setDash(dashes(sp, a.getLineWidth()));
		return a;
	}

	/** Outline colour of a shape's {@code a:ln}, or null for "no outline":
	 *  no {@code a:ln}, {@code a:ln/a:noFill}, or no solid line fill. */
	public Color lineColour(CTShapeProperties sp) {
		CTLineProperties ln = sp == null ? null : sp.getLn();
		if (ln == null || ln.getNoFill() != null) {
			return null;
		}
		if (ln.getSolidFill() != null) {
			return awt(DrawingMLColors.resolve(ln.getSolidFill(), theme));
		}
		return null;
	}

	/** Outline width in points from {@code a:ln/@w} (EMU), or a 0.75pt default
	 *  when the width is unspecified. */
	public static double lineWidth(CTShapeProperties sp) {
		CTLineProperties ln = sp == null ? null : sp.getLn();
		// The width is in EMU at 12700 per point, so 9525 becomes the same 0.75pt as the default.
		return ln != null && ln.getW() != null ? ln.getW().intValue() / 12700.0 : 0.75;
	}

	/** Outline dash pattern (in stroke multiples, scaled by the line width)
	 *  from {@code a:ln}'s {@code a:prstDash}, or null for a solid line. */
	public static float[] dashes(CTShapeProperties sp, double width) {
		if (sp == null || sp.getLn() == null || sp.getLn().getPrstDash() == null
				|| sp.getLn().getPrstDash().getVal() == null) {
			return null;
		}
		float[] u;
		switch (sp.getLn().getPrstDash().getVal().value()) {
		case "dot":        u = new float[] { 1, 3 };               break;
		case "dash":       u = new float[] { 4, 3 };               break;
		case "lgDash":     u = new float[] { 8, 3 };               break;
		case "dashDot":    u = new float[] { 4, 3, 1, 3 };         break;
		case "lgDashDot":  u = new float[] { 8, 3, 1, 3 };         break;
		case "lgDashDotDot": u = new float[] { 8, 3, 1, 3, 1, 3 }; break;
		case "sysDash":    u = new float[] { 3, 1 };               break;
		case "sysDot":     u = new float[] { 1, 1 };               break;
		case "sysDashDot": u = new float[] { 3, 1, 1, 1 };         break;
		case "sysDashDotDot": u = new float[] { 3, 1, 1, 1, 1, 1 }; break;
		default:           return null; // solid / unknown
		}
		// Each unit is multiplied by the stroke width, floored at 0.1 so a zero-width line still
		// gets a visible pattern. For example, "dash" at width 2 becomes 8, 6.
		for (int i = 0; i < u.length; i++) {
			u[i] *= (float) Math.max(width, 0.1);
		}
		return u;
	}
}
