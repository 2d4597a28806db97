package com.raltaRen.Werks.util;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * All state here is static and shared by every caller: one cached screen device, one running
 * scroll animation and one recorded popup menu.
 */
public class Util
{
	/**
	 * start, end and current are read by the animator's timing callbacks. A new animated centerOn
	 * stops the previous animator before replacing them.
	 */
	private static Animator animator;
	private static Point start;
	private static Point end;
	private static Point current;
	private static GraphicsDevice frameGD;
	private static JPopupMenu menu;
	
	public static BufferedImage createCompatibleImage(int width, int height)
	{
		return createCompatibleImage(width, height, Transparency.OPAQUE);
	} // createCompatibleImage

	public static void runOnDispatchThread(Runnable r)
	{
		// invokeLater always queues the task, even when called on the dispatch thread, so r runs
		// after this returns.
		EventQueue.invokeLater(r);
	} // runOnDispatchThread
	
    public static BufferedImage createCompatibleImage(int width,
    		int height, int transparency)
    {
  	  // The device is chosen once and cached. It is the screen containing the top-left corner of
  	  // the saved frame bounds, so later frame moves are not reflected.
  	  if ( frameGD == null )
  	  {
		  GraphicsDevice gd = null;
		  Rectangle r = Mapper.config.getFrameBounds();
		  if ( r != null )
		  {
			  for (GraphicsDevice gdd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
			  {
				  for ( GraphicsConfiguration gc : gdd.getConfigurations())
				  {
					  Rectangle bounds = gc.getBounds();
					  if ( bounds.contains(r.x, r.y) )
					  {
						  gd = gdd;
						  // This break leaves only the configuration loop; the check below ends
						  // the device loop.
						  break;
					  }
				  }
				  if ( gd != null )
					  break;
			  } // for
		  }
		  // With no saved bounds, or no screen containing the corner, the default screen device is
		  // used.
		  if ( gd == null )
		  	frameGD = GraphicsEnvironment.
		  		getLocalGraphicsEnvironment().
		  		getDefaultScreenDevice();
		  else
		  	frameGD = gd;
  	  }
      // Sizes are clamped to at least 1, so a zero or negative width or height yields a 1-pixel
      // dimension.
      return frameGD.getDefaultConfiguration().createCompatibleImage(
      		Math.max(width, 1), Math.max(height, 1), transparency);
    } // createCompatibleImage

    /** Sets pixels in the specified image using the format provided by the
     *  ColorModel of java.awt.Image.  This method may be significantly faster
     *  than the equivalent BufferedImage.setRGB method if the image type is
     *  TYPE_INT_RGB or TYPE_INT_ARGB.  In other cases, BufferedImage.setRGB is
     *  invoked.
     *
     */
	public static void setPixels(BufferedImage img, int x, int y, int w, int h, int[] pixels) 
	{
		// A null array or a zero width or height is a no-op. Otherwise the array needs at least
		// w*h entries, e.g. 40 for a 10x4 region.
		if (pixels == null || w == 0 || h == 0)
		{
			return;
		}
		else if (pixels.length < w * h)
		{
			throw new IllegalArgumentException("pixels array must have a length" +
					" >= w*h");
		}
		
		int imageType = img.getType();
		// These two types store one packed int per pixel, so the array is written straight into
		// the raster. Other types go through setRGB, which converts each pixel.
		if (imageType == BufferedImage.TYPE_INT_RGB || 
				imageType == BufferedImage.TYPE_INT_ARGB)
		{
			WritableRaster raster = img.getRaster();
			raster.setDataElements(x, y, w, h, pixels);
		}
		else
    {
      // Unmanages the image
      img.setRGB(x, y, w, h, pixels, 0, w);
    }
	} // setPixels

    /** Returns pixels from the specified image using the format provided by the
     *  ColorModel of java.awt.Image.  This method may be significantly faster
     *  than the equivalent BufferedImage.getRGB method if the image type is
     *  TYPE_INT_RGB or TYPE_INT_ARGB.  In other cases, BufferedImage.getRGB
     *  is invoked.
     *
     *@param  img     the image
     *@param  x       x coord of the region to retrieve
     *@param  y       y coord of the region to retrieve
     *@param  w       width of the region to retrive
     *@param  h       height of the region to retrive
     *@param  pixels  the destination array, or null to allocate
     *@return         the pixels
     */
    public static int[] getPixels(BufferedImage img, int x, int y, int w, int h, int[] pixels)
    {
        // A zero-sized region returns a new empty array and ignores any array passed in.
        if (w == 0 || h == 0)
        {
            return new int[0];
        }
        else if (pixels == null)
        {
            pixels = new int[w * h];
        }
        else if (pixels.length < w * h)
        {
            throw new IllegalArgumentException("pixels array must have a length >= w*h");
        }

        int imageType = img.getType();
        if (imageType == BufferedImage.TYPE_INT_RGB || imageType == BufferedImage.TYPE_INT_ARGB)
        {
            Raster raster = img.getRaster();
            return (int[]) raster.getDataElements(x, y, w, h, pixels);
        }
        // Unmanages the image
        return img.getRGB(x, y, w, h, pixels, 0, w);
    }

    /** Returns the bounds of the screen containing the location of the given
     *  component (or of its top level window, if it is a showing JComponent).
     *  If no screen contains that location, the default toolkit screen size
     *  is returned.
     */
    public static Rectangle getScreenSize(Component c)
    {
      Point p;
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] gds = ge.getScreenDevices();

      // A showing JComponent uses its top-level window's screen position. Other components use
      // getLocation, which is relative to their parent.
      if ( c != null && c.isShowing() )
      {
        if ( c instanceof JComponent )
          p = ((JComponent)c).getTopLevelAncestor().getLocationOnScreen();
        else
            p = c.getLocation();
      }
      else
      if ( c != null )
      	p = c.getLocation();
      else
        p = new Point();
      
      // Negative coordinates are clamped to 0, so a window hanging off the left or top edge picks
      // the screen containing that axis origin.
      int x = (p.x<0?0:p.x);
      int y = (p.y<0?0:p.y);
      for ( int j = 0; j < gds.length; j++ )
      {
        GraphicsDevice gd = gds[j];
        GraphicsConfiguration[] gc = gd.getConfigurations();
        for ( int i = 0; i < gc.length; i++ )
        {
          Rectangle bounds = gc[i].getBounds();
          // The right and bottom edges are exclusive, so a point on a shared border belongs to the
          // next screen.
          if ( x >= bounds.x && x < (bounds.x + bounds.width) &&
            y >= bounds.y && y < (bounds.y + bounds.height))
          {
            return bounds;
          }
        }
      }
      // The fallback rectangle always starts at 0,0.
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      return new Rectangle(0, 0, d.width, d.height);
    }

    /**
     * The menu is recorded so cancelMenu can hide it later. A null menu is ignored and leaves any
     * earlier record in place.
     */
    public static void showMenu(MouseEvent e, JPopupMenu menu)
    {
    	if ( menu == null )
    		return;
    	
    	Util.menu = menu;
        menu.show(e.getComponent(), e.getX(), e.getY());
    }
    
    public static void cancelMenu()
    {
    	cancelMenu(null);
    }
    
    public static void cancelMenu(Component owner)
    {
    	// With no owner, any recorded menu is hidden. With an owner, the menu is hidden only if
    	// that owner invoked it or if its invoker is a JTree; otherwise it stays showing and
    	// recorded.
    	if ( owner == null || menu == null )
    	{
    		if ( menu != null )
    		{
    			menu.setVisible(false);
    			menu = null;
    		}
    	}
    	else
    	{
    		if ( menu.getInvoker() == owner )
    		{
    			menu.setVisible(false);
    			menu = null;
    		}
    		else
    		if ( menu.getInvoker() instanceof JTree )
    		{
    			menu.setVisible(false);
    			menu = null;
    		}
    	}
    }
    
    /** Positions the given map display so its viewport is centered on the
     *  input position.
     *  @param md The MapDisplay whose viewport is adjusted.
     *  @param op The position to place in the centre of the viewport.  If
     *  the op parameter is null, then the method returns without doing
     *  anything.
     *  @param use_anim When true, the viewport is scrolled to the new
     *  position with an animation.
     */
	public static void centerOn(MapDisplay md, Point op, boolean use_anim)
	{
		// The default animation length is 1000 ms.
		centerOn(md, null, op, use_anim, 1000, null);
	} // centerOn

	public static void centerOn(MapDisplay md, Point op, boolean use_anim, int animDuration)
	{
		centerOn(md, null, op, use_anim, animDuration, null);
	} // centerOn

	public static void centerOn(MapDisplay md, Point op, boolean use_anim, TimingTarget timingTarget)
	{
		centerOn(md, null, op, use_anim, 1000, timingTarget);
	} // centerOn

    
    public static void centerOn(BaseIcon bi, boolean use_anim)
    {
    	// bi is dereferenced here, so it must not be null. The map comes from bi.getParentMap().
    	centerOn(null, bi, bi.getCentre(), use_anim, 1000, null);
    }
	public static void centerOn(MapDisplay md, BaseIcon bi, Point op, boolean use_anim,
			int animDuration, TimingTarget timingTarget)
	{
		// Every exit that skips the animation still calls timingTarget.end(), so a caller waiting
		// on it always gets the callback.
		if (op == null)
		{
			if ( timingTarget != null )
				timingTarget.end();
			return;
		}

		Point p = new Point(op);
		
		// When an icon is given, its parent map replaces any md passed in.
		if (bi != null)
			md = bi.getParentMap();
		
		if ( md == null )
		{
			if ( timingTarget != null )
				timingTarget.end();
			return;
		}

		Rectangle r = md.getViewRect();
		// Shifts the view so p sits at its centre. For example, an 800x600 view with p at 1000,700
		// gives r at 600,400. On a 1200-wide map the largest x is 400, so r.x becomes 400. A map
		// narrower than the view pins x to 0.
		r.x = p.x - r.width/2;
		r.y = p.y - r.height/2;
		
		if ( r.x < 0 || ((md.getMapWidth() - r.width) < 0) )
			r.x = 0;
		else
		if ( r.x > (md.getMapWidth() - r.width) )
			r.x = md.getMapWidth() - r.width;

		if ( r.y < 0 || ((md.getMapHeight() - r.height) < 0) )
			r.y = 0;
		else
		if ( r.y > (md.getMapHeight() - r.height) )
			r.y = md.getMapHeight() - r.height;

		// From here on, p is the target top-left view position, not the centre.
		p.x = r.x;
		p.y = r.y;

		if ( use_anim )
		{
			if ( animator != null )
			{
				animator.stop();
				animator = null;
			}
			if ( animator == null )
			{
                final BaseIcon fbi = bi;
                start = md.getViewPosition();
                end = p;
                current = new Point(start);

				// When already there, nothing animates. The icon flashes and end() is called at
				// once.
				if ( start.equals(end) ) 
				{
					if ( fbi != null )
						fbi.flashIcon(ImageCache.getThemeColour("FlashColor", Color.white));
					
					if ( timingTarget != null )
						timingTarget.end();
				}
				else
				{
					final MapDisplay fmd = md;
					animator = new Animator(animDuration,
			             new TimingTarget() {
			                 public void timingEvent(float fraction) {
			                     // Linear step between start and end. For example, start.x 0,
			                     // end.x 400 and fraction 0.25 give 100.
			                     current.x = (int)(start.x + (end.x - start.x)*fraction);
			                     current.y = (int)(start.y + (end.y - start.y)*fraction);
			                     try
			                     {
			                       // A failure to set the view position is ignored, and the next
			                       // timing event tries again.
			                       fmd.setViewPosition(current);
			                     }
			                     catch ( Exception e )
			                     { }
			                 }
			                 public void begin() 
			                 {
			                	 Mapper.getInstance().setScrolling(true);
			                 }
			                 // Clears the scrolling flag and the shared animator, repaints the
			                 // view, then flashes the target icon.
			                 public void end() 
			                 {
			                   Mapper.getInstance().setScrolling(false);
			                   animator = null;
			                   if (fmd != null)
			                     fmd.repaint(Mapper.getViewRect());
			                   if ( fbi != null )
			                	   fbi.flashIcon(ImageCache.getThemeColour("FlashColor", Color.white));
			                 }
			                 public void repeat() { }
			             });
					// The caller's target receives the same begin, timing and end events as the
					// scroller.
					if ( timingTarget != null )
						animator.addTarget(timingTarget);

					// Set the acceleration and deceleration.
					animator.setAcceleration(.5f);
					// 0.5 + 0.5 covers the whole duration, so the scroll eases in and out with no
					// constant-speed stretch.
					animator.setDeceleration(.5f);
					// Start the animation.
					animator.start();
				}
			}
		}
		else
		{
            // Without animation the jump is immediate, then the caller is notified.
            md.setViewPosition(p);
			if ( timingTarget != null )
				timingTarget.end();
        }
    }

    /** Changes HTML codes to the characters they represent; this one only
     *   works on some of the codes.  Specifically, it currently changes HTML
     *   codes for space (&nbsp;), ampersand (&amp;), line feed (&#xA;), less
     *   than (&lt;), greater than (&gt;). It does NOT
     *   insert "<br>" after 40 characters of text without a tag.
     *   @param s The String to convert
     *   @return A String where the codes have been changed.
     */
    public static String fixAmpersands(String s)
    {
      // Null or empty input is returned as is.
      if ( s == null || s.length() == 0 )
        return s;

      int idx;
      int lidx = 0;
      StringBuilder sb = new StringBuilder();

      // Each '&' is checked against the known codes. An unknown one is copied and scanning resumes
      // at the next character. Output is not rescanned, so "&amp;lt;" becomes "&lt;", not "<".
      while ( lidx < s.length() && (idx=s.indexOf('&', lidx)) != -1 )
      {
        sb.append(s.substring(lidx, idx));
        // The length checks keep substring in range near the end of the string.
        if ( (idx+6) <= s.length() &&
           s.substring(idx, (idx+6)).equals("&nbsp;") )
        {
          sb.append(" ");
          lidx = idx + 6;
        }
        else
        if ( (idx+5) <= s.length() &&
           s.substring(idx, (idx+5)).equals("&amp;") )
        {
          sb.append("&");
          lidx = idx + 5;
        }
        else
        if ( (idx+5) <= s.length() &&
           s.substring(idx, (idx+5)).equals("&#xA;") )
        {
          // The line-feed code becomes "<br>", not a newline character.
          sb.append("<br>");
          lidx = idx + 5;
        }
        else
        if ( (idx+4) <= s.length() &&
           s.substring(idx, (idx+4)).equals("&lt;") )
        {
          sb.append("<");
          lidx = idx + 4;
        }
        else
        if ( (idx+4) <= s.length() &&
           s.substring(idx, (idx+4)).equals("&gt;") )
        {
          sb.append(">");
          lidx = idx + 4;
        }
        else
        {
          sb.append("&");
          lidx = idx + 1;
        }
      }
      sb.append(s.substring(lidx));
      return sb.toString();
    }

    public static String format(String s)
    {
        return format(s, true);
    }

    /**
     * generate the <br> code in the right places: a <br> replaces the first
     * space found outside a tag once a line has 40 or more characters of text.
     * 
     * @param s The String to convert
     * @param first Whether this is the first call to this method, or it's
     *        recursing.
     * @return A String where the codes have been changed.
     */
    public static String format(String s, boolean first)
    {
        if ( s == null || s.length() == 0 )
            return s;
      
        // Codes are decoded only on the outer call. The recursive tail is already decoded, so
        // "&amp;" is not decoded twice.
        if (first)
            s = fixAmpersands(s);
        boolean inTag = false;
        int cnt = 0;
        boolean done = false;
        char b[] = s.toCharArray();
        StringBuilder sb = new StringBuilder();
      
        // Go through the string one character at a time
        for ( int i = 0; i < b.length; i++ )
        {
            if ( b[i] == '<' )
                inTag = true;
            else
            if ( b[i] == '>' )
            {
                inTag = false;
                // Closing "br>" resets the count, so existing breaks start a new 40-character run.
                if (i >= 2 && b[i-2] == 'b' &&b[i-1] == 'r')
                    cnt = 0;
            }
            else
            if ( b[i] != '&' )
            {
                // is the current character a space?
                if ( !inTag && b[i] == ' ' && cnt >= 40 )
                {
                    sb.append(s.substring(0, i));
                    sb.append("<br>");
                    if ( (i+1) < b.length )
                        sb.append(format(s.substring(i+1), false));
                    done = true;
                    break;
                }
              
                if ( !inTag )
                    cnt++;
            }
        }
        // With no break point, the decoded string is returned whole.
        if ( !done )
            sb.append(s);
        return sb.toString();
    }

	/** Checks the format of the target number, adding any required
	 *  characters to the front of the number, if necessary.
	 */
	public static String checkSign(String s)
	{
		// This is inactive unless Mapper.csp exists and treats data as modifiers; then even null
		// is returned unchanged.
		if ( Mapper.csp == null || !Mapper.csp.treatDataAsModifiers() )
			return s;

		if ( s == null || s.length() <= 0 )
			return "";
		
		// For example, "3" becomes "+3", "d6" becomes "+d6", and "-2" or "x" are left unchanged.
		if ( Character.isDigit(s.charAt(0)) )
			return "+"+s;

		if ( s.length() > 1 )
		{
			char c1 = s.charAt(0);
			char c2 = s.charAt(1);
				
			// If this begins with a "d" or "D", and the next is a digit, then
			// a "+" is needed.
			if ( (c1 == 'd' || c1 == 'D') &&
				Character.isDigit(c2) )
			{
				return "+"+s;
			}
		}
		
		return s;
	}
}
