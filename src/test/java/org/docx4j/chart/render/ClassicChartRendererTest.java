/*
 * Tests ClassicChartRenderer through check, draw, toImage, toSvg and layout, using a single-group
 * column chart that it accepts and a bar-plus-line combination that it refuses. check is tested by
 * reading its lists of refused and simplified features as strings. The drawing methods are tested
 * by counting pixel colours in rendered images or by reading SVG attributes and elements, with the
 * bar's pixel position taken from the renderer's own layout. The TEXT_AS_SHAPES property is global
 * state, so the SVG test sets it and then restores it. Two further tests find the renderer through
 * ServiceLoader and run the RenderCharts example over sample/sample.docx.
 */
package org.docx4j.chart.render;

import static org.docx4j.model.chart.TestCharts.AXES;
import static org.docx4j.model.chart.TestCharts.AX_IDS;
import static org.docx4j.model.chart.TestCharts.FONTS;
import static org.docx4j.model.chart.TestCharts.THEME;
import static org.docx4j.model.chart.TestCharts.axis;
import static org.docx4j.model.chart.TestCharts.chart;
import static org.docx4j.model.chart.TestCharts.model;
import static org.docx4j.model.chart.TestCharts.ser;
import static org.docx4j.model.chart.TestCharts.spPr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import javax.imageio.ImageIO;

import org.docx4j.Docx4jProperties;
import org.docx4j.chart.render.example.RenderCharts;
import org.docx4j.model.chart.ChartModel;
import org.docx4j.model.chart.ChartRenderCheck;
import org.docx4j.model.chart.ChartRenderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ClassicChartRendererTest {
	
	/**
	 * Namespace used to find SVG elements with getElementsByTagNameNS.
	 */
	private static final String SVG = "http://www.w3.org/2000/svg";
	
	private final ClassicChartRenderer renderer = new ClassicChartRenderer();
	
	/** A titled column chart with a legend: one red series of three points. */
	private static final String COLUMN = chart("<c:title/><c:legend/>", "<c:barChart>"
			+ ser(0, "Red", spPr("FF0000"), 1.0, 2.0, 3.0) + AX_IDS + "</c:barChart>" + AXES);
	
	/**
	 * Two chart groups in one plot area, a combination that check refuses, so draw, toImage and
	 * toSvg produce nothing for it.
	 */
	private static final String BAR_AND_LINE = chart("", "<c:barChart>" + ser(0, "A", "", 1.0) + AX_IDS
			+ "</c:barChart><c:lineChart>" + ser(1, "B", "", 1.0) + AX_IDS + "</c:lineChart>" + AXES);
	
	@Test
	void checkDrawsOneGroupOfAKnownKind() {
		ChartRenderCheck check = renderer.check(model(COLUMN), THEME);
		assertTrue(check.isDrawn());
		assertEquals(List.of(), check.getRefused());
		assertEquals(List.of(), check.getSimplified());
	}
	
	@Test
	void checkRefusesCombinationsThreeDAndOtherAxes() {
		// A null model gives "no chart"; a chart with no groups and one with two both report the
		// number of groups found.
		assertEquals(List.of("no chart"), renderer.check(null, THEME).getRefused());
		assertEquals(List.of("0 chart groups (a combination)"), renderer.check(model("<c:chart/>"), THEME).getRefused());
		assertEquals(List.of("2 chart groups (a combination)"), renderer.check(model(BAR_AND_LINE), THEME).getRefused());
		ChartRenderCheck threeD = renderer.check(model("<c:view3D/>", "<c:bar3DChart>" + ser(0, "A", "", 1.0)
				+ AX_IDS + "</c:bar3DChart>" + AXES), THEME);
		// A 3-D bar chart is refused for two reasons: its kind and its 3-D view.
		assertEquals(List.of("a bar3D chart", "3-D"), threeD.getRefused());
		assertEquals(List.of("a SERIES axis", "an axis at the r", "a secondary axis"), renderer.check(model("",
				"<c:lineChart>" + ser(0, "A", "", 1.0) + AX_IDS + "</c:lineChart>" + AXES
				+ axis("serAx", 3, 2, "r", "") + axis("valAx", 4, 1, "l", "")), THEME).getRefused());
	}
	
	@Test
	void checkSimplifiesPictureFillsAndEffects() {
		// Both series carry this picture fill and reflection, yet each is listed only once among
		// the simplifications, after the chart area's two effects.
		String picture = "<c:spPr><a:blipFill/><a:effectLst><a:reflection/></a:effectLst></c:spPr>";
		ChartRenderCheck check = renderer.check(model(COLUMN.replace(spPr("FF0000"), picture)
				.replace("</c:barChart>", ser(1, "B", picture, 1.0) + "</c:barChart>")
				+ "<c:spPr><a:effectLst><a:innerShdw/><a:softEdge rad=\"1\"/></a:effectLst></c:spPr>"), THEME);
		assertTrue(check.isDrawn());
		assertEquals(List.of("a series' fill: a picture drawn as grey", "the chart area: its inner shadow not drawn",
				"the chart area: its soft edges not drawn", "a series: its reflection not drawn"), check.getSimplified());
	}
	
	@Test
	void drawPaintsOntoTheCallersGraphicsUnlessRefused() {
		// A TYPE_INT_RGB image starts all black, so if every pixel is still black after the
		// refused draw, nothing was painted.
		BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		renderer.draw(model(BAR_AND_LINE), THEME, FONTS, 200, 150, g);
		assertEquals(200 * 150, count(image, 0x000000));
		renderer.draw(model(COLUMN), THEME, FONTS, 200, 150, g);
		g.dispose();
		assertTrue(count(image, 0xFF0000) > 500);
	}
	
	/**
	 * Compares only the low 24 bits, since getRGB also returns an alpha byte.
	 */
	private static int count(BufferedImage image, int rgb) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				n += (image.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
			}
		}
		return n;
	}
	
	@Test
	void toImageScalesToTheResolutionAndFillsBarsWithTheSeriesColour() {
		ChartModel m = model(COLUMN);
		// Sizes are in points: at 96 dpi, 360 × 96/72 = 480 and 216 × 96/72 = 288 pixels.
		BufferedImage image = renderer.toImage(m, THEME, FONTS, 360, 216, 96);
		assertEquals(480, image.getWidth());
		assertEquals(288, image.getHeight());
		// Layout boxes are in points, so the box's centre is scaled by 96/72 to find the matching
		// pixel of the third bar.
		Rectangle2D bar = renderer.layout(m, THEME, FONTS, 360, 216).getBoxes().get("point.0.2");
		double scale = 96 / 72.0;
		assertEquals(0xFF0000, image.getRGB((int) (bar.getCenterX() * scale), (int) (bar.getCenterY() * scale)) & 0xFFFFFF);
		// The pixel near the corner lies in the chart area, away from the bars.
		assertEquals(0xFFFFFF, image.getRGB(1, 1) & 0xFFFFFF);
		assertNull(renderer.toImage(model(BAR_AND_LINE), THEME, FONTS, 360, 216, 96));
	}
	
	@Test
	void toSvgHasThePointSizeAndLiveTextUnlessTextIsShapes() {
		Element root = renderer.toSvg(model(COLUMN), THEME, FONTS, 360.5, 216).getDocumentElement();
		// Width and height are written in pt and the viewBox in points, keeping the fraction
		// 360.5.
		assertEquals("360.5pt", root.getAttribute("width"));
		assertEquals("216pt", root.getAttribute("height"));
		assertEquals("0 0 360.5 216", root.getAttribute("viewBox"));
		assertTrue(root.getElementsByTagNameNS(SVG, "text").getLength() > 0);
		assertTrue(root.getTextContent().contains("Red"));
		Docx4jProperties.setProperty(ClassicChartRenderer.TEXT_AS_SHAPES, true);
		try {
			Document shapes = renderer.toSvg(model(COLUMN), THEME, FONTS, 360, 216);
			assertEquals(0, shapes.getElementsByTagNameNS(SVG, "text").getLength());
		} finally {
			// Restored in finally so that a failed assertion cannot leave later tests drawing text
			// as shapes.
			Docx4jProperties.setProperty(ClassicChartRenderer.TEXT_AS_SHAPES, false);
		}
		assertNull(renderer.toSvg(model(BAR_AND_LINE), THEME, FONTS, 360, 216));
	}
	
	@Test
	void serviceLoaderFindsTheRenderer() {
		// Passes only if a ChartRenderer provider is registered and ClassicChartRenderer is the
		// first one found.
		assertInstanceOf(ClassicChartRenderer.class, ServiceLoader.load(ChartRenderer.class).findFirst().orElseThrow());
	}
	
	@Test
	void theExampleRendersEveryChartOfTheSample(@TempDir Path out) throws Exception {
		// The example takes an input document and an output directory, and writes an SVG and a PNG
		// for each chart.
		RenderCharts.main(new String[] { "sample/sample.docx", out.toString() });
		for (String name : new String[] { "chart1", "chart2", "chart3" }) {
			assertTrue(new File(out.toFile(), name + ".svg").length() > 0, name);
		}
		// the column chart's automatic series take accent1 and accent2 of the sample's theme
		BufferedImage columns = ImageIO.read(out.resolve("chart1.png").toFile());
		assertEquals(480, columns.getWidth());
		assertTrue(count(columns, 0x4472C4) > 500 && count(columns, 0xED7D31) > 500);
		// the pie's slices take the accents in turn; the line chart's second series a darker accent6
		assertTrue(count(ImageIO.read(out.resolve("chart2.png").toFile()), 0xFFC000) > 500);
		// A lower threshold than the filled areas above, since only line strokes are counted here.
		assertTrue(count(ImageIO.read(out.resolve("chart3.png").toFile()), 0x548235) > 20);
	}
	
}
