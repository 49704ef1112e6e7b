/*
 * Checks Fills, which turns DrawingML shape properties into the values the renderer draws with:
 * gradients with their stops and geometry, patterns, line colour, width and dashes, alpha and
 * shadow effects. Scheme colours resolve through the test THEME, where accent1 is 4472C4 and
 * accent2 is ED7D31.
 */
package org.docx4j.chart.render.api;

import static org.docx4j.model.chart.TestCharts.THEME;
import static org.docx4j.model.chart.TestCharts.shape;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.docx4j.model.color.ResolvedColor;
import org.junit.jupiter.api.Test;

class FillsTest {
	
	/**
	 * Scheme colours in every test resolve through the shared test theme.
	 */
	private final Fills fills = new Fills(THEME);
	
	/**
	 * The stops are out of order and two share position 100000 (100%), so both sorting and the
	 * handling of equal positions are exercised.
	 */
	private static final String STOPS = "<a:gsLst><a:gs pos=\"100000\"><a:srgbClr val=\"FF0000\"/></a:gs>"
			+ "<a:gs pos=\"0\"><a:schemeClr val=\"accent1\"/></a:gs><a:gs pos=\"100000\"><a:srgbClr val=\"00FF00\"/>"
			+ "</a:gs></a:gsLst>";
	
	@Test
	void gradientStopsAreSortedAndStrictlyIncreasing() {
		Drawing.Gradient linear = fills.gradient(shape("<a:gradFill>" + STOPS
				+ "<a:lin ang=\"5400000\" scaled=\"1\"/></a:gradFill>"));
		// Sorted by position, accent1 at 0 comes first; the two stops at 1 keep their document
		// order, and the first is pulled just below 1 to 0.99999 so the positions strictly
		// increase.
		assertArrayEquals(new float[] { 0, 0.99999f, 1 }, linear.getStops(), 1e-7f);
		assertArrayEquals(new Color[] { new Color(0x4472C4), Color.RED, Color.GREEN }, linear.getColours());
		assertTrue(linear.isLinear() && linear.isScaled());
		// ang is in 60000ths of a degree: 5400000 / 60000 = 90.
		assertEquals(90, linear.getAngle(), 1e-9);
		Drawing.Gradient radial = fills.gradient(shape("<a:gradFill>" + STOPS + "<a:path path=\"circle\">"
				+ "<a:fillToRect l=\"50000\" t=\"25000\" r=\"50000\" b=\"75000\"/></a:path></a:gradFill>"));
		assertFalse(radial.isLinear());
		// fillToRect edges are in 1000ths of a percent, so 50000 becomes 0.5 and 25000 becomes
		// 0.25.
		assertArrayEquals(new double[] { 0.5, 0.25, 0.5, 0.75 }, radial.getFocus(), 1e-9);
		// A gradient without stops yields no gradient at all.
		assertNull(fills.gradient(shape("<a:gradFill><a:gsLst/></a:gradFill>")));
		// an area takes a gradient over its solid fill, the first stop as its colour
		Drawing.Area area = fills.area(new Rectangle2D.Double(0, 0, 10, 10), shape("<a:solidFill><a:srgbClr val=\"0000FF\"/>"
				+ "</a:solidFill><a:gradFill>" + STOPS + "</a:gradFill>"), Color.BLUE, "x", null);
		// The gradient wins over the solid blue fill, and the area's plain colour is the first
		// sorted stop, accent1.
		assertEquals(new Color(0x4472C4), area.getFill());
		assertNull(area.getPattern());
	}
	
	@Test
	void patternsOutlinesAndEffectsResolve() {
		Drawing.Pattern plain = fills.pattern(shape("<a:pattFill/>"));
		// A pattern that names no colours defaults to black on white.
		assertEquals(Color.BLACK, plain.getForeground());
		assertEquals(Color.WHITE, plain.getBackground());
		assertEquals(new Color(0xED7D31), fills.pattern(shape("<a:pattFill prst=\"dkHorz\"><a:fgClr>"
				+ "<a:schemeClr val=\"accent2\"/></a:fgClr></a:pattFill>")).getForeground());
		assertNull(fills.lineColour(shape("<a:ln><a:noFill/></a:ln>")));
		assertEquals(Color.RED, fills.lineColour(shape("<a:ln><a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill></a:ln>")));
		// Without a line element the width is 0.75; w is in EMU, 12700 to a point, so 25400 is 2.
		assertEquals(0.75, Fills.lineWidth(shape("")), 1e-9);
		assertEquals(2, Fills.lineWidth(shape("<a:ln w=\"25400\"/>")), 1e-9);
		// Dash lengths scale with the line width: at width 2, a dash is 8 long and its gap 6.
		assertArrayEquals(new float[] { 8, 6 }, Fills.dashes(shape("<a:ln><a:prstDash val=\"dash\"/></a:ln>"), 2));
		assertNull(Fills.dashes(shape("<a:ln><a:prstDash val=\"solid\"/></a:ln>"), 2));
		// Alpha 50000 of 100000 is half of 255, rounded to 128.
		assertEquals(128, Fills.awt(new ResolvedColor(1, 2, 3, 50000)).getAlpha());
		// a glow without a radius is dropped; a shadow's EMU and angles become points and degrees
		List<Drawing.Shadow> shadows = fills.shadows(shape("<a:effectLst><a:glow rad=\"0\"><a:srgbClr val=\"FF0000\"/>"
				+ "</a:glow><a:outerShdw blurRad=\"50800\" dist=\"38100\" dir=\"2700000\"><a:srgbClr val=\"000000\"/>"
				+ "</a:outerShdw></a:effectLst>"));
		assertEquals(1, shadows.size());
		// 50800 EMU is 4 points and 38100 is 3; dir 2700000 in 60000ths of a degree is 45.
		assertEquals(4, shadows.get(0).getBlur(), 1e-9);
		assertEquals(3, shadows.get(0).getDistance(), 1e-9);
		assertEquals(45, shadows.get(0).getDirection(), 1e-9);
		// a centred shadow scales about the shape's centre
		Drawing.Shadow centred = fills.shadows(shape("<a:effectLst><a:outerShdw sx=\"50000\" sy=\"50000\" algn=\"ctr\">"
				+ "<a:srgbClr val=\"000000\"/></a:outerShdw></a:effectLst>")).get(0);
		// Scaling the 10 by 10 square by half about its centre (5, 5) gives a 5 by 5 square from
		// (2.5, 2.5).
		assertEquals(new Rectangle2D.Double(2.5, 2.5, 5, 5),
				centred.shape(new Rectangle2D.Double(0, 0, 10, 10), true, 0).getBounds2D());
	}
	
}
