/*
 * Builds a row with an optional label, a text field and a button that opens a file chooser.
 * Choosing a file writes its path into the text field and notifies the listeners registered with
 * addActionListener. The chooser is created on the first click, so the initial directory and
 * filter must be set before that click to take effect. Listeners are kept in the panel's own
 * EventListenerList and called from fireActionPerformed.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ImageCache;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.EventListenerList;

/**
 * Text field with button
 */
public class FileDialogField extends MyPanel
{
  private JTextField tf = null;
  private JButton b;
  private boolean dirs_only = false;
  JFileChooser chooser = null;
  String[] filter = null;
  String filterDesc = null;
  /**
   * Starts at the working directory; setInitialDir replaces it only with an existing directory.
   */
  String initDir = System.getProperty("user.dir");

  private EventListenerList myListenerList = new EventListenerList();

  protected void finalize() throws Throwable
  {
    tf = null;
    b = null;
    chooser = null;
    filter = null;
    filterDesc = null;
    myListenerList = null;
  }

  public FileDialogField(String label, String v, int size)
  {
    // A null v still becomes a one-element array, which gives an empty text field.
    this(label, new Object[] { v }, size);
  }

  public FileDialogField(String label, Object[] o, int size)
  {
    setLayout(new FlowLayout(FlowLayout.LEFT));

    if ((label != null) && (label.length() > 0)) {
      add(new JLabel(label));
    }

    if ((o != null) && (o.length > 0))
      tf = new JTextField((String)o[0], size);
    else {
      tf = new JTextField(size);
    }

    add(tf);

    b = new MyButton("Set...", ImageCache.getIcon("OpenFileIcon", "open.gif"));
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt) {
        // Directory and filter are applied only when the chooser is first built, while the
        // selection mode and preselected file are refreshed on every click.
        if (chooser == null) {
          chooser = new JFileChooser();
          if (initDir != null)
            chooser.setCurrentDirectory(new File(initDir));
          if (filter != null) {
            ExampleFileFilter f = new ExampleFileFilter(filter, filterDesc);
            chooser.addChoosableFileFilter(f);
            chooser.setFileFilter(f);
          }
        }
        if (dirs_only)
          chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        else {
          chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        }
        String s = tf.getText();
        if ((s != null) && (s.length() > 0)) {
          chooser.setSelectedFile(new File(s));
        }
        chooser.setApproveButtonText("Select");

        int rc = chooser.showOpenDialog(FileDialogField.this.getTopLevelAncestor());
        // Cancel or error leaves the text unchanged and fires nothing.
        if (rc == JFileChooser.APPROVE_OPTION) {
          File f = chooser.getSelectedFile();
          tf.setText(f.toString());

          fireActionPerformed(evt);
        }
      }
    });
    b.setToolTipText("Open file selection dialog");
    add(b);
  }

  /**
   * Disabling makes the text non-editable rather than disabled, and it also disables the button.
   */
  public void setEnabled(boolean b) {
    tf.setEditable(b);
    this.b.setEnabled(b);
  }

  public void setDirsOnly(boolean b) {
    dirs_only = b;
  }

  /**
   * Each element is cast to String, so a non-String element throws ClassCastException.
   */
  public void setFilter(Object[] f, String d) {
    String[] s = null;
    if (f != null) {
      s = new String[f.length];
      for (int i = 0; i < f.length; i++) {
        s[i] = ((String)f[i]);
      }
    }
    setFilter(s, d);
  }

  public void setFilter(String[] f, String d) {
    filter = f;
    filterDesc = d;
  }

  public void setInitialDir(String d) {
    File f = new File(d);
    if ((f.exists()) && (f.isDirectory()))
      initDir = f.getAbsolutePath();
  }

  public String getValue()
  {
    return tf.getText();
  }

  public void setValue(String s) {
    tf.setText(s);
  }

  public void setValue(Object[] o) {
    if ((o != null) && (o.length > 0)) {
      tf.setText((String)o[0]);
    }
    else
      tf.setText(null);
  }

  public void addActionListener(ActionListener l)
  {
    myListenerList.add(ActionListener.class, l);
  }

  public void removeActionListener(ActionListener l) {
    if (l != null)
      myListenerList.remove(ActionListener.class, l);
  }

  protected void fireActionPerformed(ActionEvent event)
  {
    Object[] listeners = myListenerList.getListenerList();
    ActionEvent e = null;

    // The listener array holds class and listener pairs, walked from the end so the last added
    // listener is called first. One event is built lazily and shared by all listeners; it has this
    // panel as source, id 1001 (ACTION_PERFORMED), and the original command, or "Fired" when that
    // command is null.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ActionListener.class) {
        if (e == null) {
          String actionCommand = event.getActionCommand();
          if (actionCommand == null) {
            actionCommand = "Fired";
          }
          e = new ActionEvent(this, 1001, actionCommand, event.getModifiers());
        }
        ((ActionListener)listeners[(i + 1)]).actionPerformed(e);
      }
    }
  }
}
