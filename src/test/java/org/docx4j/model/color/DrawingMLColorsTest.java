/*
 * Checks DrawingMLColors.resolve: colour transforms applied in document order, each DrawingML
 * colour kind, scheme names mapped through a theme, and a chart part's theme override replacing
 * accent colours. Results are compared as RRGGBB hex followed by alpha in 100000ths.
 */
package org.docx4j.model.color;

import static org.docx4j.model.chart.TestCharts.THEME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.docx4j.model.chart.ChartModel;
import org.docx4j.model.chart.TestCharts;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ThemeOverridePart;
import org.junit.jupiter.api.Test;

class DrawingMLColorsTest {
	
	/** The solid fill of this colour element, resolved in theme, as RRGGBB/alpha. */
	private static String resolve(String colour, ThemeColors theme) {
		// Wraps the colour in a solid fill so it parses as shape properties, then resolves that
		// fill.
		ResolvedColor c = DrawingMLColors.resolve(
				TestCharts.shape("<a:solidFill>" + colour + "</a:solidFill>").getSolidFill(), theme);
		// Gives null when the colour cannot be resolved, such as a scheme colour without a theme.
		return c == null ? null : String.format("%02X%02X%02X/%d", c.getRed(), c.getGreen(), c.getBlue(),
				c.getAlpha());
	}
	
	@Test
	void transformsApplyInTheirOrder() {
		// Office's "accent 1, darker 25%" and "lighter 40%"
		assertEquals("2F5597/100000", resolve("<a:srgbClr val=\"4472C4\"><a:lumMod val=\"75000\"/></a:srgbClr>", null));
		assertEquals("8FAADC/100000", resolve("<a:srgbClr val=\"4472C4\"><a:lumMod val=\"60000\"/>"
				+ "<a:lumOff val=\"40000\"/></a:srgbClr>", null));
		// The same two transforms in the other order give a different colour, because each applies
		// in turn in document order.
		assertEquals("517CC8/100000", resolve("<a:srgbClr val=\"4472C4\"><a:lumOff val=\"40000\"/>"
				+ "<a:lumMod val=\"60000\"/></a:srgbClr>", null));
		// tint and shade work on linear light: half of white is not 808080
		assertEquals("BCBCBC/100000", resolve("<a:srgbClr val=\"FFFFFF\"><a:shade val=\"50000\"/></a:srgbClr>", null));
		assertEquals("BCBCBC/100000", resolve("<a:srgbClr val=\"000000\"><a:tint val=\"50000\"/></a:srgbClr>", null));
		// satMod 0 removes all saturation and leaves grey; alpha 50000 is half opacity.
		assertEquals("808080/50000", resolve("<a:srgbClr val=\"FF0000\"><a:satMod val=\"0\"/>"
				+ "<a:alpha val=\"50000\"/></a:srgbClr>", null));
		// The complement of red is cyan.
		assertEquals("00FFFF/100000", resolve("<a:srgbClr val=\"FF0000\"><a:comp/></a:srgbClr>", null));
	}
	
	@Test
	void everyColourKindResolves() {
		assertEquals("ED7D31/100000", resolve("<a:schemeClr val=\"accent2\"/>", THEME));
		// tx1 and bg1 stand for dk1 and lt1, system colours by their last value
		assertEquals("000000/100000", resolve("<a:schemeClr val=\"tx1\"/>", THEME));
		// bg1 maps to lt1, whose system colour's lastClr is FFFFFF; lumMod 95000 then gives
		// F2F2F2.
		assertEquals("F2F2F2/100000", resolve("<a:schemeClr val=\"bg1\"><a:lumMod val=\"95000\"/></a:schemeClr>", THEME));
		assertNull(resolve("<a:schemeClr val=\"accent2\"/>", null));
		// phClr has no entry in the theme, so it resolves to null.
		assertNull(resolve("<a:schemeClr val=\"phClr\"/>", THEME));
		assertEquals("9370DB/100000", resolve("<a:prstClr val=\"medPurple\"/>", null));
		assertEquals("FF0000/100000", resolve("<a:hslClr hue=\"0\" sat=\"100000\" lum=\"50000\"/>", null));
		// scRGB components are linear, so 50% red becomes BC in sRGB, as with tint and shade
		// above.
		assertEquals("BC0000/100000", resolve("<a:scrgbClr r=\"50000\" g=\"0\" b=\"0\"/>", null));
		assertEquals("1E1E1E/100000", resolve("<a:sysClr val=\"windowText\" lastClr=\"1E1E1E\"/>", null));
		// A system colour without lastClr resolves to null.
		assertNull(resolve("<a:sysClr val=\"windowText\"/>", null));
		assertNull(DrawingMLColors.resolve(null, THEME));
	}
	
	@Test
	void chartPartsTakeTheirThemeOverride() throws Exception {
		WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
		Chart chart = new Chart(new PartName("/word/charts/chart1.xml"));
		// The chart holds one bar series filled with accent1.
		chart.setJaxbElement(TestCharts.part(TestCharts.chart("", "<c:barChart>" + TestCharts.ser(0, "A",
				"<c:spPr><a:solidFill><a:schemeClr val=\"accent1\"/></a:solidFill></c:spPr>", 1.0)
				+ "</c:barChart>")).getJaxbElement());
		pkg.getMainDocumentPart().addTargetPart(chart);
		// With no override part, forChart returns the same ThemeColors instance.
		assertSame(THEME, THEME.forChart(chart));
		ThemeOverridePart override = new ThemeOverridePart(new PartName("/word/theme/themeOverride1.xml"));
		override.unmarshal(new ByteArrayInputStream(("<a:themeOverride xmlns:a=\"http://schemas.openxmlformats.org"
				+ "/drawingml/2006/main\"><a:clrScheme name=\"Red\"><a:accent1><a:srgbClr val=\"C00000\"/></a:accent1>"
				+ "</a:clrScheme></a:themeOverride>").getBytes(StandardCharsets.UTF_8)));
		// Attached as the chart's target part, the override's accent1 of C00000 replaces the
		// theme's 4472C4.
		chart.addTargetPart(override);
		// The model picks up the override, so the series' accent1 fill resolves to C00000.
		ResolvedColor fill = new ChartModel(chart, THEME).getGroups().get(0).getSeries().get(0).getFill().getColor();
		assertEquals(0xC0, fill.getRed());
		assertEquals(0, fill.getBlue());
	}
	
}
