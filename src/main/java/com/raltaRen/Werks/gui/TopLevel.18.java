package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.dialogs.EditIconDialog;
import com.raltaRen.Werks.gui.dialogs.GridDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.EncounterIcon;
import com.raltaRen.Werks.icons.FolderIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FilePreviewer;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Main frame. It tracks the loaded maps and the current map, and creates campaign tree nodes in
 * response to menu actions.
 */
public class TopLevel extends MyFrame
                      implements KeyListener {
    private Mapper mapper = Mapper.getInstance();

    /**
     * Holds every MapDisplay currently loaded, including the current one unless it is being
     * switched.
     */
    private final List<MapDisplay> mapList =
      Collections.synchronizedList(new ArrayList<MapDisplay>());

    
    final CampaignTreeModel tm =
      new CampaignTreeModel(null, true);
    
    JMenuItem mapItem;
    
    // The current map window
    
    public MapDisplay map;
    
    public final JTabbedPane mapPane =
        new MyTabPane();

    public DnDJTree cTree;
    
    JToggleButton zoomToggle;
    
    public void loadMap(MapIcon mi) {
      MapDisplay md = mi.getParentMap();
      // mapList does not check for duplicates, so loading the same map twice adds it twice.
      mapList.add(md);
      try {
        md.loadMapImage();
        if (Mapper.config.mapsDocked()) {
            mapPane.addTab(mi.toString(), md.getScrollComponent());
        } else {
            md.dockMap();
        }
      } catch (OutOfMemoryError e) {
        JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("noMem"));
      }
      setStatusText(Mapper.res.getString("loadMap") + mi);
      md.setBounds();

      // Center the docked map once the tab has been laid out
      if (Mapper.config.mapsDocked()) { 
        final MapDisplay fmd = md;
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            Util.centerOn(fmd, fmd.getMapPoint(), false);
          }
       });
      }
    }


    /**
     * Shows the given map, or the map selected in the campaign tree when imi is null.
     */
    public void loadMapAction(MapIcon imi, final boolean from_campaign_load) {

        // With no argument the map comes from the tree selection. If nothing is selected, or the
        // selection is not a MapIcon, the call returns quietly.
        if (imi == null) {
            Object o = cTree.getLastSelectedPathComponent();
            if (o == null ||
                    !(o instanceof MapIcon)) {
                return;
            }
            imi = (MapIcon)o;
        } else {
            cTree.scrollPathToVisible(new TreePath(imi.getPath()));
        }

        // Asking for the map that is already current does nothing, apart from the tree scroll
        // above.
        if (map != imi.getParentMap()) {
            MapDisplay tmd = null;
            
            // The array is a snapshot of the synchronized list, so the loop is not disturbed by
            // adds or removes made while it runs.
            MapDisplay[] maps = (MapDisplay[])mapList.toArray(new MapDisplay[0]);
            
            for (int i = 0; i < maps.length; i++) {
                tmd = maps[i];
                
                // A map that is already loaded is only brought forward and focused. Its image is
                // not reloaded and no CurrentMap change is fired.
                if (tmd == imi.getParentMap()) {
                    setCurrentMap(tmd);
                    
                    updateNode(tmd.getMapIcon());
                    
                    if (Mapper.config.mapsDocked()) {
                        mapPane.setSelectedComponent(map.getScrollComponent());
                    } else {
                        map.showMap();
                    }
                    
                    map.requestFocus();
                    
                    return;
                }
            }
            
            // Listeners get the old map with a null new value before the new map is announced.
            // Zoom is switched off through zoomAction so its side effects run, not just the toggle
            // state.
            if (map != null) {
                mapper.firePropertyChange("CurrentMap", map, null);
                Mapper.clearMapThumbWindow();
                if (zoomToggle.isSelected()) {
                    zoomToggle.setSelected(false);
                    zoomAction();
                }
                
                // Unless the machine is configured as big, the outgoing map is unloaded and
                // dropped from mapList and the tab pane. On a big machine it stays in mapList, so
                // a later switch back finds it in the loop above without reloading its image.
                if (!Mapper.config.bigMachine()) {
                    if (Mapper.getCurrentDiceDialogIcon() != null) {
                        Mapper.getCurrentDiceDialogIcon().showQDD(false);
                    }
                    mapList.remove(map);
                    map.undisplay();
                    
                    // Either exception is swallowed so a failed tab removal cannot stop the map
                    // switch.
                    try {
                        mapPane.remove(map.getScrollComponent());
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // OK
                    } catch (IllegalArgumentException e) {
                      // OK
                    }
                    map = null;
                }
            }

            final MapDisplay fmd = imi.getParentMap();
            // The current map stays null from here until the deferred load below finishes, so code
            // that runs in between sees no current map.
            map = null;
            mapList.add(fmd);
            
            updateNode(imi);
            
            // Loading is deferred to a later event. Input stays disabled from the start of the
            // load until the nested runnable below has centered the map.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    mapper.disableInput();

                    try {
                        fmd.loadMapImage();
                        if (Mapper.config.mapsDocked()) {
                            // New tabs go in at index 0 and are selected, so the most recently
                            // loaded map is the leftmost tab.
                            mapPane.insertTab(fmd.getMapIcon().toString(), null, fmd.getScrollComponent(), null, 0);
                            mapPane.setSelectedIndex(0);
                        } else {
                            fmd.dockMap();
                        }  
                    } catch (OutOfMemoryError e) {
                        JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("noMem"));
                    }

                    // The map becomes current even when its image ran out of memory, after the
                    // message has been shown.
                    map = fmd;

                    if (mapItem != null) {
                      mapItem.setEnabled(true);
                    }
                    
                    setStatusText(Mapper.res.getString("loadMap") + map.getMapIcon());

                    map.setBounds();

                    // Centering and focus wait one more event so the newly inserted tab has been
                    // laid out. map is checked again because another action may have cleared it
                    // before this runs.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (map != null) {
                              Util.centerOn(map, map.getMapPoint(), true);
                              
                              map.requestFocus();
                              mapper.firePropertyChange("CurrentMap", null, map);
                            }

                            mapper.enableInput();

                            // A map opened as part of loading a campaign does not mark the
                            // campaign as modified. Only a user-driven switch does.
                            if (!from_campaign_load) {
                              setModified(true);
                            }
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Creates a new map through the grid dialog and adds it under the selected tree node.
     */
    
    public void newMapAction() {
        
        if (Mapper.isDemo3()) { return; }
        
        BaseIcon bi = (BaseIcon)cTree.getLastSelectedPathComponent();
        MapBackground mb = new MapBackground();

        // Have to nullify the current map
        
        MapDisplay tmap = map;
        map = null;

        // The previous map is put back on every way out of this method: when the dialog fails to
        // build, when it is cancelled, and before the old map is torn down on success.
        GridDialog gd;
        
        try {               
            gd = new GridDialog(Mapper.getFrame(), true, mb);
        } catch (Exception e) {
            Mapper.updateDebug(e);
            map = tmap;
            return;
        }
        
        if (gd.showDialog()) {
            
            // The old map is restored first so it can be undisplayed and taken out of mapList and
            // the tab pane.
            map = tmap;

            if (map != null) {
                Mapper.chatPanel.abort();
                
                if (zoomToggle.isSelected()) {
                    zoomToggle.setSelected(false);
                    zoomAction();
                }
                
                if (!Mapper.config.bigMachine()) {
                    map.undisplay();
                    
                    synchronized(mapPane) {
                        try {
                            mapPane.remove(map.getScrollComponent());
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // OK
                        } catch (IllegalArgumentException e) {
                          // OK
                        }
                    }
                    
                    mapList.remove(map);
                }
            }
            
            map = new MapDisplay();
            mapList.add(map);
            mb.loadImage(map);
            map.setMap(mb);

            Util.centerOn(map, map.getMapPoint(), false);
            
            mapper.firePropertyChange("CurrentMap", null, map);
            
            // The map name is the image file name without its extension, for example "Castle.JPG"
            // becomes "Castle" and "Keep.jpeg" becomes "Keep". The test ignores case but the cut
            // is made on the original name. Other extensions are kept, so "plan.bmp" stays
            // "plan.bmp".
            String min = new File(mb.getImageName()).getName();
            
            String lmin = min.toLowerCase();
            
            if ((lmin.endsWith(".jpg")) ||
                    (lmin.endsWith(".gif")) ||
                    (lmin.endsWith(".png"))) {
                min = min.substring(0, min.length() - 4);
            } else if (lmin.endsWith(".jpeg")) {
                min = min.substring(0, min.length() - 5);
            }
            
            MapIcon mi = new MapIcon(min);
            mi.setParentMap(map);
            
            map.setMapIcon(mi);

            synchronized(mapPane) {
                // The new map always gets tab 0 and is selected.
                mapPane.insertTab(map.getMapIcon().toString(), null, map.getScrollComponent(), null, 0);
                mapPane.setSelectedIndex(0);
            }
            
            // The new map node is appended as the last child of the node that was selected when
            // the action started.
            tm.insertNodeInto(mi, bi, bi.getChildCount());
            
            TreePath tp = new TreePath(mi.getPath());            
            cTree.scrollPathToVisible(tp);
            cTree.setSelectionPath(tp);

            if (mapItem != null) {
              mapItem.setEnabled(true);
            }
            
            Mapper.getInstance().firePropertyChange("PropChanged");
            
            if (Mapper.roundPanel != null) {
                Mapper.roundPanel.recreateMini();
            }
            
            // Focus is requested after the pending tab and tree updates have been handled.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    map.requestFocus();
                }
            });

        } else {
            map = tmap;
        }
    }
    
    public void newCharAction() {
        
        if (Mapper.isDemo2()) { return; }
        
        CharacterIcon ci = new CharacterIcon();
        
        ci.setDisplayCharSheet(true);
        
        EditIconDialog cd = new EditIconDialog(Mapper.getFrame(), ci,
                Mapper.res.getString("newChar"));

        // The character is added only when the edit dialog is confirmed.
        if (cd.showDialog()) {
            Mapper.iconOverlay.addIcon(ci);
            addIcon(null, ci);
        }
    }
    
    public void newFolderAction(BaseIcon bi) {
        
        String r = (String)JOptionPane.showInputDialog(Mapper.getFrame(), Mapper.res.getString("fol1"),
                Mapper.res.getString("fol2"), JOptionPane.PLAIN_MESSAGE, null, null, "Folder");
        
        // A cancelled dialog returns null and an empty name is refused, so neither creates a
        // folder.
        if (r != null && r.length() > 0) {
            FolderIcon fi = new FolderIcon(r, true);
            
            tm.insertNodeInto(fi, bi, bi.getChildCount());
            
            showNode(fi);
            
            Mapper.getInstance().firePropertyChange("PropChanged");
        }
    }
    
    public void newDocAction(BaseIcon bi) {
        
        File f;
        
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();

            // Add a custom file filter and make it the selected one
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "htm", "html", "txt" }, Mapper.res.getString("htmlType"));
            
            chooser.addChoosableFileFilter(filter);
            
            chooser.setFileFilter(filter);
            
            // Add file previewer
            chooser.setAccessory(new FilePreviewer(chooser));
            
            File ff = new File(Mapper.config.getDocDir());
            
            if (ff.exists() && ff.isDirectory()) {
                chooser.setCurrentDirectory(ff);
            } else {
                chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            }
            
            chooser.setDialogTitle(Mapper.res.getString("selDoc"));
            
            // The directory listener is attached only while the chooser is open and is removed as
            // soon as it returns.
            chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            int retval = chooser.showOpenDialog(Mapper.getFrame());
            
            chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            // 0 is JFileChooser.APPROVE_OPTION. Cancel or an error leaves the tree unchanged.
            if (retval != 0) {
                return;
            }
            
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("selDoc"),
    			Mapper.config.getDocDir(), true,
    			new String[] { ".htm", ".html", ".txt" }, true, true);    
        }
        
        // A null choice or a file that does not exist is ignored without a message.
        if (f != null && f.exists()) {
            
            // Files outside the content directory are refused with an error. The remembered
            // document directory changes only for an accepted file.
            if (FileUtil.withinContent(f)) {
                Mapper.config.setDocDir(f.getParent());
                
                DocIcon di = new DocIcon(f.getName());
                di.setFileName(f.getPath());
                
                tm.insertNodeInto(di, bi, bi.getChildCount());
                
                TreePath tp = new TreePath(di.getPath());
                cTree.scrollPathToVisible(tp);

                // A document added under a map node is also placed on that map.
                if (bi instanceof MapIcon) {
                  bi.getParentMap().AddIcon(di, false);
                }

            } else {
                JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
            }
        }
    }
    
    public void newUrlAction(BaseIcon bi) {
        
        Object [] message = new Object[1];
        
        JPanel p = new JPanel();
        
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(new JLabel(Mapper.res.getString("url0")));
        
        final JTextField nameText = new JTextField("URL");
        
        p.add(nameText);
        
        p.add(new JLabel(Mapper.res.getString("url1")));
        
        JTextField urlText = new JTextField();
        
        p.add(urlText);
        
        message[0] = p;
        
        // This is queued before the modal dialog opens, so it runs inside the dialog's event loop.
        // The preset name is then selected and typing replaces it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                nameText.selectAll();
                nameText.requestFocus();
            }
        });
        
        int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), message, Mapper.res.getString("url2"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        
        
        // A name and a URL are both required. A blank field, Cancel or closing the dialog adds
        // nothing.
        if (r == JOptionPane.OK_OPTION
                && nameText.getText().length() > 0 && urlText.getText().length() > 0) {
            
            UrlIcon di = new UrlIcon(nameText.getText(), true);
            di.setURL(urlText.getText());
            
            tm.insertNodeInto(di, bi, bi.getChildCount());
            
            TreePath tp = new TreePath(di.getPath());
            
            cTree.scrollPathToVisible(tp);

            if (bi instanceof MapIcon) {
                bi.getParentMap().AddIcon(di, false);
            }
            
        }
    }
    
    public void newNoteAction(BaseIcon bi) {
        
        Object[] message = new Object[4];
        
        JTextField tf = new JTextField();
        
        JTextArea txt = new JTextArea();
        JScrollPane sp = new JScrollPane();
        
        txt.setLineWrap(true);
        txt.setDragEnabled(true);
        txt.setWrapStyleWord(true);
        txt.setRows(10);
        txt.setColumns(60);
        sp.getViewport().add(txt, null);
        
        message[0] = Mapper.res.getString("nnote1");
        message[1] = tf;
        message[2] = Mapper.res.getString("nnote2");
        message[3] = sp;
        
        Focuser.focus(tf);
        
        int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, Mapper.res.getString("nnote3"),
                JOptionPane.OK_CANCEL_OPTION);
        
        // A note is created only when both its name and its text are non-empty.
        if (r == JOptionPane.OK_OPTION && txt.getText().length() > 0 && tf.getText().length() > 0) {
            
            NoteIcon ni = new NoteIcon();
            
            ni.setName(tf.getText());
            ni.setNote(txt.getText());
            
            tm.insertNodeInto(ni, bi, bi.getChildCount());
            
            TreePath tp = new TreePath(ni.getPath());
            cTree.scrollPathToVisible(tp);

            if (bi instanceof MapIcon) {
                bi.getParentMap().AddIcon(ni, false);
            }
        }
    }
    
    public void newImageAction(BaseIcon bi) {
        
        if (Mapper.isDemo2()) { return; }
        
        File f;
        
        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();

            // Add a custom file filter and make it the selected one
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "gif", "jpe", "jpg", "png" }, Mapper.res.getString("imgType"));
            
            ExampleFileView fileView = new ExampleFileView();
            
            fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
            fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
            fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
            fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
            
            chooser.setFileView(fileView);
            
            chooser.addChoosableFileFilter(filter);
            
            chooser.setFileFilter(filter);
            
            // Add file previewer
            chooser.setAccessory(new FilePreviewer(chooser));
            
            File ff = new File(Mapper.config.getImageDir());
            
            if (ff.exists() && ff.isDirectory()) {
                chooser.setCurrentDirectory(ff);
            } else {
                chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            }
            
            chooser.setDialogTitle(Mapper.res.getString("imgTitle"));
            
            chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            int retval = chooser.showOpenDialog(Mapper.getFrame());
            
            chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            if (retval != 0) {
                return;
            }

            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("imgTitle"),
    			Mapper.config.getImageDir(), true,
    			new String[] { ".gif", ".jpe", ".jpg", ".jpeg", ".png" }, true, true);
        }
        
        if (f != null && f.exists()) {
            
            // Same rule as for documents: only files inside the content directory are added, and
            // only they update the remembered image directory.
            if (FileUtil.withinContent(f)) {
                Mapper.config.setImageDir(f.getParent());
                
                ImgIcon imi = new ImgIcon(f.getName());
                imi.setFileName(f.getPath());
                
                tm.insertNodeInto(imi, bi, bi.getChildCount());
                TreePath tp = new TreePath(imi.getPath());
                cTree.scrollPathToVisible(tp);

                if (bi instanceof MapIcon) {
                  bi.getParentMap().AddIcon(imi, false);
                }
            } else {
                JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
            }
        }
    }
    
    public void newMovieAction(BaseIcon bi) {
        
        if (Mapper.isDemo2()) { return; }
        
        File f;

        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();

            // Add a custom file filter and make it the selected one
            ExampleFileFilter filter = new ExampleFileFilter(new String[] {
                "mov", "mpg", "mpeg", "avi", "swf" }, Mapper.res.getString("movType"));
            
            chooser.addChoosableFileFilter(filter);
            
            chooser.setFileFilter(filter);
            
            File ff = new File(Mapper.config.getMovieDir());
            
            if (ff.exists() && ff.isDirectory()) {
                chooser.setCurrentDirectory(ff);
            } else {
                chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            }
            
            chooser.setDialogTitle(Mapper.res.getString("movTitle"));
            
            chooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            int retval = chooser.showOpenDialog(Mapper.getFrame());
            
            chooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, FileUtil.pcl);

            if (retval != 0) {
                return;
            }

            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("movTitle"),
    			Mapper.config.getMovieDir(), true,
    			new String[] { ".mov", ".mpg", ".mpeg", ".avi", ".swf" },
    			true, true);
        }

        if (f != null && f.exists()) {
            
            // Same rule as for documents: only files inside the content directory are added, and
            // only they update the remembered movie directory.
            if (FileUtil.withinContent(f)) {
                Mapper.config.setMovieDir(f.getParent());
                
                MovieIcon imi = new MovieIcon(f.getName());
                imi.setFileName(f.getPath());
                
                tm.insertNodeInto(imi, bi, bi.getChildCount());
                
                TreePath tp = new TreePath(imi.getPath());
                cTree.scrollPathToVisible(tp);

                if (bi instanceof MapIcon) {
                  bi.getParentMap().AddIcon(imi, false);
                }
            } else {
                JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
            }
        }
    }
    
    public void newEncounterAction(MapDisplay md) {
        
        // A null display is ignored. The encounter is attached under that display's map icon and
        // placed on that display.
        if (Mapper.isDemo2() || md == null) { return; }
        
        BaseIcon bi = md.getMapIcon();

        EncounterIcon ei = new EncounterIcon(Mapper.res.getString("enTitle"), true);
        
        // Backing out of the encounter editor creates nothing.
        if (!ei.editEncounter(true)) {
            return;
        }
        
        tm.insertNodeInto(ei, bi, bi.getChildCount());
        
        TreePath tp = new TreePath(ei.getPath());
        cTree.scrollPathToVisible(tp);            

        md.AddIcon(ei, false);
    }
    
    public void editDice() {
        
        Object[] options = { Mapper.res.getString("ok"), Mapper.res.getString("cancel") };
        Object[] message = new Object[3];
        // One text field per die slot, indices 0 through 9.
        JTextField[] tf = new JTextField[10];

        JPanel p1 = new JPanel();
        
        JLabel l = new JLabel(Mapper.res.getString("diceDef"));
        
        p1.setLayout(new BoxLayout(p1, BoxLayout.Y_AXIS));
        
        for (int i = 0; i < 10; ++i) {
            JPanel p2 = new JPanel();
            
            p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
            
            p2.add(new JLabel(Integer.toString(i) + ": "));
            
            tf[i] = new JTextField(Mapper.config.getDie(i), 30);
            
            p2.add(tf[i]);
            
            p1.add(p2);
        }
        
        message[0] = l;
        message[1] = Mapper.res.getString("edDice1");
        message[2] = p1;
        
        int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, Mapper.res.getString("edDice2"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, options, options[0]);
        
        // The options are custom, so the result is the index of the clicked button. "ok" is index
        // 0, which equals OK_OPTION. Cancel gives 1 and closing the dialog gives -1.
        if (r != JOptionPane.OK_OPTION) return;

        // All ten slots are stored exactly as typed, empty ones included.
        for (int i = 0; i < 10; ++i) {
          Mapper.config.setDie(i, tf[i].getText());
        }
        
        saveConfig();
        SendMsg.customDice(null);
    }
    
    // Used to export custom dice definitions to a text file.
    
    public void exportDice() {
        
        File f;

        if (!Mapper.isMacUI) {
            JFileChooser chooser = new JFileChooser();

            ExampleFileFilter filter = new ExampleFileFilter(new String[] { "txt" }, Mapper.res.getString("textType"));
            
            chooser.addChoosableFileFilter(filter);
            
            chooser.setFileFilter(filter);
            
            chooser.setDialogTitle(Mapper.res.getString("ecdTitle"));
            
            chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
            
            int rc = chooser.showDialog(Mapper.getFrame(), Mapper.res.getString("saveMsg"));
            
            if (rc != JFileChooser.APPROVE_OPTION) { return; }
            
            // Demo mode stops here, after the chooser was approved and before anything is written.
            if (Mapper.isDemo()) { return; }
            
            f = chooser.getSelectedFile();
        } else {
            f = FileUtil.macChooseFile(Mapper.res.getString("ecdTitle"),
    			null, false, new String[] { ".txt" }, false, true);    
        }
        
        if (f == null) { return; }
        
        mapper.disableInput();
        
        // The check is case sensitive, so "dice" becomes "dice.txt" and "dice.TXT" becomes
        // "dice.TXT.txt".
        if (!f.getPath().endsWith(".txt")) {
            f = new File(f.getPath() + ".txt");
        }
        
        try {
            PrintStream ps = new PrintStream(new FileOutputStream(f));
            
            ps.println("# raltaRen.Werks Custom Dice File");
            ps.println("#");
            ps.println("# Format: Index{tab}Dice Expression");
            ps.println("#");
            ps.println("# Lines that begin with a `#' are ignored");
            ps.println("#");
            ps.println("# Index must be >= 0 and < 10");
            ps.println("#");

            // Only slots with a non-empty definition are written, one "index TAB expression" line
            // each. For example, slot 3 holding "2d6" gives the line "3\t2d6".
            for (int i = 0; i < 10; ++i) {
              if (Mapper.config.getDie(i) != null && Mapper.config.getDie(i).length() > 0) {
                ps.println(i + "\t" + Mapper.config.getDie(i));
              }
            }

            ps.flush();
            ps.close();
            
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("cdeMsg1"));
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("cdeMsg2") + e);
        }
        
        mapper.enableInput();
    }
}
