package org.docx4j.model.chart;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.docx4j.dml.chart.CTMultiLvlStrData;
import org.docx4j.dml.chart.CTMultiLvlStrRef;
import org.docx4j.dml.chart.CTNumData;
import org.docx4j.dml.chart.CTNumRef;
import org.docx4j.dml.chart.CTNumVal;
import org.docx4j.dml.chart.CTStrData;
import org.docx4j.dml.chart.CTStrRef;
import org.docx4j.dml.chart.CTStrVal;
import org.docx4j.dml.chart.CTUnsignedInt;

/**
 * The points of a data source (c:val, c:cat, c:xVal, c:yVal): numbers from a
 * c:numRef cache or a c:numLit, or text from a c:strRef cache, a c:strLit or
 * the innermost level of a c:multiLvlStrRef cache. Points are read by their
 * idx, and a slot without a point is missing.
 */
public final class ChartData {
	
	private final boolean numeric;
	private final String formatCode;
	private final Long count;
	private final TreeMap<Long, String> points = new TreeMap<>();
	private final Map<Long, String> formats = new HashMap<>();
	
	private ChartData(boolean numeric, String formatCode, CTUnsignedInt count) {
		this.numeric = numeric;
		this.formatCode = formatCode;
		this.count = count == null ? null : count.getVal();
	}
	
	/** The data of a c:val, c:cat, c:xVal or c:yVal element, or null without one. */
	static ChartData of(Object source) {
		Object numRef = ChartModel.get(source, "getNumRef");
		CTNumData num = numRef instanceof CTNumRef r ? r.getNumCache()
				: (CTNumData) ChartModel.get(source, "getNumLit");
		if (numRef != null || num != null) {
			ChartData d = new ChartData(true, num == null ? null : num.getFormatCode(),
					num == null ? null : num.getPtCount());
			if (num != null) {
				for (CTNumVal pt : num.getPt()) {
					d.points.put(pt.getIdx(), pt.getV());
					if (pt.getFormatCode() != null) {
						d.formats.put(pt.getIdx(), pt.getFormatCode());
					}
				}
			}
			return d;
		}
		Object strRef = ChartModel.get(source, "getStrRef");
		CTStrData str = strRef instanceof CTStrRef r ? r.getStrCache()
				: (CTStrData) ChartModel.get(source, "getStrLit");
		if (strRef != null || str != null) {
			return str == null ? new ChartData(false, null, null) : text(str);
		}
		Object multi = ChartModel.get(source, "getMultiLvlStrRef");
		if (multi instanceof CTMultiLvlStrRef r) {
			CTMultiLvlStrData cache = r.getMultiLvlStrCache();
			ChartData d = new ChartData(false, null, cache == null ? null : cache.getPtCount());
			// The first level is the innermost, the one beside the axis.
			if (cache != null && !cache.getLvl().isEmpty()) {
				for (CTStrVal pt : cache.getLvl().get(0).getPt()) {
					d.points.put(pt.getIdx(), pt.getV());
				}
			}
			return d;
		}
		return null;
	}
	
	static ChartData text(CTStrData str) {
		ChartData d = new ChartData(false, null, str.getPtCount());
		for (CTStrVal pt : str.getPt()) {
			d.points.put(pt.getIdx(), pt.getV());
		}
		return d;
	}
	
	/** Whether the points are numbers rather than text. */
	public boolean isNumeric() {
		return numeric;
	}
	
	/** The point's number, or null for a missing or non-numeric point. */
	public Double getNumber(int i) {
		String v = points.get((long) i);
		try {
			return v == null ? null : Double.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/** The point's text as cached, or null for a missing point. */
	public String getText(int i) {
		return points.get((long) i);
	}
	
	/** The number format of the data, or null. */
	public String getFormatCode() {
		return formatCode;
	}
	
	/** The number format of one point: its own, else the data's. */
	public String getFormatCode(int i) {
		return formats.getOrDefault((long) i, formatCode);
	}
	
	/** The c:ptCount, or null when there is none. */
	public Number getCount() {
		return count;
	}
	
	/** The number of point slots: the c:ptCount, or as many as the last point needs. */
	public int size() {
		int slots = points.isEmpty() ? 0 : (int) (points.lastKey() + 1);
		return count == null ? slots : (int) Math.max(slots, count);
	}
	
}
