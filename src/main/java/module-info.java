/**
 * Declares the chart rendering module, which needs docx4j core, JAXB and Batik's SVG generator,
 * exports the renderer API with the chart and color models, and provides ClassicChartRenderer as a
 * ChartRenderer service.
 */
module org.docx4j.chart.render {
	requires org.slf4j;
	requires transitive org.docx4j.core;
	requires org.docx4j.openxml_objects;

	requires jakarta.xml.bind;
	
	requires org.apache.xmlgraphics.batik.svggen;
	requires org.apache.xmlgraphics.batik.dom;
	requires org.apache.xmlgraphics.batik.awt.util;

	exports org.docx4j.chart.render.api;
	exports org.docx4j.model.chart;
	exports org.docx4j.model.color;

	// The example finds the renderer as a host does.
	uses org.docx4j.model.chart.ChartRenderer;
	
	provides org.docx4j.model.chart.ChartRenderer
			with org.docx4j.chart.render.ClassicChartRenderer;
}
