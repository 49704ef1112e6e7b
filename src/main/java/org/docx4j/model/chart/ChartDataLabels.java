package org.docx4j.model.chart;

import org.docx4j.dml.chart.CTDLbls;

/**
 * A series' data labels: each setting of its own c:dLbls, else its group's;
 * null when neither sets it.
 */
public final class ChartDataLabels {
	
	private final CTDLbls own;
	private final CTDLbls shared;
	private final String defaultPosition;
	
	ChartDataLabels(CTDLbls own, CTDLbls shared, String defaultPosition) {
		this.own = own;
		this.shared = shared;
		this.defaultPosition = defaultPosition;
	}
	
	/** The c:dLblPos, or the default of the group's kind. */
	public String getShownPosition() {
		String pos = ChartModel.value(setting("getDLblPos"));
		return pos != null ? pos : defaultPosition;
	}
	
	public Boolean getDeleted() {
		return ChartModel.flag(setting("getDelete"));
	}
	
	public Boolean getShowValue() {
		return ChartModel.flag(setting("getShowVal"));
	}
	
	public Boolean getShowCategoryName() {
		return ChartModel.flag(setting("getShowCatName"));
	}
	
	public Boolean getShowSeriesName() {
		return ChartModel.flag(setting("getShowSerName"));
	}
	
	public Boolean getShowPercent() {
		return ChartModel.flag(setting("getShowPercent"));
	}
	
	public Boolean getShowBubbleSize() {
		return ChartModel.flag(setting("getShowBubbleSize"));
	}
	
	// The series' element, else the group's.
	private Object setting(String getter) {
		Object o = ChartModel.get(own, getter);
		return o != null ? o : ChartModel.get(shared, getter);
	}
	
}
