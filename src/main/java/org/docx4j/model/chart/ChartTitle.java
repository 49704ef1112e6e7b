package org.docx4j.model.chart;

import org.docx4j.dml.chart.CTTitle;

/**
 * The title of a chart or of an axis.
 */
public final class ChartTitle {
	
	private final CTTitle source;
	private final String automatic;
	
	ChartTitle(CTTitle source, String automatic) {
		this.source = source;
		this.automatic = automatic;
	}
	
	public CTTitle getSource() {
		return source;
	}
	
	/** The c:tx text, else the text shown for a title without one. */
	public String getShownText() {
		String text = ChartModel.text(source.getTx());
		return text != null ? text : automatic;
	}
	
	/** Whether the title lies over the plot rather than taking room from it. */
	public boolean isOverlay() {
		return Boolean.TRUE.equals(ChartModel.flag(source.getOverlay()));
	}
	
}
