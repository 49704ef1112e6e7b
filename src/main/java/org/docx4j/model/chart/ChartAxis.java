package org.docx4j.model.chart;

import org.docx4j.dml.chart.CTCatAx;
import org.docx4j.dml.chart.CTDateAx;
import org.docx4j.dml.chart.CTNumFmt;
import org.docx4j.dml.chart.CTTitle;
import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.dml.chart.CTValAx;

/**
 * One axis of the plot area: a c:valAx, c:catAx, c:dateAx or c:serAx. Each
 * setting is null when the axis does not hold it.
 */
public class ChartAxis {
	
	public enum Kind {
		VALUE, CATEGORY, DATE, SERIES
	}
	
	private final Object source;
	private final Kind kind;
	
	ChartAxis(Object source) {
		this.source = source;
		this.kind = source instanceof CTValAx ? Kind.VALUE
				: source instanceof CTCatAx ? Kind.CATEGORY
				: source instanceof CTDateAx ? Kind.DATE : Kind.SERIES;
	}
	
	public Kind getKind() {
		return kind;
	}
	
	/** The axis element, such as a {@code CTValAx}. */
	public Object getSource() {
		return source;
	}
	
	/** The c:axId, which the groups name in theirs. */
	public long getId() {
		return ((CTUnsignedInt) get("getAxId")).getVal();
	}
	
	/** The c:axPos: "l", "b", "r" or "t". */
	public String getPosition() {
		return ChartModel.value(get("getAxPos"));
	}
	
	public boolean isDeleted() {
		return Boolean.TRUE.equals(ChartModel.flag(get("getDelete")));
	}
	
	/** The axis title, or null without a c:title. */
	public ChartTitle getTitle() {
		Object t = get("getTitle");
		return t == null ? null : new ChartTitle((CTTitle) t, "Axis Title");
	}
	
	public Double getMin() {
		return ChartModel.number(scaling("getMin"));
	}
	
	public Double getMax() {
		return ChartModel.number(scaling("getMax"));
	}
	
	public Double getLogBase() {
		return ChartModel.number(scaling("getLogBase"));
	}
	
	/** "minMax" or "maxMin". */
	public String getOrientation() {
		return ChartModel.value(scaling("getOrientation"));
	}
	
	public Double getMajorUnit() {
		return ChartModel.number(get("getMajorUnit"));
	}
	
	public Double getMinorUnit() {
		return ChartModel.number(get("getMinorUnit"));
	}
	
	/** Where this axis crosses the other, in the other's values. */
	public Double getCrossesAt() {
		return ChartModel.number(get("getCrossesAt"));
	}
	
	/** "autoZero", "min" or "max". */
	public String getCrosses() {
		return ChartModel.value(get("getCrosses"));
	}
	
	/** "between" or "midCat", of a value axis. */
	public String getCrossBetween() {
		return ChartModel.value(get("getCrossBetween"));
	}
	
	/** "nextTo", "low", "high" or "none". */
	public String getTickLabelPosition() {
		return ChartModel.value(get("getTickLblPos"));
	}
	
	public String getNumberFormat() {
		Object f = get("getNumFmt");
		return f instanceof CTNumFmt n ? n.getFormatCode() : null;
	}
	
	public Boolean getNumberFormatSourceLinked() {
		Object f = get("getNumFmt");
		return f instanceof CTNumFmt n ? n.isSourceLinked() : null;
	}
	
	/** "days", "months" or "years", of a date axis. */
	public String getMajorTimeUnit() {
		return ChartModel.value(get("getMajorTimeUnit"));
	}
	
	public String getBaseTimeUnit() {
		return ChartModel.value(get("getBaseTimeUnit"));
	}
	
	private Object get(String getter) {
		return ChartModel.get(source, getter);
	}
	
	private Object scaling(String getter) {
		return ChartModel.get(get("getScaling"), getter);
	}
	
}
