/*
 * Checks how ChartFrame lays out a 400 by 300 chart: the plot rectangle inside its margins, and
 * then a legend's box, its entry positions and the plot that is left once the legend takes its
 * room. Every Legend is built against the same PLOT edges, so the assertions compare a legend's
 * box with the plot it trims.
 */
package org.docx4j.chart.render.api;

import static org.docx4j.model.chart.TestCharts.FONTS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChartFrameTest {
	
	/**
	 * Tolerance for comparing computed coordinates.
	 */
	private static final double E = 1e-9;
	private static final TextStyle S = new TextStyle(FONTS, "+mn-lt", 10, false, false, Color.BLACK, 0);
	/**
	 * Plot edges as left, top, right, bottom; for 400 by 300 the test expects them 11 in from each
	 * side.
	 */
	private static final double[] PLOT = ChartFrame.plotEdges(400, 300);
	
	/**
	 * Lays out a legend with entries of these widths at a position code such as "r", "b", "t" or
	 * "tr", in the 400 by 300 frame and against PLOT.
	 */
	private static ChartFrame.Legend legend(List<Double> widths, String pos, boolean overlay) {
		return ChartFrame.legend(400, 300, widths, S, pos, overlay, null, PLOT);
	}
	
	@Test
	void legendsTakeTheirRoomFromThePlotUnlessTheyOverlayIt() {
		assertArrayEquals(new double[] { 11, 11, 389, 289 }, PLOT, E);
		ChartFrame.Legend right = legend(List.of(50.0, 60.0), "r", false);
		Rectangle2D box = right.getBox();
		// The right legend ends at 394, six inside the frame's right edge, and is centred on the
		// frame's height of 300.
		assertEquals(394, box.getMaxX(), E);
		assertEquals(150, box.getCenterY(), E);
		// Without overlay, the plot's right edge moves to GAP left of the legend box.
		assertEquals(box.getX() - ChartFrame.GAP, right.getPlot()[2], E);
		// Entries are x, y pairs; a right legend stacks them in one column, so x matches and y
		// grows.
		assertEquals(right.getEntries().get(0)[0], right.getEntries().get(1)[0], E);
		assertTrue(right.getEntries().get(1)[1] > right.getEntries().get(0)[1]);
		ChartFrame.Legend bottom = legend(List.of(50.0, 60.0), "b", false);
		// The bottom legend ends six above the frame's bottom, the plot stops GAP above it, and
		// its entries share one row.
		assertEquals(294, bottom.getBox().getMaxY(), E);
		assertEquals(bottom.getBox().getY() - ChartFrame.GAP, bottom.getPlot()[3], E);
		assertEquals(bottom.getEntries().get(0)[1], bottom.getEntries().get(1)[1], E);
		// An overlaying legend leaves the plot edges unchanged.
		assertArrayEquals(PLOT, legend(List.of(50.0, 60.0), "b", true).getPlot(), E);
		// a top-right legend stands above the plot and narrows it
		ChartFrame.Legend tr = legend(List.of(50.0), "tr", false);
		assertEquals(tr.getBox().getMaxY() + ChartFrame.LEGEND_TR_BELOW, tr.getPlot()[1], E);
		assertEquals(289 - ChartFrame.LEGEND_TR_BOTTOM, tr.getPlot()[3], E);
		assertEquals(tr.getBox().getX() - ChartFrame.GAP, tr.getPlot()[2], E);
	}
	
	@Test
	void horizontalLegendsSpreadOneRowAndWrapWideOnes() {
		// one row widened by a fifth, its spare width in three equal gaps
		ChartFrame.Legend one = legend(List.of(50.0, 50.0), "t", false);
		// The entry widths total 100, so a fifth more makes the box 120 wide; the spare 20 becomes
		// gaps of 20/3 before, between and after the two entries.
		assertEquals(120, one.getBox().getWidth(), E);
		assertEquals(one.getBox().getX() + 20 / 3.0, one.getEntries().get(0)[0], E);
		assertEquals(one.getEntries().get(0)[0] + 50 + 20 / 3.0, one.getEntries().get(1)[0], E);
		// five entries of 100 in 90% of 400 take two rows of three and two
		List<double[]> rows = legend(List.of(100.0, 100.0, 100.0, 100.0, 100.0), "b", false).getEntries();
		// 90% of 400 is 360, so three entries of 100 fit in a row and the fourth wraps: entries 0
		// to 2 share a y, and entry 3 starts a lower row under entry 0.
		assertEquals(rows.get(0)[1], rows.get(2)[1], E);
		assertTrue(rows.get(3)[1] > rows.get(2)[1]);
		assertEquals(rows.get(0)[0], rows.get(3)[0], E);
	}
	
}
