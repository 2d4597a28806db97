/*
 * Acts as a file chooser preview for sound files: it registers as a property listener on the
 * chooser and passes each newly selected regular file to the embedded AudioPanel.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.panels.AudioPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

public class WavPreviewer extends JComponent implements PropertyChangeListener {
	AudioPanel ap = new AudioPanel(true);

	@Override protected void finalize() throws Throwable {
		ap = null;
		super.finalize();
	}

	public WavPreviewer(JFileChooser fc) {
		setLayout(new BorderLayout());
		add(ap, BorderLayout.SOUTH);
		fc.addPropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		// Other chooser properties are ignored; a directory or a cleared selection resets the
		// panel with null.
		if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
			File f = (File)e.getNewValue();
			if (f != null && f.isFile())
				ap.setSoundFile((File)e.getNewValue());
			else
				ap.setSoundFile(null);
		}
	}
}
