/*
 * Checks the geometry that ChartLayout.layout produces for bar, pie, doughnut, scatter and line
 * charts, each built from XML fragments through the TestCharts helpers and laid out in a 400 by
 * 300 area. The tests read results off the returned Drawing: boxes keyed by role such as
 * "point.s.i" (series s, point i) and "inside", slice point arrays, Area items, and the axis
 * arrays. Most assertions compare shapes against each other, for example one bar being twice
 * another, rather than against fixed coordinates, so they do not depend on margins or font
 * metrics.
 */
package org.docx4j.chart.render;

import static org.docx4j.model.chart.TestCharts.AXES;
import static org.docx4j.model.chart.TestCharts.AX_IDS;
import static org.docx4j.model.chart.TestCharts.FONTS;
import static org.docx4j.model.chart.TestCharts.THEME;
import static org.docx4j.model.chart.TestCharts.axis;
import static org.docx4j.model.chart.TestCharts.model;
import static org.docx4j.model.chart.TestCharts.nums;
import static org.docx4j.model.chart.TestCharts.ser;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;

import org.docx4j.chart.render.api.Drawing;
import org.junit.jupiter.api.Test;

/**
 * The geometry that each kind of chart lays out, read off the drawing's boxes
 * and slices.
 */
class ChartLayoutTest {
	
	/**
	 * Tolerance for coordinates computed in floating point.
	 */
	private static final double E = 1e-6;
	
	/**
	 * As the tests call it, other carries chart-level elements such as c:legend or c:dispBlanksAs,
	 * and plot carries the chart groups and their axes.
	 */
	private static Drawing layout(String other, String plot) {
		return ChartLayout.layout(model(other, plot), THEME, FONTS, 400, 300);
	}
	
	/**
	 * Builds a single barChart group on the shared axis ids AX_IDS and appends the standard pair
	 * of axes AXES.
	 */
	private static Drawing bars(String settings, String series) {
		return layout("", "<c:barChart>" + settings + series + AX_IDS + "</c:barChart>" + AXES);
	}
	
	/**
	 * Null when the drawing has no box for that role.
	 */
	private static Rectangle2D box(Drawing d, String role) {
		return d.getBoxes().get(role);
	}
	
	/**
	 * Counts Area items with that role; the blank-point test reads this count as the number of
	 * separate line runs drawn for a series.
	 */
	private static long lines(Drawing d, String role) {
		return d.getItems().stream().filter(o -> o instanceof Drawing.Area a && role.equals(a.getRole())).count();
	}
	
	/**
	 * Screen y grows downward, so a stacked bar's top (minY) meets the bottom (maxY) of the bar
	 * above it; in the first category the values 1 and 2 give heights in the ratio 1 to 2.
	 */
	@Test
	void stackedBarsStandOnTheSeriesBeneathAndPercentStackedFillTheAxis() {
		Drawing d = bars("<c:grouping val=\"stacked\"/><c:overlap val=\"100\"/>",
				ser(0, "A", "", 1.0, 2.0) + ser(1, "B", "", 2.0, 2.0));
		Rectangle2D below = box(d, "point.0.0"), above = box(d, "point.1.0");
		assertEquals(below.getMinY(), above.getMaxY(), E);
		assertEquals(2 * below.getHeight(), above.getHeight(), E);
		assertEquals(below.getX(), above.getX(), E);
		// With percentStacked, the values 1 and 3 in the first category make A 1/(1+3) = 0.25 of
		// the full value axis, which ends at 1.0, and put B's top at the top of the plot.
		Drawing p = bars("<c:grouping val=\"percentStacked\"/><c:overlap val=\"100\"/>",
				ser(0, "A", "", 1.0, 3.0) + ser(1, "B", "", 3.0, 1.0));
		assertEquals(1.0, p.getValueAxis()[1], E);
		Rectangle2D inside = box(p, "inside");
		assertEquals(0.25 * inside.getHeight(), box(p, "point.0.0").getHeight(), E);
		assertEquals(inside.getMinY(), box(p, "point.1.0").getMinY(), E);
	}
	
	@Test
	void horizontalBarsRunAlongXFromTheBottomCategory() {
		// The values 1 and 2 give widths 1 to 2 from one baseline; the first category lies below
		// the second.
		Drawing d = bars("<c:barDir val=\"bar\"/>", ser(0, "A", "", 1.0, 2.0));
		Rectangle2D first = box(d, "point.0.0"), second = box(d, "point.0.1");
		assertEquals(2 * first.getWidth(), second.getWidth(), E);
		assertEquals(first.getX(), second.getX(), E);
		assertTrue(first.getY() > second.getMaxY());
		assertTrue(first.getWidth() > first.getHeight());
	}
	
	@Test
	void pieSlicesSweepClockwiseFromTheirFirstAngle() {
		Drawing d = layout("", "<c:pieChart>" + ser(0, "A", "", 1.0, 1.0, 2.0) + "</c:pieChart>");
		double[][] first = d.getSlices().get("point.0.0"), last = d.getSlices().get("point.0.2");
		// As the test reads each slice array, index 5 is the centre, index 3 the start point on
		// the outer edge and index 1 the end point; r follows from the start point at twelve
		// o'clock.
		double cx = first[5][0], cy = first[5][1], r = cy - first[3][1];
		// the first slice starts at twelve o'clock and ends at three; the last, a half, starts at six
		assertEquals(cx, first[3][0], E);
		assertArrayEquals(new double[] { cx + r, cy }, first[1], E);
		assertArrayEquals(new double[] { cx, cy + r }, last[3], E);
		// A firstSliceAng of 90 moves the start from twelve o'clock to three, level with the
		// centre and to its right.
		Drawing turned = layout("", "<c:pieChart>" + ser(0, "A", "", 1.0, 1.0, 2.0)
				+ "<c:firstSliceAng val=\"90\"/></c:pieChart>");
		double[][] start = turned.getSlices().get("point.0.0");
		assertEquals(start[5][1], start[3][1], E);
		assertTrue(start[3][0] > start[5][0]);
	}
	
	@Test
	void doughnutRingsLieOutsideTheHole() {
		// A 40% hole leaves 60% of the radius, split evenly between the two series: the inner ring
		// spans 0.4r to 0.7r and the outer ring 0.7r to r; index 7 is read as the start point on a
		// ring's inner edge.
		Drawing d = layout("", "<c:doughnutChart>" + ser(0, "A", "", 1.0, 3.0) + ser(1, "B", "", 1.0, 1.0)
				+ "<c:holeSize val=\"40\"/></c:doughnutChart>");
		double[][] inner = d.getSlices().get("point.0.0"), outer = d.getSlices().get("point.1.0");
		double cy = inner[5][1];
		double r = cy - outer[3][1];
		assertEquals(0.4 * r, cy - inner[7][1], E);
		assertEquals(0.7 * r, cy - inner[3][1], E);
		assertEquals(0.7 * r, cy - outer[7][1], E);
		// a quarter of the inner ring ends at three o'clock, half of the outer at six
		assertEquals(cy, inner[1][1], E);
		assertEquals(cy + r, outer[1][1], E);
	}
	
	@Test
	void scatterPlacesPointsByTheirXValues() {
		String ser = "<c:ser><c:idx val=\"0\"/><c:order val=\"0\"/><c:xVal>" + nums(1.0, 2.0, 4.0)
				+ "</c:xVal><c:yVal>" + nums(1.0, 3.0, 1.0) + "</c:yVal></c:ser>";
		Drawing d = layout("", "<c:scatterChart>" + ser + AX_IDS + "</c:scatterChart>"
				+ axis("valAx", 1, 2, "b", "") + axis("valAx", 2, 1, "l", ""));
		// The x values 1, 2 and 4 give a gap of 1 and then a gap of 2, so the second gap is twice
		// the first; the equal y values 1 and 3 put the middle point higher, that is at a smaller
		// y.
		double x1 = box(d, "point.0.0").getX(), x2 = box(d, "point.0.1").getX(), x4 = box(d, "point.0.2").getX();
		assertEquals(2 * (x2 - x1), x4 - x2, E);
		assertEquals(box(d, "point.0.0").getY(), box(d, "point.0.2").getY(), E);
		assertTrue(box(d, "point.0.1").getY() < box(d, "point.0.0").getY());
		// The x axis array begins at 0 even though the smallest x value is 1.
		assertEquals(0, d.getXAxis()[0], E);
	}
	
	@Test
	void blankPointsBreakALineUnlessSpannedOrZero() {
		// The third value is blank: gap splits the line into two runs and leaves no box for that
		// point, span joins it into one run, and zero plots it at 0, the bottom of the plot.
		String plot = "<c:lineChart>" + ser(0, "A", "", 1.0, 2.0, null, 3.0, 4.0) + AX_IDS + "</c:lineChart>" + AXES;
		Drawing gap = layout("<c:legend/><c:dispBlanksAs val=\"gap\"/>", plot);
		assertEquals(2, lines(gap, "series.0"));
		// the legend keys the automatic line in its automatic colour, accent1
		assertTrue(gap.getItems().stream().anyMatch(o -> o instanceof Drawing.Area a
				&& "legend.key.0".equals(a.getRole()) && new java.awt.Color(0x4472C4).equals(a.getLine())));
		assertTrue(!gap.getBoxes().containsKey("point.0.2"));
		assertEquals(1, lines(layout("<c:dispBlanksAs val=\"span\"/>", plot), "series.0"));
		Drawing zero = layout("<c:dispBlanksAs val=\"zero\"/>", plot);
		assertEquals(1, lines(zero, "series.0"));
		Rectangle2D inside = box(zero, "inside");
		assertEquals(inside.getMaxY(), box(zero, "point.0.2").getY(), E);
	}
	
	@Test
	void dateAxesSpaceCategoriesByTheirDates() {
		// 1, 2 and 4 January 2024
		String dates = "<c:cat><c:numLit><c:formatCode>m/d/yyyy</c:formatCode><c:ptCount val=\"3\"/>"
				+ "<c:pt idx=\"0\"><c:v>45292</c:v></c:pt><c:pt idx=\"1\"><c:v>45293</c:v></c:pt>"
				+ "<c:pt idx=\"2\"><c:v>45295</c:v></c:pt></c:numLit></c:cat>";
		Drawing d = layout("", "<c:lineChart>" + ser(0, "A", dates, 1.0, 2.0, 3.0) + AX_IDS + "</c:lineChart>"
				+ axis("dateAx", 1, 2, "b", "<c:baseTimeUnit val=\"days\"/>") + axis("valAx", 2, 1, "l", ""));
		double x0 = box(d, "point.0.0").getX(), x1 = box(d, "point.0.1").getX(), x2 = box(d, "point.0.2").getX();
		// The serial dates are one day and then two days apart, so the second spacing is double
		// the first; the x axis reads min, max and a unit of one day.
		assertEquals(2 * (x1 - x0), x2 - x1, E);
		assertArrayEquals(new double[] { 45292, 45295, 1 }, d.getXAxis(), E);
		assertTrue(d.getItems().stream().anyMatch(o -> o instanceof Drawing.Text t
				&& "category.0".equals(t.getRole()) && "1/1/2024".equals(t.getText())));
	}
	
	@Test
	void logarithmicAxesSpacePowersEvenly() {
		Drawing d = layout("", "<c:lineChart>" + ser(0, "A", "", 3.0, 10.0, 250.0) + AX_IDS + "</c:lineChart>"
				+ axis("catAx", 1, 2, "b", "") + axis("valAx", 2, 1, "l",
						"<c:scaling><c:logBase val=\"10\"/></c:scaling>").replace("<c:scaling/>", ""));
		// The data 3..250 widens to whole powers of ten, 1..1000, so 10 lies one decade of three
		// above the bottom, a third of the inside height.
		assertArrayEquals(new double[] { 1, 1000, 10 }, d.getValueAxis(), E);
		Rectangle2D inside = box(d, "inside");
		assertEquals(inside.getMaxY() - inside.getHeight() / 3, box(d, "point.0.1").getY(), E);
	}
	
}
