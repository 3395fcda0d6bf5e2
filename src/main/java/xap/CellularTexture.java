/*
 * Builds a procedural cellular texture. The constructor scatters random seed points, scores every
 * pixel by its wrapped distance to the nearest seeds, scales those scores into a colour range, and
 * writes them into the image buffer. The four CellType singletons decide how the scores are
 * formed. The steps must run in a fixed order, because each one reads the array the one before it
 * fills. Afterwards cleanup drops the points, the sorter and the index array, so findNearest
 * cannot be called once construction is done.
 */
package xap;

import com.shavenpuppy.jglib.Image;
import com.shavenpuppy.jglib.algorithms.RadixSort;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;

import java.nio.ByteBuffer;

import org.lwjgl.util.Point;

public class CellularTexture extends Image {

  public static final long serialVersionUID = 1L;

  /** Cell type */
  public static abstract class CellType {

    /** Name */
    private final String name;

    /** Constructor */
    CellType(String name) {
      this.name = name;
    }

    /** @return name */
    public String toString() {
      return name;
    }

    /** @return color */
    public abstract int getColor( int x, int y, CellularTexture t );

    /** Post process the index */
    public int postProcess(int c, int minValue, int maxValue) {
      return c;
    }

  }

  /** Fungus texture type */
  private static final class Fungus extends CellType {
    Fungus() { super( "fungus" ); }
    /**
     * A scratch array that findNearest refills on each call, so one instance serves every texture
     * that uses this type.
     */
    Point[] p = new Point[1];
    public int getColor( int x, int y, CellularTexture t ) {
      t.findNearest( x, y, p );
      return t.wrappedDistanceSquared( x, y, p[0].getX(), p[0].getY() );
    }
  }

  /** Germs texture type (inverted fungus) */
  private static final class Germs extends CellType {
    Germs() { super( "germs" ); }
    Point[] p = new Point[1];
    public int getColor( int x, int y, CellularTexture t ) {
      t.findNearest( x, y, p );
      int dist = t.wrappedDistance( x, y, p[0].getX(), p[0].getY() );
      return dist * dist;
    }
    public int postProcess( int c, int minValue, int maxValue ) {
      // Reflects the score within the min-max span, so bright and dark swap once calculateImage
      // normalises it.
      return maxValue - minValue - c;
    }
  }

  /** Cells Texture type */
  private static final class Cells extends CellType {
    Cells() { super( "cells" ); }
    Point[] p = new Point[2];
    public int getColor( int x, int y, CellularTexture t ) {
      t.findNearest( x, y, p );
      int dist0 = t.wrappedDistance( x, y, p[1].getX(), p[1].getY() );
      int dist1 = t.wrappedDistance( x, y, p[0].getX(), p[0].getY() );
      // The nearest distance minus the second-nearest distance. This is zero or negative, and it
      // is zero along the borders between cells.
      return dist1 - dist0;
    }
  }

  /** Disease Texture type */
  private static final class Disease extends CellType {
    Disease() { super( "disease" ); }
    /** Points */
    Point[] p = new Point[2];
    public int getColor( int x, int y, CellularTexture t ) {
      t.findNearest( x, y, p );
      int dist0 = t.wrappedDistance( x, y, p[1].getX(), p[1].getY() );
      int dist1 = t.wrappedDistance( x, y, p[0].getX(), p[0].getY() );
      return dist1 * dist0;
    }
  }
  /**
   * Static variables:
   */

  /** The Fungus texture type */
  public static final CellType FUNGUS = new Fungus();

  /** The Cell texture type */
  public static final CellType CELLS = new Cells();

  /** The Germs texture type */
  public static final CellType GERMS = new Germs();

  /** The Disease texture type */
  public static final CellType DISEASE = new Disease();

  /** Random objects for drawing */
  public static final CellType[] RANDOM = new CellType[] {
    FUNGUS,
    CELLS,
    GERMS,
    DISEASE
  };

  /** Decode */
  public static CellType decode(String name) throws Exception {
    for ( int i = 0 ; i < RANDOM.length ; i ++ ) {
      if ( RANDOM[i].name.equals( name ) ) return RANDOM[i];
    }
    // Thrown for any name that matches none of the four types in RANDOM.
    throw new Exception( new StringBuffer( "Failed to decode texture type '" ).append( name ).append( "'" ).toString() );
  }

  /** Get a randomly generated code */
  public static String randomCode() {
    return RANDOM[Util.random(0,RANDOM.length-1)].name;
  }

  /**
   * Member variables:
   */

  /** The object type */
  private CellType cellType;

  /** The color sequence to render with */
  private ColorSequenceResource colorSequence;

  /** Number of points to scatter */
  private int numPoints;

  /** Point */
  private transient Point[] point;

  /** Index array */
  private transient int[] index;

  /** Minimum distance generated */
  private int minDist;

  /** Maximum distance generated */
  private int maxDist;

  /** Sorter */
  private RadixSort sort = new RadixSort();

  /** Constructor */
  public CellularTexture( int width, int height, int imageFormat, CellType cellType, int numPoints, ColorSequenceResource colorSequence ) {
    super( width, height, imageFormat );
    this.cellType = cellType;
    this.numPoints = numPoints;
    this.colorSequence = colorSequence;

    // Order matters: calculateImage needs the seed points, convertImage needs the index array, and
    // cleanup must come last.
    createPoints();
    calculateImage();
    convertImage();
    cleanup();
  }

  /** Create points */
  private void createPoints() {

    point = new Point[numPoints];
    for ( int i = 0 ; i < numPoints ; i++ ) {
      point[i] = new Point( Util.random( 0, getWidth()-1 ), Util.random( 0, getHeight()-1 ) );
    }
  }

  /** Calculates the index array */
  private void calculateImage() {
    int i = 0;
    minDist = Integer.MAX_VALUE;
    maxDist = Integer.MIN_VALUE;
    // One score per pixel in row-major order, so pixel (x, y) sits at y * width + x.
    index = new int[getWidth() * getHeight()];

    for ( int y = 0 ; y < getHeight() ; y++ ) {
      for ( int x = 0 ; x < getWidth() ; x++ ) {
        int dist;

        dist = cellType.getColor( x, y, this );

        if ( dist < minDist ) minDist = dist;
        if ( dist > maxDist ) maxDist = dist;

        index[i++] = dist;
      }
    }

    int range;

    if ( colorSequence != null )
      range = colorSequence.getDuration();
    else
      range = 255;

    for ( int j = 0 ; j < index.length ; j++ ) {
      index[j] = cellType.postProcess( index[j], minDist, maxDist );
      // Maps each score linearly onto 0..range with integer division. For example, with range 255,
      // min 0 and max 100, a score of 50 becomes 255 * 50 / 100 = 127.
      index[j] = range * ( index[j] - minDist ) / ( maxDist - minDist );
    }
  }

  /** Convert index array to image data */
  private void convertImage() {
    ByteBuffer buf = getData();

    // Single byte per pixel formats take the index directly
    if ( getType() == 8 || getType() == 2 ) {
      for ( int i = 0 ; i < index.length ; i++ ) {
        // The cast keeps only the low eight bits of each index.
        buf.put( (byte) index[i] );
      }
    } else {
      // A single Color is reused for every pixel; the colour sequence overwrites it at each index
      // before it is written.
      org.lwjgl.util.Color c = new org.lwjgl.util.Color();

      // Each remaining type code writes the looked-up colour's components in a different byte
      // order.
      if ( getType() == 0 ) {

        for ( int i = 0 ; i < index.length ; i++ ) {
          colorSequence.getColor( index[i], c );
          c.writeRGB( buf );
        }

      } else if ( getType() == 1 ) {

        for ( int i = 0 ; i < index.length ; i++ ) {
          colorSequence.getColor( index[i], c );
          c.writeRGBA( buf );
        }

      } else if ( getType() == 5 ) {

        for ( int i = 0 ; i < index.length ; i++ ) {
          colorSequence.getColor( index[i], c );
          c.writeABGR( buf );
        }

      } else if ( getType() == 6 ) {

        for ( int i = 0 ; i < index.length ; i++ ) {
          colorSequence.getColor( index[i], c );
          c.writeBGR( buf );
        }

      } else if ( getType() == 7 ) {

        for ( int i = 0 ; i < index.length ; i++ ) {
          colorSequence.getColor( index[i], c );
          c.writeBGRA( buf );
        }

      } else if ( getType() == 4 ) {

        for ( int i = 0 ; i < index.length ; i++ ) {
          colorSequence.getColor( index[i], c );
          c.writeARGB( buf );
        }

      } else if ( getType() == 3 ) {

        for ( int i = 0 ; i < index.length ; i++ ) {
          colorSequence.getColor( index[i], c );
          buf.put( c.getRedByte() );
          buf.put( c.getAlphaByte() );
        }

      } else {
        assert false : "Unsupported image type";
      }
    }

    // Flips the buffer so it can be read from its start, after the puts have advanced its
    // position.
    buf.flip();
  }

  /** Cleanup */
  private void cleanup() {
    point = null;
    sort = null;
    index = null;
  }

  /** Finds the wrapped distance between two points */
  private int wrappedDistance( int x0, int y0, int x1, int y1 ) {
    // Takes the square root in fixed point and converts back, so the distance is truncated to an
    // integer.
    return FPMath.intValue( FPMath.sqrt( FPMath.fpValue( wrappedDistanceSquared( x0, y0, x1, y1 ) ) ) );
  }

  /** Find the wrapped distance squared */
  private int wrappedDistanceSquared( int x0, int y0, int x1, int y1 ) {
    int dx = Math.abs( x0 - x1 );
    int dy = Math.abs( y0 - y1 );

    // Wraps around the edges so the texture tiles. For example, with width 64, x0 = 2 and x1 = 60
    // give dx = 58, which is more than 32, so dx becomes 64 - 58 = 6.
    if ( dx > ( getWidth() >> 1 ) ) {
      dx = getWidth() - dx;
    }
    if ( dy > ( getHeight() >> 1 ) ) {
      dy = getHeight() - dy;
    }

    return ( dx * dx + dy * dy );
  }

  /** Finds the nearest points and sets these, in order, into the given array */
  private void findNearest(int x, int y, Point[] ret) {

    // Store dist squared and point
    final class Dist implements RadixSort.Sortable {
      final int dist;
      final Point p;
      Dist( Point p, int dist ) {
        this.p = p;
        this.dist = dist;
      }
      public int sortOrder() {
        return dist;
      }
    }

    // Scores every seed point on each call, so generating the whole image costs pixels times
    // points.
    Dist[] dists = new Dist[point.length];

    for ( int i = 0 ; i < point.length ; i++ ) {
      dists[i] = new Dist( point[i], wrappedDistanceSquared( x, y, point[i].getX(), point[i].getY() ) );
    }

    // The radix sort leaves the array in place and returns indices ordered by ascending squared
    // distance.
    sort.resetIndices().sort( dists, dists.length );
    int[] idx = sort.getIndices();
    // Copies as many of the nearest points as ret holds, closest first. The number of seed points
    // must be at least ret.length.
    for ( int i = 0 ; i < ret.length ; i++ ) {
      ret[i] = dists[idx[i]].p;
    }

  }

}
