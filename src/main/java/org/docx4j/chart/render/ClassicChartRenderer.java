package org.docx4j.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.chart.render.api.Drawing;
import org.docx4j.chart.render.api.SvgWriter;
import org.docx4j.dml.CTEffectList;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.chart.CTChartSpace;
import org.docx4j.dml.chart.CTLayout;
import org.docx4j.model.chart.ChartAxis;
import org.docx4j.model.chart.ChartDataLabels;
import org.docx4j.model.chart.ChartFill;
import org.docx4j.model.chart.ChartFonts;
import org.docx4j.model.chart.ChartGroup;
import org.docx4j.model.chart.ChartModel;
import org.docx4j.model.chart.ChartRenderCheck;
import org.docx4j.model.chart.ChartRenderer;
import org.docx4j.model.chart.ChartSeries;
import org.docx4j.model.color.ThemeColors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Renders a ChartModel as a vector drawing, a raster image or an SVG document.
 */
public class ClassicChartRenderer implements ChartRenderer {
	
	private static final Logger log = LoggerFactory.getLogger(ClassicChartRenderer.class);
	
	public static final String TEXT_AS_SHAPES = "docx4j.chart.render.textAsShapes";
	
	
	// =========================================================================
	//  What is drawn, what is refused
	// =========================================================================
	
	/**
	 * What will be drawn and what not. Simplifications are still drawn; only
	 * refusals stop the chart from being drawn.
	 * 
	 * @param chart
	 * @param theme
	 * @return the refused and the simplified features
	 */
	@Override
	public ChartRenderCheck check(ChartModel chart, ThemeColors theme) {
		List<String> refused = new ArrayList<>();
		List<String> simplified = new ArrayList<>();
		// A null chart returns at once with a single refusal, before any lookup on it.
		if (chart == null) {
			refused.add("no chart");
			return new ChartRenderCheck(refused, simplified);
		}
		// Anything other than exactly one group is refused, whether an empty chart or a
		// combination.
		if (chart.getGroups().size() != 1) {
			refused.add(chart.getGroups().size() + " chart groups (a combination)");
		}
		for (ChartGroup group : chart.getGroups()) {
			switch (group.getKind()) {
			// These kinds pass. Every group of any other kind adds its own refusal.
			case BAR, LINE, AREA, PIE, DOUGHNUT, SCATTER -> { }
			default -> refused.add("a " + group.getKind().value() + " chart");
			}
			for (ChartSeries series : group.getShownSeries()) {
				fill(series.getFill(), "a series' fill", simplified);
			}
		}
		int value = 0;
		int category = 0;
		for (ChartAxis axis : chart.getAxes()) {
			if (axis.getKind() == ChartAxis.Kind.VALUE) {
				value++;
			} else if (axis.getKind() == ChartAxis.Kind.CATEGORY
					|| axis.getKind() == ChartAxis.Kind.DATE) {
				category++;
			} else {
				refused.add("a " + axis.getKind() + " axis");
			}
			// Right and top positions are refused whatever the axis kind.
			if ("r".equals(axis.getPosition()) || "t".equals(axis.getPosition())) {
				refused.add("an axis at the " + axis.getPosition());
			}
		}
		// A scatter has two value axes and no category axis; anything beyond
		// that is a secondary axis.
		boolean scatter = chart.getGroups().stream()
				.anyMatch(g -> g.getKind() == ChartGroup.Kind.SCATTER);
		// A scatter allows two value axes and no category axis. The other kinds allow at most one
		// of each.
		if (scatter ? (value > 2 || category > 0) : (value > 1 || category > 1)) {
			refused.add("a secondary axis");
		}
		// 3-D is refused only when a view is set and some group's kind ends in 3D.
		CTChartSpace cs = chart.getSource();
		if (cs.getChart() != null && cs.getChart().getView3D() != null
				&& chart.getGroups().stream().anyMatch(
				g -> g.getKind().value().endsWith("3D"))) {
			refused.add("3-D");
		}
		effects(cs.getSpPr(), "the chart area", simplified);
		for (ChartGroup group : chart.getGroups()) {
			for (ChartSeries series : group.getShownSeries()) {
				Object sp = null;
				// Looked up by reflection, so any series source with a public getSpPr is covered.
				// A result that is not shape properties is passed over.
				try {
					sp = series.getSource().getClass().getMethod("getSpPr")
							.invoke(series.getSource());
				} catch (ReflectiveOperationException ro) {
					// A series without shape properties of its own: nothing to
					// report on
				}
				if (sp instanceof CTShapeProperties s) {
					effects(s, "a series", simplified);
				}
			}
		}
		// Equal messages, such as one per series with a picture fill, are listed once in
		// first-seen order.
		return new ChartRenderCheck(dedupe(refused), dedupe(simplified));
	}
	
	// Whether a labels element shows anything at all.
	private static boolean shown(ChartDataLabels labels) {
		if (labels == null || Boolean.TRUE.equals(labels.getDeleted())) {
			return false;
		}
		return Boolean.TRUE.equals(labels.getShowValue())
				|| Boolean.TRUE.equals(labels.getShowCategoryName())
				|| Boolean.TRUE.equals(labels.getShowSeriesName())
				|| Boolean.TRUE.equals(labels.getShowPercent())
				|| Boolean.TRUE.equals(labels.getShowBubbleSize());
	}
	
	// Whether a chart element is positioned by hand.
	private static boolean manual(CTLayout layout) {
		return layout != null && layout.getManualLayout() != null;
	}
	
	private static void fill(ChartFill fill, String what, List<String> simplified) {
		if (fill == null) {
			return;
		}
		switch (fill.getKind()) {
		// A picture fill is drawn as grey.
		case PICTURE -> simplified.add(what + ": a picture drawn as grey");
		// Other fill kinds add nothing to the report.
		default -> { }
		}
	}
	
	private static void effects(CTShapeProperties sp, String what, List<String> simplified) {
		if (sp == null || sp.getEffectLst() == null) {
			return;
		}
		CTEffectList effects = sp.getEffectLst();
		// Effects that are not drawn
		if (effects.getInnerShdw() != null) {
			simplified.add(what + ": its inner shadow not drawn");
		}
		if (effects.getPrstShdw() != null) {
			simplified.add(what + ": its preset shadow not drawn");
		}
		if (effects.getReflection() != null) {
			simplified.add(what + ": its reflection not drawn");
		}
		if (effects.getSoftEdge() != null) {
			simplified.add(what + ": its soft edges not drawn");
		}
	}
	
	/**
	 * Keeps the first of each equal item, in their order.
	 */
	private static List<String> dedupe(List<String> list) {
		List<String> out = new ArrayList<>();
		for (String item : list) {
			if (!out.contains(item)) {
				out.add(item);
			}
		}
		return out;
	}
	
	
	// =========================================================================
	//  Layout
	// =========================================================================

	
	Drawing layout(ChartModel chart, ThemeColors theme, ChartFonts fonts,
			double width, double height) {
		return ChartLayout.layout(chart, theme, fonts, width, height);
	}


	// =========================================================================
	//  Drawing
	// =========================================================================
	
	/**
	 * Draw into g, antialiased and with fractional text metrics. Nothing is
	 * drawn if the check refuses the chart.
	 * 
	 * @param chart
	 * @param theme 
	 */
	@Override
	public void draw(ChartModel chart, ThemeColors theme, ChartFonts fonts,
			double width, double height, Graphics2D g) {
		// The public entry always draws as vector output. Only toImage passes raster.
		draw(chart, theme, fonts, width, height, g, false);
	}

	private void draw(ChartModel chart, ThemeColors theme, ChartFonts fonts,
			double width, double height, Graphics2D g,
			boolean raster) {
		// Checked here too, so a refused chart leaves g untouched.
		if (!check(chart, theme).isDrawn()) {
			return;
		}
		// These hints stay set on g after the call and are not restored.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		// Strokes are drawn at their exact geometry, not normalized to pixels.
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		layout(chart, theme, fonts, width, height).paint(g, raster);
	}

	/**
	 * The same drawing as a raster image on a white background, at the given
	 * resolution; null if the chart is refused.
	 */
	@Override
	public BufferedImage toImage(ChartModel chart, ThemeColors theme, ChartFonts fonts, double width,
			double height, double dpi) {
		if (!check(chart, theme).isDrawn()) {
			return null;
		}
		// Chart sizes are in points, at 72 per inch. At 300 dpi, a 360 by 216 chart becomes 1500
		// by 900 pixels.
		double scale = dpi / 72.0;
		// Rounded up so no drawing is cut off, and at least one pixel because a BufferedImage
		// cannot have a zero side.
		BufferedImage image = new BufferedImage(
				(int) Math.max(1, Math.ceil(width * scale)),
				(int) Math.max(1, Math.ceil(height * scale)),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			// Filled before scaling, in pixel coordinates, so the white covers the whole image.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.scale(scale, scale);
			draw(chart, theme, fonts, width, height, g, true);
		} finally {
			// Released even when drawing throws.
			g.dispose();
		}
		return image;
	}

	
	/**
	 * The same drawing as an SVG document; null if the chart is refused or
	 * cannot be written.
	 **/
	@Override
	public Document toSvg(ChartModel chart, ThemeColors theme, ChartFonts fonts, double width, 
			double height) {
		if (!check(chart, theme).isDrawn()) {
			return null;
		}
		// Only runtime failures are caught. They are logged with their stack trace and give null.
		try {
			return SvgWriter.toSvg(layout(chart, theme, fonts, width, height));
		} catch (RuntimeException re) {
			// Better no SVG than a failure of the caller.
			log.warn("Could not draw the chart as SVG: " + re, re);
			return null;
		}
	}

}
