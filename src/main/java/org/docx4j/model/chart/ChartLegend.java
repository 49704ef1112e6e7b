package org.docx4j.model.chart;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.dml.chart.CTLegend;
import org.docx4j.dml.chart.CTLegendEntry;

/**
 * The legend of a chart.
 */
public final class ChartLegend {
	
	private final CTLegend source;
	
	ChartLegend(CTLegend source) {
		this.source = source;
	}
	
	public CTLegend getSource() {
		return source;
	}
	
	/** The c:legendPos: "b", "t", "l", "r" (the default) or "tr". */
	public String getPosition() {
		String pos = ChartModel.value(source.getLegendPos());
		return pos == null ? "r" : pos;
	}
	
	/** Whether the legend lies over the plot rather than taking room from it. */
	public boolean isOverlay() {
		return Boolean.TRUE.equals(ChartModel.flag(source.getOverlay()));
	}
	
	/** The idx of each c:legendEntry that is deleted. */
	public Set<Long> getDeletedEntries() {
		Set<Long> deleted = new HashSet<>();
		for (CTLegendEntry e : source.getLegendEntry()) {
			if (e.getIdx() != null && Boolean.TRUE.equals(ChartModel.flag(e.getDelete()))) {
				deleted.add(e.getIdx().getVal());
			}
		}
		return deleted;
	}
	
}
