/*
 * An ImageIcon that cycles through the images of a directory, or one image file, swapping to the
 * next every 30 ms. A Swing Timer drives the steps, and hierarchy events from the attached
 * component start it while the component is showing and stop it otherwise. Each tick sets the next
 * image and repaints the component.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.util.ImageCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.Timer;

public class ImageIconSequence extends ImageIcon
                        implements HierarchyListener,ActionListener
{
	protected void finalize() throws Throwable {
    images = null;
    if (timer != null) {
      timer.stop();
      timer = null;
    }
    if (comp != null) {
      comp.removeHierarchyListener(this);
      comp = null;
    }
		super.finalize();
	}

	private ImageIcon[] images;
	private int currentImage;
	private Timer timer;
  private JComponent comp;

	public ImageIconSequence(File file)
	{
		super();

		// Two passes with the same filter, skipping subdirectories and names starting with a dot:
		// the first counts to size the array, the second loads in the order listFiles returns,
		// which is not guaranteed.
		if(file.isDirectory())
		{
			int c = 0;
			File[] files = file.listFiles();
			for(File f : files)
			{
				if((!f.isDirectory()) && (!f.getName().startsWith(".")))
				{
					c++;
				}
			}

			// For a directory with no matching files, images stays null, no timer is made and the
			// icon has no image.
			if(c > 0)
			{
				images = new ImageIcon[c];

				c = 0;
				for(File f : files)
				{
					if((!f.isDirectory()) && (!f.getName().startsWith(".")))
					{
						images[c++] = ImageCache.loadLocalImage(f.getAbsolutePath(),ImageCache.T_Image);
					}
				}
			}
		}
		else
		{
			images = new ImageIcon[1];
			images[0] = ImageCache.loadLocalImage(file.getAbsolutePath(),ImageCache.T_Image);
		}

		if((images != null) && (images.length > 0))
		{
			timer = new Timer(30,this);
			setImage(images[0].getImage());
		}
	}


	public void setComponent(JComponent comp)
	{
    if (this.comp != null) {
      this.comp.removeHierarchyListener(this);
    }
		this.comp = comp;
		if(comp != null)
		{
			comp.addHierarchyListener(this);
		}
		// An already visible component starts the animation at once, since no hierarchy event may
		// follow.
		if((comp != null) && (comp.isShowing()) && (timer != null) && (!timer.isRunning()))
		{
			timer.start();
		}
	}


	public void start()
	{
		if((timer != null) && (!timer.isRunning()))
		{
			currentImage = 0;
			timer.start();
		}
	}


	public void stop()
	{
		// Halts only when no component is attached or it is not showing, so a stop call leaves a
		// visible animation running.
		if((timer != null) && ( (comp == null) || (!comp.isShowing()) ) )
		{
			timer.stop();
		}
	}


	public void hierarchyChanged(HierarchyEvent e)
	{
		// A newly shown component starts the timer; any other change goes to stop, which keeps a
		// running timer on a showing component.
		if((comp != null) && (comp.isShowing()) && (timer != null) && (!timer.isRunning()))
		{
			timer.start();
		}
		else
		{
			stop();
		}
	}


	public void actionPerformed(ActionEvent e)
	{
		// Wraps to 0 after the last image; a single image is simply set again each tick.
		currentImage = (currentImage + 1) % images.length;
		setImage(images[currentImage].getImage());
		if(comp != null)
		{
			comp.repaint();
		}
	}
}
