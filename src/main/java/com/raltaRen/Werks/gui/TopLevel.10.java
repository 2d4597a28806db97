package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.panels.NotePane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CampaignIcon;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.jdesktop.swingworker.SwingWorker;

public class TopLevel extends MyFrame implements KeyListener {
	
	private Mapper mapper = Mapper.getInstance();
	private JMenu fileMenu;
	private final List<MapDisplay> mapList = Collections.synchronizedList(new ArrayList<MapDisplay>());
	private HashMap<Long, BaseIcon> iconTable = new HashMap<Long, BaseIcon>();
	private boolean exportingCampaign;
	private ArrayList<LoadedMap> loadedMapList;
	private ProgressMonitor loadPM;
	private File exportDir;
	CampaignIcon campaign;
	final CampaignTreeModel tm = new CampaignTreeModel(null, true);
	public MapDisplay map;
	public DnDJTree cTree;
	public boolean ignoreAllMissingFiles;
	public JTextArea noteText = new JTextArea();
	NotePane dmNoteText;
	public String fileName;

	JToggleButton roundToggle;
	BaseIcon adventureRoot;
	BaseIcon mapRoot;
	BaseIcon charRoot;
	BaseIcon npcRoot;
	BaseIcon itemRoot;
	BaseIcon imageRoot;
	BaseIcon soundRoot;
	BaseIcon docRoot;
	BaseIcon movieRoot;
	BaseIcon urlRoot;
	private boolean campaignImported;
    boolean modified;

    public String greetingImage;
    public String greetingSound;
    public String greetingMsg;
    private ArrayList<ScriptObj> scriptList = new ArrayList<ScriptObj>();
	private HashMap<JMenuBar, Undo> undoMenuTable = new HashMap<JMenuBar, Undo>();
	
	class CampaignLoader extends SwingWorker<Void, Void> {
 		String fn;
 		boolean supress_modify;
 		CampaignLoader() {
 			this(null, false);
 		}
 		CampaignLoader(String fn, boolean supress_modify) {
 			this.fn = fn;
 			this.supress_modify = supress_modify;
 		}
 		protected Void doInBackground() throws Exception {
            // In Demo3 nothing is opened, but done still re-enables input.
            if (!Mapper.isDemo3()) {
            	// When supress_modify is set, modified is cleared before openCampaignAction runs.
            	if (supress_modify)
            		modified = false;
	            mapper.disableInput();
	            openCampaignAction(fn);
            }
            return null;
        }
 		protected void done() {
 			fn = null;
            mapper.enableInput();
        }
 	}
	
	/**
	 * This walks nodes in getNextNode order from rbi up to, but not including, endNode. Players,
	 * parties and party members are never written.
	 */
	public void writeTree(XMLUtil xml, BaseIcon rbi, BaseIcon endNode) throws IOException {
		BaseIcon bi = rbi;
		while (bi != null && bi != endNode) {
			if (bi.isPlayer() || bi.isParty() || bi.isPartyMember()) {
				bi = (BaseIcon) bi.getNextNode();
				continue;
			}
			// The campaign node is made immutable only while it writes itself, then made mutable
			// again.
			if (bi.isCampaign()) {
				bi.setMutable(false);
			}
			bi.writeXML(xml);
			if (bi.isCampaign()) {
				bi.setMutable(true);
			}
			bi = (BaseIcon) bi.getNextNode();
		}
		// Targeting links are written in a second pass, after every node has been written.
		for (bi = rbi; bi != null && bi != endNode; bi = (BaseIcon) bi.getNextNode()) {
			if (bi.isMap()) {
				for (BaseIcon tbi : bi.getParentMap().getIcons()) {
					BaseIcon[] targets = tbi.getTargets();
					if (targets != null && targets.length > 0) {
						xml.startBlock("target-info");
						xml.addTag("targeter", tbi.getId());
						xml.startBlock("targets");
						for (BaseIcon obi : targets)
							xml.addTag("target", obi.getId());
						xml.finishBlock();
						xml.finishBlock();
					}
				}
			}
		}
		// Encounter NPCs are added only for a normal save, not an export. Each entry of the NPC
		// list is an array whose first element is the icon id. Ids not found in the tree are
		// skipped. An NPC used by several encounters is written once per use.
		if (!exportingCampaign) {
			ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
			for (bi = rbi; bi != null && bi != endNode; bi = (BaseIcon) bi.getNextNode()) {
				if (bi.isMap()) {
					for (BaseIcon tbi : bi.getParentMap().getIcons()) { 
						if (tbi.isEncounter()) {
							Object[] o = ((EncounterIcon) tbi).getNpcList();
							for (int i = 0; i < o.length; i++) {
								Object[] oo = (Object[]) o[i];
								BaseIcon ttbi = findIconInTree((Long) oo[0]);
								if (ttbi != null)
									al.add(ttbi);
							}
						}
					}
				}
			}
			if (al.size() > 0) {
				xml.startBlock("encounter-npcs");
				for (BaseIcon bbi : al)
					bbi.writeXML(xml);
				xml.finishBlock();
			}
		}
	}

	/**
	 * When failed is true, modified ends up false; a successful load leaves it true. The
	 * "reallyLoading" and "importRoot" properties set by prepForImport are cleared here.
	 */
	private void campaignEnd(boolean failed) {

		if (loadPM != null) {
			loadPM.close();
			loadPM = null;
		}

		Mapper.csp.setConvertTag(null);
		Mapper.fixScriptsCSP();
		FileUtil.clearLocateDirs();
		System.clearProperty("reallyLoading");
		mapper.resetStatus();
		System.setProperty("importRoot", "");
        ignoreAllMissingFiles = false;
        setModified(!failed);
        saveConfig();
        startAutoSave();

        if (Mapper.config.useBonjour())
        	((BonjourUpdate) Mapper.bonjourUpdate).updateCharSheets();
	}

	/**
	 * Autosave is stopped before the data is cleared, so no save runs against a half-empty
	 * campaign.
	 */
	private void prepForImport(File f) {

		stopAutoSave();

		String tfn = f.getName();
		// Only an extension of up to three characters is stripped. For "game.kwc", 8 - 4 = 4, so
		// fileName is "game" and content goes under "/Imported/game".
		if ((tfn.length() - tfn.lastIndexOf('.')) <= 4)
            fileName = tfn.substring(0, tfn.lastIndexOf('.'));
		else
			fileName = null;

        if (fileName != null)
        	System.setProperty("importRoot", "/Imported/" + fileName);
        else
        	System.setProperty("importRoot", "");

		clearAllData();
    	urlRoot = null;
    	movieRoot = null;
    	docRoot = null;
    	soundRoot = null;
    	imageRoot = null;
    	itemRoot = null;
    	npcRoot = null;
    	charRoot = null;
    	mapRoot = null;
    	adventureRoot = null;
		loadedMapList = null;
		System.setProperty("reallyLoading", "true");
		
        setStatusText(Mapper.res.getString("importCamp2") + f.getName() + "...");
	}

	private void importCampaignXML(File f) throws ZipException, IOException {

		prepForImport(f);

        ZipFile zf = new ZipFile(f);
        // This depends on the "importRoot" property that prepForImport has just set, so
        // prepForImport must run first.
        File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
        StringBuilder sb = new StringBuilder();
        Enumeration e = zf.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            if (entry.isDirectory())
                continue;
            String pathname = entry.getName();
            InputStream in = zf.getInputStream(entry);

            // The campaign data entry is gathered in memory for parsing instead of being written
            // to disk.
            if (pathname.equals("export_data")) {
            	int rd;
                byte[] buf = new byte[4196];
                while ((rd = in.read(buf)) != -1)
                    sb.append(new String(buf, 0, rd));
            } else {
            	File outFile = new File(outdir, pathname);
            	// Entries whose path resolves outside the import directory are skipped, not
            	// written.
            	if (!isInsideDir(outdir, outFile))
            		continue;

            	Date archiveTime = new Date(entry.getTime());

            	File parent = new File(outFile.getParent());

            	if (parent != null && !parent.exists()) {
                	parent.mkdirs();
            	}
            	FileOutputStream out = null;
            	int rd;
            	byte[] buf = new byte[4196];
            	// If the stream cannot be opened at the entry's full path, the file is retried by
            	// its bare name directly under the import directory. If that also fails, the error
            	// is logged and the entry is dropped.
            	try {
                	out = new FileOutputStream(outFile);
            	} catch (IOException ex) {
            		// try filename without any directory info
            		outFile = new File(outdir, outFile.getName());
            		try {
            			out = new FileOutputStream(outFile);
            		} catch (IOException exx) {
            			Mapper.updateDebug(exx);
            		}
            	}
            	if (out != null) {
            		while ((rd = in.read(buf)) != -1)
                    	out.write(buf, 0, rd);
                	out.close();
                	// This keeps the archive's timestamp on the extracted file.
                	outFile.setLastModified(archiveTime.getTime());
            	}
            }
        }

      	zf.close();

    	// parse the exported campaign data
        BaseIcon rbi = new BaseIcon("root", false);
        if (sb.length() > 0) {
        	XMLReadUtil xml = new XMLReadUtil(sb.toString());
        	String token;
            while ((token = xml.nextToken()) != null) {
                if (token.equals("raltaRen-Werks-Campaign")) {
                    try {
                        readTree(rbi, false, xml);
                    } catch (Exception ex) {
                    	// A cancelled load is not reported to the user. Any other failure is
                    	// shown, and parsing goes on with the next token.
                    	if (!"Load cancelled".equals(ex.getMessage())) {
                    		if (Mapper.vdebug)
                        		Mapper.updateDebug(ex);
                        	mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
                    	}
                    }
                    // The progress monitor is closed after each campaign block, whether reading
                    // succeeded or not.
                    if (loadPM != null) {
                    	loadPM.close();
                    	loadPM = null;
                    }
                } else
                	xml.tokenSkip();
            }
            if (!xml.isValid())
                mapper.showConnectionMessage(Mapper.res.getString("io") + xml.getErrorString(), false);

            // The import counts as a modification, so the user is prompted to save it.
            campaignEnd(false);

            SendMsg.clearAll();
            final BaseIcon frbi = rbi;
            // The runnables below are queued on the one event queue and run in this order: tree
            // root, tree model, round panel, scripts, maps, then the final status and input
            // re-enable.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	tm.setRoot(frbi);
                	try {
		            	createRoots();
                	} catch (Exception e) {
		            	newCampaign(Mapper.res.getString("campaign"));
                	}
                }
            });
            buildPartyNode();
        	if (Mapper.config.calendarEnabled()) {
            	if (mapper.calIcon == null)
            		mapper.calIcon = new NewCalIcon2();
            	mapper.addCalIcon();
        	} else
        		if (!Mapper.config.calendarEnabled())
            		mapper.removeCalIcon();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	cTree.setModel(tm);
                }
            });
        	SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	if (Mapper.roundPanel != null) {
                		roundToggle.setSelected(true);
                		if (Mapper.config.useBigRP())
                			mapper.addRoundPanel();
                	}
                }
            });
        	EventQueue.invokeLater(new Runnable() {
        		public void run() {
        			startScripts();
        		}
        });
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	initialLoadMaps();
                }
            });
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	mapper.resetStatus();
                	startAutoSave();
                	Mapper.iconOverlay.initIcons();
                	if (map != null)
                		cTree.scrollPathToVisible(new TreePath(map.getMapIcon().getPath()));
                	mapper.enableInput();
                	setStatusText("Game On!");
                }
            });
            campaignImported = true;
        } else {
        	campaignEnd(false);
            SendMsg.clearAll();
	        newCampaign(Mapper.res.getString("campaign"));
        }
	}

	/**
	 * Both paths are made canonical first, so ".." parts and links are resolved before comparing.
	 * The prefix gets a trailing separator so that "/c/game2" is not taken as inside "/c/game";
	 * the directory itself is not counted as inside it.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

    /**
     * Each early return after the prompts restarts the autosave stopped here.
     */
    public void importCampaign() {
    	stopAutoSave();
		// In Demo2 mode the unsaved-changes and locked-sheet prompts are skipped.
		if (campaign != null && !Mapper.isDemo2()) {
			if (modified) {
				int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("cmodMsg") , Mapper.res.getString("cmodT"), JOptionPane.YES_NO_OPTION);
				if (r == JOptionPane.NO_OPTION) {
					startAutoSave();
					return;
				}
			}
			boolean ask_about_edit = false;
			// A single locked character sheet is enough to ask before it is discarded.
			for (BaseIcon bi : iconTable.values()) {
				if (bi.csIsLocked()) {
					ask_about_edit = true;
					break;
				}
			}
			if (ask_about_edit) {
				int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("csed") + Mapper.res.getString("lMsg") , Mapper.res.getString("abandon"), JOptionPane.YES_NO_OPTION);
				if (r == JOptionPane.NO_OPTION) {
					startAutoSave();
					return;
				}
			}
		}
        File f;
        if (!Mapper.isMacUI) {
    		JFileChooser chooser = new JFileChooser();
    		ExampleFileFilter filter = new ExampleFileFilter(new String[]{"kwc"}, Mapper.res.getString("kwc"));
    		chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
    		chooser.setDialogTitle(Mapper.res.getString("importCamp1"));
    		if (exportDir != null && exportDir.exists() && exportDir.isDirectory())
    			chooser.setCurrentDirectory(exportDir);
    		else
    			chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
    		int rc = chooser.showOpenDialog(Mapper.getFrame());
            if (rc != JFileChooser.APPROVE_OPTION || Mapper.isDemo3())
            	return;
            f = chooser.getSelectedFile();
        } else
        	f = FileUtil.macChooseFile(Mapper.res.getString("importCamp1"), exportDir, null, true, new String[] { ".kwc" }, false, true);
        if (f == null)
        	return;
        
        if (f.exists() && !f.isDirectory() && f.canRead()) {
        	// The chosen folder is remembered and stored in the config as the start folder for the
        	// next import.
        	exportDir = f.getParentFile();
       		Mapper.config.setLastExportDir(exportDir.getAbsolutePath());
       		
       		try {
           		importCampaignXML(f);
       		} catch (Exception ex) {
       			// A failed import is not marked modified, and it leaves an empty campaign with
       			// input enabled.
       			Mapper.updateDebug(ex);
                campaignEnd(true);
       			mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
        		newCampaign(Mapper.res.getString("campaign"));
        		mapper.enableInput();
       		}
            return;
        } else {
        	JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("readErr1"));
        }
    }

    /**
     * This mirrors the exporting state in a system property that other code can read.
     */
    private void setExporting(boolean b) {
    	System.setProperty("Exporting", Boolean.valueOf(b).toString());
    }

    public void exportCampaign() {
        String fn = loadSaveDialog(false, true);

        if (fn != null && !Mapper.isDemo2()) {
            File f = new File(fn);
            // The overwrite question is asked only outside the Mac UI.
            if (f.exists() && !Mapper.isMacUI) {
            	int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("owMsg"), Mapper.res.getString("owMsg2"), JOptionPane.YES_NO_OPTION);
            	if (r == JOptionPane.NO_OPTION)
            		return;
        	}
        	stopAutoSave();
            setStatusText(Mapper.res.getString("exportCamp1") + f.getName() + "...");
        	// This flag makes writeTree leave out the encounter NPC block during an export.
        	exportingCampaign = true;
    		setExporting(true);
            try {
            	// Campaign data goes into an archive entry named "export_data"; importCampaignXML
            	// reads that same name back.
            	XMLUtil xml = new XMLUtil(f.getAbsolutePath(), 1);
            	xml.addEntry("export_data");
            	xml.startBlock("raltaRen-Werks-Campaign");
            	xml.addTag("def-name", Mapper.config.getDef());
            	if (mapper.calIcon != null)
            		mapper.calIcon.writeXML(xml);
            	// The tag holds the path as it will be in the export, and the file itself is added
            	// to the archive.
            	xml.addTag("greeting-image", FileUtil.fixForExport(greetingImage));
            	xml.addFile(greetingImage);
                xml.addTag("greeting-sound", FileUtil.fixForExport(greetingSound));
                xml.addFile(greetingSound);
                xml.addTag("greeting-msg", greetingMsg);
            	// The tree is locked for the whole walk, so its nodes cannot change between the
            	// node pass and the target pass.
            	synchronized (tm) {
            		BaseIcon bi = (BaseIcon) tm.getRoot();
            		while (bi != null) {
            			// Unlike writeTree, the tree root itself is skipped here.
            			if (bi == tm.getRoot() || bi.isPlayer() || bi.isParty() || bi.isPartyMember()) {
                			bi = (BaseIcon) bi.getNextNode();
            				continue;
            			}
            			if (bi.isCampaign()) {
        					bi.setMutable(false);
        				}
        				bi.writeXML(xml);
        				if (bi.isCampaign()) {
        					bi.setMutable(true);
        				}
            			bi = (BaseIcon) bi.getNextNode();
            		}
            		for (bi = (BaseIcon) tm.getRoot(); bi != null; bi = (BaseIcon) bi.getNextNode()) {
            			if (bi.isMap()) {
            				for (BaseIcon tbi : bi.getParentMap().getIcons()) { 
            					BaseIcon[] targets = tbi.getTargets();
            					if (targets != null && targets.length > 0) {
            						xml.startBlock("target-info");
            						xml.addTag("targeter", tbi.getId());
            						xml.startBlock("targets");
            						for (BaseIcon obi : targets)
            							xml.addTag("target", obi.getId());
            						xml.finishBlock();
            						xml.finishBlock();
            					}
            				}
            			}
            		}
            	}
            	if (Mapper.roundPanel != null)
            		Mapper.roundPanel.writeXML(xml);
            	
            	Object[] dmNotes = dmNoteText.getNotes();
            	if (dmNotes != null && dmNotes.length > 0) {
            		xml.startBlock("dm-notes");
            		for (Object oo : dmNotes) {
            			Object[] notes = (Object[]) oo;
            			String title = (String) notes[0];
            			String text = (String) notes[1];
            			// A note is written only when its title or text is non-empty. Element 0 is
            			// the title and element 1 the text.
            			if ((title != null && title.length() > 0) || (text != null && text.length() > 0)) {
            				xml.startBlock("note");
            				xml.addTag("title", CSParser.procData(title, false));
            				xml.addTag("text", CSParser.procData(text, true));
            				xml.finishBlock();
            			}
            		}
            		xml.finishBlock();
            	}
            	xml.addTag("notes", noteText.getText());
            	if (mapList.size() > 0) {
            		xml.startBlock("loaded-maps");
            		// Iterating over an array copy keeps the synchronized list from being changed
            		// during the loop.
            		MapDisplay[] maps = mapList.toArray(new MapDisplay[0]);
            		for (MapDisplay md : maps) {
            			xml.startBlock("loaded-map");
            			xml.addTag("map-id", md.getMapIcon().getId());
            			// Exactly the map on display is flagged as current.
            			xml.addTag("current", (map == md));
            			if (md.getFrame() != null)
            				xml.addTag("bounds", md.getFrame().getBounds());
            			xml.finishBlock();
            		}
            		xml.finishBlock();
            	}
            	if (Mapper.config.saveChat()) {
            		Object[] o = (Object[]) Mapper.chatPanel.getChatHistory();
            		if (o != null && o.length > 0) {
            			xml.startBlock("chat-history");
            			for (Object oo : o)
            				((ChatText) oo).writeXML(xml);
            			xml.finishBlock();
            		}
            		ChatText[] l = Mapper.chatPanel.getClientChatHistory();
            		if (l != null && l.length > 0) {
            			xml.startBlock("client-chat-history");
            			for (ChatText ct : l)
            				ct.writeXML(xml);
            			xml.finishBlock();
            		}
            	}
            	if (scriptList != null && scriptList.size() > 0) {
            		xml.startBlock("scripts");
            		for (ScriptObj so : scriptList)
            			so.writeXML(xml);
            		xml.finishBlock();
            	}
            	xml.finishBlock();
            	xml.closeEntry();
            	xml.writeFiles();
            	xml.finish();
            } catch (FileNotFoundException e) {
            	Mapper.updateDebug(e);
            	JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("fnf") + e);
            } catch (IOException e) {
            	Mapper.updateDebug(e);
            	JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("io") + e);
            } catch (Exception e) {
    			Mapper.updateDebug(e);
            	JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("unknown") + e);
            }

        	// These resets run after every outcome, because all exceptions are caught above.
        	exportingCampaign = false;
        	setExporting(false);
        	mapper.resetStatus();
        	startAutoSave();
            FileUtil.clearRemapList();
            setStatusText(Mapper.res.getString("exportCamp2") + f.getName() + ".");
        }
    }
    
	private void removeRecentItems() {
		for (Component c : fileMenu.getPopupMenu().getComponents()) {
			// Every item this class adds is tagged with "recentItem", so a rebuild removes only
			// those. getComponents returns a copy, so removing inside the loop is allowed.
			if (c instanceof JComponent && ((JComponent) c).getClientProperty("recentItem") != null)
				fileMenu.remove(c);
		}
	}    
	
	private void buildRecentMenu() {
        
		removeRecentItems();

        if (Mapper.config.recentFiles().size() > 0 && !Mapper.isDemo2()) {
        	ArrayList<String> al = new ArrayList<String>();
        	// An array copy is iterated because entries are removed from the config list during
        	// the loop.
        	String[] recentFiles = Mapper.config.recentFiles().toArray(new String[0]);
        	for (String n : recentFiles) {
        		File f = new File(n);
            	// Missing files and repeated paths are dropped from the stored recent list as well
            	// as the menu.
            	if (!f.exists() || al.contains(n)) {
            		Mapper.config.recentFiles().remove(n);
            	} else {
            		final String fn = n;
            		JMenuItem mi;
            		mi = fileMenu.add(new JMenuItem(f.getName(), ImageCache.getIcon("OpenCampaignMenu",
							"open.gif")));
            		mi.putClientProperty("recentItem", mi);
            		mi.addActionListener(new ActionListener() {
            			public void actionPerformed(ActionEvent e) {
            				new CampaignLoader(fn, false).execute();
            			}
            		});
            		al.add(n);
            	}
        	}
        }
        if (!Mapper.isMac) {
        	MyMenuSeparator sep = new MyMenuSeparator();
			// The separator and Exit item are tagged as well, so each rebuild replaces them
			// instead of adding another pair.
			sep.putClientProperty("recentItem", sep);
            fileMenu.add(sep);
        	JMenuItem mi = fileMenu.add(new JMenuItem(Mapper.res.getString("exitMenu")));
        	mi.putClientProperty("recentItem", mi);
            // The final true makes the shortcut fire on key release.
            mi.setAccelerator(KeyStroke.getKeyStroke(
                     KeyEvent.VK_Q, Toolkit. getDefaultToolkit().getMenuShortcutKeyMask(),
                     true));
            mi.setMnemonic('x');
            mi.addActionListener(new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
                    if (map != null)
                    	map.setCursor(Cursor.getDefaultCursor());
            		mapper.disableInput();
                	fileExit_actionPerformed(null);
                	mapper.enableInput();
            	}
            });
        }
	}
	
	/**
	 * Only the undo handler registered for this menu bar is dropped.
	 */
	public void removeMenuBar(JMenuBar m) {
			undoMenuTable.remove(m);
	}
}
