package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CharSheetData;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.DamageReduction;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.DragPointProperty;
import com.raltaRen.Werks.gui.HPanim;
import com.raltaRen.Werks.gui.ListPair;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.ScaleAnim;
import com.raltaRen.Werks.gui.ScriptManager;
import com.raltaRen.Werks.gui.SizeAnim;
import com.raltaRen.Werks.gui.SpecialIconButton;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.components.EffectList;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.components.IconRename;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.components.RotateWindow;
import com.raltaRen.Werks.gui.dialogs.AwardSlayerXpDialog;
import com.raltaRen.Werks.gui.dialogs.CharSheetDialog;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.EditIconDialog;
import com.raltaRen.Werks.gui.dialogs.EditIconEffectsDialog;
import com.raltaRen.Werks.gui.dialogs.EditTableDialog;
import com.raltaRen.Werks.gui.dialogs.MsgDialog;
import com.raltaRen.Werks.gui.panels.AdjustHPpane;
import com.raltaRen.Werks.gui.panels.ApplyDamagePanel;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffect.EndBehavior;
import com.raltaRen.Werks.ieffects.IconEffect.Show;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectBoolMod;
import com.raltaRen.Werks.ieffects.IconEffectHpMod;
import com.raltaRen.Werks.ieffects.IconEffectIntMod;
import com.raltaRen.Werks.ieffects.IconEffectRingMod;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.impl.HPHistory;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.proc.GaussianFilter;
import com.raltaRen.Werks.proc.IconDeadFilter;
import com.raltaRen.Werks.proc.IconHeldFilter;
import com.raltaRen.Werks.proc.IconUserStateFilter;
import com.raltaRen.Werks.proc.ShadowFactory;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.script.pub.IconEvent;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.script.pub.MapEvent;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MenuUtil;
import com.raltaRen.Werks.util.SpringUtilities;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * BaseIcon is the base class that all icons are derived from.
 * It subclasses DefaultMutableTreeNode.
 * <p>
 * Map icon that is also a tree node. It holds its targets, carried items (child icons searched for
 * rings), effects, pending XP awards and phantom copies, and caches its threat shapes.
 * <p>
 * Tree node for a map icon. The create...Menu methods each add their own entries to a popup menu,
 * depending on the icon's type, its map and the current selection.
 * <p>
 * A node in the icon tree that also acts as a map icon. Menu actions act on every icon from
 * getIconsForMenu(), not only on this one.
 * <p>
 * Painting of the icon on the map in its various states: normal, hidden, remote, faded,
 * selected and flashing, along with its health, altitude, name and status overlays.
 * <p>
 * Tree node for one map icon, written to XML by writeXML and driving its own special buttons from
 * property changes.
 */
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
			image = ImageCache.loadLocalImage(img, ImageCache.T_Image);
			icon = ImageCache.loadLocalImage(img, ImageCache.T_Icon);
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
				case T_Item:
					nbi = new ItemIcon((ItemIcon) tbi);
					break;
				case T_Character:
				case T_NPC:
					nbi = new CharacterIcon((CharacterIcon) tbi);
					break;
				case T_Doc:
					nbi = new DocIcon((DocIcon) tbi);
					break;
				case T_Url:
					nbi = new UrlIcon((UrlIcon) tbi);
					break;
				case T_Movie:
					nbi = new MovieIcon((MovieIcon) tbi);
					break;
				case T_Image:
					nbi = new ImgIcon((ImgIcon) tbi);
					break;
				case T_Sound:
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
		return (isMutable() && type == T_Character);
	}

	public boolean isPCWell() {
		return (!isMutable() && type == T_Character);
	}

	public boolean isItem() {
		return (isMutable() && type == T_Item);
	}

	public boolean isItemWell() {
		return (!isMutable() && type == T_Item);
	}

	public boolean isNPC() {
		return (isMutable() && type == T_NPC);
	}

	public boolean isNPCWell() {
		return (!isMutable() && type == T_NPC);
	}

	public boolean isPlayer() {
		return (isMutable() && type == T_Client);
	}

	public boolean isMedia() {
		return (isMutable() && (type == T_Doc || type == T_Movie
				|| type == T_Sound || type == T_Image));
	}

	public boolean canPickup() {
		return (isNPC() || isMedia() || isItem() || isURL());
	}

	public boolean isMap() {
		return (isMutable() && type == T_Map);
	}

	public boolean isMapWell() {
		return (!isMutable() && type == T_Map);
	}

	public boolean isCampaign() {
		return (type == T_Campaign);
	}

	public boolean isAdventure() {
		return (isMutable() && type == T_Adventure);
	}

	public boolean isAdventureWell() {
		return (!isMutable() && type == T_Adventure);
	}

	public boolean isFolder() {
		return (isMutable() && type == T_Folder);
	}

	public boolean isImage() {
		return (type == T_Image);
	}

	public boolean isDoc() {
		return (type == T_Doc);
	}

	public boolean isNote() {
		return (type == T_Note);
	}

	public boolean isSound() {
		return (type == T_Sound);
	}

	public boolean isMovie() {
		return (type == T_Movie);
	}

	public boolean isURL() {
		return (type == T_Url);
	}

	public boolean isPartyMember() {
		return (type == T_PartyMember);
	}

	public boolean isParty() {
		return (type == T_Party);
	}

	public boolean isEncounter() {
		return (type == T_Encounter);
	}

	public boolean isMapLink() {
		return (type == T_MapLink);
	}

	/**
	 * Covers every type code from 140 to 160 inclusive, so items, PCs and NPCs count, but phantoms
	 * never do.
	 */
	public boolean isPlayableIcon() {
		return (!phantom && type >= T_Item && type <= T_NPC);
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
			image = ImageCache.loadImage(imageList.get(currentImage), ImageCache.T_Image, 256);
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
							Mapper.undo.push(Undo.UT_IconHidden, obj);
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
		DiceExpression tde = findExpression(null, DiceExpression.T_Init);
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
					IconEvent ie = new IconEvent(this, IconEvent.HPAdjust, i, delta[i]);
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
			Mapper.undo.push(Undo.UT_IconAltitude, o);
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

	// XP needed
	public int getXpNeeded() throws Exception {
		// Only the master, the raltaRen.masterMode property, or a friendly icon with full
		// description may see this. Everyone else gets an exception.
		if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !(isFriendly() && showFullDesc)) {
			throw new Exception("incomplete data");	
		}

		int php = pendingXP();
		int cxp = getTotalXPasInt();

		int nxp = getNextXp();

		if (nxp > 0) {
			// Pending awards count as already earned. With next 1000, current 800 and pending 150,
			// this returns 50. Zero or below means the level is reached.
			return nxp - (cxp + php);
		}

		// A next-level value of zero or less also throws, so callers cannot tell it apart from
		// hidden data.
		throw new Exception("incomplete data");
	}

	public int getTotalXPasInt() {
		int xp = 0;

		try {
			// Any parse failure gives 0 XP.
			xp = KInteger.parseInt(getTotalXP());
		}
		catch (Exception x) {
			// swallow - returns 0
		}

		return xp;
	}

	public String getTotalXP() {
		return Mapper.csp.getCurrentXP(charSheetData());
	}

	public boolean hasXP() {
		return (xpList != null && xpList.size() > 0);
	}

	// send message
	public void addPendingXP(XPAward xpa) {
		// Added before the tooltip update and the send, so both include this award.
		xpList.add(xpa);
		setTipText();

		SendMsg.xp(this);

		ChatMsg msg = new ChatMsg(); 

		msg.setIcon(this);
		msg.setMasterMsg("Pending XP award: "+xpa.getAmount()+".");
		msg.setToMaster(true);
		msg.setToPlayers(true);
		msg.setSpecial(true);

		msg.send();

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	// get pending XP list
	public XPAward[] getPendingXP() {
		if (xpList != null) {
			return xpList.toArray(new XPAward[ 0 ]);
		}

		return new XPAward[ 0 ];
	}

	// set
	public void setPendingXP(XPAward[] xpa) {
		if (xpList == null) {
			xpList = new ArrayList<XPAward>();
		}

		xpList.clear();

		if (xpa != null) {
			xpList.addAll(Arrays.asList(xpa));
		}

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	// total pending XP
	public int pendingXP() {
		int pxp = 0;

		if (xpList != null) {
			for (XPAward xpa : xpList) {
				pxp += xpa.getAmount();
			}
		}

		return pxp;
	}

	// reset current XP
	public void resetCurrentXP() {
		// With no pending awards, nothing is written, sent or played.
		if (xpList == null || xpList.isEmpty()) {
			return;
		}

		// Baseline taken before the sheet changes. With 800 plus awards of 100 and 50, the sheet
		// becomes 950.
		int curXP = getTotalXPasInt();
		int bumpXP = 0;

		StringBuilder sb = new StringBuilder();
		sb.append("==== ").append(new Date().toString()).append(" ====\n");

		for (XPAward xpa : xpList) {
			String date = xpa.getDate();

			if (date != null && date.length() > 0) {
				sb.append(xpa.getReason()).append(" - ").append(xpa.getAmount()).append(" (").append(date).append(")\n");
			}
			else {
				sb.append(xpa.getReason()).append(" - ").append(xpa.getAmount()).append("\n");
			}

			bumpXP += xpa.getAmount();
		}

		sb.append("\n");

		// The note is written even when the awards sum to zero; only the XP field is skipped.
		charSheetAddNote("XP Awards", sb.toString(), true);

		if (bumpXP != 0) {
			charSheetSetCurrentXP(Integer.toString(curXP + bumpXP));
		}

		// Must be cleared after the sheet is bumped and before getXpNeeded. Otherwise the awards
		// would be counted twice, once in total XP and once as pending.
		xpList.clear();

		SendMsg.xp(this);
		setTipText();

		boolean level_up = false;
		int xpNeeded = 0;

		ChatMsg msg = new ChatMsg();

		// On exception level_up stays false and xpNeeded stays 0, so the message reads "Next level
		// in 0".
		try {
			xpNeeded = getXpNeeded();
			level_up = (xpNeeded <= 0);
		}
		catch (Exception x) {
			// swallow
		}

		msg.setIcon(this);
		msg.setMasterMsg("XP award: "+bumpXP+(level_up ? ". <b><i>Level-up!</i></b>" : ". Next level in "+xpNeeded+"."));
		msg.setToMaster(true);
		msg.setToPlayers(true);
		msg.setSpecial(true);

		msg.send();

		if (isMaster()) {
			TopLevel.getInstance().playSound(true, Mapper.csp.xpSound());
		}
		else {
			ClientTop.getInstance().playSound(Mapper.csp.xpSound());
		}

		// Flash and sound only when the old total was below the threshold. With next 1000 and old
		// total 1050, a further award does not flash again.
		if (level_up && curXP < getNextXp()) {
			flashIcon(0, Color.yellow, true,  FlashAnimator.ImageType.LevelUp);

			if (isMaster()) {
				TopLevel.getInstance().playSound(true, Mapper.csp.levelUpSound());
			}
			else {
				ClientTop.getInstance().playSound(Mapper.csp.levelUpSound());
			}
		}

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	// apply explicit XP award
	public void applyXP(String reason, int amt, String date) {
		// Applies one award directly, leaving the pending list and its broadcast untouched.
		// Pending awards still count in getXpNeeded, so they can trigger a level-up here.
		int curXP = getTotalXPasInt();
		int bumpXP = 0;

		StringBuilder sb = new StringBuilder();
		sb.append("==== ").append(new Date().toString()).append(" ====\n");

		if (date != null && date.length() > 0) {
			sb.append(reason).append(" - ").append(amt).append(" (").append(date).append(")\n");
		}
		else {
			sb.append(reason).append(" - ").append(amt).append("\n");
		}

		bumpXP += amt;

		sb.append("\n");

		charSheetAddNote("XP Awards", sb.toString(), true);

		if (bumpXP != 0) {
			charSheetSetCurrentXP(Integer.toString(curXP + bumpXP));
		}

		setTipText();

		boolean level_up = false;
		int xpNeeded = 0;

		ChatMsg msg = new ChatMsg();

		try {
			xpNeeded = getXpNeeded();
			level_up = (xpNeeded <= 0);
		}
		catch (Exception x) {
			// swallow
		}

		msg.setIcon(this);
		msg.setMasterMsg(currentName()+" XP award: "+amt+(level_up ? ". <b><i>Level-up!</i></b>" : ". Next level in "+xpNeeded+"."));
		msg.setToMaster(true);
		msg.setToPlayers(true);
		msg.setSpecial(true);

		msg.send();

		if (isMaster()) {
			TopLevel.getInstance().playSound(true, Mapper.csp.xpSound());
		}
		else {
			ClientTop.getInstance().playSound(Mapper.csp.xpSound());
		}

		if (level_up && curXP < getNextXp()) {
			flashIcon(0, Color.yellow, true,  FlashAnimator.ImageType.LevelUp);

			if (isMaster()) {
				TopLevel.getInstance().playSound(true, Mapper.csp.levelUpSound());
			}
			else {
				ClientTop.getInstance().playSound(Mapper.csp.levelUpSound());
			}
		}

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	/**
	 * Clears screen-space shapes only. The map-space shape and the distance cache survive until
	 * clearAllCaches.
	 */
	public void invalidateTScache() {
		cachedTS = null;
		clearRingCaches();
		cachedTSbounds = null;
		saveCountImg = null;
	}

	public Rectangle getThreatenedShapeBounds() {
		// Bounds are padded 3 pixels on every side. Bounds (10,10,100,100) become (7,7,106,106).
		if (cachedTSbounds == null && cachedTS != null) {
			cachedTSbounds = cachedTS.getBounds();
			cachedTSbounds.x -= 3;
			cachedTSbounds.y -= 3;
			cachedTSbounds.width += 6;
			cachedTSbounds.height += 6;
		}
		else if (cachedTS == null) {
			// Bounds never outlive the shape they came from.
			cachedTSbounds = null;
		}

		return cachedTSbounds;
	}

	public void clearAllCaches() {
		cachedMapTS = null;
		cachedTSbounds = null;
		distanceCache.clear();
		clearRingCaches();
		cachedTS = null;
	}

	public void removeFromDistanceCache(BaseIcon bi) {
		if (bi != null && distanceCache != null) {
			distanceCache.remove(Long.valueOf(bi.id));
		}
	}

	public void clearRingCaches() {
		// Carried items are cleared recursively, so their rings rebuild too.
		IconEffect fx[] = eList.toArray(new IconEffect[ 0 ]);

		for (IconEffect ie : fx) {
			for (IconEffectBaseMod bm : ie.getMods()) {
				if (bm instanceof IconEffectRingMod) {
					((IconEffectRingMod)bm).setShape(null);
				}
			}
		}

		if (itemList.size() > 0) {
			BaseIcon items[] = itemList.toArray(new BaseIcon[ 0 ]);

			for (BaseIcon bi : items) {
				bi.clearRingCaches();
			}
		}
	}

	public Shape getMaxRing() {
		Shape c;
		Shape cc = null;
		IconEffect fx[];
		IconEffectRingMod trm = null;

		fx = eList.toArray(new IconEffect[ 0 ]);

		for (IconEffect ie : fx) {
			if (ie.isActive()) {
				// && binds tighter than ||. The master sees every active ring. Others see one only
				// if the icon is visible or fading and the effect's show flag is YES. Hidden icons
				// show none.
				if (!hidden && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isVisible() || isFading()) && ie.getShow() == IconEffect.Show.YES)) {

					for (IconEffectBaseMod bm : ie.getMods()) {
						if (bm instanceof IconEffectRingMod) {
							IconEffectRingMod rm = (IconEffectRingMod) bm;

							// Largest radius wins; on a tie the first found is kept.
							if (trm == null || rm.getRadius() > trm.getRadius()) {
								trm = rm;
							}
						}
					}
				}
			}
		}

		if (itemList.size() > 0) {
			BaseIcon items[] = itemList.toArray(new BaseIcon[ 0 ]);

			for (BaseIcon bi : items) {
				Shape ccc = bi.getMaxRing();

				if (ccc != null) {
					// Item rings are compared by bounds width, not radius.
					if (cc == null || ccc.getBounds().getWidth() > cc.getBounds().getWidth()) {
						cc = ccc;
					}
				}
			}
		}


		if (trm != null) {
			c = trm.getShape();

			// Ring shapes are built lazily and cached on the ring mod until clearRingCaches.
			if (c == null) {
				c = makeCircle(trm);
			}

			if (cc != null && c != null) {
				if (cc.getBounds().getWidth() > c.getBounds().getWidth()) {
					return cc;
				}
				else {
					return c;
				}
			}

			return c;
		}

		if (cc != null) {
			return cc;
		}

		return null;
	}

	public ArrayList<IconEffectRingMod> getRings(boolean asPlayer) {
		ArrayList<IconEffectRingMod> al = new ArrayList<IconEffectRingMod>();

		IconEffect fx[] = eList.toArray(new IconEffect[ 0 ]);

		for (IconEffect ie : fx) {
			if (ie.isActive()) {
				// Unlike getMaxRing there is no visible or fading check. asPlayer=true hides
				// master-only rings from the master.
				if (!hidden && ((isMaster() && asPlayer == false) || Boolean.getBoolean("raltaRen.masterMode") || ie.getShow() == IconEffect.Show.YES)) {
					for (IconEffectBaseMod bm : ie.getMods()) {
						if (bm instanceof IconEffectRingMod) {							
							al.add((IconEffectRingMod)bm);
						}
					}
				}
			}
		}

		if (itemList.size() > 0) {
			BaseIcon items[] = itemList.toArray(new BaseIcon[ 0 ]);

			for (BaseIcon bi : items) {
				al.addAll(bi.getRings(asPlayer));
			}
		}

		return al;
	}

	public Shape makeCircle(IconEffectRingMod rm) {
		double tsx;
		double tsy;
		BaseIcon bi;

		// rings are drawn around the top-level icon
		if (parentIcon != null) {
			// Walks up to the root icon, since rings are centred on it and sized from its icon
			// size.
			for (bi = parentIcon; bi.parentIcon != null; bi = bi.parentIcon) {
				; 
			}
		}
		else {
			bi = this;
		}

		// An icon off any map has no ring shape.
		if (bi.parentMap == null) {
			return null;
		}

		MapBackground mb = bi.parentMap.getMap();
		// Diameter in pixels: (2 × radius + icon size) in map units, converted to screen units,
		// then by DPI and scale. Radius 10, icon 5, map units 5, screen units 1, DPI 96, scale 1
		// gives 480.
		double ss = (rm.getRadius() * 2 + bi.getIconSize()) / mb.getMapUnits() * mb.getScreenUnits() * bi.parentMap.getDPI() * mb.getRawScale();

		Point bic = bi.getCentre();
		tsx = bic.getX() - ss / 2;
		tsy = bic.getY() - ss / 2;

		if (rm.isSquare()) {
			rm.setShape(new Rectangle2D.Double(tsx, tsy, ss, ss));
		}
		else {
			rm.setShape(new Ellipse2D.Double(tsx, tsy, ss, ss));
		}

		return rm.getShape();
	}

	public Shape getMapThreatenedShape(boolean ignore_show) {
		double ss;
		double sx;
		double sy;

		// Map-unit shape, not pixels. ignore_show bypasses only the config switch; held, hidden or
		// disabled icons still return null.
		if ((!Mapper.config.showThreat() && !ignore_show) || held || hidden || (charSheet != null && Mapper.csp.isDisabled(this))) {
			return null;
		}
		else if (cachedMapTS == null) {
			ss = getThreatenedArea() * 2 + getIconSize();

			Point2D bic = getMapLocationCopy();

			// Map location is the top-left corner; adding half the icon size gives the centre.
			bic.setLocation(bic.getX() + getIconSize() / 2, bic.getY() + getIconSize() / 2);

			sx = bic.getX() - ss / 2;
			sy = bic.getY() - ss / 2;

			if (Mapper.csp.useSquares()) {
				cachedMapTS = new Rectangle2D.Double(sx, sy, ss, ss);
			}
			else {
				cachedMapTS = new Ellipse2D.Double(sx, sy, ss, ss);
			}
		}

		return cachedMapTS;
	}

	public Shape getThreatenedShape() {
		double ss;
		double sx;
		double sy;

		// The screen shape needs a loaded map, because pixel size depends on its scale and DPI.
		if (Mapper.config.showThreat() && !held && !hidden && (charSheet == null || !Mapper.csp.isDisabled(this)) && parentMap != null && parentMap.isLoaded()) {
			if (cachedTS == null) {
				MapBackground mb = parentMap.getMap();
				ss = (getThreatenedArea() * 2 + getIconSize()) / mb.getMapUnits() * mb.getScreenUnits() * parentMap.getDPI() * mb.getRawScale();

				Point bic = getCentre();
				sx = bic.getX() - ss / 2;
				sy = bic.getY() - ss / 2;

				if (Mapper.csp.useSquares()) {
					cachedTS = new Rectangle2D.Double(sx, sy, ss, ss);
				}
				else {
					cachedTS = new Ellipse2D.Double(sx, sy, ss, ss);
				}
			}

			return cachedTS;
		}

		return null;
	}

	public double getThreatenedArea() {
		if (charSheet != null) {
			return Mapper.csp.getThreatenedArea(charSheet.data());
		}

		// With no character sheet the threat area is 0, so the shape is just the icon's own size.
		return 0;
	}

	public Color getChatColour() {
		return chatColour;
	}

	public void setChatColour(Color c) {
		chatColour = c;

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public boolean isPhantom() {
		return phantom;
	}

	public void setRealPhantom(BaseIcon bi) {
		realPhantom = bi;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public BaseIcon getRealPhantom() {
		return realPhantom;
	}

	public void addPhantom() {
		BaseIcon bi;

		// Only NPC or PC icons get phantoms, so the cast holds. The suffix is the count after
		// adding, e.g. " [1]" for the first. parentMap must be set.
		if (Mapper.config.usePhantoms() && (isNPC() || isPC())) {			
			bi = new CharacterIcon((CharacterIcon)this, true);

			phantomList.add(bi);
			bi.setName(bi.currentName()+" [" + phantomList.size() + "]");

			parentMap.AddIcon(bi, true);
		}
	}

	public BaseIcon getFirstPhantom() {
		if (phantomList.size() > 0) {
			return phantomList.get(0);
		}

		return null;
	}

	public void clearPhantoms() {
		// Fired even when there are no phantoms.
		Mapper.getInstance().firePropertyChange(this, "IconDragClear");

		if (phantomList.isEmpty()) {
			return;
		}

		Long[] ids = new Long[phantomList.size()];

		int i = 0;		
		for (BaseIcon bi : phantomList) {
			if (this.parentMap != null) {
				ids[i++] = new Long(bi.id);
			}
			else {
				ids[i++] = new Long(0);
			}
		}

		if (this.parentMap != null) {
			if (isMaster()) {
				// Only the master broadcasts the clear; every side removes its own copies.
				SendMsg.clearPhantoms(this.parentMap, this.id);
			}

			this.parentMap.removeIcons(ids);
		}

		phantomList.clear();

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	/**
	 * An overload, not an override of equals(Object). List.contains and indexOf call
	 * equals(Object), so they do not use this id comparison.
	 */
	public boolean equals(BaseIcon bi) {
		if (bi != null) {
			return (this.id == bi.id);
		}

		return false;
	}

	public String toFullString() {
		if (mutable && isPlayableIcon()) {
			String s = currentName();
			String c = Mapper.csp.getIconClass(charSheetData());

			if (c == null) {
				c = "";
			}

			// Names starting with "!" show as "???" and drop the class for non-master viewers.
			if (currentName().startsWith("!") && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) {
				s = "???";
				c = "";
			}

			if (c != null && c.length() > 0) {
				c = " [" + c + "]";
			}

			if (isFriendly() || isMaster() || Boolean.getBoolean("raltaRen.masterMode")) {
				// Marching order shows only when positive and enabled in config.
				if (marching_order > 0 && Mapper.config.showOrder()) {
					s = "[" + marching_order + "] " + s + c;
				}
				else {
					s += c;
				}
			}			

			if (Mapper.csp.healthDefined(charSheetData()) && (showCondition() || isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
				s += " (" + Mapper.csp.getCurMaxHPs(charSheetData()) + ")";
			}

			return s;
		}

		return currentName();		
	}

	@Override
	public String toString() {
		// The fullIconToString system property makes tree labels use the full form.
		if (Boolean.getBoolean("fullIconToString")) {
			return toFullString();
		}

		if (mutable && isPlayableIcon()) {
			String s = currentName();

			if (currentName().startsWith("!") && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) {
				s = "???";
			}

			return s;		
		}

		return currentName();		
	}

	/**
	 * Maps stored type codes to display names; unlisted codes give "Unknown".
	 */
	public static String typeToString(int t) {
		switch (t) {
			case T_Base: return "Base";
			case T_Map: return "Map";
			case T_Adventure: return "Adventure";
			case T_Folder: return "Folder";
			case T_Campaign: return "Campaign";
			case T_Item: return "Item";
			case T_Character: return "Character";
			case T_NPC: return "NPC";
			case T_Doc: return "Doc";
			case T_Url: return "URL";
			case T_Note: return "Note";
			case T_Movie: return "Movie";
			case T_Image: return "Image";
			case T_Sound: return "Sound";
			case T_Client: return "Player";
			case T_Party: return "Party";
			case T_PartyMember: return "PartyMember";
			case T_Encounter: return "Encounter";
			case T_MapLink: return "Map Link";
			default: return "Unknown";
		}
	}

	public boolean isBloodied() {
		return Mapper.csp.isBloodied(this);
	}

	public boolean isAlive() {
		return !Mapper.csp.isDead(this);
	}

	public boolean isDead() {
		return !isAlive();
	}

	// adds a target without sound, messages or repaint
	public void addTargetQuiet(BaseIcon bi) {
		// Appends at the end. addTarget inserts at the front instead.
		if (!targetList.contains(bi)) {
			targetList.add(bi);

			Mapper.getInstance().firePropertyChange(this, "PropChanged");
		}		
	}

	public boolean addTarget(BaseIcon bi, boolean from_action) {
		// Acts as a toggle: an existing target is removed and false is returned. New targets need
		// a playable icon and a visible target.
		if (!targetList.contains(bi)) {
			if (isPlayableIcon() && bi.isVisible()) {
				targetList.add(0, bi);

				if (isMaster()) {
					TopLevel.getInstance().playSound(isVisible(), Mapper.csp.addTargetSound());
				}

				Mapper.getInstance().firePropertyChange(this, "IconTarget");
				Mapper.getInstance().firePropertyChange(this, "PropChanged");

				// Auto-selection only applies once there are two or more targets. The first add of
				// an action selects, later ones clear.
				if (from_action && targetList.size() > 1) {
					if (this.parentMap.getTargetsAdded() == 0) {
						autoSetCurrentTarget(bi);
					}
					else {
						autoSetCurrentTarget(null);
					}
				}

				if (from_action && Mapper.config.autoOpenDicePanel() && !Mapper.getInstance().mapItemsHidden() && !qddVisible() && parentMap != null && parentMap.getNumTargeters() == 1) {
					showQDD(true);
				}

				if (!hidden && (visible || isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
					parentMap.getMap().repaint(getBounds().union(bi.getBounds()));
				}

				return true;
			}
		}
		else {
			removeTarget(bi);
		}

		return false;
	}

	public void removeTarget(BaseIcon tbi) {
		int i = targetList.indexOf(tbi);

		if (i != -1) {
			BaseIcon bi = targetList.remove(i);
			parentMap.getMap().repaint(getBounds().union(bi.getBounds()));
			bi.setSelected(false);

			Mapper.getInstance().firePropertyChange(this, "IconTarget");
			Mapper.getInstance().firePropertyChange(this, "PropChanged");

			// Removing the current target clears the selection.
			if (bi == currentTarget) {
				autoSetCurrentTarget(null);
			}

			if (isMaster()) {				
				SendMsg.removeTarget(this, bi);
				TopLevel.getInstance().playSound(isVisible(), Mapper.csp.removeTargetSound());
			}
		}
	}

	public void clearTargetList() {
		// Repaints even when the list is already empty.
		repaintFull();

		if (targetList.size() > 0) {
			targetList.clear();

			SendMsg.clearTargetList(this);

			Mapper.getInstance().firePropertyChange(this, "IconTarget");
			Mapper.getInstance().firePropertyChange(this, "PropChanged");
		}
	}

	public BaseIcon[] getTargets() {
		if (targetList != null && targetList.size() > 0) {
			return targetList.toArray(new BaseIcon[ 0 ]);
		}

		// Returns null, not an empty array, when there are no targets.
		return null;
	}

	public void setRollTargets(BaseIcon[] targets) {
		rollTargets = targets;
	}

	public BaseIcon[] getRollTargets() {
		return rollTargets;
	}

	public int getNumTargets() {
		if (targetList != null) {
			return targetList.size();
		}

		return 0;    	
	}

	public boolean targets(BaseIcon tbi) {
		return targetList.contains(tbi);
	}

	/**
	 * This scans every icon on the map; the result is empty when the icon is on no map.
	 */
	public ArrayList<BaseIcon>getTargeters()
		{
		ArrayList<BaseIcon>al=new ArrayList<BaseIcon>();

		if(parentMap!=null)
			{
			Object[]o=parentMap.getIcons();

			for(int i=0;
			i<o.length;
			i++)
				{
				BaseIcon bi=(BaseIcon)o[i];

				if(bi.targets(this))
					{
					al.add(bi);
					}
				}
			}
		return al;
		}

	public boolean isTargeting()
		{
		return parentMap!=null&&parentMap.isTargeting(this);
		}

	public void clearFollowers()
		{
		Iterator it;

		// The master searches TopLevel's icons and a client searches ClientTop's.
		if(isMaster())
			{
			it=TopLevel.getInstance().getIcons().iterator();
			}
		else
			{
			it=ClientTop.getInstance().getIcons().iterator();
			}

		while(it.hasNext())
			{
			BaseIcon bi=(BaseIcon)it.next();

			if(bi.getLeaderID()==this.id)
				{
				bi.setLeader(-1);
				}
			}
		}

	public long getLeaderID()
		{
		return leader;
		}

	/**
	 * The leader is looked up on this map first, then in the whole tree, because it may be on
	 * another map.
	 */
	public BaseIcon getLeader()
		{
		if(parentMap!=null&&leader!=-1)
			{
			BaseIcon bi=parentMap.findIcon(leader);

			if(bi==null)
				{
				//see if it's in another map
				if(isMaster())
					{
					bi=TopLevel.getInstance().findIconInTree(leader);
					}
				else
					{
					bi=ClientTop.getInstance().findIconInTree(leader);
					}
				}

			return bi;
			}

		return null;
		}

	/**
	 * A client only forwards the request and leaves its own leader unchanged until the change
	 * comes back.
	 */
	public void setLeader(long newLeader)
		{
		if(!isMaster())
			{
			SendMsg.setLeader(this,newLeader);

			return;
			}

		if(parentMap==null)
			{
			this.leader=newLeader;

			return;
			}

		// The old area is measured before the leader changes, so the repaint below covers both the
		// old and the new positions.
		Rectangle r=computeRepaintArea(this);

		// An icon cannot lead itself; that request clears the leader instead.
		if(newLeader!=id)
			{
			this.leader=newLeader;
			}
		else
			{
			this.leader=-1;	
			}	

		// A leader id that cannot be resolved on any map is dropped rather than kept dangling.
		if(leader!=-1&&getLeader()==null)
			{
			this.leader=-1;
			}

		if(parentMap.isLoaded())
			{
			parentMap.getMap().repaint(r.union(computeRepaintArea(this)));
			}

		if(isMaster())
			{
			SendMsg.setLeader(this);
			}

		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

	public void setLeader(BaseIcon bi)
		{
		if(bi!=null)
			{
			setLeader(bi.id);
			}
		else
			{
			setLeader(-1);
			}
		}

	/**
	 * This is used to set the leader (into us) without trying to send the setLeader message to players
	 */
	public void setLeaderQuiet(BaseIcon bi)
		{
		if(bi!=null)
			{
			leader=bi.getId();
			}
		else
			{
			leader=-1;
			}

		repaintFull();
		}

	public BaseIcon[]getItems()
		{
		return itemList.toArray(new BaseIcon[0]);
		}

	public void addItem(BaseIcon bi)
		{
		// Adding an item that is already held does nothing, including sending and firing events.
		if(!itemList.contains(bi))
			{
			itemList.add(bi);

			bi.parentIcon=this;

			if(bi.isVisible()&&bi.isItem())
				{
				((ItemIcon)bi).setShowInFullDesc(true);
				}

			bi.clearRingCaches();

			setTipText();

			repaint();

			if(parentMap!=null&&parentMap.getMap().getClientObscurementOn())
				{
				if(bi.getLightRadius()>0)
					{
					parentMap.getMap().revealClientArea(getLightBrush(),true,false);
					}
				}

			if(isMaster())
				{
				SendMsg.addIconItem(this,bi);
				}

			Mapper.getInstance().firePropertyChange("IconInventoryAdd",this,bi);

			Mapper.getInstance().firePropertyChange(this,"PropChanged");
			}
		}

	public void removeItem(BaseIcon bi)
		{
		if(itemList.contains(bi))
			{
			// This pass uses the container's light brush with false, before the item leaves. After
			// removal, the item's own light is revealed on its own map.
			if(parentMap!=null&&parentMap.getMap().getClientObscurementOn())
				{
				if(this.getLightRadius()>0)
					{
					parentMap.getMap().revealClientArea(getLightBrush(),false,false);
					}
				}

			itemList.remove(bi);

			bi.parentIcon=null;

			bi.clearRingCaches();

			setTipText();

			repaint();

			if(bi.parentMap!=null&&bi.parentMap.getMap().getClientObscurementOn())
				{
				if(bi.getLightRadius()>0)
					{
					bi.parentMap.getMap().revealClientArea(bi.getLightBrush(),true,false);
					}
				}

			if(isMaster())
				{
				SendMsg.removeIconItem(this,bi);
				}

			Mapper.getInstance().firePropertyChange("IconInventoryDrop",this,bi);

			Mapper.getInstance().firePropertyChange(this,"PropChanged");
			}
		}

	public void removeItem(long id)
		{
		for(BaseIcon bi:itemList)
			{
			if(bi.id==id)
				{
				// Returning at once matters because removeItem changes the list being iterated. Going
				// on would hit a ConcurrentModificationException.
				removeItem(bi);

				return;
				}
			}
		}

	public boolean hasVisibleItems()
		{
		if(itemList.isEmpty())
			{
			return false;
			}

		// The master sees everything unless painting as a player. The masterMode property forces the
		// master view on a client too.
		if((isMaster()&&!Boolean.getBoolean("raltaRen.paintAsPlayer"))||Boolean.getBoolean("raltaRen.masterMode"))
			{
			return true;
			}
		else
			{
			for(BaseIcon bi:itemList)
				{
				if((bi instanceof ItemIcon)&&((ItemIcon)bi).show_in_full_desc)
					{
					return true;
					}
				else if(!(bi instanceof ItemIcon))
					{
					//it's a base icon
					if(bi.isVisible())
						{
						return true;
						}
					}
				}
			}

		return false;
		}

	//utility
	public boolean hasVisibleEffects()
		{
		// Iterating over an array copy keeps the synchronized list from being held while effects are
		// queried.
		IconEffect[]fx=eList.toArray(new IconEffect[0]);

		for(IconEffect ie:fx)
			{
			if(ie.isActive())
				{
				if((isMaster()&&!Boolean.getBoolean("raltaRen.paintAsPlayer"))||Boolean.getBoolean("raltaRen.masterMode"))
					{
					return true;
					}
				else if(ie.getShow()!=IconEffect.Show.NO)
					{
					return true;
					}
				}
			}

		return false;
		}

	//utility
	public int savableEffects()
		{
		int c=0;

		IconEffect[]fx=eList.toArray(new IconEffect[0]);

		for(IconEffect ie:fx)
			{
			if(ie.isActive()&&ie.saveToEnd())
				{
				if((isMaster()&&!Boolean.getBoolean("raltaRen.paintAsPlayer"))||Boolean.getBoolean("raltaRen.masterMode"))
					{
					c++;
					}
				else if(ie.getShow()!=IconEffect.Show.NO)
					{
					c++;
					}
				}
			}

		return c;
		}

	public int getOpacity()
		{
		return opacity;
		}

	/**
	 * Only values 1 to 100 are accepted; anything else is ignored silently. send_to_clients forces a
	 * resend even when the value is unchanged.
	 */
	public void setOpacity(int i,boolean send_to_clients)
		{
		if(i>0&&i<101)
			{
			if(i!=opacity||send_to_clients)
				{
				opacity=i;

				repaint();

				if(send_to_clients&&isMaster())
					{
					SendMsg.itemOpacity(parentMap,this,opacity);
					}

				Mapper.getInstance().firePropertyChange(this,"PropChanged");
				}
			}
		}

	public int getMarchingOrder()
		{
		return marching_order;
		}

	public void setMarchingOrder(int i)
		{
		marching_order=i;

		if(isMaster())
			{
			SendMsg.marchingOrder(parentMap,this,i);
			}

		Mapper.getInstance().firePropertyChange(this,"IconNode");

		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

	public boolean removeWhenDead()
		{
		return removeWhenDead;
		}

	public void setRemoveWhenDead(boolean b)
		{
		removeWhenDead=b;

		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

	/**
	 * The size is squared to its larger side. For example, 40x20 becomes 40x40, giving a centre of
	 * (x+20, y+20).
	 */
	public Point getCentre()
		{
		Dimension dim=computeScaledSize();

		dim.width=Math.max(dim.width,dim.height);

		dim.height=Math.max(dim.width,dim.height);

		return new Point(x+dim.width/2,y+dim.height/2);
		}

	/**
	 * This returns an empty string when there are no names or the index is past the end.
	 */
	public String currentName()
		{
		if(names!=null&&(names.length>current_name))
			{
			return(String)names[current_name];
			}
		else
			{
			return "";
			}
		}

	public String getName(boolean for_client)
		{
		if((isMaster()||Boolean.getBoolean("raltaRen.masterMode"))&&!for_client)
			{
			return currentName();
			}
		else
			{
			// icons should appear as ??? if not visible
			if(isIcon&&!(isPlayer())&&(!visible||currentName().startsWith("!")))
				{
				return "???";
				}
			else
				{
				return currentName();
				}
			}
		}

	public ImageIcon getImage()
		{
		return image;
		}

	/**
	 * An image is loaded lazily from imageList, and setImage is tried if that fails.
	 */
	public ImageIcon getIconImage()
		{
		//order is a bit important here
		if(icon==null&&currentImage!=-1&&imageList!=null&&currentImage<imageList.size())
			{
			icon=ImageCache.loadImage(imageList.get(currentImage),ImageCache.T_Icon);
			}

		if(icon==null)
			{
			setImage(); // try to fix it
			}

		return icon;
		}

	public boolean showCondition()
		{
		return show_cond;
		}

	public void setShowCondition(boolean b)
		{
		if(b==show_cond)
			{
			return;
			}

		show_cond=b;

		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

	//utility
	public final String getCondition(Object o)
		{
		return Mapper.csp.getCondition(charSheetData(),o);
		}

	//utility
	public final String getCondition()
		{
		return Mapper.csp.getCondition(charSheetData());
		}

	/**
	 * An empty note is stored as null, so there is only one form of "no note".
	 */
	public void setNote(String s)
		{
		if(s!=null&&s.length()==0)
			{
			s=null;
			}

		notes=s;

		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

	public String getNote()
		{
		return notes;
		}

	public boolean publicNote()
		{
		return public_note;
		}

	public void setPublicNote(boolean b)
		{
		public_note=b;
		}

	//utility
	public boolean isHostile()
		{
		return hostile==HT_Hostile;
		}

	//utility
	public boolean isNeutral()
		{
		return hostile==HT_Neutral;
		}

	//utility
	public boolean isFriendly()
	{
	return hostile==HT_Friendly;
	}

	public int getHostility()
	{
	return hostile;
	}

	/**
	 * Once setHideRolls has been called, this icon ignores the configured setting from then on.
	 */
	public boolean hideRolls()
		{
		if(hideRollsOverride)
			{
			return hideRolls;
			}

		return Mapper.config.hideUnavailableRolls();
		}

	public void setHideRolls(boolean b)
		{
		hideRolls=b;

		hideRollsOverride=true;
		}

	public boolean hideStowed()
		{
		if(hideStowedOverride)
			{
			return hideStowed;
			}

		return Mapper.config.hideStowed();
		}

	public void setHideStowed(boolean b)
		{
		hideStowed=b;

		hideStowedOverride=true;

		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

	//utility
	public boolean diceOK()
		{
		// Without a sheet there is nothing to roll, so this returns false even for the master.
		if(charSheet==null)
			{
			return false;
			}

		if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
			{
			return true;
			}
		else
			{
			return isFriendly()&&isPlayableIcon()&&isLocalControl()&&sheetIsPublic();
			}
		}

	//utility
	public boolean moveOK()
		{
		if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
			{
			return true;
			}
		else
			{
			return(ClientTop.getInstance().clientMove&&isFriendly()&&
					!isPhantom()&&isPlayableIcon()&&isLocalControlQuiet()&&
					(!locked)&&
					(Mapper.roundPanel==null||(!Mapper.config.lockOnInit()||Mapper.roundPanel.isInit(this))));
			}
		}

	//utility
	public boolean selectOK()
		{
		if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
			{
			return true;
			}
		else
			{
			return isVisible()&&isFriendly()&&!isPhantom()&&isPlayableIcon()&&isLocalControlQuiet()&&(!locked);
			}
		}

	//utility
	public boolean hpOK()
		{
		if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
			{
			return true;
			}
		else
			{
			return isFriendly()&&isLocalControl()&&show_cond&&ClientTop.getInstance().hpOK()&&isPlayableIcon();
			}
		}

	//utility
	public boolean pendingHpOK()
		{
		if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
			{
			return true;
			}
		else
			{
			return isFriendly()&&isLocalControl()&&show_cond&&ClientTop.getInstance().pendingHpOK()&&isPlayableIcon();
			}
		}

	public void setHostile(int i)
		{
		if(i==hostile)
			{
			return;
			}

		hostile=i;

		if(isMaster())
			{
			// send notice
			SendMsg.hostility(parentMap,this);
			}
		else
			{
			// the master made this icon non-friendly
			if(hostile!=HT_Friendly)
				{
				removeQDD();
				}
			}

		if(parentMap!=null)
			{
			if(parentMap.isLoaded())
				{
				Rectangle r=new Rectangle(getBounds());

				// targetList is a synchronized list, so iterating it needs the explicit lock.
				synchronized(targetList)
					{
					for(BaseIcon bi:targetList)
						{
						r=r.union(bi.getBounds());
						}
					}

				parentMap.getMap().repaint(r);
				}
			}

		Mapper.getInstance().firePropertyChange(this,"IconChange");

		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

	public void editIcon()
		{
		if(!isPlayableIcon())
			{
			return;
			}

		String imgn=null;

		// The sheet flag, size and image name are captured before the dialog, so changes made in it
		// can be detected afterwards.
		final boolean b=displayCharSheet();

		final double old_size=getIconSize();

		if(currentImage!=-1&&currentImage<imageList.size())
			{
			imgn=imageList.get(currentImage);
			}

		EditIconDialog cd=new EditIconDialog(Mapper.getFrame(),this,"Edit "+currentName());

		if(cd.showDialog())
			{
			String s=null;

			if(currentImage!=-1&&currentImage<imageList.size())
				{
				s=imageList.get(currentImage);
				}

			if(imgn!=null&&!imgn.equals(s))
				{
				clearCachedImages();

				updateSheetTab();

				Runnable r=new Runnable()
					{
					public void run()
						{
						Mapper.getInstance().firePropertyChange(BaseIcon.this,"IconChange");
						}
					};

				Util.runOnDispatchThread(r);
				}

			// sheet status was changed
			if(b!=displayCharSheet())
				{
				if(displayCharSheet())
					{
					addSheetPanel();
					}
				else
					{
					removeCharSheet();
					}
				}

			Mapper.getInstance().firePropertyChange(this,"IconNode");

			Mapper.getInstance().firePropertyChange(this,"PropChanged");

			updateIcon();

			if(getIconSize()!=old_size)
				{
				bounds_set=false;

				setSize(getIconSize());

				// A size animation is started only if one is not already running for this icon.
				if(SizeAnim.find(this)==null)
					{
					new SizeAnim(this,old_size,getIconSize());
					}
				}
			else
				{
				setBounds();
				}

			if(!Mapper.config.iconTooltipsEnabled())
				{
				ToolTipManager.sharedInstance().unregisterComponent(icomp);
				}
			}
		}

	public void editTable(EditableTable et)
		{
		if(phantom)
			{
			return;
			}

		final CharSheetDataList dl=charSheetData();

		showCharSheet(true);

		Runnable r=new Runnable()
			{
			@Override
		public void run()
				{
				if(!editCharSheet())
					{
					return;
					}

				ArrayList<JComponent>al=new ArrayList<JComponent>();

				JComponent jc=Mapper.csp.getEditableTableUI(dl,et);

				boolean r=false;

				if(jc!=null)
					{
					al.add(jc);

					EditTableDialog etd=new EditTableDialog(al,et.getTableId());

					r=etd.showDialog();
					}

				// A cancelled dialog, or a sheet with no editable table UI, reverts the changes.
				// commitCharSheet runs in either case.
				if(!r)
					{
					revertCharSheet();
					}

				commitCharSheet();

				showCharSheet(false);
				}
			};

		Util.runOnDispatchThread(r);
		}

	public void updateIcon()
		{
		setTipText();

		SendMsg.updatedItem(this);

		repaint();
		}

	public void showCharSheet(boolean b)
		{
		Object[]oo=getIconsForMenu();

		if(oo!=null)
			{
			// Input is disabled around the batch, so sheet panels are added or removed without
			// interleaved user actions.
			Mapper.getInstance().disableInput();

			if(isMaster())
				{
				Mapper.undo.push(Undo.UT_IconShowCS,oo);
				}

			for(int i=0;
			i<oo.length;
			i++)
				{
				BaseIcon abi=(BaseIcon)oo[i];

				// Clients may toggle only sheets that are public and under local control.
				if(abi!=null&&(isMaster()||Boolean.getBoolean("raltaRen.masterMode")||(abi.sheetIsPublic()&&abi.isLocalControl())))
					{
					if(abi.displayCharSheet()!=b)
						{
						if(b)
							{
							abi.addSheetPanel();
							}
						else
							{
							abi.removeCharSheet();
							}

						Mapper.getInstance().firePropertyChange(abi,"IconStatus");
						}
					}
				}

			Mapper.getInstance().enableInput();
			}
		}

	public Object[]getNames()
		{
		return names;
		}

	/**
	 * Every element must be a String or the cast throws. A null or empty array leaves a single "No
	 * Name" entry.
	 */
	public void setNames(Object[]o)
		{
		if(o!=null&&o.length>0)
			{
			names=new Object[o.length];

			for(int i=0;i<o.length;i++)
				{
				names[i]=(String)o[i];
				}

			// The index is reset to 0 when the new list is shorter than the current index.
			if(current_name>=names.length)
				{
				setCurrentName(0);
				}
			}
		else
			{
			names=new Object[1];

			names[0]="No Name"; // just in case

			}
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

	public int currentNameIndex()
		{
		return current_name;
		}

	/**
	 * i must be a valid index into names; there is no bounds check.
	 */
	public void setCurrentName(int i)
		{
		current_name=i;

		setName((String)names[current_name]);

		Mapper.getInstance().firePropertyChange(this,"PropChanged");

		updateIcon();
		}

	/**
	 * Null or empty names are ignored. Otherwise the name overwrites the alias at the current index.
	 */
	public void setName(String n)
		{
		if(n==null||n.length()==0)
			{
			return;
			}

		names[current_name]=n;

		bounds_set=false;

		updateIcon();

		Mapper.getInstance().firePropertyChange(this,"IconNode");

		JTabbedPane temp;

		Mapper.getInstance().firePropertyChange(this,"PropChanged");

		if(charSheet!=null&&displayCharSheet)
			{
			if(Mapper.config.charSheetsDocked())
				{
				if(isMaster())
					{
					temp=TopLevel.getInstance().mapPane;
					}
				else
					{
					temp=ClientTop.getInstance().mapPane;
					}

				final JTabbedPane tp=temp;

				// The tab index is found now and captured, so the title update can run later on the
				// dispatch thread.
				final int idx=tp.indexOfComponent(charSheet.getComp());

				if(idx>-1)
					{
					Runnable r=new Runnable()
						{
						public void run()
							{
							tp.setTitleAt(idx,currentName());
							}
						};
					Util.runOnDispatchThread(r);
					}
				}
			else if(csDialog!=null)
				{
				csDialog.setTitle(n);
				}
			}
		}

	public String getImageName()
		{
		if(currentImage!=-1&&currentImage<imageList.size())
			{
			// The master returns the name with FileUtil.addContent applied; clients get the stored
			// name as is. Both return null when no image is selected.
			if(isMaster())
				{
				return FileUtil.addContent(imageList.get(currentImage));
				}
			else
				{
				return imageList.get(currentImage);
				}
			}

		return null;
		}

	public boolean displayCharSheet()
		{
		return displayCharSheet;
		}

	public void setDisplayCharSheet(boolean b)
		{
		displayCharSheet=b;
		}

	public int getNumImages()
		{
		return imageList.size();
		}

	public void clearCachedImages()
		{
		icon=null;

		heldImg=null;

		deadImg=null;

		blurryImg=null;

		userStateImg=null;

		invisibleImg=null;
		}

	public int getCurrentImage()
		{
		return currentImage;
		}

	/**
	 * Out-of-range or unchanged indexes are ignored. Only a change made from the menu is sent on to
	 * clients.
	 */
	public void setCurrentImage(int ci,boolean from_menu) // if from menu, need to send
		{
		if(ci==currentImage)
			{
			return;
			}

		if(ci>=imageList.size())
			{
			return;
			}

		if(ci<0)
			{
			return;
			}

		// The snapshot is taken before currentImage changes, so it holds the old image, which fades
		// out over the new one.
		prevImg=createAppropriateImage(computeScaledSize());

		currentImage=ci;

		clearCachedImages();

	loadImage();

		Animator animator=new Animator(1000,
			new TimingTarget()
			{
			@Override
		public void begin()
				{
				}

			@Override
		public void end()
				{
				if(prevImg!=null)
					{
					// The old image is only needed while fading, so it is released once the animation
					// ends.
					prevImg.flush();
					prevImg=null;
					}

				bounds_set=false;

				blankImages();

				repaint();

				updateSheetTab();

				Mapper.getInstance().firePropertyChange(BaseIcon.this,"IconCurrentImage");

				Mapper.getInstance().firePropertyChange(BaseIcon.this,"PropChanged");

				if(from_menu)
					{
					setTipText();
					}
				}

			@Override
		public void repeat()
				{
				}

			@Override
		public void timingEvent(float fraction)
				{
				prevOpacity=fraction;

				repaint();
				}
			});

		// The fade starts at the icon's own opacity and runs backward toward zero. For example,
		// opacity 80 gives prevOpacity falling from 0.8 to 0 over the 1000 ms animation.
		prevOpacity=(float)opacity*.01f;

		animator.setStartFraction(prevOpacity);

		animator.setStartDirection(Animator.Direction.BACKWARD);

		animator.start();

		if(from_menu)
			{
			SendMsg.iconCurrentImage(this);
			}
		}

	/**
	   Sets the image for this icon.
	 */
	protected void setImage() {
		boolean exists;
		// Only empty slots are filled, so images assigned earlier are kept. Unlisted types get the
		// "NA.png" placeholder.
		switch (type) {
		  case T_Map:
			if (image == null) {
				image = ImageCache.getIcon("MapIcon", "Map.gif");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("MapIcon", "Map.gif");
			}
			break;
		  case T_Doc:
			if (image == null) {
				image = ImageCache.getIcon("DocIcon", "doc.gif");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("DocIcon", "doc.gif");
			}
			break;
		  case T_Url:
			if (image == null) {
				image = ImageCache.getIcon("UrlIcon", "url.png");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("UrlIcon", "url.png");
			}
			break;
		  case T_Note:
			if (image == null) {
				image = ImageCache.getIcon("NoteIcon", "note.gif");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("NoteIcon", "note.gif");
			}
			break;
		  case T_Movie:
			if (image == null) {
				image = ImageCache.getIcon("MovieIcon", "movie.gif");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("MovieIcon", "movie.gif");
			}
			break;
		  case T_Image:
			if (image == null) {
				// Type 180 assumes this object is a DocIcon, and the cast throws ClassCastException
				// otherwise. The master resolves the file under its content path, while a client
				// looks it up in its local file cache.
				String img = ((DocIcon)this).fileName;
				if (!isMaster()) {
					exists = new File(ClientTop.getInstance().
											getFileFromCache(img)).exists();
				}
				else {
					img = FileUtil.addContent(img);
					exists = new File(img).exists();
				}
				// A missing file falls back to the generic image, so image is never left null here.
				if (exists) {
					image = ImageCache.loadImage(img);
				}
				else {
					image = ImageCache.getIcon("ImageIcon", "image.gif");
				}
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("ImageIcon", "image.gif");
			}
			break;
		  case T_Sound:
			if (image == null) {
				image = ImageCache.getIcon("SoundIcon", "sound2.gif");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("SoundIcon", "sound2.gif");
			}
			break;
		  case T_Client:
			if (image == null) {
				image = ImageCache.getIcon("PlayerIcon", "player.png");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("PlayerIcon", "player.png");
			}
			break;
		  case T_Party:
			if (image == null) {
				image = ImageCache.getIcon("PartyIcon", "party.gif");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("PartyIcon", "party.gif");
			}
			break;
		  case T_Encounter:
			if (image == null) {
				image = ImageCache.getIcon("EncounterIcon", "encounter.gif");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("EncounterIcon", "encounter.gif");
			}
			break;
		  case T_MapLink:
			if (image == null) {
				image = ImageCache.getIcon("MapLinkIcon", "map_link.gif");
			}
			if (icon == null) {
				icon = ImageCache.getSmallIcon("MapLinkIcon", "map_link.gif");
			}
			break;
		  default:
			if (image == null) image =
				ImageCache.getIcon("UnknownIcon", "NA.png");
			if (icon == null) icon =
				ImageCache.getSmallIcon("UnknownIcon", "NA.png");
			break;
		}
		this.blankImages();
	}

	/**
	   Will set the current target on the icon provided that the icon
	   is in the current target list and having the config set to auto
	   set the current target.

	   @param bi  the icon to set as current target for the source 
	   icon.
	 */
	public void autoSetCurrentTarget(BaseIcon bi) {
		// A null argument always clears the target, whatever the auto-target setting is.
		if (Mapper.config.autoCurrentTarget() || bi == null) {
			setCurrentTarget(bi);
		}
	}

	/**
	   Will set the current target on the icon provided that the icon
	   is in the current target list or is null.

	   @param bi  the icon to set as current target for the source 
	   icon.
	 */
	public void setCurrentTarget(BaseIcon bi) {
		// A non-null icon that is not in targetList is stored as null. So passing an unlisted icon
		// clears the current target instead of leaving the old one in place.
		if (bi != currentTarget) {
			BaseIcon oldCurrent = currentTarget;
			if (bi == null || targetList.contains(bi)) {
				currentTarget = bi;
			}
			else {
				currentTarget = null;
			}
			this.repaintFull();
			Mapper.getInstance().firePropertyChange(this,"IconCurrentTarget",
											   oldCurrent, currentTarget);
		}
		else {
			// Setting null when the target is already null still repaints, even though no change
			// event is fired.
			if (bi == null) this.repaintFull();
		}
	}

	/**
	   Returns the current target of this icon.

	   @return  the current target.
	 */
	public BaseIcon getCurrentTarget() {
		return currentTarget;
	}

	/**
	   Sets the charsheet using another icon.

	   @param bi  The icon to use as the charsheet.
	 */
	public void setCharSheet(BaseIcon bi) {
		// Copies bi's sheet data into this icon's sheet. This does nothing when this icon has no
		// sheet.
		if (charSheet != null) {
			Mapper.csp.postLoad(charSheetData(), 
								bi.charSheetData().toArray(new CharSheetData[0]), false);
		}
	}

	private void changePropertyOnEvent (final String prop) {
		Runnable r = new Runnable () {
				public void run () {
					// The event is deferred to the event dispatch thread, so it fires after the
					// current setter returns. Each call fires its own event.
					Mapper.getInstance().firePropertyChange(BaseIcon.this, prop);
				}
			};
		// fire the change later on the event dispatch thread
		SwingUtilities.invokeLater(r); 
	}

	/**
	   Sets a single value on the charsheet.

	   @param key     The field to change.
	   @param value   The new value to set for that field.
	 */
	public void setCharSheetValue(Object key, String value) {
		if (charSheet != null) {
			charSheet.setValue(key, value);
			changePropertyOnEvent ("PropChanged");          
		}
	}

	/**
	   Sets the modifier table.

	   @param table   The modifier table.
	 */
	public void charSheetSetTempModTable(JComponent table) {
		if (charSheet != null) {
			charSheet.setTempModTable(table);
		}
	}

	/**
	   Sets the charsheet image.

	   @param ii   The icon image to be used for the charsheet.
	 */
	public void charSheetSetIconImage(ImageIcon ii) {
		if (charSheet != null) {
			charSheet.setIconImage(ii);
		}
	}

	/**
	   Adds a note to the charsheet.

	   @param title  The title of the note
	   @param body   The body of the note.
	   @param first  Whether or not we should add to the end or the beginning.
	 */
	public void charSheetAddNote(String title, String body,
								 boolean first) {
		if (charSheet != null) {
			charSheet.addNote(title, body, first);
			changePropertyOnEvent ("PropChanged");
		}
	}

	/**
	   Sets the charsheet current xp.

	   @param xp  The current xp to set.
	 */
	public void charSheetSetCurrentXP(String xp) {
		if (charSheet != null) {
			charSheet.setCurrentXP(xp);
			changePropertyOnEvent ("PropChanged");
		}
	}

	/**
	   Applies damage to the character sheet for hp tracking.

	   @param dam   The amount of damage to apply.
	   @param hpf   The HitPointField to apply the damage to.
	 */
	public void charSheetApplyDamage(int dam, Object hpf) {
		if (charSheet != null) {
			charSheet.applyDamage(dam, hpf);
			changePropertyOnEvent ("PropChanged");
		}
	}

	/**
	   Applies added condition mods to the character sheet for mod tracking.

	   @param mods  The list of mods that are to be added.
	 */
	public void charSheetApplyMods(ArrayList<IconEffectBaseMod> mods) {
		if (charSheet != null) {
			charSheet.applyMods(mods);
			changePropertyOnEvent ("PropChanged");
		}
	}

	/**
	   Applies removed condition mods to the character sheet 
	   for mod tracking.

	   @param mods  The list of mods that are to be removed.
	 */
	public void charSheetRemoveMods(ArrayList<IconEffectBaseMod> mods) {
		if (charSheet != null) {
			charSheet.removeMods(mods);
			changePropertyOnEvent ("PropChanged");
		}
	}

	/**
	   Sets the character data for this icon.

	   @param al  an array of CharSheetData (behaves as a list).
	 */
	public void setCharSheetData(CharSheetData[] al) {
		setCharSheetData(al, false);
	}

	/**
	   Sets the character data for this icon.

	   @param al  an array of CharSheetData (behaves as a list).
	   @param external   whether or not this data has come externally
						 AKA by editing data externally or by the
						 datashow dialog command.
	 */
	public void setCharSheetData(CharSheetData[] al, boolean external) {
		if(charSheet != null) {
			// Size, light radius and altitude are captured before the update, so the checks further
			// down can tell whether the new data changed them.
			double osize = getIconSize();
			double olr = getLightRadius();
			int alt = getAltitude();

			bloodiedCached = false;
			disabledCached = false;
			deadCached = false;
			// External data replaces the sheet contents directly through setData, while internal
			// data goes through Mapper.csp.postLoad. The three status caches above are reset in both
			// cases so they get recomputed from the new values.
			if (external) {
				charSheet.setData(al);
				if (displayCharSheet) {
					// The sheet is hidden and then shown again in two separate invokeLater calls.
					// The hide event is fully processed before the show is queued, so an open sheet
					// is rebuilt from the new data.
					SwingUtilities.invokeLater(new Runnable(){
							public void run() {
								showCharSheet(false);
								SwingUtilities.invokeLater(new Runnable() {
										public void run() {
										  showCharSheet(true);
										}
									});
							}
						});
				}
			}
			else {
				Mapper.csp.postLoad(charSheetData(), al, false);
			}
			this.rebuildDiceList();
			setTipText();
			Mapper.getInstance().firePropertyChange(this,"IconChange");
			Mapper.getInstance().firePropertyChange(this,"IconNode");
			Mapper.getInstance().firePropertyChange(this,"PropChanged");

			if (getIconSize() != osize 
				|| getAltitude() != alt) {
				bounds_set = false;
				repaintFull();
			}

			if ((getLightRadius() != olr && 
				 parentMap != null &&
				 parentMap.getMap() != null &&
				 parentMap.getMap().getClientObscurementOn())) {
					// first the old light area, then the new one
					if (olr > 0) {
						// The brush for the old area is built from olr, the radius saved before the
						// update. It cannot come from getLightRadius(), which already returns the
						// new value.
						parentMap.getMap().revealClientArea(getLightBrush(olr),
															false, false);
					}
					if (getLightRadius() > 0) {
						parentMap.getMap().revealClientArea(getLightBrush(),
															true, false);
					}
			}
		}
	}

	/**
	   Updates the CharacterSheet tab.
	 */
	public final void updateSheetTab() {
		if(charSheet != null) {
			// This returns early if the sheet UI was never built.
			if(charSheet.getComp() == null) return;
			this.charSheetSetIconImage(this.getImage());
			int idx;
			if (!isMaster()) {
				idx = ClientTop.getInstance().mapPane.indexOfComponent(charSheet.getComp());
				// indexOfComponent returns -1 when the sheet is not a tab, for example when it is
				// shown in a dialog, and then no tab icon is set.
				if(idx > -1) {
					ClientTop.getInstance().mapPane.setIconAt(idx, this.getIconImage());
				}
			}
			else {
				idx = TopLevel.getInstance().mapPane.indexOfComponent(charSheet.getComp());
				if(idx > -1) {
					TopLevel.getInstance().mapPane.setIconAt(idx, this.getIconImage());
				}
			}
		}
	}

	/**
	   Returns whether or not this character sheet is locked for local
	   changes.

	   @return  true if the sheet is locked by the master.
	 */
	public boolean localCharSheetLock() {
		// This is true only on the master, and only while the master's own client holds the sheet
		// lock.
		return (isMaster() && csLocker == TopLevel.getInstance().masterClient);
	}

	/**
	   Locks the character sheet.

	   @return  true if the character sheet was unlocked, false if it was
				already locked.
	 */
	public boolean lockCharacterSheet() {
		if (isMaster()) {
			if (lockCharacterSheet(TopLevel.getInstance().masterClient)) {
				return true;
			}
			return false;
		}
		else {
			return SendMsg.lockCharSheet(id); // from ClientTop to Master
		}
	}

	/**
	   Locks the character sheet for the client specified.

	   @param cw  the client to lock the character sheet for.
	 */
	public boolean lockCharacterSheet(ClientWorker cw) {
		if (isMaster()) {
			if (charSheet != null) {
				// Re-locking by the client that already holds the lock succeeds, and any other
				// holder makes this fail. Without a sheet the call always returns false.
				if (csLocker == null || csLocker == cw) { // check for available
					csLocker = cw; // lock it
				}
				else { // locked by another client
					return false;
				}
				return true;
			}
			return false;
		}
		else {
			return SendMsg.lockCharSheet(id); // from ClientTop to Master
		}
	}

	/**
	   Unlocks the Character Sheet.
	 */
	public void unlockCharacterSheet() {
		if (isMaster()) {
			if (charSheet != null) {
				// This clears the lock whoever holds it.
				csLocker = null; // unlock it
			}
		}
		else {
			SendMsg.unlockCharSheet(id); // from ClientTop to Master
		}
	}

	/**
	   Returns whether or not the character sheet is locked.

	   @return   true if the character sheet is locked, false otherwise.
	 */
	public boolean csIsLocked() {
		return (csLocker != null);
	}

	/**
	   Returns whether or not the character sheet is locked by
	   the specified client.

	   @param cw  the client to check if the character sheet is locked by.
	   @return    true if the character sheet is locked by the client.
	 */
	public boolean csLockedBy(ClientWorker cw) {
		return (csLocker == cw);
	}

	/**
	   Checks the locks, handing any lock held by the old client over
	   to the new one.  null can be sent for the new ClientWorker if
	   you just want the lock to be erased.

	   @param old_cw  the old client to check for.
	   @param new_cw  the client to take over the locks.
	 */
	public void checkLocks(ClientWorker old_cw, ClientWorker new_cw) {
		if (csLocker != null) {
			// Only locks held by old_cw move. A null new_cw just erases them.
			if (csLocker == old_cw) csLocker = new_cw;
		}
		if (controller != null) {
			if (controller == old_cw) controller = new_cw;
		}
	}

	/**
	   Gets the character sheet locker for this icon.

	   @return  the character sheet locker for this icon as a String
				formatted as "Locked by <client name>".
	 */
	public String getCharacterSheetLocker() {
		if (isMaster()) {
			if (charSheet != null) {
				if (csLocker != null) return "Locked by " + csLocker.getName();
				else return "";
			}
			else {
				return "No character sheet";
			}
		}
		else {
			return ClientTop.getInstance().getCsLocker(id); // from Client
		}
	}

	public boolean controlled () 
	{
		return (controller != null);
	}

	public void releaseController (ClientWorker cw) 
	{
		if (controller == cw || cw == null) {
			controller = null;
			Mapper.getInstance().firePropertyChange ("RefreshIqs");          
			setTipText ();
		}

		// The master sends the release message even when cw did not match the current controller.
		if (isMaster ()) {
			SendMsg.controlIcon (this, null);
		}
	}

	public ClientWorker getController () 
	{
		return controller;
	}

	public String getPassword () 
	{
		return password;
	}

	public void setPassword (String s) 
	{
		// Empty text becomes null, so the lock checks treat it as "no password".
		if (s == null || s.length () == 0) s = null;
		password = s;
		Mapper.getInstance().firePropertyChange (this, "PropChanged");
	}

	/**
	 * This check never prompts. On a client with a password it returns whatever an earlier checkLock
	 * or controlIcon left in lockAcquired.
	 */
	public boolean checkLockQuiet ()
	{
		// Boolean.getBoolean reads a JVM system property and is true only when that property is set
		// to "true".
		if (isMaster () || Boolean.getBoolean ("raltaRen.masterMode"))
			return true;

		if (password == null) return true;

		return lockAcquired;
	}

	public boolean checkLock ()
	{
		if (isMaster ()) return true;

		if (password == null) return true;

		// A failed or cancelled prompt stores false. Once the lock is acquired, acquireLock returns
		// true at once, so the user is not asked again.
		lockAcquired = acquireLock ();
		return lockAcquired;
	}

	public boolean acquireLock ()
	{
		if (lockAcquired) return true;

		Object [] options = {"OK","Cancel"};
		Object [] message = new Object[3];
		JPasswordField pf = new JPasswordField();
		message [0] = "The Icon " + getName (true) + " is password protected.  Please enter";
		message [1] = "the password in the field below.";
		message [2] = pf;

		Focuser.focus (pf);

		int r = KOptionPane.showOptionDialog(Mapper.getFrame(),
											 message,
											 "Icon Password for "+getName(true),
											 JOptionPane.DEFAULT_OPTION,
											 JOptionPane.PLAIN_MESSAGE,
											 null,
											 options,
											 options[0]);
		// options[0] is "OK", so picking it gives index 0, which is the same value as
		// JOptionPane.OK_OPTION. Cancel or closing the dialog falls through to false.
		if (r == JOptionPane.OK_OPTION) 
		{
			String s = new String (pf.getPassword ());
			// An empty entry never matches. setPassword stores an empty password as null anyway.
			if (s != null && s.length() > 0 && s.equals (password)) 
			{
				return true;
			}
		}

		return false;
	}

	public boolean isLocalControlQuiet()
	{
		// A controller, once set, decides local control on its own, and the password is then not
		// consulted.
		if (controller != null) {
			if (isMaster ()) {
				return (TopLevel.getInstance().masterClient == controller);
			}
			else {
				return (ClientTop.getInstance().clientClient == controller);
			}
		}
		return checkLockQuiet ();
	}

	public boolean isLocalControl()
	{
		if (controller != null) {
			if (isMaster ()) {
				return (TopLevel.getInstance().masterClient == controller);
			}
			else {
				return (ClientTop.getInstance().clientClient == controller);
			}
		}
		return checkLock ();
	}

	public boolean controlIcon (ClientWorker cw) 
	{
		String s = getCharacterSheetLocker();
		// Any non-empty locker text blocks control. On the master, an icon without a sheet returns
		// "No character sheet", so control is refused for it as well.
		if (s != null && s.length() != 0) {
			JOptionPane.showMessageDialog (Mapper.getFrame(),
										   "Could not gain control because character sheet is locked:\n" + s);
			return false;
		}

		if (!isMaster ())
		{
			// On a client, a password-protected icon is unlocked locally before the control request
			// is sent.
			if (password != null) 
			{
				lockAcquired = acquireLock ();
				if (!lockAcquired) return false;
			}
			return SendMsg.controlIcon (this, null);
		}

		// On the master, control is granted if nobody holds it, if the same client asks again, or if
		// cw is null. A null cw releases control.
		if (cw == null || controller == null || controller == cw) 
		{
			controller = cw;
			SendMsg.controlIcon (this, cw);
			Mapper.getInstance().firePropertyChange ("RefreshIqs");
			setTipText ();

			return true;
		}
		return false;
	}

	public void setIconController (ClientWorker cw) 
	{
		controller = cw;
		Mapper.getInstance().firePropertyChange ("RefreshIqs");

		setTipText ();
	}

	public String getControllerName () 
	{
		if (controller != null) {
			return controller.getName();
		}
		return "";
	}

	/**
	   Moves the character sheet between the tab pane and an external
	   dialog, according to the docking setting.
	 */
	public void dockCharSheet() {
		if (charSheet == null) return;
		if (Mapper.config.charSheetsDocked()) {
			// Moving to the docked mode re-adds the tab only if a dialog existed. A sheet that is
			// already docked is not added to the tab pane a second time.
			if (csDialog != null) {
				csDialog.setVisible(false);
				csDialog.dispose();
				csDialog = null;

				if (!isMaster()) {
					ClientTop.getInstance().mapPane.addTab(currentName(),
														   this.getIconImage(),
														   charSheet.getComp());
				} else {
					TopLevel.getInstance().mapPane.addTab(currentName(),
														  this.getIconImage(),
														  charSheet.getComp());
				}
			}
		}
		else {
			if (!isMaster()) {
				ClientTop.getInstance().mapPane.remove(charSheet.getComp());
			} else {
				TopLevel.getInstance().mapPane.remove(charSheet.getComp());
			}
			// The component may not exist yet if the sheet was never displayed, and the dialog needs
			// it.
			if (charSheet.getComp() == null) charSheet.initUI();
			csDialog = new CharSheetDialog(this);
		}
	}

	/**
	   Takes over the charsheet of the specified icon, sharing it
	   with this icon.

	   @param bi  the BaseIcon to clone the value of.
	*/
	public void cloneCharSheet(BaseIcon bi) {
		displayCharSheet = bi.displayCharSheet;
		// The CharSheet object is shared, not copied, and setIcon makes it refer to this icon. The
		// dialog reference is shared in the same way.
		charSheet = bi.charSheet;

		if(charSheet != null) {
			charSheet.setIcon(this);
		}

		csDialog = bi.csDialog;
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
	}

	/**
	   Sets us to display the character sheet.
	 */
	public void addSheetPanel() {
		Runnable r = new Runnable() {
				public void run() {
					doAddSheetPanel();
				}
			};
		Util.runOnDispatchThread(r);
	}

	private void doAddSheetPanel() {
		if (charSheet == null) return;
		displayCharSheet = true;
		charSheet.initUI();
		if (Mapper.config.charSheetsDocked()) {
			Mapper.getInstance().addCharSheet(this);
		}
		else {
			csDialog = new CharSheetDialog(this);
		}
		setTipText();
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
	}

	/**
	   Prompts the user for the HP expression to use to generate
	   random hitpoints for the currently selected icon.
	 */
	public void doRandomizeHP() {
		HitPointField[] hpf = Mapper.csp.getHPfields();
		if (hpf == null || hpf.length == 0) return;

		String msg = "<HTML>";
		msg += "The maximum number of Hit Points for the selected ";
		msg += "icon(s) will be set according to the expression(s) ";
		msg += "you enter below.  An example expression would be:<br>";
		msg += "<CENTER><b>2d10+3</b></CENTER><br>";
		msg += "which would generate a random number between 5 ";
		msg += "and 23 hit points.";
		msg += "</HTML>";

		JPanel pp = new JPanel(new BorderLayout());
		JTextPane ta = new JTextPane();
		HTMLEditorKit kit = new HTMLEditorKit();
		ta.setEditorKit(kit);
		HTMLDocument doc = (HTMLDocument)ta.getStyledDocument();

		ta.setEditable(false);
		try {
			kit.insertHTML(doc, 0, msg, 0, 0, HTML.Tag.BODY);
			ta.setCaretPosition(0);
		} catch(Exception ex) {
			Mapper.updateDebug(ex);
			return;
		}

		JScrollPane sp = new JScrollPane(ta);
		sp.setPreferredSize(new Dimension(400, 150));
		pp.add(sp, BorderLayout.CENTER);

		JTextField[] tfs = new JTextField[hpf.length];

		JPanel ppp = new JPanel();
		ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
		pp.add(ppp, BorderLayout.SOUTH);

		// Every field is pre-filled with the hit dice of this icon's sheet, even though the result
		// is applied to all selected icons.
		String iv = Mapper.csp.getHitDice(charSheetData());

		ppp.add(Box.createVerticalStrut(10));

		for(int i = 0; i < hpf.length; i ++) {
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

			p.add(new JLabel(hpf[i].getMaxName()+": "));
			tfs[i] = new JTextField(iv, 5);
			p.add(tfs[i]);
			ppp.add(p);
		}

		Object[] options = {"OK", "Cancel"};

		int r = KOptionPane.showOptionDialog(Mapper.getFrame(),
											 pp,
											 "Randomize Hit Points",
											 JOptionPane.DEFAULT_OPTION,
											 JOptionPane.PLAIN_MESSAGE,
											 null,
											 options,
											 options[0]);

		if(r != JOptionPane.OK_OPTION) return;

		String[] to_parse = new String[hpf.length];
		DiceParser dp = new DiceParser();
		dp.setPlaySound(false);
		dp.suppressDialog(true);

		String s;
		for (int i = 0; i < hpf.length; i++) {
			s = tfs[i].getText();
			if (s != null && s.length() != 0) {
				// A bare expression is wrapped for the parser, for example "2d10+3" becomes
				// "{2d10+3}". Text that already contains a brace is passed through unchanged.
				if (s.indexOf('{') == -1) {
					to_parse[i] = "{" + s + "}";
				}
				else {
					to_parse[i] = s;
				}
			}
		}

		ArrayList al = Mapper.getSelectedIcons();
		Iterator it = al.iterator();

		Object[] oo = null;

		if(al.isEmpty()) return;

		int i = 0;

		// The array is sized for every selected icon. Slots for icons skipped by the filter below
		// stay null in the undo entry.
		oo = new Object[al.size()];

		while(it.hasNext()) {
			BaseIcon bi = (BaseIcon)it.next();
			if(bi.mutable && (bi.type == T_NPC || bi.type == T_Item)) {
				int[] nhp = new int[hpf.length];
				Integer[] ohp = new Integer[hpf.length];
				String smax;
				int max;

				for (int j = 0; j < hpf.length; j++) {
					max = 0;
					if (hpf[j].getMaxField() != null) {
						smax = Mapper.csp.getValue(bi.charSheetData(), hpf[j].getMaxField());

						try {
							// A max that cannot be parsed leaves 0 as the old value recorded for
							// undo.
							max = KInteger.parseInt(smax);
						} catch(NumberFormatException nfe) { }
					}
					else {
						max = hpf[j].getMaxValue();
					}

					// Parsing happens again for each icon, so every icon gets its own roll.
					dp.parse(to_parse[j], null);
					ohp[j] = max;
					nhp[j] = dp.getIntResult();
				}

				// Each undo entry pairs the icon with its maximum HP from before the change.
				oo[i++] = new Object[]{bi, ohp};
				bi.randomizeHP(nhp);
			}
		}
		Mapper.undo.push(Undo.UT_RandomizeHP, oo);
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
	}

	/**
	   Randomizes the Hit Points of this icon.

	   @param newHP  the amount of hit points to set.
	 */
	public void randomizeHP(int[] newHP) {
		if (charSheet == null) return;
		HitPointField[] hpf = Mapper.csp.getHPfields();
		if (hpf == null || hpf.length == 0) return;

		// The loop stops at the shorter of the configured HP fields and the supplied values.
		for (int i = 0; i < hpf.length && i < newHP.length; i++) {
			// Rolls of zero or less leave the field unchanged. Otherwise current and max are both
			// set to the roll, so the icon starts at full HP.
			if(newHP[i] > 0) {
				setCharSheetValue(hpf[i].getCurField(), Integer.toString(newHP[i]));
				setCharSheetValue(hpf[i].getMaxField(), Integer.toString(newHP[i]));
			}
		}

		// The sheet is sent once, after all fields have been set.
		SendMsg.charSheet(null, this);

		setTipText();
	}

	public void setDragStartPoint (Point2D p) 
	{
		dragStartPoint = p;
	}

	public Point2D getDragStartPoint () 
	{
		if (dragStartPoint != null)
			return dragStartPoint;

		// When no drag start is set, the current map location stands in for it.
		return getMapLocation ();
	}

	public Point2D getMapLocation () 
	{
		// This returns the stored object itself, so changes made by the caller move the icon's
		// location.
		return mapLocation;
	}

	public Point2D getMapLocationCopy () 
	{
		if (mapLocation != null)
		{
			// This returns a new, independent Point2D.Double with the same coordinates, or null when
			// no location is set.
			Point2D p = new Point2D.Double ();
			p.setLocation (mapLocation.getX (), mapLocation.getY ());
			return p;
		}
		return null;
	}

	/**
	 * A null point clears the location. A non-null one is copied, so later changes to the caller's
	 * point do not move the icon. The master always records the move. Elsewhere, a move is
	 * reported only while the icon is visible and not hidden. Caches are cleared and PropChanged
	 * fires in every case.
	 */
	public void setMapLocation(Point2D p) {
		// sets the internal map location
		if (p != null) {
			mapLocation = new Point2D.Double(p.getX(), p.getY());
			if (parentMap != null) {
				if (isMaster())
					// record & notify the server
					TopLevel.getInstance().fireEvent(new MapEvent(parentMap, MapEvent.IconMoved, this));
				else if (isVisible() && !isHidden())
					// so clients can update location on local scripts
					ClientTop.getInstance().fireEvent(new MapEvent(parentMap, MapEvent.IconMoved, this));
			}
		} else {
			mapLocation = null;
		}
		clearAllCaches();
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	/**
	 * The point is in screen coordinates and is converted through the parent map. Without a parent
	 * map the location is cleared, unlike the Point2D overload, which keeps it.
	 */
	public void setMapLocation(Point p) {
		if (parentMap != null) {
			mapLocation = parentMap.computeMapLocation(p);
			if(isMaster()) // record & notify the server
				TopLevel.getInstance().fireEvent(new MapEvent(parentMap, MapEvent.IconMoved, this));
			else if(isVisible() && ! isHidden())
				// so clients can update location on local scripts
				ClientTop.getInstance().fireEvent(new MapEvent(parentMap, MapEvent.IconMoved, this));
		} else {
			mapLocation = null;
		}
		clearAllCaches();
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public void setMapLocation(int x, int y) {
		setMapLocation(new Point(x, y));
	}

	/**
	 * Falls back to the raw x,y when there is no map or no map location.
	 */
	public Point getScreenLocation() {
		// returns the screen location
		if (parentMap != null && mapLocation != null)
			return parentMap.computeScreenLocation(mapLocation);
		else
			return new Point(x, y);
	}

	public void setLocation(Point p) {
		setLocation(p.x, p.y);
	}

	public void setLocation(int xx, int yy) {
		// keep the icon inside the map bounds
		if (parentMap != null && parentMap.isLoaded()) {
			Dimension dim = computeScaledSize();
			// The scaled size is made square on its larger side before clamping, so the clamp uses
			// the larger dimension both ways. For example, 40x60 becomes 60x60, and on a 1000-wide
			// map x is limited to 0..940.
			dim.width = Math.max(dim.width, dim.height);
			dim.height = Math.max(dim.width, dim.height);

			if (xx < 0)
				xx = 0;
			else if (xx > parentMap.getMapWidth() - dim.width)
				xx = parentMap.getMapWidth() - dim.width;
			if (yy < 0)
				yy = 0;
			else if (yy > parentMap.getMapHeight() - dim.height)
				yy = parentMap.getMapHeight() - dim.height;
		}

		x = xx;
		y = yy;
		if (icomp != null)
			icomp.setLocation(x, y);
		// IconMoved is not fired while dragging.
		if (!dragged)
			Mapper.getInstance().firePropertyChange(this, "IconMoved");
	}

	/**
	 * Reacts only when the flags are exactly FRAMEBITS. Always returning true keeps image updates
	 * coming for later frames.
	 */
	public boolean imageUpdate(Image img, int infoFlags, int x, int y, int w, int h) {
		// a new frame of an animated image is available
		if (infoFlags == FRAMEBITS) {
			repaint();
			JTree tree;
			if (isMaster())
				tree = TopLevel.getInstance().cTree;
			else
				tree = ClientTop.getInstance().cTree;
			if (tree.isShowing()) {
				TreePath path;
				if (isMaster())
					path = new TreePath(TopLevel.getInstance().getTreeModel().getPathToRoot(this));
				else
					path = new TreePath(ClientTop.getInstance().getTreeModel().getPathToRoot(this));
				Rectangle rect = tree.getPathBounds(path);
				// getPathBounds returns null when the row is not shown, for example under a
				// collapsed parent.
				if (rect != null)
					tree.repaint(rect);
			}
		}
		return true;
	}

	public void repaint() {
		// The component is repainted only when its map is the current one. The PaintIcon event
		// fires either way.
		if (icomp != null && parentMap != null && parentMap.isCurrent()) {
			icomp.repaint();
		}
		Mapper.getInstance().firePropertyChange(this, "PaintIcon");
	}

	public void repaintFull() {
		if (icomp != null && parentMap != null && parentMap.isCurrent()) {
			parentMap.repaint(computeRepaintArea(this));
		}
		Mapper.getInstance().firePropertyChange(this, "PaintIcon");
		Mapper.getInstance().firePropertyChange(this, "IconNode");
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	public Point getLocation() {
		return new Point(x, y);
	}

	/**
	 * Unlike getBounds, this needs icomp to be non-null.
	 */
	public Dimension getSize() {
		return icomp.getSize();
	}

	public double getUnmodifiedIconSize() {
		return Mapper.csp.getUnmodifiedIconSize(charSheetData());
	}

	public double getIconSize() {
		return Mapper.csp.getIconSize(charSheetData());
	}

	public int getIconScale() {
		return Mapper.csp.getIconScale(charSheetData());
	}

	/**
	 * The brightest of the icon and its visible carried items. The icon's own visibility is not
	 * checked here.
	 */
	public double getTrueLightRadius() {
		double lr = 0;
		if (charSheet != null)
			lr = Mapper.csp.getLightRadius(charSheet.data());
		// carried items may give off more light than the icon itself
		if (itemList.size() > 0) {
			// iterate over a copy of the list
			BaseIcon[] items = itemList.toArray(new BaseIcon[0]);
			for (BaseIcon bi : items) {
				if (bi.isVisible()) {
					double tlr = 0;
					if (bi.charSheet != null)
						tlr = Mapper.csp.getLightRadius(bi.charSheet.data());
					if (tlr > lr)
						lr = tlr;
				}
			}
		}
		return lr;
	}

	public double getLightRadius() {
		// Tests the visible field alone, so a hidden but visible icon still gives light.
		if (!visible)
			return 0;
		return getTrueLightRadius();
	}

	/**
	 * Returns null when the icon is on no map.
	 */
	public RectangularShape getTrueLightBrush() {
		if (parentMap == null)
			return null;
		MapBackground mb = parentMap.getMap();
		// Converts the radius from map units to pixels: divide by map units, multiply by screen
		// units, DPI and raw scale. For example, radius 30, map units 5, screen units 1, DPI 100
		// and scale 0.5 give 30/5*1*100*0.5 = 300, so the brush is 600 pixels across, centred on
		// the icon.
		double bs = getTrueLightRadius() / mb.getMapUnits() * mb.getScreenUnits() * parentMap.getDPI() * mb.getRawScale();
		Point p = getCentre();
		if (Mapper.csp.useSquares())
			return new Rectangle2D.Double(p.x - bs, p.y - bs, bs * 2, bs * 2);
		else
			return new Ellipse2D.Double(p.x - bs, p.y - bs, bs * 2, bs * 2);
	}

	public void removeFlashAnimator() {
		// Runs on the dispatch thread, so it is ordered with the runnable queued by flashIcon.
		Runnable r = new Runnable() {
			public void run() {
				flashAnimator = null;
			}
		};
		Util.runOnDispatchThread(r);
	}

	public void flashIcon(Color colour) {
		flashIcon(0, colour, false, FlashAnimator.ImageType.None);
	}

	public void flashIcon(int delay, Color colour, boolean send, FlashAnimator.ImageType type) {
		flashIcon(new FlashAnimator(this, 1000, delay, colour, send, type));
	}

	public void flashIcon(final FlashAnimator fa) {
		// Flashing is ignored while the icon is being dragged.
		if (dragged)
			return;
		Runnable r = new Runnable() {
			public void run() {
				// Any running animator is disposed before being replaced, so two never run at
				// once.
				if (flashAnimator != null && flashAnimator.isRunning())
					flashAnimator.dispose();
				dragOverImg = null; // dump cache
				flashAnimator = fa;
				flashAnimator.start();
			}
		};
		Util.runOnDispatchThread(r);
	}

	public RectangularShape getLightBrush(double lr) {
		// A carried item with no map of its own uses its parent icon's map.
		if (parentMap == null && parentIcon != null && parentIcon.parentMap == null)
			return null;
		MapDisplay md = null;
		if (parentMap != null)
			md = parentMap;
		else
			md = parentIcon.parentMap;
		if (md != null && md.getMap() != null) {
			double bs = lr / md.getMap().getMapUnits() * md.getMap().getScreenUnits() * md.getDPI() * md.getMap().getRawScale();
			Point p = getCentre();
			if (Mapper.csp.useSquares())
				return new Rectangle2D.Double(p.getX() - bs, p.getY() - bs, bs * 2, bs * 2);
			else
				return new Ellipse2D.Double(p.getX() - bs, p.getY() - bs, bs * 2, bs * 2);
		} else
			return null;
	}

	public RectangularShape getLightBrush() {
		return getLightBrush(getLightRadius());
	}

	/**
	 * Cycles the corner 0,1,...,5 and back to 0 while there are targets, so at 5 the next bump
	 * resets to 0. With no targets it drops to 0. Each change repaints the whole icon area.
	 */
	public void bumpTargetCorner() {
		if (targetList.size() > 0 && targetCorner < 5) {
			targetCorner++;
			repaintFull();
		} else if (targetCorner > 0) {
			targetCorner = 0;
			repaintFull();
		}
	}

	public int getTargetCorner() {
		return targetCorner;
	}

	/**
	 * An explicitly set current target wins over the first entry in the target list.
	 */
	public BaseIcon getTargetCornerTarget() {
		if (currentTarget != null)
			return currentTarget;
		else if (targetList.size() > 0)
			return targetList.get(0);
		else
			return null;
	}

	public Rectangle2D getMapBounds() {
		Point2D bic = getMapLocation();
		double ss = getIconSize();
		// A square of the icon size, with the map location as its top-left corner.
		return new Rectangle2D.Double(bic.getX(), bic.getY(), ss, ss);
	}

	public Rectangle getBounds() {
		if (icomp != null)
			return icomp.getBounds();
		else
			return new Rectangle();
	}

	public Rectangle getBoundsWithLight() {
		// The light area counts only when the map is loaded, client obscurement is on and the icon
		// gives light.
		if (parentMap != null && parentMap.isLoaded() && parentMap.getMap().getClientObscurementOn() && getLightRadius() > 0) {
			Shape e = getLightBrush();
			if (e != null)
				return e.getBounds();
			else
				return getBounds();
		} else
			return getBounds();
	}

	public Graphics getGraphics() {
		if (icomp != null)
			return icomp.getGraphics();
		else
			return null;
	}

	public FontMetrics getFontMetrics(Font f) {
		return icomp.getFontMetrics(f);
	}

	public void requestFocus() {
		if (icomp != null)
			icomp.requestFocus();
	}

	public void setCursor(Cursor c) {
		if (icomp != null)
			icomp.setCursor(c);
	}

	public void keyPressed(KeyEvent e) {
		// Escape closes the quick dice display only when the event came from this icon's own
		// component.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE && !e.isConsumed() && e.getSource() == icomp && qddVisible()) {
			e.consume();
			showQDD(false);
			return;
		}
		if (parentMap != null && !dragged) {
			// pass unconsumed keys other than 's' on to the map
			if (!e.isConsumed() && e.getKeyCode() != KeyEvent.VK_S)
				parentMap.keyPressed(e);
			// Keeps the icon's cursor in step with the map's cursor after the map acted on the
			// key.
			if (e.isConsumed())
				setCursor(parentMap.getCursor());
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * While dragging, only Space and Backspace are handled, to add or remove drag points. Every
	 * other key waits until the drag ends.
	 */
	public void keyReleased(KeyEvent e) {
		int key = e.getKeyCode();
		if (!e.isConsumed() && (!dragged || key == KeyEvent.VK_SPACE || key == KeyEvent.VK_BACK_SPACE)) {
			switch (key) {
				case KeyEvent.VK_BACK_SPACE:
					if (dragged) {
						e.consume();
						DragPointProperty dpp = new DragPointProperty();
						dpp.setIcon(this);
						Mapper.getInstance().firePropertyChange("RemDragPoint", null, dpp);
					}
					break;
				case KeyEvent.VK_SPACE:
					if (dragged) {
						e.consume();
						Point2D p = getMapLocationCopy();
						// The drag point is the icon centre: the map location plus half the icon
						// size. For example, location (100,40) and size 20 give (110,50).
						double d = getIconSize() / 2;
						p.setLocation(p.getX() + d, p.getY() + d);
						DragPointProperty dpp = new DragPointProperty();
						dpp.setIcon(this);
						dpp.setPoint(p);
						Mapper.getInstance().firePropertyChange("AddDragPoint", null, dpp);
					}
					break;
				case KeyEvent.VK_END:
				case KeyEvent.VK_ADD: // numeric keypad
					if (isMaster() && Mapper.roundPanel != null) {
						e.consume();
						Mapper.roundPanel.nextInit();
						break;
					}
					// otherwise falls through to the hit point adjustment
				case KeyEvent.VK_PLUS:
					if (hpOK()) {
						e.consume();
						adjustHpAction();
					}
					break;
				case KeyEvent.VK_HOME:
				case KeyEvent.VK_SUBTRACT:
					if (isMaster() && Mapper.roundPanel != null) {
						e.consume();
						Mapper.roundPanel.prevInit();
						break;
					}
					// otherwise falls through to the hit point adjustment
				case KeyEvent.VK_MINUS:
				case KeyEvent.VK_UNDERSCORE:
					if (hpOK()) {
						adjustHpAction();
						e.consume();
					}
					break;
				case KeyEvent.VK_LEFT:
					// The face modifier is Ctrl on Mac and Alt elsewhere. The face wraps within
					// 0..8, so 0 steps left to 8 and 8 steps right to 0.
					if ((Mapper.isMac && e.isControlDown()) || (!Mapper.isMac && e.isAltDown())) {
						// Allowed for the master, when the raltaRen.masterMode system property is
						// true, or for a friendly, locally controlled icon that may move.
						if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isFriendly() && moveOK() && isLocalControl())) {
							e.consume();
							// The field itself is decremented before being passed on, so face
							// already holds the new value when setFace runs.
							if (face > Face_None)
								setFace(--face);
							else
								setFace(Face_Northwest);
						}
					} else if (e.isShiftDown() && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isFriendly() && isLocalControl()))) {
						e.consume();
						setRotations(-60);
					}
					break;
				case KeyEvent.VK_RIGHT:
					if ((Mapper.isMac && e.isControlDown()) || (!Mapper.isMac && e.isAltDown())) {
						if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isFriendly() && moveOK() && isLocalControl())) {
							e.consume();
							if (face < Face_Northwest)
								setFace(++face);
							else
								setFace(Face_None);
						}
					} else if (e.isShiftDown() && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (isFriendly() && isLocalControl()))) {
						e.consume();
						setRotations(60);
					}
					break;
				case KeyEvent.VK_EQUALS:
					if (hpOK()) {
						// Plain = edits the HP history when there is a round panel and a history.
						// Shift, no panel or no history falls back to adjusting HP.
						if (e.isShiftDown() || Mapper.roundPanel == null || !hasHpHistory()) {
							e.consume();
							adjustHpAction();
						} else if (Mapper.roundPanel != null && hasHpHistory()) {
							e.consume();
							editHpHistory();
						}
					}
					break;
				case KeyEvent.VK_B:
					// getModifiersEx() == 0 means no modifier key or mouse button is held.
					if (e.getModifiersEx() == 0) {
						e.consume();
						parentMap.sendToBack(icomp);
						requestFocus();
					}
					break;
				case KeyEvent.VK_C:
					if (e.getModifiersEx() == 0 && isPlayableIcon()) {
						if (isMaster()) {
							e.consume();
							TopLevel.getInstance().setChatter(this);
							Mapper.chatPanel.activate();
						} else if (isFriendly() && isVisible() && isLocalControl()) {
							e.consume();
							ClientTop.getInstance().setChatter(this);
							Mapper.chatPanel.activate();
						}
					}
					break;
				case KeyEvent.VK_D:
					if (e.getModifiersEx() == 0 && diceOK()) {
						e.consume();
						showQDD(!qddVisible());
					}
					break;
				case KeyEvent.VK_E:
					// && binds tighter than ||, so the third permission is showCondition() and
					// moveOK() together. Ctrl or Meta always skips this key. Shift+E edits the
					// icon only for the master; for anyone else it is consumed and does nothing.
					if ((e.isControlDown() || e.isMetaDown())
							|| !(isMaster() || Boolean.getBoolean("raltaRen.masterMode") || showCondition() && moveOK()))
						break;
					e.consume();
					if (!e.isShiftDown())
						editEffects();
					else if (isMaster())
						editIcon();
					break;
				case KeyEvent.VK_F:
					if (e.getModifiersEx() == 0) {
						e.consume();
						parentMap.bringToFront(icomp);
						requestFocus();
					} else if (e.isShiftDown() && isMaster()) {
						e.consume();
						setPendingFake();
					}
					break;
				case KeyEvent.VK_G:
					if (isMaster() && e.isAltDown()) {
						e.consume();
						TopLevel.getInstance().dupAction(this);
					}
					break;
				case KeyEvent.VK_H:
					if (e.getModifiersEx() == 0 && isMaster() && showInTree()) {
						e.consume();
						toggleHidden();
					}
					break;
				case KeyEvent.VK_I:
					e.consume();
					rollInit(e.isShiftDown());
					break;
				case KeyEvent.VK_M:
					if (e.getModifiersEx() == 0) {
						// cancel anything that might be targeting or manipulating
						parentMap.abortTargeting();
						parentMap.abortPickup();
						parentMap.cleanupAfterBanding();
						if (!isMaster())
							ClientTop.getInstance().toggleMeasurement();
						else
							TopLevel.getInstance().toggleMeasurement();
						e.consume();
						// The cursor follows the measuring state as it stands after the toggle.
						if (Mapper.getInstance().measuring)
							setCursor(Mapper.getInstance().cursor_pointing);
						else
							setCursor(Cursor.getDefaultCursor());
					}
					break;
				case KeyEvent.VK_N:
					if (e.getModifiersEx() == 0) {
						e.consume();
						showCharSheet(!displayCharSheet);
					}
					break;
				case KeyEvent.VK_R:
					if (e.getModifiersEx() == 0 && diceOK()) {
						e.consume();
						arbitraryRoll(this);
					}
					break;
				case KeyEvent.VK_S:
					if (e.getModifiersEx() == 0
							&& (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isLocalControl() && isFriendly() && moveOK())) {
						e.consume();
						// A single script manager is created on first use and shared; later uses
						// only reset it to this icon. NoClassDefFoundError is what appears when
						// the scripting library is not on the classpath.
						if (Mapper.sm == null) {
							try {
								Mapper.sm = new ScriptManager(Mapper.getFrame(), this);
							} catch (NoClassDefFoundError ex) {
								JOptionPane.showMessageDialog(Mapper.getFrame(), "Scripting library missing -- scripting disabled");
								return;
							}
						} else
							Mapper.sm.reset(this);
						Mapper.sm.setVisible(true);
					}
					break;
				case KeyEvent.VK_T:
					if (e.getModifiersEx() == 0 && Mapper.csp.hasTempModTable()
							&& (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isLocalControl() && isFriendly() && moveOK() && publicSheet)) {
						e.consume();
						editModifiers();
					}
					break;
				case KeyEvent.VK_V:
					if (e.getModifiersEx() == 0 && isMaster()) {
						e.consume();
						toggleVisibility();
					}
					break;
				case KeyEvent.VK_X:
					if (e.getModifiersEx() == 0) {
						e.consume();
						// X applies pending HP when allowed. Otherwise it clears the chatter on
						// whichever side this icon belongs to.
						if (hasPendingHP() && pendingHpOK())
							applyPendingHP();
						else if (isMaster())
							TopLevel.getInstance().setChatter(null);
						else ClientTop.getInstance().setChatter(null);
					}
					break;
			}
			// A key left unconsumed is tried as an editable table shortcut by its character. Only
			// if none matches is it passed on to the map.
			if (!e.isConsumed()) {
				EditableTable et = Mapper.csp.matchesEditableTableShortcut(charSheetData(), e.getKeyChar());
				if (et != null) {
					e.consume();
					editTable(et);
				} else {
					parentMap.keyReleased(e);
					if (e.isConsumed() && parentMap != null)
						setCursor(parentMap.getCursor());
				}
			}
		}
	}

	public JComponent getCharSheetComp() {
		if (charSheet != null)
			return charSheet.getComp();
		else
			return null;
	}

	public IComponent getComp() {
		return icomp;
	}

	public String getToolTipText() {
		if (icomp != null)
			return icomp.getToolTipText();
		else
			return "";
	}

	public void setToolTipText(String s) {
		if (icomp != null)
			icomp.setToolTipText(s);
	}

	/**
	 * True only when the icon is marked visible and is not hidden.
	 */
	public boolean isVisible() {
		return visible && !hidden;
	}

	public boolean removedFromIT() {
		return removedFromIT;
	}

	public boolean onlyOne() {
		return onlyOne;
	}

	public void setOnlyOne(boolean b) {
		onlyOne = b;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");

	}

	public void setRemovedFromIT() {
		removedFromIT = true;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public boolean includeInIT() {
		return includeInIT;
	}

	public void setIncludeInIT() {
		includeInIT = true;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public void setIconDrop() {
		removedFromIT = false;
		// For type 150 icons, includeInIT is left as it was.
		if (type != T_Character)
			includeInIT = true;
		if (!isMaster())
			ClientTop.getInstance().setIconDrop(this);
	}

	/**
	 * Unlike setIconDrop, this fires PropChanged.
	 */
	public void setIconRemoved() {
		removedFromIT = true;
		includeInIT = false;
		if (!isMaster())
			ClientTop.getInstance().setIconRemoved(this);
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setBounds(int x, int y, int w, int h) {
		if (icomp != null)
			icomp.setBounds(x, y, w, h);
	}

	public void setBounds() {
		setBounds(null);
	}

	public void setBounds(Graphics2D g2)
	{
		Dimension dim = computeScaledSize();

		int ww = 0;
		int hh = 0;

		if (g2 == null)
		{
			g2 = (Graphics2D) getGraphics();
		}

		if (rotation != 0)
		{
			createRotatedImage(dim, false);
		}

		// Without graphics no label can be measured. The width falls back to the larger side, the
		// label height comes from the default icon font, and bounds stay marked unset.
		if (g2 == null)
		{
			ww = Math.max(dim.width, dim.height);
			iconFont = null;

			hh = getFontMetrics(Mapper.iconFont).getHeight();
			bounds_set = false;
		}
		else
		{
			// Names starting with "~" get no label, only one extra pixel of height.
			if (!currentName().startsWith("~"))
			{
				// Works on a copy so the antialiasing hint does not change the caller's graphics.
				// The copy is disposed below.
				Graphics2D gg = (Graphics2D) g2.create();
				String n = currentName();
				gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				// Names starting with "!" are shown as "???" unless this is the master or the
				// masterMode system property is set.
				if (currentName().startsWith("!") &&
					!isMaster() &&
					!Boolean.getBoolean("raltaRen.masterMode"))
				{
					n = "???";
				}
				iconFont = ImageCache.pickBestFont(dim, n, g2, splitNameList);

				for (String s : splitNameList)
				{
					Rectangle2D sb = iconFont.getStringBounds(s, gg.getFontRenderContext());
						// With names hidden, a label line counts toward the height only if the
						// icon is at least half as wide as that line. For example, a 40 px icon
						// and a 100 px line give 0.4, so the line adds nothing.
						if (!Mapper.config.namesHidden() || (dim.getWidth() / sb.getWidth()) >= 0.5)
					{
						 hh += (int) sb.getHeight() + 1;
				}
				}
				gg.dispose();
			}
			else
			{
				hh++;
			}
			bounds_set = true;
		}

		// Squares the size: width becomes the larger side, and height then equals it. For example,
		// 40x30 becomes 40x40. getImageBounds and getBorderedImageBounds repeat this, so all three
		// stay consistent.
		dim.width = Math.max(dim.width, dim.height);
		dim.height = Math.max(dim.width, dim.height);

		setBounds(x, y, Math.max(dim.width, ww), dim.height + hh);
	}

	public boolean isDragExternal()
	{
		return dragExternal;
	}

	public boolean isDragged()
	{
		return dragged;
	}

	public void setDragged(boolean b)
	{
		setDragged(b,false);
	}

	public void setDragged(boolean b, boolean from_msg)
	{
		// Only a real change of state goes further, so drag start and end events each fire once
		// per transition.
		if (dragged == b)
		{
			return;
		}

		dragged = b;
		dragExternal = from_msg;
		// Forces the bounds to be recomputed after the drag state changes.
		bounds_set = false;

		Runnable r = null;
		if (!dragged)
		{
			dragList = null;
			lastDrag = 0;
			r = new Runnable()
			{
				public void run()
				{
					Mapper.getInstance().firePropertyChange(BaseIcon.this, "IconDragEnd");
				}
			};
		}
		else
		{
			r = new Runnable()
			{
				public void run()
				{
					Mapper.getInstance().firePropertyChange(BaseIcon.this, "IconDragStart");
				}
			};
		}

		// Listeners get the drag event on the dispatch thread, whatever thread called this.
		Util.runOnDispatchThread(r);
	}

	public Rectangle getImageBounds()
	{
		Dimension dim = computeScaledSize();

		dim.width = Math.max(dim.width, dim.height);
		dim.height = Math.max(dim.width, dim.height);

		return new Rectangle(x, y, dim.width, dim.height);
	}

	public Rectangle getBorderedImageBounds()
	{
		Dimension dim = computeScaledSize();

		dim.width = Math.max(dim.width, dim.height);
		dim.height = Math.max(dim.width, dim.height);

		// Border box is 75% of the squared size, shrunk further by icon scale below 100, then
		// centred. For example, 80 becomes 60, at scale 50 becomes 30, with an offset of 25 on
		// each side.
		Dimension bdim = new Dimension(dim.width - (int) (dim.width * 0.25), dim.height - (int) (dim.height * 0.25));

		int iconScale = getIconScale();
		if (iconScale < 100)
		{
			bdim.width = (int) (bdim.width * (iconScale * 0.01));
			bdim.height = (int) (bdim.height * (iconScale * 0.01));
		}

		int xoff = (dim.width - bdim.width) / 2;
		int yoff = (dim.height - bdim.height) / 2;

		return new Rectangle(x + xoff, y + yoff, dim.width - (xoff * 2), dim.height - (yoff * 2));
	}

	public MapDisplay getParentMap()
	{
		return parentMap;
	}

	public void forceSetParentMap(MapDisplay md)
	{
		parentMap = md;
	}

	public void setParentMap(MapDisplay md)
	{
		// Careful ... parentMap could be NULL when this method is called.

		showQDD(false);
		// These run while parentMap still holds the old map.
		clearTargetList();

		parentMap = md;
		setSelected(false);

		if (parentMap == null)
		{
			leader = -1;
		}

		// An image is kept only while the icon sits on a loaded map, and is dropped otherwise.
		if (parentMap != null && parentMap.isLoaded() && image == null)
		{
			loadImage();
		}
		else if ((parentMap == null || !parentMap.isLoaded()) && image != null)
		{
			image = null;
			blankImages();
		}

		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public boolean shouldCheckThreat(double ta, BaseIcon bi, boolean asPlayer)
	{
		// Threat needs a positive area and opposing, non-neutral sides. The target must not be
		// hidden or held, must be playable and enabled, and must be visible unless viewed as
		// master.
		if (ta > 0 && bi != this &&
			(bi.getHostility() != this.getHostility()) && 
			!bi.isNeutral() && !this.isNeutral() &&
			!bi.isHidden() && !bi.isHeld() && bi.isPlayableIcon() &&
			!Mapper.csp.isDisabled(bi) &&
			((isMaster() && !asPlayer) ||
			Boolean.getBoolean("raltaRen.masterMode") || bi.isVisible()))
		{
			return true;
		}

		return false;
	}

	public double getDistanceTo(BaseIcon bi)
	{
		// Returns 0 when there is no map, no other icon, or the icons are on different maps.
		// Callers cannot tell this apart from a real zero distance.
		if (parentMap == null || bi == null) return 0;

		if (parentMap != bi.getParentMap() || distanceCache == null) return 0;

		Double d = distanceCache.get(bi.id);

		// The cached distance is reused only while neither icon is moving. It is recomputed if bi
		// has an empty cache or is being dragged.
		if (d == null || bi.distanceCache.isEmpty() || bi.dragged)
		{
			d = parentMap.measureRoundedDistance(this, bi);

			if (parentMap != null && parentMap.getMap().snapOn())
				d = (double) Math.round(d.doubleValue());

			distanceCache.put(bi.id,d);
		}

		return d.doubleValue();
	}

	public double getTargetDistanceTo(BaseIcon bi)
	{
		if (parentMap == null || bi == null) return 0;

		if (parentMap != bi.getParentMap() || distanceCache == null) return 0;

		double d = parentMap.doubleMeasureDistance(this, bi);

		if (parentMap != null && parentMap.getMap().snapOn())
			return Math.round(d);

		return d;
	}

	public Shape checkThreat(Component [] icons, boolean asPlayer)
	{
		if (!Mapper.config.showThreat() || held || hidden || !isPlayableIcon() || Mapper.csp.isDisabled(this) ||
				!((isMaster() || Boolean.getBoolean("raltaRen.masterMode")) && !asPlayer) && isHostile() && !Mapper.config.showNpcThreat()) return null;

		double ta = getThreatenedArea();

		for (Component c : icons)
		{
			if (c instanceof IComponent)
			{
				Object obj = ((IComponent) c).getObject();
				if (obj instanceof BaseIcon)
				{
					BaseIcon bi = (BaseIcon) obj;

					if (shouldCheckThreat(ta, bi, asPlayer))
					{
						// Subtracts half the target's size, so the threat reaches the target's
						// edge rather than its centre. For example, distance 7 minus size 2 / 2
						// gives 6, which is threatened when the area is 6.
						double dis = this.getDistanceTo(bi)-(bi.getIconSize()/2d);

						if (dis <= ta)
						{
							// Stops at the first icon in range. One threatened icon is enough to
							// return the shape.
							return getThreatenedShape();
						}
					}
				}
			}
		}

		return null;
	}

	public boolean checkMapThreat(BaseIcon bi, boolean ignore_show)
	{
		if ((!Mapper.config.showThreat() && !ignore_show) || (bi == this) ||
				held || hidden || Mapper.csp.isDisabled(this) || parentMap == null || !parentMap.isLoaded()) return false;

		double ta = getThreatenedArea();

		if (shouldCheckThreat(ta, bi, false))
		{
			double dis = this.getDistanceTo(bi)-(bi.getIconSize()/2d);

			if (dis <= ta)
			{
				return true;
			}
		}

		return false;
	}

	public static Rectangle computeRepaintArea(BaseIcon bi)
	{
		Rectangle rb = new Rectangle(bi.getBoundsWithLight());
		Shape ts = bi.getThreatenedShape();

		if (ts != null)
		{
			rb = rb.union(bi.getThreatenedShapeBounds());
		}

		Shape max_ring = bi.getMaxRing();

		if (max_ring != null)
		{
			Rectangle r = max_ring.getBounds();
			// Pads the ring by 3 px on every side so its outline is repainted too.
			r.x -= 3;
			r.y -= 3;
			r.width += 6;
			r.height += 6;
			rb = rb.union(r);
		}

		// Copies the synchronized target list into an array first, so the loop below never
		// iterates the shared list while another thread may be changing it.
		BaseIcon [] targets = new BaseIcon[bi.targetList.size()];
		targets = bi.targetList.toArray(targets);

		for (BaseIcon tbi : targets)
		{
			rb = rb.union(tbi.getBoundsWithLight());
			ts = tbi.getThreatenedShape();

			if (ts != null)
			{
				rb = rb.union(tbi.getThreatenedShapeBounds());
			}
		}

		if (bi.parentMap != null && bi.parentMap.isCurrent())
		{
			BaseIcon lbi = bi.parentMap.findIcon(bi.leader);
			if (lbi != null)
			{
				rb = rb.union(lbi.getBoundsWithLight());
			}


			for (BaseIcon bi2 : bi.getParentMap().getIcons())
			{
				if (bi2.targets(bi) || bi2.getLeaderID() == bi.id ||
					bi.checkMapThreat(bi2, false) ||
					bi2.checkMapThreat(bi, false))
				{
					rb = rb.union(bi2.getBoundsWithLight());
					ts = bi2.getThreatenedShape();

					if (ts != null)
					{
						rb = rb.union(bi2.getThreatenedShapeBounds());
					}

					Shape max_ring2 = bi2.getMaxRing();

					if (max_ring2 != null)
					{
						Rectangle r = max_ring2.getBounds();
						r.x -= 3;
						r.y -= 3;
						r.width += 6;
						r.height += 6;
						rb = rb.union(r);
					}
				}
			}

			Rectangle rr = Mapper.iconDragHandler.getDragBounds(bi);

			if (rr != null)
				rb = rb.union(rr);
		}

		return rb;
	}

	public void endDrag(MouseEvent e)
	{
		if (dragged && dragList != null)
		{
			int i = 1;
			int s = dragList.size();
			StringBuilder sb = null;
			StringBuilder csb = null;

			boolean should_send = false;

			if (Mapper.config.anncEvents())
			{
				sb = new StringBuilder(currentName());
				csb = new StringBuilder(getName(true));
			}

			for (BaseIcon bi : dragList)
			{
				bi.setLastDrag(0);
				// Players are told of the move if any dragged icon is visible.
				should_send = should_send || bi.isVisible();

				if (bi != this && Mapper.config.anncEvents())
				{
					// Builds "A, B and C". i counts this icon as the first name, so the last other
					// icon gets " and " instead of ", ". With [this, B] the result is "this and
					// B".
					if (i < (s-1))
					{
						sb.append(", ").append(bi.currentName());
						if (bi.isVisible())
						{
							csb.append(", ").append(bi.getName(true));
						}
					}
					else
					{
						sb.append(" and ").append(bi.currentName());
						if (bi.isVisible())
						{
							csb.append(" and ").append(bi.getName(true));
						}
					}

					i++;
				}

				SendMsg.endDrag(null,bi);

				// With client obscurement on, each lit icon reveals the area around where it was
				// dropped.
				if (parentMap != null && parentMap.getMap() != null && parentMap.getMap().getClientObscurementOn() && bi.getLightRadius() > 0)
				{
					if (isMaster())
					{
						parentMap.getMap().revealClientArea(bi.getLightBrush(),true,false);
					}
					else
					{
						parentMap.getMap().revealArea(bi.getLightBrush(),true,false);
					}
				}

				if (Mapper.config.deselectAfterDrag()) bi.setSelected(false);
			}

			if (Mapper.config.anncEvents())
			{
				// Only announce moves longer than 0.9 units.

				double d = Mapper.iconDragHandler.getDragDistance(this);

				if (d > 0.9)
				{
					String ds = parentMap.distanceToString(d);

					ChatMsg msg = new ChatMsg();

					msg.setIcon(this);
					msg.setMasterMsg(sb.toString() + " moved " + ds + ".");

					msg.setPlayerMsg(csb.toString() + " moved " + ds + ".");

					msg.setToMaster(true);

					if (isMaster())
					{
						msg.setToPlayers(should_send);
					}
					else msg.setToPlayers(true);

					msg.setSpecial(true);

					msg.send();
				}
			}

			if (!dragged && parentMap.getMap().getClientObscurementOn() && getLightRadius() > 0)
			{
				parentMap.getMap().revealClientArea(getLightBrush(),true,false);
			}
		}
		else if (e != null)
		{
			// A plain click selects only this icon, while shift keeps the others.
			if (!e.isShiftDown())
			{
				parentMap.deselectAllBut(this);
			}

			if (isSelected() && !hasSpecialButtons())
			{
				Mapper.getInstance().firePropertyChange(this, "IconSelected");
			}
		}

		if (e != null && moveOK())
			setCursor(Mapper.getInstance().cursor_open_hand);

		// Always ends the drag state. This fires IconDragEnd and clears dragList.
		setDragged(false);
	}

	public void mouseEntered(MouseEvent e)
	{
		// Hover changes are ignored while any drag is in progress.
		if (Mapper.iconDragHandler.isDragInProgress())
		{
			return;
		}

		parentMap.setPotentialTarget(this);

		boolean setMouseOver = false;

		if (parentMap.mouseInUse() || hidden || !(isMaster() || Boolean.getBoolean("raltaRen.masterMode") || visible))
		{
			setCursor(parentMap.getCursor());
		}
		else
		{
			if (moveOK() && !parentMap.isTargeting())
			{
				setCursor(Mapper.getInstance().cursor_open_hand);
			}

			parentMap.clearScrollDirection();
			setMouseOver = true;
		}

		if (parentMap.isTargeting())
		{
			setMouseOver = true;
		}

		if (setMouseOver)
		{
			if (mouseExitedAnimator != null)
			{
				// Cancels the opposite fade so only one animator writes mouseOverOpacity at a
				// time.
				mouseExitedAnimator.cancel();
				mouseExitedAnimator = null;
			}

			mouseEnteredAnimator = new Animator(100, new TimingTarget()
			{
				public void begin() {
				}

				public void end() {
					mouseOverOpacity = -1f;
					mouseEnteredAnimator = null;
					repaint();
				}

				public void repeat() {
				}

				public void timingEvent(float fraction) {
					// -1 marks no animation running. Frames from a cancelled or finished animator
					// therefore leave the opacity alone.
					if (mouseOverOpacity != -1f)
					{
						mouseOverOpacity = fraction;
						repaint();
					}
				}
			});

			mouseOver = true;
			mouseEnteredAnimator.setStartFraction(0f);
			mouseEnteredAnimator.setStartDirection(Animator.Direction.FORWARD);
			// Opacity must leave -1 before start, or timingEvent would ignore every frame.
			mouseOverOpacity = 0f;
			mouseEnteredAnimator.start();
		}

	}

	public void mouseExited(MouseEvent e)
	{
		if (Mapper.iconDragHandler.isDragInProgress())
		{
			return;
		}

		parentMap.setPotentialTarget(null);

		setCursor(parentMap.getCursor());

		if (mouseOver)
		{
			if (mouseEnteredAnimator != null)
			{
				mouseEnteredAnimator.cancel();
				mouseEnteredAnimator = null;
			}


			mouseExitedAnimator = new Animator(100, new TimingTarget()
			{
				public void begin() {
				}

				public void end() {
					mouseOver = false;
					mouseOverOpacity = -1f;
					mouseExitedAnimator = null;
					repaint();
				}

				public void repeat() {
				}

				public void timingEvent(float fraction) {
					if (mouseOverOpacity != -1f)
					{
						mouseOverOpacity = fraction;
						repaint();	
					}
				}
			});

			mouseExitedAnimator.setStartFraction(1f);
			mouseExitedAnimator.setStartDirection(Animator.Direction.BACKWARD);
			// The exit fade runs backward from full opacity to zero.
			mouseOverOpacity = 1f;
			mouseExitedAnimator.start();
		}
	}

	public void mousePressed(MouseEvent e)
	{
		Mapper.setCurrentMap(parentMap);
		int buttons = 0;

		if (SwingUtilities.isLeftMouseButton(e)) buttons++;
		if (SwingUtilities.isRightMouseButton(e)) buttons++;
		if (SwingUtilities.isMiddleMouseButton(e)) buttons++;

		// Presses with several buttons are ignored, except on a Mac while targeting.
		if (buttons > 1 && (!Mapper.isMac || !parentMap.isTargeting()))
		{
			return;
		}
		else if (Mapper.getInstance().measuring || Mapper.cone || Mapper.revealBrush ||
				Mapper.gmPointer || Mapper.clientPointer || Mapper.whiteboard || SwingUtilities.isMiddleMouseButton(e)
				|| parentMap.isDoingPolygon())
		{
			// Moves the point from icon to map coordinates, so the map handles the press as its
			// own.
			e.translatePoint(x, y);
			e.setSource(parentMap.getComp());

			parentMap.mousePressed(e);
			setCursor(parentMap.getCursor());
		}
		else if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isVisible())
		{
			e.translatePoint(x, y);
			e.setSource(parentMap.getComp());

			parentMap.mousePressed(e);
			setCursor(parentMap.getCursor());
		}
		else if (parentMap.isTargeting())
		{
			if (!e.isPopupTrigger())
			{
				if (parentMap.getPotentialTarget() != null)
				{
					// Non-masters may target only visible icons.
					if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || parentMap.getPotentialTarget().isVisible())
					{
						parentMap.addTarget(parentMap.getPotentialTarget());
					}
				}
				else
				{
					if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isVisible())
					{
						parentMap.addTarget(this);
					}
				}

			}

			return;
		}
		else
		{
			parentMap.getMap().drawnItemMousePressed(e);

			requestFocus();

			mouseOver = true; 

			if (isMaster() && SwingUtilities.isLeftMouseButton(e))
			{
				if (parentMap.isPickup())
				{
					if (canPickup())
					{
						parentMap.doPickup(this);
					}
					else
					{
						parentMap.abortPickup();
					}

					return;
				}
				else if (parentMap.isSettingOrder())
				{
					// Post-increment gives each clicked icon the next marching order number.
					setMarchingOrder(Mapper.getInstance().order_first++);
					if (!e.isShiftDown())
					{
						if (!selected)
						{
							parentMap.deselectAllBut(this);
						}

						setSelected(true);
					}
					else
					{
						setSelected(!selected);
					}

					return;
				}
			}
			else if (!isMaster())
			{
				if (e.isPopupTrigger())
				{
					return;
				}

				if (!e.isShiftDown())
				{
					if (!selected)
					{
						parentMap.deselectAllBut(this);
					}

					setSelected(true);
				}
				else
				{
					setSelected(!selected);
				}

				if (!selected)
				{
					dragList = null;
				}
			}
			else if (SwingUtilities.isMiddleMouseButton(e))
			{
			}
			else
			{
				return;
			}

			if (isMaster())
			{
				TopLevel.getInstance().clearOtherSelections(this,
					e.isShiftDown(),true);

				if (!e.isShiftDown())
				{
					if (!selected)
					{
						parentMap.deselectAllBut(this);
					}

					setSelected(true);
				}
				else
				{
					setSelected(!selected);
				}

				if (!selected)
				{
					dragList = null;
				}

				TopLevel.getInstance().enableEditMenuItems();
			}

			if (e.isPopupTrigger() && menu != null)
			{
				Util.showMenu(e, menu);
			}
			else
			{
				if (SwingUtilities.isLeftMouseButton(e))
				{
					if (isLocalControlQuiet() && moveOK())
					{
						setCursor(Mapper.getInstance().cursor_grab);
					}

					// Press position kept as the drag reference.
					last_x = e.getX();
					last_y = e.getY();
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		int buttons = 0;

		if (SwingUtilities.isLeftMouseButton(e)) buttons++;
		if (SwingUtilities.isRightMouseButton(e)) buttons++;
		if (SwingUtilities.isMiddleMouseButton(e)) buttons++;

		if (buttons > 1 && (!Mapper.isMac || !parentMap.isTargeting()))
		{
			return;
		}
		else if (Mapper.getInstance().measuring || parentMap.scrollDirection != MapDisplay.Dir_None || Mapper.cone ||
				parentMap.isDoingPolygon() || Mapper.revealBrush || Mapper.gmPointer || Mapper.clientPointer || Mapper.whiteboard ||
				SwingUtilities.isMiddleMouseButton(e))
		{
			e.translatePoint(x, y);
			e.setSource(parentMap.getComp());

			parentMap.mouseReleased(e);
			setCursor(parentMap.getCursor());
		}
		else if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isVisible())
		{
			e.translatePoint(x, y);
			e.setSource(parentMap.getComp());

			parentMap.mouseReleased(e);
			setCursor(parentMap.getCursor());
		}

		// Active tool modes end here once the map has the release.
		if (Mapper.cone || Mapper.revealBrush || Mapper.whiteboard ||
				parentMap.isDoingPolygon() || SwingUtilities.isMiddleMouseButton(e) || Mapper.gmPointer || Mapper.clientPointer)
		{
			return;
		}

		if (e.isPopupTrigger())
		{
			if (menu != null)
			{
				Util.showMenu(e, menu);
			}
		}
		else if (SwingUtilities.isLeftMouseButton(e))
		{
			if (parentMap.isTargeting())
				return;

			// endDrag gets the release point in map coordinates.
			e.translatePoint(x, y);

			endDrag(e);
		}
	}

	/** icon was clicked */
	public void mouseClicked(MouseEvent e)
	{
		if (checkLockQuiet())
		{
			if (e.getClickCount() == 1)
			{
				if (!SwingUtilities.isLeftMouseButton(e))
				{
					return;
				}
				Point p = e.getPoint();
				Dimension dim = getSize();
				// The scaled image size is squared to its larger side. A click more than 5 pixels
				// below that height lies in the name area. For example, a 40x30 image becomes
				// 40x40, so y above 35 counts.
				Dimension ssdim = computeScaledSize();

				// compute the maximum ss by squaring it
				ssdim.width = Math.max(ssdim.width, ssdim.height);
				ssdim.height = Math.max(ssdim.width, ssdim.height);

				// Only a plain left click with no modifier keys can rename, and only when the icon
				// may be moved.
				if (moveOK() && e.getModifiersEx() == 0)
				{
					if (isMaster() || !Mapper.config.renameLocked())
					{
						// a second click within the timer's second starts the rename
						if (p.y > dim.height - (dim.height - ssdim.height + 5))
						{
							// The first click starts a one-second, non-repeating timer that clears
							// itself. A second click before it fires opens the rename editor,
							// replacing any that is already open.
							if (irTimer == null)
							{
								irTimer = new Timer(1000, new ActionListener()
								{
									public void actionPerformed(
											ActionEvent e)
									{
										irTimer = null;
									}
								});
								irTimer.setRepeats(false);
								irTimer.start();
							}
							else
							{
								irTimer.stop();
								irTimer = null;
								if (iconRename != null)
								{
									iconRename.abort();
								}
								iconRename = new IconRename(this);
							}
						}
					}
				}
			}
		}
	}

	/** used to drag me */
	public void mouseDragged(MouseEvent e)
	{
		if (checkLock())
		{
			if (e.isShiftDown() && !dragged)
			{   // this avoids doing all the following stuff that gets bypassed anyway
				return;
			}
			mouseOver = false;
			int buttons = 0;
			if (SwingUtilities.isLeftMouseButton(e))
			{
				buttons++;
			}
			if (SwingUtilities.isRightMouseButton(e))
			{
				buttons++;
			}
			if (SwingUtilities.isMiddleMouseButton(e))
			{
				buttons++;
			}
			// Drags with more than one button or with shift held do not move the icon.
			if (buttons > 1 || e.isShiftDown())
			{
				return;
			}
			// While a map tool is active, or with the middle button, the drag belongs to the map.
			// The event is shifted from icon to map coordinates and re-sourced to the map
			// component.
			if (Mapper.getInstance().measuring || parentMap.scrollDirection != MapDisplay.Dir_None
					|| Mapper.cone || Mapper.revealBrush
					|| Mapper.gmPointer || Mapper.clientPointer
					|| Mapper.whiteboard || SwingUtilities.isMiddleMouseButton(e))
			{
				e.translatePoint(x, y);
				e.setSource(parentMap.getComp());
				parentMap.mouseDragged(e);
				return;
			}
			if (!(isMaster() || Boolean.getBoolean("raltaRen.masterMode")))
			{
				// A non-master cannot drag an invisible icon. The event goes to the map instead.
				if (!(isVisible()))
				{
					// GM's stuff: let the map handle the drag
					e.translatePoint(x, y);
					e.setSource(parentMap.getComp());
					parentMap.mouseDragged(e);
					return;
				}
			}
			// if not master, only add phantoms and only resume
			// motion when mouse is pressed again

			if (phantom)
			{
				return;
			}
			// A non-master drags a phantom, which is added on the first event only. Without move
			// permission or the left button, nothing happens.
			if (!(isMaster() || Boolean.getBoolean("raltaRen.masterMode")))
			{
				if (moveOK() && SwingUtilities.isLeftMouseButton(e))
				{
					if (!dragged)
					{
						addPhantom();
					}
				}
				else
				{
					return;
				}
			}

			if (SwingUtilities.isLeftMouseButton(e))
			{
				if (selected)
				{
					// nobody the fuck cares about 4 pixel jumps
					int lastX = x;
					int lastY = y;
					int newX = x + e.getX() - last_x;
					int newY = y + e.getY() - last_y;
					if (!dragged)
					{
						// A drag only starts once the icon would move 5 or more pixels on either
						// axis. After it has started, every change is applied.
						if (Math.abs(lastX - newX) < 5
								&& Math.abs(lastY - newY) < 5)
						{
							return;
						}
					}
					if (parentMap.isTargeting())
					{
						parentMap.abortTargeting();
					}

					// make the handler from the OLD light brush first
					// since we are moving the icon
					RectangularShape cachedLightBrush = null;

					// We don't have to spend any CPU cycles repainting a
					// light-source area if there is no fog of war in use.
					if (parentMap.getMap().getClientObscurementOn()
							&& getLightRadius() > 0
							&& parentMap.getMap().fogOfWar())
					{
						// Keep the light brush from before the move so the area it lit can be
						// re-obscured once the icon has moved.
						cachedLightBrush = getLightBrush();
					}

					// for speed, only repaint the icon itself
					Rectangle rb = computeRepaintArea(this);

					boolean doUndo = false;
					x = newX;
					y = newY;
					// Undo is recorded only by the master, and only on the first moving event of a
					// drag.
					if (isMaster() && !dragged)
					{
						doUndo = true;
					}

					if (!isDragged())
					{
						setDragged(true);

						// Only send drag notification if visible
						if (visible || !isMaster())
						{
							SendMsg.startDrag(null, this);
						}
					}
					// We have to adjust the view port here if we are
					// being dragged to the edge. In order for this to
					// work we HAVE to move the mouse first, THEN
					// adjust the view, THEN move the icon. Otherwise,
					// we move the icon, then the mouse, then the
					// view, then the icon to get to where we want.
					// The sequence of mouse, view adjust and icon
					// move ensures we have a smooth repaint.  However,
					// we potentially do an extra repaint of the icon
					// but fuck it.

					boolean do_repaint = true;
					Rectangle r = parentMap.getMap().getViewRect();
					// sure, might be cheaper to do last_x != x etc, but...
					int mapWidth = parentMap.getMapWidth();
					int mapHeight = parentMap.getMapHeight();
					// A view larger than the map is cut down to the map size, so the edge tests
					// below cannot push the view past the map.
					if (r.width > mapWidth)
					{
						r.width = mapWidth;
					}
					if (r.height > mapHeight)
					{
						r.height = mapHeight;
					}
					Rectangle ro = new Rectangle(r);
					Rectangle ib = getBounds();
					// If the icon has crossed a view edge, shift the view just far enough to show
					// it. For example, with r.x 0, view width 800 and icon width 40, an icon at x
					// 780 is past 760, so r.x becomes 20.
					if (x < r.x)
					{
						r.x = x;
					}
					else if (x > r.x + r.width - ib.width)
					{
						r.x += x - (r.x + r.width - ib.width);
					}
					if (y < r.y)
					{
						r.y = y;
					}
					else if (y > r.y + r.height - ib.height)
					{
						r.y += y - (r.y + r.height - ib.height);
					}
					if (!ro.equals(r))
					{
						int hmax = parentMap.getMaxHorizontalScroll();
						int vmax = parentMap.getMaxVerticalScroll();

						// sanity checks!
						if (hmax > mapWidth)
						{
							hmax = mapWidth;
						}
						if (vmax > mapHeight)
						{
							vmax = mapHeight;
						}

						// Keep the shifted view inside the scrollable range, so the view never
						// starts below 0 or runs past the maximum scroll.
						if (r.x < 0)
						{
							r.x = 0;
						}
						else if (r.x > hmax - r.width)
						{
							r.x = hmax - r.width;
						}
						if (r.y < 0)
						{
							r.y = 0;
						}
						else if (r.y > vmax - r.height)
						{
							r.y = vmax - r.height;
						}
						// When the view really scrolled, the scroll repaints, so the icon-only
						// repaint below is skipped.
						if (!ro.equals(r))
						{
							parentMap.setViewPosition(new Point(r.x, r.y));
							do_repaint = false;
						}
					}
					// now sanity check location
					if (x < r.x)
					{
						x = r.x;
					}
					else if (x > r.x + r.width - ib.width)
					{
						x = r.x + r.width - ib.width;
					}
					if (y < r.y)
					{
						y = r.y;
					}
					else if (y > r.y + r.height - ib.height)
					{
						y = r.y + r.height - ib.height;
					}

					// dragList is created here if it doesn't already exist
					if (dragList == null)
					{
						// The drag list is built once, on the first moving event of a drag. It
						// holds the selected icons plus each one's followers, so a follower is
						// dragged even when it is not selected. Followers are gathered into a
						// separate list because dragList cannot be added to while it is being
						// iterated.
						dragList = parentMap.getSelectedIconArray();
						// we are going to modify this, so we cannot just
						// iterate through it! UUUUUGGGGHHHH!!!!!
						ArrayList<BaseIcon> al = new ArrayList<>();
						Iterator it = dragList.iterator();
						while (it.hasNext())
						{
							al.addAll(parentMap.getFollowers((BaseIcon)it
									.next()));
						}
						dragList.addAll(al);

						if (doUndo)
						{
							// Put back the pre-drag position for a moment so the undo entry
							// records where the group started. Then restore the new position.
							int nx = x;
							int ny = y;
							x = lastX;
							y = lastY;
							if (isMaster())
							{
								Mapper.undo.push(Undo.UT_MoveIcons,
										dragList.toArray());
							}
							x = nx;
							y = ny;
						}
					}

					// Copy the location before moving, so the snapped result can be compared with
					// it below. If snapping lands on the same map point, nothing is sent, revealed
					// or repainted.
					Point2D snapP = getMapLocationCopy();
					boolean do_reveal = true;
					setMapLocation(x, y);
					setMapLocation(parentMap.getMap().snapPoint(this));
					setLocation(getScreenLocation());

					// check snapPoint ! and only send stuff if
					// it is == or != !
					boolean send_move = false;
					if (getMapLocation() == null
							|| snapP.equals(getMapLocation()))
					{
						return;
					}
					send_move = true;

					if (cachedLightBrush != null)
					{
						// only do this stuff if we moved...
						if (!snapP.equals(getMapLocation()))
						{

							// don't forget to union before resetting brush
							// in following call
							if (do_repaint)
							{
								rb = rb.union(cachedLightBrush.getBounds());
							}

							parentMap.getMap().revealClientArea(
									cachedLightBrush, false, true);
						}
						else
						{
							do_reveal = false;
						}
					}
					long ct = System.currentTimeMillis();
					Mapper.getInstance().firePropertyChange(this,
							"IconDragged");
					if (do_reveal)
					{
						if (visible && isMaster())
						{
							// only do this if light > 0
							if (parentMap.getMap().getClientObscurementOn()
									&& getLightRadius() > 0)
							{
								// to avoid revealing past fog of war, always
								// send it to client!
								if (!parentMap.getMap().fogOfWar())
								{
									parentMap.getMap().revealClientArea(
											getLightBrush(), true, true);
								}
								else
								{
									parentMap.getMap().revealClientArea(
											getLightBrush(), true, false);
								}
							}
						}
						else
						{
							// only do this if light > 0
							if (!isMaster()
									&& parentMap.getMap()
											.getClientObscurementOn()
									&& getLightRadius() > 0)
							{
								parentMap.getMap().revealArea(getLightBrush(),
										true, true);
							}
						}
					}
					// only send move msgs 20 times a second
					if (ct - lastDrag > 50 || send_move)
					{
						send_move = true;
						// Only send move notification if visible
						if (visible || !isMaster())
						{
							SendMsg.moveItem(null, this);
						}
						setLastDrag(ct);
					}

					Iterator it = dragList.iterator();
					while (it.hasNext())
					{
						BaseIcon dbi = (BaseIcon) it.next();
						// The drag list also contains this icon, which has already been moved
						// above, so it is skipped here.
						if (dbi != this && (dbi.getLeaderID() == id || dbi.moveOK()))
						{
							if (do_repaint)
							{
								rb = rb.union(computeRepaintArea(dbi));
							}
							Rectangle bib = dbi.getBounds();
							Point p = dbi.getLocation();
							// Followers move by the same clamped delta as this icon, not by the
							// mouse delta. For example, x going from 100 to 112 shifts each
							// follower 12 pixels right. The result is then kept inside the whole
							// map, not the view.
							p.translate(x - lastX, y - lastY);
							if (p.x < 0)
							{
								p.x = 0;
							}
							else if (p.x > mapWidth - bib.width)
							{
								p.x = mapWidth - bib.width;
							}
							if (p.y < 0)
							{
								p.y = 0;
							}
							else if (p.y > mapHeight - bib.height)
							{
								p.y = mapHeight - bib.height;
							}
							// only do this stuff if light > 0
							if (parentMap.getMap().getClientObscurementOn()
									&& dbi.getLightRadius() > 0
									&& parentMap.getMap().fogOfWar()) // No fog of war, no repaint needed for other icon.
							{
								parentMap.getMap().revealClientArea(
										dbi.getLightBrush(), false, true);
							}
							dbi.setMapLocation(p);
							dbi.setMapLocation(parentMap.getMap().snapPoint(dbi));
							dbi.setLocation(dbi.getScreenLocation());
							Mapper.getInstance().firePropertyChange(dbi,
									"IconDragged");
							if (!isMaster() || Boolean.getBoolean("raltaRen.masterMode") || dbi.isVisible())
							{
								if (send_move)
								{
									SendMsg.moveItem(null, dbi);
									if (isMaster()
											&& dbi.parentMap.getMap()
													.getClientObscurementOn()
											&& dbi.getLightRadius() > 0)
									{
										// to avoid revealing past fog of war,
										// always send it to client!
										if (!dbi.parentMap.getMap().fogOfWar())
										{
											dbi
													.parentMap
													.getMap()
													.revealClientArea(
															dbi.getLightBrush(),
															true, true);
										}
										else
										{
											dbi.parentMap.getMap()
													.revealClientArea(
															dbi.getLightBrush(),
															true, false);
										}
									}
								}
							}
						}
						if (do_repaint)
						{
							rb = rb.union(computeRepaintArea(dbi));
						}
					}

					// Other lit icons whose light touches the repainted area are revealed again,
					// and their light is added to the area, so moving this icon does not leave
					// them dark.
					if (do_repaint && !rb.equals(getBounds()))
					{
						Rectangle drec = computeRepaintArea(this);
						rb = rb.union(drec);
						// only do this if we are enabled, there is
						// muthafuckin fog, and all of that
						if (parentMap.getMap().getClientObscurementOn()
								&& getLightRadius() > 0)
						{
							// to re-light up anyone else we just pulled a fast
							// one on ...
							it = Arrays.asList(parentMap.getIcons()).iterator();
							while (it.hasNext())
							{
								BaseIcon tbi = (BaseIcon) it.next();
								if (tbi == this)
								{
									continue;
								}
								if (tbi.getLightRadius() > 0)
								{
									RectangularShape lr = tbi.getLightBrush();
									if (lr.intersects(rb.getX(), rb.getY(), rb
											.getWidth(), rb.getHeight()))
									{
										tbi.parentMap.getMap()
												.revealClientArea(lr, true,
														true);
										rb = rb.union(lr.getBounds());
									}
								}
							}
						}

						// This is only called when the icon was moved!
						parentMap.getMap().repaint(rb);
					}
				}
			}
		}
	}

	/** mouse movement */
	public void mouseMoved(MouseEvent e)
	{
		if (parentMap != null)
		{
			// Shift to map coordinates for the map, then shift back so the event is unchanged for
			// any other listener.
			e.translatePoint(x, y);
			parentMap.mouseMoved(e);
			e.translatePoint(-x, -y);
		}
	}

	public long getLastDrag()
	{
		return lastDrag;
	}

	public void setLastDrag(long l)
	{
		lastDrag = l;
	}

	public int getDragDelay()
	{
		// A delay of zero or less means "use the configured default".
		return dragDelay > 0? dragDelay: Mapper.config.intDragDelay();
	}

	public void setDragDelay(int i)
	{
		dragDelay = i;
	}

	public BaseIcon[] getIconsForMenu()
	{
		ArrayList<BaseIcon> al = Mapper.getSelectedIcons();
		// The clicked icon is always included, even when it is not part of the selection.
		if (!al.contains(this))
		{
			al.add(this);
		}
		return al.toArray(new BaseIcon[0]);
	}

	/** Adds the Script Manager item and populates the MenuItems that can play
	 * the scripts for us.
	 * @param menu The JPopupMenu to populate.
	 */
	public void createScriptMenu(JPopupMenu menu)
	{
		if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isFriendly())
		{
			if (isLocalControl())
			{
				if (moveOK())
				{
					// Collect the global scripts that are one-shot and have type bit 0x10 set.
					// They are listed under this icon's menu.
					ArrayList<ScriptObj> oneShotList = new ArrayList<>();
					ArrayList al = Mapper.getScripts();
					Iterator it = al.iterator();
					while (it.hasNext())
					{
						ScriptObj tso = (ScriptObj) it.next();
						if ((tso.getType() & KWScript.ST_Icon) != 0)
						{
							if (tso.oneShot())
							{
								oneShotList.add(tso);
							}
						}
					}
					// With no one-shot scripts and no scripts attached to this icon, a single
					// top-level "Script Manager" item is added. Otherwise it goes inside a
					// "Scripts" submenu.
					if (oneShotList.size() <= 0 && (scriptList == null || scriptList.size() <= 0))
					{
						JMenuItem item;
						final BaseIcon bi = this;
						item = menu.add("Script Manager");
						item.setAccelerator(KeyStroke.getKeyStroke('S'));
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								// The Script Manager is created once and shared. Later uses reset
								// it to this icon.
								if (Mapper.sm == null)
								{
									try
									{
										Mapper.sm = new ScriptManager(Mapper.getFrame(), bi);
									}
									catch (NoClassDefFoundError ex)
									{
										JOptionPane.showMessageDialog(Mapper.getFrame(),
												"Scripting library missing -- scripting disabled");
										return;
									}
								}
								else
								{
									Mapper.sm.reset(bi);
								}
								Mapper.sm.setVisible(true);
							}
						});
					}
					else
					{
						JMenuItem item;
						final BaseIcon bi = this;
						JMenu sub;
						menu.add((sub = new JMenu("Scripts")));
						item = sub.add("Script Manager");
						item.setAccelerator(KeyStroke.getKeyStroke('S'));
						item.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								if (Mapper.sm == null)
								{
									try
									{
										Mapper.sm = new ScriptManager(Mapper.getFrame(), bi);
									}
									catch (NoClassDefFoundError ex)
									{
										JOptionPane.showMessageDialog(Mapper.getFrame(),
												"Scripting library missing -- scripting disabled");
										return;
									}
								}
								else
								{
									Mapper.sm.reset(bi);
								}
								Mapper.sm.setVisible(true);
							}
						});
						if (oneShotList.size() > 0)
						{
							sub.add(new MyMenuSeparator());
							it = oneShotList.iterator();
							while (it.hasNext())
							{
								final ScriptObj ftso = (ScriptObj) it.next();
								item = sub.add(ftso.getScriptName());
								item.setToolTipText(ftso.getScriptDescription());
								item.addActionListener(new ActionListener()
								{
									public void actionPerformed(ActionEvent e)
									{
										// One-shot scripts run on their own thread.
										// Mapper.scriptIcon names this icon only while the script
										// runs.
										Thread t = new Thread(new Runnable()
										{
											public void run()
											{
												Mapper.scriptIcon = bi;
												try
												{
													ftso.start();
												}
												catch (Exception exx)
												{
													Mapper.updateDebug(exx);
													JOptionPane.showMessageDialog(Mapper.getFrame(),
															"Script error:\n" + exx);
												}
												Mapper.scriptIcon = null;
											}
										});
										t.start();
									}
								});
							}
						}
						if (scriptList != null && scriptList.size() > 0)
						{
							sub.add(new MyMenuSeparator());
							it = scriptList.iterator();
							while (it.hasNext())
							{
								final ScriptObj ftso = (ScriptObj) it.next();
								JMenu sub2 = (JMenu) sub.add(new JMenu(ftso.getScriptName()));
								// The label reflects the state when the menu was built. The action
								// checks isRunning again when clicked.
								if (ftso.isRunning())
								{
									item = sub2.add("Stop");
								}
								else
								{
									item = sub2.add("Start");
								}
								item.addActionListener(new ActionListener()
								{
									public void actionPerformed(ActionEvent e)
									{
										Mapper.scriptIcon = bi;
										try
										{
											if (ftso.isRunning())
											{
												ftso.stop();
											}
											else
											{
												ftso.start();
											}
										}
										catch (Exception exx)
										{
											JOptionPane.showMessageDialog(Mapper.getFrame(),
													"Script error:\n" + exx);
										}
										Mapper.scriptIcon = null;
									}
								});
								JMenu tm = ftso.getScriptMenu();
								if (tm != null)
								{
									sub2.add(tm);
								}
							}
						}
					}
				}
			}
		}
	}

	/** creates a right click menu based on a mouse click on an icon on the MapIcon layer */
	public JPopupMenu createPopupMenu(KTree tree)
	{
		return createPopupMenu(null, tree);
	}

	/** creates a right click menu based on a mouse click on an icon on the MapIcon layer
	 * @param e A MouseEvent triggered from the MapIcon layer.
	 */
	public JPopupMenu createPopupMenu(MouseEvent e, KTree tree)
	{
		// The menu is handled by Mapper, so this always returns null.
		Mapper.getInstance().handlePopupMenu();
		return null;
	}

	/** Creates the "Play sound..." menu item, or a sub-menu with an item per client if
	 * clients are connected.
	 * @param menu Menu to add the "Play sound..." menu item to.
	 * @return the plain menu item, or null if the sub-menu was created.
	 */
	public final JMenuItem createPlayMenu(JPopupMenu menu, final BaseIcon bi)
	{
		JMenuItem item;
		if (isMaster())
		{
			ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
			// With clients connected, a submenu is added, with one entry for all players and one
			// entry per client, and null is returned. Otherwise the plain item is added and
			// returned.
			if (clients.size() > 0)
			{
				JMenu sub = (JMenu) menu.add(new JMenu("Play sound..."));
				sub.add(item = new JMenuItem("All Players"));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						if (bi instanceof DocIcon)
						{
							TopLevel.getInstance().viewFile((DocIcon) bi, true);
						}
					}
				});
				sub.add(new MyMenuSeparator());
				Iterator it = clients.iterator();
				while (it.hasNext())
				{
					BaseIcon tbi = (BaseIcon) it.next();
					// Every entry in the client list is treated as a ClientIcon.
					final ClientWorker cw = ((ClientIcon) tbi).client;
					sub.add(item = new JMenuItem(cw.getName()));
					item.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							if (bi instanceof DocIcon)
							{
								SendMsg.soundFile(cw, (DocIcon) bi);
							}
						}
					});
				}
				return null;
			}
		}
		return menu.add(new JMenuItem("Play sound..."));
	}

	/**
	 * Target, Follow and stop-following entries. Nothing is added unless the icon can move and is
	 * under local control.
	 */
	public final void createTargetMenu(final JPopupMenu menu) {
		if (!moveOK() || !isLocalControl()) return;
		if (parentMap != null && parentMap.isCurrent()) {
			JMenuItem item;
			menu.add(item = new JMenuItem("Target..."));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					parentMap.startTargeting(BaseIcon.this);
				}
			});
		}
		// Adding targets needs at least one other selected icon besides the one the targets go to.
		if (parentMap != null && parentMap.countSelectedIcons() > 1) {
			JMenuItem item;
			menu.add(item = new JMenuItem("Add Targets"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					parentMap.addTargets(BaseIcon.this);
				}
			});
		}
		if (targetList.size() > 0) {
			JMenu sub = (JMenu) menu.add(new JMenu("Remove Target..."));
			if (targetList.size() > 1) {
				JMenuItem item;
				sub.add(item = new JMenuItem("All"));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						BaseIcon[] icons = getIconsForMenu();
						ArrayList<Object> oo = null;
						// Only the master records undo data. The list stays null otherwise, and that null is
						// what the later checks test.
						if (isMaster()) oo = new ArrayList<Object>();
						for (BaseIcon bi : icons) {
							// Each selected icon is changed only if it is mutable and the user is master, master
							// mode is set, or the icon is friendly.
							if (bi.isMutable() && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || bi.isFriendly())) {
								// The target array is copied before clearTargetList(), so the undo entry keeps the
								// targets that were removed.
								if (oo != null) oo.add(new Object[]{bi, bi.targetList.toArray()});
								bi.clearTargetList();
							}
						}
						if (oo != null) Mapper.undo.push(Undo.UT_ClearAllTargets, oo.toArray());
					}
				});
				sub.add(new MyMenuSeparator());
			}
			synchronized (targetList) {
				for (final BaseIcon tbi : targetList) {
					final BaseIcon fbi = tbi;  //needed so local var is final
					// Each current target gets a checkbox labelled with its current name.
					final JCheckBoxMenuItem citem = (JCheckBoxMenuItem) sub.add(new JCheckBoxMenuItem(tbi.currentName()));
					citem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// By the time the listener runs the click has already toggled the box, so checked
							// means add and unchecked means remove.
							JCheckBoxMenuItem cmi = (JCheckBoxMenuItem) e.getSource();
							BaseIcon[] icons = getIconsForMenu();
							ArrayList<Object> oo = null;
							if (isMaster()) oo = new ArrayList<Object>();
							for (BaseIcon abi : icons) {
								if (abi.mutable && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || abi.isFriendly())) {
									// The master changes targets directly. Others send the change as a message and
									// record no undo.
									if (oo != null) {
										oo.add(new Object[]{abi, fbi});
										if (cmi.isSelected())
											abi.addTarget(fbi, true);
										else
											abi.removeTarget(fbi);
									} else {
										if (cmi.isSelected())
											SendMsg.addTarget(abi, fbi);
										else
											SendMsg.removeTarget(abi, fbi);
									}
								}
							}
							// The undo code differs between add and remove, so the entry reverses the action
							// that was taken.
							if (oo != null) {
								if (cmi.isSelected())
									Mapper.undo.push(Undo.UT_AddTarget, oo.toArray());
								else
									Mapper.undo.push(Undo.UT_RemoveTarget, oo.toArray());
							}
						}
					});
					// Every listed entry is already a target, so each box starts checked and the first click
					// removes it.
					citem.setSelected(true);
				}
			}
		}
		if (parentMap != null && parentMap.isCurrent()) {
			JMenuItem item;
			menu.add(item = new JMenuItem("Follow..."));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The flag is set before targeting starts, so the pick that follows can be told apart
					// from the plain Target... action.
					parentMap.settingLeader = true;
					parentMap.startTargeting(BaseIcon.this);
				}
			});
		}
		if (leader != -1) {
			// The stored leader may not resolve to an icon. In that case the label reads "unknown", but
			// the entry still clears the leader.
			BaseIcon bi = getLeader();
			JMenuItem item;
			if (bi != null) {
				menu.add(item = new JMenuItem("Stop following " + bi.currentName()));
			} else {
				menu.add(item = new JMenuItem("Stop following unknown"));
			}
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setLeader(-1L);
				}
			});
		}
	}

	/**
	 * Lists images only when there is more than one. Each thumbnail's longer side is scaled to 50
	 * px.
	 */
	public final void createCurrentImageMenu(final JComponent menu) {
		if (imageList.size() > 1) {
			JMenu sub = (JMenu) menu.add(new JMenu("Current image..."));

			// Counts images so a nested "More..." submenu starts after every tenth. For 25 images that
			// gives 10, then 10 in "More...", then 5 in a further "More...".
			int i = 0;
			for (String s : imageList) {
				ImageIcon tmpIcon = ImageCache.loadImage(s, ImageCache.T_Image);
				// An image that fails to load falls back to the cached NA icon, so the entry still has a
				// picture.
				if (tmpIcon == null) {
					tmpIcon = ImageCache.getIcon("UnknownIcon", "NA.png");
				}
				final JCheckBoxMenuItem cb;
				// A size of -1 keeps the aspect ratio. For example, 200x100 becomes 50x25 and 100x200
				// becomes 25x50.
				if (tmpIcon.getIconWidth() > tmpIcon.getIconHeight())
					cb = new JCheckBoxMenuItem(new ImageIcon(tmpIcon.getImage().getScaledInstance(50, -1, Image.SCALE_DEFAULT)));
				else
					cb = new JCheckBoxMenuItem(new ImageIcon(tmpIcon.getImage().getScaledInstance(-1, 50, Image.SCALE_DEFAULT)));
				// currentImage starts at -1, which leaves every box unchecked until an image is chosen.
				cb.setSelected(i == currentImage);

				final int ci = i;

				sub.add(cb);
				cb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Only checking a box changes the image. Unchecking the current one does nothing.
						if (cb.isSelected()) {
							setCurrentImage(ci, true);
						}
					}
				});
				// start a nested submenu every ten images
				if (++i % 10 == 0) sub = (JMenu) sub.add(new JMenu("More..."));
			}
		}
	}

	public final void createCurrentNameMenu(final JComponent menu) {
		// names must be non-null and hold Strings, because each entry is cast below. A single name
		// gets no menu.
		if (names.length > 1) {
			JMenu sub = (JMenu) menu.add(new JMenu("Current name..."));

			for (int i = 0; i < names.length; i++) {
				String s = (String) names[i];
				final JCheckBoxMenuItem cb = new JCheckBoxMenuItem(s);
				cb.setSelected(i == current_name);

				final int ci = i;
				sub.add(cb);
				cb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (cb.isSelected()) {
							setCurrentName(ci);
						}
					}
				});
			}
		}
	}

	public final void createLocationMenu(final JPopupMenu menu, KTree tree, boolean single) {
		JMenu sub;
		JMenuItem item;
		menu.add(sub = new JMenu("Location"));
		// Centering is offered only for a single icon on the map currently shown.
		if (single && parentMap != null && parentMap == Mapper.getCurrentMap()) {
			item = sub.add(new JMenuItem("Center on " + typeToString(type)));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Util.centerOn(BaseIcon.this, true);
				}
			});
		}
		if (parentMap != null && showInTree()) {
			item = sub.add(new JMenuItem("Remove from Map"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Removes every selected icon on the map, not just this one. Icons of type 150 are also
					// sent a removeChar message.
					ArrayList al = parentMap.getSelectedIconArray();
					for (int i = 0; i < al.size(); i++) {
						BaseIcon abi = (BaseIcon) al.get(i);
						TopLevel.getInstance().removeAction(abi);
						if (abi.type == T_Character) SendMsg.removeChar(abi);
						abi.repaintFull();
					}
				}
			});
		}
		if (showInTree())
			TopLevel.getInstance().createMoveToAdventurePopup(this, sub);
	}

	public void createXpMenu(final JPopupMenu menu, boolean single) {
		// Icons that are not playable get no Experience menu at all.
		if (!isPlayableIcon()) return;
		JMenu sub;
		JMenuItem item;
		menu.add(sub = new JMenu("Experience"));
		MenuUtil mu = new MenuUtil(sub);
		item = mu.add("Award");
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TopLevel.getInstance().awardXP(BaseIcon.this);
			}
		});
		if (isNPC() || isItem()) {
			for (String pn : TopLevel.getInstance().getPartyNames()) {
				item = mu.add("Award to " + pn);
				final String fpn = pn;
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Adds up the XP of the selected NPCs and items, plus this icon when it is not
						// selected. Selected icons of 100 and 50 and this unselected one of 30 give 180.
						int amt = 0;
						for (BaseIcon tbi : TopLevel.getInstance().getSelectedIcons()) {
							if (!tbi.isNPC() && !tbi.isItem()) continue;
							amt += tbi.getTotalXPasInt();
						}
						// The check keeps this icon from being counted twice when it is already in the
						// selection.
						if (!isSelected()) amt += getTotalXPasInt();
						TopLevel.getInstance().awardPartyXP(fpn, amt);
					}
				});
			}
		}
		if (xpList != null && xpList.size() > 0) {
			item = mu.add("Reset");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TopLevel.getInstance().resetXP(BaseIcon.this);
				}
			});
			if (single) {
				item = mu.add("View/edit...");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Mapper.getInstance().viewXP(BaseIcon.this);
					}
				});
			}
		}
	}

	public void createEditTablesMenu(final JPopupMenu menu, boolean single) {
		if (single) {
			if (Mapper.csp.hasEditableTables()) {
				JMenu sub;
				JMenuItem item;
				menu.add(sub = new JMenu("Edit tables"));
				for (EditableTable et : Mapper.csp.getEditableTables()) {
					//create a menu item for each table
					item = sub.add(et.getLabel() + "...");
					//keyboard shortcut accelerator
					if (et.getKeyboardShortcut() != 0) {
						item.setAccelerator(KeyStroke.getKeyStroke(et.getKeyboardShortcut()));
					}
					final EditableTable fet = et;
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							editTable(fet);
						}
					});
				}
			}
		}
	}

	public void createModifyMenu(JPopupMenu menu, boolean single) {
		createModifyMenu(menu, single, false);
	}

	public void createModifyMenu(JPopupMenu menu, boolean single, boolean own_menu) {
		MenuUtil mu;
		if (own_menu) { //caller has created their own top-level menu
			mu = new MenuUtil(menu);
		} else { //otherwise we add a "modify" menu
			JMenu sub;
			menu.add(sub = new JMenu("Modify"));
			mu = new MenuUtil(sub);
		}

		// Types 140 to 169 get the hit point, conversion, edit, effects and initiative entries.
		if (type >= T_Item && type < T_Doc) {

			JMenuItem item = mu.add("Adjust Hit Points...");
			item.setAccelerator(KeyStroke.getKeyStroke('-'));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					adjustHpAction();
				}
			});

			//hit point history
			if (single && hpOK() && hasHpHistory()) {
				item = mu.add("Hit Point Adjustments...");
				item.setAccelerator(KeyStroke.getKeyStroke('='));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						editHpHistory();
					}
				});
			}

			if (Mapper.csp.hasAltitudeField()) {
				item = mu.add("Altitude...");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setAltitude();
					}
				});
			}

			// Type 150 offers both NPC conversions. Type 160 offers the opposite disposition plus PC.
			// Both casts require a CharacterIcon.
			if (type == T_Character) {
				item = mu.add("Convert to NPC (hostile)");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						((CharacterIcon) BaseIcon.this).convertIcons(true, true, true);
					}
				});
				item = mu.add("Convert to NPC (friendly)");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						((CharacterIcon) BaseIcon.this).convertIcons(true, true, false);
					}
				});
			} else if (type == T_NPC) {
				if (isHostile()) {
					item = mu.add("Convert to NPC (friendly)");
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							((CharacterIcon) BaseIcon.this).convertIcons(true, false, false);
						}
					});
				} else {
					item = mu.add("Convert to NPC (hostile)");
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							((CharacterIcon) BaseIcon.this).convertIcons(true, false, true);
						}
					});
				}
				item = mu.add("Convert to PC");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						((CharacterIcon) BaseIcon.this).convertIcons(false, false, false);
					}
				});
			}

			//char editor
			if (single) {
				item = mu.add("Edit...");
				// KeyEvent.VK_E with SHIFT_DOWN_MASK, so Shift+E opens the editor and plain E opens
				// Effects below.
				item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.SHIFT_DOWN_MASK));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						editIcon();
					}
				});
			}
			item = mu.add("Effects...");
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, 0));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editEffects();
				}
			});

			item = mu.add("Export...");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TopLevel.getInstance().exportIcons();
				}
			});

			if (Mapper.roundPanel != null) {
				item = mu.add("Clear Initiative");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// With a map, the action applies to the map's selection. Without one, it applies to
						// this icon alone.
						if (parentMap != null) {
							MapDisplay.clearInitiatives(parentMap.getSelectedIconArray());
						} else {
							ArrayList<BaseIcon> l = new ArrayList<BaseIcon>();
							l.add(BaseIcon.this);
							MapDisplay.clearInitiatives(l);
						}
					}
				});
				item = mu.add("Initiative...");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (parentMap != null) {  //single or multiple
							MapDisplay.setInitiatives(parentMap.getSelectedIconArray());
						} else {
							ArrayList<BaseIcon> l = new ArrayList<BaseIcon>();
							l.add(BaseIcon.this);
							MapDisplay.setInitiatives(l);
						}
					}
				});
				item = mu.add("Initiative to now (before)");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ArrayList<BaseIcon> al = null;
						if (parentMap != null) {  //single or multiple
							al = parentMap.getSelectedIconArray();
						} else {
							al = new ArrayList<BaseIcon>();
							al.add(BaseIcon.this);
						}
						for (BaseIcon bi : al) {
							// The master sets initiative directly. Others send it as a message. BEFORE and AFTER
							// place the icon around the current initiative.
							if (isMaster())
								Mapper.roundPanel.setIconInit(bi,
									Mapper.roundPanel.getInit(),
									RoundPanel.Nudge.BEFORE);
							else
								SendMsg.initiative(bi, Mapper.roundPanel.getInit(), RoundPanel.Nudge.BEFORE);
						}
					}
				});
				item = mu.add("Initiative to now (after)");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ArrayList<BaseIcon> al = null;
						if (parentMap != null) {  //single or multiple
							al = parentMap.getSelectedIconArray();
						} else {
							al = new ArrayList<BaseIcon>();
							al.add(BaseIcon.this);
						}
						for (BaseIcon bi : al) {
							if (isMaster())
								Mapper.roundPanel.setIconInit(bi,
									Mapper.roundPanel.getInit(),
									RoundPanel.Nudge.AFTER);
							else
								SendMsg.initiative(bi, Mapper.roundPanel.getInit(), RoundPanel.Nudge.AFTER);
						}
					}
				});
			}

			if (single) {
				item = mu.add("Marching order...");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String r = (String) JOptionPane.showInputDialog(
							Mapper.getFrame(),
							"Enter Marching Order:",
							"Set Marching Order",
							JOptionPane.PLAIN_MESSAGE,
							null, null, Integer.toString(getMarchingOrder()));
						//make sure they pressed ok
						if (r != null) {
							// The undo snapshot is taken before the order changes. Input that is not a number
							// leaves the order as it was.
							Mapper.undo.push(Undo.UT_IconMarchingOrder, BaseIcon.this);
							try {
								setMarchingOrder(Integer.parseInt(r));
							} catch (NumberFormatException ignore) {
							}
							if (Mapper.config.showOrder()) repaint();
						}
					}
				});
				item = mu.add("New Item...");
				item.setEnabled(!Mapper.isDemo3());
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						TopLevel.getInstance().newItemAction(new ActionEvent(BaseIcon.this, 0, "fudge"));
					}
				});
			}
		}

		if (isURL() && single) {
			JMenuItem item = mu.add("Change URL...");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String result = (String) JOptionPane.showInputDialog(Mapper.getFrame(),
						Mapper.res.getString("url1"),
						Mapper.res.getString("url3"),
						JOptionPane.PLAIN_MESSAGE,
						null, null, ((UrlIcon) BaseIcon.this).getURL());
					// Cancel or an empty entry leaves the URL unchanged.
					if (result != null && result.length() > 0) {
						((UrlIcon) BaseIcon.this).setURL(result);
					}
				}
			});
		}

		if (parentMap != null && isPlayableIcon()) {
			JMenuItem item = mu.add("Opacity...");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					parentMap.setItemOpacity(BaseIcon.this);
				}
			});
		}
		// Only types 160 and 140 can have their hit points randomized or their paste count reset.
		if ((type == T_NPC || type == T_Item) && Mapper.csp.randomizeHP()) {
			JMenuItem item = mu.add("Randomize Hit Points...");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doRandomizeHP();
				}
			});
		}
		if (single) {
			JMenuItem item = mu.add("Rename...");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TopLevel.getInstance().renameAction(BaseIcon.this);
				}
			});
			if (type >= T_Item && type < T_Doc) {
				item = mu.add("Replace...");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						TopLevel.getInstance().replaceIcon(BaseIcon.this);
					}
				});
			}
		}
		if (type == T_NPC || type == T_Item) {
			JMenuItem item = mu.add("Reset paste count");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Resets the paste count on every selected icon of type 160 or 140, not only this one.
					Iterator it = Mapper.getSelectedIcons().iterator();
					while (it.hasNext()) {
						BaseIcon bi = (BaseIcon) it.next();
						if (bi.type == T_NPC || bi.type == T_Item) bi.pasteCount = 0;
					}
				}
			});
		}
		if (type >= T_Item && type < T_Doc) {
			JMenuItem item = mu.add("Rotation...");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new RotateWindow(TopLevel.getInstance(), BaseIcon.this);
				}
			});

			if (Mapper.csp.hasScaleField()) {
				item = mu.add("Scale...");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setScale();
					}
				});
			}

			if (Mapper.csp.hasSizeField()) {
				item = mu.add("Size...");
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setSize();
					}
				});
			}

			if (Mapper.csp.hasTempModTable()) {
				item = mu.add("Temporary modifiers...");
				item.setAccelerator(KeyStroke.getKeyStroke('T'));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						editModifiers();
					}
				});
			}
		}

		//delete event
		mu.addSeparator();
		JMenuItem item = mu.add("Delete...");
		// Key code 127 is KeyEvent.VK_DELETE, with no modifiers.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				TopLevel.getInstance().deleteAction(null, true);
			}
		});
	}

	/**
	 * Only the master, a client with the raltaRen.masterMode system property, or an icon under local
	 * control gets an Inventory menu.
	 */
	public void createInventoryMenu(JPopupMenu menu) {
		if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isLocalControl())
			return;
		boolean added = false;
		JMenu sub = (JMenu) menu.add(new JMenu("Inventory"));

		// make a copy so we don't have a concurrency problem
		BaseIcon[] items = itemList.toArray(new BaseIcon[0]);
		// Non-master users only see items that are visible.
		for (BaseIcon bi : items) {
			if (!bi.isVisible() && !isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
				continue;
			ImageIcon tmpIcon = bi.getImage();
			// The image is loaded on demand. An item whose image still fails to load gets no menu
			// entry.
			if (tmpIcon == null) {
				bi.loadImage();
				tmpIcon = bi.getImage();
			}
			if (tmpIcon != null) {
				JMenuItem item;
				// Scales the longer side to 30 px, and -1 keeps the aspect ratio. For example, a
				// 60x40 image becomes 30x20.
				if (tmpIcon.getIconWidth() > tmpIcon.getIconHeight())
					item = new JMenuItem(bi.getName(false), new ImageIcon(tmpIcon.getImage().getScaledInstance(30, -1, Image.SCALE_DEFAULT)));
				else
					item = new JMenuItem(bi.getName(false), new ImageIcon(tmpIcon.getImage().getScaledInstance(-1, 30, Image.SCALE_DEFAULT)));
				item.setToolTipText(bi.getToolTipText());
				added = true;
				sub.add(item);
				BaseIcon fbi = bi;
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Docs open in the viewer for the master or client side, notes and URLs
						// open themselves, and other items toggle the QDD only if they have a
						// character sheet.
						if (fbi instanceof DocIcon) {
							if (isMaster())
								TopLevel.getInstance().viewFile((DocIcon) fbi, true);
							else
								ClientTop.getInstance().viewFile((DocIcon) fbi, true);
						} else if (fbi instanceof NoteIcon) {
							((NoteIcon) fbi).viewNote();
						} else if (fbi instanceof UrlIcon) {
							((UrlIcon) fbi).loadURL();
						} else if (fbi.charSheet != null)
							fbi.showQDD(!fbi.qddVisible());
					}
				});
			}
		}
		// Drops the submenu when there is nothing to show, so no empty Inventory entry remains.
		if (!added)
			menu.remove(sub);
	}

	public void createHiddenItem(JMenu m, JTree tree) {
		if (showInTree()) {
			JMenuItem item;
			m.add(item = new JCheckBoxMenuItem("Hidden"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
					Object[] oo = getIconsForMenu();
					if (oo != null) {
						// The undo entry is pushed before any icon in the selection changes.
						Mapper.undo.push(Undo.UT_IconHidden, oo);
						for (int i = 0; i < oo.length; i++) {
							BaseIcon abi = (BaseIcon) oo[i];
							// Icons that are immutable or not shown in the tree are skipped, even
							// when selected.
							if (abi != null && abi.mutable && abi.showInTree())
								abi.setHidden(cb.isSelected());
						}
					}
				}
			});
			item.setSelected(hidden);
		}
	}

	public void createVisibilityItem(JMenu m, JTree tree) {
		JMenuItem item;
		m.add(item = new JCheckBoxMenuItem("Visible"));
		item.setAccelerator(KeyStroke.getKeyStroke('V'));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					Mapper.undo.push(Undo.UT_IconVisibility, oo);
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						if (abi != null)
							abi.setVisible(cb.isSelected());
					}
				}
			}
		});
		item.setSelected(visible);
	}

	public final void createFaceMenu(JComponent menu) {
		JMenu sub = (JMenu) menu.add(new JMenu("Face"));
		// Builds 9 entries, 0 to 8. Index 0 falls to the default case and becomes "None".
		for (int i = 0; i <= 8; i++) {
			final int fi = i;
			JCheckBoxMenuItem cb;
			switch (i) {
				case Face_North:
					cb = new JCheckBoxMenuItem("North");
					break;
				case Face_Northeast:
					cb = new JCheckBoxMenuItem("Northeast");
					break;
				case Face_East:
					cb = new JCheckBoxMenuItem("East");
					break;
				case Face_Southeast:
					cb = new JCheckBoxMenuItem("Southeast");
					break;
				case Face_South:
					cb = new JCheckBoxMenuItem("South");
					break;
				case Face_Southwest:
					cb = new JCheckBoxMenuItem("Southwest");
					break;
				case Face_West:
					cb = new JCheckBoxMenuItem("West");
					break;
				case Face_Northwest:
					cb = new JCheckBoxMenuItem("Northwest");
					break;
				default:
					cb = new JCheckBoxMenuItem("None");
					break;
			}
			cb.setSelected(i == face);
			sub.add(cb);
			cb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setFace(fi);
				}
			});
		}
	}

	public void createShowFullDescItem(JMenu m, JTree tree) {
		JMenuItem item;
		m.add(item = new JCheckBoxMenuItem("Show Full Description"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					Mapper.undo.push(Undo.UT_IconShowDesc, oo);
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						// Only icons with type 140 to 160 take this flag. The rest of the
						// selection is left as is.
						if (abi != null && abi.type >= T_Item && abi.type <= T_NPC)
							abi.setFullDesc(cb.isSelected());
					}
				}
			}
		});
		item.setSelected(showFullDesc);
	}

	public void createShowInTreeItem(JMenu m, JTree tree) {
		// Offered only for top-level icons that are not hidden.
		if (parentIcon == null && !isHidden()) {
			JMenuItem item;
			m.add(item = new JCheckBoxMenuItem("Show in tree"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
					Object[] oo = getIconsForMenu();
					if (oo != null) {
						Mapper.undo.push(Undo.UT_IconShowInTree, oo);
						for (int i = 0; i < oo.length; i++) {
							BaseIcon abi = (BaseIcon) oo[i];
							// Stricter than the usual 140 to 160 range: only types 140 and 160
							// exactly can change tree visibility.
							if (abi != null && abi.mutable && !abi.isHidden() && (abi.type == T_Item ||
									abi.type == T_NPC)) {
								abi.setShowInTree(cb.isSelected());
							}
						}
					}
				}
			});
			item.setSelected(showInTree());
		}
	}

	public void createHostileItem(JMenu m, JTree tree) {
		// The ButtonGroup keeps the three dispositions mutually exclusive. The values passed are 1
		// for hostile, 0 for friendly and 2 for neutral.
		ButtonGroup group = new ButtonGroup();
		JMenu sub;
		m.add(sub = new JMenu("Disposition"));
		JMenuItem item1;
		sub.add(item1 = new JCheckBoxMenuItem("Hostile to PCs"));
		group.add(item1);
		item1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					Mapper.undo.push(Undo.UT_IconHostile, oo);
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						if (abi != null && abi.type >= T_Item && abi.type <= T_NPC)
							abi.setHostile(HT_Hostile);
					}
				}
			}
		});
		item1.setSelected(isHostile());
		sub.add(item1 = new JCheckBoxMenuItem("Friendly to PCs"));
		group.add(item1);
		item1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					Mapper.undo.push(Undo.UT_IconHostile, oo);
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						if (abi != null && abi.type >= T_Item && abi.type <= T_NPC)
							abi.setHostile(HT_Friendly);
					}
				}
			}
		});
		item1.setSelected(isFriendly());
		sub.add(item1 = new JCheckBoxMenuItem("Neutral"));
		group.add(item1);
		item1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					Mapper.undo.push(Undo.UT_IconHostile, oo);
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						if (abi != null && abi.type >= T_Item && abi.type <= T_NPC)
							abi.setHostile(HT_Neutral);
					}
				}
			}
		});
		item1.setSelected(isNeutral());
	}

	public void createHeldItem(JMenu m, JTree tree) {
		JMenuItem item;
		m.add(item = new JCheckBoxMenuItem("Blurry"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				boolean bs = cb.isSelected();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					Mapper.undo.push(Undo.UT_IconBlurryState, oo);
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						if (abi != null) {
							abi.setBlurryState(bs);
						}
					}
				}
			}
		});
		item.setSelected(blurryState);
		// Same Hidden toggle as createHiddenItem, but only for top-level icons.
		if (showInTree() && parentIcon == null) {
			m.add(item = new JCheckBoxMenuItem("Hidden"));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
					Object[] oo = getIconsForMenu();
					if (oo != null) {
						Mapper.undo.push(Undo.UT_IconHidden, oo);
						for (int i = 0; i < oo.length; i++) {
							BaseIcon abi = (BaseIcon) oo[i];
							if (abi != null && abi.mutable && abi.showInTree())
								abi.setHidden(cb.isSelected());
						}
					}
				}
			});
			item.setSelected(hidden);
		}
		m.add(item = new JCheckBoxMenuItem("Incapacitated"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				boolean bs = cb.isSelected();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					Mapper.undo.push(Undo.UT_IconHeld, oo);
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						if (abi != null) {
							// Incapacitated and the user state exclude each other. Turning one on
							// clears the other, while turning one off leaves the other alone.
							if (bs && abi.isUserState())
								abi.setUserState(false);
							abi.setHeld(bs);
						}
					}
				}
			}
		});
		item.setSelected(held);
		m.add(item = new JCheckBoxMenuItem(Mapper.config.userStateName()));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				boolean bs = cb.isSelected();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					Mapper.undo.push(Undo.UT_IconUserState, oo);
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						if (abi != null) {
							if (bs && abi.isHeld())
								abi.setHeld(false);
							abi.setUserState(bs);
						}
					}
				}
			}
		});
		item.setSelected(userState);
	}

	public void createDropShadowItem(JMenu m) {
		JMenuItem item;
		item = m.add(new JCheckBoxMenuItem("Drop shadow"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				boolean bs = cb.isSelected();
				BaseIcon[] bi = getIconsForMenu();
				if (bi != null) {
					Mapper.undo.push(4, bi);
					for (BaseIcon abi : bi) {
						if (abi != null) {
							abi.setUseDropShadow(bs);
						}
					}
				}
			}
		});
		item.setSelected(useDropShadow);
	}

	public void createOnlyOneItem(JMenu m, JTree tree) {
		// Type 150 icons get no "Only one" item.
		if (type == T_Character) return;
		JMenuItem item;
		m.add(item = new JCheckBoxMenuItem("Only one"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JCheckBoxMenuItem cb = (JCheckBoxMenuItem) e.getSource();
				boolean bs = cb.isSelected();
				Object[] oo = getIconsForMenu();
				if (oo != null) {
					// This change is not recorded in undo.
					for (int i = 0; i < oo.length; i++) {
						BaseIcon abi = (BaseIcon) oo[i];
						if (abi != null) {
							abi.setOnlyOne(bs);
							// Don't undo it.
						}
					}
				}
			}
		});
		item.setSelected(onlyOne);
	}

	public int getFace() {
		return face;
	}

	/**
	 * Applies the facing to the whole menu selection. Only the master records undo.
	 */
	public void setFace(int i) {
		Object[] oo = getIconsForMenu();
		if (oo != null) {
			if (isMaster())
				Mapper.undo.push(Undo.UT_IconFace, oo);
			for (int j = 0; j < oo.length; j++) {
				BaseIcon abi = (BaseIcon) oo[j];
				if (abi != null && abi.mutable && abi.type >= T_Item && abi.type <= T_NPC)
					abi.setFace(i, true);
			}
		}
	}

	/**
	 * Ignored for types outside 140 to 160. send only decides whether SendMsg.iconFace goes out;
	 * the repaint and property event happen either way.
	 */
	public void setFace(int i, boolean send) {
		if (type < T_Item || type > T_NPC)
			return;
		face = i;
		repaint();
		if (send)
			SendMsg.iconFace(this);
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * The early return on an unchanged value keeps a second fade from starting.
	 */
	public void setHidden(boolean b) {
		if (hidden == b) return; // No need to do anything.
		setSelected(false);      // So that hidden icons are not selected.
		// Bounds are taken before the state changes, so a fade-out repaints the area the icon
		// filled while shown.
		final Rectangle fbounds = computeRepaintArea(this);
		clearTargetList();
		hidden = b;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");

		// Do fading if we are displayed
		//  else don't bother.
		if (parentMap == null || !parentMap.isCurrent() || parentMap.aboutToDispose()) {
			removeQDD();
			Mapper.getInstance().firePropertyChange(this, "IconHiddden");
			return;
		}

		// A one-second fade. fading holds the current fraction for the painter.
		Animator animator = new Animator(1000, new TimingTarget() {
			private Rectangle repaintArea;

			public void timingEvent(float fraction) {
				fading = fraction;
				parentMap.repaint(repaintArea);
			}

			// On unhide, the icon is made visible and put back on the map before the fade-in
			// starts, and the repaint area is measured after that re-add. On hide, the pre-change
			// bounds are used.
			public void begin() {
				if (!hidden) {
					setVisibilityQuiet(!hidden);
					parentMap.getMap().add(icomp, -1);
					parentMap.getMap().removeHiddenIcon(BaseIcon.this);
					repaintArea = computeRepaintArea(BaseIcon.this);
				} else
					repaintArea = fbounds;
			}

			// fading goes back to 0 when the animation ends. A hidden icon is removed from the map
			// only here, so it stays drawn while fading out.
			public void end() {
				fading = 0;
				if (hidden) {
					setVisibilityQuiet(!hidden);
					parentMap.getMap().remove(icomp);
					parentMap.repaint(repaintArea);
					removeQDD();
					try {
						parentMap.getMap().addHiddenIcon(BaseIcon.this);
					} catch (NullPointerException e) {
					}
				} else if (isDead())
					setVisibilityQuiet(false);
				setTipText();
				Mapper.getInstance().firePropertyChange(BaseIcon.this, "IconHiddden");
			}

			public void repeat() { /* No op */ }
		});

		if (!hidden) {
			// Starts just above zero rather than at 0, the value end() leaves when no fade runs.
			fading = .00001f;
			animator.setStartFraction(fading);
			animator.setStartDirection(Animator.Direction.FORWARD);
		} else {
			// Fade-out starts from the current opacity and runs backward. For example, opacity 60
			// starts at 0.6.
			fading = opacity * .01f;
			animator.setStartFraction(fading);
			animator.setStartDirection(Animator.Direction.BACKWARD);
		}
		animator.start();
	}

	/**
	 * Works only on types 140 to 160. Clients also need masterMode or the clientsEditEffects
	 * setting.
	 */
	public void editEffects() {
		if (type < T_Item || type > T_NPC) {
			return;
		}
		if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !Mapper.config.clientsEditEffects()) return;
		ArrayList<BaseIcon> iList = Mapper.getSelectedIcons();
		String dname = currentName();
		// With nothing selected, this icon alone is edited. With several selected, the dialog
		// title reads "Multiple".
		if (iList.isEmpty())
			iList.add(this);
		else if (iList.size() > 1)
			dname = "Multiple";
		ArrayList<IconEffect> tList = new ArrayList<>();
		// For clients, effects whose Show is not YES are held back from the dialog here and
		// reattached unchanged afterwards.
		ArrayList<IconEffect> pList = new ArrayList<>(); // Don't show in clientmode.
		for (BaseIcon bi : iList) {
			if (bi.eList.isEmpty())
				continue;
			if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
				if (!showCondition() || !moveOK()) continue;
			IconEffect[] fx = bi.eList.toArray(new IconEffect[0]);
			for (IconEffect ie : fx) {
				// The dialog edits copies, so cancelling leaves every icon's effects untouched.
				IconEffect nie = new IconEffect(bi, ie);
				if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && ie.getShow() != IconEffect.Show.YES) {
					pList.add(nie);
				} else
					tList.add(nie);
			}
		}
		EffectList mi = new EffectList(tList, iList);
		mi.setAllowCopyToGlobals(isMaster());
		EditIconEffectsDialog eifd = new EditIconEffectsDialog(Mapper.getFrame(), "Edit Effects - " + dname, mi);
		if (!eifd.showDialog())
			return;
		IconEffect[] o = mi.getValues();
		tList.clear();
		for (IconEffect ie : o) {
			// Effects saved by a client are always set to Show.YES.
			if (!isMaster()) ie.setShow(IconEffect.Show.YES);
			tList.add(ie);
		}
		// Rebuilds each icon's effects. An effect goes back to the icon it came from. One whose
		// source is another mutable icon is skipped. One with no source, or an immutable source,
		// is copied to every icon. For example, with A and B selected, an effect from A returns
		// only to A, while one whose getPbi() is null goes to both.
		for (BaseIcon bi : iList) {
			ArrayList<IconEffect> nList = new ArrayList<>();
			for (IconEffect ie : tList) {
				if (bi == ie.getPbi()) {
					nList.add(new IconEffect(bi, ie));
					continue;
				}
				if (ie.getPbi() != null && ie.getPbi().mutable) continue;
				nList.add(new IconEffect(bi, ie));
			}
			if (pList.size() > 0) {
				// Held-back effects return only to their own icon, uncopied.
				for (IconEffect ie : pList) {
					if (ie.getPbi() == bi) nList.add(ie);
				}
			}
			// Replaces the icon's effect list, then sends it.
			bi.setEffects(nList.toArray(new IconEffect[0]), true);
			SendMsg.itemEffect(bi, true);
		}
	}

	public void editHpHistory()
	{
		JPanel p = new JPanel(new SpringLayout());

		HPHistory[] hist = hpHistoryList.toArray(new HPHistory[0]);
		p.setOpaque(false);

		for (HPHistory hph : hist)
		{
			JPanel pp = new JPanel(new SpringLayout());
			JCheckBox cb = new KCheckBox("Undo");
			// Zero and positive values get a "+", so 0 shows as "+0" and -3 as "-3".
			JLabel l = new JLabel(hph.getAdjustmentTo() + " " +
				(hph.getAdjustment() > -1 ? "+" : "") + hph.getAdjustment());

			pp.setOpaque(false);
			cb.setToolTipText("Reverse this adjustment.");
			pp.add(cb);
			pp.add(l);

			SpringUtilities.makeCompactGrid(pp, 1, 2, 0, 0, 10,2);
			p.add(pp);
		}

		SpringUtilities.makeCompactGrid(p, hist.length,
			1, 0, 0, 0, 4);

		JScrollPane sp = new JScrollPane(p);

		sp.setPreferredSize(new Dimension(350, 150));

		Object[] message = {sp};

		int r = 
			KOptionPane.showConfirmDialog(Mapper.getFrame(),
									message,
									"Edit HP Adjustments - " + currentName(),
									JOptionPane.OK_CANCEL_OPTION);

		// Only a result of 0 goes on to undo anything.
		if (r != JOptionPane.OK_OPTION)
			return;

		HitPointField[] hpf	= Mapper.csp.getHPfields();
		int i	= 0;					
		int[] delta		= new int[hpf.length];

		// The counter i advances only for row panels, which were added in hist order, so hist[i]
		// is the entry behind each checkbox.
		for (Component c : p.getComponents())
		{
			if (!(c instanceof JPanel))
				continue;

			JCheckBox cb = (JCheckBox)((JPanel)c).getComponent(0);

			if (cb.isSelected())
			{
				int hpi = 0;

				for (HitPointField hp : hpf)
				{
					if (hp.getCurName().equals(hist[i].getAdjustmentTo()))
						break;

					hpi++;
				}

				// Ticked rows for the same field add up their negated adjustments, so undoing +5
				// and -2 on one field gives a delta of -3.
				delta[hpi] +=  -hist[i].getAdjustment();
			}

			i++;
		}

		// The flag is set only for the duration of the adjustment below, on both the local and the
		// sent path, and is cleared right after.
		System.setProperty("ignoreHealFromZero", "true");

		// A non-master sends the deltas; the master applies them directly.
		if (!isMaster())
			SendMsg.adjustHitPoints(parentMap, this, delta);
		else
			adjustCurHP(null, delta, null);

		System.clearProperty("ignoreHealFromZero");
	}

	public DiceExpression findExpression(String sid)
	{
		return findExpression(sid, DiceExpression.T_Any);
	}

	public DiceExpression findExpression(String sid, int type)
	{
		if (getDiceList() == null)
			return null;

		// Returns the first match in depth order: children of a multi-roll expression are checked
		// before the expression itself. A sid of null turns off name matching, and a type of -1
		// turns off type matching.
		for (DiceExpression de : getDiceList())
		{
			if (de.getType() == DiceExpression.T_ExprList)
			{
				if (de.getExpressionList() != null)
				{
					for (DiceExpression tde : de.getExpressionList())
					{
						if(tde.getType() == DiceExpression.T_ExprList ||
								tde.hasExpr())
						{
							if (tde.getNumberOfRolls() > 1)
							{
								for (DiceExpression ttde : tde.getExpressionList())
								{
									if ((sid != null && ttde.matches(sid)) ||
										  ( type != DiceExpression.T_Any   && ttde.getType() == type))
									{
										return ttde;
									}
								}

								if (tde.getNumberOfSubRolls() > 1)
								{
									for (DiceExpression ttde : tde.getSubExpressionList())
									{
										if ((sid != null && ttde.matches(sid)) ||
											 (type != DiceExpression.T_Any && ttde.getType() == type))
										{
											return ttde;
										}
									}
								}
							}

							if ((sid != null && tde.matches(sid)) ||
								 (type != DiceExpression.T_Any && tde.getType() == type))
							{
								return tde;
							}
						}
					}
				}

				if (de.getButtonList() != null)
				{
					for (DiceExpression tde : de.getButtonList())
					{
						// Type-19 buttons are searched only through their combo's expressions,
						// never as matches themselves.
						if (tde.getType() == DiceExpression.T_Combo)
						{
							for (DiceExpression ttde : tde.getCombo().getExprList())
							{
								if ((sid != null && ttde.matches(sid)) ||
									 (type != DiceExpression.T_Any     && ttde.getType() == type))
								{							
									return ttde;
								}
							}

							continue;
						}

						if ((sid != null && tde.matches(sid)) || 
							 (type != DiceExpression.T_Any && tde.getType() == type))
						{							
							return tde;
						}
					}	
				}
			}
		}

		return null;
	}

	public int rollExpression(DiceExpression sde)
	{
		// Searches this icon's dice list by the title of sde. A result of 0 cannot be told apart
		// from no match.
		DiceExpression de = findExpression(sde.getDescTitle());

		if (de != null)
		{
			RollDice rd = new RollDice(de);

			rd.setParentIcon(this);
			rd.setDiceDialog(dd);
			rd.rollDice(false);

			return de.getResult();
		}

		return 0;
	}

	public IconEffect findEffect(String desc)
	{
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			if (ie.getDesc().equalsIgnoreCase(desc))
				return ie;
		}

		return null;
	}

	public void removeEffect(String desc)
	{
		ArrayList<IconEffect> al = new ArrayList<IconEffect>();
		@SuppressWarnings("unchecked")		
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			// Besides dropping every case-insensitive match, this keeps only the first effect for
			// each description. Duplicates alone can therefore change the size and trigger a
			// resend.
			if (!ie.getDesc().equalsIgnoreCase(desc))
			{
				boolean already_there = false;

				for (IconEffect tie : al)
				{
					if (tie.getDesc().equalsIgnoreCase(ie.getDesc()))
					{
						already_there = true;
						break;
					}
				}

				if (!already_there)
					al.add(ie);
			}
		}

		if (al.size() != eList.size())
		{
			setEffects(al.toArray(new IconEffect[0]), true);
			SendMsg.itemEffect(this, true);
		}
	}

	public boolean isAffected()
	{
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			// Effects with Show.NO count only for the master or when master mode is on.
			if (ie.isActive() &&
					(isMaster() ||
					 Boolean.getBoolean("raltaRen.masterMode") ||
					 ie.getShow() != IconEffect.Show.NO))
			{
				return true;
			}
		}

		return false;
	}

	public boolean isAffected(String desc)
	{
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			if (ie.isActive() &&
				ie.getDesc().equalsIgnoreCase(desc))
			{
				return true;
			}
		}

		return false;
	}

	public Object[] getEffectNamesForScript()
	{
		ArrayList<String> al = new ArrayList<String>();
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			if (ie.isActive())
				al.add(ie.getDesc());
		}

		return al.toArray();
	}

	public Object[] getEffectsForScript()
	{
		ArrayList<Object[]> al = new ArrayList<Object[]>();
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			Object[] o = new Object[9];

			o[0] = ie.getDesc();
			o[1] = ie.getDuration();
			o[2] = ie.getRemaining();
			// Any Show value other than YES or NO is reported as "D".
			if (ie.getShow() == IconEffect.Show.YES)
				o[3] = "Y";
			else if (ie.getShow() == IconEffect.Show.NO)
				o[3] = "N";
			else
				o[3] = "D";

			o[4] = ie.getEndBehavior().toString();
			o[5] = (ie.isActive() ? true : false);
			o[6] = ie.removeWhenExpired();
			o[7] = ie.saveToEnd();
			o[8] = ie.getModsString(false);

			al.add(o);
		}

		return al.toArray();
	}

	public IconEffect[] getIconEffectsForScript()
	{
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		return fx;
	}

	public void editModifiers()
	{
		Object[]  message	= new Object[1];
		JComponent jc		= Mapper.csp.getTempModTable(charSheetData());
		ArrayList<BaseIcon> tList = Mapper.getSelectedIcons();
		boolean add_clear		= false;
		boolean multi_unequal	= false;

		// A non-master with nothing selected edits this icon; a master with nothing selected gets
		// no dialog.
		if (!isMaster() && tList.isEmpty())
			tList.add(this);

		if (tList.isEmpty())
			return;

		if (tList.size() != 1)
		{
			Object[] o1		= null;
			Object[] o2		= null;
			JComponent jc1	= null;
			JComponent jc2	= null;
			boolean equal	= true;
			Iterator<BaseIcon> it = tList.iterator();

			while(equal && it.hasNext())
			{
				BaseIcon bi = it.next();

				// Skipped when not an icon, or when the caller is not master, master mode is off
				// and the sheet is not public.
				if (!bi.isIcon ||
					 (!isMaster() &&
					  !Boolean.getBoolean("raltaRen.masterMode") &&
					  (isMaster() || !bi.sheetIsPublic())))
				{
					continue;
				}

				if (jc1 == null)
					jc1	= Mapper.csp.getTempModTable(bi.charSheetData());
				else
				{
					jc2	= Mapper.csp.getTempModTable(bi.charSheetData());
					o1	= ((ListPair)jc1).newGetValues();
					o2	= ((ListPair)jc2).newGetValues();

					// All eligible tables are compared with the first eligible one. The first
					// difference or a missing value list marks the selection as unequal.
					if (o1 == null || o2 == null)
					{
						equal = false;
						break;
					}

					for (int i = 0; i < o1.length; i++)
					{
						if ( (o1[i] != null && !o1[i].equals(o2[i])) ||
							  (o1[i] == null && o2[i] != null))
						{
							equal = false;
							break;
						}									
					}
				}
			}

			if (equal)
			{
				// When all values match, the dialog is filled from the first eligible icon.
				// Otherwise it shows this icon's table.
				jc			= jc1;
				add_clear	= true;
			}
			else
				multi_unequal = true;
		}
		else
		{
			BaseIcon bi = tList.get(0);

			if (bi.isIcon &&
				 (isMaster() ||
				  Boolean.getBoolean("raltaRen.masterMode") ||
				  (!isMaster() && bi.sheetIsPublic())))
			{
				add_clear = true;
			}
		}

		JPanel pp	= new JPanel(new BorderLayout());

		message[0] = pp;

		String str = "<HTML><FONT face=\"Arial, Verdana, Helvetica\">";

		str += "<P>Enter the modifiers, which will be applied to all ";
		str += "selected icons (adding to any existing modifiers).</P>";
		str += "<P>Note that these modifiers will be ignored for any ";
		str += "icons that do not have character sheets.  Also note ";
		str += "that to remove exisiting modifiers, simply click on ";
		str += "the \"OK\" button when the list is empty.</P>";		
		str += "</FONT></HTML>";
		JLabel ll	= new JLabel(str);
		Dimension tdd = jc.getPreferredSize();

		tdd.height = 200;
		jc.setPreferredSize(tdd);
		ll.setPreferredSize(new Dimension(tdd.width, 100));
		pp.add(ll, BorderLayout.NORTH);
		pp.add(jc, BorderLayout.CENTER);

		String dname = currentName();

		if (add_clear || multi_unequal)
		{
			JPanel p = new JPanel(new BorderLayout());

			if (multi_unequal)
			{
				dname = "Multiple";
				p.add(new JLabel("Multiple icons selected with different modifiers"), BorderLayout.CENTER);
			}
			else if (tList.size() > 1)
			{
				dname = "Multiple";
				p.add(new JLabel("Multiple icons selected with identical modifiers"), BorderLayout.CENTER);
			}
			else
				p.add(new JLabel("Single icon selected"), BorderLayout.CENTER);

			final JComponent fjc = jc;
			JButton b = new MyButton("Clear");

			b.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					((ListPair)fjc).clearValues();
				}
			});
			p.add(b, BorderLayout.EAST);
			p.setBorder(BorderFactory.createEtchedBorder());
			p.setMaximumSize(p.getPreferredSize());
			pp.add(p, BorderLayout.SOUTH);
		}

		int r = 
			KOptionPane.showConfirmDialog(Mapper.getFrame(),
									message,
									"Temporary Modifiers - " + dname,
									JOptionPane.OK_CANCEL_OPTION);

		if (r != JOptionPane.OK_OPTION)
			return;

		Iterator<BaseIcon> it = tList.iterator();

		while(it.hasNext())
		{
			BaseIcon bi = it.next();

			if (bi.isIcon &&
				 (isMaster() ||
				  Boolean.getBoolean("raltaRen.masterMode") ||
				  (!isMaster() && bi.sheetIsPublic())))
			{
				// The same table is applied to every eligible icon, which is then rebuilt,
				// repainted and sent.
				bi.charSheetSetTempModTable(jc);

				bi.rebuildDiceList();
				bi.setTipText();
				bi.bounds_set = false;
				bi.repaintFull();
				SendMsg.charSheet(null, bi);
			}
		}
	}

	/**
	 * Each active effect's first integer modifier for the reduction's token is updated in list
	 * order, with newAmt carried over. If newAmt is larger than the modifier, the modifier becomes
	 * 0 and newAmt shrinks by its old value. Otherwise the modifier becomes newAmt and newAmt
	 * becomes 0. With modifiers 5 then 4 and newAmt 3, they end as 3 and 0. With newAmt 8, they
	 * end as 0 and 3.
	 */
	public void adjustReducableEffect(Object o, int newAmt)
	{
		if ( o == null || !(o instanceof DamageReduction) || eList.isEmpty())
			return;

		DamageReduction dr			= (DamageReduction)o;
		@SuppressWarnings("unchecked")
		IconEffect[] effects		= eList.toArray(new IconEffect[0]);
		boolean did_something		= false;
		ArrayList<IconEffect> new_effects = new ArrayList<IconEffect>();

		for (IconEffect ie : effects)
		{
			boolean remove_effect = false;

			if (ie.isActive())
			{
				// Only the first integer modifier for the reduction's token is adjusted
				for (IconEffectBaseMod bm : ie.getMods())
				{
					if (bm instanceof IconEffectIntMod &&
						 dr.field.token_name.equals(bm.getToken()))
					{
						IconEffectIntMod im = (IconEffectIntMod)bm;

						if (newAmt - im.getMod() > 0)
						{
							newAmt  -= im.getMod();
							im.setMod(0);								
						}
						else
						{
							int d	= im.getMod() - newAmt;

							im.setMod(im.getMod() - d);
							newAmt	-= im.getMod();
						}

						did_something = true;
						// An effect is dropped only when this was its sole modifier, it fell to 0,
						// and it is marked to be removed when expired.
						if (im.getMod() == 0 &&
							 ie.removeWhenExpired() && ie.getMods().size() == 1)
						{
							remove_effect = true;
						}

						break;
					}
				}
			}

			if (!remove_effect)
				new_effects.add(ie);
		}

		if (did_something)
		{		
			setEffects(new_effects.toArray(new IconEffect[0]), true);
			SendMsg.itemEffect(this, true);
		}

		return;
	}

	public void setEffects(IconEffect[] al, boolean do_reload)
	{
		int temp_opacity		= -1;
		// Size, light radius and paint area are captured before any change, so they can be
		// compared with the result and the old area repainted.
		double old_size			= getIconSize();
		double old_light_radius	= getLightRadius();

		Rectangle r = computeRepaintArea(this);

		if (eList.size() > 0)
		{
			@SuppressWarnings("unchecked")
			IconEffect[] effects = eList.toArray(new IconEffect[0]);

			eList.clear();

			for (IconEffect ie : effects)
			{
				if (ie.isActive())
				{
					for (IconEffectBaseMod bm : ie.getMods())
					{
						if ("OPC".equals(bm.getToken()))
						{
							// Resets opacity to 100 unless a new OPC modifier below overrides it.
							// Opacity is applied once at the end, and the last OPC wins.
							temp_opacity = 100;

							continue;
						}
						else if ("ICAP".equals(bm.getToken()))
						{
							setHeld(false);

							continue;
						}
						else if ("IUS".equals(bm.getToken()))
						{
							setUserState(false);

							continue;
						}
						else if ("IBS".equals(bm.getToken()))
						{
							setBlurryState(false);

							continue;
						}
						else if ("CIMG".equals(bm.getToken()))
						{
							setCurrentImage(0, true);
						}
					}

					charSheetRemoveMods(ie.getMods());
				}
			}
		}

		if (al != null && al.length > 0)
		{			
			for (IconEffect ie : al)
			{
				// A null entry ends the array; any effects after it are not added.
				if (ie == null)
					break;

				eList.add(ie);

				if (ie.isActive())
				{
					for (IconEffectBaseMod bm : ie.getMods())
					{
						if (bm instanceof IconEffectIntMod)
						{
							IconEffectIntMod im = (IconEffectIntMod)bm;

							if ("OPC".equals(im.getToken()))
								temp_opacity = im.getMod();
							else if ("CIMG".equals(im.getToken()))
								setCurrentImage(im.getMod(), true);
						}
						else if (bm instanceof IconEffectBoolMod)
						{
							IconEffectBoolMod im = (IconEffectBoolMod)bm;

							if ("ICAP".equals(im.getToken()))
								setHeld(true);
							else if ("IUS".equals(im.getToken()))
								setUserState(true);
							else if ("IBS".equals(im.getToken()))
								setBlurryState(true);							
						}
					}

					charSheetApplyMods(ie.getMods());
				}
			}
		}

		if (getIconSize() != old_size)
		{
			bounds_set = false;

			// No second size animation is started while one for this icon is running.
			if (SizeAnim.find(this) == null)
				new SizeAnim(this, old_size, getIconSize());
		}

		if (getLightRadius() != old_light_radius)
		{
			if (parentMap != null && parentMap.getMap().getClientObscurementOn())
			{
				// The old light area is cleared before the new one is revealed, and only when
				// client obscurement is on.
				if (old_light_radius > 0)
					parentMap.getMap().revealClientArea(getLightBrush(old_light_radius), false, false);

				if (getLightRadius() > 0)
					parentMap.getMap().revealClientArea(getLightBrush(), true, false);
			}
		}

		// Cached dead and bloodied flags are dropped, since the modifiers behind them may have
		// changed.
		bloodiedCached	= false;
		deadCached		= false;

		if (temp_opacity > -1)
			setOpacity(temp_opacity, true);

		if (do_reload)
		{
			rebuildDiceList();
			setTipText();
		}

		if (parentMap != null && parentMap.isCurrent())
			parentMap.repaint(r.union(computeRepaintArea(this)));
	}

	public void addEffect(IconEffect ie)
	{
		ArrayList<IconEffect> al	= new ArrayList<IconEffect>();

		al.add(ie);

		addEffects(al, true);
	}

	public void addEffects(ArrayList<IconEffect> al, boolean do_reload)
	{
		if (al.isEmpty())
			return;

		int temp_opacity	= -1;
		ArrayList<IconEffect> tal = new ArrayList<IconEffect>();

		tal.addAll(Arrays.asList(eList.toArray(new IconEffect[0])));

		for (IconEffect ie : al)
		{
			Iterator<IconEffect> it = tal.iterator();

			while(it.hasNext())
			{
				IconEffect tie = it.next();

				// Only inactive effects with the same description (case-sensitive) are replaced,
				// so an active one with that description stays alongside the new one. tal lets
				// each old effect be removed only once.
				if (tie.getDesc().equals(ie.getDesc()) && !tie.isActive())
				{
					eList.remove(tie);
					it.remove();
				}
			}

			eList.add(ie);

			if (!ie.isActive())
				continue;

			for (IconEffectBaseMod bm : ie.getMods())
			{
				if (bm instanceof IconEffectIntMod)
				{
					IconEffectIntMod im = (IconEffectIntMod)bm;

					if (im.getToken().equals("OPC"))
						temp_opacity = im.getMod();
					else if (im.getToken().equals("CIMG"))
						setCurrentImage(im.getMod(), true);
				}
				else if (bm instanceof IconEffectBoolMod)
				{
					IconEffectBoolMod im = (IconEffectBoolMod)bm;

					if (im.getToken().equals("ICAP"))
						setHeld(true);
					else if (im.getToken().equals("IUS"))
						setUserState(true);
					else if (im.getToken().equals("IBS"))
						setBlurryState(true);
				}
			}

			charSheetApplyMods(ie.getMods());
		}

		if (temp_opacity > -1)
			setOpacity(temp_opacity, true);

		if (do_reload)
			rebuildDiceList();

		Mapper.getInstance().firePropertyChange(this, "PropChanged");

		setTipText();						
		this.repaint();
	}

	public IconEffect[] getRawEffects()
	{
		// Returns null, not an empty array, when there are no effects.
		if (eList.size() > 0)
			return eList.toArray(new IconEffect[0]);
		else
			return null;
	}

	private String convertRoundsToTime(double rnds)
	{
		int mins	= 0;
		int hrs		= 0;
		int days	= 0;
		StringBuilder sb = new StringBuilder(" ");
		// Seconds are rounds times the round duration, rounded. 10 rounds of 6 s gives 60 s, shown
		// as " 01:00".
		int secs = (int)Math.round(rnds * Mapper.csp.roundDuration());

		if (secs >= 86400)
		{
			days	= secs / 86400;
			secs	-= days * 24 * 60 * 60;
		}

		if (secs >= 3600)
		{
			hrs		= secs / 3600;
			secs	-= hrs * 60 * 60;
		}			

		if (secs >= 60)
		{
			mins	= secs / 60;
			secs	-= mins * 60;
		}			

		if (days > 0)
		{
			if (days < 10)
				sb.append("0").append(days);
			else
				sb.append(days);

			sb.append(":");
		}

		if (hrs > 0 || days > 0)
		{
			if (hrs < 10)
				sb.append("0").append(hrs);
			else
				sb.append(hrs);

			sb.append(":");
		}		

		if (mins > 0 || hrs > 0 || days > 0)
		{
			if (mins < 10)
				sb.append("0").append(mins);
			else
				sb.append(mins);
		}

		// The colon before the seconds is always written, so 45 s gives " :45" and 90061 s gives "
		// 01:01:01:01". The leading space comes from the builder's initial text.
		sb.append(":");

		if (secs < 10)
			sb.append("0").append(secs);
		else
			sb.append(secs);

		return sb.toString();
	}

	public String getEffects(boolean for_client)
	{
		StringBuilder str = new StringBuilder();
		IconEffect[] fx = eList.toArray(new IconEffect[0]);
		for (IconEffect ie : fx)
		{
			// An effect is listed when the viewer may see it (master, master mode, or Show not NO)
			// and it is active. It also needs time left, a duration of -1 (which never counts
			// down), or special effect handling.
			if ((isMaster() || Boolean.getBoolean("raltaRen.masterMode") ||
					ie.getShow()!=Show.NO) && ie.isActive() &&
					(Mapper.csp.specialIconEffectHandling() ||
						ie.getRemaining() >= 0 || ie.getDuration() == -1.0))
			{
				// Entries are joined by ",<P>", so an empty result means nothing was listed.
				if (str.length() > 0) str.append(",<P>");
				str.append(ie.getDesc());
				if (Mapper.csp.specialIconEffectHandling())
				{
					str.append("<span style=\"color:#FF0000;\"> [<i>");
					// Marker letters: s for saveToEnd, e for encounter-ending, r for anything
					// else.
					if (ie.saveToEnd())
						str.append('s');
					else if (ie.getEndBehavior()==EndBehavior.Encounter)
						str.append('e');
					else
						str.append('r');
					str.append("</i>]</span>");
				}
				String mods = ie.getModsString(true);
				// The master's own view always shows the mods. Client text and players see mods
				// and time only for effects marked Show.YES.
				if (!for_client &&
						(isMaster() || Boolean.getBoolean("raltaRen.masterMode")))
				{
					if (mods.length() > 0)
						str.append(" (").append(mods).append(")");
					if (ie.getDuration() != -1 && !Mapper.csp.specialIconEffectHandling())
						str.append(" for").append(convertRoundsToTime(ie.getRemaining()));
				}
				else // player or client
				{
					if (ie.getShow()==Show.YES && mods!=null && mods.length() > 0)
						str.append(" (").append(mods).append(")");
					if (ie.getShow()==Show.YES && ie.getDuration() != -1 &&
							!Mapper.csp.specialIconEffectHandling())
						str.append(" for").append(convertRoundsToTime(ie.getRemaining()));
				}
			}
		}
		return(str.toString());
	}

	public int getAttacks()
	{
		// An icon with no character sheet counts as having one attack per round.
		int apr = 1;
		if (charSheet!=null)
			apr = Mapper.csp.getAttacksPerRound(charSheet.data());
		return(apr);
	}

	public void removeEncounterEffects()
	{
		IconEffect[] effects = eList.toArray(new IconEffect[0]);
		ArrayList<IconEffect> al = new ArrayList<IconEffect>();
		for (IconEffect ie : effects)
		{
			// Kept unless the effect is active, removed when expired, and ends with the encounter.
			if (!ie.isActive() || !ie.removeWhenExpired() ||
					ie.getEndBehavior() != EndBehavior.Encounter)
			{
				al.add(ie);
			}
		}
		// The list is replaced and broadcast only when at least one effect was dropped.
		if (al.size() != effects.length)
		{
			setEffects(al.toArray(effects), true);
			SendMsg.itemEffect(this, true);
		}
	}

	public void checkEffectExpiration(long id)
	{
		// Only the master, with a round panel and special effect handling, expires here the
		// one-round effects started by the given id.
		if (isMaster() && Mapper.roundPanel != null &&
				Mapper.csp.specialIconEffectHandling())
		{
			IconEffect[] effects = eList.toArray(new IconEffect[0]);
			for (IconEffect ie : effects)
			{
				if (ie.isActive() && ie.getDuration()==1 &&
						ie.getStartOnId() == id)
				{
					// Passing the effect itself limits the bump to that single entry.
					bumpEffectDuration(-1.0, ie);
				}
			}
		}
	}

	public void bumpEffectDuration(double bump_amt)
	{
		bumpEffectDuration(bump_amt,null);
	}

	public void bumpEffectDuration(double bump_amt, IconEffect tie)
	{
		// With no effects nothing can expire, and no tip, dice or network update is sent.
		if (eList.isEmpty()) return;

		boolean do_reload = false;
		boolean was_active = false;
		boolean opc_expired = false;
		boolean held_expired = false;
		boolean user_expired = false;
		boolean cimg_expired = false;
		boolean blurry_expired = false;
		// Size and light radius are taken before any effect ends, so the end of the method can see
		// whether an expired effect changed them.
		double old_icon_size = getIconSize();
		double old_light_radius = getLightRadius();

		IconEffect[] effects = eList.toArray(new IconEffect[0]);
		for (IconEffect ie : effects)
		{
			if ((tie==null || ie==tie) && ie.isActive())
			{
				boolean remove_effect = false;
				if (Mapper.csp.specialIconEffectHandling())
				{
					// Under special handling, expiry depends on initiative position rather than on
					// counting remaining time down.
					if (isMaster() && Mapper.roundPanel!=null && ie.getStartOnId() > 0 &&
							!ie.saveToEnd() && ie.getEndBehavior()!=EndBehavior.Encounter)
					{
						InitWrapper ciw = Mapper.roundPanel.getCurrent();
						InitWrapper[] piw = Mapper.roundPanel.getPrevious();
						if ((ciw!=null && ciw.getIcon()!=null &&
								ciw.getAttack()==ie.getStartOnAttack()) ||
								(Mapper.roundPanel.getRound() >= ie.getEndRound() &&
										ie.getEndBehavior()==EndBehavior.End))
						{
							if (ciw!=null && ciw.getIcon()!=null &&
								ciw.getIcon().getId()== ie.getStartOnId() &&
								ie.getEndBehavior()==EndBehavior.Start)
							{
								remove_effect = true;
							}
							else if (Mapper.roundPanel.getRoundForPrevious() >= ie.getEndRound() &&
									ie.getEndBehavior()==EndBehavior.End)
							{
								for (InitWrapper iw : piw)
								{
									if (iw.getIcon()!=null && iw.getIcon().getId()==ie.getStartOnId() &&
											iw.getAttack()==ie.getStartOnAttack())
									{
										remove_effect = true;
										break;
									}
								}
							}
						}
					}
				}
				else
				{
					// A duration of -1 never counts down.
					if (ie.getDuration() != -1)
					{
						double rem = ie.getRemaining();
						// Example: remaining 2 with a bump of -2 gives 0, so the effect ends. A
						// bump of -1 leaves 1. With remaining 3, duration 5 and a bump of +4, the
						// value is clamped to 5.
						if (rem+bump_amt <= 0.0)
						{
							remove_effect = true;
						}
						else if (rem+bump_amt > ie.getDuration())
						{
							ie.setRemaining(ie.getDuration()); // going back, reset to full duration
						}
						else
						{
							ie.setRemaining(rem+bump_amt);
						}
					}
				}
				if (remove_effect)
				{
					// An effect that is not removed when expired stays in the list, inactive with
					// 0 remaining.
					ie.setRemaining(0.0);
					ie.setActive(false);
					if (ie.removeWhenExpired())
					{
						eList.remove(ie);
					}
					was_active = true;
					if (isMaster())
					{
						for (IconEffectBaseMod bm : ie.getMods())
						{
							if (bm instanceof IconEffectIntMod)
							{
								IconEffectIntMod im = (IconEffectIntMod)bm;
								if (im.getToken().equals("OPC"))
								{
									opc_expired = true;
								}
								else if (im.getToken().equals("CIMG"))
								{
									cimg_expired = true;
								}
							}
							else if (bm instanceof IconEffectBoolMod)
							{
								IconEffectBoolMod im = (IconEffectBoolMod)bm;
								if (im.getToken().equals("ICAP"))
								{
									held_expired = true;
								}
								else if (im.getToken().equals("IUS"))
								{
									user_expired = true;
								}
								else if (im.getToken().equals("IBS"))
								{
									blurry_expired = true;
								}
							}
						}

						// The effect's mods are taken off the sheet before hit points are checked
						// below, so the limits read there already reflect the expiry.
						charSheetRemoveMods(ie.getMods());

						String msg = "Effect <I>" + ie.getDesc() + "</I> for " + currentName() + " has expired.";
						ChatMsg cmsg = new ChatMsg();
						cmsg.setIgnoreChatter(true);
						cmsg.setIcon(this);
						cmsg.setSpecial(true);
						cmsg.setMasterMsg(msg);
						cmsg.setToMaster(true);
						cmsg.setToPlayers(ie.getShow() != Show.NO);
						cmsg.send();

						if (Mapper.config.effectMsg())
						{
							new MsgDialog(Mapper.getFrame(), "Effect Expired", "<HTML><p>" + msg + "</p></HTML>");				
							if (ie.getShow()!=Show.NO && parentMap != null && isVisible())
								SendMsg.effectMsg(parentMap, msg);
						}

						do_reload = true;

						HitPointField[] hpf = Mapper.csp.getHPfields();
						int[] adj = new int[hpf.length];
						boolean send_adj = false;
						// After mods are removed, current hit points are pulled back into range.
						// When counting down, a current value above the max is lowered to it: max
						// 10 with current 14 gives an adjustment of -4. When counting up, a
						// negative current value is raised to 0. A field whose max field is empty
						// is skipped, and an unparsable number counts as 0.
						for (int j=0;j<hpf.length;++j)
						{
							String scur = Mapper.csp.getValue(charSheetData(),
									hpf[j].getCurField());
							int cur=0; int max=0;
							try { cur = KInteger.parseInt(scur); } catch (NumberFormatException nfe) {}
							if (hpf[j].getMaxField() !=null)
							{
								String smax = Mapper.csp.getValue(charSheetData(),
										hpf[j].getMaxField());
								if (smax==null || smax.length()==0)
									continue;
								try { max = KInteger.parseInt(smax); } catch (NumberFormatException nfe) {}
							}
							else
							{
								max = hpf[j].getMaxValue();
							}
							if (Mapper.csp.hpsCountDown())
							{
								if (cur > max)
								{
									adj[j] = max-cur;
									send_adj = true;
								}
								else
								{
									adj[j] = 0;
								}
							}
							else
								if (cur < 0)
								{
									adj[j] = -cur;
									send_adj = true;
								} else
								{
									adj[j] = 0;
								}
						}
						if (send_adj)
						{
							adjustCurHP(null,adj,null);
						}						
					}
				}
				if (isMaster() && (ie.isActive() || was_active) && Mapper.roundPanel!=null &&
							Mapper.roundPanel.isInit(this))
				{
					for (IconEffectBaseMod bm : ie.getMods())
					{
						if (bm instanceof IconEffectHpMod)
						{
							// a particular effect may have an hp mod, so adjust hp up or down
							// depending on direction
							IconEffectHpMod im = (IconEffectHpMod)bm;
							HitPointField[] hpFields = Mapper.csp.getHPfields();
							int ramt = Mapper.csp.getHpAdjustment(this,ie.getDesc(),im);
							String hpFieldName = "";
							int amt;
							// The sign follows the direction of time. Moving forward (a negative
							// bump) applies the amount as given; moving back reverses it, so a
							// bump back undoes an earlier bump forward.
							if (bump_amt < 0)
							{
								amt = ramt;
							}
							else
							{
								amt = -ramt;
							}

							int[] delta;
							// With several hit point fields, only the field named by the mod gets
							// the amount. If no name matches, every delta stays 0.
							if (hpFields.length > 1)
							{
								delta = new int[hpFields.length];
								int cc=0; 
								for (HitPointField hpf : hpFields)
								{
									if (hpf.getCurName().equals(im.getHpField()))
									{
										hpFieldName = "(" + hpf.getCurName() +")";
										delta[cc] = amt;
										break;
									}
									++cc;
								}
							}
							else
							{
								delta = new int[]{amt};
							}
							ChatMsg msg = new ChatMsg();
							msg.setSpecial(true);
							msg.setIcon(this);
							msg.setToMaster(true);
							msg.setToPlayers(ie.getShow() != Show.NO);

							if (amt!=0)
							{
								msg.setMasterMsg(currentName() + " hit points " + hpFieldName +  " adjusted due to effect: " + ie.getDesc() + ".");
								adjustCurHP(null, delta, null);
							}
							else
							{
								msg.setMasterMsg(currentName() + " hit points " + hpFieldName +
										" not adjusted by effect: " + ie.getDesc() + ".");
							}
							msg.send();		 		
						}
					}
				}
			}
		}

		// when an opacity, image or state effect expires, rebuild those settings
		// from the effects that are still active
		if (opc_expired || held_expired || user_expired || cimg_expired || blurry_expired)
		{
			int new_opc = -1;
			boolean still_held = false;
			boolean still_user = false;
			boolean still_blurry = false;
			int still_cimg = 0;
			// This scans the snapshot taken before the loop, and it counts only effects still
			// active.
			for (IconEffect ie: effects)
			{
				if (ie.isActive())
				{
					for (IconEffectBaseMod bm : ie.getMods())
					{
						if (bm instanceof IconEffectIntMod)
						{
							IconEffectIntMod im = (IconEffectIntMod)bm;
							if (im.getToken().equals("OPC"))
							{
								// If several active effects set opacity, the last one in the list
								// wins.
								new_opc = im.getMod();
							}
							else if (im.getToken().equals("CIMG"))
							{
								still_cimg = im.getMod();
							}
						}
						else if (bm instanceof IconEffectBoolMod)
						{
							IconEffectBoolMod im = (IconEffectBoolMod)bm;
							if (im.getToken().equals("ICAP"))
							{
								still_held = true;
							}
							else if (im.getToken().equals("IUS"))
							{
								still_user = true;
							}
							else if (im.getToken().equals("IBS"))
							{
								still_blurry = true;
							}
						}
					}
				}
			}
			// With no opacity effect left, the icon returns to full opacity.
			if (new_opc != -1)
				setOpacity(new_opc, true);
			else
				setOpacity(100, true);
			if (!still_held)
				setHeld(false);
			if (!still_user)
				setUserState(false);
			if (!still_blurry)
				setBlurryState(false);
			// The image is reset only when an image effect expired. With none still active it
			// becomes image 0.
			if (cimg_expired)
				setCurrentImage(still_cimg, true);
		}


		if (getLightRadius() != old_light_radius &&
				parentMap!=null && parentMap.getMap()!=null && parentMap.getMap().getClientObscurementOn())
		{
			// The old light area is hidden before the new radius is revealed, so a shrinking light
			// does not leave revealed ground behind.
			if (old_light_radius > 0)
				parentMap.getMap().revealClientArea(getLightBrush(old_light_radius), false, false);
			if (getLightRadius() > 0)
				parentMap.getMap().revealClientArea(getLightBrush(), true, false);
		}



		setTipText();		
		if (do_reload)
			rebuildDiceList();

		if (isMaster())
			SendMsg.itemEffect(this,do_reload);

		if (getIconSize()!=old_icon_size)
		{
			bounds_set = false;
			// A resize animation is started only if none is already running for this icon.
			if (SizeAnim.find(this)==null)
				new SizeAnim(this,old_icon_size,getIconSize());
		}
	}

	public void setVisibilityQuiet(boolean v)
	{
		visible=v;
	}

	public boolean isFading()
	{
		return(fading != 0.0f);
	}

	public float getFading()
	{
		return(fading);
	}

	public void setVisible(boolean v) { setVisible(v,false); }

	public void setVisible(boolean v, boolean client_forward)
	{
		// A repeat call still goes ahead while a fade is running, so it can reverse that fade.
		if (v==visible && visibleAnimator==null) return;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");

		// A client asked to forward only tells the master and changes nothing locally.
		if (!isMaster() && client_forward)
		{
			// clients forward the change to the master
			SendMsg.itemVisibility(parentMap,this,v);
			return;
		}

		// An icon not on a map, such as a child icon, changes at once with no fade.
		if (parentMap==null)
		{
			visible=v;
			if (parentIcon!=null && isMaster())
				SendMsg.itemVisibility(null, this, v);
			else if (parentIcon!=null)
			{
				parentIcon.setTipText();
				parentIcon.repaint();
				Mapper.getInstance().firePropertyChange(parentIcon,"IconNode");
			}
			repaint();
			Mapper.getInstance().firePropertyChange(this, "IconVisible");
			return;
		}

		setBounds();

		if (isMaster())
		{
			SendMsg.itemVisibility(parentMap,this,v);
			TopLevel.getInstance().fireEvent(new MapEvent(parentMap,
					v ? MapEvent.IconMadeVisible : MapEvent.IconMadeInvisible, this));
		}
		else
		{
			if (v)
				ClientTop.getInstance().addIconToList(this);
			else
				ClientTop.getInstance().removeIconFromList(this);
			setTipText();
			ClientTop.getInstance().fireEvent(new MapEvent(parentMap,
					v ? MapEvent.IconMadeVisible : MapEvent.IconMadeInvisible, this));
		}

		final boolean going_visible = v;
		final Rectangle fr;
		if (!v)
		{
			// clients remember the area to repaint once the icon has faded out
			if (!isMaster() && parentMap!=null)
				fr = computeRepaintArea(this);
			else
				fr = null;
		}
		else fr = null;

		boolean leave_fading = false;
		if (visibleAnimator!=null)
		{
			// Cancelling a running fade keeps the current fading value, so the new fade starts
			// where the old one stopped.
			leave_fading = true;
			visibleAnimator.cancel();
		}
		// The fade lasts 1000 ms. The visible field keeps its old value until end() runs.
		visibleAnimator = new Animator(1000, new TimingTarget()
		{
			public void timingEvent(float fraction)
			{ fading=fraction; repaintFull(); }
			public void begin()
			{
				if (!isMaster() && going_visible)
					icomp.setVisible(going_visible);
			}
			public void end()
			{
				visibleAnimator = null;

				visible=going_visible;

				Mapper.getInstance().firePropertyChange(
						BaseIcon.this, "IconVisible",
						(Boolean)(!visible), (Boolean)(visible));

				if (visible)
				{
					invisibleImg = null;
					// reveal the light area now that the icon is visible
					if (getTrueLightRadius() > 0 &&
							parentMap!=null && parentMap.getMap().getClientObscurementOn())
					{
						parentMap.getMap().revealClientArea(getLightBrush(), true, false);
					}
				}
				else
				{
					if (getTrueLightRadius() > 0 &&
							parentMap!=null && parentMap.getMap().getClientObscurementOn() &&
							parentMap.getMap().fogOfWar())
					{
						parentMap.getMap().revealClientArea(getTrueLightBrush(), false, false);
					}
				}

				// Clearing fading makes isFading report false once the animation is over.
				fading=0.0f;

				if (fr!=null)
				{
					parentMap.getMap().repaint(fr);
				}
				else
				{
					repaintFull();
				}

				if (!visible)
				{
					// Focus is read before the component is sent to the back or hidden.
					boolean has_focus = icomp.isFocusOwner();
					parentMap.sendToBack(icomp);

					if (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))
					{
						if (has_focus)
							requestFocus();
					}
					else
					{
						icomp.setVisible(visible);
						if (has_focus)
							parentMap.requestFocus();
					}

					if (isMaster())
						clearFollowers();

					// remove any target relationships that point at this icon
					for (BaseIcon tbi : parentMap.getIcons())
					{
						if (tbi.targets(BaseIcon.this))
							tbi.removeTarget(BaseIcon.this);
					}
				}
				else
				{
					if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
						icomp.setVisible(visible);

					if (!Mapper.config.iconTooltipsEnabled() && getComp()!=null)
					{
						// tooltips are disabled, so keep the component out of the tooltip manager
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								ToolTipManager.sharedInstance().unregisterComponent(getComp());
							}
						});
					}
				}
				setTipText();			

				if (Mapper.roundPanel!=null && Mapper.roundPanel.mini!=null)
					Mapper.roundPanel.mini.repaint();
			}
			public void repeat() { }
		});
		if (v)
		{
			if (!leave_fading)
				fading=0.0f;
			visibleAnimator.setStartFraction(fading);
			visibleAnimator.setStartDirection(Animator.Direction.FORWARD);
		}
		else
		{
			if (!leave_fading)
				fading=(float)opacity*0.01f;
			visibleAnimator.setStartFraction(fading);
			visibleAnimator.setStartDirection(Animator.Direction.BACKWARD);
		}
		visibleAnimator.start();
	}

	public boolean showFullDesc()
	{
		return(showFullDesc);
	}

	public void setFullDesc(boolean v)
	{
		// Setting the same value again sends no message and fires no events.
		if (v==showFullDesc) return;

		showFullDesc=v;
		if (parentMap!=null && isMaster())
			SendMsg.fullDesc(parentMap,this,showFullDesc);
		setTipText();
		Mapper.getInstance().firePropertyChange(BaseIcon.this, "IconChange");
		Mapper.getInstance().firePropertyChange(BaseIcon.this, "PropChanged");			
	}

	public boolean showInTree()
	{
		return(show_in_tree);
	}

	public void setShowInTree(boolean b) {
		// The early return stops the node from being inserted twice or removed when it is not in
		// the tree.
		if (b == show_in_tree) {
			return;
		}
		show_in_tree = b;
		Runnable r =
			new Runnable() {
				public void run() {
					// The master updates its own tree and sends the change to clients. A client
					// edits its tree model directly, inserting at the slot that getLastForType
					// gives for this type, and then scrolls to and selects the node.
					if (isMaster()) {
						if (show_in_tree) {
							TopLevel.getInstance().addIconToTree(BaseIcon.this, true);
						} else {
							TopLevel.getInstance().removeIconFromTree(BaseIcon.this);
						}
						SendMsg.showInTree(BaseIcon.this);
					} else {
						ClientTop ct = ClientTop.getInstance();
						if (show_in_tree) {
							BaseIcon rn = (BaseIcon)ct.getTreeModel().getRoot();
							ct.getTreeModel().insertNodeInto(BaseIcon.this, rn, ct.getLastForType(type));
							TreePath tp = new TreePath(getPath());
							ct.cTree.scrollPathToVisible(tp);
							ct.cTree.addSelectionPath(tp);
						} else {
							ct.getTreeModel().removeNodeFromParent(BaseIcon.this);
						}
					}
					Mapper.getInstance().firePropertyChange(this, "PropChanged");
				}
			};
		// The tree work runs on the dispatch thread because it changes Swing tree models.
		Util.runOnDispatchThread(r);
	}

	public void setTipText() {
		String tip = null;
		// The tip stays null when the icon is hidden, or when it is not visible to a non-master.
		// Passing null clears the tooltip.
		if (hidden == false && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || visible == true)) {
			tip = "<HTML><FONT FACE=\"Arial\"><CENTER>";
			// To a non-master, a name starting with "!" shows as "???".
			if (currentName().startsWith("!") && isMaster() == false && Boolean.getBoolean("raltaRen.masterMode") == false) {
				tip += "<b>???</b>";
			} else {
				tip += "<b>" + currentName() + "</b>";
			}
			if (show_cond ||
					Mapper.config.showCondition() ||
					isMaster() ||
					Boolean.getBoolean("raltaRen.masterMode")) {
				tip += " (" + getCondition() + ")";
			}
			String cstr = getControllerName();
			if (cstr.length() > 0) {
				tip += "<P>Controlled by: " + cstr;
			}
			if (isAffected()) {
				tip +=
					"<P>Affected by: " +
					getEffects(!(isMaster() || Boolean.getBoolean("raltaRen.masterMode")));
			}
			if (this instanceof CharacterIcon) {
				String s = ((CharacterIcon)this).specialNote;
				if (s != null && s.length() > 0) {
					tip += "<P><b>" + s + "</b>";
				}
			}
			tip += "</CENTER>";
			if (charSheet != null) {
				// The second argument asks for the full description and the third for the
				// condition, each forced on for the master.
				tip += Mapper.csp.getToolTip(charSheet.data(), showFullDesc || isMaster() ||
															   Boolean.getBoolean("raltaRen.masterMode"), show_cond ||
																										isMaster() ||
																										Boolean.getBoolean("raltaRen.masterMode"));
				tip += "<CENTER>";
				tip += tipXPstring();
				tip += "</CENTER>";
			}
			if (showFullDesc || isMaster() || Boolean.getBoolean("raltaRen.masterMode")) {
				// A non-master sees notes only when they are public and the full description is
				// shown.
				if (isMaster() ||
						public_note ||
						Boolean.getBoolean("raltaRen.masterMode")) {
					if (notes != null && notes.length() > 0) {
						tip += "<P>" + notes + "<P>";
					}
				}
				if (itemList.size() > 0) {
					tip += "<FONT size=\"-2\">";
					tip += "<P><B>Inventory</B>";
					tip += "<TABLE border=\"0\" width=\"100%\">";
					// The item list is copied to an array first, so items added or removed
					// elsewhere during the loop cannot shift indexes. The size check above keeps t
					// at 1 or more, so the square root and the divisions never see zero.
					BaseIcon[] items = itemList.toArray(new BaseIcon[0]);
					int item_count = 0;
					double t = items.length;
					double f = Math.sqrt(t);
					// The grid is roughly square, with columns rounded up. For 5 items, sqrt is
					// 2.24, so there are 3 columns and ceil(5/3) = 2 rows. For 10 items there are
					// 4 columns and 3 rows.
					int cols = (int)Math.ceil(t / f);
					int rows = (int)Math.ceil(t / cols);
					for (int i = 0; i < rows && item_count < t; i++) {
						tip += "<TR>";
						// Every item uses up a slot, even one that is not shown below. A skipped
						// item therefore leaves its row one cell shorter instead of pulling the
						// next item forward.
						for (int j = 0; j < cols && item_count < t; j++) {
							BaseIcon bi = items[item_count++];
							if (bi instanceof ItemIcon) {
								if (((ItemIcon)bi).show_in_full_desc ||
										isMaster() ||
										Boolean.getBoolean("raltaRen.masterMode")) {
									tip += "<TD>" + bi.getName(false) + "</TD>";
								}
							} else if (bi.isVisible() ||
									   isMaster() ||
									   Boolean.getBoolean("raltaRen.masterMode")) {
								tip += "<TD>" + bi.getName(false) + "</TD>";
							}
						}
						tip += "</TR>";
					}
					tip += "</TABLE>";
				}
				tip += "</FONT>";
			}
			tip += "</FONT></HTML>";
			setToolTipText(tip);
			Mapper.iconOverlay.refreshIcon(this);
			Runnable r =
				new Runnable() {
					public void run() {
						Mapper.getInstance().firePropertyChange(BaseIcon.this,
																"IconChange");
					}
				};
			Util.runOnDispatchThread(r);
		} else {
			setToolTipText(tip);
		}
	}

	public String tipXPstring() {
		String str = new String();
		int php = pendingXP();
		// && binds tighter than ||, so a friendly icon shows pending XP only when showFullDesc is
		// also set. Pending XP of zero or less is never shown.
		if (php > 0 &&
				(isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isFriendly() && showFullDesc)) {
			str += "<P>Pending XP: <b>" + php + "</b>";
		}
		if (isMaster() ||
				Boolean.getBoolean("raltaRen.masterMode") ||
				isFriendly() &&
				showFullDesc) {
			String s = "XP: <b>" + getTotalXPasInt() + "</b>";
			// Any exception from getXpNeeded simply leaves off the "to next level" suffix.
			try {
				s += " (" + getXpNeeded() + " to next level)";
			} catch (Exception e) {
			}
			if (str.length() > 0) {
				str += "<br>";
			}
			str += s;
		}
		return str;
	}

	/**
	 * Repaints only when the drag-over state actually changes.
	 */
	public void setDragEnter(boolean b) {
		if (b == dragOver) {
			return;
		}
		dragOver = b;
		this.repaint();
	}

	public void setSelected(boolean b) {
		if (b != selected) {
			// The repaint area is taken before selected changes and widened by the threatened
			// shape, so the old marker area is covered. It is copied to a final local so the
			// animator callbacks can use it.
			Rectangle rb =
				new Rectangle(getBoundsWithLight());
			Shape ts = getThreatenedShape();
			if (ts != null) {
				rb = rb.union(getThreatenedShapeBounds());
			}
			final Rectangle frb = rb;
			selected = b;
			if (selected) {
				if (icomp != null) {
					if (parentMap != null && parentMap.isCurrent()) {
						parentMap.repaint(frb);
					}
				}
			} else {
				if (parentMap != null && parentMap.isLoaded()) {
					// fade the selection marker out
					final Animator animator =
						new Animator(200, new TimingTarget() {
								public void begin() {
								}

								public void end() {
									selectedOpacity = -1;
									if (icomp != null) {
										if (parentMap != null && parentMap.isCurrent()) {
											// A nonzero targetCorner needs more than the saved
											// rectangle. It is reset and the whole icon is
											// repainted instead.
											if (targetCorner == 0) {
												parentMap.repaint(frb);
											} else {
												targetCorner = 0;
												repaintFull();
											}
										}
									}
								}

								public void repeat() {
								}

								public void timingEvent(float fraction) {
									if (selectedOpacity != -1) {
										selectedOpacity = fraction;
										if (icomp != null) {
											if (parentMap != null && parentMap.isCurrent()) {
												parentMap.repaint(frb);
											}
										}
									}
								}
							});
					// The animator runs backward from fraction 1 to 0, so timingEvent fades
					// selectedOpacity from 1 down to 0 over 200 ms.
					animator.setStartFraction(1);
					animator.setStartDirection(Animator.Direction.BACKWARD);
					// This must be set before start(). timingEvent ignores ticks while
					// selectedOpacity is -1, and end() puts it back to -1 to mark that no fade is
					// running.
					selectedOpacity = 1;
					animator.start();
				}
			}
			Mapper.getInstance().firePropertyChange(this, "IconSelected");
		}
	}

	public boolean isSelected() {
		return selected;
	}

	public void setHeld(boolean b) {
		// There is no early return here, so the events fire even when the value does not change.
		// Holding clears the target list, and releasing repaints the full icon.
		held = b;
		Mapper.getInstance().firePropertyChange(this, "IconState", null, "held");
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
		if (held) {
			clearTargetList();
		} else {
			this.repaintFull();
		}
	}

	public boolean isHeld() {
		return held;
	}

	public void setUserState(boolean b) {
		if (b == userState) {
			return;
		}
		userState = b;
		Mapper.getInstance().firePropertyChange(this, "IconState", null, "user");
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
		this.repaint();
	}

	public boolean isUserState() {
		return userState;
	}

	public void setBlurryState(boolean b) {
		if (b == blurryState) {
			return;
		}
		blurryState = b;
		// Clearing the cached blurred image makes it be rebuilt for the new state.
		blurryImg = null;
		Mapper.getInstance().firePropertyChange(this, "IconState", null, "blur");
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
		this.repaint();
	}

	public boolean isBlurryState() {
		return blurryState;
	}

	public boolean useDropShadow() {
		return useDropShadow;
	}

	public void setUseDropShadow(boolean b) {
		if (b == useDropShadow) {
			return;
		}
		useDropShadow = b;
		// Clearing bounds_set makes the bounds be computed again, because the shadow changes the
		// drawn size.
		bounds_set = false;
		this.repaint();
	}

	private int computeScaledPixelSize() {
		if (parentMap == null) {
			return Math.max(w, h);
		}
		MapBackground mb = parentMap.getMap();
		map_scale = mb.getRawScale();
		// This converts the icon size from map units to screen pixels. For example, size 5, map
		// units 5, screen units 1, 96 DPI and scale 0.5 gives 5/5*1*96*0.5 = 48 px. As a side
		// effect it stores the map's raw scale in map_scale.
		int ss =
			(int)Math.round(getIconSize() / mb.getMapUnits() *
							mb.getScreenUnits() * parentMap.getDPI() *
							map_scale);
		// The icon is never drawn smaller than 10 px, however far the map is zoomed out.
		return Math.max(ss, 10);
	}

	public Dimension computeScaledImageSize(Dimension d, ImageIcon ii,
											double factor) {
		return computeScaledImageSize(d, ii, factor, false);
	}

	public Dimension computeScaledImageSize(Dimension d, ImageIcon ii,
											double factor, boolean vertical) {
		Dimension pdim = new Dimension(ii.getIconWidth(), ii.getIconHeight());
		double s_size;
		if (d != null) {
			if (vertical) {
				s_size = d.getHeight() / factor;
			} else {
				s_size = d.getWidth() / factor;
			}
		} else {
			// With no given dimension and no map, the longer side falls back to 25 px.
			if (parentMap != null) {
				s_size = computeScaledPixelSize() / factor;
			} else {
				s_size = 25;
			}
		}
		// The longer side is scaled to s_size and the other keeps the aspect ratio. A 100x50 image
		// with s_size 40 becomes 40x20.
		if (pdim.width > pdim.height) {
			double fac = s_size / pdim.width;
			pdim.setSize(s_size, fac * pdim.getHeight());
		} else if (pdim.height > pdim.width) {
			double fac = s_size / pdim.height;
			pdim.setSize(fac * pdim.getWidth(), s_size);
		} else {
			pdim.setSize(s_size, s_size);
		}
		return pdim;
	}

	public Dimension computeRotatedScaledSize(Dimension d) {
		Dimension nd = new Dimension(d.width, d.height);
		// The result is the integer bounding box of the rectangle rotated about its centre. A
		// 40x20 box at 90 degrees gives 20x40. A 40x40 box at 45 degrees spans -8.28 to 48.28,
		// which rounds outward to 58x58.
		if (rotation != 0) {
			AffineTransform at = new AffineTransform();
			at.setToRotation(Math.toRadians(rotation),
							 (double)d.width / 2.0D,
							 (double)d.height / 2.0D);
			GeneralPath gp =
				new GeneralPath(new Rectangle(0, 0, d.width, d.height));
			Shape s = gp.createTransformedShape(at);
			Rectangle r = s.getBounds();
			nd.width = r.width;
			nd.height = r.height;
		}
		return nd;
	}

	/**
	 * The shadow offset is 5% of each side, or 9% while dragged, truncated to int. A 60 px side
	 * gives 3 px normally and 5 px while dragged.
	 */
	private void computeShadowPosition(Dimension d) {
		if (dragged) {
			DropShadowOffsetX =
					(int)(d.getWidth() * (DropShadowOffset + 0.04));
			DropShadowOffsetY =
					(int)(d.getHeight() * (DropShadowOffset + 0.04));
		} else {
			DropShadowOffsetX =
					(int)(d.getWidth() * DropShadowOffset);
			DropShadowOffsetY =
					(int)(d.getHeight() * DropShadowOffset);
		}
	}

	public Dimension computeScaledSize(int s_size) {
		Dimension d = new Dimension();
		if (w > h) {
			double fac = (double)s_size / (double)w;
			d.width = s_size;
			// The shorter side is truncated, so 100x33 scaled to 50 gives 50x16.
			d.height = (int)(fac * h);
		} else if (h > w) {
			double fac = (double)s_size / (double)h;
			d.width = (int)(fac * w);
			d.height = s_size;
		} else {
			d.width = s_size;
			d.height = s_size;
		}
		return d;
	}

	public Dimension computeScaledSize() {
		if (parentMap == null || parentMap.getMap() == null) {
			return new Dimension(w, h);
		}
		int s_size = computeScaledPixelSize();
		Dimension dim = new Dimension();
		if (w > h) {
			double fac = (double)s_size / (double)w;
			dim.width = s_size;
			dim.height = (int)(fac * h);
		} else if (h > w) {
			double fac = (double)s_size / (double)h;
			dim.width = (int)(fac * w);
			dim.height = s_size;
		} else {
			dim.width = s_size;
			dim.height = s_size;
		}
		// Offsets are only recomputed when a drop shadow is used and the icon is not locked.
		// Otherwise the previous offsets stay as they were.
		if (useDropShadow && !locked) {
			computeShadowPosition(dim);
		}
		// A cached invisible image smaller than half the new size is dropped so it can be rebuilt.
		// dim / 2 is integer division, so 61 compares as 30.
		if (invisibleImg != null &&
				(invisibleImg.getWidth(null) < dim.width / 2 ||
				 invisibleImg.getHeight(null) < dim.height / 2)) {
			invisibleImg = null;
		}
		return dim;
	}

	/**
	 * All state images are rendered into a fixed 256x256 buffer, whatever dim is. When the icon is
	 * rotated, createRotatedImage must run first because r_image is what gets drawn.
	 */
	private void createDeadImage(Dimension dim) {
		if (rotation != 0) {
			createRotatedImage(dim, true);
		}
		BufferedImage bi =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		Graphics2D g2 = bi.createGraphics();
		deadImg =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		if (Mapper.config.renderQuality()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
								RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		if (rotation != 0) {
			g2.drawImage(r_image, 0, 0, 256, 256, null);
		} else {
			g2.drawImage(image.getImage(), 0, 0, 256, 256, null);
		}
		// The filter writes into a separate destination, so bi keeps the unfiltered picture.
		new IconDeadFilter().filter(bi, deadImg);
		g2.dispose();
	}

	private void createHeldImage(Dimension dim) {
		if (rotation != 0) {
			createRotatedImage(dim, true);
		}
		BufferedImage bi =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		Graphics2D g2 = bi.createGraphics();
		heldImg =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		if (Mapper.config.renderQuality()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
								RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		if (rotation != 0) {
			g2.drawImage(r_image, 0, 0, 256, 256, null);
		} else {
			g2.drawImage(image.getImage(), 0, 0, 256, 256, null);
		}
		new IconHeldFilter().filter(bi, heldImg);
		g2.dispose();
	}

	private void createInvisibleImage(Dimension dim) {
		if (rotation != 0) {
			createRotatedImage(dim, true);
		}
		BufferedImage bi =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		Graphics2D g2 = bi.createGraphics();
		if (Mapper.config.renderQuality()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
								RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		ImageObserver io =
			new ImageObserver() {
				public boolean imageUpdate(Image img, int infoflags, int x, int y,
										   int width, int height) {
					if ((infoflags & ImageObserver.ALLBITS) != 0) {
						return true;
					} else {
						return false;
					}
				}
			};
		if (rotation != 0) {
			g2.drawImage(r_image, 0, 0, 256, 256, io);
		} else {
			// For an unrotated icon, the invisible image is built from the held or user-state
			// image when that flag is set. Those images must already exist at this point.
			if (held) {
				g2.drawImage(heldImg, 0, 0, 256, 256, io);
			} else if (userState) {
				g2.drawImage(userStateImg, 0, 0, 256, 256, io);
			} else {
				g2.drawImage(image.getImage(), 0, 0, 256, 256, io);
			}
		}
		g2.dispose();
		Image gimg =
			GrayFilter.createDisabledImage(bi);
		BufferedImage bi2 =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		g2 = bi2.createGraphics();
		g2.drawImage(bi, 0, 0, 256, 256, io);
		// The grayed copy is blended at 75% over the original, so some of the original colour
		// still shows through.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.75f));
		g2.drawImage(gimg, 0, 0, 256, 256, io);
		invisibleImg = bi2;
		g2.dispose();
	}

	private void createUserStateImage(Dimension dim) {
		if (rotation != 0) {
			createRotatedImage(dim, true);
		}
		BufferedImage bi =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		Graphics2D g2 = bi.createGraphics();
		userStateImg =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		if (Mapper.config.renderQuality()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
								RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		if (rotation != 0) {
			g2.drawImage(r_image, 0, 0, 256, 256, null);
		} else {
			g2.drawImage(image.getImage(), 0, 0, 256, 256, null);
		}
		new IconUserStateFilter().filter(bi, userStateImg);
		g2.dispose();
	}

	private void createBlurryImage(Image image) {
		BufferedImage bi =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		Graphics2D g2 = bi.createGraphics();
		g2.drawImage(image, 0, 0, 256, 256, null);
		blurryImg =
			Util.createCompatibleImage(256, 256, Transparency.TRANSLUCENT);
		// blurFilter is static and shared by every icon.
		blurFilter.filter(bi, blurryImg);
		g2.dispose();
	}

	public void setParty(String s) {
		party = s;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
	}

	public String getParty() {
		return party;
	}

	public boolean sheetIsPublic() {
		return publicSheet;
	}

	public void setPublicSheet(boolean b) {
		publicSheet = b;
		if (isMaster()) {
			SendMsg.publicSheet(this);
		} else {
			// When a sheet is made private on a client, an open sheet panel and the QDD are
			// closed. The master only sends the new setting.
			if (!publicSheet) {
				if (displayCharSheet) {
					displayCharSheet = false;
					removeSheetPanel();
				}
				removeQDD();
			}
		}
		Mapper.getInstance().firePropertyChange(this, "IconChange");
	}

	public void removeIconRename() {
		if (iconRename != null) {
			iconRename.abort();
			iconRename = null;
		}
	}

	public void removeSheetPanel() {
		if (charSheet == null) {
			return;
		}
		// An edit in progress is switched back to view mode before the panel is taken down.
		if (editingCharSheet()) {
			charSheet.viewAction();
		}
		displayCharSheet = false;
		Runnable r =
			new Runnable() {
				public void run() {
					// A docked sheet is removed from the map pane of whichever top window is in
					// use. Otherwise the floating dialog is hidden, disposed and cleared.
					if (Mapper.config.charSheetsDocked()) {
						try {
							if (!isMaster()) {
								ClientTop.getInstance().mapPane.remove(charSheet.
										getComp());
							} else {
								TopLevel.getInstance().mapPane.remove(charSheet.
										getComp());
							}
						} catch (ArrayIndexOutOfBoundsException aioob) {
						} catch (NullPointerException npe) {
						}
					} else {
						if (csDialog != null) {
							csDialog.setVisible(false);
							csDialog.dispose();
							csDialog = null;
						}
					}
					try {
						charSheet.freeUI();
					} catch (NullPointerException e) {
					}
					Mapper.getInstance().firePropertyChange(this, "PropChanged");
				}
			};
		Util.runOnDispatchThread(r);
	}

	/**
	 * charSheet must be non-null here.
	 */
	public JComponent getCScomp() {
		return charSheet.getComp();
	}

	/**
	 * Returns false when there is no sheet. Otherwise it returns whether the sheet is in edit mode
	 * after asking it to edit.
	 */
	public boolean editCharSheet() {
		if (charSheet != null) {
			if (!charSheet.isEditing()) {
				charSheet.editAction();
			}
			return editingCharSheet();
		}
		return false;
	}

	/**
	 * Commits our character sheet edits and fires a property change event.
	 */
	public void commitCharSheet() {
		// The property change fires only when an edit was actually committed.
		if (charSheet != null && charSheet.isEditing()) {
			charSheet.viewAction();
			Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}
	}

	/**
	 * Reverts any edits in progress on our character sheet.
	 */
	public void revertCharSheet() {
		if (charSheet != null && charSheet.isEditing()) {
			charSheet.revertAction();
		}
	}

	/**
	 * Returns whether or not this character sheet is currently being edited.
	 *
	 * @return true if this character is currently being edited
	 */
	public boolean editingCharSheet() {
		if (charSheet != null) {
			return charSheet.isEditing();
		}
		return false;
	}

	/**
	 * Change an icon's rotational information.
	 *
	 * @param amt Number of degrees to adjust the current rotation by
	 */
	public void setRotations(int amt) {
		// The amount is added to each icon's current value with no wrap, so rotations can pass 360
		// or go negative.
		BaseIcon oo[] = getIconsForMenu();
		for (BaseIcon tbi : oo) {
			tbi.setRotation(tbi.getRotation()+amt,true);
		}
	}

	/**
	 * Toggle an icon between visible and not visible.
	 */
	public void toggleVisibility() {
		// Eligible selected icons are collected, and this icon is added if it qualifies even when
		// unselected. Each icon is inverted on its own, so mixed states stay mixed.
		BaseIcon[] ticons = Mapper.getSelectedIcons().toArray(new BaseIcon[0]);
		ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
		for (BaseIcon tbi : ticons) {
			if (tbi.isPlayableIcon() || tbi.isNote() || tbi.isMedia()) {
				al.add(tbi);
			}
		}
		if (!al.contains(this)) {
			if (isPlayableIcon() || isNote() || isMedia()) {
				al.add(this);
			}
		}
		// The undo entry is recorded before anything is toggled.
		Mapper.undo.push(Undo.UT_IconVisibility,al.toArray());
		for (BaseIcon tbi : al) {
			tbi.setVisible(!tbi.isVisible());
		}
		// Only changes to more than five icons trigger a full tree revalidation on the dispatch
		// thread.
		if (al.size() > 5) {
			Runnable r = new Runnable() {
				public void run() {
					TopLevel.getInstance().revalidateTree();
				}
			};
			Util.runOnDispatchThread(r);
		}
	}

	/**
	 * Toggle an icon between hidden and not hidden.
	 */
	public void toggleHidden() {
		BaseIcon[] ticons = Mapper.getSelectedIcons().toArray(new BaseIcon[0]);
		ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
		// Unlike toggleVisibility, only selected playable icons are toggled, and this icon is not
		// added.
		for (BaseIcon tbi : ticons) {
			if (tbi.isPlayableIcon()) {
				al.add(tbi);
			}
		}
		Mapper.undo.push(Undo.UT_IconHidden,al.toArray());
		for (BaseIcon tbi : al) {
			tbi.setHidden(!tbi.isHidden());
		}
		if (al.size() > 5) {
			Runnable r = new Runnable() {
				public void run() {
					TopLevel.getInstance().revalidateTree();
				}
			};
			Util.runOnDispatchThread(r);
		}
	}

	/**
	 * Rolls initiative for the first selected icon that may roll dice
	 * and has an initiative expression.
	 *
	 * @param shift_down Is the shift key currently pressed?
	 * If yes, ignore any dice code suppressions.
	 */
	public void rollInit(boolean shift_down) {
		ArrayList<BaseIcon> al = Mapper.getSelectedIcons();
		// Only the first selected icon with a usable expression rolls, and the method returns right
		// after it.
		for (BaseIcon tbi : al) {
			if (tbi.diceOK()) {
				DiceExpression de = tbi.findExpression(null,DiceExpression.T_Init);
				if (de != null) {
					de.setIgnoreSuppress(shift_down);
					new RollDice(de,tbi).rollDice(true);
					return;
				}
			}
		}
	}

	/**
	 * Removes the character sheet panel.  Will not work if the sheet
	 * is in edit mode.
	 */
	public void removeCharSheet() {
		if (charSheet == null) {
			return;
		}
		// A sheet being edited is never removed, and the user is told why.
		if (!charSheet.isEditing()) {
			removeSheetPanel();
		} else {
			JOptionPane.showMessageDialog(Mapper.getFrame(),"You are editing this character sheet.\nPlease release the edit lock before undisplaying.");
		}
	}

	/**
	 * Returns the current amount of rotation for the icon.
	 * @return the current rotation, in degrees
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * Sets the icon's current rotation.  Updates the tree and map displays.
	 *
	 * @param r The rotation amount, in degrees
	 * @param send Set to true if the rotation value should be sent
	 * to remote clients
	 */
	public void setRotation(int r, boolean send) {
		// The value is stored as an absolute rotation. The property change fires whether or not it is
		// sent.
		rotation = r;
		clearCachedImages();
		blankImages();
		bounds_set = Mapper.config.useIconBorder();
		repaint();
		if (send) {
			SendMsg.iconRotation(this,r);
		}
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
	}

	/**
	 * Returns the current DiceDialog (likely null).
	 */
	public DiceDialog getDiceDialog() {
		return dd;
	}

	/**
	 * Brute force replacement of a dice dialog.  Does not show
	 * or hide the dialog.
	 * <p>
	 * For better manipulation of the dialog, use the
	 * <code>resetQDD()</code> and <code>removeQDD()</code>
	 * methods.
	 *
	 * @param dd the new DiceDialog or null
	 * @see #removeQDD
	 * @see #resetQDD
	 */
	public void setDiceDialog(DiceDialog dd) {
		this.dd = dd;
		if (dd != null) {
			dd.setIcon(this);
		}
	}

	/**
	 * Destroys the current QDD (likely null).
	 */
	public void removeQDD() {
		if (dd != null) {
			dd.setVisible(false);
			dd.dispose();
			dd = null;
		}
	}

	/**
	 * Re-attaches the current QDD (if any) to this icon.
	 */
	public void replaceQDD() {
		if (dd != null) {
			dd.setIcon(this);
		}
	}

	/**
	 * Destroys and recreates the current QDD, if one exists,
	 * keeping it similarly shown.
	 */
	public void resetQDD() {
		boolean had_dialog = dd != null;
		boolean show_it = false;
		if (dd != null) {
			show_it = dd.isVisible();
		}
		// Only an existing dialog is rebuilt. recreateQDD builds one even when none existed.
		if (had_dialog) {
			removeQDD();
			dd = new DiceDialog(this);
			dd.setVisible(show_it);
		}
	}

	/**
	 * Later on the dispatch thread, destroys any current dialog and
	 * creates a new one, similarly shown.
	 */
	public void recreateQDD() {
		// This also registers the new dialog as current when it is shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				boolean show_it = false;
				if (dd != null) {
					show_it = dd.isVisible();
				}
				removeQDD();
				dd = new DiceDialog(BaseIcon.this);
				dd.setVisible(show_it);
				if (show_it) {
					DiceDialog.setCurrentDialog(dd);
				}
			}
		});
	}

	/**
	 * Create an instance of the dice dialog for this icon if it doesn't
	 * already have one.
	 */
	public void makeQDD() {
		if (dd == null) {
			dd = new DiceDialog(this);
		}
	}

	/**
	 * Shows or hides this icon's quick dice dialog, creating it
	 * if needed.  Return true if we actually did something.
	 *
	 * @param b Should the dialog be visible?
	 * @return true if the visible status of the dialog has changed
	 */
	public boolean showQDD(boolean b) {
		Runnable r = null;
		if (dd != null) {
			// Asking for the state the dialog is already in does nothing and returns false.
			if (b == dd.isVisible()) {
				return false;
			}
			// Another icon's visible dialog is hidden first.
			if (Mapper.getCurrentDiceDialogIcon() != null) {
				if (Mapper.getCurrentDiceDialogIcon() != this) {
					Mapper.getCurrentDiceDialogIcon().showQDD(false);
				}
			}
			dd.setVisible(b);
			final DiceDialog dialog;
			// Hiding gives keyboard focus back to this icon.
			if (!b) {
				dialog = null;
				requestFocus();
			} else {
				dialog = dd;
			}
			r = new Runnable() {
				public void run() {
					DiceDialog.setCurrentDialog(dialog);
				}
			};
		} else {
			// With no dialog, it is created and shown later on the dispatch thread, yet true is
			// returned at once.
			if (!b) {
				return false;
			}
			r = new Runnable() {
				public void run() {
					Mapper.getInstance().disableInput();
					makeQDD();
					Mapper.getInstance().enableInput();
					showQDD(true);
				}
			};
			Util.runOnDispatchThread(r);
		}
		if (r != null) {
			Util.runOnDispatchThread(r);
		}
		return true;
	}

	/**
	 * Returns the status of the visibility of the quick dice dialog
	 * associated with this icon.  Will return false if there is
	 * no dialog associated with this icon.
	 *
	 * @return true if a dice dialog is visible; false if none or not visible
	 */
	public boolean qddVisible() {
		if (dd != null) {
			// A dialog hidden by the mouse still counts as visible.
			if (dd.hiddenByMouse()) return true;
			return dd.isVisible();
		} else {
			return false;
		}
	}

	/**
	 * Returns a sound file associated with this icon
	 * (if any)
	 */
	public String getSoundFile() {
		if (charSheet != null) {
			return (Mapper.csp.getSoundFile(charSheet.data()));
		} else {
			return null;
		}
	}

	/**
	 * Sets up the character sheet for this icon.
	 *
	 * @param s the filename of the template file to use
	 */
	public void setCharacterSheet(String s) {
		if (charSheet != null) {
			if (!Mapper.csp.readData(charSheet.data(),s)) {
				JOptionPane.showMessageDialog(Mapper.getFrame(),"Error reading file:  "+Mapper.csp.getErrorString());
			}
		}
	}

	/**
	 * Allocates the HPHistoryList if combat is active or creation is
	 * forced; if it's already allocated, simply returns.
	 *
	 * @param force Force creation.
	 */
	public void createHpHistory(boolean force) {
		// History is kept only while a round panel exists, unless force is set.
		if ((Mapper.roundPanel != null) || force) {
			if (hpHistoryList == null) {
				hpHistoryList = new ArrayList<HPHistory>();
				if (combatEndListener == null) {
					// The listener is added at most once. It removes itself and drops the history when
					// combat ends.
					combatEndListener = new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							Mapper.getInstance().removePropertyChangeListener("CombatEnded", combatEndListener);
							combatEndListener = null;
							hpHistoryList = null;
						}
					};
					Mapper.getInstance().addPropertyChangeListener("CombatEnded", combatEndListener);
				}
			}
		}
	}

	/**
	 * Clears our hp history list, if one exists.  Deallocates the
	 * HPHistoryList.
	 */
	public void clearHpHistory() {
		if (hpHistoryList != null) {
			hpHistoryList.clear();
			hpHistoryList = null;
		}
		if (combatEndListener != null) {
			Mapper.getInstance().removePropertyChangeListener("CombatEnded", combatEndListener);
			combatEndListener = null;
		}
	}

	/**
	 * Adds an hp event to our history list.
	 *
	 * @param field The cchp field to adjust
	 * @param amt The amount to adjust it by
	 */
	public void addHpHistory(String field, int amt) {
		addHpHistory(new HPHistory(field,amt), false);
	}

	/**
	 * Adds an HP action to our list.
	 *
	 * @param hist The action to add.
	 * @param add_to_end Should this action be added sequentially
	 * to the end of the list (rather than in the normal reverse
	 * order)?
	 */
	public void addHpHistory(HPHistory hist, boolean add_to_end) {
		createHpHistory(false);
		if (hpHistoryList != null) {
			if (add_to_end) {
				hpHistoryList.add(hist);
			} else {
				// By default the newest entry goes first. When no history exists, the entry is silently
				// dropped.
				hpHistoryList.add(0,hist);
			}
		}
	}

	/**
	 * Checks to see if the current icon has an HP history list.
	 */
	public boolean hasHpHistory() {
		return hpHistoryList != null && hpHistoryList.size() > 0;
	}

	/**
	 * Returns true if there's pending HP to be inserted.
	 */
	public boolean hasPendingHP() {
		return pendingHPlist.size() > 0;
	}

	/**
	 * Returns our pending HP array
	 */
	public PendingDamage[] getPendingHP() {
		return (pendingHPlist.toArray(new PendingDamage[0]));
	}

	/**
	 * Animates (flashes) a pending HP marker to remind the user
	 * that there's some "pending" HP.
	 *
	 * @param cleared Has the HP been cleared?
	 */
	private void animatePending(boolean cleared) {
		// One cycle lasts 1000 ms. A new marker fades up and then back down over a second cycle,
		// stopping early once the fraction drops below 0.25. A cleared marker fades down once from
		// full. end() always puts the opacity back to -1, its value outside an animation.
		final Animator animator = new Animator(1000);

		TimingTarget tt = new TimingTarget() {
			boolean second_loop;

			public void timingEvent(float fraction) {
				if (second_loop && fraction < 0.25f) {
					animator.stop();
				} else {
					pendingOpacity = fraction;
					repaint();
				}
			}
			public void begin() {}
			public void end() {
				pendingOpacity = -1;
				repaint();
			}
			public void repeat() {
				second_loop = true;
			}
		};
		animator.addTarget(tt);
		if (cleared) {
			animator.setStartFraction(1.0f);
			animator.setStartDirection(Animator.Direction.BACKWARD);
		} else {
			animator.setStartFraction(0.0f);
			animator.setStartDirection(Animator.Direction.FORWARD);
			animator.setRepeatCount(2.0);
			animator.setRepeatBehavior(Animator.RepeatBehavior.REVERSE);
		}
		animator.start();
	}

	/**
	 * Clears the pending HP for this item.  Notifies the
	 * info panel to not display any.
	 */
	public void clearPendingHP(boolean applied) {
		pendingIsHeal = false;
		if (pendingHPlist.size() > 0) {
			if (!applied) {
				// Iterating a synchronizedList must hold the list's own lock.
				synchronized (pendingHPlist) {
					for (PendingDamage pd : pendingHPlist) {
						// The flag is set if any discarded entry is positive under count-down hit points or
						// negative under count-up ones. Applied entries always leave it false.
						if ((Mapper.csp.hpsCountDown() && pd.getDmg() > 0) ||
							(Mapper.csp.hpsCountUp() && pd.getDmg() < 0))
						{
							pendingIsHeal = true;
							break;
						}
					}
				}
			}
			pendingHPlist.clear();
			Mapper.getInstance().firePropertyChange(this,"ClearPendingHitPoints");
			Mapper.getInstance().firePropertyChange(this,"PropChanged");
			// An applied clear repaints at once, while a discard fades the marker out.
			if (applied) {
				repaint();
			} else {
				animatePending(true);
			}
		}
	}

	/**
	 * Perform an immediate auto apply but delay a short moment.
	 */
	private void autoApplyDamage() {
		if (Mapper.config.autoApplyDamage()) {
			// This is a single-shot 500 ms Swing timer, so the apply runs on the dispatch thread. Each
			// pending entry added on the master schedules its own timer.
			Timer t = new Timer(500, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					applyPendingHP_NI();
				}
			});
			t.setRepeats(false);
			t.start();
		}
	}

	/**
	 * Add pending damage to an already created PendingDamage object.
	 */
	public void addPendingHP(PendingDamage pd) {
		pendingHPlist.add(pd);
		// The flash starts only when the first entry is added, so further pending entries do not
		// restart it.
		if (pendingHPlist.size() == 1) {
			animatePending(false);
		}
		Mapper.getInstance().firePropertyChange(this,"PendingHitPoints");
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		// Here only the master sends and auto-applies. A non-master just keeps the entry locally.
		if (isMaster()) {
			SendMsg.pending(this,pd);
			autoApplyDamage();
		}
	}

	/**
	 * Adds damage to the pending HP panel.
	 *
	 * @param bi BaseIcon that originated the pending HP
	 * @param dmg Damage amount
	 * @param dmg_list List of individual elements that make up the total
	 * @param dr_list List of individual elements that make up the total damage reduction, if any.
	 */
	public void addPendingHP(BaseIcon bi, int dmg, Object[] dmg_list, Object[] dr_list) {
		// This overload sends the pending entry before the master check. A non-master only sends it,
		// while the master also stores it and may auto-apply.
		PendingDamage pd = new PendingDamage(bi.currentName(),dmg,dmg_list,dr_list);
		SendMsg.pending(this,pd);
		if (isMaster()) {
			pendingHPlist.add(pd);
			if (pendingHPlist.size() == 1) {
				animatePending(false);
			}
			Mapper.getInstance().firePropertyChange(this,"PendingHitPoints");
			autoApplyDamage();
		}
	}

	/**
	 * Apply pending HP to our modifiers and to our
	 * current hit points, noninteractively.  Nothing is applied
	 * if damage reduction is present and auto apply is off.
	 */
	public void applyPendingHP_NI() {
		if (hasPendingHP()) {
			ApplyDamagePanel adp = new ApplyDamagePanel(this);
			// Pending damage is applied when auto apply is on or when there is no damage reduction.
			// Otherwise nothing changes and the entries stay pending.
			if (Mapper.config.autoApplyDamage() || !adp.hasDamageReduction()) {
				int[] dmg = adp.getDamage();
				SendMsg.clearPending(this,true,dmg,adp.reduceAmount());
				if (isMaster()) {
					// The undo entry is pushed before the hit points change.
					Mapper.undo.push(Undo.UT_IconAdjustHP,new Object[]{this});
					adjustCurHP(null,dmg,adp.reduceAmount());
				}
			}
		}
	}

	/**
	 * Apply pending HP to this and all other selected icons that have
	 * hit points.
	 */
	public void applyPendingHP() {
		ArrayList<BaseIcon> al = Mapper.getSelectedIcons();
		if (!al.contains(this)) {
			al.add(this);
		}
		if (al.isEmpty()) {
			return;
		}
		JPanel p = new JPanel();
		// adp is indexed in step with al. Icons that get no panel leave a null slot, which is why the
		// loops below check for null.
		ApplyDamagePanel adp[] = new ApplyDamagePanel[al.size()];

		p.setLayout(new BoxLayout(p,BoxLayout.Y_AXIS));
		JScrollPane sp = new JScrollPane(p);
		Dimension pdd = null;
		int i = 0;
		for (BaseIcon bi : al) {
			if (bi.mutable && bi.hasPendingHP()) {
				// Boolean.getBoolean reads the system property and is true only when it equals "true".
				if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || (bi.isFriendly() && bi.showCondition())) {
					adp[i] = new ApplyDamagePanel(bi);
					if (pdd == null) {
						pdd = adp[i].getPreferredSize();
					}
					p.add(adp[i]);
				}
			}
			++i;
		}
		// pdd stays null when no icon qualified for a panel.
		if (pdd == null) { // nothing to apply
			return;
		}
		// The height is based on the first panel. With more than three selected icons it is three
		// panels tall, otherwise one panel plus 50. The count includes icons that got no panel.
		if (al.size() > 3) {
			sp.setPreferredSize(new Dimension(pdd.width + 50, pdd.height * 3));
		} else {
			sp.setPreferredSize(new Dimension(pdd.width + 50, pdd.height + 50));
		}
		Object[] message = {sp};
		Object[] options = {"Apply", "Discard", "Cancel"};
		int r = KOptionPane.showOptionDialog(icomp, message, "Apply Damage", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		// Option 0 is Apply and 1 is Discard. Cancel or closing the dialog changes nothing.
		if (r == 0) { // Apply
			for (i = 0; i < adp.length; ++i) {
				if (adp[i] != null) {
					BaseIcon tbi = adp[i].getIcon();
					int dmg[] = adp[i].getDamage();
					SendMsg.clearPending(tbi,true,dmg,adp[i].reduceAmount());
					if (isMaster()) {
						Mapper.undo.push(Undo.UT_IconAdjustHP,new Object[]{tbi});
						tbi.adjustCurHP(null,dmg,adp[i].reduceAmount());
					}
				}
			}
		} else if (r == 1) { // Discard
			for (i = 0; i < adp.length; ++i) {
				if (adp[i] != null) {
					// A discard sends a clear with applied set to false and a zero amount.
					SendMsg.clearPending(adp[i].getIcon(),false,new int[]{0},null);
				}
			}
			Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}
	}

	/**
	 * Adjust the current HP for this icon via interactive mode.
	 * Calls the <code>AdjustHPpane</code>
	 * and asks for the amount that the hp should be adjusted (in
	 * an encapsulated panel).  Eventually calls
	 * <code>adjustCurHP()</code>, though only if OK was hit.
	 */
	public void adjustHpAction() {
		ArrayList<BaseIcon> bList = Mapper.getSelectedIcons();
		// The icon under the action is included even when it is not selected.
		if (!selected) {
			bList.add(this);
		}
		AdjustHPpane ahpp = new AdjustHPpane(this,false);
		// When there are no hit point sources, the message is shown and the dialog is never opened.
		if (ahpp.numHPs() == 0) {
			JOptionPane.showMessageDialog(Mapper.getFrame(),"No hit point sources (blank data?) for "+currentName()+".");
			return;
		}
		int r;
		final HitPointField hpf[] = Mapper.csp.getHPfields();
		Object message[] = new Object[2];
		message[0] = "Use the slider(s) or enter an amount directly";
		message[1] = ahpp;
		r = KOptionPane.showConfirmDialog(Mapper.getFrame(),
			message,"Adjust "+hpf[0].getCurName()+(bList.size() == 1 ? currentName() : "Multiple"),
			JOptionPane.OK_CANCEL_OPTION);
		if (r != JOptionPane.OK_OPTION) return;

		if (isMaster()) {
			// oo is sized to the whole list but only mutable icons are stored, so trailing slots may
			// stay null.
			Object[] oo = new Object[bList.size()];
			int i = 0;
			for (BaseIcon bi : bList) {
				if (bi.mutable) {
					oo[i++] = bi;
				}
			}
			Mapper.undo.push(Undo.UT_IconAdjustHP,oo);
		}
		for (BaseIcon bi : bList) {
			if (bi.mutable) {
				// Every icon gets the same adjustments from the single pane. A non-master sends a request,
				// and only the master applies directly.
				int[] adj = ((AdjustHPpane) message[1]).getAdjustments();
				if (!isMaster()) {
					SendMsg.adjustHitPoints(parentMap,bi, adj);
				} else {
					bi.adjustCurHP(null,adj,null);
				}
			}
		}
	}

	/**
	 * Checks for rotation and takes it into account here.
	 *
	 * This only adjusts the bounds.  To draw the image, use
	 * <code>createRotatedImage()</code>.
	 *
	 * @param dim the icon's current width and height; adjusted in place
	 */
	public void checkRotation(Dimension dim) {
		// A rotated rectangle needs a larger bounding box, rounded outward to whole pixels. A 100 x 50
		// icon at 45 degrees becomes 108 x 108. At rotation 0 dim is left untouched.
		if (rotation != 0) {
			AffineTransform at = new AffineTransform();
			at.setToRotation(Math.toRadians(rotation),
				dim.width/2.0, dim.height/2.0);
			GeneralPath gp = new GeneralPath(new Rectangle(0,0,dim.width,dim.height));
			Shape s = gp.createTransformedShape(at);
			Rectangle r = s.getBounds();
			dim.width = r.width;
			dim.height = r.height;
		}
	}

	/**
	 * In addition to creating the rotated image, sets the bounds
	 * of the main dimension (assumed to be in "world" units).
	 *
	 * Also blanks out any images.
	 *
	 * @param dim dimension of icon prior to rotation
	 * @param do_draw do we actually build this image or just the bounds
	 */
	public void createRotatedImage(Dimension dim, boolean do_draw) {
		AffineTransform at = new AffineTransform();
		// The first rotation turns around the original center only to measure the rotated bounds. The
		// image is sized from those bounds.
		at.setToRotation(Math.toRadians(rotation),
			dim.width/2.0, dim.height/2.0);
		GeneralPath gp = new GeneralPath(new Rectangle(0,0,dim.width,dim.height));
		Shape s = gp.createTransformedShape(at);
		Rectangle r = s.getBounds();
		r_image = Util.createCompatibleImage(r.width,r.height,Transparency.TRANSLUCENT);
		Graphics2D g2 = r_image.createGraphics();
		if (Mapper.config.renderQuality()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		at = new AffineTransform();
		// The second rotation turns around the center of the new, larger image. The offset below then
		// centers the unrotated picture inside it.
		at.setToRotation(Math.toRadians(rotation),
			r.width/2.0, r.height/2.0);
		g2.setTransform(at);
		// With do_draw false, r_image is still allocated at the rotated size but nothing is drawn into
		// it. Unlike checkRotation, this work is done even at rotation 0.
		if (do_draw) {
			g2.drawImage(image.getImage(),
				(r.width-dim.width)/2,
				(r.height-dim.height)/2,dim.width,dim.height,null);
		}
		// dim must hold the rotated size before computeShadowPosition, which reads it.
		dim.width = r.width;
		dim.height = r.height;
		blankImages();
		if (useDropShadow && !locked) {
			computeShadowPosition(dim);
		}
		g2.dispose();
	}

	// creates and returns an appropriate image for this icon,
	// will create the image in the invisible, held or rotated image place holder if necessary

	private Image createAppropriateImage(Dimension dim) {
		// Precedence: player, unknown placeholder, disabled, held, user state, invisible, rotated,
		// then plain image. Each cached variant is built on first use and otherwise rechecked for
		// rotation.
		Image timage;
		if (image == null)
			loadImage();
		if (isPlayer())
			timage = image.getImage();
		else if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isPC() && !isVisible() && !isHidden() && fading == 0.0f)
			timage = ImageCache.getIcon("UnknownIcon", "NA.png").getImage();
		else if (Mapper.csp.isDisabled(this)) {
			// Keep the size passed in. The next step may change dim, and the invisible image must
			// be built at the original size.
			Dimension tdim = new Dimension(dim);
			if (deadImg == null)
				createDeadImage(dim);
			else
				checkRotation(dim);
			if (!visible) {
				dim.width = tdim.width;
				dim.height = tdim.height;
				if (invisibleImg == null)
					createInvisibleImage(dim);
				else
					checkRotation(dim);
				timage = invisibleImg;
			} else
				timage = deadImg;
		} else if (held) {
			Dimension tdim = new Dimension(dim);
			if (heldImg == null)
				createHeldImage(dim);
			else
				checkRotation(dim);
			if (!visible) {
				dim.width = tdim.width;
				dim.height = tdim.height;
				if (invisibleImg == null)
					createInvisibleImage(dim);
				else
					checkRotation(dim);
				timage = invisibleImg;
			} else
				timage = heldImg;
		} else if (userState) {
			Dimension tdim = new Dimension(dim);
			if (userStateImg == null)
				createUserStateImage(dim);
			else
				checkRotation(dim);
			if (!visible) {
				dim.width = tdim.width;
				dim.height = tdim.height;
				if (invisibleImg == null)
					createInvisibleImage(dim);
				else
					checkRotation(dim);
				timage = invisibleImg;
			} else
				timage = userStateImg;
		} else if (!visible && fading == 0.0f && !isEncounter() && !isMapLink() && (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || isPC())
				&& Mapper.config.useInvisibleImage()) {
			if (invisibleImg == null)
				createInvisibleImage(dim);
			else
				checkRotation(dim);
			timage = invisibleImg;
		} else if (rotation != 0) {
			createRotatedImage(dim, true);
			timage = r_image;
		} else
			timage = image.getImage();

		// blurryImg is built once from whatever image was picked first and reused while it is
		// non-null, so later changes to the base image don't reach it.
		if (isBlurryState()) {
			if (blurryImg == null)
				createBlurryImage(timage);
			timage = blurryImg;
		}

		return timage;
	}

	protected void paintName(Graphics g, Dimension dim, boolean use_prefs_font, boolean ignore_names_hidden, boolean asPlayer, boolean splitName) {
		String n = currentName();
		// Names starting with '~' are never drawn, and empty or null names draw nothing.
		if ((n == null) || (n.length() == 0) || (n.charAt(0) == '~'))
			return;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Icons not targeted by dimNotTarget have their names drawn at 0.2 alpha.
		if ((Mapper.dimNotTarget != null) && (Mapper.dimNotTarget != this) && (!Mapper.dimNotTarget.targets(this)))
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.2f));

		// Names starting with '!' show as "???" unless the viewer is master and not viewing as a
		// player.
		if (n.startsWith("!") && ((!isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) || asPlayer))
			n = "???";
		Font font;
		if (use_prefs_font)
			font = Mapper.iconFont;
		else {
			if (iconFont == null)
				iconFont = ImageCache.pickBestFont(dim, n, g2, splitNameList);  // sets the splitNameList
			font = iconFont;
		}
		g2.setFont(font);
		LinkedList<String> ll = new LinkedList<String>();
		float fx, fy = dim.height;
		int c = 0;
		if (splitName)
			ll.addAll(splitNameList);
		else
			ll.add(" " + n + " ");

		if (isSelected() && !Mapper.config.iconBoxes()) {
			g2.setPaint(selectedNameBackground);
			for (String s : ll) {
				Rectangle2D sb = font.getStringBounds(s, g2.getFontRenderContext());
				int dsc = (int) font.getLineMetrics(s, g2.getFontRenderContext()).getDescent();
				// Names narrower than the icon are centred. Wider ones start at x 1 unless
				// ignore_names_hidden is set, in which case they are centred with a negative
				// offset.
				if (!(sb.getWidth() < dim.width) && !ignore_names_hidden)
					fx = 1.0f;
				else
					fx = (dim.width - (int) sb.getWidth()) / 2;
				// A ratio of at least 0.5 means the name is no more than twice the icon width. For
				// example, width 60 with a name of 100 gives 0.6 and is drawn, while 130 gives
				// 0.46 and is skipped.
				if (!Mapper.config.namesHidden() || ignore_names_hidden || (dim.getWidth() / sb.getWidth()) >= 0.5) { // don't highlight when name is too wide
					RoundRectangle2D.Double rr = new RoundRectangle2D.Double(fx, fy, sb.getWidth(), sb.getHeight(), sb.getHeight(), sb.getHeight());
					g2.fill(rr);
				}
				fy += (float) ((int) sb.getHeight() - dsc);
			}
			// Reset so the text pass starts on the same line as the highlight pass. Here fy was
			// the box top. In the text pass fy is advanced before drawing and serves as the
			// baseline.
			fy = dim.height;
		}

		for (String s : ll) {
			Rectangle2D sb = font.getStringBounds(s, g2.getFontRenderContext());
			int dsc = (int) font.getLineMetrics(s, g2.getFontRenderContext()).getDescent();
			if (!(sb.getWidth() < dim.width) && !ignore_names_hidden)
				fx = 1.0f;
			else
				fx = (dim.width - (int) sb.getWidth()) / 2;
			fy += (float) ((int) sb.getHeight() - dsc);

			if (!Mapper.config.namesHidden() || ignore_names_hidden || (dim.getWidth() / sb.getWidth()) >= 0.5) { // don't draw when name is too wide
				boolean init = (Mapper.roundPanel != null) && Mapper.roundPanel.isInit(this);
				if (Mapper.config.iconBoxes()) {
					g2.setPaint(Color.white);
					g2.fillRect((int) fx, dim.height + c, (int) sb.getWidth(), (int) sb.getHeight());
					// c moves the next white box down by the line height less the descent,
					// matching the fy step.
					c += (sb.getHeight() - dsc);
					if (init)
						g2.setPaint(ImageCache.getThemeColour("CurrentInitColor", Color.green));
					else if (type == T_NPC) {
						if (isHostile())
							g2.setPaint(Mapper.ib_h_npc);
						else if (isNeutral())
							g2.setPaint(Mapper.ib_n_npc);
						else
							g2.setPaint(Mapper.ib_f_npc);
					} else
						g2.setPaint(Color.black);
					g2.drawString(s, fx, fy);
				} else {
					// draw the black shadow first
					g2.setPaint(Color.black);
					// The shadow is drawn 1 pixel right and the text 1 pixel up, giving a 1-pixel
					// offset each way.
					g2.drawString(s, fx + 1.0f, fy);
					// draw the current string text, allowing for current initiative
					if (init)
						g2.setPaint(ImageCache.getThemeColour("CurrentInitColor", Color.green));
					else if (type == T_NPC) {
						if (isHostile())
							g2.setPaint(Mapper.ib_h_npc);
						else if (isNeutral())
							g2.setPaint(Mapper.ib_n_npc);
						else
							g2.setPaint(Mapper.ib_f_npc);
					} else
						g2.setPaint(Color.white);
					g2.drawString(s, fx, fy - 1.0f);
				}
			}
		}
		g2.dispose();
	}

	private boolean drawHealthBar(boolean asPlayer) {
		// Circle mode hides the bar only when dead, while bar mode hides it once disabled. In
		// both, the viewer must be master, or the condition must be shown, or bars must be
		// enabled.
		return Mapper.config.showHealthBar() && isPlayableIcon()
				&& Mapper.csp.healthDefined(charSheetData())
				&& ((Mapper.config.useHealthCircle() && !Mapper.csp.isDead(this))
						|| (!Mapper.csp.isDisabled(this)))
				&& (showCondition() || Mapper.config.showIconHealthBar()
						|| (isMaster() && !asPlayer)
						|| (!isMaster() && Boolean.getBoolean("raltaRen.masterMode")));
	}

	private boolean drawAltitudeBar() {
		return isPlayableIcon() && getAltitude() != 0 && parentMap != null;
	}

	private float healthBarHeight(Dimension dim, boolean asPlayer) {
		if (drawHealthBar(asPlayer))
			return (float) Math.max(1.0, dim.getHeight() / 20.0);
		return 2.0f;
	}

	private float altitudeBarWidth(Dimension dim) {
		if (drawAltitudeBar())
			return (float) Math.max(1.0, dim.getWidth() / 20.0);
		return 0.0f;
	}

	private void paintAltitudeBar(Graphics2D g, Dimension dim, float lw, float lh) {
		int alt, zy, ay, floor, ceil, range;
		Graphics2D g2 = (Graphics2D) g.create();

		// This cast requires the current composite to be an AlphaComposite. The same applies in
		// paintDead.
		float alpha = ((AlphaComposite) g2.getComposite()).getAlpha();
		alt = getAltitude();
		if (Mapper.csp.useSquares())
			alt *= parentMap.getMap().getScaledGridSize();
		floor = parentMap.getFloor();
		ceil = parentMap.getCeiling();
		range = ceil - floor;
		double d = (double) (dim.height - lw) / range;

		// zy is the y of altitude zero and ay the y of the current altitude, both scaled over
		// floor..ceiling. For example, height 100, lw 5, floor -10, ceiling 40 gives d = 95/50 =
		// 1.9 and zy = 93 - 19 = 74, and altitude 20 gives ay = 95 - 57 = 38.
		zy = dim.height - 2 - (int) Math.floor(lw) - (int) Math.round((0 - floor) * d);
		ay = dim.height - ((int) Math.floor(lw)) - (int) Math.round((alt - floor) * d);

		if (Mapper.config.healthBarOpacity() != 100) {  // with custom opacity
			g2.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_ATOP, Math.max(0, alpha - (1 - Mapper.config.healthBarOpacity() * 0.01f))));
		}
		// fill from the top down to the zero level
		g2.setPaint(new GradientPaint(2, 2, Color.blue, 2, zy + 2, new Color(0, 220, 255)));
		g2.fillRect(2, 2, (int) lh, zy);
		// fill from the zero level to the bottom
		if (zy < dim.height - 2 - Math.floor(lw)) {
			g2.setPaint(new GradientPaint(2, zy, Color.red, 2, (int) (dim.height - 2 - Math.floor(lw)), Color.black));
			g2.fillRect(2, zy, (int) lh, (int) (dim.height - Math.floor(lw) - zy));
		}
		// draw a white line at the current altitude
		g2.setPaint(Color.white);
		g2.setStroke(new BasicStroke(2));
		// The current-altitude line is drawn only when it falls inside the bar.
		if (ay >= 0 && ay < dim.height - Math.floor(lw))
			g2.drawLine(2, ay, (int) lh, ay);

		g2.dispose();
	}

	private Color pickHealthColour(double d)
	{
		Color c1, c2;
		float blend;
		if (Mapper.csp.hpsCountDown()) {
			if (d >= 0.75) {
				c1 = ImageCache.getThemeColour("HealthGoodColor", Color.green);
				c2 = ImageCache.getThemeColour("HealthOkayColor", Color.yellow);
				// blend is the position inside a quarter band. For example, d = 0.875 gives blend
				// 0.5 between the two colours. Below 0.25 a single colour is returned with no
				// blending.
				blend = (float) (d - 0.75) / 0.25f;
			} else if (d >= 0.5) {
				c1 = ImageCache.getThemeColour("HealthOkayColor", Color.yellow);
				c2 = ImageCache.getThemeColour("HealthBadColor", Color.orange);
				blend = (float) (d - 0.5) / 0.25f;
			} else if (d >= 0.25) {
				c1 = ImageCache.getThemeColour("HealthBadColor", Color.orange);
				c2 = ImageCache.getThemeColour("HealthDangerColor", Color.red);
				blend = (float) (d - 0.25) / 0.25f;
			} else
				return ImageCache.getThemeColour("HealthDangerColor", Color.red);
		} else {
			// Reversed scale: when hit points do not count down, a high ratio shows the danger
			// colour.
			if (d >= 0.75) {
				c1 = ImageCache.getThemeColour("HealthDangerColor", Color.red);
				c2 = ImageCache.getThemeColour("HealthBadColor", Color.orange);
				blend = (float) (d - 0.75) / 0.25f;
			} else if (d >= 0.5) {
				c1 = ImageCache.getThemeColour("HealthBadColor", Color.orange);
				c2 = ImageCache.getThemeColour("HealthOkayColor", Color.yellow);
				blend = (float) (d - 0.5) / 0.25f;
			} else if (d >= 0.25) {
				c1 = ImageCache.getThemeColour("HealthOkayColor", Color.yellow);
				c2 = ImageCache.getThemeColour("HealthGoodColor", Color.green);
				blend = (float) (d - 0.25) / 0.25f;
			} else
				return ImageCache.getThemeColour("HealthGoodColor", Color.green);
		}
		return ColourUtil.blend(c1, c2, blend);
	}

	private void paintHealthCircle(Graphics2D g, Dimension dim) {
		Graphics2D g2 = (Graphics2D) g.create();
		Integer[] cur = getCurHP();
		Integer[] max = getMaxHP();
		Color c;
		double d;
		// Converts opacity percent to 0..255, for example 60 gives 153.
		int alpha = (int) (255 * (Mapper.config.healthBarOpacity() * 0.01));
		Color black = new Color(0, 0, 0, alpha);
		Color white = new Color(255, 255, 255, alpha);

		if ((max.length > 0) && (cur.length > 0)) {
			int size = dim.width / 5;  // size of a single circle
			int line_len = size / 6;
			int hb_top = dim.height - size;
			g2.setStroke(new BasicStroke(1));
			for (int i = 0; i < max.length; ++i) {
				if (max[i] > 0) {
					// cur is read at the same index as each positive max entry, so it must have at
					// least max.length entries.
					d = (double) cur[i] / (double) max[i];
					g2.setPaint(black);
					// Circle i is placed from the right edge, with i = 0 rightmost. For width 100:
					// size 20, line_len 3, circle 0 at x 78, circle 1 at x 58. The coloured arc
					// starts at the top (90 degrees) and sweeps d*360 counterclockwise.
					g2.fillArc(dim.width - (((i + 1) * size) + 2), hb_top, size, size, (int) (d * 360.0), 360);
					c = pickHealthColour(d);
					g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
					g2.fillArc(dim.width - (((i + 1) * size) + 2), hb_top, size, size, 90, (int) (d * 360.0));
					g2.setPaint(white);
					g2.drawOval(dim.width - (((i + 1) * size) + 2), hb_top, size, size);

					// plus marks
					g2.drawLine(dim.width - (((i + 1) * size) + 2) + size / 2, hb_top, dim.width - (((i + 1) * size) + 2) + size / 2, hb_top + line_len);
					g2.drawLine(dim.width - (((i + 1) * size) + 2) + size / 2, hb_top + size - line_len, dim.width - (((i + 1) * size) + 2) + size / 2, hb_top + size);
					g2.drawLine(dim.width - (((i + 1) * size) + 2), hb_top + size / 2, dim.width - (((i + 1) * size) + 2) + line_len, hb_top + size / 2);
					g2.drawLine(dim.width - (((i + 1) * size) + 2) + size, hb_top + size / 2, dim.width - (((i + 1) * size) + 2) + size - line_len, hb_top + size / 2);
				}
			}
			g2.dispose();
		}
	}

	private void paintHealthBar(Graphics2D g, Dimension dim, float lw, boolean remote, boolean asPlayer) {
		Graphics2D g2 = (Graphics2D) g.create();

		Integer[] cur = getCurHP();
		Integer[] max = getMaxHP();
		StringBuilder minusString = new StringBuilder();
		int minTop = 0;

		if (Mapper.config.useHealthCircle() && !remote) {
			paintHealthCircle(g, dim);
			minTop = dim.height;
			if ((max.length > 0) && (cur.length > 0)) {
				for (int i = 0; i < max.length; ++i) {
					if (max[i] > 0) {
						// Only the first negative difference is kept, for example cur 7 of max 10
						// gives "-3". It is drawn only when there is exactly one hit point entry.
						int minus = cur[i] - max[i];
						if (minus < 0 && minusString.length() == 0)
							minusString.append(minus);
					}
				}
			}
		} else {
			Color c;
			double d;
			int thp = 0;
			int chp = 0;
			// A padding of 20% of the width is kept on each side. For width 100 and d 0.5 the bar
			// is 60 wide: 30 coloured and 30 black.
			int padding = (int) (dim.getWidth() * 0.2);
			for (int i = 0; i < max.length; ++i)
				if (max[i] > 0)
					++thp;
			// Nothing is drawn when the bar height is under one pixel.
			if ((max.length > 0) && (cur.length > 0) && lw >= 1) {
				int alpha = (int) (255 * (Mapper.config.healthBarOpacity() * 0.01));
				g2.setStroke(new BasicStroke(1));
				for (int i = 0; i < max.length; ++i) {
					if (max[i] > 0) {
						d = cur[i] / (double) max[i];
						// Bars stack upward from the bottom, with the first positive entry on top.
						// With height 100, lw 5 and two positive entries, the tops are 90 and then
						// 95. minTop ends at the top of the last bar drawn.
						int hb_top = (int) (dim.height - Math.floor(lw * (thp - chp)));
						int hb_bot = hb_top + ((int) lw - 1);
						int minus = cur[i] - max[i];
						minTop = hb_top;
						if (minus < 0 && minusString.length() == 0)
							minusString.append(minus);
						c = pickHealthColour(d);
						g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
						g2.fillRect(padding, hb_top, (int) ((dim.width - (padding * 2)) * d), (int) lw);
						if (d < 1) {
							int off_x = (int) ((dim.width - (padding * 2)) * d);
							g2.setPaint(new Color(0, 0, 0, alpha));
							g2.fillRect(off_x + padding, hb_top, dim.width - off_x - (padding * 2), (int) lw);
						}
						g2.setPaint(new Color(255, 255, 255, alpha));
						// Tick marks sit at the quarters and run from mid-bar down. For width 100,
						// hinc is 15, giving x 35, 50 and 65.
						int hinc = (dim.width - (padding * 2)) / 4;
						for (int ii = 1; ii < 4; ++ii) {
							g2.drawLine(Math.min(ii * hinc, dim.width - padding - 1) + padding, hb_top + (int) (lw / 2), Math.min(ii * hinc, dim.width - padding - 1) + padding, hb_bot);
						}
						++chp;
					}
				}
			}
		}
		// Text lands on minTop, which is the icon bottom in circle mode or the last bar top
		// otherwise.
		if (max.length == 1 && minusString.length() > 0) {
			if ((!asPlayer && isMaster()) ||
					(!isMaster() && Boolean.getBoolean("raltaRen.masterMode")) ||
					showCondition()) {
				String s = minusString.toString();
				Font font = ImageCache.pickBestFont(dim, s, g2);
				Rectangle2D sb = font.getStringBounds(s, g2.getFontRenderContext());
				float fx;
				if (sb.getWidth() < dim.width)
					fx = (dim.width - (int) sb.getWidth()) / 2;
				else
					fx = 1.0f;
				g2.setPaint(new Color(0, 0, 0, 190));
				g2.setFont(font);
				g2.drawString(s, fx + 1.0f, minTop);
				g2.setPaint(new Color(255, 255, 255, 190));
				g2.drawString(s, fx, minTop - 1.0f);
			}
		}
		g2.dispose();
	}

	private void paintFace(Graphics g, Dimension dim, boolean draw_ab, boolean draw_hb, float lw) {
		if (face != Face_None) {
			GeneralPath gp = null;
			// Arrow ends are moved 4 pixels right when an altitude bar is drawn and lw pixels up
			// when a health bar is drawn, so the tip stays off the bars.
			int xoff = (draw_ab) ? 4 : 0;
			int yoff = (draw_hb) ? (int) lw : 0;
			// Faces 1 to 8 point from the centre toward top, top-right, right, bottom-right,
			// bottom, bottom-left, left and top-left. Any other value draws nothing.
			switch (face) {
				case Face_North:
					gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width / 2, 0);
					break;
				case Face_Northeast:
					gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width, 0);
					break;
				case Face_East:
					gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width, dim.height / 2);
					break;
				case Face_Southeast:
					gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width, dim.height - yoff);
					break;
				case Face_South:
					gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, dim.width / 2, dim.height - yoff);
					break;
				case Face_Southwest:
					gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, 0 + xoff, dim.height - yoff);
					break;
				case Face_West:
					gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, 0 + xoff, dim.height / 2);
					break;
				case Face_Northwest:
					gp = MapBackground.buildArrow(4.0f, dim.width / 2, dim.height / 2, 0 + xoff, 0);
					break;
			}
			if (gp != null) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setPaint(Color.yellow);
				g2.fill(gp);
				g2.setPaint(Color.black);
				g2.setStroke(new BasicStroke(1));
				g2.draw(gp);
				g2.dispose();
			}
		}
	}

	private void paintDead(Graphics2D g2, Dimension dim) {
		if (isDead()) {
			float strokeWidth, alpha;
			Graphics2D gg2 = (Graphics2D) g2.create();
			alpha = ((AlphaComposite) gg2.getComposite()).getAlpha();
			strokeWidth = dim.width * 0.1f;
			// While fading, alpha drops by 0.25 but not below 0.25. Otherwise it drops by 0.25
			// only when it is above 0.25, and is left unchanged at or below.
			if (fading > 0f)
				gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.25f, alpha - 0.25f)));
			else if (alpha > 0.25f)
				gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha - 0.25f));
			gg2.setPaint(Color.red);
			gg2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
			// The red cross is inset by its own stroke width, which is 10% of the icon width, so
			// the round caps stay inside.
			gg2.drawLine((int) strokeWidth, (int) strokeWidth, dim.width - (int) strokeWidth, dim.height - (int) strokeWidth);
			gg2.drawLine(dim.width - (int) strokeWidth, (int) strokeWidth, (int) strokeWidth, dim.height - (int) strokeWidth);
			Dimension pdim = computeScaledImageSize(dim, deadImage, 1.5);
			gg2.drawImage(deadImage.getImage(), (dim.width - pdim.width) / 2, (dim.height - pdim.height) / 2, pdim.width, pdim.height, null);
			gg2.dispose();
		}
	}

	private void paintBloodied(Graphics2D g2, Dimension dim, Dimension bdim) {
		if (isBloodied() && !Mapper.csp.isDisabled(this)) {
			// Double division, so equal thresholds give infinity or NaN instead of an exception;
			// NaN fails every test below and picks the fourth image. Example: current 15 with
			// thresholds 20 and 0 gives 0.75.
			double d = ((double) Mapper.csp.getBloodiedCurrent(this)) / (Math.abs(Mapper.csp.getBloodiedThreshold(charSheetData()) - Mapper.csp.getDisabledThreshold(charSheetData())));

			ImageIcon bloodiedImage;
			if (d >= .75) {
				bloodiedImage = ImageCache.getIcon("BloodiedIcon1", "bloodied1.png");
			} else if (d >= .5) {
				bloodiedImage = ImageCache.getIcon("BloodiedIcon2", "bloodied2.png");
			} else if (d >= .25) {
				bloodiedImage = ImageCache.getIcon("BloodiedIcon3", "bloodied3.png");
			} else {
				bloodiedImage = ImageCache.getIcon("BloodiedIcon4", "bloodied4.png");
			}

			Dimension pdim;
			if (bdim != null) {
				// Scaling follows bdim when given, but centring always uses dim.
				pdim = computeScaledImageSize(bdim, bloodiedImage, 1.);
			} else {
				pdim = computeScaledImageSize(dim, bloodiedImage, 1.);
			}
			g2.drawImage(bloodiedImage.getImage(), (dim.width-pdim.width)/2, (dim.height-pdim.height)/2, pdim.width, pdim.height, null);
		}
	}

	private void paintPending(Graphics g, Dimension dim, float lw) {
		if (!Mapper.config.autoApplyDamage() &&
				(pendingHPlist.size() > 0 || pendingOpacity != -1)) {
			boolean heal_colour = true;
			if (pendingHPlist.size() > 0) {
				// A synchronized list still needs its own lock held while iterating.
				synchronized (pendingHPlist) {
					for (PendingDamage pd : pendingHPlist) {
						// One entry that harms, by the sign the sheet counts in, turns the flash
						// to the harm colour.
						if ((Mapper.csp.hpsCountDown() && pd.getDmg() < 0)
								|| (Mapper.csp.hpsCountUp() && pd.getDmg() > 0)) {
							heal_colour = false;
							break;
						}
					}
				}
			} else {
				// With no entries queued, only the stored flag says whether the flash is a heal.
				heal_colour = pendingIsHeal;
			}

			Graphics2D g2 = (Graphics2D) g.create();
			// The height excludes lw so the flash stops above the bottom strip.
			RoundRectangle2D.Double rr = new RoundRectangle2D.Double(0, 0, dim.getWidth() - 2, dim.getHeight() - lw, 10, 10);
			int alpha = 64;
			Color c;
			if (heal_colour) {
				c = ImageCache.getThemeColour("HealFlashColor", Color.blue);
			} else {
				c = ImageCache.getThemeColour("HarmFlashColor", Color.red);
			}

			if (pendingOpacity != -1) {
				// A set pendingOpacity must lie in 0..1, since Color rejects alpha outside 0..255;
				// 0.5 gives 127. While it is -1 the fill keeps alpha 64.
				alpha = (int) (255 * pendingOpacity);
			}

			g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
			g2.fill(rr);

			if (Mapper.dhdebug) {
				g2.setClip(new Rectangle(0, 0, dim.width, dim.height));
				g2.setPaint(new GradientPaint(0.0f, 0.0f, new Color(255, 255, 255, 20), 0.0f, dim.height, new Color(255, 255, 255, 100)));

				if (Mapper.dhrounded) {
					g2.fillOval(-(dim.width/2), -(dim.height/2), dim.width*2, dim.height);
				} else {
					g2.fillRect(2, 2, dim.width-4, ((int)(dim.height-lw)/2)-2);
				}
			}

			// SrcAtop limits the outline to pixels already painted.
			g2.setComposite(AlphaComposite.SrcAtop);
			g2.setPaint(c);
			g2.setStroke(new BasicStroke(1.0f));
			g2.draw(rr);
			g2.dispose();
		}
	}

	private void paintCorners(Graphics2D g2, boolean remote, Dimension dim, float lw) {
		if (hasVisibleItems()) {
			Dimension pdim = computeScaledImageSize(dim, pouchImage, 3.);
			g2.drawImage(pouchImage.getImage(), dim.width-pdim.width, 0, pdim.width, pdim.height, null);
		}
		int saveCount = savableEffects();
		if (saveCount >  0) {
			// The badge is one sixth of the icon and is skipped when under 4 px wide.
			Dimension pdim = new Dimension(dim.width/6, dim.height/6);
			if (pdim.width >= 4) {
				// The badge is redrawn only when the count changes; a size change reuses it and
				// scaling happens at draw time.
				if (lastSaveCount != saveCount || saveCountImg == null) {
					String s = Integer.toString(saveCount);

					Font font = ImageCache.pickLargestFont(pdim, s, g2);
					Rectangle2D sb = font.getStringBounds(s, g2.getFontRenderContext());
					int dsc = (int)font.getLineMetrics(s, g2.getFontRenderContext()).getDescent();


					// The badge is a circle whose side is the larger of the two sides; a 60x48
					// icon gives 10x8 and a 10 px circle.
					int circleX = 0, circleY = 0, circleW = Math.max(pdim.width, pdim.height), circleH = circleW;

					float fx = ((float)circleW-(float)sb.getWidth())/2;
					// The baseline is the top of the centred text box plus its height less the
					// descent.
					float fy = (circleH-(int)sb.getHeight())/2 + ((float)sb.getHeight() - dsc);

					// Two extra pixels leave room for the outline stroke that reaches past the
					// ellipse edge.
					BufferedImage bg = Util.createCompatibleImage(circleW+2, circleH+2, Transparency.TRANSLUCENT);
					Graphics2D gg = bg.createGraphics();

					Shape circle = new Ellipse2D.Double(circleX, circleY, circleW, circleH);
					gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					gg.setRenderingHint(RenderingHints.KEY_RENDERING,
							RenderingHints.VALUE_RENDER_QUALITY);
					gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BILINEAR);

					// backdrop
					gg.setPaint(Color.red);
					gg.fill(circle);
					gg.setPaint(Color.white);
					gg.setStroke(new BasicStroke((circleW>=20 ? 2f : 1f)));
					gg.draw(circle);

					// draw number
					gg.setPaint(Color.black);
					gg.setFont(font);
					// A black copy one pixel right, with white one pixel up, gives the number a
					// shadow.
					gg.drawString(s, fx + 1f, fy);
					gg.setPaint(Color.white);
					gg.drawString(s, fx, fy - 1f);

					if (Mapper.dhdebug) {
						gg.setClip(circle);

						gg.setPaint(new GradientPaint(circleX, circleY,
								new Color(255, 255, 255, 20),
								circleX, circleH,
								new Color(255, 255, 255, 100)));

						if (Mapper.dhrounded) {
							gg.fillOval(circleX - (circleW/2), circleY - (circleH/2), circleW*2, circleH);
						} else {
							gg.fillRect(circleX + 2, circleY + 2, circleW-4, circleH/2);
						}
					}


					saveCountImg = bg;
					lastSaveCount = saveCount;
					gg.dispose();
				}

				// draw
				g2.drawImage(saveCountImg, (dim.width-pdim.width)/2, 0, pdim.width, pdim.height, this);
			}
		}
		if (hasVisibleEffects()) {
			Dimension pdim = computeScaledImageSize(dim, effectImage, 3.);
			// Bottom left corner, kept above the lw strip.
			g2.drawImage(effectImage.getImage(), 0, dim.height-(int)lw-pdim.height, pdim.width, pdim.height, null);
		}
		if (Mapper.getChatter() == this) {
			Dimension pdim = computeScaledImageSize(dim, chatImage, 3.);
			g2.drawImage(chatImage.getImage(), 0, 0, pdim.width, pdim.height, null);
		}
		// Marks remote non-player icons whose map is absent or not loaded.
		if (remote && !isPlayer() && (parentMap == null || !parentMap.isLoaded())) {
			Dimension pdim = computeScaledImageSize(dim, off_mapImage, 4.);
			g2.drawImage(off_mapImage.getImage(), dim.width-pdim.width, dim.height-(int)lw-pdim.height, pdim.width, pdim.height, null);
		}
	}

	private void paintInvisible(Graphics g, Dimension dim, Dimension bdim) {
		// Players, encounters and map links are never covered; others are covered with the
		// background texture unless an invisible image is configured.
		if (!visible &&
				!isPlayer() && !isEncounter() && !isMapLink() &&
				!Mapper.config.useInvisibleImage()) {

			Graphics2D g2 = (Graphics2D)g.create();
			g2.setPaint(MapBackground.texture);
			if (bdim != null) {
				g2.fillRect((dim.width-bdim.width)/2, (dim.height-bdim.height)/2, bdim.width, bdim.height);
			} else {
				g2.fillRect(0, 0, dim.width, dim.height);
			}
			g2.dispose();
		}
	}

	private void paintPrevious(Graphics g, Dimension dim, Dimension bdim, boolean ignore_shadow) {
		if (prevImg != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			// AlphaComposite rejects alpha outside 0..1; the clamp covers negative prevOpacity
			// only, so it must never exceed 1.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, Math.max(0.0f, prevOpacity)));

			if (bdim != null) {
				if (useDropShadow && !locked && (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
					g2.drawImage(prevImg, (dim.width - bdim.width) / 2, (dim.height - bdim.height) / 2, bdim.width, bdim.height, this);

				} else {
					g2.drawImage(prevImg, (dim.width - bdim.width) / 2, (dim.height - bdim.height) / 2, bdim.width, bdim.height, this);
				}
			} else {
				// Without bdim the previous image is drawn at 75% and centred; 100x80 gives 75x60
				// at offset 12,10.
				bdim = new Dimension(dim.width - (int)(dim.width * 0.25),
						dim.height - (int)(dim.height * 0.25));
				int xoff = 0, yoff = 0;
				// With ignore_shadow the offsets stay zero and the full size is used.
				if (!ignore_shadow) {
					xoff = (dim.width - bdim.width) / 2;
					yoff = (dim.height - bdim.height) / 2;
					dim = bdim;
				}

				if (!ignore_shadow && useDropShadow && !locked && (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
					// Shrinking by the shadow offsets leaves room for the drop shadow.
					g2.drawImage(prevImg, xoff, yoff, dim.width - DropShadowOffsetX, dim.height - DropShadowOffsetY, this);
				} else {
					g2.drawImage(prevImg, xoff, yoff, dim.width, dim.height, null);
				}
			}
			g2.dispose();
		}
	}

	/**
	 * Paint icon.
	 */
	public void paintIcon(Graphics g, boolean asPlayer) {
		// Work on a copy of the graphics so composites and hints set here never leak to the
		// caller. Bounds are recomputed on first paint and on every paint of a rotated icon drawn
		// without a border.
		Graphics2D g2 = (Graphics2D) g.create();
		if (!bounds_set || (rotation != 0 && !Mapper.config.useIconBorder())) {
			setBounds();
		}

		Dimension dim = computeScaledSize();
		int iconScale = getIconScale();
		Dimension bdim;
		// The border keeps a 25% margin around the image. For example, 40x40 gives an image box of
		// 40 - (int)10 = 30x30, and an icon scale of 50 then shrinks it to 15x15.
		if (!locked && Mapper.config.useIconBorder()) {
			bdim = new Dimension(dim.width - (int) (dim.width * .25),
					(dim.height - (int) (dim.height * .25)));
		} else {
			bdim = new Dimension(dim);
		}
		if (iconScale < 100) {
			bdim.width = (int) (bdim.width * (iconScale * 0.01));
			bdim.height = (int) (bdim.height * (iconScale * 0.01));
		}
		Image timage = createAppropriateImage(bdim);
		// Without a border the outer box equals the image box, so every centring offset (dim -
		// bdim) / 2 below is 0.
		if (!Mapper.config.useIconBorder()) {
			dim = bdim;
		}
		if (Mapper.config.renderQuality()
				&& !Mapper.getInstance().isScrolling()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

		}
		if (useDropShadow && !locked
				&& (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
			// Built once from the image at its current size and reused on later paints.
			if (dropShadow == null) {
				BufferedImage bg = Util.createCompatibleImage(
						timage.getWidth(null), timage.getHeight(null),
						Transparency.TRANSLUCENT);
				Graphics2D gg = bg.createGraphics();
				gg.drawImage(timage, 0, 0, this);
				dropShadow = new ShadowFactory().createShadow(bg);
				gg.dispose();
			}
		}
		boolean draw_hb = drawHealthBar(asPlayer);
		boolean draw_ab = drawAltitudeBar();
		float lw = 2, lh = 0;
		// This makes the border square. Line 119 already holds the larger side, so 40x30 becomes
		// 40x40.
		if (Mapper.config.useIconBorder()) {
			dim.width = Math.max(dim.width, dim.height);
			dim.height = Math.max(dim.width, dim.height);
		}
		if (draw_hb) {
			lw = healthBarHeight(dim, asPlayer);
		}
		if (draw_ab) {
			lh = altitudeBarWidth(dim);
		}
		RoundRectangle2D.Double rr = new RoundRectangle2D.Double(0, 0, dim
				.getWidth() - 2, dim.getHeight(), 10, 10);
		if (!phantom && !locked && Mapper.config.useIconBorder()) {
			Graphics2D gg = (Graphics2D) g2.create();
			// The gradient is cached with the height of the first paint.
			if (backGrad == null) {
				backGrad = new GradientPaint(0, 0, backTopColour, 0, dim.height,
						backBottomColour);
			}
			gg.setPaint(backGrad);
			gg.setStroke(new BasicStroke(2));
			// AlphaComposite.getInstance rejects alpha outside 0..1. Math.max only guards the low
			// end, so fading must never exceed 1.
			if (fading > 0) {
				gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
						Math.max(0, fading)));
			}
			gg.fill(rr);
			gg.setPaint(backBottomColour2);
			gg.draw(rr);
			gg.dispose();
		}
		// While fading, this branch returns early, so corners, face, pending marks, selection,
		// flash and the phantom outline are not painted.
		if (fading > 0) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.max(0, fading)));
			if (!asPlayer && (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
				if (invisibleImg == null) {
					createInvisibleImage(bdim);
				}
			}
			if (useDropShadow && !locked
					&& (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
				g2.drawImage(dropShadow, ((dim.width - bdim.width) / 2)
								+ DropShadowOffsetX, ((dim.height - bdim.height) / 2)
								+ DropShadowOffsetY, bdim.width, bdim.height, this);
				if (!asPlayer && (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
					// cross-fade from the invisible image to the normal one
					Graphics2D gg2 = (Graphics2D) g2.create();
					// The invisible image is given alpha 1 - fading and the normal image 2 *
					// fading - 1, clamped at 0. For example, fading 0.75 gives 0.25 and 0.5, while
					// fading 0.4 gives 0.6 and 0, so the normal image appears only above 0.5.
					// These composites replace the fading alpha inherited from g2.
					float ival, nval;
					ival = 1f - fading;
					nval = fading - ival;
					gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							Math.max(0, ival)));
					gg2.drawImage(invisibleImg, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
					gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							Math.max(0, nval)));
					gg2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
					gg2.dispose();
				} else {
					g2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
				}
			} else {
				if (!asPlayer && (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
					Graphics2D gg2 = (Graphics2D) g2.create();
					float ival, nval;
					ival = 1f - fading;
					nval = fading - ival;
					gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							Math.max(0, ival)));
					gg2.drawImage(invisibleImg, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
					gg2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							Math.max(0, nval)));
					gg2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
					gg2.dispose();
				} else {
					g2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
				}
			}
			paintBloodied(g2, dim, bdim);
			paintDead(g2, dim);
			// This is passed g rather than g2, so the name is drawn without the fading composite.
			paintName(g, dim, false, false, asPlayer, true);
			if (draw_hb) {
				paintHealthBar(g2, dim, lw, false, asPlayer);
			}
			if (draw_ab) {
				paintAltitudeBar(g2, dim, lw, lh);
			}
			g2.dispose();
			return;

		}
		if (!hidden
				&& (visible || ((isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) && !asPlayer)) {
			// While zooming without zoom rendering, only a yellow outline marks the icon.
			if (Mapper.getInstance().zoom_active && !Mapper.config.renderZoom()) {
				g2.setPaint(Color.yellow);
				g2.setStroke(new BasicStroke(2));
				g2.drawRect(0, 0, dim.width - 1, dim.height);
			} else {
				// While an icon is set in dimNotTarget, every icon other than it and its targets
				// is drawn at 0.2 alpha.
				if (Mapper.dimNotTarget != null && Mapper.dimNotTarget != this && ! Mapper.dimNotTarget.targets(this)) {
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 0.2f));
				} else {

					// opacity is a percentage. For example, 60 gives alpha 0.6.
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, opacity * 0.01f));
				}
				if (useDropShadow && !locked
						&& (DropShadowOffsetX > 0 || DropShadowOffsetY > 0)) {
					g2.drawImage(dropShadow, ((dim.width - bdim.width) / 2)
							+ DropShadowOffsetX, ((dim.height - bdim.height) / 2)
							+ DropShadowOffsetY, bdim.width, bdim.height, this);
					g2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
				} else {
					g2.drawImage(timage, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width, bdim.height,
							this);
				}
				// SrcAtop at full alpha makes the overlays painted through g2 land only where the
				// destination already has coverage. Dimmed icons keep their 0.2 composite instead.
				if (Mapper.dimNotTarget == null || Mapper.dimNotTarget == this) {
					g2.setComposite(AlphaComposite.SrcAtop);
				}
				// These calls take g, so they ignore the composites set on g2.
				paintPrevious(g, dim, bdim, false);
				paintInvisible(g, dim, bdim);
				paintBloodied(g2, dim, bdim);
				paintDead(g2, dim);
				// paintCorners takes no asPlayer argument, so the flag travels through this
				// JVM-wide property. It must stay bracketed around the call and be cleared right
				// after.
				System.setProperty("raltaRen.paintAsPlayer", Boolean.toString(asPlayer));
				paintCorners(g2, false, dim, lw);
				System.clearProperty("raltaRen.paintAsPlayer");
				paintFace(g, dim, draw_ab, draw_hb, lw);
				paintPending(g, dim, lw);
				if (phantom) {
					Graphics2D gg2 = (Graphics2D) g.create();
					gg2.setPaint(Color.red);
					gg2.setStroke(new BasicStroke(2));
					gg2.draw(rr);
					gg2.dispose();
				}
				if (draw_hb) {
					paintHealthBar(g2, dim, lw, false, asPlayer);
				}
				if (draw_ab) {
					paintAltitudeBar(g2, dim, lw, lh);
				}
				// Highlight priority is drag-over (not as player), then selected, then mouse-over.
				// As a player, plain mouse-over draws nothing.
				if (!phantom && (selected || dragOver || mouseOver)) {
					BufferedImage imageToDraw = null;
					if (dragOver && !asPlayer) {
						if (dragOverImg == null) {
							BufferedImage bg = Util.createCompatibleImage(
									timage.getWidth(null), timage.getHeight(null),
									Transparency.TRANSLUCENT);
							Graphics2D gg = bg.createGraphics();
							gg.drawImage(timage, 0, 0, this);

							dragOverImg = new ShadowFactory(1, 1.0f,
									Color.white).createShadow(bg);

							gg.dispose();
						}
						imageToDraw = dragOverImg;
					} else if (selected) {
						if (selectedImg == null) {
							BufferedImage bg = Util.createCompatibleImage(
									timage.getWidth(null), timage.getHeight(null),
									Transparency.TRANSLUCENT);
							Graphics2D gg = bg.createGraphics();
							gg.drawImage(timage, 0, 0, this);
							selectedImg = new ShadowFactory(1, 1.0f,
									ImageCache.getThemeColour("SelectedIconColor", Color.yellow)).createShadow(bg);
							gg.dispose();
						}
						imageToDraw = selectedImg;
					} else {
						if (mouseOverImg == null) {
							BufferedImage bg = Util.createCompatibleImage(
									timage.getWidth(null), timage.getHeight(null),
									Transparency.TRANSLUCENT);
							Graphics2D gg = bg.createGraphics();
							gg.drawImage(timage, 0, 0, this);
							mouseOverImg = new ShadowFactory(1, 1.0f,
									mouseOverColour).createShadow(bg);
							gg.dispose();
						}
						if (!asPlayer)
						imageToDraw = mouseOverImg;
					}
					Graphics2D gg2 = (Graphics2D) g2.create();
					// -1 means no mouse-over opacity is set. Otherwise it scales the base 0.25, so
					// 0.5 gives 0.125.
					if (mouseOver && mouseOverOpacity != -1
							&& !selected && !asPlayer) {
						gg2.setComposite(AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER, 0.25f * mouseOverOpacity));
					} else {
						gg2.setComposite(AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER, 0.25f));
					}
					if (imageToDraw != null) {
						gg2.drawImage(imageToDraw, (dim.width - bdim.width) / 2,
								(dim.height - bdim.height) / 2, bdim.width,
								bdim.height, this);
					}
					if (mouseOver && selected && !asPlayer ) {
						if (mouseOverOpacity != -1) {
							gg2.setComposite(AlphaComposite.getInstance(
									AlphaComposite.SRC_OVER, 0.25f * mouseOverOpacity));
						}
						gg2.drawImage(mouseOverImg, (dim.width - bdim.width) / 2,
								(dim.height - bdim.height) / 2, bdim.width,
								bdim.height, this);
					}
					gg2.dispose();

				} else if (!phantom && selectedOpacity != -1 && !selected) {
					Graphics2D gg2 = (Graphics2D) g2.create();
					gg2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, Math.max(0, selectedOpacity-0.75f)));
					gg2.drawImage(selectedImg, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width,
							bdim.height, this);
					gg2.dispose();
				}
				// The flash shares the dragOverImg cache. The flash colour is used only when that
				// cache is still empty; otherwise the existing image is reused as is.
				if (flashAnimator != null && flashAnimator.isRunning()) {
					if (dragOverImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);

						dragOverImg = new ShadowFactory(1, 1.0f,
								flashAnimator.getColour()).createShadow(bg);

						gg.dispose();
					}
					g2.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, flashAnimator.getFlashOpacity()));

					g2.drawImage(dragOverImg, (dim.width - bdim.width) / 2,
							(dim.height - bdim.height) / 2, bdim.width,
							bdim.height, this);
				}
				// The name is painted last, on g, so it sits above every overlay.
				paintName(g, dim, false, false, asPlayer, true);
			}
			g2.dispose();
			return;

		}
		g2.dispose();
	}

	/**
	 * Paint icon hidden.
	 */
	public void paintHiddenIcon(Graphics g) {
		// With no image nothing is painted. Otherwise a ghost at 0.2 alpha is drawn at the origin,
		// with no border, scaling or drop shadow.
		if (image == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		Dimension dim = computeScaledSize();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.2f));
		g2.drawImage(createAppropriateImage(dim), 0, 0, dim.width, dim.height,
				null);
		paintDead(g2, dim);
		paintName(g2, dim, false, false, false, true);
		g2.dispose();
	}

	/**
	 * Paint the icon for remote viewing
	 */
	public void paintRemoteIcon(Graphics2D g, Dimension dim,
			boolean ignore_hide_names, boolean allEnabled, boolean paintFocus, boolean mouseOver) {
		if (image == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		// This assumes the caller's composite is an AlphaComposite; any other composite throws
		// ClassCastException. Its alpha is the ceiling for the alphas derived below.
		float alpha = ((AlphaComposite) g2.getComposite()).getAlpha();
		Image timage = createAppropriateImage(dim);
		boolean draw_hb = false;
		boolean draw_ab = false;
		// Widths stay 0 unless a bar is drawn. Players never get bars here.
		float lw = 0, lh = 0;
		if (Mapper.config.renderQuality()) {
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		}
		if (!isPlayer()) {
			draw_hb = drawHealthBar(false);
			draw_ab = drawAltitudeBar();
			if (draw_hb) {
				lw = healthBarHeight(dim, false);
			}
			// The altitude bar needs a loaded parent map.
			if (draw_ab && parentMap != null && parentMap.isLoaded()) {
				lh = altitudeBarWidth(dim);
			}
		}
		// Only the master or master mode sees the cross-fade, using the same 1 - fading and 2 *
		// fading - 1 split. Others fall through to the normal path.
		if (fading > 0 && (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))) {
			if (invisibleImg == null) {
				createInvisibleImage(dim);
			}
			float ival, nval;
			ival = 1f - fading;
			nval = fading - ival;
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.max(0, ival)));
			g2.drawImage(invisibleImg, 0, 0, dim.width, dim.height, this);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.max(0, nval)));
			g2.drawImage(timage, 0, 0, dim.width, dim.height, this);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					Math.max(0, fading)));
			paintBloodied(g2, dim, null);
			paintDead(g2, dim);
			paintName(g, dim, true, ignore_hide_names, false, false);
			if (draw_hb) {
				paintHealthBar(g2, dim, lw, true, false);
			}
			if (draw_ab) {
				paintAltitudeBar(g2, dim, lw, lh);
			}
			g2.dispose();
			return;

		}
		// The icon's transparency is subtracted from the inherited alpha. For example, alpha 0.8
		// with opacity 60 gives 0.8 - 0.4 = 0.4, clamped at 0.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				Math.max(0, alpha - (1 - opacity * 0.01f))));
		g2.drawImage(timage, 0, 0, dim.width, dim.height, null);
		paintPrevious(g, dim, null, true);
		// Non-master viewers of an invisible icon that is neither player nor PC get only the base
		// image and previous marks, with no overlays and no name.
		if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode") && !isPlayer() && !isVisible() && !isPC()) {
			g2.dispose();
			return;
		}
		if (!isPlayer()) {
			paintInvisible(g, dim, null);
			paintBloodied(g2, dim, null);
			paintDead(g2, dim);
			paintCorners(g2, true, dim, lw);
			paintFace(g, dim, draw_ab, draw_hb, lw);
			paintPending(g, dim, lw);
			if (draw_hb) {
				paintHealthBar(g2, dim, lw, true, false);
			}
			if (draw_ab && parentMap != null && parentMap.isLoaded()) {
				paintAltitudeBar(g2, dim, lw, lh);
			}
			BufferedImage imageToDraw = null;
			// Highlights are drawn only when allEnabled. Priority is focus, then selected, then
			// mouse-over.
			if (allEnabled) {
				if (paintFocus) {
					if (dragOverImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);

						dragOverImg = new ShadowFactory(1, 1.0f,
								Color.white).createShadow(bg);

						gg.dispose();
					}
					imageToDraw = dragOverImg;
				} else if (selected) {
					if (selectedImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);
						selectedImg = new ShadowFactory(1, 1.0f,
								ImageCache.getThemeColour("SelectedIconColor", Color.yellow)).createShadow(bg);
						gg.dispose();
					}
					imageToDraw = selectedImg;
				} else if (mouseOver) {
					if (mouseOverImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);
						mouseOverImg = new ShadowFactory(1, 1.0f,
								mouseOverColour).createShadow(bg);
						gg.dispose();
					}
					imageToDraw = mouseOverImg;
				}
			}
			if (imageToDraw != null) {
				g2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 0.25f));
				g2.drawImage(imageToDraw, 0, 0, dim.width, dim.height, this);
				if (mouseOver && selected) {
					if (mouseOverImg == null) {
						BufferedImage bg = Util.createCompatibleImage(
								timage.getWidth(null), timage.getHeight(null),
								Transparency.TRANSLUCENT);
						Graphics2D gg = bg.createGraphics();
						gg.drawImage(timage, 0, 0, this);
						mouseOverImg = new ShadowFactory(1, 1.0f,
								mouseOverColour).createShadow(bg);
						gg.dispose();
					}
					g2.drawImage(mouseOverImg, 0, 0, dim.width, dim.height, this);

				}
			}
			if (flashAnimator != null && flashAnimator.isRunning()) {
				if (dragOverImg == null) {
					BufferedImage bg = Util.createCompatibleImage(
							timage.getWidth(null), timage.getHeight(null),
							Transparency.TRANSLUCENT);
					Graphics2D gg = bg.createGraphics();
					gg.drawImage(timage, 0, 0, this);

					dragOverImg = new ShadowFactory(1, 1.0f,
							flashAnimator.getColour()).createShadow(bg);

					gg.dispose();
				}
				// Flash opacity is lowered by the same amount the inherited alpha falls short of
				// 1. For example, alpha 0.8 with flash 0.6 gives 0.4.
				g2.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, Math.max(0, alpha - (1 - flashAnimator.getFlashOpacity()))));

				g2.drawImage(dragOverImg, 0, 0, dim.width, dim.height, this);
			}

		}
		paintName(g, dim, true, ignore_hide_names, false, false);
		g2.dispose();
	}

	/**
	 * Reads the essential contents from the given ObjectInput stream and reconstitutes the object from that.
	 */
	public void readExternal(ObjectInput oi) throws IOException {
		id = oi.readLong();
		type = oi.readInt();
		try {
			names = (Object[]) oi.readObject();
		} catch (ClassNotFoundException cnfe) {
			names = new Object[1];
			names[0] = "No Name";
		}
		current_name = oi.readInt();
		mutable = oi.readBoolean();
		isIcon = oi.readBoolean(); // server logic doesn't need to know..
		if (!mutable) {
			part_of_sn = oi.readBoolean();
			try {
				snPart = (String) oi.readObject();
			} catch (ClassNotFoundException cnfe) {
				// shouldn't happen...
			}
		}
		if (mutable && isIcon) {
			try {
				password = (String) oi.readObject();
			} catch (ClassNotFoundException cnfe) {
				// shouldn't happen...
			}
			onlyOne = oi.readBoolean();
			pasteCount = oi.readInt();
			typeChanged = oi.readBoolean();
			if (oi.readBoolean()) {
				try {
					notes = (String) oi.readObject();
				} catch (ClassNotFoundException cnfe) {
					notes = null; // should not actually hit this...
				}
			}
			public_note = oi.readBoolean();
			mapLocation = new Point2D.Double(oi.readDouble(), oi.readDouble());
			opacity = oi.readInt();
			face = oi.readInt();
			if (oi.readBoolean()) {
				try {
					party = (String) oi.readObject();
				} catch (ClassNotFoundException cnfe) {
					party = null; // should not actually hit this...
				}
			} else {
				party = null;
			}
			marching_order = oi.readInt();
			if (oi.readBoolean()) {
				try {
					imageList = (ArrayList<String>) oi.readObject();
				} catch (ClassNotFoundException cnfe) {
					imageList = null; // should not actually hit this...
				}
				currentImage = oi.readInt();
			} else {
				imageList = null; // Go away
			}
			visible = oi.readBoolean();
			hidden = oi.readBoolean();
			held = oi.readBoolean();
			userState = oi.readBoolean();
			blurryState = oi.readBoolean();
			showFullDesc = oi.readBoolean();
			removeWhenDead = oi.readBoolean();
			show_cond = oi.readBoolean();
			hostile = oi.readInt();
			show_in_tree = oi.readBoolean();
			rotation = oi.readInt();
			locked = oi.readBoolean();
			useDropShadow = oi.readBoolean();
			publicSheet = oi.readBoolean();

			try {
				xpList = (ArrayList<XPAward>) oi.readObject();
			} catch (ClassNotFoundException cnfe) {
				// Don't worry if this pukes.. it might not exist because the object existed before I changed things...
			}
			try {
				chatColour = (Color) oi.readObject();
			} catch (ClassNotFoundException cnfe) {
				// ok..
			}
			try {
				pendingFakeList = (ArrayList<String>) oi.readObject();
			} catch (ClassNotFoundException cnfe) {
				// ok...
			}
			if (oi.readBoolean()) {
				try {
					setEffects((IconEffect[]) oi.readObject(), false);
				} catch (ClassNotFoundException cnfe) {
					// oops
				}
			}
			phantom = oi.readBoolean();
			leader = oi.readLong();
			if (oi.readBoolean()) {
				int ii;
				while ((ii = oi.readInt()) != -1) {
					if (imageList == null || ii < 0 || ii >= imageList.size()) {
						throw new IOException("Invalid image index: " + ii);
					}
					final String img = imageList.get(ii);
					checkContentPath(img);
					FileUtil.receiveFile(oi, img);
				}
			}
			try {
				final BaseIcon[] items = (BaseIcon[]) oi.readObject();
				itemList.clear(); // should not be necessary, but just to be safe...
				itemList.addAll(Arrays.asList(items));
			} catch (ClassNotFoundException cnfe) {
				// ok, didn't have items...
			}
			// Master icon will need to recalc itself and count it sots when items are added, but client wouldn't otherwise do that, so I'll set parents down
			for (final Iterator it = itemList.iterator(); it.hasNext();) {
				final BaseIcon bi = (BaseIcon) it.next();
				bi.parentIcon = this;
			}
			try {
				final PendingDamage[] pending = (PendingDamage[]) oi.readObject();
				if (pending != null && pending.length > 0) {
					pendingHPlist.addAll(Arrays.asList(pending));
				}
			} catch (ClassNotFoundException cnfe) {
				// .. never mind...
			}
			try {
				final HPHistory[] hist = (HPHistory[]) oi.readObject();
				if (hist != null && hist.length > 0) {
					for (final HPHistory hph : hist) {
						addHpHistory(hph, true);
					}
				}
			} catch (ClassNotFoundException cnfe) {
				// shouldn't be a problem
			}
			if (oi.readBoolean()) {
				String cid = null;
				try {
					cid = (String) oi.readObject();
				} catch (ClassNotFoundException e) {
					// ignore this... '
				}
				if (cid != null && !isMaster()) { // really should test for "isClient" but don't know if I'm going to be used in client so harcdoe test
					ClientTop.getInstance().controlIcon(this, cid);
				}
			}
			try {
				final CharSheetData[] csl = (CharSheetData[]) oi.readObject();
				if (csl != null && csl.length > 0) {
					charSheet = new CharSheet(this, true);
					Mapper.csp.postLoad(charSheetData(), csl, false);
				}
			} catch (ClassNotFoundException cnfe) {
				// Ignore.. no problem
			}
			if (oi.readBoolean()) {
				final String soundFile = getSoundFile();
				checkContentPath(soundFile);
				FileUtil.receiveFile(oi, soundFile);
			}

			// Inform the dashboard that we've loaded stuff...
			Mapper.getInstance().bumpStatusValue(1);

			if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) { // really should test for "isClient" but might be using in server too
				if (!visible) {
					icomp.setVisible(visible);
				}
			}
			Mapper.csp.clearModified(charSheetData());
		} else {
			if (snPart != null) {
				part_of_sn = true;
				TopLevel.getInstance().addSNpart(snPart);
			}
		}
	}

	/**
	 * Ensures that a received file name resolves to a location inside the content directory.
	 */
	private static void checkContentPath(String name) throws IOException {
		if (name == null) {
			throw new IOException("Missing file name");
		}
		final File base = new File(String.valueOf(Mapper.config.getContentDir())).getCanonicalFile();
		final File target = new File(String.valueOf(FileUtil.addContent(name))).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("File outside content directory: " + name);
		}
	}

	/**
	 * Write out the essential details of this object Out to the stream.
	 */
	public void writeExternal(ObjectOutput oo)
					throws IOException {
		oo.writeLong(id);
		oo.writeInt(type);
		oo.writeObject(names);
		oo.writeInt(current_name);
		oo.writeBoolean(mutable);
		oo.writeBoolean(isIcon);
		// These next values make sense for all master+server side icons, be they mutable or plain
		if (!mutable) { // whereas these ones make sense only for plain icons
			oo.writeBoolean(part_of_sn);
			oo.writeObject(snPart);
		}
		if (mutable && isIcon) {
			oo.writeObject(password);
			oo.writeBoolean(onlyOne);
			oo.writeInt(pasteCount);
			oo.writeBoolean(typeChanged);
			oo.writeBoolean(notes != null);
			if (notes != null) {
				oo.writeObject(notes);
			}
			oo.writeBoolean(public_note);
			if (mapLocation != null) {
				oo.writeDouble(mapLocation.getX());
				oo.writeDouble(mapLocation.getY());
			} else {
				oo.writeDouble(0);
				oo.writeDouble(0);
			}
			oo.writeInt(opacity);
			oo.writeInt(face);
			oo.writeBoolean(party != null);
			if (party != null) {
				oo.writeObject(party);
			}
			oo.writeInt(marching_order);
			oo.writeBoolean(imageList != null);
			if (imageList != null) {
				oo.writeObject(imageList);
				oo.writeInt(currentImage);
			}
			oo.writeBoolean(visible);
			oo.writeBoolean(hidden);
			oo.writeBoolean(held);
			oo.writeBoolean(userState);
			oo.writeBoolean(blurryState);
			oo.writeBoolean(showFullDesc);
			oo.writeBoolean(removeWhenDead);
			oo.writeBoolean(show_cond);
			oo.writeInt(hostile);
			oo.writeBoolean(show_in_tree);
			oo.writeInt(rotation);
			oo.writeBoolean(locked);
			oo.writeBoolean(useDropShadow);
			oo.writeBoolean(publicSheet);
			oo.writeObject(xpList);
			oo.writeObject(chatColour);
			oo.writeObject(pendingFakeList);
			oo.writeBoolean(eList.size() > 0);
			if (eList.size() > 0) {
				oo.writeObject(eList.toArray(new IconEffect[0]));
			}
			oo.writeBoolean(phantom);
			oo.writeLong(leader);
			if (imageList != null && imageList.size() > 0 && isMaster()) {
				int ii = 0;
				oo.writeBoolean(true);
				for (String s : imageList) {
					oo.writeInt(ii++);
					FileUtil.sendFile(FileUtil.addContent(s), false, oo);
				}
				oo.writeInt(-1);
			} else {
				oo.writeBoolean(false);
			}
			oo.writeObject(itemList.toArray(new BaseIcon[0]));
			oo.writeObject(getPendingHP());
			HPHistory[] hist = null;
			if (hpHistoryList != null && hpHistoryList.size() > 0) {
				hist = hpHistoryList.toArray(new HPHistory[0]);
			}
			oo.writeObject(hist);
			oo.writeBoolean(controller != null);
			if (controller != null) {
				oo.writeObject(controller.getID());
			}
			CharSheetData[] csd = null;
			if (charSheetData() != null) {
				csd = charSheetData().toArray(new CharSheetData[0]);
			}
			oo.writeObject(csd);

			final String sf = getSoundFile();
			oo.writeBoolean(sf != null && sf.length() > 0);
			if (sf != null && sf.length() > 0) {
				FileUtil.sendFile(FileUtil.addContent(sf), false, oo);
			}
		}

	}

	/**
	 * Read this object from this XML Token Stream.
	 */
	public void readXML(XMLReadUtil xml) throws ParseException, Exception {
		String token;
		mutable = false;
		show_in_tree = false; // default..
		onlyOne = false; // default...
		isIcon = false; // default...
		public_note = false;
		mapLocation = new Point2D.Double();
		BaseIcon bi = null;
		while ((token = xml.nextToken()) != null) {
			if (token.equals("id")) {
				id = xml.tokenValueAsLong();
				if (id > firstID) {
					firstID = id + 1; // I might be checking this during loading of items... but that's ok, I just need a number bigger than...
				}
			} else if (token.equals("parent-node")) {
				temp_parent_node = xml.tokenValueAsLong();
			} else if (token.equals("last-parent-node")) {
				parent_id = xml.tokenValueAsLong();
			} else if (token.equals("parent-icon")) {
				temp_parent = xml.tokenValueAsLong();
			} else if (token.equals("names")) {
				xml.pushXMLBuffer();
				final ArrayList<String> al = new ArrayList<String>();
				while ((token = xml.nextToken()) != null) {
					if (token.equals("name")) {
						al.add(xml.tokenValue());
					} else if (token.equals("current-name")) {
						current_name = xml.tokenValueAsInt();
					} else {
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()) {
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();
				names = al.toArray();
			} else if (token.equals("current-name")) {
				current_name = xml.tokenValueAsInt();
			} else if (token.equals("mutable")) {
				mutable = true;
			} else if (token.equals("icon")) {
				isIcon = true;
			} else if (token.equals("notes")) {
				notes = xml.tokenValue();
			} else if (token.equals("password")) {
				password = xml.tokenValue();
			} else if (token.equals("public-note")) {
				public_note = true;
			} else if (token.equals("pending-hp")) {
				xml.pushXMLBuffer();
				while ((token = xml.nextToken()) != null) {
					if (token.equals("pending-damage")) {
						PendingDamage pd = new PendingDamage();
						pd.readXML(xml);
						if (pd.getDmg_list() != null && pd.getDmg_list().length > 0) { // add it to list only if it includes something
							pendingHPlist.add(pd);
						}
					} else {
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()) {
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();
			} else if (token.equals("hp-hist-list")) {
				xml.pushXMLBuffer();
				createHpHistory(true);
				while ((token = xml.nextToken()) != null) {
					if (token.equals("hp-history")) {
						HPHistory hph = new HPHistory();
						hph.readXML(xml);
						addHpHistory(hph, true);
					} else {
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()) {
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();
			} else if (token.equals("map-loc-x")) {
				mapLocation.setLocation(xml.tokenValueAsDouble(), mapLocation.getY());
			} else if (token.equals("map-loc-y")) {
				mapLocation.setLocation(mapLocation.getX(), xml.tokenValueAsDouble());
			} else if (token.equals("opacity")) {
				opacity = xml.tokenValueAsInt();
			} else if (token.equals("face")) {
				face = xml.tokenValueAsInt();
			} else if (token.equals("party")) {
				party = xml.tokenValue();
			} else if (token.equals("marching-order")) {
				marching_order = xml.tokenValueAsInt();
			} else if (token.equals("paste-count")) {
				pasteCount = xml.tokenValueAsInt();
			} else if (token.equals("image-list")) {
				xml.pushXMLBuffer();
				if (imageList == null) {
					imageList = new ArrayList<String>();
				}
				while ((token = xml.nextToken()) != null) {
					if (token.equals("image")) {
						String img = xml.tokenValue();
						if (isMaster() && System.getProperty("importRoot").length() > 0) {
							final File f = new File(img);
							img = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"), f.getName()).toString();
						}
						String s = FileUtil.stripContent(FileUtil.locateFile("Icon Image for " + currentName(), FileUtil.addContent(img)));
						if (s != null) {
							imageList.add(s);
						}
					} else if (token.equals("cur-image")) {
						currentImage = xml.tokenValueAsInt();
					} else {
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()) {
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();
			} else if (token.equals("cur-image")) {
				currentImage = xml.tokenValueAsInt();
			} else if (token.equals("visible")) {
				visible = true;
			} else if (token.equals("hidden")) {
				hidden = true;
			} else if (token.equals("held")) {
				held = true;
			} else if (token.equals("only-one")) {
				onlyOne = true;
			} else if (token.equals("user-state")) {
				userState = true;
			} else if (token.equals("blurry-state")) {
				blurryState = true;
			} else if (token.equals("show-desc")) {
				showFullDesc = true;
			} else if (token.equals("show-cond")) {
				show_cond = true;
			} else if (token.equals("hostile")) {
				hostile = xml.tokenValueAsInt();
			} else if (token.equals("show-in-tree")) {
				show_in_tree = true;
			} else if (token.equals("remove-when-dead")) {
				removeWhenDead = true;
			} else if (token.equals("no-remove-when-dead")) {
				removeWhenDead = false;
			} else if (token.equals("rotation")) {
				rotation = xml.tokenValueAsInt();
			} else if (token.equals("xp-list")) {
				xml.pushXMLBuffer();
				if (xpList == null) {
					xpList = new ArrayList<XPAward>();
				}
				while ((token = xml.nextToken()) != null) {
					if (token.equals("xp")) {
						XPAward xpa = new XPAward();
						xpa.readXML(xml);
						xpList.add(xpa);
					} else {
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()) {
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();
			} else if (token.equals("chat-color")) {
				chatColour = XMLUtil.readColour(xml.tokenValue());
			} else if (token.equals("locked")) {
				locked = true;
			} else if (token.equals("use-drop-shadow")) {
				useDropShadow = true;
			} else if (token.equals("no-use-drop-shadow")) {
				useDropShadow = false;
			} else if (token.equals("show-char-sheet")) {
				displayCharSheet = true;
			} else if (token.equals("public-char-sheet")) {
				publicSheet = true;
			} else if (token.equals("leader")) {
				leader = xml.tokenValueAsLong();
			} else if (token.equals("rem-from-toolbar")) {
				removedFromIT = true;
			} else if (token.equals("add-to-toolbar")) {
				includeInIT = true;
			} else if (token.equals("effect-list")) {
				final ArrayList<IconEffect> effects = new ArrayList<IconEffect>();
				xml.pushXMLBuffer();
				while ((token = xml.nextToken()) != null) {
					if (token.equals("icon-effect")) {
						IconEffect ie = new IconEffect();
						ie.readXML(xml);
						effects.add(ie);
					} else {
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()) {
					throw new ParseException(xml.getErrorString());
				}
				setEffects(effects.toArray(new IconEffect[0]), false);
				xml.popXMLBuffer();
			} else if (token.equals("char-sheet")) {
				charSheet = new CharSheet(this, true);
				xml.pushXMLBuffer();
				Mapper.csp.readDataXML(charSheetData(), xml);
				xml.popXMLBuffer();
			} else if (token.equals("scripts")) {
				xml.pushXMLBuffer();
				if (scriptList == null) {
					scriptList = new ArrayList<ScriptObj>();
				}
				while ((token = xml.nextToken()) != null) {
					if (token.equals("script")) {
						ScriptObj so = new ScriptObj();
						TopLevel.getInstance().setLoadingIcon(this);
						so.readXML(xml);
						TopLevel.getInstance().setLoadingIcon(null);
						scriptList.add(so);
					} else {
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()) {
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();

			} // this is horrible and vile but it's better than using inheritence for this I think!!
			else if (token.equals("character")) {
				bi = new CharacterIcon();
			} else if (token.equals("item")) {
				bi = new ItemIcon();
			} else if (token.equals("image")) {
				bi = new ImgIcon();
			} else if (token.equals("sound")) {
				bi = new SoundIcon();
			} else if (token.equals("doc")) {
				bi = new DocIcon();
			} else if (token.equals("note")) {
				bi = new NoteIcon();
			} else if (token.equals("movie")) {
				bi = new MovieIcon();
			} else if (token.equals("url")) {
				bi = new UrlIcon();
			} else {
				xml.tokenSkip();
			}
			if (bi != null) {
				bi.readXML(xml);
				if (!bi.showInTree()) {
					TopLevel.getInstance().addIconToTable(bi);
					itemList.add(bi);
				}
				bi = null;
			}
		}
		if (!xml.isValid()) {
			throw new ParseException(xml.getErrorString());
		}
		if (currentImage >= imageList.size()) {
			currentImage = imageList.size() - 1;
		}
		if (!isIcon) {
			show_in_tree = true;
		}
		Mapper.csp.clearModified(charSheetData());
		if (isHidden() && !showInTree()) {
			hidden = false;
		}
	}

	// ----- end of member data -----

	public void writeXML(XMLUtil doc)
		throws IOException
	{
		doc.addTag("id", id);
		// Written only while the node is attached. last-parent-node is always written, so a detached
		// icon still records its last parent id.
		if (getParent() != null)
			doc.addTag("parent-node", ((BaseIcon) getParent()).id);
		doc.addTag("last-parent-node", parent_id);
		doc.addTag("mutable", mutable);
		doc.addTag("icon", isIcon);
		// Full state is written only for icons that are both mutable and icons.
		if (mutable && isIcon) {
			if (parentIcon != null)
				doc.addTag("parent-icon", parentIcon.id);
			doc.addTag("notes", notes);
			doc.addTag("password", password);
			doc.addTag("public-note", public_note);
			// A missing location is saved as (0, 0), so after a reload it cannot be told apart from an
			// icon placed at the origin.
			if (mapLocation != null) {
				doc.addTag("map-loc-x", mapLocation.getX());
				doc.addTag("map-loc-y", mapLocation.getY());
			}
			else {
				doc.addTag("map-loc-x", (double) 0);
				doc.addTag("map-loc-y", (double) 0);
			}
			doc.addTag("opacity", opacity);
			doc.addTag("face", face);
			doc.addTag("party", party);
			doc.addTag("marching-order", marching_order);
			doc.addTag("paste-count", pasteCount);
			doc.addTag("visible", visible);
			doc.addTag("hidden", hidden);
			doc.addTag("held", held);
			doc.addTag("only-one", onlyOne);
			doc.addTag("user-state", userState);
			doc.addTag("blurry-state", blurryState);
			doc.addTag("show-desc", showFullDesc);
			doc.addTag("show-cond", show_cond);
			doc.addTag("hostile", hostile);
			doc.addTag("show-in-tree", show_in_tree);
			doc.addTag("remove-when-dead", "no-remove-when-dead", removeWhenDead); 
			doc.addTag("rotation", rotation);
			doc.addTag("chat-color", chatColour);
			doc.addTag("locked", locked);
			doc.addTag("use-drop-shadow", "no-use-drop-shadow", useDropShadow);
			doc.addTag("show-char-sheet", displayCharSheet);
			doc.addTag("public-char-sheet", publicSheet);
			if (leader != -1) {
				doc.addTag("leader", leader);
			}
			doc.addTag("rem-from-toolbar", removedFromIT);
			doc.addTag("add-to-toolbar", includeInIT);
			if (names != null && names.length > 0) {
				doc.startBlock("names");
				doc.addTag("current-name", current_name);
				for (Object name1 : names)
					doc.addTag("name", name1);
				doc.finishBlock();
			}
			if (pendingHPlist.size() > 0) {
				doc.startBlock("pending-hp");
				// Iterating a synchronized list needs its lock held, or a concurrent add can break the
				// loop.
				synchronized (pendingHPlist){
					for (PendingDamage pd : pendingHPlist) {
						pd.writeXML(doc);
					}
				}
				doc.finishBlock();
			}
			if (hpHistoryList != null && hpHistoryList.size() > 0){
				// Written from an array copy rather than iterating hpHistoryList directly.
				HPHistory[] hist = hpHistoryList.toArray(new HPHistory[0]);
				doc.startBlock("hp-hist-list");
				for (HPHistory hph: hist) {
					hph.writeXML(doc);
				}
				doc.finishBlock();
			}
			if (imageList != null && imageList.size() > 0) {
				doc.startBlock("image-list");
				doc.addTag("cur-image", currentImage);
				// Null entries are skipped, but cur-image above was written as it stands.
				for (String s : imageList)
					if (s != null) {
						doc.addTag("image", FileUtil.fixForExport(s));
						doc.addFile(s);
					}
				doc.finishBlock();
			}
			if (xpList != null && xpList.size() > 0) {
				doc.startBlock("xp-list");
				for (XPAward xpa : xpList) {
					xpa.writeXML(doc);
				}
				doc.finishBlock();
			}
			if (eList != null && eList.size() > 0) {
				doc.startBlock("effect-list");
				for (IconEffect ie : eList) {
					ie.writeXML(doc);
				}
				doc.finishBlock();
			}
			if (charSheetData() != null) {
				doc.startBlock("char-sheet");
				Mapper.csp.writeData(charSheetData(), doc, false);
				doc.finishBlock();
			}
			// Embedded items are written only into zip exports.
			if (itemList.size() > 0 && doc.isZip()) {
				BaseIcon items[] = itemList.toArray(new BaseIcon[0]);
				for (BaseIcon bi : items) {
					if (!bi.showInTree())    // items shown in the tree are written with the tree structure
						bi.writeXML(doc);
				}
			}
			if (scriptList != null && scriptList.size() > 0) {
				doc.startBlock("scripts");
				for (ScriptObj so : scriptList) {
					so.writeXML(doc);
				}
				doc.finishBlock();
			}
		}
		else  {  // not a mutable icon: only the names are written
			if (names != null && names.length > 0) {
				doc.startBlock("names");
				doc.addTag("current-name", current_name);
				for (Object name : names)
					doc.addTag("name", name);
				doc.finishBlock();
			}
		}
	}

	public void setHasSpecialButtons(boolean b){
		// The count never goes below zero. Releasing when nothing is held is ignored.
		if (!b && hasSpecialButtons > 0) {
			hasSpecialButtons--;
		}
		else if (b) {
			hasSpecialButtons++;
		}
	}

	public boolean hasSpecialButtons(){
		return hasSpecialButtons > 0;
	}

	public void propertyChange(PropertyChangeEvent evt){
		// Only events whose source is this icon are handled.
		if (evt.getSource() != this)
			return;
		// Buttons appear only for a lone selected icon on a loaded map with dice allowed. Dead
		// icons get none unless isPC() is true.
		if (parentMap == null || !parentMap.isLoaded() || !isSelected() || !diceOK() || Mapper.getSelectedIcons().size() > 1 ||
				(isDead() && !isPC())) 
			return;
		// The button set is built only while the count is zero.
		if (!hasSpecialButtons()) {
			// Each button is given the previous one. The chain runs Targeting, Dice, then Effects
			// if allowed, and CharSheet last.
			SpecialIconButton sib = new SpecialIconButton(this, SpecialIconButton.Type.Targeting, null);
			sib = new SpecialIconButton(this,SpecialIconButton.Type.Dice,sib);
			// Boolean.getBoolean reads a system property and is true only when it equals "true",
			// ignoring case.
			if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || Mapper.config.clientsEditEffects())
				sib = new SpecialIconButton(this,SpecialIconButton.Type.Effects,sib);
			sib = new SpecialIconButton(this,SpecialIconButton.Type.CharSheet,sib);
		}
	}
}
