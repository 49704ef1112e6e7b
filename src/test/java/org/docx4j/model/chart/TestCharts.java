package org.docx4j.model.chart;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.jaxb.Context;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;

/**
 * Chart XML for the tests, written as a chart part holds it.
 */
public final class TestCharts {
	
	public static final String NS = "xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\""
			+ " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
			+ " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"";
	
	/** A category axis (id 1) at the bottom and a value axis (id 2) at the left, lines drawn. */
	public static final String AXES = axis("catAx", 1, 2, "b", "") + axis("valAx", 2, 1, "l", "");
	
	/** The axis ids that a group names to be plotted on AXES. */
	public static final String AX_IDS = "<c:axId val=\"1\"/><c:axId val=\"2\"/>";
	
	public static final ThemePart THEME_PART = themePart();
	public static final ThemeColors THEME = new ThemeColors(THEME_PART);
	public static final ChartFonts FONTS = new ChartFonts(THEME_PART);
	
	private TestCharts() {
	}
	
	/** A chart part holding a c:chartSpace of this content. */
	public static Chart part(String content) {
		try {
			Chart part = new Chart();
			part.unmarshal(new ByteArrayInputStream(("<c:chartSpace " + NS + ">" + content
					+ "</c:chartSpace>").getBytes(StandardCharsets.UTF_8)));
			return part;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/** The c:chart of a plot area holding plot, other chart elements (title, legend ...) before it. */
	public static String chart(String other, String plot) {
		return "<c:chart>" + other + "<c:plotArea><c:layout/>" + plot + "</c:plotArea></c:chart>";
	}
	
	/** The model of a chart part of a c:chartSpace of this content, in THEME. */
	public static ChartModel model(String content) {
		return new ChartModel(part(content), THEME);
	}
	
	/** The model of a chart of these groups and axes, and other chart elements. */
	public static ChartModel model(String other, String plot) {
		return model(chart(other, plot));
	}
	
	/** A series of idx and order i, named, with its values (null for a blank) after extra. */
	public static String ser(int i, String name, String extra, Double... values) {
		return "<c:ser><c:idx val=\"" + i + "\"/><c:order val=\"" + i + "\"/>"
				+ (name == null ? "" : "<c:tx><c:v>" + name + "</c:v></c:tx>") + extra
				+ "<c:val>" + nums(values) + "</c:val></c:ser>";
	}
	
	/** A c:numLit of these values, null leaving a blank. */
	public static String nums(Double... values) {
		StringBuilder b = new StringBuilder("<c:numLit><c:ptCount val=\"" + values.length + "\"/>");
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				b.append("<c:pt idx=\"" + i + "\"><c:v>" + values[i] + "</c:v></c:pt>");
			}
		}
		return b.append("</c:numLit>").toString();
	}
	
	/** A c:cat of these names. */
	public static String cat(String... names) {
		StringJoiner j = new StringJoiner("", "<c:cat><c:strLit><c:ptCount val=\"" + names.length
				+ "\"/>", "</c:strLit></c:cat>");
		for (int i = 0; i < names.length; i++) {
			j.add("<c:pt idx=\"" + i + "\"><c:v>" + names[i] + "</c:v></c:pt>");
		}
		return j.toString();
	}
	
	/** An axis element of its kind with a black line, extra inside. */
	public static String axis(String kind, int id, int cross, String pos, String extra) {
		return "<c:" + kind + "><c:axId val=\"" + id + "\"/><c:scaling/><c:delete val=\"0\"/>"
				+ "<c:axPos val=\"" + pos + "\"/>" + extra
				+ "<c:spPr><a:ln><a:solidFill><a:srgbClr val=\"000000\"/></a:solidFill></a:ln></c:spPr>"
				+ "<c:crossAx val=\"" + cross + "\"/></c:" + kind + ">";
	}
	
	/** Shape properties of this content. */
	public static CTShapeProperties shape(String content) {
		try {
			return (CTShapeProperties) XmlUtils.unmarshalString("<c:spPr " + NS + ">" + content + "</c:spPr>",
					Context.jc, CTShapeProperties.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/** A solid fill of an sRGB colour, in shape properties. */
	public static String spPr(String rgb) {
		return "<c:spPr><a:solidFill><a:srgbClr val=\"" + rgb + "\"/></a:solidFill></c:spPr>";
	}
	
	/** A theme of Office's colours, and Segoe UI fonts. */
	private static ThemePart themePart() {
		String[] names = { "dk2", "44546A", "lt2", "E7E6E6", "accent1", "4472C4", "accent2", "ED7D31",
				"accent3", "A5A5A5", "accent4", "FFC000", "accent5", "5B9BD5", "accent6", "70AD47",
				"hlink", "0563C1", "folHlink", "954F72" };
		StringBuilder b = new StringBuilder("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">"
				+ "<a:themeElements><a:clrScheme name=\"Office\">"
				+ "<a:dk1><a:sysClr val=\"windowText\" lastClr=\"000000\"/></a:dk1>"
				+ "<a:lt1><a:sysClr val=\"window\" lastClr=\"FFFFFF\"/></a:lt1>");
		for (int i = 0; i < names.length; i += 2) {
			b.append("<a:" + names[i] + "><a:srgbClr val=\"" + names[i + 1] + "\"/></a:" + names[i] + ">");
		}
		b.append("</a:clrScheme><a:fontScheme name=\"Office\"><a:majorFont><a:latin typeface=\"Segoe UI Light\"/>"
				+ "</a:majorFont><a:minorFont><a:latin typeface=\"Segoe UI\"/></a:minorFont></a:fontScheme>"
				+ "</a:themeElements></a:theme>");
		try {
			ThemePart part = new ThemePart();
			part.unmarshal(new ByteArrayInputStream(b.toString().getBytes(StandardCharsets.UTF_8)));
			return part;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
}
