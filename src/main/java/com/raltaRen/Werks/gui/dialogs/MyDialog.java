package com.raltaRen.Werks.gui.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

/**
 * A special <code>JDialog</code> that supports storing its position when the
 * window is closed, and restoring the position when the dialog is reopened.
 */
public class MyDialog extends JDialog {

    /**
     * One hidden button is shared by every dialog as a key-value store for client properties, so
     * stored positions are kept per title for the whole program, not per dialog instance.
     */
    protected static final AbstractButton propertyHolder = new AbstractButton() {
    };

    // compute the location of the dialog using the stored information
    private void positionDialog(final String name) {
        // The key is "DialogBounds" plus the title, so dialogs with the same title share one saved
        // position.
        final Object o = propertyHolder.getClientProperty("DialogBounds" + name);
        if (o != null && o instanceof Rectangle) {
            final Rectangle r = (Rectangle)o;
            // An all-zero rectangle is ignored, so the dialog keeps its own bounds instead of
            // shrinking to nothing at the origin.
            if (r.x != 0 || r.y != 0 || r.width != 0 || r.height != 0) {
                setBounds((Rectangle)o);
            }
        }
    }

    private void saveDialogPosition(final String name) {
        propertyHolder.putClientProperty("DialogBounds" + name, getBounds());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    /**
     * Constructs a new non-modal dialog with no title and for which the owner
     * is not specified.
     */
    public MyDialog() {
    }

    static public Object getPrivateClientProperty(String key) {
        return propertyHolder.getClientProperty(key);
    }

    /**
     * Uses the same map as the saved positions, so a key starting with "DialogBounds" replaces a
     * dialog's stored bounds.
     */
    static public void putPrivateClientProperty(String key, Object value) {
        propertyHolder.putClientProperty(key, value);
    }

    /** Constructs a new non-modal non-titled dialog. */
    public MyDialog(Frame owner) {
        this(owner, false);
    }

    /**
     * Constructs a new dialog with no title.
     * 
     * @param modal
     *            whether the dialog is modal
     */
    public MyDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    /**
     * Constructs a new dialog with no title.
     * 
     * @param modal
     *            whether the dialog is modal
     */
    public MyDialog(Frame owner, boolean modal) {
        this(owner, null, modal);
    }

    /**
     * Constructs a non-modal dialog with a title, initially invisible.
     * 
     * @param title
     *            the String to display in the dialog's title bar
     */
    public MyDialog(Frame owner, String title) {
        this(owner, title, false);
    }

    /**
     * Constructs a dialog with a title.
     * 
     * @param title
     *            the String to display in the dialog's title bar
     * @param modal
     *            whether the dialog is modal
     */
    public MyDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Shows this dialog.
     * @param visible
     *            whether the dialog should be visible
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Bounds are applied before the dialog is shown, so it appears straight at the saved
            // place.
            positionDialog(getTitle());
        } else {
            saveDialogPosition(getTitle());
        }
        super.setVisible(visible);
    }
}
