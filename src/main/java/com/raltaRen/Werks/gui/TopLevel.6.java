package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.msgs.MsgNote;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.script.pub.ClientEvent;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.tree.TreePath;

public class TopLevel extends MyFrame implements KeyListener {
    private Mapper mapper = Mapper.getInstance();
    private HashMap<Long, BaseIcon> iconTable = new HashMap<Long, BaseIcon>();

    private long import_cur_map_id = -1;
    private ArrayList<LoadedMap> loadedMapList;
    private Timer restartTimer;

    private ProgressMonitor loadPM;

    final CampaignTreeModel tm = new CampaignTreeModel(null, true);

    private CampaignTreeModel ctm;

    public MapDisplay map;
    public final JTabbedPane mapPane = new MyTabPane();
    KTree clientTree;

    public JTextArea noteText = new JTextArea();

    JToggleButton browseToggle;
    BaseIcon adventureRoot;
    BaseIcon mapRoot;
    private BaseIcon clientRoot;

    private final List<BaseIcon> playerList =
            Collections.synchronizedList(new ArrayList<BaseIcon>());
    public String greetingImage;
    public String greetingSound;
    public String greetingMsg;

    private EventListenerList listenerList = new EventListenerList();

    /**
     * One saved map window: its id, whether it was the current map, and its frame bounds. md is
     * filled in by initialLoadMaps.
     */
    class LoadedMap {
        long id;
        boolean current;
        Rectangle bounds;
        MapDisplay md;
    }

    public void setClientName(ClientWorker c, String nn) {
        // The tree node and the rename broadcast use "name@host", for example "Ann@lanbox", while
        // the worker itself stores only the bare name.
        String new_name = nn + "@" + c.getHostName();
        c.setName(nn);
        BaseIcon bi;
        // If the client has no node yet, only the worker and the broadcast are updated.
        if ((bi = findClientNode(c)) != null) {
            bi.setName(new_name);
            updateClientNode(bi);
        }
        SendMsg.renameClient(c.getID(), new_name);
    }

    public void removeClient(ClientWorker c) {
        BaseIcon bi = findClientNode(c);
        if (bi != null) {
            if (Mapper.config.anncEvents()) {
                ChatMsg msg = new ChatMsg();
                msg.setIgnoreChatter(true);
                msg.setCw(c);
                msg.setSpecial(true);
                msg.setMasterMsg("/em " + Mapper.res.getString("bye1")
                        + " on " + new Date().toString());
                msg.setToMaster(true);
                msg.setToPlayers(true);
                msg.send();
            }
            playerList.remove(bi);
            if (bi.getParent() != null) {
                ctm.removeNodeFromParent(bi);
            }
            SendMsg.removeClient(c);
            fireEvent(new ClientEvent(this, c.getID(),
                    2), listenerList);
            // The restart timer runs again only once the last client has left. sendStartupInfo
            // stops it when a client connects.
            if (countClients() == 0 && restartTimer != null) {
                restartTimer.restart();
            }
            if (Mapper.config.useBonjour()) {
                ((BonjourUpdate) Mapper.bonjourUpdate).masterUpdate();
            }
            // Locks and control are released by matching the ClientWorker, not the node, so
            // disposing the node first does not affect the loop.
            bi.dispose(); // clean up any references
            for (BaseIcon tbi : iconTable.values()) {
                if (tbi.csLockedBy(c)) {
                    tbi.unlockCharacterSheet();
                }
                if (tbi.getController() == c) {
                    tbi.releaseController(c);
                }
            }
            if (Mapper.clientPointHolder == c) {
                // server-side pointer control, get rid of that pointer
                SendMsg.clientPointer(c, null);
                Mapper.clientPointHolder = null;
                // The repaint area is a 14x14 square centred on the old pointer. For a point
                // (100,50) it is (93,43,14,14). It must be computed before clientPoint is cleared.
                Rectangle r = new Rectangle();
                r.setRect(Mapper.clientPoint.x - 7, Mapper.clientPoint.y - 7,
                        14, 14);
                Mapper.clientPoint = null;
                Mapper.rawClientPoint = null;
                if (c.getMap() != null) {
                    c.getMap().getMap().repaint(r);
                }
            }
        }
    }

    /**
     * Falls back to the shared default bounds when no saved layout exists or the display is not in
     * it.
     */
    public Rectangle getMapFrameBounds(MapDisplay md) {
        if (loadedMapList != null) {
            for (LoadedMap ld : loadedMapList) {
                if (ld.md == md) {
                    return ld.bounds;
                }
            }
        }
        return Mapper.mapFrameBounds;
    }

    private void initialLoadMaps() {
        if (loadedMapList != null) {
            MapIcon cur_map = null;
            long default_cur = -1;
            for (LoadedMap ld : loadedMapList) {
                BaseIcon bi = findIconInTree(ld.id);
                if (bi == null) {
                    continue;
                }
                // Each saved id is expected to refer to a MapIcon, because the cast is unchecked.
                ld.md = ((MapIcon) bi).getParentMap();
                if (Mapper.config.bigMachine()) {
                    loadMap((MapIcon) bi);
                }
                // This ends as the last listed map that still exists in the tree. If none is found
                // it stays -1 and postLoad receives -1.
                default_cur = ld.id;
                if (ld.current) {
                    // don't break, keep going to get parent map instances for file loads
                    cur_map = (MapIcon) bi;
                }
            }
            if (cur_map != null) {
                long id = -1;
                // With bigMachine every listed map was already loaded in the loop, so postLoad
                // gets -1 instead of an id.
                if (Mapper.config.bigMachine()) {
                    // already loaded above, get map
                    map = cur_map.getParentMap();
                } else {
                    id = cur_map.getId();
                }
                postLoad(id);
                mapPane.setSelectedComponent(cur_map.getParentMap()
                        .getScrollComponent());
                setCurrentMap(cur_map.getParentMap());
            } else {
                // force load of a map - last one in our list
                postLoad(default_cur);
            }
        } else {
            if (import_cur_map_id != -1) {
                // our top map is the one we just imported
                postLoad(import_cur_map_id);
                // Reset so the imported map is made current only once.
                import_cur_map_id = -1;
            }
        }
    }

    public boolean validGreeting() {
        // Any one of message, image or sound is enough for a greeting to count.
        return (greetingMsg != null || greetingImage != null || greetingSound != null);
    }

    /**
     * c may be null. In that case no client node is created, the timer is untouched, and only the
     * messages called with c are sent.
     */
    public void sendStartupInfo(ClientWorker c) {
        final ClientIcon ci;
        if (c != null) {
            ci = new ClientIcon(c);
            if (restartTimer != null) {
                restartTimer.stop();
            }
        } else {
            ci = null;
        }
        SendMsg.avatars(c);
        SendMsg.calendar(c);
        SendMsg.clientList(c);
        SendMsg.charList(c);
        SendMsg.clientOptions(c);
        SendMsg.roundPanel(c);
        SendMsg.chatColours(c);
        if (c != null) {
            SendMsg.addClient(c);
        }
        if (c != null) {
            SendMsg.effects(c);
            SendMsg.spellEffects(c);
            SendMsg.greeting(c);
            SendMsg.descNames(c);
            SendMsg.customDice(c);
        }
        String str = noteText.getText();
        // The shared note is queued only for a real client and only when it is non-empty.
        if ((str != null) && (str.length() > 0) && c != null) {
            c.addToQueue(new MsgNote(str, false));
        }
        SendMsg.docImages(c);
        if (Mapper.gmPointer) {
            SendMsg.pointer(map);
        }
        if (Mapper.clientPointer) {
            SendMsg.clientPointer(c, Mapper.rawClientPoint);
        }
        SendMsg.chatHistory(c);
        if (ci != null) {
            setStatusText(Mapper.res.getString("client1") + c.getHostName());
            if (Mapper.config.anncEvents()) {
                ChatMsg msg = new ChatMsg();
                msg.setIgnoreChatter(true);
                msg.setCw(c);
                msg.setSpecial(true);
                msg.setMasterMsg("/em " + Mapper.res.getString("hello1")
                        + " on " + new Date().toString());
                msg.setToMaster(true);
                msg.setToPlayers(true);
                msg.send();
            }
            fireEvent(new ClientEvent(this, c.getID(),
                    1), listenerList);
            if (Mapper.config.useBonjour()) {
                ((BonjourUpdate) Mapper.bonjourUpdate).masterUpdate();
            }
            // The client is sent the map holding the most visible, unhidden, living PCs. For
            // example, with A=3 and B=2 it gets A. Ties go to whichever map the HashMap yields
            // first, because only a strictly larger count replaces the choice.
            if (c.needsMap()) {
                HashMap<MapDisplay, Integer> maps = new HashMap<MapDisplay, Integer>();
                for (BaseIcon bi : getIcons()) {
                    if (bi.isPC() && bi.getParentMap() != null
                            && !bi.isHidden() && bi.isVisible() && bi.isAlive()) {
                        Integer i = maps.get(bi.getParentMap());
                        if (i == null) {
                            maps.put(bi.getParentMap(), 1);
                        } else {
                            maps.put(bi.getParentMap(), i + 1);
                        }
                    }
                }
                MapDisplay md = null;
                int count = 0;
                for (Map.Entry<MapDisplay, Integer> s : maps.entrySet()) {
                    if (s.getValue() > count) {
                        md = s.getKey();
                        count = s.getValue();
                    }
                }
                if (md != null) {
                    SendMsg.reqMap(c, md);
                }
            }
        }

        // startupFinished follows every other startup message for this client.
        SendMsg.startupFinished(c);
        if (ci != null) {
            // add the client's node to the player list and client tree on the dispatch thread
            Runnable r = new Runnable() {
                public void run() {
                    playerList.add(ci);
                    ctm.insertNodeInto(ci, clientRoot,
                            clientRoot.getChildCount());
                    clientTree.scrollPathToVisible(new TreePath(ci.getPath()));
                }
            };
            Util.runOnDispatchThread(r);
        }
    }

    public int countClients() {
        return getClients().size();
    }

    public boolean isPlayerBrowsingEnabled() {
        return browseToggle.isSelected();
    }

    public boolean isNoteLocked() {
        for (BaseIcon bi : getClients()) {
            // Every entry from getClients is cast to ClientIcon. A node of another type would
            // throw ClassCastException.
            ClientIcon ci = (ClientIcon) bi;
            if (ci.client.hasNoteLock()) {
                return true;
            }
        }
        return false;
    }

    public int countUnlicensedClients() {
        int i = 0;
        for (BaseIcon bi : getClients()) {
            ClientIcon ci = (ClientIcon) bi;
            if (ci.client.isUnlicensed()) {
                i++;
            }
        }
        return i;
    }

    public void importAdventure() {
        File f;
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "kwa"
            }, Mapper.res.getString("kwa"));
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(Mapper.res.getString("importAdv1"));
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            int rc = chooser.showOpenDialog(Mapper.getFrame());
            // In demo mode the import is abandoned even after the user approves a file.
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo2()) {
                return;
            }
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res
                    .getString("importAdv1"), null, true, new String[] {
                        ".kwa"
                    }, false, true);
        }
        if (f == null || !f.exists() || f.isDirectory() || !f.canRead()) {
            return;
        }
        setStatusText(Mapper.res.getString("importAdv2") + f.getName() + "...");
        String tfn = f.getName();
        // The name is treated as having an extension only when the last dot is within its final
        // four characters. For "cave.kwa" (length 8, dot at 4) the root becomes
        // "/Imported/<importAdv3>/cave". Otherwise the root is empty and files go straight into
        // the content directory.
        if ((tfn.length() - tfn.lastIndexOf('.')) <= 4) {
            System.setProperty(
                    "importRoot",
                    "/Imported/" + Mapper.res.getString("importAdv3") + "/"
                            + tfn.substring(0, tfn.lastIndexOf('.')));
        } else {
            System.setProperty("importRoot", "");
        }
        // importRoot is a system property, so it is read back below to build outdir. The finally
        // block resets it so a later import never inherits this archive's root.
        try {
            ZipFile zf = new ZipFile(f);
            File outdir = new File(Mapper.config.getContentDir()
                    + System.getProperty("importRoot"));
            StringBuilder sb = new StringBuilder();
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String pathname = entry.getName();
                InputStream in = zf.getInputStream(entry);
                // The export_data entry is collected as text rather than written to disk. It is
                // parsed only after every other entry has been extracted.
                if (pathname.equals("export_data")) {
                    byte[] buf = new byte[4196];
                    int rd;
                    while ((rd = in.read(buf)) != -1) {
                        sb.append(new String(buf, 0, rd));
                    }
                    continue;
                }
                File outFile = new File(outdir, pathname);
                // skip entries that would land outside the import directory
                if (!outFile.getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                Date archiveTime = new Date(entry.getTime());
                File parent = new File(outFile.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(outFile);
                byte[] buf = new byte[4196];
                int rd;
                while ((rd = in.read(buf)) != -1) {
                    out.write(buf, 0, rd);
                }
                out.close();
                // Each extracted file keeps the modification time stored in the archive.
                outFile.setLastModified(archiveTime.getTime());
            }
            zf.close();
            if (sb.length() > 0) {
                XMLReadUtil xml = new XMLReadUtil(sb.toString());
                xml.setFileName(f.getName());
                String token;
                while ((token = xml.nextToken()) != null) {
                    if (token.equals("raltaRen-Werks-Adventure")) {
                        try {
                            readTree(adventureRoot, false, xml);
                        } catch (Exception ex) {
                            // A "Load cancelled" message is treated as a user cancel and shows no
                            // error. Any other failure is reported but does not stop the scan for
                            // further tokens.
                            if (!"Load cancelled".equals(ex.getMessage())) {
                                mapper.showConnectionMessage(Mapper.res
                                        .getString("io") + ex, false);
                            }
                        }
                        // The progress monitor is closed after each adventure block, whether
                        // readTree succeeded or threw.
                        if (loadPM != null) {
                            loadPM.close();
                            loadPM = null;
                        }
                    } else {
                        xml.tokenSkip();
                    }
                }
                if (!xml.isValid()) {
                    mapper.showConnectionMessage(Mapper.res.getString("io")
                            + xml.getErrorString(), false);
                }
            }
            // Listeners and icon overlays are refreshed even when the archive held no export_data.
            Mapper.getInstance().firePropertyChange("PropChanged");
            Mapper.iconOverlay.initIcons();

            Runnable r = new Runnable() {
                public void run() {
                    tm.reload(adventureRoot);
                }
            };
            Util.runOnDispatchThread(r);
        } catch (Exception ex) {
            Mapper.updateDebug(ex);
            mapper.showConnectionMessage(
                    Mapper.res.getString("io") + ex, false);
        } finally {
            System.setProperty("importRoot", "");
        }
    }

    public void importMap(BaseIcon obi) {
        final BaseIcon mn;
        if (obi != null) {
            mn = obi;
        } else {
            mn = mapRoot;
        }
        File f;
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "kwm"
            }, Mapper.res.getString("kwm"));
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(Mapper.res.getString("importMap1"));
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            int rc = chooser.showOpenDialog(Mapper.getFrame());
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo2()) {
                return;
            }
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res
                    .getString("importMap1"), null, true, new String[] {
                        ".kwm"
                    }, false, true);
        }
        if (f == null || !f.exists() || f.isDirectory() || !f.canRead()) {
            return;
        }
        String tfn = f.getName();
        // Same extension rule as importAdventure, but maps go directly under "/Imported/<name>"
        // with no extra resource segment.
        if ((tfn.length() - tfn.lastIndexOf('.')) <= 4) {
            System.setProperty(
                    "importRoot",
                    "/Imported/" + tfn.substring(0, tfn.lastIndexOf('.')));
        } else {
            System.setProperty("importRoot", "");
        }
        try {
            ZipFile zf = new ZipFile(f);
            File outdir = new File(Mapper.config.getContentDir()
                    + System.getProperty("importRoot"));
            StringBuilder sb = new StringBuilder();
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String pathname = entry.getName();
                InputStream in = zf.getInputStream(entry);
                if (pathname.equals("export_data")) {
                    byte[] buf = new byte[4196];
                    int rd;
                    while ((rd = in.read(buf)) != -1) {
                        sb.append(new String(buf, 0, rd));
                    }
                    continue;
                }
                File outFile = new File(outdir, pathname);
                // skip entries that would land outside the import directory
                if (!outFile.getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                Date archiveTime = new Date(entry.getTime());
                File parent = new File(outFile.getParent());
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(outFile);
                byte[] buf = new byte[8192];
                int rd;
                while ((rd = in.read(buf)) != -1) {
                    out.write(buf, 0, rd);
                }
                out.close();
                outFile.setLastModified(archiveTime.getTime());
            }
            zf.close();
            if (sb.length() > 0) {
                XMLReadUtil xml = new XMLReadUtil(sb.toString());
                xml.setFileName(f.getName());
                String token;
                while ((token = xml.nextToken()) != null) {
                    if (token.equals("raltaRen-Werks-Map")) {
                        try {
                            // Imported maps are attached under the given node, or under mapRoot
                            // when none was passed.
                            readTree(mn, false, xml);
                        } catch (Exception ex) {
                            if (!"Load cancelled".equals(ex.getMessage())) {
                                Mapper.updateDebug(ex);
                                mapper.showConnectionMessage(Mapper.res
                                        .getString("io") + ex, false);
                            }
                        }
                        if (loadPM != null) {
                            loadPM.close();
                            loadPM = null;
                        }
                    } else {
                        xml.tokenSkip();
                    }
                }
                if (!xml.isValid()) {
                    mapper.showConnectionMessage(Mapper.res.getString("io")
                            + xml.getErrorString(), false);
                }
            }
            Mapper.getInstance().firePropertyChange("PropChanged");
            Mapper.iconOverlay.initIcons();
            final BaseIcon fmn = mn;
            Runnable r = new Runnable() {
                public void run() {
                    tm.reload(fmn);
                }
            };
            Util.runOnDispatchThread(r);
        } catch (IOException ex) {
            Mapper.updateDebug(ex);
            mapper.showConnectionMessage(
                    Mapper.res.getString("io") + ex, false);
        } finally {
            System.setProperty("importRoot", "");
        }
    }

    public boolean hasIconsToSort(int type) {
        BaseIcon bi = getRootForType(type);
        // Uses the same threshold as sortIcons: at least two children are needed for sorting to
        // change anything.
        if (bi != null && bi.getChildCount() >= 2) {
            return true;
        }
        return false;
    }

    public void sortIcons(BaseIcon bir) {
        // A node with fewer than two children returns at once. The children of an only child are
        // therefore left in their current order.
        if (bir == null || bir.getChildCount() < 2) {
            return;
        }
        ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
        for (int i = 0; i < bir.getChildCount(); i++) {
            al.add((BaseIcon) bir.getChildAt(i));
        }
        // Children are detached and re-added in sorted order, and each one's subtree is sorted
        // first. compareTo is case-sensitive, so "Zed" sorts before "abc".
        bir.removeAllChildren();
        BaseIcon[] o = al.toArray(new BaseIcon[0]);
        Arrays.sort(o, new Comparator<BaseIcon>() {
            public int compare(BaseIcon bi1, BaseIcon bi2) {
                return bi1.currentName().compareTo(bi2.currentName());
            }
        });
        for (int i = 0; i < o.length; i++) {
            sortIcons(o[i]);
            bir.add(o[i]);
        }
    }

    public void revalidateTree() {
        Runnable r = new Runnable() {
            public void run() {
                tm.reload();
            }
        };
        // The model reload runs on the dispatch thread, since the tree is changed from other
        // threads.
        Util.runOnDispatchThread(r);
    }

    public void sortIcons(int type) {
        final BaseIcon bi = getRootForType(type);
        sortIcons(bi);
        Runnable r = new Runnable() {
            public void run() {
                // Only the sorted root is reloaded. If getRootForType returns null, nothing is
                // sorted and reload receives null.
                tm.reload(bi);
            }
        };
        Util.runOnDispatchThread(r);
    }

}
