package org.docx4j.model.color;

/**
 * An sRGB colour resolved from a DrawingML colour, its components 0-255 and
 * its alpha in 1/100000 (100000 is opaque).
 */
public final class ResolvedColor {
	
	private final int red;
	private final int green;
	private final int blue;
	private final int alpha;
	
	public ResolvedColor(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
	
	public int getRed() {
		return red;
	}
	
	public int getGreen() {
		return green;
	}
	
	public int getBlue() {
		return blue;
	}
	
	/** The alpha in 1/100000: 100000 is opaque, 0 transparent. */
	public int getAlpha() {
		return alpha;
	}
	
}
