package org.docx4j.model.chart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.chart.CTDLbls;
import org.docx4j.dml.chart.CTDPt;
import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.model.color.ThemeColors;

/**
 * One c:ser of a chart group: its name, data, fills and labels.
 */
public class ChartSeries {
	
	private final Object source;
	private final long idx;
	private final long order;
	private final String name;
	private final ChartData values;
	private final ChartData xValues;
	private final ChartData yValues;
	private final ChartData categories;
	private final ChartFill fill;
	private final Map<Integer, ChartFill> pointFills = new HashMap<>();
	private final ChartDataLabels dataLabels;
	
	ChartSeries(Object source, ChartGroup group, ThemeColors theme) {
		this.source = source;
		this.idx = ((CTUnsignedInt) ChartModel.get(source, "getIdx")).getVal();
		Object order = ChartModel.get(source, "getOrder");
		this.order = order instanceof CTUnsignedInt o ? o.getVal() : idx;
		this.name = ChartModel.text(ChartModel.get(source, "getTx"));
		this.values = ChartData.of(ChartModel.get(source, "getVal"));
		this.xValues = ChartData.of(ChartModel.get(source, "getXVal"));
		this.yValues = ChartData.of(ChartModel.get(source, "getYVal"));
		this.categories = ChartData.of(ChartModel.get(source, "getCat"));
		this.fill = ChartFill.of((CTShapeProperties) ChartModel.get(source, "getSpPr"), theme);
		Object dPts = ChartModel.get(source, "getDPt");
		if (dPts instanceof List<?> l) {
			for (Object o : l) {
				CTDPt p = (CTDPt) o;
				if (p.getIdx() != null && p.getSpPr() != null) {
					pointFills.put((int) p.getIdx().getVal(), ChartFill.of(p.getSpPr(), theme));
				}
			}
		}
		CTDLbls own = (CTDLbls) ChartModel.get(source, "getDLbls");
		CTDLbls shared = (CTDLbls) ChartModel.get(group.getSource(), "getDLbls");
		this.dataLabels = own == null && shared == null ? null
				: new ChartDataLabels(own, shared, group.defaultLabelPosition());
	}
	
	/** The series element, such as a {@code CTBarSer}. */
	public Object getSource() {
		return source;
	}
	
	/** The c:idx, which picks the series' automatic colour. */
	public long getIdx() {
		return idx;
	}
	
	/** The c:order, the series' place in the plot; its idx when absent. */
	long getOrder() {
		return order;
	}
	
	/** The c:tx text, else "Series " and idx + 1. */
	public String getShownName() {
		return name != null ? name : "Series " + (idx + 1);
	}
	
	/** The c:val data, or null. */
	public ChartData getValues() {
		return values;
	}
	
	/** The c:xVal data of a scatter or bubble series, or null. */
	public ChartData getXValues() {
		return xValues;
	}
	
	/** The c:yVal data of a scatter or bubble series, or null. */
	public ChartData getYValues() {
		return yValues;
	}
	
	/** The c:cat data, or null. */
	public ChartData getCategories() {
		return categories;
	}
	
	/** The fill of the series' c:spPr, automatic when it names none. */
	public ChartFill getFill() {
		return fill;
	}
	
	/** The fill of each c:dPt that has shape properties, by the point's idx. */
	public Map<Integer, ChartFill> getPointFills() {
		return pointFills;
	}
	
	public Boolean getInvertIfNegative() {
		return ChartModel.flag(ChartModel.get(source, "getInvertIfNegative"));
	}
	
	public Boolean getSmooth() {
		return ChartModel.flag(ChartModel.get(source, "getSmooth"));
	}
	
	/** The c:explosion of a pie series in percent of the radius, or null. */
	public Long getExplosion() {
		Object e = ChartModel.get(source, "getExplosion");
		return e instanceof CTUnsignedInt u ? u.getVal() : null;
	}
	
	/** The series' c:dLbls over its group's; null when neither has one. */
	public ChartDataLabels getDataLabels() {
		return dataLabels;
	}
	
}
