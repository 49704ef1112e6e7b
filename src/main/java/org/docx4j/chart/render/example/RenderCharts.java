/*
 * Loads an Office package, keeps its first theme part by part name and collects every chart part,
 * then finds a ChartRenderer through ServiceLoader. Theme colours and fonts are built once and
 * shared by all charts. Each chart is modelled, checked and its refused and simplified features
 * printed. Only charts with nothing refused are written, as a PNG and an SVG named after the part
 * file.
 */
package org.docx4j.chart.render.example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import javax.imageio.ImageIO;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.docx4j.model.chart.ChartFonts;
import org.docx4j.model.chart.ChartModel;
import org.docx4j.model.chart.ChartRenderCheck;
import org.docx4j.model.chart.ChartRenderer;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.w3c.dom.Document;

/**
 * An example host: renders every chart of a .docx, .xlsx or .pptx into a
 * folder, as a PNG and an SVG of 360 by 216 points, after printing what each
 * chart's check refuses and simplifies.
 * 
 * <pre>RenderCharts document output-folder</pre>
 */
public final class RenderCharts {
	
	private RenderCharts() {
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: RenderCharts <document.docx|.xlsx|.pptx> <output folder>");
			System.exit(2);
		}
		OpcPackage pkg = OpcPackage.load(new File(args[0]));
		List<Part> parts = new ArrayList<>(pkg.getParts().getParts().values());
		// Sorting by part name makes the chosen theme and the output order the same on every run.
		parts.sort(Comparator.comparing(p -> p.getPartName().getName()));
		// The first theme by name is the document's: word/theme/theme1.xml, xl/... or ppt/...
		ThemePart themePart = null;
		List<Chart> charts = new ArrayList<>();
		for (Part p : parts) {
			// Once a theme is kept, later theme parts fall through and are ignored, since they are
			// not charts.
			if (p instanceof ThemePart t && themePart == null) {
				themePart = t;
			} else if (p instanceof Chart c) {
				charts.add(c);
			}
		}
		ChartRenderer renderer = ServiceLoader.load(ChartRenderer.class).findFirst()
				.orElseThrow(() -> new IllegalStateException("no ChartRenderer found"));
		ThemeColors theme = new ThemeColors(themePart);
		// With no theme part, themePart stays null and ChartFonts falls back to Calibri and
		// Calibri Light.
		ChartFonts fonts = new ChartFonts(themePart);
		// Creates missing parent folders too, and does not fail when the folder already exists.
		Path out = Files.createDirectories(Path.of(args[1]));
		for (Chart part : charts) {
			String name = part.getPartName().getName();
			// For example "/word/charts/chart1.xml" becomes "chart1".
			name = name.substring(name.lastIndexOf('/') + 1).replaceFirst("\\.xml$", "");
			ChartModel chart = new ChartModel(part, theme);
			ChartRenderCheck check = renderer.check(chart, theme);
			System.out.println(name + ": refused " + check.getRefused()
					+ ", simplified " + check.getSimplified());
			// A refused chart yields null from toImage and toSvg, so skipping it keeps null from
			// the writers.
			if (!check.isDrawn()) {
				continue;
			}
			// At 96 dpi, 360 by 216 points come to 480 by 288 pixels.
			ImageIO.write(renderer.toImage(chart, theme, fonts, 360, 216, 96), "png",
					out.resolve(name + ".png").toFile());
			Document svg = renderer.toSvg(chart, theme, fonts, 360, 216);
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(svg),
					new StreamResult(out.resolve(name + ".svg").toFile()));
		}
	}
	
}
