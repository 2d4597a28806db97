package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.msgs.MsgConnect;
import com.raltaRen.Werks.script.pub.ClientEvent;
import com.raltaRen.Werks.script.pub.CombatEvent;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.util.BrowserLauncher;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Color;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class ClientTop extends MyFrame implements KeyListener {
    private String id_string;
    protected Mapper mapper = Mapper.getInstance();
    public MapDisplay map;
    public DnDJTree cTree;
    final CampaignTreeModel ctm = new CampaignTreeModel(null, false);
    public JTextArea msgText = new JTextArea();
    JToggleButton chatAsToggle;

    public boolean clientMove;
    public boolean clientHP;
    public boolean clientPendingHP;
    public ClientWorker clientClient;
    private JLabel clientMoveLabel;
    private BaseIcon chatterID;
    private SelectFromListDialog soundsDialog;
    private EventListenerList listenerList = new EventListenerList();
    private long pingSent;
    private String[] avatarNames;

    /**
     * Plays internally only when a movie player is configured or on a Mac. Otherwise it writes a
     * temporary HTML page in the working directory, deleted on exit, and opens it in a browser,
     * using the launcher if the first attempt fails.
     */
    public final void viewMovie(String doc, boolean internal) {
        String cfn = getFileFromCache(doc);
        if (Mapper.vdebug) {
            Mapper.vdebugLog("docName=|" + doc + "|  file=|" + cfn + "|");
        }
        File f = new File(cfn);
        if (!f.exists()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Movie could not be found:\n" + doc);
            return;
        }
        if (internal && (Mapper.config.getMoviePlayer() != null || Mapper.isMac)) {
            Mapper.playMovie(cfn);
            return;
        }
        File tf = null;
        try {
            tf = File.createTempFile("mov", ".html", new File(System.getProperty("user.dir")));
            PrintStream ps = new PrintStream(new FileOutputStream(tf));
            String s = FileUtil.fixSpaces(true, cfn);
            ps.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
            ps.println("<html>");
            ps.println("<body bgcolor=\"#FFFFFF\">");
            ps.println("<p>");

            // The choice of embed markup depends only on the file extension.
            if (s.endsWith(".swf")) {
                ps.println("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,0,0\" height=\"100%\" width=\"100%\">");
                ps.println("<param name=\"movie\" value=\"file://" + s + "\">");
                ps.println("<param name=\"quality\" value=\"best\">");
                ps.println("<param name=\"play\" value=\"true\">");
                ps.println("<embed height=\"100%\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" src=\"file://" + s + "\" type=\"application/x-shockwave-flash\" width=\"100%\" quality=\"best\" play=\"true\">");
            } else {
                ps.println("<object classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" codebase=\"http://www.apple.com/qtactivex/qtplugin.cab\" height=\"104%\" width=\"100%\" align=\"middle\">");
                ps.println("<param name=\"src\" value=\"file://" + s + "\">");
                ps.println("<param name=\"autoplay\" value=\"false\">");
                ps.println("<param name=\"controller\" value=\"true\">");
                ps.println("<embed align=\"middle\" height=\"104%\" pluginspage=\"http://www.apple.com/quicktime/download/\" src=\"file://" + s + "\" type=\"video/quicktime\" width=\"100%\" controller=\"true\" autoplay=\"false\">");
            }
            ps.println("</object></p>");
            ps.println("</body>");
            ps.println("</html>");
            ps.flush();
            ps.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Error saving file: " + e);
        }
        if (tf != null) {
            tf.deleteOnExit();
            if (!Mapper.openBrowser(tf.getAbsolutePath())) {
                BrowserLauncher.openURL("file://" + tf.getAbsolutePath());
            }
        }
    }

    /**
     * Types other than the four listed are ignored.
     */
    public final void viewFile(DocIcon di, boolean internal) {
        switch (di.getType()) {
            case 170:
                viewDoc(di.getName(true), di.getFileName());
                break;
            case 177:
                viewMovie(di.getFileName(), internal);
                break;
            case 180:
                viewImage(di.getName(true), di.getFileName());
                break;
            case 190:
                playSound(false, false, getFileFromCache(di.getFileName()));
                break;
        }
    }

    /**
     * The array is sorted in place, so the caller's array is reordered. A null array gives an
     * empty list.
     */
    public final void showSoundFileNames(Object[] s) {
        LinkedList<String> list = new LinkedList<String>();
        if (s != null) {
            Arrays.sort(s);
            for (int i = 0; i < s.length; i++) {
                list.add(FileUtil.stripContent((String) s[i]));
            }
        }
        soundsDialog = new SelectFromListDialog(this, false, "Sound Files on the Master", list);
        soundsDialog.setButtonLabel("Play");
        soundsDialog.setDragEnabled(true);
        soundsDialog.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // "AddItem" plays the chosen file. Any other property change drops the dialog
                // reference.
                if ("AddItem".equals(evt.getPropertyName())) {
                    String fn = (String) evt.getNewValue();
                    if (fn != null) {
                        playSound(fn);
                    }
                } else {
                    soundsDialog = null;
                }
            }
        });
        soundsDialog.setVisible(true);
    }

    public final void showNewMessage(String sender, String msg) {
        Object[] message = new Object[2];
        JScrollPane sp = new JScrollPane();
        JTextArea tf = new JTextArea();
        tf.setLineWrap(true);
        tf.setDragEnabled(true);
        tf.setWrapStyleWord(true);
        tf.setRows(4);
        tf.setColumns(60);
        tf.setEditable(false);
        tf.setText(msg);
        sp.setViewportView(tf);
        final Object[] options;
        final ClientIcon ci = findClientByID(sender);
        if (ci != null) {
            message[0] = "Message received from " + ci.getName(true) + ":";
            options = new Object[]{"Reply", "Next", "Close"};
        } else {
            message[0] = "System Message:";
            options = new Object[]{"Next", "Close"};
        }
        message[1] = sp;
        // Button indices depend on the sender. From a known client, 0 is Reply and 1 is Next. For
        // a system message, 0 is Next. The test below handles both layouts.
        int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, "New Message Received", -1, -1, null, options, options[0]);
        if (ci != null) {
            msgText.append(ci.getName(true) + ": " + msg);
        } else {
            msgText.append("System Message: " + msg);
        }
        if (r == 0 && ci != null) {
            // Deferred so this dialog has closed before the reply dialog opens.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    msgDialog(ci);
                }
            });
        } else if ((r == 1 || (r == 0 && ci == null)) && mapper.msgButton.messagesWaiting()) {
            mapper.msgButton.pushAction();
        }
    }

    public final BaseIcon getChatter() {
        return chatterID;
    }

    public final void setChatterQuiet(BaseIcon bi) {
        chatterID = bi;
    }

    /**
     * The old chatter is kept so its node can be redrawn without the chatting state after the
     * swap.
     */
    public final void setChatter(BaseIcon bi) {
        BaseIcon ci = chatterID;
        chatterID = bi;
        if (ci != null) {
            updateNode(ci);
            ci.repaint();
        }
        if (chatterID != null) {
            showNode(chatterID);
            chatAsToggle.setSelected(true);
            chatAsToggle.setToolTipText("Chatting as " + chatterID.currentName());
            Mapper.chatPanel.setChatColour();
        } else {
            chatAsToggle.setSelected(false);
            chatAsToggle.setToolTipText("Not currently chatting as an icon");
            Mapper.chatPanel.setChatColour();
        }
    }

    public Color getChatColour() {
        Color cc;
        if (chatterID == null || chatterID.getChatColour() == null) {
            cc = Mapper.config.getChatColour();
        } else {
            cc = chatterID.getChatColour();
        }
        return cc;
    }

    public final void sendChatMsg(boolean special, Color c, String msg, boolean toAll) {
        sendChatMsg(null, false, special, c, msg, msg, toAll);
    }

    /**
     * Colour precedence: the current chatter's own colour, then c, then the configured default. A
     * current chatter also replaces bi and forces the chat-as flag on.
     */
    public final void sendChatMsg(BaseIcon bi, boolean chat_as, boolean special, Color c, String dmMsg, String cMsg, boolean toAll) {
        Color cc;
        if (chatterID == null || chatterID.getChatColour() == null) {
            if (c != null) {
                cc = c;
            } else {
                cc = Mapper.config.getChatColour();
            }
        } else {
            cc = chatterID.getChatColour();
        }
        SendMsg.chatMsg((chatterID != null ? chatterID : bi), (chatterID != null || chat_as), special, cc, dmMsg, cMsg, toAll);
    }

    /**
     * The current dice-dialog icon is read before the rebuild so its dialog can be made current
     * again afterwards. Nothing happens while the tree has no root.
     */
    private void resetQDDtabs() {
        if (ctm.getRoot() != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    BaseIcon dbi = Mapper.getCurrentDiceDialogIcon();
                    for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                        if (bi.isMutable()) {
                            bi.rebuildDiceList();
                            bi.resetQDD();
                        }
                    }
                    if (dbi != null) {
                        DiceDialog.setCurrentDialog(dbi.getDiceDialog());
                    }
                }
            });

        }
    }

    /**
     * This client's own entry is never added, and neither is an ID already in the tree. New
     * clients go in at the position getLastForType gives for their type.
     */
    public final void addClient(ClientIcon ci) {
        if (ci.client.getID().equals(id_string)) {
            return;
        }
        ci.setTipText();
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer() && ((ClientIcon) bi).client.getID().equals(ci.client.getID())) {
                return;
            }
        }
        ctm.insertNodeInto(ci, (MutableTreeNode) ctm.getRoot(), getLastForType(ci.getType()));
        cTree.scrollPathToVisible(new TreePath(ci.getPath()));
        fireEvent(new ClientEvent(this, ci.client.getID(), 1), listenerList);
    }

    /**
     * The configured avatar is cleared when the list is null or empty, or doesn't contain it.
     */
    public void setAvatarNames(String[] names) {
        avatarNames = names;
        if (avatarNames == null || avatarNames.length == 0) {
            Mapper.config.setAvatar(null);
            return;
        }
        boolean found = false;
        String avatar = Mapper.config.getAvatar();
        for (String s : avatarNames) {
            if (s.equals(avatar)) {
                found = true;
                break;
            }
        }
        if (!found) {
            Mapper.config.setAvatar(null);
        }
    }

    public String[] getAvatarNames() {
        return avatarNames;
    }

    /**
     * An empty ID releases control. This client's own ID hands control to clientClient. Another
     * known client takes control, and this side's sheet, rename and quick-dice editors for the
     * icon are removed. An unknown ID leaves the icon unchanged.
     */
    public final void controlIcon(BaseIcon cbi, String id) {
        if (id.length() == 0) {
            cbi.releaseController(null);
            return;
        }
        if (id.equals(id_string)) {
            cbi.setIconController(clientClient);
            return;
        }
        BaseIcon bi = findClientByID(id);
        if (bi != null) {
            cbi.setIconController(((ClientIcon) bi).client);
            if (cbi.displayCharSheet()) {
                cbi.removeSheetPanel();
            }
            cbi.removeIconRename();
            cbi.removeQDD();
        }
    }

    /**
     * Uses its own socket rather than the main master connection. The MsgConnect header is flushed
     * before the file name and data. readBoolean blocks until the master answers, so the
     * completion message only appears after that reply. Any exception is reported as a send error.
     */
    public final void sendFileToMaster(String file) {
        try {
            Socket socket = new Socket(SendMsg.getMasterConnection().getHost(), SendMsg.getMasterConnection().getPort());
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
            oos.writeObject(new MsgConnect(2));
            oos.flush();
            oos.writeObject(new File(file).getName());
            FileUtil.sendFile(file, true, oos);
            ois.readBoolean();
            socket.close();
            Mapper.chatPanel.append(null, Mapper.config.getChatColour(), Mapper.config.getSessionName() + ": File send complete: " + file);
        } catch (Exception e) {
            Mapper.getInstance().showConnectionMessage("File send error:\n" + file, false);
        }
    }

    /**
     * Rebuilds the description table from the names alone, each with an empty description. Every
     * node's quick-dice panel is then replaced to pick up the new names.
     */
    public final void setDescNames(String[] o) {
        if (Descriptions.hasDescFile()) {
            Descriptions.clearDescTable();
        } else {
            Descriptions.createDescTable();
        }
        for (int i = 0; i < o.length; i++) {
            Descriptions.addDescription(o[i], "");
        }
        Descriptions.setHasDescFile();
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            bi.replaceQDD();
        }
    }

    /**
     * Runs on the dispatch thread because it changes the tree model. Only the first matching
     * client is removed.
     */
    public final void removeClient(String s) {
        Runnable r = new Runnable() {
            public void run() {
                for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                    if (bi.isPlayer() && ((ClientIcon) bi).client.getID().equals(s)) {
                        ctm.removeNodeFromParent(bi);
                        fireEvent(new ClientEvent(this, ((ClientIcon) bi).client.getID(), 2), listenerList);
                        return;
                    }
                }
            }
        };
        Util.runOnDispatchThread(r);
    }

    /**
     * A non-zero pingSent means a ping is still unanswered, and then no new ping is sent; only the
     * silence checks run. Past 240 seconds the connection is closed. Past the reconnect threshold
     * it reconnects when auto-reconnect is on. Past half the threshold it only warns. For example,
     * a threshold of 60 warns after 30 seconds.
     */
    public final void sendMasterPing() {
        if (!SendMsg.isMasterConnectionValid()) {
            return;
        }
        if (pingSent != 0) {
            long s = SendMsg.getMasterConnection().secondsSinceLastMsg();
            if (s > 240) {
                // We've had no messages from the master in more than four minutes -- close the
                // connection
                String str = "WARNING: No messages in more than four minutes -- closing connection.";
                mapper.setStatusText(str);
                closeConnection();
            } else if (Mapper.config.autoReconnect() && s > Mapper.config.getReconnectThreshold()) {
                SendMsg.getMasterConnection().reconnect(null);
            } else if (s > Mapper.config.getReconnectThreshold() / 2) {
                String str = "WARNING: " + s + " seconds since the last message from the Master.";
                mapper.setStatusText(str);
            }
            return;
        }
        pingSent = System.currentTimeMillis();
        SendMsg.ping();
    }

    /**
     * Records the round trip on the first player whose ID starts with "master" and clears pingSent
     * so the next sendMasterPing sends a fresh ping. If no such node is found, pingSent stays set.
     */
    public final void updateMasterPing(long pe) {
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer() && ((ClientIcon) bi).client.getID().startsWith("master")) {
                ((ClientIcon) bi).client.setPingTimes(pingSent, pe);
                pingSent = 0;
                updateNode(bi);
                break;
            }
        }
    }

    /**
     * Finds each reported client by walking the tree. The first player node seen becomes fc, and
     * the first non-player node after it becomes lc. Later entries search only from fc up to lc,
     * so this relies on player nodes sitting together in one run. An ID that isn't found in that
     * run is skipped.
     */
    public final void processPingStats(Object[] o) {
        BaseIcon fc = null, lc = null;
        for (int i = 0; i < o.length; i++) {
            Object[] oo = (Object[]) o[i];
            String s = (String) oo[0];
            long pt = (Long) oo[1];
            BaseIcon bi;
            if (fc == null) {
                bi = (BaseIcon) ctm.getRoot();
            } else {
                bi = fc;
            }
            // The search restarts at fc for every entry, so the stats can arrive in any order.
            for (; bi != null && bi != lc; bi = (BaseIcon) bi.getNextNode()) {
                if (bi.isPlayer()) {
                    if (fc == null) {
                        fc = bi;
                    }
                    ClientWorker cw = ((ClientIcon) bi).client;
                    if (cw.getID().equals(s)) {
                        cw.setPingTime(pt);
                        updateNode(bi);
                        break;
                    }
                } else if (fc != null && lc == null) {
                    lc = bi;
                    break;
                }
            }
        }
    }

    /**
     * With annc set, this changes the away flag and fires an event (3 when away, 4 when back).
     * Otherwise it only changes the chatting flag and fires nothing.
     */
    public final void clientAway(String s, boolean b, boolean annc) {
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer()) {
                ClientIcon ci = (ClientIcon) bi;
                if (ci.client.getID().equals(s)) {
                    if (annc) {
                        ci.client.setAway(b);
                        fireEvent(new ClientEvent(this, s, b ? 3 : 4), listenerList);
                    } else {
                        ci.client.setChatting(b);
                    }
                    updateNode(bi);
                    return;
                }
            }
        }
    }

    public final void renameClient(String id, String new_name) {
        for (BaseIcon bi = (BaseIcon) ctm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            if (bi.isPlayer()) {
                ClientIcon ci = (ClientIcon) bi;
                if (ci.client.getID().equals(id)) {
                    ci.setName(new_name);
                    ci.client.setName(new_name);
                    updateNode(ci);
                    return;
                }
            }
        }
    }

    /**
     * -1 ends combat. The panel is detached and the static field cleared before endCombat runs on
     * the saved reference. The end event fires even when no panel exists. Any other value only
     * updates an existing panel.
     */
    public final void setRound(int rd) {
        if (rd == -1) {
            if (Mapper.roundPanel != null) {
                RoundPanel rp = Mapper.roundPanel;
                mapper.removeRoundPanel();
                Mapper.roundPanel = null;
                rp.endCombat();
            }
            fireEvent(new CombatEvent(this, 2, -1, -100000));
            mapper.firePropertyChange("CombatEnded");
        } else if (Mapper.roundPanel != null) {
            Mapper.roundPanel.setRound(rd);
            fireEvent(new CombatEvent(Mapper.roundPanel, 4, rd, Mapper.roundPanel.getInit()));
        }
    }

    public final void setEvent(String s) {
        if (Mapper.roundPanel != null) {
            Mapper.roundPanel.setEvent(s);
        }
    }

    /**
     * A script can veto the sound event and give a replacement path in the veto message. If that
     * replacement isn't on disk here, it is requested from the master. A missing original file is
     * also requested from the master.
     */
    public final void playSound(String s) {
        if (s != null && s.length() > 0) {
            File f = new File(s);
            if (f.exists()) {
                try {
                    KWScript.fireVetoableChange("SoundEvent", null, s);
                } catch (PropertyVetoException ex) {
                    f = new File(ex.getMessage());
                    if (!f.exists()) {
                        SendMsg.sound(false, false, ex.getMessage());
                    }
                }
                Mapper.audioPanel.playSound(f);
            } else {
                SendMsg.sound(false, false, s);
            }
        }
    }

    /**
     * A veto's message replaces both the local file and the name sent on. Local playback only
     * happens when not sending to the master, and toClients only has an effect together with
     * toMaster.
     */
    public final void playSound(boolean toMaster, boolean toClients, String s) {
        File f;
        if (s != null && s.length() > 0) {
            f = new File(s);
            try {
                KWScript.fireVetoableChange("SoundEvent", null, s);
            } catch (PropertyVetoException ex) {
                s = ex.getMessage();
                f = new File(s);
            }
            if (f.exists() && !toMaster) {
                Mapper.audioPanel.playSound(f);
            }
            if (toMaster) {
                SendMsg.sound(toClients, toMaster, s);
            }
        }
    }

    /**
     * Turning participation off also clears every pending client move on the map.
     */
    public final void enableClientMove(boolean b) {
        clientMove = b;
        if (!clientMove) {
            clientMoveLabel.setIcon(ImageCache.getIcon("ClientParticipationN", "player_participation_n.png"));
            clientMoveLabel.setToolTipText("Player participation is disabled");
        } else {
            clientMoveLabel.setIcon(ImageCache.getIcon("ClientParticipationS", "player_participation_p.png"));
            clientMoveLabel.setToolTipText("Player participation is enabled");
        }
        if (!clientMove && map != null) {
            map.clearAllClientMove();
        }
    }

    /**
     * HP changes need both participation and the HP flag.
     */
    public final boolean hpOK() {
        return clientMove && clientHP;
    }

    public final boolean pendingHpOK() {
        return clientPendingHP;
    }

    /**
     * Only acts on a real change, and only repaints when threat display is on.
     */
    public final void showNpcThreat(boolean b) {
        if (Mapper.config.showNpcThreat() != b) {
            Mapper.config.setShowNpcThreat(b);
            if (Mapper.config.showThreat() && map != null) {
                map.repaint(map.getMap().getViewRect());
            }
        }
    }
}
