package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.icons.AdventureIcon;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.parser.XMLparser;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.EventQueue;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class TopLevel extends MyFrame implements KeyListener {

	private Mapper mapper = Mapper.getInstance();

	private ArrayList<LoadedMap> loadedMapList;

	private ProgressMonitor loadPM;

	final CampaignTreeModel tm = new CampaignTreeModel(null, true);

	public MapDisplay map;

	public DnDJTree cTree;

	JToggleButton roundToggle;

	BaseIcon mapRoot, charRoot, npcRoot, itemRoot, imageRoot, soundRoot, docRoot, movieRoot, urlRoot;

	public void importIcons(MapDisplay md, int type) {
		BaseIcon rbi = null;
		JFileChooser chooser = new JFileChooser();
		ExampleFileFilter filter = new ExampleFileFilter(new String[] { "kwi" }, Mapper.res.getString("kwi"));
		// A map display takes precedence over type. Only types 160, 150 and 140 pick a tree root;
		// any other type returns before a dialog is shown.
		if (md != null) {
			rbi = md.getMapIcon();
		} else if (type == 160) {
			rbi = npcRoot;
		} else if (type == 150) {
			rbi = charRoot;
		} else if (type == 140) {
			rbi = itemRoot;
		} else {
			return;
		}
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooser.setDialogTitle(Mapper.res.getString("importIcon1"));
		chooser.setMultiSelectionEnabled(true);
		// The stored import dir is the path of a previously chosen file, not a folder, so the
		// chooser opens in its parent.
		final File ff = new File(Mapper.config.getImportDir());
		if (ff.exists() && ff.isDirectory()) {
			chooser.setCurrentDirectory(ff);
		} else {
			chooser.setCurrentDirectory(ff.getParentFile());
		}
		int result = chooser.showOpenDialog(Mapper.getFrame());

		// When isDemo2 is true, nothing is imported even after the user approves the dialog.
		if (result == JFileChooser.APPROVE_OPTION && !Mapper.isDemo2()) {
			File[] files = chooser.getSelectedFiles();

			if (files.length > 0) {
				// Only the first selected file's path is stored for the next import.
				Mapper.config.setImportDir(files[0].getPath());
			}
			for (int i = 0; i < files.length; i++) {
				if (!files[i].exists() || files[i].isDirectory() || !files[i].canRead()) {
					continue;
				}
				String tfn = files[i].getName();

				// The extension test measures from the last dot, so "goblins.kwi" gives 11 - 7 = 4
				// and files land under "/Imported/goblins". A name like "a.jpeg" gives 5, so
				// importRoot is empty and files go straight into the content dir.
				if ((tfn.length() - tfn.lastIndexOf('.')) <= 4) {
					// importRoot is a JVM-wide system property. It is cleared after the file loop
					// and on the error return, so a later import does not inherit this file's
					// folder.
					System.setProperty("importRoot", "/Imported/" + tfn.substring(0, tfn.lastIndexOf('.')));
				} else {
					System.setProperty("importRoot", "");
				}
				try {
					ZipFile zf = new ZipFile(files[i]);
					File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
					StringBuilder sb = new StringBuilder();
					for (Enumeration e = zf.entries(); e.hasMoreElements();) {
						ZipEntry entry = (ZipEntry) e.nextElement();
						if (entry.isDirectory()) {
							continue;
						}
						String pathname = entry.getName(); // destination file
						// name
						InputStream in = zf.getInputStream(entry);
						// The "export_data" entry is never written to disk. Its text is collected
						// and parsed only after every other entry in the archive has been
						// extracted.
						if (pathname.equals("export_data")) {
							int count;
							byte[] buf = new byte[4196];
							while ((count = in.read(buf)) != -1) {
								sb.append(new String(buf, 0, count));
							}
							continue;
						}
						File tname = new File(pathname); // zip used / as path
						// separator
						File outFile = new File(outdir, tname.getName());
						Date archiveTime = new Date(entry.getTime());

						// outFile's parent is always outdir; the first extracted file creates
						// "Imported/<name>" if it is missing.
						File parent = new File(outFile.getParent());
						if (parent != null && !parent.exists()) {
							parent.mkdirs();
						}

						// Write file to disk
						FileOutputStream out = new FileOutputStream(outFile);
						int count;
						byte[] buf = new byte[4196];
						while ((count = in.read(buf)) != -1) {
							out.write(buf, 0, count);
						}
						out.close();
						// The extracted file keeps the timestamp stored in the archive rather than
						// the extraction time.
						outFile.setLastModified(archiveTime.getTime());
					}
					zf.close();
					// An archive without "export_data" still has its files extracted, but no icons
					// are read.
					if (sb.length() > 0) {
						XMLReadUtil xml = new XMLReadUtil(sb.toString());
						xml.setFileName(files[i].getName());

						String token;
						while ((token = xml.nextToken()) != null) {
							// Each icon block is read into the chosen root, and every other
							// top-level token is skipped.
							if (token.equals("raltaRen-Werks-Icon")) {
								try {
									readTree(rbi, true, xml);
								} catch (Exception ex) {
									// A cancelled load is silent; other read errors are logged and
									// shown, and the loop moves on to the next token.
									if (!ex.getMessage().equals("Load cancelled")) {
										Mapper.updateDebug(ex);
										mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
									}
								}
								// The progress monitor is closed after each icon block, so the
								// next block starts without one.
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
				} catch (Exception ex) {
					Mapper.updateDebug(ex);
					mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
					System.setProperty("importRoot", "");
					// One failing archive stops the whole batch and skips the property change and
					// tree refresh below.
					return;
				}

			}
			Mapper.getInstance().firePropertyChange("PropChanged");
			System.setProperty("importRoot", "");
			Mapper.csp.setConvertTag(null);
			Mapper.iconOverlay.initIcons();
			final BaseIcon finalParent = rbi;

			Runnable r = new Runnable() {
				public void run() {
					tm.reload(finalParent);
				}
			};
			// The tree model is reloaded on the dispatch thread, and only below the root the icons
			// were added to.
			Util.runOnDispatchThread(r);
			if (md != null && md.isCurrent()) {
				md.repaint(Mapper.getViewRect());
			}
		}
	}

	public void importDrawnItem(MapDisplay md) {
		md.getMapIcon();
		JFileChooser chooser = new JFileChooser();
		ExampleFileFilter filter = new ExampleFileFilter(new String[] { "kwd" }, Mapper.res.getString("kwd"));
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooser.setDialogTitle(Mapper.res.getString("importDI1"));
		final File ff = new File(Mapper.config.getImportDir());
		if (ff.exists() && ff.isDirectory()) {
			chooser.setCurrentDirectory(ff);
		} else {
			chooser.setCurrentDirectory(ff.getParentFile());
		}

		int result = chooser.showOpenDialog(Mapper.getFrame());

		if (result == JFileChooser.APPROVE_OPTION && !Mapper.isDemo2()) {
			File file = chooser.getSelectedFile();
			// The path is stored before the file is checked, so an unreadable choice still moves
			// the next dialog's start folder.
			Mapper.config.setImportDir(file.getPath());

			if (!file.exists() || file.isDirectory() || !file.canRead()) {
				return;
			}
			String tfn = file.getName();
			if ((tfn.length() - tfn.lastIndexOf('.')) <= 4) {
				System.setProperty("importRoot", "/Imported/" + tfn.substring(0, tfn.lastIndexOf('.')));
			} else {
				System.setProperty("importRoot", "");
			}
			try {
				ZipFile zf = new ZipFile(file);
				File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
				StringBuilder sb = new StringBuilder();
				for (Enumeration e = zf.entries(); e.hasMoreElements();) {
					ZipEntry entry = (ZipEntry) e.nextElement();
					if (entry.isDirectory()) {
						continue;
					}
					String pathname = entry.getName(); // destination file name
					InputStream in = zf.getInputStream(entry);
					if (pathname.equals("export_data")) {
						int count;
						byte[] buf = new byte[4196];
						while ((count = in.read(buf)) != -1) {
							sb.append(new String(buf, 0, count));
						}
						continue;
					}
					File tname = new File(pathname); // zip used / as path
					// separator
					File outFile = new File(outdir, tname.getName());
					Date archiveTime = new Date(entry.getTime());

					File parent = new File(outFile.getParent());
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}

					// Write file to disk
					FileOutputStream out = new FileOutputStream(outFile);
					int count;
					byte[] buf = new byte[4196];
					while ((count = in.read(buf)) != -1) {
						out.write(buf, 0, count);
					}
					out.close();
					outFile.setLastModified(archiveTime.getTime());
				}
				zf.close();
				if (sb.length() > 0) {
					XMLReadUtil xml = new XMLReadUtil(sb.toString());
					xml.setFileName(file.getName());

					String token;
					while ((token = xml.nextToken()) != null) {
						// Drawn items take the target map's current raw scale before they are
						// added to it.
						if (token.equals("drawn-item")) {
							DrawnItem di = new DrawnItem();
							di.readXML(xml);
							di.setRenderScale(md.getMap().getRawScale());
							md.getMap().addDrawnItem(di, false);
						} else {
							xml.tokenSkip();
						}
					}
					if (!xml.isValid()) {
						mapper.showConnectionMessage(Mapper.res.getString("io") + xml.getErrorString(), false);
					}
				}
			} catch (Exception ex) {
				Mapper.updateDebug(ex);
				mapper.showConnectionMessage(Mapper.res.getString("io") + ex, false);
				System.setProperty("importRoot", "");
				return;
			}
			Mapper.getInstance().firePropertyChange("PropChanged");
			System.setProperty("importRoot", "");
			Mapper.csp.setConvertTag(null);
			// md is dereferenced throughout this method, so it must be non-null.
			if (md.isCurrent()) {
				md.repaint(Mapper.getViewRect());
			}
		}
	}

	public void exportItem(BaseIcon bi) {
		File file;
		if (!Mapper.isMacUI) {
			JFileChooser chooser = new JFileChooser();
			ExampleFileFilter filter;

			if (bi instanceof AdventureIcon) {
				filter = new ExampleFileFilter(new String[] { "kwa" }, Mapper.res.getString("kwa"));
			} else {
				filter = new ExampleFileFilter(new String[] { "kwm" }, Mapper.res.getString("kwm"));
			}
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));

			if (bi instanceof AdventureIcon) {
				chooser.setDialogTitle(Mapper.res.getString("exportAdv"));
			} else {
				chooser.setDialogTitle(Mapper.res.getString("exportMap"));
			}

			if (bi instanceof AdventureIcon) {
				chooser.setSelectedFile(new File(Mapper.config.getContentDir() + "/" + bi.getName(false) + ".kwa"));
			} else {
				chooser.setSelectedFile(new File(Mapper.config.getContentDir() + "/" + bi.getName(false) + ".kwm"));
			}

			int result = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
			if (result != JFileChooser.APPROVE_OPTION) {
				return;
			}
			file = chooser.getSelectedFile();
		} else {
			String name = bi.currentName();
			if (bi instanceof AdventureIcon) {
				name = name + ".kwa";
			} else {
				name = name + ".kwm";
			}
			if (bi instanceof AdventureIcon) {
				file = FileUtil.macChooseFile(Mapper.res.getString("exportAdv"), name, false, new String[] { ".kwa" }, false,
						true);
			} else {
				file = FileUtil.macChooseFile(Mapper.res.getString("exportMap"), name, false, new String[] { ".kwm" }, false,
						true);
			}
		}
		if (file == null) {
			return;
		}
		// The extension is added if missing. An icon that is neither an adventure nor a map is
		// written under the chosen name unchanged.
		if (bi instanceof AdventureIcon && !file.getPath().endsWith(".kwa")) {
			file = new File(file.getPath() + ".kwa");
		} else if (bi instanceof MapIcon && !file.getPath().endsWith(".kwm")) {
			file = new File(file.getPath() + ".kwm");
		}

		// Overwrite is confirmed only on the non-Mac path. A result of 1 is JOptionPane.NO_OPTION.
		if (file.exists() && !Mapper.isMacUI) {
			int result = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("owMsg"),
					Mapper.res.getString("fae"), JOptionPane.YES_NO_OPTION);
			if (result == 1) {
				return;
			}
		}
		// setExporting(false) at the end runs after every catch branch, so the flag is cleared on
		// both success and failure.
		setExporting(true);
		try {
			XMLUtil xml = new XMLUtil(file.getAbsolutePath(), 1);
			// The entry name must stay "export_data"; the import methods read only an entry with
			// that name.
			xml.addEntry("export_data");
			if (bi instanceof AdventureIcon) {
				xml.startBlock("raltaRen-Werks-Adventure");
			} else {
				xml.startBlock("raltaRen-Werks-Map");
			}

			xml.addTag("def-name", Mapper.config.getDef());

			// find the node that follows bi's subtree, where writing stops
			BaseIcon pathIcon = bi;
			while (pathIcon != null && pathIcon.getNextSibling() == null) {
				pathIcon = (BaseIcon) pathIcon.getParent();
			}

			// writeTree writes from bi until it reaches this node, which limits the output to bi's
			// subtree.
			writeTree(xml, bi, (BaseIcon) pathIcon.getNextSibling());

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
		setExporting(false);
	}

	public void exportIcons() {
		TreePath selPaths[] = cTree.getSelectionPaths();

		File file;
		File pf = new File(Mapper.config.getContentDir());

		JFileChooser chooser = null;
		if (!Mapper.isMacUI) {
			chooser = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(new String[] { "kwi" }, Mapper.res.getString("kwi"));
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			chooser.setCurrentDirectory(pf);
			chooser.setDialogTitle(Mapper.res.getString("exportIcon"));
		}

		try {
			setExporting(true);
			for (int i = 0; i < selPaths.length; i++) {
				BaseIcon bi = (BaseIcon) selPaths[i].getLastPathComponent();
				// Only icons that are both mutable and playable are exported; the others are
				// skipped without a prompt.
				if (!bi.isMutable() || !bi.isPlayableIcon()) {
					continue;
				}

				if (!Mapper.isMacUI) {
					// Every exported icon gets its own save dialog, prefilled with its name in the
					// last folder used.
					chooser.setSelectedFile(new File(pf.toString() + "/" + bi.getName(false) + ".kwi"));

					int result = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
					if (result != JFileChooser.APPROVE_OPTION) {
						continue;
					}
					file = chooser.getSelectedFile();
				} else {
					file = FileUtil.macChooseFile(Mapper.res.getString("exportIcon"), pf, bi.getName(false) + ".kwi", false,
							new String[] { ".kwi" }, false, true);
				}

				if (file == null) {
					continue;
				}
				if (!file.getPath().endsWith(".kwi")) {
					file = new File(file.getPath() + ".kwi");
				}

				if (file.exists() && !Mapper.isMacUI) {
					int result = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("owMsg"),
							Mapper.res.getString("fae"), JOptionPane.YES_NO_OPTION);
					if (result == 1) {
						continue;
					}
				}

				// save the location for future icon export
				pf = file.getParentFile();
				// Each icon has its own try block, so one failed write is reported and the
				// remaining icons are still exported.
				try {
					XMLUtil xml = new XMLUtil(file.getAbsolutePath(), 1);
					xml.addEntry("export_data");
					xml.startBlock("raltaRen-Werks-Icon");

					xml.addTag("def-name", Mapper.config.getDef());

					bi.writeXML(xml);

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
			}
		} catch (Exception exx) {
			Mapper.updateDebug(exx);
		} finally {
			setExporting(false);
		}
	}

	public void exportDrawnItem(DrawnItem di) {
		File file;
		File pf = new File(Mapper.config.getContentDir());

		JFileChooser chooser = null;
		if (!Mapper.isMacUI) {
			chooser = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(new String[] { "kwd" }, Mapper.res.getString("kwd"));
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			chooser.setCurrentDirectory(pf);
			chooser.setDialogTitle(Mapper.res.getString("exportDI"));
		}

		try {
			setExporting(true);
			if (!Mapper.isMacUI) {
				chooser.setSelectedFile(new File(pf.toString() + "/" + di.getName() + ".kwd"));
				int result = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
				if (result != JFileChooser.APPROVE_OPTION) {
					setExporting(false);
					return;
				}
				file = chooser.getSelectedFile();
			} else {
				file = FileUtil.macChooseFile(Mapper.res.getString("exportDI"), pf, di.getName() + ".kwd", false,
						new String[] { ".kwd" }, false, true);
			}

			if (file == null) {
				setExporting(false);
				return;
			}
			if (!file.getPath().endsWith(".kwd")) {
				file = new File(file.getPath() + ".kwd");
			}

			if (file.exists() && !Mapper.isMacUI) {
				int result = JOptionPane.showConfirmDialog(Mapper.getFrame(), Mapper.res.getString("owMsg"),
						Mapper.res.getString("fae"), JOptionPane.YES_NO_OPTION);
				if (result == 1) {
					setExporting(false);
					return;
				}
			}
			try {
				XMLUtil xml = new XMLUtil(file.getAbsolutePath(), 1);
				// No wrapping block is written here. importDrawnItem looks for "drawn-item" tokens
				// directly inside "export_data".
				xml.addEntry("export_data");

				di.writeXML(xml);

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
		} catch (Exception exx) {
			Mapper.updateDebug(exx);
		} finally {
			setExporting(false);
		}
	}

	private boolean openCampaignXML(String f) throws ParseException, Exception {
		// Campaign files are gzip-compressed XML.
		return openCampaignXML(f, new GZIPInputStream(new FileInputStream(f)));
	}

	private boolean openCampaignXML(String f, GZIPInputStream gz) throws ParseException, Exception {
		XMLReadUtil xml = new XMLReadUtil(new XMLparser(gz));
		// The stream is closed right after the parser is built, so xml must not read from gz after
		// this point.
		gz.close();
		if (!xml.isValid()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Error loading campaign: " + xml.getErrorString());
			return false;
		}
		xml.setFileName(f);

		// create the tree and root objects
		urlRoot = movieRoot = docRoot = soundRoot = imageRoot = itemRoot = npcRoot = charRoot = mapRoot = null;
		loadedMapList = null;
		final BaseIcon rootIcon = new BaseIcon("root", false);
		String token;
		while ((token = xml.nextToken()) != null) {
			if (token.equals("raltaRen-Werks-Campaign")) {
				// The campaign is read into a fresh root. The visible model is untouched until
				// setRoot runs on the dispatch thread.
				readTree(rootIcon, false, xml);
			} else {
				xml.tokenSkip();
			}
		}
		if (!xml.isValid()) {
			// A parse error is thrown before messages are cleared or any model is swapped, so the
			// open campaign stays as it was.
			throw new ParseException(xml.getErrorString());
		}
		SendMsg.clearAll();

		// All runnables posted below share one event queue and run in posting order: roots, then
		// the tree model, maps, round panel, scripts, and finally input is enabled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				tm.setRoot(rootIcon);
				createRoots();
				buildPartyNode();
			}
		});

		if (Mapper.config.calendarEnabled()) {
			if (mapper.calIcon == null) {
				// The calendar icon is created once and reused on later loads.
				mapper.calIcon = new NewCalIcon2();
			}
			mapper.addCalIcon();
		} else if (!Mapper.config.calendarEnabled()) {
			mapper.removeCalIcon();
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				cTree.setModel(tm);
			}
		});

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				initialLoadMaps();
			}
		});

		if (Mapper.roundPanel != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					roundToggle.setSelected(true);
					if (Mapper.config.useBigRP()) {
						mapper.addRoundPanel();
					}
				}
			});
		}

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				startScripts();
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Mapper.iconOverlay.initIcons();
				// map is null when no map is open, and then nothing is scrolled.
				if (map != null) {
					cTree.scrollPathToVisible(new TreePath(map.getMapIcon().getPath()));
				}
				mapper.enableInput();
				setStatusText("Game On!");
			}
		});

		// This returns true before any of the posted tasks have run.
		return true;
	}
}
