/*
 * Lists icons from Mapper as IconLabel thumbnails in a scrolling pane. Above them sit scope
 * toggles (All, Map, View), a hidden-icon exclusion check, a size slider and a search field. setup
 * rebuilds the whole list whenever the scope, the check or the slider changes, and then asks the
 * search field to apply its filter again. The FilterFind listener hides labels whose icon name
 * lacks the search text. Mouse handlers on the pane draw a translucent rectangle during a
 * left-button drag, erase it on release, and clear icon selections on click.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.IconLabel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.FlowScrollLayout;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

public class CampaignFrame extends JFrame 
{
   /**
    * Boolean.getBoolean reads a system property, so this is true only when raltaRen.isClient is set
    * to "true".
    */
   private static boolean isPlayer()
   {
      return Boolean.getBoolean("raltaRen.isClient");
   }
   
   /**
    * The three scope toggles share this group, and since All starts selected, exactly one of them
    * is selected at a time.
    */
   private ButtonGroup viewGroup;

   /**
    * The drag rectangle state: bpoint is the press point and selectRect the current rectangle.
    * Both are set on a left press, and selectRect is cleared on a left release.
    */
   private Rectangle selectRect;
   private Point bpoint;

   protected void finalize() throws Throwable 
   {
      selectRect = null;
      bpoint = null;
      super.finalize();
   }

   /** Creates new form CampaignFrame */
   public CampaignFrame() {
      initComponents();
      minusLabel.setIcon(ImageCache.getIcon("ZoomMinusN", "zoom_minus.gif"));
      plusLabel.setIcon(ImageCache.getIcon("ZoomPlusN", "zoom_plus.gif"));

      ((FilterField)searchField).addPropertyChangeListener("FilterFind",
      new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent evt)
         {
            // Matching ignores case because both the filter and each currentName are lower-cased.
            // For example, "orc" shows a label named "Big Orc" and hides one named "Goblin". An
            // empty filter shows every label.
            String fs = ((String)evt.getNewValue()).toLowerCase();
            Component[] components = iconPane.getComponents();
            for (Component c : components)
            {
               if (c instanceof IconLabel)
               {
                  IconLabel il = (IconLabel)c;
                  if (fs == null || fs.length() == 0)
                     il.setVisible(true);
                  else
                  {
                     if (il.getBI().currentName().toLowerCase().indexOf(fs) != -1)
                        il.setVisible(true);
                     else
                        il.setVisible(false);
                  }
               }
            }
            
            // Hiding labels changes the layout, so the pane and the scroll pane are revalidated
            // and repainted to reflow the labels still shown.
            iconPane.invalidate();
            iconPane.validate();

            iconScroll.invalidate();
            iconScroll.validate();
            
            iconScroll.repaint();
         }
      });

      // With no current map, the layout swap and initial fill are skipped. The pane keeps the
      // FlowLayout from initComponents and stays empty until a toggle, the check box or the slider
      // triggers setup.
      if (Mapper.getCurrentMap() == null)
         return;

      // FlowScrollLayout is given the scroll pane and replaces the FlowLayout set in
      // initComponents before setup adds the labels.
      iconPane.setLayout(new FlowScrollLayout(iconScroll));
      setup();
   }

   /** This method is called from within the constructor to initialize the form.
    */
   private void initComponents() {//GEN-BEGIN:initComponents
      viewGroup = new javax.swing.ButtonGroup();
      topPanel = new javax.swing.JPanel();
      JPanel jPanel2 = new javax.swing.JPanel();
      searchField = new com.raltaRen.Werks.gui.components.FilterField(15);
      JPanel jPanel3 = new javax.swing.JPanel();
      JLabel jLabel3 = new javax.swing.JLabel();
      allToggle = new javax.swing.JToggleButton();
      mapToggle = new javax.swing.JToggleButton();
      viewToggle = new javax.swing.JToggleButton();
      excludeHiddenCheck = new com.raltaRen.Werks.gui.components.KCheckBox();
      backButton = new com.raltaRen.Werks.gui.components.MyHighlightButton("Back");
      splitPane = new javax.swing.JSplitPane();
      leftPane = new javax.swing.JPanel();
      rightPane = new javax.swing.JPanel();
      bottomPane = new javax.swing.JPanel();
      jPanel1 = new javax.swing.JPanel();
      minusLabel = new javax.swing.JLabel();
      sizeSlider = new javax.swing.JSlider();
      plusLabel = new javax.swing.JLabel();
      iconScroll = new javax.swing.JScrollPane();
      iconPane = new javax.swing.JPanel();

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      setTitle("Campaign");
      setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
      topPanel.setLayout(new java.awt.BorderLayout());

      searchField.setColumns(10);
      jPanel2.add(searchField);

      topPanel.add(jPanel2, java.awt.BorderLayout.EAST);

      jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

      jLabel3.setText("Scope:");
      jPanel3.add(jLabel3);

      viewGroup.add(allToggle);
      allToggle.setSelected(true);
      allToggle.setText("All");
      allToggle.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            changeView(evt);
         }
      });

      jPanel3.add(allToggle);

      viewGroup.add(mapToggle);
      mapToggle.setText("Map");
      mapToggle.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            changeView(evt);
         }
      });

      jPanel3.add(mapToggle);

      viewGroup.add(viewToggle);
      viewToggle.setText("View");
      viewToggle.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            changeView(evt);
         }
      });

      jPanel3.add(viewToggle);

      excludeHiddenCheck.setSelected(true);
      excludeHiddenCheck.setText("Exclude hidden Icons");
      excludeHiddenCheck.addActionListener(new java.awt.event.ActionListener() {
         public void actionPerformed(java.awt.event.ActionEvent evt) {
            changeView(evt);
         }
      });

      jPanel3.add(excludeHiddenCheck);

      topPanel.add(jPanel3, java.awt.BorderLayout.CENTER);

      backButton.setText("Back");
      topPanel.add(backButton, java.awt.BorderLayout.WEST);

      getContentPane().add(topPanel, java.awt.BorderLayout.PAGE_START);

      splitPane.setDividerLocation(120);
      splitPane.setDividerSize(2);
      leftPane.setBackground(new java.awt.Color(186, 214, 235));
      leftPane.setLayout(new java.awt.BorderLayout());

      splitPane.setLeftComponent(leftPane);

      rightPane.setBackground(new java.awt.Color(255, 255, 255));
      rightPane.setLayout(new java.awt.BorderLayout());

      bottomPane.setLayout(new java.awt.BorderLayout());

      jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

      jPanel1.add(minusLabel);

      // The slider value is passed straight to each IconLabel as its size. JSlider's default value
      // of 50 lies inside 25..200, so it becomes the starting size.
      sizeSlider.setMaximum(200);
      sizeSlider.setMinimum(25);
      sizeSlider.setOpaque(false);
      sizeSlider.setPreferredSize(new java.awt.Dimension(100, 24));
      // Every change event, including each step of a drag, rebuilds all labels through setup.
      sizeSlider.addChangeListener(new javax.swing.event.ChangeListener() {
         public void stateChanged(javax.swing.event.ChangeEvent evt) {
            sizeSliderStateChanged(evt);
         }
      });

      jPanel1.add(sizeSlider);

      jPanel1.add(plusLabel);

      bottomPane.add(jPanel1, java.awt.BorderLayout.EAST);

      rightPane.add(bottomPane, java.awt.BorderLayout.PAGE_END);

      // Only vertical scrolling is offered for the icon pane.
      iconScroll.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      iconPane.setBackground(new java.awt.Color(32, 32, 32));
      iconPane.setPreferredSize(new java.awt.Dimension(400, 300));
      iconPane.addMouseListener(new java.awt.event.MouseAdapter() {
         public void mouseClicked(java.awt.event.MouseEvent evt) {
            iconPaneMouseClicked(evt);
         }
         public void mousePressed(java.awt.event.MouseEvent evt) {
            iconPaneMousePressed(evt);
         }
         public void mouseReleased(java.awt.event.MouseEvent evt) {
            iconPaneMouseReleased(evt);

         }
      });

      iconPane.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
         public void mouseDragged(java.awt.event.MouseEvent evt) {
            iconPaneMouseDragged(evt);
         }
      });

      iconPane.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

      iconScroll.setViewportView(iconPane);

      rightPane.add(iconScroll, java.awt.BorderLayout.CENTER);

      splitPane.setRightComponent(rightPane);

      getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centres a 694 by 482 window on the screen. For example, a 1920x1080 screen puts its origin
      // at (613, 299).
      setBounds((screenSize.width-694)/2, (screenSize.height-482)/2, 694, 482);
   }//GEN-END:initComponents

   /**
    * Existing IconLabels are removed and disposed, then each Mapper icon that passes the scope
    * filters gets a new label at the slider's current size.
    */
   private void setup()
   {
      // The components are captured before removeAll so the old labels can still be disposed
      // afterwards.
      Component[] components = iconPane.getComponents();

      // remove any old label icon holders first
      iconPane.removeAll();
      if (components != null)
      {
         for (Component c : components)
         {
            if (c instanceof IconLabel)
               ((IconLabel)c).dispose();
         }
      }

      // The view rectangle is read once per rebuild and is used only by the View scope.
      Rectangle r = Mapper.getViewRect();
      for (BaseIcon bi : Mapper.getIcons())
      {
         // Each filter skips the icon. Immutable icons are always skipped, and hidden icons while
         // the check box is on. Non-visible icons are skipped only when running as a player. Map
         // and View drop icons whose parent map is not the current map, and View also drops icons
         // without bounds or outside the view rectangle.
         if (!bi.isMutable())
            continue;

         if (bi.isHidden() && excludeHiddenCheck.isSelected())
            continue;

         if (!bi.isVisible())
            if (isPlayer())
               continue;
            
         if (mapToggle.isSelected() || viewToggle.isSelected())
         {
            if (bi.getParentMap() == null || bi.getParentMap() != Mapper.getCurrentMap())
               continue;
         }
         
         // Rectangle.intersects needs a real overlap. A view of (0,0,100,100) keeps an icon at
         // (90,90,20,20) but drops one at (100,0,10,10), which only touches the edge.
         if (viewToggle.isSelected())
         {
            if (r == null || bi.getBounds() == null || !r.intersects(bi.getBounds()))
               continue;
         }

         iconPane.add(new IconLabel(bi, true, true, sizeSlider.getValue()));
      }
      
      ((FilterField)searchField).refind();

      // New labels start visible, so the filter is applied again just above before the pane and
      // scroll pane are revalidated and repainted.
      iconPane.invalidate();
      iconPane.validate();

      iconScroll.invalidate();
      iconScroll.validate();

      iconScroll.repaint();
   }

   private void sizeSliderStateChanged(ChangeEvent evt)//GEN-FIRST:event_sizeSliderStateChanged
   {
      // A size change rebuilds every label rather than resizing the existing ones.
      setup();
   }//GEN-LAST:event_sizeSliderStateChanged

   private void iconPaneMousePressed(MouseEvent evt)  //GEN-FIRST:event_iconPaneMousePressed
   {
      // Only the left button starts a rectangle, anchored at the press point with zero size.
      if (!SwingUtilities.isLeftMouseButton(evt))
         return;
      
      bpoint = evt.getPoint();
      selectRect = new Rectangle(evt.getX(), evt.getY(), 0, 0);
   }//GEN-LAST:event_iconPaneMousePressed

   private void changeView(ActionEvent evt)//GEN-FIRST:event_changeView
   {
      // The event itself is not used: any scope or check box change simply rebuilds the list.
      setup();
   }//GEN-LAST:event_changeView

   
   private void iconPaneMouseDragged(MouseEvent evt)  //GEN-FIRST:event_iconPaneMouseDragged
   {
      if (!SwingUtilities.isLeftMouseButton(evt))
         return;
      
      // Relies on a prior left press having set selectRect and bpoint. Drawing goes straight onto
      // the pane's Graphics: the old rectangle's area is repainted at once to erase it, then the
      // new one is drawn.
      Graphics2D g2 = (Graphics2D)iconPane.getGraphics();
      iconPane.paintImmediately(selectRect.getBounds());

      // setFrameFromDiagonal orders the corners, so dragging up or left still gives a positive
      // size. For example, a press at (50,50) dragged to (20,80) gives x 20, y 50, width 30,
      // height 30.
      selectRect.setFrameFromDiagonal(bpoint.getX(), bpoint.getY(), evt.getX(), evt.getY());

      AlphaComposite saveAC = (AlphaComposite)g2.getComposite();

      // SRC_ATOP at 0.25 alpha tints the area already painted with red at a quarter strength.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.25f));
      g2.setPaint(Color.red);
      g2.fill(selectRect);

      // The saved composite is put back so the red outline is drawn with the pane's original
      // composite instead of the 0.25 tint.
      g2.setComposite(saveAC);
      g2.draw(selectRect);
      // This Graphics came from getGraphics, not from a paint call, so it is disposed here.
      g2.dispose();
   }//GEN-LAST:event_iconPaneMouseDragged

  
   private void iconPaneMouseClicked(MouseEvent evt) //GEN-FIRST:event_iconPaneMouseClicked
   {
      // A click on the pane clears the selection. The master role comes from the raltaRen.isMaster
      // system property; any other instance uses the client path.
      if (Boolean.getBoolean("raltaRen.isMaster"))
         TopLevel.getInstance().clearOtherSelections(null, false, false);
      else
         ClientTop.getInstance().clearSelectedIcons();
   }//GEN-LAST:event_iconPaneMouseClicked
   
   private void iconPaneMouseReleased(MouseEvent evt) //GEN-FIRST:event_iconPaneMouseReleased
   {
      if (!SwingUtilities.isLeftMouseButton(evt))
         return;

      // Clearing selectRect and repainting the whole pane erases the last drawn rectangle.
      selectRect = null;
      iconPane.repaint();
   }//GEN-LAST:event_iconPaneMouseReleased

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private javax.swing.JToggleButton allToggle;
   private javax.swing.JButton backButton;
   private javax.swing.JPanel bottomPane;
   private javax.swing.JCheckBox excludeHiddenCheck;
   private javax.swing.JPanel iconPane;
   private javax.swing.JScrollPane iconScroll;
   private javax.swing.JPanel jPanel1;
   private javax.swing.JPanel leftPane;
   private javax.swing.JToggleButton mapToggle;
   private javax.swing.JLabel minusLabel;
   private javax.swing.JLabel plusLabel;
   private javax.swing.JPanel rightPane;
   /**
    * searchField is built as a FilterField, which the constructor and setup cast back to in order
    * to reach FilterFind and refind. backButton is likewise built as a MyHighlightButton.
    */
   private javax.swing.JTextField searchField;
   private javax.swing.JSlider sizeSlider;
   private javax.swing.JSplitPane splitPane;
   private javax.swing.JPanel topPanel;
   private javax.swing.JToggleButton viewToggle;
   // End of variables declaration//GEN-END:variables

}
