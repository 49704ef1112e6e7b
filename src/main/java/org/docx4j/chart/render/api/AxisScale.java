package org.docx4j.chart.render.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The scale of a value axis: its bounds, its unit and whether it is
 * logarithmic. Unless the author fixes them, the bounds and the unit are
 * chosen so that the tick labels fit along the axis. On a logarithmic axis
 * the unit is the base.
 */
public final class AxisScale {
	
	/**
	 * The length of the axis kept free when checking whether the labels fit.
	 */
	public static final double RESERVE = 9.41;
	
	/**
	 * The most intervals an automatic scale may have.
	 */
	public static final int MAX_INTERVALS = 10;
	
	private final double min;
	private final double max;
	private final double unit;
	private final boolean log;
	
	private AxisScale(double min, double max, double unit, boolean log) {
		this.min = min;
		this.max = max;
		this.unit = unit;
		this.log = log;
	}
	
	public double getMin() {
		return min;
	}
	
	public double getMax() {
		return max;
	}
	
	public double getUnit() {
		return unit;
	}
	
	public boolean isLog() {
		return log;
	}
	
	/**
	 * The values drawn on the axis, in order.
	 */
	public List<Double> values() {
		List<Double> v = new ArrayList<>();
		if (log) {
			// Ticks multiply up from min by the base, and the relative 1e-9 keeps max itself
			// despite rounding. Min 1, max 1000 and base 10 give 1, 10, 100, 1000.
			for (double x = min; x <= max * (1 + 1e-9); x *= unit) {
				v.add(x);
			}
			return v;
		}
		// Decimal arithmetic keeps ticks exact: min 0 and unit 0.1 give 0.3 for the fourth tick,
		// not 0.30000000000000004.
		BigDecimal lo = BigDecimal.valueOf(min);
		BigDecimal u = BigDecimal.valueOf(unit);
		// Ticks stop at the last whole unit not above max. A span that is no multiple of the unit
		// has its top tick below max.
		int n = (int) Math.floor((max - min) / unit + 1e-9);
		for (int k = 0; k <= n; k++) {
			v.add(lo.add(u.multiply(BigDecimal.valueOf(k))).doubleValue());
		}
		return v;
	}
	
	/**
	 * The fraction 0..1 of a value along the axis, the position of a point or a
	 * bar on it.
	 */
	public double fraction(double v) {
		// Values of zero or below give an infinite or NaN fraction.
		if (log) {
			return (Math.log(v) - Math.log(min))
					/ (Math.log(max) - Math.log(min));
		}
		// Values outside the bounds give fractions outside 0..1.
		return (v - min) / (max - min);
	}
	
	/**
	 * The same scale with intervals twice as wide.
	 */
	public AxisScale doubled() {
		// The bounds are kept, so 0 to 9 by 1 becomes 0, 2, 4, 6, 8. A logarithmic base is
		// squared: 1 to 1000 by 10 becomes 1, 100.
		return new AxisScale(min, max, log ? unit * unit : unit * 2, log);
	}
	
	/** Number of intervals of unit u between two bounds, rounded. */
	public static int intervals(double lo, double hi, double u) {
		// Rounded rather than floored, which absorbs division error.
		return (int) Math.round((hi - lo) / u);
	}

	/**
	 * Decides whether the labels of a candidate scale fit along the axis.
	 */
	public interface Fits {
		boolean fits(double min, double max, double unit, int intervals);
	}

	/**
	 * How the automatic bounds are read: VALUE pads the data, starting at zero
	 * unless the data lies far from it; PERCENT keeps the bounds within -100%
	 * and 100%; X is like VALUE but pads less beneath the data.
	 */
	public enum Bounds {
		VALUE, PERCENT, X
	}

	/**
	 * The scale for the data range and the author's settings, the labels
	 * fitting when that many lines of the given height fit in the axis length
	 * less RESERVE.
	 */
	public static AxisScale of(double dataMin, double dataMax,
			Double setMin, Double setMax, Double setUnit, Double logBase, double length, double line) {
		// For example, a length of 100 with lines of 12 leaves 90.59, so at most 7 intervals fit.
		return of(dataMin, dataMax, setMin, setMax, setUnit, logBase,
				(lo, hi, u, n) -> n * line <= length - RESERVE, Bounds.VALUE);
	}

	public static AxisScale of(double dataMin, double dataMax,
			Double setMin, Double setMax, Double setUnit, Double logBase,
			double length, double line, Bounds kind) {
		return of(dataMin, dataMax, setMin, setMax, setUnit, logBase,
				(lo, hi, u, n) -> n * line <= length - RESERVE, kind);
	}

	/** The same selection with the labels measured by the caller. */
	public static AxisScale of(double dataMin, double dataMax,
			Double setMin, Double setMax, Double setUnit, Double logBase, Fits fits) {
		return of(dataMin, dataMax, setMin, setMax, setUnit, logBase, fits,
				Bounds.VALUE);
	}
	public static AxisScale of(double dataMin, double dataMax,
			Double setMin, Double setMax, Double setUnit, Double logBase, Fits fits,
			Bounds kind) {
		// Only a base above 1 with positive data is logarithmic; anything else uses the linear
		// scale below. Data from 3 to 250 at base 10 gets 1 to 1000.
		if (logBase != null && logBase > 1 && dataMin > 0) {
			double b = logBase;
			double lo = setMin != null ? setMin
					: Math.pow(b, Math.floor(Math.log(dataMin) / Math.log(b) + 1e-9));
			double hi = setMax != null ? setMax
					: Math.pow(b, Math.ceil(Math.log(dataMax) / Math.log(b) - 1e-9));
			// Data at a single power, such as all 100, gets 100 to 1000.
			if (hi <= lo) {
				hi = lo * b;
			}
			return new AxisScale(lo, hi, b, true);
		}
		// All-zero data gets an axis from 0 to 1.
		boolean zeros = dataMin == 0 && dataMax == 0;
		// A zero or negative unit is ignored. A set unit has no interval limit.
		if (setUnit != null && setUnit > 0) {
			// The author's unit is taken as it stands.
			double[] b = bounds(dataMin, dataMax, setUnit, setMin, setMax, zeros, kind);
			return new AxisScale(b[0], b[1], setUnit, false);
		}
		// Tries the units from the smallest up: the first with at most
		// MAX_INTERVALS intervals whose labels fit wins; failing that, the
		// first unit giving a single interval.
		double[] oneInterval = null;
		double oneUnit = 0;
		// The units are ascending, so the finest acceptable unit wins.
		for (double u : units()) {
			double[] b = bounds(dataMin, dataMax, u, setMin, setMax, zeros, kind);
			int n = intervals(b[0], b[1], u);
			// Fixed bounds narrower than half a unit round to no interval.
			if (n < 1) {
				continue;
			}
			if (n <= MAX_INTERVALS && fits.fits(b[0], b[1], u, n)) {
				return new AxisScale(b[0], b[1], u, false);
			}
			if (n == 1 && oneInterval == null) {
				oneInterval = b;
				oneUnit = u;
			}
		}
		if (oneInterval != null) {
			return new AxisScale(oneInterval[0], oneInterval[1], oneUnit, false);
		}
		// No unit worked: a single interval spanning the bounds.
		double[] b = bounds(dataMin, dataMax, 1, setMin, setMax, zeros, kind);
		// The floor of 1e-12 keeps the unit above zero for values().
		return new AxisScale(b[0], b[1], Math.max(1e-12, b[1] - b[0]), false);
	}
	
	// 1, 2 and 5 times each power of ten from 1e-9 to 1e15.
	private static List<Double> units() {
		List<Double> l = new ArrayList<>();
		for (int e = -9; e <= 15; e++) {
			for (int m : new int[] { 1, 2, 5 }) {
				l.add(BigDecimal.valueOf(m).scaleByPowerOfTen(e).doubleValue());
			}
		}
		return l;
	}
	
	private static double down(double v, double u) {
		// The 1e-9 absorbs division error: 0.3 / 0.1 is 2.9999999999999996, which must still count
		// as 3 units.
		return Math.floor(v / u + 1e-9) * u;
	}
	
	private static double up(double v, double u) {
		return Math.ceil(v / u - 1e-9) * u;
	}
	
	// The bounds enclosing the data at unit u, rounded to whole units, then
	// the author's bounds applied: a fixed bound is kept as it stands, the free
	// one moved so that the span is a whole number of units.
	private static double[] bounds(double dmin, double dmax, double u,
			Double setMin, Double setMax,
			boolean zeros, Bounds kind) {
		double lo;
		double hi;
		if (kind == Bounds.PERCENT && !zeros) {
			// A percent axis stays within -100% and 100%.
			lo = dmin >= 0 ? 0 : Math.max(-1, down(dmin, u));
			hi = dmax <= 0 ? 0 : Math.min(1, up(dmax, u));
		} else if (zeros) {
			lo = 0;
			hi = 1;
		} else if (dmin >= 0) {
			// Non-negative data starts at zero unless its range is small
			// against its maximum; then it is padded beneath.
			double range = dmax - dmin;
			// Data from 50 to 60 has range 10, which is not above 60 / 6, so at unit 5 it starts
			// at 45. Data from 20 to 60 starts at zero. X pads by a twentieth of the range instead
			// of half.
			boolean fromZero = dmax == dmin
					|| range > dmax / 6;
			lo = fromZero ? 0 : down(dmin - (kind == Bounds.X
					? range / 20 : range / 2), u);
			// 5% of the span as headroom above.
			hi = up(dmax + (dmax - lo) / 20, u);
		} else if (dmax <= 0) {
			// Non-positive data mirrors the non-negative case.
			double[] m = bounds(-dmax, -dmin, u, null, null, false, kind);
			lo = -m[1];
			hi = -m[0];
		} else {
			// Data straddling zero is padded by 5% of its range on each side.
			double pad = (dmax - dmin) / 20;
			lo = down(dmin - pad, u);
			hi = up(dmax + pad, u);
		}
		if (setMin != null && setMax == null) {
			// A set minimum of 3 with hi 100 at unit 20 moves hi to 103.
			hi = setMin + Math.ceil((hi - setMin) / u - 1e-9) * u;
			lo = setMin;
		} else if (setMax != null && setMin == null) {
			lo = setMax - Math.ceil((setMax - lo) / u - 1e-9) * u;
			hi = setMax;
		} else if (setMin != null) {
			// Both bounds set are taken as they stand, even when the span is no whole number of
			// units.
			lo = setMin;
			hi = setMax;
		}
		// Equal or reversed bounds get a top one unit above the minimum.
		if (hi <= lo) {
			hi = lo + u;
		}
		return new double[] { lo, hi };
	}
	
}
