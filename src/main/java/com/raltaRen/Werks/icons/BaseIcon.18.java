package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.proc.ShadowFactory;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.KeyListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

// Painting of the icon on the map in its various states: normal, hidden, remote, faded,
// selected and flashing, along with its health, altitude, name and status overlays.
public class BaseIcon extends DefaultMutableTreeNode implements Externalizable,
		KeyListener, ImageObserver, PropertyChangeListener {

	/**
	 * Icon data.
	 */
	BufferedImage dropShadow;
	protected int DropShadowOffsetX;
	protected int DropShadowOffsetY;
	private boolean useDropShadow = true;
	private BufferedImage mouseOverImg;
	private BufferedImage selectedImg;
	private BufferedImage dragOverImg;
	Image invisibleImg;
	boolean selected;
	ImageIcon image;
	MapDisplay parentMap;
	boolean visible;
	boolean hidden;
	private float fading;
	private float selectedOpacity = -1;
	private float mouseOverOpacity = -1;
	public boolean bounds_set;
	private int opacity = 100;
	private int rotation;
	private boolean phantom;
	public static final Color mouseOverColour = new Color(255, 255, 204);
	public boolean locked;
	private boolean dragOver;
	private boolean mouseOver;
	private FlashAnimator flashAnimator;
	private static final Color backTopColour = new Color(0x807d838f, true);
	private static final Color backBottomColour = new Color(0x80272b39, true);
	private static final Color backBottomColour2 = new Color(0x272b39);
	private GradientPaint backGrad;

	/**
	 * Paint icon.
	 */
	public void paintIcon(Graphics g, boolean asPlayer) {
		// Work on a copy of the graphics so composites and hints set here never leak to the
		// caller. Bounds are recomputed on first paint and on every paint of a rotated icon drawn
		// without a border.
		Graphics2D g2 = (Graphics2D) g.create();
		if (!bounds_set || (rotation != 0 && !Mapper.config.useIconBorder())) {
			setBounds();
		}

		Dimension dim = computeScaledSize();
		int iconScale = getIconScale();
		Dimension bdim;
		// The border keeps a 25% margin around the image. For example, 40x40 gives an image box of
		// 40 - (int)10 = 30x30, and an icon scale of 50 then shrinks it to 15x15.
		if (!locked && Mapper.config.useIconBorder()) {
			bdim = new Dimension(dim.width - (int) (dim.width * .25),
					(dim.height - (int) (dim.height * .25)));
		} else {
			bdim = new Dimension(dim);
		}
		if (iconScale < 100) {
			bdim.width = (int) (bdim.width * (iconScale * 0.01));
			bdim.height = (int) (bdim.height * (iconScale * 0.01));
		}
		Image timage = createAppropriateImage(bdim);
		// Without a border the outer box equals the image box, so every centring offset (dim -
		// bdim) / 2 below is 0.
		if (!Mapper.config.useIconBorder()) {
			dim = bdim;
		}
		if (Mapper.config.renderQuality()
				&& !Mapper.getInstance().isScrolling()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

		}
		if (useDropShadow && !locked
				&& (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
			// Built once from the image at its current size and reused on later paints.
			if (dropShadow == null) {
				BufferedImage bg = Util.createCompatibleImage(
						timage.getWidth(null), timage.getHeight(null),
						Transparency.TRANSLUCENT);
				Graphics2D gg = (Graphics2D) bg.createGraphics();
				gg.drawImage(timage, 0, 0, this);
				dropShadow = new ShadowFactory().createShadow(bg);
				gg.dispose();
			}
		}
		boolean draw_hb = drawHealthBar(asPlayer);
		boolean draw_ab = drawAltitudeBar();
		float lw = 2, lh = 0;
		// This makes the border square. Line 119 already holds the larger side, so 40x30 becomes
		// 40x40.
		if (Mapper.config.useIconBorder()) {
			dim.width = Math.max(dim.width, dim.height);
			dim.height = Math.max(dim.width, dim.height);
		}
		if (draw_hb) {
			lw = healthBarHeight(dim, asPlayer);
		}
		if (draw_ab) {
			lh = altitudeBarWidth(dim);
		}
		RoundRectangle2D.Double rr = new RoundRectangle2D.Double(0, 0, dim
				.getWidth() - 2, dim.getHeight(), 10, 10);
		if (!phantom && !locked && Mapper.config.useIconBorder()) {
			Graphics2D gg = (Graphics2D) g2.create();
			// The gradient is cached with the height of the first paint.
			if (backGrad == null) {
				backGrad = new GradientPaint(0, 0, backTopColour, 0, dim.height,
						backBottomColour);
			}
			gg.setPaint(backGrad);
			gg.setStroke(new BasicStroke(2));
			// AlphaComposite.getInstance rejects alpha outside 0..1. Math.max only guards the low
			// end, so fading must never exceed 1.
			if (fading > 0) {
				gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
						Math.max(0, fading)));
			}
			gg.fill(rr);
			gg.setPaint(backBottomColour2);
			gg.draw(rr);
			gg.dispose();
		}
		// While fading, this branch returns early, so corners, face, pending marks, selection,
		// flash and the phantom outline are not painted.
		if (fading > 0) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.max(0, fading)));
			if (!asPlayer && (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
				if (invisibleImg == null) {
					createInvisibleImage(bdim);
				}
			}
			if (useDropShadow && !locked
					&& (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
				g2.drawImage(dropShadow, ((dim.width - bdim.width) / 2)
								+ DropShadowOffsetX, ((dim.height - bdim.height) / 2)
								+ DropShadowOffsetY, bdim.width, bdim.height, this);
				if (!asPlayer && (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
					// cross-fade from the invisible image to the normal one
					Graphics2D gg2 = (Graphics2D) g2.create();
					// The invisible image is given alpha 1 - fading and the normal image 2 *
					// fading - 1, clamped at 0. For example, fading 0.75 gives 0.25 and 0.5, while
					// fading 0.4 gives 0.6 and 0, so the normal image appears only above 0.5.
					// These composites replace the fading alpha inherited from g2.
					float ival, nval;
					ival = 1f - fading;
					nval = fading - ival;
					gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							Math.max(0, ival)));
					gg2.drawImage(invisibleImg, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
					gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							Math.max(0, nval)));
					gg2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
					gg2.dispose();
				} else {
					g2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
				}
			} else {
				if (!asPlayer && (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
					Graphics2D gg2 = (Graphics2D) g2.create();
					float ival, nval;
					ival = 1f - fading;
					nval = fading - ival;
					gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							Math.max(0, ival)));
					gg2.drawImage(invisibleImg, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
					gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							Math.max(0, nval)));
					gg2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
					gg2.dispose();
				} else {
					g2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
				}
			}
			paintBloodied(g2, dim, bdim);
			paintDead(g2, dim);
			// This is passed g rather than g2, so the name is drawn without the fading composite.
			paintName(g, dim, false, false, asPlayer, true);
			if (draw_hb) {
				paintHealthBar(g2, dim, lw, false, asPlayer);
			}
			if (draw_ab) {
				paintAltitudeBar(g2, dim, lw, lh);
			}
			g2.dispose();
			return;

		}
		if (!hidden
				&& (visible || ((isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) && !asPlayer)) {
			// While zooming without zoom rendering, only a yellow outline marks the icon.
			if (Mapper.getInstance().zoom_active && !Mapper.config.renderZoom()) {
				g2.setPaint(Color.yellow);
				g2.setStroke(new BasicStroke(2));
				g2.drawRect(0, 0, dim.width - 1, dim.height);
			} else {
				// While an icon is set in dimNotTarget, every icon other than it and its targets
				// is drawn at 0.2 alpha.
				if (Mapper.dimNotTarget != null && Mapper.dimNotTarget != this && ! Mapper.dimNotTarget.targets(this)) {
					g2.setComposite(AlphaComposite.getInstance(
						    AlphaComposite.SRC_OVER, 0.2f));
				} else {

					// opacity is a percentage. For example, 60 gives alpha 0.6.
					g2.setComposite(AlphaComposite.getInstance(
						    AlphaComposite.SRC_OVER, opacity * 0.01f));
				}
				if (useDropShadow && !locked
						&& (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
					g2.drawImage(dropShadow, ((dim.width - bdim.width) / 2)
							+ DropShadowOffsetX, ((dim.height - bdim.height) / 2)
							+ DropShadowOffsetY, bdim.width, bdim.height, this);
					g2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
				} else {
					g2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
				}
				// SrcAtop at full alpha makes the overlays painted through g2 land only where the
				// destination already has coverage. Dimmed icons keep their 0.2 composite instead.
				if (Mapper.dimNotTarget == null || Mapper.dimNotTarget == this) {
					g2.setComposite(AlphaComposite.SrcAtop);
				}
				// These calls take g, so they ignore the composites set on g2.
				paintPrevious(g, dim, bdim, false);
				paintInvisible(g, dim, bdim);
				paintBloodied(g2, dim, bdim);
				paintDead(g2, dim);
				// paintCorners takes no asPlayer argument, so the flag travels through this
				// JVM-wide property. It must stay bracketed around the call and be cleared right
				// after.
				System.setProperty("raltaRen.paintAsPlayer", Boolean.toString(asPlayer));
				paintCorners(g2, false, dim, lw);
				System.clearProperty("raltaRen.paintAsPlayer");
				paintFace(g, dim, draw_ab, draw_hb, lw);
				paintPending(g, dim, lw);
				if (phantom) {
					Graphics2D gg2 = (Graphics2D) g.create();
					gg2.setPaint(Color.red);
					gg2.setStroke(new BasicStroke(2));
					gg2.draw(rr);
					gg2.dispose();
				}
				if (draw_hb) {
					paintHealthBar(g2, dim, lw, false, asPlayer);
				}
				if (draw_ab) {
					paintAltitudeBar(g2, dim, lw, lh);
				}
				// Highlight priority is drag-over (not as player), then selected, then mouse-over.
				// As a player, plain mouse-over draws nothing.
				if (!phantom && (selected || dragOver || mouseOver)) {
					BufferedImage imageToDraw = null;
					if (dragOver && !asPlayer) {
						if (dragOverImg == null) {
							BufferedImage bg = Util.createCompatibleImage(
									timage.getWidth(null), timage.getHeight(null),
									Transparency.TRANSLUCENT);
							Graphics2D gg = (Graphics2D) bg.createGraphics();
							gg.drawImage(timage, 0, 0, this);

							dragOverImg = new ShadowFactory(1, 1.0f,
									Color.white).createShadow(bg);

							gg.dispose();
						}
						imageToDraw = dragOverImg;
					} else if (selected) {
						if (selectedImg == null) {
							BufferedImage bg = Util.createCompatibleImage(
									timage.getWidth(null), timage.getHeight(null),
									Transparency.TRANSLUCENT);
							Graphics2D gg = (Graphics2D) bg.createGraphics();
							gg.drawImage(timage, 0, 0, this);
							selectedImg = new ShadowFactory(1, 1.0f,
									ImageCache.getThemeColour("SelectedIconColor", Color.yellow)).createShadow(bg);
							gg.dispose();
						}
						imageToDraw = selectedImg;
					} else {
						if (mouseOverImg == null) {
							BufferedImage bg = Util.createCompatibleImage(
									timage.getWidth(null), timage.getHeight(null),
									Transparency.TRANSLUCENT);
							Graphics2D gg = (Graphics2D) bg.createGraphics();
							gg.drawImage(timage, 0, 0, this);
							mouseOverImg = new ShadowFactory(1, 1.0f,
									mouseOverColour).createShadow(bg);
							gg.dispose();
						}
						if (!asPlayer)
						imageToDraw = mouseOverImg;
					}
					Graphics2D gg2 = (Graphics2D) g2.create();
					// -1 means no mouse-over opacity is set. Otherwise it scales the base 0.25, so
					// 0.5 gives 0.125.
					if (mouseOver && mouseOverOpacity != -1
							&& !selected && !asPlayer) {
						gg2.setComposite(AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER, 0.25f * mouseOverOpacity));
					} else {
						gg2.setComposite(AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER, 0.25f));
					}
					if (imageToDraw != null) {
						gg2.drawImage(imageToDraw, (dim.width - bdim.width) / 2,
								(dim.height - bdim.height) / 2, bdim.width,
								bdim.height, this);
					}
					if (mouseOver && selected && !asPlayer ) {
						if (mouseOverOpacity != -1) {
							gg2.setComposite(AlphaComposite.getInstance(
									AlphaComposite.SRC_OVER, 0.25f * mouseOverOpacity));
						}
						gg2.drawImage(mouseOverImg, (dim.width - bdim.width) / 2,
								(dim.height - bdim.height) / 2, bdim.width,
								bdim.height, this);
					}
					gg2.dispose();

				} else if (!phantom && selectedOpacity != -1 && !selected) {
					Graphics2D gg2 = (Graphics2D) g2.create();
					gg2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, Math.max(0, selectedOpacity-0.75f)));
					gg2.drawImage(selectedImg, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width,
							bdim.height, this);
					gg2.dispose();
				}
				// The flash shares the dragOverImg cache. The flash colour is used only when that
				// cache is still empty; otherwise the existing image is reused as is.
				if (flashAnimator != null && flashAnimator.isRunning()) {
					if (dragOverImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = (Graphics2D) bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);

						dragOverImg = new ShadowFactory(1, 1.0f,
								flashAnimator.getColour()).createShadow(bg);

						gg.dispose();
					}
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, flashAnimator.getFlashOpacity()));

					g2.drawImage(dragOverImg, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width,
							bdim.height, this);
				}
				// The name is painted last, on g, so it sits above every overlay.
				paintName(g, dim, false, false, asPlayer, true);
			}
			g2.dispose();
			return;

		}
		g2.dispose();
	}

	/**
	 * Paint icon hidden.
	 */
	public void paintHiddenIcon(Graphics g) {
		// With no image nothing is painted. Otherwise a ghost at 0.2 alpha is drawn at the origin,
		// with no border, scaling or drop shadow.
		if (image == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		Dimension dim = computeScaledSize();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.2f));
		g2.drawImage(createAppropriateImage(dim), 0, 0, dim.width, dim.height,
				null);
		paintDead(g2, dim);
		paintName(g2, dim, false, false, false, true);
		g2.dispose();
	}

	/**
	 * Paint the icon for remote viewing
	 */
	public void paintRemoteIcon(Graphics2D g, Dimension dim,
			boolean ignore_hide_names, boolean allEnabled, boolean paintFocus, boolean mouseOver) {
		if (image == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// This assumes the caller's composite is an AlphaComposite; any other composite throws
		// ClassCastException. Its alpha is the ceiling for the alphas derived below.
		float alpha = ((AlphaComposite) g2.getComposite()).getAlpha();
		Image timage = createAppropriateImage(dim);
		boolean draw_hb = false;
		boolean draw_ab = false;
		// Widths stay 0 unless a bar is drawn. Players never get bars here.
		float lw = 0, lh = 0;
		if (Mapper.config.renderQuality()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		if (!isPlayer()) {
			draw_hb = drawHealthBar(false);
			draw_ab = drawAltitudeBar();
			if (draw_hb) {
				lw = healthBarHeight(dim, false);
			}
			// The altitude bar needs a loaded parent map.
			if (draw_ab && parentMap != null && parentMap.isLoaded()) {
				lh = altitudeBarWidth(dim);
			}
		}
		// Only the master or master mode sees the cross-fade, using the same 1 - fading and 2 *
		// fading - 1 split. Others fall through to the normal path.
		if (fading > 0 && (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
			if (invisibleImg == null) {
				createInvisibleImage(dim);
			}
			float ival, nval;
			ival = 1f - fading;
			nval = fading - ival;
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.max(0, ival)));
			g2.drawImage(invisibleImg, 0, 0, dim.width, dim.height, this);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.max(0, nval)));
			g2.drawImage(timage, 0, 0, dim.width, dim.height, this);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.max(0, fading)));
			paintBloodied(g2, dim, null);
			paintDead(g2, dim);
			paintName(g, dim, true, ignore_hide_names, false, false);
			if (draw_hb) {
				paintHealthBar(g2, dim, lw, true, false);
			}
			if (draw_ab) {
				paintAltitudeBar(g2, dim, lw, lh);
			}
			g2.dispose();
			return;

		}
		// The icon's transparency is subtracted from the inherited alpha. For example, alpha 0.8
		// with opacity 60 gives 0.8 - 0.4 = 0.4, clamped at 0.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				Math.max(0, alpha - (1 - opacity * 0.01f))));
		g2.drawImage(timage, 0, 0, dim.width, dim.height, null);
		paintPrevious(g, dim, null, true);
		// Non-master viewers of an invisible icon that is neither player nor PC get only the base
		// image and previous marks, with no overlays and no name.
		if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isPlayer() && !isVisible() && !isPC()) {
			g2.dispose();
			return;
		}
		if (!isPlayer()) {
			paintInvisible(g, dim, null);
			paintBloodied(g2, dim, null);
			paintDead(g2, dim);
			paintCorners(g2, true, dim, lw);
			paintFace(g, dim, draw_ab, draw_hb, lw);
			paintPending(g, dim, lw);
			if (draw_hb) {
				paintHealthBar(g2, dim, lw, true, false);
			}
			if (draw_ab && parentMap != null && parentMap.isLoaded()) {
				paintAltitudeBar(g2, dim, lw, lh);
			}
			BufferedImage imageToDraw = null;
			// Highlights are drawn only when allEnabled. Priority is focus, then selected, then
			// mouse-over.
			if (allEnabled) {
				if (paintFocus) {
					if (dragOverImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = (Graphics2D) bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);

						dragOverImg = new ShadowFactory(1, 1.0f,
								Color.white).createShadow(bg);

						gg.dispose();
					}
					imageToDraw = dragOverImg;
				} else if (selected) {
					if (selectedImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = (Graphics2D) bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);
						selectedImg = new ShadowFactory(1, 1.0f,
								ImageCache.getThemeColour("SelectedIconColor", Color.yellow)).createShadow(bg);
						gg.dispose();
					}
					imageToDraw = selectedImg;
				} else if (mouseOver) {
					if (mouseOverImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = (Graphics2D) bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);
						mouseOverImg = new ShadowFactory(1, 1.0f,
								mouseOverColour).createShadow(bg);
						gg.dispose();
					}
					imageToDraw = mouseOverImg;
				}
			}
			if (imageToDraw != null) {
				g2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.25f));
				g2.drawImage(imageToDraw, 0, 0, dim.width, dim.height, this);
				if (mouseOver && selected) {
					if (mouseOverImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = (Graphics2D) bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);
						mouseOverImg = new ShadowFactory(1, 1.0f,
								mouseOverColour).createShadow(bg);
						gg.dispose();
					}
					g2.drawImage(mouseOverImg, 0, 0, dim.width, dim.height, this);

				}
			}
			if (flashAnimator != null && flashAnimator.isRunning()) {
				if (dragOverImg == null) {
					BufferedImage bg = Util.createCompatibleImage(
							timage.getWidth(null), timage.getHeight(null),
							Transparency.TRANSLUCENT);
					Graphics2D gg = (Graphics2D) bg.createGraphics();
					gg.drawImage(timage, 0, 0, this);

					dragOverImg = new ShadowFactory(1, 1.0f,
							flashAnimator.getColour()).createShadow(bg);

					gg.dispose();
				}
				// Flash opacity is lowered by the same amount the inherited alpha falls short of
				// 1. For example, alpha 0.8 with flash 0.6 gives 0.4.
				g2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, Math.max(0, alpha - (1 - flashAnimator.getFlashOpacity()))));

				g2.drawImage(dragOverImg, 0, 0, dim.width, dim.height, this);
			}

		}
		paintName(g, dim, true, ignore_hide_names, false, false);
		g2.dispose();
	}

}
