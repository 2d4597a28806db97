/*
 * Shows a modal About dialog whose text is one HTML string assembled in initComponents and drawn
 * by a single JLabel, with an icon to its left and an OK button below. The string adds the
 * version, the running Java version and, when the host name resolves, the machine's numeric
 * addresses and sometimes the server port. The OK button hides and disposes the dialog, and so
 * does a window-closing event.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutBox extends MyDialog
{
	public AboutBox(Frame parent)
	{
		super(parent, true);
		initComponents();
		pack();
	}

	/**
	 * Builds the product information panel, the icon and the OK button.
	 */
	private final void initComponents()
	{
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent evt)
			{
				dispose();
			}
		});

		ImageIcon imageIcon = ImageCache.getIcon("coin.gif");
		setTitle("About raltaRen.Werks");
		setResizable(false);

		JPanel p = new JPanel(new BorderLayout());

		String prod_info;
		// White text is chosen only when the new render mode is on and a main frame exists; in
		// every other case the text is black, for example before any frame exists.
		if (Mapper.config.newRenderMode() && Mapper.getFrame() != null)
			prod_info = "<HTML><FONT " +
				"face=\"Arial, Verdana, Helvetica\" color=\"#FFFFFF\">";
		else
			prod_info = "<HTML><FONT " +
				"face=\"Arial, Verdana, Helvetica\" color=\"#000000\">";
		prod_info += "<FONT size=\"4\"><B>";
		prod_info += "<P>raltaRen.Werks -- The Digital Gaming Table";
		prod_info += "</B></FONT></P><P>&nbsp;</P>";

		prod_info +=  "<P></P><P><FONT size=\"3\">Version "
			+ Version.getVersionString() +  "<BR>";
		prod_info +=  "Copyright &copy; 2000-2016 by Example Games, Inc.  All rights reserved.<BR>";
		prod_info +=  "\"raltaRen.Werks\" and \"The Digital Gaming Table\" are trademarks<BR>";
		prod_info += "of Example Games, Inc.<BR>";
		prod_info +=  "<BR>Using Java version "
			+ System.getProperty("java.version");
		prod_info +=  "<BR><BR>Scripting support thanks to BeanShell<BR>";
		prod_info +=  "(http://www.beanshell.org)<BR>";

		prod_info += "<BR>Vorbis OGG and MP3 support by:<BR>";
    	prod_info += "http://www.javazoom.net<BR>";
    	prod_info += "<BR>Animation support:<BR>";
    	prod_info += "https://timingframework.dev.java.net<BR>";

		prod_info +=  "<BR>A handy, dandy <u>utility</u> for all your gaming needs.";
		prod_info +=  "<BR><i>Get a raltaRen!</i></FONT></P>";

		try
		{
			String ip = "<P></P><P><FONT size=\"3\">Your IP address(es):</FONT><ul>";

			InetAddress local = InetAddress.getLocalHost();
			InetAddress hostAddrs[] =
				InetAddress.getAllByName(local.getHostName());
			for (int i = 0; i < hostAddrs.length; i++)
			{
				String addr = hostAddrs[i].getHostAddress();
				// Only addresses whose text starts with a digit are listed, so a textual address
				// beginning with a letter is skipped. An empty address string would make charAt
				// throw, which the IndexOutOfBoundsException catch below absorbs.
				if (Character.isDigit(addr.charAt(0)))
					ip += "<li>" + addr + "</li>";
			}
			ip += "</ul>";
			// The port line appears only when config.useBonjour() is true and the
			// raltaRen.isMaster system property is set to true.
			if (Mapper.config.useBonjour()
				&& Boolean.getBoolean("raltaRen.isMaster"))
				ip += "<br>Port: "
					+ TopLevel.getInstance().getServerPort();

			// The address section is appended only here, so a failure anywhere above leaves it out
			// entirely rather than half-built.
			prod_info += ip;
		}
		catch (UnknownHostException e)
		{}
		catch (IndexOutOfBoundsException ex)
		{}

		prod_info += "</FONT></HTML>";

		p.add(new JLabel(prod_info), BorderLayout.CENTER);
		JLabel l = new JLabel(imageIcon);
		// Pads the icon by 20 pixels in each direction; for example, a 32 by 32 icon gets a 52 by
		// 52 label.
		l.setPreferredSize(new Dimension(imageIcon.getIconWidth() + 20,
										  imageIcon.getIconHeight() + 20));
		JPanel pp = new JPanel(new BorderLayout());
		pp.add(l, BorderLayout.NORTH);

		p.add(pp, BorderLayout.WEST);
		JPanel p2 = new JPanel();
		JButton b = new MyButton("OK");
		b.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					setVisible(false);
					dispose();
				}
			}
		);
		p2.add(b);
		p.add(p2, BorderLayout.SOUTH);

		getContentPane().add(p);
	}

	/**
	 * Closes the dialog
	 */
	protected final void processWindowEvent(WindowEvent e)
	{
		// Closing events are handled here and not passed to super, so they hide and dispose the
		// dialog directly; every other window event goes through the normal processing.
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			setVisible(false);
			dispose();
		}
		else
			super.processWindowEvent(e);
	}
}
