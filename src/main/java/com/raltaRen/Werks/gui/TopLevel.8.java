package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.panels.NotePane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.parser.XMLparser;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;

public class TopLevel extends MyFrame implements KeyListener {

    private Mapper mapper = Mapper.getInstance();
    private final List<MapDisplay> mapList = Collections.synchronizedList(new ArrayList<MapDisplay>());
    private HashMap<Long, BaseIcon> iconTable = new HashMap<Long, BaseIcon>();
    private ProgressMonitor loadPM;
    final CampaignTreeModel tm = new CampaignTreeModel(null, true);
    public MapDisplay map;
    public JTextArea noteText = new JTextArea();
    NotePane dmNoteText;
    public String fileName;
    BaseIcon charRoot;
    private boolean campaignImported;
    public String greetingImage;
    public String greetingSound;
    public String greetingMsg;
    private ArrayList<ScriptObj> scriptList = new ArrayList<ScriptObj>();

    /**
     * Imports only the mutable player characters from a gzipped campaign, plus the mutable child
     * icons that hang off them. Returns -1 if the stream does not parse, otherwise the number of
     * characters added. A cancel or a definition refusal throws an Exception whose message is
     * exactly "Load cancelled", and callers match on that text.
     */
    private int importCampaignPCs(String f, GZIPInputStream gz) throws ParseException, Exception {
        XMLReadUtil xml = new XMLReadUtil(new XMLparser(gz));
        // The parser has read the whole stream by this point, so the stream can be closed before
        // any tokens are walked.
        gz.close();
        if (!xml.isValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Error loading campaign: " + xml.getErrorString());
            return -1;
        } else {
            xml.setFileName(f);
        }
        String token;
        int count = 0;

        // This property is set only while the tokens are walked, and it is cleared after the outer
        // loop.
        System.setProperty("reallyLoading", "true");
        while ((token = xml.nextToken()) != null) {
            if (token.equals("raltaRen-Werks-Campaign")) {
                // Pushing scopes nextToken to the children of this block. The inner loop ends at
                // the block's end, and popXMLBuffer returns to the outer level.
                xml.pushXMLBuffer();
                // The progress range is the length of the pushed buffer, so getBufferPos maps
                // straight onto it.
                loadPM = new ProgressMonitor(this, "Loading Campaign Characters...", "Initializing", 0, xml.getBufferLen());
                loadPM.setMillisToDecideToPopup(100);
                while ((token = xml.nextToken()) != null && !loadPM.isCanceled()) {
                    loadPM.setProgress(xml.getBufferPos());
                    BaseIcon bi = null;
                    if (token.equals("def-name")) {
                        loadPM.setNote("Processing definition");
                        String s = xml.tokenValue();
                        // A definition that checkDef rejects ends the whole import rather than
                        // skipping one entry.
                        if (!checkDef(false, null, s, xml.getFileName())) {
                            throw new Exception("Load cancelled");
                        }
                    } else if (token.equals("character")) {
                        bi = new CharacterIcon();
                    } else if (token.equals("item")) {
                        bi = new ItemIcon();
                    } else if (token.equals("image")) {
                        bi = new ImgIcon();
                    } else if (token.equals("sound")) {
                        bi = new SoundIcon();
                    } else if (token.equals("doc")) {
                        bi = new DocIcon();
                    } else if (token.equals("note")) {
                        bi = new NoteIcon();
                    } else if (token.equals("movie")) {
                        bi = new MovieIcon();
                    } else if (token.equals("url")) {
                        bi = new UrlIcon();
                    } else {
                        xml.tokenSkip();
                    }
                    if (!xml.isValid()) {
                        throw new ParseException(xml.getErrorString());
                    }
                    if (bi == null) {
                        continue;
                    }
                    bi.readXML(xml);
                    // If the id is already in iconTable, the icon gets a new id so that the one
                    // already loaded keeps its entry.
                    BaseIcon tbi = iconTable.get(bi.getId());
                    if (tbi != null) {
                        bi.setId();
                    }
                    // Only mutable PCs go under charRoot and into the overlay. Other icons are
                    // read only to consume their XML and are then dropped.
                    if (bi.isMutable() && bi.isPC()) {
                        count++;
                        loadPM.setNote("Processing " + bi.currentName());
                        addIconToTable(bi);
                        charRoot.add(bi);
                        if (bi.getParty() != null) {
                            joinParty(bi, bi.getParty());
                        }
                        // Imported characters never open their sheet on arrival.
                        if (bi.displayCharSheet()) {
                            bi.setDisplayCharSheet(false);
                        }
                        Mapper.iconOverlay.addIcon(bi);
                    } else if (bi.isMutable() && bi.temp_parent != 0) {
                        BaseIcon pbi = iconTable.get(bi.temp_parent);
                        if (pbi != null) {
                            pbi.addItem(bi);
                            if (bi.showInTree()) {
                                pbi.add(bi);
                            }
                        }
                    }
                }
                if (!loadPM.isCanceled()) {
                    loadPM.close();
                } else {
                    throw new Exception("Load cancelled");
                }
                if (!xml.isValid()) {
                    throw new ParseException(xml.getErrorString());
                }
                xml.popXMLBuffer();
            } else {
                xml.tokenSkip();
            }
        }
        System.clearProperty("reallyLoading");
        if (!xml.isValid()) {
            throw new ParseException(xml.getErrorString());
        }
        return count;
    }

    /**
     * Merges note data from a campaign into the current one. The count is the number of note
     * blocks handled, not the number of individual DM notes, and it is -1 if the stream does not
     * parse.
     */
    private int importCampaignNotes(String f, GZIPInputStream gz) throws ParseException, Exception {
        XMLReadUtil xml = new XMLReadUtil(new XMLparser(gz));
        gz.close();
        if (!xml.isValid()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "Error loading campaign: " + xml.getErrorString());
            return -1;
        } else {
            xml.setFileName(f);
        }
        String token;
        int count = 0;
        while ((token = xml.nextToken()) != null) {
            if (token.equals("raltaRen-Werks-Campaign")) {
                xml.pushXMLBuffer();
                loadPM = new ProgressMonitor(this, "Loading Campaign Notes...", "Initializing", 0, xml.getBufferLen());
                loadPM.setMillisToDecideToPopup(100);
                while ((token = xml.nextToken()) != null && !loadPM.isCanceled()) {
                    loadPM.setProgress(xml.getBufferPos());
                    if (token.equals("dm-note")) {
                        dmNoteText.addNote(true, "DM Notes", xml.tokenValue());
                        count++;
                    } else if (token.equals("dm-notes")) {
                        xml.pushXMLBuffer();
                        ArrayList al = new ArrayList();
                        while ((token = xml.nextToken()) != null) {
                            if (token.equals("note")) {
                                xml.pushXMLBuffer();
                                String title = null, note = null;
                                while ((token = xml.nextToken()) != null) {
                                    if (token.equals("title")) {
                                        title = xml.tokenValue();
                                    } else if (token.equals("text")) {
                                        note = xml.tokenValue();
                                    } else {
                                        xml.tokenSkip();
                                    }
                                }
                                if (!xml.isValid()) {
                                    throw new ParseException(xml.getErrorString());
                                }
                                xml.popXMLBuffer();
                                // A note with no title is dropped even if it has text.
                                if (title != null) {
                                    al.add(new Object[]{title, note});
                                }
                            } else {
                                xml.tokenSkip();
                            }
                        }
                        if (!xml.isValid()) {
                            throw new ParseException(xml.getErrorString());
                        }
                        xml.popXMLBuffer();
                        // This replaces the DM note list with the notes from the file rather than
                        // adding to it.
                        dmNoteText.setNotes(al.toArray(), false);
                        count++;
                    } else if (token.equals("notes")) {
                        // Player notes are appended on a new line, so existing text is kept.
                        noteText.setText(noteText.getText() + "\n" + xml.tokenValue());
                        count++;
                    } else {
                        xml.tokenSkip();
                    }
                    if (!xml.isValid()) {
                        throw new ParseException(xml.getErrorString());
                    }
                }
                if (!loadPM.isCanceled()) {
                    loadPM.close();
                } else {
                    throw new Exception("Load cancelled");
                }
                if (!xml.isValid()) {
                    throw new ParseException(xml.getErrorString());
                }
                xml.popXMLBuffer();
            } else {
                xml.tokenSkip();
            }
        }
        if (!xml.isValid()) {
            throw new ParseException(xml.getErrorString());
        }
        return count;
    }

    /**
     * Writes the campaign to a temp file first. The target file and its backups are touched only
     * after the whole write has succeeded, and the temp file is deleted on any later failure.
     */
    private void writeCampaignXML() {
        if (map != null) {
            // The current map position is stored even in demo mode, which returns without writing.
            map.setMapPoint();
        }
        if (Mapper.isDemo()) {
            return;
        }

        boolean write_failed = true;
        File f = null;
        mapper.setStatusText("Saving campaign...");
        try {
            // The temp file is created in the campaign folder, or in the content folder if that is
            // missing, so the final rename stays on the same disk where possible.
            f = new File(Mapper.config.getCampaignDir());
            if (f.exists() && f.isDirectory()) {
                f = File.createTempFile("kwc", "tcpn", f);
            } else {
                f = new File(Mapper.config.getContentDir());
                if (f.exists() && f.isDirectory()) {
                    f = File.createTempFile("kwc", "tcpn", f);
                } else {
                    mapper.setStatusText(null);
                    mapper.showConnectionMessage(Mapper.res.getString("cpnErr"), false);
                    return;
                }
            }
            XMLUtil xml = new XMLUtil(f.getAbsolutePath(), 2);
            xml.startBlock("raltaRen-Werks-Campaign");
            xml.addTag("def-name", Mapper.config.getDef());
            xml.addTag("greeting-image", FileUtil.fixForExport(greetingImage));
            xml.addTag("greeting-sound", FileUtil.fixForExport(greetingSound));
            xml.addTag("greeting-msg", greetingMsg);
            xml.addTag("notes", noteText.getText());
            if (mapper.calIcon != null) {
                mapper.calIcon.writeXML(xml);
            }
            synchronized (tm) {
                for (BaseIcon bi = (BaseIcon) tm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                    // The root, players, parties and party members are not written here.
                    if (bi == (BaseIcon) tm.getRoot() || bi.isPlayer() || bi.isParty()
                            || bi.isPartyMember()) {
                        continue;
                    }
                    // Campaign icons are written with mutable lowered, and it is raised again
                    // after each successful write.
                    if (bi.isCampaign()) {
                        bi.setMutable(false);
                    }
                    try {
                        bi.writeXML(xml);
                    } catch (Exception bex) {
                        Mapper.updateDebug(bex);
                        xml.finish();
                        mapper.showConnectionMessage(Mapper.res.getString("unknown") + bex, false);
                        return;
                    }
                    if (bi.isCampaign()) {
                        bi.setMutable(true);
                    }
                }
                // Targets are written in a second pass, after every icon, so each targeter and
                // target id refers to an icon already in the file.
                for (BaseIcon bi = (BaseIcon) tm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
                    if (!bi.isMap()) {
                        continue;
                    }
                    for (BaseIcon tbi : bi.getParentMap().getIcons()) {
                        BaseIcon[] targets = tbi.getTargets();
                        if (targets == null || targets.length <= 0) {
                            continue;
                        }
                        xml.startBlock("target-info");
                        xml.addTag("targeter", tbi.getId());
                        xml.startBlock("targets");
                        for (BaseIcon obi : targets) {
                            xml.addTag("target", obi.getId());
                        }
                        xml.finishBlock();
                        xml.finishBlock();
                    }
                }
            }
            if (Mapper.roundPanel != null) {
                Mapper.roundPanel.writeXML(xml);
            }

            Object[] dmNotes = dmNoteText.getNotes();
            if (dmNotes != null && dmNotes.length > 0) {
                xml.startBlock("dm-notes");
                for (Object oo : dmNotes) {
                    Object[] notes = (Object[]) oo;
                    String title = (String) notes[0];
                    String text = (String) notes[1];
                    // A note whose title and text are both empty is not saved.
                    if ((title != null && title.length() > 0) || (text != null && text.length() > 0)) {
                        xml.startBlock("note");
                        xml.addTag("title", CSParser.procData(title, false));
                        xml.addTag("text", CSParser.procData(text, true));
                        xml.finishBlock();
                    }
                }
                xml.finishBlock();
            }

            if (mapList.size() > 0) {
                xml.startBlock("loaded-maps");

                // The array snapshot lets the synchronized list be walked without holding its
                // lock.
                MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
                for (MapDisplay md : maps) {
                    xml.startBlock("loaded-map");
                    xml.addTag("map-id", md.getMapIcon().getId());
                    xml.addTag("current", map == md);
                    if (md.getFrame() != null) {
                        xml.addTag("bounds", md.getFrame().getBounds());
                    }
                    xml.finishBlock();
                }
                xml.finishBlock();
            }

            if (Mapper.config.saveChat()) {
                Object[] o = (Object[]) Mapper.chatPanel.getChatHistory();
                if (o != null && o.length > 0) {
                    xml.startBlock("chat-history");

                    for (Object oo : o) {
                        ChatText ct = (ChatText) oo;
                        ct.writeXML(xml);
                    }

                    xml.finishBlock();
                }
                ChatText[] l = Mapper.chatPanel.getClientChatHistory();
                if (l != null && l.length > 0) {
                    xml.startBlock("client-chat-history");

                    for (ChatText ct : l) {
                        ct.writeXML(xml);
                    }

                    xml.finishBlock();
                }
            }

            if (scriptList != null && scriptList.size() > 0) {
                xml.startBlock("scripts");
                for (ScriptObj so : scriptList) {
                    so.writeXML(xml);
                }
                xml.finishBlock();
            }

            xml.finishBlock();

            xml.finish();
            write_failed = false;
        } catch (FileNotFoundException e) {
            Mapper.updateDebug(e);
            mapper.showConnectionMessage(Mapper.res.getString("fnf") + e, false);
        } catch (IOException e) {
            Mapper.updateDebug("campaignDir=|" + Mapper.config.getCampaignDir() + "|");
            Mapper.updateDebug(e);
            mapper.showConnectionMessage(Mapper.res.getString("io") + e, false);
        } catch (Exception e) {
            Mapper.updateDebug(e);
            mapper.showConnectionMessage(Mapper.res.getString("unknown") + e, false);
        } catch (java.lang.Throwable e) {
            Mapper.updateDebug(e);
            mapper.showConnectionMessage(Mapper.res.getString("unknown") + e, false);
        }
        if (write_failed) {
            return;
        }

        // This makes the name end in ".cpn", which the substring below relies on.
        if (fileName != null) {
            fileName = fileName.replaceAll("gcpn", "");
            if (!fileName.endsWith(".cpn")) {
                fileName += ".cpn";
            }
        }
        File ff;
        // An imported or unnamed campaign goes to autosave.cpn in the campaign folder.
        if (fileName == null || campaignImported) {
            ff = new File(Mapper.config.getCampaignDir() + "/autosave.cpn");
        } else {
            ff = new File(fileName);
        }
        // Rotates backups from the highest number down, so each rename target is already free.
        // With maxBackups 3: _bak3 is deleted, _bak2 becomes _bak3, _bak1 becomes _bak2, and then
        // the current file becomes _bak1.
        if (ff.exists() && fileName != null) {
            String s = fileName.substring(0, fileName.lastIndexOf(".cpn"));
            for (int i = Mapper.config.maxBackups(); i > 0; i--) {
                File fff = new File(s + "_bak" + i + ".cpn");
                if (fff.exists()) {
                    if (i == Mapper.config.maxBackups()) {
                        if (!fff.delete()) {
                            mapper.showConnectionMessage(Mapper.res.getString("asErr1"), false);
                            f.delete();
                            return;
                        }
                    } else if (!fff.renameTo(new File(s + "_bak" + (i + 1) + ".cpn"))) {
                        mapper.showConnectionMessage(Mapper.res.getString("asErr2"), false);
                        f.delete();
                        return;
                    }
                }
            }
            if (!ff.renameTo(new File(s + "_bak1.cpn"))) {
                mapper.showConnectionMessage(Mapper.res.getString("asErr3"), false);
                f.delete();
                return;
            }
        }
        // The temp file takes the target's name only now. If the rename fails the temp file is
        // removed and the modified flag stays set.
        if (!f.renameTo(ff)) {
            mapper.showConnectionMessage(Mapper.res.getString("asErr2"), false);
            f.delete();
        } else {
            // A successful save clears the imported state, so later saves go to fileName instead
            // of the autosave.
            campaignImported = false;
            setModified(false);
            saveConfig();
            mapper.setStatusText("Campaign saved.");
        }
    }

    /**
     * Loads a .kwi archive, extracts its files, reads its icon tree into sbi's map (or the current
     * map if sbi has none) and then deletes sbi.
     */
    public void replaceIcon(BaseIcon sbi) {
        BaseIcon bi = null;

        File f;
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();
            ExampleFileFilter filter = new ExampleFileFilter(new String[]{"kwi"}, Mapper.res.getString("kwi"));
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            chooser.setDialogTitle(Mapper.res.getString("replaceIcon1"));
            chooser.setMultiSelectionEnabled(false);
            File ff = new File(Mapper.config.getImportDir());
            // setImportDir below stores the chosen file's path, not its folder. In that case the
            // chooser opens in the file's parent.
            if (ff.exists() && ff.isDirectory()) {
                chooser.setCurrentDirectory(ff);
            } else {
                chooser.setCurrentDirectory(ff.getParentFile());
            }
            int rc = chooser.showOpenDialog(Mapper.getFrame());

            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo2()) {
                return;
            }

            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("replaceIcon1"), Mapper.config.getImportDir(), true,
                    new String[]{".kwi"}, false, true);
        }
        if (f == null) {
            return;
        }
        if (!f.exists() || f.isDirectory() || f.canRead() == false) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("readErr1"));
            return;
        }
        // Remembers the chosen file's path for the next chooser.
        Mapper.config.setImportDir(f.getPath());

        try {
            ZipFile zf = new ZipFile(f);
            File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
            StringBuilder sb = new StringBuilder();
            Enumeration e = zf.entries();
            while (e.hasMoreElements()) {
                byte[] buf;
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String pathname = entry.getName();
                InputStream in = zf.getInputStream(entry);
                // The export_data entry holds the icon XML and is kept in memory. Every other
                // entry is written to disk.
                if (pathname.equals("export_data")) {
                    buf = new byte[8192];
                    int rd;
                    while ((rd = in.read(buf)) != -1) {
                        sb.append(new String(buf, 0, rd));
                    }
                } else {
                    File outFile = new File(outdir, pathname);
                    // entries must not be written outside the import folder
                    if (!outFile.getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    Date archiveTime = new Date(entry.getTime());
                    // Parent folders are created on demand, so entries can arrive in any order.
                    File parent = new File(outFile.getParent());
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }

                    FileOutputStream out = new FileOutputStream(outFile);
                    buf = new byte[4196];
                    int rd;
                    while ((rd = in.read(buf)) != -1) {
                        out.write(buf, 0, rd);
                    }
                    out.close();
                    // Extracted files keep the archive's timestamps rather than the time they were
                    // extracted.
                    outFile.setLastModified(archiveTime.getTime());
                }
            }
            zf.close();
            if (sb.length() > 0) {
                XMLReadUtil xml = new XMLReadUtil(sb.toString());
                xml.setFileName(f.getName());
                String token;
                while ((token = xml.nextToken()) != null) {
                    if (token.equals("raltaRen-Werks-Icon")) {
                        try {
                            if (sbi.getParentMap() != null) {
                                readTree(sbi.getParentMap().getMapIcon(), true, xml);
                            } else {
                                readTree(map.getMapIcon(), true, xml);
                            }
                        } catch (Exception ex) {
                            // A user cancel is not reported as an error.
                            if (!ex.getMessage().equals("Load cancelled")) {
                                Mapper.updateDebug(ex);
                                mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
                            }
                        }
                        // Any progress monitor left open by readTree is closed after each icon
                        // block.
                        if (loadPM != null) {
                            loadPM.close();
                            loadPM = null;
                        }
                    } else {
                        xml.tokenSkip();
                    }
                }
                if (!xml.isValid()) {
                    mapper.showConnectionMessage(Mapper.res.getString("io") + xml.getErrorString(), false);
                }
            }
            Mapper.iconOverlay.initIcons();
            // The tree model is reloaded on the Swing event thread.
            Runnable r = new Runnable() {

                public void run() {
                    tm.reload(map.getMapIcon());
                }
            };
            Util.runOnDispatchThread(r);
            Mapper.csp.setConvertTag(null);
            // The old icon is removed only after the replacement has been read.
            deleteAction(sbi, false);
        } catch (Exception ex) {
            Mapper.updateDebug(ex);
            mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
        } finally {
            // importRoot is cleared on every exit, so later paths are not resolved under this
            // import's folder.
            System.setProperty("importRoot", "");
        }
    }

}
