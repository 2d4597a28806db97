package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.EffectList;
import com.raltaRen.Werks.gui.dialogs.EditIconDialog;
import com.raltaRen.Werks.gui.dialogs.EditIconEffectsDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.gui.panels.ListPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CampaignIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.PartyIcon;
import com.raltaRen.Werks.icons.PartyMemberIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.TreePath;

public class TopLevel extends MyFrame implements KeyListener {

    private Mapper mapper = Mapper.getInstance();
    private HashMap<Long, BaseIcon> iconTable = new HashMap<Long, BaseIcon>();

    CampaignIcon campaign;
    final CampaignTreeModel tm = new CampaignTreeModel(null, true);
    public MapDisplay map;
    public DnDJTree cTree;
    public JTextArea noteText = new JTextArea();
    public String fileName;
    BaseIcon mapRoot, charRoot, partyRoot;
    boolean modified;

    /**
     * Import Custom Dice.
     */
    public void importDice() {
        Object[] options = {Mapper.res.getString("ok"), Mapper.res.getString("cancel")};
        Object[] message = new Object[1];
        message[0] = Mapper.res.getString("cdiMsg1");
        int r = JOptionPane.showOptionDialog(Mapper.getFrame(), message,
                Mapper.res.getString("cdiMsg2"), JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // r is 0 only for the OK button. Cancel gives 1 and closing the dialog gives -1.
        if (r != 0)
            return;
        if (Mapper.isDemo3())
            return;
        File f;
        if (Mapper.isMacUI) {
            f = FileUtil.macChooseFile(Mapper.res.getString("cdiMsg2"), null, true,
                    new String[]{".txt"}, false, false);
        } else {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"},
                    Mapper.res.getString("textType"));
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(Mapper.res.getString("cdiMsg2"));
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            int rc = chooser.showOpenDialog(Mapper.getFrame());
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo())
                return;
            f = chooser.getSelectedFile();
        }
        if (f == null)
            return;
        // Input stays disabled while the file is read. Because the catch swallows every exception,
        // it is re-enabled after both success and failure.
        mapper.disableInput();
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String str;
            while ((str = br.readLine()) != null) {
                // Lines starting with '#' and empty lines are skipped.
                if (str.startsWith("#") || str.length() == 0)
                    continue;
                // Only lines of the form "<index>TAB<value>" are used, with an index from 0 to 9.
                // For example, "3\t2d6" calls setDie(3, "2d6"). Everything after the first tab is
                // the value, so "3\t2d6\tx" gives "2d6\tx". A later line with the same index calls
                // setDie again.
                int idx = str.indexOf('\t');
                if (idx == -1)
                    continue;
                int i;
                try {
                    i = Integer.parseInt(str.substring(0, idx));
                } catch (NumberFormatException ex) {
                    continue;
                }
                if (i < 0 || i > 9)
                    continue;
                Mapper.config.setDie(i, str.substring(idx + 1));
            }
            br.close();
            // The dice are saved before being sent with SendMsg.customDice.
            saveConfig();
            SendMsg.customDice(null);
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("cdiMsg3"));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("cdiMsg4") + e);
        }
        mapper.enableInput();
    }

    /**
     * Edit icon effects.
     */
    public void editEffects() {
        ArrayList<IconEffect> al = new ArrayList<IconEffect>();
        // The dialog edits a list of new IconEffect objects, and csp is only updated when the
        // dialog is confirmed.
        for (IconEffect ie : Mapper.csp.effects())
            al.add(new IconEffect(ie));
        EffectList mi = new EffectList(al, null);
        Dimension d = mi.getSize();
        // The effect list is capped at 300 pixels high so the dialog stays a bounded size.
        if (d.height > 300) {
            d.height = 300;
            mi.setSize(d);
        }
        EditIconEffectsDialog eifd = new EditIconEffectsDialog(Mapper.getFrame(), Mapper.res
                .getString("ee"), mi, false);
        if (!eifd.showDialog())
            return;
        al = new ArrayList<IconEffect>();
        al.addAll(Arrays.asList(mi.getValues()));
        Mapper.csp.setEffects(al);
        Mapper.csp.saveEffects();
        SendMsg.effects(null);
    }

    /**
     * Edit blocked addresses list.
     */
    public void editBlockedAddresses() {
        Object[] message = new Object[2];
        ListPanel lp = new ListPanel(Mapper.config.getBlockedAddresses());
        String str = Mapper.res.getString("ebaDesc");
        JTextPane ta = new JTextPane();
        HTMLEditorKit kit = new HTMLEditorKit();
        ta.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument) ta.getStyledDocument();
        ta.setEditable(false);
        try {
            // If the description HTML cannot be inserted, the dialog is not shown at all.
            kit.insertHTML(doc, 0, str, 0, 0, HTML.Tag.BODY);
            // Keeps the description scrolled to its start.
            ta.setCaretPosition(0);
        } catch (Exception ex) {
            Mapper.updateDebug(ex);
            return;
        }
        JScrollPane sp = new JScrollPane(ta);
        sp.setPreferredSize(new Dimension(500, 180));
        message[0] = sp;
        message[1] = lp;
        int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, Mapper.res
                .getString("ebaMsg"), JOptionPane.OK_CANCEL_OPTION);
        if (r != JOptionPane.OK_OPTION)
            return;
        // Cancel leaves the blocked list and the saved config untouched.
        Mapper.config.setBlockedAddresses(lp.getValues());
        saveConfig();
    }

    /**
     * Edit PC. PC will be the icon currently selected in cTree.
     */
    public void editCharAction() {
        BaseIcon bi = (BaseIcon) cTree.getLastSelectedPathComponent();
        // A selection that is not a PC is ignored.
        if (bi.isPC()) {
            bi.editIcon();
            bi.updateIcon();
        }
    }

    /**
     * Add an icon to the campaign.
     * 
     * @param bi the new icon
     */
    public void addIcon(ActionEvent e, BaseIcon bi) {
        BaseIcon pbi = null;
        boolean from_encounter = false;
        // The action command picks the parent. With "fudge" the source is the parent icon. With
        // "map" the map's icon is the parent. With "encounter" the parent is the root for type
        // 160, and no sheet panel is added.
        if (e != null) {
            String ac = e.getActionCommand();
            if (ac.equals("fudge")) {
                pbi = (BaseIcon) e.getSource();
            } else if (ac.equals("map")) {
                MapDisplay md = (MapDisplay) e.getSource();
                // Resets the stored mouse position to -1 on the source map.
                md.mouseY = -1;
                md.mouseX = -1;
                pbi = md.getMapIcon();
            } else if (ac.equals("encounter")) {
                pbi = getRootForType(160);
                from_encounter = true;
            } else {
                pbi = (BaseIcon) cTree.getLastSelectedPathComponent();
                if (pbi == null && map != null)
                    pbi = map.getMapIcon();
            }
        } else {
            // Without an event, a PC goes under the tree selection and anything else goes under
            // the current map's icon.
            if (bi.isPC())
                pbi = (BaseIcon) cTree.getLastSelectedPathComponent();
            else
                pbi = map.getMapIcon();
        }
        // If no parent was found, the root for the icon's own type is used. If there is no such
        // root either, nothing is inserted.
        if (pbi == null) {
            pbi = getRootForType(bi.getType());
            if (pbi == null) {
                JOptionPane.showMessageDialog(Mapper.getFrame(), "Could not place new icon!");
                return;
            }
        }
        // insert into tree
        tm.insertNodeInto(bi, pbi, pbi.getChildCount());
        TreePath tp = new TreePath(bi.getPath());
        cTree.scrollPathToVisible(tp);
        if (bi.isIcon() && !from_encounter && bi.displayCharSheet())
            bi.addSheetPanel();
        if (bi != null) {
            // insert into the parent map
            if (pbi.isMap()) {
                try {
                    pbi.getParentMap().AddIcon(bi, false);
                } catch (NullPointerException e1) {
                }
            }
            // add to a mutable parent
            else if (pbi.isMutable())
                pbi.addItem(bi);
        }

        // With Bonjour enabled, peers get the updated character sheets after every insertion.
        if (Mapper.config.useBonjour())
            ((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
    }

    /**
     * Add a new NPC to the campaign.
     */
    public void newNpcAction(ActionEvent e) {
        if (Mapper.isDemo3())
            return;
        CharacterIcon ni = new CharacterIcon();
        ni.setNPC();
        EditIconDialog cd = new EditIconDialog(Mapper.getFrame(), ni, Mapper.res
                .getString("cnnMsg"));
        // The NPC is only added when the dialog is confirmed. Its tooltip is set after insertion.
        if (cd.showDialog()) {
            addIcon(e, ni);
            ni.setTipText();
        }
    }

    /**
     * Edit NPC. If bi is null, then the icon currently selected in cTree will be the
     * NPC.
     */
    public void editNpcAction(BaseIcon bi) {
        // With no icon given, the tree selection is used. A selection that is not an NPC is
        // ignored.
        if (bi == null)
            bi = (BaseIcon) cTree.getLastSelectedPathComponent();
        if (bi.isNPC()) {
            bi.editIcon();
            bi.updateIcon();
        }
    }

    /**
     * Add a new Item to the campaign.
     */
    public void newItemAction(ActionEvent e) {
        if (Mapper.isDemo2())
            return;
        ItemIcon ii = new ItemIcon();
        EditIconDialog cid = new EditIconDialog(Mapper.getFrame(), ii, Mapper.res
                .getString("cniMsg"));
        if (cid.showDialog()) {
            addIcon(e, ii);
        }
    }

    /**
     * Create tree of parties.
     */
    private void buildPartyNode() {
        BaseIcon bi = (BaseIcon) tm.getRoot();
        partyRoot = new PartyIcon(Mapper.res.getString("parties"), false);
        bi.add(partyRoot);
        // partyRoot is appended as the last child of the tree root, so this walk stops when it
        // reaches partyRoot and never scans the party nodes it is building.
        while (bi != null && bi != partyRoot) {
            if (bi.getParty() != null) {
                BaseIcon tbi = null;
                try {
                    // An empty party root throws here, leaving tbi null so a new group is created.
                    tbi = (BaseIcon) partyRoot.getFirstChild();
                } catch (NoSuchElementException e) {
                }
                // Parties are matched by the group node's display text. The first icon seen with a
                // party name creates its group, and each later icon is added under the same group.
                while (tbi != null && !tbi.toString().equals(bi.getParty()))
                    tbi = (BaseIcon) tbi.getNextSibling();
                if (tbi == null) {
                    tbi = new PartyIcon(bi.getParty(), true);
                    partyRoot.add(tbi);
                } else
                    tbi.setMutable(true);
                tbi.add(new PartyMemberIcon(bi, false));
            }
            bi = (BaseIcon) bi.getNextNode();
        }
    }

    /**
     * Count the number of party members for a party.
     * 
     * @param  pn party name
     * @return    number of party members
     */
    public int countPartyMembers(String pn) {
        int c = 0;
        for (BaseIcon bi : iconTable.values()) {
            // Dead icons are not counted.
            if (!bi.isDead() && pn.equals(bi.getParty()))
                c++;
        }
        return c;
    }

    /**
     * Return names of all defined parties.
     * 
     * @return party names
     */
    public String[] getPartyNames() {
        ArrayList<String> al = new ArrayList<>();
        BaseIcon bi = null;
        try {
            bi = (BaseIcon) partyRoot.getFirstChild();
        } catch (NoSuchElementException e) {
        }
        // Collection stops at the first node that is not a mutable party.
        while (bi != null && bi.isParty() && bi.isMutable()) {
            al.add(bi.currentName());
            bi = (BaseIcon) bi.getNextNode();
        }
        return al.toArray(new String[0]);
    }

    /**
     * Get party members.
     * 
     * @param  pn Name of party
     * @return    Party members
     */
    public BaseIcon[] getPartyMembers(String pn) {
        ArrayList<BaseIcon> al = new ArrayList<>();
        // A null party name gives an empty array.
        if (pn != null) {
            for (BaseIcon bi : iconTable.values()) {
                if (!bi.isDead() && pn.equals(bi.getParty()))
                    al.add(bi);
            }
        }
        return al.toArray(new BaseIcon[0]);
    }

    /**
     * Update all icons in a party.
     */
    public void renameParty(String oldName, String newName) {
        for (BaseIcon bi : iconTable.values()) {
            if (bi == partyRoot)
                break;
            if (bi.getParty() != null && bi.getParty().equals(oldName))
                bi.setParty(newName);
        }
    }

    /**
     * Open a campaign. Checks if there are locked character sheets, and abandons changes
     * if called for.
     * 
     * @param f file to open; if null or empty, the user is asked to choose one
     */
    private void openCampaignAction(String f) {

        // Autosave stays stopped while loading. Every path that keeps the current campaign
        // restarts it.
        stopAutoSave();

        // check for modifications
        if (campaign != null && !Mapper.isDemo2()) {
            if (modified) {
                int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res
                        .getString("cmodMsg"), Mapper.res.getString("cmodT"),
                        JOptionPane.YES_NO_OPTION);
                // Answering No keeps the current campaign unchanged.
                if (r == JOptionPane.NO_OPTION) {
                    startAutoSave();
                    System.clearProperty("reallyLoading");
                    return;
                }
            }
            // if locked character sheets - abandon changes?
            boolean ask_about_edit = false;
            for (BaseIcon bi : iconTable.values()) {
                if (bi.csIsLocked()) {
                    ask_about_edit = true;
                    break;
                }
            }
            if (ask_about_edit) {
                int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res
                        .getString("csed")
                        + Mapper.res.getString("lMsg"), Mapper
                        .res.getString("abandon"), JOptionPane.YES_NO_OPTION);
                if (r == JOptionPane.NO_OPTION) {
                    startAutoSave();
                    System.clearProperty("reallyLoading");
                    return;
                }
            }
        }

        if (f == null || f.length() == 0) {
            f = loadSaveDialog(true, false);
            if (Mapper.isDemo3()) {
                System.clearProperty("reallyLoading");
                return;
            }
        }
        if (f == null) {
            startAutoSave();
            System.clearProperty("reallyLoading");
            return;
        }

        // The property is set before clearAllData and is cleared on each early return above.
        System.setProperty("reallyLoading", "true");

        if (Mapper.isDemo2()) {
            System.clearProperty("reallyLoading");
            return;
        }
        clearAllData();
        mapRoot = null;

        // check whether the file is gzip-compressed
        boolean gzipped = false;
        // Constructing a GZIPInputStream reads the gzip header and throws an IOException when the
        // header is missing or the file cannot be opened, so gzipped is true only for a readable
        // gzip file.
        try {
            GZIPInputStream gz = new GZIPInputStream(new FileInputStream(f));
            gz.close();
            gzipped = true;
        } catch (IOException e1) {
        }
        if (gzipped) {
            boolean b = false;
            try {
                b = openCampaignXML(f);
            } catch (Exception ex) {
                // A null message is always reported. Otherwise "Load cancelled" and "progress" are
                // not reported, because && binds tighter than ||.
                if (ex.getMessage() == null || !ex.getMessage().equals("Load cancelled")
                        && !ex.getMessage().equals("progress")) {
                    Mapper.updateDebug(ex);
                    mapper.showConnectionMessage("Load error: " + ex, false);
                }
            }
            // A failed load leaves a fresh campaign named "Campaign" in place of the data that
            // clearAllData removed. The calendar icon is then added or removed to match the
            // config.
            if (!b) {
                // loading failed: start a new campaign
                campaignEnd(true);
                newCampaign("Campaign");
                // The tree model reload is queued behind pending Swing events instead of running
                // during this call.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        tm.reload();
                    }
                });
                if (Mapper.config.calendarEnabled()) {
                    if (mapper.calIcon == null)
                        mapper.calIcon = new NewCalIcon2();
                    mapper.addCalIcon();
                } else if (!Mapper.config.calendarEnabled())
                    mapper.removeCalIcon();
            } else {
                // fileName changes only after a successful load, and the modified flag is cleared.
                fileName = f;
                campaignEnd(false);
                setModified(false);
            }
            FileUtil.clearLocateDirs();
            return;
        }
    }

    /**
     * Import characters from another campaign.
     */
    private void importCampaignPCs() {
        if (JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("lccInfo"),
                Mapper.res.getString("lccTitle"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        stopAutoSave();
        String fn = loadSaveDialog(true, false);
        if (Mapper.isDemo3() || fn == null)
            return;

        File f = new File(fn);
        if (!f.exists()) {
            startAutoSave();
            return;
        }
        try {
            // The constructor throws an IOException for a file that is not gzip, and this shows
            // the import error dialog.
            GZIPInputStream gz = new GZIPInputStream(new FileInputStream(f));
            int numImported = 0;
            try {
                numImported = importCampaignPCs(fn, gz);
            } catch (Exception ex) {
                if (ex.getMessage() == null || !ex.getMessage().equals("Load cancelled")
                        && !ex.getMessage().equals("progress")) {
                    Mapper.updateDebug(ex);
                    mapper.showConnectionMessage("Load error: " + ex, false);
                }
            } finally {
                // The loading flag is cleared whether the import succeeds or throws.
                System.clearProperty("reallyLoading");
            }
            FileUtil.clearLocateDirs();
            // The character tree is reloaded and the campaign marked modified only when at least
            // one character was imported.
            if (numImported > 0) {
                tm.reload(charRoot);
                setModified(true);
                JOptionPane.showMessageDialog(this, "Loaded " + numImported + " characters.", Mapper.res
                        .getString("lccTitle"), JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, Mapper.res.getString("lccErr"), Mapper.res
                    .getString("lccErrTitle"), JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Import notes.
     */
    private void importCampaignNotes() {
        if (JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("lcnInfo"),
                Mapper.res.getString("lcnTitle"), JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        stopAutoSave();
        String fn = loadSaveDialog(true, false);
        if (Mapper.isDemo3() || fn == null)
            return;
        File f = new File(fn);
        if (!f.exists()) {
            startAutoSave();
            return;
        }
        try {
            GZIPInputStream gz = new GZIPInputStream(new FileInputStream(f));
            int numImported = 0;
            try {
                numImported = importCampaignNotes(fn, gz);
            } catch (Exception ex) {
                if (ex.getMessage() == null || !ex.getMessage().equals("Load cancelled")
                        && !ex.getMessage().equals("progress")) {
                    Mapper.updateDebug(ex);
                    mapper.showConnectionMessage("Load error: " + ex, false);
                }
            }
            // Imported notes are marked as a modification and sent with SendMsg.notes.
            if (numImported > 0) {
                setModified(true);
                SendMsg.notes(noteText.getText(), false);
                JOptionPane.showMessageDialog(this, "Notes loaded.", Mapper.res.getString("lcnTitle"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, Mapper.res.getString("lcnErr"), Mapper.res
                    .getString("lcnErrTitle"), JOptionPane.ERROR_MESSAGE);
        }

    }

}
