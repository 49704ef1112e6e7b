package org.docx4j.chart.render.api;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.util.Collections;
import java.util.Locale;

import org.docx4j.dml.CTTextBody;
import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.dml.STTextCapsType;
import org.docx4j.model.chart.ChartFonts;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ThemeColors;

/**
 * A resolved set of text attributes — family, size (pt), bold, italic,
 * colour, kerning threshold, letter spacing, caps — plus the AWT
 * {@link Font} built once from them and the metrics the layout pass needs.
 * Styles compose by {@linkplain #with(CTTextCharacterProperties,
 * ThemeColors) overlaying} DrawingML character properties.
 */
public final class TextStyle {

	/** One shared context (anti-aliased, fractional metrics) for all
	 *  measurement. */
	private static final FontRenderContext FRC =
			new FontRenderContext(null, true, true);

	private final ChartFonts fonts;
	private final String typeface;
	private final double size;
	private final boolean bold;
	private final boolean italic;
	private final Color colour;
	private final int kern;
	private final Font font;
	private final double ascent;
	private final double line;
	private final double spc;
	private final boolean caps;

	public TextStyle(ChartFonts fonts, String typeface, double size, boolean bold,
			boolean italic, Color colour, int kern) {
		this(fonts, typeface, size, bold, italic, colour, kern, 0, false);
	}

	public TextStyle(ChartFonts fonts, String typeface, double size, boolean bold,
			boolean italic, Color colour, int kern, double spc, boolean caps) {
		this.fonts = fonts;
		this.spc = spc;
		this.caps = caps;
		this.typeface = typeface;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.colour = colour;
		this.kern = kern;
		Font f = fonts.font(typeface, bold, italic, size);
		// kern only at or above the threshold (kern is in 1/100 pt)
		if (kern > 0 && size * 100 >= kern) {
			f = f.deriveFont(Collections.singletonMap(
					TextAttribute.KERNING, TextAttribute.KERNING_ON));
		}
		this.font = f;
		// The sample "Xg" has both a capital and a descender. The metrics are measured in the
		// shared FRC so they agree with width().
		LineMetrics lm = font.getLineMetrics("Xg", FRC);
		this.ascent = lm.getAscent();
		this.line = lm.getAscent() + lm.getDescent() + lm.getLeading();
	}

	public ChartFonts getFonts() {
		return fonts;
	}

	public String getTypeface() {
		return typeface;
	}

	public double getSize() {
		return size;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public Color getColour() {
		return colour;
	}

	/** The {@code <a:rPr kern>} threshold in 1/100 points (0 = never). */
	public int getKern() {
		return kern;
	}

	public Font getFont() {
		return font;
	}

	public double getAscent() {
		return ascent;
	}

	/** Line height (ascent + descent + leading) at this style's size. */
	public double getLineHeight() {
		return line;
	}

	/** Per-character extra advance, in points ({@code a:rPr spc}). */
	public double getSpacing() {
		return spc;
	}

	/** DrawingML {@code cap="all"}: the styled text is shown, measured and
	 *  drawn in capitals. */
	public boolean isCaps() {
		return caps;
	}

	/** The string as displayed under this style: uppercased when
	 *  {@link #isCaps() caps} is active. */
	public String shown(String s) {
		// Locale.ROOT keeps upper-casing independent of the default locale.
		return caps ? s.toUpperCase(Locale.ROOT) : s;
	}

	/** Advance width of {@code s} in points: the font's natural width of the
	 *  shown string plus the per-character {@code a:rPr spc}. Empty → 0. */
	public double width(String s) {
		if (s.isEmpty()) {
			return 0;
		}
		String u = shown(s);
		// The spacing is added once per shown character, including the last. text() takes that
		// final one back off. For example, "abc" with spc 1 gets 3 extra points.
		return font.getStringBounds(u, FRC).getWidth() + u.length() * spc;
	}

	/** This style with kerning off (letter spacing untouched). */
	public TextStyle unkerned() {
		// A style that is already unkerned is returned as is rather than rebuilt.
		return kern == 0 ? this : new TextStyle(fonts, typeface, size, bold,
				italic, colour, 0, spc, caps);
	}

	/** The {@code a:defRPr} of a rich-text body's first paragraph, or null. */
	public static CTTextCharacterProperties defRPr(CTTextBody tx) {
		return tx != null && !tx.getP().isEmpty()
				&& tx.getP().get(0).getPPr() != null
				? tx.getP().get(0).getPPr().getDefRPr() : null;
	}

	/** This style overlaid with the {@code a:defRPr} of a rich-text body's
	 *  first paragraph (via {@link #with(CTTextCharacterProperties,
	 *  ThemeColors)}); this style itself when there is none. */
	public TextStyle with(CTTextBody tx, ThemeColors theme) {
		CTTextCharacterProperties p = null;
		if (tx != null && !tx.getP().isEmpty()) {
			CTTextParagraph para = tx.getP().get(0);
			if (para.getPPr() != null) {
				p = para.getPPr().getDefRPr();
			}
		}
		return with(p, theme);
	}

	/** A new style with any non-null attribute of {@code p} applied; nulls
	 *  inherit. Typeface keeps the inherited family when the run names only an
	 *  East-Asian or Complex-Script face. */
	public TextStyle with(CTTextCharacterProperties p, ThemeColors theme) {
		if (p == null) {
			return this;
		}
		// The size is in 1/100 pt, so 1400 becomes 14pt.
		double s = p.getSz() != null ? p.getSz() / 100.0 : size;
		boolean b = p.isB() != null ? p.isB() : bold;
		boolean i = p.isI() != null ? p.isI() : italic;
		// Only the Latin typeface is taken. East-Asian and Complex-Script faces never replace the
		// family.
		String t = p.getLatin() != null && p.getLatin().getTypeface() != null
				? p.getLatin().getTypeface() : typeface;
		Color c = colour;
		if (p.getSolidFill() != null) {
			Color rc = Fills.awt(DrawingMLColors.resolve(
					p.getSolidFill(), theme));
			if (rc != null) {
				c = rc; // scheme colours resolve through the theme
			}
		}
		// An explicit kern of 0 turns kerning off even when the base style kerns.
		int k = p.getKern() != null ? p.getKern() : kern;
		// Spacing is in 1/100 pt, so 200 becomes 2pt.
		double sp = p.getSpc() != null ? p.getSpc() / 100.0 : spc;
		// Any cap value other than ALL, when present, turns caps off.
		boolean cp = p.getCap() != null
				? p.getCap() == STTextCapsType.ALL : caps;
		return new TextStyle(fonts, t, s, b, i, c, k, sp, cp);
	}

	/** A {@link Drawing.Text} run in this style at {@code x} / {@code baseline},
	 *  rotated {@code angle}, in the {@code role} class. Trailing spaces are not
	 *  counted in the width, nor is the letter spacing after the last
	 *  character. */
	public Drawing.Text text(String t, double x, double baseline, double width,
			double angle, String role) {
		// trailing spaces draw nothing, so the width is that of the trimmed text
		String drawn = t.replaceAll(" +$", "");
		if (drawn.length() < t.length()) {
			width = width(drawn);
		}
		// The full string, trailing spaces included, is still drawn. The final character's spacing
		// is subtracted from the width unless nothing visible remains.
		return new Drawing.Text(shown(t), fonts.face(typeface), font, colour,
				x, baseline, drawn.isEmpty() ? width : width - spc, angle, role, spc);
	}
}
