package org.docx4j.chart.render.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTTextBody;
import org.docx4j.dml.CTTextField;
import org.docx4j.dml.CTTextLineBreak;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.model.color.ThemeColors;

/**
 * Greedy line wrapping of an {@code a:txPr} paragraph list, measured
 * per wrapped segment.
 */
public final class TextWrap {

    /** One contiguous-styled piece of a line. */
    public static final class Seg {
        private String text;
        private final TextStyle style;
        public Seg(String text, TextStyle style) { this.text = text; this.style = style; }
        public String getText() { return text; }
        public TextStyle getStyle() { return style; }
    }

    /** One wrapped line: its segments and its measured metrics. */
    public static final class Line {
        private final List<Seg> segs = new ArrayList<>();
        private double width, line, ascent;
        public List<Seg> getSegs() { return Collections.unmodifiableList(segs); }
        public double getWidth() { return width; }
        /** Total line advance. */
        public double getLineHeight() { return line; }
        /** Max ascent within the line. */
        public double getAscent() { return ascent; }
    }

    private TextWrap() {}

    /**
     * The text of {@code rich} as one segment list per paragraph, each segment
     * resolved to its effective {@link TextStyle} (chart {@code defRPr} <
     * paragraph {@code defRPr} < run {@code rPr}).
     */
    public static List<List<Seg>> paragraphs(CTTextBody rich, TextStyle parent, ThemeColors theme) {
        List<List<Seg>> out = new ArrayList<>();
        for (CTTextParagraph p : rich.getP()) {
            TextStyle ps = parent.with(p.getPPr() == null ? null : p.getPPr().getDefRPr(), theme);
            List<Seg> para = new ArrayList<>();
            for (Object o : p.getEGTextRun()) {
                Object r = XmlUtils.unwrap(o);
                if (r instanceof CTRegularTextRun) {
                    CTRegularTextRun run = (CTRegularTextRun) r;
                    if (run.getT() != null)
                        para.add(new Seg(run.getT(), ps.with(run.getRPr(), theme)));
                } else if (r instanceof CTTextField) {
                    CTTextField fld = (CTTextField) r;
                    if (fld.getT() != null)
                        para.add(new Seg(fld.getT(), ps.with(fld.getRPr(), theme)));
                } else if (r instanceof CTTextLineBreak) {
                    // A line break ends the current segment list and starts another, so each break
                    // becomes a paragraph of its own for wrap; an empty one keeps its height as below.
                    if (para.isEmpty()) para.add(new Seg("", ps));
                    out.add(para);
                    para = new ArrayList<>();
                }
            }
            // An empty paragraph gets one empty segment in the paragraph style, so it still yields
            // a line with that style's height.
            if (para.isEmpty()) para.add(new Seg("", ps));
            out.add(para);
        }
        return out;
    }

    /**
     * Greedily wrap paragraphs to {@code max} points and measure each line once:
     * a line's height is the max advance of the styles it carries and its width
     * is the sum of its segment widths. Adjacent same-style segments are merged.
     */
    public static List<Line> wrap(List<List<Seg>> paragraphs, double max) {
        List<Line> out = new ArrayList<>();
        for (List<Seg> para : paragraphs) {
            List<List<Seg>> words = new ArrayList<>();
            List<Seg> cur = new ArrayList<>();
            TextStyle last = para.isEmpty() ? null : para.get(0).style;
            for (Seg sg : para) {
                last = sg.style;
                String t = sg.text;
                int start = 0;
                // A space ends a word even across segment boundaries. Text from adjacent segments
                // with no space between them stays one word, so mixed styles can share a word.
                for (int k = 0; k <= t.length(); k++) {
                    if (k < t.length() && t.charAt(k) != ' ') continue;
                    if (k > start) cur.add(new Seg(t.substring(start, k), sg.style));
                    if (k < t.length()) { words.add(cur); cur = new ArrayList<>(); }
                    start = k + 1;
                }
            }
            words.add(cur);

            Line line = null;
            for (List<Seg> word : words) {
                // Repeated, leading or trailing spaces produce empty words, which are skipped, so
                // runs of spaces collapse into one separator.
                if (word.isEmpty()) continue;
                double ww = 0;
                for (Seg sg : word) ww += sg.style.width(sg.text);
                TextStyle ws = word.isEmpty() ? last : word.get(0).style;
                // A word is moved to a new line only if the line already holds something. A word
                // wider than max on its own keeps its own line and overflows.
                if (line != null
                        && line.width + ws.width(" ") + ww > max
                        && !line.segs.isEmpty()) {
                    out.add(line);
                    line = null;
                }
                if (line == null) {
                    line = new Line();
                    line.line = ws.getLineHeight();
                    line.ascent = ws.getAscent();
                } else {
                    Seg prev = line.segs.isEmpty() ? null : line.segs.get(line.segs.size() - 1);
                    // The joining space goes into the previous segment's text, so it is measured
                    // in that segment's style. Only Segs that belong to the line are changed,
                    // never the caller's input.
                    if (prev != null) prev.text += " ";
                    else line.segs.add(new Seg(" ", ws));
                    line.width += ws.width(" ");
                }
                for (Seg sg : word) {
                    Seg prev = line.segs.isEmpty() ? null : line.segs.get(line.segs.size() - 1);
                    // Segments merge only when they share the same TextStyle instance, not equal
                    // ones, so equal styles resolved separately stay as separate segments.
                    if (prev != null && prev.style == sg.style) prev.text += sg.text;
                    else line.segs.add(new Seg(sg.text, sg.style));
                    line.line = Math.max(line.line, sg.style.getLineHeight());
                    line.ascent = Math.max(line.ascent, sg.style.getAscent());
                }
                // The width is recomputed over the merged segment strings rather than summed word
                // by word, so each merged run is measured as a single string.
                line.width = 0;
                for (Seg sg : line.segs) line.width += sg.style.width(sg.text);
            }
            // A paragraph with no words still produces one empty line, using the height of its
            // last style, so blank paragraphs keep their vertical space.
            if (line == null) {
                line = new Line();
                line.line = last == null ? 0 : last.getLineHeight();
                line.ascent = last == null ? 0 : last.getAscent();
            }
            out.add(line);
        }
        return out;
    }

    /**
     * Break a space-delimited string into wrap atoms: split at spaces and after
     * each inner hyphen, the hyphen staying at the end of the left atom.
     */
    public static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.split(" ")) {
            int from = 0;
            for (int h = w.indexOf('-'); h >= 0 && h < w.length() - 1; h = w.indexOf('-', h + 1)) {
                // A leading hyphen, as in "-5", and a trailing hyphen never split. For example,
                // "well-known" gives "well-" and "known".
                if (h == 0) continue;
                out.add(w.substring(from, h + 1));
                from = h + 1;
            }
            out.add(w.substring(from));
        }
        return out;
    }

    /** Greedily wrap {@code text} to fit {@code max} points, breaking at words. */
    public static List<String> wrap(String text, TextStyle s, double max) {
        List<String> out = new ArrayList<>();
        String line = null;
        for (String word : text.split(" ")) {
            List<String> parts = words(word);
            for (int p = 0; p < parts.size(); p++) {
                String part = parts.get(p);
                // Parts after the first come from a hyphen split, so they are joined without a
                // space. The first part on an empty line is always accepted, even if too wide.
                String next = line == null ? part : line + (p == 0 ? " " : "") + part;
                if (line == null || s.width(next) <= max) {
                    line = next;
                } else {
                    out.add(line);
                    line = part;
                }
            }
        }
        if (line != null) out.add(line);
        // Input that is empty or only spaces still returns one empty line.
        if (out.isEmpty()) out.add("");
        return out;
    }

    /**
     * Wrap {@code text} to {@code max} points at spaces, but if a word is wider
     * than {@code max} even on its own it is broken mid-word rather than left
     * overflowing.
     */
    public static List<String> wrapBroken(String text, TextStyle s, double max) {
        List<String> out = new ArrayList<>();
        String line = null;
        for (String word : text.split(" ")) {
            String rest = word;
            while (!rest.isEmpty()) {
                String next = line == null ? rest : line + " " + rest;
                if (s.width(next) <= max) {
                    line = next;
                    rest = "";
                    continue;
                }
                if (line != null) {
                    out.add(line);
                    line = null;
                    // Flush the current line and retry the same word on a fresh line before
                    // breaking it mid-word.
                    continue;
                }
                // The word alone exceeds the width: keep the longest prefix that
                // fits (never less than one character, or this would not end)
                // and carry on with what is left on the next line.
                int k = rest.length();
                while (k > 1 && s.width(rest.substring(0, k)) > max) k--;
                out.add(rest.substring(0, k));
                rest = rest.substring(k);
            }
        }
        if (line != null) out.add(line);
        if (out.isEmpty()) out.add("");
        return out;
    }
}
