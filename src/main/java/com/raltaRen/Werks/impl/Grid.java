/*
 * Groups map shapes into rows of elements converted to map coordinates through the MapDisplay, and
 * snaps a point to the centre of the element that contains it. Callers pass first=true to start
 * each new row. nearest stops its scans early, so rows must be added top to bottom and the
 * elements in each row left to right.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.gui.MapDisplay;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;

public class Grid
{
    /**
     * Every row holds at least one element, because add creates a row only right before appending
     * to it; nearest relies on this when it calls row.get(0).
     */
    private ArrayList<ArrayList<GridElement>> rows = new ArrayList<ArrayList<GridElement>>();
    private ArrayList<GridElement> currentRow;
    private MapDisplay map;

    @Override
    protected void finalize() throws Throwable
    {
        rows = null;
        currentRow = null;
        map = null;
        super.finalize();
    }

    public Grid( MapDisplay md )
    {
        map = md;
    }

    public void add( Shape s, boolean first )
    {
        // The first call always opens a row, even when first is false.
        if ( currentRow == null || first )
        {
            currentRow = new ArrayList<GridElement>();
            rows.add( currentRow );
        }
        currentRow.add( new GridElement( s ) );
    }

    public Point2D nearest( Point2D p )
    {
        for( ArrayList<GridElement> row : rows )
        {
            GridElement g = row.get( 0 );
            Rectangle2D r = g.getBounds();
            r.setFrame( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
            if ( p.getY() >= r.getY() && p.getY() <= r.getY() + r.getHeight() )
            {
                for( GridElement col : row )
                {
                    r = col.getBounds();
                    r.setFrame( r.getX(), r.getY(), r.getWidth(), r.getHeight() );
                    if ( p.getX() >= r.getX() && p.getX() <= r.getX() + r.getWidth() )
                    {
                        if ( col.contains( p ) )
                        {
                            Point2D pp = col.getCentre();
                            return new Point2D.Double( pp.getX(), pp.getY() );
                        }
                    } else if( r.getX() + r.getWidth() > p.getX() )
                    {
                        break;
                    }
                }
            } else if( r.getY() + r.getHeight() > p.getY() )
            {
                break;
            }
        }
        return null;
    }

    /*
     *  Class to contain part of a map.  May be a single polygon or a combination
     *  of polygons.
     */
    class GridElement
    {
        GeneralPath gp = new GeneralPath();
        Point2D centre;
        Rectangle2D bounds;

        @Override
        protected void finalize() throws Throwable
        {
            gp = null;
            centre = null;
            super.finalize();
        }

        public GridElement( Shape s )
        {
            PathIterator pi = s.getPathIterator( null );
            float[] pts = new float[6];
            while ( !pi.isDone() )
            {
                Arrays.fill( pts, 0 );
                int seg = pi.currentSegment( pts );

                switch (seg)
                {
                    case PathIterator.SEG_MOVETO:
                        if ( map != null )
                        {
                            Point2D pp = map.computeMapLocation( pts[0], pts[1] );
                            gp.moveTo(  (float)pp.getX(), (float)pp.getY() );
                        }
                        break;
                    case PathIterator.SEG_LINETO:
                        if ( map != null )
                        {
                            Point2D pp = map.computeMapLocation( pts[0], pts[1] );
                            gp.lineTo( (float)pp.getX(), (float)pp.getY() );
                        }
                        break;

                    case PathIterator.SEG_CLOSE:
                        gp.closePath();
                        break;
                    default:
                        break;
                }
                pi.next();
            }
            // Bounds and centre are computed once; for example, bounds at (10,20) sized 40x60 give
            // the centre (30,50).
            bounds = gp.getBounds2D();
            centre = new Point2D.Double( bounds.getX() + bounds.getWidth()/2, bounds.getY() + bounds.getHeight()/2 );
        }

        public Rectangle2D getBounds()
        {
            return bounds;
        }

        public boolean contains( Point2D p )
        {
            return gp.contains( p );
        }

        public Point2D getCentre()
        {
            return centre;
        }
    }

}
