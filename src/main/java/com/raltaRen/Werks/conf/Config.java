package com.raltaRen.Werks.conf;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.impl.Game;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.parser.XMLparser;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Implements Externalizable so that ObjectInputStream can rebuild a Config from kw.cfg: the stream
 * calls the public no-arg constructor and then readExternal, and load copies the result into the
 * live object with clone. writeExternal is empty, so the XML written by save is the only form this
 * class produces. Most boolean and colour settings come in pairs, a master field and a field
 * ending in C that the accessors use when isPlayer() is true.
 */
public class Config implements Externalizable {
	private static final long serialVersionUID = 2317942L;
	/**
	 * Highest stream version readExternal accepts. The stream begins with its version number, and
	 * a larger number makes readExternal return before reading anything else, leaving every field
	 * at its constructor default. Each 'fileVersion > N' test inside readExternal decides whether
	 * a later field is present in the stream.
	 */
	private static final int FileVersion = 1628;

	/**
	 * Boolean settings. The unsuffixed fields are the ones save writes and load reads. Apart from
	 * the use...ColourC flags, which travel with the client colour tags, the C copies are neither
	 * written nor read, so in every new Config they start from the defaults declared here and
	 * change only through a setter or clone. Several pairs start from different defaults, for
	 * example clientsEditEffects true and clientsEditEffectsC false.
	 */
	private boolean ask_xp;
	private boolean dock_tree = true;
	private boolean dock_round = true;
	private boolean dock_chat;
	private boolean dock_cs = true;
	private boolean dock_icons = true;
	private boolean dock_dice = true;
	private boolean clients_allowed = true;
	private boolean noClientChat;
	private boolean send_sounds;
	private boolean sync_sounds;
	private boolean big_machine;
	private boolean auto_load;
	private boolean auto_hide;
	private boolean hide_names = true;
	private boolean save_chat;
	private boolean icon_boxes;
	private boolean annc_init;
	private boolean use_phantoms;
	private boolean use_phantomsC;
	private boolean client_hp;
	private boolean show_dm_rolls;
	private boolean group_attacks = true;
	private boolean group_attacksC = true;
	private boolean new_render_mode = true;
	private boolean render_quality = true;
	private boolean return_roll_msgs = true;
	private boolean render_zoom = true;
	private boolean no_sounds;
	private boolean health_bar = true;
	private boolean si_units;
	private boolean si_unitsC;
	private boolean use_password;
	private boolean enable_cal = true;
	private boolean ask_scale = true;
	private boolean show_order;
	private boolean show_orderC;
	private boolean showThreat;
	private boolean showNpcThreat;
	private boolean showNpcThreatC;
	private boolean clientMove = true;
	private boolean useAtkColour;
	private boolean useAtkColourC;
	private boolean useDmgColour;
	private boolean useDmgColourC;
	private boolean useEmColour;
	private boolean useEmColourC;
	private boolean useHealColour;
	private boolean useHealColourC;
	private boolean useRollColour;
	private boolean useRollColourC;
	private boolean useSpellColour;
	private boolean useSpellColourC;
	private boolean useExprColour;
	private boolean useExprColourC;
	private boolean client_pending_hp;
	private boolean check_for_updates;
	private boolean showOpenCampaign = true;
	private boolean showSaveCampaign = true;
	private boolean showChatAs = true;
	private boolean showAway = true;
	private boolean showNoClients = true;
	private boolean showPubGame = true;
	private boolean showBroadcast = true;
	private boolean showConfirm = true;
	private boolean showZoom = true;
	private boolean showBrowse = true;
	private boolean showMeasure = true;
	private boolean showOpenConnect = true;
	private boolean showCloseConnect = true;
	private boolean showThreatButton = true;
	private boolean useGradient = true;
	private boolean publicGame;
	private boolean prependNums;
	private boolean show_cond;
	private boolean show_condC;
	private boolean show_hb;
	private boolean show_hbC;
	private boolean ioTipsEnabled = true;
	private boolean dpTabsOnLeft;
	private boolean scrollWithKey;
	private boolean beepForChat;
	private boolean lockOnInit;
	private boolean clockOnInit;
	private boolean useIQS = true;
	private boolean closeAfterRoll;
	private boolean clientPaint;
	private boolean clientPaintC;
	private boolean clientDone;
	private boolean clientDoneC;
	private boolean initLabel = true;
	private boolean animQDD = true;
	private boolean use_invis_img = true;
	private boolean fastChatRemoval = true;
	private boolean thumbInIT = true;
	private boolean autoReconnect = true;
	private boolean alwaysResolve = true;
	private boolean deselectAfterDrag = true;
	private boolean clientsAwardXP;
	private boolean clientsAwardXPC;
	private boolean clientsEditEffects = true;
	private boolean clientsEditEffectsC;
	private boolean iconTooltipsEnabled = true;
	private boolean pauseOnRoundSep = true;
	private boolean viewReceivedDocs;
	private boolean mapsDocked = true;
	private boolean calDocked = true;
	private boolean anncEvents = true;
	private boolean anncEventsC = true;
	private boolean autoHideTB;
	private boolean autoHideCT;
	private boolean autoHideITB;
	private boolean conditionIQS = true;
	private boolean iconsInChat = true;
	private boolean hideMath;
	private boolean hideMathC;
	private boolean useMiniRP = true;
	private boolean useBigRP = true;
	private boolean chatToMapOnly;
	private boolean effectMsg = true;
	private boolean useChatFontSize;
	private boolean keyboardDisabled;
	private boolean renameLocked;
	private boolean renameLockedC;
	private boolean autoOpenDicePanel = true;
	private boolean autoHideChat = true;
	private boolean invertMouseWheel;
	private boolean useBonjour;
	private boolean hideToolbar;
	private boolean hideIconToolbar;
	private boolean hideCampaignTree;
	private boolean allowGroupedAttacks;
	private boolean showInvisibleInit;
	private boolean showInvisibleInitC;
	private boolean autoDeselectIcons = true;
	private boolean useStripes = true;
	private boolean requireUniquePlayerNames = true;
	private boolean forceArmed;
	private boolean forceArmedC;
	private boolean showRollsByIcons = true;
	private boolean lazyRoll = false;
	private boolean autoApplyDamage;
	private boolean autoApplyDamageC;
	private boolean allowDrawnItems = true;
	private boolean allowDrawnItemsC;
	private boolean ask_send_debug = true;
	private boolean plain_chat_history;
	private boolean autoAwardXP;
	private boolean dropOnIcons;
	private boolean autoTarget;
	private boolean chatOnMap = true;
	private boolean chatOnTop;
	private boolean autoCurrentTarget = true;
	private boolean stickyTargetFromButton;
	private boolean hideUnavailableRolls;
	private boolean hideStowed = true;
	private boolean useIconBorder = true;
	private boolean mapGridOn;
	private boolean mapGridSnap;
	private boolean useHealthCircle = false;

	/**
	 * Macro text by slot, 96 slots. load keeps a macro only when its id is within 0..95, save
	 * writes just the non-empty slots with their index, and clone copies element by element for
	 * this array's length, so the source array must be at least as long. setMacros and
	 * readExternal can swap in an array of another length.
	 */
	private String macros[] = new String[96];
	/**
	 * Die expressions for the master; diceC holds the player's. getDie, setDie and setDice choose
	 * by role, but getDice, save and load work on dice only, so the player's entries are not
	 * persisted.
	 */
	private String dice[] = new String[10];
	private String diceC[] = new String[10];

	/**
	 * Chat font choices. chatFont is an index into this array, so getChatFontName works only for 0
	 * and 1.
	 */
	private static final String chatFontNames[] = { "Verdana", "Arial" };

	/**
	 * Content folder. It is null until clone, load, readExternal or setContentDir sets it, or
	 * until getContentDir builds the default. Each of those that stores a non-null value also
	 * copies it into the raltaRen.contentDir system property. Most of them normalise it to forward
	 * slashes and an upper-case drive letter; readExternal only converts the slashes. The private
	 * addContent prefixes relative recent-file paths with it.
	 */
	private String content_dir;
	/**
	 * Starts as an empty string, but clone stores null when the source password is null or empty,
	 * while setPassword stores whatever it is given.
	 */
	private String password = "";
	private String descriptionFile = "";
	private String masterSessionName = "Master";
	private String clientSessionName = "Player";
	private String greeting;
	private String greetingImage;
	private String greetingSound;
	private String campaign_dir = "campaigns";
	private String help_dir = "help";
	private String doc_dir = "docs";
	private String image_dir = "images";
	/**
	 * Built from image_dir's initial value when the object is created, so a later change to
	 * image_dir does not move it. clone's fallback recomputes it from the image_dir it has just
	 * copied.
	 */
	private String item_dir = image_dir + "/items";
	private String map_dir = "maps";
	private String sound_dir = "sounds";
	private String avatar_dir = "avatars";
	private String movie_dir = "movies";
	private String texture_dir = "textures";
	private String receive_dir = "Received Files";
	private String import_dir = "Icon Files";
	private String def;
	private String userStateName = "User State";
	private String gameDesc;
	private String no_client_msg = "";
	private String update_host = "";
	private String moviePlayer;
	private String browser;
	/**
	 * Set from defaultMasterID by the constructor and replaced by the master-id tag in load.
	 * setMasterID keeps the current value when given null or an empty string.
	 */
	private String masterID;
	/**
	 * Where character sheet buttons go. load accepts only top, bottom, left or right after
	 * lower-casing and uses top otherwise. setCharSheetButtonLoc rejects only null and empty
	 * strings, and clone copies the value as is, even null.
	 */
	private String charSheetButtonLoc = "top";
	/**
	 * setThemeName also sets new_render_mode from this name: the exact name 'Old Style (built-in)'
	 * turns it off, and any other non-empty name turns it on.
	 */
	private String themeName = "New Style (built-in)";

	/**
	 * Last folders used by the NPC and item browsers and by export. The two browser folders pass
	 * through FileUtil.stripContent when set and through FileUtil.addContent when read, while
	 * lastExportDir is stored and returned unchanged. All three setters turn empty strings into
	 * null.
	 */
	private String lastNpcBrowserDir;
	private String lastItemBrowserDir;
	private String lastExportDir;

	private String masterAvatar;

	/**
	 * Public defaults; the port, throttle and delay fields below start from them.
	 */
	public static final int DefaultPort = 4466;
	public static final int DefaultMCPort = 4467;
	public static final int DefaultChatRemovalDelay = 5;
	public static final int DefaultDragRemovalDelay = 4;
	public static final int DefaultIconDragThrottle = 50;

	/**
	 * Ports, ping time, font sizes, backup count and drag throttle have no range checks in their
	 * setters, in load or in clone.
	 */
	private int serverPort = DefaultPort;
	private int multicastPort = DefaultMCPort;
	private int iconDragThrottle = DefaultIconDragThrottle;
	private int maxPingTime;
	private int font_size = 12;
	private int chat_font_size = 12;
	private int maxBackups = 5;
	private int chatRemovalDelay = DefaultChatRemovalDelay;
	private int dragRemovalDelay = DefaultDragRemovalDelay;
	private int chatFont;
	/**
	 * Chat transparency, kept within 10..100 by setChatTrans; load and clone store the raw number.
	 */
	private int chatTrans = 75;
	/**
	 * Chat icon size, kept within 10..128 by setChatIconSize but read raw by load.
	 */
	private int chatIconSize = 30;
	/**
	 * Health bar opacity, kept within 1..100 by its setter but read raw by load.
	 */
	private int healthBarOpacity = 50;
	/**
	 * Split-pane divider positions. Their setters turn negative values into 0.
	 */
	private int divLoc;
	private int chatDivLoc;
	private int clientDivLoc;
	/**
	 * Kept within 0..30 by setMaxUp; load stores the raw number.
	 */
	private int maxUp;
	/**
	 * Client connection limit. Zero or a negative value means clientAllowed never refuses a
	 * client.
	 */
	private int maxClientConnections;
	/**
	 * Toolbar icon size, kept within 10..128; load goes through setIOIconSize, so a saved value of
	 * 200 comes back as 128.
	 */
	private int ioIconSize = 65;
	/**
	 * setGCDelay raises negatives to 0, and load reads this value through that setter.
	 */
	private int gcDelay = 240;
	/**
	 * Both mini counts are kept within 0..10 by their setters, which load also uses.
	 */
	private int miniBefore = 1;
	private int miniAfter = 3;

	/**
	 * At least 10 after setReconnectThreshold, which load uses for recon-thresh.
	 */
	private int reconnectThreshold = 60;

	/**
	 * intDragDelay turns this into milliseconds. setDragDelay raises anything under 0.25 to 0.25,
	 * but load and readExternal store the raw number.
	 */
	private double dragDelay = 5;	//Multiples of a second

	/**
	 * Chat colours. Each kind has a master colour, a player colour ending in C and two use flags.
	 * getXColour returns the role's colour whatever the flags, while xColour() returns it only
	 * when either use flag of that kind is set, and null otherwise.
	 */
	private Color chatColour = Color.green;
	private Color bgColour = Color.black;
	private Color atkColour = Color.orange;
	private Color atkColourC = Color.orange;
	private Color dmgColour = Color.red;
	private Color dmgColourC = Color.red;
	private Color emColour = Color.white;
	private Color emColourC = Color.white;
	private Color healColour = Color.blue;
	private Color healColourC = Color.blue;
	private Color rollColour = Color.cyan;
	private Color rollColourC = Color.cyan;
	private Color spellColour = Color.gray;
	private Color spellColourC = Color.gray;
	private Color exprColour = Color.yellow;
	private Color exprColourC = Color.yellow;

	/**
	 * Saved window and panel bounds. setDiceBounds ignores null, while the other setters store
	 * null as given. clone shares the same Rectangle objects with its source.
	 */
	private Rectangle treeLoc;
	private Rectangle iconLoc;
	private Rectangle frameBounds;
	private Rectangle calBounds;
	private Rectangle roundBounds;
	private Rectangle histBounds;
	private Rectangle diceBounds;

	/**
	 * Dice dialog position and size. load leaves them null when the stored block has neither
	 * coordinate.
	 */
	private java.awt.Point ddLocation;
	private java.awt.Dimension ddSize;

	/**
	 * Recently used files. load replaces the list with one built by readList, which passes each
	 * entry through the private addContent. setRecentFiles stores the caller's list itself.
	 */
	private ArrayList<String> recentFiles = new ArrayList<>();
	/**
	 * Known game hosts. The methods that read or change this list synchronize on this Config, and
	 * load replaces the whole list.
	 */
	private ArrayList<Game> serverHostList = new ArrayList<>();
	/**
	 * Stored and returned as the caller's list; clone does not copy it.
	 */
	private ArrayList<Pair<String>> defs;
	/**
	 * Blocked addresses, compared case-insensitively by addBlockedAddress and addressBlocked.
	 */
	private ArrayList<String> blockedList = new ArrayList<>();

	/**
	 * Icon ids added to or removed from the icon toolbar. load replaces both lists only after an
	 * icon-toolbar block parses without error, and clone does not copy them.
	 */
	private ArrayList<Long> addedIconList = new ArrayList<>();
	private ArrayList<Long> removedIconList = new ArrayList<>();

	/**
	 * Player-side avatar for each master: the key is that master's ID after fixID, and the value
	 * is the avatar path.
	 */
	private HashMap<String, String> avatarList = new HashMap<>();
	/**
	 * Read and written as a long under auto-save-delay; readExternal restores it as the last value
	 * in the stream.
	 */
	private long autoSaveDelay = 0;

	/**
	 * Drops references and clears the recent-file, blocked-address and server-host lists before
	 * handing over to Object.finalize. recentFiles can be the list given to setRecentFiles, so
	 * clearing it also empties that list for any other holder.
	 */
	@Override
	protected void finalize() throws Throwable {
		defs               = null;
		content_dir        = null;
		password           = null;
		descriptionFile    = null;
		macros             = null;
		dice               = null;
		diceC              = null;		
		masterSessionName  = null;
		moviePlayer        = null;
		browser            = null;
		lastNpcBrowserDir  = null;
		lastItemBrowserDir = null;
		lastExportDir      = null;
		masterID           = null;
		charSheetButtonLoc = null;
		avatarList         = null;
		masterAvatar       = null;
		themeName          = null;
		clientSessionName  = null;
		greeting           = null;
		greetingImage      = null;
		greetingSound      = null;
		campaign_dir       = null;
		help_dir           = null;
		doc_dir            = null;
		image_dir          = null;
		item_dir           = null;
		map_dir            = null;
		sound_dir          = null;
		avatar_dir         = null;
		movie_dir          = null;
		texture_dir        = null;
		receive_dir        = null;
		import_dir         = null;
		def                = null;
		userStateName      = null;
		gameDesc           = null;
		no_client_msg      = null;
		update_host        = null;
		chatColour         = null;
		bgColour           = null;
		atkColour          = null;
		atkColourC         = null;
		dmgColour          = null;
		dmgColourC         = null;
		emColour           = null;
		emColourC          = null;
		healColour         = null;
		healColourC        = null;
		rollColour         = null;
		rollColourC        = null;
		spellColour        = null;
		spellColourC       = null;
		exprColour         = null;
		exprColourC        = null;
		treeLoc            = null;
		ddLocation         = null;
		ddSize             = null;
		calBounds          = null;
		roundBounds        = null;
		histBounds         = null;
		diceBounds         = null;
		iconLoc            = null;
		frameBounds        = null;

		if (recentFiles != null) {
			recentFiles.clear();
			recentFiles = null;
		}

		if (blockedList != null) {
			blockedList.clear();
			blockedList = null;
		}

		if (serverHostList != null) {
			serverHostList.clear();
			serverHostList = null;
		}

		super.finalize();
	}


	/**
	 * Reads the system property on every call, so a role change through setClient or setMaster
	 * applies to the next accessor call. Boolean.getBoolean is true only when the property's value
	 * is 'true', ignoring case.
	 */
	private static boolean isMaster() { return Boolean.getBoolean("raltaRen.isMaster"); }
	/**
	 * Any process that is not the master counts as a player, including one where neither mode
	 * property is set.
	 */
	private static boolean isPlayer() { return !isMaster(); }

	/**
	 * Creating any Config rewrites the mode properties. setMaster sets one of raltaRen.isMaster or
	 * raltaRen.isClient and clears the other. A missing master property therefore turns the process
	 * into a client.
	 */
	public Config() {
		masterID          = defaultMasterID();
		// A player's session name starts out as the same generated ID as the master ID.
		clientSessionName = masterID;
		setMaster(Boolean.getBoolean("raltaRen.isMaster"));
	}

	/**
	 * Defaults are set first, and clone then overwrites them. clone also republishes
	 * raltaRen.contentDir.
	 */
	public Config(Config c) {
		this();
		clone(c);
	}

	/**
	 * Builds '<user.name with spaces as underscores>-<last five digits of the current millisecond
	 * time>'. For example, user name 'game master' at time 1700000012345 gives
	 * 'game_master-12345'. IDs generated for the same user name differ only in those five digits.
	 */
	public final String defaultMasterID() {
		String s = Long.toString(System.currentTimeMillis());
		return System.getProperty("user.name").replace(' ', '_') + "-" + s.substring(s.length() - 5);
	}

	/**
	 * Copies every setting of c into this object in place; it is not Object.clone and returns
	 * nothing. Booleans and numbers are copied raw, with no clamping. Strings follow per-field
	 * rules: directories, session names and masterID fall back to defaults when c's value is null,
	 * a few optional strings become null, and userStateName, gameDesc, update_host and
	 * no_client_msg keep their current value. String lists are rebuilt, while Color, Rectangle,
	 * Point, Dimension and Game objects are shared. defs and the icon toolbar lists are left
	 * untouched.
	 */
	public final void clone(Config c) {
		ask_xp                  = c.ask_xp;
		dock_tree               = c.dock_tree;
		hideCampaignTree        = c.hideCampaignTree;
		hideUnavailableRolls    = c.hideUnavailableRolls;
		hideStowed              = c.hideStowed;
		useIconBorder           = c.useIconBorder;
		mapGridOn               = c.mapGridOn;
		mapGridSnap             = c.mapGridSnap;
		useHealthCircle         = c.useHealthCircle;
		dock_round              = c.dock_round;
		dock_chat               = c.dock_chat;
		dock_cs                 = c.dock_cs;		
		dock_icons              = c.dock_icons;
		dock_dice               = c.dock_dice;
		hideIconToolbar         = c.hideIconToolbar;
		clients_allowed         = c.clients_allowed;
		noClientChat            = c.noClientChat;
		send_sounds             = c.send_sounds;
		sync_sounds             = c.sync_sounds;
		big_machine             = c.big_machine;
		auto_load               = c.auto_load;
		auto_hide               = c.auto_hide;
		hide_names              = c.hide_names;
		save_chat               = c.save_chat;
		icon_boxes              = c.icon_boxes;
		annc_init               = c.annc_init;
		use_phantoms            = c.use_phantoms;
		use_phantomsC           = c.use_phantomsC;
		client_hp               = c.client_hp;
		show_dm_rolls           = c.show_dm_rolls;
		group_attacks           = c.group_attacks;
		group_attacksC          = c.group_attacksC;
		new_render_mode         = c.new_render_mode;
		render_quality          = c.render_quality;
		return_roll_msgs        = c.return_roll_msgs;
		render_zoom             = c.render_zoom;
		no_sounds               = c.no_sounds;
		health_bar              = c.health_bar;
		si_units                = c.si_units;
		si_unitsC               = c.si_unitsC;
		use_password            = c.use_password;
		enable_cal              = c.enable_cal;
		ask_scale               = c.ask_scale;
		show_order              = c.show_order;
		show_orderC             = c.show_orderC;
		showThreat              = c.showThreat;
		showNpcThreat           = c.showNpcThreat;
		showNpcThreatC          = c.showNpcThreatC;
		showInvisibleInit       = c.showInvisibleInit;
		showInvisibleInitC      = c.showInvisibleInitC;
		clientMove              = c.clientMove;
		useAtkColour            = c.useAtkColour;
		useAtkColourC           = c.useAtkColourC;
		useDmgColour            = c.useDmgColour;
		useDmgColourC           = c.useDmgColourC;
		useEmColour             = c.useEmColour;
		useEmColourC            = c.useEmColourC;
		useHealColour           = c.useHealColour;
		useHealColourC          = c.useHealColourC;
		useRollColour           = c.useRollColour;
		useRollColourC          = c.useRollColourC;
		useSpellColour          = c.useSpellColour;
		useSpellColourC         = c.useSpellColourC;
		useExprColour           = c.useExprColour;
		useExprColourC          = c.useExprColourC;
		client_pending_hp       = c.client_pending_hp;
		check_for_updates       = c.check_for_updates;
		showOpenCampaign        = c.showOpenCampaign;
		showSaveCampaign        = c.showSaveCampaign;
		showChatAs              = c.showChatAs;
		showAway                = c.showAway;
		showNoClients           = c.showNoClients;
		showPubGame             = c.showPubGame;
		showBroadcast           = c.showBroadcast;
		showZoom                = c.showZoom;
		showBrowse              = c.showBrowse;
		showConfirm             = c.showConfirm;
		showMeasure             = c.showMeasure;
		showOpenConnect         = c.showOpenConnect;
		showCloseConnect        = c.showCloseConnect;
		showThreatButton        = c.showThreatButton;
		useGradient             = c.useGradient;
		publicGame              = c.publicGame;
		prependNums             = c.prependNums;
		show_cond               = c.show_cond;
		show_condC              = c.show_condC;
		show_hb                 = c.show_hb;
		show_hbC                = c.show_hbC;
		ioTipsEnabled           = c.ioTipsEnabled;
		dpTabsOnLeft            = c.dpTabsOnLeft;
		scrollWithKey           = c.scrollWithKey;
		beepForChat             = c.beepForChat;
		lockOnInit              = c.lockOnInit;
		clockOnInit             = c.clockOnInit;
		useIQS                  = c.useIQS;
		closeAfterRoll          = c.closeAfterRoll;
		clientPaint             = c.clientPaint;
		clientPaintC            = c.clientPaintC;
		clientDone              = c.clientDone;
		clientDoneC             = c.clientDoneC;
		initLabel               = c.initLabel;
		animQDD                 = c.animQDD;
		fastChatRemoval         = c.fastChatRemoval;
		thumbInIT               = c.thumbInIT;
		autoReconnect           = c.autoReconnect;
		alwaysResolve           = c.alwaysResolve;
		deselectAfterDrag       = c.deselectAfterDrag;
		clientsAwardXP          = c.clientsAwardXP;
		clientsAwardXPC         = c.clientsAwardXPC;
		clientsEditEffects      = c.clientsEditEffects;
		clientsEditEffectsC     = c.clientsEditEffectsC;
		iconTooltipsEnabled     = c.iconTooltipsEnabled;
		pauseOnRoundSep         = c.pauseOnRoundSep;
		viewReceivedDocs        = c.viewReceivedDocs;
		mapsDocked              = c.mapsDocked;
		calDocked               = c.calDocked;
		anncEvents              = c.anncEvents;
		anncEventsC             = c.anncEventsC;
		autoHideTB              = c.autoHideTB;
		autoHideITB             = c.autoHideITB;
		autoHideCT              = c.autoHideCT;
		conditionIQS            = c.conditionIQS;
		iconsInChat             = c.iconsInChat;
		chatOnMap               = c.chatOnMap;
		chatOnTop               = c.chatOnTop;
		use_invis_img           = c.use_invis_img;
		autoOpenDicePanel       = c.autoOpenDicePanel;
		autoHideChat            = c.autoHideChat;
		invertMouseWheel        = c.invertMouseWheel;
		useBonjour              = c.useBonjour;
		hideToolbar             = c.hideToolbar;
		autoDeselectIcons       = c.autoDeselectIcons;
		useStripes              = c.useStripes;
		requireUniquePlayerNames = c.requireUniquePlayerNames;
		forceArmed              = c.forceArmed;
		lazyRoll                = c.lazyRoll;
		ask_send_debug          = c.ask_send_debug;
		plain_chat_history      = c.plain_chat_history;
		showRollsByIcons        = c.showRollsByIcons;
		autoApplyDamage         = c.autoApplyDamage;
		autoAwardXP             = c.autoAwardXP;
		dropOnIcons             = c.dropOnIcons;
		autoTarget              = c.autoTarget;
		autoCurrentTarget       = c.autoCurrentTarget;
		stickyTargetFromButton  = c.stickyTargetFromButton;
		autoApplyDamageC        = c.autoApplyDamageC;
		allowDrawnItems         = c.allowDrawnItems;
		allowDrawnItemsC        = c.allowDrawnItemsC;
		allowGroupedAttacks	    = c.allowGroupedAttacks;
		hideMath                = c.hideMath;
		hideMathC               = c.hideMathC;
		forceArmedC             = c.forceArmedC;
		useMiniRP               = c.useMiniRP;
		useBigRP                = c.useBigRP;
		useChatFontSize         = c.useChatFontSize;
		keyboardDisabled        = c.keyboardDisabled;
		renameLocked            = c.renameLocked;
		renameLockedC           = c.renameLockedC;
		chatToMapOnly           = c.chatToMapOnly;
		effectMsg               = c.effectMsg;

		// For greetingImage, greetingSound and def, both branches amount to copying c's value,
		// null included.
		if (c.greetingImage != null)
			greetingImage = c.greetingImage;
		else
			greetingImage = null;

		if (c.greetingSound != null)
			greetingSound = c.greetingSound;
		else
			greetingSound = null;

		if (c.def != null)
			def = c.def;
		else
			def = null;

		// These four keep this object's current value when c has none, so a Config built with new
		// Config(c) keeps the constructor defaults for them.
		if (c.userStateName != null)
			userStateName = c.userStateName;

		if (c.gameDesc != null)
			gameDesc = c.gameDesc;

		if (c.update_host != null)
			update_host = c.update_host;

		if (c.no_client_msg != null)
			no_client_msg = c.no_client_msg;

		if (c.greeting != null)
			greeting = c.greeting;
		else
			greeting = null;

		// Directory fallbacks repeat the field initialisers, so a null in c restores the built-in
		// name.
		if (c.campaign_dir != null)
			campaign_dir = c.campaign_dir;
		else
			campaign_dir = "campaigns";

		if (c.help_dir != null)
			help_dir = c.help_dir;
		else
			help_dir = "help";

		if (c.doc_dir != null)
			doc_dir = c.doc_dir;
		else
			doc_dir = "docs";

		if (c.image_dir != null)
			image_dir = c.image_dir;
		else
			image_dir = "images";

		// The fallback uses the image_dir just copied from c: a c.image_dir of 'art' with a null
		// item_dir gives 'art/items'.
		if (c.item_dir != null)
			item_dir = c.item_dir;
		else
			item_dir = image_dir + "/items";

		if (c.map_dir != null)
			map_dir = c.map_dir;
		else
			map_dir = "maps";

		if (c.sound_dir != null)
			sound_dir = c.sound_dir;
		else
			sound_dir = "sounds";

		if (c.avatar_dir != null)
			avatar_dir = c.avatar_dir;
		else
			avatar_dir = "avatars";

		if (c.movie_dir != null)
			movie_dir = c.movie_dir;
		else
			movie_dir = "movies";

		if (c.texture_dir != null)
			texture_dir = c.texture_dir;
		else
			texture_dir = "textures";

		if (c.receive_dir != null)
			receive_dir = c.receive_dir;
		else
			receive_dir = "Received Files";

		if (c.import_dir != null)
			import_dir = c.import_dir;
		else
			import_dir = "Icon Files";

		// When c has no content folder, the default is the working directory plus '/Content', with
		// backslashes turned into slashes. A value taken from c is used without that conversion.
		if (c.content_dir != null)
			content_dir = c.content_dir;
		else {
			content_dir = System.getProperty("user.dir").replace('\\', '/');
			content_dir += "/Content";
		}

		// Upper-cases a drive letter, so 'c:/games/Content' becomes 'C:/games/Content'.
		// content_dir must have at least two characters here, or charAt(1) throws
		// StringIndexOutOfBoundsException.
		if (content_dir.charAt(1) == ':') {
			content_dir = Character.toUpperCase(content_dir.charAt(0)) +
				content_dir.substring(1);
		}

		// Publishes the folder JVM-wide. This happens on every clone, including the one in the
		// copy constructor.
		System.setProperty("raltaRen.contentDir", content_dir);

		// A null or empty source password is stored as null.
		if (c.password != null && c.password.length() > 0)
			password = c.password;
		else
			password = null;

		if (c.descriptionFile != null)
			descriptionFile = c.descriptionFile;
		else
			descriptionFile = null;

		// Element-wise copies keep this object's own arrays. c's arrays must be at least as long
		// as these, or ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0;i < macros.length;i++)
			macros[i] = c.macros[i];

		for (int i = 0;i < dice.length;i++)
			dice[i] = c.dice[i];

		for (int i = 0;i < diceC.length;i++)
			diceC[i] = c.diceC[i];

		if (c.masterSessionName != null)
			masterSessionName = c.masterSessionName;
		else
			masterSessionName = "Master";

		if (c.clientSessionName != null)
			clientSessionName = c.clientSessionName;
		else
			clientSessionName = "Player";

		// Copied even when null, unlike setCharSheetButtonLoc, which rejects null.
		charSheetButtonLoc = c.charSheetButtonLoc;

		if (c.masterAvatar != null)
			masterAvatar = c.masterAvatar;
		else
			masterAvatar = null;

		// Cleared first so entries absent from c do not survive; the map object itself is kept.
		avatarList.clear();

		for (Map.Entry<String, String> e : c.avatarList.entrySet())
			avatarList.put(e.getKey(), e.getValue());

		// A missing master ID gets a newly generated one rather than the one the constructor made.
		if (c.masterID != null)
			masterID = c.masterID;
		else
			masterID = defaultMasterID();

		if (c.themeName != null)
			themeName = c.themeName;
		else
			themeName = null;

		if (c.moviePlayer != null)
			moviePlayer = c.moviePlayer;
		else
			moviePlayer = null;

		if (c.browser != null)
			browser = c.browser;
		else
			browser = null;

		// Goes through the setters so that empty strings become null and the two browser folders
		// pass through FileUtil.stripContent.
		setLastNpcBrowserDir(c.lastNpcBrowserDir);
		setLastItemBrowserDir(c.lastItemBrowserDir);
		setLastExportDir(c.lastExportDir);

		// Numbers are copied as stored, so values outside a setter's range in c stay out of range
		// here; for example, a chatTrans of 5 is not raised to 10.
		serverPort = c.serverPort;
		multicastPort = c.multicastPort;
		maxPingTime = c.maxPingTime;
		font_size = c.font_size;
		chat_font_size = c.chat_font_size;
		maxBackups = c.maxBackups;
		iconDragThrottle = c.iconDragThrottle;
		chatRemovalDelay = c.chatRemovalDelay;
		chatFont = c.chatFont;
		chatTrans = c.chatTrans;
		chatIconSize = c.chatIconSize;
		healthBarOpacity = c.healthBarOpacity;
		divLoc = c.divLoc;
		chatDivLoc = c.chatDivLoc;
		clientDivLoc = c.clientDivLoc;
		dragDelay = c.dragDelay;
		maxUp = c.maxUp;
		maxClientConnections = c.maxClientConnections;
		ioIconSize = c.ioIconSize;
		gcDelay = c.gcDelay;
		miniBefore = c.miniBefore;
		miniAfter = c.miniAfter;
		reconnectThreshold = c.reconnectThreshold;
		dragRemovalDelay = c.dragRemovalDelay;

		chatColour = c.chatColour;
		bgColour = c.bgColour;
		atkColour = c.atkColour;
		atkColourC = c.atkColourC;
		dmgColour = c.dmgColour;
		dmgColourC = c.dmgColourC;
		emColour = c.emColour;
		emColourC = c.emColourC;
		healColour = c.healColour;
		healColourC = c.healColourC;
		rollColour = c.rollColour;
		rollColourC = c.rollColourC;
		spellColour = c.spellColour;
		spellColourC = c.spellColourC;
		exprColour = c.exprColour;
		exprColourC = c.exprColourC;

		// The Rectangle, Point and Dimension objects are shared with c, so mutating one obtained
		// through a getter changes both configs.
		treeLoc = c.treeLoc;
		ddLocation = c.ddLocation;
		ddSize = c.ddSize;
		iconLoc = c.iconLoc;
		frameBounds = c.frameBounds;
		calBounds = c.calBounds;
		roundBounds = c.roundBounds;
		histBounds = c.histBounds;
		diceBounds = c.diceBounds;

		// Rebuilt with c's elements, so later adds or removes on either list do not affect the
		// other.
		recentFiles.clear();

		for (String s : c.recentFiles)
			recentFiles.add(s);

		blockedList.clear();

		for (String add : c.blockedList)
			blockedList.add(add);

		serverHostList.clear();

		// The Game objects themselves are shared, so updateServerInList on either config changes
		// the connects and version seen by both.
		for (Game game : c.serverHostList)
			serverHostList.add(game);

		autoSaveDelay = c.autoSaveDelay;
	}

	/**
	 * isMaster reads only raltaRen.isMaster. raltaRen.isClient is kept as its opposite for other
	 * readers.
	 */
	public void setClient(boolean b) {
		if (b) {
			System.setProperty("raltaRen.isClient", "true");
			System.clearProperty("raltaRen.isMaster");
		} else {
			System.clearProperty("raltaRen.isClient");
			System.setProperty("raltaRen.isMaster", "true");
		}
	}
	/**
	 * true sets the master property and false the client property, by way of setClient.
	 */
	public final void setMaster(boolean b) {
		setClient(!b);
	}

	public void setDef(String s) { def = s; }
	public String getDef()       { return def; }


	/**
	 * Ignores null and empty names, so the previous name stays.
	 */
	public void setUserStateName(String s) {
		if (s != null && s.length() > 0)
			userStateName = s;
	}
	public String userStateName() { return userStateName; }


	public void setGameDesc(String s) { gameDesc = s; }
	public String gameDesc()          { return gameDesc; }


	public void setNoClientMsg(String s) { no_client_msg = s; }
	public String noClientMsg()          { return no_client_msg; }


	public void setUpdateHost(String s) { update_host = s; }
	public String updateHost()          { return update_host; }


	/**
	 * Keeps the caller's list itself, so later changes to it show through getDefs.
	 */
	public void setDefs(ArrayList<Pair<String>> al) { defs = al; }
	public ArrayList<Pair<String>> getDefs()        { return defs; }


	public boolean showDmRolls()                    { return show_dm_rolls; }
	public void setShowDmRolls(boolean b)           { show_dm_rolls = b; }

	public boolean chatDocked()                     { return dock_chat; }
	public void setChatDocked(boolean b)            { dock_chat = b; }


	public boolean iconsDocked()                    { return dock_icons; }
	public void setIconsDocked(boolean b)           { dock_icons = b; }

	public boolean dicePanelDocked()                { return dock_dice; }
	public void setDicePanelDocked(boolean b)       { dock_dice = b; }

	public boolean hideIconToolbar()                { return hideIconToolbar; }
	public void setHideIconToolbar(boolean b)       { hideIconToolbar = b; }


	public boolean soundsOff()                      { return no_sounds; }
	public boolean soundsOn()                       { return !no_sounds; }
	/**
	 * The stored field is the negation: setSoundsOn(false) sets no_sounds to true, which save
	 * writes as sounds-disabled.
	 */
	public void setSoundsOn(boolean b)              { no_sounds = !b; }


	public boolean showThreat()                     { return showThreat; }
	public void setShowThreat(boolean b)            { showThreat = b; }


	public boolean showNpcThreat() {
		return (isPlayer()) ? showNpcThreatC : showNpcThreat;
	}
	public void setShowNpcThreat(boolean b) {
		if (isPlayer())
			showNpcThreatC = b;
		else
			showNpcThreat = b;
	}

	public boolean showInvisibleInit() {
		return (isPlayer()) ? showInvisibleInitC : showInvisibleInit;
	}
	public void setShowInvisibleInit(boolean b) {
		if (isPlayer()) showInvisibleInitC = b; else showInvisibleInit = b;
	}

	/**
	 * Mapper.csp can force the answer: useSI() true gives true, otherwise useEnglish() true gives
	 * false, and only when neither holds is the role's stored flag returned. For example, a player
	 * with si_unitsC true gets false when Mapper.csp.useSI() is false and useEnglish() is true.
	 */
	public boolean siUnits() {
		if (isPlayer()) {
			if (Mapper.csp.useSI())
				return true;
			else if (Mapper.csp.useEnglish())
				return false;
			else
				return si_unitsC;
		} else {
			if (Mapper.csp.useSI())
				return true;
			else if (Mapper.csp.useEnglish())
				return false;
			else
				return si_units;
		}
	}

	/**
	 * For the same Mapper.csp answers, this is always the negation of siUnits, because each branch
	 * returns the opposite value.
	 */
	public boolean englishUnits() {
		if (isPlayer()) {
			if (Mapper.csp.useSI())
				return false;
			else if (Mapper.csp.useEnglish())
				return true;
			else
				return !si_unitsC;
		} else {
			if (Mapper.csp.useSI())
				return false;
			else if (Mapper.csp.useEnglish())
				return true;
			else
				return !si_units;
		}
	}
	/**
	 * setSIUnits and setEnglishUnits write the same role field, one as given and the other
	 * negated. Neither changes the Mapper.csp override.
	 */
	public void setSIUnits(boolean b) {
		if (isPlayer())
			si_unitsC = b;
		else
			si_units = b;
	}
	public void setEnglishUnits(boolean b) {
		if (isPlayer())
			si_unitsC = !b;
		else
			si_units = !b;
	}


	public boolean showOrder() {
		return (isPlayer()) ? show_orderC : show_order;
	}
	public void setShowOrder(boolean b) {
		if (isPlayer())
			show_orderC = b;
		else
			show_order = b;
	}


	public boolean namesHidden()                    { return hide_names; }
	public void setNamesHidden(boolean b)           { hide_names = b; }

	public boolean usePhantoms()                    {
		return (isPlayer()) ? use_phantomsC : use_phantoms;
	}

	public void setUsePhantoms(boolean b)           {
		if (isPlayer())
			use_phantomsC = b;
		else
			use_phantoms = b;
	}


	public boolean iconBoxes()                      { return icon_boxes; }
	public void setIconBoxes(boolean b)             { icon_boxes = b; }


	public boolean newRenderMode()                  { return new_render_mode; }
	public void setNewRenderMode(boolean b)         { new_render_mode = b; }

	public boolean renderQuality()                  { return render_quality; }
	public void setRenderQuality(boolean b)         { render_quality = b; }

	public boolean returnRollMsgs()                 { return return_roll_msgs; }
	public void setReturnRollMsgs(boolean b)        { return_roll_msgs = b; }

	public boolean renderZoom()                     { return render_zoom; }
	public void setRenderZoom(boolean b)            { render_zoom = b; }

	public boolean showHealthBar()                  { return health_bar; }
	public void setShowHealthBar(boolean b)         { health_bar = b; }

	public boolean askScale()                       { return ask_scale; }
	public void setAskScale(boolean b)              { ask_scale = b; }

	public boolean roundDocked()                    { return dock_round; }
	public void setRoundDocked(boolean b)           { dock_round = b; }

	/**
	 * A plain on/off flag, separate from clientAllowed, which checks the connection count.
	 */
	public boolean clientsAllowed()                 { return clients_allowed; }
	public void setClientsAllowed(boolean b)        { clients_allowed = b; }

	public boolean usePassword()                    { return use_password; }
	public void setUsePassword(boolean b)           { use_password = b; }

	public boolean groupAttacks()                   { return (isPlayer()) ? group_attacksC : group_attacks; }
	public void setGroupAttacks(boolean b)          {
		if (isPlayer())
			group_attacksC = b;
		else
			group_attacks = b;
	}

	public boolean announceInit()                   { return annc_init; }
	public void setAnnounceInit(boolean b)          { annc_init = b; }

	public boolean treeDocked()                     { return dock_tree; }
	public void setTreeDocked(boolean b)            { dock_tree = b; }

	public boolean treeHidden()                     { return hideCampaignTree; }
	public void setTreeHidden(boolean b)            { hideCampaignTree = b; }

	public boolean bigMachine()                     { return big_machine; }
	public void setBigMachine(boolean b)            { big_machine = b; }


	public boolean clientHP()                       { return client_hp; }
	public void setClientHP(boolean b)              { client_hp = b; }

	public boolean autoHide()                       { return auto_hide; }
	public void setAutoHide(boolean b)              { auto_hide = b; }

	public boolean charSheetsDocked()               { return dock_cs; }
	public void setCharSheetsDocked(boolean b)      { dock_cs = b; }

	public boolean calendarEnabled()                { return enable_cal; }
	public void setCalendarEnabled(boolean b)       { enable_cal = b; }

	public boolean autoLoad()                       { return auto_load; }
	public void setAutoLoad(boolean b)              { auto_load = b; }

	public boolean sendSounds()                     { return send_sounds; }
	public void setSendSounds(boolean b)            { send_sounds = b; }

	public boolean syncSounds()                     { return sync_sounds; }
	public void setSyncSounds(boolean b)            { sync_sounds = b; }

	public boolean saveChat()                       { return save_chat; }
	public void setSaveChat(boolean b)              { save_chat = b; }

	/**
	 * noClientChat is what is stored; clientChat returns its negation, and setClientChat stores
	 * the negation of its argument.
	 */
	public boolean noClientChat()                   { return noClientChat; }
	public boolean clientChat()                     { return !noClientChat; }
	public void setClientChat(boolean b)            { noClientChat = !b; }

	public boolean askXP()                          { return ask_xp; }
	public void setAskXP(boolean b)                 { ask_xp = b; }

	public boolean clientMove()                     { return clientMove; }
	public void setClientMove(boolean b)            { clientMove = b; }

	public boolean hideUnavailableRolls()           { return hideUnavailableRolls; }
	public void setHideUnavailableRolls(boolean b)  { hideUnavailableRolls = b; }

	public boolean hideStowed()                     { return hideStowed; }
	public void setHideStowed(boolean b)            { hideStowed = b; }

	public boolean useIconBorder()                  { return useIconBorder; }
	public void setUseIconBorder(boolean b)         { useIconBorder= b; }

	public boolean mapGridOn()                      { return mapGridOn; }
	public void setMapGridOn(boolean b)             { mapGridOn = b; }

	public boolean mapGridSnap()                    { return mapGridSnap; }
	public void setMapGridSnap(boolean b)           { mapGridSnap = b; }

	public boolean useHealthCircle()                { return useHealthCircle; }
	public void setUseHealthCircle(boolean b)       { useHealthCircle = b; }


	/**
	 * Role-specific flag. The colour method atkColour() further down checks both the master and
	 * the player flags instead.
	 */
	public boolean useAtkColour() {
		return (isPlayer()) ? useAtkColourC : useAtkColour;
	}
	public void setUseAtkColour(boolean b) {
		if (isPlayer())
			useAtkColourC = b;
		else
			useAtkColour = b;
	}
	public boolean useDmgColour() {
		return (isPlayer()) ? useDmgColourC : useDmgColour;
	}

	public void setUseDmgColour(boolean b) {
		if (isPlayer())
			useDmgColourC = b;
		else
			useDmgColour = b;
	}
	public boolean useEmColour() {
		return (isPlayer()) ? useEmColourC : useEmColour;
	}
	public void setUseEmColour(boolean b) {
		if (isPlayer())
			useEmColourC = b;
		else
			useEmColour = b;
	}
	public boolean useHealColour() {
		return (isPlayer()) ? useHealColourC : useHealColour;
	}
	public void setUseHealColour(boolean b) {
		if (isPlayer())
			useHealColourC = b;
		else
			useHealColour = b;
	}
	public boolean useRollColour() {
		return (isPlayer()) ? useRollColourC : useRollColour;
	}
	public void setUseRollColour(boolean b) {
		if (isPlayer())
			useRollColourC = b;
		else
			useRollColour = b;
	}
	public boolean useSpellColour() {
		return (isPlayer()) ? useSpellColourC : useSpellColour;
	}
	public void setUseSpellColour(boolean b) {
		if (isPlayer())
			useSpellColourC = b;
		else
			useSpellColour = b;
	}
	public boolean useExprColour() {
		return (isPlayer()) ? useExprColourC : useExprColour;
	}
	public void setUseExprColour(boolean b) {
		if (isPlayer())
			useExprColourC = b;
		else
			useExprColour = b;
	}
	public boolean clientPendingHP()                { return client_pending_hp; }
	public void setClientPendingHP(boolean b)       { client_pending_hp = b; }
	public boolean snapToGrid()                     { return false; }
	public void setSnapToGrid(boolean b)            { }
	public boolean checkForUpdates()                { return check_for_updates; }
	public void setCheckForUpdates(boolean b)       { check_for_updates = b; }

	public boolean showOpenCampaign()               { return showOpenCampaign; }
	public void setShowOpenCampaign(boolean b)      { showOpenCampaign = b; }

	public boolean showSaveCampaign()               { return showSaveCampaign; }
	public void setShowSaveCampaign(boolean b)      { showSaveCampaign = b; }

	public boolean showChatAs()                     { return showChatAs; }
	public void setShowChatAs(boolean b)            { showChatAs = b; }

	public boolean showAway()                       { return showAway; }
	public void setShowAway(boolean b)              { showAway = b; }

	public boolean showNoClients()                  { return showNoClients; }
	public void setShowNoClients(boolean b)         { showNoClients = b; }

	public boolean showPubGame()                    { return showPubGame; }
	public void setShowPubGame(boolean b)           { showPubGame = b; }

	public boolean showBroadcast()                  { return showBroadcast; }
	public void setShowBroadcast(boolean b)         { showBroadcast = b; }

	public boolean showConfirm()                    { return showConfirm; }
	public void setShowConfirm(boolean b)           { showConfirm = b; }

	public boolean showZoom()                       { return showZoom; }
	public void setShowZoom(boolean b)              { showZoom = b; }

	public boolean showBrowse()                     { return showBrowse; }
	public void setShowBrowse(boolean b)            { showBrowse = b; }

	public boolean showMeasure()                    { return showMeasure; }
	public void setShowMeasure(boolean b)           { showMeasure = b; }

	public boolean showOpenConnect()                { return showOpenConnect; }
	public void setShowOpenConnect(boolean b)       { showOpenConnect = b; }

	public boolean showCloseConnect()               { return showCloseConnect; }
	public void setShowCloseConnect(boolean b)      { showCloseConnect = b; }

	public boolean showThreatButton()               { return showThreatButton; }
	public void setShowThreatButton(boolean b)      { showThreatButton = b; }

	public boolean useGradient()                    { return useGradient; }
	public void setUseGradient(boolean b)           { useGradient = b; }

	public boolean publicGame()                     { return publicGame; }
	public void setPublicGame(boolean b)            { publicGame = b; }

	public boolean prependNums()                    { return prependNums; }
	public void setPrependNums(boolean b)           { prependNums = b; }

	/**
	 * True only when the desktop property 'win.xpstyle.themeActive' is Boolean.TRUE. Where the
	 * property is absent, getDesktopProperty gives null and the result is false.
	 */
	public boolean xpStyle()                        { return Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive")); }

	public boolean showCondition() {
		return (isPlayer()) ? show_condC : show_cond;
	}
	public void setShowCondition(boolean b) {
		if (isPlayer())
			show_condC = b;
		else
			show_cond = b;
	}


	public boolean showIconHealthBar() {
		return (isPlayer()) ? show_hbC : show_hb;
	}
	public void setShowIconHealthBar(boolean b) {
		if (isPlayer())
			show_hbC = b;
		else
			show_hb = b;
	}


	public boolean ioTipsEnabled() { return ioTipsEnabled; }
	public void setIoTipsEnabled(boolean b) { ioTipsEnabled = b; }

	public boolean dpTabsOnLeft() { return dpTabsOnLeft; }
	public void setDpTabsOnLeft(boolean b) { dpTabsOnLeft = b; }

	public boolean scrollWithKey() { return scrollWithKey; }
	public void setScrollWithKey(boolean b) { scrollWithKey = b; }

	public boolean beepForChat() { return beepForChat; }
	public void setBeepForChat(boolean b) { beepForChat = b; }

	/**
	 * For players the flag is held in clockOnInit; load and save use lockOnInit only.
	 */
	public boolean lockOnInit() { return (isPlayer()) ? clockOnInit : lockOnInit; }
	public void setLockOnInit(boolean b) {
		if (isPlayer())
			clockOnInit = b;
		else
			lockOnInit = b;
	}


	public boolean useIQS() { return useIQS; }
	public void setUseIQS(boolean b)  { useIQS = b; }

	public boolean closeAfterRoll() { return closeAfterRoll; }
	public void setCloseAfterRoll(boolean b) { closeAfterRoll = b; }

	public boolean clientPaint() { return (isPlayer()) ? clientPaintC : clientPaint; }
	public void setClientPaint(boolean b) {
		if (isPlayer()) {
			// Only the player branch fires 'PlayerPaint' on Mapper.getInstance(), passing the
			// value before and after. Setting the master copy fires nothing.
			boolean oldv = clientPaintC;
			clientPaintC = b;
			Mapper.getInstance().firePropertyChange("PlayerPaint", Boolean.valueOf(oldv), Boolean.valueOf(clientPaintC));
		} else
			clientPaint = b;
	}

	public boolean clientDone() { return (isPlayer()) ? clientDoneC : clientDone; }
	public void setClientDone(boolean b) {
		if (isPlayer())
			clientDoneC = b;
		else
			clientDone = b;
	}

	public boolean initLabel() { return initLabel; }
	public void setInitLabel(boolean b)  { initLabel = b; }

	public boolean animQDD() { return animQDD; }
	public void setAnimQDD(boolean b)  { animQDD = b; }

	public boolean fastChatRemoval() { return fastChatRemoval; }
	public void setFastChatRemoval(boolean b)  { fastChatRemoval = b; }

	public boolean useInvisibleImage() { return use_invis_img; }
	public void setUseInvisibleImage(boolean b) { use_invis_img = b; }

	public boolean thumbInIT() { return thumbInIT; }
	public void setThumbInIT(boolean b)  { thumbInIT = b; }

	public boolean autoReconnect() { return autoReconnect; }
	public void setAutoReconnect(boolean b) { autoReconnect = b; }

	public boolean alwaysResolve() { return alwaysResolve; }
	public void setAlwaysResolve(boolean b) { alwaysResolve = b; }

	public boolean deselectAfterDrag() { return deselectAfterDrag; }
	public void setDeselectAfterDrag(boolean b) { deselectAfterDrag = b; }

	public boolean clientsAwardXP() { return (isPlayer()) ? clientsAwardXPC : clientsAwardXP; }
	public void setClientsAwardXP(boolean b) {
		if (isPlayer())
			clientsAwardXPC = b;
		else
			clientsAwardXP = b;
	}

	public boolean clientsEditEffects() {
		return (isPlayer()) ? clientsEditEffectsC : clientsEditEffects;
	}
	public void setClientsEditEffects(boolean b) {
		if (isPlayer())
			clientsEditEffectsC = b;
		else
			clientsEditEffects = b;
	}

	public boolean iconTooltipsEnabled() { return iconTooltipsEnabled; }
	public void setIconTooltipsEnabled(boolean b)  { iconTooltipsEnabled = b; }

	public boolean pauseOnRoundSep() { return pauseOnRoundSep; }
	public void setPauseOnRoundSep(boolean b)  { pauseOnRoundSep = b; }

	public boolean viewReceivedDocs() { return viewReceivedDocs; }
	public void setViewReceivedDocs(boolean b)  { viewReceivedDocs = b; }

	public boolean mapsDocked() { return mapsDocked; }
	public void setMapsDocked(boolean b) { mapsDocked = b; }

	public boolean calDocked() { return calDocked; }
	public void setCalDocked(boolean b) { calDocked = b; }

	public boolean anncEvents() { return (isPlayer()) ? anncEventsC : anncEvents; }
	public void setAnncEvents(boolean b) {
		if (isPlayer())
			anncEventsC = b;
		else
			anncEvents = b;
	}

	public boolean autoOpenDicePanel() { return autoOpenDicePanel; }
	public void setAutoOpenDicePanel(boolean b) { autoOpenDicePanel = b; }

	public boolean autoHideChat() { return autoHideChat; }
	public void setAutoHideChat(boolean b) { autoHideChat = b; }

	public boolean invertMouseWheel() { return invertMouseWheel; }
	public void setInvertMouseWheel(boolean b) { invertMouseWheel = b; }

	/**
	 * Reports false whenever Mapper.haveBonjour is false, whatever the stored flag. save still
	 * writes the stored flag, so the choice survives a run in which it is unavailable.
	 */
	public boolean useBonjour() { return (Mapper.haveBonjour) ? useBonjour : false; }
	public void setUseBonjour(boolean b) { useBonjour = b; }

	public boolean hideToolbar() { return hideToolbar; }
	public void setHideToolbar(boolean b) { hideToolbar = b; }

	public boolean autoDeselectIcons() { return autoDeselectIcons; }
	public void setAutoDeselectIcons(boolean b) { autoDeselectIcons = b; }

	public boolean useStripes() { return useStripes; }
	public void setUseStripes(boolean b) { useStripes = b; }

	public boolean requireUniquePlayerNames() { return requireUniquePlayerNames; }
	public void setRequireUniquePlayerNames(boolean b) { requireUniquePlayerNames = b; }

	public boolean allowGroupedAttacks() { return allowGroupedAttacks; }
	public void setAllowGroupedAttcks(boolean b) { allowGroupedAttacks = b; }
	public boolean hideMath() { return (isPlayer()) ? hideMathC : hideMath; }
	public void setHideMath(boolean b) {
		if (isPlayer())
			hideMathC = b;
		else
			hideMath = b;
	}

	public boolean forceArmed() { return (isPlayer()) ? forceArmedC : forceArmed; }
	public void setForceArmed(boolean b) {
		if (isPlayer())
			forceArmedC = b;
		else
			forceArmed = b;
	}

	public boolean showRollsByIcons() { return showRollsByIcons; }
	public void setShowRollsByIcons(boolean b) { showRollsByIcons = b; }

	public boolean lazyRoll() { return lazyRoll; }
	public void setLazyRoll(boolean b) { lazyRoll = b; }

	public boolean askToSendDebug() { return ask_send_debug; }
	public void setAskToSendDebug(boolean b) { ask_send_debug = b; }

	public boolean plainChatHistory() { return plain_chat_history; }
	public void setPlainChatHistory(boolean b) { plain_chat_history = b; }

	public boolean autoAwardXP() { return autoAwardXP; }
	public void setAutoAwardXP(boolean b) { autoAwardXP = b; }

	public boolean dropOnIcons() { return dropOnIcons; }
	public void setDropOnIcons(boolean b) { dropOnIcons = b; }

	public void setAutoTarget(boolean b) {autoTarget = b;}
	public boolean autoTarget() { return autoTarget; }

	public void setAutoCurrentTarget(boolean b) {autoCurrentTarget = b;}
	public boolean autoCurrentTarget() { return autoCurrentTarget; }

	public void setStickyTargetFromButton(boolean b) { stickyTargetFromButton = b;}
	public boolean stickyTargetFromButton() { return stickyTargetFromButton; }

	public boolean autoApplyDamage() {
		return (isPlayer()) ? autoApplyDamageC : autoApplyDamage;
	}
	public void setAutoApplyDamage(boolean b) {
		if (isPlayer())
			autoApplyDamageC = b;
		else
			autoApplyDamage = b;
	}

	public boolean allowDrawnItems() {
		return (isPlayer()) ? allowDrawnItemsC : allowDrawnItems;
	}
	public void setAllowDrawnItems(boolean b) {
		if (isPlayer())
			allowDrawnItemsC = b;
		else
			allowDrawnItems = b;
	}

	public boolean renameLocked() {
		return (isPlayer()) ? renameLockedC : renameLocked;
	}
	public void setRenameLocked(boolean b) {
		if (isPlayer())
			renameLockedC = b;
		else
			renameLocked = b;
	}

	public boolean effectMsg() { return effectMsg; }
	public void setEffectMsg(boolean b)  { effectMsg = b; }

	public boolean chatToMapOnly() { return chatToMapOnly; }
	public void setChatToMapOnly(boolean b)  { chatToMapOnly = b; }

	public boolean useBigRP() { return useBigRP; }
	public void setUseBigRP(boolean b) { useBigRP = b; }

	public boolean useMiniRP() { return useMiniRP; }
	public void setUseMiniRP(boolean b) { useMiniRP = b; }

	public boolean useChatFontSize() { return useChatFontSize; }
	public void setUseChatFontSize(boolean b) { useChatFontSize = b; }

	public boolean keyboardDisabled() { return keyboardDisabled; }
	public void setKeyboardDisabled(boolean b) { keyboardDisabled = b; }

	/**
	 * True when any of the three auto-hide flags is set.
	 */
	public boolean autoHideBars() { return autoHideTB || autoHideITB || autoHideCT; }
	public boolean autoHideToolBar() { return autoHideTB; }
	public boolean autoHideIconToolBar() { return autoHideITB; }
	public boolean autoHideCampaignTree() { return autoHideCT; }
	public void setAutoHideToolBar(boolean b) { autoHideTB = b; }
	public void setAutoHideIconToolBar(boolean b) { autoHideITB = b; }
	public void setAutoHideCampaignTree(boolean b) { autoHideCT = b; }

	public boolean conditionInIQS() { return conditionIQS; }
	public void setConditionInIQS(boolean b) { conditionIQS = b; }

	public boolean iconsInChat() { return iconsInChat; }
	public void setIconsInChat(boolean b) { iconsInChat = b; }

	public boolean chatOnMap() { return chatOnMap; }
	public void setChatOnMap(boolean b) { chatOnMap = b; }

	public boolean chatOnTop() { return chatOnTop; }
	public void setChatOnTop(boolean b) { chatOnTop = b; }

	/**
	 * A greeting counts as present when any one of the text, image or sound is non-null.
	 */
	public boolean validGreeting() {
		return !(greeting == null && greetingImage == null && greetingSound == null);
	}

	/**
	 * getMacros returns the internal array, so callers can change slots directly. setMacros
	 * replaces the array reference, and getMacro or setMacro throw ArrayIndexOutOfBoundsException
	 * for an index outside the current array.
	 */
	public String[] getMacros()                    { return macros; }
	public String getMacro(int i)                  { return macros[i]; }
	public void setMacros(String s[])              { macros = s; }
	public void setMacro(int i, String s)          { macros[i] = s; }

	/**
	 * Role-specific: players read and write diceC, the master reads and writes dice. setDice swaps
	 * in the caller's array for the current role.
	 */
	public String getDie(int i)                    { return (isPlayer()) ? diceC[i] : dice[i]; }
	public void setDie(int i, String s)            { if (isPlayer()) diceC[i] = s; else dice[i] = s; }
	public void setDice(String s[])                { if (isPlayer()) diceC = s; else dice = s; }


	/**
	 * Builds the default on first use when nothing was set: the working directory with forward
	 * slashes plus '/Content', drive letter upper-cased, then published as raltaRen.contentDir. A
	 * folder that was already set is returned unchanged and not republished.
	 */
	public String getContentDir()                  { 
		if (content_dir == null) {
			content_dir = System.getProperty("user.dir").replace('\\', '/');
			content_dir += "/Content";

			if (content_dir.charAt(1) == ':') {
				content_dir = Character.toUpperCase(content_dir.charAt(0)) +
					content_dir.substring(1);
			}

			System.setProperty("raltaRen.contentDir", content_dir);
		}

		return content_dir; }
	/**
	 * Normalises a non-null path the same way as getContentDir. Null clears both the field and the
	 * system property. A one-character path throws StringIndexOutOfBoundsException at the
	 * drive-letter check.
	 */
	public void setContentDir(String s)            { 
		if (s != null) {
			content_dir = s.replace('\\', '/');

			if (content_dir.charAt(1) == ':') {
				content_dir = Character.toUpperCase(content_dir.charAt(0)) +
					content_dir.substring(1);
			}
		} else
			content_dir = s;

		if (content_dir != null)
			System.setProperty("raltaRen.contentDir", content_dir);
		else
			System.clearProperty("raltaRen.contentDir");
	}

	/**
	 * Most folder settings are stored after FileUtil.stripContent and returned through
	 * FileUtil.addContent; help_dir is stored and returned unchanged.
	 */
	public String getCampaignDir()                 { return FileUtil.addContent(campaign_dir); }
	public void setCampaignDir(String s)           { campaign_dir = FileUtil.stripContent(s); }

	public String getHelpDir()                     { return help_dir; }
	public void setHelpDir(String s)               { help_dir = s; }

	public String getDocDir()                      { return FileUtil.addContent(doc_dir); }
	public void setDocDir(String s)                { doc_dir = FileUtil.stripContent(s); }

	public String getImageDir()                    { return FileUtil.addContent(image_dir); }
	public void setImageDir(String s)              { image_dir = FileUtil.stripContent(s); }

	public String getItemDir()                     { return FileUtil.addContent(item_dir); }
	public void setItemDir(String s)               { item_dir = FileUtil.stripContent(s); }

	public String getMapDir()                      { return FileUtil.addContent(map_dir); }
	public void setMapDir(String s)                { map_dir = FileUtil.stripContent(s); }

	public String getSoundDir()                    { return FileUtil.addContent(sound_dir); }
	public void setSoundDir(String s)              { sound_dir = FileUtil.stripContent(s); }

	public String getAvatarDir()                   { return FileUtil.addContent(avatar_dir); }
	public void setAvatarDir(String s)             { avatar_dir = FileUtil.stripContent(s); }

	public String getMovieDir()                    { return FileUtil.addContent(movie_dir); }
	public void setMovieDir(String s)              { movie_dir = FileUtil.stripContent(s); }

	public String getTextureDir()                  { return FileUtil.addContent(texture_dir); }
	public void setTextureDir(String s)            { texture_dir = FileUtil.stripContent(s); }

	public String getReceiveDir()                  { return FileUtil.addContent(receive_dir); }
	public void setReceiveDir(String s)            { receive_dir = FileUtil.stripContent(s); }
		
	public String getImportDir()                   { return FileUtil.addContent(import_dir); }
	public void setImportDir(String s)             { import_dir = FileUtil.stripContent(s); }

	public String getPassword()                    { return password; }
	public void setPassword(String s)              { password = s; }


	/**
	 * Role-specific session name; load and save keep the master and client names separately.
	 */
	public String getSessionName() { return (isPlayer()) ? clientSessionName : masterSessionName; }
	public void setSessionName(String s) {
		if (isPlayer())
			clientSessionName = s;
		else
			masterSessionName = s;
	}


	public String getMoviePlayer() { return moviePlayer; }
	/**
	 * Empty strings become null for the movie player and the browser, so callers need only test
	 * for null.
	 */
	public void setMoviePlayer(String s) {
		if (s == null || s.length() == 0)
			moviePlayer = null;
		else
			moviePlayer = s;
	}


	public String getBrowser() { return browser; }
	public void setBrowser(String s) {
		if (s == null || s.length() == 0)
			browser = null;
		else
			browser = s;
	}

	public String getLastNpcBrowserDir() { return FileUtil.addContent(lastNpcBrowserDir); }
	public void setLastNpcBrowserDir(String s) {
		if (s == null || s.length() == 0)
			lastNpcBrowserDir = null;
		else
			lastNpcBrowserDir = FileUtil.stripContent(s);
	}


	public String getLastItemBrowserDir() { return FileUtil.addContent(lastItemBrowserDir); }
	public void setLastItemBrowserDir(String s) {
		if (s == null || s.length() == 0)
			lastItemBrowserDir = null;
		else
			lastItemBrowserDir = FileUtil.stripContent(s);
	}

	public String getLastExportDir() { return lastExportDir; }
	public void setLastExportDir(String s) {
		if (s == null || s.length() == 0)
			lastExportDir = null;
		else
			lastExportDir = s;
	}


	public String getMasterID()                    { return masterID; }
	public void setMasterID(String s) {
		if (s != null && s.length() > 0)
			masterID = s;
	}

	public String getCharSheetButtonLoc()          { return charSheetButtonLoc; }
	public void setCharSheetButtonLoc(String s) {
		if (s != null && s.length() > 0)
			charSheetButtonLoc = s;
	}

	/**
	 * Replaces every byte of s that is not a letter or digit with '-', working on s.getBytes() in
	 * the platform charset. For example, 'gm_01.host' becomes 'gm-01-host'. getAvatar and
	 * setAvatar both apply it to the master ID, so lookups and stores use the same key.
	 */
	private String fixID(String s) {
		byte[] b = s.getBytes();

		for (int i = 0; i < b.length; ++i) {
			if (!Character.isLetterOrDigit((char) b[i]))
				b[i] = '-';
		}

		return new String(b);
	}

	/**
	 * The master gets its own masterAvatar. A player looks up the avatar stored for the master it
	 * is connected to, keyed by that master's ID after fixID, and gets null when there is no valid
	 * master connection or no entry.
	 */
	public String getAvatar() {
		if (isMaster())
			return masterAvatar;

		if (SendMsg.isMasterConnectionValid())
			return avatarList.get(fixID(SendMsg.getMasterConnection().getMasterID()));

		return null;
	}

	/**
	 * Master: stores the path after FileUtil.stripContent, or null for empty input, and passes it
	 * to TopLevel.getInstance().masterClient. Player: stores or removes the entry under the
	 * connected master's fixID key; without a valid master connection nothing changes.
	 */
	public void setAvatar(String v) {
		if (isMaster()) {
			if (v != null && v.length() > 0)
				v = masterAvatar = FileUtil.stripContent(v);
			else
				v = masterAvatar = null;

			// The chained assignment above makes v the stored form, so the master client receives
			// exactly what masterAvatar holds.
			TopLevel.getInstance().masterClient.setAvatar(v);
		} else {
			if (v != null && v.length() == 0)
				v = null;

			String id = null;

			if (SendMsg.isMasterConnectionValid())
				id = fixID(SendMsg.getMasterConnection().getMasterID());

			if (id != null) {
				if (v != null)
					avatarList.put(id, v);
				else
					avatarList.remove(id);
			}
		}
	}


	public String getThemeName() { return themeName; }
	/**
	 * Null or empty clears the name without touching new_render_mode.
	 */
	public void setThemeName(String s) {
		if (s == null || s.length() == 0)
			themeName = null;
		else {
			themeName = s;

			if (themeName.equals("Old Style (built-in)"))
				new_render_mode = false;
			else
				new_render_mode = true;
		}
	}


	public String getDescriptionFile() { return descriptionFile; }
	public void setDescriptionFile(String s) {
		descriptionFile = s;
	}


	public String getGreetingImage() { return greetingImage; }
	/**
	 * Empty strings become null, while null and other values are stored as given. The greeting
	 * text and sound setters below follow the same rule.
	 */
	public void setGreetingImage(String s) {
		if (s != null && s.length() == 0)
			greetingImage = null;
		else
			greetingImage = s;
	}


	public String getGreeting() { return greeting; }
	public void setGreeting(String s) {
		if (s != null && s.length() == 0)
			greeting = null;
		else
			greeting = s;
	}


	public String getGreetingSound() { return greetingSound; }
	public void setGreetingSound(String s) {
		if (s != null && s.length() == 0)
			greetingSound = null;
		else
			greetingSound = s;
	}

	public String[] getChatFontNames() { return chatFontNames; }
	/**
	 * Indexes chatFontNames directly. setChatFont keeps the index at 0 or 1, while load and clone
	 * store the saved number without that check.
	 */
	public String getChatFontName() { return chatFontNames[chatFont]; }

	public long autosaveDelay() { return autoSaveDelay; }
	public void setAutosaveDelay(long l) { autoSaveDelay = l; }

	public String[] getDice()     { return dice; }
	public int getFontSize()      { return font_size; }
	public void setFontSize(int i){ font_size = i; }

	public int getChatRemovalDelay()   { return chatRemovalDelay; }
	public void setChatRemovalDelay(int i) { chatRemovalDelay = i; }

	public int getChatFont() { return chatFont; }
	public void setChatFont(int i) {
		if (i >= 0 && i < chatFontNames.length)
		    chatFont = i;
	}

	public int getChatFontSize()       { return chat_font_size; }
	public void setChatFontSize(int i) { chat_font_size = i; }

	public int chatTrans()       { return chatTrans; }
	/**
	 * Clamps to 10..100: 5 becomes 10, 150 becomes 100, and 75 stays.
	 */
	public void setChatTrans(int i) {
		if (i < 10)
		    chatTrans = 10;
		else if (i > 100)
		    chatTrans = 100;
		else
			chatTrans = i;
	}

	public int chatIconSize()       { return chatIconSize; }
	/**
	 * Clamps to 10..128.
	 */
	public void setChatIconSize(int i) {
		if (i < 10)
		    chatIconSize = 10;
		else if (i > 128)
		    chatIconSize = 128;
		else
			chatIconSize = i;
	}

	public int healthBarOpacity()       { return healthBarOpacity; }
	/**
	 * Clamps to 1..100, so this setter never stores an opacity of 0.
	 */
	public void setHealthBarOpacity(int i) {
		if (i < 1)
		    healthBarOpacity = 1;
		else if (i > 100)
		    healthBarOpacity = 100;
		else
			healthBarOpacity = i;
	}

	public int getDividerLocation()    { return divLoc; }
	/**
	 * Negative positions become 0; there is no upper bound.
	 */
	public void setDividerLocation(int i) {
		if (i < 0)
			divLoc = 0;
		else
			divLoc = i;
	}

	public int getChatDividerLocation()    { return chatDivLoc; }
	public void setChatDividerLocation(int i) {
		if (i < 0)
			chatDivLoc = 0;
		else
			chatDivLoc = i;
	}

	public int getClientDividerLocation()    { return clientDivLoc; }
	public void setClientDividerLocation(int i) {
		if (i < 0)
			clientDivLoc = 0;
		else
			clientDivLoc = i;
	}

	public double dragDelay()              { return dragDelay; }
	/**
	 * Converts seconds to whole milliseconds, truncated by the cast: 5 gives 5000, 0.25 gives 250,
	 * and 1.2345 gives 1234.
	 */
	public int intDragDelay()              { return (int) (dragDelay * 1000); }
	/**
	 * Anything below 0.25 seconds is raised to 0.25.
	 */
	public void setDragDelay(double d)        { if (d < 0.25) dragDelay = 0.25; else dragDelay = d; }

	public int getMaxUp()    { return maxUp; }
	/**
	 * Clamps to 0..30.
	 */
	public void setMaxUp(int i) {
		if (i < 0)
			maxUp = 0;
		else if (i > 30)
			maxUp = 30;
		else
			maxUp = i;
	}

	public int getMaxClientConnections() { return maxClientConnections; }
	/**
	 * Negative limits become 0, which clientAllowed treats as no limit.
	 */
	public void setMaxClientConnections(int i) {
		if (i < 0)
			maxClientConnections = 0;
		else
			maxClientConnections = i;
	}

	public int getIOIconSize()    { return ioIconSize; }
	/**
	 * Clamps to 10..128; load uses this setter for toolbar-icon-size.
	 */
	public void setIOIconSize(int i) {
		if (i < 10)
			ioIconSize = 10;
		else if (i > 128)
			ioIconSize = 128;
		else
			ioIconSize = i;
	}

	public int getMiniBefore()    { return miniBefore; }
	/**
	 * Clamps to 0..10; setMiniAfter applies the same range.
	 */
	public void setMiniBefore(int i) {
		if (i < 0)
			miniBefore = 0;
		else if (i > 10)
			miniBefore = 10;
		else
			miniBefore = i;
	}

	public int getMiniAfter()    { return miniAfter; }
	public void setMiniAfter(int i) {
		if (i < 0)
			miniAfter = 0;
		else if (i > 10)
			miniAfter = 10;
		else
			miniAfter = i;
	}

	public int getGCDelay()    { return gcDelay; }
	/**
	 * Zero and negatives become 0, and positive values are kept.
	 */
	public void setGCDelay(int i) {
		if (i <= 0)
			gcDelay = 0;
		else
			gcDelay = i;
	}

	public int getReconnectThreshold() { return reconnectThreshold; }
	/**
	 * Values under 10 become 10; the field starts at 60.
	 */
	public void setReconnectThreshold(int i) {
		if (i < 10)
			reconnectThreshold = 10;
		else
			reconnectThreshold = i;
	}

	public int getDragRemovalDelay() { return dragRemovalDelay; }
	public void setDragRemovalDelay(int i) {
		if (i < 0)
			dragRemovalDelay = 0;
		else
			dragRemovalDelay = i;
	}

	public int getServerPort() { return serverPort; }
	/**
	 * Ports are stored without range checks.
	 */
	public void setServerPort(int i) { serverPort = i; }

	public int getMulticastPort() { return multicastPort; }
	public void setMulticastPort(int i) { multicastPort = i; }

	public int maxPingTime() { return maxPingTime; }
	public void setMaxPingTime(int i) { maxPingTime = i; }

	public int maxBackups()     { return maxBackups; }
	public void setMaxBackups(int i) { maxBackups = i; }

	public int getIconDragThrottle() { return iconDragThrottle; }
	public void setIconDragThrottle(int i) { iconDragThrottle = i; }
	
	public Color getChatColour()     { return chatColour; }
	public void setChatColour(Color c)  { chatColour = c; }

	public Color bgColour()  { return bgColour; }
	public void setBgColour(Color c) { bgColour = c; }

	/**
	 * Returns the role's attack colour even when its use flag is off.
	 */
	public Color getAtkColour()     { return (isPlayer()) ? atkColourC : atkColour; }
	/**
	 * Returns the role's colour when either the master or the player use flag is set, and null
	 * only when both are off. For example, on the master, useAtkColour false with useAtkColourC
	 * true still gives atkColour. The dmg, em, heal, roll, spell and expr methods below follow the
	 * same rule.
	 */
	public Color atkColour()  { return (useAtkColour || useAtkColourC) ? ((isPlayer()) ? atkColourC : atkColour) : null; }
	public void setAtkColour(Color c) {
		if (isPlayer())
			atkColourC = c;
		else
			atkColour = c;
	}

	public Color getDmgColour()  { return (isPlayer()) ? dmgColourC : dmgColour; }
	public Color dmgColour()  { return (useDmgColour || useDmgColourC) ? ((isPlayer()) ? dmgColourC : dmgColour) : null; }
	public void setDmgColour(Color c) {
		if (isPlayer())
			dmgColourC = c;
		else
			dmgColour = c;
	}

	public Color getEmColour()     { return (isPlayer()) ? emColourC : emColour; }
	public Color emColour()  { return (useEmColour || useEmColourC) ? ((isPlayer()) ? emColourC : emColour) : null; }
	public void setEmColour(Color c) {
		if (isPlayer())
			emColourC = c;
		else
			emColour = c;
	}

	public Color getHealColour()     { return (isPlayer()) ? healColourC : healColour; }
	public Color healColour()  { return (useHealColour || useHealColourC) ? ((isPlayer()) ? healColourC : healColour) : null; }
	public void setHealColour(Color c) {
		if (isPlayer())
			healColourC = c;
		else
			healColour = c;
	}

	public Color getRollColour()  { return (isPlayer()) ? rollColourC : rollColour; }
	public Color rollColour()  { return (useRollColour || useRollColourC) ? ((isPlayer()) ? rollColourC : rollColour) : null; }
	public void setRollColour(Color c) {
		if (isPlayer())
			rollColourC = c;
		else
			rollColour = c;
	}

	public Color getSpellColour()  { return (isPlayer()) ? spellColourC : spellColour; }
	public Color spellColour()  { return (useSpellColour || useSpellColourC) ? ((isPlayer()) ? spellColourC : spellColour) : null; }
	public void setSpellColour(Color c) {
		if (isPlayer())
			spellColourC = c;
		else
			spellColour = c;
	}

	public Color getExprColour()  { return (isPlayer()) ? exprColourC : exprColour; }
	public Color exprColour()  { return (useExprColour || useExprColourC) ? ((isPlayer()) ? exprColourC : exprColour) : null; }
	public void setExprColour(Color c) {
		if (isPlayer())
			exprColourC = c;
		else
			exprColour = c;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> recentFiles()              { return recentFiles; }
	public void setRecentFiles(ArrayList<String> l)          { recentFiles = l; }

	/**
	 * Returns a snapshot array taken under the lock, so callers can iterate over it without
	 * holding the lock.
	 */
	public synchronized Game[] serverHostList()     { return serverHostList.toArray(new Game[0]); }

	/**
	 * Ignores null, games whose isBonjour() is true, and any game equal by Game.equals to one
	 * already listed; any other game is appended at the end.
	 */
	public synchronized void addServerHost(Game g) {
		if (g == null || g.isBonjour())
			return;

		for (Game game : serverHostList) {
			if (game.equals(g))
				return;
		}

		serverHostList.add(g);
	}

	/**
	 * Removes the first entry whose ID equals g's ID; nothing happens when none matches.
	 */
	public synchronized void removeServerHost(Game g) {
		Iterator<Game> it = serverHostList.iterator();

		while (it.hasNext()) {
			if (it.next().getID().equals(g.getID())) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * Copies the stored connection count into g for the first listed game with the same ID; the
	 * list itself is not changed.
	 */
	public synchronized void updateServerFromList(Game g) {
		for (Game game : serverHostList) {
			if (game.getID().equals(g.getID())) {
				g.setConnects(game.getConnects());
				break;
			}
		}
	}

	/**
	 * Works in the opposite direction to updateServerFromList: the stored game with g's ID takes
	 * g's connection count and version.
	 */
	public synchronized void updateServerInList(Game g) {
		for (Game game : serverHostList) {
			if (game.getID().equals(g.getID())) {
				game.setConnects(g.getConnects());
				game.setVersion(g.getVersion());
				break;
			}
		}
	}

	/**
	 * Returns a copy as an array, so changes to it do not reach the list.
	 */
	public String[] getBlockedAddresses() {
		return blockedList.toArray(new String[0]);
	}
	/**
	 * Replaces the whole list with the string form of each non-null element. Duplicates are kept,
	 * unlike in addBlockedAddress.
	 */
	public void setBlockedAddresses(Object o[]) {
		blockedList.clear();

		for (Object s : o) {
			if (s != null)
				blockedList.add(s.toString());
		}
	}
	/**
	 * Adds the address only when no entry matches it ignoring case, so 'ABC' is not added after
	 * 'abc'.
	 */
	public synchronized void addBlockedAddress(String addr) {
		Iterator it = blockedList.iterator();

		while (it.hasNext()) {
			String s = (String) it.next();

			if (s.equalsIgnoreCase(addr))
				return;
		}

		blockedList.add(addr);
	}
	/**
	 * Matches against every entry, ignoring case.
	 */
	public synchronized boolean addressBlocked(String addr) {
		for (String s : blockedList) {
			if (s.equalsIgnoreCase(addr))
				return true;
		}

		return false;
	}

	/**
	 * Accepts when the limit is 0 or below, or when TopLevel's current client count is below the
	 * limit. With a limit of 4, three connected clients allow one more, and four do not.
	 */
	public synchronized boolean clientAllowed() {
		return maxClientConnections <= 0 || TopLevel.getInstance().countClients() < maxClientConnections;
	}

	public Rectangle getTreeLocation()   { return treeLoc; }
	public Rectangle getIconLocation()   { return iconLoc; }
	public java.awt.Point getDDlocation()   { return ddLocation; }
	public void setDDlocation(java.awt.Point p){ ddLocation = p; }
	public java.awt.Dimension getDDsize()   { return ddSize; }
	public void setDDsize(java.awt.Dimension d) { ddSize = d; }
	public Rectangle getFrameBounds(){ return frameBounds; }

	/**
	 * The long argument is boxed to Long, so contains and the remove calls below match by value.
	 * remove(l) resolves to remove(Object) because a long cannot narrow to an int index, and it
	 * drops only the first matching id.
	 */
	public boolean iconRemoved(long l)      { return removedIconList.contains(l); }
	public void addIncludedIcon(long l)     { addedIconList.add(l); }
	public void addRemovedIcon(long l)      { removedIconList.add(l); }
	public void removeIncludedIcon(long l)  { addedIconList.remove(l); }
	public void removeRemovedIcon(long l)   { removedIconList.remove(l); }
	public ArrayList<Long> getIncludedIconList() { return addedIconList; }
	public ArrayList<Long> getRemovedIconList()  { return removedIconList; }

	public Rectangle getCalBounds(){ return calBounds; }
	public Rectangle getRoundBounds(){ return roundBounds; }
	public Rectangle getHistBounds(){ return histBounds; }
	public Rectangle getDiceBounds(){ return diceBounds; }

	public void setFrameBounds(Rectangle r) {
		frameBounds = r;
	}

	public void setTreeLocation(Rectangle r) {
		treeLoc = r;
	}

	public void setIconLocation(Rectangle r) {
		iconLoc = r;
	}

	public void setCalBounds(Rectangle r) {
		calBounds = r;
	}

	public void setRoundBounds(Rectangle r) {
		roundBounds = r;
	}

	public void setHistBounds(Rectangle r) {
		histBounds = r;
	}

	/**
	 * Unlike the other bounds setters, this one ignores null and keeps the previous bounds.
	 */
	public void setDiceBounds(Rectangle r) {
		if (r != null)
			diceBounds = r;
	}

	/**
	 * Looks for preferences in MyProps.getPrefsDir()/MyProps.getPrefsFile(), then kw.prefs in the
	 * working folder, then a serialized kw.cfg. The XML files are read tag by tag into the fields,
	 * while kw.cfg is read with ObjectInputStream and copied in with clone. When nothing is found
	 * on a system flagged raltaRen.isMac, useGradient is turned off. Read errors are printed or
	 * shown in a dialog, apart from the ParseException the XML readers may throw.
	 */
	public void load() throws ParseException {
		boolean old_location = false;
		File f = new File(MyProps.getPrefsDir(), MyProps.getPrefsFile());
		String buf;

		if (!f.exists()) {
			f = new File("kw.prefs");
			// Marks the file as read from the working folder, so it is rewritten to the
			// preferences folder after a successful read.
			old_location = true;
		}

		// Also reached when the primary path exists but is not a regular file.
		if (!f.exists() || !f.isFile()) {
			f = new File("kw.cfg");

			if (f.exists() && f.isFile()) {
				try {
					// readObject builds a Config through the public no-arg constructor, which
					// rewrites the mode properties, and then calls readExternal; clone then copies
					// that object into this one.
					try (FileInputStream fis = new FileInputStream(f);
					     ObjectInputStream ois = new ObjectInputStream(fis)) {
						clone((Config) ois.readObject());
					}
				} catch (Exception e) {
					// Any failure, including a missing class or a failed cast, is printed, and the
					// current settings stay as they were.
					System.out.println(f.toString() + ": error reading config");
				}
			} else {
				if (Boolean.getBoolean("raltaRen.isMac"))
					useGradient = false;
			}

			return;
		}

		XMLparser xp = new XMLparser(f);

		if (!xp.isValid()) {
			System.out.println(f.toString() + ": not an XML prefs file?");
			return;
		}

		// The root element must be raltaRen-Werks-config; otherwise the file is ignored.
		buf = xp.getToken("raltaRen-Werks-config");

		if (buf == null) {
			System.out.println(f.toString() + ": not an prefs file?");
			return;
		}

		// Reads the children of the root element. nextToken gives the next child name and returns
		// null at the end of the root.
		XMLReadUtil xml = new XMLReadUtil(xp.getTokenValue(buf));
		// Numeric tags are stored as read, except toolbar-icon-size, gc-delay, mini-before,
		// mini-after, recon-thresh and drag-removal-delay, which go through their clamping
		// setters. A toolbar-icon-size of 200 becomes 128, but a chat-transparency of 200 stays
		// 200.
		String token;

		// Each token is matched against the known names. Flag tags set a boolean, and of each 'x'
		// and 'no-x' pair the later tag wins; value tags read their text with tokenValue; nested
		// blocks are read between pushXMLBuffer and popXMLBuffer; unknown tags are skipped with
		// tokenSkip. client-mode, player-mode and master-mode call setClient, which changes the
		// process role for all later accessor calls.
		while ((token = xml.nextToken()) != null) {
			if (token.equals("client-mode") || token.equals("player-mode"))
				setClient(true);
			else if (token.equals("master-mode"))
				setClient(false);
			else if (token.equals("ask-xp"))
				ask_xp = true;
			else if (token.equals("no-ask-xp"))
				ask_xp = false;
			else if (token.equals("dock-tree"))
				dock_tree = true;
			else if (token.equals("undock-tree"))
				dock_tree = false;
			else if (token.equals("tree-hidden"))
				hideCampaignTree = true;
			else if (token.equals("tree-visible"))
				hideCampaignTree = false;
			else if (token.equals("hide-unavailable-rolls"))
				hideUnavailableRolls = true;
			else if (token.equals("no-hide-unavailable-rolls"))
				hideUnavailableRolls = false;
			else if (token.equals("hide-stowed"))
				hideStowed = true;
			else if (token.equals("no-hide-stowed"))
				hideStowed = false;
			else if (token.equals("icon-border"))
				useIconBorder = true;
			else if (token.equals("no-icon-border"))
				useIconBorder = false;
			else if (token.equals("map-grid-on"))
				mapGridOn = true;
			else if (token.equals("no-map-grid-on"))
				mapGridOn = false;
			else if (token.equals("map-grid-snap"))
				mapGridSnap = true;
			else if (token.equals("no-map-grid-snap"))
				mapGridSnap = false;
			else if (token.equals("use-health-circle"))
				useHealthCircle = true;
			else if (token.equals("no-use-health-circle"))
				useHealthCircle = false;
			else if (token.equals("dock-round"))
				dock_round = true;
			else if (token.equals("undock-round"))
				dock_round = false;
			else if (token.equals("dock-chat"))
				dock_chat = true;
			else if (token.equals("undock-chat"))
				dock_chat = false;
			else if (token.equals("dock-icons"))
				dock_icons = true;
			else if (token.equals("undock-icons"))
				dock_icons = false;
			else if (token.equals("dock-dice-panel"))
				dock_dice = true;
			else if (token.equals("undock-dice-panel"))
				dock_dice = false;
			else if (token.equals("icons-visible"))
				hideIconToolbar = false;
			else if (token.equals("icons-hidden"))
				hideIconToolbar = true;
			else if (token.equals("dock-char-sheets"))
				dock_cs = true;
			else if (token.equals("undock-char-sheets"))
				dock_cs = false;
			else if (token.equals("clients-allowed"))
				clients_allowed = true;
			else if (token.equals("no-clients-allowed"))
				clients_allowed = false;
			else if (token.equals("no-client-chat"))
				noClientChat = true;
			else if (token.equals("client-chat"))
				noClientChat = false;
			else if (token.equals("send-sounds"))
				send_sounds = true;
			else if (token.equals("no-send-sounds"))
				send_sounds = false;
			else if (token.equals("sync-sounds"))
				sync_sounds = true;
			else if (token.equals("no-sync-sounds"))
				sync_sounds = false;
			else if (token.equals("multi-map"))
				big_machine = true;
			else if (token.equals("no-multi-map"))
				big_machine = false;
			else if (token.equals("auto-load"))
				auto_load = true;
			else if (token.equals("no-auto-load"))
				auto_load = false;
			else if (token.equals("auto-hide"))
				auto_hide = true;
			else if (token.equals("no-auto-hide"))
				auto_hide = false;
			else if (token.equals("hide-names"))
				hide_names = true;
			else if (token.equals("no-hide-names"))
				hide_names = false;
			else if (token.equals("save-chat"))
				save_chat = true;
			else if (token.equals("no-save-chat"))
				save_chat = false;
			else if (token.equals("icon-boxes"))
				icon_boxes = true;
			else if (token.equals("no-icon-boxes"))
				icon_boxes = false;
			else if (token.equals("annc-init"))
				annc_init = true;
			else if (token.equals("no-annc-init"))
				annc_init = false;
			else if (token.equals("confirm-client-move"))
				use_phantoms = true;
			else if (token.equals("no-confirm-client-move"))
				use_phantoms = false;
			else if (token.equals("clients-adjust-hp"))
				client_hp = true;
			else if (token.equals("no-clients-adjust-hp"))
				client_hp = false;
			else if (token.equals("show-gm-rolls"))
				show_dm_rolls = true;
			else if (token.equals("no-show-gm-rolls"))
				show_dm_rolls = false;
			else if (token.equals("group-attacks"))
				group_attacks = true;
			else if (token.equals("no-group-attacks"))
				group_attacks = false;
			else if (token.equals("render-quality"))
				render_quality = true;
			else if (token.equals("no-render-quality"))
				render_quality = false;
			else if (token.equals("render-during-zoom"))
				render_zoom = true;
			else if (token.equals("no-render-during-zoom"))
				render_zoom = false;
			else if (token.equals("return-rolls"))
				return_roll_msgs = true;
			else if (token.equals("no-return-rolls"))
				return_roll_msgs = false;
			else if (token.equals("sounds-disabled"))
				no_sounds = true;
			else if (token.equals("sounds-enabled"))
				no_sounds = false;
			else if (token.equals("show-health-bar"))
				health_bar = true;
			else if (token.equals("no-show-health-bar"))
				health_bar = false;
			else if (token.equals("si-units"))
				si_units = true;
			else if (token.equals("no-si-units"))
				si_units = false;
			else if (token.equals("use-password"))
				use_password = true;
			else if (token.equals("no-use-password"))
				use_password = false;
			else if (token.equals("use-calendar"))
				enable_cal = true;
			else if (token.equals("no-use-calendar"))
				enable_cal = false;
			else if (token.equals("ask-before-scale"))
				ask_scale = true;
			else if (token.equals("no-ask-before-scale"))
				ask_scale = false;
			else if (token.equals("show-marching-order"))
				show_order = true;
			else if (token.equals("no-show-marching-order"))
				show_order = false;
			else if (token.equals("show-threats"))
				showThreat = true;
			else if (token.equals("no-show-threats"))
				showThreat = false;
			else if (token.equals("show-npc-threats"))
				showNpcThreat = true;
			else if (token.equals("no-show-npc-threats"))
				showNpcThreat = false;
			else if (token.equals("show-invisible-init"))
				showInvisibleInit = true;
			else if (token.equals("no-show-invisible-init"))
				showInvisibleInit = false;
			else if (token.equals("client-move"))
				clientMove = true;
			else if (token.equals("no-client-move"))
				clientMove = false;
			else if (token.equals("new-render-mode")) {
				// The render-mode flag also picks one of the two built-in theme names. save writes
				// theme-name after new-render-mode, so on reload a saved theme-name replaces this
				// name while new_render_mode keeps the flag's value.
				new_render_mode = true;
				themeName = "New Style (built-in)";
			} else if (token.equals("no-new-render-mode")) {
				new_render_mode = false;
				themeName = "Old Style (built-in)";
			} else if (token.equals("clients-apply-pending-hp"))
				client_pending_hp = true;
			else if (token.equals("no-clients-apply-pending-hp"))
				client_pending_hp = false;
			else if (token.equals("check-for-updates"))
				check_for_updates = true;
			else if (token.equals("no-check-for-updates"))
				check_for_updates = false;
			else if (token.equals("show-open-campaign"))
				showOpenCampaign = true;
			else if (token.equals("no-show-open-campaign"))
				showOpenCampaign = false;
			else if (token.equals("show-save-campaign"))
				showSaveCampaign = true;
			else if (token.equals("no-show-save-campaign"))
				showSaveCampaign = false;
			else if (token.equals("show-chat-as"))
				showChatAs = true;
			else if (token.equals("no-show-chat-as"))
				showChatAs = false;
			else if (token.equals("show-away-from-kb"))
				showAway = true;
			else if (token.equals("no-show-away-from-kb"))
				showAway = false;
			else if (token.equals("show-disable-clients"))
				showNoClients = true;
			else if (token.equals("no-show-disable-clients"))
				showNoClients = false;
			else if (token.equals("show-public-game"))
				showPubGame = true;
			else if (token.equals("no-show-public-game"))
				showPubGame = false;
			else if (token.equals("show-broadcast"))
				showBroadcast = true;
			else if (token.equals("no-show-broadcast"))
				showBroadcast = false;
			else if (token.equals("show-zoom"))
				showZoom = true;
			else if (token.equals("no-show-zoom"))
				showZoom = false;
			else if (token.equals("show-browse"))
				showBrowse = true;
			else if (token.equals("no-show-browse"))
				showBrowse = false;
			else if (token.equals("show-confirm"))
				showConfirm = true;
			else if (token.equals("no-show-confirm"))
				showConfirm = false;
			else if (token.equals("show-measure"))
				showMeasure = true;
			else if (token.equals("no-show-measure"))
				showMeasure = false;
			else if (token.equals("show-open-connection"))
				showOpenConnect = true;
			else if (token.equals("no-show-open-connection"))
				showOpenConnect = false;
			else if (token.equals("show-close-connection"))
				showCloseConnect = true;
			else if (token.equals("no-show-close-connection"))
				showCloseConnect = false;
			else if (token.equals("show-threat-button"))
				showThreatButton = true;
			else if (token.equals("no-show-threat-button"))
				showThreatButton = false;
			else if (token.equals("use-gradient"))
				useGradient = true;
			else if (token.equals("no-use-gradient"))
				useGradient = false;
			else if (token.equals("public-game"))
				publicGame = true;
			else if (token.equals("no-public-game"))
				publicGame = false;
			else if (token.equals("prepend-paste-numbers"))
				prependNums = true;
			else if (token.equals("no-prepend-paste-numbers"))
				prependNums = false;
			else if (token.equals("show-condition"))
				show_cond = true;
			else if (token.equals("no-show-condition"))
				show_cond = false;
			else if (token.equals("show-icon-health-bar"))
				show_hb = true;
			else if (token.equals("no-show-icon-health-bar"))
				show_hb = false;
			else if (token.equals("icon-toolbar-tips-enabled"))
				ioTipsEnabled = true;
			else if (token.equals("icon-toolbar-tips-disabled"))
				ioTipsEnabled = false;
			else if (token.equals("dp-tabs-on-left"))
				dpTabsOnLeft = true;
			else if (token.equals("dp-tabs-on-top"))
				dpTabsOnLeft = false;
			else if (token.equals("scroll-with-key"))
				scrollWithKey = true;
			else if (token.equals("no-scroll-with-key"))
				scrollWithKey = false;
			else if (token.equals("beep-for-chat"))
				beepForChat = true;
			else if (token.equals("no-beep-for-chat"))
				beepForChat = false;
			else if (token.equals("lock-on-init"))
				lockOnInit = true;
			else if (token.equals("no-lock-on-init"))
				lockOnInit = false;
			else if (token.equals("use-iqs"))
				useIQS = true;
			else if (token.equals("no-use-iqs"))
				useIQS = false;
			else if (token.equals("close-after-roll"))
				closeAfterRoll = true;
			else if (token.equals("no-close-after-roll"))
				closeAfterRoll = false;
			else if (token.equals("client-paint"))
				clientPaint = true;
			else if (token.equals("no-client-paint"))
				clientPaint = false;
			else if (token.equals("use-init-label"))
				initLabel = true;
			else if (token.equals("no-use-init-label"))
				initLabel = false;
			else if (token.equals("animate-dice-panel"))
				animQDD = true;
			else if (token.equals("no-animate-dice-panel"))
				animQDD = false;
			else if (token.equals("fast-chat-removal"))
				fastChatRemoval = true;
			else if (token.equals("no-fast-chat-removal"))
				fastChatRemoval = false;
			else if (token.equals("map-thumb-in-toolbar"))
				thumbInIT = true;
			else if (token.equals("no-map-thumb-in-toolbar"))
				thumbInIT = false;
			else if (token.equals("auto-reconn"))
				autoReconnect = true;
			else if (token.equals("no-auto-reconn"))
				autoReconnect = false;
			else if (token.equals("solve-modifiers"))
				alwaysResolve = true;
			else if (token.equals("no-solve-modifiers"))
				alwaysResolve = false;
			else if (token.equals("deselect-after-drag"))
				deselectAfterDrag = true;
			else if (token.equals("no-deselect-after-drag"))
				deselectAfterDrag = false;
			else if (token.equals("clients-award-xp"))
				clientsAwardXP = true;
			else if (token.equals("no-clients-award-xp"))
				clientsAwardXP = false;
			else if (token.equals("clients-edit-effects"))
				clientsEditEffects = true;
			else if (token.equals("no-clients-edit-effects"))
				clientsEditEffects = false;
			else if (token.equals("icon-tooltips-enabled"))
				iconTooltipsEnabled = true;
			else if (token.equals("icon-tooltips-disabled"))
				iconTooltipsEnabled = false;
			else if (token.equals("pause-on-round-separator"))
				pauseOnRoundSep = true;
			else if (token.equals("no-pause-on-round-separator"))
				pauseOnRoundSep = false;
			else if (token.equals("view-received-docs"))
				viewReceivedDocs = true;
			else if (token.equals("no-view-received-docs"))
				viewReceivedDocs = false;
			else if (token.equals("dock-maps"))
				mapsDocked = true;
			else if (token.equals("undock-maps"))
				mapsDocked = false;
			else if (token.equals("dock-calendar"))
				calDocked = true;
			else if (token.equals("undock-calendar"))
				calDocked = false;
			else if (token.equals("annc-events"))
				anncEvents = true;
			else if (token.equals("no-annc-events"))
				anncEvents = false;
			else if (token.equals("auto-hide-tool-bar"))
				autoHideTB = true;
			else if (token.equals("auto-hide-icon-tool-bar"))
				autoHideITB = true;
			else if (token.equals("auto-hide-campaign-tree"))
				autoHideCT = true;
			else if (token.equals("no-auto-hide-tool-bar"))
				autoHideTB = false;
			else if (token.equals("no-auto-hide-icon-tool-bar"))
				autoHideITB = false;
			else if (token.equals("no-auto-hide-campaign-tree"))
				autoHideCT = false;
			else if (token.equals("condition-in-quick-stat"))
				conditionIQS = true;
			else if (token.equals("no-condition-in-quick-stat"))
				conditionIQS = false;
			else if (token.equals("icons-in-chat"))
				iconsInChat = true;
			else if (token.equals("no-icons-in-chat"))
				iconsInChat = false;
			else if (token.equals("chat-on-map"))
				chatOnMap = true;
			else if (token.equals("no-chat-on-map"))
				chatOnMap = false;
			else if (token.equals("chat-on-top"))
				chatOnTop = true;
			else if (token.equals("no-chat-on-top"))
				chatOnTop = false;
			else if (token.equals("hide-math"))
				hideMath = true;
			else if (token.equals("no-hide-math"))
				hideMath = false;
			else if (token.equals("auto-open-dice-panel"))
				autoOpenDicePanel = true;
			else if (token.equals("no-auto-open-dice-panel"))
				autoOpenDicePanel = false;
			else if (token.equals("auto-hide-chat"))
				autoHideChat = true;
			else if (token.equals("no-auto-hide-chat"))
				autoHideChat = false;
			else if (token.equals("invert-mouse-wheel"))
				invertMouseWheel = true;
			else if (token.equals("no-invert-mouse-wheel"))
				invertMouseWheel = false;
			else if (token.equals("use-bonjour"))
				useBonjour = true;
			else if (token.equals("no-use-bonjour"))
				useBonjour = false;
			else if (token.equals("hide-toolbar"))
				hideToolbar = true;
			else if (token.equals("no-hide-toolbar"))
				hideToolbar = false;
			else if (token.equals("auto-deselect-icons"))
				autoDeselectIcons = true;
			else if (token.equals("no-auto-deselect-icons"))
				autoDeselectIcons = false;
			else if (token.equals("use-stripes"))
				useStripes = true;
			else if (token.equals("no-use-stripes"))
				useStripes = false;
			else if (token.equals("require-unique-player-names"))
				requireUniquePlayerNames = true;
			else if (token.equals("no-require-unique-player-names"))
				requireUniquePlayerNames = false;
			else if (token.equals("force-armed"))
				forceArmed = true;
			else if (token.equals("no-force-armed"))
				forceArmed = false;
			else if (token.equals("lazy-roll"))
				lazyRoll = true;
			else if (token.equals("no-lazy-roll"))
				lazyRoll = false;
			else if (token.equals("ask-to-send-debug"))
				ask_send_debug = true;
			else if (token.equals("no-ask-to-send-debug"))
				ask_send_debug = false;
			else if (token.equals("plain-chat-history"))
				plain_chat_history = true;
			else if (token.equals("no-plain-chat-history"))
				plain_chat_history = false;
			else if (token.equals("show-rolls-by-icons"))
				showRollsByIcons = true;
			else if (token.equals("no-show-rolls-by-icons"))
				showRollsByIcons = false;
			else if (token.equals("auto-apply-hp"))
				autoApplyDamage = true;
			else if (token.equals("no-auto-apply-hp"))
				autoApplyDamage = false;
			else if (token.equals("auto-award-xp"))
				autoAwardXP = true;
			else if (token.equals("no-auto-award-xp"))
				autoAwardXP = false;
			else if (token.equals("drop-on-icons"))
				dropOnIcons = true;
			else if (token.equals("no-drop-on-icons"))
				dropOnIcons = false;
			else if (token.equals("auto-target"))
				autoTarget = true;
			else if (token.equals("no-auto-target"))
				autoTarget = false;
			else if (token.equals("auto-current-target"))
				autoCurrentTarget = true;
			else if (token.equals("no-auto-current-target"))
				autoCurrentTarget = false;
			else if (token.equals("sticky-target-from-button"))
				stickyTargetFromButton = true;
			else if (token.equals("no-sticky-target-from-button"))
				stickyTargetFromButton = false;
			else if (token.equals("allow-drawn-items"))
				allowDrawnItems = true;
			else if (token.equals("no-allow-drawn-items"))
				allowDrawnItems = false;
			else if (token.equals("allow-grouped-attacks"))
				allowGroupedAttacks = true;
			else if (token.equals("no-allow-grouped-attacks"))
				allowGroupedAttacks = false;
			else if (token.equals("use-toolbar-rp"))
				useBigRP = true;
			else if (token.equals("no-use-toolbar-rp"))
				useBigRP = false;
			else if (token.equals("use-mini"))
				useMiniRP = true;
			else if (token.equals("no-use-mini"))
				useMiniRP = false;
			else if (token.equals("use-chat-size-for-ui"))
				useChatFontSize = true;
			else if (token.equals("no-use-chat-size-for-ui"))
				useChatFontSize = false;
			else if (token.equals("keyboard-disabled"))
				keyboardDisabled = true;
			else if (token.equals("no-keyboard-disabled"))
				keyboardDisabled = false;
			else if (token.equals("rename-locked"))
				renameLocked = true;
			else if (token.equals("no-rename-locked"))
				renameLocked = false;
			else if (token.equals("chat-to-map-only"))
				chatToMapOnly = true;
			else if (token.equals("no-chat-to-map-only"))
				chatToMapOnly = false;
			else if (token.equals("send-effect-msg"))
				effectMsg = true;
			else if (token.equals("no-send-effect-msg"))
				effectMsg = false;
			else if (token.equals("client-done"))
				clientDone = true;
			else if (token.equals("no-client-done"))
				clientDone = false;
			else if (token.equals("use-invisible-image"))
				use_invis_img = true;
			else if (token.equals("no-use-invisible-image"))
				use_invis_img = false;
			else if (token.equals("content-dir")) {
				// The content folder is normalised as in setContentDir and published at once. The
				// value must have at least two characters for the drive-letter check.
				content_dir = xml.tokenValue().replace('\\', '/');

				if (content_dir.charAt(1) == ':') {
					content_dir = Character.toUpperCase(content_dir.charAt(0)) +
						content_dir.substring(1);
				}

				System.setProperty("raltaRen.contentDir", content_dir);
			} else if (token.equals("password"))
				password = xml.tokenValue();
			else if (token.equals("description-file"))
				descriptionFile = xml.tokenValue();
			else if (token.equals("macros")) {
				// Macros are nested as macro blocks, each holding an id and a value.
				xml.pushXMLBuffer();

				while ((token = xml.nextToken()) != null) {
					if (token.equals("macro")) {
						int id = -1;
						String v = null;

						xml.pushXMLBuffer();

						while ((token = xml.nextToken()) != null) {
							if (token.equals("id"))
								id = xml.tokenValueAsInt();
							else if (token.equals("value"))
								v = xml.tokenValue();
							else
								xml.tokenSkip();
						}

						// On a parse error the inner loop stops. The check after the outer macro
						// loop then leaves the main loop, and the error dialog at the end of load
						// reports the error.
						if (!xml.isValid())
							break;

						// Only ids 0..95 are accepted. The id stays -1 when its tag is missing, so
						// such a block changes nothing, as does one without a value.
						if (id >= 0 && id < macros.length && v != null)
							macros[id] = v;

						xml.popXMLBuffer();
					} else
						xml.tokenSkip();
				}

				if (!xml.isValid())
					break;

				xml.popXMLBuffer();
			} else if (token.equals("dice")) {
				xml.pushXMLBuffer();

				while ((token = xml.nextToken()) != null) {
					if (token.equals("die")) {
						int id = -1;
						String v = null;

						xml.pushXMLBuffer();

						while ((token = xml.nextToken()) != null) {
							if (token.equals("id"))
								id = xml.tokenValueAsInt();
							else if (token.equals("value"))
								v = xml.tokenValue();
							else
								xml.tokenSkip();
						}

						if (!xml.isValid())
							break;

						// Dice from the file go into the master dice array, whatever the current
						// role.
						if (id >= 0 && id < dice.length && v != null)
							dice[id] = v;

						xml.popXMLBuffer();
					} else
						xml.tokenSkip();
				}

				if (!xml.isValid())
					break;

				xml.popXMLBuffer();
			} else if (token.equals("master-session-name"))
				masterSessionName = xml.tokenValue();
			else if (token.equals("client-session-name"))
				clientSessionName = xml.tokenValue();
			else if (token.equals("movie-player"))
				moviePlayer = xml.tokenValue();
			else if (token.equals("browser"))
				browser = xml.tokenValue();
			else if (token.equals("last-npc-browser-dir"))
				lastNpcBrowserDir = xml.tokenValue();
			else if (token.equals("last-item-browser-dir")) 
				lastItemBrowserDir = xml.tokenValue();
			else if (token.equals("last-export-dir")) 
				lastExportDir = xml.tokenValue();
			else if (token.equals("master-id"))
				masterID = xml.tokenValue();
			else if (token.equals("master-avatar"))
				masterAvatar = xml.tokenValue();
			else if (token.equals("avatars")) {
				xml.pushXMLBuffer();

				// Each child tag name becomes a key and its text the avatar path; existing entries
				// under other keys remain.
				while ((token = xml.nextToken()) != null)
					avatarList.put(token, xml.tokenValue());

				if (!xml.isValid())
					break;

				xml.popXMLBuffer();
			} else if (token.equals("char-sheet-button-location")) {
				// The value is lower-cased first, so 'Bottom' is kept as 'bottom', and an unknown
				// value such as 'middle' falls back to 'top'.
				String s = xml.tokenValue().toLowerCase();

				if (s.equals("top") || s.equals("bottom") ||
				    s.equals("left") || s.equals("right"))
					charSheetButtonLoc = s;
				else
					charSheetButtonLoc = "top";
				
			} else if (token.equals("theme-name"))
				themeName = xml.tokenValue();
			else if (token.equals("greeting")) 
				greeting = xml.tokenValue();
			else if (token.equals("greeting-image"))
				greetingImage = xml.tokenValue();
			else if (token.equals("greeting-sound"))
				greetingSound = xml.tokenValue();
			else if (token.equals("last-def"))
				def = xml.tokenValue();
			else if (token.equals("user-state-name"))
				userStateName = xml.tokenValue();
			else if (token.equals("game-description"))
				gameDesc = xml.tokenValue();
			else if (token.equals("no-client-msg"))
				no_client_msg = xml.tokenValue();
			else if (token.equals("update-host"))
				update_host = xml.tokenValue();
			else if (token.equals("update-host"))
				update_host = xml.tokenValue();
			else if (token.equals("server-port"))
				serverPort = xml.tokenValueAsInt();
			else if (token.equals("multicast-port"))
				multicastPort = xml.tokenValueAsInt();
			else if (token.equals("max-ping-time"))
				maxPingTime = xml.tokenValueAsInt();
			else if (token.equals("font-size"))
				font_size = xml.tokenValueAsInt();
			else if (token.equals("chat-font-size"))
				chat_font_size = xml.tokenValueAsInt();
			else if (token.equals("max-backups"))
				maxBackups = xml.tokenValueAsInt();
			else if (token.equals("icon-drag-throttle"))
				iconDragThrottle = xml.tokenValueAsInt();
			else if (token.equals("chat-removal-delay"))
				chatRemovalDelay = xml.tokenValueAsInt();
			else if (token.equals("chat-font"))
				chatFont = xml.tokenValueAsInt();
			else if (token.equals("chat-transparency"))
				chatTrans = xml.tokenValueAsInt();
			else if (token.equals("chat-icon-size"))
				chatIconSize = xml.tokenValueAsInt();
			else if (token.equals("health-bar-opacity"))
				healthBarOpacity = xml.tokenValueAsInt();
			else if (token.equals("divider-location"))
				divLoc = xml.tokenValueAsInt();
			else if (token.equals("chat-divider-location"))
				chatDivLoc = xml.tokenValueAsInt();
			else if (token.equals("client-divider-location"))
				clientDivLoc = xml.tokenValueAsInt();
			else if (token.equals("pub-game-max-up"))
				maxUp = xml.tokenValueAsInt();
			else if (token.equals("max-clients"))
				maxClientConnections = xml.tokenValueAsInt();
			else if (token.equals("toolbar-icon-size"))
				setIOIconSize(xml.tokenValueAsInt());
			else if (token.equals("gc-delay"))
				setGCDelay(xml.tokenValueAsInt());
			else if (token.equals("mini-before"))
				setMiniBefore(xml.tokenValueAsInt());
			else if (token.equals("mini-after"))
				setMiniAfter(xml.tokenValueAsInt());
			else if (token.equals("recon-thresh"))
				setReconnectThreshold(xml.tokenValueAsInt());
			else if (token.equals("drag-removal-delay"))
				setDragRemovalDelay(xml.tokenValueAsInt());
			else if (token.equals("drag-delay"))
				dragDelay = xml.tokenValueAsDouble();

			else if (token.equals("chat-color"))
				readColor(token, xml);
			else if (token.equals("chat-bg-color"))
				readColor(token, xml);
			else if (token.equals("attack-color"))
				readColor(token, xml);
			else if (token.equals("client-attack-color"))
				readColor(token, xml);
			else if (token.equals("damage-color"))
				readColor(token, xml);
			else if (token.equals("client-damage-color"))
				readColor(token, xml);
			else if (token.equals("em-color"))
				readColor(token, xml);
			else if (token.equals("client-em-color"))
				readColor(token, xml);
			else if (token.equals("heal-color"))
				readColor(token, xml);
			else if (token.equals("client-heal-color"))
				readColor(token, xml);
			else if (token.equals("roll-color"))
				readColor(token, xml);
			else if (token.equals("client-roll-color"))
				readColor(token, xml);
			else if (token.equals("spell-color"))
				readColor(token, xml);
			else if (token.equals("client-spell-color"))
				readColor(token, xml);
			else if (token.equals("expr-color"))
				readColor(token, xml);
			else if (token.equals("client-expr-color"))
				readColor(token, xml);

			else if (token.equals("tree-location"))
				treeLoc = readRect(xml);
			else if (token.equals("icon-location"))
				iconLoc = readRect(xml);
			else if (token.equals("dd-location"))
				ddLocation = readPoint(xml);
			else if (token.equals("dd-size"))
				ddSize = readDimension(xml);
			else if (token.equals("frame-bounds"))
				frameBounds = readRect(xml);
			else if (token.equals("cal-bounds"))
				calBounds = readRect(xml);
			else if (token.equals("round-bounds"))
				roundBounds = readRect(xml);
			else if (token.equals("hist-bounds"))
				histBounds = readRect(xml);
			else if (token.equals("dice-bounds"))
				diceBounds = readRect(xml);
			else if (token.equals("player-map-bounds")) {
				// Player map bounds are not kept in a field. They are handed to MyDialog as the
				// private client property PMDbounds, which save reads back.
				MyDialog.putPrivateClientProperty("PMDbounds", readRect(xml));
			} else if (token.equals("recent-files"))
				recentFiles = readList(xml, "file", true);
			else if (token.equals("blocked-addresses"))
				blockedList = readList(xml, "address", false);
			else if (token.equals("server-host-list"))
				serverHostList = readServerList(xml);
			else if (token.equals("auto-save-delay"))
				autoSaveDelay = xml.tokenValueAsLong();
			else if (token.equals("icon-toolbar")) {
				// The id lists are built fresh and swapped in only after the block parses, so a
				// broken block leaves the previous lists.
				xml.pushXMLBuffer();

				ArrayList<Long> incList = new ArrayList<>();
				ArrayList<Long> excList = new ArrayList<>();

				while ((token = xml.nextToken()) != null) {
					if (token.equals("include-icon"))
						incList.add(xml.tokenValueAsLong());
					else if (token.equals("exclude-icon"))
						excList.add(xml.tokenValueAsLong());
					else
						xml.tokenSkip();
				}

				if (!xml.isValid())
					break;

				xml.popXMLBuffer();

				addedIconList = incList;
				removedIconList = excList;
			} else
				xml.tokenSkip();
		}

		// A parse error shows a dialog and returns, which also skips rewriting a file read from
		// the working folder.
		if (!xml.isValid()) {
			JOptionPane.showMessageDialog(Mapper.getFrame(),
			    "Error reading config file: " + xml.getErrorString());
			return;
		}

		// Moves settings read from kw.prefs into the preferences folder; save then deletes
		// kw.prefs.
		if (old_location)
			save();
	}

	/**
	 * Writes nothing when the list is empty, and otherwise one game-host block per game with the
	 * tags readServerList expects. The method is synchronized so the list cannot change while it
	 * is being written.
	 */
	private synchronized void writeServerList(XMLUtil xml) throws IOException {
		if (serverHostList.size() > 0) {
			xml.startBlock("server-host-list");

			for (Game game : serverHostList) {
				xml.startBlock("game-host");

				xml.addTag("host", game.getHost());
				xml.addTag("port", game.getPort());
				xml.addTag("desc", game.getDesc());
				xml.addTag("game-system", game.getGameSystem());
				xml.addTag("id", game.getID());
				xml.addTag("connects", game.getConnects());
				xml.addTag("user-added", game.getUser());
				xml.addTag("version", game.getVersion());

				xml.finishBlock();
			}

			xml.finishBlock();
		}
	}

	/**
	 * Reads game-host blocks into new Game objects, and also single 'server' entries whose text is
	 * a host. Such an entry gets that host as its description, the game system 'Unknown at this
	 * time' and the user-added mark. A parse error is printed, and the games read so far are
	 * returned.
	 */
	private ArrayList<Game> readServerList(XMLReadUtil xml) throws ParseException {
		Game game;
		ArrayList<Game> al = new ArrayList<>();
		String token;

		xml.pushXMLBuffer();

		while ((token = xml.nextToken()) != null) {
			if (token.equals("game-host")) {
				// A user-added tag marks the game with setUser(true) whenever it appears, whatever
				// its text.
				game = new Game();
				xml.pushXMLBuffer();

				while ((token = xml.nextToken()) != null) {
					if (token.equals("host"))
						game.setHost(xml.tokenValue());
					else if (token.equals("port"))
						game.setPort(xml.tokenValueAsInt());
					else if (token.equals("desc"))
						game.setDesc(xml.tokenValue());
					else if (token.equals("game-system"))
						game.setGameSystem(xml.tokenValue());
					else if (token.equals("id"))
						game.setID(xml.tokenValue());
					else if (token.equals("user-added"))
						game.setUser(true);
					else if (token.equals("connects"))
						game.setConnects(xml.tokenValueAsInt());
					else if (token.equals("version"))
						game.setVersion(xml.tokenValueAsInt());
					else
						xml.tokenSkip();
				}

				// A broken game-host block stops the loop without adding that game.
				if (!xml.isValid())
					break;

				al.add(game);
				xml.popXMLBuffer();
			} else if (token.equals("server")) {
				game = new Game();
				game.setHost(xml.tokenValue());
				game.setDesc(game.getHost());
				game.setGameSystem("Unknown at this time");
				game.setUser(true);
				al.add(game);
			} else
				xml.tokenSkip();
		}

		if (!xml.isValid())
			System.out.println("Error reading server list: " + xml.getErrorString());

		xml.popXMLBuffer();
		return al;
	}

	/**
	 * Reads r, g and b and an optional use or no-use flag from a colour block, then stores the
	 * colour in the field named by colourTag. If r, g or b is missing, nothing changes. The use
	 * flag starts false, so a block without 'use' switches the matching flag off; chat and
	 * background colours have no flag. new Color throws IllegalArgumentException for components
	 * outside 0..255.
	 */
	private void readColor(String colourTag, XMLReadUtil xml) throws ParseException {
		int r = -1, g = -1, b = -1;
		String token;
		boolean use_colour = false;

		xml.pushXMLBuffer();

		while ((token = xml.nextToken()) != null) {
			if (token.equals("r"))
				r = xml.tokenValueAsInt();
			else if (token.equals("g"))
				g = xml.tokenValueAsInt();
			else if (token.equals("b"))
				b = xml.tokenValueAsInt();
			else if (token.equals("use"))
				use_colour = true;
			else if (token.equals("no-use"))
				use_colour = false;
			else
				xml.tokenSkip();
		}

		if (!xml.isValid())
			System.out.println("Error reading color: " + xml.getErrorString());

		xml.popXMLBuffer();

		if (r == -1 || g == -1 || b == -1)
			return;

		Color c = new Color(r, g, b);

		if (colourTag.equals("chat-color"))
			chatColour = c;
		else if (colourTag.equals("chat-bg-color"))
			bgColour = c;
		else if (colourTag.equals("attack-color")) {
			atkColour = c;
			useAtkColour = use_colour;
		} else if (colourTag.equals("client-attack-color")) {
			atkColourC = c;
			useAtkColourC = use_colour;
		} else if (colourTag.equals("damage-color")) {
			dmgColour = c;
			useDmgColour = use_colour;
		} else if (colourTag.equals("client-damage-color")) {
			dmgColourC = c;
			useDmgColourC = use_colour;
		} else if (colourTag.equals("em-color")) {
			emColour = c;
			useEmColour = use_colour;
		} else if (colourTag.equals("client-em-color")) {
			emColourC = c;
			useEmColourC = use_colour;
		} else if (colourTag.equals("heal-color")) {
			healColour = c;
			useHealColour = use_colour;
		} else if (colourTag.equals("client-heal-color")) {
			healColourC = c;
			useHealColourC = use_colour;
		} else if (colourTag.equals("roll-color")) {
			rollColour = c;
			useRollColour = use_colour;
		} else if (colourTag.equals("client-roll-color")) {
			rollColourC = c;
			useRollColourC = use_colour;
		} else if (colourTag.equals("spell-color")) {
			spellColour = c;
			useSpellColour = use_colour;
		} else if (colourTag.equals("client-spell-color")) {
			spellColourC = c;
			useSpellColourC = use_colour;
		} else if (colourTag.equals("expr-color")) {
			exprColour = c;
			useExprColour = use_colour;
		} else if (colourTag.equals("client-expr-color")) {
			exprColourC = c;
			useExprColourC = use_colour;
		}
	}

	/**
	 * Missing x, y, w or h default to 0, so a block with only w and h gives a rectangle at the
	 * origin. On a parse error it prints the error and returns null, and the callers in load store
	 * that null as the bounds.
	 */
	public Rectangle readRect(XMLReadUtil xml) throws ParseException {
		int x = 0, y = 0, w = 0, h = 0;
		String token;

		xml.pushXMLBuffer();

		while ((token = xml.nextToken()) != null) {
			if (token.equals("x"))
				x = xml.tokenValueAsInt();
			else if (token.equals("y"))
				y = xml.tokenValueAsInt();
			else if (token.equals("w"))
				w = xml.tokenValueAsInt();
			else if (token.equals("h"))
				h = xml.tokenValueAsInt();
			else
				xml.tokenSkip();
		}

		if (!xml.isValid()) {
			System.out.println("Error reading rectangle: " + xml.getErrorString());
			return null;
		}

		xml.popXMLBuffer();
		return new Rectangle(x, y, w, h);
	}


	/**
	 * Missing coordinates stay -1, and null is returned only when both are missing, so a block
	 * with x 10 alone gives Point(10, -1). Errors go to Mapper.updateDebug.
	 */
	private Point readPoint(XMLReadUtil xml) throws ParseException {
		int x = -1, y = -1;
		String token;

		xml.pushXMLBuffer();

		while ((token = xml.nextToken()) != null) {
			if (token.equals("x"))
				x = xml.tokenValueAsInt();
			else if (token.equals("y"))
				y = xml.tokenValueAsInt();
			else
				xml.tokenSkip();
		}

		if (!xml.isValid()) {
			Mapper.updateDebug("Error reading point: " + xml.getErrorString());
			return null;
		}

		xml.popXMLBuffer();

		if (x == -1 && y == -1) {
			Mapper.updateDebug("Error reading point: invalid Point storage encountered.");
			return null;
		}

		return new Point(x, y);
	}


	/**
	 * Follows the same rule as readPoint for w and h: w 300 alone gives Dimension(300, -1).
	 */
	private java.awt.Dimension readDimension(XMLReadUtil xml) throws ParseException {
		int w = -1, h = -1;
		String token;

		xml.pushXMLBuffer();

		while ((token = xml.nextToken()) != null) {
			if (token.equals("w"))
				w = xml.tokenValueAsInt();
			else if (token.equals("h"))
				h = xml.tokenValueAsInt();
			else
				xml.tokenSkip();
		}

		if (!xml.isValid()) {
			Mapper.updateDebug("Error reading dimension: " + xml.getErrorString());
			return null;
		}

		xml.popXMLBuffer();

		if (w == -1 && h == -1) {
			Mapper.updateDebug("Error reading dimension: invalid Dimension storage encountered.");
			return null;
		}

		return new java.awt.Dimension(w, h);
	}


	/**
	 * Collects the text of each child named tag and skips other children. With has_files set, each
	 * entry goes through the private addContent, which needs content_dir to be set. save writes
	 * content-dir before recent-files, so in a saved file the folder is read first.
	 */
	private ArrayList<String> readList(XMLReadUtil xml, String tag, boolean has_files) {
		ArrayList<String> al = new ArrayList<>();
		String token;

		xml.pushXMLBuffer();

		while ((token = xml.nextToken()) != null) {
			if (token.equals(tag)) {
				if (has_files)
					al.add(addContent(xml.tokenValue()));
				else
					al.add(xml.tokenValue());
			} else
				xml.tokenSkip();
		}

		if (!xml.isValid())
			System.out.println("Error reading list: " + xml.getErrorString());

		xml.popXMLBuffer();
		return al;
	}

	/**
	 * Writes every persisted setting as XML to MyProps.getPrefsDir()/MyProps.getPrefsFile() in a
	 * fixed order: flags, strings, avatars, numbers, colours, bounds, lists, server hosts, macros,
	 * dice and the icon toolbar. The tag names match those load recognises. Any exception is shown
	 * in a dialog and printed, and the method does not throw.
	 */
	public void save() {
		try {
			String prefsDir = MyProps.getPrefsDir();
			XMLUtil xml = new XMLUtil(true, new File(prefsDir, MyProps.getPrefsFile()));

			// If XMLUtil could not open its output, the failure is logged through
			// Mapper.updateDebug and nothing is written.
			if (!xml.isValid()) {
				Mapper.updateDebug("Could not create Preferences temp file.");
				return;
			}

			xml.startXML();
			xml.startBlock("raltaRen-Werks-config");

			// The current role is saved as player-mode or master-mode, and load restores it
			// through setClient. Each three-argument addTag writes one name of a pair, chosen by
			// the flag.
			xml.addTag("player-mode", "master-mode", isPlayer());
			xml.addTag("ask-xp", "no-ask-xp", ask_xp);
			xml.addTag("dock-tree", "undock-tree", dock_tree);
			xml.addTag("tree-hidden", "tree-visible", hideCampaignTree);
			xml.addTag("dock-round", "undock-round", dock_round);
			xml.addTag("dock-chat", "undock-chat", dock_chat);
			xml.addTag("dock-icons", "undock-icons", dock_icons);
			xml.addTag("dock-dice-panel", "undock-dice-panel", dock_dice);
			xml.addTag("dock-maps", "undock-maps", mapsDocked);
			xml.addTag("dock-calendar", "undock-calendar", calDocked);
			xml.addTag("annc-events", "no-annc-events", anncEvents);
			xml.addTag("auto-hide-tool-bar", "no-auto-hide-tool-bar", autoHideTB);
			xml.addTag("auto-hide-icon-tool-bar", "no-auto-hide-icon-tool-bar", autoHideITB);
			xml.addTag("auto-hide-campaign-tree", "no-auto-hide-campaign-tree", autoHideCT);
			xml.addTag("auto-apply-hp", "no-auto-apply-hp", autoApplyDamage);
			xml.addTag("auto-award-xp", "no-auto-award-xp", autoAwardXP);
			xml.addTag("drop-on-icons", "no-drop-on-icons", dropOnIcons);
			xml.addTag("auto-target", "no-auto-target", autoTarget);
			xml.addTag("auto-current-target", "no-auto-current-target", autoCurrentTarget);
			xml.addTag("sticky-target-from-button", "no-sticky-target-from-button", stickyTargetFromButton);
			xml.addTag("allow-drawn-items", "no-allow-drawn-items", allowDrawnItems);
			xml.addTag("condition-in-quick-stat", "no-condition-in-quick-stat", conditionIQS);
			xml.addTag("icons-in-chat", "no-icons-in-chat", iconsInChat);
			xml.addTag("chat-on-map", "no-chat-on-map", chatOnMap);
			xml.addTag("chat-on-top", "no-chat-on-top", chatOnTop);
			xml.addTag("hide-math", "no-hide-math", hideMath);
			xml.addTag("auto-open-dice-panel", "no-auto-open-dice-panel", autoOpenDicePanel);
			xml.addTag("auto-hide-chat", "no-auto-hide-chat", autoHideChat);
			xml.addTag("invert-mouse-wheel", "no-invert-mouse-wheel", invertMouseWheel);
			xml.addTag("use-bonjour", "no-use-bonjour", useBonjour);
			xml.addTag("hide-toolbar", "no-hide-toolbar", hideToolbar);			
			xml.addTag("hide-unavailable-rolls", "no-hide-unavailable-rolls", hideUnavailableRolls);
			xml.addTag("hide-stowed", "no-hide-stowed", hideStowed);
			xml.addTag("icon-border", "no-icon-border", useIconBorder);
			xml.addTag("map-grid-on", "no-map-grid-on", mapGridOn);
			xml.addTag("map-grid-snap", "no-map-grid-snap", mapGridSnap);
			xml.addTag("use-health-circle", "no-use-health-circle", useHealthCircle);
			xml.addTag("auto-deselect-icons", "no-auto-deselect-icons", autoDeselectIcons);
			xml.addTag("use-stripes", "no-use-stripes", useStripes);
			xml.addTag("require-unique-player-names", "no-require-unique-player-names",
				requireUniquePlayerNames);
			xml.addTag("force-armed", "no-force-armed", forceArmed);
			xml.addTag("lazy-roll", "no-lazy-roll", lazyRoll);
			xml.addTag("ask-to-send-debug", "no-ask-to-send-debug", ask_send_debug);
			xml.addTag("plain-chat-history", "no-plain-chat-history", plain_chat_history);
			xml.addTag("show-rolls-by-icons", "no-show-rolls-by-icons", showRollsByIcons);
			xml.addTag("allow-grouped-attacks", "no-allow-grouped-attacks", allowGroupedAttacks);
			xml.addTag("use-toolbar-rp", "no-use-toolbar-rp", useBigRP);
			xml.addTag("use-mini", "no-use-mini", useMiniRP);
			xml.addTag("use-chat-size-for-ui", "no-use-chat-size-for-ui", useChatFontSize);
			xml.addTag("keyboard-disabled", "no-keyboard-disabled", keyboardDisabled);
			xml.addTag("rename-locked", "no-rename-locked", renameLocked);
			xml.addTag("chat-to-map-only", "no-chat-to-map-only", chatToMapOnly);
			xml.addTag("send-effect-msg", "no-send-effect-msg", effectMsg);

			// The pair order here matters: hideIconToolbar true writes icons-hidden, and
			// noClientChat true writes no-client-chat, matching what load expects.
			xml.addTag("icons-hidden", "icons-visible", hideIconToolbar);
			xml.addTag("dock-char-sheets", "undock-char-sheets", dock_cs);
			xml.addTag("clients-allowed", "no-clients-allowed", clients_allowed);
			xml.addTag("no-client-chat", "client-chat", noClientChat);
			xml.addTag("send-sounds", "no-send-sounds", send_sounds);
			xml.addTag("sync-sounds", "no-sync-sounds", sync_sounds);
			xml.addTag("multi-map", "no-multi-map", big_machine);
			xml.addTag("auto-load", "no-auto-load", auto_load);
			xml.addTag("auto-hide", "no-auto-hide", auto_hide);
			xml.addTag("hide-names", "no-hide-names", hide_names);
			xml.addTag("save-chat", "no-save-chat", save_chat);
			xml.addTag("icon-boxes", "no-icon-boxes", icon_boxes);
			xml.addTag("annc-init", "no-annc-init", annc_init);
			xml.addTag("confirm-client-move", "no-confirm-client-move", use_phantoms);

			xml.addTag("clients-adjust-hp", "no-clients-adjust-hp", client_hp);
			xml.addTag("show-gm-rolls", "no-show-gm-rolls", show_dm_rolls);
			xml.addTag("group-attacks", "no-group-attacks", group_attacks);
			xml.addTag("render-quality", "no-render-quality", render_quality);
			xml.addTag("render-during-zoom", "no-render-during-zoom", render_zoom);
			xml.addTag("return-rolls", "no-return-rolls", return_roll_msgs);
			xml.addTag("sounds-disabled", "sounds-enabled", no_sounds);
			xml.addTag("show-health-bar", "no-show-health-bar", health_bar);
			xml.addTag("si-units", "no-si-units", si_units);
			xml.addTag("use-password", "no-use-password", use_password);
			xml.addTag("use-calendar", "no-use-calendar", enable_cal);
			xml.addTag("ask-before-scale", "no-ask-before-scale", ask_scale);
			xml.addTag("show-marching-order", "no-show-marching-order", show_order);
			xml.addTag("show-threats", "no-show-threats", showThreat);
			xml.addTag("show-npc-threats", "no-show-npc-threats", showNpcThreat);
			xml.addTag("show-invisible-init", "no-show-invisible-init", showInvisibleInit);
			xml.addTag("client-move", "no-client-move", clientMove);
			xml.addTag("new-render-mode", "no-new-render-mode", new_render_mode);
			xml.addTag("clients-apply-pending-hp", "no-clients-apply-pending-hp", client_pending_hp);
			xml.addTag("check-for-updates", "no-check-for-updates", check_for_updates);
			xml.addTag("show-open-campaign", "no-show-open-campaign", showOpenCampaign);
			xml.addTag("show-save-campaign", "no-show-save-campaign", showSaveCampaign);
			xml.addTag("show-chat-as", "no-show-chat-as", showChatAs);
			xml.addTag("show-away-from-kb", "no-show-away-from-kb", showAway);
			xml.addTag("show-disable-clients", "no-show-disable-clients", showNoClients);
			xml.addTag("show-public-game", "no-show-public-game", showPubGame);
			xml.addTag("show-broadcast", "no-show-broadcast", showBroadcast);
			xml.addTag("show-zoom", "no-show-zoom", showZoom);
			xml.addTag("show-browse", "no-show-browse", showBrowse);
			xml.addTag("show-confirm", "no-show-confirm", showConfirm);
			xml.addTag("show-measure", "no-show-measure", showMeasure);
			xml.addTag("show-open-connection", "no-show-open-connection", showOpenConnect);
			xml.addTag("show-close-connection", "no-show-close-connection", showCloseConnect);
			xml.addTag("show-threat-button", "no-show-threat-button", showThreatButton);
			xml.addTag("use-gradient", "no-use-gradient", useGradient);
			xml.addTag("public-game", "no-public-game", publicGame);
			xml.addTag("prepend-paste-numbers", "no-prepend-paste-numbers", prependNums);
			xml.addTag("icon-toolbar-tips-enabled", "icon-toolbar-tips-disabled", ioTipsEnabled);
			xml.addTag("dp-tabs-on-left", "dp-tabs-on-top", dpTabsOnLeft);
			xml.addTag("scroll-with-key", "no-scroll-with-key", scrollWithKey);
			xml.addTag("beep-for-chat", "no-beep-for-chat", beepForChat);
			xml.addTag("lock-on-init", "no-lock-on-init", lockOnInit);
			xml.addTag("use-iqs", "no-use-iqs", useIQS);
			xml.addTag("close-after-roll", "no-close-after-roll", closeAfterRoll);
			xml.addTag("client-paint", "no-client-paint", clientPaint);
			xml.addTag("client-done", "no-client-done", clientDone);
			xml.addTag("use-init-label", "no-use-init-label", initLabel);
			xml.addTag("animate-dice-panel", "no-animate-dice-panel", animQDD);
			xml.addTag("fast-chat-removal", "no-fast-chat-removal", fastChatRemoval);
			xml.addTag("map-thumb-in-toolbar", "no-map-thumb-in-toolbar", thumbInIT);
			xml.addTag("auto-reconn", "no-auto-reconn", autoReconnect);
			xml.addTag("solve-modifiers", "no-solve-modifiers", alwaysResolve);
			xml.addTag("deselect-after-drag", "no-deselect-after-drag", deselectAfterDrag);
			xml.addTag("clients-award-xp", "no-clients-award-xp", clientsAwardXP);
			xml.addTag("clients-edit-effects", "no-clients-edit-effects", clientsEditEffects);
			xml.addTag("icon-tooltips-enabled", "icon-tooltips-disabled", iconTooltipsEnabled);
			xml.addTag("pause-on-round-separator", "no-pause-on-round-separator", pauseOnRoundSep);
			xml.addTag("view-received-docs", "no-view-received-docs", viewReceivedDocs);
			xml.addTag("use-invisible-image", "no-use-invisible-image", use_invis_img);
			xml.addTag("show-condition", "no-show-condition", show_cond);
			xml.addTag("show-icon-health-bar", "no-show-icon-health-bar", show_hb);

			// String settings. content-dir comes before recent-files, so load has the folder when
			// it expands recent file paths.
			xml.addTag("content-dir", content_dir);
			xml.addTag("password", password);
			xml.addTag("description-file", descriptionFile);
			xml.addTag("master-session-name", masterSessionName);
			xml.addTag("client-session-name", clientSessionName);
			xml.addTag("movie-player", moviePlayer);
			xml.addTag("browser", browser);

			xml.addTag("last-npc-browser-dir", lastNpcBrowserDir);
			xml.addTag("last-item-browser-dir", lastItemBrowserDir);
			xml.addTag("last-export-dir", lastExportDir);

			xml.addTag("master-id", masterID);
			xml.addTag("master-avatar", masterAvatar);

			// Avatars are written only when there are any. Each key becomes a tag name, and fixID
			// limits stored keys to letters, digits and '-'.
			if (avatarList.size() > 0) {
				xml.startBlock("avatars");

				for (Map.Entry<String, String> e : avatarList.entrySet())
				 	xml.addTag(e.getKey(), e.getValue());

				xml.finishBlock();
			}

			xml.addTag("char-sheet-button-location", charSheetButtonLoc);
			xml.addTag("theme-name", themeName);
			xml.addTag("greeting", greeting);
			xml.addTag("greeting-image", greetingImage);
			xml.addTag("greeting-sound", greetingSound);
			xml.addTag("last-def", def);
			xml.addTag("user-state-name", userStateName);
			xml.addTag("game-description", gameDesc);
			xml.addTag("no-client-msg", no_client_msg);
			xml.addTag("update-host", update_host);
			xml.addTag("server-port", serverPort);
			xml.addTag("multicast-port", multicastPort);
			xml.addTag("max-ping-time", maxPingTime);
			xml.addTag("font-size", font_size);
			xml.addTag("chat-font-size", chat_font_size);
			xml.addTag("max-backups", maxBackups);
			xml.addTag("icon-drag-throttle", iconDragThrottle);
			xml.addTag("auto-save-delay", autoSaveDelay);
			xml.addTag("chat-removal-delay", chatRemovalDelay);
			xml.addTag("chat-font", chatFont);
			xml.addTag("chat-transparency", chatTrans);
			xml.addTag("chat-icon-size", chatIconSize);
			xml.addTag("health-bar-opacity", healthBarOpacity);
			xml.addTag("divider-location", divLoc);
			xml.addTag("chat-divider-location", chatDivLoc);
			xml.addTag("client-divider-location", clientDivLoc);
			xml.addTag("pub-game-max-up", maxUp);
			xml.addTag("max-clients", maxClientConnections);
			xml.addTag("toolbar-icon-size", ioIconSize);
			xml.addTag("gc-delay", gcDelay);
			xml.addTag("mini-before", miniBefore);
			xml.addTag("mini-after", miniAfter);
			xml.addTag("recon-thresh", reconnectThreshold);
			xml.addTag("drag-removal-delay", dragRemovalDelay);

			xml.addTag("drag-delay", dragDelay);

			xml.addTag("chat-color", chatColour);
			xml.addTag("chat-bg-color", bgColour);
			xml.addTag("attack-color", atkColour, useAtkColour);
			xml.addTag("client-attack-color", atkColourC, useAtkColourC);
			xml.addTag("damage-color", dmgColour, useDmgColour);
			xml.addTag("client-damage-color", dmgColourC, useDmgColourC);
			xml.addTag("em-color", emColour, useEmColour);
			xml.addTag("client-em-color", emColourC, useEmColourC);
			xml.addTag("heal-color", healColour, useHealColour);
			xml.addTag("client-heal-color", healColourC, useHealColourC);
			xml.addTag("roll-color", rollColour, useRollColour);
			xml.addTag("client-roll-color", rollColourC, useRollColourC);
			xml.addTag("spell-color", spellColour, useSpellColour);
			xml.addTag("client-spell-color", spellColourC, useSpellColourC);
			xml.addTag("expr-color", exprColour, useExprColour);
			xml.addTag("client-expr-color", exprColourC, useExprColourC);

			xml.addTag("tree-location", treeLoc);
			xml.addTag("icon-location", iconLoc);
			xml.addTag("dd-location", ddLocation);
			xml.addTag("dd-size", ddSize);
			xml.addTag("frame-bounds", frameBounds);
			xml.addTag("cal-bounds", calBounds);
			xml.addTag("round-bounds", roundBounds);
			xml.addTag("hist-bounds", histBounds);
			xml.addTag("dice-bounds", diceBounds);

			// Written only when MyDialog holds a Rectangle under PMDbounds.
			Object o = MyDialog.getPrivateClientProperty("PMDbounds");

			if (o != null && o instanceof Rectangle)
				xml.addTag("player-map-bounds", (Rectangle) o);

			// Recent files are flagged as file paths and blocked addresses are not; load passes
			// only the former through addContent.
			xml.addTag("recent-files", "file", recentFiles, true);
			xml.addTag("blocked-addresses", "address", blockedList, false);

			writeServerList(xml);

			// The macros and dice blocks are always written, even when empty. Only non-empty
			// entries appear, each with its slot index, so gaps are kept on reload.
			xml.startBlock("macros");
			
			for (int i = 0;i < macros.length;i++) {
				if (macros[i] != null && macros[i].length() > 0) {
					xml.startBlock("macro");

					xml.addTag("id", i);
					xml.addTag("value", macros[i]);

					xml.finishBlock();
				}
			}

			xml.finishBlock();
			xml.startBlock("dice");

			for (int i = 0;i < dice.length;i++) {
				if (dice[i] != null && dice[i].length() > 0) {
					xml.startBlock("die");

					xml.addTag("id", i);
					xml.addTag("value", dice[i]);

					xml.finishBlock();
				}
			}

			xml.finishBlock();

			// The icon-toolbar block is written only when either id list has entries.
			if (addedIconList.size() > 0 || removedIconList.size() > 0) {
				xml.startBlock("icon-toolbar");

				for (long includeId : addedIconList) {
					xml.addTag("include-icon", includeId);
				}

				for (long excludeId : removedIconList) {
					xml.addTag("exclude-icon", excludeId);
				}

				xml.finishBlock();
			}

			xml.finishBlock();
			xml.finish();

			// In case we previously loaded from older file, delete it
			File f = new File("kw.prefs");

			if (f.exists())
				f.delete();
		} catch (Exception ex) {
			// Shown with no parent frame.
			JOptionPane.showMessageDialog(null, "Error writing config:\n" + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Restores settings from the serialized kw.cfg layout. Values must be read in exactly the
	 * order they were written, and each version test reads or skips a field present only in some
	 * stream versions; booleans read without assignment are consumed to keep that order. For
	 * example, version 1612 reads render_zoom but not return_roll_msgs. A ClassNotFoundException
	 * returns at once, leaving the remaining fields at their defaults.
	 */
	public void readExternal(ObjectInput in) throws IOException {
		int fileVersion;

		fileVersion = in.readInt();
		if (fileVersion > FileVersion)
			return;

		// The leading boolean is discarded; streams below version 1615 carry one more before the
		// next discarded one.
		in.readBoolean();
		if (fileVersion < 1615)
			in.readBoolean();       /* Obsolete */
		in.readBoolean();
		ask_xp              = in.readBoolean();
		dock_tree           = in.readBoolean();
		dock_round          = in.readBoolean();
		dock_chat           = in.readBoolean();
		dock_cs             = in.readBoolean();
		clients_allowed     = in.readBoolean();
		noClientChat        = in.readBoolean();
		send_sounds         = in.readBoolean();
		big_machine         = in.readBoolean();
		auto_load           = in.readBoolean();
		auto_hide           = in.readBoolean();
		hide_names          = in.readBoolean();
		save_chat           = in.readBoolean();
		icon_boxes          = in.readBoolean();
		annc_init           = in.readBoolean();
		use_phantoms        = in.readBoolean();
		in.readBoolean();
		client_hp           = in.readBoolean();
		show_dm_rolls       = in.readBoolean();
		in.readBoolean();
		group_attacks       = in.readBoolean();
		render_quality      = in.readBoolean();

		if (fileVersion > 1613)
			return_roll_msgs = in.readBoolean();

		if (fileVersion > 1611)
			render_zoom = in.readBoolean();

		no_sounds           = in.readBoolean();
		health_bar          = in.readBoolean();
		si_units            = in.readBoolean();
		use_password        = in.readBoolean();
		enable_cal          = in.readBoolean();

		if (fileVersion < 1609)
			in.readBoolean();

		ask_scale           = in.readBoolean();
		show_order          = in.readBoolean();
		showThreat          = in.readBoolean();
		clientMove          = in.readBoolean();

		if (fileVersion > 1600)
			in.readBoolean();  // no longer used

		if (fileVersion > 1601)
			new_render_mode = in.readBoolean();

		// Colour use flags exist from version 1605 and the spell flag from 1607; the player flags
		// are not in the stream.
		if (fileVersion > 1604) {
			useAtkColour  = in.readBoolean();
			useDmgColour  = in.readBoolean();
			useEmColour   = in.readBoolean();
			useHealColour = in.readBoolean();
			useRollColour = in.readBoolean();

			if (fileVersion > 1606)
				useSpellColour = in.readBoolean();
		}

		if (fileVersion > 1610)
			client_pending_hp = in.readBoolean();

		if (fileVersion > 1616)
			in.readBoolean(); /* Obsolete */

		if (fileVersion > 1620)
			check_for_updates = in.readBoolean();

		if (fileVersion > 1621) {
			showOpenCampaign = in.readBoolean();

			showSaveCampaign = in.readBoolean();

			showChatAs = in.readBoolean();

			showAway = in.readBoolean();

			if (fileVersion > 1625)
				showNoClients = in.readBoolean();

			if (fileVersion > 1627)
				showPubGame = in.readBoolean();

			showZoom = in.readBoolean();

			showMeasure = in.readBoolean();

			showOpenConnect = in.readBoolean();

			showCloseConnect = in.readBoolean();
		}

		// Streams from version 1623 on carry useGradient; for earlier ones it is turned off on
		// systems flagged raltaRen.isMac.
		if (fileVersion > 1622)
			useGradient = in.readBoolean();
		else
			if (Boolean.getBoolean("raltaRen.isMac"))
				useGradient = false;

		if (fileVersion > 1626)
			publicGame = in.readBoolean();

		try {
			// Only backslashes are converted here, and the drive letter keeps its case.
			content_dir = (String) in.readObject();

			if (content_dir != null && content_dir.length() > 0)
				content_dir = content_dir.replace('\\', '/');

			// This publishes a non-null folder JVM-wide as soon as it is read.
			if (content_dir != null)
				System.setProperty("raltaRen.contentDir", content_dir);

			password    = (String) in.readObject();
			descriptionFile = (String) in.readObject();
			// The arrays come from the stream as written, so their lengths may differ from 96 and
			// 10, and clone copies only as many entries as its own arrays hold.
			macros      = (String []) in.readObject();
			dice        = (String []) in.readObject();

			// Streams before version 1610 hold one session name, which goes to the current role's
			// slot; later ones hold both names.
			if (fileVersion < 1610) {
				if (isPlayer())
					clientSessionName = (String) in.readObject();
				else
					masterSessionName = (String) in.readObject();
			} else {
				masterSessionName = (String) in.readObject();
				clientSessionName = (String) in.readObject();
			}

			greeting    = (String) in.readObject();
			greetingImage = (String) in.readObject();
			greetingSound = (String) in.readObject();

			if (fileVersion > 1614)
				def     = (String) in.readObject();

			if (fileVersion > 1617)
				userStateName = (String) in.readObject();

			if (fileVersion > 1619)
				gameDesc = (String) in.readObject();

			if (fileVersion > 1624)
				no_client_msg = (String) in.readObject();
		} catch (ClassNotFoundException e) {
			return;
		}


		serverPort = in.readInt();

		if (fileVersion > 1618)
			multicastPort = in.readInt();

		maxPingTime = in.readInt();
		in.readInt();  // unused
		in.readInt();  // unused
		font_size   = in.readInt();
		chat_font_size = in.readInt();
		maxBackups  = in.readInt();
		chatRemovalDelay = in.readInt();

		if (fileVersion > 1602)
			chatFont = in.readInt();

		if (fileVersion > 1607) {
			chatTrans = in.readInt();
		}

		if (fileVersion > 1623) {
			divLoc = in.readInt();
			chatDivLoc = in.readInt();
		}

		// dragDelay is stored as read, without setDragDelay's 0.25 floor.
		if (fileVersion > 1615)
			dragDelay = in.readDouble();

		try {
			// Only master colours are in the stream; bgColour is present from version 1606 and
			// spellColour from 1607.
			chatColour  = (Color) in.readObject();

			if (fileVersion > 1603) {
				if (fileVersion > 1605)
					bgColour = (Color) in.readObject();

				atkColour   = (Color) in.readObject();
				dmgColour   = (Color) in.readObject();
				emColour    = (Color) in.readObject();
				healColour  = (Color) in.readObject();
				rollColour  = (Color) in.readObject();

				if (fileVersion > 1606)
					spellColour = (Color) in.readObject();
			}

			treeLoc     = (Rectangle) in.readObject();
			frameBounds = (Rectangle) in.readObject();
		} catch (ClassNotFoundException e) {
			return;
		}

		try {
			in.readObject(); /* Obsolete */
			// Read as a raw ArrayList, so its element type is not checked here.
			recentFiles = (ArrayList) in.readObject();
			in.readObject(); /* Obsolete */
		} catch (ClassNotFoundException e) {
			return;
		}

		autoSaveDelay = in.readLong();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// We don't save in object format anymore, but still need to implement Externalizable
	}

	/**
	 * Turns a saved file path into a full one, and null gives the content folder itself.
	 * Backslashes become slashes. A path that contains content_dir and is longer than it, or an
	 * absolute path, is returned as is, and anything else is appended to content_dir. With
	 * 'C:/Werks/Content', 'maps/a.png' gives 'C:/Werks/Content/maps/a.png'. If content_dir is
	 * null, indexOf throws NullPointerException.
	 */
	private String addContent(String s) {
		if (s == null)
			return content_dir;

		s = s.replace('\\', '/');
		int i = s.indexOf(content_dir);

		// Already contains the content directory
		if (i != -1 && s.length() > content_dir.length())
			return s;

		File f = new File(s);

		if (f.isAbsolute())
			return s;

		return content_dir + "/" + s;
	}
}
