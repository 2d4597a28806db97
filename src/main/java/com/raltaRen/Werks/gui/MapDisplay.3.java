package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Map view state for rubber-band, freehand and polygon selection, image export and zooming.
 */
public class MapDisplay implements Externalizable
{
	protected MapBackground map;
	public JPopupMenu bandingMenu;
	public boolean banding;
	public int mouseX = -1;
	public int mouseY = -1;
	Rectangle2D.Double brect;
	Rectangle2D.Double menu_brect;
	Point bpoint;
	GeneralPath selPath; // freehand region
	GeneralPath polyPath; // polygon region
	GeneralPath lastPolyPath;
	Point2D firstPolyPoint;
	GeneralPath menu_selPath; // freehand region
	public int scrollDirection = 0;
	
	private boolean doingFreehand = false;
	private boolean doingPolygon = false;
	
	private void selectBanded(boolean ss, int type)
	{
		Shape r;
		// A freehand path takes priority over a polygon, and either takes priority over the
		// rectangle. The early cleanup clears the fields, but r keeps the shape.
		if (selPath != null)
		{
			r = selPath;
			cleanupAfterBanding();
		}
		else if (polyPath != null)
		{
			r = polyPath;
			cleanupAfterBanding();
		}
		else
			r = brect;
		if (r == null)
			return;

		BaseIcon last_bi = null;
		for (BaseIcon bi : getIcons())
		{
			if (bi.isPhantom() || bi.isHidden() || bi.locked || bi.getFirstPhantom() != null)
			{
				// not selectable, left untouched
			}
			else if (r.intersects(bi.getBounds()))
			{
				// Players may select only icons that pass the lock and permission checks. last_bi
				// is recorded even when the type filter skips the icon.
				if (!isPlayer() || (bi.checkLockQuiet() && bi.selectOK()))
				{
					// type 0 selects icons of every type
					if (type == 0 || bi.getType() == type)
						bi.setSelected(ss);
					last_bi = bi;
				}
			}
			else if (bi.isSelected() && !map.bshift && ss)
			{
				if (isPlayer())
					ClientTop.getInstance().removeSelectNodeForIcon(bi, false);
				bi.setSelected(false);
			}
		}

		if (ss && last_bi != null)
			last_bi.requestFocus();
		
		cleanupAfterBanding();
	}
	
	/**
	 * This runs while dragging and tests only the path's bounding box, not its exact shape. It
	 * only adds selections inside the region.
	 */
	private void selectBandedRealtime(MouseEvent e)
	{
		Rectangle2D r;
		if (selPath != null)
			r = new Rectangle(selPath.getBounds());
		else if (polyPath != null)
			r = new Rectangle(polyPath.getBounds());
		else
			r = brect;
		
		for (BaseIcon bi : getIcons())
		{
			if (bi.isPhantom() || bi.isHidden() || bi.locked || bi.getFirstPhantom() != null)
			{
				// not selectable, left untouched
			}
			else if (r.intersects(bi.getBounds()))
			{
				if ((!isPlayer() || (bi.checkLockQuiet() && bi.selectOK())) && !bi.isSelected())
					bi.setSelected(true);
			}
			else if (bi.isSelected() && !e.isShiftDown())
			{
				if (isPlayer())
					ClientTop.getInstance().removeSelectNodeForIcon(bi, false);
				bi.setSelected(false);
			}
		}
	}
	
	public void cleanupAfterBanding()
	{
		Rectangle2D r = null;
		banding = false;
		if (brect != null)	
		{
			r = brect;
			bpoint = null;
			brect = null;
		}
		if (selPath != null)
		{
			Rectangle2D rr = selPath.getBounds2D();
			// The 2 extra pixels make the repaint cover the path's stroke.
			r = new Rectangle2D.Double(rr.getX(), rr.getY(), rr.getWidth()+2, rr.getHeight()+2);
			selPath = null;
			doingFreehand = false;
		}
		if (polyPath != null)
		{
			Rectangle2D rr = polyPath.getBounds2D();
			r = new Rectangle2D.Double(rr.getX(), rr.getY(), rr.getWidth()+2, rr.getHeight()+2);
			// The last rubber-band segment of a polygon lies outside the closed path, so it is
			// repainted too.
			if (lastPolyPath != null)
				r = r.createUnion(lastPolyPath.getBounds2D());
			polyPath = null;
			lastPolyPath = null;
			firstPolyPoint = null;
			doingPolygon = false;
		}
		bandingMenu = null;
		if (r != null)
		{
			if (map != null)
				map.repaint(r.getBounds());
		}
		// switch back to default cursor
		if (!Mapper.revealBrush && !Mapper.gmPointer && !Mapper.clientPointer && scrollDirection == 0)
			setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Every early return below must call enableInput() first, or the UI stays locked. The
	 * chat-image folder is asked for only once, unless ask_for_dir is set.
	 */
	public void saveMapImage(final boolean whole_thing, final boolean map_chat_image, boolean ask_for_dir)
	{
		String fmt = System.getProperty("raltaRen.saveImageFormat", "jpg");
		
		final File f;
		
		if (map_chat_image)
		{
			if (Mapper.chatImageDir == null || ask_for_dir)
			{
				if (isMaster() && !Boolean.getBoolean("playerViewSave"))
				{
					int rc = JOptionPane.showConfirmDialog(Mapper.getFrame(), "<html>You are about to save the Map image" +
							" in <b>Master View</b> mode.<br>" +
							"Would you like to enable <b>Player View</b> instead?</html>", "Saving Master View Image", JOptionPane.YES_NO_OPTION);
					if (rc == JOptionPane.YES_OPTION)
						System.setProperty("playerViewSave", "true");
				}
				
				File f1;
				if (!Mapper.isMacUI)
				{
					JFileChooser chooser = new JFileChooser();
					chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
	
					chooser.setDialogTitle("Select Chat Map Image Folder");
					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int retval = chooser.showDialog(Mapper.getFrame(), "Select");
					if(retval != JFileChooser.APPROVE_OPTION) 
					{
						Mapper.getInstance().enableInput();
						return;
					}
					f1 = chooser.getSelectedFile();
				}
				else
				{
					// The native dialog picks folders only while this property is true, and it is
					// reset so later dialogs pick files again.
					System.setProperty("apple.awt.fileDialogForDirectories", "true");
					f1 = FileUtil.macChooseFile("Select Chat Map Image Folder", null, true, null, false, false);
					System.setProperty("apple.awt.fileDialogForDirectories", "false");
				}

				if (f1 == null)
				{
					Mapper.getInstance().enableInput();
					return;
				}
				
				if (f1.exists())
				{
					if (!Mapper.isMacUI)
					{
						int rc = JOptionPane.showConfirmDialog(Mapper.getFrame(), "Append?", "File/Folder Already Exists", JOptionPane.YES_NO_OPTION);
						if (rc == JOptionPane.NO_OPTION)
						{
							Mapper.getInstance().enableInput();
							return;
						}
					}
					// Numbering continues after the existing MapImage files, so appending never
					// reuses a name. Three such files make the next one MapImage4.
					String[] files = f1.list();
					int cnt = 0;
					for (int i = 0; i < files.length; i++)
					{
						if (files[i].startsWith("MapImage"))
							cnt++;
					}
					Mapper.chatImageCount = cnt+1;
				}
				else
				{
					f1.mkdir();
					Mapper.chatImageCount = 1;
				}
				Mapper.chatImageDir = f1;
			}
			
			f = new File(Mapper.chatImageDir, "MapImage" + Mapper.chatImageCount + "." + fmt);
			// The count is advanced after use, so the status message below reports
			// chatImageCount-1 as the number just saved.
			Mapper.chatImageCount++;
		}
		else
		{
			if (!Mapper.isMacUI)
			{
				JFileChooser chooser = new JFileChooser();

				ExampleFileFilter filter = new ExampleFileFilter(new String[] { fmt }, "Image Files");
				ExampleFileView fileView = new ExampleFileView();
				fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
				fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
				fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "pngIcon.png"));
				chooser.setFileView(fileView);
				chooser.addChoosableFileFilter(filter);
				
				if (Mapper.imageDir != null)
					chooser.setCurrentDirectory(Mapper.imageDir);
				else
					chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
				chooser.setSelectedFile(new File("MapImage" + Mapper.imageCount + "." + fmt));
				chooser.setDialogTitle("Save Map Image");
				int r = chooser.showDialog(Mapper.getFrame(), "Save");
				if (r != JFileChooser.APPROVE_OPTION)
				{
					Mapper.getInstance().enableInput();
					return;
				}
				f = chooser.getSelectedFile();
			}
			else
			{
				f = FileUtil.macChooseFile("Save Map Image", Mapper.imageDir, "MapImage" + Mapper.imageCount + "." + fmt,
						false, new String[] {"." + fmt}, false, false);
			}
			
			if (f == null)
			{
				Mapper.getInstance().enableInput();
				return;
			}
			if (f.exists() && !Mapper.isMacUI)
			{
				if (JOptionPane.showConfirmDialog(Mapper.getFrame(), "Overwrite file?", "File Exists", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
				{
					Mapper.getInstance().enableInput();
					return;
				}
			}
			Mapper.imageDir = f.getParentFile();
		}
		
		String fn = f.toString();
		// The counter only advances when the suggested default name was kept.
		if (!map_chat_image && f.getName().equals("MapImage" + Mapper.imageCount + "." + fmt))
			Mapper.imageCount++;
		
		final String ffn;
		// The format extension is appended when the chosen name lacks it.
		if (fn.endsWith("." + fmt))
			ffn = fn;
		else
			ffn = fn + "." + fmt;
		
		Mapper.getInstance().startSaving();

		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					Rectangle rr = null;
					final BufferedImage img;
					if (whole_thing)
						img = Util.createCompatibleImage(getMapWidth(), getMapHeight());
					else
					{
						rr = getViewRect();
						img = Util.createCompatibleImage(rr.width, rr.height);
					}
					final Graphics2D g2 = img.createGraphics();
					if (whole_thing)
						g2.setClip(0, 0, getMapWidth(), getMapHeight());
					else
						g2.setClip(0, 0, rr.x + rr.width, rr.y + rr.height);
					
					// Painting and writing run as separate tasks on the dispatch thread, painting
					// first.
					Runnable r = new Runnable()
					{
						public void run()
						{
							// Painting holds the chat panel lock so it does not interleave with
							// chat updates.
							synchronized (Mapper.chatPanel)
							{
								map.paintMapExternal(g2, whole_thing);
							}
						}
					};
						
					Util.runOnDispatchThread(r);
					r = new Runnable()
					{
						public void run()
						{
							try
							{
								ImageIO.write(img, fmt, new File(ffn));
							}
							catch (IOException e)
							{
							}

							if (map_chat_image)
							{
								Runnable rr = new Runnable()
								{
									public void run()
									{
										Mapper.getInstance().finishSaving();
										Mapper.chatPanel.append("Map Image", ffn);
										Mapper.getInstance().setStatusText("Map image " + (Mapper.chatImageCount-1) + " saved.");
										Mapper.getInstance().enableInput();
									}
								};
								Util.runOnDispatchThread(rr);
							}
							else
							{
								Mapper.getInstance().finishSaving();
								Mapper.getInstance().enableInput();
							}
						}
					};
					Util.runOnDispatchThread(r);
				}
				catch (Throwable ex)
				{
					Mapper.getInstance().finishSaving();
					Mapper.getInstance().enableInput();
					JOptionPane.showMessageDialog(Mapper.getFrame(), "Error saving image: " + ex);
				}
			}
		};
		
		Util.runOnDispatchThread(r);
	}

	private Rectangle accumulateBounds(Rectangle r, BaseIcon bi)
	{
		if (r == null)
			return bi.getBounds();
		return r.union(bi.getBounds());
	}

	public void zoomToCombatants()
	{
		Rectangle r = null;
		// Start-of-round markers and icons on other maps are skipped, and players only see visible
		// icons.
		for (InitWrapper iw : Mapper.roundPanel.getInitList())
		{
			if (iw.isActive() && !iw.isStartOfRound() && iw.getIcon() != null && (!isPlayer() || iw.getIcon().isVisible()) && 
					iw.getIcon().getParentMap() == this)
				r = accumulateBounds(r, iw.getIcon());
		}
		if (r != null)
			zoomTo(r);
	}

	public void zoomToIcons(boolean toAll)
	{
		Rectangle r = null;
		for (BaseIcon bi : getIcons())
		{
			if (toAll || bi.isPC())
			{
				if (!isPlayer() || bi.isVisible())
					r = accumulateBounds(r, bi);
			}
		}
		if (r != null)
			zoomTo(r);
	}
	
	public void zoomTo(InitWrapper iw)
	{
		if (iw == null || iw.getIcon() == null || iw.isStartOfRound())
		{
			zoomToCombatants();
			return;
		}

		BaseIcon bi = iw.getIcon();

		if (isPlayer() && !bi.isVisible())
		{
			zoomToCombatants();
			return;
		}

		Rectangle r = bi.getBounds();
		// With no targets, the area is widened sixfold, starting three icon sizes above and left
		// of the icon's corner. For example, x=100, w=20 becomes x=40, w=120.
		if (bi.getNumTargets() == 0)
		{
			r.x -= r.width * 3;
			r.y -= r.height * 3;
			r.width *= 6;
			r.height *= 6;
		}
		else
		{
			for (BaseIcon tbi : bi.getTargets())
				r = accumulateBounds(r, tbi);
		}
		zoomTo(r);
	}

	public void zoomTo(BaseIcon bi)
	{
		Rectangle r = null;
		// A folder zooms to its playable children; with none, r stays null and no zoom happens.
		if (bi.isFolder())
		{
			if (bi.getChildCount() > 0)
			{
				for (int i = 0; i < bi.getChildCount(); i++)
				{
					BaseIcon tbi = (BaseIcon)bi.getChildAt(i);
					if (tbi.isPlayableIcon())
					{
						if (r == null)
							r = tbi.getBounds();
						else
							r = accumulateBounds(r, tbi);
					}
				}
			}
		}
		else
		{
			r = bi.getBounds();
			if (bi.getNumTargets() == 0)
			{
				r.x -= r.width * 3;
				r.y -= r.height * 3;
				r.width *= 6;
				r.height *= 6;
			}
			else
			{
				for (BaseIcon tbi : bi.getTargets())
					r = accumulateBounds(r, tbi);
			}
		}
		if (r != null)
			zoomTo(r);
	}
	
	public void zoomTo(Rectangle r)
	{
		double s = map.getRawScale();
		Rectangle vr = Mapper.getViewRect();
		// r is in screen pixels at the current scale; dividing by the raw scale gives unscaled map
		// units.
		double bx = r.x/s;
		double by = r.y/s;
		double bw = r.width/s;
		double bh = r.height/s;
		double ns;
		// The longer side of the region normally decides the fit, and the other side is checked so
		// both stay inside the view.
		if (r.width > r.height)
		{
			if (r.width <= vr.width && r.height >= vr.height)
			{
				ns = vr.getHeight()/bh;
				if (bw*ns > vr.getWidth())
					ns = vr.getWidth()/(bw*ns/ns);
			}
			else
			{
				ns = vr.getWidth()/bw;
				if (bh*ns > vr.getHeight())
					ns = vr.getHeight()/(bh*ns/ns);
			}
		}
		else
		{
			if (r.height <= vr.height && r.width >= vr.width)
			{
				ns = vr.getWidth()/bw;
				if (bh*ns > vr.getHeight())
					ns = vr.getHeight()/(bh*ns/ns);
			}
			else
			{
				ns = vr.getHeight()/bh;
				if (bw*ns > vr.getWidth())
					ns = vr.getWidth()/(bw*ns/ns);
			}
		}
		if (isMaster())
			TopLevel.getInstance().zoomToggle.setSelected(false);
		else
			ClientTop.getInstance().zoomToggle.setSelected(false);
		// Every banding region and the mouse position are cleared, so nothing from the old scale
		// survives the zoom.
		banding = false;
		menu_selPath = null;
		selPath = null;
		polyPath = null;
		firstPolyPoint = null;
		menu_brect = null;
		brect = null;
		bpoint = null;
		Mapper.getInstance().setMapPoint();
		mouseY = -1;
		mouseX = -1;

		// ns is a fraction, so ns*100 is the new scale in percent, passed as a change from
		// map.getScale(); the point is the rectangle's centre at the new scale. For example, bw
		// 400 in an 800-wide view gives ns 2.0, a 200 percent target.
		Mapper.getInstance().zoomTo((int)Math.round(ns*100) - map.getScale(), new Point((int)Math.round((bx+bw/2)*ns), (int)Math.round((by+bh/2)*ns)));
	}

	private void zoomTo()
	{
		if (menu_selPath != null)
			zoomTo(menu_selPath.getBounds()); 
		else
			zoomTo(menu_brect.getBounds()); 
	}
}
