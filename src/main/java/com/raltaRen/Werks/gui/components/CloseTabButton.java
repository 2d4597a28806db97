/*
 * Builds a tab header for a JTabbedPane, showing the tab's current title and icon beside a close
 * button. The constructor copies the title and icon, installs itself as that tab's component, and
 * leaves the button with no action until a caller passes one to addActionListener.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class CloseTabButton extends JPanel {

    private JButton button;

    public CloseTabButton(JTabbedPane tabbedPane, int tabIndex) {
        // Zero gaps keep the label and button flush, and the non-opaque panel lets the tab's own
        // background show through.
        super(new FlowLayout(FlowLayout.CENTER, 0, 0));
        setOpaque(false);

        // tabIndex must already exist in tabbedPane, or these lookups throw.
        String tabName = tabbedPane.getTitleAt(tabIndex);
        Icon tabIcon = tabbedPane.getIconAt(tabIndex);

        // Make a Label
        JLabel label = new JLabel(tabName, tabIcon, SwingConstants.LEFT);
        // Takes the look-and-feel tab text color so this label matches ordinary tab titles.
        Color labelColor = UIManager.getColor("TabbedPane.foreground");
        label.setForeground(labelColor);

        //Make a button
        ImageIcon normal = ImageCache.getIcon("CloseButtonN", "close_button_n.png");
        button = new MyButton(normal);
        button.setRolloverIcon(ImageCache.getIcon("CloseButtonN", "close_button_h.png"));
        button.setPressedIcon(ImageCache.getIcon("CloseButtonN", "close_button_p.png"));

        button.setToolTipText("Close this tab.");
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        // Sizing to the normal icon keeps the button exactly icon-sized with no padding.
        button.setPreferredSize(new Dimension(normal.getIconWidth(), normal.getIconHeight()));

        // On the Mac UI the close button goes left of the title; elsewhere it goes right.
        if (Mapper.isMacUI) {
            add(button);
            add(label);
        } else {
            add(label);
            add(button);
        }

        // Use this panel as the tab's component
        tabbedPane.setTabComponentAt(tabIndex, this);
    }

    public void addActionListener(ActionListener l){
           // A null listener is ignored without error.
           if (l != null && button !=null) {
               button.addActionListener(l);
           }
    }
}
