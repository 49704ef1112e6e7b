package org.docx4j.model.chart;

import java.awt.Font;

import org.docx4j.dml.BaseStyles;
import org.docx4j.dml.FontCollection;
import org.docx4j.dml.Theme;
import org.docx4j.openpackaging.parts.ThemePart;

/**
 * The fonts of a chart's text: a typeface as DrawingML names it, the theme's
 * references +mn-lt and +mj-lt (and their -ea and -cs forms) standing for the
 * theme's minor and major Latin fonts. A family that is not installed falls
 * back as {@link Font} does.
 */
public class ChartFonts {
	
	private final String minor;
	private final String major;
	
	/**
	 * The fonts of the document's theme part; without one, Calibri and
	 * Calibri Light.
	 */
	public ChartFonts(ThemePart theme) {
		Theme t = theme == null ? null : theme.getJaxbElement();
		BaseStyles.FontScheme scheme = t == null || t.getThemeElements() == null ? null
				: t.getThemeElements().getFontScheme();
		minor = latin(scheme == null ? null : scheme.getMinorFont(), "Calibri");
		major = latin(scheme == null ? null : scheme.getMajorFont(), "Calibri Light");
	}
	
	private static String latin(FontCollection fonts, String dflt) {
		return fonts == null || fonts.getLatin() == null || fonts.getLatin().getTypeface() == null
				|| fonts.getLatin().getTypeface().isEmpty() ? dflt : fonts.getLatin().getTypeface();
	}
	
	/** The font of the typeface at size points. */
	public Font font(String typeface, boolean bold, boolean italic, double size) {
		return new Font(face(typeface), (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : 0), 1)
				.deriveFont((float) size);
	}
	
	/** The family name of the typeface, a theme reference resolved. */
	public String face(String typeface) {
		if (typeface != null && typeface.startsWith("+mj-")) {
			return major;
		}
		return typeface == null || typeface.startsWith("+mn-") ? minor : typeface;
	}
	
}
