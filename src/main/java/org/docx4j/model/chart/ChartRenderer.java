package org.docx4j.model.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.docx4j.model.color.ThemeColors;
import org.w3c.dom.Document;

/**
 * Draws a chart. A host finds an implementation through
 * {@link java.util.ServiceLoader}. Sizes are in points.
 */
public interface ChartRenderer {
	
	/**
	 * What the renderer refuses and what it simplifies in this chart.
	 */
	ChartRenderCheck check(ChartModel chart, ThemeColors theme);
	
	/**
	 * Draws the chart into g, in a box of width by height points from its
	 * origin; a refused chart draws nothing.
	 */
	void draw(ChartModel chart, ThemeColors theme, ChartFonts fonts,
			double width, double height, Graphics2D g);
	
	/**
	 * The chart as an image at the given resolution, or null if it is refused.
	 */
	BufferedImage toImage(ChartModel chart, ThemeColors theme, ChartFonts fonts,
			double width, double height, double dpi);
	
	/**
	 * The chart as an SVG document, or null if it is refused.
	 */
	Document toSvg(ChartModel chart, ThemeColors theme, ChartFonts fonts,
			double width, double height);
	
}
