package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.LinkedList;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener {
    private static final Color selectedNameBackground = ImageCache.getThemeColour("SelectedIconNameBackgroundColor", 0, 0, 255);
    private LinkedList<String> splitNameList = new LinkedList<String>();
    private Font iconFont;
    BufferedImage heldImg;
    BufferedImage userStateImg;
    BufferedImage r_image;
    BufferedImage deadImg;
    BufferedImage blurryImg;
    Image invisibleImg;
    int type;
    ImageIcon image;
    private static ImageIcon deadImage;
    MapDisplay parentMap;
    boolean visible;
    boolean held;
    boolean userState;
    private float fading;
    private int rotation;

    protected int face = 0;

    // creates and returns an appropriate image for this icon,
    // will create the image in the invisible, held or rotated image place holder if necessary

    private Image createAppropriateImage(Dimension dim) {
        // Precedence: player, unknown placeholder, disabled, held, user state, invisible, rotated,
        // then plain image. Each cached variant is built on first use and otherwise rechecked for
        // rotation.
        Image timage;
        if (image == null)
            loadImage();
        if (isPlayer())
            timage = image.getImage();
        else if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isPC() && !isVisible() && !isHidden() && fading == 0.0f)
            timage = ImageCache.getIcon("UnknownIcon", "NA.png").getImage();
        else if (Mapper.csp.isDisabled(this)) {
            // Keep the size passed in. The next step may change dim, and the invisible image must
            // be built at the original size.
            Dimension tdim = new Dimension(dim);
            if (deadImg == null)
                createDeadImage(dim);
            else
                checkRotation(dim);
            if (!visible) {
                dim.width = tdim.width;
                dim.height = tdim.height;
                if (invisibleImg == null)
                    createInvisibleImage(dim);
                else
                    checkRotation(dim);
                timage = invisibleImg;
            } else
                timage = deadImg;
        } else if (held) {
            Dimension tdim = new Dimension(dim);
            if (heldImg == null)
                createHeldImage(dim);
            else
                checkRotation(dim);
            if (!visible) {
                dim.width = tdim.width;
                dim.height = tdim.height;
                if (invisibleImg == null)
                    createInvisibleImage(dim);
                else
                    checkRotation(dim);
                timage = invisibleImg;
            } else
                timage = heldImg;
        } else if (userState) {
            Dimension tdim = new Dimension(dim);
            if (userStateImg == null)
                createUserStateImage(dim);
            else
                checkRotation(dim);
            if (!visible) {
                dim.width = tdim.width;
                dim.height = tdim.height;
                if (invisibleImg == null)
                    createInvisibleImage(dim);
                else
                    checkRotation(dim);
                timage = invisibleImg;
            } else
                timage = userStateImg;
        } else if (!visible && fading == 0.0f && !isEncounter() && !isMapLink() && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isPC())
                && Mapper.config.useInvisibleImage()) {
            if (invisibleImg == null)
                createInvisibleImage(dim);
            else
                checkRotation(dim);
            timage = invisibleImg;
        } else if (rotation != 0) {
            createRotatedImage(dim, true);
            timage = r_image;
        } else
            timage = image.getImage();

        // blurryImg is built once from whatever image was picked first and reused while it is
        // non-null, so later changes to the base image don't reach it.
        if (isBlurryState()) {
            if (blurryImg == null)
                createBlurryImage(timage);
            timage = blurryImg;
        }

        return timage;
    }

    protected void paintName(Graphics g, Dimension dim, boolean use_prefs_font, boolean ignore_names_hidden, boolean asPlayer, boolean splitName) {
        String n = currentName();
        // Names starting with '~' are never drawn, and empty or null names draw nothing.
        if ((n == null) || (n.length() == 0) || (n.charAt(0) == '~'))
            return;

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Icons not targeted by dimNotTarget have their names drawn at 0.2 alpha.
        if ((Mapper.dimNotTarget != null) && (Mapper.dimNotTarget != this) && (!Mapper.dimNotTarget.targets(this)))
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.2f));

        // Names starting with '!' show as "???" unless the viewer is master and not viewing as a
        // player.
        if (n.startsWith("!") && ((!isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) || asPlayer))
            n = "???";
        Font font;
        if (use_prefs_font)
            font = Mapper.iconFont;
        else {
            if (iconFont == null)
                iconFont = ImageCache.pickBestFont(dim, n, g2, splitNameList);  // sets the splitNameList
            font = iconFont;
        }
        g2.setFont(font);
        LinkedList<String> ll = new LinkedList<String>();
        float fx, fy = dim.height;
        int c = 0;
        if (splitName)
            ll.addAll(splitNameList);
        else
            ll.add(" " + n + " ");

        if (isSelected() && !Mapper.config.iconBoxes()) {
            g2.setPaint(selectedNameBackground);
            for (String s : ll) {
                Rectangle2D sb = font.getStringBounds(s, g2.getFontRenderContext());
                int dsc = (int) font.getLineMetrics(s, g2.getFontRenderContext()).getDescent();
                // Names narrower than the icon are centred. Wider ones start at x 1 unless
                // ignore_names_hidden is set, in which case they are centred with a negative
                // offset.
                if (!(sb.getWidth() < dim.width) && !ignore_names_hidden)
                    fx = 1.0f;
                else
                    fx = (dim.width - (int) sb.getWidth()) / 2;
                // A ratio of at least 0.5 means the name is no more than twice the icon width. For
                // example, width 60 with a name of 100 gives 0.6 and is drawn, while 130 gives
                // 0.46 and is skipped.
                if (!Mapper.config.namesHidden() || ignore_names_hidden || (dim.getWidth() / sb.getWidth()) >= 0.5) { // don't highlight when name is too wide
                    RoundRectangle2D.Double rr = new RoundRectangle2D.Double(fx, fy, sb.getWidth(), sb.getHeight(), sb.getHeight(), sb.getHeight());
                    g2.fill(rr);
                }
                fy += (float) ((int) sb.getHeight() - dsc);
            }
            // Reset so the text pass starts on the same line as the highlight pass. Here fy was
            // the box top. In the text pass fy is advanced before drawing and serves as the
            // baseline.
            fy = dim.height;
        }
        
        for (String s : ll) {
            Rectangle2D sb = font.getStringBounds(s, g2.getFontRenderContext());
            int dsc = (int) font.getLineMetrics(s, g2.getFontRenderContext()).getDescent();
            if (!(sb.getWidth() < dim.width) && !ignore_names_hidden)
                fx = 1.0f;
            else
                fx = (dim.width - (int) sb.getWidth()) / 2;
            fy += (float) ((int) sb.getHeight() - dsc);

            if (!Mapper.config.namesHidden() || ignore_names_hidden || (dim.getWidth() / sb.getWidth()) >= 0.5) { // don't draw when name is too wide
                boolean init = (Mapper.roundPanel != null) && Mapper.roundPanel.isInit(this);
                if (Mapper.config.iconBoxes()) {
                    g2.setPaint(Color.white);
                    g2.fillRect((int) fx, dim.height + c, (int) sb.getWidth(), (int) sb.getHeight());
                    // c moves the next white box down by the line height less the descent,
                    // matching the fy step.
                    c += (sb.getHeight() - dsc);
                    if (init)
                        g2.setPaint(ImageCache.getThemeColour("CurrentInitColor", Color.green));
                    else if (type == 160) {
                        if (isHostile())
                            g2.setPaint(Mapper.ib_h_npc);
                        else if (isNeutral())
                            g2.setPaint(Mapper.ib_n_npc);
                        else
                            g2.setPaint(Mapper.ib_f_npc);
                    } else
                        g2.setPaint(Color.black);
                    g2.drawString(s, fx, fy);
                } else {
                    // draw the black shadow first
                    g2.setPaint(Color.black);
                    // The shadow is drawn 1 pixel right and the text 1 pixel up, giving a 1-pixel
                    // offset each way.
                    g2.drawString(s, fx + 1.0f, fy);
                    // draw the current string text, allowing for current initiative
                    if (init)
                        g2.setPaint(ImageCache.getThemeColour("CurrentInitColor", Color.green));
                    else if (type == 160) {
                        if (isHostile())
                            g2.setPaint(Mapper.ib_h_npc);
                        else if (isNeutral())
                            g2.setPaint(Mapper.ib_n_npc);
                        else
                            g2.setPaint(Mapper.ib_f_npc);
                    } else
                        g2.setPaint(Color.white);
                    g2.drawString(s, fx, fy - 1.0f);
                }
            }
        }
        g2.dispose();
    }

    private boolean drawHealthBar(boolean asPlayer) {
        // Circle mode hides the bar only when dead, while bar mode hides it once disabled. In
        // both, the viewer must be master, or the condition must be shown, or bars must be
        // enabled.
        return Mapper.config.showHealthBar() && isPlayableIcon()
                && Mapper.csp.healthDefined(charSheetData())
                && ((Mapper.config.useHealthCircle() && !Mapper.csp.isDead(this))
                        || (!Mapper.csp.isDisabled(this)))
                && (showCondition() || Mapper.config.showIconHealthBar()
                        || (isMaster() && !asPlayer)
                        || (!isMaster() && Boolean.getBoolean("raltaRen.masterMode")));
    }

    private boolean drawAltitudeBar() {
        return isPlayableIcon() && getAltitude() != 0 && parentMap != null;
    }

    private float healthBarHeight(Dimension dim, boolean asPlayer) {
        if (drawHealthBar(asPlayer))
            return (float) Math.max(1.0, dim.getHeight() / 20.0);
        return 2.0f;
    }

    private float altitudeBarWidth(Dimension dim) {
        if (drawAltitudeBar())
            return (float) Math.max(1.0, dim.getWidth() / 20.0);
        return 0.0f;
    }

    private void paintAltitudeBar(Graphics2D g, Dimension dim, float lw, float lh) {
        int alt, zy, ay, floor, ceil, range;
        Graphics2D g2 = (Graphics2D) g.create();

        // This cast requires the current composite to be an AlphaComposite. The same applies in
        // paintDead.
        float alpha = ((AlphaComposite) g2.getComposite()).getAlpha();
        alt = getAltitude();
        if (Mapper.csp.useSquares())
            alt *= parentMap.getMap().getScaledGridSize();
        floor = parentMap.getFloor();
        ceil = parentMap.getCeiling();
        range = ceil - floor;
        double d = (double) (dim.height - lw) / range;

        // zy is the y of altitude zero and ay the y of the current altitude, both scaled over
        // floor..ceiling. For example, height 100, lw 5, floor -10, ceiling 40 gives d = 95/50 =
        // 1.9 and zy = 93 - 19 = 74, and altitude 20 gives ay = 95 - 57 = 38.
        zy = dim.height - 2 - (int) Math.floor(lw) - (int) Math.round((0 - floor) * d);
        ay = dim.height - ((int) Math.floor(lw)) - (int) Math.round((alt - floor) * d);

        if (Mapper.config.healthBarOpacity() != 100) {  // with custom opacity
            g2.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_ATOP, Math.max(0, alpha - (1 - Mapper.config.healthBarOpacity() * 0.01f))));
        }
        // fill from the top down to the zero level
        g2.setPaint(new GradientPaint(2, 2, Color.blue, 2, zy + 2, new Color(0, 220, 255)));
        g2.fillRect(2, 2, (int) lh, zy);
        // fill from the zero level to the bottom
        if (zy < dim.height - 2 - Math.floor(lw)) {
            g2.setPaint(new GradientPaint(2, zy, Color.red, 2, (int) (dim.height - 2 - Math.floor(lw)), Color.black));
            g2.fillRect(2, zy, (int) lh, (int) (dim.height - Math.floor(lw) - zy));
        }
        // draw a white line at the current altitude
        g2.setPaint(Color.white);
        g2.setStroke(new BasicStroke(2));
        // The current-altitude line is drawn only when it falls inside the bar.
        if (ay >= 0 && ay < dim.height - Math.floor(lw))
            g2.drawLine(2, ay, (int) lh, ay);

        g2.dispose();
    }
    
    private Color pickHealthColour(double d)
    {
        Color c1, c2;
        float blend;
        if (Mapper.csp.hpsCountDown()) {
            if (d >= 0.75) {
                c1 = ImageCache.getThemeColour("HealthGoodColor", Color.green);
                c2 = ImageCache.getThemeColour("HealthOkayColor", Color.yellow);
                // blend is the position inside a quarter band. For example, d = 0.875 gives blend
                // 0.5 between the two colours. Below 0.25 a single colour is returned with no
                // blending.
                blend = (float) (d - 0.75) / 0.25f;
            } else if (d >= 0.5) {
                c1 = ImageCache.getThemeColour("HealthOkayColor", Color.yellow);
                c2 = ImageCache.getThemeColour("HealthBadColor", Color.orange);
                blend = (float) (d - 0.5) / 0.25f;
            } else if (d >= 0.25) {
                c1 = ImageCache.getThemeColour("HealthBadColor", Color.orange);
                c2 = ImageCache.getThemeColour("HealthDangerColor", Color.red);
                blend = (float) (d - 0.25) / 0.25f;
            } else
                return ImageCache.getThemeColour("HealthDangerColor", Color.red);
        } else {
            // Reversed scale: when hit points do not count down, a high ratio shows the danger
            // colour.
            if (d >= 0.75) {
                c1 = ImageCache.getThemeColour("HealthDangerColor", Color.red);
                c2 = ImageCache.getThemeColour("HealthBadColor", Color.orange);
                blend = (float) (d - 0.75) / 0.25f;
            } else if (d >= 0.5) {
                c1 = ImageCache.getThemeColour("HealthBadColor", Color.orange);
                c2 = ImageCache.getThemeColour("HealthOkayColor", Color.yellow);
                blend = (float) (d - 0.5) / 0.25f;
            } else if (d >= 0.25) {
                c1 = ImageCache.getThemeColour("HealthOkayColor", Color.yellow);
                c2 = ImageCache.getThemeColour("HealthGoodColor", Color.green);
                blend = (float) (d - 0.25) / 0.25f;
            } else
                return ImageCache.getThemeColour("HealthGoodColor", Color.green);
        }
        return ColourUtil.blend(c1, c2, blend);
    }

    private void paintHealthCircle(Graphics2D g, Dimension dim) {
        Graphics2D g2 = (Graphics2D) g.create();
        Integer[] cur = getCurHP();
        Integer[] max = getMaxHP();
        Color c;
        double d;
        // Converts opacity percent to 0..255, for example 60 gives 153.
        int alpha = (int) (255 * (Mapper.config.healthBarOpacity() * 0.01));
        Color black = new Color(0, 0, 0, alpha);
        Color white = new Color(255, 255, 255, alpha);

        if ((max.length > 0) && (cur.length > 0)) {
            int size = dim.width / 5;  // size of a single circle
            int line_len = size / 6;
            int hb_top = dim.height - size;
            g2.setStroke(new BasicStroke(1));
            for (int i = 0; i < max.length; ++i) {
                if (max[i] > 0) {
                    // cur is read at the same index as each positive max entry, so it must have at
                    // least max.length entries.
                    d = (double) cur[i] / (double) max[i];
                    g2.setPaint(black);
                    // Circle i is placed from the right edge, with i = 0 rightmost. For width 100:
                    // size 20, line_len 3, circle 0 at x 78, circle 1 at x 58. The coloured arc
                    // starts at the top (90 degrees) and sweeps d*360 counterclockwise.
                    g2.fillArc(dim.width - (((i + 1) * size) + 2), hb_top, size, size, (int) (d * 360.0), 360);
                    c = pickHealthColour(d);
                    g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
                    g2.fillArc(dim.width - (((i + 1) * size) + 2), hb_top, size, size, 90, (int) (d * 360.0));
                    g2.setPaint(white);
                    g2.drawOval(dim.width - (((i + 1) * size) + 2), hb_top, size, size);

                    // plus marks
                    g2.drawLine(dim.width - (((i + 1) * size) + 2) + size / 2, hb_top, dim.width - (((i + 1) * size) + 2) + size / 2, hb_top + line_len);
                    g2.drawLine(dim.width - (((i + 1) * size) + 2) + size / 2, hb_top + size - line_len, dim.width - (((i + 1) * size) + 2) + size / 2, hb_top + size);
                    g2.drawLine(dim.width - (((i + 1) * size) + 2), hb_top + size / 2, dim.width - (((i + 1) * size) + 2) + line_len, hb_top + size / 2);
                    g2.drawLine(dim.width - (((i + 1) * size) + 2) + size, hb_top + size / 2, dim.width - (((i + 1) * size) + 2) + size - line_len, hb_top + size / 2);
                }
            }
            g2.dispose();
        }
    }

    private void paintHealthBar(Graphics2D g, Dimension dim, float lw, boolean remote, boolean asPlayer) {
        Graphics2D g2 = (Graphics2D) g.create();

        Integer[] cur = getCurHP();
        Integer[] max = getMaxHP();
        StringBuilder minusString = new StringBuilder();
        int minTop = 0;

        if (Mapper.config.useHealthCircle() && !remote) {
            paintHealthCircle(g, dim);
            minTop = dim.height;
            if ((max.length > 0) && (cur.length > 0)) {
                for (int i = 0; i < max.length; ++i) {
                    if (max[i] > 0) {
                        // Only the first negative difference is kept, for example cur 7 of max 10
                        // gives "-3". It is drawn only when there is exactly one hit point entry.
                        int minus = cur[i] - max[i];
                        if (minus < 0 && minusString.length() == 0)
                            minusString.append(minus);
                    }
                }
            }
        } else {
            Color c;
            double d;
            int thp = 0;
            int chp = 0;
            // A padding of 20% of the width is kept on each side. For width 100 and d 0.5 the bar
            // is 60 wide: 30 coloured and 30 black.
            int padding = (int) (dim.getWidth() * 0.2);
            for (int i = 0; i < max.length; ++i)
                if (max[i] > 0)
                    ++thp;
            // Nothing is drawn when the bar height is under one pixel.
            if ((max.length > 0) && (cur.length > 0) && lw >= 1) {
                int alpha = (int) (255 * (Mapper.config.healthBarOpacity() * 0.01));
                g2.setStroke(new BasicStroke(1));
                for (int i = 0; i < max.length; ++i) {
                    if (max[i] > 0) {
                        d = cur[i] / (double) max[i];
                        // Bars stack upward from the bottom, with the first positive entry on top.
                        // With height 100, lw 5 and two positive entries, the tops are 90 and then
                        // 95. minTop ends at the top of the last bar drawn.
                        int hb_top = (int) (dim.height - Math.floor(lw * (thp - chp)));
                        int hb_bot = hb_top + ((int) lw - 1);
                        int minus = cur[i] - max[i];
                        minTop = hb_top;
                        if (minus < 0 && minusString.length() == 0)
                            minusString.append(minus);
                        c = pickHealthColour(d);
                        g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
                        g2.fillRect(padding, hb_top, (int) ((dim.width - (padding * 2)) * d), (int) lw);
                        if (d < 1) {
                            int off_x = (int) ((dim.width - (padding * 2)) * d);
                            g2.setPaint(new Color(0, 0, 0, alpha));
                            g2.fillRect(off_x + padding, hb_top, dim.width - off_x - (padding * 2), (int) lw);
                        }
                        g2.setPaint(new Color(255, 255, 255, alpha));
                        // Tick marks sit at the quarters and run from mid-bar down. For width 100,
                        // hinc is 15, giving x 35, 50 and 65.
                        int hinc = (dim.width - (padding * 2)) / 4;
                        for (int ii = 1; ii < 4; ++ii) {
                            g2.drawLine(Math.min(ii * hinc, dim.width - padding - 1) + padding, hb_top + (int) (lw / 2), Math.min(ii * hinc, dim.width - padding - 1) + padding, hb_bot);
                        }
                        ++chp;
                    }
                }
            }
        }
        // Text lands on minTop, which is the icon bottom in circle mode or the last bar top
        // otherwise.
        if (max.length == 1 && minusString.length() > 0) {
            if ((!asPlayer && isMaster()) ||
                    (!isMaster() && Boolean.getBoolean("raltaRen.masterMode")) ||
                    showCondition()) {
                String s = minusString.toString();
                Font font = ImageCache.pickBestFont(dim, s, g2);
                Rectangle2D sb = font.getStringBounds(s, g2.getFontRenderContext());
                float fx;
                if (sb.getWidth() < dim.width)
                    fx = (dim.width - (int) sb.getWidth()) / 2;
                else
                    fx = 1.0f;
                g2.setPaint(new Color(0, 0, 0, 190));
                g2.setFont(font);
                g2.drawString(s, fx + 1.0f, minTop);
                g2.setPaint(new Color(255, 255, 255, 190));
                g2.drawString(s, fx, minTop - 1.0f);
            }
        }
        g2.dispose();
    }

    private void paintFace(Graphics g, Dimension dim, boolean draw_ab, boolean draw_hb, float lw) {
        if (face != 0) {
            GeneralPath gp = null;
            // Arrow ends are moved 4 pixels right when an altitude bar is drawn and lw pixels up
            // when a health bar is drawn, so the tip stays off the bars.
            int xoff = (draw_ab) ? 4 : 0;
            int yoff = (draw_hb) ? (int) lw : 0;
            // Faces 1 to 8 point from the centre toward top, top-right, right, bottom-right,
            // bottom, bottom-left, left and top-left. Any other value draws nothing.
            switch (face) {
                case 1:
                    gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width / 2, 0);
                    break;
                case 2:
                    gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width, 0);
                    break;
                case 3:
                    gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width, dim.height / 2);
                    break;
                case 4:
                    gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width, dim.height - yoff);
                    break;
                case 5:
                    gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width / 2, dim.height - yoff);
                    break;
                case 6:
                    gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, 0 + xoff, dim.height - yoff);
                    break;
                case 7:
                    gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, 0 + xoff, dim.height / 2);
                    break;
                case 8:
                    gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, 0 + xoff, 0);
                    break;
            }
            if (gp != null) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setPaint(Color.yellow);
                g2.fill(gp);
                g2.setPaint(Color.black);
                g2.setStroke(new BasicStroke(1));
                g2.draw(gp);
                g2.dispose();
            }
        }
    }

    private void paintDead(Graphics2D g2, Dimension dim) {
        if (isDead()) {
            float strokeWidth, alpha;
            Graphics2D gg2 = (Graphics2D) g2.create();
            alpha = ((AlphaComposite) gg2.getComposite()).getAlpha();
            strokeWidth = dim.width * 0.1f;
            // While fading, alpha drops by 0.25 but not below 0.25. Otherwise it drops by 0.25
            // only when it is above 0.25, and is left unchanged at or below.
            if (fading > 0f)
                gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.25f, alpha - 0.25f)));
            else if (alpha > 0.25f)
                gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha - 0.25f));
            gg2.setPaint(Color.red);
            gg2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            // The red cross is inset by its own stroke width, which is 10% of the icon width, so
            // the round caps stay inside.
            gg2.drawLine((int) strokeWidth, (int) strokeWidth, dim.width - (int) strokeWidth, dim.height - (int) strokeWidth);
            gg2.drawLine(dim.width - (int) strokeWidth, (int) strokeWidth, (int) strokeWidth, dim.height - (int) strokeWidth);
            Dimension pdim = computeScaledImageSize(dim, deadImage, 1.5);
            gg2.drawImage(deadImage.getImage(), (dim.width - pdim.width) / 2, (dim.height - pdim.height) / 2, pdim.width, pdim.height, null);
            gg2.dispose();
        }
    }
}
