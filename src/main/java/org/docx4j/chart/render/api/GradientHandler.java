package org.docx4j.chart.render.api;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.util.Locale;

import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.w3c.dom.Element;

/**
 * Batik extension handler that serialises JDK multiple-gradient paints: a
 * {@link LinearGradientPaint} as an SVG {@code linearGradient}, a
 * {@link RadialGradientPaint} as an SVG {@code radialGradient}, each with
 * gradientUnits="userSpaceOnUse", the paint's transform as
 * {@code gradientTransform}, and each stop's alpha as {@code stop-opacity}.
 * Other paints are left to Batik's default handling.
 */
final class GradientHandler extends DefaultExtensionHandler {

	private static final String SVG_NS = "http://www.w3.org/2000/svg";

	@Override
	public SVGPaintDescriptor handlePaint(Paint paint, SVGGeneratorContext ctx) {
		// Returning null hands any other paint back to Batik's default handling.
		if (!(paint instanceof MultipleGradientPaint)) {
			return null;
		}
		MultipleGradientPaint p = (MultipleGradientPaint) paint;
		String id;
		Element e;
		if (p instanceof LinearGradientPaint) {
			// start and end points in user space
			LinearGradientPaint l = (LinearGradientPaint) p;
			id = ctx.getIDGenerator().generateID("linearGradient");
			e = ctx.getDOMFactory().createElementNS(SVG_NS, "linearGradient");
			e.setAttributeNS(null, "x1", n(l.getStartPoint().getX()));
			e.setAttributeNS(null, "y1", n(l.getStartPoint().getY()));
			e.setAttributeNS(null, "x2", n(l.getEndPoint().getX()));
			e.setAttributeNS(null, "y2", n(l.getEndPoint().getY()));
		} else if (p instanceof RadialGradientPaint) {
			RadialGradientPaint r = (RadialGradientPaint) p;
			id = ctx.getIDGenerator().generateID("radialGradient");
			e = ctx.getDOMFactory().createElementNS(SVG_NS, "radialGradient");
			// centre, radius and focus point in user space
			e.setAttributeNS(null, "cx", n(r.getCenterPoint().getX()));
			e.setAttributeNS(null, "cy", n(r.getCenterPoint().getY()));
			e.setAttributeNS(null, "r", n(r.getRadius()));
			e.setAttributeNS(null, "fx", n(r.getFocusPoint().getX()));
			e.setAttributeNS(null, "fy", n(r.getFocusPoint().getY()));
		} else {
			return null;
		}
		e.setAttributeNS(null, "id", id);
		e.setAttributeNS(null, "gradientUnits", "userSpaceOnUse");
		AffineTransform t = p.getTransform();
		if (t != null && !t.isIdentity()) {
			// SVG's matrix(a b c d e f) order is scaleX, shearY, shearX, scaleY, translateX,
			// translateY.
			e.setAttributeNS(null, "gradientTransform",
					"matrix(" + n(t.getScaleX()) + " " + n(t.getShearY()) + " "
						+ n(t.getShearX()) + " " + n(t.getScaleY()) + " "
						+ n(t.getTranslateX()) + " " + n(t.getTranslateY()) + ")");
		}
		float[] f = p.getFractions();
		Color[] c = p.getColors();
		for (int i = 0; i < f.length; i++) {
			Element stop = ctx.getDOMFactory().createElementNS(SVG_NS, "stop");
			stop.setAttributeNS(null, "offset", n(f[i]));
			// stop-color carries only RGB. Alpha goes into stop-opacity, which is written only for
			// stops that are not fully opaque.
			stop.setAttributeNS(null, "stop-color", String.format(Locale.ROOT,
					"#%02x%02x%02x", c[i].getRed(), c[i].getGreen(), c[i].getBlue()));
			if (c[i].getAlpha() < 255) {
				stop.setAttributeNS(null, "stop-opacity",
						n(c[i].getAlpha() / 255.0));
			}
			e.appendChild(stop);
		}
		// The fill reference points at the gradient's id. Opacity is "1" because per-stop alpha is
		// already in the stops.
		return new SVGPaintDescriptor("url(#" + id + ")", "1", e);
	}

	private static String n(double v) {
		// shortest readable, locale-safe
		String s = String.format(Locale.ROOT, "%.4f", v);
		// Trailing zeros and a bare point are trimmed: 1.5000 becomes "1.5" and 2.0000 becomes
		// "2". A tiny negative such as -0.00001 formats as "-0.0000", trims to "-0" and is
		// returned as "0".
		while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
			s = s.substring(0, s.length() - 1);
		}
		return s.equals("-0") ? "0" : s;
	}
}
