package org.docx4j.model.chart;

import java.util.Collections;
import java.util.List;

/**
 * What a renderer refuses in a chart, and what it draws simplified.
 */
public final class ChartRenderCheck {
	
	private final List<String> refused;
	private final List<String> simplified;
	
	public ChartRenderCheck(List<String> refused, List<String> simplified) {
		this.refused = Collections.unmodifiableList(refused);
		this.simplified = Collections.unmodifiableList(simplified);
	}
	
	/** The features that stop the chart from being drawn. */
	public List<String> getRefused() {
		return refused;
	}
	
	/** The features that are drawn in a simpler form. */
	public List<String> getSimplified() {
		return simplified;
	}
	
	/** Whether the chart is drawn: nothing is refused. */
	public boolean isDrawn() {
		return refused.isEmpty();
	}
	
}
