/*
 * Runs the chat user interface: an entry field that floats over the current map, chat balloons
 * stacked on the map, and a scrollable history panel that can live in its own frame or be docked.
 * Typed lines go through chatAction and sendChat, which expands "/date", runs the text through
 * DiceParser and sends a ChatMsg. Incoming lines enter through the append overloads, which build a
 * ChatText and hand it to doAppend; doAppend adds it to the history panel and histList and, when
 * on-map chat is enabled, to cbList and the map. stateChanged stacks the map balloons from oldest
 * at the top to newest at the bottom, and paintTimer removes the oldest one at a time through
 * removeText and forceRemove. setup must run before the fields are used, Mapper property events
 * switch maps and hide or show the balloons, and clearMap tears the instance down.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.gui.ChatBalloon;
import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MyFrame;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.FadingLabel;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyPopDownMenu;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.impl.AnimationListener;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChatPanel implements ChangeListener, PropertyChangeListener, ActionListener
{
  /**
   * Distinct powers of two, so these style flags can be OR-ed together; for example BOLD|ITALIC is
   * 6 and each bit can still be tested on its own.
   */
  public static final int PLAIN=1;
  public static final int ITALIC=2;
  public static final int BOLD=4;
  public static final int UNDERLINE=8;
  public static final int COLOUR=16;
  
  /**
   * Every ChatText that reaches the history through doAppend or setChatHistory, in arrival order;
   * it backs getChatHistory and the normal HTML save.
   */
  private final List<ChatText> histList = Collections.synchronizedList(new ArrayList<ChatText>());
  /**
   * Filled only by clientAppend and setClientChatHistory, never by append; it backs
   * getClientChatHistory and the "Save Player HTML" export.
   */
  private final List<ChatText> clientHistList = Collections.synchronizedList(new ArrayList<ChatText>());
  /**
   * Balloons currently belonging to the map overlay, with the newest at index 0; removal always
   * takes the last element, so the oldest goes first.
   */
  private final List<ChatBalloon> cbList = Collections.synchronizedList(new ArrayList<ChatBalloon>());
  /**
   * On-map entry field; activate adds it to the map and shows it, and it is hidden again after a
   * send or by abort.
   */
  private JTextField chatText = new JTextField();
  /**
   * Entry field of the history panel; it stays null until getPanel builds the panel, so callers
   * check it first.
   */
  private JTextField chatHistText;
  private JToggleButton pauseButton;
  private JButton closeButton;
  /**
   * Created lazily by doAppend; each tick calls removeText, and every append or repaint restarts
   * the countdown from the configured delay.
   */
  private Timer paintTimer;
  /**
   * Set once this object has registered itself as scroll listener through activate or doAppend, so
   * those two paths do not register again.
   */
  private boolean pane_set;
  private JScrollPane histScroll;
  private JPanel histBalloonPanel = new JPanel();
  /**
   * Holds histBalloonPanel at NORTH, so BorderLayout gives the balloons only their preferred
   * height and they stack at the top instead of stretching to fill the viewport.
   */
  private JPanel hbpp = new JPanel(new BorderLayout()) {
    public void scrollRectToVisible(Rectangle aRect)
    {
      // While Pause is selected, requests from child components to scroll themselves into view are
      // ignored, so new balloons do not pull the view away from what the user is reading.
      if (pauseButton == null || !pauseButton.isSelected())
        super.scrollRectToVisible(aRect);
    }
  };
  /**
   * Frame holding the history panel when undocked; it is null whenever the frame has been closed
   * or disposed.
   */
  private JFrame histFrame;
  private JPanel histPanel;
  private MapDisplay parentMap;
  /**
   * Up to ten previously sent lines for Up/Down recall; lastMsg indexes into it, and lastMsg equal
   * to its size means the user is on a fresh entry rather than browsing.
   */
  private ArrayList<String> msgList = new ArrayList<String>();
  private int lastMsg=-1;
  /**
   * hidden is true while balloons are off the map; hide_forced marks a hide that came from a
   * forced request, which only another forced request can undo.
   */
  private boolean hidden, hide_forced;
  private boolean hide_forced_by_key;
  private FilterField filterField;
  private JToggleButton boldToggle, italicToggle, underToggle;
  /**
   * Sticky style state: true after an opening tag was inserted with no selection and before its
   * closing tag; chatAction re-inserts the opening tags after each send so the next line keeps the
   * style.
   */
  private boolean isBold, isItalic, isUnder;
  /**
   * Text the user had typed before starting to browse msgList, restored when Down walks past the
   * newest recalled line.
   */
  private String partialEntry;
  /**
   * The "Chat hidden." balloon shown at the top-left of the view while chat is hidden; getBounds
   * also returns its bounds when cbList is empty.
   */
  private ChatBalloon hiddenCB;
  /**
   * Kept so the drop handler can tell whether a drop landed on chatText or on chatHistText, whose
   * drop target is not stored.
   */
  private DropTarget ctDropTarget;
  private DropTargetListener dtl;
  /**
   * Last bounds of the history frame, saved on close or dock and reapplied when showHistory
   * creates the frame again.
   */
  private Rectangle histBounds;
  
  /**
   * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
   * every master/player branch in this class picks TopLevel for master and ClientTop otherwise.
   */
  private static boolean isMaster()
  {
    return (Boolean.getBoolean("raltaRen.isMaster"));
  }
  
  private static boolean isPlayer()
  {
    return (!isMaster());
  }

  /**
   * Reverses setup's four listener registrations and then lets clearMap take the balloons and
   * entry field off the map before dropping the remaining references.
   */
  protected void finalize() throws Throwable
  {
    Mapper.getInstance().removePropertyChangeListener("IconDragStart", this);
    Mapper.getInstance().removePropertyChangeListener("IconDragEnd", this);
    Mapper.getInstance().removePropertyChangeListener("CurrentMap", this);
    Mapper.getInstance().removePropertyChangeListener("MapItems", this);
    clearMap();
    histBalloonPanel = null;
    hbpp = null;
    filterField = null;
    histList.clear();
    clientHistList.clear();
    cbList.clear();
    hiddenCB = null;
    ctDropTarget = null;
    dtl = null;
    super.finalize();
  }

  /**
   * Must run before the panel is used: it registers for the four Mapper properties this class
   * handles in propertyChange, sizes hiddenCB to its preferred size, and builds the drop listener
   * that getPanel later reuses for the history field.
   */
  public void setup()
  {
    Mapper.getInstance().addPropertyChangeListener("IconDragStart", this);
    Mapper.getInstance().addPropertyChangeListener("IconDragEnd", this);
    Mapper.getInstance().addPropertyChangeListener("CurrentMap", this);
    Mapper.getInstance().addPropertyChangeListener("MapItems", this);
    ChatText ct = new ChatText(true, "<i>Chat hidden.</i>", Color.white, null);
    hiddenCB = new ChatBalloon(null, ct);
    Dimension dd = hiddenCB.getPreferredSize();
    hiddenCB.setSize(dd);
    hiddenCB.setBounds(0,0,dd.width, dd.height);
    dtl = new DropTargetListener()
    {
      public void dragExit(DropTargetEvent dte)
      {
      }
      public void dragEnter(DropTargetDragEvent dtde)
      {
      }
      public void dragOver(DropTargetDragEvent dtde)
      {
      }
      public void dropActionChanged(DropTargetDragEvent dtde)
      {
      }
      // Accepts either a dragged icon or plain text. The icon flavour is tried first; only if
      // reading it throws does the code accept a copy and read the string flavour instead.
      public void drop(DropTargetDropEvent e)
      {
        Transferable tr = e.getTransferable();
        String str = null;
        BaseIcon sbi = null;
        // Neither flavour is offered, so the drop is refused and completed at once.
        if (!tr.isDataFlavorSupported(BaseIcon.BI_FLAVOR) && !tr.isDataFlavorSupported(DataFlavor.stringFlavor))
        {
          e.rejectDrop();
          e.getDropTargetContext().dropComplete(true);
          return;
        }
        // The transferred icon is used only for its id; the live icon is looked up in the master
        // tree when a TopLevel instance exists, otherwise in the client tree.
        TopLevel tl = TopLevel.getInstance();
        ClientTop ct = ClientTop.getInstance();
        try
        {
          sbi = (BaseIcon) tr.getTransferData(BaseIcon.BI_FLAVOR);
          long id = sbi.getId();

          if (tl != null)
          {
            sbi = tl.findIconInTree(id);
          }
          else
          {
            sbi = ct.findIconInTree(id);
          }
        }
        catch (Exception exx)
        {
          try
          {
            try
            {
              // If accepting throws IllegalStateException the drop is rejected, but reading the
              // string is still attempted; a failure there rejects and returns.
              e.acceptDrop(DnDConstants.ACTION_COPY); //accept, but don't move!!!
            }
            catch (IllegalStateException ils)
            {
              e.rejectDrop();
            }
            str = (String) tr.getTransferData(DataFlavor.stringFlavor);
          }
          catch (Exception exxx)
          {
            e.rejectDrop();
            return;
          }
        }
        // A text drop is appended to whatever is already in chatText, whichever field it landed
        // on.
        if (str != null)
        {
          //drop text into chat entry field
          chatText.setText(chatText.getText()+str);
          chatText.requestFocus();
          e.getDropTargetContext().dropComplete(true);
          return;
        }
        // A note or document replaces the content of the field it was dropped on, unlike a text
        // drop, which appends.
        if (sbi != null && (sbi.isNote() || sbi.isDoc()))
        {
          //need to grab the NoteIcon and put contents into appropriate text area...
          if (e.getSource() == ctDropTarget)
          {
            if (sbi.isNote())
              chatText.setText(((NoteIcon)sbi).note);
            else
              chatText.setText(((DocIcon)sbi).loadDoc());
            chatText.requestFocus();
          }
          else
          {
            if (sbi.isNote())
              chatHistText.setText(((NoteIcon)sbi).note);
            else
              chatHistText.setText(((DocIcon)sbi).loadDoc());
            chatHistText.requestFocus();
          }
          try
          {
            // The drop is accepted as a move only after the field has been filled, and rejected if
            // the accept throws IllegalStateException.
            e.acceptDrop(DnDConstants.ACTION_MOVE); //accept, and move it.
          }
          catch (IllegalStateException ils)
          {
            e.rejectDrop();
          }
          e.getDropTargetContext().dropComplete(true);
          return;
        }
        // Any other kind of icon is refused without changing either field.
        e.rejectDrop();
      }
    };
    // Binds the shared listener to chatText; the stored DropTarget is what drop compares
    // e.getSource() against.
    ctDropTarget = new DropTarget(chatText, dtl);
    chatText.setBackground(Color.black);
    chatText.setForeground(Color.yellow);
    chatText.setCaretColor(Color.yellow);
    
    // Enter in the map field sends through chatAction with source 0, which also hides the field
    // afterwards.
    chatText.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
        {
          chatAction(0);
        }
      });
    chatText.setVisible(false);
    chatText.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        handleKeyPressed(e);
      }
    });
    // Gaining focus with text still in the field marks the user as chatting again; losing focus
    // always clears that flag.
    chatText.addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent e)
      {
        String s = chatText.getText();
        if (s != null && s.length() > 0)
        {
          if (isMaster())
          {
            if (!TopLevel.getInstance().isChatting())
              TopLevel.getInstance().setChatting(true);
          }
          else if (!ClientTop.getInstance().isChatting())
            ClientTop.getInstance().setChatting(true);
        }
      }
      public void focusLost(FocusEvent e)
      {
        if (isMaster())
          TopLevel.getInstance().setChatting(false);
        else
          ClientTop.getInstance().setChatting(false);
      }
    });

    // Both panels take the configured background so gaps between balloons match the map colour;
    // the BoxLayout stacks balloons vertically.
    hbpp.setBackground(Mapper.config.bgColour());
    hbpp.add(histBalloonPanel, BorderLayout.NORTH);
    histBalloonPanel.setLayout(new BoxLayout(histBalloonPanel,BoxLayout.Y_AXIS));
    histBalloonPanel.setBackground(Mapper.config.bgColour());
  }

  /**
   * Shared key handler for both entry fields; tf is the field that received the key. In the
   * history field every key first updates the away and chatting flags: Escape clears chatting, any
   * other key sets it.
   */
  private void handleKeyPressed(KeyEvent e)
  {
    int key = e.getKeyCode();
    // True for keys from the history field; there Escape only empties the text, while in the map
    // field it calls abort to hide the field.
    boolean to_hist = e.getSource() != chatText;

    JTextField tf;

    if (e.getSource() == chatHistText)
    {
      tf = chatHistText;
      if (isMaster())
      {
        TopLevel tl = TopLevel.getInstance();
        if (tl.masterClient.isAway())
          tl.checkAway();
        if (key == KeyEvent.VK_ESCAPE && tl.isChatting())
        {
          tl.setChatting(false);
        }
        else if (key != KeyEvent.VK_ESCAPE && !tl.isChatting())
          tl.setChatting(true);
      }
      else
      {
        ClientTop ct = ClientTop.getInstance();
        if (ct.isAway())
          ct.checkAway();
        if (key == KeyEvent.VK_ESCAPE && ct.isChatting())
        {
          ct.setChatting(false);
        }
        else if (key != KeyEvent.VK_ESCAPE && !ct.isChatting())
          ct.setChatting(true);
      }
    }
    else
      tf = chatText; 
    switch (key)
    {
      case KeyEvent.VK_ESCAPE:
        e.consume();
        if (!to_hist)
          abort();
        else
          tf.setText(null);
        break;
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_KP_DOWN:
        //aquire next message in list...
        if (msgList.size() > 0)
        {
          //keep partial entry around:
          String s = tf.getText();
          if (s != null)
          {
            if (s.length() > 0)
            {
              // partialEntry is saved only on the first arrow press of a browse, while lastMsg
              // still equals the list size.
              if (lastMsg == msgList.size()) //this is first hit!
                partialEntry = s;
            }
          }
          
          // Shift-Down jumps straight to the newest line, index size-1.
          if (e.isShiftDown())
          {
            //aquire LAST message in list, but only if shift is held down!
            lastMsg = msgList.size()-1;
            tf.setText(msgList.get(lastMsg));
          }
          else if (lastMsg < msgList.size()-1)
          {
            lastMsg++;
            tf.setText(msgList.get(lastMsg));
          }
          else
          {
            //If we were running thru history, and we're on last, restore partialEntry
            if (partialEntry != null)
            {
              tf.setText(partialEntry);
              if (lastMsg == msgList.size()-1)
                lastMsg++;
            }
            else
            {
              //just clear 
              tf.setText(null);
              if (lastMsg == msgList.size()-1)
                lastMsg++;
            }
          }
          e.consume();
        }
        break;
      case KeyEvent.VK_UP:
      case KeyEvent.VK_KP_UP:
        //aquire previous message in list...
        if (msgList.size() > 0)
        {
          //keep partial entry around:
          String s = tf.getText();
          if (s != null)
          {
            if (s.length() > 0)
            {
              if (lastMsg == msgList.size()) //this is first hit!
                partialEntry = s;
            }
          }
          if (e.isShiftDown())
          {
            //aquire FIRST message in list, but only if shift is held down!
            lastMsg=0;
            tf.setText(msgList.get(lastMsg));
          }
          else if (lastMsg >0)
          {
            lastMsg--;
            tf.setText(msgList.get(lastMsg));
          }
          else
          {
            //just clear 
            tf.setText(null);
            if (lastMsg == 0)
              lastMsg--;
          }
          e.consume();
        }
        break;
      case KeyEvent.VK_B:
        // Ctrl on other platforms, Command (Meta) on Mac. A selection is wrapped in a tag pair;
        // with no selection one tag is inserted, opening or closing according to isBold, and the
        // toolbar toggle is kept in step.
        if ((!Mapper.isMac && e.isControlDown()) || (Mapper.isMac && e.isMetaDown()))
        {
          String s = tf.getSelectedText();
          if (s!=null)
          {
            tf.replaceSelection("<B>"+s+"</B>");
          }
          else
          {
            if (isBold)
              tf.replaceSelection("</B>");
            else
              tf.replaceSelection("<B>");
            isBold = !isBold;
            if (boldToggle != null)
              boldToggle.setSelected(isBold);
          }
          e.consume();
        }
        break;
      case KeyEvent.VK_I:
        // Same rule as the bold shortcut, for <I> tags and isItalic.
        if ((!Mapper.isMac && e.isControlDown()) || (Mapper.isMac && e.isMetaDown()))
        {
          String s = tf.getSelectedText();
          if (s!=null)
          {
            tf.replaceSelection("<I>"+s+"</I>");
          }
          else
          {
            if (isItalic)
              tf.replaceSelection("</I>");
            else
              tf.replaceSelection("<I>");
            isItalic = !isItalic;
            if (italicToggle != null)
              italicToggle.setSelected(isItalic);
          }
          e.consume();
        }
        break;
      case KeyEvent.VK_U:
        // Same rule as the bold shortcut, for <U> tags and isUnder.
        if ((!Mapper.isMac && e.isControlDown()) || (Mapper.isMac && e.isMetaDown()))
        {
          String s = tf.getSelectedText();
          if (s!=null)
          {
            tf.replaceSelection("<U>"+s+"</U>");
          }
          else
          {
            if (isUnder)
              tf.replaceSelection("</U>");
            else
              tf.replaceSelection("<U>");
            isUnder = !isUnder;
            if (underToggle != null)
              underToggle.setSelected(isUnder);
          }
          e.consume();
        }
        break;
      default:
        break;
    }
    if (!e.isConsumed())
    {
      //any typed character that isn't one of the command keys ends history browsing, so the next entry is added to the history...
      char c = e.getKeyChar();
      // Keys such as Shift or the left and right arrows report CHAR_UNDEFINED, so they leave the
      // browse position alone.
      if (c != KeyEvent.CHAR_UNDEFINED)
      {
        lastMsg = msgList.size();
      }
    }
  }
  
  /**
   * Applies the current side's chat colour to the history field, and does nothing before getPanel
   * has built it.
   */
  public void setChatColour()
  {
    if (chatHistText != null)
    {
      if (isMaster())
        chatHistText.setForeground(TopLevel.getInstance().getChatColour());
      else
        chatHistText.setForeground(ClientTop.getInstance().getChatColour());
    }
  }
  
  /**
   * Moves the on-map balloons from the old map to the new one; abort runs first so the floating
   * entry field is hidden before the map changes.
   */
  private void setMap(MapDisplay md)
  {
    if (md == parentMap)
      return;
    abort();
    if (parentMap != null)
    {
      synchronized (cbList)
      {
        for (ChatBalloon cb : cbList)
          parentMap.remove(cb);
      }
      if (parentMap.getScrollComponent() != null)
      {
        parentMap.removeScrollChangeListener(this);
        // Repaints the area the balloons occupied so the old map does not keep stale images of
        // them.
        parentMap.repaint(getBounds());
      }
    }
    parentMap = md;
    if (parentMap != null)
    {
      synchronized (cbList)
      {
        for (ChatBalloon cb : cbList)
          parentMap.add(cb,0);
      }
      parentMap.addScrollChangeListener(this);
      // Positioning is deferred through Util.runOnDispatchThread; a NullPointerException there
      // means the new map has no inner map yet and is ignored.
      Runnable r = new Runnable() {
        public void run()
          {
            stateChanged(null); //put balloons in the right place.
            try
            {
              parentMap.getMap().repaint(getBounds());
            }
            catch (NullPointerException e)
            {
            }
          }
      };
      Util.runOnDispatchThread(r);
    }
  }
  
  /**
   * Teardown: besides taking the balloons and entry field off the map, it nulls chatText, msgList,
   * the history components and the timer, which abort, activate, chatAction and the key handler
   * use without checks, so call it only when the object is being discarded.
   */
  public void clearMap()
  {
    histList.clear();
    clientHistList.clear();
    if (parentMap != null)
    {
      synchronized (cbList)
      {
        for (ChatBalloon cb : cbList)
        {
          parentMap.remove(cb);
        }
      }
      parentMap.remove(chatText);
      parentMap.removeScrollChangeListener(this);
      parentMap = null;
    }
    cbList.clear();
    chatText = null;
    if (histScroll != null)
    {
      histScroll.getViewport().remove(hbpp);
      histScroll = null;
    }
    chatHistText = null;
    if (paintTimer != null)
    {
      paintTimer.stop();
      paintTimer = null;
    }
    histBalloonPanel = null;
    hbpp = null;
    histFrame=null;
    histBounds=null;
    histPanel=null;
    if (msgList != null)
    {
      msgList.clear();
      msgList = null;
    }
  }
  
  /**
   * Empties both ChatText lists, the history entry field and every history balloon; with ask true
   * a No or a closed dialog leaves everything untouched, although abort has already hidden the map
   * entry field.
   */
  public void clearText(boolean ask)
  {
    abort();
    if (ask)
    {
      int rc = JOptionPane.showConfirmDialog(histFrame, "Clear history buffer?", "Clear History", JOptionPane.YES_NO_OPTION);
      if (rc != JOptionPane.YES_OPTION)
        return;
    }
    histList.clear();
    clientHistList.clear();
    if (chatHistText!=null)
      chatHistText.setText(null);
    if (histBalloonPanel != null)
    {
      histBalloonPanel.setBackground(Mapper.config.bgColour());
      hbpp.setBackground(Mapper.config.bgColour());
      histBalloonPanel.removeAll();
      histBalloonPanel.invalidate();
      histBalloonPanel.validate();
      histBalloonPanel.repaint();
    }
  }
  
  /**
   * Removes only balloons whose prunable() is true, yet empties both ChatText lists entirely; so
   * afterwards an HTML save lists only later lines, while a text save still includes the balloons
   * that were kept.
   */
  public void clearOldText()
  {
    histList.clear();
    clientHistList.clear();
    if (histBalloonPanel != null)
    {
      for (Component c : histBalloonPanel.getComponents())
      {
        if (c instanceof ChatBalloon)
          if (((ChatBalloon)c).prunable())
            histBalloonPanel.remove(c);
      }
      histBalloonPanel.invalidate();
      histBalloonPanel.validate();
      histScroll.invalidate();
      histScroll.validate();
      histBalloonPanel.repaint();
    }
  }

  /**
   * Writes the plain text of each balloon in the history panel, one per line, so it follows what
   * the panel holds rather than histList.
   */
  public void saveText()
  {
    File f;

    if (!Mapper.isMacUI)
    {
      JFileChooser chooser = new JFileChooser();
      ExampleFileFilter filter = new ExampleFileFilter(new String[]{"txt"}, "Text files");
      chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
      chooser.setFileFilter(filter);
      chooser.setDialogTitle("Save Chat History");
      int retval = chooser.showDialog(Mapper.getFrame(), "Save");
      if (retval != JFileChooser.APPROVE_OPTION)
        return;
      f = chooser.getSelectedFile();
    }
    else
    {
      f = FileUtil.macChooseFile("Save Chat History", null, false, new String[]{".txt"}, false, false);
    }
    if (f == null)
      return;
    // The suffix test is case-sensitive: "log" becomes "log.txt", and "log.TXT" becomes
    // "log.TXT.txt".
    if (!f.getName().endsWith(".txt"))
      f = new File(f.toString()+".txt");
    // The overwrite question is asked only outside the Mac UI; with the Mac chooser the file is
    // written without it.
    if (f.exists() && !Mapper.isMacUI)
    {
      int rc = JOptionPane.showConfirmDialog(Mapper.getFrame(), "Overwrite existing file?", "File Already Exists",
                                   JOptionPane.YES_NO_OPTION);
      if (rc != JOptionPane.YES_OPTION)
        return;
    }
    try
    {
      PrintStream ps = new PrintStream(new FileOutputStream(f));
      for (Component c : histBalloonPanel.getComponents())
      {
        if (c instanceof ChatBalloon)
        {
          ChatBalloon cb = (ChatBalloon)c;
          ps.println(cb.getPlainText());
        }
      }
      ps.close();
    }
    catch (FileNotFoundException ee)
    {
      JOptionPane.showMessageDialog(Mapper.getFrame(), "Could not write to file:\n" + ee);
      return;
    }
  }
  
  /**
   * Exports histList, or clientHistList when client_hist is true, as an HTML page in a folder
   * named after the chosen path: <folder>/<folder>.html plus an images subfolder holding copies of
   * the icons.
   */
  public void saveHTML(boolean client_hist)
  {
    File f;
    
    if (!Mapper.isMacUI)
    {
    JFileChooser chooser = new JFileChooser();
    chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
    chooser.setDialogTitle("Save HTML Chat History");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int retval = chooser.showDialog(Mapper.getFrame(), "Select");
    if (retval != JFileChooser.APPROVE_OPTION)
      return;
    f = chooser.getSelectedFile();
    }
    else
    {
      f = FileUtil.macChooseFile("Save HTML Chat History", null, false, null, false, false);
    }
    if (f == null)
      return;

    //make the folder (a file of that name is replaced) and write the page and its images
    //there, over those of an earlier save; other files in an existing folder stay
    if (f.exists())
    {
      if (!Mapper.isMacUI)
      {
        int rc = JOptionPane.showConfirmDialog(Mapper.getFrame(), "Overwrite?", "File/Folder Already Exists",
                                     JOptionPane.YES_NO_OPTION);
        if (rc != JOptionPane.YES_OPTION)
        return;
      }
      if (!f.isDirectory())
        FileUtil.deleteDir(f);
    }
    f.mkdir();
    File ff = new File(f, f.getName()+".html");
    File imgDir = new File(f, "images");
    imgDir.mkdirs();
    
    try
    {
      PrintStream ps = new PrintStream(new FileOutputStream(ff));
      // Maps each distinct image label to a sequential file name, so a repeated label reuses one
      // copy and a link; for example the first label ending ".PNG" becomes "chat_img1.png" and the
      // next distinct one "chat_img2" with its own extension.
      Hashtable<String, String> ht = new Hashtable<String, String>();
      int img_cnt=1;
      ps.print("<HTML>\r\n");
      ps.print("<HEAD>\r\n");
      ps.print("<META name=Generator content=\"raltaRen.Werks - The Digital Gaming Table(tm)\">\r\n");
      ps.print("<TITLE>raltaRen.Werks Chat History - "+f.getName()+"</TITLE>\r\n");  
      ps.print("<style type='text/css'><!--\r\n");
      ps.print(".ol { font-size: 12px; font-family: "+Mapper.config.getChatFontName()+"; display: table; margin-top: 5px; margin-bottom: 5px; padding-right: 2px; padding-bottom: 2px; border: solid 2px yellow; }\r\n");
      ps.print(".el { font-size: 12px; font-family: "+Mapper.config.getChatFontName()+"; display: table; margin-top: 5px; margin-bottom: 5px; padding-right: 2px; padding-bottom: 2px; left: 10px; position: relative; border: solid 2px yellow; }\r\n");
      ps.print(".img { border: 0px; width: "+Mapper.config.chatIconSize()+"px; height: "+Mapper.config.chatIconSize()+"px; }\r\n");
      ps.print("--></style>\r\n");
      ps.print("</HEAD>\r\n");
      ps.print("<BODY bgcolor=\"#"+ColourUtil.toHex(Mapper.config.bgColour())+"\">\r\n");
      synchronized (histList)
      {
        Iterator<ChatText> it;
        if (client_hist)
          it = clientHistList.iterator();
        else
          it = histList.iterator();
        // Rows alternate between the classes ol and el; el is shifted 10px to the right, echoing
        // the alternating indentation of the balloons.
        boolean odd = true;
        while (it.hasNext())
        {
          ChatText ct = it.next();
          if (odd)
            ps.print("<P class='ol'>");
          else
            ps.print("<P class='el'>");
          odd=!odd;
          if (ct.label != null)
          {
            String label = ht.get(ct.label);
            if (label == null)
            {
              label = "chat_img"+img_cnt+ct.label.substring(ct.label.lastIndexOf(".")).toLowerCase();
              img_cnt++;
              ht.put(ct.label, label);
              // The stale file is deleted only when a name is first handed out, so the exists
              // check below copies each image at most once per save.
              new File(imgDir, label).delete(); //an earlier save's image of that name is replaced
            }
            String tff = new File(label).getName();
            File itf = new File(imgDir, tff);
            // An image is copied only when it will be shown: map images always, other icons only
            // when icons in chat are enabled.
            if (!itf.exists() && (Mapper.config.iconsInChat() || ct.map_image))
            {
              // The master and map images copy from the label path itself; for players "NA.png"
              // comes from the bundled /icons resources and any other label from the client file
              // cache.
              if (isMaster() || ct.map_image)
              {
                //copy file from content dir...
                FileUtil.copyFile(ct.label, itf.toString());
              }
              else
              {
                if (ct.label.equals("NA.png"))
                {
                  if (!FileUtil.copyFile(this.getClass().getResource("/icons/"+ct.label), itf.toString()))
                    System.out.println("1.file not found: "+ct.label+" ("+itf+")");
                }
                else
                {
                  if (!FileUtil.copyFile(ClientTop.getInstance().getFileFromCache(ct.label), itf.toString()))
                    System.out.println("2.file not found: "+ct.label+" ("+itf+")");
                }
              }
            }
            // Map images keep their own size; icons get class img, which fixes them to the
            // configured chat icon size.
            if (ct.map_image)
            {
              ps.print("<IMG src=\"images/"+tff+"\">");
            }
            else if (Mapper.config.iconsInChat())
            {
              ps.print("<IMG class='img' src=\"images/"+tff+"\">");
            }
          }
          // Map-image entries carry no text; other entries are trimmed and wrapped in a FONT
          // colour tag when their colour converts to hex.
          if (!ct.map_image)
          {
            String s = ColourUtil.toHex(ct.c);
            if (s!=null)
            {
              ps.print("<FONT ");
              ps.print("color=\"#"+s+"\">");
            }
            ps.print(ct.txt.trim());
            if (ct.c!=null)
              ps.print("</FONT>");
          }
          ps.print("</P>\r\n");
        }
      }
      ps.print("</BODY>\r\n</HTML>");
      ps.println();
      ps.close();
    }
    catch (FileNotFoundException ee)
    {
      JOptionPane.showMessageDialog(Mapper.getFrame(), "Could not write to file:\n" + ee);
      return;
    }
  }

  /**
   * Reapplies the configured background to the history panels, for example after the colour
   * setting changes.
   */
  public void histRefresh()
  {
    if (histBalloonPanel != null)
    {
      histBalloonPanel.setBackground(Mapper.config.bgColour());
      hbpp.setBackground(Mapper.config.bgColour());
    }
  }
  
  private void histAppend(BaseIcon bi, ChatText ct)
  {
    histAppend(bi, ct, true);
  }
  
  /**
   * Adds one balloon to the history panel. Indentation alternates against the last component
   * already in the panel, which the cast assumes is a ChatBalloon; do_refresh false lets bulk
   * loaders validate once at the end.
   */
  private void histAppend(BaseIcon bi, ChatText ct, boolean do_refresh)
  {
      ChatBalloon cb = new ChatBalloon(bi, ct);
      ChatBalloon tcb=null;
      if (histBalloonPanel.getComponentCount()>0)
        tcb = (ChatBalloon)histBalloonPanel.getComponent(histBalloonPanel.getComponentCount()-1);
      if (tcb != null)
      {
        cb.setIndented(!tcb.isIndented());
      }
      cb.setInHistory(true);
      histBalloonPanel.add(cb);
      if (do_refresh)
      {
        histBalloonPanel.invalidate();
        histBalloonPanel.validate();
        histBalloonPanel.repaint();
        // Unless paused, the scroll to the bottom is deferred through Util.runOnDispatchThread so
        // the maximum already reflects the new balloon.
        if ((pauseButton == null || !pauseButton.isSelected()) && histScroll != null)
        {
          Runnable r = new Runnable() {
            public void run()
              {
                histScroll.getVerticalScrollBar().setValue(histScroll.getVerticalScrollBar().getMaximum());
              }
          };
          Util.runOnDispatchThread(r);
        }
      }
  }
  
  /**
   * Opens chat input: in undocked mode it places and shows the floating field over the map, and in
   * docked mode it focuses the history field, which getPanel must already have built.
   */
  public void activate()
  {
    if (!chatText.isVisible())
      if (isMaster())
        TopLevel.getInstance().checkAway();
      else
        ClientTop.getInstance().checkAway();
    if (!Mapper.config.chatDocked())
    {
      if (!chatText.isVisible())
      {
        if (parentMap == null)
          return;
        // The field sits 4px in from the left of the visible view rectangle and 25px above its
        // bottom; for a view rect (100,200,800,600) it goes to (104,775) with size 750x20.
        Rectangle r = parentMap.getMap().getViewRect();
        if (!pane_set)
        {
          parentMap.addScrollChangeListener(this);
          pane_set = true;
        }
        chatText.setLocation(r.x+4, r.y+r.height-25);
        chatText.setBounds(r.x+4, r.y+r.height-25,r.width-50, 20);
        parentMap.add(chatText,0);
        chatText.setVisible(true);
        // Opening the field starts a fresh entry, so Up first recalls the newest sent line.
        lastMsg=msgList.size();
        if (isMaster())
        {
          TopLevel.getInstance().setClientAway(null, true, false);
          chatText.setForeground(TopLevel.getInstance().getChatColour());
        }
        else
        {
          ClientTop.getInstance().setAway(true, false);
          chatText.setForeground(ClientTop.getInstance().getChatColour());
        }
      }
      Focuser.focus(chatText);
    }
    else
    {
      if (isMaster())
      {
        chatHistText.setForeground(TopLevel.getInstance().getChatColour());
      }
      else
      {
        chatHistText.setForeground(ClientTop.getInstance().getChatColour());
      }
      Focuser.focus(chatHistText);
    }
  }

  /**
   * Records a line in the client history only; no balloon is shown and histList is not changed.
   */
  public void clientAppend(BaseIcon bi, boolean special, Color c, String s)
  {
    clientAppend(null, bi, special, c, s);
  }

  public void clientAppend(ClientWorker cw, BaseIcon bi, boolean special, Color c, String s)
  {
    ChatText ct;

    // The image is chosen in order: the worker's avatar when no icon is given, resolved through
    // the content path for master and the file cache for players; the icon's image when it is
    // visible; "NA.png" for a hidden icon, even on the master side.
    if (cw != null && bi == null && cw.getAvatar() != null)
    {
      String ss = cw.getAvatar();
      if (isMaster())
        ss = FileUtil.addContent(ss);
      else
        ss = ClientTop.getInstance().getFileFromCache(ss);
      ct = new ChatText(special, s, c, ss);
    }
    else if (bi != null)
    {
      if (bi.isVisible())
        ct = new ChatText(special, s, c, bi.getImageName());
      else
        ct = new ChatText(special, s, c, "NA.png");
    }
    else
    {
      ct = new ChatText(special, s, c, null);
    }
    
    //always add to clientHistList...
    clientHistList.add(ct);
  }
  
  /**
   * Returns a snapshot array, so later changes to clientHistList do not show through.
   */
  public ChatText[] getClientChatHistory()
  {
    return (clientHistList.toArray(new ChatText[0]));
  }
  
  /**
   * Appends a white line with the given image label and no icon, through the same deferred path as
   * the other overloads.
   */
  public void append(String s, String label)
  {
    append((BaseIcon)null, new ChatText(s, Color.white, label, true));
  }

  public void append(BaseIcon bi, Color c, String s)
  {
    append((String)null, bi, c, s);
  }

  /**
   * Uses the worker's avatar as the image when a worker is given; otherwise the line has only the
   * icon, if any.
   */
  public void append(ClientWorker cw, BaseIcon bi, Color c, String s)
  {
    if (cw != null)
      append(cw.getAvatar(), bi, c, s);
    else
      append((String)null, bi, c, s);
  }
  
  public void append(ClientIcon ci, BaseIcon bi, Color c, String s)
  {
    if (ci != null)
      append(ci.getAvatar(), bi, c, s);
    else
      append((String)null, bi, c, s);
  }
  
  /**
   * Picks the image label: the avatar is used only when no icon is given; with an icon the master
   * always gets its real image, while players get "NA.png" for icons that are not visible.
   */
  public void append(String avatar, BaseIcon bi, Color c, String s)
  {
    ChatText ct;
    
    if (bi == null && avatar != null)
    {
      if (isMaster())
        avatar = FileUtil.addContent(avatar);
      else
        avatar = ClientTop.getInstance().getFileFromCache(avatar);
      ct = new ChatText(s, c, avatar, false);
    }
    else if (bi != null)
    {
      if (isMaster() || bi.isVisible())
        ct = new ChatText(s, c, bi.getImageName(), false);
      else
        ct = new ChatText(s, c, "NA.png", false);
    }
    else
    {
      ct = new ChatText(s, c, null, false);
    }
    
    append(bi, ct);
  }
    
  /**
   * All list and component changes for an append happen inside the Runnable passed to
   * Util.runOnDispatchThread.
   */
  private void append(final BaseIcon bi, final ChatText ct)
  {
    Runnable r = new Runnable() {
      public void run()
        {
          doAppend(bi, ct);
        }
    };
    Util.runOnDispatchThread(r);
  }
  
  /**
   * Adds the line to the history, then, when chat removal delay is above zero and chat on map is
   * enabled, puts a new balloon at the front of cbList and on the map unless chat is hidden.
   */
  private void doAppend(BaseIcon bi, ChatText ct)
  {
    histAppend(bi, ct);
    histList.add(ct);
    if (Mapper.config.getChatRemovalDelay() > 0 && Mapper.config.chatOnMap())
    {
      ChatBalloon cb = new ChatBalloon(bi, ct);
      ChatBalloon tcb = null;
      if (cbList.size() > 0)
        tcb = cbList.get(0);
      cbList.add(0, cb);
      // The new balloon takes the opposite indentation of the previous newest one, which is told
      // it is no longer first.
      if (tcb != null)
      {
        cb.setIndented(!tcb.isIndented());
        tcb.notFirst();
      }
      Dimension dd = cb.getPreferredSize();
      cb.setBounds(0,0,dd.width,dd.height);
      if (!pane_set && parentMap != null)
      {
        try
        {
          parentMap.addScrollChangeListener(this);
          pane_set = true;
        }
        catch (NullPointerException e1)
        {
        }
      }
      if (!hidden && parentMap != null)
      {
        parentMap.add(cb, 0);
        cb.invalidate();
        cb.validate();
      }
      stateChanged(null);
      Rectangle rec = null;
      Rectangle rr = getBounds();
      try
      {
        rec = parentMap.getMap().getViewRect();
      }
      catch (NullPointerException e1)
      {
      }
      // Keeps the stack from filling the view: when the balloons' combined height exceeds 65% of
      // the view height (390px for a 600px view), the oldest balloon is removed and disposed at
      // once.
      if (rec != null && rec.height > 0 && rr.height > rec.height * 0.65 && cbList.size() > 0)
      {
        ChatBalloon xcb = cbList.remove(cbList.size()-1);
        parentMap.remove(xcb);
        xcb.dispose();
        stateChanged(null);
      }
      if (paintTimer == null)
      {
        // The timer fires every removal-delay seconds; the restart below means the countdown
        // starts again from the newest line.
        paintTimer = new Timer(Mapper.config.getChatRemovalDelay()*1000,new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            removeText();
          }
        });
      }
      try
      {
        parentMap.getMap().repaint(getBounds());
      }
      catch (NullPointerException e1)
      {
      }
    }
    if (paintTimer != null)
    {
      paintTimer.setInitialDelay(Mapper.config.getChatRemovalDelay()*1000);
      paintTimer.setDelay(Mapper.config.getChatRemovalDelay()*1000);
      paintTimer.restart();
    }

    // Announces PropChanged only when chat saving is enabled.
    if (Mapper.config.saveChat())
      Mapper.getInstance().firePropertyChange("PropChanged");
  }

  /**
   * Only acts while the floating field is visible: it discards the partial entry and text, hides
   * the field, returns focus to the map and clears the away flag set by activate.
   */
  public void abort()
  {
    if (chatText.isVisible())
    {
      partialEntry=null;
      //clear chat area and hide again
      chatText.setText(null);
      chatText.setVisible(false);
      parentMap.requestFocus();
      if (isMaster())
      {
        TopLevel.getInstance().setClientAway(null, false, false);
      }
      else
        ClientTop.getInstance().setAway(false, false);
    }
  }

  public boolean isHidden()
  {
    return hidden;
  }
  
  public boolean isHiddenForced()
  {
    return hide_forced;
  }  
  
  public boolean isHiddenForcedByKey()
  {
    return hide_forced_by_key;
  }
  
  public void setHiddenForcedByKey(boolean b)
  {
    hide_forced_by_key = b;
  }

  /**
   * Defers doSetHidden through Util.runOnDispatchThread so callers on any thread share one path.
   */
  public void setHidden(final boolean b, final boolean forced)
  {
    Runnable r = new Runnable() {
      public void run()
        {
          doSetHidden(b, forced);
        }
    };
    Util.runOnDispatchThread(r);
    
  }
  
  /**
   * Ignores a request that matches the current state, and an unforced one while a forced hide is
   * in effect; for example after a forced hide from MapItems, the unforced show sent at the end of
   * an icon drag changes nothing.
   */
  public void doSetHidden(boolean b, boolean forced)
  {
    if (b != hidden && (!hide_forced || forced))
    {
      // A forced request leaves hide_forced set only when it hides; a forced show clears it.
      hide_forced = forced && b;
      hidden = b;

      if (hidden)
      {
        Rectangle r = parentMap.getMap().getViewRect();
        synchronized (cbList)
        {
          for (ChatBalloon cb : cbList)
            parentMap.remove(cb);
        }
        // The hidden-chat balloon appears only when map chat is active, 2px in from the view's
        // top-left corner and 5px wider than its preferred width.
        if (Mapper.config.getChatRemovalDelay() > 0 && Mapper.config.chatOnMap())
        {
          parentMap.add(hiddenCB, 0);
          hiddenCB.invalidate();
          hiddenCB.validate();
          if (r!=null)
          {
            Point p = new Point(r.x+2,r.y+2);
            Dimension ps = hiddenCB.getPreferredSize();
            ps.width += 5;
            hiddenCB.setLocation(p.x, p.y);
            hiddenCB.setSize(ps.width, ps.height);
          }
        }
      }
      else if (Mapper.config.getChatRemovalDelay() > 0 && Mapper.config.chatOnMap())
      {
        if (parentMap != null)
          parentMap.remove(hiddenCB);
        synchronized (cbList)
        {
          for (ChatBalloon cb : cbList)
          {
            parentMap.add(cb,0);
            cb.invalidate();
            cb.validate();
          }
        }
      }
      stateChanged(null);
      
      // Fires ChatHidden with the old and new hidden values.
      Mapper.getInstance().firePropertyChange("ChatHidden", Boolean.valueOf(!hidden), Boolean.valueOf(hidden));
    }
  }

  public MapDisplay getMap()
  {
    return (parentMap);
  }

  public boolean isVisible()
  {
    return (chatText.isVisible());
  }

  /**
   * Union of all map balloon bounds, or hiddenCB's bounds when cbList is empty. A balloon with
   * zero width or height is counted at the view's top-left plus 2px at its preferred size;
   * getBounds returns a copy, so the balloon itself is not moved.
   */
  public Rectangle getBounds()
  {
    Rectangle r=null;
    if (cbList.size()>0)
    {
      synchronized (cbList)
      {
        for (ChatBalloon cb : cbList)
        {
          Rectangle rr = cb.getBounds();
          if (rr.width == 0 || rr.height == 0)
          {
            //probably not positioned yet, do it here so we always get a valid rect...
            Rectangle vr = Mapper.getViewRect();
            Dimension ps = cb.getPreferredSize();
            if (vr!=null)
            {
              rr.x = vr.x+2;
              rr.y = vr.y+2;
              rr.width = ps.width;
              rr.height = ps.height;
            }
          }
          if (r==null)
            r=rr;
          else
            r = r.union(rr);
        }
      }
    }
    else
      r = hiddenCB.getBounds();
    
    return (r);
  }

  /**
   * Does not paint: it restarts the removal timer from the full configured delay, which postpones
   * the next balloon removal.
   */
  public void repaint()
  {
    if (paintTimer != null)
    {
      paintTimer.setInitialDelay(Mapper.config.getChatRemovalDelay()*1000);
      paintTimer.setDelay(Mapper.config.getChatRemovalDelay()*1000);
      paintTimer.restart();
    }
  }
  
  /**
   * src 0 is the floating map field and src 1 the history field; both send the text, then reset
   * and restyle the field.
   */
  private void chatAction(int src)
  {
    String s =null;
    if (src==0)
      s=chatText.getText();
    else
      s=chatHistText.getText();
    partialEntry=null;
    if (s != null && s.length() > 0)
    {
      // A recalled line that is sent is not added to msgList again; when the history reaches 11
      // entries the oldest is dropped, so ten remain and lastMsg becomes 10.
      if (lastMsg == msgList.size()) //don't append if we're running thru history...
      {
        msgList.add(s);
        if (msgList.size() == 11)
          msgList.remove(0);
        lastMsg = msgList.size();
      }
      sendChat(s);
    }
    JTextField tf;
    if (src==0)
      tf = chatText;
    else
      tf = chatHistText;
    tf.setText(null);
    // The field is left holding the opening tags of any sticky styles, so the next line continues
    // in the same style.
    if (isBold)
      tf.replaceSelection("<B>");
    if (isItalic)
      tf.replaceSelection("<I>");
    if (isUnder)
      tf.replaceSelection("<U>");
    if (src==0)
    {
      tf.setVisible(false); //hide chat field
      parentMap.requestFocus();
    }
    else
    {
      histBalloonPanel.invalidate();
      histBalloonPanel.validate();
    }
    if (isPlayer())
    {
      ClientTop.getInstance().setAway(false, false);
      ClientTop.getInstance().setChatting(false);
    }
    else
    {
      TopLevel.getInstance().setClientAway(null, false, false);
      TopLevel.getInstance().setChatting(false);
    }
  }
    
  /**
   * Sends s as the user's chat line, the way a line typed in the chat field goes: "/date" becomes
   * the date line and dice in braces are rolled.
   */
  public void sendChat(String s)
  {
    if (s.equals("/date"))
    {
      s = "==== "+new Date().toString()+" ====";
    }
    // The parser receives the current chatter icon before parsing; the full result goes to the
    // master and the plain result is the text shown to players.
    DiceParser dp = new DiceParser();
    if (isMaster())
      dp.setIcon(TopLevel.getInstance().getChatter());
    else
      dp.setIcon(ClientTop.getInstance().getChatter());
    dp.parse(s, "Chat Expression");
    s = dp.getResult();

    //send this off!

    ChatMsg msg = new ChatMsg();
    msg.setMasterMsg(dp.getFullResult());
    msg.setToMaster(true);
    msg.setToPlayers(true);
    msg.setChatAs();
    // Only a master-sent message sets player text; a player's message carries only the master text
    // and the icon.
    if (isMaster())
    {
      msg.setIcon(TopLevel.getInstance().getChatter());
      msg.setPlayerMsg(s);
    }
    else
      msg.setIcon(ClientTop.getInstance().getChatter());
    msg.send();
  }

  /**
   * Takes the oldest balloon off the stack. If it is shown, it fades out and the cleanup runs when
   * the animation ends; if chat is hidden, it is removed and disposed at once.
   */
  public void forceRemove(boolean do_interrupt)
  {
    if (cbList.size() > 0)
    {
      final Rectangle r = getBounds();
      final ChatBalloon cb = cbList.remove(cbList.size()-1);
      
      if (cb != null && !hidden)
      {
        FadingLabel fl = new FadingLabel(cb, false, new AnimationListener()
        {
          public void animationFinished()
          {
            // In fast removal mode, with no interrupt and balloons still left, the cleanup is
            // skipped here and repositioning is left to the following 200ms ticks of removeText.
            if (!Mapper.config.fastChatRemoval() || do_interrupt || cbList.size() == 0)
            {
              stateChanged(null); //move other balloons up/down
              cb.dispose();
              // An interrupting removal gives the remaining balloons a full new removal delay.
              if (do_interrupt && paintTimer != null)
              {
                paintTimer.setInitialDelay(Mapper.config.getChatRemovalDelay()*1000);
                paintTimer.setDelay(Mapper.config.getChatRemovalDelay()*1000);
                paintTimer.restart();
              }
              try
              {
                parentMap.getMap().repaint(r);
              }
              catch (NullPointerException e1)
              {
              }
            }
          }
        });
        fl.start();
      }
      else if (cb != null)
      {
        //balloon exists but display is hidden...
        if (parentMap != null)
          parentMap.remove(cb);
        cb.dispose();
      }
    }
  }

  /**
   * Timer tick. With balloons left it fades the oldest; in fast removal mode it also switches the
   * timer to 200ms, so with a 10s delay the first removal comes after 10s and the rest follow
   * every 0.2s.
   */
  private void removeText()
  {
    int delay = paintTimer.getDelay();
    int crd = Mapper.config.getChatRemovalDelay();
    if (cbList.size() > 0)
    {
      final Rectangle r = getBounds();
      forceRemove(false);
      
      if (Mapper.config.fastChatRemoval())
      {
        if (delay != 200)
        {
          //restart timer at 200ms
          paintTimer.setDelay(200);
          paintTimer.setInitialDelay(200);
          paintTimer.restart();
        }
      }
      else
      {
        Runnable rr = new Runnable() {
          public void run()
            {
              stateChanged(null); //move other balloons up/down
            }
        };
        Util.runOnDispatchThread(rr);
      }
      try
      {
        parentMap.getMap().repaint(r.union(getBounds()));
      }
      catch (NullPointerException e1)
      {
      }
    }
    else
    {
      // Once the stack is empty the timer returns to the configured delay, such as 10000ms for
      // 10s, or stops when the delay is 0.
      if (delay != crd*1000)
      {
        if (crd > 0)
        {
          paintTimer.setInitialDelay(crd*1000);
          paintTimer.setDelay(crd*1000);
        }
        else
          paintTimer.stop();
        try
        {
          parentMap.getMap().repaint(getBounds());
        }
        catch (NullPointerException e1)
        {
        }
      }
    }
  }

  /**
   * Lays out the overlay for the current view: the floating field stays at the bottom, hiddenCB
   * sits at the top-left, and balloons are stacked downward from (x+2, y+2) with a 2px gap,
   * walking cbList from its end so the oldest is at the top.
   */
  public void stateChanged(ChangeEvent e)
  {
    if (parentMap==null || parentMap.getMap() == null)
      return;
    
    //move balloons and make newest last one on the list (list is in reverse order, bottom up)
    if (Mapper.config.getChatRemovalDelay() == 0 || !Mapper.config.chatOnMap())
      return;
    Rectangle r = parentMap.getMap().getViewRect();
    if (r==null)
      return;
    Rectangle bounds = getBounds();
    
    if (chatText.isVisible())
    {
      chatText.setLocation(r.x+4,r.y+r.height-25);
      chatText.setBounds(r.x+4, r.y+r.height-25,r.width-50, 20);
    }
    
    Point p = new Point(r.x+2,r.y+2);
    Dimension ps = hiddenCB.getPreferredSize();
    ps.width += 5;
    hiddenCB.setLocation(p.x,p.y);
    hiddenCB.setSize(ps.width, ps.height);
    hiddenCB.setBounds(p.x,p.y, ps.width, ps.height);
    if (cbList.size() > 0 && !hidden)
    {
      Rectangle mrb = Mapper.getInstance().boundsMini();
      Rectangle iqb = Mapper.getInstance().boundsIQS();
      //use an intermediate rect so we don't keep creating rect objects...
      Rectangle rr = new Rectangle();
      synchronized (cbList)
      {
        ListIterator<ChatBalloon> it = cbList.listIterator(cbList.size());
        while (it.hasPrevious())
        {
          ChatBalloon cb = it.previous();
          ps = cb.getPreferredSize();
          ps.width += 5;
          rr.x=p.x;
          rr.y=p.y;
          rr.width=ps.width;
          rr.height=ps.height;
          cb.setLocation(p.x,p.y);
          boolean adjusted=false;
          // A balloon overlapping the minimap or the IQS box is narrowed to the view width minus
          // that box's width minus 5, then its height is remeasured plus 8px; with an 800px view
          // and a 200px minimap it becomes 595px wide.
          if (mrb!=null && rr.intersects(mrb))
          {
            adjusted=true;
            ps.width = r.width - (mrb.width+5);
            cb.setSize(ps.width,ps.height);
            ps=cb.getPreferredSize();
            cb.setSize(r.width - (mrb.width+5),ps.height+8);
            rr=cb.getBounds();
          }
          if (iqb!=null && rr.intersects(iqb))
          {
            adjusted=true;
            ps.width = r.width - (iqb.width+5);
            cb.setSize(ps.width,ps.height);
            ps=cb.getPreferredSize();
            cb.setSize(r.width - (iqb.width+5),ps.height+8);
          }
          if (!adjusted)
          {
            // ps already includes 5px, so a 320px balloon in a 300px view gives 325+5 > 300 and is
            // clamped to 295px width with its height remeasured.
            if (ps.width + 5 > r.width)
            {
              cb.setSize(r.width-5,ps.height);
              ps=cb.getPreferredSize();
              cb.setSize(r.width-5,ps.height);
            }
            else
              cb.setSize(ps.width, ps.height);
          }
          cb.invalidate();
          cb.validate();
          p.y += cb.getSize().height + 2;
        }
      }
    }
    if (parentMap != null)
      parentMap.repaint(bounds.union(getBounds()));
  }

  /**
   * Returns a snapshot array of histList; setChatHistory accepts this array back, or a single
   * String.
   */
  public Object getChatHistory()
  {
    return (histList.toArray());
  }
  
  /**
   * Replaces the history on the dispatch thread: a String becomes one white line; otherwise each
   * array element is cast to ChatText and added without an icon, with one layout pass at the end.
   */
  public void setChatHistory(final Object s)
  {
    Runnable r = new Runnable() {
      public void run()
        {
          clearText(false); //clear out existing text
          if (s instanceof String)
          {
            ChatText ct = new ChatText(false, (String)s, Color.white, null);
            histAppend(null, ct);
            histList.add(ct);
          }
          else
          {
            histList.clear();
            Object[] o = (Object[])s; 
            for (int i=0;i<o.length;i++)
            {
              ChatText ct = (ChatText)o[i];
              histList.add(ct);
              histAppend(null, ct, false); //no icon for master history...  
            }
            histBalloonPanel.invalidate();
            histBalloonPanel.validate();
            histBalloonPanel.repaint();
          }
        }
    };
    Util.runOnDispatchThread(r);
  }

  /**
   * Replaces the client history with the given lines; null or an empty array leaves it empty.
   */
  public void setClientChatHistory(final ChatText[] hist)
  {
    Runnable r = new Runnable() {
      public void run()
      {
        clientHistList.clear();
        if (hist != null && hist.length > 0)
        {
          for (ChatText ct : hist)
            clientHistList.add(ct);
        }
      }
    };
    Util.runOnDispatchThread(r);
  }
  
  /**
   * Unpausing jumps the history view to the newest balloon.
   */
  private void pauseAction()
  {
    if (histScroll != null && !pauseButton.isSelected())
      histScroll.getVerticalScrollBar().setValue(histScroll.getVerticalScrollBar().getMaximum());
  }
  
  /**
   * Docking saves the frame bounds, takes the panel out of the frame, clears Pause and disposes
   * the frame; undocking puts the panel back into an existing frame.
   */
  public void setDocked(boolean docked)
  {
    JPanel p = getPanel(docked);
    if (docked)
    {
      if (histFrame != null)
      {
        histBounds = histFrame.getBounds();
        histFrame.remove(p);
        histFrame.setVisible(false);
        pauseButton.setSelected(false);
        pauseAction();
        histFrame.dispose();
        histFrame = null;
      }
    }
    else if (histFrame != null)
      histFrame.add(p, BorderLayout.CENTER);
  }
    
  public void modeChanged()
  {
    if (histFrame != null)
      SwingUtilities.updateComponentTreeUI(histFrame);
  }
  
  /**
   * Creates the history frame on first use. Escape only hides it, so the frame is kept, while
   * closing the window saves its bounds and disposes it.
   */
  public void showHistory()
  {
    if (histFrame == null)
    {
      histFrame = new MyFrame("Chat History")
      {
        protected JRootPane createRootPane()
        {
          ActionListener actionListener = new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              setVisible(false);
            }
          };
          KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
          JRootPane rp = new JRootPane();
          rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
          return rp;
        }
      };
      Mapper.setMenuBar(histFrame, false);
      histFrame.setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());
      histFrame.setAlwaysOnTop(Mapper.config.chatOnTop());
      histFrame.add(getPanel(false),BorderLayout.CENTER);
      histFrame.pack();
  
      histFrame.addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent evt)
        {
          if (histFrame != null)
          {
            histBounds = histFrame.getBounds();
            histFrame.remove(getPanel(false));
            histFrame.setVisible(false);
            histFrame.dispose();
          }
          histFrame = null;
        }
      });
      // The first time, the frame is centred over the main frame: for a main frame at (0,0) sized
      // 1200x800 and a 400x300 history frame, the location is (400,250).
      if (histBounds == null)
      {
        Rectangle r2 = histFrame.getBounds();
        Rectangle r = Mapper.getFrame().getBounds();
        histFrame.setLocation(r.x + (r.width-r2.width)/2,r.y + (r.height-r2.height)/2);
      }
      else
        histFrame.setBounds(histBounds);
    }
    histFrame.setVisible(true);
    Runnable r = new Runnable() {
      public void run()
        {
          histScroll.getVerticalScrollBar().setValue(histScroll.getVerticalScrollBar().getMaximum());
        }
    };
    Util.runOnDispatchThread(r);
  }
  
  public boolean focused()
  {
    if (chatHistText != null)
      return (chatHistText.hasFocus() || chatText.hasFocus());
    else
      return (chatText.hasFocus());
  }
  
  /**
   * Builds the history panel once and returns the same panel afterwards; only the Close button's
   * state is refreshed on each call, and it is shown only when chat is not docked.
   */
  public JPanel getPanel(boolean docked)
  {
    if (histPanel == null)
    {
      //build the panel on first use...
      histScroll = new JScrollPane();
      histScroll.setPreferredSize(new Dimension(100,80));
      histScroll.getVerticalScrollBar().setUnitIncrement(Mapper.config.chatIconSize());
      final JScrollBar sb = histScroll.getVerticalScrollBar();
      // Scrolling away from the bottom turns Pause on, and reaching the bottom turns it off: with
      // maximum 1000 and visible amount 200, a value of 700 is below 800 and pauses.
      histScroll.addMouseWheelListener(new MouseWheelListener() {
        public void mouseWheelMoved(MouseWheelEvent e)
        {
          if (pauseButton!=null)
            pauseButton.setSelected(sb.getValue() < sb.getMaximum()-sb.getVisibleAmount());
        }
      });
      sb.addAdjustmentListener(new AdjustmentListener() {
        public void adjustmentValueChanged(AdjustmentEvent e)
        {
          // Only user drags, where the value is still adjusting, change Pause; programmatic jumps
          // to the bottom do not.
          if (pauseButton != null && e.getValueIsAdjusting())
            pauseButton.setSelected(sb.getValue() < sb.getMaximum()-sb.getVisibleAmount());
        }
      });
      histPanel = new JPanel(new BorderLayout());
      JPanel p = new JPanel();
      JPanel p2 = new JPanel(new BorderLayout());
      p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
      chatHistText = new JTextField(20);
      chatHistText.setToolTipText("Enter your chat message, then press ENTER to send.");
      // Empty traversal key sets keep Tab and Shift-Tab inside the field instead of moving focus.
      chatHistText.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
      chatHistText.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
      // Shares the drop listener built in setup, so setup must run first.
      new DropTarget(chatHistText, dtl);
      chatHistText.setBackground(Color.black);
      chatHistText.setCaretColor(Color.yellow);
      chatHistText.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
          {
            chatAction(1);
          }
        });
      chatHistText.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          handleKeyPressed(e);
        }
      });
      chatHistText.addFocusListener(new FocusListener()
      {
        public void focusGained(FocusEvent e)
        {
          String s = chatHistText.getText();
          if (s != null && s.length() > 0)
          {
            if (isMaster())
            {
              if (!TopLevel.getInstance().isChatting())
                TopLevel.getInstance().setChatting(true);
            }
            else if (!ClientTop.getInstance().isChatting())
              ClientTop.getInstance().setChatting(true);
          }
        }
        public void focusLost(FocusEvent e)
        {
          if (isMaster())
            TopLevel.getInstance().setChatting(false);
          else
            ClientTop.getInstance().setChatting(false);
        }
      });
      setChatColour();
      p.add(chatHistText);
      JToggleButton tb;
      boldToggle = tb = (JToggleButton) p.add(new MyToggleButton(ImageCache.getIcon("BoldN", "bold_n.png")));
      tb.setSelectedIcon(ImageCache.getIcon("BoldS", "bold_p.png"));
      tb.setFocusPainted(false);
      tb.setBorderPainted(false);
      tb.setContentAreaFilled(false);
      tb.setMargin(new Insets(0,0,0,0));
      // With a selection, the button wraps it in <B> tags and deselects itself; otherwise it
      // inserts an opening or closing tag and updates the sticky isBold flag.
      tb.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          JToggleButton ttb = (JToggleButton) e.getSource();
          String s = chatHistText.getSelectedText();
          if (ttb.isSelected())
          {
            if (s != null)
            {
              chatHistText.replaceSelection("<B>"+s+"</B>");
              ttb.setSelected(false);
            }
            else
            {
              chatHistText.replaceSelection("<B>");
              isBold = true;
            }
          }
          else
          {
            chatHistText.replaceSelection("</B>");
            isBold = false;
          }
          chatHistText.requestFocus();
        }
      });
      italicToggle = tb = (JToggleButton) p.add(new MyToggleButton(ImageCache.getIcon("ItalicN", "italic_n.png")));
      tb.setSelectedIcon(ImageCache.getIcon("ItalicS", "italic_p.png"));
      tb.setFocusPainted(false);
      tb.setBorderPainted(false);
      tb.setContentAreaFilled(false);
      tb.setMargin(new Insets(0,0,0,0));
      // Same rule as the bold button, for <I> tags and isItalic.
      tb.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          JToggleButton ttb = (JToggleButton) e.getSource();
          String s = chatHistText.getSelectedText();
          if (ttb.isSelected())
          {
            if (s != null)
            {
              chatHistText.replaceSelection("<I>"+s+"</I>");
              ttb.setSelected(false);
            }
            else
            {
              chatHistText.replaceSelection("<I>");
              isItalic = true;
            }
          }
          else
          {
            chatHistText.replaceSelection("</I>");
            isItalic = false;
          }
          chatHistText.requestFocus();
        }
      });
      underToggle = tb = (JToggleButton) p.add(new MyToggleButton(ImageCache.getIcon("UnderlineN", "underline_n.png")));
      tb.setSelectedIcon(ImageCache.getIcon("UnderlineS", "underline_p.png"));
      tb.setFocusPainted(false);
      tb.setBorderPainted(false);
      tb.setContentAreaFilled(false);
      tb.setMargin(new Insets(0,0,0,0));
      // Same rule as the bold button, for <U> tags and isUnder.
      tb.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          JToggleButton ttb = (JToggleButton) e.getSource();
          String s = chatHistText.getSelectedText();
          if (ttb.isSelected())
          {
            if (s != null)
            {
              chatHistText.replaceSelection("<U>"+s+"</U>");
              ttb.setSelected(false);
            }
            else
            {
              chatHistText.replaceSelection("<U>");
              isUnder = true;
            }
          }
          else
          {
            chatHistText.replaceSelection("</U>");
            isUnder = false;
          }
          chatHistText.requestFocus();
        }
      });
      filterField = new FilterField(10);
      // The filter field is tied to the balloon panel it filters.
      filterField.setChatBalloonComponent(histBalloonPanel);
      p.add(filterField);
      MyPopDownMenu pdm;
      pdm = new MyPopDownMenu();
      p.add(pdm);
      pdm.setToolTipText("Pick");
      pdm.setPreferredSize(new Dimension(20,20));
      JMenuItem mi = new JMenuItem("Clear entry");
      mi.setActionCommand("clear-entry");
      mi.addActionListener(this);
      pdm.add(mi);
      mi = new JMenuItem("Clear history");
      mi.setActionCommand("clear-history");
      mi.addActionListener(this);
      pdm.add(mi);
      mi = new JMenuItem("Clear old history");
      mi.setActionCommand("clear-old-history");
      mi.addActionListener(this);
      pdm.add(mi);
      mi = new JMenuItem("Save (text)");
      mi.setActionCommand("save-text");
      mi.addActionListener(this);
      pdm.add(mi);
      mi = new JMenuItem("Save (HTML)");
      mi.setActionCommand("save-html");
      mi.addActionListener(this);
      pdm.add(mi);
      // Only the master gets the export of the player-side history list.
      if (isMaster())
      {
        mi = new JMenuItem("Save Player HTML");
        mi.setActionCommand("save-player-html");
        mi.addActionListener(this);
        pdm.add(mi);
      }
      p2.add(p, BorderLayout.SOUTH);
      p2.add(histScroll, BorderLayout.CENTER);
      histScroll.setViewportView(hbpp);
  
      pauseButton = (JToggleButton) (p.add(new MyToggleButton("Pause")));
      if (!Mapper.isMacUI)
      {
        pauseButton.setIcon(ImageCache.getIcon("ChatPanelPauseN", "pause_n.png"));
        pauseButton.setSelectedIcon(ImageCache.getIcon("ChatPanelPauseS", "pause_s.png"));
      }
      if (Mapper.isMacUI && Mapper.config.newRenderMode())
        pauseButton.setOpaque(false);
      pauseButton.setToolTipText("Stop the history area from automatically going to the end as text is appended.");
      pauseButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          pauseAction();
        }
      });
      closeButton = (JButton) p.add(new MyButton("Close"));
      // Closes the undocked frame the same way setDocked does when docking, first clearing the
      // chatting flag.
      closeButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (isMaster())
            TopLevel.getInstance().setChatting(false);
          else
            ClientTop.getInstance().setChatting(false);
          histBounds = histFrame.getBounds();
          histFrame.remove(getPanel(false));
          histFrame.setVisible(false);
          pauseButton.setSelected(false);
          pauseAction();
          histFrame.dispose();
          histFrame = null;
        }
      });
      histPanel.add(p2, BorderLayout.CENTER);
    }
    closeButton.setEnabled(!Mapper.config.chatDocked());
    closeButton.setVisible(!Mapper.config.chatDocked());
    return histPanel;
  }

  public Rectangle getHistBounds()
  {
    return (histBounds);
  }
  
  public void setHistBounds(Rectangle r)
  {
    histBounds = r;
  }

  /**
   * Internal icon drags hide the chat and drag ends show it again, both unforced and only with
   * auto hide enabled; MapItems sets both the by-key flag and a forced hide or show, and
   * CurrentMap switches the map.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    if ("IconDragStart".equals(evt.getPropertyName()))
    {
      if (!((BaseIcon)evt.getSource()).isDragExternal())
      {
        if (Mapper.config.autoHideChat())
            setHidden(true, false);
      }
    }
    else if ("IconDragEnd".equals(evt.getPropertyName()))
    {
      if (Mapper.config.autoHideChat())
        setHidden(false, false);
    }
    else if ("CurrentMap".equals(evt.getPropertyName()))
    {
      setMap((MapDisplay)evt.getNewValue());
    }
    else if ("MapItems".equals(evt.getPropertyName()))
    {
      Boolean new_value = (Boolean)evt.getNewValue();
      setHiddenForcedByKey(new_value.booleanValue());
      setHidden(new_value.booleanValue(), true); 
    }
  }

  /**
   * Handles the commands of the history panel's pop-down menu items.
   */
  public void actionPerformed(ActionEvent e)
  {
    String cmd = e.getActionCommand();
    
    if ("clear-entry".equals(cmd))
    {
      chatHistText.setText(null);
      chatHistText.requestFocus();
      if (isMaster())
        TopLevel.getInstance().setChatting(false);
      else
        ClientTop.getInstance().setChatting(false);
    }
    else if ("clear-history".equals(cmd))
    {
      clearText(true);
    }
    else if ("clear-old-history".equals(cmd))
    {
      clearOldText();
    }
    else if ("save-text".equals(cmd))
    {
      saveText();
    }
    else if ("save-html".equals(cmd))
    {
      saveHTML(false);
    }
    else if ("save-player-html".equals(cmd))
    {
      saveHTML(true);
    }
  }
}
