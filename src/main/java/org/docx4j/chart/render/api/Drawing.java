package org.docx4j.chart.render.api;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared, backend-neutral drawing model.
 *
 * <p>A chart is resolved into this list of {@link Area} and {@link Text} items, painted in order.
 *
 * <p>Besides the items, the drawing carries measured plot geometry: the labelled {@link #boxes
 * boxes} and the per-point {@link #slices slices}, keyed by role.
 */
public final class Drawing {

	/** OOXML gradient fill ({@code a:gradFill}): an angled or path (radial) shade. */
	public static final class Gradient {

		private final float[] stops;        // 0..1 positions
		private final Color[] colours;
		private final boolean linear;
		private final boolean scaled;
		private final double angle;         // linear: shade direction, degrees
		private final double[] focus;       // path: fillToRect insets (l, t, r, b) as fractions

		public Gradient( float[] stops, Color[] colours, boolean linear, double angle, boolean scaled, double[] focus ) {

			this.stops = stops; this.colours = colours; this.linear = linear;
			this.angle = angle; this.scaled = scaled; this.focus = focus;
		}

		public float[] getStops() { return stops; }

		public Color[] getColours() { return colours; }

		public boolean isLinear() { return linear; }

		/** {@code ang} scales with the shape aspect ratio (vs a fixed-pixel gradient line). */
		public boolean isScaled() { return scaled; }

		public double getAngle() { return angle; }

		public double[] getFocus() { return focus; }

		/** The Java2D paint for this gradient over an item's bounds. */
		public java.awt.Paint paint( Rectangle2D b ) {

			// A single colour is returned as a plain Color, since multi-stop gradient paints need
			// at least two colours.
			if( colours.length == 1 ) return colours[0];

			// Zero width or height is raised to a tiny size, so the gradient end points never
			// coincide and the scaled transform can still be inverted.
			double w = Math.max( b.getWidth(), 1.0e-6 ), h = Math.max( b.getHeight(), 1.0e-6 );

			if( linear ) {

				double t = Math.toRadians( angle ), cos = Math.cos( t ), sin = Math.sin( t );

				if( scaled ) { // x/y are fractions of the bounds: handle the aspect through a scale

					// In the unit square the line spans the projection of the box on the shade
					// direction. At 45° cos = sin ≈ 0.707 and len ≈ 1.414, so the ends fall on
					// (0,0) and (1,1); the transform then stretches this onto the bounds, so the
					// angle is set before the aspect is applied.
					double len = Math.abs( cos ) + Math.abs( sin );
					java.awt.geom.Point2D p0 = new java.awt.geom.Point2D.Double( 0.5 - cos * len / 2, 0.5 - sin * len / 2 );
					java.awt.geom.Point2D p1 = new java.awt.geom.Point2D.Double( 0.5 + cos * len / 2, 0.5 + sin * len / 2 );
					java.awt.geom.AffineTransform at =
							new java.awt.geom.AffineTransform( w, 0, 0, h, b.getX(), b.getY() );
					return new java.awt.LinearGradientPaint( p0, p1, stops, colours,
							java.awt.MultipleGradientPaint.CycleMethod.NO_CYCLE,
							java.awt.MultipleGradientPaint.ColorSpaceType.SRGB, at );
				}

				// Fixed-pixel case: len is the projection of the bounds on the direction. With w =
				// 100, h = 50 and angle 0, len = 100, so the stops run from cx - 50 to cx + 50.
				double len = Math.abs( w * cos ) + Math.abs( h * sin );
				double cx = b.getCenterX(), cy = b.getCenterY();
				return new java.awt.LinearGradientPaint(
						new java.awt.geom.Point2D.Double( cx - cos * len / 2, cy - sin * len / 2 ),
						new java.awt.geom.Point2D.Double( cx + cos * len / 2, cy + sin * len / 2 ),
						stops, colours );
			}

			// Path gradient: a radial shade centred on the fillToRect, sized to the far corner.

			double fx = b.getX() + w * ( focus[0] + ( 1 - focus[0] - focus[2] ) / 2 );
			// The focus is the centre of the fillToRect inset box. Insets (0, 0, 1, 1) put it on
			// the top-left corner.
			double fy = b.getY() + h * ( focus[1] + ( 1 - focus[1] - focus[3] ) / 2 );
			// The radius reaches the farthest corner, so the last stop covers the whole bounds.
			double r = 0;

			for( double[] c : new double[][]{
					{ b.getMinX(), b.getMinY() }, { b.getMaxX(), b.getMinY() },
					{ b.getMinX(), b.getMaxY() }, { b.getMaxX(), b.getMaxY() } } ) {

				r = Math.max( r, Math.hypot( c[0] - fx, c[1] - fy ) );
			}

			// The radius is kept positive because a radial gradient paint rejects a zero radius.
			return new java.awt.RadialGradientPaint( new java.awt.geom.Point2D.Double( fx, fy ),
					(float)Math.max( r, 1.0e-3 ), stops, colours );
		}
	}

	/** Outer shadow ({@code a:effectLst/a:outerShdw}) or glow: a blurred, tinted copy of a shape. */
	public static final class Shadow {

		Color colour;
		/**
		 * Defaults are unit scale, no skew and a centre anchor; a glow never sets them.
		 */
		double blur, dist, dir, sx = 1, sy = 1, kx, ky, ax = 0.5, ay = 0.5;
		double glow; // glow radius; > 0 makes this a glow, not an outer shadow

		public static final double GLOW_SPREAD = 0.5;
		public static final double GLOW_BLUR = 0.25;

		private Shadow() { }

		public static Shadow outer( Color colour, double blur, double dist, double dir,
				double sx, double sy, double kx, double ky, double ax, double ay ) {

			Shadow s = new Shadow();
			s.colour = colour; s.blur = blur; s.dist = dist; s.dir = dir;
			s.sx = sx; s.sy = sy; s.kx = kx; s.ky = ky; s.ax = ax; s.ay = ay;
			return s;
		}

		/** A glow ({@code a:effectLst/a:glow}): a tinted halo around the whole shape, no offset. */
		public static Shadow glow( Color colour, double radius ) {

			Shadow s = new Shadow();
			s.colour = colour; s.glow = radius;
			return s;
		}

		public Color getColour() { return colour; }

		public double getBlur() { return blur; }

		public double getDistance() { return dist; }

		public double getDirection() { return dir; }

		public double getGlow() { return glow; }

		/** The shadow's geometry: the offset/skewed/scaled + algn-anchored silhouette, or — for a
		 *  glow — the shape grown around its outside. */
		public Shape shape( Shape s, boolean filled, double lineWidth ) {

			if( glow > 0 ) { // grown halo: stroke the radius outside the outline, keep the interior

				// The stroke is centred on the path, so it extends (lineWidth + glow) / 2 outside
				// it. With lineWidth 2 and glow 10 that is 6, or 5 beyond the outline's own edge.
				java.awt.geom.Area a = new java.awt.geom.Area( new java.awt.BasicStroke(
						(float)( lineWidth + glow ), java.awt.BasicStroke.CAP_ROUND,
						java.awt.BasicStroke.JOIN_ROUND ).createStrokedShape( s ) );
				// A filled shape keeps its interior in the silhouette. An unfilled one (a line)
				// gets only the halo band.
				if( filled ) a.add( new java.awt.geom.Area( s ) );
				return a;
			}

			Rectangle2D b = s.getBounds2D();
			// The pivot for skew and scale is the algn anchor point, as fractions of the bounds.
			double px = b.getX() + ax * b.getWidth(), py = b.getY() + ay * b.getHeight();
			java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform();
			// Transforms apply to points in reverse call order: move the pivot to the origin,
			// scale, shear, move back, then offset by dist along dir. Angles run clockwise, since
			// y points down, so dir 90 moves the shadow down.
			t.translate( dist * Math.cos( Math.toRadians( dir ) ), dist * Math.sin( Math.toRadians( dir ) ) );
			t.translate( px, py );
			t.shear( Math.tan( Math.toRadians( kx ) ), Math.tan( Math.toRadians( ky ) ) );
			t.scale( sx, sy );
			t.translate( -px, -py );
			return t.createTransformedShape( s );
		}

		/** Paints the shadow beneath the given item geometry. {@code lineWidth} is the item's
		 *  outline width, which a glow grows around.
		 *
		 *  <p>The silhouette is rendered to a buffer, its alpha is gaussian-blurred, and the
		 *  result is painted in the shadow colour. */
		public void paint( Graphics2D g, Shape s, boolean filled, double lineWidth ) {

			Shape ss = shape( s, filled, lineWidth );

			// σ is blur/2 for an outer shadow and a quarter of the radius for a glow; the
			// silhouette buffer is rendered at the device scale, never below 2x.
			double sigma = Math.max( 0.01, glow > 0 ? GLOW_BLUR * glow : blur / 2 );
			// Supersampling at least 2x keeps the blurred edge smooth at scale 1.
			double scale = Math.max( 2, Math.abs( g.getTransform().getScaleX() ) );
			Rectangle2D b = ss.getBounds2D();
			// The padding of 3σ + 1 matches the kernel radius in blur, so the blur tail is not cut
			// by the buffer edge.
			double pad = 3 * sigma + 1;

			Rectangle2D area = new Rectangle2D.Double( b.getX() - pad, b.getY() - pad,
					b.getWidth() + 2 * pad, b.getHeight() + 2 * pad );
			// Buffer size is in device pixels. Bounds of 100x20 with σ = 2 and scale 2 give a pad
			// of 7, an area of 114x34 and a 228x68 buffer.
			int w = (int)Math.ceil( area.getWidth() * scale ), h = (int)Math.ceil( area.getHeight() * scale );

			// The product is taken as a long so large sizes cannot overflow int before the cap
			// test.
			if( w <= 0 || h <= 0 || (long)w * h > 16_000_000 ) return; // degenerate, or too big to blur

			java.awt.image.BufferedImage im =
					new java.awt.image.BufferedImage( w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB );
			Graphics2D ig = im.createGraphics();
			ig.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			ig.scale( scale, scale );
			// With scale called before translate, points are translated first, so the area's
			// top-left lands on buffer pixel (0,0).
			ig.translate( -area.getX(), -area.getY() );
			// Only alpha is read back, so the fill colour here does not matter.
			ig.setColor( Color.BLACK );
			ig.fill( ss );
			ig.dispose();

			// Alpha channel of the silhouette, blurred; colour is re-stamped from the blurred alpha.

			int[] px = im.getRGB( 0, 0, w, h, null, 0, w );
			float[] a = new float[ px.length ];

			// The unsigned shift isolates the alpha byte as 0..255.
			for( int i = 0; i < a.length; i++ ) a[i] = ( px[i] >>> 24 ) / 255f;

			// σ is converted from user units to buffer pixels.
			a = blur( a, w, h, sigma * scale );

			int rgb = colour.getRGB() & 0xFFFFFF;
			double alpha = colour.getAlpha() / 255d;

			// Blurred sums can drift slightly above 1, so they are clamped before being scaled by
			// the shadow colour's own alpha.
			for( int i = 0; i < px.length; i++ )
				px[i] = ( (int)Math.round( Math.min( 1f, a[i] ) * alpha * 255 ) << 24 ) | rgb;

			im.setRGB( 0, 0, w, h, px, 0, w );
			// The inverse scale maps the buffer back onto the padded area in user space.
			g.drawImage( im, new java.awt.geom.AffineTransform(
					1 / scale, 0, 0, 1 / scale, area.getX(), area.getY() ), null );
		}

		/** Separable Gaussian blur of a single-channel image (returns a new buffer). */
		private static float[] blur( float[] a, int w, int h, double sigma ) {

			// A 3σ radius, rounded up. Only a non-positive σ gives r = 0, and then the input array
			// itself is returned.
			int r = (int)Math.ceil( 3 * sigma );

			if( r < 1 ) return a;

			float[] k = new float[ 2 * r + 1 ];
			float sum = 0;

			for( int i = -r; i <= r; i++ ) { float f = (float)Math.exp( -i * i / ( 2 * sigma * sigma ) ); k[i + r] = f; sum += f; }
			// The kernel is normalised to total weight 1, so a flat region keeps its alpha.
			for( int i = 0; i < k.length; i++ ) k[i] /= sum;

			float[] t = new float[ a.length ], o = new float[ a.length ];

			for( int y = 0; y < h; y++ ) for( int x = 0; x < w; x++ ) { // horizontal

				float v = 0;
				// Samples outside the buffer are dropped without renormalising, so alpha fades
				// near the edges; the padding keeps the silhouette clear of them.
				for( int i = -r; i <= r; i++ ) { int xx = x + i; if( xx >= 0 && xx < w ) v += k[i + r] * a[y * w + xx]; }
				t[y * w + x] = v;
			}

			for( int y = 0; y < h; y++ ) for( int x = 0; x < w; x++ ) { // vertical

				float v = 0;
				for( int i = -r; i <= r; i++ ) { int yy = y + i; if( yy >= 0 && yy < h ) v += k[i + r] * t[yy * w + x]; }
				o[y * w + x] = v;
			}

			return o;
		}
	}

	/** An 8x8 two-colour fill tile ({@code a:pattFill}), keyed by its DrawingML preset name. */
	public static final class Pattern {

		private final boolean[] on;   // 8x8 tile, row-major: the foreground (a:fgClr) cells
		private final Color fg;
		private final Color bg;

		public Pattern( boolean[] on, Color fg, Color bg ) {

			this.on = on; this.fg = fg; this.bg = bg;
		}

		public boolean[] getTile() { return on; }

		public Color getForeground() { return fg; }

		public Color getBackground() { return bg; }

		/** Tiles the pattern as a Java2D {@code TexturePaint}. */
		public java.awt.Paint paint() {

			// The tile is anchored at the user-space origin, so neighbouring shapes share one
			// phase. 8 cells over 6 units makes each cell 0.75 units.
			java.awt.image.BufferedImage tile =
					new java.awt.image.BufferedImage( 8, 8, java.awt.image.BufferedImage.TYPE_INT_ARGB );

			for( int y = 0; y < 8; y++ ) for( int x = 0; x < 8; x++ ) {

				// A null colour leaves the cell at the image's initial transparent value.
				Color c = on[ y * 8 + x ] ? fg : bg;
				if( c != null ) tile.setRGB( x, y, c.getRGB() );
			}

			// The 8x8 tile is anchored to a 6x6 user-space rectangle.

			return new java.awt.TexturePaint( tile, new Rectangle2D.Double( 0, 0, 6, 6 ) );
		}

		/** The 8x8 foreground mask of a DrawingML pattern preset (ST_PresetPatternVal). */
		public static boolean[] preset( String prst ) {

			boolean[] on = new boolean[ 64 ];
			int[] bayer = { 0, 32, 8, 40, 2, 34, 10, 42, 48, 16, 56, 24, 50, 18, 58, 26,
					12, 44, 4, 36, 14, 46, 6, 38, 60, 28, 52, 20, 62, 30, 54, 22,
					3, 35, 11, 43, 1, 33, 9, 41, 51, 19, 59, 27, 49, 17, 57, 25,
					15, 47, 7, 39, 13, 45, 5, 37, 63, 31, 55, 23, 61, 29, 53, 21 };

			for( int y = 0; y < 8; y++ ) for( int x = 0; x < 8; x++ ) {

				boolean v;
				// d is constant along down-right diagonals and u along up-right ones. The +8 keeps
				// x - y non-negative before the modulo; for example x = 0, y = 3 gives d = 5.
				int d = ( x - y + 8 ) % 8, u = ( x + y ) % 8;

				// A null prst throws here, since a string switch dereferences it.
				switch( prst ) {

					case "ltHorz": v = y % 4 == 0; break;
					case "dkHorz": v = y % 4 < 2; break;
					case "narHorz": v = y % 2 == 0; break;
					case "horz": v = ( y == 0 ); break;
					case "ltVert": v = x % 4 == 0; break;
					case "dkVert": v = x % 4 < 2; break;
					case "narVert": v = x % 2 == 0; break;
					case "vert": v = ( x == 0 ); break;
					case "dashHorz": v = ( y == 0 && x < 4 ) || ( y == 4 && x >= 4 ); break;
					case "dashVert": v = ( x == 0 && y < 4 ) || ( x == 4 && y >= 4 ); break;
					case "smCheck": v = ( x / 2 + y / 2 ) % 2 == 0; break;
					case "lgCheck": v = ( x / 4 + y / 4 ) % 2 == 0; break;
					case "smGrid": v = x % 4 == 0 || y % 4 == 0; break;
					case "lgGrid": case "cross": v = x == 0 || y == 0; break;
					case "dotGrid": v = ( x == 0 && y % 2 == 0 ) || ( y == 0 && x % 2 == 0 ); break;
					case "ltDnDiag": v = d % 4 == 0; break;
					case "dkDnDiag": v = d % 4 < 2; break;
					case "wdDnDiag": v = d < 3; break;
					case "dnDiag": v = d == 0; break;
					case "ltUpDiag": v = u % 4 == 3; break;
					case "dkUpDiag": v = u % 4 >= 2; break;
					case "wdUpDiag": v = u >= 5; break;
					case "upDiag": v = u == 7; break;
					case "dashDnDiag": v = d % 4 == 0 && y % 4 < 2; break;
					case "dashUpDiag": v = u % 4 == 3 && y % 4 < 2; break;
					case "diagCross": v = d == 0 || u == 7; break;

					default: // a percentage preset (pctNN): a Bayer-dithered shade, 50% otherwise.
					{
						// A pct name with a non-numeric suffix throws NumberFormatException. Any
						// other unknown name falls back to 50%.
						int pct = prst.startsWith( "pct" ) ? Integer.parseInt( prst.substring( 3 ) ) : 50;
						// pct 25 gives a threshold of round(16) = 16; cells whose table entry is
						// below it are on.
						v = bayer[ y * 8 + x ] < Math.round( pct * 64 / 100d );
					}
				}

				on[ y * 8 + x ] = v;
			}

			return on;
		}
	}

	/** A filled shape. {@code fill}/{@code line} are {@code null} when not painted; {@code role}
	 *  identifies the item within the chart. */
	public static final class Area {

		private final Shape shape;
		private final Color fill;
		private final Color line;
		private final double lineWidth;
		private final String role;
		private final Shape clip;   // outer clip path (clipRect) applied before painting
		private final boolean round; // round stroke joins/caps on the outline
		private Gradient gradient;  // a:gradFill (wins over fill)
		private Gradient lineGradient; // a:gradFill on the outline
		private Pattern pattern;    // a:pattFill (wins over fill, loses to gradient)
		private List<Shadow> shadows; // a:effectLst outer shadows / glows, painted below the fill
		private float[] dash; // dash intervals for the outline (else solid)

		public Area( Shape shape, Color fill, Color line, double lineWidth, String role ) {

			this( shape, fill, line, lineWidth, role, null, false );
		}

		public Area( Shape shape, Color fill, Color line, double lineWidth, String role, Shape clip ) {

			this( shape, fill, line, lineWidth, role, clip, false );
		}

		public Area( Shape shape, Color fill, Color line, double lineWidth, String role, Shape clip, boolean round ) {

			this.shape = shape; this.fill = fill; this.line = line; this.lineWidth = lineWidth; this.role = role;
			this.clip = clip; this.round = round;
		}

		public Shape getShape() { return shape; }

		public Color getFill() { return fill; }

		public Color getLine() { return line; }

		public double getLineWidth() { return lineWidth; }

		public String getRole() { return role; }

		/** The {@code clipRect} to intersect before painting, or {@code null}. */
		public Shape getClip() { return clip; }

		/** Round stroke joins/caps. */
		public boolean isRound() { return round; }

		/** An a:gradFill, painted instead of {@link #fill} where set. */
		public Gradient getGradient() { return gradient; }

		public void setGradient( Gradient g ) { this.gradient = g; }

		/** An a:gradFill on the outline, painted instead of {@link #line} where set. */
		public Gradient getLineGradient() { return lineGradient; }

		public void setLineGradient( Gradient g ) { this.lineGradient = g; }

		/** An a:pattFill, painted instead of {@link #fill} where set (and without a gradient). */
		public Pattern getPattern() { return pattern; }

		public void setPattern( Pattern p ) { this.pattern = p; }

		/** Outer shadows and glows ({@code a:effectLst}), painted below the fill. */
		public List<Shadow> getShadows() { return shadows; }

		public void setShadows( List<Shadow> s ) { this.shadows = s; }

		/** Dash intervals for a dashed outline (even indices on), or null. */
		public float[] getDash() { return dash; }

		public void setDash( float[] d ) { this.dash = d; }
	}

	/** A text run. {@code spacing} carries an OOXML character {@code spc} override (extra
	 *  tracking); Java2D approximates it with per-glyph {@code drawString} at
	 *  {@code position(i) + i * spacing}. */
	public static final class Text {

		private final String text;
		private final String face;   // CSS font-family, for the vector backends
		private final Font font;
		private final Color colour;
		private final double x;        // left edge of the string
		private final double baseline;
		private final double width;    // rendered advance
		private final double angle;    // rotation about (x, baseline), degrees
		private final String role;
		private final double spacing;  // OOXML a:spc character spacing (0 = none)

		public Text( String text, String face, Font font, Color colour, double x, double baseline,
				double width, double angle, String role ) {
			this( text, face, font, colour, x, baseline, width, angle, role, 0 );
		}

		public Text( String text, String face, Font font, Color colour, double x, double baseline,
				double width, double angle, String role, double spacing ) {

			this.spacing = spacing;
			this.text = text; this.face = face; this.font = font; this.colour = colour;
			this.x = x; this.baseline = baseline; this.width = width; this.angle = angle; this.role = role;
		}

		public String getText() { return text; }

		public String getFace() { return face; }

		public Font getFont() { return font; }

		public Color getColour() { return colour; }

		public double getX() { return x; }

		public double getBaseline() { return baseline; }

		public double getWidth() { return width; }

		public double getAngle() { return angle; }

		public String getRole() { return role; }

		public double getSpacing() { return spacing; }
	}

	private final double width;
	private final double height;
	private final List<Object> items = new ArrayList<>();
	private final Map<String, Rectangle2D> boxes = new LinkedHashMap<>();
	/**
	 * Linked maps keep insertion order for callers that iterate.
	 */
	private final Map<String, double[][]> slices = new LinkedHashMap<>();

	/** Axis geometry for mapping values to display coordinates. */
	private double[] valueAxis;
	private double[] xAxis;

	public Drawing( double width, double height ) {

		this.width = width; this.height = height;
	}

	public void add( Area a ) { items.add( a ); }

	public void add( Text t ) { items.add( t ); }

	public double getWidth() { return width; }

	public double getHeight() { return height; }

	public List<Object> getItems() { return items; }

	/** Labelled element boxes in display coordinates, keyed by role. */
	public Map<String, Rectangle2D> getBoxes() { return boxes; }

	/** Per-point slice geometry in display coordinates, keyed by name. */
	public Map<String, double[][]> getSlices() { return slices; }

	/** The value axis geometry, or {@code null} when not set. */
	public double[] getValueAxis() { return valueAxis; }

	public void setValueAxis( double[] valueAxis ) { this.valueAxis = valueAxis; }

	/** The x axis geometry, or {@code null} when not set. */
	public double[] getXAxis() { return xAxis; }

	public void setXAxis( double[] xAxis ) { this.xAxis = xAxis; }

	/** Whether the shape is a horizontal or vertical line. */
	private static boolean level(Shape s) {

		// Only Line2D qualifies, so paths and diagonal lines are never snapped.
		if (!(s instanceof Line2D)) return false;

		var l = (Line2D) s;
		return l.getX1() == l.getX2() || l.getY1() == l.getY2();
	}

	/** Paints the list in order (areas and text interleaved, so axis labels stay on top). */
	public void paint( Graphics2D g ) {
		paint(g, false);
	}

	/**
	 * @param snapToPixel draw rectangles and horizontal/vertical lines without anti-aliasing, so
	 *                    they land on whole pixels, and draw kerned text in one piece.
	 */
	public void paint( Graphics2D g, boolean snapToPixel ) {

		for( Object o : items ) {

			if( o instanceof Area ) {

				Area a = (Area)o;
				// The clip and the anti-alias hint are saved per item and restored after it, so
				// settings never leak into later items.
				java.awt.Shape saved = g.getClip();
				Object aa = g.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
				// Only rectangles and axis-aligned lines lose anti-aliasing; curves stay smooth.
				boolean crisp = snapToPixel && ( a.shape instanceof Rectangle2D || level( a.shape ) );
				if( crisp ) g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );

				// This intersects with any clip already on the graphics; the saved clip is put
				// back after the item.
				if( a.clip != null ) g.clip( a.clip );

				// Shadows are painted first and inside the clip. A missing outline passes width 0,
				// so a glow grows from the bare path.
				if( a.shadows != null )
					for( Shadow sh : a.shadows )
						sh.paint( g, a.shape, a.fill != null || a.gradient != null || a.pattern != null,
								a.line == null ? 0 : a.lineWidth );

				// Precedence is gradient, then pattern, then flat fill.
				if( a.gradient != null ) { g.setPaint( a.gradient.paint( a.shape.getBounds2D() ) ); g.fill( a.shape ); }
				else if( a.pattern != null ) { g.setPaint( a.pattern.paint() ); g.fill( a.shape ); }
				else if( a.fill != null ) { g.setColor( a.fill ); g.fill( a.shape ); }

				// A width of 0 suppresses the outline even when a line colour is set.
				if( a.line != null && a.lineWidth > 0 ) {

					if( a.lineGradient != null ) {

						java.awt.Stroke st = new java.awt.BasicStroke( (float)a.lineWidth,
								java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER );
						// The gradient spans the stroked outline's bounds, so a horizontal line
						// still has a height of lineWidth. This stroke is used only for its
						// bounds, so dash and round are ignored here.
						g.setPaint( a.lineGradient.paint( st.createStrokedShape( a.shape ).getBounds2D() ) );
					}
					else g.setColor( a.line );

					// A miter limit of 10 and a phase of 0 are used for dashes, so the dash
					// pattern restarts at each shape.
					g.setStroke( a.dash != null
							? new java.awt.BasicStroke( (float)a.lineWidth,
								a.round ? java.awt.BasicStroke.CAP_ROUND : java.awt.BasicStroke.CAP_BUTT,
								a.round ? java.awt.BasicStroke.JOIN_ROUND : java.awt.BasicStroke.JOIN_MITER,
								10, a.dash, 0 )
							: a.round
								? new java.awt.BasicStroke( (float)a.lineWidth, java.awt.BasicStroke.CAP_ROUND,
									java.awt.BasicStroke.JOIN_ROUND )
								: new java.awt.BasicStroke( (float)a.lineWidth, java.awt.BasicStroke.CAP_BUTT,
									java.awt.BasicStroke.JOIN_MITER ) );
					g.draw( a.shape );
				}

				if( a.clip != null ) g.setClip( saved );
				if( crisp ) g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, aa );
			}
			else {

				Text t = (Text)o;
				g.setColor( t.colour );
				g.setFont( t.font );

				if( t.angle == 0 )
					drawString( g, t, snapToPixel );
				else {

					java.awt.geom.AffineTransform saved = g.getTransform();
					// Rotation is about (x, baseline). The saved transform is restored so later
					// items are not rotated.
					g.rotate( Math.toRadians( t.angle ), t.x, t.baseline );
					drawString( g, t, snapToPixel );
					g.setTransform( saved );
				}
			}
		}
	}

	private static void drawString( Graphics2D g, Text t, boolean snapToPixel ) {

		float x = (float)t.x, y = (float)t.baseline;

		// a:spc character spacing: place each glyph at its laid-out position plus i * spacing.

		if( t.spacing != 0 && t.text.length() > 1 ) {

			char[] cs = t.text.toCharArray();
			java.awt.font.GlyphVector gv = t.font.layoutGlyphVector(
					g.getFontRenderContext(), cs, 0, cs.length, java.awt.Font.LAYOUT_LEFT_TO_RIGHT );

			// Per-glyph placement needs one glyph per char. Otherwise the run falls through to the
			// kerning or plain path.
			if( gv.getNumGlyphs() == cs.length ) {

				// Spaces are not drawn but still count in i. With spacing 2, the glyph at index 2
				// is shifted 4 units.
				for( int i = 0; i < cs.length; i++ )
					if( cs[i] != ' ' )
						g.drawString( String.valueOf( cs[i] ),
								x + (float)( gv.getGlyphPosition( i ).getX() + i * t.spacing ), y );
				return;
			}
		}

		// Kerned text off-raster: split the run at each kerned pair and draw every chunk at its
		// laid-out position. If glyphs don't map one-to-one to chars, draw the whole run.

		if( !snapToPixel && java.awt.font.TextAttribute.KERNING_ON.equals( t.font.getAttributes()
				.get( java.awt.font.TextAttribute.KERNING ) ) && t.text.length() >= 2 ) {

			char[] cs = t.text.toCharArray();
			java.awt.font.GlyphVector gv = t.font.layoutGlyphVector(
					g.getFontRenderContext(), cs, 0, cs.length, java.awt.Font.LAYOUT_LEFT_TO_RIGHT );

			if( gv.getNumGlyphs() != cs.length ) { g.drawString( t.text, x, y ); return; }

			// i runs to cs.length inclusive so the last chunk is flushed.
			for( int start = 0, i = 1; i <= cs.length; i++ ) {

				// A pair counts as kerned when glyph i does not start at the previous glyph's
				// position plus its advance.
				boolean kerned = i < cs.length && Math.abs(
						gv.getGlyphPosition( i ).getX() - gv.getGlyphPosition( i - 1 ).getX()
						- gv.getGlyphMetrics( i - 1 ).getAdvanceX() ) > 1.0e-4;

				if( i == cs.length || kerned ) {

					g.drawString( new String( cs, start, i - start ),
							x + (float)gv.getGlyphPosition( start ).getX(), y );
					start = i;
				}
			}

			return;
		}

		g.drawString( t.text, x, y );
	}
}
