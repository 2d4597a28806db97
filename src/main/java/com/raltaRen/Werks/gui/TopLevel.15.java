package com.raltaRen.Werks.gui;
import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.components.DnDJTree;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.dialogs.AwardPartyXpDialog;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.NoSuchElementException;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class TopLevel extends MyFrame implements KeyListener {
	private Mapper mapper = Mapper.getInstance();
	private HashMap<Long, BaseIcon> iconTable = new HashMap<Long, BaseIcon>();
	public DnDJTree cTree;
	JTextArea msgText = new JTextArea();
	public ClientWorker masterClient;
	String sessionName = Mapper.res.getString("defMasterName");
	BaseIcon partyRoot;
	private BaseIcon chatterID;
	private boolean ignoreChatter;

	public void masterChatMsg(boolean special, Color c, String cmsg, boolean toAll) {
		ChatMsg msg = new ChatMsg();
		msg.setSpecial(special);
		msg.setColor(c);
		msg.setMasterMsg( cmsg);
		msg.setToMaster( true);
		msg.setToPlayers( toAll);
		msg.send();
	}

	public void masterChatMsg(ClientWorker cw, BaseIcon bi, boolean chat_as, boolean special, Color c, String msg, boolean toAll) throws Exception {

		if ((msg == null) || (msg.length() == 0)) {
			return;
		}

		if (cw == null) {
			throw new Exception("ERROR -- no message issuer");
		}
		ClientWorker whisper_to;
		boolean old_ignore_chatter = ignoreChatter;
		if (msg.startsWith("/ooc ")) {
			msg = msg.substring(5);
			ignoreChatter( true);
		}

		// is this a whispered message?
		whisper_to = findWhisperer(msg);
		if (whisper_to != null) {
			toAll = false; // a whisper is never sent to all
			msg = msg.substring(msg.indexOf(' ') + 1);
		}
		// calc message colour
		if ((cw.getChatColour() != null) && (c == null)) {
			c = cw.getChatColour();
		}

		StringBuilder sb = new StringBuilder();
		boolean hasEmote = hasEmote( msg);
		if (hasEmote) {
			msg = msg.substring(msg.indexOf(' '));
			if (Mapper.config.emColour() != null) {
				c = Mapper.config.emColour();
			}
		}
		if (!hasEmote) {
			sb.append("[");
		}
		if (hasEmote || special) {
			sb.append("<i><u>");
		}
		if ((bi != null) && chat_as) {
			sb.append("<span style=\"color:#");
			sb.append(ColourUtil.toHex(ImageCache.getThemeColour("IconNameInChatColor", Color.white)));
			sb.append(";\">");
			sb.append(bi.getName(false));
			sb.append("</span> (");
			sb.append(cw.getName());
			sb.append(")");
		} else {
			sb.append(cw.getName());
		}
		if (!toAll) {
			if (whisper_to == null) {
				sb.append(" <b>").append(Mapper.res.getString("toGmOnly")).append("</b>");
			} else {
				sb.append(" <b>(to ");
				sb.append(whisper_to.getName());
				sb.append(" only)</b>");
			}
		}
		if (hasEmote || special) {
			sb.append("</u></i>");
		}
		if (!hasEmote) {
			sb.append("] ");
		}

		if (bi != null) {
			msg = Mapper.getInstance().filterChatText(bi.getChatFilter(), msg);
		} else if ((chatterID != null) && (!ignoreChatter)) {
			msg = Mapper.getInstance().filterChatText(chatterID.getChatFilter(), msg);
		}
		sb.append(msg);

		if (c == null) {
			c = Mapper.config.getChatColour();
		}
		Mapper.chatPanel.append(cw, (((chatterID != null) && (!ignoreChatter)) ? chatterID : bi), c, sb.toString());
		ignoreChatter(old_ignore_chatter);
	}

	public void forwardChatMsg(boolean special, Color c, String cmsg, boolean toAll, boolean toMaster) {
		ChatMsg msg = new ChatMsg();
		msg.setSpecial(special);
		msg.setColor(c);
		msg.setMasterMsg( cmsg);
		msg.setToMaster( toMaster);
		msg.setToPlayers( toAll);
		msg.send();
	}

	public void playerChatMsg(ClientWorker cw, BaseIcon bi, boolean chat_as, boolean special, Color c, String msg, boolean toAll) throws Exception {

		if ((msg == null) || (msg.length() == 0)) {
			return;
		}

		if (cw == null) {
			throw new Exception("ERROR -- no message issuer");
		}
		StringBuilder masterMsg = new StringBuilder(), playerMsg = new StringBuilder();
		ClientWorker whisper_to;
		boolean old_ignore_chatter = ignoreChatter;
		if (msg.startsWith("/ooc ")) {
			msg = msg.substring(5);
			bi = null;
			ignoreChatter( true);
		}
		// is this a whispered message?
		whisper_to = findWhisperer(msg);
		if (whisper_to != null) {
			toAll = false; // a whisper is never sent to all
			msg = msg.substring(msg.indexOf(' ') + 1);
		}

		// calc message colour
		if ((cw.getChatColour() != null) && (c == null)) {
			c = cw.getChatColour();
		}

		boolean hasEmote = hasEmote( msg);
		if (hasEmote) {
			msg = msg.substring(msg.indexOf(' '));
			if (Mapper.config.emColour() != null) {
				c = Mapper.config.emColour();
			}
		}
		if (!hasEmote) {
			masterMsg.append("[");
			playerMsg.append("[");
		}
		if (hasEmote || special) {
			masterMsg.append("<i><u>");
			playerMsg.append("<i><u>");
		}
		if ((bi != null) && chat_as) {
			masterMsg.append(bi.getName(false)).append(" (").append(cw.getName()).append(")");
			playerMsg.append(bi.getName(true)).append(" (").append(cw.getName()).append(")");
		} else {
			masterMsg.append(cw.getName());
			playerMsg.append(cw.getName());
		}
		if (!toAll) {
			if (whisper_to == null) {
				masterMsg.append(" <B>").append(Mapper.res.getString("toGmOnly")).append("</B>");
				playerMsg.append(" <B>").append(Mapper.res.getString("toGmOnly")).append("</B>");
			} else {
				masterMsg.append(" <B>(to ").append(whisper_to.getName()).append(" only)</B>");
				playerMsg.append(" <B>(to ").append(whisper_to.getName()).append(" only)</B>");
			}
		}
		if (hasEmote || special) {
			masterMsg.append("</u></i>");
			playerMsg.append("</u></i>");
		}
		if (!hasEmote) {
			masterMsg.append("] ");
			playerMsg.append("] ");
		}

		if (bi != null) {
			msg = Mapper.getInstance().filterChatText(bi.getChatFilter(), msg);
		} else if ((chatterID != null) && (!ignoreChatter)) {
			msg = Mapper.getInstance().filterChatText(chatterID.getChatFilter(), msg);
		}
		masterMsg.append(msg);
		playerMsg.append(msg);

		if (c == null) {
			c = Mapper.config.getChatColour();
		}
		if (toAll) {
			SendMsg.chatMsg(cw, null, bi, c, playerMsg.toString());
		} else if (whisper_to != null) {
			if (cw != null) {
				SendMsg.chatMsg(whisper_to, cw, bi, c, playerMsg.toString());
			}
			SendMsg.chatMsg(cw, whisper_to, bi, c, playerMsg.toString());
		} else if ((cw != null) && Mapper.config.returnRollMsgs()) {
			SendMsg.chatMsg(this.masterClient, cw, bi, c, playerMsg.toString());
		}

		if (toAll) {
			Mapper.chatPanel.clientAppend(cw, bi, special, c, masterMsg.toString());
		}
		ignoreChatter(old_ignore_chatter);
		if ((!this.isFocused()) && Mapper.config.beepForChat()) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	public void revokeController(BaseIcon bi) {
		if (bi != null) {
			ChatMsg msg = new ChatMsg();
			msg.setIgnoreChatter(true);
			msg.setSpecial( true);
			msg.setIcon( bi);
			msg.setMasterMsg( bi.getControllerName() + Mapper.res.getString("revokeControl1") + bi.currentName() + " " + Mapper.res.getString("revokeControl2"));
			msg.setToMaster( true);
			msg.setToPlayers( true);
			msg.send();
		}
	}

	public void addMsgText(Object c, String r) {
		String s;
		if (c == null) {
			s = sessionName + ": " + r + "\n";
		} else if (c instanceof ClientWorker) {
			s = ((ClientWorker)c).getName() + ": " + r + "\n";
		} else {
			s = ((String)c) + ": " + r + "\n";
		}
		msgText.append(s);
	}

	private String msgDialog(String sender) {
		Object[] message = new Object[2];
		JScrollPane sp = new JScrollPane();
		JTextArea tf = new JTextArea();
		String m1 = Mapper.res.getString("eMsg1")+ sender + ":";

		tf.setLineWrap(true);
		tf.setDragEnabled(true);
		tf.setWrapStyleWord(true);
		tf.setRows(7);
		tf.setColumns(30);
		sp.setViewportView(tf);
		message[0] = m1;
		message[1] = sp;

		Focuser.focus(tf);
		int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), message, Mapper.res.getString("sendMsg"), JOptionPane.OK_CANCEL_OPTION);
		if (r == JOptionPane.OK_OPTION) {
			return(tf.getText());
		} else {
			return(null);
		}
	}

	public void showNewMessage(Object sender, final String msg, final String file) {
		Object[] message = new Object[3];
		JScrollPane sp = new JScrollPane();
		JTextArea tf = new JTextArea();
		String m1;
		Object[] options;
		String name;
		KCheckBox cb;

		tf.setLineWrap(true);
		tf.setDragEnabled(true);
		tf.setWrapStyleWord(true);
		tf.setColumns(60);
		tf.setRows(4);
		tf.setEditable(false);
		tf.setText(msg);
		sp.setViewportView(tf);
		if (sender instanceof ClientWorker) {
			options = new Object[3];
			options[0] = Mapper.res.getString("reply");
			options[1] = Mapper.res.getString("next");
			options[2] = Mapper.res.getString("close");
			name = ((ClientWorker)sender).getName();
			m1 = Mapper.res.getString("rcvMsg1") + name + ":";
			if ((file != null) && (file.length() > 0)) {
				JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
				p.setBorder(new TitledBorder("Attached File"));
				cb = new KCheckBox(new File(file).getName());
				cb.setToolTipText("Select the toggle to receive this file");
				p.add(cb);
				message[2] = p;
			} else {
				cb = null;
			}
		} else {
			cb = null;
			options = new Object[1];
			options[0] = Mapper.res.getString("close");
			name = ((String)sender);
			m1 = Mapper.res.getString("rcvMsg2") + name + ":";
		}
		message[0] = m1;
		message[1] = sp;

		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, Mapper.res.getString("rcvMsg3"), JOptionPane.DEFAULT_OPTION, 
			JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		addMsgText(sender, msg);
		final boolean accept;
		if (cb != null) {
			accept = cb.isSelected();
		} else {
			accept = false;
		}
		if ((r == JOptionPane.YES_OPTION) && (sender instanceof ClientWorker)) {
			final KCheckBox fcb = cb;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String rs = msgDialog(name);
					if ((rs != null) && (rs.length() > 0)) {
						SendMsg.message((ClientWorker)sender, rs);
						addMsgText(null, rs);
						if (cb != null) {
							if (accept) {
								SendMsg.acceptFile((ClientWorker)sender, file);
							} else if (fcb != null) {
								SendMsg.rejectFile((ClientWorker)sender, file);
							}
						}
					}
				}
			});
		} else if (r == JOptionPane.NO_OPTION) {
			if (cb != null) {
				if (accept) {
				 	SendMsg.acceptFile((ClientWorker)sender, file);
				} else {
				 	SendMsg.rejectFile((ClientWorker)sender, file);
				}
			}
			if (mapper.msgButton.messagesWaiting()) {
				mapper.msgButton.pushAction();
			}
		} else {
			if (cb != null) {
				if (accept) {
				 	SendMsg.acceptFile((ClientWorker)sender, file);
				} else {
				 	SendMsg.rejectFile((ClientWorker)sender, file);
				}
			}
		}
	}

	public void resetLocks(ClientWorker old_cw, ClientWorker new_cw) {
		for (BaseIcon bi : this.iconTable.values()) {
			bi.checkLocks(old_cw, new_cw);
		}
	}

	private void disconnectAction(BaseIcon bi) {
		if ((bi != null) && bi.isPlayer()) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), 
				Mapper.res.getString("dc1"), Mapper.res.getString("dc2"), JOptionPane.YES_NO_OPTION);
			if (r == JOptionPane.NO_OPTION) {
				return;
			}
			ClientWorker cw = ((ClientIcon)bi).client;
			boolean ask_about_edit = false;
			for (BaseIcon tbi : this.iconTable.values()) {
				if (cw.getName().equals(tbi.getCharacterSheetLocker())) {
					ask_about_edit = true;
					break;
				}
			}
			if (ask_about_edit) {
				r = JOptionPane.showConfirmDialog(Mapper.getFrame(),
					Mapper.res.getString("ccsed"),
					Mapper.res.getString("abandon"), JOptionPane.YES_NO_OPTION);
				if (r == JOptionPane.NO_OPTION) {
					return;
				}
			} 
			cw.disconnect();
		}
	}

	private void disconnectBlockAction(BaseIcon bi) {
		if ((bi != null) && bi.isPlayer()) {
			int r = JOptionPane.showConfirmDialog(Mapper.getFrame(), 
				Mapper.res.getString("dbc1"), Mapper.res.getString("dbc2"), JOptionPane.YES_NO_OPTION);
			if (r == JOptionPane.NO_OPTION) {
				return;
			}
			ClientWorker cw = ((ClientIcon)bi).client;
			boolean ask_about_edit = false;
			for (BaseIcon tbi : this.iconTable.values()) {
				if (cw.getName().equals(tbi.getCharacterSheetLocker())) {
					ask_about_edit = true;
					break;
				}
			}
			if (ask_about_edit) {
				r = JOptionPane.showConfirmDialog(Mapper.getFrame(),
					Mapper.res.getString("ccsed"),
					Mapper.res.getString("abandon"), JOptionPane.YES_NO_OPTION);
				if (r == JOptionPane.NO_OPTION) {
					return;
				}
			} 
			Mapper.config.addBlockedAddress(cw.getHostName());
			saveConfig();
			cw.disconnect();
		}
	}

	private void xpDialog(ArrayList<String[]> al, String str) {
		Object o = MyDialog.getPrivateClientProperty("XPImmed");
		JCheckBox cb = new KCheckBox(
			"Apply the award immediately.",
			((o != null) && (o instanceof Boolean) && ((Boolean)o).booleanValue())
		);
		MultiList ml = new MultiList(new String[] { Mapper.res.getString("name"), Mapper.res.getString("award"), Mapper.res.getString("reason") }, new int[] { 10, 5, 20 }, al.toArray());
		Object[] message = new Object[1];
		Object[] options = new Object[] { Mapper.res.getString("ok"), Mapper.res.getString("cancel") };
		JPanel p = new JPanel(new BorderLayout());
		JTextPane ta = new JTextPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		ta.setEditorKit(kit);
		HTMLDocument doc = (HTMLDocument)ta.getStyledDocument();
		ta.setEditable(false);
		try {
			kit.insertHTML(doc, 0, str, 0, 0, HTML.Tag.BODY);
			ta.setCaretPosition( 0);
		}
		catch (Exception ex) {
			Mapper.updateDebug(ex);
			return;
		}
		JScrollPane sp = new JScrollPane(ta);
		sp.setPreferredSize(new Dimension(400,100));
		p.add(sp, BorderLayout.NORTH);
		p.add(ml, BorderLayout.CENTER);
		p.add(cb, BorderLayout.SOUTH);
		message[0] = p;

		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message,
			Mapper.res.getString("xpTitle"), JOptionPane.DEFAULT_OPTION,
			JOptionPane.PLAIN_MESSAGE, null, options, options[0] );
		if (r == JOptionPane.YES_OPTION) {
			Object[] v = ml.getValues();
			MyDialog.putPrivateClientProperty("XPImmed", cb.isSelected());
			for (int i = 0; i < v.length; i++) {
				Object[] s = (Object[])v[i];
				int xpa;
				try {
					xpa = KInteger.parseInt(s[1].toString());
				} catch (NumberFormatException e) {
					xpa = 0;
				}
				if (xpa != 0) {
					String date = new Date().toString();
					// award goes to the first playable icon with a matching name
					for (BaseIcon bi : this.iconTable.values()) {
						if (bi.currentName().equalsIgnoreCase(s[0].toString()) && bi.isPlayableIcon()) {
							if (cb.isSelected()) {
								bi.applyXP(s[2].toString(), xpa, date);
							} else {
								bi.addPendingXP( new XPAward(s[2].toString(), s[1].toString(), date));
							}
							break;
						}
					}
				}
			}
		}
	}

	public void awardXP(BaseIcon bi) {
		ArrayList<BaseIcon> al = getSelectedIcons();
		if (!al.contains(bi)) {
			al.add(bi);
		}
		ArrayList<String[]> al2 = new ArrayList<String[]>();
		for (BaseIcon tbi : al) {
			if (tbi.isPlayableIcon()) {
				al2.add(new String[] { tbi.currentName(), "0", Mapper.res.getString("none") });
			}
		}
		xpDialog(al2, Mapper.res.getString("xpDef"));
	}

	public void awardPartyXP(String party) {
		awardPartyXP( party, 0);
	}

	public void awardPartyXP(String party, int amt) {
		BaseIcon tbi = null;
		try {
			tbi = (BaseIcon)partyRoot.getFirstChild();
		} catch (NoSuchElementException e) {
		}
		while ((tbi != null) && !tbi.toString().equalsIgnoreCase(party)) {
			tbi = (BaseIcon)tbi.getNextSibling();
		}
		if ((tbi == null) || !party.equalsIgnoreCase(tbi.currentName())) {
			return;
		}
		AwardPartyXpDialog xpd = new AwardPartyXpDialog(this, Mapper.res.getString("xpParty"), party, getPartyMembers(party));
		xpd.setAmount( amt);
		xpd.showDialog();
	}

	public void resetXP(BaseIcon bi) {
		ArrayList<BaseIcon> al = getSelectedIcons();
		if (!al.contains(bi)) {
			al.add(bi);
		}
		for (BaseIcon tbi : al) {
			if (tbi.isPlayableIcon()) {
				tbi.resetCurrentXP();
			}
		}
	}

	public void centerOnAction(ActionEvent e) {
		BaseIcon bi = (BaseIcon)cTree.getLastSelectedPathComponent();
		if (bi != null) {
			Util.centerOn(bi, true);
		}
	}

	public void renameAction(BaseIcon obi) {
		BaseIcon bi = null;
		if (obi == null) {
			bi = (BaseIcon)cTree.getLastSelectedPathComponent();
		} else {
			bi = obi;
		}
		if (bi != null) {
			String result = (String)JOptionPane.showInputDialog(Mapper.getFrame(), 
				Mapper.res.getString("ren1"), 
				Mapper.res.getString("ren2"), 
				JOptionPane.PLAIN_MESSAGE, null, null, bi.currentName());
			if (result != null) {
				Mapper.undo.push(16, bi);
				if (bi.isParty()) {
					renameParty(bi.currentName(), result);
				}
				bi.setName(result);
				if (!bi.isMap()) {
					while (bi != null) {
						bi.updateIcon();
						bi = bi.parentIcon;
					}
				}
			}
		}
	}
	public void sndRenameAction(KTree tree) {
		BaseIcon bi = (BaseIcon)tree.getLastSelectedPathComponent();
		if (bi != null) {
			String result = (String)JOptionPane.showInputDialog(Mapper.getFrame(), 
				Mapper.res.getString("ren1"), 
				Mapper.res.getString("ren3"), 
				JOptionPane.PLAIN_MESSAGE, null, null, bi.currentName());
			if (result != null) {
				bi.setName(result);
			}
		}
	}

	public String newParty() {
		String result = null;
		result = (String)JOptionPane.showInputDialog(Mapper.getFrame(), 
			Mapper.res.getString("ren4"), 
			Mapper.res.getString("newParty"), 
			JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (result != null) {
			BaseIcon bi = null;
			try {
				bi = (BaseIcon)partyRoot.getFirstChild();
			} catch (NoSuchElementException e) {
			}
			while (bi != null) { 
				if (bi.toString().equalsIgnoreCase(result)) {
					result = bi.toString();
					break;
				}
				bi = (BaseIcon)bi.getNextSibling();
			}
		}
		return(result);
	}

}
