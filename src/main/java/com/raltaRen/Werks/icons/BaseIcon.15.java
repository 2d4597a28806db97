package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.panels.AdjustHPpane;
import com.raltaRen.Werks.gui.panels.ApplyDamagePanel;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.impl.HPHistory;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

/**
 * BaseIcon is the base class that all icons are derived from.
 * It subclasses DefaultMutableTreeNode.
 */
public class BaseIcon extends DefaultMutableTreeNode implements Externalizable,
	KeyListener, ImageObserver, PropertyChangeListener {

    /** The underlying Component that this class represents.  Also can be self. */
    protected IComponent icomp;

    /** Enable or disable a subtle drop shadow for tokens. */
    private boolean useDropShadow = true;

    protected CharSheet charSheet;
    /** Composite image, rotated and/or has shadow. */
    BufferedImage r_image;
    /** Is this icon mutable? */
    boolean mutable = true;
    /** Is this icon currently selected? */
    boolean selected;

    ImageIcon image;
    /** Link to our parent map. */
    MapDisplay parentMap;
    /** Alpha level for the pending hitpoint light. */
    private float pendingOpacity = -1;

    public boolean bounds_set;

    /** Degrees of rotation for image (normally 0). */
    private int rotation;

    /** A protected list of pending damage to take. */
    protected final List<PendingDamage> pendingHPlist = Collections.synchronizedList(new ArrayList<PendingDamage>());

    /** Protected link to quick dice dialog. **/
    protected DiceDialog dd;
    /** Has this individual been locked? **/
    public boolean locked;

    /** The HP history for this token for the combat (if active). */
    private ArrayList<HPHistory> hpHistoryList;
    /** Listener to clear an hp history when combat ends. */
    private PropertyChangeListener combatEndListener;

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
	Mapper.undo.push(2,al.toArray());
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
	Mapper.undo.push(3,al.toArray());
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
		DiceExpression de = tbi.findExpression(null,1);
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
    /** Is a pending marker that is being cleared a heal? */
    private boolean pendingIsHeal;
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
		    Mapper.undo.push(11,new Object[]{this});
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
			Mapper.undo.push(11,new Object[]{tbi});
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
	    Mapper.undo.push(11,oo);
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


}
