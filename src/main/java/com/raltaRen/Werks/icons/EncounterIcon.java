/*
 * A map icon, seen and usable only by the master, that holds a description, an optional sound file
 * and a list of NPC entries. Each entry is an Object[] of a Long icon id, a dice expression string
 * and a String[] of hit-point values. Right-clicking builds a context menu. A left double-click or
 * the menu item asks how to launch; launchEncounter then rolls each expression, pastes that many
 * copies of the referenced icon onto the parent map and scatters them inside a rectangle. The same
 * fields are read and written through the XML helpers, and the base class handles the shared
 * parts.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.EncounterDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class EncounterIcon extends BaseIcon {

	private static final long serialVersionUID = 3561283L;

	private String desc;
	private String sound;
	/**
	 * Each element is an Object[] {Long id, String expr, String[] hps} as built by readXML;
	 * setNpcList stores whatever arrays it is given.
	 */
	private ArrayList npcList = new ArrayList();
	/**
	 * These keep the last choices from the launch dialog so they show as preselected next time;
	 * both start true.
	 */
	private boolean createdVisible = true;
	private boolean play_sound = true;

	/**
	 * Drops the references to the strings and the list before calling the superclass finalizer.
	 */
	protected void finalize() throws Throwable {
		desc = null;
		sound = null;
		if (npcList != null) {
			npcList.clear();
			npcList = null;
		}
		super.finalize();
	}

	/**
	 * Encounters count as icons but are kept out of the tree display and have no condition
	 * display.
	 */
	protected void setType() {
		type = T_Encounter;
		isIcon = true;
		setShowInTree(false);
		setShowCondition(false);
	}

	public EncounterIcon() {
		super();
		setTipText();
	}

	public EncounterIcon(String s) {
		super(s);
		setTipText();
	}

	public EncounterIcon(String s, boolean b) {
		super(s, b);
		setTipText();
	}

	/**
	 * Goes through clone, which copies the base fields and the encounter fields and then refreshes
	 * the tooltip.
	 */
	public EncounterIcon(EncounterIcon ai) {
		super();
		clone(ai);
	}

	/**
	 * Copies desc and sound into new String objects and rebuilds npcList with a new Object[] for
	 * each entry; the elements of each entry, including the String[] of hit points, are shared
	 * with the source, so editing them in place affects both icons.
	 */
	public void shallowClone(EncounterIcon ei) {
		super.shallowClone(ei);
		if (ei.desc != null) {
			this.desc = new String(ei.desc);
		} else {
			this.desc = null;
		}
		if (ei.sound != null) {
			this.sound = new String(ei.sound);
		} else {
			this.sound = null;
		}
		this.npcList.clear();
		Iterator it = ei.npcList.iterator();
		while (it.hasNext()) {
			Object[] o = (Object[]) it.next();
			Object[] oo = new Object[o.length];
			for (int i = 0; i < o.length; i++) {
				oo[i] = o[i];
			}
			npcList.add(oo);
		}
		setTipText();
	}

	/**
	 * Does the same copy as shallowClone, with the base part also going through
	 * super.shallowClone.
	 */
	public void clone(EncounterIcon ei) {
		super.shallowClone(ei);
		if (ei.desc != null) {
			this.desc = new String(ei.desc);
		} else {
			this.desc = null;
		}
		if (ei.sound != null) {
			this.sound = new String(ei.sound);
		} else {
			this.sound = null;
		}
		this.npcList.clear();
		Iterator it = ei.npcList.iterator();
		while (it.hasNext()) {
			Object[] o = (Object[]) it.next();
			Object[] oo = new Object[o.length];
			for (int i = 0; i < o.length; i++) {
				oo[i] = o[i];
			}
			npcList.add(oo);
		}
		setTipText();
	}

	public Object[] getNpcList() {
		// toArray gives a new outer array, but the Object[] entries are the list's own.
		return npcList.toArray();
	}

	/**
	 * Replaces the list contents with the given entries without copying them; a null array throws
	 * NullPointerException.
	 */
	public void setNpcList(Object[] o) {
		npcList.clear();
		for (int i = 0; i < o.length; i++) {
			npcList.add(o[i]);
		}
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String d) {
		desc = d;
	}

	public String getSound() {
		return sound;
	}

	/**
	 * An empty name is stored as null, so a null check alone tells whether a sound is set.
	 */
	public void setSound(String s) {
		if (s == null || s.length() == 0) {
			sound = null;
		} else {
			sound = s;
		}
	}

	/**
	 * Presses from anyone but the master are ignored entirely. The popup is checked on both press
	 * and release because Swing platforms differ in which event reports isPopupTrigger.
	 */
	public void mousePressed(MouseEvent e) {
		if (!isMaster()) {
			return;
		}
		if (e.isPopupTrigger()) {
			// A pending targeting or pickup mode is cancelled instead of opening the menu.
			if (parentMap.isTargeting()) {
				parentMap.abortTargeting();
				return;
			}
			if (parentMap.isPickup()) {
				parentMap.abortPickup();
				return;
			}
			// Without shift the clicked icon becomes the only selection; with shift its selection
			// is toggled. The menu is then built for the resulting selection count.
			if (!e.isShiftDown()) {
				if (!selected) {
					parentMap.deselectAllBut(this);
				}
				setSelected(true);
			} else {
				setSelected(!selected);
			}
			// Mise à jour des menus avec la nouvelle sélection
			TopLevel.getInstance().enableEditMenuItems();
			Util.showMenu(e, createPopupMenu(null));
		} else {
			super.mousePressed(e);
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (!isMaster()) {
			return;
		}
		if (e.isPopupTrigger()) {
			if (parentMap.isTargeting()) {
				parentMap.abortTargeting();
				return;
			}
			if (parentMap.isPickup()) {
				parentMap.abortPickup();
				return;
			}
			if (!e.isShiftDown()) {
				if (!selected) {
					parentMap.deselectAllBut(this);
				}
				setSelected(true);
			} else {
				setSelected(!selected);
			}
			// Mise à jour des menus avec la nouvelle sélection
			TopLevel.getInstance().enableEditMenuItems();
			Util.showMenu(e, createPopupMenu(null));
		} else if (isMaster() && e.getClickCount() > 1 && SwingUtilities.isMiddleMouseButton(e)) {
			editEncounter(false);
		} else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
			endDrag(e);
			preLaunchEncounter();
		} else {
			super.mouseReleased(e);
		}
	}

	/**
	 * Players get a null tooltip; the master sees the name, plus the description when it is
	 * non-empty.
	 */
	public void setTipText() {
		String tip = null;

		if (isMaster()) {
			tip = "<html><center><b>Encounter</b><BR>" + currentName();
			if (desc != null && desc.length() > 0) {
				tip += "<BR>" + desc;
			}
			tip += "</center></html>";
		}
		setToolTipText(tip);
	}

	public void setVisible(boolean b) {
	}

	/**
	 * Visibility follows master status rather than a stored flag.
	 */
	public boolean getVisibility() {
		return isMaster();
	}

	public JPopupMenu createPopupMenu(KTree tree) {
		boolean single = true;
		JMenuItem item;

		// single decides which per-item entries appear. It comes from the tree selection when the
		// menu is opened from the tree, otherwise from the selected icon count of a loaded parent
		// map, or else from TopLevel.
		if (tree != null) {
			single = tree.getSelectionPaths().length == 1;
		} else if (parentMap != null && parentMap.isLoaded()) {
			single = parentMap.countSelectedIcons() == 1;
		} else {
			single = TopLevel.getInstance().countSelectedIcons() == 1;
		}
		menu = new JPopupMenu();
		if (single) {
			item = menu.add(new JMenuItem("Launch Encounter..."));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					preLaunchEncounter();
				}
			});
			menu.add(new MyMenuSeparator());
		}
		JMenu sub;
		menu.add(sub = new JMenu("Modify"));
		if (single) {
			item = sub.add(new JMenuItem("Edit..."));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editEncounter(false);
				}
			});
		}
		if (parentMap != null) {
			item = sub.add(new JMenuItem("Opacity..."));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					parentMap.setItemOpacity(EncounterIcon.this);
				}
			});
			sub.add(new MyMenuSeparator());
		}
		item = sub.add(new JMenuItem("Delete..."));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TopLevel.getInstance().deleteAction(null, true);
			}
		});

		menu.add(sub = new JMenu("Options"));
		// The hidden toggle is offered only for top-level icons shown in the tree.
		if (showInTree() && parentIcon == null) {
			createHiddenItem(sub, tree);
		}

		menu.add(sub = new JMenu("Location"));
		// Centering, gathering and front/back ordering are offered only when the icon's map is the
		// one TopLevel currently shows.
		if (single && parentMap != null && parentMap == TopLevel.getInstance().map) {
			item = sub.add(new JMenuItem("Center on item"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Util.centerOn(EncounterIcon.this, true);
				}
			});
		}
		TopLevel.getInstance().createPopupEditMenu(tree, this, menu);
		if (tree != null) {
			TopLevel.getInstance().createMovePopupMenu(tree, this, menu);
		}
		if (parentMap != null && parentMap == TopLevel.getInstance().map) {
			menu.add(new MyMenuSeparator());
			if (parentMap.countSelectedIcons() > 1) {
				item = menu.add(new JMenuItem("Gather selected icons"));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						TopLevel.getInstance().gatherIcons(parentMap.getSelectedIconArray(), EncounterIcon.this);
					}
				});
			}
			if (single) {
				item = menu.add(new JMenuItem("Bring to Front"));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						parentMap.bringToFront(icomp);
					}
				});
				item = menu.add(new JMenuItem("Send to Back"));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						parentMap.sendToBack(icomp);
					}
				});
			}
		}

		// The invoker is the tree or the icon's own component, matching where the menu was
		// requested.
		if (tree != null) {
			menu.setInvoker(tree);
		} else {
			menu.setInvoker(icomp);
		}
		return menu;
	}

	/**
	 * Shows EncounterDialog on this icon; only when it returns true are the dialog's encounter
	 * fields copied back here, and the return value tells the caller whether that happened.
	 */
	public boolean editEncounter(boolean is_new) {
		EncounterDialog ed = new EncounterDialog(Mapper.getFrame(), this, is_new ? "Create Encounter" : "Edit " + currentName());
		if (ed.showDialog()) {
			shallowClone(ed.getEncounter());
			return true;
		}
		return false;
	}

	/**
	 * Asks how to launch: option index 0 is Set Region, 1 is Random and 2 is Cancel. message[2] is
	 * filled only when a sound is set.
	 */
	public void preLaunchEncounter() {
		Object[] message = new Object[3];
		Object[] options = { "Set Region", "Random", "Cancel" };
		JCheckBox cb = new KCheckBox("Created icons will be visible", createdVisible);
		JCheckBox scb = null;

		message[0] = "Select the way you would like this encounter to\n" + "be launched.  \"Set Region\" allows you to set a\n" + "rectangular area for the encounter to occur in.\n" + "\"Random\" will randomly distribute the encounter\n" + "around its icon.";
		message[1] = cb;
		if (sound != null && sound.length() > 0) {
			scb = new KCheckBox("Play sound", play_sound);
			message[2] = scb;
		}

		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message, "Launch Encounter", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		// Cancel (2) or any negative result returns without touching the stored choices.
		if (r > 1 || r < 0) {
			return;
		}
		// Checkbox states are saved before launching so that later launches start from them.
		createdVisible = cb.isSelected();
		if (scb != null) {
			play_sound = scb.isSelected();
		}

		if (r == 1) {
			// Random uses a 400x400 square around the icon centre, clamped at 0. A centre of (150,
			// 500) gives Rectangle(0, 300, 400, 400), so near an edge the square is no longer
			// centred.
			Point p = getCentre();
			launchEncounter(new Rectangle(Math.max(0, p.x - 200), Math.max(0, p.y - 200), 400, 400));
		} else {
			// The map lets the user pick the region, then launches the encounter
			parentMap.startEncounter(this);
		}
	}

	/**
	 * For each NPC entry, looks up the icon by id, rolls its expression, copies that icon once and
	 * pastes it the rolled number of times under the parent map's tree node. It then places each
	 * pasted icon at random inside r, and enlarges r in place when a pasted icon is larger than
	 * it.
	 */
	public void launchEncounter(Rectangle r) {
		TopLevel tl = TopLevel.getInstance();
		Iterator it = npcList.iterator();
		DiceParser dp = new DiceParser();
		// The parser is used only for its numeric result, so its own sound and dialog output are
		// turned off.
		dp.setPlaySound(false);
		dp.suppressDialog(true);

		// The encounter sound plays once per launch, before any icons are created.
		if (sound != null && sound.length() > 0 && play_sound) {
			tl.playSound(true, sound);
		}

		while (it.hasNext()) {
			Object[] o = (Object[]) it.next();
			BaseIcon bi;
			// Entries whose icon id no longer resolves are skipped.
			if ((bi = tl.findIconInTree((Long) o[0])) == null) {
				continue;
			}
			String s = (String) o[1];
			// A bare expression is wrapped in braces, so "2d4" is parsed as "{2d4}"; one that
			// already contains a brace is used as it is.
			if (s.indexOf('{') == -1) {
				dp.parse("{" + s + "}", null);
			} else {
				dp.parse(s, null);
			}
			int ni = dp.getIntResult();
			// A roll of zero or less creates nothing for this entry.
			if (ni <= 0) {
				continue;
			}
			tl.copyAction(null, bi);
			// Selecting the map's own tree node before pasting makes the copies land on this
			// encounter's map.
			tl.cTree.setSelectionPath(new TreePath(parentMap.getMapIcon().getPath()));
			while (ni > 0) {
				bi.pasteCount++;
				// Each paste passes the entry's hit-point strings.
				BaseIcon[] nbi = tl.pasteAction(null, true, (String[]) o[2]);
				ni--;
				for (int j = 0; j < nbi.length; j++) {
					Rectangle ib = nbi[j].getBounds();
					// Icons without bounds are treated as 50x50.
					if (ib == null) {
						ib = new Rectangle(0, 0, 50, 50);
					}
					if (r.width < ib.width) {
						r.width = ib.width;
					}
					if (r.height < ib.height) {
						r.height = ib.height;
					}
					// Starting one below r.x and r.y fails the first check, so each loop draws at
					// least once. Draws cover 0 to r.x+r.width-1 and are retried until the icon's
					// centre keeps half its size inside r. For r = (100, 100, 400, 400) and a
					// 50-wide icon, x is accepted only in 125..475.
					int n_x = r.x - 1, n_y = r.y - 1;
					while (n_x < r.x + ib.width / 2 || n_x > r.x + r.width - ib.width / 2) {
						n_x = Mapper.randomNumber.nextInt(r.x + r.width);
					}
					while (n_y < r.y + ib.height / 2 || n_y > r.y + r.height - ib.height / 2) {
						n_y = Mapper.randomNumber.nextInt(r.y + r.height);
					}
					nbi[j].setMapLocation(n_x, n_y);
					// The map position is set first, then the component location is taken from
					// getScreenLocation.
					nbi[j].setLocation(nbi[j].getScreenLocation());
					// A move is sent and the icon shown only when the launch dialog asked for
					// visible icons; otherwise the copies stay as pasted.
					if (createdVisible) {
						SendMsg.moveItem(null, nbi[j]);
						nbi[j].setVisible(true);
					}
				}
			}
		}
	}

	public void readExternal(ObjectInput oi) throws IOException {
		// Only the base fields come from the stream here; the tooltip is then rebuilt from the
		// restored state.
		super.readExternal(oi);
		setTipText();
	}

	public void writeExternal(ObjectOutput oo) throws IOException {
		super.writeExternal(oo);
	}

	public void readXML(XMLReadUtil xml) throws ParseException, Exception {
		// The current token's value is pushed twice: once for the base class to read its own tags,
		// then again so this loop can scan the same text for desc, sound and npc-list, skipping
		// everything else.
		String buf = xml.tokenValue();
		xml.pushXMLBuffer(buf);
		super.readXML(xml);
		xml.popXMLBuffer();
		xml.pushXMLBuffer(buf);
		// Clearing first means that reading into an existing icon replaces its NPC entries rather
		// than adding to them.
		npcList.clear();
		String token;
		while (null != (token = xml.nextToken())) {
			if (token.equals("desc")) {
				desc = xml.tokenValue();
			} else if (token.equals("sound")) {
				sound = xml.tokenValue();
				// The stored name is resolved through FileUtil against the Sound location.
				sound = FileUtil.stripContent(FileUtil.locateFile("Sound", FileUtil.addContent(sound)));
			} else if (token.equals("npc-list")) {
				xml.pushXMLBuffer();
				while (null != (token = xml.nextToken())) {
					if (token.equals("npc")) {
						xml.pushXMLBuffer();
						ArrayList al = new ArrayList();
						ArrayList hpal = new ArrayList();
						// id and expr go into al in file order, and all hps values are gathered
						// separately and appended as one String[]. This gives {id, expr, hps[]}
						// for the order writeXML produces.
						while (null != (token = xml.nextToken())) {
							if (token.equals("id")) {
								al.add(Long.valueOf(xml.tokenValueAsLong()));
							} else if (token.equals("expr")) {
								al.add(xml.tokenValue());
							} else if (token.equals("hps")) {
								hpal.add(xml.tokenValue());
							} else {
								xml.tokenSkip();
							}
						}
						// Each nested buffer is checked for parse errors before it is popped.
						if (!xml.isValid()) {
							throw new ParseException(xml.getErrorString());
						}
						xml.popXMLBuffer();
						String[] s = new String[hpal.size()];
						int i = 0;
						for (Object o : hpal) {
							s[i++] = (String) o;
						}
						al.add(s);
						npcList.add(al.toArray());
					} else {
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()) {
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();
			} else {
				xml.tokenSkip();
			}
		}
		if (!xml.isValid()) {
			throw new ParseException(xml.getErrorString());
		}
		xml.popXMLBuffer();
		setTipText();
	}

	/**
	 * Writes desc and sound, attaches the sound file, then writes the base fields. The npc-list
	 * block is left out when there are no entries, which readXML reads back as an empty list.
	 */
	public void writeXML(XMLUtil xml) throws IOException {
		xml.startBlock("encounter");
		xml.addTag("desc", desc);
		xml.addTag("sound", FileUtil.fixForExport(sound));
		xml.addFile(sound);
		super.writeXML(xml);
		if (npcList.size() > 0) {
			xml.startBlock("npc-list");
			Iterator it = npcList.iterator();
			while (it.hasNext()) {
				Object[] o = (Object[]) it.next();
				xml.startBlock("npc");
				xml.addTag("id", o[0]);
				xml.addTag("expr", o[1]);
				// Each element from index 2 on is cast to an array, and each of its values becomes
				// its own hps tag, which readXML collects back into one String[].
				for (int i = 2; i < o.length; i++) {
					Object[] oo = (Object[]) o[i];
					for (int j = 0; j < oo.length; j++) {
						xml.addTag("hps", oo[j]);
					}
				}
				xml.finishBlock();
			}
			xml.finishBlock();
		}
		xml.finishBlock();
	}
}
