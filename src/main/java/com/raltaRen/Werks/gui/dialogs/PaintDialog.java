/*
 * A small undecorated, non-focusable tool window whose controls switch the map between paint and
 * erase modes, step the brush size and pick the paint colour; the master also gets a control that
 * turns the map's paint layer on or off. The dialog draws nothing on the map itself: every control
 * either writes the shared Mapper fields whiteboard, reveal, revealBrush and brushSize or calls
 * into the current MapDisplay, which acts on them. The constructor registers for Mapper's
 * "CurrentMap" and "PlayerPaint" events, and propertyChange sends both into checkButtons, so which
 * controls are enabled follows the map in view. closeDialog saves the position in the static dLoc,
 * clears Mapper.paintDialog and whiteboard, and then dispose unregisters the listeners.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

public class PaintDialog extends MyDialog implements MouseListener, MouseMotionListener, PropertyChangeListener {

    /**
     * Shared by all instances: closeDialog stores the last position here and the next constructor
     * reopens the dialog there. It stays null until a dialog has been closed once.
     */
    private static Point dLoc = null;   // Not an instance member
    
    /**
     * Pixel size of the colour swatch image shown on the colour button, 50 by 25.
     */
    private static final int CW = 50;
    private static final int CH = 25;

    private JToggleButton paintTB, eraseTB;
    private JToggleButton enableTB;
    private JLabel enableLabel;
    private JButton cButton;
    
    /**
     * The swatch image and its graphics context live as long as the dialog, so setPaintColour can
     * refill the same image; dispose releases cg.
     */
    private BufferedImage cImage = Util.createCompatibleImage(CW, CH);
    private Graphics2D cg = cImage.createGraphics();

    /**
     * Pointer position inside the dialog at the last mouse press, used by mouseDragged as the drag
     * anchor.
     */
    private int last_x, last_y;

    /**
     * Boolean.getBoolean is true only when the system property "raltaRen.isMaster" is "true",
     * ignoring case. Unset or any other value makes this a player.
     */
    private static boolean isMaster() {
        return Boolean.getBoolean("raltaRen.isMaster");
    }
    
    private static boolean isPlayer() {
        return !isMaster();
    }


    /**
     * Calls dispose when the object is collected; dispose null-checks cg, so a second release of
     * the graphics context is skipped.
     */
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     * Removes the two listeners added in the constructor so Mapper no longer calls propertyChange
     * on a closed dialog. It then drops the component references and releases the swatch graphics
     * before the window itself is disposed.
     */
    public void dispose() {
        Mapper.getInstance().removePropertyChangeListener("CurrentMap", this);
        Mapper.getInstance().removePropertyChangeListener("PlayerPaint", this);

        paintTB = null;
        eraseTB = null;
        enableTB = null;
        enableLabel = null;
        cButton = null;
        cImage = null;
        
        if (cg != null) {
            cg.dispose();
            cg = null;
        }
        super.dispose();
    }

    /** Creates new form PaintDialog */
    public PaintDialog(java.awt.Frame parent) {
        super(parent);
        // Listeners are registered before initComponents; each one added here must also be removed
        // in dispose.
        Mapper.getInstance().addPropertyChangeListener("CurrentMap", this);
        Mapper.getInstance().addPropertyChangeListener("PlayerPaint", this);
        initComponents();
        pack();
        // Reuse the position of the last closed dialog. Otherwise align the dialog's right edge
        // with the parent's right edge, at the parent's top; e.g. parent x=100, width=800 and
        // dialog width=120 give x=780.
        if (dLoc != null) {
            setLocation(dLoc);
        } else if (parent != null) {
            Rectangle parentBounds = parent.getBounds();
            Rectangle dialogBounds = getBounds();
            setLocation(parentBounds.x + (parentBounds.width - dialogBounds.width), parentBounds.y);
        }
    }

    private void initComponents()
    {
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                closeDialog();
            }
        });

        // Non-focusable, so clicking the tools does not take keyboard focus from the window that
        // had it. Undecorated, so the dialog is moved by the mouse handlers below rather than by a
        // title bar.
        setFocusableWindowState(false);
        setResizable(false);
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        // Mouse events on the dialog itself drive dragging; see mousePressed and mouseDragged.
        addMouseListener(this);
        addMouseMotionListener(this);
        JPanel back = new JPanel(new BorderLayout());       // For background
        getContentPane().add(back, java.awt.BorderLayout.CENTER);
        back.setBorder(new TitledBorder("Paint Tools"));
        
        JPanel panel = new JPanel();        // For real components
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(4, 2, 2, 2));
        back.add(panel, BorderLayout.CENTER);           // Add just the components to the BorderLayout center
        
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        
        JToggleButton toggle = new JToggleButton(ImageCache.getIcon("PaintBrushN", "p_brush_n.png"));
        paintTB = toggle;
        toggle.setRolloverIcon(ImageCache.getIcon("PaintBrushH", "p_brush_h.png"));
        toggle.setPressedIcon(ImageCache.getIcon("PaintBrushP", "p_brush_p.png"));
        toggle.setSelectedIcon(ImageCache.getIcon("PaintBrushS", "p_brush_p.png"));
        toggle.setFocusPainted(false);
        toggle.setBorderPainted(false);
        toggle.setContentAreaFilled(false);
        toggle.setMargin(new Insets(0, 0, 0, 0));
        toggle.setRolloverEnabled(true);
        toggle.setToolTipText("Paint mode (B)");
        // Tools start enabled only for the master or when client painting is configured. For
        // players, checkButtons at the end of this method applies the map's own paint flag, and
        // each click handler checks again.
        toggle.setEnabled(isMaster() || Mapper.config.clientPaint());       
        toggle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MapDisplay map = Mapper.getCurrentMap();
                // Painting needs a current map whose paint layer is on, plus either master status
                // or client painting. If any of these fails, the click only clears whiteboard.
                if (map != null && map.getMap().paintEnabled() && (isMaster() || Mapper.config.clientPaint())) {
                    if (paintTB.isSelected()) {
                        eraseTB.setSelected(false);   // Only erase or paint at once
                        // Paint mode turns whiteboard on with reveal false. The erase handler
                        // below sets the same flags but with reveal true, so reveal alone tells
                        // paint from erase.
                        Mapper.whiteboard = true;
                        Mapper.revealBrush = false;
                        Mapper.reveal = false;
                    } else {
                        Mapper.whiteboard = false;
                    }
                } else {
                    Mapper.whiteboard = false;
                }
            }
        });
        row.add(toggle);

        toggle = new JToggleButton(ImageCache.getIcon("PaintEraseN", "p_erase_n.png"));
        eraseTB = toggle;
        toggle.setRolloverIcon(ImageCache.getIcon("PaintEraseH", "p_erase_h.png"));
        toggle.setPressedIcon(ImageCache.getIcon("PaintEraseP", "p_erase_p.png"));
        toggle.setSelectedIcon(ImageCache.getIcon("PaintEraseS", "p_erase_p.png"));
        toggle.setFocusPainted(false);
        toggle.setBorderPainted(false);
        toggle.setContentAreaFilled(false);
        toggle.setMargin(new Insets(0, 0, 0, 0));
        toggle.setRolloverEnabled(true);
        toggle.setToolTipText("Erase mode (E)");
        toggle.setEnabled(isMaster() || Mapper.config.clientPaint());
        toggle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MapDisplay map = Mapper.getCurrentMap();
                if (map != null && map.getMap().paintEnabled() && (isMaster() || Mapper.config.clientPaint())) {
                    if (eraseTB.isSelected()) {
                        paintTB.setSelected(false);   // Only erase or paint at once
                        Mapper.whiteboard = true;
                        Mapper.revealBrush = false;
                        Mapper.reveal = true;
                    } else {
                        Mapper.whiteboard = false;
                    }
                } else {
                    Mapper.whiteboard = false;
                }
            }
        });
        row.add(toggle);

        panel.add(row);

        row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

        JButton button = new MyButton(ImageCache.getIcon("PaintSmallerN", "p_smaller_n.png"));
        button.setRolloverIcon(ImageCache.getIcon("PaintSmallerH", "p_smaller_h.png"));
        button.setPressedIcon(ImageCache.getIcon("PaintSmallerP", "p_smaller_p.png"));
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setToolTipText("Decrease brush size ([/,)");
        button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MapDisplay map = Mapper.getCurrentMap();
                // Shrink in steps of 1.0 while above 1.0, then in steps of 0.25 down to a floor of
                // 0.25. For example, 2.0 goes to 1.0, 0.75, 0.5, 0.25 and then stays; 1.5 goes to
                // 0.5 and then 0.25.
                if (Mapper.brushSize > 1.0) {
                    Mapper.brushSize -= 1.0;
                } else if (Mapper.brushSize > 0.25) {
                    Mapper.brushSize -= 0.25;
                }
                // The status line shows twice brushSize, plus the map's squares text for that
                // figure when a map is current.
                Mapper.getInstance().setStatusText("Size: " + (Mapper.brushSize * 2.0) + (map != null ? map.squares(Mapper.brushSize * 2.0) : ""));
                // Repaint only while a brush mode is active, and only within the brush bounds, so
                // the outline is redrawn at its new size.
                if (map != null && (Mapper.revealBrush || Mapper.whiteboard)) {
                     // Re-paint the reveal brush
                     Rectangle bounds = map.getRevealBrushBounds();
                     map.getMap().repaint(bounds);
                }
           }
        });
        row.add(button);
        
        button = new MyButton(ImageCache.getIcon("PaintBiggerN", "p_bigger_n.png"));
        button.setRolloverIcon(ImageCache.getIcon("PaintBiggerH", "p_bigger_h.png"));
        button.setPressedIcon(ImageCache.getIcon("PaintBiggerP", "p_bigger_p.png"));
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setToolTipText("Increase brush size (]/.)");
        button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MapDisplay map = Mapper.getCurrentMap();
                // Grow by 0.25 below 1.0 and by 1.0 from there up, with no upper limit; for
                // example, 0.25 becomes 0.5, 0.75, 1.0, then 2.0 and 3.0.
                if (Mapper.brushSize < 1.0) {
                    Mapper.brushSize += 0.25;
                } else {
                    Mapper.brushSize += 1.0;
                }
                Mapper.getInstance().setStatusText("Size: " + (Mapper.brushSize * 2.0) + (map != null ? map.squares(Mapper.brushSize * 2.0) : ""));
                if (map != null && (Mapper.revealBrush || Mapper.whiteboard)) {
                     // Re-paint the reveal brush
                     map.getMap().repaint(map.getRevealBrushBounds());
                }
            }
        });
        row.add(button);
        
        panel.add(row);

        row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

        // Fill the swatch with the current map's paint colour; with no map, the fill uses whatever
        // paint cg already has.
        if (Mapper.getCurrentMap() != null)
            cg.setPaint(Mapper.getCurrentMap().getMap().getPaintColour());
        cg.fillRect(0, 0, CW, CH);
        button = new MyButton(new ImageIcon(cImage));
        button.setBorder(BorderFactory.createRaisedBevelBorder());
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        cButton = button;
        button.setToolTipText("Set paint color (C)");
        button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setPaintColour();
            }
        });       
        row.add(button);
        
        panel.add(row);

        row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

        // The master gets a toggle that switches the map's paint layer; players get only a label
        // showing the layer's state.
        if (isMaster()) {
            toggle = new JToggleButton(ImageCache.getIcon("PaintEnableN", "p_enable_n.png"));
            enableTB = toggle;
            toggle.setRolloverIcon(ImageCache.getIcon("PaintEnableH", "p_enable_h.png"));
            toggle.setPressedIcon(ImageCache.getIcon("PaintEnableP", "p_enable_p.png"));
            toggle.setSelectedIcon(ImageCache.getIcon("PaintEnableS", "p_enable_p.png"));
            toggle.setFocusPainted(false);
            toggle.setBorderPainted(false);
            toggle.setContentAreaFilled(false);
            toggle.setMargin(new Insets(0, 0, 0, 0));
            toggle.setRolloverEnabled(true);
            try {
                toggle.setSelected(Mapper.getCurrentMap().getMap().paintEnabled());
            } catch (NullPointerException e) {
                // No current map - toggle stays unselected
            }
            if (toggle.isSelected())
                toggle.setToolTipText("Click to disable paint layer");
            else
                toggle.setToolTipText("Click to enable paint layer");
            toggle.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    JToggleButton source = (JToggleButton) evt.getSource();
                    MapDisplay map = Mapper.getCurrentMap();
                    if (map != null) {
                        // Write the layer state to the map, then recompute whiteboard so it is on
                        // only when the layer is on and a tool is selected. reveal follows the
                        // erase toggle, and the tools stay enabled only while the layer is on.
                        map.getMap().enablePaint(source.isSelected());
                    }
                    Mapper.whiteboard = source.isSelected() && (paintTB.isSelected() || eraseTB.isSelected());
                    Mapper.reveal = eraseTB.isSelected();
                    paintTB.setEnabled(source.isSelected());
                    eraseTB.setEnabled(source.isSelected());
                    if (source.isSelected())
                        source.setToolTipText("Click to disable paint layer");
                    else
                        source.setToolTipText("Click to enable paint layer");
                }
            });
            row.add(toggle);
        } else {
            // The player label reflects the map's paint flag at construction; checkButtons updates
            // it after that.
            boolean enabled = false;
            try {
                enabled = Mapper.getCurrentMap().getMap().paintEnabled();
            } catch (NullPointerException e) {
                // No current map - enabled stays false
            }
            if (enabled) {
                enableLabel = new JLabel(ImageCache.getIcon("PaintEnableS", "p_enable_p.png"));
                enableLabel.setToolTipText("Paint layer enabled");
            } else {
                enableLabel = new JLabel(ImageCache.getIcon("PaintEnableN", "p_enable_n.png"));
                enableLabel.setToolTipText("Paint layer disabled");
            }
            row.add(enableLabel);
        }
        
        panel.add(row);
        
        // Players get an initial checkButtons pass so the tools and label match the current map
        // and the client-paint setting; the master's controls are set directly above.
        if (isPlayer()) {
            checkButtons(Mapper.getCurrentMap());
        }
    }

    // For moving de-decorated dialog around
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
    /**
     * Record the press point in dialog coordinates as the drag anchor.
     */
    public void mousePressed(MouseEvent e) {
        last_x = e.getX();
        last_y = e.getY();
    }
    public void mouseReleased(MouseEvent e) { }
    public void mouseClicked(MouseEvent e) { }
    public void mouseMoved(MouseEvent e) { }
    /**
     * Move the dialog by the pointer's offset from the anchor. Because the window moves with the
     * pointer, the anchor point stays under it; e.g. a press at (10,5) followed by a drag event at
     * (14,8) moves the dialog by (4,3).
     */
    public void mouseDragged(MouseEvent e) {
        Point point = new Point(getLocation());
        point.x = point.x + e.getX() - last_x;
        point.y = point.y + e.getY() - last_y;
        setLocation(point);
    }
    
    /**
     * Does nothing without a current map. Otherwise it opens the standard colour chooser seeded
     * with the map's colour; on Cancel, showDialog returns null and nothing changes, and on a
     * choice the map colour, the swatch image and the button icon are all updated.
     */
    public void setPaintColour() {
        MapDisplay map = Mapper.getCurrentMap();
        if (map != null) {
            JColorChooser chooser = new JColorChooser();
            Color newColor = JColorChooser.showDialog(Mapper.getFrame(), "Set Paint Color", map.getMap().getPaintColour());
            if (newColor != null) {
                map.getMap().setPaintColour(newColor);
                cg.setPaint(newColor);
                cg.fillRect(0, 0, CW, CH);
                cButton.setIcon(new ImageIcon(cImage));
            }
        }
    }
    
    /**
     * Toggles paint mode and sets the button state itself, whereas in the click handler Swing has
     * already flipped the button. A second call turns paint off and removes the map's floating
     * label. It uses the same guard as the buttons, and when the guard fails nothing changes, not
     * even the button.
     */
    public void setPaintMode() {
        MapDisplay map = Mapper.getCurrentMap();
        if (map != null && map.getMap().paintEnabled() && (isMaster() || Mapper.config.clientPaint())) {
            if (!paintTB.isSelected()) {
                paintTB.setSelected(true);
                eraseTB.setSelected(false);   // Only erase or paint at once
                Mapper.whiteboard = true;
                Mapper.revealBrush = false;
                Mapper.reveal = false;
            } else {
                paintTB.setSelected(false);
                Mapper.whiteboard = false;
                map.removeFloatingLabel();
            }

            // Both branches then clear the map's scroll direction and repaint the brush area, so
            // the brush outline appears or disappears.
            map.clearScrollDirection();
     
            map.getMap().repaint(map.getRevealBrushBounds());           
        }
    }
    
    /**
     * Erase counterpart of setPaintMode: the same guard and steps, but it selects eraseTB and sets
     * reveal true.
     */
    public void setEraseMode() {
        MapDisplay map = Mapper.getCurrentMap();
        if (map != null && map.getMap().paintEnabled() && (isMaster() || Mapper.config.clientPaint())) {
            if (!eraseTB.isSelected()) {
                eraseTB.setSelected(true);
                paintTB.setSelected(false);  // Only erase or paint at once
                Mapper.whiteboard = true;
                Mapper.revealBrush = false;
                Mapper.reveal = true;
            } else {
                eraseTB.setSelected(false);
                Mapper.whiteboard = false;
                map.removeFloatingLabel();
            }

            map.clearScrollDirection();
            
            map.getMap().repaint(map.getRevealBrushBounds());
        }
    }

    // Check the buttons according to current paint settings
    private void checkButtons(MapDisplay map) {
        // Disable the paint buttons if painting isn't allowed
        if (map == null || !map.getMap().paintEnabled() || (isPlayer() && !Mapper.config.clientPaint())) {
            // The two conditions are exact opposites, so each call runs exactly one of the two
            // blocks. This block disables both tools and clears whiteboard. The master's enable
            // toggle stays clickable only if a map exists. A player's label reads disabled even
            // when the map's layer is on but client painting is off. enableTB exists only for the
            // master and enableLabel only for players, matching the isMaster branches.
            Mapper.whiteboard = false;
            paintTB.setEnabled(false);
            eraseTB.setEnabled(false);
            if (isMaster()) {
                enableTB.setEnabled(map != null);
                enableTB.setSelected(false);
                enableTB.setToolTipText("Click to enable paint layer");
            } else {
                enableLabel.setToolTipText("Paint layer disabled");
                enableLabel.setIcon(ImageCache.getIcon("PaintEnableN", "p_enable_n.png"));
            }
        }
        
        // Enable if we're on a map with paint enabled AND (we're master or client paints enabled)
        if (map != null && map.getMap().paintEnabled() && (isMaster() || Mapper.config.clientPaint())) {
            // Enables the tools without selecting either, so whiteboard keeps its current value.
            paintTB.setEnabled(true);
            eraseTB.setEnabled(true);
            if (isMaster()) {
                enableTB.setEnabled(true);
                enableTB.setSelected(true);
                enableTB.setToolTipText("Click to disable paint layer");
            } else {
                enableLabel.setToolTipText("Paint layer enabled");
                enableLabel.setIcon(ImageCache.getIcon("PaintEnableS", "p_enable_p.png"));
            }
        }
    }

    public void closeDialog()
    {
        // Save the position for the next dialog, drop Mapper's reference to this one and leave
        // whiteboard mode before disposing.
        dLoc = new Point(getLocation());
        setVisible(false);
        Mapper.paintDialog = null;
        Mapper.whiteboard = false;
        dispose();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // For "PlayerPaint", the event's new value is the map to check; for "CurrentMap", the map
        // is read back from Mapper.
        if ("PlayerPaint".equals(evt.getPropertyName())) {
            checkButtons((MapDisplay) evt.getNewValue());
        } else {    // "CurrentMap"
            checkButtons(Mapper.getCurrentMap());
        }
    }
    
}
