/*
 * Static wrappers around JOptionPane dialogs that remember each dialog's bounds by title, stored
 * as client properties of one private button. The bounds are restored the next time a dialog with
 * that title opens. Modal dialogs disable Mapper input while shown and turn the pane's value into
 * an option index, into YES_OPTION or CANCEL_OPTION, or into CLOSED_OPTION. The non-modal path
 * shows the dialog and returns CLOSED_OPTION at once. All message-dialog overloads go through
 * showOptionDialog.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.util.Mapper;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class KOptionPane {
	/**
	 * When set, it is added only to non-modal dialogs.
	 */
	public static ComponentAdapter compAdapter = null;

	// Holds client properties, including the remembered dialog bounds
	private final static AbstractButton propertyHolder = new AbstractButton() { };

	private static void positionDialog(JDialog dialog, String title) {
		// The key is "DialogBounds" plus the title, so all dialogs sharing a title share one
		// remembered size and place.
		Object bounds = propertyHolder.getClientProperty("DialogBounds" + title);
		if(bounds != null && bounds instanceof Rectangle) {
			Rectangle r = (Rectangle)bounds;
			// An all-zero rectangle is ignored, so the dialog keeps the size and position
			// createDialog gave it.
			if(r.x != 0 || r.y != 0 || r.width != 0 || r.height != 0) {
				dialog.setBounds((Rectangle)bounds);
			}
		}
	}

	private static void saveDialogPosition(JDialog dialog, String title) {
		propertyHolder.putClientProperty("DialogBounds" + title, dialog.getBounds());
	}

	public static int showOptionDialog(Component parentComponent, 
					 Object message, String title,
					 int optionType, int messageType, 
					 Icon icon, Object[] options, Object initialValue) {
		// This overload is always modal.
		return(showOptionDialog(parentComponent, message, title, optionType, true,
					messageType, icon, options, initialValue));
	}

	public static int showOptionDialog(Component parentComponent, 
					 Object message, String title,
					 int optionType, boolean modal, int messageType, 
					 Icon icon, Object[] options, Object initialValue) {
		JOptionPane pane = new JOptionPane(message, messageType, 
						 optionType, icon, options, initialValue);
		JDialog dialog = pane.createDialog(parentComponent, title);
		positionDialog(dialog, title);
		dialog.setResizable(true);

		// The non-modal path returns before saveDialogPosition, so its bounds are never stored.
		if(!modal) {
			dialog.setModal(false);

			if(compAdapter != null) {
				dialog.addComponentListener(compAdapter);
			}
			dialog.setVisible(true);
			return(JOptionPane.CLOSED_OPTION);
		} else {
			Mapper.getInstance().disableInput();
			// A modal setVisible blocks until the dialog closes, so input stays disabled for
			// exactly that time.
			dialog.setVisible(true);
			Mapper.getInstance().enableInput();

			saveDialogPosition(dialog, title);

			Object sv = pane.getValue();
			// A null value means the dialog was closed without choosing.
			if(sv == null) {
				return(JOptionPane.CLOSED_OPTION);
			}
			// Without custom options the value is the Integer of the pressed standard button,
			// returned as is.
			if(options == null) {
				if(sv instanceof Integer) {
					return(((Integer)sv).intValue());
				}
				return(JOptionPane.CLOSED_OPTION);
			}
			// With custom options the result is the first index whose option equals the value;
			// e.g. with {"OK", "Cancel"}, pressing Cancel returns 1.
			int max = options.length;
			for(int i=0; i< max; i++) {
				if(options[i].equals(sv)) {
					return(i);
				}
			}
			return(JOptionPane.CLOSED_OPTION);
		}
	}

	public static void putClientProperty(String key, Object value) {
		propertyHolder.putClientProperty(key, value);
	}

	public static Object getClientProperty(String key) {
		return(propertyHolder.getClientProperty(key));
	}

	// Centralized location for showing a confirmation dialog.
	public static int showConfirmDialog(Component parentComponent, 
					  Object message, 
					  String title, int optionType) {
		// -1 is JOptionPane.PLAIN_MESSAGE, so this overload shows no message icon.
		return showConfirmDialog(parentComponent, message, title, optionType,
								-1);
	}

	// Centralized location for showing a confirmation dialog.
	public static int showConfirmDialog(Component parentComponent, 
					  Object message, 
					  String title, int optionType, int messageType) {

		JOptionPane pane = new JOptionPane(message,
						   messageType,
						   optionType);
		JDialog dialog = pane.createDialog(parentComponent, title);
		dialog.setResizable(true);

		// Restore the saved bounds, if any
		positionDialog(dialog, title);

		Mapper.getInstance().disableInput();
		dialog.setVisible(true);
		Mapper.getInstance().enableInput();
		saveDialogPosition(dialog, title);

		Object sv = pane.getValue();
		// Only YES maps to YES_OPTION; NO, Cancel and closing the dialog all return CANCEL_OPTION.
		if(sv != null && sv instanceof Integer && ((Integer)sv).intValue() == JOptionPane.YES_OPTION) {
			return(JOptionPane.YES_OPTION);
		} else {
			return(JOptionPane.CANCEL_OPTION);
		}
	}

	// Centralized location for showing a message dialog.
	public static void showMessageDialog(Component parentComponent, 
					   Object message, String title,
					   int messageType, boolean modal) {
		// Passes a null icon.
		showMessageDialog(parentComponent, message, title,
				messageType, modal, null);
	}

	// Centralized location for showing a message dialog.
	public static void showMessageDialog(Component parentComponent, 
					   Object message, String title,
					   int messageType) {
		// Modal, with a null icon.
		showMessageDialog(parentComponent, message, title,
				messageType, true, null);
	}

	// Centralized location for showing a message dialog.
	public static void showMessageDialog(Component parentComponent, 
					   Object message, String title,
					   int messageType, boolean modal, Icon icon) {
		// Null options send showOptionDialog down its Integer path; the result is discarded.
		showOptionDialog(parentComponent, message, title,
				JOptionPane.DEFAULT_OPTION, modal, messageType, icon, null, null);
	}
}
