package com.raltaRen.Werks;

import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.gui.dialogs.OptionDialog;
import com.raltaRen.Werks.util.ClassPathHacker;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.JVersion;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;

import java.awt.EventQueue;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * This class contains the main() method for the application. The application can be run in two
 * modes, depending on whether it is the Master or not (customisable via the options dialog).
 * All it does is create the OptionDialog and the Mapper objects with the appropriate parameters.
 */
public class raltaRenWerks {

	// Main resource bundle for the application.
	static public ResourceBundle res = null;
	private static OptionDialog optionDialog;

	/**
	 * The main() method of the program.
	 *
	 * @param args an array of command-line arguments passed to the program
	 */
	public static void main(String[] args) {
		// The system look-and-feel class name is lowercased once here so it can be matched later
		// against "windows", "mac" and "aqua" to pick the Swing look.
		String sysLAF = UIManager.getSystemLookAndFeelClassName();
		String sLAF = sysLAF.toLowerCase();
		File oldDebug = null;
		
		// Load the resource file, which holds all the localised strings.
		try {
			// This is loaded first because every later message, including the missing-library
			// errors, reads its text from res.
			res = PropertyResourceBundle.getBundle("raltaRen_Werks");
		} catch (Exception exxx) {
			// If it doesn't exist, fall back to US English.
			res = PropertyResourceBundle.getBundle("raltaRen_Werks", Locale.US);
		}

		// Make sure the prefs directory exists and keep a copy of any previous debug file.
		File f = new File(MyProps.getPrefsDir());
		if (!f.exists()) {
			f.mkdir();
		}
		// A non-empty debug file from the previous run is copied to a temp file before
		// redirectOutput deletes it, so it can be shown once the options are chosen.
		f = new File(MyProps.getPrefsDir(), MyProps.getDebugFile());
		if (f.exists() && f.length() > 0) {
			try {
				oldDebug = File.createTempFile("kwd", "kwd", new File(MyProps.getPrefsDir()));
				FileUtil.copyFile(f, oldDebug);
			} catch (Exception e) {
				// Do nothing here.
			}
			f.delete();
		}
		redirectOutput();

		// Jars in extra-libs are put on the class path before the library checks below, so the
		// required libraries can be supplied from there.
		File[] files = new File(MyProps.getWorkingDir(), "extra-libs").listFiles();
		if (files != null) {
			for (File ff : files) {
				if (ff.isFile() && ff.getName().endsWith(".jar")) {
					try {
						ClassPathHacker.addFile(ff);
					} catch (IOException exx) {
						System.out.println(res.getString("xliberr") + ff.getName() + ": " + exx.toString());
					}
				}
			}
		}

		// Make sure timingframework is available, for effects.
		boolean found = false;
		try {
			found = Class.forName("org.jdesktop.animation.timing.Animator") != null;
		} catch (ClassNotFoundException ex) {
			// do nothing with this
		}
		// The error dialog runs on the event thread and exits with -1. Returning here stops main
		// from carrying on in the meantime.
		if (!found) {
			EventQueue.invokeLater(new Runnable() {

				public void run() {
					JOptionPane.showMessageDialog(null, res.getString("terr1"), "Error", JOptionPane.ERROR_MESSAGE);
					System.exit(-1);
				}
			});
			return;
		}

		// Make sure swingworker is available, for lengthy tasks
		found = false;
		try {
			found = Class.forName("org.jdesktop.swingworker.SwingWorker") != null;
		} catch (ClassNotFoundException ex) {
			// do nothing with this
		}
		if (!found) {
			EventQueue.invokeLater(new Runnable() {

				public void run() {
					JOptionPane.showMessageDialog(null, res.getString("swerr1"), "Error", JOptionPane.ERROR_MESSAGE);
					System.exit(-1);
				}
			});
			return;
		}

		// The tokenizer jar is looked for in the working directory first, then inside a
		// raltaRen.Tokenizer.app bundle relative to the current directory. tokenizerAdded stays
		// false if neither exists or if adding it fails.
		f = new File(MyProps.getWorkingDir(), "raltaRen.Tokenizer.jar");
		if (f.exists() == false) {
			// load from Mac app?
			f = new File("raltaRen.Tokenizer.app");
			if (f.exists()) {
				f = new File("raltaRen.Tokenizer.app/Contents/Resources/Java/raltaRen.Tokenizer.jar");
			}
		}
		boolean tokenizerAdded = false;
		if (f.exists()) {
			try {
				ClassPathHacker.addFile(f);
				tokenizerAdded = true;
			} catch (IOException ex) {
				System.out.println("Could not load raltaRen.Tokenizer");
			}
		}
		// The Java version is also handed on to Mapper below.
		double javaVersion = JVersion.getJavaVersion();
		// This runs before any look-and-feel is set, so the dialog uses the default look.
		if (javaVersion < 1.5) {
			JOptionPane.showMessageDialog(null, "raltaRen.Werks requires Java 1.5.0 or later.\nYou are currently using Java " + System.getProperty("java.version") + ".", "Startup Error", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		System.setProperty("raltaRen.javaVersion", Double.toString(javaVersion));
		System.setProperty("swing.aatext", "true");
		// isWindows and isMac come from os.name. isWindowsUI and isMacUI are true only if the
		// native look-and-feel was actually applied.
		boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
		boolean isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
		boolean isLinux = false;
		boolean isWindowsUI = false;
		boolean isMacUI = false;
		// Work out OS and Swing UI stuff.
		if (sLAF.indexOf("windows") != -1) {
			try {
				UIManager.setLookAndFeel(sysLAF);
				isWindowsUI = true;
			} catch (Exception ex) {
				try {
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				} catch (Exception e) {
					// Do nothing
				}
			}
			System.setProperty("raltaRen.isWindows", Boolean.toString(isWindowsUI));
		} else if (sLAF.indexOf("mac") == -1 && sLAF.indexOf("aqua") == -1) {
			// We need to add in a standard Metal L&F.
			isLinux = true;
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (Exception ex) {
				// Do nothing
			}
		} else {
			try {
				UIManager.setLookAndFeel(sysLAF);
				isMacUI = true;
			} catch (Exception ex) {
				try {
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				} catch (Exception e) {
					// Do nothing
				}
			}
			System.setProperty("raltaRen.isMac", Boolean.toString(isMacUI));
		}
		// These Mac properties are set only when the native Mac look took effect.
		if (isMacUI) {
			System.setProperty("com.apple.hwaccel", "true");
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", res.getString("name"));
		}
		Font boldFont;
		// This is read after the look-and-feel is set, so the bold font follows the chosen look's
		// menu font.
		Font ff = (Font) UIManager.get("MenuItem.font");
		boldFont = new Font(ff.getName(), Font.BOLD, ff.getSize());
		Config config = new Config();
		// A failed load is reported, but startup carries on with the Config as constructed.
		try {
			config.load();
		} catch (Exception exx) {
			JOptionPane.showMessageDialog(null, "Error loading config: " + exx.getMessage(), "Configuration Error", JOptionPane.PLAIN_MESSAGE);
		}
		boolean debug_fast_start = false;
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-FS")) {
					debug_fast_start = true;
				}
			}
		}
		System.setProperty("isMac", Boolean.toString(isMac));
		// Fast start comes from a -FS argument or the raltaRen.fastStart system property. It skips
		// waiting on the dialog and keeps config.getDef().
		debug_fast_start = debug_fast_start || Boolean.getBoolean("raltaRen.fastStart");

		// Create the option dialog and make it visible.
		if (debug_fast_start) {
			optionDialog = new OptionDialog(res.getString("opt"), null, config.getDef());
			optionDialog.doSplash();
		} else {
			final Object lock_obj = new Object();
			// lock_obj is handed to the dialog. Main blocks on it below until it is notified or
			// the thread is interrupted, and then continues only if the dialog was accepted.
			optionDialog = new OptionDialog(res.getString("opt"), lock_obj, config.getDef());
			EventQueue.invokeLater(new Runnable() {

				public void run() {
					optionDialog.setVisible(true);
				}
			});
			synchronized (lock_obj) {
				try {
					lock_obj.wait();
				} catch (InterruptedException ex) {
					// What to do here?!?
				}
			}
			if (optionDialog.accepted() == false) {
				System.exit(0);
			}
		}
		config.setMaster(optionDialog.isMaster());
		config.setDef(optionDialog.getDef());
		config.setDefs(optionDialog.getDefs());

		// Set up the static variables in the mapper class before it is created.
		Mapper.config = config;
		Mapper.javaVersion = javaVersion;
		Mapper.tokenizerAdded = tokenizerAdded;
		Mapper.boldFont = boldFont;
		Mapper.isWindows = isWindows;
		Mapper.isMac = isMac;
		Mapper.isLinux = isLinux;
		System.setProperty("raltaRen.isLinux", Boolean.toString(Mapper.isLinux));
		Mapper.isWindowsUI = isWindowsUI;
		Mapper.isMacUI = isMacUI;


		// Save the configuration to disk.
		config.save();

		// IF we had an old debug file, display it.
		if (oldDebug != null) {
			// The previous run's output is shown before the main object is created, and its temp
			// copy is then deleted.
			Mapper.viewJavaOutput(oldDebug, new Object());
			oldDebug.delete();
		}

		// Create the main application object. The use of Runnable and EventQueue
		// ensures that the initialisation code is run on the event thread.
		EventQueue.invokeLater(new Runnable() {

			public void run() {
				new Mapper(args);
			}
		});
	}

	/**
	 * Disposes of the option dialog at the correct time during application startup.
	 */
	public static void disposeOfOptionDialog() {
		if (optionDialog != null) {
			// The field is cleared before disposal is queued, so repeat calls do nothing.
			// setVisible and dispose run on the event thread.
			final OptionDialog od = optionDialog;
			optionDialog = null;
			EventQueue.invokeLater(new Runnable() {

				public void run() {
					od.setVisible(false);
					od.dispose();
				}
			});
		}
	}

	/**
	 * Sends stdout and stderr to the debug file in the prefs directory, after closing the original
	 * stdout. A non-empty old file is deleted here, which is why main copies it first. The stream
	 * flushes on println, so output reaches the file without an explicit flush. If the file cannot
	 * be opened, only a message is shown.
	 */
	public static void redirectOutput() {
		try {
			System.out.close();
			File f = new File(MyProps.getPrefsDir());
			if (!f.exists()) {
				f.mkdir();
			}
			f = new File(MyProps.getPrefsDir(), MyProps.getDebugFile());
			if (f.exists() && f.length() > 0) {
				f.delete();
			}
			PrintStream ps = new PrintStream(new FileOutputStream(f), true);
			System.setErr(ps);
			System.setOut(ps);
		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(null, "Could not redirect stdout/err");
		}
	}
}
