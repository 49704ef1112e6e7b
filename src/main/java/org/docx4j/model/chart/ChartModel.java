package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTTextField;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.dml.chart.CTChart;
import org.docx4j.dml.chart.CTChartSpace;
import org.docx4j.dml.chart.CTPlotArea;
import org.docx4j.dml.chart.CTStrRef;
import org.docx4j.dml.chart.CTTx;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.openpackaging.parts.DrawingML.Chart;

/**
 * A chart as read from its {@code c:chartSpace}: the chart groups of its plot
 * area, its axes, its title and its legend.
 */
public class ChartModel {
	
	private final CTChartSpace source;
	private final Chart part;
	private final List<ChartGroup> groups = new ArrayList<>();
	private final List<ChartAxis> axes = new ArrayList<>();
	private final ChartTitle title;
	private final ChartLegend legend;
	
	/**
	 * The chart of a chart part, its fill colours resolved through the part's
	 * theme override, if it has one, else through theme (which may be null).
	 */
	public ChartModel(Chart part, ThemeColors theme) {
		this(part.getJaxbElement(), part, theme);
	}
	
	/**
	 * A chart space that stands alone, its fill colours resolved through theme
	 * (which may be null).
	 */
	public ChartModel(CTChartSpace source, ThemeColors theme) {
		this(source, null, theme);
	}
	
	private ChartModel(CTChartSpace source, Chart part, ThemeColors theme) {
		this.source = source;
		this.part = part;
		ThemeColors colours = theme == null || part == null ? theme : theme.forChart(part);
		CTChart chart = source.getChart();
		CTPlotArea plot = chart == null ? null : chart.getPlotArea();
		// An absent c:dispBlanksAs leaves gaps; one without a val shows zero, the schema's default.
		String blanks = chart == null || chart.getDispBlanksAs() == null ? "gap"
				: chart.getDispBlanksAs().getVal().value();
		if (plot != null) {
			for (Object o : plot.getAreaChartOrArea3DChartOrLineChart()) {
				groups.add(new ChartGroup(XmlUtils.unwrap(o), blanks, colours));
			}
			for (Object o : plot.getValAxOrCatAxOrDateAx()) {
				axes.add(new ChartAxis(XmlUtils.unwrap(o)));
			}
		}
		// An untitled chart of one series shows that series' name.
		List<ChartSeries> all = new ArrayList<>();
		for (ChartGroup g : groups) {
			all.addAll(g.getSeries());
		}
		title = chart == null || chart.getTitle() == null ? null
				: new ChartTitle(chart.getTitle(),
						all.size() == 1 ? all.get(0).getShownName() : "Chart Title");
		legend = chart == null || chart.getLegend() == null ? null
				: new ChartLegend(chart.getLegend());
	}
	
	public CTChartSpace getSource() {
		return source;
	}
	
	/** The chart part, or null for a chart space that stands alone. */
	public Chart getPart() {
		return part;
	}
	
	/** One group for each chart-type element of the plot area, in document order. */
	public List<ChartGroup> getGroups() {
		return Collections.unmodifiableList(groups);
	}
	
	/** One axis for each axis element of the plot area, in document order. */
	public List<ChartAxis> getAxes() {
		return Collections.unmodifiableList(axes);
	}
	
	/** The chart's title, or null when it has no c:title. */
	public ChartTitle getTitle() {
		return title;
	}
	
	/** The chart's legend, or null when it has no c:legend. */
	public ChartLegend getLegend() {
		return legend;
	}
	
	
	// =========================================================================
	//  Reading the chart elements, whose types share member names but no type
	// =========================================================================
	
	/**
	 * Calls a getter by name; null when the source is null or has no such getter.
	 */
	static Object get(Object source, String getter) {
		if (source == null) {
			return null;
		}
		try {
			return source.getClass().getMethod(getter).invoke(source);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
	
	/** The val of an element as text, an enumeration's by its XML value; null when absent. */
	static String value(Object element) {
		Object val = get(element, "getVal");
		if (val instanceof Enum<?>) {
			return (String) get(val, "value");
		}
		return val == null ? null : String.valueOf(val);
	}
	
	/** The val of a c:CT_Boolean element, null when the element is absent. */
	static Boolean flag(Object element) {
		return (Boolean) get(element, "isVal");
	}
	
	/** The val of a numeric element, null when the element is absent. */
	static Double number(Object element) {
		Object val = get(element, "getVal");
		return val instanceof Number n ? n.doubleValue() : null;
	}
	
	/**
	 * The text of a c:tx: its rich paragraphs joined by a newline, or the
	 * cached text of its reference, or its c:v; null when there is none.
	 */
	static String text(Object tx) {
		if (tx instanceof CTTx t && t.getRich() != null) {
			List<String> paragraphs = new ArrayList<>();
			for (CTTextParagraph p : t.getRich().getP()) {
				StringBuilder b = new StringBuilder();
				for (Object o : p.getEGTextRun()) {
					Object r = XmlUtils.unwrap(o);
					if (r instanceof CTRegularTextRun run && run.getT() != null) {
						b.append(run.getT());
					} else if (r instanceof CTTextField field && field.getT() != null) {
						b.append(field.getT());
					}
				}
				paragraphs.add(b.toString());
			}
			return String.join("\n", paragraphs);
		}
		Object ref = get(tx, "getStrRef");
		if (ref instanceof CTStrRef r) {
			return r.getStrCache() == null ? null : ChartData.text(r.getStrCache()).getText(0);
		}
		return (String) get(tx, "getV");
	}
	
}
