/*
 * Shows a startup option window drawn over a background image, in which the user picks master mode
 * with a definition from a combo box or the other mode, then presses Start or Exit. The
 * constructor stores the lock object and the preselected definition, then initComponents calls
 * loadDefs to fill defList from the XML files under the working directory's defs folder before it
 * builds the controls at fixed coordinates. Start switches to the splash view and Exit hides the
 * window; both set okayed and then notify all threads waiting on the lock object. Those threads
 * then read accepted(), isMaster() and getDef(). Once the splash view is on, every button handler
 * returns at once.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.MyFrame;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public class OptionDialog extends MyFrame {

    /**
     * Path relative to the working directory; loadDefs compares it with each definition file to
     * find the entry to preselect, so it has to name the same path, such as "defs/a.xml".
     */
    private String defaultDef;

    /**
     * Every control is placed by setBounds and setLocation at absolute pixel positions over the
     * background label.
     */
    private JLayeredPane     pane = new JLayeredPane();
    private JButton          startButton;
    private JButton          exitButton;
    private JLabel           loadingLabel;

    /**
     * Becomes true only in the Start handler; accepted() returns it.
     */
    private boolean okayed          = false;
    private JRadioButton     dmButton;
    private JRadioButton     pcButton;
    /**
     * Stays null when no definitions were loaded; the handlers, makeSplash and getDef test for
     * null to detect that case.
     */
    private JComboBox defCombo       = null;
    private final Object     lock_obj;

    /**
     * Set by makeSplash and never cleared here, so after Start or doSplash the buttons stay inert.
     */
    private boolean          splash         = false;

    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
     * initComponents forces it to false when no definitions exist.
     */
    private boolean          isMaster       = Boolean.getBoolean("raltaRen.isMaster");

    private ArrayList<Pair<String>> defList = new ArrayList<Pair<String>>();

    // index of the default definition in defList, -1 if it was not found
    private int              lastDef        = -1;

    /**
     * Drops the references to the components and the definition list before the superclass
     * finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
        defaultDef = null;
        startButton = null;
        exitButton = null;
        dmButton = null;
        pcButton = null;
        defCombo = null;
        loadingLabel = null;
        defList = null;
        super.finalize();
    }

    /**
     * @param title
     *            of the Option Dialog Window
     * @param lock_obj
     *            Object to be notified when start or exit is pressed
     * @param defaultDef
     *            path of the definition to preselect
     */
    public OptionDialog(String title, Object lock_obj, String defaultDef) {
        // The lock object and defaultDef are assigned before initComponents, because loadDefs
        // reads defaultDef while the components are built.
        super();

        setTitle(title);
        setResizable(false);

        setIconImage(getIcon("frame2.gif").getImage());

        this.lock_obj = lock_obj;
        this.defaultDef = defaultDef;

        // Closing the window ends the JVM at once, so threads waiting on the lock object are not
        // notified.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });

        // create the display code
        initComponents();

        // position the frame
        pack();
        // pack sizes the frame from the pane's preferred size, which equals the background image
        // size.
        setLocationRelativeTo(null);// center on screen
    }

    /**
     * Tries the classpath resource "/icons/<path>" first, then the plain relative path, then
     * "icons/<path>"; each fallback runs only after the step before it throws
     * NullPointerException, and the result is null only if all three throw.
     */
    private ImageIcon getIcon(String path) {
        // to support being used in jar, etc.
        ImageIcon img = null;
        try {
            Object o = getClass().getResource("/icons/" + path);
            if (o != null) {
                if (o instanceof String) {
                    img = new ImageIcon((String)o);
                } else {
                    img = new ImageIcon((URL)o);
                }
            } else {
                img = new ImageIcon(path);
            }
        } catch (NullPointerException e) {
            // if the first doesn't work
            try {
                img = new ImageIcon(path);
            } catch (NullPointerException e1) {
                // if the second try doesn't work
                try {
                    img = new ImageIcon("icons/" + path);
                } catch (NullPointerException e2) {
                }
            }
        }

        return img;
    }

    /**
     * The background image fixes the pane size; everything else goes on PALETTE_LAYER so it is
     * drawn above the image on DEFAULT_LAYER.
     */
    private void initComponents() {
        JLabel optionLabel = new JLabel(getIcon("options/options.jpg"));
        final int iconWidth = optionLabel.getIcon().getIconWidth();
        final int iconHeight = optionLabel.getIcon().getIconHeight();
        optionLabel.setBounds(0, 0, iconWidth, iconHeight);
        pane.add(optionLabel, JLayeredPane.DEFAULT_LAYER);
        optionLabel.setLocation(0, 0);

        JLabel vlabel = new JLabel(Version.getShortVersionString());
        Dimension d = vlabel.getPreferredSize();
        vlabel.setForeground(Color.yellow);
        vlabel.setBounds(0, 0, d.width, d.height);
        pane.add(vlabel, JLayeredPane.PALETTE_LAYER);
        // Right-aligns the version label: with a 640 pixel wide image and a 60 pixel wide label it
        // sits at x 580, y 0.
        vlabel.setLocation(iconWidth - d.width, 0);

        pane.setPreferredSize(new Dimension(iconWidth, iconHeight));

        ButtonGroup group = new ButtonGroup();
        JRadioButton radioButton = null;

        // Must run before the radio buttons are built, since their initial selection depends on
        // the size of defList.
        loadDefs();

        dmButton = radioButton = new JRadioButton(getIcon("options/gm_n.png"));
        radioButton.setRolloverIcon(getIcon("options/gm_h.png"));
        radioButton.setPressedIcon(getIcon("options/gm_p.png"));
        radioButton.setSelectedIcon(getIcon("options/gm_s.png"));
        radioButton.setFocusPainted(false);
        radioButton.setBorderPainted(false);
        radioButton.setContentAreaFilled(false);
        radioButton.setMargin(new Insets(0, 0, 0, 0));
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (splash) {
                    return;
                }
                // With definitions, selecting master shows the combo; without them the selection
                // falls back to the other button and a message explains why.
                if (defCombo != null) {
                    isMaster = true;
                    defCombo.setVisible(true);
                } else {
                    pcButton.setSelected(true);
                    JOptionPane
                            .showMessageDialog(
                                    OptionDialog.this,
                                    "Can not run as Master:  no definitions available");
                }
            }
        });
        Dimension size = radioButton.getPreferredSize();
        radioButton.setBounds(0, 0, size.width, size.height);
        pane.add(radioButton, JLayeredPane.PALETTE_LAYER);
        radioButton.setLocation(6, 351);
        // This test and the one for pcButton are exact opposites, so exactly one of the two
        // buttons starts selected.
        radioButton.setSelected(isMaster && defList.size() > 0);
        group.add(radioButton);

        pcButton = radioButton = new JRadioButton(getIcon("options/pc_n.png"));
        radioButton.setRolloverIcon(getIcon("options/pc_h.png"));
        radioButton.setPressedIcon(getIcon("options/pc_p.png"));
        radioButton.setSelectedIcon(getIcon("options/pc_s.png"));
        radioButton.setFocusPainted(false);
        radioButton.setBorderPainted(false);
        radioButton.setContentAreaFilled(false);
        radioButton.setMargin(new Insets(0, 0, 0, 0));
        radioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (splash) {
                    return;
                }
                isMaster = false;
                if (defCombo != null) {
                    defCombo.setVisible(false);
                }
            }
        });
        size = radioButton.getPreferredSize();
        radioButton.setBounds(0, 0, size.width, size.height);
        pane.add(radioButton, JLayeredPane.PALETTE_LAYER);
        radioButton.setLocation(6, 373);
        radioButton.setSelected(!isMaster || defList.isEmpty());
        group.add(radioButton);

        group = new ButtonGroup();

        // The combo exists only when at least one definition was found; otherwise isMaster is
        // forced false, so isMaster() reports false even if the system property asked for master.
        if (defList.size() > 0) {
            defCombo = new JComboBox(defList.toArray());// combo displays
            // toString
            if (Boolean.getBoolean("raltaRen.isMac")) {
                defCombo.setOpaque(false);
            }
            defCombo.setEditable(false);
            pane.add(defCombo, JLayeredPane.PALETTE_LAYER);
            defCombo.setBounds(0, 0, 200, defCombo.getPreferredSize().height);
            defCombo.setLocation(115, 351);
            // The combo is shown only in master mode; the radio button handlers toggle it later.
            defCombo.setVisible(isMaster);
            // Preselects the entry matching defaultDef, or the first entry when none matched.
            if (lastDef != -1) {
                try {
                    defCombo.setSelectedIndex(lastDef);
                } catch (java.lang.IllegalArgumentException err) {
                }
            } else {
                try {
                    defCombo.setSelectedIndex(0);
                } catch (java.lang.IllegalArgumentException err) {
                }
            }
        } else {
            isMaster = false;
        }

        startButton = new JButton(getIcon("options/start_n.png"));
        getRootPane().setDefaultButton(startButton);
        startButton.setRolloverIcon(getIcon("options/start_h.png"));
        startButton.setPressedIcon(getIcon("options/start_p.png"));
        startButton.setFocusPainted(false);
        startButton.setBorderPainted(false);
        startButton.setContentAreaFilled(false);
        startButton.setMargin(new Insets(0, 0, 0, 0));
        // makeSplash runs first so the loading label appears and further clicks are ignored;
        // okayed is set before notifyAll so a woken waiter reads true.
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (splash) {
                    return;
                }
                makeSplash();// It hides the buttons and sets a flag so
                // everything else can act appropriately
                okayed = true;
                synchronized (lock_obj) {
                    lock_obj.notifyAll();
                }
            }
        });
        final int siw = startButton.getIcon().getIconWidth();
        final int sih = startButton.getIcon().getIconHeight();
        startButton.setBounds(0, 0, siw, sih);
        pane.add(startButton, JLayeredPane.PALETTE_LAYER);
        startButton.setLocation(512, 351);

        exitButton = new JButton(getIcon("options/exit_n.png"));
        exitButton.setRolloverIcon(getIcon("options/exit_h.png"));
        exitButton.setPressedIcon(getIcon("options/exit_p.png"));
        exitButton.setFocusPainted(false);
        exitButton.setBorderPainted(false);
        exitButton.setContentAreaFilled(false);
        exitButton.setMargin(new Insets(0, 0, 0, 0));
        // Unlike Start, Exit does not switch to the splash view; it only hides the window and
        // wakes the waiters with okayed false.
        exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (splash) {
                    return;
                }
                okayed = false;
                setVisibleAnimated(false);
                synchronized (lock_obj) {
                    lock_obj.notifyAll();
                }
            }
        });
        final int eiw = exitButton.getIcon().getIconWidth();
        final int eih = exitButton.getIcon().getIconHeight();
        exitButton.setBounds(0, 0, eiw, eih);
        pane.add(exitButton, JLayeredPane.PALETTE_LAYER);
        exitButton.setLocation(512, 373);

        loadingLabel = new JLabel(getIcon("options/loading.png"));
        final int liw = loadingLabel.getIcon().getIconWidth();
        final int lih = loadingLabel.getIcon().getIconHeight();
        loadingLabel.setBounds(0, 0, liw, lih);
        loadingLabel.setVisible(false);
        pane.add(loadingLabel, JLayeredPane.PALETTE_LAYER);
        loadingLabel.setLocation(160, 360);

        getContentPane().add(pane, BorderLayout.CENTER);
    }

    /**
     * Showing the window gives the Start button focus first, and both showing and hiding go
     * through the animated version from MyFrame.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            startButton.requestFocus();
        }
        super.setVisibleAnimated(visible);
    }

    public boolean isMaster() {
        return isMaster;
    }

    /**
     * Returns the relative path of the selected definition, such as "defs/a.xml", or null when no
     * definitions were loaded and so no combo exists.
     */
    public String getDef() {
        if (defCombo != null) {
            return defList.get(defCombo.getSelectedIndex())
                    .getSecond();
        } else {
            return null;
        }
    }

    public ArrayList<Pair<String>> getDefs() {
        return defList;
    }

    public boolean accepted() {
        return okayed;
    }

    /**
     * Lets a caller switch to the loading view without Start being pressed; after this every
     * button ignores clicks.
     */
    public void doSplash() {
        makeSplash();
    }

    private void makeSplash() {
        startButton.setVisible(false);
        exitButton.setVisible(false);
        dmButton.setVisible(false);
        pcButton.setVisible(false);
        if (defCombo != null) {
            defCombo.setVisible(false);
        }
        loadingLabel.setVisible(true);
        splash = true;
    }

    /**
     * Sorting the File array fixes the order, so the combo lists definitions alphabetically by
     * path.
     */
    private void loadDefs() {
        File defsDir = new File(MyProps.getWorkingDir(), "defs");
        if (!defsDir.exists() || !defsDir.isDirectory()) {
            return;
        }
        File[] dFiles = defsDir.listFiles();
        // definition to preselect in the combo
        File lDef = null;
        int i = 0;

        if (defaultDef != null) {
            lDef = new File(MyProps.getWorkingDir(), defaultDef);
        }

        Arrays.sort(dFiles);
        for (File file : dFiles) {
            if (!file.getName().endsWith(".xml")) {
                continue;
            }
            // Only one read of at most 8192 bytes is done, so the id element must lie in that
            // first chunk; -1 means an empty file or a failed read, and such files are skipped.
            int bytes = -1;
            byte[] bArray = new byte[8192];
            try {
                final FileInputStream fis = new FileInputStream(file);
                bytes = fis.read(bArray);
                fis.close();
            } catch (Exception err) {
            }
            if (bytes == -1) {
                continue;
            }
            String line = new String(bArray);
            int begin = line.indexOf("<id>");
            int end = line.indexOf("</id>");
            // For a file a.xml containing "<id>Alpha</id>", begin + 4 is where "Alpha" starts and
            // end is where "</id>" starts, giving the pair ("Alpha", "defs/a.xml"); i counts only
            // added files, so lastDef matches the combo index.
            if (begin != -1 && end != -1) {
                if (file.equals(lDef)) {
                    lastDef = i;
                }
                i++;
                defList.add(new Pair<String>(line.substring(begin + 4, end),
                        "defs/" + file.getName()));
            }
        }

    }

}
