package org.docx4j.model.chart;

import org.docx4j.dml.CTShapeProperties;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.ThemeColors;

/**
 * The fill that shape properties give a series or a point.
 */
public final class ChartFill {
	
	public enum Kind {
		NONE, SOLID, GRADIENT, PATTERN, PICTURE
	}
	
	private final Kind kind;
	private final ResolvedColor color;
	private final boolean automatic;
	
	private ChartFill(Kind kind, ResolvedColor color, boolean automatic) {
		this.kind = kind;
		this.color = color;
		this.automatic = automatic;
	}
	
	/**
	 * The fill of sp, a solid fill's colour resolved through theme; automatic,
	 * the chart style's solid colour, when sp names no fill.
	 */
	static ChartFill of(CTShapeProperties sp, ThemeColors theme) {
		if (sp != null) {
			if (sp.getNoFill() != null) {
				return new ChartFill(Kind.NONE, null, false);
			}
			if (sp.getSolidFill() != null) {
				return new ChartFill(Kind.SOLID,
						DrawingMLColors.resolve(sp.getSolidFill(), theme), false);
			}
			if (sp.getGradFill() != null) {
				return new ChartFill(Kind.GRADIENT, null, false);
			}
			if (sp.getPattFill() != null) {
				return new ChartFill(Kind.PATTERN, null, false);
			}
			if (sp.getBlipFill() != null) {
				return new ChartFill(Kind.PICTURE, null, false);
			}
		}
		return new ChartFill(Kind.SOLID, null, true);
	}
	
	public Kind getKind() {
		return kind;
	}
	
	/** The colour of a solid fill, null for other fills and an automatic one. */
	public ResolvedColor getColor() {
		return color;
	}
	
	/** Whether the chart style's colour applies, the shape properties naming no fill. */
	public boolean isAutomatic() {
		return automatic;
	}
	
}
