/*
 * Lays out one chart as a Drawing of w by h. It resolves fills, fonts and theme colours from the
 * ChartModel and produces filled areas, lines, positioned texts and named boxes such as title,
 * legend, plotArea, inside, point.s.i and label.s.i. The static layout entry builds an instance
 * and runs layout(). That method paints the chart area, places the title and then the legend,
 * shrinking the plot edges at each step, and then draws either a pie or an axis chart from the
 * first chart group. For axis charts, axes() fits a Frame (column, bar or scatter) that maps
 * values to coordinates, then draws gridlines, series, axis lines, ticks and tick labels in that
 * order. Each drawn point records an Anchor, and dataLabels() reads those anchors, so it must run
 * after pie() or axes().
 */
package org.docx4j.chart.render;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.docx4j.Docx4jProperties;
import org.docx4j.chart.render.api.AxisScale;
import org.docx4j.chart.render.api.ChartFrame;
import org.docx4j.chart.render.api.Drawing;
import org.docx4j.chart.render.api.Fills;
import org.docx4j.chart.render.api.TextStyle;
import org.docx4j.chart.render.api.TextWrap;
import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTTextBody;
import org.docx4j.dml.CTTextBodyProperties;
import org.docx4j.dml.CTTextCharacterProperties;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.dml.chart.CTCatAx;
import org.docx4j.dml.chart.CTChartLines;
import org.docx4j.dml.chart.CTChartSpace;
import org.docx4j.dml.chart.CTDLbl;
import org.docx4j.dml.chart.CTDLbls;
import org.docx4j.dml.chart.CTDPt;
import org.docx4j.dml.chart.CTDateAx;
import org.docx4j.dml.chart.CTLayout;
import org.docx4j.dml.chart.CTLayoutMode;
import org.docx4j.dml.chart.CTLegend;
import org.docx4j.dml.chart.CTManualLayout;
import org.docx4j.dml.chart.CTMarker;
import org.docx4j.dml.chart.CTTickMark;
import org.docx4j.dml.chart.CTTitle;
import org.docx4j.dml.chart.CTTx;
import org.docx4j.dml.chart.CTValAx;
import org.docx4j.dml.chart.STLayoutMode;
import org.docx4j.dml.chart.STLayoutTarget;
import org.docx4j.model.chart.ChartAxis;
import org.docx4j.model.chart.ChartColorStyles;
import org.docx4j.model.chart.ChartData;
import org.docx4j.model.chart.ChartFill;
import org.docx4j.model.chart.ChartFonts;
import org.docx4j.model.chart.ChartGroup;
import org.docx4j.model.chart.ChartModel;
import org.docx4j.model.chart.ChartSeries;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.ThemeColors;
import org.xlsx4j.org.apache.poi.ss.usermodel.DataFormatter;

/**
 * One instance serves one call of the static layout(...), which creates it and returns its
 * drawing. The fields after the constants carry state that builds up while layout() runs: the
 * anchor list, the cached base style and the layout flags.
 */
final class ChartLayout {
    static final double INSET = 4.0;
    static final double TITLE_TOP = 2.0;
    /**
     * Padding inside an axis-title box. TITLE_PAD_X runs along the text and TITLE_PAD_Y across it,
     * so on a turned title they pad the box's height and width respectively.
     */
    static final double TITLE_PAD_X = 3.0;
    static final double TITLE_PAD_Y = 1.5;
    /**
     * Share of the chart size an axis title may wrap to: 0.8 of the height for a turned title and
     * 0.8 of the width for a level one, less twice TITLE_PAD_X.
     */
    static final double TITLE_MAX = 0.80;
    static final double GAP = 11.0;
    static final double PLOT_EDGE = 7.0;
    /**
     * Side of a data-label legend key as a share of the label's line height; dataLabels reserves
     * twice this plus 3 for the key and its gap.
     */
    static final double LEGEND_KEY = 0.45;
    /**
     * Shortest measured length of a line-style legend key. lineKey takes the larger of this and
     * LINE_KEY_PER_WIDTH times the line width, so a 2.25-wide line gets 12 and a 4-wide line gets
     * 18.
     */
    static final double LINE_KEY = 12;
    static final double LINE_KEY_DRAWN = 1.6;
    static final double LINE_KEY_PER_WIDTH = 4.5;
    /**
     * Value-label geometry. The overhang is taken back from the left edge that the labels push in,
     * the gap between labels and the axis is VALUE_LABEL_GAP line heights, and VALUE_LABEL_TOP is
     * subtracted from half a label line so the top label may rise that far above the plot top.
     */
    static final double VALUE_LABEL_OVERHANG = 4.47;
    static final double VALUE_LABEL_GAP = 0.7575;
    static final double VALUE_LABEL_TOP = 6.0;
    /**
     * Minimum distance per step on an across axis, in multiples of the text size: with 10-point
     * text each step needs 38 units.
     */
    static final double ACROSS = 3.8;
    /**
     * Fixed part of how far a 45-degree first category label pushes the plot's left edge in;
     * columnFrame adds sin45 times the label width and subtracts half a slot.
     */
    static final double TURNED_PUSH = 10.93;
    /**
     * Share of the plot height a category label band may take before columnFrame reduces it.
     */
    static final double CATEGORY_CAP = 0.5;
    /**
     * Major and minor tick lengths as shares of the axis text size: 10-point text gives ticks of
     * 3.167 and 2.367.
     */
    static final double TICK = 0.3167;
    static final double MINOR_TICK = 0.2367;
    /**
     * Extra lift applied to labels placed above the plot, both value labels through above() and
     * category labels on a HIGH side.
     */
    static final double ABOVE_SHIFT = 0.67;
    /**
     * Date-axis fit thresholds. DATE_ROOM scales the line height that a slot needs for turned
     * labels, and DATE_WRAP lets an unspaced date wrap when its widest text is within 1.031 times
     * the room.
     */
    static final double DATE_ROOM = 1.193;
    static final double DATE_WRAP = 1.031;
    /**
     * sin 45 degrees, used to project 45-degree labels onto the axis and across it.
     */
    private static final double SIN45 = Math.sqrt(0.5);
    /**
     * Gap between a data label and the bar end, marker or edge it is placed against.
     */
    static final double LABEL_GAP = 3.0;
    /**
     * Pie label constants. LABEL_PIE_IN keeps default labels this far inside the rim. ROOM and
     * SHARE shrink the pie side by 2 × (1.375 + 0.0625 × side) when labels sit outside, so a side
     * of 200 becomes 172.25.
     */
    static final double LABEL_PIE_IN = 3.352;
    static final double LABEL_PIE_ROOM = 1.375;
    static final double LABEL_PIE_SHARE = 0.0625;
    /**
     * outEnd placement. The anchor point lies past the rim by 5.08% of the radius plus 1% of the
     * box width horizontally, and by 4% vertically. LABEL_OUT_SLIDE sets how fast the box slides
     * sideways as the slice turns away from vertical.
     */
    static final double LABEL_OUT_X = 0.0508;
    static final double LABEL_OUT_X_PER_WIDTH = 0.01;
    static final double LABEL_OUT_Y = 0.04;
    static final double LABEL_OUT_SLIDE = 1.5;
    /**
     * bestFit margins: an inside label must stay 1.2 inside the rim, while a bestFit label sent
     * outside starts 1.05 inside the rim before its reach is added.
     */
    static final double LABEL_BEST_FIT_IN = 1.2;
    static final double LABEL_BEST_FIT_OUT = 1.05;
    /**
     * Extra room added on the left or at the bottom when the plot has a manual layout or an axis
     * title sits on that side.
     */
    static final double MANUAL_INSET = 6.0;
    /**
     * Category label modes, chosen in columnFrame. LEVEL and WRAPPED also serve as line counts
     * when passed to band(), which then measures 0 and 1 lines.
     */
    static final int LEVEL = 0;
    static final int WRAPPED = 1;
    static final int TURNED_45 = 2;
    static final int TURNED_90 = 3;
    /**
     * Tick-label sides. labelSide swaps LOW and HIGH with 1 - side, which depends on these being 0
     * and 1.
     */
    static final int LOW = 0;
    static final int HIGH = 1;
    static final int MID = 2;
    /**
     * The date code that format() replaces, ignoring case, with the docx4j.chart.render.shortDate
     * property; that property defaults to this same code.
     */
    static final String SHORT_DATE = "m/d/yyyy";
    private final ChartModel model;
    private final ThemeColors theme;
    private final ChartFonts fonts;
    private final Fills fills;
    /**
     * Chart size in drawing units; manual layouts are fractions of these.
     */
    private final double w;
    private final double h;
    private final Drawing d;

    /**
     * A legend entry: the name, the key colours, and whether the key is a line sample (lineKey)
     * with an optional marker or a filled square.
     */
    private static final class Entry {
        final String name;
        final Color fill;
        final Color line;
        final double lineWidth;
        final boolean lineKey;
        final Marker marker;
        /**
         * Shape properties of a filled key, used for its gradient or pattern; left null for line
         * keys.
         */
        CTShapeProperties sp;
        /**
         * Index matched against the legend's deleted entries: the point index for per-point keys,
         * the series idx otherwise.
         */
        long idx;

        Entry(String name, Color fill, Color line, double lineWidth,
              boolean lineKey, Marker marker) {
            this.name = name;
            this.fill = fill;
            this.line = line;
            this.lineWidth = lineWidth;
            this.lineKey = lineKey;
            this.marker = marker;
        }
    }

    /**
     * A series marker resolved to colours: symbol name, size, fill, outline colour and outline
     * width.
     */
    private static final class Marker {
        final String symbol;
        final double size;
        final Color fill;
        final Color line;
        final double lineWidth;

        Marker(String symbol, double size, Color fill, Color line, double lineWidth) {
            this.symbol = symbol;
            this.size = size;
            this.fill = fill;
            this.line = line;
            this.lineWidth = lineWidth;
        }

        /**
         * Caps the size and keeps the symbol and colours; returns the same instance when it
         * already fits, so a legend key never shows a marker larger than the key square.
         */
        Marker atMost(double max) {
            return size <= max ? this
                    : new Marker(symbol, max, fill, line, lineWidth);
        }
    }

    /**
     * Tick labels, data labels and dates are formatted with US conventions whatever the platform
     * locale.
     */
    private final DataFormatter formatter = new DataFormatter(Locale.US);
    /**
     * Read once per instance; format() substitutes it for SHORT_DATE.
     */
    private final String shortDate =
            Docx4jProperties.getProperty("docx4j.chart.render.shortDate", SHORT_DATE);
    /**
     * Built lazily by base() and read only through that method.
     */
    private TextStyle base;
    /**
     * Set by axes() before any frame is built; columnFrame and barFrame read it to choose percent
     * bounds.
     */
    private boolean percentAxis;
    /**
     * True once the plot area has a manual layout. It is set only after the first frame is
     * computed, so axes() builds the frame again with it set.
     */
    private boolean manualPlot;
    /**
     * Set in layout() when an axis title takes room on the left or at the bottom; frames then add
     * MANUAL_INSET on that side.
     */
    private boolean titleInsetLeft;
    private boolean titleInsetBottom;

    private ChartLayout(ChartModel model, ThemeColors theme, ChartFonts fonts,
                        double w, double h) {
        this.model = model;
        // A theme is narrowed to the chart's own part when both exist; without a part, or without
        // a theme, the given value is kept.
        this.theme = theme == null || model.getPart() == null ? theme
                : theme.forChart(model.getPart());
        this.fonts = fonts;
        this.fills = new Fills(this.theme);
        this.w = w;
        this.h = h;
        this.d = new Drawing(w, h);
    }

    /**
     * Entry point: builds an instance for one chart, runs the whole layout and returns the filled
     * drawing.
     */
    static Drawing layout(ChartModel model, ThemeColors theme, ChartFonts fonts,
                          double w, double h) {
        ChartLayout l = new ChartLayout(model, theme, fonts, w, h);
        l.layout();
        return l.d;
    }

    /**
     * The Office default text uses the minor Latin typeface at 10 points in black, neither bold
     * nor italic, and the chart space's txPr overrides it. The result is cached and every later
     * style starts from it.
     */
    private TextStyle base() {
        if (base == null) {
            TextStyle office = new TextStyle(fonts, "+mn-lt", 10.0, false, false, Color.BLACK, 0);
            base = style(model.getSource().getTxPr(), office);
        }
        return base;
    }

    private List<List<TextWrap.Seg>> paragraphs(CTTextBody rich, TextStyle parent) {
        return TextWrap.paragraphs(rich, parent, theme);
    }

    /**
     * Rich title text keeps its runs and their styles. Otherwise the shown text becomes one plain
     * segment per line, in the title base style.
     */
    private List<List<TextWrap.Seg>> titleText(CTTitle t) {
        TextStyle base = titleBase(t);
        if (t.getTx() != null && t.getTx().getRich() != null)
            return paragraphs(t.getTx().getRich(), base);
        List<List<TextWrap.Seg>> out = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so "A\n" yields two paragraphs and the empty
        // line still takes height.
        for (String p : model.getTitle().getShownText().split("\n", -1)) {
            List<TextWrap.Seg> para = new ArrayList<>();
            para.add(new TextWrap.Seg(p, base));
            out.add(para);
        }
        return out;
    }

    static List<TextWrap.Line> wrap(List<List<TextWrap.Seg>> paragraphs, double max) {
        return TextWrap.wrap(paragraphs, max);
    }

    private static CTTextCharacterProperties defRPr(CTTextBody tx) {
        return TextStyle.defRPr(tx);
    }

    private TextStyle style(CTTextBody tx, TextStyle parent) {
        return parent.with(tx, theme);
    }

    private TextStyle style(CTTextCharacterProperties p, TextStyle parent) {
        return parent.with(p, theme);
    }

    /**
     * Axis tick labels start from the base style plus the axis's own txPr, with kerning dropped; a
     * null axis gets the base style.
     */
    private TextStyle axisStyle(ChartAxis ax) {
        return style(ax == null ? null : txPr(ax.getSource()), base()).unkerned();
    }

    private TextStyle titleBase(CTTitle t) {
        // an unsized title is 1.8 times the base size, an unweighted one bold
        TextStyle b = base();
        boolean sized = false;
        boolean weighted = false;
        // The properties checked for an explicit size or weight are the title's txPr defaults, the
        // rich body's defaults, and the first regular run of the first paragraph. If any one of
        // them sets sz or b, that counts.
        List<CTTextCharacterProperties> chain = new ArrayList<>();
        chain.add(defRPr(t.getTxPr()));
        if (t.getTx() != null && t.getTx().getRich() != null) {
            CTTextBody rich = t.getTx().getRich();
            chain.add(defRPr(rich));
            if (!rich.getP().isEmpty())
                for (Object r : rich.getP().get(0).getEGTextRun())
                    if (r instanceof CTRegularTextRun) {
                        chain.add(((CTRegularTextRun) r).getRPr());
                        break;
                    }
        }
        for (CTTextCharacterProperties p : chain) {
            if (p == null) continue;
            sized |= p.getSz() != null;
            weighted |= p.isB() != null;
        }
        // Example: with a 10-point base and no size anywhere in the chain, the title starts at 18
        // points and is bold unless some level sets b. The title's txPr is then layered on top.
        TextStyle office = new TextStyle(fonts, b.getTypeface(),
                sized ? b.getSize() : b.getSize() * 1.8,
                weighted ? b.isBold() : true, b.isItalic(), b.getColour(), b.getKern(),
                b.getSpacing(), b.isCaps());
        return style(t.getTxPr(), office);
    }

    private Drawing.Text text(TextStyle s, String t, double x, double baseline,
                              double width, double angle, String role) {
        return s.text(t, x, baseline, width, angle, role);
    }

    static Color awt(ResolvedColor c) { return Fills.awt(c); }

    private Color fill(CTShapeProperties sp) { return fills.fill(sp); }

    private Drawing.Gradient gradient(CTShapeProperties sp) {
        return fills.gradient(sp);
    }

    private Drawing.Gradient gradient(CTGradientFillProperties g) {
        return fills.gradient(g);
    }

    private List<Drawing.Shadow> shadows(CTShapeProperties sp) {
        return fills.shadows(sp);
    }

    private Drawing.Pattern pattern(CTShapeProperties sp) {
        return fills.pattern(sp);
    }

    private Drawing.Area area(Shape shape, CTShapeProperties sp, Color fill,
                              String role, Shape clip) {
        return fills.area(shape, sp, fill, role, clip);
    }

    private Color lineColour(CTShapeProperties sp) { return fills.lineColour(sp); }

    private static double lineWidth(CTShapeProperties sp) { return Fills.lineWidth(sp); }

    private void plotAreaFill(Rectangle2D inside) {
        // the plot area's own fill and border
        CTChartSpace cs = model.getSource();
        // If either level is missing there are no plot-area properties, and nothing is drawn.
        CTShapeProperties sp = cs.getChart() == null || cs.getChart().getPlotArea() == null
                ? null : cs.getChart().getPlotArea().getSpPr();
        if (sp == null) return;
        Drawing.Area a = area(inside, sp, fill(sp), "plotArea", null);
        // Added only when the properties resolve to a fill or an outline.
        if (a.getFill() != null || a.getLine() != null) d.add(a);
    }

    private static float[] dashes(CTShapeProperties sp, double width) {
        return Fills.dashes(sp, width);
    }

    private static CTManualLayout manualLayout(CTLayout l) {
        return l == null ? null : l.getManualLayout();
    }

    private static boolean edge(CTLayoutMode m) {
        return m != null && m.getVal() == STLayoutMode.EDGE;
    }

    private Rectangle2D manual(CTManualLayout m, Rectangle2D dflt) {
        // a manual box overrides position/size per its factor and mode
        double x = dflt.getX(), y = dflt.getY();
        double bw = dflt.getWidth(), bh = dflt.getHeight();
        // In edge mode x and y are absolute fractions of the chart; in factor mode they offset the
        // default position. In edge mode a width or height gives the far edge, so W edge 0.6 with
        // x at 40 on a 400-wide chart yields 240 - 40 = 200.
        if (m.getX() != null)
            x = edge(m.getXMode()) ? m.getX().getVal() * w : x + m.getX().getVal() * w;
        if (m.getY() != null)
            y = edge(m.getYMode()) ? m.getY().getVal() * h : y + m.getY().getVal() * h;
        if (m.getW() != null)
            bw = edge(m.getWMode()) ? m.getW().getVal() * w - x : m.getW().getVal() * w;
        if (m.getH() != null)
            bh = edge(m.getHMode()) ? m.getH().getVal() * h - y : m.getH().getVal() * h;
        // A far edge left of or above the near edge gives zero size rather than a negative one.
        return new Rectangle2D.Double(x, y, Math.max(0, bw), Math.max(0, bh));
    }

    /**
     * The order matters. The chart-area fill goes first, then the title and the legend each shrink
     * the plot edges, then axis titles take their room. After that come the pie or the axes, data
     * labels, legend keys, tick labels and texts, and the border is added last.
     */
    private void layout() {
        CTChartSpace cs = model.getSource();
        Color areaFill = fill(cs.getSpPr());
        Drawing.Gradient areaGradient = gradient(cs.getSpPr());
        // The chart area is painted only with a solid or gradient fill. A gradient also supplies
        // the plain colour from its first stop, and a pattern is used only when there is no
        // gradient.
        if (areaFill != null || areaGradient != null) {
            Drawing.Area a = new Drawing.Area(new Rectangle2D.Double(0, 0, w, h),
                    areaGradient != null ? areaGradient.getColours()[0] : areaFill,
                    null, 0.0, "chartArea");
            a.setGradient(areaGradient);
            a.setPattern(areaGradient == null ? pattern(cs.getSpPr()) : null);
            a.setShadows(shadows(cs.getSpPr()));
            d.add(a);
        }

        // Default plot edges in the order left, top, right, bottom; the title, legend and axis
        // titles shrink them below.
        double[] edges = ChartFrame.plotEdges(w, h);
        double plotTop = edges[1];
        List<Drawing.Text> texts = new ArrayList<>();
        if (model.getTitle() != null && model.getTitle().getShownText() != null) {
            CTTitle t = model.getTitle().getSource();
            List<TextWrap.Line> lines = wrap(titleText(t), ChartFrame.titleWidth(w));
            Rectangle2D box = ChartFrame.titleBox(w, lines);
            // An overlay title leaves the plot top where it was.
            if (!model.getTitle().isOverlay())
                plotTop = ChartFrame.belowTitle(box);
            CTManualLayout tm = manualLayout(t.getLayout());
            // A manual title layout moves the measured box but keeps its size.
            if (tm != null) {
                Rectangle2D moved = manual(tm, box);
                box = new Rectangle2D.Double(moved.getX(), moved.getY(),
                        box.getWidth(), box.getHeight());
            }
            d.getBoxes().put("title", box);
            texts.addAll(ChartFrame.titleTexts(box, lines));
        }

        // only the first group is drawn
        ChartGroup group = model.getGroups().get(0);
        // Pie and doughnut groups skip the axes and draw wedges instead.
        boolean pie = group.getKind() == ChartGroup.Kind.PIE
                || group.getKind() == ChartGroup.Kind.DOUGHNUT;

        List<ChartSeries> series = group.getShownSeries();
        double plotLeft = edges[0], plotRight = edges[2], plotBottom = edges[3];
        List<Drawing.Area> keys = new ArrayList<>();

        // Without a legend position the legend goes on the right ("r").
        String pos = model.getLegend() == null || model.getLegend().getPosition() == null
                ? "r" : model.getLegend().getPosition();
        // A top or bottom legend counts as horizontal. entries() receives the opposite as its
        // vertical flag, which controls stack-order reversal.
        boolean horizontal = "b".equals(pos) || "t".equals(pos);
        List<Entry> entries = entries(group, series, !horizontal);
        if (model.getLegend() != null && !entries.isEmpty()) {
            CTLegend lg = model.getLegend().getSource();
            TextStyle s = style(lg.getTxPr(), base());
            double key = ChartFrame.key(s);
            List<Double> widths = new ArrayList<>();
            // Each entry's measured width is twice its key width plus its text width; a line key
            // uses lineKey() in place of the square key side.
            for (Entry e : entries)
                widths.add(2 * (e.lineKey ? lineKey(e) : key) + s.width(e.name));
            // ChartFrame.legend places the box using the title box and the current edges, and
            // returns new plot edges that replace the old ones.
            ChartFrame.Legend placed = ChartFrame.legend(w, h, widths, s, pos,
                    model.getLegend().isOverlay(),
                    d.getBoxes().get("title"),
                    new double[]{plotLeft, plotTop, plotRight, plotBottom});
            Rectangle2D lb = placed.getBox();
            double lx = lb.getX(), ly = lb.getY(), lw = lb.getWidth(), lh = lb.getHeight();
            List<double[]> at = placed.getEntries();
            plotLeft = placed.getPlot()[0];
            plotTop = placed.getPlot()[1];
            plotRight = placed.getPlot()[2];
            plotBottom = placed.getPlot()[3];
            // A manual legend layout that only moves the box shifts each entry by the same amount.
            // One that sets a width or height re-grids the entries inside the moved box.
            CTManualLayout lm = manualLayout(lg.getLayout());
            if (lm != null) {
                Rectangle2D moved = manual(lm, new Rectangle2D.Double(lx, ly, lw, lh));
                if (lm.getW() == null && lm.getH() == null)
                    for (double[] e : at) { // relocate, keep the computed entry positions
                        e[0] += moved.getX() - lx;
                        e[1] += moved.getY() - ly;
                    }
                else // a resized box re-flows its entries within the new bounds
                    at = ChartFrame.grid(moved, entries.size(), placed.getCellWidth(), s);
                lx = moved.getX();
                ly = moved.getY();
                lw = moved.getWidth();
                lh = moved.getHeight();
            }
            // The named box records the final legend box, after any manual move.
            d.getBoxes().put("legend", new Rectangle2D.Double(lx, ly, lw, lh));
            for (int i = 0; i < entries.size(); i++) {
                Entry en = entries.get(i);
                double[] e = at.get(i);
                double kw = en.lineKey ? lineKey(en) : key;
                d.getBoxes().put("legend.entry." + i,
                        ChartFrame.entryBox(e, s));
                d.getBoxes().put("legend.key." + i,
                        ChartFrame.keyBox(e, kw, s));
                // Key origin from ChartFrame; kw is the key's measured width and key is the square
                // side.
                Point2D drawnAt = ChartFrame.keyAt(e, kw, s);
                double kx = drawnAt.getX(), ky = drawnAt.getY();
                if (en.lineKey || en.marker != null) {
                    // the line sample is drawn 1.6 times as long as it is measured
                    double kcx = kx + kw / 2, kcy = ky + key / 2;
                    if (en.lineKey) {
                        // Half of the drawn length: a key measured at 12 is drawn as a 19.2-long
                        // line centred on the key.
                        double half = LINE_KEY_DRAWN * kw / 2;
                        keys.add(new Drawing.Area(new Line2D.Double(kcx - half, kcy, kcx + half, kcy),
                                null, en.line, en.lineWidth, "legend.key." + i, null, true));
                    }
                    // A marker on a key is capped at the square key side.
                    if (en.marker != null)
                        keys.addAll(marker(en.marker.atMost(key), kcx, kcy, "legend.key." + i));
                } else {
                    // A filled key is a square of the key side, with the entry's gradient or,
                    // failing that, its pattern.
                    Drawing.Area ka = new Drawing.Area(new Rectangle2D.Double(kx, ky, key, key),
                            en.fill, en.line, en.lineWidth, "legend.key." + i);
                    ka.setGradient(gradient(en.sp));
                    ka.setPattern(ka.getGradient() == null ? pattern(en.sp) : null);
                    keys.add(ka);
                }
                // The entry text uses the legend style and sits after the key where ChartFrame
                // places it.
                texts.add(text(s, en.name, ChartFrame.textX(e, kw, s),
                        ChartFrame.textBaseline(e, s), s.width(en.name), 0, "legend.text." + i));
            }
        }

        List<Drawing.Text> labels = new ArrayList<>();
        // Pie charts get a square plot and no axes; other groups go through axis-title placement
        // and axes().
        if (pie) {
            pie(group, series, plotLeft, plotTop, plotRight, plotBottom);
        } else {
            // Among this group's axes, only the first titled axis on the left and the first on the
            // bottom get a title; titles at other positions are not drawn.
            AxisTitle left = null, bottom = null;
            for (ChartAxis a : model.getAxes())
                if (group.getAxisIds().contains(a.getId()) && a.getTitle() != null
                        && a.getTitle().getShownText() != null) {
                    if ("l".equals(a.getPosition()) && left == null) left = axisTitle(a, true);
                    else if ("b".equals(a.getPosition()) && bottom == null) bottom = axisTitle(a, false);
            }
            // The left title box first sits at the plot's left edge, then moves that edge right by
            // its width.
            if (left != null) {
                // the left title takes its width off the plot
                left.box.setRect(plotLeft, 0, left.box.getWidth(), left.box.getHeight());
                plotLeft += left.box.getWidth();
                titleInsetLeft = true;
            }
            // The bottom title box sits on the plot's bottom edge and lifts that edge by its
            // height.
            if (bottom != null) {
                bottom.box.setRect(0, plotBottom - bottom.box.getHeight(),
                        bottom.box.getWidth(), bottom.box.getHeight());
                plotBottom -= bottom.box.getHeight();
                titleInsetBottom = true;
            }
            d.getBoxes().put("plotArea", new Rectangle2D.Double(plotLeft, plotTop,
                    plotRight - plotLeft, plotBottom - plotTop)); // the reserved rectangle
            // axes() stores the inside box read just below, and replaces the plotArea box under a
            // manual layout.
            axes(group, series, plotLeft, plotTop, plotRight, plotBottom, labels);
            // axis titles centre on the inner plot
            Rectangle2D inside = d.getBoxes().get("inside");
            Rectangle2D pa = d.getBoxes().get("plotArea");
            if (left != null) {
                // The left title centres vertically on the inner plot but never rises above the
                // plot area's top.
                double top = Math.max(pa.getMinY(), inside.getCenterY() - left.box.getHeight() / 2);
                // Under a manual plot the title hangs just left of the plot area; otherwise it
                // keeps the x set before axes().
                double x = manualPlot ? pa.getMinX() - left.box.getWidth()
                        : left.box.getX();
                left.box.setRect(x, top, left.box.getWidth(), left.box.getHeight());
                placeAxisTitle(left, texts);
            }
            if (bottom != null) {
                // Likewise, the bottom title sits just below a manual plot area, and otherwise
                // stays where its room was reserved.
                double y = manualPlot ? pa.getMaxY() : bottom.box.getY();
                bottom.box.setRect(inside.getCenterX() - bottom.box.getWidth() / 2,
                        y, bottom.box.getWidth(), bottom.box.getHeight());
                placeAxisTitle(bottom, texts);
            }
        }
        // Runs after pie() or axes() because it reads the anchors they record. It adds its labels
        // to the drawing at once, before the legend keys and the collected texts.
        dataLabels(group, series);
        for (Drawing.Area k : keys) d.add(k);

        // Tick labels are added after the legend keys and before the titles and legend text.
        for (Drawing.Text t : labels) d.add(t);
        for (Drawing.Text t : texts) d.add(t);
        // the chart space's own outline is drawn over everything
        Color border = lineColour(cs.getSpPr());
        if (border != null)
            d.add(new Drawing.Area(new Rectangle2D.Double(0, 0, w, h), null, border,
                    lineWidth(cs.getSpPr()), "chartArea.border"));
    }

    /**
     * Builds the legend entries. Pie, doughnut and varied-colour groups get one entry per point of
     * the first series; other groups get one per series. Deleted entries are then dropped, and the
     * order is adjusted to match how the series appear.
     */
    private List<Entry> entries(ChartGroup g, List<ChartSeries> series, boolean vertical) {
        List<Entry> out = new ArrayList<>();
        if (series.isEmpty()) return out;
        ChartGroup.Kind kind = g.getKind();
        boolean keyed = kind == ChartGroup.Kind.PIE || kind == ChartGroup.Kind.DOUGHNUT
                || g.variesColors();
        if (keyed) {
            // one entry per point of the first series
            ChartSeries s = series.get(0);
            // The first series' value count sets the number of entries; a missing value list gives
            // none.
            int n = count(s.getValues());
            // Varied-colour line and scatter groups still key each point with the series line
            // sample and marker, named by its category.
            boolean lines = kind == ChartGroup.Kind.LINE || kind == ChartGroup.Kind.SCATTER;
            for (int i = 0; i < n; i++) {
                CTShapeProperties sp = pointSpPr(s, i);
                if (lines) {
                    // a line series keys with the series' line sample
                    CTShapeProperties ssp = spPr(s);
                    // A series without shape properties uses the automatic colour for its idx
                    // among all series, at width 2.25; a series with properties uses its own line
                    // colour and width.
                    Color c = ssp == null ? automatic(s.getIdx(), seriesCount())
                            : lineColour(ssp);
                    // lineKey is set only when a colour resolved, so an uncoloured line falls back
                    // to a square key.
                    Entry e = new Entry(categoryText(s.getCategories(), i, null),
                            null, c, ssp == null ? 2.25 : lineWidth(ssp),
                            c != null, marker(s));
                    e.idx = i;
                    out.add(e);
                    continue;
                }
                // Filled points key with the point's fill and outline, and keep their properties
                // for gradients and patterns.
                Entry e = new Entry(categoryText(s.getCategories(), i, null),
                        pointFill(s, i), lineColour(sp), lineWidth(sp), false, null);
                e.sp = sp;
                e.idx = i;
                out.add(e);
            }
            return undeleted(out);
        }
        // Per-series entries: line and scatter series key as lines, others as filled squares.
        boolean line = kind == ChartGroup.Kind.LINE || kind == ChartGroup.Kind.SCATTER;
        for (ChartSeries s : series) {
            String name = s.getShownName() == null ? "" : s.getShownName();
            CTShapeProperties sp = spPr(s);
            boolean auto = sp == null && kind == ChartGroup.Kind.LINE; // keyed as lines() draws it
            // Only a line series without shape properties takes the automatic colour; a scatter
            // series without them resolves through lineColour(null).
            Color lc = auto ? automatic(s.getIdx(), seriesCount()) : lineColour(sp);
            Entry e = line
                    ? new Entry(name, null, lc, auto ? 2.25 : lineWidth(sp),
                    lc != null, marker(s))
                    : new Entry(name, seriesFill(s), lineColour(sp), lineWidth(sp), false, null);
            if (!line) e.sp = sp;
            e.idx = s.getIdx();
            out.add(e);
        }
        out = undeleted(out);
        // a reversed category axis keeps the series order
        boolean catRev = false;
        // Any reversed non-value axis of the group counts as a reversed category axis.
        for (ChartAxis a : model.getAxes())
            catRev |= g.getAxisIds().contains(a.getId())
                    && a.getKind() != ChartAxis.Kind.VALUE && reversed(a);
        // Horizontal clustered bars list the last series first unless the category axis is
        // reversed. Stacked vertical columns and stacked areas are also reversed, but only when
        // the legend is on the left or right.
        if (kind == ChartGroup.Kind.BAR && "bar".equals(g.getBarDirection())
                && !stacked(g) && !catRev)
            Collections.reverse(out); // horizontal bars read bottom to top
        else if (vertical && stacked(g)
                && (kind == ChartGroup.Kind.AREA
                || (kind == ChartGroup.Kind.BAR && !"bar".equals(g.getBarDirection()))))
            Collections.reverse(out); // the stacks read top to bottom
        return out;
    }

    /**
     * Example: a 2.25-wide line gives max(12, 10.125) = 12, and a 4-wide line gives 18.
     */
    private static double lineKey(Entry e) {
        return Math.max(LINE_KEY, LINE_KEY_PER_WIDTH * e.lineWidth);
    }

    private List<Entry> undeleted(List<Entry> entries) {
        // deleted legend entries are skipped, remaining ones reflow
        if (model.getLegend() == null || model.getLegend().getDeletedEntries().isEmpty())
            return entries;
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries)
            if (!model.getLegend().getDeletedEntries().contains(e.idx))
                out.add(e);
        return out;
    }

    /**
     * Both the stacked and the percent-stacked groupings pile values on the earlier series.
     */
    private static boolean stacked(ChartGroup g) {
        return "stacked".equals(g.getGrouping()) || "percentStacked".equals(g.getGrouping());
    }

    /**
     * An axis title's wrapped lines, box and turn. {@code type} is 1 for the
     * category axis title, 2 for the value axis title.
     */
    private static final class AxisTitle {
        List<TextWrap.Line> lines;
        Rectangle2D box = new Rectangle2D.Double();
        int turn;      // -1: rot -5400000 (bottom-to-top), 1: +5400000
        /**
         * Width of the widest wrapped line, used to centre the shorter lines.
         */
        double textWidth;
        /**
         * Also forms the box and role name axisTitle.1 or axisTitle.2.
         */
        int type;
        CTShapeProperties sp;
        /**
         * The title's manual layout; placeAxisTitle applies it to move the box.
         */
        CTManualLayout manual;
    }

    /**
     * Measures an axis title: its turn, its wrapped lines, and a box at the origin that layout()
     * positions later. The box's width and height swap for a turned title.
     */
    private AxisTitle axisTitle(ChartAxis a, boolean leftSide) {
        CTTitle t = a.getTitle().getSource();
        AxisTitle at = new AxisTitle();
        TextStyle st = style(t.getTxPr(), base());
        // rot -5400000 reads bottom-to-top, 5400000 top-to-bottom; without a
        // rotation only the left title is turned
        CTTextBody body = t.getTx() != null && t.getTx().getRich() != null
                ? t.getTx().getRich() : t.getTxPr();
        // The rotation comes from the rich body when there is one, else from txPr.
        Integer rot = body != null && body.getBodyPr() != null
                ? body.getBodyPr().getRot() : null;
        // Example: a left title with no rot turns -1 and a bottom title with no rot stays level;
        // any rot other than plus or minus 5400000 gives 0 on either side.
        at.turn = rot == null ? (leftSide ? -1 : 0)
                : rot == -5400000 ? -1 : rot == 5400000 ? 1 : 0;
        List<List<TextWrap.Seg>> paras;
        if (t.getTx() != null && t.getTx().getRich() != null)
            paras = paragraphs(t.getTx().getRich(), st);
        else {
            paras = new ArrayList<>();
            for (String p : a.getTitle().getShownText().split("\n", -1)) {
                List<TextWrap.Seg> para = new ArrayList<>();
                para.add(new TextWrap.Seg(p, st));
                paras.add(para);
            }
        }

        // a turned title wraps at 0.8 of the chart height, a level one at 0.8 of its width
        at.lines = wrap(paras, TITLE_MAX * (at.turn != 0 ? h : w) - 2 * TITLE_PAD_X);
        // Text extent: the widest line, and the sum of the line heights.
        double tw = 0, th = 0;
        for (TextWrap.Line l : at.lines) {
            tw = Math.max(tw, l.getWidth());
            th += l.getLineHeight();
        }
        at.textWidth = tw;
        // along runs with the text and across over the lines; each gets padding at both ends.
        double along = tw + 2 * TITLE_PAD_X, across = th + 2 * TITLE_PAD_Y;
        at.box = at.turn != 0
                ? new Rectangle2D.Double(0, 0, across, along)
                : new Rectangle2D.Double(0, 0, along, across);
        // Value-axis titles are type 2, except that on a scatter chart a value axis title not on
        // the left is type 1, like a category title.
        at.type = a.getKind() == ChartAxis.Kind.VALUE
                && (leftSide || model.getGroups().get(0).getKind()
                != ChartGroup.Kind.SCATTER) ? 2 : 1;
        at.sp = t.getSpPr();
        at.manual = manualLayout(t.getLayout());
        return at;
    }

    /**
     * Moves a title by its manual layout, records its box and draws the title's own fill or
     * outline. It then emits each segment as text rotated to match the turn.
     */
    private void placeAxisTitle(AxisTitle at, List<Drawing.Text> texts) {
        // A manual title keeps its measured size; only the position moves.
        if (at.manual != null) {
            Rectangle2D moved = manual(at.manual, at.box);
            at.box = new Rectangle2D.Double(moved.getX(), moved.getY(),
                    at.box.getWidth(), at.box.getHeight());
        }
        Rectangle2D b = at.box;
        d.getBoxes().put("axisTitle." + at.type, b);
        // The background is drawn only when its properties resolve to a fill or an outline.
        Drawing.Area ba = area(b, at.sp, fill(at.sp), "axisTitle." + at.type, null);
        if (ba.getFill() != null || ba.getLine() != null) d.add(ba);
        double across = 0;
        for (TextWrap.Line l : at.lines) {
            // each line is centred along the title
            double along = (at.textWidth - l.getWidth()) / 2;
            // The segments of one line follow each other, because along grows by each segment's
            // width.
            for (TextWrap.Seg sg : l.getSegs()) {
                double sw = sg.getStyle().width(sg.getText());
                // At a -90 turn, x steps right from the box's left edge line by line and the text
                // starts near the bottom, running up; at +90 this mirrors from the right edge and
                // the top. The extra 0.15 moves each baseline slightly past the line's ascent.
                if (at.turn < 0) // bottom-to-top: the lines read upwards
                    texts.add(text(sg.getStyle(), sg.getText(),
                            b.getX() + TITLE_PAD_Y + across + l.getAscent() + 0.15,
                            b.getMaxY() - TITLE_PAD_X - along, sw, -90,
                            "axisTitle." + at.type));
                else if (at.turn > 0) // top-to-bottom
                    texts.add(text(sg.getStyle(), sg.getText(),
                            b.getMaxX() - TITLE_PAD_Y - across - l.getAscent() - 0.15,
                            b.getY() + TITLE_PAD_X + along, sw, 90, "axisTitle." + at.type));
                else
                    texts.add(text(sg.getStyle(), sg.getText(),
                            b.getX() + TITLE_PAD_X + along,
                            b.getY() + TITLE_PAD_Y + across + l.getAscent() + 0.15,
                            sw, 0, "axisTitle." + at.type));
                along += sw;
            }
            // across advances by each line's height, so the lines stack in reading order.
            across += l.getLineHeight();
        }
    }

    /**
     * Geometry of one drawn data point, kept for placing its data label. Which fields matter
     * depends on the bar, area or slice flag; with none of them set, it is a line or scatter point
     * at (x, y).
     */
    private static final class Anchor {
        final int s, i;
        double x, y, w, h;
        double m;     // marker radius
        double base;  // where a bar or area starts
        double end;   // where it ends
        boolean bar;
        boolean across;
        boolean area; // a filled series: the label centres inside the fill
        // a pie wedge: inner and outer radii, the mid angle clockwise from
        // 12 o'clock, and its sweep
        boolean slice;
        /**
         * value holds the point's number; for a slice, w holds the series total.
         */
        double inner, outer, mid, sweep, value;

        Anchor(int s, int i) {
            this.s = s;
            this.i = i;
        }
    }

    /**
     * Filled by bars(), areas(), lines() and pie() as points are drawn, and read by dataLabels().
     */
    private final List<Anchor> anchors = new ArrayList<>();

    // share of the plot width that bar category labels may take before they wrap
    static final double BAR_CATEGORY_SHARE = 0.55;

    /**
     * Builds an axis chart. It picks the axes, computes each value's extent with stacking, fits a
     * Frame to the plot edges and honours a manual plot layout. It then draws the gridlines, the
     * series, and the axis lines with their ticks, and finally collects the tick labels into
     * labels.
     */
    private void axes(ChartGroup group, List<ChartSeries> series,
                      double plotLeft, double plotTop, double plotRight, double plotBottom,
                      List<Drawing.Text> labels) {
        ChartGroup.Kind kind = group.getKind();
        boolean scatter = kind == ChartGroup.Kind.SCATTER;
        // Bars with direction "bar" run horizontally, with values along x and categories along y.
        boolean across = kind == ChartGroup.Kind.BAR && "bar".equals(group.getBarDirection());
        boolean percent = "percentStacked".equals(group.getGrouping());
        boolean stacked = stacked(group);

        // A scatter chart takes its first bottom-or-top value axis as x and its first other value
        // axis as y. Other charts take the first value axis and the last category or date axis of
        // the group.
        ChartAxis catAx = null, valAx = null;
        for (ChartAxis a : model.getAxes()) {
            if (!group.getAxisIds().contains(a.getId())) continue;
            if (scatter) {
                if (a.getKind() != ChartAxis.Kind.VALUE) continue;
                boolean x = "b".equals(a.getPosition()) || "t".equals(a.getPosition());
                if (x && catAx == null) catAx = a;
                else if (!x && valAx == null) valAx = a;
            } else if (a.getKind() == ChartAxis.Kind.VALUE && valAx == null) {
                valAx = a;
            } else if (a.getKind() == ChartAxis.Kind.CATEGORY
                    || a.getKind() == ChartAxis.Kind.DATE) {
                catAx = a;
            }
        }
        // labelled() is false for a missing or deleted axis and for tick labels set to none.
        boolean valLabels = labelled(valAx);
        boolean catLabels = labelled(catAx);
        TextStyle vs = axisStyle(valAx);
        TextStyle cst = axisStyle(catAx);

        // every value's extent, stacked on the run of the series before it
        int n = series.size();
        int nCat = 0;
        for (ChartSeries s : series) nCat = Math.max(nCat, count(values(s, scatter)));
        // from is where a stacked piece starts (NaN when unstacked, meaning the cross line), and
        // to is where it ends (NaN for a gap); xs holds the x positions.
        double[][] from = new double[n][nCat], to = new double[n][nCat], xs = new double[n][nCat];
        // Blank handling: "zero" turns gaps into 0 here, "span" is handled in lines(), and any
        // other setting leaves a gap.
        String blanks = group.getShownDispBlanksAs();
        for (int i = 0; i < nCat; i++) {
            // percentStacked: the category's absolute total over all series
            double total = 0;
            // Example: values 3 and -1 in a category give a total of 4, so they become 0.75 and
            // -0.25.
            if (percent) for (ChartSeries s : series) {
                Double v = number(values(s, scatter), i);
                if (v != null) total += Math.abs(v);
            }
            double pos = 0, neg = 0, run = 0;
            for (int s = 0; s < n; s++) {
                ChartSeries sr = series.get(s);
                Double v = number(values(sr, scatter), i);
                if (v == null && "zero".equals(blanks)) v = 0.0;
                xs[s][i] = i + 1; // the point slots of the shared category axis
                // A scatter series with numeric x values uses its own x per point; otherwise
                // points sit at slots 1, 2, 3 and so on.
                if (scatter && sr.getXValues() != null && sr.getXValues().isNumeric()
                        && sr.getXValues().getNumber(i) != null)
                    xs[s][i] = sr.getXValues().getNumber(i);
                if (v == null) // a gap
                    from[s][i] = to[s][i] = Double.NaN;
                else {
                    // A zero total maps every value in the category to 0.
                    double x = percent ? (total == 0 ? 0 : v / total) : v;
                    if (!stacked) {
                        from[s][i] = Double.NaN;
                        to[s][i] = x;
                    } else if (kind == ChartGroup.Kind.BAR) { // stacks by sign
                        // Example: values 2, -1 and 3 give (0, 2), (0, -1) and (2, 5), because
                        // positives and negatives build separate stacks.
                        if (x >= 0) {
                            from[s][i] = pos;
                            to[s][i] = pos += x;
                        } else {
                            from[s][i] = neg;
                            to[s][i] = neg += x;
                        }
                    } else {
                        // Area and line stacks keep one running sum across signs, so 2, -1 and 3
                        // give (0, 2), (2, 1) and (1, 4).
                        from[s][i] = run;
                        to[s][i] = run += x;
                    }
                }
            }
        }
        // The extents cover only the stacked ends in to, which for stacks include every cumulative
        // total.
        double dmin = Double.POSITIVE_INFINITY, dmax = Double.NEGATIVE_INFINITY;
        double xmin = Double.POSITIVE_INFINITY, xmax = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < n; s++) for (int i = 0; i < nCat; i++)
            if (!Double.isNaN(to[s][i])) {
                dmin = Math.min(dmin, to[s][i]);
                dmax = Math.max(dmax, to[s][i]);
                xmin = Math.min(xmin, xs[s][i]);
                xmax = Math.max(xmax, xs[s][i]);
            }
        if (dmin == Double.POSITIVE_INFINITY) dmin = dmax = xmin = xmax = 0; // no numeric data

        // Explicit axis bounds feed the scale; each may be null.
        Double setMin = valAx == null ? null : valAx.getMin();
        Double setMax = valAx == null ? null : valAx.getMax();
        percentAxis = percent;
        String valCode = numberFormat(valAx, series, percent);
        // Copies for the lambda below, which needs effectively final locals.
        ChartAxis cAx = catAx, vAx = valAx;
        double fdmin = dmin, fdmax = dmax, fxmin = xmin, fxmax = xmax;
        int fnCat = nCat;
        // Chooses the frame by chart type: scatter, horizontal bars or columns. The argument holds
        // the outer edges left, top, right, bottom.
        Function<double[], Frame> frameOf = edges ->
                scatter ? scatterFrame(vAx, cAx, valLabels, catLabels, vs, cst,
                fdmin, fdmax, setMin, setMax, fxmin, fxmax, valCode, series,
                edges[0], edges[1], edges[2], edges[3])
                : across ? barFrame(group, vAx, cAx, valLabels, catLabels, vs, cst,
                fdmin, fdmax, setMin, setMax, valCode, series, fnCat,
                edges[0], edges[1], edges[2], edges[3])
                : columnFrame(vAx, cAx, valLabels, catLabels, vs, cst,
                fdmin, fdmax, setMin, setMax, valCode, series, fnCat,
                edges[0], edges[1], edges[2], edges[3]);
        Frame f = frameOf.apply(new double[]{plotLeft, plotTop, plotRight, plotBottom});
        CTManualLayout pm = model.getSource().getChart() == null
                || model.getSource().getChart().getPlotArea() == null
                ? null : manualLayout(model.getSource().getChart().getPlotArea().getLayout());
        if (pm != null) {
            // From here on, frames use MANUAL_INSET and the manual top allowance.
            manualPlot = true;
            double[] o;
            if (pm.getLayoutTarget() != null
                    && pm.getLayoutTarget().getVal() == STLayoutTarget.INNER) {
                // an inner layout target sizes the axes box: the outer edges are
                // adjusted until the frame's inner box lands on it
                Rectangle2D t = manual(pm,
                        new Rectangle2D.Double(f.left, f.top, f.right - f.left, f.bottom - f.top));
                o = new double[]{t.getMinX(), t.getMinY(), t.getMaxX(), t.getMaxY()};
                // Four rounds of correction. Each round measures the frame's inset on every side
                // for the current outer edges and widens the outer box by that much. If the
                // frame's left edge lies 30 inside o[0], the next o[0] is the target's left minus
                // 30.
                for (int k = 0; k < 4; k++) {
                    Frame g = frameOf.apply(o);
                    o = new double[]{
                            t.getMinX() - (g.left - o[0]), t.getMinY() - (g.top - o[1]),
                            t.getMaxX() + (o[2] - g.right), t.getMaxY() + (o[3] - g.bottom)};
                }
            } else {
                Rectangle2D b = manual(pm, new Rectangle2D.Double(plotLeft, plotTop,
                        plotRight - plotLeft, plotBottom - plotTop));
                o = new double[]{b.getMinX(), b.getMinY(), b.getMaxX(), b.getMaxY()};
            }
            // The final frame is rebuilt from the settled outer edges, and the plotArea box is
            // replaced by those edges.
            f = frameOf.apply(o);
            d.getBoxes().put("plotArea",
                    new Rectangle2D.Double(o[0], o[1], o[2] - o[0], o[3] - o[1]));
        }
        // The value scale's minimum, maximum and unit are published with the drawing. The x-axis
        // data is the scatter x scale or, for date categories, the start, end and step serials.
        d.setValueAxis(new double[]{f.scale.getMin(), f.scale.getMax(), f.scale.getUnit()});
        if (f.xScale != null) d.setXAxis(new double[]{f.xScale.getMin(), f.xScale.getMax(), f.xScale.getUnit()});
        else if (f.dates != null) d.setXAxis(f.dates);

        // The inside box is the frame's inner rectangle, which receives the series, the gridlines
        // and the plot-area fill.
        Rectangle2D inside = new Rectangle2D.Double(f.left, f.top, f.right - f.left, f.bottom - f.top);
        d.getBoxes().put("inside", inside);
        plotAreaFill(inside);

        CTShapeProperties catSp = catAx == null ? null : spPr(catAx.getSource());
        CTShapeProperties valSp = valAx == null ? null : spPr(valAx.getSource());
        // An axis line is drawn only when the axis is present and not deleted, and its properties
        // resolve a line colour.
        boolean catLine = catAx != null && !catAx.isDeleted() && lineColour(catSp) != null;
        boolean valLine = valAx != null && !valAx.isDeleted() && lineColour(valSp) != null;
        // Scatter charts put the horizontal axis at value 0 clamped into the scale, or at the
        // minimum on a log scale; other charts use the frame's crossing value.
        double cross = scatter ? (f.scale.isLog() ? f.scale.getMin()
                : Math.max(f.scale.getMin(), Math.min(f.scale.getMax(), 0.0)))
                : f.crossValue;
        double crossV = f.v(cross);
        // Position of the value axis line across the categories. For scatter it is x = 0 clamped
        // into the x scale (the minimum on a log scale). Otherwise it is the explicit category
        // crossing, or else the bottom edge for bars and the left edge for columns.
        double crossC = scatter ? f.x(f.xScale.isLog() ? f.xScale.getMin()
                : Math.max(f.xScale.getMin(), Math.min(f.xScale.getMax(), 0.0)))
                : (!Double.isNaN(f.crossPos) ? f.crossPos
                : across ? f.bottom : f.left);

        CTChartLines minor = valAx == null ? null : gridlines(valAx.getSource(), false);
        if (minor != null && !f.scale.isLog()) { // skipping the major levels
            // Without a minor unit, a fifth of the major unit is used. The unit > 0 check ends the
            // loop for a zero or negative unit, and the 1e-6 slack keeps the last step despite
            // rounding.
            double unit = valAx.getMinorUnit() != null ? valAx.getMinorUnit()
                    : f.scale.getUnit() / 5;
            for (double v = f.scale.getMin(); unit > 0 && v <= f.scale.getMax() + unit * 1e-6; v += unit) {
                double p = f.v(v);
                boolean major = false;
                // A minor level within 0.01 of any major level is skipped, as is one lying on a
                // drawn category axis line.
                for (double m : f.values) major |= Math.abs(f.v(m) - p) < 0.01;
                if (!major && !(catLine && Math.abs(p - crossV) < 0.01))
                    gridline(across ? new Line2D.Double(p, f.top, p, f.bottom)
                            : new Line2D.Double(f.left, p, f.right, p), minor, "gridline.minor");
            }
        }
        CTChartLines grid = valAx == null ? null : gridlines(valAx.getSource(), true);
        if (grid != null)
            for (double v : f.values) {
                double p = f.v(v);
                // No major gridline is drawn over the category axis line when that line is drawn.
                if (catLine && Math.abs(p - crossV) < 0.01) continue;
                gridline(across ? new Line2D.Double(p, f.top, p, f.bottom)
                        : new Line2D.Double(f.left, p, f.right, p), grid, "gridline");
            }
        // Scatter x gridlines come from the x axis's major gridlines, one per x label value.
        CTChartLines xGrid = scatter ? gridlines(catAx.getSource(), true) : null;
        if (xGrid != null)
            for (double v : f.xValues) {
                double p = f.x(v);
                if (valLine && Math.abs(p - crossC) < 0.01) continue;
                gridline(new Line2D.Double(p, f.top, p, f.bottom), xGrid, "gridline.x");
            }
        // Category gridlines fall on the category boundaries (the frame's ticks) and are skipped
        // where the value axis line is drawn.
        CTChartLines catGrid = !scatter && catAx != null ? gridlines(catAx.getSource(), true) : null;
        if (catGrid != null)
            for (double p : f.ticks) {
                if (valLine && Math.abs(p - crossC) < 0.01) continue;
                gridline(across ? new Line2D.Double(f.left, p, f.right, p)
                        : new Line2D.Double(p, f.top, p, f.bottom), catGrid, "gridline.category");
            }

        // Series are drawn after the gridlines and before the axis lines, so the axes lie over the
        // data.
        if (kind == ChartGroup.Kind.BAR) bars(group, series, f, from, to, crossV, across, inside);
        else if (kind == ChartGroup.Kind.AREA) areas(series, f, from, to, crossV, inside);
        else lines(series, f, from, to, xs, scatter, blanks, inside);

        // the category axis line and its ticks
        if (catLine) {
            Line2D axisLine = across ? new Line2D.Double(crossV, f.top, crossV, f.bottom)
                    : new Line2D.Double(f.left, crossV, f.right, crossV);
            d.add(new Drawing.Area(axisLine, null, lineColour(catSp), lineWidth(catSp), "axis.category"));
            // Major category ticks sit on the frame's ticks; scatter charts draw none here.
            String tick = tickMark(catAx.getSource());
            if (tick != null && !scatter)
                for (double p : f.ticks)
                    d.add(new Drawing.Area(tick(!across, p, crossV, tick, TICK * cst.getSize()),
                            null, lineColour(catSp), lineWidth(catSp), "tick.category"));
            // minor ticks fall on every category and the last major tick
            String minorTick = scatter ? null : tickMark(catAx.getSource(), false);
            if (minorTick != null && f.categories.length > 0) {
                List<Double> at = new ArrayList<>();
                for (double c : f.categories) at.add(c);
                if (!f.ticks.isEmpty()) at.add(f.ticks.get(f.ticks.size() - 1));
                for (double p : at)
                    d.add(new Drawing.Area(tick(!across, p, crossV, minorTick,
                            MINOR_TICK * cst.getSize()), null,
                            lineColour(catSp), lineWidth(catSp), "tick.category.minor"));
            }
        }
        if (valLine) {
            Line2D axisLine = across ? new Line2D.Double(f.left, crossC, f.right, crossC)
                    : new Line2D.Double(crossC, f.top, crossC, f.bottom);
            d.add(new Drawing.Area(axisLine, null, lineColour(valSp), lineWidth(valSp), "axis.value"));
            // One major value tick per scale value, TICK times the value text size long.
            String tick = tickMark(valAx.getSource());
            if (tick != null) for (double v : f.values)
                d.add(new Drawing.Area(tick(across, f.v(v), crossC, tick, TICK * vs.getSize()),
                        null, lineColour(valSp), lineWidth(valSp), "tick.value"));
            String minorTick = tickMark(valAx.getSource(), false);
            // Minor value ticks follow the same unit rule as minor gridlines and are skipped on a
            // log scale.
            if (minorTick != null && !f.scale.isLog()) {
                double unit = valAx.getMinorUnit() != null ? valAx.getMinorUnit()
                        : f.scale.getUnit() / 5;
                for (double v = f.scale.getMin(); unit > 0 && v <= f.scale.getMax() + unit * 1e-6; v += unit)
                    d.add(new Drawing.Area(tick(across, f.v(v), crossC, minorTick,
                                    MINOR_TICK * vs.getSize()),
                            null, lineColour(valSp), lineWidth(valSp), "tick.value.minor"));
            }
        }

        // value labels on the side their axis puts them
        for (int k = 0; k < f.valueTexts.size(); k++) {
            // valueTexts is empty when the value axis is unlabelled, so no labels are made; when
            // the axis is labelled, valueTexts runs parallel to values.
            String t = f.valueTexts.get(k);
            double p = f.v(f.values.get(k));
            // For horizontal bars, a HIGH side puts labels above the top edge and any other side
            // below the bottom. For columns, HIGH puts them right of the plot, MID against the
            // value axis line, and LOW left of the inner plot.
            if (across)
                labels.add(f.valSide == HIGH ? above(t, vs, p, f.top, "value." + k)
                        : below(t, vs, p, f.bottom, "value." + k));
            else if (f.valSide == HIGH)
                labels.add(right(t, vs, p, f.right, "value." + k));
            else labels.add(left(t, vs, p, f.valSide == MID ? crossC : f.left, "value." + k));
        }
        // Scatter x labels go below the bottom edge, centred on their x.
        for (int k = 0; k < f.xTexts.size(); k++)
            labels.add(below(f.xTexts.get(k), cst, f.x(f.xValues.get(k)), f.bottom, "x." + k));
        for (Drawing.Text t : f.categoryLabels) labels.add(t);
    }

    /**
     * The label ends VALUE_LABEL_GAP line heights left of insideLeft. Its baseline is y plus 0.289
     * of the size plus 0.2, which at 10 points is 3.09 below the tick.
     */
    private Drawing.Text left(String t, TextStyle s, double y, double insideLeft, String role) {
        double tw = s.width(t);
        return text(s, t, insideLeft - VALUE_LABEL_GAP * s.getLineHeight() - tw,
                y + 0.289 * s.getSize() + 0.2, tw, 0, role);
    }

    /**
     * The mirror of left(): the label starts the same gap right of insideRight.
     */
    private Drawing.Text right(String t, TextStyle s, double y, double insideRight, String role) {
        double tw = s.width(t);
        return text(s, t, insideRight + VALUE_LABEL_GAP * s.getLineHeight(),
                y + 0.289 * s.getSize() + 0.2, tw, 0, role);
    }

    /**
     * Centred on x, with the baseline above y by 0.61 of the size plus 0.45, the descent and
     * ABOVE_SHIFT.
     */
    private Drawing.Text above(String t, TextStyle s, double x, double y, String role) {
        double tw = s.width(t);
        return text(s, t, x - tw / 2, y - 0.61 * s.getSize() - 0.45
                        - (s.getLineHeight() - s.getAscent()) - ABOVE_SHIFT,
                tw, 0, role);
    }

    /**
     * Centred on x, with the baseline below y by 0.61 of the size plus 0.45 plus the ascent.
     */
    private Drawing.Text below(String t, TextStyle s, double x, double y, String role) {
        double tw = s.width(t);
        return text(s, t, x - tw / 2, y + 0.61 * s.getSize() + 0.45 + s.getAscent(), tw, 0, role);
    }

    /**
     * Draws a tick on an axis line at q, at position p along it. "in" gives no outward part, "out"
     * no inward part, and any other mark both. With alongBottom, outward is down (larger y);
     * otherwise outward is left. Example: a "cross" tick of length 3.167 at q = 200 spans 196.833
     * to 203.167.
     */
    private static Line2D tick(boolean alongBottom, double p, double q, String mark,
                               double length) {
        double out = "in".equals(mark) ? 0 : length, in = "out".equals(mark) ? 0 : length;
        return alongBottom
                ? new Line2D.Double(p, q - in, p, q + out)
                : new Line2D.Double(q - out, p, q + in, p);
    }

    /**
     * The inner-plot geometry of an axis chart, plus everything placed on its axes: scales, label
     * values and texts, category centres and ticks, crossing data and label sides.
     */
    private static final class Frame {
        double left, top, right, bottom;
        AxisScale scale, xScale;
        boolean across; // bars run along x
        /**
         * values and xValues hold the scale's label values; valueTexts and xTexts hold the
         * formatted strings and are filled only when the axis is labelled.
         */
        List<Double> values = new ArrayList<>(), xValues = new ArrayList<>();
        List<String> valueTexts = new ArrayList<>(), xTexts = new ArrayList<>();
        List<Drawing.Text> categoryLabels = new ArrayList<>();
        /**
         * Centre coordinate of each category: x for columns, y for bars.
         */
        double[] categories = new double[0];
        /**
         * Length of one category slot along the category direction.
         */
        double catW;
        List<Double> ticks = new ArrayList<>();
        double[] dates; // start, end and step serials of a date axis
        boolean valReversed, catReversed;
        double crossValue;  // in value units, inside the range
        double crossPos = Double.NaN; // explicit cross in category coordinates
        int valSide = LEVEL;
        int catSide = LEVEL;

        /**
         * Maps a value to a coordinate. It takes the scale's fraction, flips it when reversed, and
         * runs left to right for bars and bottom to top otherwise. Example: a fraction of 0.25
         * with top 50 and bottom 250 gives 200.
         */
        double v(double value) {
            double fr = scale.fraction(value);
            if (valReversed) fr = 1.0 - fr;
            return across
                    ? left + fr * (right - left)
                    : bottom - fr * (bottom - top);
        }

        /**
         * Scatter x coordinate; x() applies no reversal.
         */
        double x(double value) {
            return left + xScale.fraction(value) * (right - left);
        }
    }

    /**
     * The scale's label values are added in every case, but texts only when the axis is labelled,
     * formatted with code.
     */
    private void valueLabels(Frame f, AxisScale scale, boolean labelled, String code,
                             List<Double> values, List<String> texts) {
        values.addAll(scale.values());
        if (labelled) for (double v : values) texts.add(format(v, code));
    }

    private double widest(List<String> texts, TextStyle s) {
        double m = 0;
        for (String t : texts) m = Math.max(m, s.width(t));
        return m;
    }

    /**
     * Frame for vertical columns, lines and areas. It works out the top, a first guess at the
     * label side and the value scale, then the final label sides and the left and right edges from
     * the value labels. After that come the category slots, the label mode that fits, the band
     * height, and finally the label positions.
     */
    private Frame columnFrame(ChartAxis valAx, ChartAxis catAx,
                              boolean valLabels, boolean catLabels,
                              TextStyle vs, TextStyle cst,
                              double dmin, double dmax, Double setMin, Double setMax,
                              String valCode, List<ChartSeries> series, int nCat,
                              double plotLeft, double plotTop, double plotRight, double plotBottom) {
        Frame f = new Frame();

        // MANUAL_INSET is added on the left or at the bottom only under a manual plot or when an
        // axis title sits on that side.
        double inset = manualPlot || titleInsetLeft ? MANUAL_INSET : 0.0;
        double insetB = manualPlot || titleInsetBottom ? MANUAL_INSET : 0.0;
        // Top room for the highest value label: half a line, less VALUE_LABEL_TOP unless the plot
        // is manual. Example: a line height of 13 gives max(0, 6.5 - 6) = 0.5.
        f.top = plotTop + (valLabels ? (manualPlot ? vs.getLineHeight() / 2
                : Math.max(0, vs.getLineHeight() / 2 - VALUE_LABEL_TOP)) : 0);
        f.valReversed = reversed(valAx);
        boolean catRev = reversed(catAx);
        f.catReversed = catRev;
        // a first guess at the category label side, before the scale is known
        boolean guessLow = catAx != null && catAx.getCrossesAt() != null
                ? setMin != null && catAx.getCrossesAt() <= setMin
                : catAx != null && "max".equals(catAx.getCrosses())
                ? false : dmin >= 0 || (setMin != null && setMin >= 0);
        // guessLow (above) expects low-side category labels when an explicit cross sits at or
        // below the set minimum or, without one, when the data or the set minimum is non-negative.
        // A "max" cross rules it out and sets guessHigh instead.
        boolean guessHigh = catAx != null && catAx.getCrossesAt() == null
                && "max".equals(catAx.getCrosses());
        // A provisional side, used only to size the first scale.
        f.catSide = labelSide(catAx, guessLow, guessHigh, f.valReversed);
        // A one-line band plus the bottom inset, reserved before the real label mode is known.
        double band1 = catLabels && f.catSide != MID
                ? band(cst, WRAPPED) + (f.catSide == LOW ? insetB : 0) : 0;
        // With labels on top, the scale may use the full height from the plot top.
        double scaleTop = f.catSide == HIGH && catLabels ? plotTop : f.top;
        // The scale is fitted to the height left after the guessed band, spaced by the value
        // text's line height, with percent bounds for percent-stacked groups.
        f.scale = AxisScale.of(dmin, dmax, setMin, setMax,
                valAx == null ? null : valAx.getMajorUnit(),
                valAx == null ? null : valAx.getLogBase(),
                plotBottom - band1 - scaleTop, vs.getLineHeight(),
                percentAxis ? AxisScale.Bounds.PERCENT : AxisScale.Bounds.VALUE);
        f.crossValue = crossValue(catAx, f.scale);
        // explicitMax means the category axis crosses at or beyond the scale maximum, either by
        // value or by "max".
        boolean explicitMax = catAx != null
                && (catAx.getCrossesAt() != null
                ? catAx.getCrossesAt() >= f.scale.getMax() : "max".equals(catAx.getCrosses()));
        // The real side comes from the fitted scale: low when the cross is at the minimum, high on
        // an explicit maximum cross, and otherwise labels hang at the crossing (MID).
        f.catSide = labelSide(catAx, f.crossValue <= f.scale.getMin(),
                explicitMax && !(f.crossValue <= f.scale.getMin()), f.valReversed);
        valueLabels(f, f.scale, valLabels, valCode, f.values, f.valueTexts);

        double[] crossAt = {1};
        // vc is -1 when the value axis sits at the first category, 1 past the last, and 0 at
        // crossAt[0].
        int vc = valueCrossing(valAx, nCat, crossAt);
        f.valSide = labelSide(valAx, vc < 0, vc > 0, catRev);
        // Width of the label column: the widest value text plus the gap.
        double labelsW = widest(f.valueTexts, vs) + VALUE_LABEL_GAP * vs.getLineHeight();
        // Example: labels 20 wide at a line height of 13 give 29.8; with plotLeft 10 and no inset,
        // left = 10 - 4.47 + 29.8 = 35.33.
        f.left = valLabels && f.valSide == LOW ? plotLeft - VALUE_LABEL_OVERHANG + inset + labelsW : plotLeft;
        f.right = valLabels && f.valSide == HIGH ? plotRight + VALUE_LABEL_OVERHANG - labelsW : plotRight;

        boolean bottomAxis = f.catSide == LOW;
        // With midCat, categories sit on slot boundaries rather than slot centres.
        boolean midCat = valAx != null && "midCat".equals(valAx.getCrossBetween());
        Categories c = categories(series, catAx, nCat);
        // So five categories use 4 slots with midCat and 5 without; a single category still gets 1
        // slot.
        double slots = midCat ? Math.max(1, c.span) : c.span + 1;
        List<String> catTexts = catLabels ? c.labels : new ArrayList<>();
        // with midCat the end labels centre on the plot's edges, so each keeps
        // half its width inside the plot area
        if (midCat && !catTexts.isEmpty()) {
            f.left = Math.max(f.left, plotLeft - inset + cst.width(catTexts.get(0)) / 2);
            f.right = Math.min(f.right, plotRight - cst.width(catTexts.get(catTexts.size() - 1)) / 2);
        }
        // Example: an inner width of 300 over 5 slots gives 60 per slot.
        double catW = (f.right - f.left) / slots;
        // catMax is the widest label and wordMax the widest single word; they decide between level
        // and wrapped labels.
        double catMax = 0, wordMax = 0;
        for (String t : catTexts) {
            catMax = Math.max(catMax, cst.width(t));
            for (String word : words(t)) wordMax = Math.max(wordMax, cst.width(word));
        }
        int nLabels = catTexts.size();
        int mode = LEVEL;
        int every = 1;

        // Room per shown label: the slot width times the date step.
        double labelRoom = catW * c.step;
        boolean dates = c.dates;
        if (catLabels && dates && !midCat && nLabels > 0) {
            // an automatic date axis tries ever larger steps until its labels fit
            int[] units = c.autoMajor ? majorUnits(c.unit) : new int[]{c.step};
            // Each candidate major unit regenerates the labels. The first unit whose labels fit in
            // any mode ends the search, and the last candidate is forced to turn 90 degrees.
            for (int u = 0; u < units.length; u++) {
                if (c.autoMajor) dateLabels(c, units[u]);
                catTexts = c.labels;
                nLabels = catTexts.size();
                catMax = 0;
                wordMax = 0;
                for (String t : catTexts) {
                    catMax = Math.max(catMax, cst.width(t));
                    for (String word : words(t)) wordMax = Math.max(wordMax, cst.width(word));
                }
                // Room is now the inner width divided among the labels.
                labelRoom = (f.right - f.left) / nLabels;
                boolean spaced = false;
                for (String t : catTexts) spaced |= t.indexOf(' ') >= 0;
                // Fit order: level if the widest label fits; wrapped if every word fits and the
                // labels contain spaces or fit within DATE_WRAP of the room; then 45 degrees; then
                // 90.
                if (catMax <= labelRoom) {
                    mode = LEVEL;
                    break;
                }
                if (wordMax <= labelRoom && (spaced || catMax <= DATE_WRAP * labelRoom)) {
                    mode = WRAPPED;
                    break;
                }
                // Spaced labels turn 45 degrees when the room holds a line height divided by
                // sin45; unspaced dates need sin45 of the room to hold DATE_ROOM line heights.
                if (spaced ? labelRoom >= cst.getLineHeight() / SIN45 : labelRoom * SIN45 >= DATE_ROOM * cst.getLineHeight()) {
                    mode = TURNED_45;
                    break;
                }
                if (labelRoom >= DATE_ROOM * cst.getLineHeight() || u == units.length - 1) {
                    mode = TURNED_90;
                    break;
                }
            }
        } else if (catLabels && nLabels > 0) {
            // Non-date labels try showing every label, then every second one, and so on. Example:
            // room 20, widest label 50, widest word 30, line height 13. At every = 1 neither level
            // nor wrapped fits, but 20 ≥ 13 / sin45 = 18.38, so the labels turn 45 degrees.
            for (every = 1; every <= nLabels; every++) {
                double room = every * labelRoom;
                if (catMax <= room) {
                    mode = LEVEL;
                    break;
                }
                if (wordMax <= room) {
                    mode = WRAPPED;
                    break;
                }
                // The 45-degree turn is skipped for date categories that reach this branch, which
                // happens only on a midCat date axis.
                if (!dates && room >= cst.getLineHeight() / SIN45) {
                    mode = TURNED_45;
                    break;
                }
                if (room >= cst.getLineHeight()) {
                    mode = TURNED_90;
                    break;
                }
            }
            // When no mode fits, only the first label stays shown and the mode stays LEVEL.
            if (every > nLabels) every = nLabels;
        }
        List<List<String>> catLines = new ArrayList<>();
        int lines = 1;
        double shownMax = 0;
        for (int i = 0; i < nLabels; i++) {
            String t = catTexts.get(i);
            // Skipped labels get no lines, and wrapped mode breaks only labels wider than their
            // room.
            List<String> l = i % every != 0 ? Collections.emptyList()
                    : (mode == WRAPPED && cst.width(t) > labelRoom * every)
                    ? wrap(t, cst, labelRoom * every)
                    : Collections.singletonList(t);
            catLines.add(l);
            lines = Math.max(lines, l.size());
            // shownMax measures only the labels that are shown; it sizes the turned bands.
            if (!l.isEmpty()) shownMax = Math.max(shownMax, cst.width(t));
        }

        // No band is reserved when labels are off or hang at the crossing.
        double band = catLabels && f.catSide != MID ? bandOf(mode, cst, lines, shownMax)
                + (bottomAxis ? insetB : 0) : 0;
        // a label band may take at most about half the plot height: wrapped labels
        // fall back to one line, turned ones are cut short with an ellipsis
        double cap = CATEGORY_CAP * (plotBottom - plotTop) + band(cst, LEVEL) - (f.top - plotTop);
        // The cap is half the plot height plus a zero-line band, less what the top already took.
        // With a 300-high plot, 10-point labels and no top room, it is 150 + 1.84 = 151.84.
        if (band > cap) {
            if (mode == WRAPPED) {
                mode = LEVEL;
                for (int i = 0; i < catLines.size(); i++) if (!catLines.get(i).isEmpty())
                    catLines.set(i, Collections.singletonList(catTexts.get(i)));
                lines = 1;
                // band(cst, WRAPPED) is the one-line band, since WRAPPED is 1.
                band = band(cst, WRAPPED);
            } else if (mode == TURNED_45 || mode == TURNED_90) {
                // break each label at the widest prefix that fits with its overhang
                double room = mode == TURNED_45
                        ? (band(cst, WRAPPED) - (0.634 * cst.getSize() - 4.5)) / SIN45
                        - cst.getLineHeight()
                        : band(cst, WRAPPED) - (0.634 * cst.getSize() - 4.5);
                // Turned labels are cut. The room is the one-line band less its fixed part, turned
                // back to a length along the label; at 45 degrees one line height is taken off as
                // well.
                shownMax = 0;
                for (int i = 0; i < catLines.size(); i++) {
                    if (catLines.get(i).isEmpty()) continue;
                    String t = catTexts.get(i);
                    // The shortest kept prefix is one character, and a cut label ends with an
                    // ellipsis.
                    int k = t.length();
                    while (k > 1 && cst.width(t.substring(0, k)) > room) k--;
                    shownMax = Math.max(shownMax, cst.width(t.substring(0, k)));
                    if (k < t.length()) t = t.substring(0, k) + "\u2026";
                    catLines.set(i, Collections.singletonList(t));
                }
                // The band is recomputed for the cut labels, then clamped to the cap if it is
                // still too tall.
                band = bandOf(mode, cst, 1, shownMax);
            }
            if (band > cap) band = cap;
        }
        // a 45-degree first label may push the plot's left edge in
        if (mode == TURNED_45 && nLabels > 0 && !catLines.get(0).isEmpty()) {
            double right = f.right;
            // Example: a 60-wide first label on a frame with right edge 300 and 5 slots gives
            // 10.93 + 42.43 - 30 = 23.36, which becomes the left edge if it is larger.
            double pushed = TURNED_PUSH
                    + SIN45 * cst.width(catLines.get(0).get(0)) - right / (2 * slots);
            if (pushed > f.left) f.left = pushed;
            // The right edge comes in by sin45 of a line height less half a slot, when that is
            // positive; catW is then recomputed.
            double pulled = SIN45 * cst.getLineHeight() - right / (2 * slots);
            if (pulled > 0) f.right = right - pulled;
            catW = (f.right - f.left) / slots;
        }
        // Labels on top push the top down by the band; the bottom stays at the plot bottom but
        // never above the top.
        if (f.catSide == HIGH) {
            f.top = plotTop + band;
            f.bottom = Math.max(f.top, plotBottom);
        } else {
            f.bottom = Math.max(f.top, plotBottom - band);
        }
        f.catW = catW;
        // The date end is the start plus span units; it is published as serials together with the
        // step.
        if (dates) {
            LocalDate end = "months".equals(c.unit) ? c.start.plusMonths(c.span)
                    : "years".equals(c.unit) ? c.start.plusYears(c.span) : c.start.plusDays(c.span);
            f.dates = new double[]{serial(c.start), serial(end), c.step};
        }
        // Reversed categories run from right to left.
        double x0 = catRev ? f.right : f.left, dx = catRev ? -catW : catW;
        f.categories = new double[nCat];
        // Category centres sit in the middle of their slot, or on the slot boundary with midCat.
        for (int i = 0; i < nCat; i++) f.categories[i] = x0 + (c.slot[i] + (midCat ? 0.0 : 0.5)) * dx;
        // Ticks mark slot boundaries every step, giving span + 1 ticks with midCat and span + 2
        // otherwise when the step is 1.
        if (midCat) for (int k = 0; k <= c.span; k += Math.max(1, c.step))
            f.ticks.add(x0 + k * dx);
        else for (int k = 0; k <= c.span + 1; k += Math.max(1, c.step))
            f.ticks.add(x0 + k * dx);
        // an explicit category cross counts from 1
        f.crossPos = vc == 0 ? x0 + (crossAt[0] - 1) * dx
                : vc < 0 != catRev ? f.left : f.right;
        // Reference line for the labels: the inner bottom, the inner top, or the value-axis
        // crossing line for MID labels.
        double crossV = f.catSide == LOW ? f.bottom
                : f.catSide == HIGH ? f.top : f.v(f.crossValue);
        for (int i = 0; i < catLines.size(); i++) {
            double cx = x0 + (c.labelSlot[i] + (midCat ? 0.0 : 0.5)) * dx;
            List<String> l = catLines.get(i);
            // labels above the plot stack upwards from the axis
            double top = f.catSide == HIGH
                    ? crossV - (0.61 * cst.getSize() + 0.45) - l.size() * cst.getLineHeight()
                    - ABOVE_SHIFT
                    : crossV + 0.61 * cst.getSize() + 0.45;
            for (int j = 0; j < l.size(); j++) {
                String t = l.get(j);
                double tw = cst.width(t);
                if (mode == TURNED_90) {
                    // At 90 degrees, x shifts by half the difference between ascent and descent so
                    // the glyphs centre on the category; the text starts tw below top and reads
                    // upward.
                    double bx = cx + (cst.getAscent() - (cst.getLineHeight() - cst.getAscent())) / 2;
                    f.categoryLabels.add(text(cst, t, bx, top + tw, tw, -90, "category." + i));
                } else if (mode == TURNED_45) {
                    // anchored so the label's end sits at the category
                    double ex = cx + (cst.getAscent() - (cst.getLineHeight() - cst.getAscent())) / 2 * SIN45;
                    // ex and ey sit just past the category, and the start is moved back by tw
                    // along the 45-degree direction so the label ends there.
                    double ey = top + cst.getAscent() * SIN45;
                    f.categoryLabels.add(text(cst, t, ex - tw * SIN45, ey + tw * SIN45, tw, -45, "category." + i));
                } else f.categoryLabels.add(text(cst, t, cx - tw / 2,
                        top + cst.getAscent() + j * cst.getLineHeight(), tw, 0, "category." + i));
            }
        }
        return f;
    }

    /**
     * Frame for horizontal bars. Category labels take the left side, value labels the top or
     * bottom, and the value scale runs across.
     */
    private Frame barFrame(ChartGroup group, ChartAxis valAx, ChartAxis catAx,
                           boolean valLabels, boolean catLabels,
                           TextStyle vs, TextStyle cst,
                           double dmin, double dmax, Double setMin, Double setMax,
                           String valCode, List<ChartSeries> series, int nCat,
                           double plotLeft, double plotTop, double plotRight, double plotBottom) {
        Frame f = new Frame();
        f.across = true;
        f.catReversed = reversed(catAx);
        f.valReversed = reversed(valAx);
        Categories c = categories(series, catAx, nCat);
        List<String> catTexts = catLabels ? c.labels : new ArrayList<>();
        // Space between the category labels and the plot, net of the overhang allowance.
        double overhead = VALUE_LABEL_GAP * cst.getLineHeight() - VALUE_LABEL_OVERHANG;
        double inset = manualPlot || titleInsetLeft ? MANUAL_INSET : 0;
        double insetB = manualPlot || titleInsetBottom ? MANUAL_INSET : 0;
        // The left edge first clears the widest category label.
        f.left = catLabels ? plotLeft + widest(catTexts, cst) + overhead + inset : plotLeft;
        double[] crossAt = {1};
        int vc = valueCrossing(valAx, nCat, crossAt);
        // Value-label side: low when the value axis crosses before the first category, high past
        // the last, MID at a category, unless the tick label position names a side. A reversed
        // category axis swaps low and high.
        f.valSide = labelSide(valAx, vc < 0, vc > 0, f.catReversed);
        // Value labels take one band at the top or at the bottom.
        f.top = plotTop + (valLabels && f.valSide == HIGH ? band(vs, WRAPPED) : 0.0);
        f.bottom = plotBottom - (valLabels && f.valSide == LOW ? band(vs, WRAPPED) + insetB : 0.0);
        AxisScale.Bounds kind = percentAxis ? AxisScale.Bounds.PERCENT : AxisScale.Bounds.VALUE;
        // A provisional across scale, measured between the current left edge and the plot right.
        f.scale = acrossScale(dmin, dmax, setMin, setMax, valAx, valLabels, valCode,
                vs, plotLeft, f.left, plotRight, kind);
        List<List<String>> catLines = new ArrayList<>();
        for (String t : catTexts) catLines.add(Collections.singletonList(t));
        // Half of the maximum label's width may overhang on the right, so it is left out of the
        // room for category labels.
        double half = valLabels ? vs.width(format(f.scale.getMax(), valCode)) / 2 : 0.0;
        // Category labels may take up to 55% of the remaining width: with a width of 400 and a
        // half of 10, that is 0.55 × 390 less the overhead.
        double room = BAR_CATEGORY_SHARE * (plotRight - half - plotLeft) - overhead;
        // Labels that are too wide are broken to the room, and the left edge and the scale are
        // redone for the widest broken line.
        if (catLabels && widest(catTexts, cst) > room) {
            double w = 0;
            for (int i = 0; i < catTexts.size(); i++) {
                List<String> l = wrapBroken(catTexts.get(i), cst, room);
                catLines.set(i, l);
                w = Math.max(w, widest(l, cst));
            }
            f.left = plotLeft + w + overhead + inset;
            f.scale = acrossScale(dmin, dmax, setMin, setMax, valAx, valLabels, valCode,
                    vs, plotLeft, f.left, plotRight, kind);
        }
        valueLabels(f, f.scale, valLabels, valCode, f.values, f.valueTexts);
        // The right edge keeps half of the top label inside the plot.
        f.right = plotRight - (valLabels ? vs.width(format(f.scale.getMax(), valCode)) / 2.0 : 0.0);
        f.crossValue = crossValue(catAx, f.scale);
        boolean explicitMax = catAx != null
                && (catAx.getCrossesAt() != null
                ? catAx.getCrossesAt() >= f.scale.getMax() : "max".equals(catAx.getCrosses()));
        f.catSide = labelSide(catAx, f.crossValue <= f.scale.getMin(),
                explicitMax && !(f.crossValue <= f.scale.getMin()), f.valReversed);
        // category labels hang from the axis where it crosses the values
        if (f.catSide == MID) f.left = plotLeft + (valLabels ? vs.width(format(f.scale.getMin(), valCode)) / 2.0 : 0.0);
        // Each category takes one slot, so n categories give n slots of equal height.
        double slots = c.span + 1;
        f.catW = (f.bottom - f.top) / slots;
        // Unreversed categories start at the bottom and go up (dy is negative); reversed ones
        // start at the top.
        double y0 = f.catReversed ? f.top : f.bottom, dy = f.catReversed ? f.catW : -f.catW;
        f.categories = new double[nCat];
        for (int i = 0; i < nCat; i++) f.categories[i] = y0 + (c.slot[i] + 0.5) * dy;
        for (int k = 0; k <= c.span + 1; k++) f.ticks.add(y0 + k * dy);
        // An explicit category cross counts from 1. Otherwise the cross is at the bottom or top by
        // side, swapped when the categories are reversed.
        f.crossPos = vc == 0 ? y0 + (crossAt[0] - 1) * dy
                : vc < 0 != f.catReversed ? f.bottom : f.top;
        for (int i = 0; i < catLines.size(); i++) {
            List<String> l = catLines.get(i);
            // A label of n lines shifts up by (n - 1)/2 line heights so the block centres on its
            // slot; for 3 lines that is one line height.
            double y = y0 + (c.labelSlot[i] + 0.5) * dy + (1 - l.size()) * cst.getLineHeight() / 2;
            // MID labels sit left of the value-axis crossing line, and all others left of the
            // inner plot.
            double at = f.catSide == MID ? f.v(f.crossValue) : f.left;
            for (int j = 0; j < l.size(); j++)
                f.categoryLabels.add(left(l.get(j), cst, y + j * cst.getLineHeight(), at, "category." + i));
        }
        return f;
    }

    /**
     * Frame for scatter charts: numeric values up the side and numeric x along the bottom, each
     * with its own scale, and no categories.
     */
    private Frame scatterFrame(ChartAxis valAx, ChartAxis xAx,
                               boolean valLabels, boolean xLabels,
                               TextStyle vs, TextStyle xs,
                               double dmin, double dmax, Double setMin, Double setMax,
                               double xmin, double xmax, String valCode,
                               List<ChartSeries> series,
                               double plotLeft, double plotTop, double plotRight, double plotBottom) {
        Frame f = new Frame();
        double inset = manualPlot || titleInsetLeft ? MANUAL_INSET : 0.0;
        double insetB = manualPlot || titleInsetBottom ? MANUAL_INSET : 0.0;
        f.top = plotTop + (valLabels ? (manualPlot ? vs.getLineHeight() / 2
                : Math.max(0, vs.getLineHeight() / 2 - VALUE_LABEL_TOP)) : 0.0);
        // The x labels take a one-line band plus the bottom inset.
        f.bottom = plotBottom - (xLabels ? band(xs, WRAPPED) + insetB : 0.0);
        // The y scale takes the full inner height between top and bottom.
        f.scale = AxisScale.of(dmin, dmax, setMin, setMax,
                valAx == null ? null : valAx.getMajorUnit(),
                valAx == null ? null : valAx.getLogBase(),
                f.bottom - f.top, vs.getLineHeight());
        valueLabels(f, f.scale, valLabels, valCode, f.values, f.valueTexts);
        f.left = valLabels ? plotLeft - VALUE_LABEL_OVERHANG + inset + widest(f.valueTexts, vs)
                + VALUE_LABEL_GAP * vs.getLineHeight() : plotLeft;
        // The x format is the axis's unlinked code, else the first series' x-value format, else
        // the axis code or General.
        String xCode = xAx == null ? "General" : numberFormat(xAx,
                series.isEmpty() ? null : series.get(0).getXValues());
        // The x scale is measured from the left edge already pushed in by the y labels.
        f.xScale = acrossScale(xmin, xmax, xAx == null ? null : xAx.getMin(),
                xAx == null ? null : xAx.getMax(), xAx, xLabels, xCode,
                xs, plotLeft, f.left, plotRight, AxisScale.Bounds.X);
        valueLabels(f, f.xScale, xLabels, xCode, f.xValues, f.xTexts);
        // The left edge keeps half of the first x label inside the plot.
        if (xLabels && !f.xTexts.isEmpty())
            f.left = Math.max(f.left, plotLeft + xs.width(f.xTexts.get(0)) / 2.0);
        // The right edge keeps half of the maximum x label inside the plot.
        f.right = plotRight - (xLabels ? xs.width(format(f.xScale.getMax(), xCode)) / 2.0 : 0.0);
        return f;
    }

    /**
     * The scale accepts a candidate only when (plotRight - plotLeft) / k is at least ACROSS times
     * the text size; a 400-wide plot with 10-point text allows k up to 10.
     */
    private AxisScale acrossScale(double dmin, double dmax, Double setMin, Double setMax,
                                  ChartAxis ax, boolean labels,
                                  String code, TextStyle s, double plotLeft, double left, double plotRight,
                                  AxisScale.Bounds kind) {
        // an automatic unit is doubled until the widest label fits its step
        AxisScale scale = AxisScale.of(dmin, dmax, setMin, setMax,
                ax == null ? null : ax.getMajorUnit(),
                ax == null ? null : ax.getLogBase(),
                (lo, hi, u, k) -> (plotRight - plotLeft) / k >= ACROSS * s.getSize(), kind);
        // The doubling runs only for labelled, linear axes without a set major unit.
        if (labels && !scale.isLog() && (ax == null || ax.getMajorUnit() == null)) {
            // Usable width for the labels: from left to the plot's right edge, less half of the
            // maximum label.
            double inside = plotRight - s.width(format(scale.getMax(), code)) / 2.0 - left;
            for (int guard = 0; guard < 8; guard++) {
                List<Double> v = scale.values();
                double widest = 0;
                for (double x : v) widest = Math.max(widest, s.width(format(x, code)));
                // The search stops when two or fewer values remain, or when the width per unit
                // step reaches the widest label, after at most 8 tries. Example: 300 wide over 0
                // to 100 with unit 10 gives 30 per step, so a 35-wide label calls doubled().
                if (v.size() <= 2 || inside * scale.getUnit() / (scale.getMax() - scale.getMin())
                        >= widest) return scale;
                scale = scale.doubled();
            }
            return scale;
        }
        return scale;
    }

    /**
     * "maxMin" orientation means the axis runs from its maximum to its minimum.
     */
    private static boolean reversed(ChartAxis a) {
        return a != null && "maxMin".equals(a.getOrientation());
    }

    /**
     * Example: crossesAt 150 on a 0 to 100 scale gives 100. With no setting, 0 is clamped into the
     * scale, so a 20 to 80 scale crosses at 20.
     */
    private static double crossValue(ChartAxis a, AxisScale scale) {
        if (a != null && a.getCrossesAt() != null)
            return Math.max(scale.getMin(), Math.min(scale.getMax(), a.getCrossesAt()));
        String c = a == null ? null : a.getCrosses();
        if ("max".equals(c)) return scale.getMax();
        if ("min".equals(c) || scale.isLog()) return scale.getMin(); // a logarithmic scale has no zero
        return Math.max(scale.getMin(), Math.min(scale.getMax(), 0.0));
    }

    private static int labelSide(ChartAxis a, boolean atLow, boolean atHigh, boolean otherReversed) {
        // an explicit low/high position, or else the side of the crossing;
        // a reversed other axis swaps the sides
        String tlp = a == null ? null : a.getTickLabelPosition();
        int side;
        // Example: tickLblPos "low" with a reversed other axis gives HIGH. With any other position
        // and a cross at neither end, the labels are MID.
        if ("low".equals(tlp)) side = LOW;
        else if ("high".equals(tlp)) side = HIGH;
        else return atLow ? (otherReversed ? HIGH : LOW) : atHigh ? (otherReversed ? LOW : HIGH) : MID;
        return otherReversed ? 1 - side : side;
    }

    private static int valueCrossing(ChartAxis valAx, int nCat, double[] at) {
        // -1: at the first category, 1: past the last, 0: at the category in at[0]
        if (valAx != null && valAx.getCrossesAt() != null) {
            // Example with 5 categories: crossesAt 3 gives 0 with at[0] = 3, anything at 1 or
            // below gives -1, and 6 gives 1.
            double n = valAx.getCrossesAt();
            if (n <= 1) return -1;
            if (n > nCat) return 1;
            at[0] = n;
            return 0;
        }
        // Without crossesAt, only "max" puts the value axis after the last category.
        return valAx != null && "max".equals(valAx.getCrosses()) ? 1 : -1;
    }

    /**
     * Category slots and labels for one axis. Date axes also fill unit, start, code and a step in
     * base units.
     */
    private static final class Categories {
        double[] slot;           // per category, in slot units
        /**
         * Number of slots from the first to the last category; the last category sits at slot
         * span.
         */
        int span;
        List<String> labels = new ArrayList<>();
        double[] labelSlot;      // parallel to labels
        /**
         * Labels appear every step slots.
         */
        int step = 1;
        boolean dates;
        String unit;             // the base unit the serials step in
        LocalDate start;
        String code;
        boolean autoMajor;
    }

    /**
     * Candidate label steps for each base unit, tried smallest first by columnFrame.
     */
    private static int[] majorUnits(String unit) {
        if ("months".equals(unit)) return new int[]{1, 2, 3, 6, 12};
        if ("years".equals(unit)) return new int[]{1, 2, 5, 10, 20, 50, 100};
        return new int[]{1, 2, 7, 14};
    }

    /**
     * Rebuilds the labels for one step. Example: a span of 10 months with step 3 gives labels at
     * slots 0, 3, 6 and 9.
     */
    private void dateLabels(Categories c, int step) {
        c.step = step;
        c.labels.clear();
        List<Double> at = new ArrayList<>();
        for (int k = 0; k <= c.span; k += c.step) {
            at.add((double) k);
            LocalDate dt = "months".equals(c.unit) ? c.start.plusMonths(k)
                    : "years".equals(c.unit) ? c.start.plusYears(k) : c.start.plusDays(k);
            c.labels.add(format(serial(dt), c.code));
        }
        c.labelSlot = new double[at.size()];
        for (int i = 0; i < at.size(); i++) c.labelSlot[i] = at.get(i);
    }

    /**
     * Text categories get one slot each by index. A date axis with numeric categories is laid out
     * in calendar units instead.
     */
    private Categories categories(List<ChartSeries> series, ChartAxis ax, int nCat) {
        Categories c = new Categories();
        c.slot = new double[nCat];
        ChartData cats = series.isEmpty() ? null : series.get(0).getCategories();
        String unit = ax != null && ax.getKind() == ChartAxis.Kind.DATE
                && cats != null && cats.isNumeric() ? baseUnit(ax, cats, nCat) : null;
        if (unit == null) {
            for (int i = 0; i < nCat; i++) c.slot[i] = i;
            c.span = Math.max(0, nCat - 1);
            c.labelSlot = new double[nCat];
            for (int i = 0; i < nCat; i++) {
                c.labelSlot[i] = i;
                c.labels.add(categoryText(cats, i, ax));
            }
            return c;
        }
        c.dates = true;
        // first and last are measured in base units, not serials.
        double first = Double.POSITIVE_INFINITY, last = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < nCat; i++) {
            Double v = cats.getNumber(i);
            if (v != null) {
                first = Math.min(first, units(v, unit));
                last = Math.max(last, units(v, unit));
            }
        }
        // With no dated point, the range is put at 0.
        if (first == Double.POSITIVE_INFINITY) last = first = 0;
        for (int i = 0; i < nCat; i++) {
            Double v = cats.getNumber(i);
            // A missing date keeps its index as its slot.
            c.slot[i] = v == null ? i : units(v, unit) - first;
        }
        c.span = (int) Math.round(last - first);
        // The major time unit defaults to the base unit, and the major unit to 1.
        String major = ax.getMajorTimeUnit() != null ? ax.getMajorTimeUnit() : unit;
        double step = ax.getMajorUnit() != null ? ax.getMajorUnit() : 1;
        c.unit = unit;
        // Label code: the unlinked axis code, else the first category's format code.
        c.code = ax.getNumberFormat() != null
                && !Boolean.TRUE.equals(ax.getNumberFormatSourceLinked())
                ? ax.getNumberFormat() : cats.getFormatCode(0);
        // start is the date of the earliest point, or serial 0 when there is none.
        c.start = null;
        for (int i = 0; i < nCat; i++) {
            Double v = cats.getNumber(i);
            if (v != null && units(v, unit) == first) {
                c.start = date(v);
                break;
            }
        }
        if (c.start == null) c.start = date(0);
        // autoMajor lets columnFrame try larger steps until the labels fit.
        c.autoMajor = ax.getMajorUnit() == null;
        // The step is given in base units: 1 year over a months base gives round(365.25 / 30.4375)
        // = 12.
        dateLabels(c, (int) Math.max(1, Math.round(step * ratio(major, unit))));
        return c;
    }

    private static String baseUnit(ChartAxis ax, ChartData cats, int n) {
        // without a set base unit the unit derives from the point dates:
        // differing days step days, else differing months step months, else years
        if (ax.getBaseTimeUnit() != null) return ax.getBaseTimeUnit();
        // Each date is compared with the first dated point's day and month; for example, points on
        // the 15th of different months step in months.
        boolean sameDay = true, sameMonth = true;
        LocalDate first = null;
        for (int i = 0; i < n; i++) {
            Double v = cats.getNumber(i);
            if (v != null) {
                LocalDate dt = date(v);
                if (first == null) first = dt;
                if (dt.getDayOfMonth() != first.getDayOfMonth()) sameDay = false;
                if (dt.getMonthValue() != first.getMonthValue()) sameMonth = false;
            }
        }
        return !sameDay ? "days" : !sameMonth ? "months" : "years";
    }

    /**
     * Length of a major unit over a base unit, in days; categories() rounds the product with the
     * step.
     */
    private static double ratio(String major, String base) {
        double[] days = {1, 365.25 / 12, 365.25}; // 1, 30.4375, 365.25
        return days[index(major)] / days[index(base)];
    }

    private static int index(String unit) {
        return "years".equals(unit) ? 2 : "months".equals(unit) ? 1 : 0;
    }

    /**
     * Serial day zero; date() and serial() convert whole days to and from it.
     */
    private static final LocalDate EPOCH = LocalDate.of(1899, 12, 30);

    /**
     * The time fraction is floored, so a serial of 2.75 is two days after EPOCH.
     */
    static LocalDate date(double serial) {
        return EPOCH.plusDays((long) Math.floor(serial));
    }

    static double serial(LocalDate d) {
        return ChronoUnit.DAYS.between(EPOCH, d);
    }

    /**
     * Month units are year × 12 + month - 1, so consecutive months differ by 1 even across a year
     * end. Year units are the year, and day units the floored serial.
     */
    private static double units(double serial, String unit) {
        LocalDate dt = date(serial);
        if ("months".equals(unit)) return dt.getYear() * 12 + dt.getMonthValue() - 1;
        if ("years".equals(unit)) return dt.getYear();
        return Math.floor(serial);
    }

    /**
     * Draws every bar of every series as a rectangle between its start and end values, and records
     * each one's box and anchor.
     */
    private void bars(ChartGroup group, List<ChartSeries> series, Frame f,
                      double[][] from, double[][] to, double crossV, boolean across,
                      Rectangle2D inside) {
        // Settings are percentages. gapWidth defaults to 150, and overlap to 100 for stacked
        // groups and 0 otherwise; both are divided by 100.
        double gapWidth = number(group.getSettings().get("gapWidth"), 150) / 100;
        double overlap = number(group.getSettings().get("overlap"),
                stacked(group) ? 100 : 0) / 100;
        int n = series.size();
        // Each category holds n bars less their overlaps, plus one gap. Example: catW 60, two
        // series, no overlap and a gap of 1.5 give 60 / 3.5 = 17.14.
        double barW = f.catW / (n - (n - 1) * overlap + gapWidth);
        for (int s = 0; s < n; s++) {
            ChartSeries sr = series.get(s);
            for (int i = 0; i < f.categories.length; i++) {
                if (Double.isNaN(to[s][i])) continue;
                double a = Double.isNaN(from[s][i]) ? crossV : f.v(from[s][i]);
                double b = f.v(to[s][i]);
                double lo = Math.min(a, b), hi = Math.max(a, b);
                // Offset from the centre. Continuing the example, series 0 gets -30 + 12.86 =
                // -17.14 and series 1 gets 0, so the pair straddles the centre.
                double offset = -f.catW / 2 + gapWidth * barW / 2
                        + s * barW * (1 - overlap);
                // Horizontal bars mirror the offset on y so the series follow the category
                // direction; reversed categories mirror columns the same way.
                Rectangle2D r = across
                        ? new Rectangle2D.Double(lo, f.catReversed
                        ? f.categories[i] + offset : f.categories[i] - offset - barW, hi - lo, barW)
                        : new Rectangle2D.Double(f.catReversed ? f.categories[i] - offset - barW
                        : f.categories[i] + offset, lo, barW, hi - lo);
                // Zero-length bars still get a box and an anchor, so their labels are placed.
                d.getBoxes().put("point." + s + "." + i, r);
                {
                    Anchor an = new Anchor(s, i);
                    an.bar = true;
                    an.across = across;
                    an.x = r.getX();
                    an.y = r.getY();
                    an.w = r.getWidth();
                    an.h = r.getHeight();
                    an.base = a;
                    an.end = b;
                    // The label value is the series' own value, not the stacked end, and 0 when
                    // missing.
                    an.value = labelValue(sr, i, false);
                    anchors.add(an);
                }
                if (hi - lo > 0) { // an empty bar has no form
                    Drawing.Area bar = area(r, pointSpPr(sr, i), pointFill(sr, i), "point." + s + "." + i, inside);
                    // invertIfNegative draws negative bars white with a black outline
                    if (Boolean.TRUE.equals(sr.getInvertIfNegative()) && labelValue(sr, i, false) < 0)
                        bar = new Drawing.Area(r, Color.WHITE, Color.BLACK, 0.75, "point." + s + "." + i, inside);
                    d.add(bar);
                }
            }
        }
    }

    /**
     * Draws each series as one closed polygon, along its tops from left to right and back along
     * its base. Stacked areas use the previous running total as their base.
     */
    private void areas(List<ChartSeries> series, Frame f,
                       double[][] from, double[][] to, double crossV, Rectangle2D inside) {
        for (int s = 0; s < series.size(); s++) {
            ChartSeries sr = series.get(s);
            Path2D.Double p = new Path2D.Double();
            int nCat = f.categories.length;
            boolean started = false;
            for (int i = 0; i < nCat; i++) { // a gap counts as zero
                double v = Double.isNaN(to[s][i]) ? 0 : to[s][i];
                double x = f.categories[i];
                double y = f.v(v);
                if (!started) p.moveTo(x, y);
                else p.lineTo(x, y);
                started = true;
                double base = Double.isNaN(from[s][i]) ? crossV : f.v(from[s][i]);
                // The point box is a zero-width strip from the base to the top.
                d.getBoxes().put("point." + s + "." + i, new Rectangle2D.Double(x,
                        Math.min(y, base), 0, Math.abs(base - y)));
                // Gaps are drawn as zero but get no anchor, so they carry no label.
                if (!Double.isNaN(to[s][i])) {
                    Anchor an = new Anchor(s, i);
                    an.area = true;
                    an.x = x;
                    an.y = y;
                    an.base = base;
                    an.end = y;
                    an.value = labelValue(sr, i, false);
                    anchors.add(an);
                }
            }
            for (int i = nCat - 1; i >= 0; i--)
                p.lineTo(f.categories[i], Double.isNaN(from[s][i]) ? crossV : f.v(from[s][i])); // a stacked outline drops to the series beneath
            p.closePath();
            CTShapeProperties sp = spPr(sr);
            // Nothing is drawn for an empty category list.
            if (nCat > 0)
                d.add(area(p, sp, seriesFill(sr), "series." + s, inside));
        }
    }

    /**
     * Draws line and scatter series as polylines or smooth curves broken at gaps, and collects the
     * markers so they are painted over every line.
     */
    private void lines(List<ChartSeries> series, Frame f, double[][] from,
                       double[][] to, double[][] xs, boolean scatter,
                       String blanks, Rectangle2D inside) {
        List<Drawing.Area> markers = new ArrayList<>(); // painted after the lines
        for (int s = 0; s < series.size(); s++) {
            ChartSeries sr = series.get(s);
            CTShapeProperties sp = spPr(sr);
            Color lc = lineColour(sp);
            double lw = lineWidth(sp);
            if (sp == null && !scatter) { // automatic line series
                lc = automatic(sr.getIdx(), seriesCount());
                lw = 2.25;
            }
            // A null marker means none is drawn.
            Marker m = marker(sr);
            boolean smooth = Boolean.TRUE.equals(sr.getSmooth());
            int nCat = to[s].length;
            // Varied colours are read from the first group and apply only to non-scatter lines.
            boolean vary = !scatter && model.getGroups().get(0).variesColors();
            // run holds the points since the last gap, each as x, y and index.
            List<double[]> run = new ArrayList<>();
            for (int i = 0; i < nCat; i++) {
                if (Double.isNaN(to[s][i])) {
                    if (!"span".equals(blanks)) { // a gap ends the run
                        if (vary) pieces(run, lc, lw, dashes(sp, lw), "series." + s);
                        else line(run, smooth, lc, lw, dashes(sp, lw), "series." + s);
                        run = new ArrayList<>();
                    }
                    continue; // span bridges the run
                }
                double x = scatter ? f.x(xs[s][i]) : f.categories[i];
                double y = f.v(to[s][i]);
                d.getBoxes().put("point." + s + "." + i, new Rectangle2D.Double(x, y, 0, 0));
                {
                    Anchor an = new Anchor(s, i);
                    an.x = x;
                    an.y = y;
                    // The label anchor radius is half the marker size, or half of markerSize()
                    // when no marker is drawn.
                    an.m = (m == null ? markerSize(sr) : m.size) / 2;
                    an.value = labelValue(sr, i, scatter);
                    anchors.add(an);
                }
                run.add(new double[]{x, y, i});
                // Markers are added only for plotted points.
                if (m != null) markers.addAll(marker(m, x, y, "point." + s + "." + i));
            }
            // under varied colours each segment is drawn on its own
            if (vary) pieces(run, lc, lw, dashes(sp, lw), "series." + s);
            else line(run, smooth, lc, lw, dashes(sp, lw), "series." + s);
        }
        for (Drawing.Area a : markers) d.add(a);
    }

    /**
     * Each pair of neighbours becomes its own straight line, so a run of 4 points gives 3 lines.
     */
    private void pieces(List<double[]> run, Color colour, double width, float[] dash,
                        String role) {
        for (int k = 1; k < run.size(); k++) {
            List<double[]> piece = new ArrayList<>();
            piece.add(run.get(k - 1));
            piece.add(run.get(k));
            line(piece, false, colour, width, dash, role);
        }
    }

    private void line(List<double[]> run, boolean smooth, Color colour, double width, float[] dash,
                      String role) {
        // Nothing is drawn without a colour or with fewer than two points.
        if (colour == null || run.size() < 2) return;
        Path2D.Double p = new Path2D.Double();
        p.moveTo(run.get(0)[0], run.get(0)[1]);
        for (int i = 1; i < run.size(); i++) {
            double[] b = run.get(i - 1), c = run.get(i);
            if (!smooth) {
                p.lineTo(c[0], c[1]);
                continue;
            }
            // Smooth segments use Catmull-Rom control points b + (c - a)/6 and c - (e - b)/6. At
            // either end the missing neighbour is the end point's partner reflected through it.
            double[] a = i >= 2 ? run.get(i - 2) : new double[]{2 * b[0] - c[0], 2 * b[1] - c[1]};
            double[] e = i + 1 < run.size() ? run.get(i + 1) : new double[]{2 * c[0] - b[0], 2 * c[1] - b[1]};
            p.curveTo(b[0] + (c[0] - a[0]) / 6, b[1] + (c[1] - a[1]) / 6,
                    c[0] - (e[0] - b[0]) / 6, c[1] - (e[1] - b[1]) / 6, c[0], c[1]);
        }
        Drawing.Area a = new Drawing.Area(p, null, colour, width, role, null, true);
        a.setDash(dash);
        d.add(a);
    }

    /**
     * Builds the marker shapes centred on (x, y) with side m.size, where r is half the side.
     */
    private static List<Drawing.Area> marker(Marker m, double x, double y, String role) {
        List<Drawing.Area> out = new ArrayList<>();
        double s = m.size, r = s / 2;
        switch (m.symbol) {
            case "square":
                out.add(new Drawing.Area(new Rectangle2D.Double(x - r, y - r, s, s), m.fill, m.line, m.lineWidth, role));
                break;
            case "diamond": {
                Path2D.Double p = new Path2D.Double();
                p.moveTo(x, y - r);
                p.lineTo(x + r, y);
                p.lineTo(x, y + r);
                p.lineTo(x - r, y);
                p.closePath();
                out.add(new Drawing.Area(p, m.fill, m.line, m.lineWidth, role));
                break;
            }
            case "triangle": {
                Path2D.Double p = new Path2D.Double();
                p.moveTo(x, y - r);
                p.lineTo(x + r, y + r);
                p.lineTo(x - r, y + r);
                p.closePath();
                out.add(new Drawing.Area(p, m.fill, m.line, m.lineWidth, role));
                break;
            }
            case "x":
            case "star":
            case "plus":
                // "x" draws the diagonals, "plus" the axis lines, "star" the
                // diagonals and the vertical
                out.add(new Drawing.Area(new Rectangle2D.Double(x - r, y - r, s, s), m.fill, m.line, m.lineWidth, role));
                List<Line2D> strokes = new ArrayList<>();
                if (!"plus".equals(m.symbol)) {
                    strokes.add(new Line2D.Double(x - r, y - r, x + r, y + r));
                    strokes.add(new Line2D.Double(x + r, y - r, x - r, y + r));
                }
                if (!"x".equals(m.symbol)) {
                    strokes.add(new Line2D.Double(x, y - r, x, y + r));
                }
                if ("plus".equals(m.symbol)) {
                    strokes.add(new Line2D.Double(x - r, y, x + r, y));
                }
                for (Line2D l : strokes)
                    out.add(new Drawing.Area(l, m.fill, m.line, m.lineWidth, role));
                break;
            case "dash":
                // "dash" is a flat bar of full width and a fifth of the size in height.
                out.add(new Drawing.Area(new Rectangle2D.Double(x - r, y - s / 10, s, s / 5), m.fill, m.line, m.lineWidth, role));
                break;
            case "dot":
                out.add(new Drawing.Area(new Rectangle2D.Double(x, y - s / 10, r, s / 5), m.fill, m.line, m.lineWidth, role));
                break;
            // "circle" and any other unlisted symbol draw a circle.
            default: out.add(new Drawing.Area(new Ellipse2D.Double(x - r, y - r, s, s), m.fill, m.line, m.lineWidth, role));
        }
        return out;
    }

    /**
     * A missing value gives 0.
     */
    private static double labelValue(ChartSeries s, int i, boolean scatter) {
        Double v = number(values(s, scatter), i);
        return v == null ? 0.0 : v;
    }

    /**
     * The size of the series' marker element, or 5 when it has none; used for label spacing even
     * when no marker is drawn.
     */
    private static double markerSize(ChartSeries s) {
        Object o = get(s.getSource(), "getMarker");
        return o instanceof CTMarker && ((CTMarker) o).getSize() != null
                ? ((CTMarker) o).getSize().getVal() : 5.0;
    }

    /**
     * The marker is read through reflection, so series types without getMarker yield no marker.
     */
    private Marker marker(ChartSeries s) {
        Object o = get(s.getSource(), "getMarker");
        if (!(o instanceof CTMarker)) return null;
        CTMarker m = (CTMarker) o;
        // The symbol defaults to circle.
        String symbol = m.getSymbol() == null || m.getSymbol().getVal() == null
                ? "circle" : m.getSymbol().getVal().value();
        if ("none".equals(symbol)) return null;
        double size = m.getSize() == null ? 5.0 : m.getSize().getVal();
        CTShapeProperties sp = m.getSpPr(); // the marker's own fill and outline
        return new Marker(symbol, size, fill(sp), lineColour(sp), lineWidth(sp));
    }

    /**
     * The effective data-label settings once the group, series and point levels have been applied
     * in turn.
     */
    private static final class LabelSpec {
        boolean deleted, value, category, series, percent, key;
        String position;
        String separator;
        String code;
        /**
         * Linked by default: the data's own format code is used unless an unlinked code is set.
         */
        boolean linked = true;
        CTTextBody txPr;
        CTShapeProperties spPr;
        CTTx tx; // a point label's own text displaces every computed string
        CTManualLayout manual;
        boolean own; // the point label sets its own show flags

        /**
         * A label shows when it is not deleted and shows at least one of value, category, series
         * name, percent or its own text; a legend key alone shows nothing.
         */
        boolean shown() {
            return !deleted && (value || category || series || percent || tx != null);
        }

        /**
         * Only attributes that are set override, so a later level changes just what it names.
         */
        void apply(CTDLbls l) {
            if (l == null) return;
            if (l.getDelete() != null) deleted = l.getDelete().isVal();
            if (l.getShowVal() != null) value = l.getShowVal().isVal();
            if (l.getShowCatName() != null) category = l.getShowCatName().isVal();
            if (l.getShowSerName() != null) series = l.getShowSerName().isVal();
            if (l.getShowPercent() != null) percent = l.getShowPercent().isVal();
            if (l.getShowLegendKey() != null) key = l.getShowLegendKey().isVal();
            if (l.getDLblPos() != null && l.getDLblPos().getVal() != null)
                position = l.getDLblPos().getVal().value();
            if (l.getSeparator() != null) separator = l.getSeparator();
            if (l.getNumFmt() != null) {
                code = l.getNumFmt().getFormatCode();
                linked = Boolean.TRUE.equals(l.getNumFmt().isSourceLinked());
            }
            if (l.getTxPr() != null) txPr = l.getTxPr();
            if (l.getSpPr() != null) spPr = l.getSpPr();
        }

        void apply(CTDLbl l) {
            // A deleted point label hides only that point, and the rest of its settings are
            // ignored.
            if (l.getDelete() != null && l.getDelete().isVal()) {
                deleted = true;
                return;
            }
            // A point label that is not deleted lifts a deletion set at an outer level.
            deleted = false;
            // own records that the point chose its own show flags, which turns off the pie newline
            // default.
            own = l.getShowVal() != null || l.getShowCatName() != null
                    || l.getShowPercent() != null || l.getShowSerName() != null;
            if (l.getLayout() != null && l.getLayout().getManualLayout() != null)
                manual = l.getLayout().getManualLayout();
            if (l.getShowVal() != null) value = l.getShowVal().isVal();
            if (l.getShowCatName() != null) category = l.getShowCatName().isVal();
            if (l.getShowSerName() != null) series = l.getShowSerName().isVal();
            if (l.getShowPercent() != null) percent = l.getShowPercent().isVal();
            if (l.getShowLegendKey() != null) key = l.getShowLegendKey().isVal();
            if (l.getDLblPos() != null && l.getDLblPos().getVal() != null)
                position = l.getDLblPos().getVal().value();
            if (l.getSeparator() != null) separator = l.getSeparator();
            if (l.getNumFmt() != null) {
                code = l.getNumFmt().getFormatCode();
                linked = Boolean.TRUE.equals(l.getNumFmt().isSourceLinked());
            }
            if (l.getTxPr() != null) txPr = l.getTxPr();
            if (l.getSpPr() != null) spPr = l.getSpPr();
            // a rich point label replaces the computed string
            if (l.getTx() != null && l.getTx().getRich() != null) tx = l.getTx();
        }
    }

    private LabelSpec labelSpec(ChartGroup g, ChartSeries s, int i) {
        // the cascade: the chart group's labels, the series's own, the point's own
        LabelSpec l = new LabelSpec();
        // Fetched through reflection; types without getDLbls yield null, which apply() ignores.
        Object gl = get(g.getSource(), "getDLbls"), sl = get(s.getSource(), "getDLbls");
        l.apply(gl instanceof CTDLbls ? (CTDLbls) gl : null);
        l.apply(sl instanceof CTDLbls ? (CTDLbls) sl : null);
        // The model's shown position fills in when no level set one.
        if (l.position == null && s.getDataLabels() != null)
            l.position = s.getDataLabels().getShownPosition();
        // Point labels come from the group's list first and then the series', so the series'
        // settings win; only a matching idx applies.
        for (Object o : new Object[]{gl, sl})
            if (o instanceof CTDLbls)
                for (CTDLbl p : ((CTDLbls) o).getDLbl())
                    if (p.getIdx() != null && p.getIdx().getVal() == i) l.apply(p);
        return l;
    }

    /**
     * Places and draws one label per anchor whose settings show it. It builds the text, measures
     * it, picks a position (with best-fit logic for pies) and applies a manual layout. It then
     * draws the label box, the optional key and the text lines.
     */
    private void dataLabels(ChartGroup group, List<ChartSeries> series) {
        boolean scatter = group.getKind() == ChartGroup.Kind.SCATTER;
        boolean pie = group.getKind() == ChartGroup.Kind.PIE
                || group.getKind() == ChartGroup.Kind.DOUGHNUT;
        for (Anchor an : anchors) {
            // An anchor can name a series index beyond the list; such anchors are skipped.
            if (an.s >= series.size()) continue;
            ChartSeries sr = series.get(an.s);
            LabelSpec ls = labelSpec(group, sr, an.i);
            if (!ls.shown()) continue;
            TextStyle st = style(ls.txPr, base());
            String text;
            if (ls.tx != null) text = richText(ls.tx.getRich());
            else {
                // Parts join in the order series name, category, value, percent.
                List<String> parts = new ArrayList<>();
                if (ls.series) parts.add(sr.getShownName() == null ? "" : sr.getShownName());
                ChartData xv = sr.getXValues();
                // On a scatter chart the category is the x value, or the index plus 1 when there
                // is no x data.
                if (ls.category) parts.add(scatter
                        ? format(numberOr(xv, an.i), xv == null || xv.getFormatCode() == null
                        ? "General" : xv.getFormatCode())
                        : categoryText(sr.getCategories(), an.i, null));
                if (ls.value) {
                    ChartData v = values(sr, scatter);
                    // An unlinked label code wins; otherwise the values' own code is used, or
                    // General.
                    String code = !ls.linked && ls.code != null ? ls.code
                            : v == null || v.getFormatCode() == null ? "General" : v.getFormatCode();
                    parts.add(format(an.value, code));
                }
                // percent() gives a whole-percent share, formatted with 0%.
                if (ls.percent) parts.add(format(percent(values(sr, scatter), an.i), "0%"));
                // a pie label showing only category and percentage defaults to a
                // newline separator; an explicit separator still wins
                boolean catPercent = pie && ls.category && ls.percent
                        && !ls.value && !ls.series && !ls.own;
                // Example: showing category and value gives "A, 40", while a pie label showing
                // only category and percent gives "A" and "25%" on two lines.
                String sep = ls.separator != null ? ls.separator : catPercent ? "\n" : ", ";
                text = String.join(sep, parts);
            }
            List<String> lines = new ArrayList<>();
            // Lines split on LF or CRLF, and the -1 keeps trailing empty lines.
            for (String line : text.split("\r?\n", -1)) lines.add(line);
            // Insets in points, in the order left, top, right, bottom.
            double[] ins = insets(ls.txPr);
            double tw = 0;
            for (String line : lines) tw = Math.max(tw, st.width(line));
            // a best-fit pie label stays inside when it, or its most even
            // two-line split, fits the slice; otherwise it goes outside
            String pos = ls.position == null ? "" : ls.position;
            // Only pies (inner radius 0) take this path; a doughnut bestFit goes straight to
            // labelPlace.
            if (an.slice && "bestFit".equals(pos) && an.inner == 0) {
                pos = "bestFitOutside";
                List<List<String>> tries = new ArrayList<>();
                tries.add(lines);
                if (lines.size() == 1) {
                    String one = lines.get(0);
                    List<String> best = null;
                    double bestW = Double.MAX_VALUE;
                    // Each space is tried as the break, and the split whose wider line is
                    // narrowest wins. Example: "North East Region" splits as "North East" /
                    // "Region" when that is narrower than "North" / "East Region".
                    for (int k = one.indexOf(' '); k > 0; k = one.indexOf(' ', k + 1)) {
                        List<String> two = Arrays.asList(one.substring(0, k), one.substring(k + 1));
                        double ww = Math.max(st.width(two.get(0)), st.width(two.get(1)));
                        if (ww < bestW) { bestW = ww; best = two; }
                    }
                    if (best != null) tries.add(best);
                }
                for (List<String> tryLines : tries) {
                    double w2 = 0;
                    for (String line : tryLines) w2 = Math.max(w2, st.width(line));
                    // Tested with the bare text size and with the box including its insets.
                    if (!fitsInside(an, w2, tryLines.size() * st.getLineHeight(),
                            w2 + ins[0] + ins[2], tryLines.size() * st.getLineHeight()
                                    + ins[1] + ins[3])) continue;
                    pos = "bestFit";
                    lines = tryLines;
                    tw = w2;
                    break;
                }
            }
            // Key side and the width reserved for it: twice the key plus 3.
            double kw = ls.key ? LEGEND_KEY * st.getLineHeight() : 0.0;
            double ks = ls.key ? 2 * kw + 3.0 : 0.0;
            // Box width is the text plus key room plus the left and right insets; box height is
            // the lines plus the top and bottom insets.
            double bw = tw + ks + ins[0] + ins[2];
            double bh = lines.size() * st.getLineHeight() + ins[1] + ins[3];
            int turn = rotation(ls.txPr);
            // a turned label's box swaps its width and height
            double[] at = labelPlace(an, pos, turn == 0 ? bw : bh, turn == 0 ? bh : bw, tw);
            // labelPlace returns the top-left corner.
            Rectangle2D box = new Rectangle2D.Double(at[0], at[1], turn == 0 ? bw : bh, turn == 0 ? bh : bw);
            // A manual point layout moves the computed box and may resize it.
            if (ls.manual != null) box = manual(ls.manual, box);
            String role = "label." + an.s + "." + an.i;
            // Boxes are named label.series.point.
            d.getBoxes().put(role, box);

            Drawing.Area ba = area(box, ls.spPr, fill(ls.spPr), role, null);
            if (ba.getFill() != null || ba.getLine() != null) d.add(ba);
            if (ls.key && turn == 0) { // a turned label draws no key
                // Slices and varied-colour groups key with the point fill and others with the
                // series fill, falling back to the series line colour.
                Color kc = an.slice || group.variesColors() ? pointFill(sr, an.i) : seriesFill(sr);
                if (kc == null) kc = lineColour(spPr(sr));
                d.add(new Drawing.Area(new Rectangle2D.Double(box.getX() + ins[0] + kw / 2 + 0.75,
                        box.getCenterY() - kw / 2 - 0.05, kw, kw), kc, null, 0, role + ".key"));
                // the text starts past the key
                box = new Rectangle2D.Double(box.getX() + ks, box.getY(), box.getWidth() - ks, box.getHeight());
            }
            // Lines are centred against the widest one; turned labels use ins[1] along x and
            // ins[0] along y.
            for (int j = 0; j < lines.size(); j++) {
                String line = lines.get(j);
                double lw = st.width(line);
                // the lines read upwards at -90 and downwards at 90
                if (turn < 0) d.add(text(st, line, box.getX() + ins[1] + st.getAscent() + 0.15 + j * st.getLineHeight(),
                        box.getMaxY() - ins[0] - (tw - lw) / 2, lw, -90, role));
                else if (turn > 0) d.add(text(st, line, box.getMaxX() - ins[1] - st.getAscent() - 0.15 - j * st.getLineHeight(),
                        box.getY() + ins[0] + (tw - lw) / 2, lw, 90, role));
                else d.add(text(st, line, box.getX() + ins[0] + (tw - lw) / 2,
                        box.getY() + ins[1] + st.getAscent() + 0.15 + j * st.getLineHeight(), lw, 0, role));
            }
        }
    }

    private static double percent(ChartData v, int i) {
        // whole percentages of the series total; the largest point takes the
        // rounding difference so the shares add up to 100
        int n = count(v);
        double total = 0;
        for (int k = 0; k < n; k++) {
            Double x = number(v, k);
            if (x != null) total += Math.abs(x);
        }
        // A series whose absolute values sum to zero gives 0.
        if (total == 0) return 0;
        long sum = 0;
        int largest = -1;
        double max = -1;
        for (int k = 0; k < n; k++) {
            Double x = number(v, k);
            if (x == null) continue;
            sum += Math.round(100 * Math.abs(x) / total);
            // The largest absolute value, the first one on ties, takes the rounding difference.
            // Example: 1, 1 and 1 each round to 33 for a sum of 99, so the first reports 34%.
            if (Math.abs(x) > max) {
                max = Math.abs(x);
                largest = k;
            }
        }
        Double x = number(v, i);
        if (x == null) return 0;
        long p = Math.round(100 * Math.abs(x) / total);
        if (i == largest) p += 100 - sum;
        return p / 100.0;
    }

    private static boolean fitsInside(Anchor an, double textW, double textH,
                                      double bw, double bh) {
        // the farthest the box can go out along the bisector while staying
        // inside the slice's outer edge, then whether the text fits the chord there
        double t = Math.toRadians(an.mid);
        // Angles run clockwise from 12 o'clock, so the outward unit vector is (sin, -cos).
        double ux = Math.sin(t), uy = -Math.cos(t);
        double lo = 0, hi = an.outer;
        // Forty halvings find the largest distance m at which the box corner farthest out stays
        // LABEL_BEST_FIT_IN inside the rim.
        for (int k = 0; k < 40; k++) {
            double m = (lo + hi) / 2;
            if (Math.hypot(Math.abs(m * ux) + bw / 2, Math.abs(m * uy) + bh / 2)
                    > an.outer - LABEL_BEST_FIT_IN) hi = m;
            else lo = m;
        }
        // A slice of 180 degrees or more accepts any box that fits radially.
        if (an.sweep >= 180) return true;
        // Otherwise the text's extent across the bisector must fit 2 × lo × sin(sweep / 2); a
        // 60-degree slice at lo = 50 allows 50.
        return textW * Math.abs(uy) + textH * Math.abs(ux)
                <= 2 * lo * Math.sin(Math.toRadians(an.sweep / 2));
    }

    /**
     * Returns the top-left corner of a bw × bh label box for an anchor, chosen by position name;
     * an unknown name falls to each kind's default.
     */
    private static double[] labelPlace(Anchor an, String pos, double bw, double bh,
                                       double textW) {
        double g = LABEL_GAP;
        if (an.bar) {
            // dir is the sign of the bar's growth in screen coordinates.
            double dir = Math.signum(an.end - an.base);
            if (!an.across) {
                double x = an.x + an.w / 2 - bw / 2;
                // For columns, a non-positive direction means growth upward. The default (outEnd)
                // sits past the end, inEnd just inside the end, inBase just inside the base, and
                // ctr halfway.
                boolean up = dir <= 0;
                double y = switch (pos) {
                    case "inEnd" -> up ? an.end + g : an.end - g - bh;
                    case "inBase" -> up ? an.base - g - bh : an.base + g;
                    case "ctr" -> (an.end + an.base) / 2 - bh / 2;
                    default -> up ? an.end - g - bh : an.end + g;
                };
                return new double[]{x, y};
            }
            double y = an.y + an.h / 2 - bh / 2;
            // For horizontal bars, growth to the right mirrors the same placements along x.
            boolean right = dir >= 0;
            double x = switch (pos) {
                case "inEnd" -> right ? an.end - g - bw : an.end + g;
                case "inBase" -> right ? an.base + g : an.base - g - bw;
                case "ctr" -> (an.end + an.base) / 2 - bw / 2;
                default -> right ? an.end + g : an.end - g - bw;
            };
            return new double[]{x, y};
        }
        if (an.slice) {
            double t = Math.toRadians(an.mid);
            // Outward unit vector at the slice's mid angle, measured clockwise from 12 o'clock.
            double ux = Math.sin(t), uy = -Math.cos(t);
            // distance from the box centre to its edge along the bisector
            double reach = Math.min(Math.abs(ux) < 1e-9 ? Double.MAX_VALUE : bw / 2 / Math.abs(ux),
                    Math.abs(uy) < 1e-9 ? Double.MAX_VALUE : bh / 2 / Math.abs(uy));
            // reach is the distance from the box centre to its edge along the bisector, from
            // whichever side the bisector meets first.
            double dist;
            switch (pos) {
                // ctr sits halfway between the inner and outer radii.
                case "ctr" -> dist = (an.inner + an.outer) / 2;
                case "bestFit" -> {
                    // the box goes as far out as it can while staying inside the slice
                    double lo = 0, hi = an.outer;
                    for (int k = 0; k < 40; k++) {
                        double m = (lo + hi) / 2;
                        if (Math.hypot(Math.abs(m * ux) + bw / 2, Math.abs(m * uy) + bh / 2)
                                > an.outer - LABEL_BEST_FIT_IN) hi = m;
                        else lo = m;
                    }
                    return new double[]{an.x + lo * ux - bw / 2, an.y + lo * uy - bh / 2};
                }
                // bestFitOutside puts the box centre reach beyond a point 1.05 inside the rim, so
                // its near edge starts just inside the rim.
                case "bestFitOutside" -> dist = an.outer - LABEL_BEST_FIT_OUT + reach;
                case "outEnd" -> {
                    // a point just past the rim, with the box slid around it by side
                    double px = an.x + (an.outer * (1 + LABEL_OUT_X)
                            + LABEL_OUT_X_PER_WIDTH * bw) * ux;
                    double py = an.y + an.outer * (1 + LABEL_OUT_Y) * uy;
                    double sin = ux, cos = -uy;
                    // a and b are the shares of width and height that lie before the anchor point.
                    // At 12 o'clock b is 1 and a is 0.5, so the box sits centred above the point;
                    // at 3 o'clock b is 0.5 and a is 0, so the box starts at the point, centred
                    // vertically.
                    double b = Math.max(0, Math.min(1, 0.5 + 0.5 * cos / Math.abs(sin)));
                    double a0 = Math.max(0, Math.min(0.5,
                            0.5 - LABEL_OUT_SLIDE * Math.abs(sin) / Math.abs(cos)));
                    double a = sin >= 0 ? a0 : 1 - a0;
                    return new double[]{px - a * bw, py - b * bh};
                }
                // The default (inEnd and others) puts the box centre reach plus LABEL_PIE_IN
                // inside the rim.
                default -> dist = an.outer - LABEL_PIE_IN - reach;
            }
            return new double[]{an.x + dist * ux - bw / 2, an.y + dist * uy - bh / 2};
        }
        if (an.area) { // an area label centres between the line and its base
            return new double[]{an.x - bw / 2, (an.end + an.base) / 2 - bh / 2};
        }
        // For points the box keeps the marker radius plus the gap from the point, and right is the
        // default side.
        double r = an.m + g;
        switch (pos) {
            case "t": return new double[]{an.x - bw / 2, an.y - r - bh};
            case "b": return new double[]{an.x - bw / 2, an.y + r};
            case "l": return new double[]{an.x - r - bw, an.y - bh / 2};
            case "ctr": return new double[]{an.x - bw / 2, an.y - bh / 2};
            default: return new double[]{an.x + r, an.y - bh / 2};
        }
    }

    /**
     * Only quarter turns count: -5400000 gives -1, 5400000 gives 1, and anything else 0.
     */
    private static int rotation(CTTextBody tx) {
        if (tx == null || tx.getBodyPr() == null || tx.getBodyPr().getRot() == null) return 0;
        int rot = tx.getBodyPr().getRot();
        return rot == -5400000 ? -1 : rot == 5400000 ? 1 : 0;
    }

    private static double[] insets(CTTextBody tx) {
        // The defaults are 3 and 1.5 points. Set insets are EMUs at 12700 per point, so 91440
        // gives 7.2.
        double[] out = {3, 1.5, 3, 1.5};
        if (tx == null || tx.getBodyPr() == null) return out;
        CTTextBodyProperties b = tx.getBodyPr();
        if (b.getLIns() != null) out[0] = b.getLIns() / 12700.0;
        if (b.getTIns() != null) out[1] = b.getTIns() / 12700.0;
        if (b.getRIns() != null) out[2] = b.getRIns() / 12700.0;
        if (b.getBIns() != null) out[3] = b.getBIns() / 12700.0;
        return out;
    }

    /**
     * Paragraphs join with newlines, and only regular runs' text is kept, so other run types add
     * nothing.
     */
    private static String richText(CTTextBody rich) {
        StringBuilder b = new StringBuilder();
        for (CTTextParagraph p : rich.getP()) {
            if (b.length() > 0) b.append('\n');
            for (Object r : p.getEGTextRun())
                if (r instanceof CTRegularTextRun)
                    b.append(((CTRegularTextRun) r).getT());
        }
        return b.toString();
    }

    /**
     * A missing x value takes the 1-based slot, matching the default x positions.
     */
    private static double numberOr(ChartData d, int i) {
        Double v = d == null ? null : d.getNumber(i);
        return v == null ? i + 1 : v;
    }

    /**
     * Draws pie or doughnut slices in a square centred in the plot, recording each slice's
     * reference points, box and anchor for data labels.
     */
    private void pie(ChartGroup group, List<ChartSeries> series,
                     double plotLeft, double plotTop, double plotRight, double plotBottom) {
        CTManualLayout pm = model.getSource().getChart() == null
                || model.getSource().getChart().getPlotArea() == null
                ? null : manualLayout(model.getSource().getChart().getPlotArea().getLayout());
        // A manual plot layout replaces the edges before squaring.
        if (pm != null) {
            Rectangle2D b = manual(pm, new Rectangle2D.Double(plotLeft, plotTop,
                    plotRight - plotLeft, plotBottom - plotTop));
            plotLeft = b.getMinX();
            plotTop = b.getMinY();
            plotRight = b.getMaxX();
            plotBottom = b.getMaxY();
        }
        // square, and shrunk when labels go outside or around the slices
        double side = Math.max(0, Math.min(plotRight - plotLeft, plotBottom - plotTop));
        if (!series.isEmpty()) {
            ChartSeries first = series.get(0);
            int n = count(first.getValues());
            for (int i = 0; i < n; i++) {
                LabelSpec ls = labelSpec(group, first, i);
                // The first series' label settings decide. A shown outEnd or bestFit label, or any
                // shown label on a doughnut, shrinks the side once.
                if (ls.shown()
                        && ("outEnd".equals(ls.position) || "bestFit".equals(ls.position)
                        || group.getKind() == ChartGroup.Kind.DOUGHNUT)) {
                    // Example: a side of 200 becomes 200 - 2 × (1.375 + 12.5) = 172.25.
                    side = Math.max(0, side - 2 * (LABEL_PIE_ROOM
                            + LABEL_PIE_SHARE * side));
                    break;
                }
            }
        }
        // The square is centred in the remaining room.
        double px = plotLeft + (plotRight - plotLeft - side) / 2;
        double py = plotTop + (plotBottom - plotTop - side) / 2;
        Rectangle2D plot = new Rectangle2D.Double(px, py, side, side);
        d.getBoxes().put("plotArea", plot);
        // For pies, the inside box is the same square.
        d.getBoxes().put("inside", plot);
        plotAreaFill(plot);

        boolean doughnut = group.getKind() == ChartGroup.Kind.DOUGHNUT;
        double r = side / 2, cx0 = px + r, cy0 = py + r;
        // the largest series explosion shrinks the radius so exploded slices still fit
        long seriesExplosion = 0;
        for (ChartSeries sr : series)
            if (sr.getExplosion() != null)
                seriesExplosion = Math.max(seriesExplosion, sr.getExplosion());
        // The radius is divided so the most exploded series still fits: a 25% explosion gives r /
        // 1.25.
        r /= 1 + seriesExplosion / 100.0;
        // Hole size and first angle come from the group settings in percent and degrees; the hole
        // defaults to 50 and the angle to 0.
        double hole = doughnut
                ? number(group.getSettings().get("holeSize"), 50) / 100.0 : 0.0;
        double first = number(group.getSettings().get("firstSliceAng"), 0);
        int rings = series.size();
        // Doughnut rings split the band from the hole to the rim evenly, with the first series
        // innermost.
        double ringW = r * (1 - hole) / Math.max(1, rings);
        for (int s = 0; s < rings; s++) {
            ChartSeries sr = series.get(s);
            double inner = doughnut ? r * hole + s * ringW : 0;
            double outer = doughnut ? inner + ringW : r;
            ChartData v = sr.getValues();
            int nCat = count(v);
            double total = 0;
            // Totals use absolute values, so a negative value takes a slice of its magnitude.
            for (int i = 0; i < nCat; i++) {
                Double x = v.getNumber(i);
                if (x != null) total += Math.abs(x);
            }
            double a = first;
            for (int i = 0; i < nCat; i++) {
                Double x = v.getNumber(i);
                // A missing value or a zero total draws nothing and does not move the angle.
                if (x == null || total == 0) continue;
                double sweep = Math.abs(x) / total * 360;
                double b = a + sweep;
                Long explosion = pointExplosion(sr, i);
                if (explosion == null) explosion = sr.getExplosion(); // the whole series without its own
                // Explosion moves the slice centre outward along its mid angle by that percentage
                // of the radius.
                double[] off = at(0, 0, explosion == null ? 0 : explosion / 100.0 * r, (a + b) / 2);
                double cx = cx0 + off[0], cy = cy0 + off[1];
                Shape shape;
                // Arc2D measures counter-clockwise from 3 o'clock, so 90 - a converts the
                // clockwise-from-12 angle, and the negative extent sweeps clockwise. Thus a = 0
                // with a sweep of 90 runs from 12 to 3 o'clock.
                if (!doughnut) {
                    shape = new Arc2D.Double(cx - outer, cy - outer, 2 * outer, 2 * outer,
                            90 - a, -sweep, Arc2D.PIE);
                } else {
                    // A ring is the outer arc run clockwise, joined to the inner arc running back,
                    // then closed.
                    Path2D.Double p = new Path2D.Double();
                    p.append(new Arc2D.Double(cx - outer, cy - outer, 2 * outer, 2 * outer,
                            90 - a, -sweep, Arc2D.OPEN), false);
                    p.append(new Arc2D.Double(cx - inner, cy - inner, 2 * inner, 2 * inner,
                            90 - b, sweep, Arc2D.OPEN), true);
                    p.closePath();
                    shape = p;
                }
                // Reference points by index: 1 is the rim end, 2 the rim middle, 3 the rim start,
                // 4 and 6 mid-ring at start and end, and 5 the centre. Doughnuts add 7 to 9 on the
                // inner edge. Index 0 stays null.
                double[][] at = new double[10][];
                at[1] = at(cx, cy, outer, b);
                at[2] = at(cx, cy, outer, (a + b) / 2);
                at[3] = at(cx, cy, outer, a);
                at[4] = at(cx, cy, (outer + inner) / 2, a);
                at[5] = new double[]{cx, cy};
                at[6] = at(cx, cy, (outer + inner) / 2, b);
                if (doughnut) {
                    at[7] = at(cx, cy, inner, a);
                    at[8] = at(cx, cy, inner, (a + b) / 2);
                    at[9] = at(cx, cy, inner, b);
                }

                String key = "point." + s + "." + i;
                d.getSlices().put(key, at);
                {
                    Anchor an = new Anchor(s, i);
                    an.slice = true;
                    an.x = cx;
                    an.y = cy;
                    an.inner = inner;
                    an.outer = outer;
                    an.mid = (a + b) / 2;
                    an.sweep = b - a;
                    an.value = x;
                    // w carries the series total for this slice.
                    an.w = total;
                    anchors.add(an);
                }
                // The point box bounds the rim end and start points plus the centre (pie) or the
                // inner edge ends (doughnut).
                Rectangle2D box = new Rectangle2D.Double(at[1][0], at[1][1], 0, 0);
                for (double[] q : new double[][]{at[3], doughnut ? at[7] : at[5], doughnut ? at[9] : at[5]})
                    box.add(q[0], q[1]);
                d.getBoxes().put(key, box);
                d.add(area(shape, pointSpPr(sr, i), pointFill(sr, i), key, null));
                // The next slice starts where this one ends.
                a = b;
            }
        }
    }

    /**
     * A data point's own explosion for index i, or null so that the series value applies.
     */
    private static Long pointExplosion(ChartSeries s, int i) {
        Object dPts = get(s.getSource(), "getDPt");
        if (dPts instanceof List)
            for (CTDPt p : (List<CTDPt>) dPts)
                if (p.getIdx() != null && p.getIdx().getVal() == i && p.getExplosion() != null)
                    return p.getExplosion().getVal();
        return null;
    }

    /**
     * Point at an angle clockwise from 12 o'clock: 90 degrees gives (cx + radius, cy).
     */
    private static double[] at(double cx, double cy, double radius, double degrees) {
        double t = Math.toRadians(degrees);
        return new double[]{cx + radius * Math.sin(t), cy - radius * Math.cos(t)};
    }

    /**
     * Height of a label band of the given line count. With size 10 and line height 12, one line is
     * 12 + 6.34 - 4.5 = 13.84.
     */
    private static double band(TextStyle s, int lines) {
        return lines * s.getLineHeight() + 0.634 * s.getSize() - 4.5;
    }

    private static double bandOf(int mode, TextStyle s, int lines, double widest) {
        // A 45-degree band holds the widest label plus one line, projected by sin45; a 90-degree
        // band holds the widest label. Example: widest 60, line height 12 and size 10 give 72 ×
        // 0.7071 + 1.84 = 52.75.
        if (mode == TURNED_45) return (widest + s.getLineHeight()) * SIN45 + 0.634 * s.getSize() - 4.5;
        if (mode == TURNED_90) return widest + 0.634 * s.getSize() - 4.5;
        return band(s, lines);
    }


    /**
     * Counts the series of every group; automatic colours are spread over this count.
     */
    private int seriesCount() {
        int n = 0;
        for (ChartGroup g : model.getGroups()) n += g.getSeries().size();
        return n;
    }

    private Color seriesFill(ChartSeries s) {
        ChartFill f = s.getFill();
        if (f != null && f.getColor() != null) return awt(f.getColor());
        // an explicit colour wins; other non-automatic fills take a
        // representative colour, automatic ones the style's colour
        if (f != null && !f.isAutomatic()) {
            if (f.getKind() == ChartFill.Kind.NONE) return null;
            if (f.getKind() == ChartFill.Kind.GRADIENT) {
                Drawing.Gradient g = gradient(spPr(s));
                if (g != null) return g.getColours()[0];
            }
            if (f.getKind() == ChartFill.Kind.PATTERN) {
                Drawing.Pattern p = pattern(spPr(s));
                if (p != null) return p.getForeground();
            }
            // Without a gradient or pattern colour, the first point's colour is tried, then gray.
            f = s.getPointFills().get(0);
            if (f != null && f.getColor() != null) return awt(f.getColor());
            return Color.GRAY;
        }
        return automatic(s.getIdx(), seriesCount());
    }

    private Color pointFill(ChartSeries s, int i) {
        // A point's own colour wins; otherwise the point gets its own automatic colour or the
        // series fill.
        ChartFill f = s.getPointFills().get(i);
        if (f != null && f.getColor() != null) return awt(f.getColor());
        ChartGroup g = model.getGroups().get(0);
        boolean byPoint = g.getKind() == ChartGroup.Kind.PIE
                || g.getKind() == ChartGroup.Kind.DOUGHNUT || g.variesColors();
        // automatic points of a varied-colour group each take their own colour
        if (byPoint && (f == null || f.isAutomatic())
                && (s.getFill() == null || s.getFill().isAutomatic()))
            return automatic(i, count(s.getValues()));
        return seriesFill(s);
    }

    /**
     * Automatic colour for an index among count, from the chart colour style resolved against the
     * theme; gray when it resolves to nothing.
     */
    private Color automatic(long idx, int count) {
        Color colour = awt(DrawingMLColors.resolve(ChartColorStyles.automatic(idx, count), theme));
        return colour == null ? Color.GRAY : colour;
    }

    /**
     * A data point's own shape properties for index i, else the series'.
     */
    private static CTShapeProperties pointSpPr(ChartSeries s, int i) {
        Object dPts = get(s.getSource(), "getDPt");
        if (dPts instanceof List)
            for (CTDPt p : (List<CTDPt>) dPts)
                if (p.getIdx() != null && p.getIdx().getVal() == i && p.getSpPr() != null)
                    return p.getSpPr();
        return spPr(s);
    }

    /**
     * Read through reflection, since the series types share no accessor.
     */
    private static CTShapeProperties spPr(ChartSeries s) {
        Object o = get(s.getSource(), "getSpPr");
        return o instanceof CTShapeProperties ? (CTShapeProperties) o : null;
    }

    /**
     * Calls a getter by name; null when the source is null or has no such getter.
     */
    private static Object get(Object source, String getter) {
        if (source == null) return null;
        try {
            // getMethod finds public no-argument methods only.
            return source.getClass().getMethod(getter).invoke(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Scatter charts use Y values when present.
     */
    private static ChartData values(ChartSeries s, boolean scatter) {
        return scatter && s.getYValues() != null ? s.getYValues() : s.getValues();
    }

    private static Double number(ChartData d, int i) {
        return d == null ? null : d.getNumber(i);
    }

    /**
     * A declared point count wins over the number of stored points, so trailing blanks still
     * count.
     */
    private static int count(ChartData v) {
        return v == null ? 0 : (int) (v.getCount() == null ? v.size() : v.getCount().longValue());
    }

    private static boolean labelled(ChartAxis a) {
        return a != null && !a.isDeleted() && !"none".equals(a.getTickLabelPosition());
    }

    /**
     * Percent signs are stripped, so "150%" and "150" both give 150; unparsable text gives the
     * default.
     */
    private static double number(String s, double dflt) {
        if (s == null) return dflt;
        try {
            return Double.parseDouble(s.replace("%", "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * Order: an unlinked axis code, 0% for percent stacks, the first series format found (Y values
     * preferred), the axis code, then General.
     */
    private static String numberFormat(ChartAxis ax, List<ChartSeries> series,
                                       boolean percent) {
        if (ax == null) return "General";
        if (ax.getNumberFormat() != null
                && !Boolean.TRUE.equals(ax.getNumberFormatSourceLinked()))
            return ax.getNumberFormat();
        // a percent-stacked value axis reads 0%
        if (percent) return "0%";
        for (ChartSeries s : series) {
            ChartData v = s.getYValues() != null ? s.getYValues() : s.getValues();
            if (v != null && v.getFormatCode() != null) return v.getFormatCode();
        }
        return ax.getNumberFormat() == null ? "General" : ax.getNumberFormat();
    }

    /**
     * The same order without the percent case, for one data source.
     */
    private static String numberFormat(ChartAxis ax, ChartData data) {
        if (ax.getNumberFormat() != null
                && !Boolean.TRUE.equals(ax.getNumberFormatSourceLinked()))
            return ax.getNumberFormat(); // an unlinked code always displays
        if (data != null && data.getFormatCode() != null) return data.getFormatCode();
        return ax.getNumberFormat() == null ? "General" : ax.getNumberFormat();
    }

    /**
     * An empty code counts as General. General is passed with format index 0 and other codes with
     * -1, and a formatter failure falls back to the plain number.
     */
    private String format(double v, String code) {
        if (code == null || code.isEmpty()) code = "General";
        if (SHORT_DATE.equalsIgnoreCase(code)) code = shortDate;
        try {
            return formatter.formatRawCellContents(v,
                    "General".equalsIgnoreCase(code) ? 0 : -1, code);
        } catch (RuntimeException e) {
            return String.valueOf(v);
        }
    }

    private String categoryText(ChartData cats, int i, ChartAxis ax) {
        // Without category data, categories are numbered from 1.
        if (cats == null) return String.valueOf(i + 1);
        if (!cats.isNumeric()) {
            String t = cats.getText(i);
            return t == null ? "" : t;
        }
        Double v = cats.getNumber(i);
        if (v == null) return "";
        // Numeric categories use an unlinked axis code when an axis is given, else the point's own
        // code; a missing number gives an empty label.
        String code = ax != null && ax.getNumberFormat() != null
                && !Boolean.TRUE.equals(ax.getNumberFormatSourceLinked())
                ? ax.getNumberFormat() : cats.getFormatCode(i);
        return format(v, code);
    }

    static List<String> words(String text) { return TextWrap.words(text); }

    static List<String> wrap(String text, TextStyle s, double max) {
        return TextWrap.wrap(text, s, max);
    }

    static List<String> wrapBroken(String text, TextStyle s, double max) {
        return TextWrap.wrapBroken(text, s, max);
    }

    /**
     * Text properties of value, category or date axis elements; any other object gives null. spPr
     * and gridlines below follow the same pattern.
     */
    private static CTTextBody txPr(Object axis) {
        if (axis instanceof CTValAx) return ((CTValAx) axis).getTxPr();
        if (axis instanceof CTCatAx) return ((CTCatAx) axis).getTxPr();
        if (axis instanceof CTDateAx) return ((CTDateAx) axis).getTxPr();
        return null;
    }

    private static CTShapeProperties spPr(Object axis) {
        if (axis instanceof CTValAx) return ((CTValAx) axis).getSpPr();
        if (axis instanceof CTCatAx) return ((CTCatAx) axis).getSpPr();
        if (axis instanceof CTDateAx) return ((CTDateAx) axis).getSpPr();
        return null;
    }

    /**
     * major selects the major gridlines, otherwise the minor ones.
     */
    private static CTChartLines gridlines(Object axis, boolean major) {
        if (axis instanceof CTValAx)
            return major ? ((CTValAx) axis).getMajorGridlines() : ((CTValAx) axis).getMinorGridlines();
        if (axis instanceof CTCatAx)
            return major ? ((CTCatAx) axis).getMajorGridlines() : ((CTCatAx) axis).getMinorGridlines();
        if (axis instanceof CTDateAx)
            return major ? ((CTDateAx) axis).getMajorGridlines() : ((CTDateAx) axis).getMinorGridlines();
        return null;
    }

    /**
     * Skipped when the gridline resolves no line colour or gradient.
     */
    private void gridline(Line2D l, CTChartLines g, String role) {
        Drawing.Area a = line(l, g.getSpPr(), role);
        if (a != null) d.add(a);
    }

    /**
     * A gradient line without a solid colour uses its first stop as the plain colour and keeps the
     * gradient; dashes scale with the line width.
     */
    private Drawing.Area line(Shape shape, CTShapeProperties sp, String role) {
        Color c = lineColour(sp);
        Drawing.Gradient gr = sp != null && sp.getLn() != null
                ? gradient(sp.getLn().getGradFill()) : null;
        if (c == null && gr == null) return null;
        Drawing.Area a = new Drawing.Area(shape, null,
                c != null ? c : gr.getColours()[0], lineWidth(sp), role);
        a.setLineGradient(gr);
        a.setDash(dashes(sp, a.getLineWidth()));
        return a;
    }

    private static String tickMark(Object axis) {
        return tickMark(axis, true);
    }

    /**
     * Read through reflection for any axis type. "none" or a missing mark gives null; otherwise
     * the value is "in", "out" or "cross", as tick() reads them.
     */
    private static String tickMark(Object axis, boolean major) {
        Object o = get(axis, major ? "getMajorTickMark" : "getMinorTickMark");
        if (o instanceof CTTickMark && ((CTTickMark) o).getVal() != null) {
            String v = ((CTTickMark) o).getVal().value();
            return "none".equals(v) ? null : v;
        }
        return null;
    }
}
