package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.dml.chart.CTUnsignedInt;
import org.docx4j.model.color.ThemeColors;

/**
 * One chart-type element of the plot area ({@code c:barChart},
 * {@code c:lineChart} ...) and its series.
 */
public class ChartGroup {
	
	/** The chart-type elements, each by its name less "Chart". */
	public enum Kind {
		AREA("area"), AREA_3D("area3D"), LINE("line"), LINE_3D("line3D"), STOCK("stock"),
		RADAR("radar"), SCATTER("scatter"), PIE("pie"), PIE_3D("pie3D"),
		DOUGHNUT("doughnut"), BAR("bar"), BAR_3D("bar3D"), OF_PIE("ofPie"),
		SURFACE("surface"), SURFACE_3D("surface3D"), BUBBLE("bubble");
		
		private final String value;
		
		Kind(String value) {
			this.value = value;
		}
		
		public String value() {
			return value;
		}
		
		// CTBar3DChart is bar3D, CTOfPieChart ofPie.
		static Kind of(Object source) {
			String name = source.getClass().getSimpleName();
			for (Kind k : values()) {
				if (name.equalsIgnoreCase("CT" + k.value + "Chart")) {
					return k;
				}
			}
			throw new IllegalArgumentException("not a chart-type element: " + name);
		}
	}
	
	private final Object source;
	private final Kind kind;
	private final String dispBlanksAs;
	private final List<ChartSeries> series = new ArrayList<>();
	
	ChartGroup(Object source, String dispBlanksAs, ThemeColors theme) {
		this.source = source;
		this.kind = Kind.of(source);
		this.dispBlanksAs = dispBlanksAs;
		Object ser = ChartModel.get(source, "getSer");
		if (ser instanceof List<?> l) {
			for (Object s : l) {
				series.add(new ChartSeries(s, this, theme));
			}
		}
	}
	
	public Kind getKind() {
		return kind;
	}
	
	/** The chart-type element, such as a {@code CTBarChart}. */
	public Object getSource() {
		return source;
	}
	
	/** The series in document order. */
	public List<ChartSeries> getSeries() {
		return Collections.unmodifiableList(series);
	}
	
	/** The series in plot order, by their c:order. */
	public List<ChartSeries> getShownSeries() {
		List<ChartSeries> shown = new ArrayList<>(series);
		shown.sort(Comparator.comparingLong(ChartSeries::getOrder));
		return shown;
	}
	
	/** The c:axId values, the ids of the axes that the group is plotted on. */
	public List<Long> getAxisIds() {
		List<Long> ids = new ArrayList<>();
		Object axIds = ChartModel.get(source, "getAxId");
		if (axIds instanceof List<?> l) {
			for (Object id : l) {
				ids.add(((CTUnsignedInt) id).getVal());
			}
		}
		return ids;
	}
	
	/** Whether each point takes its own colour (c:varyColors; absent: false). */
	public boolean variesColors() {
		return Boolean.TRUE.equals(ChartModel.flag(ChartModel.get(source, "getVaryColors")));
	}
	
	/** "bar" or "col" (the default) for a bar kind, else null. */
	public String getBarDirection() {
		if (kind != Kind.BAR && kind != Kind.BAR_3D) {
			return null;
		}
		String dir = ChartModel.value(ChartModel.get(source, "getBarDir"));
		return dir == null ? "col" : dir;
	}
	
	/**
	 * The c:grouping ("standard", "stacked", "percentStacked", or "clustered"
	 * for bars), the schema's default when absent; null for a kind without one.
	 */
	public String getGrouping() {
		return switch (kind) {
		case BAR, BAR_3D, LINE, LINE_3D, AREA, AREA_3D -> {
			String g = ChartModel.value(ChartModel.get(source, "getGrouping"));
			yield g != null ? g : kind == Kind.BAR || kind == Kind.BAR_3D ? "clustered" : "standard";
		}
		default -> null;
		};
	}
	
	/** How blank cells show: the chart's c:dispBlanksAs, "gap" when it has none. */
	public String getShownDispBlanksAs() {
		return dispBlanksAs;
	}
	
	/** Those of gapWidth, overlap, holeSize and firstSliceAng that the group has, as text. */
	public Map<String, String> getSettings() {
		Map<String, String> settings = new LinkedHashMap<>();
		for (String name : new String[] { "gapWidth", "overlap", "holeSize", "firstSliceAng" }) {
			String v = ChartModel.value(ChartModel.get(source,
					"get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)));
			if (v != null) {
				settings.put(name, v);
			}
		}
		return settings;
	}
	
	/** Where a data label goes by default in this kind of group. */
	String defaultLabelPosition() {
		return switch (kind) {
		case BAR -> "stacked".equals(getGrouping()) || "percentStacked".equals(getGrouping())
				? "ctr" : "outEnd";
		case LINE, SCATTER -> "r";
		case PIE -> "bestFit";
		default -> "ctr";
		};
	}
	
}
