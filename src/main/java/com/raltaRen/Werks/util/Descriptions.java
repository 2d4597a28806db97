/*
 * Keeps a static table of Description entries, looked up case-insensitively, and shows them in
 * Swing frames. Lookups go through getDesc; on the player side a missing or empty entry makes it
 * send a request with SendMsg.requestDesc. The reply arrives as a "DescReceived" property change
 * on Mapper, and a listener turns it into a showDesc call or a refresh of the find frame. showDesc
 * opens a standalone frame or updates the open find frame, and showDescDialog builds that single
 * find frame with a sorted key list, an HTML pane and a filter field. Clearing or recreating the
 * table drops the find frame so that it is rebuilt with the current keys.
 */
package com.raltaRen.Werks.util;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MyFrame;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KList;
import com.raltaRen.Werks.gui.components.MyButton;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class Descriptions
{

  /**
   * Keys are stored lower-cased, while each Description keeps the key as it was given, which is
   * what the lists display. The table stays null until createDescTable runs, either directly or
   * lazily from addDescription or getDescription.
   */
  private static HashMap<String, Description>  descTable;
  /**
   * This flag changes only in setHasDescFile, and while it is false findDesc and getDesc return
   * nothing, so setHasDescFile must be called once entries are loaded.
   */
  private static boolean          hasDescFile;
  
  /**
   * boundsHolder is used to retrieve client properties associated
   * with the frames in the list.  This holds the size and position
   * associated with these frames.
   */
  private final static AbstractButton boundsHolder = new AbstractButton() {};
  /**
   * The one find-description frame, shared by showDesc and showDescDialog; it is null whenever it
   * has not been built or has been torn down.
   */
  private static JFrame           fdFrame;
  private static JList            list;
  private static JTextPane        descPane;
  private static FilterField      findField;
  private static StyleSheet       styleSheet;

  /**
   * descListener is a shared one-shot listener that opens a description when it arrives;
   * myDescListener refreshes the find frame's pane on the player side.
   */
  private static PropertyChangeListener descListener;
  private static PropertyChangeListener myDescListener;

  private static boolean isPlayer()
  {
    // Boolean.getBoolean is true only when the system property equals "true" ignoring case, so any
    // other value or an unset property counts as a player.
    return !Boolean.getBoolean("raltaRen.isMaster");
  }

  /**
   * Position the find description frame relative to the main tool frame,
   * or keep it where it has been manually placed
   */
  private static void positionDialog()
  {
    // The rectangle comes from saveDialogPosition; an all-zero rectangle is treated like no saved
    // position and the frame is centered over the main frame.
    Object bounds = boundsHolder.getClientProperty("BoundsDesc");
    if (bounds != null && (bounds instanceof Rectangle))
    {
      Rectangle r = (Rectangle)bounds;
      if (r.x == 0 && r.y == 0 && r.width == 0 && r.height == 0)
        fdFrame.setLocationRelativeTo(Mapper.getFrame());
      else
        fdFrame.setBounds((Rectangle)bounds);
    }
    else
      fdFrame.setLocationRelativeTo(Mapper.getFrame());
  }

  /** Save the current dialog position info. */
  private static void saveDialogPosition()
  {
    // The bounds are kept on the static boundsHolder rather than the frame, so they survive
    // dispose() and are reused when showDescDialog rebuilds the frame.
    boundsHolder.putClientProperty("BoundsDesc", fdFrame.getBounds());
  }
  
  /**
   * Set the flag based upon whether or not any descriptions were found.
   */
  public static void setHasDescFile()
  {
    // A null table counts as having descriptions. For example, null gives true, an empty map gives
    // false and three entries give true.
    hasDescFile = descTable == null || descTable.size() > 0;
  }

  /**
   * Return whether or not there is a description file with entries
   * available.
   * @return true if a descripion file with entries is present, else false
   */
  public static boolean hasDescFile()
  {
    return hasDescFile;
  }

  public static void clearDescTable()
  {
    if (descTable != null)
      descTable.clear();
    // The map object is kept and only emptied, unlike createDescTable, which replaces it.
    dropFindFrame();   //Drop the find description window so it gets rebuilt.
  }
  
  public static void createDescTable()
  {
    descTable = new HashMap<>();
    dropFindFrame();   //Drop the find description window so it gets rebuilt.
  }

  /**
   * Unregisters the frame's menu bar before disposing it, then detaches the player refresh
   * listener so that no stale pane is updated.
   */
  private static void dropFindFrame()
  {
    if (fdFrame != null)
    {
      Mapper.removeMenuBar(fdFrame.getJMenuBar());
      fdFrame.dispose();
    }
    fdFrame = null;
    removeDescriptionListener(myDescListener);
  }

  /**
   * A non-null listener is registered as given and stays until it is removed. Passing null instead
   * registers the shared descListener, which fires once and shows the received description.
   */
  public static void addDescriptionListener(PropertyChangeListener pcl)
  {
    if (pcl != null)
    {
      Mapper.getInstance().addPropertyChangeListener("DescReceived", pcl); 
      return;
    }
    if (descListener == null)
    {
      descListener = new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt) 
        {
          // The listener removes itself before showing anything, so later DescReceived events are
          // ignored until addDescriptionListener(null) is called again.
          Mapper.getInstance().removePropertyChangeListener("DescReceived", descListener); 
          Descriptions.showDesc(Mapper.getFrame(), (String)evt.getNewValue());
        }  
      };
    }
    Mapper.getInstance().addPropertyChangeListener("DescReceived", descListener);
  }
  
  public static void removeDescriptionListener(PropertyChangeListener pcl)
  {
    Mapper.getInstance().removePropertyChangeListener("DescReceived", pcl);
  }

  public static void addDescription(String key, String v)
  {
  	addDescription(key, v, false);
  }

  /**
   * An empty or null key is ignored. Otherwise a repeated key replaces the entry, but its
   * non-empty old text is kept in front: adding "a" and then "b" for the same key stores "a<hr>b".
   * The key case and dm_only flag come from the latest call.
   */
  public static void addDescription(String key, String v, boolean dm_only)
  {
    // The table is created before the key is checked, so even a rejected call leaves a table and
    // drops the find frame.
    if (descTable == null)
      createDescTable();
    if (key == null || key.length() == 0)
      return;

    Description newv = new Description(key, v, dm_only);
    Description oldv = descTable.put(key.toLowerCase(), newv);
    if (oldv != null && oldv.getDesc().toString().length() > 0)
    {
      newv.setDesc(oldv.getDesc() + "<hr>" + v);
    }
  }

  /**
   * Unlike getDesc, this ignores hasDescFile, does not trim the key and never sends a request; a
   * null table is created first, which drops the find frame.
   */
  public static String getDescription(String key)
  {
    if (key == null || key.length() == 0)
      return null;

    if (descTable == null)
      createDescTable();

    Description d = descTable.get(key.toLowerCase());
    if (d != null)
      return d.getDesc();
    
    return null;
  }
  
  /**
   * Leaves out dm_only entries and returns keys in their stored case, in HashMap iteration order,
   * unsorted.
   */
  public static ArrayList<String> getKeys()
  {
    ArrayList<String> al = new ArrayList<>();
    if (descTable != null)
    {
      for (Description d : descTable.values())
      {
        if (!d.isDmOnly())
      	    al.add(d.getKey());
      }
    }
    return al;
  }
    
  public static boolean findDesc(String ssd)
  {
    if (!hasDescFile || ssd == null || ssd.length() == 0)
      return false;
    
    return (descTable != null && descTable.get(ssd.toLowerCase().trim()) != null);
  }
  
  /**
   * The lookup trims and lower-cases the key. On the player side an absent or empty entry sends a
   * request with the trimmed key in its original case and returns null; the text comes back later
   * through DescReceived. On the master side an empty string is returned as it is.
   */
  public static String getDesc(String ssd)
  {
    if (!hasDescFile || ssd == null || ssd.length() == 0)
      return null;
    
    String sd = ssd.toLowerCase().trim();
    Description d = descTable == null ? null : descTable.get(sd);
    if (isPlayer())
    {
      if (d == null || d.getDesc().length() == 0)
      {
        d = null; 

        //If we don't have a player description, we need to request one
        SendMsg.requestDesc(ssd.trim());
      }
    }
    if (d != null)
      return d.getDesc();
    
    return null;
  }

  /**
   * If we have a stylesheet, add it to the document.
   * @param kit the kit to add the stylesheet to
   */
  private static void addStyleSheet(HTMLEditorKit kit)
  {
    // Loads the stylesheet once from the path given by Mapper.csp.descCSS() and caches it for
    // every later HTMLEditorKit. If reading fails or the file is empty, styleSheet stays null and
    // loading is tried again on the next call.
    if (styleSheet == null && Mapper.csp.descCSS() != null)
    {
      String css = null;
      try (FileInputStream fis = new FileInputStream(FileUtil.addContent(Mapper.csp.descCSS())))
      {
        byte[] b = new byte[fis.available()];
        fis.read(b);
        // The bytes are decoded with the platform default charset.
        css = new String(b);
      }
      catch (Exception ex)
      {
      }
      if (css != null && css.length() > 0)
      {
        styleSheet = new StyleSheet();
        // The whole CSS text is passed as a single addRule call.
        styleSheet.addRule(css);
      }
    }
    if (styleSheet != null)
      kit.setStyleSheet(styleSheet);
  }

  /**
   * Does nothing while getDesc returns null, including while a player's request is pending. With
   * no visible find frame it opens a standalone frame; a player with the find frame open gets the
   * text in its pane; the master side puts the key into the find field instead.
   */
  public static void showDesc(JFrame parent, String ssd) 
  {
    String s = getDesc(ssd);
    if (s == null)
      return;

    if (fdFrame == null || !fdFrame.isVisible())
      createDescFrame(parent, ssd, s);
    else if (!Boolean.getBoolean("raltaRen.isMaster"))
    {
      try
      {
        HTMLEditorKit kit = new HTMLEditorKit();
        addStyleSheet(kit);
        // setEditorKit installs a fresh document from the kit, so inserting at offset 0 replaces
        // the previous description instead of prepending to it.
        descPane.setEditorKit(kit);
        HTMLDocument doc = (HTMLDocument)descPane.getStyledDocument();
        kit.insertHTML(doc, 0, s, 0, 0, HTML.Tag.BODY);
        descPane.setCaretPosition(0);
      }
      catch (Exception ex)
      {
      }
    }
    else
    {
      // Hands the key to the FilterField that setList tied to the key list.
      findField.setFind(ssd);
    }
  }
  
  /**
   * Builds a new frame on every call and keeps no reference to it, so several can be open at once;
   * Escape, Close and the window's close box all dispose it.
   */
  public static void createDescFrame(JFrame parent, String title, String sd)
  {
    final JFrame sdFrame = new MyFrame("Description for: " + title);
    sdFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
      
      //Ensure Escape closes the window.
    JRootPane rp = sdFrame.getRootPane();
      
    // Define the keystroke that should perform the action when the window has focus.
    KeyStroke stroke;

    stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
      
    // Create the action that closes the window.
    
    ActionListener actionListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
          sdFrame.setVisible(false);
          sdFrame.dispose();
      }
    };
      
    // Attach the keystroke with the action to the root pane.
    rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    final JTextPane htmlText = new JTextPane();
    htmlText.setDragEnabled(true);
    HTMLEditorKit kit = new HTMLEditorKit();
    addStyleSheet(kit);
    htmlText.setEditorKit(kit);
    HTMLDocument doc = (HTMLDocument)htmlText.getStyledDocument();
    htmlText.setEditable(false);
    try
    {
      kit.insertHTML(doc, 0, sd, 0, 0, HTML.Tag.BODY);
      htmlText.setCaretPosition(0);
    }
    catch (Exception ex)
    {
      // If the HTML cannot be inserted, the method returns before the frame is packed or shown.
      return;
    }
      
    JScrollPane sp = new JScrollPane(htmlText);
    sp.setPreferredSize(new Dimension(500, 240));
    sdFrame.add(sp, "Center");
      
    final JButton button = new MyButton("Close");
    JPanel pp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    pp.add(button);
    sdFrame.add(pp, "South");
      
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt) 
      {
        sdFrame.dispose();
      }
    });
      
    sdFrame.addWindowListener(new WindowAdapter() 
    {
      @Override
      public void windowClosing(WindowEvent evt) 
      {
        sdFrame.dispose();
      }
    });
    
    sdFrame.pack();
      
    // The size is capped at the screen only to compute the position, and the frame is centered
    // over its parent. For example, a 500-wide frame over a parent at x=700 that is 400 wide gives
    // fx = 650; on a 1024-wide screen starting at x=0, 650+500 exceeds 1024, so fx becomes 524.
    Dimension frameSize = sdFrame.getSize();
    Rectangle r         = parent.getBounds();
    Rectangle screenSize = Util.getScreenSize(parent);

    if (frameSize.height > screenSize.height)
      frameSize.height = screenSize.height;
    if (frameSize.width > screenSize.width)
      frameSize.width = screenSize.width;
    int fx  = (r.x + ((r.width - frameSize.width) / 2));
    int fy  = (r.y + ((r.height - frameSize.height) / 2));
    if ((fx + frameSize.width) > (screenSize.x + screenSize.width))
      fx = (screenSize.x + screenSize.width - frameSize.width);
    if ((fy + frameSize.height) > (screenSize.y + screenSize.height))
      fy = (screenSize.y + screenSize.height - frameSize.height);
    sdFrame.setLocation(fx, fy);
    // This second pass moves the left and top edges back onto the screen, and it wins over the
    // right and bottom clamp when the frame is larger than the screen.
    Point frameLoc = sdFrame.getLocation();
    if (frameLoc.x < screenSize.x)
      frameLoc.x = screenSize.x;
    if (frameLoc.y < screenSize.y)
      frameLoc.y = screenSize.y;
    sdFrame.setLocation(frameLoc.x, frameLoc.y);
    
    sdFrame.setVisible(true);
  }

  public static void showDescDialog(final Frame frame)
  {
    if (Mapper.dddebug)
      System.out.println("  1.");
    // An existing frame is reused, so its key list is not rebuilt here; clearDescTable and
    // createDescTable drop it so that the next call rebuilds the list.
    if (fdFrame != null)
    {
      fdFrame.setVisible(true);
      Focuser.focus(findField);
      if (Mapper.dddebug)
        System.out.println("  2.");
      return;
    }
    if (Mapper.dddebug)
      System.out.println("  3.");

    // JFrame's constructor calls createRootPane, so overriding it attaches the Escape binding
    // before any content is added.
    fdFrame = new MyFrame("Find Description")
    {
      @Override
      protected JRootPane createRootPane()
      {
        ActionListener actionListener = new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            // Here fdFrame is the static field, which already holds this frame whenever Escape can
            // fire. This path tears down like windowClosing but leaves findField set.
            Mapper.removeMenuBar(fdFrame.getJMenuBar()); 
            saveDialogPosition();
            fdFrame.setVisible(false);
            fdFrame.dispose();
            fdFrame = null;
            removeDescriptionListener(myDescListener);
          }
        };

            //Ensure Escape closes the window.

        // Define the keystroke that should perform the action when the window has focus.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

        JRootPane rp = new JRootPane();
        // Attach the keystroke with the action to the root pane.
        rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rp;
      }
    };
    fdFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());


    // Attaches the menu bar through Mapper; every teardown path detaches it again with
    // removeMenuBar.
    Mapper.setMenuBar(fdFrame, false);

    JSplitPane jsp = new JSplitPane();
    JScrollPane sp = new JScrollPane();
    jsp.setContinuousLayout(true);
    fdFrame.add(jsp, "Center");

    if (descTable != null && descTable.size() > 0)
    {
      // Unlike getKeys, this list includes dm_only entries. Keys keep their stored case, and
      // Arrays.sort orders them case-sensitively, so "Zed" sorts before "apple".
      final String[] keys = new String[descTable.size()];
      int i = 0;
      for (Description d : descTable.values())
      {
        keys[i++] = d.getKey();
      } 
    
      Arrays.sort(keys);
      list = new KList(keys);
    }
    else
    {
      list = new KList();
    }
    list.addMouseListener(new MouseAdapter() 
    {
      @Override
      public void mousePressed(MouseEvent evt) {}
      
      @Override
      public void mouseClicked(MouseEvent evt) {}
      
      @Override
      public void mouseReleased(MouseEvent evt) 
      {
        // Releasing the mouse on the list moves focus back to the find field so typing keeps
        // filtering.
        findField.requestFocus();
      } 
    });
    sp = new JScrollPane(list);
    sp.setPreferredSize(new Dimension(200, 300));
    jsp.setLeftComponent(sp);
    descPane = new JTextPane();
    descPane.setEditable(false);
    sp = new JScrollPane(descPane);
    sp.setPreferredSize(new Dimension(300, 300));
    jsp.setRightComponent(sp);
    
    if (isPlayer())
    {
      // Only players register this listener, so the pane is refilled when a requested description
      // arrives, and getDesc then finds the stored text.
      myDescListener = new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt) 
        {
          HTMLEditorKit kit = new HTMLEditorKit();
          descPane.setEditorKit(kit);
          HTMLDocument doc = (HTMLDocument)descPane.getStyledDocument();
          try
          {
            kit.insertHTML(doc, 0, getDesc((String)evt.getNewValue()), 0, 0, HTML.Tag.BODY);
            descPane.setCaretPosition(0);
          }
          catch (Exception ex)
          {
          }
        }
      };
      addDescriptionListener(myDescListener);
    }

    list.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent evt) 
      {
        // Skips selection changes still in progress and events with no first index; a cleared
        // selection blanks the pane.
        if (evt.getValueIsAdjusting() || evt.getFirstIndex() == -1)
          return;
        if (list.getSelectedIndex() == -1)
        {
          descPane.setText("");
          return;
        }
        // On the player side this may send a request and return null, so the fallback text shows
        // until myDescListener fills in the reply.
        String desc = getDesc((String)list.getSelectedValue());
        if (desc != null)
        {
          HTMLEditorKit kit = new HTMLEditorKit();
          addStyleSheet(kit);
          descPane.setEditorKit(kit);
          HTMLDocument doc = (HTMLDocument)descPane.getStyledDocument();
          try
          {
            kit.insertHTML(doc, 0, desc, 0, 0, HTML.Tag.BODY);
            descPane.setCaretPosition(0);
            return;
          }
          catch (Exception ex)
          {
          }
        }
        // Reached both when no text is found and when the HTML insertion throws.
        descPane.setText("No description available.");
      }
    });

    JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT));
    fdFrame.add(pp, "South");
    pp.add(new JLabel("Description to display: "));
    findField = new FilterField(20);
    findField.setList(list);
    pp.add(findField);
    Focuser.focus(findField);
      
    fdFrame.addWindowListener(new WindowAdapter() 
    {
      @Override
      public void windowClosing(WindowEvent evt) 
      {
        if (fdFrame != null)
        {
          Mapper.removeMenuBar(fdFrame.getJMenuBar()); 
          saveDialogPosition();
          fdFrame.dispose();
        }
        fdFrame = null;
        findField = null;
        removeDescriptionListener(myDescListener);
      }
    });

    // The frame is packed first so that positionDialog can replace the packed size with any saved
    // bounds.
    fdFrame.pack();
    positionDialog();
    if (Mapper.dddebug)
      System.out.println("  4.");
    fdFrame.setVisible(true);
    if (Mapper.dddebug)
      System.out.println("  5.");
    
  }

  
}
