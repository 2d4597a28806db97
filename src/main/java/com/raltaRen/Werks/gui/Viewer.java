/*
 * Opens a frame showing one image file, with zoom buttons and drag-to-pan scrolling. The
 * constructor resolves the path, builds the scroll pane, the zoom bar and a Close button, then
 * sizes and shows the frame itself, so callers only construct it. Zoom changes go through doZoom,
 * which rescales the image loaded by the given path. The two mouse listeners share the last
 * pointer position in mouseX and mouseY.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class Viewer extends MyFrame {
	/**
	 * Zoom is a percentage kept between 25 and 1200 in steps of 25.
	 */
	private static final int    MinZoom = 25;
	private static final int    MaxZoom = 1200;
	private static final int    ZoomInc = 25;

	private String              img;
	private JLabel              imageLabel = null;
	private JLabel              zoomLabel = null;

	private int                 zoom = 100;
	/**
	 * Last pointer position in scroll-pane coordinates, updated on press and on each drag so every
	 * drag step moves by the change since the previous event.
	 */
	private int                 mouseX;
	private int                 mouseY;

	/**
	 * Players are the default. Only the system property raltaRen.isMaster set to "true" selects
	 * master mode.
	 */
	private static boolean isPlayer() { return !Boolean.getBoolean("raltaRen.isMaster"); }

	public Viewer(String img) { this(null, img); }
	public Viewer(String n, String img) {
		// Escape closes and disposes the frame.
		JRootPane rp = getRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				setVisible(false);
				dispose();
			}
		};
		rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		String cimg = img;
		// In player mode the file checked on disk is the cached copy that ClientTop returns; img
		// keeps the given path, which ImageCache loads here and in doZoom.
		if (isPlayer()) {
			cimg = ClientTop.getInstance().getFileFromCache(img);
		}
		this.img = img;

		File f = new File(cimg);
		// A missing file shows a message and returns before any content is built or the frame is
		// shown.
		if (!f.exists()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(), "Image not found:\n" + img);
			return;
		}

		if (n == null)
			setTitle("Image Display - " + f.getName());
		else
			setTitle("Image Display - " + n);

		setIconImage(ImageCache.getIcon("FrameIcon", "frame2.gif").getImage());

		ImageIcon ii = ImageCache.loadImage(img);
		imageLabel = new JLabel(ii);
		JScrollPane sp = new JScrollPane(imageLabel);
		sp.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) { ((JScrollPane)e.getSource()).setCursor(Mapper.getInstance().cursor_open_hand); }
			public void mouseExited(MouseEvent e) { ((JScrollPane)e.getSource()).setCursor(Cursor.getDefaultCursor()); }

			public void mousePressed(MouseEvent e) {
				mouseX = e.getX();
				mouseY = e.getY();
				((JScrollPane)e.getSource()).setCursor(Mapper.getInstance().cursor_grab);
			}

			public void mouseReleased(MouseEvent e) {
				((JScrollPane)e.getSource()).setCursor(Mapper.getInstance().cursor_open_hand);
			}
		});
		sp.addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {}
			// Scrolls by the opposite of the pointer movement so the image follows the hand. For
			// example, dragging 10 pixels right lowers the horizontal scroll value by 10; the
			// saved position then moves to the current point.
			public void mouseDragged(MouseEvent e) {
				JScrollPane tsp = (JScrollPane)e.getSource();
				JScrollBar hsb = tsp.getHorizontalScrollBar();
				JScrollBar vsb = tsp.getVerticalScrollBar();
				int dx = mouseX - e.getX();
				int dy = mouseY - e.getY();
				hsb.setValue(hsb.getValue() + dx);
				vsb.setValue(vsb.getValue() + dy);
				mouseX = e.getX();
				mouseY = e.getY();
			}
		});
		getContentPane().add(sp, BorderLayout.CENTER);

		JPanel p = new JPanel();

		JButton b = new MyButton(ImageCache.getIcon("ViewerMinusN","mag_minus.png"));
		b.setRolloverIcon(ImageCache.getIcon("ViewerMinusH","mag_minus.png"));
		b.setPressedIcon(ImageCache.getIcon("ViewerMinusP","mag_minus.png"));

		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton tb = (JButton)e.getSource();
				// At 25 percent the minus button does nothing.
				if (zoom - ZoomInc >= MinZoom) {
					zoom -= ZoomInc;
					doZoom();
				}
			}
		});
		b.setMargin(new Insets(2,2,2,2));
		p.add(b);

		zoomLabel = new JLabel(Integer.toString(zoom) + "%");
		p.add(zoomLabel);

		b = new MyButton(ImageCache.getIcon("ViewerPlusN","mag_plus.png"));
		b.setRolloverIcon(ImageCache.getIcon("ViewerPlusH","mag_plus.png"));
		b.setPressedIcon(ImageCache.getIcon("ViewerPlusP","mag_plus.png"));

		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton tb = (JButton)e.getSource();
				// At 1200 percent the plus button does nothing.
				if (zoom + ZoomInc <= MaxZoom) {
					zoom += ZoomInc;
					doZoom();
				}
			}
		});
		b.setMargin(new Insets(2,2,2,2));

		p.add(b);

		getContentPane().add(p, BorderLayout.NORTH);

		p = new JPanel();
		b = new MyButton("Close");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				dispose();
			}
		});
		p.add(b);

		getContentPane().add(p, BorderLayout.SOUTH);

		// Each dimension uses the image size if smaller than the screen, else half the screen,
		// e.g. a 3000 pixel wide image on a 1920 wide screen gives 960.
		Rectangle screenSize = Util.getScreenSize(Mapper.getFrame());
		Dimension dd = new Dimension();

		if (ii.getIconWidth() < screenSize.width)
			dd.width = ii.getIconWidth();
		else
			dd.width = screenSize.width / 2;

		if (ii.getIconHeight() < screenSize.height)
			dd.height = ii.getIconHeight();
		else
			dd.height = screenSize.height / 2;

		sp.setSize(dd);
		pack();
		setLocationRelativeTo(Mapper.getFrame());
		setVisible(true);
	}

	/**
	 * Scales from the freshly loaded image rather than the icon currently shown, so repeated steps
	 * do not compound; e.g. 640 by 480 at 150 percent becomes 960 by 720, with fractions truncated
	 * by the int cast.
	 */
	private void doZoom() {
		ImageIcon ii = ImageCache.loadImage(img);

		int w = ii.getIconWidth();
		int h = ii.getIconHeight();

		imageLabel.setIcon(new ImageIcon(ii.getImage().getScaledInstance((int)(w * (zoom * 0.01)), (int)(h * (zoom * 0.01)), Image.SCALE_DEFAULT)));
		zoomLabel.setText(Integer.toString(zoom) + "%");
	}
}
