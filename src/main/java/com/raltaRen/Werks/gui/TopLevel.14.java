package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.SelectFromListDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CampaignIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.msgs.MsgMsg;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Main window state for one campaign. Tree nodes and icons share the BaseIcon type, and the
 * numeric type codes used below are the same set in every switch; keep them in step when adding
 * one.
 */
public class TopLevel extends MyFrame implements KeyListener {
    private HashMap<Long, BaseIcon> iconTable = new HashMap<>();
    CampaignIcon campaign;
    final CampaignTreeModel tm = new CampaignTreeModel(null, true);
    private CampaignTreeModel ctm;
    BaseIcon[] editNode;

    public MapDisplay map;
    public DnDJTree cTree;
    public JTextArea noteText = new JTextArea();
    JToggleButton chatAsToggle;

    public ClientWorker masterClient;
    private BaseIcon chatterID;
    private boolean ignoreChatter;
    public DrawnItem copyDrawnItem;

    boolean modified;

    private SelectFromListDialog showSoundsDialog;

    private HashMap<JMenuBar, Undo> undoMenuTable = new HashMap<>();

    /**
     * Enables Cut/Copy on every registered Undo menu set and Paste on Mapper.undo. Cut/Copy ends
     * up following the type of the last selected node, except that any immutable node forces both
     * off and stops the scan. With no selection, both are off.
     */
    public void enableEditMenuItems() {
        TreePath[] selPaths = cTree.getSelectionPaths();
        boolean en = false;
        if (selPaths != null) {
            for (int i = 0; i < selPaths.length; i++) {
                BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
                if (bi != null) {
                    if (!bi.isMutable()) {
                        en = false;
                        break;
                    }
                    switch (bi.getType()) {
                        case 110:
                        case 140:
                        case 160:
                        case 170:
                        case 172:
                        case 177:
                        case 180:
                        case 190:
                        case 230:
                            en = true;
                            break;
                        default:
                            en = false;
                            break;
                    }
                }
            }
            // Every menu bar in undoMenuTable gets the same Cut/Copy state, so each window's Edit
            // menu matches.
            Iterator it = undoMenuTable.values().iterator();
            while (it.hasNext()) {
                Undo u = (Undo)it.next();
                u.enableCut(en);
                u.enableCopy(en);
            }
        } else {
            Iterator it = undoMenuTable.values().iterator();
            while (it.hasNext()) {
                Undo u = (Undo)it.next();
                u.enableCut(false);
                u.enableCopy(false);
            }
        }
        // Find out if Paste should be enabled
        if (editNode != null && editNode.length > 0) {
            BaseIcon ebi = editNode[0];
            en = false;
            BaseIcon bi;
            if (selPaths != null && selPaths.length == 1) {
                bi = (BaseIcon)selPaths[0].getLastPathComponent();
            } else {
                bi = null;
            }
            switch (ebi.getType()) {
                case 110:
                    en = bi != null && (bi.isAdventure() || (bi.getType() == 110 && !bi.isMutable()));
                    break;
                case 140:
                    en = (map != null || bi != null);
                    break;
                case 160:
                    en = (bi != null && (bi.isMap() || (bi.getType() == 160 && !bi.isMutable()))) || map != null;
                    break;
                case 170:
                    en = (bi != null && (bi.isMap() || bi.isAdventure() || (bi.getType() == 170 && !bi.isMutable()))) || map != null;
                    break;
                case 172:
                    en = (bi != null && (bi.isMap() || bi.isAdventure() || (bi.getType() == 172 && !bi.isMutable()))) || map != null;
                    break;
                case 177:
                    en = (bi != null && (bi.isMap() || bi.isAdventure() || (bi.getType() == 177 && !bi.isMutable()))) || map != null;
                    break;
                case 180:
                    en = (bi != null && (bi.isAdventure() || bi.isMap() || (bi.getType() == 180 && !bi.isMutable())))
                         || map != null;
                    break;
                case 190:
                    en = (bi != null && (bi.isMap() || (bi.getType() == 190 && !bi.isMutable()))) || map != null;
                    break;
                case 230:
                    en = (bi != null && bi.isMap()) || map != null;
                    break;
            }
            // Paste goes through the shared Mapper.undo, not the per-menu-bar table used for
            // Cut/Copy.
            Mapper.undo.enablePaste(en);
        } else {
            Mapper.undo.enablePaste(false);
        }
    }
    /**
     * Adds the edit part of a tree node's popup menu. The type label tstr is appended to each item
     * text. Unlisted types keep an empty label and have Cut/Copy disabled.
     */
    public void createPopupEditMenu(final KTree tree, final BaseIcon bi, JPopupMenu menu) {
        boolean en = false;
        String tstr = "";
        switch (bi.getType()) {
            case 110:
                tstr = Mapper.res.getString("mapPMenu");
                en = true;
                break;
            case 125:
                tstr = Mapper.res.getString("folderPMenu");
                en = true;
                break;
            case 140:
                tstr = Mapper.res.getString("itemPMenu");
                en = true;
                break;
            case 160:
                tstr = Mapper.res.getString("npcPMenu");
                en = true;
                break;
            case 170:
                tstr = Mapper.res.getString("docPMenu");
                en = true;
                break;
            case 172:
                tstr = Mapper.res.getString("urlPMenu");
                en = true;
                break;
            case 177:
                tstr = Mapper.res.getString("movPMenu");
                en = true;
                break;
            case 180:
                tstr = Mapper.res.getString("imgPMenu");
                en = true;
                break;
            case 190:
                tstr = Mapper.res.getString("sndPMenu");
                en = true;
                break;
            case 230:
                tstr = Mapper.res.getString("encPMenu");
                en = true;
                break;
            default:
                en = false;
                break;
        }
        menu.add(new MyMenuSeparator());

        JMenuItem item;
        menu.add(item = new JMenuItem(Mapper.res.getString("cutPMenu") + tstr));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cutAction(tree, null);
            }
        });
        item.setEnabled(en && bi.isMutable());
        menu.add(item = new JMenuItem(Mapper.res.getString("copyPMenu") + tstr));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                copyAction(tree, null);
            }
        });
        // Map and folder nodes can be cut but never copied, even when their type is otherwise
        // editable.
        if (bi.isMap() || bi.isFolder())
            item.setEnabled(false);
        else
            item.setEnabled(en && bi.isMutable());

        // Duplicate is offered only for a mutable NPC that already sits on a map.
        if (bi.isNPC() && bi.isMutable() && bi.getParentMap() != null) {
            menu.add(item = new JMenuItem(Mapper.res.getString("dupPMenu") + tstr));
            item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.ALT_DOWN_MASK, true));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dupAction(null);
                }
            });
        }

        String str = Mapper.res.getString("pastePMenu1");
        menu.add(item = new JMenuItem(str));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pasteAction(tree, true, null);
            }
        });
        // Paste is enabled from the first clipboard node's type against the node the menu was
        // opened on. An empty clipboard leaves it disabled.
        if (editNode != null) {
            BaseIcon ebi = editNode[0];
            boolean allow_multi = false;
            switch (ebi.getType()) {
                case 110:
                    str += " " + Mapper.res.getString("mapPMenu");
                    item.setEnabled(bi.isAdventure() || bi.isFolder() || (bi.getType() == 110 && !bi.isMutable()));
                    break;
                case 125:
                    str += " " + Mapper.res.getString("folderPMenu");
                    if (bi.isAdventure() || bi.isMap() || bi.isFolder())
                        item.setEnabled(true);
                    else
                        item.setEnabled(false);
                    break;
                case 140:
                    str += " " + Mapper.res.getString("itemPMenu");
                    if (bi.isMap() || bi.isFolder() || bi.isNPC() || bi.isPC() || bi.isItem())
                        item.setEnabled(true);
                    else
                        item.setEnabled(false);
                    // Multi-paste is allowed only when the target is not a folder.
                    allow_multi = !bi.isFolder();
                    break;
                case 160:
                    str += " " + Mapper.res.getString("npcPMenu");
                    item.setEnabled(bi.isMap() || bi.isFolder() || (bi.getType() == 160 && !bi.isMutable()));
                    allow_multi = !bi.isFolder();
                    break;
                case 170:
                    str += " " + Mapper.res.getString("docPMenu");
                    item.setEnabled(bi.isMap() || bi.isAdventure() || bi.isFolder() || (bi.getType() == 170 && !bi.isMutable()));
                    break;
                case 172:
                    str += " " + Mapper.res.getString("urlPMenu");
                    item.setEnabled(bi.isMap() || bi.isAdventure() || bi.isFolder() || (bi.getType() == 172 && !bi.isMutable()));
                    break;
                case 177:
                    str += " " + Mapper.res.getString("movPMenu");
                    item.setEnabled(bi.isMap() || bi.isAdventure() || bi.isFolder() || (bi.getType() == 177 && !bi.isMutable()));
                    break;
                case 180:
                    str += " " + Mapper.res.getString("imgPMenu");
                    item.setEnabled(bi.isAdventure() || bi.isMap() || bi.isFolder() || (bi.getType() == 180 && !bi.isMutable()));
                    break;
                case 190:
                    str += " " + Mapper.res.getString("sndPMenu");
                    item.setEnabled(bi.isMap() || bi.isFolder() || (bi.getType() == 190 && !bi.isMutable()));
                    break;
                case 230:
                    str += " " + Mapper.res.getString("encPMenu");
                    item.setEnabled(bi.isMap());
                    break;
            }
            item.setText(str);
            // Multi-paste is added only when normal paste is possible, and it reuses the same
            // label.
            if (item.isEnabled() && allow_multi) {
                menu.add(item = new JMenuItem(Mapper.res.getString("multiPMenu") + str));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        multiPasteAction();
                    }
                });
            }
        } else
            item.setEnabled(false);
        // Keeps the Edit menu's Paste in step with what this popup just decided.
        Mapper.undo.enablePaste(item.isEnabled());
        // Paste Drawn Item needs a copied item and a map node whose parent map is the map on
        // display.
        if (copyDrawnItem != null && bi.isMap() && bi.getParentMap() == map && map != null) {
            menu.add(item = new JMenuItem(Mapper.res.getString("pdiPMenu")));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A fresh copy is made each time, so copyDrawnItem stays usable for further
                    // pastes. The lock flag is copied separately.
                    DrawnItem di = new DrawnItem(copyDrawnItem);
                    di.setLocked(copyDrawnItem.isLocked());
                    map.getMap().addDrawnItem(di);
                    // The copy goes to the last mouse position on the map, behind other
                    // components, and is then sent to others.
                    di.moveTo(map.iconMouseX, map.iconMouseY);
                    map.sendToBack(di.getComp());
                    SendMsg.drawnItem(map, null, di);
                }
            });
        }
    }
    /**
     * The map's count is used only when there is no tree. With a tree but no selection, the result
     * is 0.
     */
    public int countSelectedIcons() {
        if (cTree != null) {
            TreePath[] selPaths = cTree.getSelectionPaths();
            if (selPaths != null)
                return selPaths.length;
        } else if (map != null) {
            return map.countSelectedIcons();
        }
        return 0;
    }
    /**
     * Only player characters that are placed on a map.
     */
    public Object[] getCharacterIcons() {
        ArrayList<BaseIcon> al = new ArrayList<>();
        for (BaseIcon bi : iconTable.values())
            if (bi.isPC() && bi.getParentMap() != null)
                al.add(bi);
        return al.toArray();
    }
    /**
     * Tree icons come first, then map icons not already listed. contains() is linear, so cost
     * grows with both counts.
     */
    public ArrayList<BaseIcon> getIcons() {
        ArrayList<BaseIcon> list = new ArrayList<>();
        for (BaseIcon bi : iconTable.values()) {
            if (bi.isPlayableIcon())
                list.add(bi);
        }
        if (map != null) {
            for (BaseIcon tbi : map.getIcons()) {
                if (tbi.isPlayableIcon() && !list.contains(tbi))
                    list.add(tbi);
            }
        }
        return list;
    }
    /**
     * Map icons come from getIconsNotInTree, so unlike getIcons no duplicate check is made here.
     */
    public ArrayList<BaseIcon> getAffectedIcons() {
        ArrayList<BaseIcon> list = new ArrayList<>();
        for (BaseIcon bi : iconTable.values()) {
            if (bi.isPlayableIcon() && bi.isAlive() && bi.isAffected())
                list.add(bi);
        }
        if (map != null) {
            for (BaseIcon tbi : map.getIconsNotInTree()) {
                if (tbi.isPlayableIcon() && tbi.isAlive() && tbi.isAffected())
                    list.add(tbi);
            }
        }
        return list;
    }
    /**
     * Tree nodes must be mutable, marked selected and of an icon, folder, party, map or adventure
     * kind. The map's selection is then appended without duplicates.
     */
    public ArrayList<BaseIcon> getSelectedIcons() {
        ArrayList<BaseIcon> bList = new ArrayList<>();
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths != null) {
            for (int i=0; i<selPaths.length; i++) {
                BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent();
                if (bi.isMutable() && bi.isSelected() && (bi.isIcon() || bi.isFolder() || bi.isParty() || bi.isMap() || bi.isAdventure()))
                    bList.add(bi);
            }
        }
        if (map != null) {
            for (BaseIcon abi : map.getSelectedIconArray()) {
                if (!bList.contains(abi))
                    bList.add(abi);
            }
        }
        return bList;
    }
    public void showNode(BaseIcon bi) {
        if (bi == null)
            return;
        TreePath tp = new TreePath(bi.getPath());
        cTree.scrollPathToVisible(tp);
        updateNode(bi);
        bi.repaint();
    }
    public boolean isModified() {
        return modified;
    }
    /**
     * Returns early when nothing changes, so repeated calls don't queue tree updates.
     * windowModified is the root pane client property for the window's unsaved-changes marker.
     */
    private void setModified(boolean b) {
        if (b == modified)
            return;
        modified = b;
        updateNode(campaign);

        getRootPane().putClientProperty("windowModified", b);
    }

    /* Any function that wants to update the tree nodes in
     * the event queue thread should do so with this function.
     */
    public void updateNode(final BaseIcon bi) {
        // Nodes without a parent are not updated
        if (bi != null && bi.getParent() != null) {
            Runnable r = new Runnable() {
                public void run() {
                    tm.nodeChanged(bi);
                }
            };
            Util.runOnDispatchThread(r);
        }
    }
    /**
     * Unlike updateNode, this does not skip nodes without a parent.
     */
    public void updateClientNode(final BaseIcon bi) {
        if (bi != null) {
            Runnable r = new Runnable() {
                public void run() {
                    ctm.nodeChanged(bi);
                }
            };
            Util.runOnDispatchThread(r);
        }
    }
    /**
     * With shifted true nothing is cleared. With only_other_maps, only map nodes and nodes on a
     * different parent map than obi are cleared; when obi is null, that means only map nodes.
     */
    public void clearOtherSelections(BaseIcon obi, boolean shifted, boolean only_other_maps) {
        TreePath[] selPaths = cTree.getSelectionPaths();
        if (selPaths == null)
            return;
        for (int i=0; i<selPaths.length; i++) {
            BaseIcon bi = (BaseIcon)selPaths[i].getLastPathComponent();
            if (bi != obi && !shifted &&
                (!only_other_maps || (bi.isMap() || (obi != null && bi.getParentMap() != obi.getParentMap())))) {
                cTree.removeSelectionPath(selPaths[i]);
                bi.setSelected(false);
            }
        }
    }
    // Reloads the tree model from the given node
    public void reloadTree(TreeNode bi) {
        tm.reload(bi);
    }
    public void selectNodeForIcon(BaseIcon bi) {
        if (bi == null) {
            cTree.clearSelection();
            return;
        }
        // Icons whose root is not this tree model's root are ignored. The tree selection is made
        // to match the icon's own selected flag.
        if (bi.getRoot() != null && bi.getRoot() == tm.getRoot()) {
            TreePath tp = new TreePath(bi.getPath());
            if (bi.isSelected()) {
                cTree.scrollPathToVisible(tp);
                cTree.addSelectionPath(tp);
            } else
                cTree.removeSelectionPath(tp);
        }
    }

    private boolean validAvatarName(File f) {
        String s = f.getName();
        return !s.startsWith(".") && (s.endsWith(".gif") || s.endsWith(".jpg") || s.endsWith(".png"));
    }
    private boolean validSoundName(File f) {
        String s = f.getName();
        return !s.startsWith(".") && (s.endsWith(".wav") || s.endsWith(".au") || s.endsWith(".mp3") || s.endsWith(".ogg"));
    }

    /**
     * Recursively collects sound files as paths built from s, for example s "snd" and a file a.wav
     * in sub dir x gives "snd/x/a.wav". Names starting with a dot are skipped.
     */
    public ArrayList<String> getFileNames(String s, File f) {
        ArrayList<String> al = new ArrayList<String>();
        File[] ff = f.listFiles();
        for (int i=0; i<ff.length; i++)
            if (ff[i].isFile() && validSoundName(ff[i]))
                al.add(s+"/"+ff[i].getName());
            else if (ff[i].isDirectory())
                al.addAll(getFileNames(s+"/"+ff[i].getName(), ff[i]));

        return al;
    }

    public ArrayList<String> getAvatarNames() {
        String s = Mapper.config.getAvatarDir();
        return getAvatarNames(s, new File(s));
    }
    /**
     * Same walk as getFileNames but for image files. A missing or non-directory path gives an
     * empty list.
     */
    public ArrayList<String> getAvatarNames(String s, File f) {
        ArrayList<String> al = new ArrayList<String>();
        if (!f.exists() || !f.isDirectory())
            return al;
        File[] ff = f.listFiles();
        for (int i=0; i<ff.length; i++)
            if (ff[i].isFile() && validAvatarName(ff[i]))
                al.add(s+"/"+ff[i].getName());
            else if (ff[i].isDirectory())
                al.addAll(getAvatarNames(s+"/"+ff[i].getName(), ff[i]));

        return al;
    }
    /**
     * The dialog is cached and only shown again while it exists. Any property change other than
     * AddItem drops the cache, so the next call rescans the directory.
     */
    private void showSoundFileNames() {
        if (showSoundsDialog != null) {
            showSoundsDialog.setVisible(true);
            return;
        }
        String s = Mapper.config.getSoundDir();
        File f = new File(s);
        if (!f.exists() || !f.isDirectory())
            JOptionPane.showMessageDialog(this, Mapper.res.getString("sndNFound"));
        else {
            Object[] o = getFileNames(s, f).toArray();
            if (o.length == 0) {
                JOptionPane.showMessageDialog(this, Mapper.res.getString("sndEmpty"));
                return;
            }

            LinkedList<String> list = new LinkedList<String>();

            // Sort the names
            Arrays.sort(o);
            for (int i=0; i<o.length; i++) {
                list.add(FileUtil.stripContent((String)o[i]));
            }
            showSoundsDialog = new SelectFromListDialog(this, false, Mapper.res.getString("sfTitle"), list);
            showSoundsDialog.setButtonLabel("Play");
            showSoundsDialog.setDragEnabled(true);
            showSoundsDialog.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("AddItem".equals(evt.getPropertyName())) {
                        String fn = (String)evt.getNewValue();
                        if (fn != null) {
                            playSound(false, fn);
                        }
                    } else {
                        showSoundsDialog = null;
                    }
                }
            });
            showSoundsDialog.setVisible(true);
        }
    }
    /**
     * When client chat is off, the sender gets a NAK. A destination ID that matches no client is
     * dropped without reply.
     */
    public void forwardMessage(ClientWorker c, String dest, String msg) {
        if (!Mapper.config.clientChat()) {
            SendMsg.nakMsg(c);
            return;
        }
        for (BaseIcon bi : getClients()) {
            ClientWorker w = ((ClientIcon)bi).client;
            if (dest.equals(w.getID())) {
                w.addToQueue(new MsgMsg(c.getID(), msg));
                return;
            }
        }
    }
    /**
     * The note gets a header with the client name and the date line, is sent out, and is also
     * appended to the local notes.
     */
    public void forwardNote(ClientWorker c, String msg) {
        String s = "\n==== "+c.getName()+" ====\n";
        s += getDate();
        s += msg;
        SendMsg.notes(s, true);

        noteText.append(s);
    }
    /**
     * "/em" needs no trailing space, so any word starting with it counts. The other forms need the
     * space.
     */
    public boolean hasEmote(String s) {
        return s.startsWith("/em") || s.startsWith("/he ") || s.startsWith("/she ") || s.startsWith("/me ");
    }
    /**
     * With a calendar date set, for example cal "X", the result is "==== X (<realDate text><now>)
     * ====\n". Without one, it is "==== <now> ====\n".
     */
    public String getDate() {
        String real_date, cal_date;
        real_date = (new Date()).toString();
        cal_date = "";
        if (Mapper.config.calendarEnabled()) {
            cal_date = System.getProperty("raltaRen.calendar");
        }
        if (cal_date == null || cal_date.length() <= 0) {
            cal_date = "";
        } else {
            real_date = " ("+Mapper.res.getString("realDate")+real_date+")";
        }
        return "==== "+cal_date+real_date+" ====\n";

    }
    /**
     * obj needs at least three slots: full result, result, has-dice. A fourth slot gets the
     * integer result only when the length is exactly 4.
     */
    public void parseExpr(boolean play_sound, String expr, Object[] obj) {
        DiceParser dp = new DiceParser();
        if (!play_sound)
            dp.setPlaySound(false);
        dp.setIgnoreSuppress(true);
        dp.parse(expr, "Plug-in");
        obj[0] = dp.getFullResult();
        obj[1] = dp.getResult();
        obj[2] = dp.hasDice();
        if (obj.length == 4)
            obj[3] = new Integer(dp.getIntResult());
    }
    public void parseExpr(String expr, Object[] obj) {
        parseExpr(true, expr, obj);
    }

    /**
     * Falls back to the configured colour while the chatter is ignored, when there is none, or
     * when it has no colour of its own.
     */
    public Color getChatColour() {
        if (!ignoreChatter && chatterID != null && chatterID.getChatColour() != null)
            return chatterID.getChatColour();
        return Mapper.config.getChatColour();
    }

    public void ignoreChatter(boolean b) {
        ignoreChatter = b;
    }

    public BaseIcon getChatter() {
        return chatterID;
    }
    /**
     * Changes the chatter without refreshing nodes, the toggle or the chat colour.
     */
    public void setChatterQuiet(BaseIcon bi) {
        chatterID = bi;
    }
    public void setChatter(BaseIcon bi) {
        // The previous chatter is refreshed so its node redraws after the switch.
        BaseIcon ci = chatterID;
        chatterID = bi;
        if (ci != null) {
            updateNode(ci);
            ci.repaint();
        }
        if (chatterID != null) {
            showNode(chatterID);
            chatAsToggle.setSelected(true);
            chatAsToggle.setToolTipText(Mapper.res.getString("chatAs1") + chatterID.currentName());
            Mapper.chatPanel.setChatColour();
        } else {
            chatAsToggle.setSelected(false);
            chatAsToggle.setToolTipText(Mapper.res.getString("chatAs2"));
            Mapper.chatPanel.setChatColour();
        }
    }
    /**
     * For input like "/Bob hi", the word after the slash is lowercased ("bob") and looked up as a
     * client name first. The master, gm and dm prefixes are tried only after that. Input without a
     * leading slash or without a space gives null.
     */
    public ClientWorker findWhisperer(String s) {
        if (!s.startsWith("/") || s.indexOf(' ') == -1)
            return null;
        String ss = s.substring(1, s.indexOf(' ')).toLowerCase();
        BaseIcon bi = findClientByName(ss);
        if (bi != null)
            return ((ClientIcon)bi).client;
        if (ss.startsWith("master") || ss.startsWith("gm") || ss.startsWith("dm"))
            return masterClient;

        return null;
    }
}
