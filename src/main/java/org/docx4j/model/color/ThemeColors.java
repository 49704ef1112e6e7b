package org.docx4j.model.color;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBaseStylesOverride;
import org.docx4j.dml.CTColor;
import org.docx4j.dml.CTColorScheme;
import org.docx4j.dml.Theme;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ThemeOverridePart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

/**
 * The twelve colours of a theme's {@code a:clrScheme}, by name.
 */
public class ThemeColors {
	
	private final CTColorScheme scheme;
	
	/**
	 * The colours of the document's theme part; none when it is null or has
	 * no colour scheme.
	 */
	public ThemeColors(ThemePart part) {
		this(scheme(part == null ? null : part.getJaxbElement()));
	}
	
	private ThemeColors(CTColorScheme scheme) {
		this.scheme = scheme;
	}
	
	private static CTColorScheme scheme(Theme theme) {
		return theme == null || theme.getThemeElements() == null ? null
				: theme.getThemeElements().getClrScheme();
	}
	
	/**
	 * The colours for one chart part: those of its theme override part when
	 * that has a colour scheme, else these.
	 */
	public ThemeColors forChart(Chart part) {
		RelationshipsPart rels = part == null ? null : part.getRelationshipsPart(false);
		if (rels == null) {
			return this;
		}
		for (Relationship r : rels.getRelationships().getRelationship()) {
			Part target = rels.getPart(r);
			// The part may hold its root element wrapped or not, whatever its type says.
			Object root = target instanceof ThemeOverridePart o ? o.getJaxbElement() : null;
			if (XmlUtils.unwrap(root) instanceof CTBaseStylesOverride override
					&& override.getClrScheme() != null) {
				return new ThemeColors(override.getClrScheme());
			}
		}
		return this;
	}
	
	/**
	 * The scheme's colour of that name, tx1, bg1, tx2 and bg2 standing for
	 * dk1, lt1, dk2 and lt2; null when the scheme has none.
	 */
	CTColor get(String name) {
		if (scheme == null) {
			return null;
		}
		return switch (name) {
		case "dk1", "tx1" -> scheme.getDk1();
		case "lt1", "bg1" -> scheme.getLt1();
		case "dk2", "tx2" -> scheme.getDk2();
		case "lt2", "bg2" -> scheme.getLt2();
		case "accent1" -> scheme.getAccent1();
		case "accent2" -> scheme.getAccent2();
		case "accent3" -> scheme.getAccent3();
		case "accent4" -> scheme.getAccent4();
		case "accent5" -> scheme.getAccent5();
		case "accent6" -> scheme.getAccent6();
		case "hlink" -> scheme.getHlink();
		case "folHlink" -> scheme.getFolHlink();
		// phClr stands for the colour of a style reference, which a scheme cannot give.
		default -> null;
		};
	}
	
}
