/*
 * Checks how ChartModel reads a chart part into groups, series, data, data labels, titles, legend
 * and fills. Each test builds chart XML with the TestCharts helpers, parses it through model and
 * reads the resulting objects. The tests show the order these objects keep and the defaults they
 * fall back to when an element or attribute is absent.
 */
package org.docx4j.model.chart;

import static org.docx4j.model.chart.TestCharts.AXES;
import static org.docx4j.model.chart.TestCharts.AX_IDS;
import static org.docx4j.model.chart.TestCharts.cat;
import static org.docx4j.model.chart.TestCharts.chart;
import static org.docx4j.model.chart.TestCharts.model;
import static org.docx4j.model.chart.TestCharts.ser;
import static org.docx4j.model.chart.TestCharts.spPr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChartModelTest {
	
	/**
	 * A bar group whose %s slot takes group settings or labels, ahead of its one series of values
	 * 1 and 2.
	 */
	private static final String BAR = "<c:barChart>%s" + ser(0, "A", "", 1.0, 2.0) + AX_IDS + "</c:barChart>";
	
	@Test
	void groupsAndAxesFollowThePlotAreaInDocumentOrder() {
		ChartModel m = model("", String.format(BAR, "") + "<c:lineChart>" + ser(1, "B", "", 3.0)
				+ AX_IDS + "</c:lineChart>" + AXES);
		// Groups and axes follow the plot area's document order: bar before line, category axis
		// before value axis.
		assertEquals(List.of(ChartGroup.Kind.BAR, ChartGroup.Kind.LINE),
				m.getGroups().stream().map(ChartGroup::getKind).toList());
		assertEquals(List.of(ChartAxis.Kind.CATEGORY, ChartAxis.Kind.VALUE),
				m.getAxes().stream().map(ChartAxis::getKind).toList());
		// The bar group names axes 1 and 2 through AX_IDS.
		assertEquals(List.of(1L, 2L), m.getGroups().get(0).getAxisIds());
		assertEquals("bar3D", ChartGroup.Kind.BAR_3D.value());
		// no plot area: nothing to draw
		ChartModel empty = model("<c:chart/>");
		assertTrue(empty.getGroups().isEmpty() && empty.getAxes().isEmpty());
		assertNull(empty.getTitle());
		assertNull(empty.getLegend());
	}
	
	@Test
	void seriesKeepDocumentOrderAndShowInPlotOrderUnderTheirNames() {
		String second = "<c:ser><c:idx val=\"1\"/><c:order val=\"0\"/><c:tx><c:strRef><c:f>S!B1</c:f>"
				+ "<c:strCache><c:ptCount val=\"1\"/><c:pt idx=\"0\"><c:v>Cached</c:v></c:pt></c:strCache>"
				+ "</c:strRef></c:tx></c:ser>";
		// The first series is given order 2, so plot order differs from document order.
		String first = ser(0, "Plain", "", 1.0).replace("<c:order val=\"0\"/>", "<c:order val=\"2\"/>");
		ChartGroup g = model("", "<c:barChart>" + first + second + ser(4, null, "", 1.0)
				+ "</c:barChart>").getGroups().get(0);
		// getSeries keeps document order, listed here by idx.
		assertEquals(List.of(0L, 1L, 4L), g.getSeries().stream().map(ChartSeries::getIdx).toList());
		// getShownSeries sorts by order value: 0 ("Cached", read from the strRef's cache), then 2
		// ("Plain"), then 4. The unnamed series with idx 4 becomes "Series 5", its idx plus one.
		assertEquals(List.of("Cached", "Plain", "Series 5"),
				g.getShownSeries().stream().map(ChartSeries::getShownName).toList());
	}
	
	@Test
	void groupSettingsFallBackToTheSchemaDefaults() {
		ChartGroup bar = model("", String.format(BAR, "<c:gapWidth val=\"80\"/><c:overlap val=\"-20\"/>"))
				.getGroups().get(0);
		// Without barDir or grouping, a bar group shows "col" and "clustered" and does not vary
		// its colours.
		assertEquals("col", bar.getBarDirection());
		assertEquals("clustered", bar.getGrouping());
		assertFalse(bar.variesColors());
		// getSettings holds the group's remaining settings as raw attribute strings.
		assertEquals(Map.of("gapWidth", "80", "overlap", "-20"), bar.getSettings());
		// dispBlanksAs is read from the chart element and defaults to "gap".
		assertEquals("gap", bar.getShownDispBlanksAs());
		ChartGroup line = model("<c:dispBlanksAs val=\"span\"/>", "<c:lineChart><c:varyColors/>"
				+ ser(0, "A", "", 1.0) + "</c:lineChart>").getGroups().get(0);
		// A line group defaults to "standard" and has no bar direction; a c:varyColors without val
		// counts as true.
		assertEquals("standard", line.getGrouping());
		assertNull(line.getBarDirection());
		assertTrue(line.variesColors());
		assertEquals("span", line.getShownDispBlanksAs());
		ChartGroup scatter = model("", "<c:scatterChart>" + ser(0, "A", "", 1.0) + "</c:scatterChart>")
				.getGroups().get(0);
		// A scatter group has no grouping at all.
		assertNull(scatter.getGrouping());
	}
	
	@Test
	void dataLabelsTakeTheSeriesOverTheGroupAndTheKindsPosition() {
		String shown = "<c:dLbls><c:showVal val=\"1\"/></c:dLbls>";
		// Default label positions by kind: clustered bars outEnd, stacked bars ctr, lines r, pies
		// bestFit, areas ctr.
		assertEquals("outEnd", labels(String.format(BAR, shown)).getShownPosition());
		assertEquals("ctr", labels(String.format(BAR, "<c:grouping val=\"stacked\"/>" + shown))
				.getShownPosition());
		assertEquals("r", labels("<c:lineChart>" + ser(0, "A", shown, 1.0) + "</c:lineChart>")
				.getShownPosition());
		assertEquals("bestFit", labels("<c:pieChart>" + ser(0, "A", shown, 1.0) + "</c:pieChart>")
				.getShownPosition());
		assertEquals("ctr", labels("<c:areaChart>" + ser(0, "A", shown, 1.0) + "</c:areaChart>")
				.getShownPosition());
		ChartDataLabels own = labels("<c:barChart>" + ser(0, "A", "<c:dLbls><c:dLblPos val=\"inEnd\"/>"
				+ "<c:showVal val=\"0\"/></c:dLbls>", 1.0) + "<c:dLbls><c:dLblPos val=\"inBase\"/>"
				+ "<c:showVal val=\"1\"/><c:showCatName val=\"1\"/></c:dLbls></c:barChart>");
		// The series' own dLbls wins for position and showVal, while showCatName comes from the
		// group's dLbls.
		assertEquals("inEnd", own.getShownPosition());
		assertEquals(false, own.getShowValue());
		assertEquals(true, own.getShowCategoryName());
		// A flag set at neither level stays null.
		assertNull(own.getShowPercent());
		// Without dLbls at any level, there are no data labels.
		assertNull(labels(String.format(BAR, "")));
	}
	
	private static ChartDataLabels labels(String group) {
		// Data labels of the first series in the first group.
		return model("", group).getGroups().get(0).getSeries().get(0).getDataLabels();
	}
	
	@Test
	void titlesShowTheirTextOrTheAutomaticOne() {
		String rich = "<c:title><c:tx><c:rich><a:bodyPr/><a:p><a:r><a:t>Sales </a:t></a:r><a:r><a:t>2026</a:t>"
				+ "</a:r></a:p><a:p><a:r><a:t>by region</a:t></a:r></a:p></c:rich></c:tx></c:title>";
		// Runs join within a paragraph, and paragraphs join with a newline.
		assertEquals("Sales 2026\nby region", model(rich, String.format(BAR, "")).getTitle().getShownText());
		String ref = "<c:title><c:tx><c:strRef><c:f>S!A1</c:f><c:strCache><c:pt idx=\"0\"><c:v>From a cell</c:v>"
				+ "</c:pt></c:strCache></c:strRef></c:tx><c:overlay val=\"1\"/></c:title>";
		ChartTitle cell = model(ref, String.format(BAR, "")).getTitle();
		assertEquals("From a cell", cell.getShownText());
		assertTrue(cell.isOverlay());
		// An empty title on a one-series chart shows that series' name; with two series it shows
		// "Chart Title".
		assertEquals("A", model("<c:title/>", String.format(BAR, "")).getTitle().getShownText());
		assertEquals("Chart Title", model("<c:title/>", String.format(BAR, ser(1, "B", "", 1.0)))
				.getTitle().getShownText());
		ChartModel axisTitled = model("", String.format(BAR, "")
				+ TestCharts.axis("valAx", 2, 1, "l", "<c:title/>"));
		// The only axis here is the value axis, and its empty title shows "Axis Title".
		assertEquals("Axis Title", axisTitled.getAxes().get(0).getTitle().getShownText());
	}
	
	@Test
	void legendReadsItsPositionAndDeletedEntries() {
		ChartLegend plain = model("<c:legend/>", String.format(BAR, "")).getLegend();
		// An empty legend defaults to the right and does not overlay.
		assertEquals("r", plain.getPosition());
		assertFalse(plain.isOverlay());
		ChartLegend lg = model("<c:legend><c:legendPos val=\"b\"/><c:legendEntry><c:idx val=\"1\"/>"
				+ "<c:delete val=\"1\"/></c:legendEntry><c:legendEntry><c:idx val=\"2\"/><c:delete val=\"0\"/>"
				+ "</c:legendEntry></c:legend>", String.format(BAR, "")).getLegend();
		assertEquals("b", lg.getPosition());
		// Only entries with delete val 1 count as deleted.
		assertEquals(Set.of(1L), lg.getDeletedEntries());
	}
	
	@Test
	void dataReadsPointsByIndex() {
		String numbers = "<c:val><c:numRef><c:f>S!B2:B5</c:f><c:numCache><c:formatCode>0.0</c:formatCode>"
				+ "<c:ptCount val=\"4\"/><c:pt idx=\"0\"><c:v>1.5</c:v></c:pt><c:pt idx=\"1\" formatCode=\"0%\">"
				+ "<c:v>0.25</c:v></c:pt><c:pt idx=\"3\"><c:v>#N/A</c:v></c:pt></c:numCache></c:numRef></c:val>";
		String levels = "<c:cat><c:multiLvlStrRef><c:f>S!A2:B3</c:f><c:multiLvlStrCache><c:ptCount val=\"2\"/>"
				+ "<c:lvl><c:pt idx=\"0\"><c:v>Q1</c:v></c:pt><c:pt idx=\"1\"><c:v>Q2</c:v></c:pt></c:lvl>"
				+ "<c:lvl><c:pt idx=\"0\"><c:v>2026</c:v></c:pt></c:lvl></c:multiLvlStrCache></c:multiLvlStrRef></c:cat>";
		ChartSeries s = model("", "<c:barChart><c:ser><c:idx val=\"0\"/>" + levels + numbers
				+ "</c:ser></c:barChart>").getGroups().get(0).getSeries().get(0);
		ChartData v = s.getValues();
		assertTrue(v.isNumeric());
		// Point 2 is absent and point 3 holds #N/A, so both read as null.
		assertEquals(1.5, v.getNumber(0));
		assertNull(v.getNumber(2));
		assertNull(v.getNumber(3));
		// A point's own formatCode overrides the cache's; points without one fall back to the
		// cache's.
		assertEquals("0%", v.getFormatCode(1));
		assertEquals("0.0", v.getFormatCode(2));
		// The count comes from ptCount, 4, even though only three points appear.
		assertEquals(4, v.getCount().intValue());
		assertEquals(4, v.size());
		ChartData c = s.getCategories();
		assertFalse(c.isNumeric());
		// Multi-level categories take their text from the first c:lvl.
		assertEquals("Q2", c.getText(1));
		// Bar series carry no x values.
		assertNull(s.getXValues());
		// without a ptCount the points' highest idx counts the slots
		ChartSeries lit = model("", "<c:barChart><c:ser><c:idx val=\"0\"/><c:val><c:numLit><c:pt idx=\"2\">"
				+ "<c:v>7</c:v></c:pt></c:numLit></c:val></c:ser></c:barChart>").getGroups().get(0).getSeries().get(0);
		assertNull(lit.getValues().getCount());
		// The highest idx is 2, which gives 3 slots.
		assertEquals(3, lit.getValues().size());
	}
	
	@Test
	void fillsResolveThroughTheTheme() {
		String points = "<c:dPt><c:idx val=\"1\"/><c:spPr><a:solidFill><a:schemeClr val=\"accent2\"/></a:solidFill>"
				+ "</c:spPr></c:dPt><c:dPt><c:idx val=\"2\"/><c:spPr><a:noFill/></c:spPr></c:dPt>";
		List<ChartSeries> s = model("", "<c:barChart>" + ser(0, "A", spPr("FF0000") + points, 1.0)
				+ ser(1, "B", "<c:spPr><a:gradFill/></c:spPr>", 1.0) + ser(2, "C", "", 1.0)
				+ "</c:barChart>").getGroups().get(0).getSeries();
		ChartFill red = s.get(0).getFill();
		assertEquals(ChartFill.Kind.SOLID, red.getKind());
		assertEquals(255, red.getColor().getRed());
		assertFalse(red.isAutomatic());
		// The dPt for index 1 resolves accent2 through the theme, so its red component is 0xED.
		assertEquals(0xED, s.get(0).getPointFills().get(1).getColor().getRed());
		assertEquals(ChartFill.Kind.NONE, s.get(0).getPointFills().get(2).getKind());
		// Point 0 has no dPt and so no fill entry.
		assertNull(s.get(0).getPointFills().get(0));
		assertEquals(ChartFill.Kind.GRADIENT, s.get(1).getFill().getKind());
		// A series without spPr takes an automatic fill.
		assertTrue(s.get(2).getFill().isAutomatic());
	}
	
	@Test
	void themeFontsStandForTheirReferences() {
		// The theme references +mn-* and +mj-* name the theme's minor and major typefaces; +mn-ea
		// also gives Segoe UI, the only minor face the test theme names.
		assertEquals("Segoe UI", TestCharts.FONTS.face("+mn-lt"));
		assertEquals("Segoe UI", TestCharts.FONTS.face("+mn-ea"));
		assertEquals("Segoe UI Light", TestCharts.FONTS.face("+mj-lt"));
		// A plain typeface name passes through unchanged.
		assertEquals("Arial", TestCharts.FONTS.face("Arial"));
		// Without a theme, the major face is Calibri Light and the minor face is Calibri.
		assertEquals("Calibri Light", new ChartFonts(null).face("+mj-cs"));
		Font f = new ChartFonts(null).font("+mn-lt", true, true, 10.5);
		assertEquals("Calibri", f.getName());
		assertEquals(10.5f, f.getSize2D());
		assertTrue(f.isBold() && f.isItalic());
	}
	
}
