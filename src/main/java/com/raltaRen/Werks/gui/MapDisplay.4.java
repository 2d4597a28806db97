package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.MeasureLabel;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MapDisplay implements Externalizable
{
    private MapFrame mapFrame;
    private IComponent icomp;
    private final HashMap<Long, BaseIcon> icons = new HashMap<Long, BaseIcon>();
    private JScrollPane scrollPane;
    protected MapBackground map;
    public int mouseX = -1, mouseY = -1;    // position of mouse cursor on the map
	public JPopupMenu bandingMenu;
    Rectangle2D.Double brect;  //for banding
    Rectangle2D.Double menu_brect;  //for banding
    public BaseIcon pickup;
    private boolean revealSquare;
    GeneralPath selPath;
    GeneralPath polyPath;
    GeneralPath menu_selPath;
    GeneralPath menu_polyPath;
    private boolean centeringEffect;
    private EncounterIcon enIcon;
    JLabel measureLabel;

    /**
     * Builds the right-click menu for a banded area. Every action reads only the menu_ copies,
     * because the live band fields are handed to cleanupAfterBanding as soon as the popup closes.
     */
    JPopupMenu createBandingMenu()
    {
        menu_brect = null;
        menu_selPath = null;
        JPopupMenu m = new JPopupMenu();
        m.addPopupMenuListener(new PopupMenuListener()
		{
            public void popupMenuCanceled(PopupMenuEvent e) {
            }


            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }


            // Copy the live band shapes before cleanupAfterBanding runs. The actions below can
            // then still see the area that was chosen.
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                menu_brect = brect;
                menu_selPath = selPath;
                menu_polyPath = polyPath;
                cleanupAfterBanding();
            }
        });

        // Reveal and conceal are offered only to the master, and only while obscurement is on.
        if ((isMaster() && map.getObscurementOn()))
        {
            JMenuItem item;
            m.add(item = new JMenuItem("Reveal Area"));
            item.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // A freehand selection path wins over a polygon, and a polygon wins over the
                    // plain rectangle. The same order is used in Conceal and in Convert.
                    if (menu_selPath != null) {
                        menu_selPath.closePath();
                        map.revealArea(menu_selPath, true);
                        selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                        menu_selPath = null;
                    } else if (menu_polyPath != null) {
                        menu_polyPath.closePath();
                        map.revealArea(menu_polyPath, true);
                        polyPath = menu_polyPath;  //so cleanupAfterBanding doesn't lose it
                        menu_polyPath = null;
                    } else {
                        // The rectangle reveal passes its integer bounds, not the double
                        // rectangle.
                        map.revealArea(menu_brect.getBounds(), true, true);
                        menu_brect = null;
                    }
                    cleanupAfterBanding();
                }
            });
            m.add(item = new JMenuItem("Conceal Area"));
            item.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    if (menu_selPath != null) {
                        menu_selPath.closePath();
                        map.revealArea(menu_selPath, false);
                        selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                        menu_selPath = null;
                    } else if (menu_polyPath != null) {
                        menu_polyPath.closePath();
                        map.revealArea(menu_polyPath, false);
                        polyPath = menu_polyPath;  //so cleanupAfterBanding doesn't lose it
                        menu_polyPath = null;
                    } else {
                        map.revealArea(menu_brect.getBounds(), false, true);
                        menu_brect = null;
                    }
                    cleanupAfterBanding();
                }
            });
            m.add(new MyMenuSeparator());
        }

        JMenuItem item;
        m.add(item = new JMenuItem("Select All"));
        item.addActionListener(new ActionListener(){
            // Each selection action moves the menu_ copies back into the live fields before
            // calling selectBanded. selectBanded then works on the same shape the menu was opened
            // for.
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                polyPath = menu_polyPath;
                menu_selPath = null;
                menu_polyPath = null;
                brect = menu_brect;
                menu_brect = null;
                selectBanded(true, 0);  // all
                if (isMaster()) {
                    TopLevel.getInstance().enableEditMenuItems();
                }
            }
        });

        m.add(item = new JMenuItem("Select NPCs"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                menu_selPath = null;
                polyPath = menu_polyPath;
                menu_polyPath = null;
                brect = menu_brect;
                menu_brect = null;
                selectBanded(true, 160);
                if (isMaster()) {
                    TopLevel.getInstance().enableEditMenuItems();
                }
            }
        });

        m.add(item = new JMenuItem("Select PCs"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                menu_selPath = null;
                polyPath = menu_polyPath;
                menu_polyPath = null;
                brect = menu_brect;
                menu_brect = null;
                selectBanded(true, 150);
                if (isMaster()) {
                    TopLevel.getInstance().enableEditMenuItems();
                }
            }
        });

        m.add(item = new JMenuItem("Deselect All"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                menu_selPath = null;
                polyPath = menu_polyPath;
                menu_polyPath = null;
                brect = menu_brect;
                menu_brect = null;
                selectBanded(false, 0);
                if (isMaster()) {
                    TopLevel.getInstance().enableEditMenuItems();
                }
            }
        });

        // Zoom To is offered only if a band existed when this menu was built, not when it is
        // clicked.
        if (brect != null || selPath != null || polyPath != null)
        {
            m.add(item = new JMenuItem("Zoom To"));
            item.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            zoomTo();
                        }
                    });
        }

        // Drawn items can be made by the master, under the raltaRen.masterMode system property, or
        // when the config allows them.
        if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || Mapper.config.allowDrawnItems())
        {
            m.add(new MyMenuSeparator());
            m.add(item = new JMenuItem("Convert to Drawn Item"));
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    DrawnItem di = null;
                    if (menu_selPath != null)
                    {
                        menu_selPath.closePath();
                        di = new DrawnItem(menu_selPath, map);
                        selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                        menu_selPath = null;
                    }
                    else if (menu_polyPath != null)
                    {
                        menu_polyPath.closePath();
                        di = new DrawnItem(menu_polyPath, map);
                        polyPath = menu_polyPath;
                        menu_polyPath = null;
                    }
                    else if (menu_brect != null)
                    {
                        di = new DrawnItem(new GeneralPath(menu_brect), map);
                        menu_brect = null;
                    }
                    // The band is cleaned up even when no shape was present. In that case nothing
                    // is sent.
                    cleanupAfterBanding();
                    if (di == null)
                    {
                        return;
                    }
                    // The item is always sent. Only the master also adds it to its own map here.
                    SendMsg.drawnItem(MapDisplay.this, null, di);
                    if (isMaster())
                    {
                        map.addDrawnItem(di);
                    }

                }
            });
        }

        m.add(new MyMenuSeparator());

        // Cancel restores the live fields first, so cleanupAfterBanding clears the shape that was
        // shown.
        m.add(item = new JMenuItem("Cancel"));
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                selPath = menu_selPath;  //so cleanupAfterBanding doesn't lose it
                brect = menu_brect;
                polyPath = menu_polyPath;
                menu_polyPath = null;
                menu_selPath = null;
                menu_brect = null;
                cleanupAfterBanding();
            }
        });
		// The menu is stored in bandingMenu, so only the most recently built menu can be reached
		// from outside.
		m.setInvoker(icomp);
		bandingMenu = m;
        return m;
    }

    public JFrame getFrame()
    {
        return mapFrame;
    }  // return null if map is docked

    public void showMap()
    {
        if (mapFrame != null)
        {
            mapFrame.setState(JFrame.NORMAL);
            mapFrame.setVisible(true);
        }
    } // make preexisting map window visible

    /**
     * When maps are docked, the separate window is disposed and the map goes into the master or
     * client pane. Otherwise the scroll pane is moved into a new MapFrame.
     */
    public void dockMap()
    {
        if (Mapper.config.mapsDocked())
        {
            if (mapFrame != null)
            {
                mapFrame.setVisible(false);
                mapFrame.dispose();
                mapFrame = null;
            }
            if (isMaster())
            {
                TopLevel.getInstance().addMapPane(this);
            }
            else
            {
                ClientTop.getInstance().dockMap();
            }
        }
        else
        {
            // Swing components are changed here, so this work is run on the event dispatch thread.
            Runnable r = new Runnable()
            {
                public void run()
                {
                    if (isPlayer())
                    {
                        ClientTop.getInstance().mapPane.remove(scrollPane);
                    }
                    else
                    {
                        TopLevel.getInstance().mapPane.remove(scrollPane);
                    }
                    mapFrame = new MapFrame(MapDisplay.this);
                    // After the move, re-center on the map point that was current, so the view
                    // does not jump.
                    Util.centerOn(MapDisplay.this, getMapPoint(), false);
                }
            };
            Util.runOnDispatchThread(r);
        }
    }

    /**
     * Returns a fresh array built from the map values. Callers may change icons while looping over
     * it. The order follows the HashMap and is not stable.
     */
    public BaseIcon[] getIcons()
    {
        if (icons.size() > 0)
        {
            return icons.values().toArray(new BaseIcon[0]);
        }
        return new BaseIcon[0];
    }

    public BaseIcon[] getIconsNotInTree()
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : getIcons())
        {
            if (!bi.showInTree())
            {
                al.add(bi);
            }
        }
        return al.toArray(new BaseIcon[0]);
    }

    public boolean iconsSelectedForTargeting()
    {
        if (icons.isEmpty())
        {
            return false;
        }
        
        for (BaseIcon bi : getIcons())
        {
            if (bi.isSelected())
            {
                // For the master, or under raltaRen.masterMode, any selected icon counts. Everyone
                // else needs a selected icon that is friendly, controlled locally and playable.
                if (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))
                {
                    return true;
                }
                if (bi.isFriendly() && bi.isLocalControl() && bi.isPlayableIcon())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean iconsSelected()
    {
        if (icons.isEmpty())
        {
            return false;
        }
        
        for (BaseIcon bi : getIcons())
        {
            if (bi.isSelected())
            {
                return true;
            }
        }
        return false;
    }

    /** Deselects every icon except bi; in player mode with bi null, also clears the client's selection. */
    public boolean deselectAllBut(BaseIcon bi)
    {
        boolean did_something = false;
        
        for (BaseIcon obi : getIcons())
        {
            if (obi != bi && obi.isSelected())
            {
                obi.setSelected(false);
                did_something = true;
            }
        }

        // Only a null argument clears the client's own selection list. Passing a real icon
        // deselects on the map only.
        if (isPlayer() && bi == null)
        {
            ClientTop.getInstance().clearSelectedIcons();
            Mapper.iconOverlay.repaint();
        }
        
        // True when at least one icon changed state.
        return did_something;
    }

    public int countSelectedIcons()
    {
        int i = 0;
        for (BaseIcon bi : getIcons())
        {
            if (bi.isSelected())
            {
                ++i;
            }
        }
        return i;
    }

    public ArrayList<BaseIcon> getSelectedIconArray()
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : getIcons())
        {
            if (bi.isSelected())
            {
                al.add(bi);
            }
        }
        return al;
    }

    /**
     * Collects followers depth first, so each follower's own followers come before it in the list.
     * A selected follower is left out, and so is everything that follows it.
     */
    public ArrayList<BaseIcon> getFollowers(BaseIcon bi)
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon tbi : getIcons())
        {
            if (bi.getId() == tbi.getLeaderID() && !tbi.isSelected())
            {
                al.addAll(getFollowers(tbi));
                al.add(tbi);
            }
        }
        return al;
    }

    public boolean iconsAreHidden()
    {
        for (BaseIcon bi : getIcons())
        {
            if (bi.isHidden())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Dead icons that are hidden do not count here. getDeadIcons(true) does include them.
     */
    public boolean iconsAreDead()
    {
        for (BaseIcon bi : getIcons())
        {
            if (bi.isDead() && !bi.isHidden())
            {
                return true;
            }
        }
        return false;
    }

    public BaseIcon[] getHiddenIcons()
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : getIcons())
        {
            if (bi.isHidden())
            {
                al.add(bi);
            }
        }
        return al.toArray(new BaseIcon[0]);
    }

    public BaseIcon[] getDeadIcons(boolean ignore_hidden)
    {
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (BaseIcon bi : getIcons())
        {
            if (bi.isDead() && (ignore_hidden || !bi.isHidden()))
            {
                al.add(bi);
            }
        }
        return al.toArray(new BaseIcon[0]);
    }

    public static void clearInitiatives(List<BaseIcon> list)
    {
        for (BaseIcon bi : list)
        {
            Mapper.roundPanel.removeIcon(bi);
        }
    }

    public static void setInitiatives(List<BaseIcon> list)
    {
        ArrayList<Object[]> iList = new ArrayList<Object[]>();
        for (BaseIcon bi : list)
        {
            // Only playable, visible, living icons are offered. An icon with no initiative yet
            // starts with an empty value.
            if (bi.isPlayableIcon() && !bi.isHidden() && !bi.isDead())
            {
                InitWrapper iw = Mapper.roundPanel.getIconInit(bi);
                if (iw != null)
                {
                    iList.add(new Object[]{ bi, Integer.toString(iw.getInit()) });
                }
                else
                {
                    iList.add(new Object[]{ bi, "" });
                }
            }
        }
        if (iList.size() > 0)
        {
            Object[] message = new Object[2];
            Object[] o = iList.toArray();
            Arrays.sort(o, new Comparator<Object>()
            {
                public int compare(Object oo1, Object oo2)
                {
                    BaseIcon bi1 = (BaseIcon)((Object[])oo1)[0];
                    BaseIcon bi2 = (BaseIcon)((Object[])oo2)[0];
                    return bi1.currentName().compareToIgnoreCase(bi2.currentName());
                }
            });  // sort alphabetically by name
            // names and values are filled from the sorted array o. Index i in the dialog must
            // therefore map back to o[i] below.
            String[] names = new String[o.length];
            Object[] values = new Object[o.length];
            int[] sizes = new int[]{20, 5};
            for (int i = 0; i < o.length; ++i)
            {
                names[i] = ((BaseIcon)(((Object[])o[i])[0])).currentName();
                values[i] = ((Object[])o[i])[1];
            }
            ListPair lp = new ListPair(names, values, sizes);
            message[0] = "Set the initiative for icons on the map";
            message[1] = lp;
            if (KOptionPane.showConfirmDialog(Mapper.getFrame(), message, "Set Initiatives", 2) == 0)
            {
                values = lp.newGetValues();
                for (int i = 0; i < o.length; ++i)
                {
                    BaseIcon bi = (BaseIcon)(((Object[])o[i])[0]);
                    int init;
                    // Any value that cannot be parsed, or that is below -100000, becomes -100000.
                    // That value removes the icon from the round panel. For example, "-200000" and
                    // "-100000" both remove, while "-99999" is set as initiative.
                    try
                    {
                        init = KInteger.parseInt((String)values[i]);
                        if (init < -100000)
                        {
                            init = -100000;
                        }
                    }
                    catch (Exception ex)
                    {
                        init = -100000;
                    }
                    if (init == -100000)
                    {
                        Mapper.roundPanel.removeIcon(bi);
                    }
                    else
                    {
                        Mapper.roundPanel.setIconInit(bi, init);
                    }
                }
            }
        }
    }

    /**
     * While pickup is set, the crosshair cursor marks that the next icon clicked is the target.
     */
    public void startPickup(BaseIcon bi)
    {
        pickup = bi;
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    public boolean isPickup()
    {
        return pickup != null;
    }

    public void abortPickup()
    {
        if (pickup != null)
        {
            pickup = null;
            setCursor(Cursor.getDefaultCursor());
        }
    }

    public void doPickup(BaseIcon bi)
    {
        if (pickup != null)
        {
            // Picking the same icon, or clicking on no icon, ends the pickup without effect.
            if (!pickup.equals(bi) && bi != null)
            {
                TopLevel.getInstance().pickupIcon(pickup, bi);
            }
            abortPickup();
        }
    }

    /**
     * bs is the brush radius in pixels: the brush size in map units, converted to screen units,
     * then to pixels through DPI and scale. For example, brushSize 5, map units 5, screen units 1,
     * DPI 96 and scale 1 give bs = 96, so the shape is 192 pixels across and centered on the
     * mouse. With no map, bs is 0 and the shape has no size.
     */
    public RectangularShape getRevealBrush()
    {
        double bs = 0;
        if (map != null)
        {
            bs = Mapper.brushSize / map.getMapUnits() *
                    map.getScreenUnits() * getDPI() *
                map.getRawScale();
        }
        if (revealSquare)
        {
            return new Rectangle2D.Double(mouseX - bs,
                    mouseY - bs, bs * 2, bs * 2);
        }
        else
        {
            return new Ellipse2D.Double(mouseX - bs,
                    mouseY - bs, bs * 2, bs * 2);
        }
    }

    /**
     * Grows the brush bounds by 2 pixels on every side. A 10x10 box at (5,5) becomes 14x14 at
     * (3,3).
     */
    public Rectangle getRevealBrushBounds()
    {
        Rectangle r = getRevealBrush().getBounds();
        r.x -= 2;
        r.y -= 2;
        r.width += 4;
        r.height += 4;
        return r;
    }

    public void startEncounter(EncounterIcon ei)
    {
        enIcon = ei;
    }

    public boolean centeringEffect() { return centeringEffect; }

    public void createFloatingLabel()
    {
        removeFloatingLabel();
        measureLabel = new MeasureLabel();
    }

    public void removeFloatingLabel()
    {
        if (measureLabel != null)
        {
            // A NullPointerException from the map or the label is ignored. The label reference is
            // cleared either way.
            try
            {
                map.remove(measureLabel);
                map.repaint(measureLabel.getBounds());
            }
            catch (NullPointerException ex)
            {
            }
            measureLabel = null;
        }
    }

    /**
     * Shows the brush diameter (twice brushSize) near the cursor and keeps the label inside the
     * visible area.
     */
    public void updateFloatingLabelForSize()
    {
        if (measureLabel == null)
        {
            createFloatingLabel();
        }
        // Checked again in case createFloatingLabel did not leave a label.
        if (measureLabel != null)
        {
            if (Mapper.config.useChatFontSize())
            {
                measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\" style=\"font-family: "
                        + "Arial; font-size: " + Mapper.config.getChatFontSize()
                        + "px;\">" + (Mapper.brushSize * 2.0) +
                        squares(Mapper.brushSize * 2.0)  +
                        "</body></html>");
            }
            else
            {
                measureLabel.setText("<html><body topmargin=\"0\" marginheight=\"0\">"
                        + "<font FACE=\"Arial\">" + (Mapper.brushSize * 2.0) +
                        squares(Mapper.brushSize * 2.0)
                        + "</font></body></html>");
            }
            Rectangle vr = scrollPane.getViewport().getViewRect();
            Dimension md = measureLabel.getSize();
            Point pp = new Point(mouseX, mouseY);
            // The label starts 16 pixels right of and below the cursor.
            pp.x += 16;
            pp.y += 16;
            
            // Only one horizontal rule applies. The viewport's right edge is checked first, then
            // the map width, then the left edge at 0.
            if (pp.x + md.width > vr.x + vr.width)
            {
                pp.x = vr.x + vr.width - md.width;
            }
            else if (pp.x + md.width > getMapWidth())
            {
                pp.x = getMapWidth() - md.width;
            }
            else if (pp.x < 0)
            {
                pp.x = 0;
            }
            // Vertically the label is kept above the viewport's bottom edge, or moved down to 0 if
            // it would start above the map.
            if (pp.y + md.height > vr.y + vr.height)
            {
                pp.y = vr.y + vr.height - md.height;
            }
            else if (pp.y < 0)
            {
                pp.y = 0;
            }
            measureLabel.setBounds(pp.x, pp.y, measureLabel.getPreferredSize().width,
                    measureLabel.getPreferredSize().height);
            measureLabel.setLocation(pp);
            // The label is added to the map only while it is not yet visible, so repeated updates
            // do not add it again.
            if (!measureLabel.isVisible())
            {
                map.add(measureLabel);
                measureLabel.setVisible(true);
            }
        }
    }
}
