/*
 * Checks the automatic series colours from ChartColorStyles: the first six series take the six
 * theme accents, later rounds take darker shades of them, and thirty series are all distinct.
 */
package org.docx4j.model.chart;

import static org.docx4j.model.chart.TestCharts.THEME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.junit.jupiter.api.Test;

class ChartColorStylesTest {
	
	/**
	 * Resolves the automatic colour of series idx out of count in THEME and packs it as 0xRRGGBB.
	 */
	private static int rgb(long idx, int count) {
		ResolvedColor c = DrawingMLColors.resolve(ChartColorStyles.automatic(idx, count), THEME);
		return c.getRed() << 16 | c.getGreen() << 8 | c.getBlue();
	}
	
	@Test
	void seriesTakeTheAccentsInTurnThenDarkerRounds() {
		int[] accents = { 0x4472C4, 0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47 };
		for (int i = 0; i < 6; i++) {
			assertEquals(accents[i], rgb(i, 6));
		}
		// the second round is a darker accent1, and darker still when a third round follows
		int second = rgb(6, 12);
		// The low byte is blue, and accent1's blue is C4.
		assertTrue((second & 0xFF) < 0xC4);
		// With 18 series, idx 6 (second round) keeps more blue than idx 12 (third round).
		assertTrue((rgb(6, 18) & 0xFF) > (rgb(12, 18) & 0xFF));
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 30; i++) {
			seen.add(rgb(i, 30));
		}
		assertEquals(30, seen.size());
	}
	
}
