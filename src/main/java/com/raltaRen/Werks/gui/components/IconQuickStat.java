/*
 * Builds a floating, translucent panel for one icon. The panel shows the icon's label, its HTML
 * status and tooltip text, any active effects and, when the icon can act on targets, a radio list
 * for choosing or dropping the current target. The constructor registers for three Mapper property
 * names and builds all content once. setMap attaches the panel to a map, follows that map's scroll
 * changes and pins the panel to the top-right of the visible area. propertyChange keeps the radio
 * selection in step with the icon, while remove and clear detach the panel, optionally after a
 * fade, and unregister its listeners.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.AnimationListener;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IconQuickStat extends JPanel implements PropertyChangeListener, ChangeListener {
  /**
   * Shared by all instances. Shift-clicks keep it within 6..20, and the constructor bakes it into
   * the HTML and uses it for the size padding.
   */
  private static int iqsFontSize=10;
  /**
   * Non-null only when the target chooser was built; propertyChange skips target syncing while it
   * is null.
   */
  private ButtonGroup group;
  /**
   * Only property events whose source is this icon are treated as target changes.
   */
  private BaseIcon targetIcon;
  private FadingLabel fadingLabel;
  private IconLabel iconLabel;

  /**
   * True unless the system property raltaRen.isMaster is set to true.
   */
  private static boolean isPlayer() {
    return !Boolean.getBoolean("raltaRen.isMaster");
  }

  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

  /**
   * Nulling group first makes propertyChange ignore any later target events; clear(true) then
   * detaches the panel and unregisters it.
   */
  public void dispose() {
    group=null;
    clear(true);
  }

  /**
   * The fade is aborted and the map is looked up before detaching, because findMap walks the
   * parent chain, which no longer reaches the map once md.remove(this) has run.
   */
  public void clear(boolean do_repaint) {
    MapDisplay md;

    if (fadingLabel!=null) {
      fadingLabel.abort();
      fadingLabel=null;
    }

    if ((md=findMap())!=null) {
      md.removeScrollChangeListener(this);
      md.remove(this);

      // Repaints the vacated area only when asked to and only if the panel was showing.
      if (do_repaint && isVisible()) md.repaint(getBounds());
    }

    if (iconLabel!=null) {
      iconLabel.dispose();
      iconLabel=null;
    }

    Mapper.getInstance().removePropertyChangeListener("IconCurrentTarget", this);
    Mapper.getInstance().removePropertyChangeListener("MiniRoundPanel", this);
    Mapper.getInstance().removePropertyChangeListener("RemoveIqs", this);
  }

  public IconQuickStat(final BaseIcon bi) {
    super(new BorderLayout());
    setOpaque(false);

    Mapper.getInstance().addPropertyChangeListener("IconCurrentTarget", this);
    Mapper.getInstance().addPropertyChangeListener("MiniRoundPanel", this);
    Mapper.getInstance().addPropertyChangeListener("RemoveIqs", this);

    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    iconLabel=new IconLabel(bi, false, false);
    iconLabel.setIgnoreHideNames(true);
    iconLabel.addMouseListener(new MouseListener() {
      public void mouseClicked(MouseEvent e) {
      }

      // Shift-click grows (left button) or shrinks (other buttons) the font size
      public void mousePressed(MouseEvent e) {
        if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0) return;

        if (SwingUtilities.isLeftMouseButton(e)) {
          // At either limit the press fires nothing, so the size never leaves 6..20.
          if (iqsFontSize>=20) return;
          iqsFontSize++;
        } else  {
          if (iqsFontSize<=6) return;
          iqsFontSize--;
        }
        // This only announces the change; this panel keeps its text size, since iqsFontSize was
        // already baked into its HTML.
        Mapper.getInstance().firePropertyChange("RefreshIqs");
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }
    });

    JLabel l;
    // True when either raltaRen.isMaster or raltaRen.masterMode is set to true.
    final boolean masterView=(Boolean.getBoolean("raltaRen.isMaster") || Boolean.getBoolean("raltaRen.masterMode"));
    JPanel tpp=new JPanel(new BorderLayout());
    tpp.setOpaque(false);
    JPanel tpp2=new JPanel(new BorderLayout());
    tpp2.setOpaque(false);

    JButton tpb=new MyButton(ImageCache.getIcon("CloseButtonN", "close_button_n.png"));
    tpb.setRolloverIcon(ImageCache.getIcon("CloseButtonH", "close_button_h.png"));
    tpb.setPressedIcon(ImageCache.getIcon("CloseButtonP", "close_button_p.png"));
    tpb.setToolTipText("Close the Quick Stat window.");
    tpb.setFocusPainted(false);
    tpb.setBorderPainted(false);
    tpb.setContentAreaFilled(false);
    tpb.setMargin(new Insets(0, 0, 0, 0));
    tpb.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Closes at once, with no fade, and repaints.
        remove(false, true);
      }
    });

    tpp2.add(tpb, BorderLayout.NORTH);
    tpp.add(tpp2, BorderLayout.WEST);
    tpp.add(iconLabel, BorderLayout.CENTER);
    add(tpp, BorderLayout.NORTH);

    String cstr="";
    String istr="";
    String controller="";

    // istr stays empty unless full description or master view allows it and a round panel exists.
    if ((bi.showFullDesc() || masterView) && Mapper.roundPanel!=null) {
      istr=Mapper.roundPanel.getIconInitForTip(bi);
    }

    // Condition text needs the config option, character sheet data, and any one of the icon, the
    // config or a master flag permitting it. An empty condition adds no CENTER block.
    if (Mapper.config.conditionInIQS() && bi.charSheetData()!=null && (bi.showCondition() || Mapper.config.showCondition() || Boolean.getBoolean("raltaRen.isMaster") || Boolean.getBoolean("raltaRen.masterMode"))) {
      cstr=bi.getCondition();
      if (cstr.length()>0) cstr="<CENTER>"+cstr+"</CENTER>";
    }

    controller=bi.getControllerName();

    // An empty controller name adds nothing to the label.
    if (controller.length()>0) {
      controller="<CENTER>Controlled by: "+controller+"</CENTER>";
    }

    JPanel lpane=new JPanel(new BorderLayout());
    lpane.setOpaque(false);
    add(lpane, BorderLayout.CENTER);

    // With sheet data, the body comes from Mapper.csp's tooltip, and the master properties force
    // both its full-description and condition flags on. Otherwise the icon's own tooltip is used,
    // or nothing when that is null.
    if (bi.charSheetData()!=null) {
      l=new JLabel("<HTML><body style=\"font-family: Arial; font-size: " + iqsFontSize + "px; color: #FFFFFF\">" + cstr + controller + istr + Mapper.csp.getToolTip(bi.charSheetData(), bi.showFullDesc() || Boolean.getBoolean("raltaRen.isMaster") || Boolean.getBoolean("raltaRen.masterMode"), bi.showCondition() || Boolean.getBoolean("raltaRen.isMaster") || Boolean.getBoolean("raltaRen.masterMode")) + bi.tipXPstring() + "</body></HTML>");
    } else {
      l=new JLabel("<HTML><body style=\"font-family: Arial; font-size: " + iqsFontSize + "px; color: #FFFFFF\">" + cstr + controller + istr + (bi.getToolTipText()!=null ? bi.getToolTipText() : "") + "</body></HTML>");
    }

    // A null preferred size puts the label in directly without scrolling, and d becomes 0x0 for
    // the effects sizing below.
    Dimension d=Mapper.csp.getQuickStatPreferredSize();
    if (d!=null) {
      JScrollPane sp=new JScrollPane(l);
      sp.getViewport().setOpaque(false);
      sp.setOpaque(false);
      // The box grows 4 pixels per font step above 8 and shrinks below it: +8 at the default 10,
      // -8 at 6.
      int factor=iqsFontSize-8;
      int lh=l.getPreferredSize().height;
      // A label shorter than 2*size-2 (18 at size 10) is raised to that height, then the box is
      // capped at the label height. Example at size 10 with a preferred 200x150 and a 40-high
      // label: width 200+8, height min(150,40)+8, giving 208x48.
      if (lh>0 && lh<(iqsFontSize+(iqsFontSize-2))) lh=iqsFontSize+(iqsFontSize-2);
      d.height=Math.min(d.height, lh);
      d.width+=(factor*4);
      d.height+=(factor*4);
      sp.setPreferredSize(d);
      sp.getVerticalScrollBar().setUnitIncrement(12);
      lpane.add(sp, BorderLayout.SOUTH);
    } else {
      lpane.add(l, BorderLayout.SOUTH);
      d=new Dimension();
    }

    if (bi.isAffected()) {
      // getEffects receives true only for a player outside master mode.
      String fxstr="<HTML><body style=\"font-family: Arial; font-size: "+iqsFontSize+"px; color: #FFFF00\">"+bi.getEffects(isPlayer() && !Boolean.getBoolean("raltaRen.masterMode"))+"</body></HTML>";
      l=new JLabel(fxstr);
      Dimension td=new Dimension(d);
      Dimension ld=l.getPreferredSize();

      // Falls back to the effects label's own height when the stats box is shorter than the font
      // size (including the 0x0 case) or taller than that label.
      if (td.height<iqsFontSize || td.height>ld.height) td.height=ld.height;

      // A label that fits is added directly. Otherwise it scrolls, and the box gains the
      // horizontal bar's height plus 6 when the label is too wide.
      if (ld.width<=td.width && ld.height<=td.height) {
        lpane.add(l, BorderLayout.NORTH);
      } else {
        JScrollPane sp=new JScrollPane(l);
        if (ld.width>td.width) {
          td.height+=sp.getHorizontalScrollBar().getPreferredSize().height+6;
        }
        sp.getViewport().setOpaque(false);
        sp.setOpaque(false);
        sp.setPreferredSize(td);
        sp.getVerticalScrollBar().setUnitIncrement(12);
        lpane.add(sp, BorderLayout.NORTH);
      }
    }

    // The chooser is built only when the icon has targets and both isLocalControlQuiet and diceOK
    // return true; otherwise group stays null.
    if (bi.getNumTargets()>0 && bi.isLocalControlQuiet() && bi.diceOK()) {
      final BaseIcon pbi=bi;
      targetIcon=bi;
      JPanel tp=new JPanel();
      JScrollPane sp=new JScrollPane(tp);
      JRadioButton noneButton;
      tp.setOpaque(false);
      tp.setLayout(new BoxLayout(tp, BoxLayout.Y_AXIS));

      sp.getViewport().setOpaque(false);
      sp.setOpaque(false);
      sp.getVerticalScrollBar().setUnitIncrement(12);
      add(sp, BorderLayout.SOUTH);

      group=new ButtonGroup();
      // None is added to the group first. propertyChange relies on that order, taking the first
      // element as None and the rest as targets in getTargets order.
      JRadioButton rb = new KRadioButton("None");
      noneButton=rb;
      group.add(rb);

      // Requests the mini size variant on the Mac look and feel when javaVersion is not below the
      // threshold and the Apple properties exist; elsewhere the button is just made transparent.
      if (Mapper.isMacUI && !((Mapper.javaVersion)<1.5013) && MyProps.hasAppleProps()) {
        rb.putClientProperty("JComponent.sizeVariant", "mini");
      } else {
        rb.setOpaque(false);
      }

      rb.setToolTipText("Clear the current target.");
      rb.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JToggleButton ttb=(JToggleButton)e.getSource();

          if (ttb.isSelected()) pbi.setCurrentTarget(null);
        }
      });
      JPanel ttp=new JPanel();
      ttp.setLayout(new BoxLayout(ttp, BoxLayout.X_AXIS));
      ttp.setAlignmentX(Component.LEFT_ALIGNMENT);
      ttp.setOpaque(false);
      ttp.add(rb);
      tp.add(ttp);

      for (final BaseIcon tbi : bi.getTargets()) {
        ttp=new JPanel();
        ttp.setLayout(new BoxLayout(ttp, BoxLayout.X_AXIS));
        ttp.setAlignmentX(Component.LEFT_ALIGNMENT);
        ttp.setOpaque(false);

        final BaseIcon fbi;
        fbi=tbi;
        // Preselected when this target is already the current one.
        rb=new KRadioButton(tbi.currentName(), tbi==pbi.getCurrentTarget());
        if (Mapper.isMacUI && !(((Mapper.javaVersion)<1.5013)) && MyProps.hasAppleProps()) {
          rb.putClientProperty("JComponent.sizeVariant", "mini");
        } else {
          rb.setOpaque(false);
        }

        group.add(rb);
        rb.setToolTipText("If selected, this Icon is the current target.");
        rb.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JRadioButton trb=(JRadioButton)e.getSource();

            // Selecting a target makes it current and flashes it. A deselect clears the current
            // target only if this one still holds it.
            if (trb.isSelected()) {
              pbi.setCurrentTarget(fbi);
              fbi.flashIcon(ImageCache.getThemeColour("FlashColor", Color.white));
            } else if (fbi==pbi.getCurrentTarget()) {
              pbi.setCurrentTarget(null);
            }
          }
        });
        ttp.add(rb);

        ImageIcon bimg=ImageCache.getIcon("CloseButtonN", "close_button_n.png");
        JButton b = new MyButton(bimg);
        b.setRolloverIcon(ImageCache.getIcon("CloseButtonH", "close_button_h.png"));
        b.setPressedIcon(ImageCache.getIcon("CloseButtonP", "close_button_p.png"));
        b.setToolTipText("Remove this target (shift to remove all).");
        b.setFocusPainted(false);
        b.setBorderPainted(false);
        b.setContentAreaFilled(false);
        b.setMargin(new Insets(0,0,0,0));
        b.setPreferredSize(new Dimension(bimg.getIconWidth(), bimg.getIconHeight()));
        ttp.add(b);
        b.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // Shift clears the whole target list; a plain click passes this pair to the map's
            // addTarget with false.
            if ((e.getModifiers() & InputEvent.SHIFT_MASK)!=0) pbi.clearTargetList();
            else pbi.getParentMap().addTarget(pbi, fbi, false);
          }
        });
        tp.add(ttp);
      }

      // Selects None when no target was preselected, so one button is always on.
      noneButton.setSelected(group.getSelection()==null);
      // The width is fixed at 80. The height follows the list plus 5 but stops at 110, so longer
      // lists scroll.
      sp.setPreferredSize(new Dimension(80, Math.min(110, tp.getPreferredSize().height+5)));
    } else {
      group=null;
    }
  }

  /**
   * Aborts any fade and leaves the current map before joining the new one. Index 0 puts the panel
   * above the map's other children, and the immediate stateChanged positions it, or disposes it
   * when the map isn't loaded.
   */
  public void setMap(MapDisplay map) {
    MapDisplay md=findMap();

    if (fadingLabel!=null) {
      fadingLabel.abort();
      fadingLabel=null;
    }

    if (md!=null) {
      md.removeScrollChangeListener(this);
      md.remove(this);
    }
    if (map!=null) {
      map.add(this, 0);
      map.addScrollChangeListener(this);
      stateChanged(null);
    }
  }

  public void remove(boolean use_anim) {
    remove(use_anim, true);
  }

  /**
   * The fade runs only with a map, no fade already running and a visible panel; otherwise the
   * panel clears at once. With no map nothing happens.
   */
  public void remove(boolean use_anim, boolean do_repaint) {
    MapDisplay md;

    if ((md=findMap())!=null) {
      if (use_anim && fadingLabel==null && isVisible()) {
        final MapDisplay fmd=md;
        fadingLabel=new FadingLabel(this, false, new AnimationListener() {
          // When the fade ends, the chat panel's area is repainted and notified if it is shown,
          // then the panel is cleared with a repaint.
          public void animationFinished() {
            fadingLabel=null;
            if (fmd!=null) {
              if (!Mapper.chatPanel.isHidden()) {
                fmd.repaint(Mapper.chatPanel.getBounds());
                Mapper.chatPanel.stateChanged(null);
              }
              clear(true);
            }
          }
        });
        fadingLabel.start();
      } else clear(do_repaint);
    }
  }

  /**
   * Fills a rounded black box, then draws a yellow outline, inset 2 pixels on the right and
   * bottom. When the panel is not opaque, the fill's alpha is the current alpha minus 0.5, floored
   * at 0, so full alpha 1.0 fills at 0.5. The current composite must be an AlphaComposite for the
   * cast.
   */
  protected void paintComponent(Graphics g) {
    Graphics2D g2=(Graphics2D)g;
    Dimension d=getSize();
    AlphaComposite saveAC=null;
    RoundRectangle2D.Double rr=new RoundRectangle2D.Double(0, 0, d.getWidth()-2, d.getHeight()-2, 10, 10);

    if (!isOpaque()) {
      saveAC=(AlphaComposite)g2.getComposite();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0F, saveAC.getAlpha()-0.5F)));

      g2.setPaint(Color.black);
    } else {
      g2.setPaint(Color.black);
    }
    g2.fill(rr);
    if (saveAC!=null) g2.setComposite(saveAC);

    g2.setPaint(Color.yellow);
    g2.draw(rr);
  }

  /**
   * MiniRoundPanel repositions the panel, and RemoveIqs disposes it. Any other event from the
   * shown icon counts as a target change, but only while the chooser exists.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if ("MiniRoundPanel".equals(evt.getPropertyName())) {
      stateChanged(null);
    } else if ("RemoveIqs".equals(evt.getPropertyName())) {
      dispose();
    } else if (group!=null && evt.getSource()==targetIcon) {
      BaseIcon bi=(BaseIcon)evt.getSource();
      BaseIcon nbi=(BaseIcon)evt.getNewValue();

      // A new target is matched by stepping through the targets and the group buttons together. If
      // nothing matches, or the buttons run out first, the selection stays as it was. A null
      // target selects None.
      if (nbi!=null) {
        Enumeration<AbstractButton> e=group.getElements();
        // Skips the None button.
        JRadioButton rb=(JRadioButton)e.nextElement();

        for (BaseIcon tbi : bi.getTargets()) {
          try {
            rb=(JRadioButton)e.nextElement();
          } catch (NoSuchElementException ex) {
            // fewer buttons than targets
            return;
          }
          if (tbi==nbi) {
            rb.setSelected(true);
            return;
          }
        }
      } else {
        ((JRadioButton)group.getElements().nextElement()).setSelected(true);
      }
    }
  }

  /**
   * Right-aligns the panel to the view and places it 2 pixels below the view top, or below the
   * mini panel plus 2 more when that panel is visible on this map. Example: a view at (100,50),
   * 800 wide, a 200-wide panel and a mini 60 high give x=700 and y=50+62+2=114.
   */
  private void setLocation(MapDisplay md) {
    Rectangle r=md.getViewRect();
    Dimension d=getPreferredSize();
    Dimension ms=new Dimension(0, 0);
    if (Mapper.roundPanel!=null && Mapper.roundPanel.mini!=null && Mapper.roundPanel.mini.isVisible() && Mapper.roundPanel.mini.getMap()==md) {
      ms=Mapper.roundPanel.mini.getSize();
      ms.height+=2;
    }
    setLocation(r.x+r.width-d.width, r.y+ms.height+2);
    setBounds(r.x+r.width-d.width, r.y+ms.height+2, d.width, d.height);
  }

  /**
   * Runs on scroll changes and on MiniRoundPanel events; a missing or unloaded map disposes the
   * panel.
   */
  public void stateChanged(ChangeEvent e) {
    MapDisplay md=findMap();

    if (md!=null && md.isLoaded()) {
      setLocation(md);
    } else {
      dispose();
    }
  }

  /**
   * Returns the map of the first IComponent ancestor, or null when the panel has none.
   */
  private MapDisplay findMap() {
    Component c=this;

    while ((c=c.getParent())!=null) {
      if (c instanceof IComponent) return ((IComponent)c).getMapDisplay();
    }
    return null;
  }
}
