package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.event.KeyListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable,
        KeyListener, ImageObserver,
        PropertyChangeListener {

    private boolean useDropShadow = true;
    protected int DropShadowOffsetX;
    protected int DropShadowOffsetY;

    /** Cached image of the savable effects count. */
    private BufferedImage saveCountImg;

    /** Save count the cached image was drawn for. */
    private int lastSaveCount = 0;

    private Image prevImg;
    private float prevOpacity;
    /**
     * -1 means no pending opacity is set.
     */
    private float pendingOpacity = -1;
    private boolean pendingIsHeal;
    protected final List<PendingDamage> pendingHPlist = Collections.synchronizedList(new ArrayList<PendingDamage>());
    private static ImageIcon pouchImage, chatImage, off_mapImage, effectImage;
    MapDisplay parentMap;
    boolean visible;
    public boolean locked;

    private void paintBloodied(Graphics2D g2, Dimension dim, Dimension bdim) {
        if (isBloodied() && !Mapper.csp.isDisabled(this)) {
            // Double division, so equal thresholds give infinity or NaN instead of an exception;
            // NaN fails every test below and picks the fourth image. Example: current 15 with
            // thresholds 20 and 0 gives 0.75.
            double d = ((double) Mapper.csp.getBloodiedCurrent(this)) / (Math.abs(Mapper.csp.getBloodiedThreshold(charSheetData()) - Mapper.csp.getDisabledThreshold(charSheetData())));

            ImageIcon bloodiedImage;
            if (d >= .75) {
                bloodiedImage = ImageCache.getIcon("BloodiedIcon1", "bloodied1.png");
            } else if (d >= .5) {
                bloodiedImage = ImageCache.getIcon("BloodiedIcon2", "bloodied2.png");
            } else if (d >= .25) {
                bloodiedImage = ImageCache.getIcon("BloodiedIcon3", "bloodied3.png");
            } else {
                bloodiedImage = ImageCache.getIcon("BloodiedIcon4", "bloodied4.png");
            }

            Dimension pdim;
            if (bdim != null) {
                // Scaling follows bdim when given, but centring always uses dim.
                pdim = computeScaledImageSize(bdim, bloodiedImage, 1.);
            } else {
                pdim = computeScaledImageSize(dim, bloodiedImage, 1.);
            }
            g2.drawImage(bloodiedImage.getImage(), (dim.width-pdim.width)/2, (dim.height-pdim.height)/2, pdim.width, pdim.height, null);
        }
    }

    private void paintPending(Graphics g, Dimension dim, float lw) {
        if (!Mapper.config.autoApplyDamage() &&
                (pendingHPlist.size() > 0 || pendingOpacity != -1)) {
            boolean heal_colour = true;
            if (pendingHPlist.size() > 0) {
                // A synchronized list still needs its own lock held while iterating.
                synchronized (pendingHPlist) {
                    for (PendingDamage pd : pendingHPlist) {
                        // One entry that harms, by the sign the sheet counts in, turns the flash
                        // to the harm colour.
                        if ((Mapper.csp.hpsCountDown() && pd.getDmg() < 0)
                                || (Mapper.csp.hpsCountUp() && pd.getDmg() > 0)) {
                            heal_colour = false;
                            break;
                        }
                    }
                }
            } else {
                // With no entries queued, only the stored flag says whether the flash is a heal.
                heal_colour = pendingIsHeal;
            }

            Graphics2D g2 = (Graphics2D) g.create();
            // The height excludes lw so the flash stops above the bottom strip.
            RoundRectangle2D.Double rr = new RoundRectangle2D.Double(0, 0, dim.getWidth() - 2, dim.getHeight() - lw, 10, 10);
            int alpha = 64;
            Color c;
            if (heal_colour) {
                c = ImageCache.getThemeColour("HealFlashColor", Color.blue);
            } else {
                c = ImageCache.getThemeColour("HarmFlashColor", Color.red);
            }

            if (pendingOpacity != -1) {
                // A set pendingOpacity must lie in 0..1, since Color rejects alpha outside 0..255;
                // 0.5 gives 127. While it is -1 the fill keeps alpha 64.
                alpha = (int) (255 * pendingOpacity);
            }

            g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
            g2.fill(rr);

            if (Mapper.dhdebug) {
                g2.setClip(new Rectangle(0, 0, dim.width, dim.height));
                g2.setPaint(new GradientPaint(0.0f, 0.0f, new Color(255, 255, 255, 20), 0.0f, dim.height, new Color(255, 255, 255, 100)));

                if (Mapper.dhrounded) {
                    g2.fillOval(-(dim.width/2), -(dim.height/2), dim.width*2, dim.height);
                } else {
                    g2.fillRect(2, 2, dim.width-4, ((int)(dim.height-lw)/2)-2);
                }
            }

            // SrcAtop limits the outline to pixels already painted.
            g2.setComposite(AlphaComposite.SrcAtop);
            g2.setPaint(c);
            g2.setStroke(new BasicStroke(1.0f));
            g2.draw(rr);
            g2.dispose();
        }
    }

    private void paintCorners(Graphics2D g2, boolean remote, Dimension dim, float lw) {
        if (hasVisibleItems()) {
            Dimension pdim = computeScaledImageSize(dim, pouchImage, 3.);
            g2.drawImage(pouchImage.getImage(), dim.width-pdim.width, 0, pdim.width, pdim.height, null);
        }
        int saveCount = savableEffects();
        if (saveCount >  0) {
            // The badge is one sixth of the icon and is skipped when under 4 px wide.
            Dimension pdim = new Dimension(dim.width/6, dim.height/6);
            if (pdim.width >= 4) {
                // The badge is redrawn only when the count changes; a size change reuses it and
                // scaling happens at draw time.
                if (lastSaveCount != saveCount || saveCountImg == null) {
                    String s = Integer.toString(saveCount);

                    Font font = ImageCache.pickLargestFont(pdim, s, g2);
                    Rectangle2D sb = font.getStringBounds(s, g2.getFontRenderContext());
                    int dsc = (int)font.getLineMetrics(s, g2.getFontRenderContext()).getDescent();


                    // The badge is a circle whose side is the larger of the two sides; a 60x48
                    // icon gives 10x8 and a 10 px circle.
                    int circleX = 0, circleY = 0, circleW = Math.max(pdim.width, pdim.height), circleH = circleW;

                    float fx = ((float)circleW-(float)sb.getWidth())/2;
                    // The baseline is the top of the centred text box plus its height less the
                    // descent.
                    float fy = (circleH-(int)sb.getHeight())/2 + ((float)sb.getHeight() - dsc);

                    // Two extra pixels leave room for the outline stroke that reaches past the
                    // ellipse edge.
                    BufferedImage bg = Util.createCompatibleImage(circleW+2, circleH+2, Transparency.TRANSLUCENT);
                    Graphics2D gg = bg.createGraphics();

                    Shape circle = new Ellipse2D.Double(circleX, circleY, circleW, circleH);
                    gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    gg.setRenderingHint(RenderingHints.KEY_RENDERING,
                            RenderingHints.VALUE_RENDER_QUALITY);
                    gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                    // backdrop
                    gg.setPaint(Color.red);
                    gg.fill(circle);
                    gg.setPaint(Color.white);
                    gg.setStroke(new BasicStroke((circleW>=20 ? 2f : 1f)));
                    gg.draw(circle);

                    // draw number
                    gg.setPaint(Color.black);
                    gg.setFont(font);
                    // A black copy one pixel right, with white one pixel up, gives the number a
                    // shadow.
                    gg.drawString(s, fx + 1f, fy);
                    gg.setPaint(Color.white);
                    gg.drawString(s, fx, fy - 1f);

                    if (Mapper.dhdebug) {
                        gg.setClip(circle);

                        gg.setPaint(new GradientPaint(circleX, circleY,
                                new Color(255, 255, 255, 20),
                                circleX, circleH,
                                new Color(255, 255, 255, 100)));

                        if (Mapper.dhrounded) {
                            gg.fillOval(circleX - (circleW/2), circleY - (circleH/2), circleW*2, circleH);
                        } else {
                            gg.fillRect(circleX + 2, circleY + 2, circleW-4, circleH/2);
                        }
                    }


                    saveCountImg = bg;
                    lastSaveCount = saveCount;
                    gg.dispose();
                }

                // draw
                g2.drawImage(saveCountImg, (dim.width-pdim.width)/2, 0, pdim.width, pdim.height, this);
            }
        }
        if (hasVisibleEffects()) {
            Dimension pdim = computeScaledImageSize(dim, effectImage, 3.);
            // Bottom left corner, kept above the lw strip.
            g2.drawImage(effectImage.getImage(), 0, dim.height-(int)lw-pdim.height, pdim.width, pdim.height, null);
        }
        if (Mapper.getChatter() == this) {
            Dimension pdim = computeScaledImageSize(dim, chatImage, 3.);
            g2.drawImage(chatImage.getImage(), 0, 0, pdim.width, pdim.height, null);
        }
        // Marks remote non-player icons whose map is absent or not loaded.
        if (remote && !isPlayer() && (parentMap == null || !parentMap.isLoaded())) {
            Dimension pdim = computeScaledImageSize(dim, off_mapImage, 4.);
            g2.drawImage(off_mapImage.getImage(), dim.width-pdim.width, dim.height-(int)lw-pdim.height, pdim.width, pdim.height, null);
        }
    }

    private void paintInvisible(Graphics g, Dimension dim, Dimension bdim) {
        // Players, encounters and map links are never covered; others are covered with the
        // background texture unless an invisible image is configured.
        if (!visible &&
                !isPlayer() && !isEncounter() && !isMapLink() &&
                !Mapper.config.useInvisibleImage()) {

            Graphics2D g2 = (Graphics2D)g.create();
            g2.setPaint(MapBackground.texture);
            if (bdim != null) {
                g2.fillRect((dim.width-bdim.width)/2, (dim.height-bdim.height)/2, bdim.width, bdim.height);
            } else {
                g2.fillRect(0, 0, dim.width, dim.height);
            }
            g2.dispose();
        }
    }

    private void paintPrevious(Graphics g, Dimension dim, Dimension bdim, boolean ignore_shadow) {
        if (prevImg != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            // AlphaComposite rejects alpha outside 0..1; the clamp covers negative prevOpacity
            // only, so it must never exceed 1.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.0f, prevOpacity)));

            if (bdim != null) {
                if (useDropShadow && !locked && (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
                    g2.drawImage(prevImg, (dim.width - bdim.width) / 2, (dim.height - bdim.height) / 2, bdim.width, bdim.height, this);

                } else {
                    g2.drawImage(prevImg, (dim.width - bdim.width) / 2, (dim.height - bdim.height) / 2, bdim.width, bdim.height, this);
                }
            } else {
                // Without bdim the previous image is drawn at 75% and centred; 100x80 gives 75x60
                // at offset 12,10.
                bdim = new Dimension(dim.width - (int)(dim.width * 0.25),
                        dim.height - (int)(dim.height * 0.25));
                int xoff = 0, yoff = 0;
                // With ignore_shadow the offsets stay zero and the full size is used.
                if (!ignore_shadow) {
                    xoff = (dim.width - bdim.width) / 2;
                    yoff = (dim.height - bdim.height) / 2;
                    dim = bdim;
                }

                if (!ignore_shadow && useDropShadow && !locked && (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
                    // Shrinking by the shadow offsets leaves room for the drop shadow.
                    g2.drawImage(prevImg, xoff, yoff, dim.width - DropShadowOffsetX, dim.height - DropShadowOffsetY, this);
                } else {
                    g2.drawImage(prevImg, xoff, yoff, dim.width, dim.height, null);
                }
            }
            g2.dispose();
        }
    }
}
