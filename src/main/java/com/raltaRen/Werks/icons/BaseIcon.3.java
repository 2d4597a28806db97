package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CharSheetData;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.HPanim;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.ScaleAnim;
import com.raltaRen.Werks.gui.SizeAnim;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.dialogs.AwardSlayerXpDialog;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.script.pub.IconEvent;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Enumeration;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable,
		KeyListener, ImageObserver, PropertyChangeListener {
	protected CharSheet charSheet;

	BufferedImage blurryImg;

	MapDisplay parentMap;

	boolean showFullDesc;

	public boolean bounds_set;

	private static JToggleButton arbRollTB;

	private static int arbCount = 1;

	private static final ArrayList<String> rollAutoCompleteList = new ArrayList<String>();

	public void adjustCurHP(String adjuster, int[] delta, int[] dr_amt) {
		HitPointField[] hpf = Mapper.csp.getHPfields();
		TopLevel tl = TopLevel.getInstance();
		boolean heal = false;
		boolean harm = false;
		// Bounded by both arrays, so extra tracks or extra deltas are ignored. A zero delta leaves
		// its track untouched.
		for (int i = 0; i < hpf.length && i < delta.length; i++) {
			if (delta[i] != 0) {
				int cur = 0;
				int max = 0;
				// Text that cannot be parsed counts as 0 for the current value. An unparsable
				// maximum stays 0, which skips the track.
				try {
					cur = KInteger.parseInt(Mapper.csp.getValue(charSheetData(),
							hpf[i].getCurField()));
				} catch (NumberFormatException e) {
				}
				try {
					if (hpf[i].getMaxField() != null) {
						max = KInteger.parseInt(Mapper.csp.getValue(charSheetData(),
								hpf[i].getMaxField()));
					} else {
						max = hpf[i].getMaxValue();
					}
				} catch (NumberFormatException e) {
				}

				// A track whose maximum is zero or could not be read is skipped entirely, so it
				// counts as neither heal nor harm.
				if (max > 0 && (cur != max || delta[i] <= 0)) { // at max, only non-positive adjustments apply

					// Taken before cur changes, so the disabled handling below runs only when this
					// adjustment moves the icon from alive to disabled, not on every further hit.
					// The comparison is strict, so a value equal to the threshold already counts
					// as not alive.
					boolean was_alive = ((Mapper.csp.hpsCountDown()
							&& cur > Mapper.csp.getDisabledThreshold(charSheetData()))
							|| (Mapper.csp.hpsCountUp()
							&& cur < Mapper.csp.getDisabledThreshold(charSheetData())));

					// heal and harm stay set across all tracks once true. If tracks move in
					// opposite directions both are set: the harm sound wins, and the heal flash
					// wins.
					if (!heal && Mapper.csp.hpsCountDown() && delta[i] > 0) {
						heal = true; // if countdown then > 0 is healing
					} else if (!heal && Mapper.csp.hpsCountUp() && delta[i] < 0) {
						heal = true; // if count up then < 0 is healing
					}
					if (!harm && Mapper.csp.hpsCountDown() && delta[i] < 0) {
						harm = true; // if countdown then < 0 is harm
					} else if (!harm && Mapper.csp.hpsCountUp() && delta[i] > 0) {
						harm = true; // if count up then > 0 is harm
					}

					// if heal from 0 option is selected - start healing from zero
					if (Mapper.csp.healFromZero() && !Boolean.getBoolean("ignoreHealFromZero")
							&& delta[i] > 0 && cur < 0) {
						cur = 0;
					}

					if (cur + delta[i] <= max) {
						cur += delta[i];
					} else { // leave at max
						// The caller's delta array is changed in place here, so the clipped amount
						// is what goes into history, events, chat, the message to clients and the
						// animation. For example, with cur 8, max 10 and delta +5, delta becomes 2
						// and cur becomes 10.
						delta[i] = max - cur; // adjust for use at end
						cur = max;
					}
					addHpHistory(hpf[i].getCurName(), delta[i]);
					charSheetApplyDamage(delta[i], hpf[i].getCurField());
					IconEvent ie = new IconEvent(this, 1, i, delta[i]);
					if (isMaster()) {
						tl.fireEvent(ie);
					} else {
						ClientTop.getInstance().fireEvent(ie);
					}
					String dstr = null;
					if (dr_amt == null || dr_amt[i] == 0) {
						dstr = " (" + delta[i] + ") ";
					} else {
						if (dr_amt != null) {
							dstr = " (" + delta[i] + ", reduced by " + dr_amt[i] + ") ";
						}
					}
					if (isMaster()) {
						ChatMsg msg = new ChatMsg();
						msg.setSpecial(true);
						msg.setIcon(this);
						msg.setMasterMsg(currentName() + "'s " + hpf[i].getCurName()
								+ " adjusted to " + cur + dstr
								+ ((adjuster != null) ? (" by <b><u>" + adjuster + "</u></b>") : "")
								+ " - " + getCondition(hpf[i].getCurField()));
						msg.setToMaster(true);
						if (showCondition() || Mapper.config.showCondition()) { // send condition to players
							msg.setToPlayers(true);
							// Player text is filled in only when the icon is not a friendly PC.
							if (!isPC() || !isFriendly()) {
								msg.setPlayerMsg(getName(true) + "'s "
										+ hpf[i].getCurName() + " adjusted to "
										+ getCondition(hpf[i].getCurField()));
							}
						}
						msg.send();
						if (isVisible()) { // play harm or heal sound
							if (harm) {
								tl.playSound(true, Mapper.csp.harmSound());
							} else if (heal) {
								tl.playSound(true, Mapper.csp.healSound());
							}
						}
					}

					// handle the icon becoming disabled

					if (Mapper.csp.isDisabled(this) && was_alive) {
						if (isNPC()) {
							clearTargetList();
						}
						if (isMaster() && isDead()) {
							if (!isPC() // if a NPC
									&& (Mapper.config.askXP() || Mapper.config.autoAwardXP()) // and should ask/award
									&& was_alive) { // and was alive
								AwardSlayerXpDialog xpd = new AwardSlayerXpDialog(Mapper.getFrame(), this);
								xpd.showDialog();
							}
						}

						if (isNPC()) {
							ArrayList<BaseIcon> targeters = getTargeters();
							for (BaseIcon bi : targeters) {
								bi.removeTarget(this);
							}
						}
						if (isDead()) {
							setDieTime();
						}
					}
				}
			}
		}
		// Reached when every entry was zero or skipped. Whenever a reduction array was passed, the
		// message attributes the lack of change to damage reduction.
		if (!heal && !harm) { // nothing happened
			if (isMaster()) {
				ChatMsg msg = new ChatMsg();
				msg.setIcon(this);
				msg.setSpecial(true);
				msg.setMasterMsg(currentName() + ": No adjustments made" +
						((dr_amt != null) ? " (damage reduced to zero)." : '.'));
				msg.setPlayerMsg(getName(true) + ": No adjustments made"
						+ ((dr_amt != null) ? " (damage reduced to zero)." : '.'));
				msg.setToMaster(true);
				msg.setToPlayers(isPC() || isFriendly());
				msg.send();
			}
			rebuildDiceList();
		} else {
			blurryImg = null;
			if (isMaster()) {
				// Only the master sends the adjusted values on. Other copies apply the change
				// locally only.
				SendMsg.adjustHitPoints(parentMap, this, delta);
			}
			Mapper.getInstance().firePropertyChange(this, "PropChanged");
			// Any actual change reveals an icon that is not dead.
			if (!isDead()) {
				setHidden(false);
			}
			setTipText();
			rebuildDiceList();
			Mapper.getInstance().firePropertyChange(this, "HitPointsAdjusted",
					null, delta);

			// animation and flash.
			if (isMaster() || Boolean.getBoolean("raltaRen.masterMode")
					|| isVisible()) {
				new HPanim(this, delta);
				if (heal) {
					flashIcon(ImageCache.getThemeColour("HealFlashColor", Color.blue));
					new HPanim(this, false, ImageCache.getIcon("HealImage", "heal.png"));
				} else { // harm
					flashIcon(ImageCache.getThemeColour("HarmFlashColor", Color.red));
					new HPanim(this, true, ImageCache.getIcon("HarmImage", "harm.png"));
				}
			}
		}
	}

	public static void arbitraryRoll(BaseIcon bi) {
		Object[] message = new Object[1];
		Object[] options = { "OK", "Cancel" };
		JComboBox combo = new JComboBox(rollAutoCompleteList.toArray());
		JPanel p = new JPanel(new BorderLayout());
		JPanel p2 = new JPanel();
		ButtonGroup dg = new ButtonGroup();
		combo.setEditable(true);
		p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
		p2.add(new JLabel("Broadcast: "));
		final JCheckBox cb = new JCheckBox(ImageCache.getIcon("BroadcastCheckIconN",
				"broadcast_n.png"), true);
		cb.setSelectedIcon(ImageCache.getIcon("BroadcastCheckIconS",
				"broadcast_s.png"));
		cb.setToolTipText("Rolls will be seen by all.");
		cb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBox tcb = (JCheckBox) e.getSource();
				if (tcb.isSelected()) {
					tcb.setToolTipText("Rolls will be seen by all.");
				} else {
					tcb.setToolTipText("Rolls will not be seen.");
				}
			}
		});
		p2.add(cb);
		if (isMaster()) {
			JCheckBox fcb = new KCheckBox("Fake roll");
			fcb.setToolTipText("Fake this roll.");
			fcb.setOpaque(false);

			fcb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JCheckBox tcb = (JCheckBox) e.getSource();
					Mapper.setFakeRoll(tcb.isSelected());
				}
			});
			p2.add(fcb);
		}
		p.add(p2, BorderLayout.NORTH);
		p2 = new JPanel(new GridLayout(2, 4));
		p2.setBorder(new TitledBorder("Dice"));
		// Reset on every dialog so a count or selection from an earlier dialog does not carry into
		// this one.
		arbRollTB = null;
		arbCount = 1;
		ActionListener al = new ActionListener() {
			/*
			Each die toggle button puts an expression into the combo box.
			The first click on a toggle gives 1dN.
			Each further click on the same toggle increases the count,
			a click with shift held decreases it (not below 1).
			The expression in the combo box can still be edited.
			*/
			public void actionPerformed(ActionEvent evt) {
				JToggleButton etb = (JToggleButton) evt.getSource();
				if (!etb.isSelected())
					return;
				if (etb == arbRollTB) {
					if ((evt.getModifiers() & ActionEvent.SHIFT_MASK) == 0) {
						arbCount++;
					} else if (arbCount > 1) {
						arbCount--;
					}
				} else {
					arbRollTB = etb;
					arbCount = 1;
				}
				// Group order is the order the buttons were added in the loop below. The switch
				// here and the switch in that loop must list the dice in the same order, or a
				// button would insert the wrong die.
				Enumeration e = dg.getElements();
				int index = 0;
				while (e.hasMoreElements()) {
					JToggleButton tb = (JToggleButton) e.nextElement();
					if (tb != etb)
						index++;
					else {
						String expr = null;
						switch (index) {
						case 0:
							expr = "d2";
							break;
						case 1:
							expr = "d4";
							break;
						case 2:
							expr = "d6";
							break;
						case 3:
							expr = "d8";
							break;
						case 4:
							expr = "d10";
							break;
						case 5:
							expr = "d12";
							break;
						case 6:
							expr = "d20";
							break;
						case 7:
							expr = "d100";
							break;
						}
						combo.setSelectedItem(Integer.toString(arbCount)
								+ expr);
						combo.requestFocus();
						break;
					}
				}
			}
		};

		for (int i = 0; i < 8; i++) {
			JToggleButton tb = new JToggleButton();
			switch (i) {
			case 0:
				tb.setIcon(ImageCache.getIcon("Dice2SidesN", "dice/d2u.gif"));
				tb.setSelectedIcon(ImageCache.getIcon("Dice2SidesS", "dice/d2s.gif"));
				break;
			case 1:
				tb.setIcon(ImageCache.getIcon("Dice4SidesN", "dice/d4u.gif"));
				tb.setSelectedIcon(ImageCache.getIcon("Dice4SidesS", "dice/d4s.gif"));
				break;
			case 2:
				tb.setIcon(ImageCache.getIcon("Dice6SidesN", "dice/d6u.gif"));
				tb.setSelectedIcon(ImageCache.getIcon("Dice6SidesS", "dice/d6s.gif"));
				break;
			case 3:
				tb.setIcon(ImageCache.getIcon("Dice8SidesN", "dice/d8u.gif"));
				tb.setSelectedIcon(ImageCache.getIcon("Dice8SidesS", "dice/d8s.gif"));
				break;
			case 4:
				tb.setIcon(ImageCache.getIcon("Dice10SidesN", "dice/d10u.gif"));
				tb.setSelectedIcon(ImageCache.getIcon("Dice10SidesS", "dice/d10s.gif"));
				break;
			case 5:
				tb.setIcon(ImageCache.getIcon("Dice12SidesN", "dice/d12u.gif"));
				tb.setSelectedIcon(ImageCache.getIcon("Dice12SidesS", "dice/d12s.gif"));
				break;
			case 6:
				tb.setIcon(ImageCache.getIcon("Dice20SidesN", "dice/d20u.gif"));
				tb.setSelectedIcon(ImageCache.getIcon("Dice20SidesS", "dice/d20s.gif"));
				break;
			case 7:
				tb.setIcon(ImageCache.getIcon("Dice100SidesN", "dice/d100u.gif"));
				tb.setSelectedIcon(ImageCache.getIcon("Dice100SidesS", "dice/d100s.gif"));
				break;
			}
			tb.addActionListener(al);
			tb.setFocusPainted(false);
			tb.setContentAreaFilled(false);
			tb.setBorderPainted(false);
			tb.setMargin(new Insets(0, 0, 0, 0));
			dg.add(tb);
			p2.add(tb);
		}
		p.add(p2, BorderLayout.CENTER);

		p2 = new JPanel(new BorderLayout());
		p2.add(new JLabel("Expression to roll:"), BorderLayout.NORTH);
		p2.add(combo, BorderLayout.SOUTH);
		p.add(p2, BorderLayout.SOUTH);
		message[0] = p;
		combo.requestFocus();
		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message,
				"Roll Dice", JOptionPane.DEFAULT_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		String s = (String) combo.getSelectedItem();
		if (r == JOptionPane.OK_OPTION && s != null && s.length() != 0) {
			String roll;
			// The parser gets the expression in braces, while roll keeps the bare form for history
			// and display. "2d6" is parsed as "{2d6}" and shown as "[2d6]". Input "{2d6}" has
			// every brace stripped to give "2d6".
			if (!s.startsWith("{")) {
				roll = s;
				s = '{' + s + '}';
			} else {
				roll = s.replaceAll("[{}]", "");
			}
			// Shared by all dialogs; each distinct expression is kept once, in order of first use.
			if (!rollAutoCompleteList.contains(roll)) {
				rollAutoCompleteList.add(roll);
			}
			// With an icon, one roll is made per icon from its menu selection, falling back to the
			// icon alone. Each icon gets its own result because parse runs inside the loop. With
			// no icon, a single roll is made with no icon attached.
			BaseIcon[] icons = null;
			if (bi != null) {
				icons = bi.getIconsForMenu();
				if (icons == null || icons.length == 0) {
					icons = new BaseIcon[1];
					icons[0] = bi;
				}
			}
			DiceParser dp = new DiceParser();
			dp.suppressDialog(true);
			// noBroadcast overrides the checkbox for both sound and chat.
			if (Mapper.noBroadcast) {
				dp.setPlaySound(false);
			} else {
				dp.setPlaySound(cb.isSelected());
			}
			// Players hear the roll only for a visible icon, never without one.
			dp.setPlaySoundToPlayers(bi != null ? bi.isVisible() : false);
			if (icons != null) { // if null then no icon was given
				for (BaseIcon abi : icons) {
					if (abi != null) {
						dp.parse(s, null);
						String cr = dp.getResult();
						String dr = dp.getFullResult();
						String dmMsg = abi.currentName() + " [" + roll + "]: " + dr;
						String fcMsg = abi.currentName() + " [" + roll + "]: " + dr;
						String cMsg = abi.getName(true) + ": " + cr;
						DiceDialog.chatMsg(abi, null, dmMsg, cMsg, fcMsg, Mapper.noBroadcast ? false : cb.isSelected());
					}
				}
			} else {
				dp.parse(s, null);
				String cr = dp.getResult();
				String dr = '[' + roll + "]: " + dp.getFullResult();
				DiceDialog.chatMsg(null, null, dr, cr, dr, Mapper.noBroadcast ? false : cb.isSelected());
			}
		}
	}

	/**
	 * cura must have at least one entry per hit point field.
	 */
	public void setCurHP(Integer[] cura) {
		HitPointField[] hpf = Mapper.csp.getHPfields();
		for (int i = 0; i < hpf.length; i++) {
			setCharSheetValue(hpf[i].getCurField(), cura[i].toString());
		}
		setTipText();
		if (isMaster()) {
			SendMsg.setHitPoints(this, cura);
		}
	}

	public Integer[] getCurHP() {
		// Without a sheet or fields this returns a single 0, not one entry per field.
		if (charSheet == null || Mapper.csp.getHPfields() == null) {
			return new Integer[] { 0 };
		}
		HitPointField[] hpf = Mapper.csp.getHPfields();
		Integer[] cura = new Integer[hpf.length];
		for (int i = 0; i < hpf.length; i++) {
			int cur = 0;
			String s = Mapper.csp.getValue(charSheetData(), hpf[i].getCurField());
			try {
				cur = KInteger.parseInt(s);
			} catch (NumberFormatException e) {
			}
			cura[i] = cur;
		}
		return cura;
	}

	public Integer[] getMaxHP() {
		if (charSheet == null || Mapper.csp.getHPfields() == null) {
			return new Integer[] { 0 };
		}
		HitPointField[] hpf = Mapper.csp.getHPfields();
		Integer[] maxa = new Integer[hpf.length];
		for (int i = 0; i < hpf.length; i++) {
			int max = 0;
			if (hpf[i].getMaxField() != null) {
				String s = Mapper.csp.getValue(charSheetData(), hpf[i].getMaxField());
				try {
					max = KInteger.parseInt(s);
				} catch (NumberFormatException e) {
				}
			} else {
				max = hpf[i].getMaxValue();
			}
			maxa[i] = max;
		}
		return maxa;
	}

	public int getAltitude() {
		return Mapper.csp.getAltitude(charSheetData());
	}

	public String getChatFilter() {
		return Mapper.csp.getChatFilter(charSheetData());
	}

	/**
	 * Unlike setSize, this does no repaint, tooltip update or IconSize event.
	 */
	public void setSizeQuiet(final double new_size) {
		charSheet.setSize(new_size);
		bounds_set = false;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public void setSize(final double new_size) {
		setSizeQuiet(new_size);
		bounds_set = false;
		repaintFull();

		setTipText();
		Mapper.getInstance().firePropertyChange(this, "IconSize");
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public void setScale(final int new_scale) {
		Mapper.csp.setIconScale(charSheetData(), new_scale);
		repaint();
		Mapper.getInstance().firePropertyChange(this, "IconScale");
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	protected void setSize() {
		String r = (String) JOptionPane.showInputDialog(Mapper.getFrame(),
				"Enter new Size:", "Set Size", JOptionPane.PLAIN_MESSAGE, null,
				null, Double.toString(getUnmodifiedIconSize()));

		if (r == null) {
			return;
		}
		Object[] o = getIconsForMenu();
		double size = 0;
		try {
			size = Double.parseDouble(r);
		} catch (NumberFormatException e) {
		}
		// Input that is not a positive number changes nothing.
		if (o != null && size > 0) {
			for (int i = 0; i < o.length; i++) {
				BaseIcon abi = (BaseIcon) o[i];
				if (abi != null) {
					double old_size = abi.getIconSize();
					abi.setSize(size);
					// An animation runs only when the size actually changed. Otherwise the bounds
					// are recomputed at once.
					if (abi.getIconSize() != old_size) {
						abi.bounds_set = false;

						//do such that we don't start redundant anim if one is already running
						if (SizeAnim.find(abi) == null) {
							new SizeAnim(abi, old_size, abi.getIconSize());
						}
					} else {
						abi.setBounds();
					}
				}
			}
		}
	}

	protected void setScale() {
		String r = (String) JOptionPane.showInputDialog(Mapper.getFrame(),
				"Enter new Scale (between 10 and 100):", "Set Scale",
				JOptionPane.PLAIN_MESSAGE, null, null, Integer
						.toString(getIconScale()));

		if (r == null) {
			return;
		}
		Object[] o = getIconsForMenu();
		int scale = 0;
		try {
			// Unparsable input becomes 0, which the clamp raises to 10. "5" gives 10 and "250"
			// gives 100.
			scale = Integer.parseInt(r);
		} catch (NumberFormatException e) {
			scale = 0;
		}
		scale = Math.max(10, Math.min(scale, 100)); // clamp to 10..100
		if (o != null) {
			for (int i = 0; i < o.length; i++) {
				BaseIcon abi = (BaseIcon) o[i];
				if (abi != null) {
					// The new scale is reached through the animation, not by calling setScale
					// directly.
					new ScaleAnim(abi, abi.getIconScale(), scale);
				}
			}
			Mapper.getInstance().firePropertyChange(this, "PropChanged");
		}
	}

	public void setAltitude(int alt) {
		if (charSheet != null) {
			charSheet.setAltitude(alt);
		}
		repaint();
		setTipText();
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	protected void setAltitude() {
		String r = (String) JOptionPane.showInputDialog(Mapper.getFrame(),
				"Enter new altitude:", "Set Altitude",
				JOptionPane.PLAIN_MESSAGE, null, null, Integer
						.toString(getAltitude()));
		if (r == null) {
			return;
		}
		Object[] o = getIconsForMenu();
		if (o != null) {
			int alt = 0;
			try {
				// Unparsable input becomes altitude 0 and is still applied.
				alt = KInteger.parseInt(r);
			} catch (NumberFormatException e) {
			}
			// Pushed before any icon's altitude changes.
			Mapper.undo.push(51, o);
			for (int i = 0; i < o.length; i++) {
				BaseIcon abi = (BaseIcon) o[i];
				if (abi != null) {
					abi.setAltitude(alt);
				}
			}
		}
	}

	/**
	 * Only entries marked modified are included. Returns null when there is no sheet.
	 */
	public CharSheetDataList charSheetDataForClient() { // Don't send data from fields not modified.
		if (charSheet != null) {
			CharSheetData[] obj = charSheet.data().toArray(new CharSheetData[0]);
			CharSheetDataList cds = new CharSheetDataList();
			for (CharSheetData cd : obj) {
				if (cd.isModified()) {
					cd.getData();
					cds.add(cd);
				}
			}
			return cds;
		}
		return null;
	}

	public CharSheetDataList charSheetData() {
		if (charSheet != null) {
			return charSheet.data();
		}
		return null;
	}

	public int getNextXp() {
		int nxp = 0;
		// The next XP value is shown only to the master, in master mode, or for a friendly icon
		// showing its full description. Everyone else, and unparsable text, gets 0.
		if (isMaster() || Boolean.getBoolean("raltaRen.masterMode")
				|| (isFriendly() && showFullDesc)) {
			try {
				nxp = KInteger.parseInt(Mapper.csp.getNextXP(charSheetData()));
			} catch (NumberFormatException e) {
			}
		}
		return nxp;
	}
}
