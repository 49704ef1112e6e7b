package org.docx4j.chart.render.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AxisScaleTest {
	
	private static String scale(AxisScale s) {
		return s.getMin() + ".." + s.getMax() + " by " + s.getUnit() + (s.isLog() ? " log" : "");
	}
	
	private static AxisScale auto(double min, double max, double length) {
		return AxisScale.of(min, max, null, null, null, null, length, 12);
	}
	
	@Test
	void automaticBoundsPadTheDataWithTheFinestUnitWhoseLabelsFit() {
		assertEquals("0.0..70.0 by 10.0", scale(auto(0, 60, 200)));
		// data far from zero is padded beneath rather than started at zero
		assertEquals("44.0..62.0 by 2.0", scale(auto(50, 60, 200)));
		assertEquals("-6.0..6.0 by 2.0", scale(auto(-5, 5, 200)));
		assertEquals("0.0..1.0 by 0.1", scale(auto(0, 0, 200)));
		// a short axis takes fewer, wider intervals
		assertEquals("0.0..100.0 by 50.0", scale(auto(0, 60, 40)));
		// a percent axis ends at 100% where a value axis would pad beyond it
		assertTrue(auto(0, 0.99, 200).getMax() > 1);
		assertEquals("0.0..1.0 by 0.1", scale(AxisScale.of(0, 0.99, null, null, null, null, 200, 12,
				AxisScale.Bounds.PERCENT)));
		assertEquals("0.0..1.0 by 0.1", scale(AxisScale.of(0, 0, null, null, null, null, 200, 12,
				AxisScale.Bounds.PERCENT)));
	}
	
	@Test
	void theAuthorsBoundsAndUnitStand() {
		assertEquals("3.0..73.0 by 10.0", scale(AxisScale.of(0, 60, 3.0, null, null, null, 200, 12)));
		// a fixed bound stays, the free one moves to keep whole units
		assertEquals("-5.0..45.0 by 10.0", scale(AxisScale.of(0, 60, null, 45.0, 10.0, null, 200, 12)));
		assertEquals("0.0..7.0 by 3.0", scale(AxisScale.of(0, 60, 0.0, 7.0, 3.0, null, 200, 12)));
		assertEquals("0.0..65.0 by 5.0", scale(AxisScale.of(0, 60, null, null, 5.0, null, 200, 12)));
	}
	
	@Test
	void ticksAreExactAndLogarithmicTicksMultiply() {
		AxisScale tenths = AxisScale.of(0, 0.3, 0.0, 0.3, 0.1, null, 200, 12);
		assertEquals(List.of(0.0, 0.1, 0.2, 0.3), tenths.values());
		assertEquals(List.of(0.0, 0.2), tenths.doubled().values());
		AxisScale log = AxisScale.of(3, 250, null, null, null, 10.0, 200, 12);
		assertEquals("1.0..1000.0 by 10.0 log", scale(log));
		assertEquals(List.of(1.0, 10.0, 100.0, 1000.0), log.values());
		assertEquals(List.of(1.0, 100.0), log.doubled().values());
		assertEquals(1 / 3.0, log.fraction(10), 1e-9);
		// a base of 1 or data at zero stays linear
		assertEquals(false, AxisScale.of(0, 250, null, null, null, 10.0, 200, 12).isLog());
	}
	
}
