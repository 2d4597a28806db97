/*
 * Provides a non-modal browser for icon definitions. On the master side it scans a folder of .kwi
 * archives on a background thread, extracts their images into the content folder and parses each
 * archive's export_data XML into a BaseIcon, keeping only icons whose kind matches the dialog's
 * type; otherwise the list is filled through setIcons. Choosing a list entry goes through
 * setCurrentIcon, which builds the preview panel and refuses to switch while the current icon's
 * character sheet is locked. The Add/Pick button and the draggable InfoLabel then pass the current
 * icon to the campaign tree, to SendMsg, or to a map. The system properties fullIconToString and
 * importRoot are global state that is set and cleared around showing the dialog and scanning.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KList;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IconBrowser extends MyDialog
{
   /**
    * Folder scanned by readDir, before FileUtil.addContent is applied; it is set only on the
    * master side, so it stays null for players.
    */
   private String dir;
   /**
    * Icon kind this browser lists (BaseIcon.T_NPC or T_Item), set only on the master side; it
    * picks the remembered folder, which parsed archives readDir keeps and which tree root Add
    * duplicates into.
    */
   private int iType;
	/**
	 * List index of the icon whose preview is shown, or -1 for none. The selection listener
	 * compares against it to skip rebuilding the same entry, and setCurrentIcon uses it to restore
	 * the selection when a switch is refused.
	 */
	private int selIdx = -1;
   /**
    * Icon shown in the preview panel; null when nothing is selected, which also keeps the Add/Pick
    * button disabled.
    */
   private BaseIcon currentIcon;
   private JList list;
   private JButton addButton;
   private JPanel iconPanel;
   private JToggleButton showToggle;
   /**
    * Created on the first preview and reused afterwards through setBI, so one drag recognizer
    * serves every icon.
    */
   private InfoLabel iconImage;
   private FilterField filterField = new FilterField(15);

   /**
    * Boolean.getBoolean is true only when the property's value is "true" ignoring case, so an
    * absent property means player mode.
    */
   private static boolean isMaster() { return Boolean.getBoolean("raltaRen.isMaster"); }
   private static boolean isPlayer() { return !isMaster(); }

   protected void finalize() throws Throwable
   {
      dir = null;
      currentIcon = null;
      list = null;
      addButton = null;
      showToggle = null;
      iconPanel = null;
      iconImage = null;
   }

   /*
    * This allows the dialog to be closed with the escape key
    */
   protected JRootPane createRootPane()
   {
      ActionListener actionListener = new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            closeDialog();
         }
      };
      // The false argument makes Escape act on key press. It goes through closeDialog, so a locked
      // character sheet can keep the dialog open.
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
      JRootPane rp = new JRootPane();
      rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
      return rp;
   }

   public IconBrowser(Container parent, int type)
   {
      super((Frame)parent, false);

      // Set here and toggled again by setVisible, so the property is present while the dialog is
      // shown.
      System.setProperty("fullIconToString", "TRUE");

      if (isMaster())
      {
         iType = type;
         // NPC and item browsers remember separate folders; either one falls back to the import
         // folder when none has been stored.
         if (iType == BaseIcon.T_NPC)
            dir = Mapper.config.getLastNpcBrowserDir();
         else
            dir = Mapper.config.getLastItemBrowserDir();
         if (dir == null)
            dir = Mapper.config.getImportDir();
      }

      initComponents();
      pack();

      setLocationRelativeTo(parent);
   }

   private void initComponents()
   {
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent evt)
         {
            closeDialog();
         }
      });

      if (isMaster())
         setTitle("Browse " + (iType == BaseIcon.T_Item ? "Item" : "NPC") + " Icons");
      else
         setTitle("Browse Character Icons");

      if (isMaster())
      {
         JPanel p = new JPanel(new BorderLayout());
         add(p, BorderLayout.NORTH);

         JButton b = new MyButton("Select source location...", ImageCache.getIcon("OpenFileIcon", "open.gif"));
         // The segmented textured button style is applied only on a Mac with a Java version above
         // the threshold and Apple look-and-feel properties present.
         if (Mapper.isMac && Mapper.javaVersion > 1.5012 && MyProps.hasAppleProps())
         {
            b.setForeground(Color.white);
            b.putClientProperty("JButton.buttonType", "segmentedTextured");
            b.putClientProperty("JButton.segmentPosition", "only");
         }
         b.setToolTipText("Set the location where Icon files are found");
         p.add(b, BorderLayout.EAST);

         b.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               JFileChooser chooser = new JFileChooser();
               // The chooser starts at the current folder when it resolves to an existing
               // directory, otherwise at the content root.
               File f = new File(FileUtil.addContent(dir));
               if (f.exists() && f.isDirectory())
                  chooser.setCurrentDirectory(new File(FileUtil.addContent(dir)));
               else
                  chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
               chooser.setDialogTitle("Set Icon Location");
               chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
               chooser.setApproveButtonText("Select");
               int retval = chooser.showOpenDialog(IconBrowser.this);

               if (retval == JFileChooser.APPROVE_OPTION)
               {
                  f = chooser.getSelectedFile();
                  // The chosen absolute path replaces dir and is remembered for this browser's
                  // type before the rescan.
                  dir = f.toString();
                  if (iType == BaseIcon.T_NPC)
                     Mapper.config.setLastNpcBrowserDir(dir);
                  else
                     Mapper.config.setLastItemBrowserDir(dir);

                  // Input stays disabled for the whole scan. The worker thread re-enables it after
                  // readDir returns, and readDir has already installed the new list model on the
                  // event thread by then.
                  Mapper.getInstance().disableInput();
                  Thread t = new Thread(new Runnable()
                  {
                     public void run()
                     {
                        readDir();
                        System.setProperty("importRoot", "");
                        Mapper.getInstance().enableInput();
                        // refind runs on the event thread after the new model is in place, so the
                        // current filter text is applied to the fresh list.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                           public void run()
                           {
                              filterField.refind();
                           }
                        });
                     }
                  });
                  t.start();
               }
            }
         });
      }

      list = new KList(new DefaultListModel());
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            // Adjusting events are ignored, so one click triggers a single preview rebuild.
            if (e.getValueIsAdjusting() || (e.getFirstIndex() == -1))
               return;

            boolean b = false;
            int si = list.getSelectedIndex();
            if (si == -1)
               b = setCurrentIcon(null);
            else if (si != selIdx)
               b = setCurrentIcon((BaseIcon)list.getSelectedValue());
            // selIdx advances only when setCurrentIcon accepted the change. Example: selIdx is 2
            // and the sheet is locked. Clicking row 5 makes setCurrentIcon reselect row 2 and
            // return false; the nested event then sees si == selIdx and does nothing, so selIdx
            // stays 2.
            if (b)
            	selIdx = list.getSelectedIndex();
         }
      });

      JSplitPane splitPane = new JSplitPane();
      splitPane.setContinuousLayout(true);
      add(splitPane, BorderLayout.CENTER);

      JPanel p = new JPanel(new BorderLayout());
      splitPane.setLeftComponent(p);

      JPanel ffp = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ffp.add(new JLabel("Filter: "));
      ffp.add(filterField);
      p.add(ffp, BorderLayout.NORTH);

      JScrollPane sp = new JScrollPane(list);
      sp.setPreferredSize(new Dimension(300, 300));
      p.add(sp, BorderLayout.CENTER);

      iconPanel = new JPanel(new BorderLayout());
      iconPanel.setPreferredSize(new Dimension(300, 300));
      splitPane.setRightComponent(iconPanel);

      p = new JPanel(new BorderLayout());
      add(p, BorderLayout.SOUTH);

      JButton b = new MyButton("Close");
      b.setToolTipText("Close the dialog");
      b.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            closeDialog();
         }
      });
      p.add(b, BorderLayout.EAST);

      if (isMaster())
      {
         // The same button serves both roles, so setCurrentIcon and setPickEnabled can enable it
         // without knowing the mode.
         addButton = b = new MyButton("Add to campaign tree");
         b.setToolTipText("Adds the selected Icon to the campaign tree");
      }
      else
      {
         addButton = b = new MyButton("Pick");
         b.setToolTipText("Pick the current Icon for addition to the campaign.");
      }

      b.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            if (currentIcon != null)
            {
               // The master duplicates the icon under the tree root for this browser's type, then
               // reloads its parent and shows the new node; players send the icon with
               // SendMsg.pickIcon instead.
               if (isMaster())
               {
                  BaseIcon bi = TopLevel.getInstance().duplicateTree(currentIcon, 
                     TopLevel.getInstance().getRootForType(iType), false, false);
                  TopLevel.getInstance().reloadTree(bi.getParent());
                  TopLevel.getInstance().showNode(bi);
               }
               else
                  SendMsg.pickIcon(currentIcon);
            }
         }
      });
      p.add(b, BorderLayout.WEST);
   
   	// The first master scan uses the same disable, readDir, enable sequence as the folder button,
   	// then moves focus to the filter field.
   	if (isMaster())
      {
         Mapper.getInstance().disableInput();
         Thread t = new Thread(new Runnable()
         {
            public void run()
            {
               readDir();
               System.setProperty("importRoot", "");
               Mapper.getInstance().enableInput();
            	Focuser.focus(filterField);
            }
         });
         t.start();
      }
   }

   /**
    * Hiding clears fullIconToString and showing sets it again, so the property tracks whether the
    * browser is visible.
    */
   public void setVisible(boolean b)
   {
      if (!b)
         System.clearProperty("fullIconToString");
      else
         System.setProperty("fullIconToString", "TRUE");
      super.setVisible(b);

      if (b)
      {
         // On the master side, any selections held in TopLevel are cleared each time the dialog is
         // shown.
         if (isMaster())
            TopLevel.getInstance().clearOtherSelections(null, false, false);
      }
   }

   /**
    * Shared by the Close button, window closing and Escape. When the current icon's sheet is
    * locked, it only calls removeCharSheet and returns, leaving the dialog open; otherwise it
    * removes the sheet, resets the toggle and hides the dialog.
    */
   private void closeDialog()
   {
      if (currentIcon != null)
      {
         if (currentIcon.csIsLocked())
         {
            currentIcon.removeCharSheet();
            return;
         }
         currentIcon.removeCharSheet();
         if (showToggle != null)
            showToggle.setSelected(false);
      }
      setVisible(false);
   }

   /**
    * Rebuilds the preview panel for bi and returns whether the change took effect. It returns
    * false when the current sheet is locked, keeping the old selection, and also when bi has no
    * image even after loadImage; by then currentIcon is already bi and the panel is empty. A null
    * bi clears the panel and returns true.
    */
   private boolean setCurrentIcon(BaseIcon bi)
   {
      if (currentIcon != null)
      {
         if (currentIcon.csIsLocked())
         {
            currentIcon.removeCharSheet();
            // Restores the previous row; the listener then sees that index equal to selIdx and
            // does not recurse.
            list.setSelectedIndex(selIdx);
            return false;
         }
         currentIcon.removeCharSheet();
      }
      iconPanel.removeAll();
      currentIcon = bi;
      addButton.setEnabled(bi != null);

      if (bi == null)
      {
         iconPanel.invalidate();
         iconPanel.validate();
         iconPanel.repaint();
         return true;
      }
      // Images load on demand, and loadImage is tried once before giving up.
      ImageIcon ii = bi.getImage();
      if ((ii == null))
      {
         bi.loadImage();
         ii = bi.getImage();
         if (ii == null)
            return false;
      }
      if (iconImage == null)
      {
         iconImage = new InfoLabel(bi);
         iconImage.setHorizontalAlignment(SwingConstants.CENTER);
         iconImage.setToolTipText("<HTML><CENTER>Drag the Icon to a Map or the campaign tree to<BR>add it to your campaign</CENTER></HTML>");
      }
      else
         iconImage.setBI(bi);
      // Scales the longer side to 128 pixels, and -1 keeps the aspect ratio: a 256x128 image
      // becomes 128x64, and a 100x200 image becomes 64x128.
      if (ii.getIconWidth() > ii.getIconHeight())
         iconImage.setIcon(new ImageIcon(ii.getImage().getScaledInstance(128, -1, Image.SCALE_DEFAULT)));
      else
         iconImage.setIcon(new ImageIcon(ii.getImage().getScaledInstance(-1, 128, Image.SCALE_DEFAULT)));
      iconPanel.add(iconImage, BorderLayout.NORTH);
      String istr = "";
      String fxstr = "";
      // Effects text is added in yellow only for affected icons; getEffects is told whether this
      // is the player side.
      if (bi.isAffected())
         fxstr = "<font color=\"#FFFF00\"><P>" + bi.getEffects(isPlayer()) + "</P></font>";
      String colour;
      // Text colour follows the render mode: white in the new mode, black otherwise.
      if (Mapper.config.newRenderMode())
         colour = "color=\"#FFFFFF\"";
      else
         colour = "color=\"#000000\"";
      // Name, effects and the character-sheet tooltip form one HTML label. The master always sees
      // the full description and condition; players see them only when the icon allows it.
      JLabel l = new JLabel("<HTML><font face=\"Arial\" size=\"-1\" " + colour + "><CENTER>" + bi.getName(false) + "</CENTER>" + fxstr + istr
         + Mapper.csp.getToolTip(bi.charSheetData(), (bi.showFullDesc() || isMaster()),
         (bi.showCondition() || isMaster())) + "</font></HTML>");
      iconPanel.add(l, BorderLayout.CENTER);

      // A new toggle is built for each preview, and its listener reads currentIcon at click time.
      showToggle = new MyToggleButton("Show character sheet");
      showToggle.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            JToggleButton ttb = (JToggleButton)e.getSource();
            currentIcon.setDisplayCharSheet(ttb.isSelected());
            if (ttb.isSelected())
               currentIcon.addSheetPanel();
            else
            {
               currentIcon.removeCharSheet();
               // A locked sheet stays after removeCharSheet, so the toggle snaps back to selected
               // to match it.
               if (currentIcon.csIsLocked())
                  ttb.setSelected(true);
            }
         }
      });
      iconPanel.add(showToggle, BorderLayout.SOUTH);
      // Reopens the sheet when the icon is already flagged to display it.
      if (currentIcon.displayCharSheet())
      {
         currentIcon.addSheetPanel();
         showToggle.setSelected(true);
      }
      // The panel's children were swapped while it may be visible, so layout and painting are
      // redone explicitly.
      iconPanel.invalidate();
      iconPanel.validate();
      iconPanel.repaint();
      return true;
   }

   /**
    * Runs off the event thread. It scans dir for .kwi files in case-insensitive path order,
    * extracts each archive's images into the content folder under importRoot and turns its
    * export_data into a BaseIcon. Matching icons are gathered in a fresh model that replaces the
    * list's model at the end. An exception while reading an archive or its XML ends the scan
    * early, and the list then keeps its previous model; a missing or non-directory folder does
    * nothing.
    */
   private void readDir()
   {
      File f = new File(FileUtil.addContent(dir));
      if (f.exists() && f.isDirectory())
      {
         String tfn;
         DefaultListModel lm = new DefaultListModel<>();
         // Sort directory into alphabetical order
         File[] ff = f.listFiles();
         TopLevel tl = TopLevel.getInstance();
         Arrays.sort(ff, new Comparator<File>()
         {
            public int compare(File o1, File o2)
            {
               return o1.toString().compareToIgnoreCase(o2.toString());
            }
         });

         // Progress counts every file, not only archives. Cancelling stops the loop but still
         // installs the icons collected so far.
         ProgressMonitor pm = new ProgressMonitor(this, "Scanning folder...",
            "Preparing to scan", 0, ff.length);
         pm.setMillisToDecideToPopup(100);
         // importRoot is set for the scan and forms the extraction folder below; every exit path
         // of readDir resets it to an empty string.
         System.setProperty("importRoot", "/Imported/Icon Browser");
         for (int i = 0; i < ff.length && !pm.isCanceled(); i++)
         {
            pm.setProgress(i);
            tfn = ff[i].getName();
            if (tfn.endsWith(".kwi"))
            {
               pm.setNote(tfn);
               ZipFile zf = null;
               try
               {
                  zf = new ZipFile(ff[i]);
                  File outdir = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"));
                  StringBuilder sb = new StringBuilder();
                  InputStream in;

                  // Decompress: images go to disk, export_data is read as XML
                  Enumeration e = zf.entries();
                  boolean failed = false;

                  while (e.hasMoreElements())
                  {
                     ZipEntry entry = (ZipEntry)e.nextElement();
                     if (entry.isDirectory())
                        continue;
                     String pathname = entry.getName();
                     in = zf.getInputStream(entry);
                     // export_data is gathered as text and parsed after all entries are processed;
                     // every other non-directory entry is written out as a file.
                     if (pathname.equals("export_data"))
                     {
                        byte[] buf = new byte[4196];
                        int rd;
                        while ((rd = in.read(buf)) != -1)
                           sb.append(new String(buf, 0, rd));
                     }
                     else
                     {
                        long archiveTime = entry.getTime();
                        File tname = new File(pathname);
                        // Only the entry's last name component is kept, so files from every
                        // archive land in one flat folder, and files with the same name overwrite
                        // each other.
                        File outFile = new File(outdir, tname.getName());
                        // An existing file carrying the entry's timestamp counts as already
                        // extracted; setLastModified after writing keeps this true on later
                        // rescans.
                        if (outFile.exists() && outFile.lastModified() == archiveTime)
                           continue;
                        File parent = new File(outFile.getParent());
                        if (parent != null && !parent.exists())
                           parent.mkdirs();
                        FileOutputStream out = null;
                        try
                        {
                           out = new FileOutputStream(outFile);
                           byte[] buf = new byte[4196];
                           int rd;
                           while ((rd = in.read(buf)) != -1)
                              out.write(buf, 0, rd);
                           out.close();
                           outFile.setLastModified(archiveTime);
                        }
                        catch (IOException ex)
                        {
                           // A partly written file is deleted. failed stops this archive's entry
                           // loop and its XML parse, but the scan goes on with the next file.
                           if (out != null)
                           {
                              try { out.close(); } catch (IOException ce) { }
                              outFile.delete();
                           }
                           Mapper.getInstance().showConnectionMessage("Could not write Icon image file: " + tname.getName(), false);
                           failed = true;
                           break;
                        }
                     }
                  }
                  zf.close();

                  // Only archives whose files were all written and whose export_data is non-empty
                  // are parsed.
                  if (failed == false && sb.length() > 0)
                  {
                     XMLReadUtil xml = new XMLReadUtil(sb.toString());
                     // rbi is a temporary root; readTree attaches parsed icons under it, and only
                     // its first child is used.
                     BaseIcon rbi = new BaseIcon();
                     String token;
                     while((token = xml.nextToken()) != null)
                     {
                        if (token.equals("raltaRen-Werks-Icon"))
                        {
                           try
                           {
                              tl.readTree(rbi, true, xml);
                           }
                           catch (Exception ex)
                           {
                              // A cancelled load stays silent and other errors are reported.
                              // Either way the scan ends without replacing the list.
                              if (!"Load cancelled".equals(ex.getMessage()))
                              {
                                 ex.printStackTrace();
                                 Mapper.getInstance().showConnectionMessage(Mapper.res.getString("io") + ex, false);
                              }
                              System.setProperty("importRoot", "");
                              pm.close();
                              return;
                           }
                        }
                        else
                           xml.tokenSkip();
                     }
                     if (!xml.isValid())
                        Mapper.getInstance().showConnectionMessage(Mapper.res.getString("io") + xml.getErrorString(), false);
                     // Emptying rbi afterwards detaches the chosen child from the temporary root.
                     BaseIcon bi = rbi.getChildCount() > 0 ? (BaseIcon)rbi.getFirstChild() : null;
                     rbi.removeAllChildren();
                     // Keeps items only in the item browser and NPCs only in the NPC browser;
                     // other kinds are dropped.
                     if (bi != null && ((bi.isItem() && iType == BaseIcon.T_Item) || (bi.isNPC() && iType == BaseIcon.T_NPC)))
                     {
                        // Each kept icon calls setId and has sheet display, visibility and onlyOne
                        // switched off and removeWhenDead switched on before it is listed.
                        bi.setId();
                        bi.setDisplayCharSheet(false);
                        bi.setVisible(false);
                        bi.setOnlyOne(false);
                        bi.setRemoveWhenDead(true);
                        lm.addElement(bi);
                     }
                  }
               }
               catch (Exception ex)
               {
                  // Reports the error, closes the archive if it was opened and ends the whole
                  // scan.
                  Mapper.getInstance().showConnectionMessage(Mapper.res.getString("io") + ex, false);
                  ex.printStackTrace();
                  System.setProperty("importRoot", "");
                  if (zf != null)
                  {
                     try { zf.close(); } catch (IOException ce) { }
                  }
                  pm.close();
                  return;
               }
            }
         }
         System.setProperty("importRoot", "");
         // pm.close is called only when the user did not cancel.
         if (!pm.isCanceled())
            pm.close();
         final DefaultListModel flm = lm;
         try
         {
            // invokeAndWait sets the model on the event thread and blocks the worker until that is
            // done, so the caller's enableInput and refind run after the list is filled.
            SwingUtilities.invokeAndWait(new Runnable()
            {
               public void run()
               {
                  list.setModel(flm);
                  filterField.setList(list);
               }
            });
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
   }

   /**
    * Replaces the list with the given icons in array order, rebinds the filter field and clears
    * the preview; it changes Swing components directly.
    */
   public void setIcons(BaseIcon[] icons)
   {
      DefaultListModel lm = new DefaultListModel<>();
      for (BaseIcon bi : icons)
      {
         lm.addElement(bi);
      }
      list.setModel(lm);
      filterField.setList(list);
      setCurrentIcon(null);
   }

   public void setPickEnabled(boolean b)
   {
      // The button is enabled only when an icon is shown and b is true; the tooltip explains the
      // disabled state.
      addButton.setEnabled(currentIcon != null && b);
      if (b)
         addButton.setToolTipText("Pick the current Icon for addition to the campaign.");
      else
         addButton.setToolTipText("The Master has disabled Icon browsing.");
   }

   /**
    * Removes every entry with the given id. This relies on the list holding a DefaultListModel,
    * which every model set in this class is.
    */
   public void removeIcon(long id)
   {
      for (int i = 0; i < list.getModel().getSize(); i++)
      {
         BaseIcon bi = (BaseIcon)list.getModel().getElementAt(i);
         if (bi.getId() == id)
         {
            ((DefaultListModel)list.getModel()).remove(i);
            // Stepping i back rechecks the entry that shifted into this slot: removing row 3 of 5
            // moves row 4 to 3, which would otherwise be skipped.
            i--;
            if (bi == currentIcon)
               setCurrentIcon(null);
         }
      }
   }

   /**
    * Preview label that is also a drag source. On the master side, dragging it carries the icon's
    * getComp() transferable; players get a plain label.
    */
   class InfoLabel extends JLabel implements DragGestureListener
   {
      /**
       * Icon carried by a drag; setBI swaps it when the preview changes.
       */
      private BaseIcon bi;

      /*
       * Drag stuff
       */
      private DragSource dragSource = null;

      protected void finalize() throws Throwable
      {
         dragSource = null;
         bi = null;
      }

      public void dispose()
      {
         bi = null;
         dragSource = null;
      }

      InfoLabel(BaseIcon bi)
      {
         setVerticalTextPosition(JLabel.BOTTOM);
         setHorizontalTextPosition(JLabel.CENTER);
         setText("Drag to Map to add");
         this.bi = bi;
         // Players get no drag recognizer, so their preview cannot be dragged.
         if (isPlayer())
            return;
         dragSource = new DragSource();
         DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(
                                this, DnDConstants.ACTION_MOVE, this);
         // Adjusts the recognizer's source-action mask on top of ACTION_MOVE, clearing the bit
         // valued 4 and setting the bit valued 8.
         dgr.setSourceActions(dgr.getSourceActions() & ~4);
         dgr.setSourceActions(dgr.getSourceActions() | 8);
      }

      public BaseIcon getBI() { return bi; }
      public void setBI(BaseIcon bi) { this.bi = bi; }

      public void dragGestureRecognized(DragGestureEvent e)
      {
         InputEvent ie = e.getTriggerEvent();
         // Drags are ignored when there is no icon, while input is disabled (as during a scan),
         // for popup triggers and for multi-click gestures.
         if (bi == null || Mapper.getInstance().inputIsDisabled() || ((MouseEvent)ie).isPopupTrigger() || ((MouseEvent)ie).getClickCount() > 1)
            return;

         // Each drag calls setId and increments pasteCount before the transferable is taken.
         bi.setId();
         bi.pasteCount++;

         // When drag images are supported, the loaded image is preferred and getIconImage is the
         // fallback, drawn at offset 0,0 from the cursor.
         if (DragSource.isDragImageSupported())
         {
            ImageIcon ii = bi.getImage();
            if (ii != null)
               dragSource.startDrag(e, DragSource.DefaultMoveDrop, //Cursor
                  ii.getImage(),
                  new Point(0,0), // image offset
                  bi.getComp(), // Transferable object
                  null); // DragSourceListener
            else
               dragSource.startDrag(e, DragSource.DefaultMoveDrop, //Cursor
                  bi.getIconImage().getImage(),
                  new Point(0,0), // image offset
                  bi.getComp(), // Transferable object
                  null); // DragSourceListener
         }
         else
         {
            // Without drag image support, only the cursor and the transferable are passed.
            dragSource.startDrag(e, DragSource.DefaultMoveDrop,
                  bi.getComp(), // Transferable object
                  null); // DragSourceListener
         }
      }
   }
}
