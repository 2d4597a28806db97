package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.HPHistory;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable,
		KeyListener, ImageObserver, PropertyChangeListener {

	private HashMap<Long, DiceExpression> exprMap;

	protected IComponent icomp;

	private boolean useDropShadow = true;
	protected CharSheet charSheet;

	long id;
	public long parent_id;
	public int pasteCount;
	int type;
	boolean mutable = true;
	boolean isIcon;
	private boolean displayCharSheet;
	boolean publicSheet;
	ImageIcon image;
	int w, h;
	public ArrayList<String> imageList = new ArrayList<String>();
	public int currentImage = -1;
	protected Object[] names;
	protected int current_name;
	protected String notes;
	boolean visible;
	boolean hidden;
	boolean held;
	boolean userState;
	boolean blurryState;
	boolean showFullDesc;
	protected boolean show_cond;
	protected int hostile = 0;
	private final List<BaseIcon> targetList = Collections
			.synchronizedList(new ArrayList<BaseIcon>());
	private final List<BaseIcon> itemList = Collections
			.synchronizedList(new ArrayList<BaseIcon>());
	private int opacity = 100;
	private int marching_order;
	private boolean show_in_tree = true;

	private String party;
	private int rotation;
	private String snPart;
	private boolean phantom;
	private BaseIcon realPhantom;
	protected final List<PendingDamage> pendingHPlist = Collections
			.synchronizedList(new ArrayList<PendingDamage>());
	private boolean broadcast = true;
	private Color chatColour;
	private ArrayList<XPAward> xpList = new ArrayList<XPAward>();
	protected DiceDialog dd;

	protected final List<IconEffect> eList = Collections
			.synchronizedList(new ArrayList<IconEffect>());
	private Point2D mapLocation;

	protected ArrayList<DiceExpression> diceList;
	private boolean public_note;
	boolean typeChanged;
	protected ArrayList<ScriptObj> scriptList;
	protected boolean onlyOne = true;
	private String password;

	protected boolean removeWhenDead = true;
	private boolean dragMouseOver;
	private ArrayList<HPHistory> hpHistoryList;
	private ArrayList<String> pendingFakeList;

	/**
	 * Copies bi into this node under a fresh id. With about_to_be_phantom set, the copy shares
	 * bi's char sheet, links back to bi, is drawn at 25% opacity, and drops notes, effects, items,
	 * XP, pending damage and HP history.
	 */
	public void clone(BaseIcon bi, boolean about_to_be_phantom) {
		if (bi == null) {
			return;
		}
		// The id is newly generated, never copied, so a clone and its source stay distinct.
		setId();
		parent_id = bi.parent_id;
		type = bi.type;
		mutable = bi.mutable;
		setNames(bi.names);
		current_name = bi.current_name;
		if (bi.notes != null && !about_to_be_phantom) {
			notes = bi.notes;
		}
		public_note = bi.public_note;
		isIcon = bi.isIcon;
		// Nodes that are not icons stop here with only identity, names and notes copied, and get
		// no component, image or lists.
		if (!isIcon) {
			return;
		}
		icomp = new IComponent(this, about_to_be_phantom);
		setMapLocation(bi.mapLocation);
		rotation = bi.rotation;
		if (!about_to_be_phantom) {
			password = bi.password;
			pasteCount = bi.pasteCount;
			opacity = bi.opacity;
			broadcast = bi.broadcast;
			displayCharSheet = bi.displayCharSheet;
			publicSheet = bi.publicSheet;
			visible = bi.visible;
			hidden = bi.hidden;
			useDropShadow = bi.useDropShadow;
			held = bi.held;
			userState = bi.userState;
			blurryState = bi.blurryState;
			showFullDesc = bi.showFullDesc;
			show_cond = bi.show_cond;
			hostile = bi.hostile;
			show_in_tree = bi.show_in_tree;
			marching_order = bi.marching_order;
			phantom = bi.phantom;
			onlyOne = bi.onlyOne;
			removeWhenDead = bi.removeWhenDead;
			if (bi.party != null) {
				party = bi.party;
			}
		} else {
			opacity = 25;
			displayCharSheet = false;
			visible = true;
			hidden = false;
			useDropShadow = false;
			show_in_tree = false;
			// The phantom keeps bi as its real counterpart; isPlayableIcon treats every phantom as
			// unplayable.
			phantom = true;
			realPhantom = bi;
		}
		if (bi.imageList != null) {
			// The list is copied element by element so edits to one icon's images do not change
			// the other's.
			imageList = new ArrayList<String>();
			for (String s : bi.imageList) {
				imageList.add(s);
			}
			currentImage = bi.currentImage;
			loadImage();
		} else {
			imageList.clear();
			currentImage = -1;
		}
		eList.clear();
		if (bi.eList.size() > 0 && !about_to_be_phantom) {
			for (IconEffect ie : bi.eList) {
				eList.add(new IconEffect(ie));
			}
		}
		itemList.clear();
		if (!about_to_be_phantom && bi.itemList.size() > 0) {
			// The array snapshot is taken so the loop does not iterate the synchronized list
			// unlocked.
			BaseIcon[] items = bi.itemList.toArray(new BaseIcon[0]);
			BaseIcon nbi;
			for (BaseIcon tbi : items) {
				nbi = null;
				// Only these type codes are rebuilt; items of any other type are dropped from the
				// copy.
				switch (tbi.type) {
				case 140:
					nbi = new ItemIcon((ItemIcon) tbi);
					break;
				case 150:
				case 160:
					nbi = new CharacterIcon((CharacterIcon) tbi);
					break;
				case 170:
					nbi = new DocIcon((DocIcon) tbi);
					break;
				case 172:
					nbi = new UrlIcon((UrlIcon) tbi);
					break;
				case 177:
					nbi = new MovieIcon((MovieIcon) tbi);
					break;
				case 180:
					nbi = new ImgIcon((ImgIcon) tbi);
					break;
				case 190:
					nbi = new SoundIcon((SoundIcon) tbi);
					break;
				}
				if (nbi != null) {
					itemList.add(nbi);
				}
			}
		}
		if (bi.charSheet != null) {
			if (!about_to_be_phantom) {
				// A full clone gets its own sheet, while a phantom shares bi's sheet so both show
				// the same values.
				charSheet = new CharSheet(this, bi.charSheet);
			} else {
				charSheet = bi.charSheet;
			}
		}
		if (bi.xpList != null && bi.xpList.size() > 0 && !about_to_be_phantom) {
			xpList.clear();
			for (XPAward xpa : bi.xpList) {
				xpList.add(new XPAward(xpa));
			}
		} else {
			// An empty or missing source XP list still clears ours, so stale awards never survive
			// a clone.
			if (xpList != null) {
				xpList.clear();
			}
		}
		pendingHPlist.clear();
		if (!about_to_be_phantom) {
			if (bi.pendingHPlist.size() > 0) {
				// Iterating a synchronized list needs its lock held, or another thread could
				// change it mid-loop.
				synchronized (bi.pendingHPlist) {
					for (PendingDamage pd : bi.pendingHPlist) {
						pendingHPlist.add(new PendingDamage(pd));
					}
				}
			}
			clearHpHistory();
			if (bi.hpHistoryList != null && bi.hpHistoryList.size() > 0) {
				// Copied from an array snapshot; true is passed for each entry added to the fresh
				// history.
				HPHistory[] hist = bi.hpHistoryList.toArray(new HPHistory[0]);
				for (HPHistory hph : hist) {
					addHpHistory(hph, true);
				}
			}
		} else {
			clearHpHistory();
		}
		chatColour = bi.chatColour;
		if (!about_to_be_phantom) {
			replaceQDD();
		}
	}

	public boolean isDragMouseOver() {
		return dragMouseOver;
	}

	public void setDragMouseOver(boolean b) {
		// Returning early when nothing changes avoids firing a redundant "IconNode" property
		// change.
		if (b == this.dragMouseOver) {
			return;
		}
		this.dragMouseOver = b;
		Mapper.getInstance().firePropertyChange(this, "IconNode");
	}

	public boolean isPC() {
		return (isMutable() && type == 150);
	}

	public boolean isPCWell() {
		return (!isMutable() && type == 150);
	}

	public boolean isItem() {
		return (isMutable() && type == 140);
	}

	public boolean isItemWell() {
		return (!isMutable() && type == 140);
	}

	public boolean isNPC() {
		return (isMutable() && type == 160);
	}

	public boolean isNPCWell() {
		return (!isMutable() && type == 160);
	}

	public boolean isPlayer() {
		return (isMutable() && type == 200);
	}

	public boolean isMedia() {
		return (isMutable() && (type == 170 || type == 177
				|| type == 190 || type == 180));
	}

	public boolean canPickup() {
		return (isNPC() || isMedia() || isItem() || isURL());
	}

	public boolean isMap() {
		return (isMutable() && type == 110);
	}

	public boolean isMapWell() {
		return (!isMutable() && type == 110);
	}

	public boolean isCampaign() {
		return (type == 130);
	}

	public boolean isAdventure() {
		return (isMutable() && type == 120);
	}

	public boolean isAdventureWell() {
		return (!isMutable() && type == 120);
	}

	public boolean isFolder() {
		return (isMutable() && type == 125);
	}

	public boolean isImage() {
		return (type == 180);
	}

	public boolean isDoc() {
		return (type == 170);
	}

	public boolean isNote() {
		return (type == 175);
	}

	public boolean isSound() {
		return (type == 190);
	}

	public boolean isMovie() {
		return (type == 177);
	}

	public boolean isURL() {
		return (type == 172);
	}

	public boolean isPartyMember() {
		return (type == 220);
	}

	public boolean isParty() {
		return (type == 210);
	}

	public boolean isEncounter() {
		return (type == 230);
	}

	public boolean isMapLink() {
		return (type == 240);
	}

	/**
	 * Covers every type code from 140 to 160 inclusive, so items, PCs and NPCs count, but phantoms
	 * never do.
	 */
	public boolean isPlayableIcon() {
		return (!phantom && type >= 140 && type <= 160);
	}

	public boolean isMutable() {
		return mutable;
	}

	public void setMutable(boolean b) {
		mutable = b;
	}

	public boolean isIcon() {
		return isIcon;
	}

	public int getType() {
		return type;
	}

	public void setType(int i) {
		type = i;
	}

	public long getId() {
		return id;
	}

	public void setId() {
		id = getUniqueID();
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean typeChanged() {
		return typeChanged;
	}

	public void setTypeChanged(boolean b) {
		typeChanged = b;
	}

	/**
	 * Immutable nodes, maps, adventures and folders can hold folders; nothing else can.
	 */
	public boolean canContainFolder() {
		return (!isMutable() || isMap() || isAdventure() || isFolder());
	}

	public ArrayList<ScriptObj> getScripts() {
		return scriptList;
	}

	public void setScripts(ArrayList<ScriptObj> al) {
		scriptList = al;
	}

	public boolean scriptAssigned(ScriptObj so) {
		if (scriptList == null) {
			return false;
		}
		for (ScriptObj tso : scriptList) {
			if (tso.equals(so)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first matching script is removed and disposed.
	 */
	public void removeScript(ScriptObj so) {
		if (scriptList == null) {
			return;
		}
		Iterator<ScriptObj> it = scriptList.iterator();
		ScriptObj tso;
		while (it.hasNext()) {
			tso = it.next();
			if (tso.equals(so)) {
				it.remove();
				tso.dispose();
				return;
			}
		}
	}

	public void startScripts() {
		if (scriptList != null) {
			for (ScriptObj so : scriptList) {
				so.loadStart();
			}
		}
	}

	/**
	 * Falls back to setImage when no image is selected, the index is past the list, or the cache
	 * load fails.
	 */
	public void loadImage() {
		if (currentImage != -1 && imageList != null
				&& currentImage < imageList.size()) {
			image = ImageCache.loadImage(imageList.get(currentImage), 0, 256);
			if (image == null) {
				setImage();
			}
		} else {
			setImage();
		}
		if (image == null) {
			setImage();
		}
		// The width and height are read from whatever image ended up set, which is why both
		// fallbacks come first.
		w = image.getIconWidth();
		h = image.getIconHeight();
		blankImages();
		setBounds();

		// Tooltip registration follows the current config on every load, so toggling the option
		// takes effect at the next reload.
		if (Mapper.config.iconTooltipsEnabled()) {
			ToolTipManager.sharedInstance().registerComponent(icomp);
		} else {
			ToolTipManager.sharedInstance().unregisterComponent(icomp);
		}
	}

	public String getSNpart() {
		return snPart;
	}

	public void setSNpart(String s) {
		snPart = s;
	}

	public boolean getBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean b) {
		broadcast = b;
	}

	/**
	 * With less_than, nextInt(bound) gives 0 to bound-1 and 0 is rejected: bound 3 yields 1 or 2.
	 * Otherwise values 0 to 19 at or below bound are rejected: bound 15 yields 16 to 19. The loop
	 * only ends if bound is at least 2 for less_than and below 19 otherwise.
	 */
	private String limitedRandom(final boolean less_than, final int bound) {
		int r = 0;
		while (true) {
			if (less_than) {
				r = Mapper.randomNumber.nextInt(bound);
				if (r <= 0) {
					continue;
				}
			} else {
				r = Mapper.randomNumber.nextInt(20);
				if (r <= bound) {
					continue;
				}
			}
			break;
		}
		return Integer.toString(r);
	}

	private void setPendingFake() {
		Object[] options = { Mapper.res.getString("ok"),
				Mapper.res.getString("cancel") };
		Object[] message = new Object[2];
		final JTextField tf = new JTextField();
		JPanel p1 = new JPanel(new BorderLayout());
		JPanel p2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
		p1.add(p2, BorderLayout.CENTER);
		p1.add(tf, BorderLayout.SOUTH);
		// Each button appends one random value, space separated, so several fake rolls can be
		// built up in the field.
		JButton b = new JButton("< 3");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String st = tf.getText();
				if (st.length() > 0)
					st += " ";
				st += limitedRandom(true, 3);
				tf.setText(st);
			}
		});
		p2.add(b);
		b = new JButton("< 5");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String st = tf.getText();
				if (st.length() > 0)
					st += " ";
				st += limitedRandom(true, 5);
				tf.setText(st);
			}
		});
		p2.add(b);
		b = new JButton("< 10");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String st = tf.getText();
				if (st.length() > 0)
					st += " ";
				st += limitedRandom(true, 10);
				tf.setText(st);
			}
		});
		p2.add(b);
		b = new JButton("< 15");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String st = tf.getText();
				if (st.length() > 0)
					st += " ";
				st += limitedRandom(true, 15);
				tf.setText(st);
			}
		});
		p2.add(b);
		b = new JButton("> 10");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String st = tf.getText();
				if (st.length() > 0)
					st += " ";
				st += limitedRandom(false, 10);
				tf.setText(st);
			}
		});
		p2.add(b);
		b = new JButton("> 15");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String st = tf.getText();
				if (st.length() > 0)
					st += " ";
				st += limitedRandom(false, 15);
				tf.setText(st);
			}
		});
		p2.add(b);
		message[0] = new JLabel(
				"<html><center>Enter fake results for the next roll(s) made by "
						+ currentName()
						+ ".<br>Separate rolls by a space to enter multiples.</center></html>",
				JLabel.CENTER);
		message[1] = p1;
		Focuser.focus(tf);
		int r = KOptionPane.showOptionDialog(Mapper.getFrame(), message,
				"Set Pending Fake Roll(s)", JOptionPane.DEFAULT_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		// Index 0 is the "ok" option; each space-separated entry becomes one pending fake and is
		// forwarded.
		if (r == 0) {
			for (String s : tf.getText().split(" ")) {
				setPendingFake(s, true);
			}
		}
	}

	/**
	 * A null fakeResult clears the whole queue and drops the list. With forward set, the value,
	 * including null, is also sent out through SendMsg.
	 */
	public void setPendingFake(String fakeResult, boolean forward) {
		if (fakeResult != null) {
			if (pendingFakeList == null) {
				pendingFakeList = new ArrayList<String>();
			}
			pendingFakeList.add(fakeResult);
		} else if (pendingFakeList != null) {
			pendingFakeList.clear();
			pendingFakeList = null;
		}
		if (forward)
			SendMsg.pendingFake(this, fakeResult);
	}

	/**
	 * Fakes are used in the order they were entered. Taking the last one clears the queue and
	 * forwards null, so the cleared state is sent on too.
	 */
	public String getPendingFake() {
		if (pendingFakeList != null && pendingFakeList.size() > 0) {
			String s = pendingFakeList.remove(0);
			if (pendingFakeList.isEmpty()) {
				setPendingFake(null, true);
			}
			return s;
		}
		return null;
	}

	public boolean hasPendingFake() {
		return (pendingFakeList != null && pendingFakeList.size() > 0);
	}

	/**
	 * Gives " (4, 17)" for queued "4" and "17", and an empty string when nothing is queued.
	 */
	public String peekPendingFakes() {
		StringBuilder sb = new StringBuilder();
		if (pendingFakeList != null)
			for (String s : pendingFakeList) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(s);
			}
		if (sb.length() > 0)
			return (" ("+sb+")");
		else
			return sb.toString();
	}

	/**
	 * When auto-hide is on, hides a disabled NPC or item after a 30 second
	 * delay, provided it is still disabled, not hidden and has no targets.
	 */
	public void setDieTime() {
		if (isMaster() && removeWhenDead && Mapper.config.autoHide()
				&& Mapper.csp.isDisabled(this)) {
			// One-shot timer. Its state checks run again when it fires, because the icon may have
			// been revived, hidden or targeted during the 30 seconds.
			Timer hideTimer = new Timer(30000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!Mapper.csp.isDisabled(BaseIcon.this)) {
						return;
					}
					boolean m = isHidden();
					if (!m) {
						if (targetList.size() > 0) {
							return;
						}
						if (isNPC() || isItem()) {
							// Effects are removed and an undo entry is pushed before hiding, so
							// the hide can be undone.
							setEffects(new IconEffect[0], true);
							Object[] obj = new Object[] { BaseIcon.this };
							Mapper.undo.push(3, obj);
							setHidden(true);

						}
					}
				}
			});
			hideTimer.setRepeats(false);
			hideTimer.start();
		}
	}

	/**
	 * Old expressions are disposed and the list is rebuilt at once only while a dice dialog
	 * exists; otherwise getDiceList rebuilds it lazily.
	 */
	public void rebuildDiceList() {
		if (exprMap != null) {
			exprMap.clear();
		}
		if (diceList != null && diceList.size() > 0) {
			for (DiceExpression de : diceList) {
				de.dispose();
			}
		}
		diceList = null;
		if (dd != null) {
			diceList = getDiceList();
			// The reload runs later on the event thread, so dd is checked again in case it was
			// cleared meanwhile.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (dd != null) {
						dd.reload();
					}
				}
			});
		}
	}

	/**
	 * Only a master's PC keeps this map; an expression with an id already present replaces the
	 * earlier one.
	 */
	public void addDiceExpressionToMap(DiceExpression de) {
		if (isMaster() && isPC()) {
			if (exprMap == null) {
				exprMap = new HashMap<Long, DiceExpression>();
			}
			exprMap.put(de.getId(), de);
		}
	}

	public ArrayList<DiceExpression> getDiceList() {
		// Built lazily; returns null while there is no char sheet data.
		if (diceList == null && charSheetData() != null) {
			diceList = Mapper.csp.buildDiceExpressionList(this);
		}
		return diceList;
	}

	public void createDiceMenu(JPopupMenu menu, boolean single) {
		JMenu sub;
		if (charSheet == null || !diceOK()) {
			return;
		}
		menu.add(sub = new JMenu("Roll Dice"));
		JMenuItem item1;
		// The "Open dice panel" entry is offered only while the panel is not showing.
		if (dd == null || !dd.isVisible()) {
			item1 = sub.add(new JMenuItem("Open dice panel", ImageCache
					.getSmallIcon("DicePanelIcon", "d20.png")));
			item1.setAccelerator(KeyStroke.getKeyStroke('D'));
			item1.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showQDD(true);
				}
			});
			sub.add(new MyMenuSeparator());
		}
		item1 = sub.add("Arbitrary...");
		item1.setAccelerator(KeyStroke.getKeyStroke('R'));
		item1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				arbitraryRoll(BaseIcon.this);
			}
		});
		DiceExpression tde = findExpression(null, 1);
		if (tde != null) {
			final DiceExpression fde = tde;
			sub.add(item1 = new JMenuItem("<html>" + tde.getTitle() + "</html>"));
			item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, 0));
			item1.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Holding Shift while choosing the item sets ignore-suppress for that roll.
					fde.setIgnoreSuppress((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
					new RollDice(fde, BaseIcon.this).rollDice(true);
				}
			});
		}
		// Fake rolls can be set only by the master.
		if (isMaster()) {
			sub.add(new MyMenuSeparator());
			item1 = sub.add("Set pending fake roll(s)...");
			item1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
					InputEvent.SHIFT_DOWN_MASK));
			item1.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setPendingFake();
				}
			});
		}
	}

	/**
	 * Unboxes delta for the int[] overload, so delta must not contain null elements.
	 */
	public void adjustCurHP(String adjuster, Integer[] delta, int[] dr_amt) {
		int[] d = new int[delta.length];
		for (int i = 0; i < delta.length; i++) {
			d[i] = delta[i].intValue();
		}
		adjustCurHP(adjuster, d, dr_amt);
	}
}
