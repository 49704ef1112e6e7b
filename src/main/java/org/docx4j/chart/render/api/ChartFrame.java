package org.docx4j.chart.render.api;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * The chart frame: where the title and the legend sit, the plot taking what
 * remains.
 */
public final class ChartFrame {
	
	public static final double INSET = 4;
	public static final double TITLE_TOP = 2;
	// The padding around the title text inside its box.
	public static final double TITLE_PAD_X = 3;
	public static final double TITLE_PAD_Y = 1.5;
	/**
	 * The title wraps within this fraction of the chart width.
	 */
	public static final double TITLE_MAX = 0.8;
	/** The gap between the title or the legend and the plot. */
	public static final double GAP = 11;
	
	/** The margin between the inset frame and the plot. */
	public static final double PLOT_EDGE = 7;
	/** The margin between the inset frame and the legend. */
	public static final double LEGEND_EDGE = 2;
	// The legend key's side, as a fraction of the line height.
	public static final double LEGEND_KEY = 0.45;
	public static final double LEGEND_SLOT = 0.2;
	/** The horizontal padding inside a side legend. */
	public static final double LEGEND_SIDE = 1.5;
	/** The padding between the legend box top and its first row. */
	public static final double LEGEND_TOP = 3;
	/** The gap between the title and a legend beneath it. */
	public static final double LEGEND_BELOW_TITLE = 6;
	/** The gap between a top-right legend and the plot beneath it. */
	public static final double LEGEND_TR_BELOW = 5;
	/** How much a top-right legend raises the plot's bottom edge. */
	public static final double LEGEND_TR_BOTTOM = 6;
	/** The overlap between the rows of a horizontal legend. */
	public static final double LEGEND_ROW_LESS = 1.5;
	/**
	 * A horizontal legend row keeps within this fraction of the chart width.
	 */
	public static final double LEGEND_MAX = 0.9;
	
	private ChartFrame() { }
	
	/**
	 * The plot edges, left, top, right, bottom, before the title and the
	 * legend take their room.
	 */
	public static double[] plotEdges(double w, double h) {
		// A 400 by 300 chart gives 11, 11, 389, 289.
		double ix = INSET;
		double iy = INSET;
		double iw = w - 2 * INSET;
		double ih = h - 2 * INSET;
		return new double[] { ix + PLOT_EDGE, iy + PLOT_EDGE,
				ix + iw - PLOT_EDGE, iy + ih - PLOT_EDGE };
	}
	
	/** The wrap width of the title. */
	public static double titleWidth(double w) {
		// A chart 400 wide gives 314.
		return TITLE_MAX * w - 2 * TITLE_PAD_X;
	}
	
	/** The title box, centered horizontally at the top of the frame. */
	public static Rectangle2D titleBox(double w, java.util.List<TextWrap.Line> lines) {
		double ix = INSET;
		double iy = INSET;
		double iw = w - 2 * INSET;
		// The box is as wide as the widest line and as high as all lines together, plus padding.
		double tw = 0;
		double th = 0;
		for (TextWrap.Line l : lines) {
			tw = Math.max(tw, l.getWidth());
			th += l.getLineHeight();
		}
		double bw = tw + 2 * TITLE_PAD_X;
		double bh = th + 2 * TITLE_PAD_Y;
		return new Rectangle2D.Double(ix + (iw - bw) / 2, iy + TITLE_TOP, bw, bh);
	}
	
	/** Where the plot starts when it stands beneath the title. */
	public static double belowTitle(Rectangle2D titleBox) {
		return titleBox.getY() + titleBox.getHeight() + GAP;
	}
	
	/**
	 * The title's text runs, each line centered in the box.
	 */
	public static java.util.List<Drawing.Text> titleTexts(Rectangle2D box,
			java.util.List<TextWrap.Line> lines) {
		java.util.List<Drawing.Text> texts = new ArrayList<>();
		double bx = box.getX();
		double bw = box.getWidth();
		double y = box.getY() + TITLE_PAD_Y;
		for (TextWrap.Line l : lines) {
			// Each segment is measured with its own style and placed after the previous one, so a
			// line can mix styles.
			double x = bx + (bw - l.getWidth()) / 2;
			for (TextWrap.Seg sg : l.getSegs()) {
				double sw = sg.getStyle().width(sg.getText());
				texts.add(sg.getStyle().text(sg.getText(), x, y + l.getAscent() + 0.15,
						sw, 0, "title"));
				x += sw;
			}
			y += l.getLineHeight();
		}
		return texts;
	}
	
	/** The side of a legend key. */
	public static double key(TextStyle s) {
		return LEGEND_KEY * s.getLineHeight();
	}
	
	/** The laid out legend: the box, the entry cells, and the plot edges left
	 * beside it. */
	public static final class Legend {
		private final Rectangle2D box;
		/** Entry cells, left, top, width. */
		private final java.util.List<double[]> entries;
		private final double[] plot;
		private final double cellWidth;
		
		Legend(Rectangle2D box, java.util.List<double[]> entries, double[] plot, double cellWidth) {
			this.box = box;
			this.entries = entries;
			this.plot = plot;
			this.cellWidth = cellWidth;
		}
		
		public Rectangle2D getBox() {
			return box;
		}
		
		public java.util.List<double[]> getEntries() {
			return entries;
		}
		
		public double[] getPlot() {
			return plot;
		}
		
		public double getCellWidth() {
			return cellWidth;
		}
		
	}
	
	/**
	 * The legend box and its entry cells at the position pos (b, t, l, tr, or
	 * else the right); unless the legend overlays the plot, the plot edges are
	 * moved to make room for it.
	 * 
	 * @param widths the entry widths
	 */
	public static Legend legend(double w, double h,
			java.util.List<Double> widths, TextStyle s,
			String pos, boolean overlay, Rectangle2D title, double[] plot) {
		double ix = INSET;
		double iy = INSET;
		double iw = w - 2 * INSET;
		double ih = h - 2 * INSET;
		double plotLeft = plot[0];
		double plotTop = plot[1];
		double plotRight = plot[2];
		double plotBottom = plot[3];
		boolean horizontal = "b".equals(pos) || "t".equals(pos);
		// Without a title, a top legend starts 2 below the inset frame.
		double top = title != null ? title.getMaxY() + LEGEND_BELOW_TITLE : iy + LEGEND_EDGE;
		double rowH = s.getLineHeight() + 5.97
				- 0.0102 * s.getSize();
		double maxW = 0;
		for (double ew : widths) {
			maxW = Math.max(maxW, ew);
		}
		int k = widths.size();
		double lw;
		double lh;
		double lx;
		double ly;
		java.util.List<double[]> at = new ArrayList<>();
		if (horizontal) {
			double sum = 0;
			for (double ew : widths) {
				sum += ew;
			}
			// As many rows as needed to keep each within LEGEND_MAX of the
			// width, the entries spread evenly over them.
			int rows = Math.max(1, (int) Math.ceil(sum / (LEGEND_MAX * w) - 1e-9));
			int perRow = (int) Math.ceil((double) k / rows);
			// Recounted so that no row is empty: 5 entries over 4 rows give 2 per row, hence 3
			// rows.
			rows = (int) Math.ceil((double) k / perRow);
			if (rows == 1) {
				// A single row is widened, spacing its entries evenly.
				lw = Math.min(1.2 * sum, Math.max(sum, LEGEND_MAX * w));
			} else {
				lw = 0;
				for (int r = 0; r < rows; r++) {
					double rw = 0;
					for (int i = r * perRow; i < Math.min(k, (r + 1) * perRow); i++) {
						rw += widths.get(i);
					}
					lw = Math.max(lw, rw);
				}
			}
			// The spare width splits into k + 1 equal gaps: one before each entry and one after
			// the last.
			double pad = rows == 1 ? (lw - sum) / (k + 1) : 0;
			lh = rows * rowH - (rows - 1) * LEGEND_ROW_LESS;
			lx = ix + (iw - lw) / 2;
			// A bottom legend sits 2 above the bottom of the inset frame.
			ly = "b".equals(pos) ? iy + ih - LEGEND_EDGE - lh : top;
			for (int r = 0; r < rows; r++) {
				double x = lx + pad;
				for (int i = r * perRow; i < Math.min(k, (r + 1) * perRow); i++) {
					// Every cell is as wide as the widest entry, not as wide as its own.
					at.add(new double[] { x, ly + LEGEND_TOP + r * rowH, maxW });
					x += widths.get(i) + pad;
				}
			}
			// An overlaid legend leaves the plot edges as passed in.
			if (!overlay) {
				if ("b".equals(pos)) {
					plotBottom = ly - GAP;
				} else {
					plotTop = ly + lh + GAP;
				}
			}
		} else {
			// A side legend has one entry per row.
			lw = maxW + 3 + 2 * LEGEND_SIDE;
			lh = k * rowH;
			lx = "l".equals(pos) ? ix + LEGEND_EDGE : ix + iw - LEGEND_EDGE - lw;
			// A tr legend is anchored at the top, a side legend centered on
			// the plot.
			ly = "tr".equals(pos) ? top : (plotTop + plotBottom) / 2 - lh / 2;
			for (int i = 0; i < k; i++) {
				at.add(new double[] { lx + LEGEND_SIDE, ly + LEGEND_TOP + i * rowH, maxW + 3 });
			}
			if (!overlay) {
				if ("l".equals(pos)) {
					plotLeft = lx + lw + GAP;
				} else {
					plotRight = lx - GAP;
				}
			}
			// A tr legend also narrows the plot from the right, as set just above.
			if ("tr".equals(pos) && !overlay) {
				// The plot starts beneath a tr legend.
				plotTop = ly + lh + LEGEND_TR_BELOW;
				plotBottom -= LEGEND_TR_BOTTOM;
			}
		}
		// The cell width matches the third element of every entry.
		return new Legend(new Rectangle2D.Double(lx, ly, lw, lh), at,
				new double[] { plotLeft, plotTop, plotRight, plotBottom },
				horizontal ? maxW : maxW + 3);
	}
	
	/**
	 * Arranges k entries of the given width in a grid filling the box, each
	 * centered in its cell.
	 */
	public static java.util.List<double[]> grid(Rectangle2D box, int k, double cellWidth, TextStyle s) {
		// Uses at least one column and no more than k. Seven entries of 80 in a box 300 wide take
		// 3 columns and 3 rows. A k of zero gives an empty list.
		int cols = Math.max(1, Math.min(k, (int) Math.floor(box.getWidth() / cellWidth)));
		int rows = (int) Math.ceil((double) k / cols);
		double cw = box.getWidth() / cols;
		double ch = box.getHeight() / rows;
		java.util.List<double[]> at = new ArrayList<>();
		for (int i = 0; i < k; i++) {
			at.add(new double[] { box.getX() + (i % cols) * cw + (cw - cellWidth) / 2
					+ LEGEND_SIDE / 2,
					box.getY() + (i / cols) * ch + (ch - s.getLineHeight()) / 2
					+ 0.055, cellWidth });
		}
		return at;
	}
	
	/**
	 * An entry's cell as a rectangle one line high.
	 */
	public static Rectangle2D entryBox(double[] entry, TextStyle s) {
		return new Rectangle2D.Double(entry[0], entry[1], entry[2], s.getLineHeight());
	}
	
	/** The legend key's box within an entry. */
	public static Rectangle2D keyBox(double[] entry, double keyWidth, TextStyle s) {
		double key = key(s);
		// Half a key width of margin, then the key, then half a key of gap, so the text from textX
		// starts just past twice the key width.
		return new Rectangle2D.Double(entry[0] + keyWidth / 2, entry[1] + key / 2, keyWidth, key);
	}
	
	/** Where the legend key is drawn within an entry. */
	public static Point2D keyAt(double[] entry, double keyWidth, TextStyle s) {
		double key = key(s);
		return new Point2D.Double(entry[0] + keyWidth / 2 + 0.75,
				entry[1] + key / 2 + 0.055 * s.getSize());
	}
	
	/** Where an entry's text starts, beside its key. */
	public static double textX(double[] entry, double keyWidth, TextStyle s) {
		return entry[0] + 2 * keyWidth + 0.042613326051338024 * s.getLineHeight();
	}
	
	/** The baseline of an entry's text. */
	public static double textBaseline(double[] entry, TextStyle s) {
		return entry[1] + s.getAscent() * 0.956;
	}
	
}
