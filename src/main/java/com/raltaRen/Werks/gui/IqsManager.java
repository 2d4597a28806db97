/*
 * Keeps the icon quick stat on the map in step with selection, drags and icon changes by listening
 * for named property changes on the Mapper instance. Events that need an instant update call
 * refreshIQS directly. The rest restart a single-shot 50 ms Swing timer whose actionPerformed
 * refreshes once, which merges bursts into one refresh. Each refresh removes the existing quick
 * stat, builds a new one, and repaints the old and new areas together with the chat panel.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.IconQuickStat;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.Timer;

/**
 * This class shows and refreshes the Icon Quick Stat (IQS)
 * for the selected icon, and during drag and drop
 * onto the map panel.
 */

public class IqsManager implements PropertyChangeListener, ActionListener {

    /**
     * Defaults to 8, or to the chat font size when the config says to use it; checkFontSize
     * compares against this value.
     */
    private int iqsFontSize = 8;
    private Timer timer;

    protected void finalize() throws Throwable {
        Mapper.getInstance().removePropertyChangeListener("RefreshIqs", this);
        Mapper.getInstance().removePropertyChangeListener("IconSelected", this);
        Mapper.getInstance().removePropertyChangeListener("MapItems", this);
        Mapper.getInstance().removePropertyChangeListener("IconCurrentImage", this);
        Mapper.getInstance().removePropertyChangeListener("IconChange", this);
        Mapper.getInstance().removePropertyChangeListener("IconTarget", this);
        Mapper.getInstance().removePropertyChangeListener("HitPointsAdjusted", this);
        Mapper.getInstance().removePropertyChangeListener("IconDragStart", this);
        Mapper.getInstance().removePropertyChangeListener("IconDragEnd", this);
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        super.finalize();
    }

    public IqsManager() {
        Mapper.getInstance().addPropertyChangeListener("RefreshIqs", this);
        Mapper.getInstance().addPropertyChangeListener("IconSelected", this);
        Mapper.getInstance().addPropertyChangeListener("MapItems", this);
        Mapper.getInstance().addPropertyChangeListener("IconChange", this);
        Mapper.getInstance().addPropertyChangeListener("IconCurrentImage", this);
        Mapper.getInstance().addPropertyChangeListener("IconTarget", this);
        Mapper.getInstance().addPropertyChangeListener("HitPointsAdjusted", this);
        Mapper.getInstance().addPropertyChangeListener("IconDragStart", this);
        Mapper.getInstance().addPropertyChangeListener("IconDragEnd", this);
        // Single-shot, so a burst of events that restart it produces one refresh 50 ms after the
        // last event.
        timer = new Timer(50, this);
        timer.setRepeats(false);
        if (Mapper.config.useChatFontSize()) {
            iqsFontSize = Mapper.config.getChatFontSize();
        }
    }

    public void checkFontSize() {
        int fs;
        if (Mapper.config.useChatFontSize()) {
            fs = Mapper.config.getChatFontSize();
        } else {
            fs = 8;
        }
        // Rebuilds the quick stat only when the size actually changed.
        if (fs != iqsFontSize) {
            iqsFontSize = fs;
            refreshIQS(null);
        }
    }

    /**
     * Returns null when there is no quick stat or it is not on screen.
     */
    public Rectangle getBounds() {
        final IconQuickStat iqs = Mapper.getInstance().getIQS();
        if (iqs != null && iqs.isShowing()) {
            return iqs.getBounds();
        }
        return null;
    }

    /**
     * Also returns null when the component throws because no screen location is available.
     */
    public Point getLocationOnScreen() {
        final IconQuickStat iqs = Mapper.getInstance().getIQS();
        if (iqs != null && iqs.isShowing()) {
            try {
                return iqs.getLocationOnScreen();
            } catch (IllegalComponentStateException ex) {
                // no location available, treated as not showing
            }
        }
        return null;
    }

    /**
     * With ibi null, the quick stat follows the selection: it needs exactly one selected, mutable
     * icon that is not a party, map, adventure or folder, and any other selection removes it. A
     * non-null ibi is the icon being dragged.
     */
    public void refreshIQS(final BaseIcon ibi) {
        IconQuickStat iqs = Mapper.getInstance().getIQS();
        if (Mapper.config.useIQS() && !Mapper.getInstance().mapItemsHidden()) {
            final MapDisplay md = Mapper.getCurrentMap();
            if (md ==  null) {
                if (iqs != null) {
                    iqs.remove(true);
                }
                return;
            }
            Rectangle rb = new Rectangle();
            BaseIcon bi;
            if (ibi == null) {          // ibi is passed only during drag.
                ArrayList<BaseIcon> al = Mapper.getSelectedIcons();
                if (al.size() == 1 && !Mapper.getInstance().mapItemsHidden()) {
                    bi = al.get(0);
                    if (!bi.isSelected() || !bi.isMutable() || bi.isParty() || bi.isMap() || bi.isAdventure() || bi.isFolder()) {
                        if (iqs!=null) {
                            iqs.remove(true);
                        }
                        return;
                    }
                } else {
                    if (iqs!=null) {
                        iqs.remove(true);
                    }
                    return;
                }
            } else {
                bi = ibi;
            }
            if (iqs != null) {
                rb = iqs.getBounds();
                iqs.remove(false, false);
            }
            iqs = new IconQuickStat(bi);
            iqs.setMap(md);
            // The repaint area joins the old quick stat bounds, the new ones and the chat panel,
            // so the previous stat is erased and the new one drawn in one repaint.
            rb = (rb.union(iqs.getBounds())).union(Mapper.chatPanel.getBounds());
            iqs.invalidate();
            iqs.validate();
            final Runnable r = new Runnable() {
                public void run() {
                    Mapper.chatPanel.stateChanged(null);        // update the chat panel view and prevent potential scroll bar from obscuring status
                }
            };
            Util.runOnDispatchThread(r);
            rb = rb.union(Mapper.chatPanel.getBounds());
            md.repaint(rb);
        } else {
            if (iqs != null) {
                iqs.remove(!Mapper.getInstance().mapItemsHidden());
            }
        }
    }

    /**
     * IconDragStart refreshes at once for an external drag with no icons selected and is otherwise
     * ignored. MapItems sets an existing quick stat's visibility from the event's old value, or
     * refreshes when none exists and the new value is false. Other events restart the timer; for
     * example, three hit point changes 20 ms apart yield one refresh 50 ms after the last.
     */
    public void propertyChange(final PropertyChangeEvent evt) {
        if ("IconDragStart".equals(evt.getPropertyName())) {
            final BaseIcon bi = (BaseIcon)evt.getSource();
            if (bi.isDragExternal() && !Mapper.iconsSelected()) {                           // refresh immediately
                timer.stop();
                refreshIQS(bi);
            }
        } else if ("RefreshIqs".equals(evt.getPropertyName())) {
            timer.stop();
            refreshIQS(null);
        } else if ("MapItems".equals(evt.getPropertyName())) {          // refresh immediately
            timer.stop();
            final IconQuickStat iqs = Mapper.getInstance().getIQS();
            if (iqs !=null) {
                iqs.setVisible((Boolean)evt.getOldValue());
            } else if (!(Boolean)evt.getNewValue()) {
                refreshIQS(null);
            }
        }
        else {
            timer.restart();
       }
    }

    /**
     * Runs on the event thread because the timer is a Swing timer.
     */
    public void actionPerformed(final ActionEvent e) {
        refreshIQS(null);
    }
}
