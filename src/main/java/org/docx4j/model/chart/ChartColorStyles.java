package org.docx4j.model.chart;

import org.docx4j.dml.CTPercentage;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.dml.STSchemeColorVal;

/**
 * The automatic colours of a chart's series and points.
 */
public final class ChartColorStyles {
	
	private ChartColorStyles() {
	}
	
	/**
	 * The automatic colour of series or point idx out of count: accent1 to
	 * accent6 in turn, each later round of six darker than the one before, the
	 * darkening spread over the rounds that count needs so that none repeats.
	 */
	public static CTSchemeColor automatic(long idx, int count) {
		CTSchemeColor colour = new CTSchemeColor();
		colour.setVal(STSchemeColorVal.fromValue("accent" + (idx % 6 + 1)));
		long round = idx / 6;
		if (round > 0) {
			long rounds = Math.max((count + 5) / 6, round + 1);
			// Two rounds give 100% and 70% of the luminance; more rounds lie between 100% and 40%.
			CTPercentage lumMod = new CTPercentage();
			lumMod.setVal((int) (100000 - round * 60000 / rounds));
			colour.getEGColorTransform().add(new ObjectFactory().createCTSchemeColorLumMod(lumMod));
		}
		return colour;
	}
	
}
