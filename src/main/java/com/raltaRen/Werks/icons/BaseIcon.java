package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.IconRename;
import com.raltaRen.Werks.gui.dialogs.CharSheetDialog;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.HPHistory;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.proc.GaussianFilter;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.animation.timing.Animator;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver,
		PropertyChangeListener {
	private static final long serialVersionUID = 10750l;

	/**
	 * Lower bound on image size in pixels.
	 */
	private static final int MinImageSize = 10;

	/**
	 * Built from a class and a name, this flavor uses the serialized-object MIME type, so drag and
	 * drop carries BaseIcon instances.
	 */
	public static final DataFlavor BI_FLAVOR = new DataFlavor(BaseIcon.class, "BaseIcon");
	public static DataFlavor[] flavors = { BI_FLAVOR };

	private static long firstID;

	private static final Color selectedNameBackground = ImageCache.getThemeColour(
			"SelectedIconNameBackgroundColor", 0, 0, 255);

	private LinkedList<String> splitNameList = new LinkedList<String>();

	private HashMap<Long, DiceExpression> exprMap;

	/**
	 * Current type codes; mapType returns these for the older codes.
	 */
	public static final int T_Base = 100;
	public static final int T_Map = 110;
	public static final int T_Adventure = 120;
	public static final int T_Folder = 125;
	public static final int T_Campaign = 130;
	public static final int T_Item = 140;
	public static final int T_Character = 150;
	public static final int T_NPC = 160;
	public static final int T_Doc = 170;
	public static final int T_Url = 172;
	public static final int T_Note = 175;
	public static final int T_Movie = 177;
	public static final int T_Image = 180;
	public static final int T_Sound = 190;
	public static final int T_Client = 200;
	public static final int T_Party = 210;
	public static final int T_PartyMember = 220;
	public static final int T_Encounter = 230;
	public static final int T_MapLink = 240;

	/**
	 * Type codes from the older numbering, translated by mapType.
	 */
	public static final int oldT_Base = 0;
	public static final int oldT_Item = 1;
	public static final int oldT_Character = 2;
	public static final int oldT_NPC = 3;
	public static final int oldT_Map = 4;
	public static final int oldT_Adventure = 5;
	public static final int oldT_Campaign = 6;
	public static final int oldT_Client = 7;
	public static final int oldT_Image = 8;
	public static final int oldT_Sound = 9;
	public static final int oldT_Doc = 10;
	public static final int oldT_Party = 11;
	public static final int oldT_PartyMember = 12;
	public static final int oldT_Encounter = 13;

	/**
	 * Facing values 0 to 8, where 0 means no facing.
	 */
	public static final int Face_None = 0;
	public static final int Face_North = 1;
	public static final int Face_Northeast = 2;
	public static final int Face_East = 3;
	public static final int Face_Southeast = 4;
	public static final int Face_South = 5;
	public static final int Face_Southwest = 6;
	public static final int Face_West = 7;
	public static final int Face_Northwest = 8;

	/**
	 * Values stored in hostile.
	 */
	public static final int HT_Friendly = 0;
	public static final int HT_Hostile = 1;
	public static final int HT_Neutral = 2;


	protected IComponent icomp;	// manages swing representation
	private Font iconFont; 	// used to display name label
	public static double DropShadowOffset = 0.05;
	protected int DropShadowOffsetX;
	protected int DropShadowOffsetY;
	private boolean useDropShadow = true;
	protected CharSheet charSheet;
	public long temp_parent_node;	// temp ID given to each node

	public long temp_parent;

	// icon images
	BufferedImage heldImg;
	BufferedImage userStateImg;
	BufferedImage r_image;			// image composition
	BufferedImage dropShadow;
	BufferedImage deadImg;
	BufferedImage blurryImg;

	private BufferedImage mouseOverImg, selectedImg, dragOverImg;
	private BufferedImage saveCountImg;
	private int lastSaveCount;

	private Image prevImg;
	private float prevOpacity;
	Image invisibleImg;		// image for invisible icons
	long id;				// unique id for icons
	public long parent_id;		// parent unique id
	public int pasteCount;

	int type;				// icon type: map, character, npc, item, ...
	boolean mutable = true;	// specifies if user can change it
	boolean isIcon;
	boolean selected;
	private boolean displayCharSheet;
	boolean publicSheet;

	public JPopupMenu menu;
	ImageIcon image;
	ImageIcon icon;
	private static ImageIcon pouchImage;
	private static ImageIcon chatImage;
	private static ImageIcon off_mapImage;
	private static ImageIcon effectImage;
	private static ImageIcon deadImage;

	int w, h;
	int last_x, last_y;
	public int x;
	public int y;
	public ArrayList<String> imageList = new ArrayList<String>();
	public int currentImage = -1;

	protected Object[] names;
	protected int current_name;

	protected String notes;		// character sheet notes

	// map panel
	MapDisplay parentMap;
	public BaseIcon parentIcon;

	boolean visible;
	boolean hidden;
	boolean held;
	boolean userState;
	boolean blurryState;
	boolean showFullDesc;
	protected boolean show_cond;
	protected int hostile = HT_Friendly;

	private final List<BaseIcon> targetList = Collections.synchronizedList(new ArrayList<BaseIcon>());
	private final List<BaseIcon> itemList = Collections.synchronizedList(new ArrayList<BaseIcon>());

	public boolean tracking;
	private boolean dragged;
	private boolean dragExternal;
	ArrayList<BaseIcon> dragList;

	private HashMap<Long, Double> distanceCache = new HashMap<Long, Double>();


	private float fading;
	private float pendingOpacity = -1f;
	private float selectedOpacity = -1f;
	private float mouseOverOpacity = -1f;

	private Animator mouseEnteredAnimator;
	private Animator mouseExitedAnimator;

	private boolean pendingIsHeal;

	double map_scale;

	private CharSheetDialog csDialog;

	public boolean bounds_set;

	private int opacity = 100;
	private int marching_order;
	private boolean show_in_tree = true;
	private String party; // party name, if it's a party member
	private int rotation;
	private boolean part_of_sn; // is part of a shared note view
	private String snPart;	// part name for shared note

	private long lastDrag;
	private boolean phantom; // if icon is currently a phantom
	private BaseIcon realPhantom;
	private ArrayList<BaseIcon> phantomList = new ArrayList<BaseIcon>(); // list of phantoms

	private ClientWorker csLocker;
	private ClientWorker controller;

	protected final List<PendingDamage> pendingHPlist = Collections.synchronizedList(new ArrayList<PendingDamage>());

	private boolean broadcast = true;
	private Color chatColour;

	private IconRename iconRename;
	private Timer irTimer;

	private ArrayList<XPAward> xpList = new ArrayList<XPAward>();


	protected DiceDialog dd;


	public static final Color mouseOverColour = new Color(255, 255, 204); // a light yellow

	protected final List<IconEffect> eList = Collections.synchronizedList(new ArrayList<IconEffect>());


	public boolean locked;
	private Point2D mapLocation; // location of icon on the map
	private Point2D dragStartPoint;

	protected ArrayList<DiceExpression> diceList;
	private boolean public_note;	// whether note is viewable by players

	private int dragDelay;

	boolean typeChanged;

	//------------------------------------------------------------------------------------------------

	private long leader = -1;	// leader id if we're a follower

	private boolean removedFromIT;
	private boolean includeInIT;

	private boolean dragOver;

	protected int face = Face_None;

	protected ArrayList<ScriptObj> scriptList;

	protected boolean onlyOne = true;

	private Rectangle cachedTSbounds;
	private Shape cachedMapTS;
	private Shape cachedTS;

	protected boolean lockAcquired;

	private boolean mouseOver;

	private String password;

	public boolean deadCached, bloodiedCached, disabledCached;
	public boolean cachedDead, cachedBloodied, cachedDisabled;

	protected boolean removeWhenDead = true;

	private static JToggleButton arbRollTB;
	private static int arbCount = 1;

	// attack target pointer
	private BaseIcon currentTarget;

	// for icon animation
	private FlashAnimator flashAnimator;

	private boolean dragMouseOver;

	private boolean hideRolls;
	private boolean hideRollsOverride;
	private boolean hideStowed;
	private boolean hideStowedOverride;

	private int hasSpecialButtons;

	private ArrayList<HPHistory> hpHistoryList;

	private PropertyChangeListener combatEndListener;

	private static final GaussianFilter blurFilter;

	private ArrayList<String> pendingFakeList;
	private static final ArrayList<String> rollAutoCompleteList = new ArrayList<String>();

	private Animator visibleAnimator;

	private BaseIcon[] rollTargets;

	private static final double BackBorderPercent = .25;
	private static final Color backTopColour = new Color(0x807D838F, true);
	private static final Color backBottomColour = new Color(0x80272B39, true);
	private static final Color backBottomColour2 = new Color(0x272B39);
	private GradientPaint backGrad;

	private int targetCorner;
	//------------------------------------------------------------------------------------------------


	static {
		pouchImage = ImageCache.getIcon("InventoryCarriedIcon", "pouch.png");
		effectImage = ImageCache.getIcon("EffectIcon", "effect.png");
		chatImage = ImageCache.getIcon("ChatBalloon", "chat_balloon.gif");
		off_mapImage = ImageCache.getIcon("IconOffMap", "off_map.png");
		deadImage = ImageCache.getIcon("DeadIcon", "skull.png");

		blurFilter = new GaussianFilter(18f);
	}


	/**
	 * Boolean.getBoolean reads a system property and returns false when it is absent.
	 */
	protected static boolean isMaster() {
		return Boolean.getBoolean("raltaRen.isMaster");
	}

	@Override
	protected void finalize() throws Throwable {
		// dispose may run twice, explicitly and again here; most steps test for null and skip
		// fields already released.
		dispose();
		super.finalize();
	}

	public void dispose() {
		Mapper.getInstance().removePropertyChangeListener("IconSelected", this);

		removeFlashAnimator();

		// This field is static, so clearing it affects every icon, not just this one.
		arbRollTB = null;
		icomp = null;
		iconFont = null;
		currentTarget = null;
		pendingFakeList = null;
		visibleAnimator = null;

		splitNameList = null;
		exprMap = null;

		// flush releases the image's cached resources before the reference is dropped.
		if (heldImg != null) {
			heldImg.flush();
			heldImg = null;
		}

		if (prevImg != null) {
			prevImg.flush();
			prevImg = null;
		}

		if (deadImg != null) {
			deadImg.flush();
			deadImg = null;
		}

		if (blurryImg != null) {
			blurryImg.flush();
			blurryImg = null;
		}

		if (userStateImg != null) {
			userStateImg.flush();
			userStateImg = null;
		}

		if (invisibleImg != null) {
			invisibleImg.flush();
			invisibleImg = null;
		}

		if (r_image != null) {
			r_image.flush();
			r_image = null;
		}

		if (iconRename != null) {
			iconRename.dispose();
			iconRename = null;
		}

		menu = null;
		image = null;
		dropShadow = null;
		mouseOverImg = selectedImg = dragOverImg = null;
		saveCountImg = null;
		icon = null;

		if (imageList != null) {
			imageList.clear();
			imageList = null;
		}

		names = null;
		notes = null;
		password = null;

		mapLocation = null;

		diceList = null;

		snPart = null;

		parentMap = null;
		parentIcon = null;
		chatColour = null;

		if (csDialog != null) {
			csDialog = null;
		}

		targetList.clear();

		leader = -1;

		rollTargets = null;

		pendingHPlist.clear();

		// Owned items are disposed recursively, but the list itself is left filled.
		for (BaseIcon bi : itemList) {
			bi.dispose();
		}

		if (dragList != null) {
			dragList.clear();
			dragList = null;
		}

		if (distanceCache != null) {
			distanceCache.clear();
			distanceCache = null;
		}

		party = null;
		realPhantom = null;

		if (phantomList != null) {
			phantomList.clear();
			phantomList = null;
		}

		csLocker = null;

		controller = null;

		charSheet = null;

		if (xpList != null) {
			xpList.clear();
			xpList = null;
		}

		// clear the current dialog before it is disposed
		if (DiceDialog.getCurrentDialog() == dd) {
			// The shared current dialog is cleared only when it is this icon's non-null dialog, so
			// it never points at the dialog disposed below.
			if (dd != null) {
				DiceDialog.setCurrentDialog(null);
			}
		}

		if (dd != null) {
			dd.dispose();
			dd = null;
		}

		eList.clear();

		// Each script is disposed before the list is dropped.
		if (scriptList != null) {
			for (ScriptObj so : scriptList) {
				so.dispose();
			}
			scriptList = null;
		}

		cachedMapTS = null;
		cachedTS = null;
		cachedTSbounds = null;

		clearHpHistory();
	}


	/**
	 * Converts type codes 0 to 13 to their current values, e.g. 4 becomes 110 (T_Map). Any other
	 * value, including current codes, is returned unchanged.
	 */
	public static int mapType(int t) {
		switch (t) {
			case oldT_Encounter:
				t = T_Encounter;
				break;
			case oldT_Party:
				t = T_Party;
				break;
			case oldT_PartyMember:
				t = T_PartyMember;
				break;
			case oldT_Doc:
				t = T_Doc;
				break;
			case oldT_Base:
				t = T_Base;
				break;
			case oldT_Campaign:
				t = T_Campaign;
				break;
			case oldT_Item:
				t = T_Item;
				break;
			case oldT_Character:
				t = T_Character;
				break;
			case oldT_Adventure:
				t = T_Adventure;
				break;
			case oldT_NPC:
				t = T_NPC;
				break;
			case oldT_Map:
				t = T_Map;
				break;
			case oldT_Image:
				t = T_Image;
				break;
			case oldT_Sound:
				t = T_Sound;
				break;
			case oldT_Client:
				t = T_Client;
				break;
		}

		return t;
	}

	protected void setType() {
		type = T_Base;
	}

	public static long getUniqueID() {
		// Zero means not yet seeded, so the clock is read only on the first call.
		if (firstID == 0) {
			firstID = System.currentTimeMillis();
		}

		// Seeded once from the clock, then incremented by one per call: a first call at 1000 ms
		// returns 1001, the next 1002.
		return ++firstID;
	}

	public BaseIcon(String img, MapDisplay md) {
		// Runs first so an override sets type before anything else; an override runs before the
		// subclass's own field initializers.
		setType();

		// always need at least 1 name
		names = new Object[1];
		names[0] = "No Name";

		id = getUniqueID();
		parentMap = md;

		Mapper.getInstance().addPropertyChangeListener("IconSelected", this);

		icomp = new IComponent(this);

		// With no image, w and h stay 0 and currentImage stays -1.
		if (img != null) {
			imageList.add(FileUtil.stripContent(img));	// add reference to base image
			currentImage = 0;
			// The same path is loaded twice, at 0 and 1, into image and icon.
			image = ImageCache.loadLocalImage(img, 0);
			icon = ImageCache.loadLocalImage(img, 1);
			blankImages();
			w = image.getIconWidth();
			h = image.getIconHeight();
		}
	}

	public BaseIcon () {
		this(null, null);
	}

	public BaseIcon(String str) {
		this(null, null);
		names = new Object[1];
		names[0] = str;
	}

	public BaseIcon(String str, boolean m) {
		this(null, null);
		names = new Object[1];
		names[0] = str;
		mutable = m;
	}

	public BaseIcon(BaseIcon bi) {
		this(bi, false);
	}

	/**
	 * Constructs a BaseIcon, and has an option to set the newly generated icon as a phantom.
	 * @param bi The icon to be cloned.
	 * @param about_to_be_phantom Whether the cloned icon will be a phantom.
	 */
	public BaseIcon(BaseIcon bi, boolean about_to_be_phantom) {
		// This constructor does not chain to the main one, so the listener is registered here, and
		// the fresh id replaces any id left by clone.
		clone (bi, about_to_be_phantom);
		id = getUniqueID();
		Mapper.getInstance().addPropertyChangeListener("IconSelected", this);
	}

	/**
	 * Shallow-clones the given icon into this one according to the icon type.
	 */
	public void doShallowClone(BaseIcon uibi, boolean in_tree) {
		switch (type) {
			case T_Item:
				((ItemIcon) this).shallowClone((ItemIcon) uibi);
				// Each cast assumes uibi is the same subclass as this icon; a mismatched pair
				// throws ClassCastException. Types not listed here copy nothing but still get the
				// tip text, tree event and repaint below.
				break;
			case T_Character:
			case T_NPC:
				((CharacterIcon) this).shallowClone((CharacterIcon) uibi);
				break;
			case T_Doc:
				((DocIcon) this).shallowClone((DocIcon) uibi);
				break;
			case T_Url:
				((UrlIcon) this).shallowClone((UrlIcon) uibi);
				break;
			case T_Note:
				((NoteIcon) this).shallowClone((NoteIcon) uibi);
				break;
			case T_Movie:
				((MovieIcon) this).shallowClone((MovieIcon) uibi);
				break;
			case T_Image:
				((ImgIcon) this).shallowClone((ImgIcon) uibi);
				break;
			case T_Sound:
				((SoundIcon) this).shallowClone((SoundIcon) uibi);
				break;
			case T_MapLink:
				((MapLinkIcon) this).shallowClone((MapLinkIcon) uibi);
				break;
		}

		setTipText();

		// The tree is notified only when asked, so copies made outside the tree fire no event.
		if (in_tree) {
			Mapper.getInstance().firePropertyChange(this, "IconNode");
		}

		// Repaint is skipped until the map is loaded.
		if (parentMap != null && parentMap.isLoaded()) {
			parentMap.repaint(getBounds());
		}
	}

	/**
	 * Basic cloning to fill fields.
	 */
	public void shallowClone(BaseIcon bi) {
		// A null source leaves this icon untouched.
		if (bi == null) {
			return;
		}
		setNames(bi.names);
		current_name = bi.current_name;
		if (bi.notes != null) {
			notes = bi.notes;
		} else {
			notes = null;
		}
		public_note = bi.public_note;

		// Non-icons copy only names, notes and the public-note flag.
		if (!isIcon) {
			return;
		}

		parent_id = bi.parent_id;

		lockAcquired = bi.lockAcquired;

		// Net effect: lockAcquired keeps bi's value only when bi has no password; any password on
		// bi clears it, so the lock must be acquired again.
		if ((password != null && bi.password != null && !password.equals(bi.password)) || bi.password != null) {
			lockAcquired = false;
		}

		password = bi.password;
		setMapLocation(bi.mapLocation);
		opacity = bi.opacity;
		publicSheet = bi.publicSheet;
		// The sheet display flag is copied only on the master side; clients keep their own.
		if (Boolean.getBoolean("raltaRen.isMaster")) {
			displayCharSheet = bi.displayCharSheet;
		}

		// A private sheet, or a password-protected one whose lock is not held, is stripped from
		// the display unless running as master or in master mode.
		if (!publicSheet || (password != null && !lockAcquired)) {
			if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) {
				removeQDD();
				removeSheetPanel();
				displayCharSheet = false;
			}
		}

		useDropShadow = bi.useDropShadow;
		visible = bi.visible;
		hidden = bi.hidden;
		held = bi.held;
		userState = bi.userState;
		blurryState = bi.blurryState;
		onlyOne = bi.onlyOne;
		showFullDesc = bi.showFullDesc;
		show_cond = bi.show_cond;
		hostile = bi.hostile;
		show_in_tree = bi.show_in_tree;
		rotation = bi.rotation;
		marching_order = bi.marching_order;
		phantom = bi.phantom;
		removeWhenDead = bi.removeWhenDead;

		// A null party on bi leaves this icon's party unchanged.
		if (bi.party != null) {
			party = new String(bi.party);
		}

		// Null image names are dropped while copying; currentImage is copied unchanged.
		if (bi.imageList != null) {
			imageList = new ArrayList<String>();
			for (String s : bi.imageList) {
				if (s != null) {
					imageList.add(s);
				}
			}
			currentImage = bi.currentImage;

			// icon is cleared so loadImage does not keep the previous picture.
			icon = null;
			loadImage();
			updateSheetTab();	// make it get the new pic
		} else {
			imageList.clear();
			currentImage = -1;
			icon = null;
			loadImage();
			updateSheetTab();
		}

		// Items are paired by position, so this icon must hold at least as many items as bi; fewer
		// would make it2.next() throw NoSuchElementException.
		Iterator<BaseIcon> it = bi.itemList.iterator();
		Iterator<BaseIcon> it2 = itemList.iterator();

		while (it.hasNext()) {
			BaseIcon ii1 = it.next();
			BaseIcon ii2 = it2.next();

			if (ii1 instanceof ItemIcon) {
				((ItemIcon) ii2).show_in_full_desc = ((ItemIcon) ii1).show_in_full_desc;
			}
		}

		chatColour = bi.chatColour;

		// Resized only when the sizes differ.
		if (bi.getIconSize() != getIconSize()) {
			setSizeQuiet(bi.getIconSize());
		}
	}

	/**
	 * Returns a copy of the CharSheetDataList of the icon's character sheet.
	 */
	public CharSheetDataList cloneCharSheetData() {
		// The copy is built in a temporary CharSheet; returns null when this icon has no sheet.
		if (charSheet != null) {
			CharSheet cs = new CharSheet(this, false);
			cs.clone(charSheet);
			return cs.data();
		}

		return null;
	}

	/**
	 * Drops derived images so they are not reused with a new base image; image and icon are left
	 * as they are.
	 */
	public void blankImages() {
		dropShadow = null;
		saveCountImg = null;
		mouseOverImg = selectedImg = null;
	}

	public void clone(BaseIcon bi) {
		clone(bi, false);
	}

}
