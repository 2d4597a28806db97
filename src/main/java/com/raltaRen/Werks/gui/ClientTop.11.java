package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.Game;
import com.raltaRen.Werks.util.Mapper;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ClientTop extends MyFrame implements KeyListener {
    private String id_string;
    protected Mapper mapper = Mapper.getInstance();
    public MapDisplay map;
    JSplitPane jSplitPane1 = new JSplitPane();
    JPanel leftPane = new JPanel();
    public JTabbedPane mapPane = new MyTabPane();
    final CampaignTreeModel ctm = new CampaignTreeModel(null, false);
    JToggleButton measureToggle;
    private final Map<String, String> cachedFiles = Collections.synchronizedMap(new HashMap<String, String>());
    protected final List<Game> multicastList = Collections.synchronizedList(new ArrayList<Game>());
    protected final List<Game> pubGameList = Collections.synchronizedList(new ArrayList<Game>());
    private OpenConnectionDialog ocd;

    public final void toggleMeasurement() {
        // Does nothing without a map. Otherwise flips the toggle and then applies the new state.
        if (map != null) {
            if (measureToggle.isSelected()) {
                measureToggle.setSelected(false);
            } else {
                measureToggle.setSelected(true);
            }
            measureAction();
        }
    }

    // Each entry is {key, size of the cached file in bytes}.
    public final Object[] getCachedFiles() {
        ArrayList<Object[]> al = new ArrayList<Object[]>();

        // The map must be locked while iterating its entry set. Sizes are read from disk at call
        // time, and a missing file reports 0.
        synchronized (cachedFiles) {
            for (Map.Entry<String, String> e : cachedFiles.entrySet()) {
                File f = new File(e.getValue());
                al.add(new Object[]{e.getKey(), new Long(f.length())});
            }
        }
        return al.toArray();
    }

    public String getID() {
        return id_string;
    }

    public void toggleTreeExpand(KeyEvent e, int mode) {
        if (!Mapper.config.treeDocked()) {
            return;
        }
        int i = jSplitPane1.getDividerLocation();

        // Mode -1 toggles the tree, 0 collapses it, 1 expands it. A divider at 10 pixels or less
        // counts as closed when toggling, and the other modes use 5 pixels.
        if (mode == -1) {
            if (e != null) {
                e.consume();
            }

            if (!leftPane.isVisible()) {
                leftPane.setVisible(true);
            }
            boolean hide = false;
            if (i <= 10) {
                jSplitPane1.setDividerLocation(jSplitPane1.getLastDividerLocation());
            } else {
                jSplitPane1.setDividerLocation(0);
                // Remembers the current width so a later expand can restore it.
                jSplitPane1.setLastDividerLocation(i);
                leftPane.setVisible(false);
                hide = true;
            }
            if (map != null) {
                // Shifts the view by the width the tree gains or loses, so the map content stays
                // in the same screen position. Hiding a 200 pixel tree moves the view x back by
                // 200.
                Rectangle r = Mapper.getViewRect();
                if (hide) {
                    map.setViewPosition(new Point(r.x - i, r.y));
                } else {
                    map.setViewPosition(new Point(r.x + jSplitPane1.getDividerLocation(), r.y));
                }
            }
        } else if (mode == 0 && i >= 5) {
            jSplitPane1.setDividerLocation(0);
            jSplitPane1.setLastDividerLocation(i);
            leftPane.setVisible(false);
        } else if (mode == 1 && i <= 5) {
            int j = jSplitPane1.getLastDividerLocation();
            leftPane.setVisible(true);

            // No usable remembered width, so the pane falls back to its preferred sizes.
            if (j <= 5) {
                jSplitPane1.resetToPreferredSizes();
            } else {
                jSplitPane1.setDividerLocation(jSplitPane1.getLastDividerLocation());
            }
        }
        // Persists the visibility state after every call, including calls that changed nothing.
        Mapper.config.setTreeHidden(!leftPane.isVisible());
    }

    public Object[] getClientList() {
        ArrayList<String> al = new ArrayList<String>();

        // Visits every node from the root through getNextNode and collects the IDs of player
        // nodes; with no players the array is empty.
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer()) {
                al.add(((ClientIcon) bi).client.getID());
            }
        }
        return al.toArray();
    }

    public void keyPressed(KeyEvent e) {
        if (Mapper.config.keyboardDisabled()) {
            return;
        }

        int key = e.getKeyCode();
        // Keys only act while the selected tab shows the current map.
        if (map == null || mapPane.getSelectedComponent() != map.getScrollComponent()) {
            return;
        }
        if (key == KeyEvent.VK_SPACE) {
            if (map.getComp().hasFocus()) {
                // Scrolling starts once while space is held; repeated key presses are left
                // unconsumed.
                if (!mapper.isScrolling()) {
                    e.consume();
                    mapper.setScrolling(true);
                }
            }
        } else if ((key == KeyEvent.VK_ENTER || key == KeyEvent.VK_T) && !Mapper.chatPanel.isVisible()) {
            if (hasFocus() || map.getComp().hasFocus()) {
                e.consume();
                Mapper.chatPanel.activate();
            }
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        // Released keys go to the common handler even when keyboard input is disabled or no map is
        // open.
        mapper.handleCommonKeys(e);
    }

    class OpenConnectionDialog extends MyDialog {
        private boolean accepted;
        private boolean initFailed;
        private Game sel_game;
        private Game[] games;
        private JPanel cpane;
        private ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each game row is itself the event source. A click on an already connected game
                // clears the selection and keeps the dialog open.
                sel_game = (Game) e.getSource();
                if (!sel_game.isConnected()) {
                    accepted = true;
                    closeDialog();
                } else {
                    sel_game = null;
                }
            }
        };

        @Override
        protected void finalize() throws Throwable {
            sel_game = null;
            games = null;
            buttonListener = null;
            cpane = null;
        }

        public OpenConnectionDialog() {
            super(Mapper.getFrame(), true);

            initComponents();
            setTitle("Open Connection");
            pack();
            setLocationRelativeTo(ClientTop.this);
        }

        @Override
        protected JRootPane createRootPane() {
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    closeDialog();
                }
            };
            // The Escape key closes the dialog on key release, from anywhere in the window.
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
            JRootPane rp = new JRootPane();

            rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
            return rp;
        }

        private void initComponents() {
            cpane = new JPanel();
            cpane.setLayout(new BoxLayout(cpane, BoxLayout.Y_AXIS));

            JScrollPane sp = new JScrollPane(cpane);
            sp.setPreferredSize(new Dimension(400, 300));
            sp.getVerticalScrollBar().setUnitIncrement(20);

            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton b = new MyButton("Connect Manually");
            b.setToolTipText("Create a manual connection to a Master");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String host;
                    int port;
                    boolean add;
                    Object message[] = new Object[4];
                    Object options[] = {"OK", "Cancel"};

                    JTextField tf = new JTextField(15);
                    JPanel p = new JPanel();

                    JTextField pf = new JTextField(Integer.toString(Mapper.config.getServerPort()), 5);

                    p.add(new JLabel("The connection port number:"));
                    p.add(Box.createHorizontalStrut(20));
                    p.add(pf);

                    message[0] = new JLabel("Enter the address to connect to:");
                    message[1] = tf;
                    message[2] = p;
                    message[3] = new JCheckBox("Add to favorites", true);
                    Focuser.focus(tf);

                    int r = KOptionPane.showOptionDialog(
                            Mapper.getFrame(),
                            message,
                            "Manual Connection",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            options,
                            options[0]);

                    // Index 0 is "OK"; Cancel or closing the option dialog leaves the connection
                    // dialog open.
                    if (r == 0) {
                        host = tf.getText();
                        add = ((JCheckBox) message[3]).isSelected();
                        port = 0;
                        try {
                            // A port that does not parse stays 0. Host "alpha" with port 1234
                            // gives the description "alpha:1234".
                            port = Integer.parseInt(pf.getText());
                        } catch (NumberFormatException e1) {
                        }

                        sel_game = new Game();
                        sel_game.setUser(true);
                        sel_game.setID(host);
                        sel_game.setPort(port);
                        sel_game.setHost(host);
                        sel_game.setDesc(host + ":" + port);
                        sel_game.setGameSystem("Unknown at this time");
                        sel_game.setVersion(Version.getBuildNumber());
                        accepted = true;
                        if (add) {
                            Mapper.config.addServerHost(sel_game);
                        }
                        closeDialog();
                    }
                }
            });
            p.add(b);
            b = new MyButton("Refresh");
            b.setToolTipText("Refresh the list of games");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setupGames();
                    cpane.invalidate();
                    cpane.validate();
                    cpane.repaint();
                }
            });
            p.add(b);
            if (Mapper.config.useBonjour()) {
                // Stale announcements from an earlier opening are discarded before browsing starts
                // again.
                multicastList.clear();
                if (Mapper.haveBonjour) {
                    // A true return from clientConnect marks a failure, and showDialog then
                    // returns false without showing the dialog.
                    initFailed = ((BonjourUpdate) Mapper.bonjourUpdate).clientConnect();
                }
            }
            getContentPane().add(p, BorderLayout.NORTH);
            getContentPane().add(sp, BorderLayout.CENTER);
            setupGames();
            JPanel pp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

            b = new MyButton("Close");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    closeDialog();
                }
            });

            pp.add(b);
            getContentPane().add(pp, BorderLayout.SOUTH);
            pack();
        }

        private void setupGames() {
            cpane.removeAll();
            ArrayList<Game> glist = new ArrayList<Game>();

            if (multicastList.size() > 0) {
                long l = System.currentTimeMillis();
                Game tgames[] = multicastList.toArray(new Game[0]);

                // drop announced games not heard from for more than 7 seconds
                for (Game game : tgames) {
                    // Drops announced games not heard from for more than 7 seconds. The loop walks
                    // an array copy, so removing from the list inside it cannot break the
                    // iteration.
                    if (l - game.getTime() > 7000) {
                        multicastList.remove(game);
                    }
                }
                if (!multicastList.isEmpty()) {
                    // A synchronized list must be locked by hand while iterating, or a concurrent
                    // add from the announcement side can throw ConcurrentModificationException.
                    synchronized (multicastList) {
                        for (Iterator i = multicastList.iterator(); i.hasNext();) {
                            Game g = (Game) i.next();

                            // Only the game equal to the current master connection is marked
                            // connected, and the button listener ignores clicks on it.
                            g.setConnected(SendMsg.isMasterConnectionValid() == true
                                    && SendMsg.getMasterConnection().getGame().equals(g) == true ? true : false);
                            glist.add(g);
                        }
                    }
                }
            }
            Game bros[] = Mapper.config.serverHostList();

            if (bros != null && bros.length > 0) {
                for (Game b : bros) {
                    if (b.getUser() && !b.removed()) {
                        glist.add(b);
                    }
                }
            }
            if (pubGameList.size() > 0) {
                synchronized (pubGameList) {
                    for (Iterator i = pubGameList.iterator(); i.hasNext();) {
                        glist.add((Game) i.next());
                    }
                }
            }

            games = new Game[glist.size()];
            boolean odd = false;

            games = glist.toArray(games);
            // The final display order comes from Game's natural ordering, not the order the three
            // sources were gathered in.
            Arrays.sort(games);
            for (int i = 0; i < games.length; i++) {
                games[i].clearMouse();
                // Rows alternate odd and even after sorting, so the striping follows the displayed
                // order.
                games[i].setOdd(odd);
                odd = !odd;
                games[i].addActionListener(buttonListener);
                games[i].setup();
                cpane.add(games[i]);
            }
            cpane.invalidate();
            cpane.validate();
            cpane.repaint();
        }

        private void closeDialog() {
            setVisible(false);
            dispose();
            // Bonjour browsing is finished whenever Bonjour is available, whether or not the
            // config enables it.
            if (Mapper.haveBonjour) {
                ((BonjourUpdate) Mapper.bonjourUpdate).finish();
            }
        }

        public boolean showDialog() {
            if (initFailed == true) {
                return false;
            }
            // The dialog is modal, so setVisible blocks until it closes. Map input stays disabled
            // for that whole time.
            mapper.disableInput();
            setVisible(true);
            mapper.enableInput();
            // True only after a game row was chosen or a manual connection was confirmed.
            return accepted;
        }

        public Game getGame() {
            return sel_game;
        }
    }

    public void clearMulticastList() {
        multicastList.clear();
        // The dialog refresh is queued on the event thread. The list itself is cleared
        // immediately.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (ocd != null) {
                    ocd.setupGames();
                }
            }
        });
    }

    public void addMulticastGame(Game game) {
        synchronized (multicastList) {
            for (Iterator i = multicastList.iterator(); i.hasNext();) {
                Game g = (Game) i.next();

                // Host, port and lock state together identify a duplicate, so a game that changes
                // its lock state is added as a new entry.
                if (g.getHost().equals(game.getHost()) && g.getPort() == game.getPort()
                        && g.getLocked() == game.getLocked()) {
                    return;
                }
            }
        }
        Mapper.config.updateServerFromList(game);
        // New announcements go to the front of the list.
        multicastList.add(0, game);
        // The list rebuild runs on the event thread; with no dialog open, nothing is rebuilt.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (ocd != null) {
                    ocd.setupGames();
                }
            }
        });
    }

}
