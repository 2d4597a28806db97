package com.raltaRen.Werks.gui.components;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Timer;

/**
 * This utility class is responsible for setting the focus to a component. There
 * is a delay until the component to be focused is being shown in the UI so this
 * class uses a <code>javax.swing.Timer</code> that queries the component every
 * 100 msecs and requests the focus while it is showing, until the component
 * has gained the focus.
 * 
 */
public class Focuser {

	/**
	 * Only one target is held. A new focus call replaces the pending one.
	 */
	private static Component c;

	private static final ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {

			// Every 100 ms, focus is requested only while the target is showing. Polling stops
			// once no target remains.
			if (c != null) {

				if (c.isShowing())
					c.requestFocus();

		}

			else
				timer.stop();
		}

	};
	
	private static final FocusListener focusListener = new FocusListener() {

		// The first focus gain ends polling and detaches this listener.
		public void focusGained(FocusEvent e) {
			timer.stop();
			if (c != null)
				c.removeFocusListener(focusListener);
			c = null;
		}

		public void focusLost(FocusEvent e) {
		}

	};

	private static final Timer timer = new Timer(100, actionListener);

	public static void focus(Component c) {
		 
		if(timer.isRunning())
			timer.stop();
		if(Focuser.c != null)
			Focuser.c.removeFocusListener(focusListener);
		Focuser.c = c;
		if(c!=null){
			c.addFocusListener(focusListener);
			timer.start();
		}
	}
	
}
