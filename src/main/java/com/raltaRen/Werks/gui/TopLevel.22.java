package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.panels.HtmlPanel;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.util.BrowserLauncher;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FilePreviewer;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.tree.TreePath;

public class TopLevel extends MyFrame implements KeyListener {

	/**
	 * Shared instance, held so zoomAction and the greeting preview reach the same Mapper as the
	 * static calls.
	 */
	private Mapper mapper = Mapper.getInstance();

	final CampaignTreeModel tm = new CampaignTreeModel(null, true);

	public MapDisplay map;

	JToggleButton zoomToggle;

	/**
	 * Scales saved when the zoom toggle is switched on, so switching it off can scale back from
	 * new_scale to last_scale.
	 */
	int last_scale, new_scale;

	/**
	 * Campaign greeting values; null means none set, and greetingAction turns empty text into
	 * null.
	 */
	public String greetingImage;

	public String greetingSound;

	public String greetingMsg;

	/**
	 * Shows a document in its own frame: text in a wrapping read-only area, HTML through
	 * HtmlPanel. A missing file only shows a message.
	 */
	private void viewDoc(String doc) {
		File f = new File(doc);
		if (!f.exists()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Doc could not be found:\n" + doc);
			return;
		}
		final JFrame docFrame = new MyFrame("Document Display - " + f.getName());
		docFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				// The menu bar registered by Mapper.setMenuBar must be removed on both close
				// paths, window close and the Close button.
				Mapper.removeMenuBar(docFrame.getJMenuBar());
				docFrame.setVisible(false);
				docFrame.dispose();
			}
		});
		Mapper.setMenuBar(docFrame, false);
		JPanel pane = new JPanel(new BorderLayout());
		docFrame.add(pane);
		// The extension test is case-sensitive, so ".HTML" or ".HTM" files are shown as plain
		// text.
		if (!doc.endsWith(".htm") && !doc.endsWith(".html")) {
			JScrollPane scroll = new JScrollPane();
			pane.add(scroll, BorderLayout.CENTER);
			JTextArea t = new JTextArea();
			t.setEditable(false);
			t.setDragEnabled(true);
			t.setWrapStyleWord(true);
			t.setLineWrap(true);
			t.setRows(20);
			t.setColumns(60);
			try {
				FileInputStream fis = new FileInputStream(doc);
				// The buffer is sized from available(). For an empty file it has length 0, read
				// returns 0 and the loop ends at once, leaving the area empty.
				byte[] buf = new byte[fis.available()];
				int n;
				// Each chunk is decoded on its own with the platform default charset.
				while ((n = fis.read(buf)) > 0)
					t.append(new String(buf, 0, n));
				fis.close();
				// The text area joins the viewport only after the whole file was read; on a read
				// error the method returns before the frame is shown.
				scroll.getViewport().add(t, null);
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), "Doc could not be found:\n" + doc);
				return;
			} catch (IOException e) {
				Mapper.updateDebug(e);
				JOptionPane.showMessageDialog(Mapper.getFrame(), "Error reading doc:\n" + e);
				return;
			}
		} else {
			HtmlPanel hp = new HtmlPanel(doc);
			if (!hp.isHtmlValid())
				return;
			hp.setPreferredSize(new Dimension(600, 400));
			hp.setMinimumSize(new Dimension(600, 400));
			pane.add(hp, BorderLayout.CENTER);
		}
		JPanel buttonPanel = new JPanel();
		pane.add(buttonPanel, BorderLayout.SOUTH);
		// now make close button
		JButton button = (JButton) buttonPanel.add(new MyButton("Close"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				docFrame.setVisible(false);
				Mapper.removeMenuBar(docFrame.getJMenuBar());
				docFrame.dispose();
			}
		});
		docFrame.pack();
		docFrame.setLocationRelativeTo(this);
		docFrame.setVisible(true);
	}

	public void viewMovie(String doc, boolean internal) {
		File f = new File(doc);
		if (!f.exists()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Movie could not be found:\n" + doc);
			return;
		}
		// The internal player is used only when asked for and either a player is configured or on
		// the Mac; otherwise the movie is wrapped in a temporary HTML page and opened in a
		// browser.
		if (internal && (Mapper.config.getMoviePlayer() != null || Mapper.isMac)) {
			Mapper.playMovie(doc);
		} else {
			File tf = null;
			try {
				// The page is written into the content directory and deleted when the JVM exits,
				// not when the browser closes.
				tf = File.createTempFile("mov", ".html", new File(Mapper.config.getContentDir()));
				PrintStream ps = new PrintStream(new FileOutputStream(tf));
				String s = FileUtil.fixSpaces(true, doc);
				ps.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
				ps.println("<html>");
				ps.println("<body bgcolor=\"#FFFFFF\">");
				ps.println("<p>");
				// Only ".swf" gets the Flash markup; every other extension is written as
				// QuickTime.
				if (s.endsWith(".swf")) { // shockwave
					ps
							.println("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,0,0\" height=\"100%\" width=\"100%\">");
					ps.println("<param name=\"movie\" value=\"file://" + s + "\">");
					ps.println("<param name=\"quality\" value=\"best\">");
					ps.println("<param name=\"play\" value=\"true\">");
					ps
							.println("<embed height=\"100%\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" src=\"file://"
									+ s + "\" type=\"application/x-shockwave-flash\" width=\"100%\" quality=\"best\" play=\"true\">");
				} else { // assume quicktime
					ps
							.println("<object classid=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" codebase=\"http://www.apple.com/qtactivex/qtplugin.cab\" height=\"104%\" width=\"100%\" align=\"middle\">");
					ps.println("<param name=\"src\" value=\"file://" + s + "\">");
					ps.println("<param name=\"autoplay\" value=\"false\">");
					ps.println("<param name=\"controller\" value=\"true\">");
					ps
							.println("<embed align=\"middle\" height=\"104%\" pluginspage=\"http://www.apple.com/quicktime/download/\" src=\"file://"
									+ s + "\" type=\"video/quicktime\" width=\"100%\" controller=\"true\" autoplay=\"false\">");
				}
				ps.println("</object></p>");
				ps.println("</body>");
				ps.println("</html>");
				ps.flush();
				ps.close();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), "Error saving file: " + e);
			}
			if (tf != null) {
				tf.deleteOnExit();
				// BrowserLauncher is the fallback when Mapper.openBrowser reports failure.
				if (!Mapper.openBrowser(tf.getAbsolutePath()))
					BrowserLauncher.openURL("file://" + tf.getAbsolutePath());
			}
		}
	}

	private void viewImage(String img) {
		new Viewer(img);
	}

	/**
	 * Type values other than the four cases are ignored. Only the sound case passes the bare file
	 * name, without FileUtil.addContent.
	 */
	public void viewFile(DocIcon di, boolean internal) {
		switch (di.getType()) {
		case 170:
			viewDoc(FileUtil.addContent(di.getFileName()));
			break;
		case 177:
			viewMovie(FileUtil.addContent(di.getFileName()), internal);
			break;
		case 180:
			viewImage(FileUtil.addContent(di.getFileName()));
			break;
		case 190:
			playSound(true, di.getFileName());
			break;
		}
	}

	private void sendImage() {
		File f;
		// The Mac UI uses the native chooser; every other platform gets a Swing chooser with image
		// filter, icons and preview.
		if (!Mapper.isMacUI) {
			JFileChooser chooser = new JFileChooser();
			ExampleFileFilter filter = new ExampleFileFilter(new String[] { "gif", "jpe", "jpg", "png" }, "Image Files");
			ExampleFileView fileView = new ExampleFileView();
			fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
			fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
			fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
			fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
			chooser.setFileView(fileView);
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
			chooser.setAccessory(new FilePreviewer(chooser));
			File ff = new File(Mapper.config.getImageDir());
			if (ff.exists() && ff.isDirectory()) {
				chooser.setCurrentDirectory(ff);
			} else {
				chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
			}
			chooser.setDialogTitle("Select Image to Send");
			// The shared FileUtil.pcl listener is attached only while the dialog is open and
			// detached right after.
			chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
			int retval = chooser.showOpenDialog(Mapper.getFrame());
			chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
			if (retval != JFileChooser.APPROVE_OPTION)
				return;
			f = chooser.getSelectedFile();
		} else {
			f = FileUtil.macChooseFile("Select Image to Send", null, true,
					new String[] { ".gif", ".jpe", ".jpg", ".jpeg", ".png" }, true, false);
		}
		if (f != null && f.exists()) {
			// Files outside the content directory are refused with the "dlErr" message; the image
			// directory is remembered only for accepted files.
			if (FileUtil.withinContent(f)) {
				ImgIcon ii = new ImgIcon();
				ii.setFileName(f.toString());
				Mapper.config.setImageDir(f.getParent());
				SendMsg.docImage(null, ii);
			} else {
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
			}
		}
	}

	/**
	 * Toggle on: remember the current scale, mark the map point and zoom to the minimum scale.
	 * Toggle off: scale back to the remembered scale. With no map the toggle is reset and nothing
	 * changes.
	 */
	public void zoomAction() {
		if (map == null) {
			zoomToggle.setSelected(false);
			return;
		}
		// scaleMapPoint(false) and scaleMapPoint(true) bracket the rescale in both directions.
		mapper.scaleMapPoint(false);
		if (zoomToggle.isSelected()) {
			mapper.setMapPoint();
			last_scale = map.getMap().getScale();
			new_scale = map.getMap().getMinScale();
			map.scaleMap(last_scale, new_scale);
		} else {
			map.scaleMap(new_scale, last_scale);
		}
		mapper.scaleMapPoint(true);
		map.repaint();
	} // zoomAction()

	/**
	 * Adds one or more audio files as SoundIcon children of the target icon: the map icon when md
	 * is given, otherwise the tree selection.
	 */
	public void addSoundAction(KTree tree, MapDisplay md) {
		JFileChooser chooser = new JFileChooser();
		WavPreviewer wp = new WavPreviewer(chooser);
		ExampleFileFilter filter = new ExampleFileFilter(new String[] { "au", "mp3", "ogg", "wav" }, "Audio files");
		chooser.addChoosableFileFilter(filter);
		chooser.setFileFilter(filter);
		chooser.setAccessory(wp);
		File ff = new File(Mapper.config.getSoundDir());
		if (ff.exists() && ff.isDirectory()) {
			chooser.setCurrentDirectory(ff);
		} else {
			chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
		}
		chooser.setDialogTitle("Add Audio File(s)");
		chooser.setMultiSelectionEnabled(true);

		// disable "send sound when played" option
		boolean ss = Mapper.config.sendSounds();
		// Restored at setSendSounds(ss) whatever the dialog returns, after the preview sound is
		// stopped.
		Mapper.config.setSendSounds(false);
		BaseIcon bi;

		if (md == null) {
			bi = (BaseIcon) tree.getLastSelectedPathComponent();
		} else {
			bi = md.getMapIcon();
		}

		chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
		int retval = chooser.showOpenDialog(Mapper.getFrame());
		chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
		wp.ap.stopSound();
		Mapper.config.setSendSounds(ss); // restore
		if (retval != JFileChooser.APPROVE_OPTION)
			return;
		File[] f = chooser.getSelectedFiles();
		// check for outside files
		for (int i = 0; i < f.length; i++) {
			if (!FileUtil.withinContent(f[i])) {
				JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f[i]);
				return;
			}
		}

		// With several files the remembered sound directory is the parent of the first one.
		Mapper.config.setSoundDir(f[0].getParent());
		SoundIcon si = null;
		for (int i = 0; i < f.length; i++) {
			si = new SoundIcon(f[i].getName());
			si.setSoundFile(f[i]);
			// Each new icon goes after the current last child, so files keep their selection
			// order.
			tm.insertNodeInto(si, bi, bi.getChildCount());
			if (md != null) {
				md.AddIcon(si, false);
			} else {
				Mapper.getInstance().firePropertyChange("PropChanged");
			}
		}
		// Only the last inserted icon is scrolled into view, and only when a tree was passed.
		if (si != null && tree != null) {
			tree.scrollPathToVisible(new TreePath(si.getPath()));
		}
	}

	/**
	 * Edits either the campaign greeting fields or the general greeting in the config. Option
	 * index 0 is Okay, 1 is Clear, and anything else, including closing the dialog, keeps the old
	 * values.
	 */
	private void greetingAction(boolean for_campaign) {
		Object[] options = { "Okay", "Clear", "Cancel" };
		Object[] message = new Object[2];

		JPanel p1 = new JPanel(), pp = new JPanel(), p2 = new JPanel(new BorderLayout());
		JLabel l1 = new JLabel("Image:"), l2 = new JLabel("Sound:"), l3 = new JLabel("Message:");
		final JTextField imgText = new JTextField(), sndText = new JTextField();
		JButton b1 = new MyButton("Set...", ImageCache.getIcon("OpenFileIcon", "open.gif")), b2 = new MyButton("Preview"), b3 = new MyButton(
				"Set...", ImageCache.getIcon("OpenFileIcon", "open.gif"));
		final JScrollPane sp = new JScrollPane();
		final JTextArea msgTextA = new JTextArea();
		msgTextA.setDragEnabled(true);

		pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS));
		p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
		imgText.setColumns(20);
		imgText.setMaximumSize(imgText.getPreferredSize());
		sndText.setColumns(20);
		sndText.setMaximumSize(sndText.getPreferredSize());
		p1.add(l1);
		p1.add(imgText);
		p1.add(b1);
		pp.add(p1);
		p1 = new JPanel();
		p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
		p1.add(l2);
		p1.add(sndText);
		p1.add(b3);
		pp.add(p1);
		p2.add(l3, BorderLayout.NORTH);
		p2.add(sp, BorderLayout.CENTER);
		p2.add(b2, BorderLayout.SOUTH);

		b1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f;
				if (!Mapper.isMacUI) {
					JFileChooser chooser = new JFileChooser();
					ExampleFileFilter filter = new ExampleFileFilter(new String[] { "gif", "jpe", "jpg", "png" }, "Image Files");
					ExampleFileView fileView = new ExampleFileView();
					fileView.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
					fileView.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
					fileView.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
					fileView.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
					chooser.setFileView(fileView);
					chooser.addChoosableFileFilter(filter);
					chooser.setFileFilter(filter);
					chooser.setDialogTitle("Select a Greeting Image");
					chooser.setAccessory(new FilePreviewer(chooser));
					File ff = new File(Mapper.config.getImageDir());
					if (ff.exists() && ff.isDirectory()) {
						chooser.setCurrentDirectory(ff);
					} else {
						chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
					}

					chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
					int retval = chooser.showOpenDialog(Mapper.getFrame());
					chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
					if (retval != JFileChooser.APPROVE_OPTION)
						return;
					f = chooser.getSelectedFile();
				} else {
					f = FileUtil.macChooseFile("Select a Greeting Image", Mapper.config.getImageDir(), true, new String[] { ".gif",
							".jpe", ".jpg", ".jpeg", ".png" }, true, false);
				}
				if (f != null && f.exists()) {
					if (FileUtil.withinContent(f)) {
						Mapper.config.setImageDir(f.getParent());
						imgText.setText(f.getPath());
					} else {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
					}
				}
			}
		});
		b2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The message is wrapped in <HTML> tags so the preview renders it as HTML.
				mapper.showGreeting(imgText.getText(), sndText.getText(), "<HTML>" + msgTextA.getText() + "</HTML>");
			}
		});
		b3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f;
				if (!Mapper.isMacUI) {
					JFileChooser chooser = new JFileChooser();
					ExampleFileFilter filter = new ExampleFileFilter(new String[] { "au", "mp3", "ogg", "wav" }, "Audio files");
					chooser.addChoosableFileFilter(filter);
					chooser.setFileFilter(filter);
					chooser.setDialogTitle("Select a Greeting Sound");
					chooser.setAccessory(new WavPreviewer(chooser));
					File ff = new File(Mapper.config.getSoundDir());
					if (ff.exists() && ff.isDirectory()) {
						chooser.setCurrentDirectory(ff);
					} else {
						chooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));
					}
					chooser.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
					int retval = chooser.showOpenDialog(Mapper.getFrame());
					chooser.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
					if (retval != JFileChooser.APPROVE_OPTION)
						return;
					f = chooser.getSelectedFile();
				} else {
					f = FileUtil.macChooseFile("Select a Greeting Sound", Mapper.config.getSoundDir(), true, new String[] { ".au",
							".mp3", ".ogg", ".wav" }, true, false);
				}
				// Only null is checked here; the image chooser above also requires the file to
				// exist.
				if (f != null) {
					if (FileUtil.withinContent(f)) {
						Mapper.config.setSoundDir(f.getParent());
						sndText.setText(f.getPath());
					} else {
						JOptionPane.showMessageDialog(Mapper.getFrame(), Mapper.res.getString("dlErr") + "\n" + f);
					}
				}
			}
		});
		msgTextA.setLineWrap(true);
		msgTextA.setWrapStyleWord(true);
		msgTextA.setRows(6);
		msgTextA.setColumns(60);
		sp.setViewportView(msgTextA);

		if (for_campaign) {
			imgText.setText(greetingImage);
			sndText.setText(greetingSound);
			msgTextA.setText(greetingMsg);
		} else {
			imgText.setText(Mapper.config.getGreetingImage());
			sndText.setText(Mapper.config.getGreetingSound());
			msgTextA.setText(Mapper.config.getGreeting());
		}

		message[0] = pp;
		message[1] = p2;
		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, for_campaign ? "Edit Campaign Greeting" : "Edit General Greeting",
				-1, -1, null, options, options[0]);
		if (r == JOptionPane.OK_OPTION) {
			if (for_campaign) {
				greetingImage = imgText.getText();
				// For the campaign, empty fields become null; the general greeting below stores
				// the raw text, empty strings included.
				if (greetingImage != null && greetingImage.length() == 0)
					greetingImage = null;
				greetingSound = sndText.getText();
				if (greetingSound != null && greetingSound.length() == 0)
					greetingSound = null;
				greetingMsg = msgTextA.getText();
				if (greetingMsg != null && greetingMsg.length() == 0)
					greetingMsg = null;
			} else {
				Mapper.config.setGreetingImage(imgText.getText());
				Mapper.config.setGreetingSound(sndText.getText());
				Mapper.config.setGreeting(msgTextA.getText());
			}
		} else if (r == 1) { // clear
			if (for_campaign) {
				greetingImage = null;
				greetingSound = null;
				greetingMsg = null;
			} else {
				Mapper.config.setGreetingImage(null);
				Mapper.config.setGreetingSound(null);
				Mapper.config.setGreeting(null);
			}
		}
		// The config is saved and "PropChanged" fired even when the dialog was cancelled.
		if (!for_campaign)
			saveConfig();
		Mapper.getInstance().firePropertyChange("PropChanged");
	}

}// class TopLevel
