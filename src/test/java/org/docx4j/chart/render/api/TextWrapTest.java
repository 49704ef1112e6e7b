/*
 * Checks TextWrap: it splits text into breakable words, wraps plain strings greedily to a width,
 * and wraps rich paragraphs of styled runs into lines as high as their largest run. Widths are
 * measured with a 10 point minor-theme style, so each limit is given as the width of a sample
 * string.
 */
package org.docx4j.chart.render.api;

import static org.docx4j.model.chart.TestCharts.FONTS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTTextBody;
import org.docx4j.jaxb.Context;
import org.docx4j.model.chart.TestCharts;
import org.junit.jupiter.api.Test;

class TextWrapTest {
	
	private static final TextStyle S = new TextStyle(FONTS, "+mn-lt", 10, false, false, Color.BLACK, 0);
	
	@Test
	void wrapBreaksGreedilyAtSpacesAndAfterInnerHyphens() {
		// Breaks come only after a hyphen inside a word, so "-5" and "end-" stay whole.
		assertEquals(List.of("well-", "known", "-5", "end-"), TextWrap.words("well-known -5 end-"));
		assertEquals(List.of("aaa bbb", "ccc"), TextWrap.wrap("aaa bbb ccc", S, S.width("aaa bbb")));
		// "well-kno" is too narrow for "well-known", so the line breaks after its hyphen.
		assertEquals(List.of("well-", "known"), TextWrap.wrap("well-known", S, S.width("well-kno")));
		// a word wider than the line overflows on a line of its own, unless broken
		assertEquals(List.of("ab", "aaaaaaaa"), TextWrap.wrap("ab aaaaaaaa", S, S.width("aaaa")));
		assertEquals(List.of("ab", "aaaa", "aaaa"), TextWrap.wrapBroken("ab aaaaaaaa", S, S.width("aaaa")));
		// Text of only spaces still yields one empty line.
		assertEquals(List.of(""), TextWrap.wrap("   ", S, 50));
	}
	
	@Test
	void richParagraphsWrapIntoLinesAsHighAsTheirLargestRun() throws Exception {
		CTTextBody rich = (CTTextBody) XmlUtils.unmarshalString("<c:rich " + TestCharts.NS + "><a:p><a:r><a:rPr sz=\"2000\"/>"
				+ "<a:t>Big</a:t></a:r><a:r><a:t> small</a:t></a:r><a:br/><a:r><a:t>next</a:t></a:r></a:p><a:p/></c:rich>",
				Context.jc, CTTextBody.class);
		// There are three paragraphs: "Big small", then "next" after the a:br, then the empty a:p.
		// sz is in hundredths of a point, so 2000 is 20.
		List<List<TextWrap.Seg>> paragraphs = TextWrap.paragraphs(rich, S, null);
		assertEquals(3, paragraphs.size());
		TextStyle big = paragraphs.get(0).get(0).getStyle();
		assertEquals(20, big.getSize());
		List<TextWrap.Line> wide = TextWrap.wrap(paragraphs, 1000);
		assertEquals(3, wide.size());
		assertEquals(big.getLineHeight(), wide.get(0).getLineHeight());
		// The space that opens the second run is measured in the larger run's style, as part of
		// "Big ".
		assertEquals(big.width("Big ") + S.width("small"), wide.get(0).getWidth(), 1e-9);
		assertEquals(S.getLineHeight(), wide.get(2).getLineHeight());
		List<TextWrap.Line> narrow = TextWrap.wrap(paragraphs, big.width("Big"));
		// At the width of "Big", the first paragraph breaks into "Big" and "small", so there are
		// four lines.
		assertEquals(4, narrow.size());
		assertEquals("small", narrow.get(1).getSegs().get(0).getText());
	}
	
}
