/*
 * Runs dice rolls for one or more map icons and reports them to chat. An instance wraps one
 * DiceExpression, optionally with a DiceDialog. rollDice either runs doRollDice on the calling
 * thread or queues the instance for one of ten RollWorker threads, and dispose follows either way.
 * doRollDice gathers modifiers and picks the rolling icons and their targets. For each icon and
 * each repeat it parses the expression and hands off by type to a roll method, which builds master
 * and player messages, resolves hits, damage, target values and effects, and starts flashes and
 * sounds. HP changes made while any roll loop runs are queued in a static list and applied
 * afterwards.
 */
package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.DamageReduction;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.dialogs.SelectTargetDialog;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.proc.FlashAnimator;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import org.jdesktop.animation.timing.TimingTarget;

/**
 * Each instance is single use: dispose nulls the expression and message builders, so a second
 * rollDice call on the same object has nothing to work with. Instance fields are written during
 * doRollDice and read by the roll methods it calls, so they act as the state of one roll run.
 */
public class RollDice {
    /**
     * Supplies target text, toggle buttons, modifiers and the mod pool. When null, doRollDice
     * skips all dialog handling and rolls the bare expression.
     */
    private DiceDialog dd;
    private BaseIcon parentIcon;
    private DiceExpression diceExpression;
    /**
     * Each entry is an Object[] whose slot 0 is a JToggleButton and whose slot 1 is the
     * character-sheet field the roll is compared against. Only the first selected button in the
     * array is used per target.
     */
    private Object[] hitList;
    private Object[] damageList;
    /**
     * Holds DamageReduction objects that are passed with damage to addPendingHP. hitReductionList
     * holds the same type, and its values are subtracted from attack rolls.
     */
    private Object[] damageReductionList;
    private Object[] hitReductionList;
    /**
     * Captured from Mapper.fakeRoll() at construction and set again with Mapper.setFakeRoll before
     * every parse, so each parse in this run sees the same setting. It is turned off again at the
     * end of doRollDice.
     */
    private boolean fake;
    /**
     * The three target fields come either from dialog text such as ">15" or from the expression's
     * own target value. exprTargetValue marks the second case, which changes how startRoll appends
     * modifiers.
     */
    private boolean useTargetValue;
    private boolean exprTargetValue;
    /**
     * True means a result at or above targetValue succeeds; false means a result at or below it
     * succeeds.
     */
    private boolean targetHigher;
    private int targetValue;
    /**
     * Built from toggle modifiers followed by the dialog's add-to-roll text. It is left null when
     * nothing was added, so the roll methods can test for null to decide whether to print
     * [MODIFIED].
     */
    private StringBuilder addToRoll;
    /**
     * Sign-checked attack modifier from the dialog, or null when the dialog field is empty. It is
     * appended only to attack rolls.
     */
    private String addToAttack;
    /**
     * Icons that roll in this run. The parent icon is always appended last if it was not already
     * present.
     */
    private ArrayList<BaseIcon> rollerList;
    /**
     * Full expression with the mod-pool bonus inserted into the dice count. It is reset to null
     * for each roller, and when it is set, startRoll parses it in place of the expression.
     */
    private String modExpression;
    /**
     * Markup placed around emphasised words such as HITS or a reduced result. The constructor
     * swaps it for a coloured span when the config asks for an expression colour.
     */
    private String exStart = "<b>";
    private String exFinish = "</b>";
    /**
     * Computed once when the class loads, from the theme colour for icon names in chat, with white
     * as the default. Theme changes made later are not picked up here.
     */
    public static final String biNameStart = "<span style=\"color:#"+ColourUtil.toHex(ImageCache.getThemeColour("IconNameInChatColor",Color.white))+";\">";
    public static final String biNameFinish = "</span>";
    /**
     * Text of the selected toggle expressions. Each new one is put in front, so toggles A then B
     * give "BA". The master message carries specialOutput and the player message carries
     * clientToggleButtonMsg.
     */
    private String specialOutput = "";
    /**
     * Concatenated replacement expressions from selected toggles. When it is not empty, startRoll
     * swaps it in for the base expression.
     */
    private String replacementExpr = "";
    private String clientToggleButtonMsg = "";
    /**
     * dmMsg is the master's version of the chat line and includes defence values and reductions.
     * cMsg is the players' version. Both are rebuilt by startChatMsg or by the roll method before
     * each message is sent.
     */
    private StringBuilder dmMsg;
    private StringBuilder cMsg;
    /**
     * Once set by a successful modifyOnRoll, it stays true for the rest of the run, so every later
     * roller also rebuilds its dice list and fires IconChange.
     */
    private boolean reloadNeeded;
    /**
     * True when any selected toggle asks for a maximum roll. It is passed to both the parser and
     * the expression in startRoll.
     */
    private boolean maxRoll;
    /**
     * Kept between rollers so its per-target quantities and one-roll-per-target choice can drive
     * the repeat loop. Any previous dialog is disposed before a new one is made.
     */
    private SelectTargetDialog std;
    /**
     * Set by each roll method just before chatMsg, from the per-type config colour or else the
     * expression's colour.
     */
    private Color chatColour;
    /**
     * Static and shared by every instance and every RollWorker thread, and rolls run at once on
     * several of them. It counts the icon roll loops now running; while it is above 0, HP changes
     * are queued in deferredList (guarded by the RollDice class lock) and run after a roll loop.
     */
    private static final AtomicInteger deferAdjustments = new AtomicInteger();
    private static ArrayList<DeferredHpAdj> deferredList = new ArrayList<>();
    /**
     * Set when a spell-effect animation will call dispose itself at its end. While it is set,
     * dispose returns without clearing anything, so the callback can still read the fields.
     */
    private boolean delay_dispose;
    /**
     * Set by handleCriticalReroll when it has already run the post script, so rollAttack does not
     * run it a second time.
     */
    private boolean postScriptRan;
    /**
     * Number of worker threads started in the static block. Rolls queued with rollDice(true) run
     * concurrently on up to this many threads.
     */
    private static final int NumRollWorkers=10;
    /**
     * Unbounded queue shared by all workers, so put never waits for space. Each queued instance is
     * taken by exactly one worker.
     */
    private static final LinkedBlockingQueue<RollDice> pendingRolls = new LinkedBlockingQueue<>();

    /**
     * Boolean.getBoolean reads the system property on every call and is true only when the
     * property equals "true", ignoring case. Any other value or an absent property counts as
     * player mode.
     */
    private static boolean isMaster() {
        return Boolean.getBoolean("raltaRen.isMaster");
    }
    private static boolean isPlayer() {
        return !isMaster();
    }

    /**
     * Filled by the static block below. The array holds the Runnable objects; the Thread objects
     * are not kept.
     */
    private static final RollWorker [] rollWorkers = new RollWorker[NumRollWorkers];

    // Start the background threads that process asynchronous rolls
    static {
        // Runs once when the class is first loaded. Each thread runs its worker's endless take
        // loop for the life of the process.
        for (int i=0;i<NumRollWorkers;i++) {
            Thread t;
            rollWorkers[i]=new RollWorker();
            t=new Thread(rollWorkers[i]);
            t.setName("RollWorker"+(i+1));
            t.start();
        };
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     * Clears references so a finished roll lets go of icons, expressions and message builders. It
     * is skipped while an animation callback still needs them; that callback clears delay_dispose
     * and calls dispose again when it ends.
     */
    public void dispose() {
        if (delay_dispose) {
            return;
        };
        dd=null;
        // The select-target dialog is a window, so it is disposed as well as being dropped.
        if (std != null) {
            std.dispose();
            std = null;
        };
        parentIcon = null;
        diceExpression = null;
        hitList = null;
        damageList = null;
        damageReductionList = null;
        hitReductionList = null;
        addToRoll = null;
        addToAttack = null;
        rollerList = null;
        modExpression = null;
        exStart = null;
        exFinish = null;
        specialOutput = null;
        replacementExpr = null;
        clientToggleButtonMsg = null;
        dmMsg = null;
        cMsg = null;
    }

    /**
     * Rolls with no parent icon, so the roller list comes only from the map selection.
     */
    public RollDice(DiceExpression de) {
        this(de,null);
    }

    /**
     * setDiceExpression reads four lists from de at once, so de must not be null. Fake-roll mode
     * is captured now and its automatic reset is held off until doRollDice ends.
     */
    public RollDice(DiceExpression de,BaseIcon parentIcon) {
        setParentIcon(parentIcon);
        setDiceExpression(de);
        fake = Mapper.fakeRoll();
        if (fake) {
            Mapper.suppressFakeReset(true);
        };
        // Replaces the plain bold markers with a coloured bold span. This is done per instance, so
        // a config change affects rolls made after it.
        if (Mapper.config.useExprColour()) {
            exStart="<span style=\"color:#"+ColourUtil.toHex(Mapper.config.exprColour())+";\"><b>";
            exFinish="</b></span>";
        };
    }

    public void setDiceDialog(DiceDialog dd) {
        this.dd=dd;
    }

    public final void setParentIcon(BaseIcon parentIcon) {
        this.parentIcon=parentIcon;
    }

    private void setHitReductionList(Object[] hitReductionList) {
        this.hitReductionList=hitReductionList;
    }

    public void setHitList(Object[] hitList) {
        this.hitList = hitList;
    }

    /**
     * Copies the expression's hit, hit-reduction, damage and damage-reduction arrays into this
     * roll. Roll methods read these fields rather than the expression of the roller they are
     * handling, so every roller in a multi-roll uses the parent expression's lists.
     */
    public final void setDiceExpression(DiceExpression diceExpression) {
        this.diceExpression=diceExpression;
        setHitList(diceExpression.getHitList());
        setHitReductionList(diceExpression.getHitReduceList());
        setDamageList(diceExpression.getDamageList());
        setDamageReductionList(diceExpression.getDamageReduceList());
    }

    private void setDamageReductionList(Object[] damageReductionList) {
        this.damageReductionList=damageReductionList;
    }

    private void setDamageList(Object[] damageList) {
        this.damageList=damageList;
    }

    /**
     * Runs the per-target effect once for each target, or once with a null target when there are
     * none, so a roll with no target still plays its sound or untargeted effect.
     */
    private void visualEffect(BaseIcon sbi, Color flash_colour, DiceExpression de, String sound) {
        BaseIcon [] targets = de.getTargets();
        if (targets != null && targets.length > 0) {
            for (BaseIcon bi : targets) {
                visualEffect(sbi, bi, flash_colour, de, sound);
            };
        } else {
            visualEffect(sbi, null, flash_colour, de, sound);
        };
    }

    /**
     * Picks one of two paths. The first is used when the expression has neither an effect nor the
     * spell flag, or when there is no target: only attacks on a real target get a flash animator,
     * and the callback is built only for attacks. The second path chooses an image type from the
     * attack, spell or non-damage state. In both paths the callback flashes the target, plays the
     * given sound, and disposes unless HP changes are being deferred.
     */
    private void visualEffect(BaseIcon sbi, BaseIcon tbi, Color flash_colour, DiceExpression de, String sound) {
        TimingTarget timingTarget = null;
        FlashAnimator fa = null;
        // The && binds before ||, so a null target always takes the first path even when a spell
        // effect exists.
        if (de.getEffect() == null && !de.isSpell() || (tbi == null)) {
            if (de.isAttack()) {
                if (de.isHit() && !de.isCriticalMiss() && (tbi != null)) {
                    if (de.isCriticalHit()) {
                        fa = new FlashAnimator(tbi,1000,0,flash_colour,true,FlashAnimator.ImageType.CriticalHit);
                    } else {
                        fa = new FlashAnimator(tbi,1000,0,flash_colour,true,FlashAnimator.ImageType.Hit);
                    };
                } else if (!de.isHit() && (tbi != null)) {
                    fa = new FlashAnimator(tbi,1000,0,ImageCache.getThemeColour("MissFlashColor",Color.gray),true,FlashAnimator.ImageType.Miss);
                };
                final FlashAnimator ffa = fa;
                timingTarget = new TimingTarget() {
                    // Only end() does work. It fires when the spell-effect animation finishes, so
                    // the flash and sound come after the effect reaches the target.
                    public void timingEvent(float fraction) {};
                    public void begin() {};
                    public void end() {
                        if (ffa != null) {
                            tbi.flashIcon(ffa);
                        };
                        if (sound != null && sound.length() > 0) {
                            playSound(sound);
                            delay_dispose=false;
                            if (!deferAdjustments()) {
                                dispose();
                            };
                        };
                    };
                    public void repeat() {};
                };
            };
        } else {
            if (de.isAttack()) {
                if (de.isCriticalHit()) {
                    fa = new FlashAnimator(tbi,1000,0,flash_colour,true,FlashAnimator.ImageType.CriticalHit);
                } else if (de.isHit() && !de.isCriticalMiss()){
                    fa = new FlashAnimator(tbi,1000,0,flash_colour,true,FlashAnimator.ImageType.Hit);
                } else {
                    fa = new FlashAnimator(tbi,1000,0,flash_colour,true,FlashAnimator.ImageType.Miss);
                };
            } else if (de.isSpell()) {
                fa = new FlashAnimator(tbi,1000,0,flash_colour,true,FlashAnimator.ImageType.Spell);
            } else if (!de.isDamage()) {
                fa = new FlashAnimator(tbi,1000,0,flash_colour,true,FlashAnimator.ImageType.None);
            };
            final FlashAnimator ffa = fa;
            timingTarget = new TimingTarget() {
                public void timingEvent(float fraction) {};
                public void begin() {};
                public void end() {
                    if (ffa != null) {
                        tbi.flashIcon(ffa);
                    };
                    if (sound != null && sound.length() > 0) {
                        playSound(sound);
                        delay_dispose=false;
                        if (!deferAdjustments()) {
                            dispose();
                        };
                    };
                };
                public void repeat() {};
            };
        };
        // With no effect and not a spell, the sound plays at once and the callback is never handed
        // on. Otherwise the effect is created with its own sound: the spell sound, or for spells
        // the general sound when no spell sound is set. The passed sound then waits for the
        // callback.
        if (de.getEffect() == null && !de.isSpell()) {
            playSound(sound);
        } else {
            String snd = de.getSpellSound();
            if (snd == null && de.isSpell()) {
                snd = de.getSound();
            };
            // delay_dispose is set only when the callback will itself call dispose, that is when a
            // sound is present and a callback exists.
            if (sound != null && sound.length() > 0 && timingTarget != null) {
                delay_dispose=true;
            };
            // Uses the roller's own map when it is loaded. Otherwise a static MapBackground method
            // is used, which receives no flash animator.
            if (sbi.getParentMap() != null && sbi.getParentMap().isLoaded()) {
                sbi.getParentMap().getMap().createSpellEffect(sbi,tbi,true,de.getEffect(),snd,timingTarget,fa);
            } else {
                MapBackground.staticCreateSpellEffect(sbi,tbi,true,de.getEffect(),snd,timingTarget);
            };
        };
    }

    /**
     * Empty or null sounds are ignored. The broadcast flag follows the parent icon, or true when
     * there is none, and the global noBroadcast forces it off. The master plays through TopLevel;
     * a player goes through ClientTop with an extra true argument.
     */
    private void playSound(String snd) {
        if (snd != null && snd.length() > 0) {
            boolean lbcMode = parentIcon != null ? parentIcon.getBroadcast() : true;
            if (Mapper.noBroadcast) {
                lbcMode=false;
            };
            if (isMaster()) {
                TopLevel.getInstance().playSound(lbcMode,snd);
            } else {
                ClientTop.getInstance().playSound(true,lbcMode,snd);
            };
        };
    }

    /**
     * Sends the current dmMsg and cMsg as one special chat message. The master always receives it.
     * Players receive it only when the parent icon broadcasts (or there is none), the roller is
     * visible (or null), and noBroadcast is off. The "Not available" note is appended to both
     * texts unless the expression is merely missing a requirement.
     */
    private void chatMsg(BaseIcon bi, DiceExpression tde) {
        boolean mode = (parentIcon == null || parentIcon.getBroadcast()) && (bi == null || bi.isVisible());
        if (Mapper.noBroadcast) {
            mode=false;
        };
        if (!tde.isAvailable() && !tde.missingRequirement()) {
            dmMsg.append(" <span style=\"background:#ccccff;color:black;\"><b>NOTE: <i>Not available.</i></b></span>");
            cMsg.append(" <span style=\"background:#ccccff;color:black;\"><b>NOTE: <i>Not available.</i></b></span>");
        };
        ChatMsg msg = new ChatMsg();
        msg.setIcon(bi);
        msg.setSpecial(true);
        msg.setColor(chatColour);
        msg.setMasterMsg(dmMsg.toString());
        msg.setPlayerMsg(cMsg.toString());
        msg.setToMaster(true);
        msg.setToPlayers(mode);
        msg.send();
    }

    /**
     * async=true hands this instance to the worker queue; a worker then runs doRollDice and
     * dispose on its own thread. Otherwise both run on the caller's thread before the method
     * returns.
     */
    public void rollDice(boolean async) {
        if (async) {
            try {
                pendingRolls.put(this);
            } catch (InterruptedException ex) {
            }
        } else {
            doRollDice();
            dispose();
        };
    }


    public boolean isReloadNeeded() {
        return reloadNeeded;
    }

    /**
     * Order of work: read the dialog (target text, toggles, modifiers), build the roller list, ask
     * about multi-rolls, then for each roller pick targets, apply the mod pool, set up parsers,
     * and run the repeat loop. Early returns for an empty list, a cancel or a target-dialog cancel
     * leave the method before the fake-roll and dialog toggles are reset at its end.
     */
    private void doRollDice() {
        maxRoll = false;
        if (dd != null) {
            // Spaces are removed first, so "> 15" becomes ">15", which gives targetHigher=true and
            // targetValue=15. A first character other than < or > leaves useTargetValue unchanged,
            // and a number that fails to parse turns it off.
            if (dd.isTargetted()) {
                String s = dd.getTargetText();
                if (s.length() > 0) {
                    s=s.replaceAll(" +","");
                    char c = s.charAt(0);
                    targetHigher = (c == '>');
                    if (c == '<' || c == '>') {
                        try {
                            targetValue = KInteger.parseInt(s.substring(1));
                            useTargetValue = true;
                        } catch (NumberFormatException exxx) {
                            useTargetValue = false;
                        };
                    }
                }
        };
            // Each entry is [tab, control, expression]. Only selected toggle buttons on the
            // selected tab whose expression has the toggle type contribute. Entries whose control
            // is not a toggle button are skipped.
            if (!dd.getSpecialList().isEmpty()) {
                for (Object [] oo : dd.getSpecialList()) {
                    if (!(oo[1] instanceof JToggleButton)) {
                        continue;
                    };
                    JToggleButton tb = (JToggleButton) oo[1];
                    DiceExpression xde = (DiceExpression) oo[2];
                    if (tb.isSelected() && xde.getType() == DiceExpression.T_Toggle && oo[0] == dd.getSelectedTab()) {
                        String expr = xde.getExpr();
                        if (expr != null) {
                            specialOutput = expr+specialOutput;
                            clientToggleButtonMsg = expr+clientToggleButtonMsg;
                        };
                        // maxRoll is OR-ed, so any one selected toggle that maxes the roll maxes
                        // it for the whole run.
                        maxRoll = maxRoll || xde.maxRoll();
                        if (xde.getReplacementExpression() != null) {
                            replacementExpr = replacementExpr + xde.getReplacementExpression();
                        };
                        // getAddToRoll is called without a null check, so toggle expressions must
                        // return a string, possibly empty.
                        String tadd = xde.getAddToRoll();
                        if (tadd.length() > 0) {
                            if (addToRoll == null) {
                                addToRoll = new StringBuilder(tadd);
                            } else {
                                addToRoll.append(tadd);
                            };
                        };
                        // Used toggles are deselected so they do not carry into the next roll.
                        tb.setSelected(false);
                    }
                }
            };
            // The dialog's value comes after any toggle text. If the combined text ends up empty,
            // the builder is dropped back to null so later "!= null" checks mean a real modifier.
            if (dd.addToRoll()) {
                if (addToRoll == null) {
                    addToRoll = new StringBuilder(Util.checkSign(dd.getAddToRoll()));
                } else {
                    addToRoll.append(Util.checkSign(dd.getAddToRoll()));
                };
                if (addToRoll.length() == 0) {
                    addToRoll = null;
                };
            };
            addToAttack = dd.getAddToAttack();
            if (addToAttack.length() > 0) {
                addToAttack = Util.checkSign(addToAttack);
            } else {
                addToAttack = null;
            };
        };
        // With the rollForOwnerOnly property set and a parent icon, the list starts empty and ends
        // up holding only the parent. Otherwise the current map selection is used.
        if (Boolean.getBoolean("com.raltaRen.Werks.script.rollForOwnerOnly") && (parentIcon != null)) {
            rollerList = new ArrayList<>();
        } else {
            rollerList = Mapper.getSelectedIcons();
        };
        // Players cannot roll for icons whose diceOK check fails; the master keeps every selected
        // icon.
        if (isPlayer()) {
            Iterator<BaseIcon> it = rollerList.iterator();
            while (it.hasNext()) {
                BaseIcon bi = it.next();
                if (!bi.diceOK()) {
                    it.remove();
                };
            };
        };
        // Attack and damage rolls stay with the parent icon alone unless grouped attacks are
        // allowed.
        if ((diceExpression.getType() == DiceExpression.T_Attack || diceExpression.getType() == DiceExpression.T_Damage) && !Mapper.config.allowGroupedAttacks()) {
            rollerList.clear();
        };
        if (parentIcon != null && !rollerList.contains(parentIcon)) {
            rollerList.add(parentIcon);
        };
        if (rollerList.isEmpty()) {
            return;
        };
        // The dialog's buttons map to its return values by index: "Roll for All" is 0 (YES), "Roll
        // for Owner" is 1 (NO), and "Cancel" is 2 (CANCEL). YES keeps the whole list.
        if (rollerList.size() > 1) {
            Object [] opt = {"Roll for All", "Roll for Owner", "Cancel"};
            // -1 and -1 are DEFAULT_OPTION and PLAIN_MESSAGE. Button index 0 equals YES_OPTION.
            // Closing the dialog returns CLOSED_OPTION, which cancels like Cancel.
            int r = JOptionPane.showOptionDialog(Mapper.getFrame(),
                "You have more than one Icon selected. What would you like to do?",
                "Confirm Multi-Roll",
                -1,
                -1,
                null,
                opt,
                opt[0]);
            // "Roll for Owner" keeps only the parent; with no parent the list is left empty and
            // the loop below does nothing.
            if (r == JOptionPane.NO_OPTION) {
                rollerList.clear();
                if (parentIcon != null) {
                    rollerList.add(parentIcon);
                };
            } else if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION) {
                return;
            };
        };
        // Other rollers use their own expression with the same description title, and rollers
        // lacking one are skipped. The hit and damage lists still come from the parent expression
        // set in the constructor.
        for (BaseIcon bi : rollerList) {
            DiceExpression tde = null;
            if (bi != parentIcon) {
                tde = bi.findExpression(diceExpression.getDescTitle());
            } else {
                tde = diceExpression;
            };
            if (tde == null) {
                continue;
            };
            tde.setMissingRequirement(false);
            BaseIcon [] targetedIcons = null;
            // A single target is used as is. With several targets the current one wins; otherwise
            // the select dialog asks. Cancelling it fires DiceRollCancelled and ends the whole
            // run, so later rollers are not rolled.
            if (!tde.ignoreTargets() && bi.getNumTargets() > 0) {
                if (bi.getNumTargets() == 1) {
                    targetedIcons = bi.getTargets();
                } else if (bi.getCurrentTarget() != null) {
                    targetedIcons = new BaseIcon[] {bi.getCurrentTarget()};
                } else {
                    if (std != null) {
                        std.dispose();
                    };
                    std = new SelectTargetDialog(Mapper.getFrame(),bi,tde.getQuantity(),tde.getType(),"Select Target(s)");
                    if (!std.showDialog()) {
                        Mapper.getInstance().firePropertyChange("DiceRollCancelled");
                        return;
                    };
                    targetedIcons = std.getTargetedIcons();
                };
            };
            // Roll targets stay set on the icon for the duration of its loop and are cleared after
            // it.
            bi.setRollTargets(targetedIcons);
            if (isMaster()) {
                TopLevel.getInstance().rollerID = bi;
            };
            tde.reset();
            tde.setIgnoreSuppress(diceExpression.getIgnoreSuppress());
            modExpression = null;
            // Positive pool values are summed and consumed: each field is zeroed and its maximum
            // and the sheet's available amount drop by the value used. Because the fields are
            // zeroed, only the first roller in a multi-roll gets the pool bonus.
            if (dd != null && dd.getModPoolList() != null) {
                Iterator it = dd.getModPoolList().iterator();
                int total_mod = 0;
                while (it.hasNext()) {
                    Object [] o = (Object []) it.next();
                    DotField df = (DotField) o[1];
                    int v = df.getIntValue();
                    if (v > 0) {
                        total_mod += v;
                        df.setValue(0);
                        Mapper.csp.setModPoolAvailable(bi.charSheetData(),o[0],df.getIntMax()-v);
                        df.setMax(df.getIntMax()-v);
                    };
                };
                // Add the pool modifier to the dice count in front of the first 'd'
                String exp = tde.getExpr();
                String bexp = tde.getBaseExpr();
                int idx = exp.indexOf(bexp);
                if (idx > -1) {
                    int eidx = exp.indexOf('d',idx);
                    if (eidx > -1) {
                        // Walks back from the 'd' over the digits of the dice count. For exp
                        // "2d6+3", base "2d6" and a pool of 2, the walk ends before index 0, so
                        // idx=0 and eidx=1, giving "(2+2)d6+3".
                        for (idx = eidx-1;idx >= 0 && Character.isDigit(exp.charAt(idx));idx--);
                        idx++;
                        if (total_mod > 0) {
                            modExpression = exp.substring(0,idx)+"("+exp.substring(idx,eidx)+"+"+total_mod+")"+exp.substring(eidx);
                        } else if (total_mod < 0) {
                            modExpression = exp.substring(0,idx)+"("+exp.substring(idx,eidx)+total_mod+")"+exp.substring(eidx);
                        };
                    };
                };
            };
            // A fresh parser per roller. Its sound flags mirror playSound: off under noBroadcast,
            // otherwise following the parent's broadcast flag, and players hear sounds only when
            // the parent is visible or absent.
            DiceParser dp = new DiceParser();
            if (Mapper.noBroadcast) {
                dp.setPlaySound(false);
            } else {
                dp.setPlaySound(parentIcon != null ? parentIcon.getBroadcast() : true);
            };
            dp.setPlaySoundToPlayers(parentIcon == null || parentIcon.isVisible());
            dp.setup(bi,tde);
            tde.setOwner(bi);
            // The expression's target value is parsed quietly, inside braces, with addToRoll
            // appended. Once useTargetValue is set it stays set, so the value found for the first
            // roller that has one is reused for later rollers.
            if (!useTargetValue && tde.getTargetValue() != null) {
                DiceParser tdp = new DiceParser();
                tdp.setPlaySound(false);
                tdp.suppressDialog(true);
                if (addToRoll != null) {
                    tdp.setAppendExpr(addToRoll.toString());
                };
                Mapper.setFakeRoll(fake);
                tdp.parse("{"+tde.getTargetValue()+"}",null);
                targetHigher = tde.highToSucceed();
                targetValue = tdp.getIntResult(tde.getUseExpr());
                useTargetValue = true;
                exprTargetValue = true;
            };
            // avail is the number of repeats: the expression's quantity when positive, or one per
            // target when the select dialog asked for one roll per target. The default is 1.
            // cur_quant counts repeats from 1, and to_do_cur indexes targetedIcons.
            int avail=1,cur_quant=1,to_do_cur=0;
            if (tde.getQuantity() > 0) {
                avail = tde.getQuantity();
            } else if (std != null && std.oneRollPerTarget() && targetedIcons != null && targetedIcons.length > 1) {
                avail = targetedIcons.length;
            };
            // Counted for the whole quantity loop. Other code can check deferAdjustments() and queue
            // HP changes through addDeferredHpAdjustment instead of applying them at once.
            deferAdjustments.incrementAndGet();
            // Stops early when a roll aborts or finds a missing requirement, so remaining repeats
            // are dropped.
            while (avail > 0 && !tde.isAborted() && !tde.missingRequirement()) {
                Mapper.setFakeRoll(fake);
                tde.reset();
                tde.setCurQuantity(cur_quant++);
                BaseIcon realCurrentTarget = bi.getCurrentTarget();
                boolean currentTargetChanged = false;
                // When the dialog tracks per-target quantities or one roll per target, each repeat
                // aims at one icon, made the current target for that repeat and restored
                // afterwards. With quantity 3 and allotments A=2, B=1, the repeats hit A, A, B.
                if (std != null && targetedIcons != null && (std.getMaxQuantity() > 0 || std.oneRollPerTarget())) {
                    if (std.getMaxQuantity() > 0) {
                        std.decreaseQuantity(targetedIcons[to_do_cur]);
                    };
                    tde.setTargets(new BaseIcon[]{targetedIcons[to_do_cur]});
                    currentTargetChanged = true;
                    bi.setCurrentTarget(targetedIcons[to_do_cur]);
                } else {
                    tde.setTargets(targetedIcons);
                };
                // Toggle and other non-listed types fall to rollExpression.
                switch (tde.getType()) {
                    case DiceExpression.T_Init:
                        rollInit(bi,tde,dp);
                        break;
                    case DiceExpression.T_Attack:
                        rollAttack(bi,tde,dp);
                        break;
                    case DiceExpression.T_Damage:
                        rollDamage(bi,tde,dp);
                        break;
                    case DiceExpression.T_Spell:
                        rollSpell(bi,tde,dp);
                        break;
                    case DiceExpression.T_CLC:
                        rollCasterLevelCheck(bi,tde,dp);
                        break;
                    default:
                        rollExpression(bi,tde,dp);
                        break;
                };
                if (currentTargetChanged) {
                    bi.setCurrentTarget(realCurrentTarget);
                };
                // Moves to the next target once the dialog shows no quantity left for the current
                // one.
                if (!tde.missingRequirement() && std != null && targetedIcons != null && targetedIcons.length > 0 && std.getQuantity(targetedIcons[to_do_cur]) == 0) {
                        to_do_cur++;
                };
                avail--;
            };
            // The master applies queued HP changes before modifyOnRoll runs; a player sends its
            // queued changes only after it.
            deferAdjustments.decrementAndGet();
            if (isMaster()) {
                processDeferredAdjustements();
            };
            // If modifyData throws, continue skips the rest of this roller's work: the player's
            // queued HP changes, clearing roll targets, the reload and the DiceRolled event.
            if (tde.modifyOnRoll() && !tde.missingRequirement()) {
                try {
                    if (Mapper.csp.modifyData(bi,tde.getModifyOnRoll())) {
                        reloadNeeded=true;
                    };
                } catch (Exception ex) {
                    continue;
                };
            };
            if (isPlayer()) {
                processDeferredAdjustements();
            };
            bi.setRollTargets(null);
            if (reloadNeeded) {
                bi.rebuildDiceList();
                Mapper.getInstance().firePropertyChange(bi,"IconChange");
            };
            if (!tde.missingRequirement()) {
                Mapper.getInstance().firePropertyChange("DiceRolled");
            };
        };
        // Ends fake-roll mode that the constructor captured and lets Mapper reset it normally
        // again.
        if (fake) {
            Mapper.suppressFakeReset(false);
            Mapper.setFakeRoll(false);
            fake=false;
        };
        if (dd != null) {
            dd.setAddToggle(false);
            dd.setTargetToggle(false);
        };
    }

    /**
     * Returns false when the parse aborts or a requirement is missing; callers then send only the
     * requirement message. Crit ranges are set only for attacks. The expression's own add-to-roll
     * is swapped for the parser's append text during the parse and restored after, so the
     * expression keeps its stored value.
     */
    private boolean startRoll(DiceExpression tde,DiceParser dp) {
        if (tde.isAttack()) {
            dp.setCriticalRange(tde.getCritical());
            dp.setCriticalMissRange(tde.getCriticalMiss());
        };
        // Dialog and attack modifiers are appended to the roll, also against a target value typed
        // in the dialog. When the target value came from the expression, addToRoll was already
        // applied to the target parse, so only the attack modifier is appended.
        if (!exprTargetValue) {
            if (tde.isAttack() && addToAttack != null && addToRoll != null) {
                // The two modifiers are concatenated as text, so "+2" and "+1" append "+2+1".
                dp.setAppendExpr(addToAttack+addToRoll);
            } else if (tde.isAttack() && addToAttack != null) {
                dp.setAppendExpr(addToAttack);
            } else if (addToRoll != null) {
                dp.setAppendExpr(addToRoll.toString());
            }
        } else if (tde.isAttack() && addToAttack != null) {
            dp.setAppendExpr(addToAttack);
        };
        dp.setMaxRoll(maxRoll);
        tde.setMaxRoll(maxRoll);
        String saveAddToRoll = tde.getAddToRoll();
        tde.setAddToRoll(dp.getAppendExpr());
        // The mod-pool expression wins. Failing that, the replacement text is put in place of the
        // base expression, so "1d20+5" with base "1d20" and replacement "2d20" parses "2d20+5".
        if (modExpression == null) {
            if (replacementExpr.length() > 0) {
                dp.parse(tde.getExpr().replace(tde.getBaseExpr(),replacementExpr),tde.getTitle());
            } else {
                dp.parse(tde.getExpr(),tde.getTitle());
            }
        } else {
            dp.parse(modExpression,tde.getTitle());
        };
        tde.setAddToRoll(saveAddToRoll);
        if (tde.isAborted() || tde.missingRequirement()) {
            return false;
        };
        // The result is stored only once the parser has produced all sub-expressions the
        // expression expects; -1 means any count will do.
        if (tde.getTotalExprs() == -1 || dp.getNumExprs() >= tde.getTotalExprs()) {
            tde.setResult(dp.getIntResult(tde.getUseExpr()));
        };
        return true;
    }

    /**
     * Joins the non-empty parts with ", " inside " (...)". The length test against 2 checks
     * whether anything followed the opening " (". For "+2", null and "+1" it gives " (+2, +1)";
     * with every part empty it returns "".
     */
    private String buildAddOn(StringBuilder s1, String s2, String s3) {
        StringBuilder addOn = new StringBuilder(" (");
        if (s1 != null && s1.length() > 0) {
            addOn.append(s1);
        };
        if (s2 != null && s2.length() > 0) {
            if (addOn.length() > 2) {
                addOn.append(", ");
            };
            addOn.append(s2);
        };
        if (s3 != null && s3.length() > 0) {
            if (addOn.length() > 2) {
                addOn.append(", ");
            };
            addOn.append(s3);
        };
        if (addOn.length() > 2) {
            addOn.append(")");
        } else {
            addOn.delete(0,addOn.length());
        };
        return addOn.toString();
    }

    /**
     * The master line gets the full result now. The player line gets only name and toggle text,
     * because each caller appends the result according to visibility and the showDmRolls setting.
     */
    private void startChatMsg(BaseIcon bi, DiceParser dp) {
        dmMsg = new StringBuilder(biNameStart);
        dmMsg.append(bi.currentName());
        dmMsg.append(biNameFinish);
        dmMsg.append(": ");
        dmMsg.append(specialOutput);
        dmMsg.append(dp.getFullResult());
        cMsg = new StringBuilder(biNameStart);
        cMsg.append(bi.getName(true));
        cMsg.append(biNameFinish);
        cMsg.append(": ");
        cMsg.append(clientToggleButtonMsg);
    }

    /**
     * The first message carries the roll and, for each target, HIT or MISS against a defence
     * value. handleCriticalReroll may send that message early and start a second one for a
     * confirmation roll. The post script runs at the end unless the reroll already ran it.
     */
    private void rollAttack(BaseIcon bi, DiceExpression tde, DiceParser dp) {
        if (!startRoll(tde,dp)) {
            if (tde.missingRequirement()) {
                startChatMsg(bi,dp);
                cMsg.append(dp.getResult());
                chatMsg(bi,tde);
            };
            return;
        };
        startChatMsg(bi,dp);
        postScriptRan = false;
        BaseIcon [] targets = tde.getTargets();
        if (dp.isCriticalMiss()) {
            if (bi.isVisible()) {
                cMsg.append(tde.getRawTitle());
                cMsg.append(": Critical miss");
            } else {
                cMsg.append("Critical miss");
            };
        } else {
            // A hidden roller shows players only the integer total. A master with showDmRolls off
            // shows them the short result, and in every other case they see the full one.
            if (bi.isVisible()) {
                if (!isPlayer() && !Mapper.config.showDmRolls()) {
                    cMsg.append(dp.getResult());
                } else {
                    cMsg.append(dp.getFullResult());
                }
            } else {
                cMsg.append(dp.getIntResult());
            };
        };
        if (tde.rollModified() || (addToRoll != null) || (addToAttack != null)) {
            String addOn = buildAddOn(addToRoll,addToAttack,tde.getRollMod());
            dmMsg.append(" [MODIFIED").append(addOn).append("]");
            cMsg.append(" [MODIFIED").append(addOn).append("]");
        };
        if (maxRoll) {
            dmMsg.append(" [MAXED]");
            cMsg.append(" [MAXED]");
        };
        // Uses the first selected defence button for each target. adjustRoll may change the total
        // first, and the hit reductions are then subtracted. The defence value stays -1 when the
        // sheet value does not parse.
        if (hitList != null && targets != null) {
            for (BaseIcon tbi : targets) {
                int ir = dp.getIntResult(tde.getUseExpr());
                String sound = null;
                Object [] ss = adjustRoll(tde,tbi,ir);
                if ((Integer) ss[0] != ir) {
                    ir = (Integer) ss[0];
                    dmMsg.append(".  Roll adjusted: ").append(ss[1].toString());
                    cMsg.append(".  Roll adjusted: ").append(ss[1].toString());
                };
                for (int i=0;i<hitList.length;i++) {
                    Object [] o = (Object []) hitList[i];
                    JToggleButton tb = (JToggleButton) o[0];
                    if (tb.isSelected()) {
                        int ac = -1;
                        int total_reduction=0;
                        try {
                            ac = KInteger.parseInt(Mapper.csp.getValue(tbi.charSheetData(),o[1]));
                        } catch (NumberFormatException exx) {
                        };
                        if (hitReductionList != null) {
                            for (int j=0;j<hitReductionList.length;j++) {
                                DamageReduction dr = (DamageReduction) hitReductionList[j];
                                int hr = 0;
                                try {
                                    hr = KInteger.parseInt(Mapper.csp.getValue(tbi.charSheetData(),dr));
                                } catch (NumberFormatException exx) {
                                };
                                // Writes the defence value minus this reduction into the
                                // reduction's own field; with ac 16 and hr 3 it stores "13".
                                if (dr.reduce_on_use) {
                                    Mapper.csp.setValue(tbi.charSheetData(),dr.field,Integer.toString(ac-hr));
                                };
                                total_reduction += hr;
                                ir -= hr;
                            };
                            if (total_reduction > 0) {
                                dmMsg.append(".  Roll reduced by ").append(total_reduction).append(" for final result of ");
                                dmMsg.append(exStart).append(ir).append(exFinish);
                                cMsg.append(".  Roll reduced to final result of ");
                                cMsg.append(exStart).append(ir).append(exFinish);
                            }
                        };
                        int roll = dp.getRollResult(tde.getUseExpr());
                        // A roll equal to the sheet's critical-miss value never hits. Otherwise
                        // any reduction that leaves a positive total hits: 18 reduced by 3 and 2
                        // gives 13, a hit without asking isHit. A natural crit value also hits.
                        if (roll != Mapper.csp.criticalMiss() && ((total_reduction > 0 && ir > 0) || (roll == Mapper.csp.criticalHit() || (Mapper.csp.isHit(tbi.charSheetData(),o[1],ir))))) {
                            tde.setIsHit(true);
                            dmMsg.append(".  ").append(exStart).append("HITS ").append(exFinish).append(" ");
                            dmMsg.append(biNameStart).append(tbi.getName(false)).append(biNameFinish);
                            dmMsg.append(" (").append(tb.getText()).append(": ").append(ac).append(")!!!");
                            cMsg.append(".  ").append(exStart).append("HITS ").append(exFinish).append(" ");
                            cMsg.append(biNameStart).append(tbi.getName(true)).append(biNameFinish).append("!!!");
                            sound = tde.getHitSound();
                        } else {
                            dmMsg.append(".  ").append(exStart).append("MISSES ").append(exFinish);
                            dmMsg.append(biNameStart).append(tbi.getName(false)).append(biNameFinish);
                            dmMsg.append(" (").append(tb.getText()).append(": ").append(ac).append(").");
                            cMsg.append(".  ").append(exStart).append("MISSES ").append(exFinish);
                            cMsg.append(biNameStart).append(tbi.getName(true)).append(biNameFinish).append(".");
                            sound = tde.getMissSound();
                        };
                        break;
                    };
                };
                handleCriticalReroll(bi, tbi, tde, dp, sound);
            };
        } else if (targets != null) {
            for (BaseIcon tbi : targets) {
                int ir = dp.getIntResult(tde.getUseExpr());
                int ac = 0;
                int total_reduction=0;
                Field ac_field = Mapper.csp.findField(tde.getTargetAC());
                boolean ac_has_data = true;
                String sound = null;
                if (ac_field != null) {
                    try {
                        ac = KInteger.parseInt(Mapper.csp.getValue(tbi.charSheetData(),ac_field));
                    } catch (NumberFormatException exxx) {
                        ac_has_data = false;
                    };
                    if (ac_has_data && hitReductionList != null) {
                        for (int j=0;j<hitReductionList.length;j++) {
                            DamageReduction dr = (DamageReduction) hitReductionList[j];
                            int hr = 0;
                            try {
                                hr = KInteger.parseInt(Mapper.csp.getValue(tbi.charSheetData(),dr));
                            } catch (NumberFormatException exx) {
                            };
                            if (dr.reduce_on_use) {
                                Mapper.csp.setValue(tbi.charSheetData(),dr.field,Integer.toString(ac-hr));
                            };
                            total_reduction += hr;
                            ir -= hr;
                        };
                        if (total_reduction > 0) {
                            dmMsg.append(".  Roll reduced by ").append(total_reduction).append(" for final result of ");
                            dmMsg.append(exStart).append(ir).append(exFinish);
                            cMsg.append(".  Roll reduced to final result of ").append(exStart).append(ir).append(exFinish);
                        }
                    };
                    int roll = dp.getRollResult(tde.getUseExpr());
                    if (ac_has_data && (roll != Mapper.csp.criticalMiss()) && ((total_reduction > 0 && ir > 0) || (roll == Mapper.csp.criticalHit() || (Mapper.csp.isHit(tbi.charSheetData(),ac_field,ir))))) {
                        tde.setIsHit(true);
                        dmMsg.append(".  ").append(exStart).append("HITS ").append(exFinish);
                        dmMsg.append(biNameStart).append(tbi.getName(false)).append(biNameFinish);
                        dmMsg.append(" (").append(ac_field.id).append(": ").append(ac).append(")!!!");
                        cMsg.append(".  ").append(exStart).append("HITS ").append(exFinish);
                        cMsg.append(biNameStart).append(tbi.getName(true)).append(biNameFinish).append("!!!");
                        sound = tde.getHitSound();
                    } else {
                        dmMsg.append(".  ").append(exStart).append("MISSES ").append(exFinish);
                        dmMsg.append(biNameStart).append(tbi.getName(false)).append(biNameFinish);
                        dmMsg.append(" (").append(ac_field.id).append(": ").append(ac_has_data?ac:"NO FIELD DATA").append(").");
                        cMsg.append(".  ").append(exStart).append("MISSES ").append(exFinish);
                        cMsg.append(biNameStart).append(tbi.getName(true)).append(biNameFinish).append(".");
                        sound = tde.getMissSound();
                    };
                    handleCriticalReroll(bi, tbi, tde, dp, sound);
                }
            };
        } else {
            visualEffect(bi,null,tde,null);
        };
        if (useTargetValue) {
            handleTargetValue(tde,dp);
        };
        if (dp.getNumExprs() >= tde.getTotalExprs()) {
            handleAppliedEffect(tde,dp);
        };
        // Chooses the configured attack colour, else the expression's colour.
        chatColour = Mapper.config.atkColour();
        if (chatColour == null) {
            chatColour = tde.getColour();
        };
        chatMsg(bi,tde);
        if (!postScriptRan) {
            tde.runPostScript();
        };
    }

    /**
     * Damage is applied only when the target-value check (if any) passed, the post script returned
     * null, noDamage is off, and all sub-expressions were parsed. Because of short-circuiting, the
     * post script is not run at all when the target check fails.
     */
    private void rollDamage(BaseIcon bi, DiceExpression tde, DiceParser dp) {
        if (!startRoll(tde,dp)) {
            if (tde.missingRequirement()) {
                startChatMsg(bi,dp);
                cMsg.append(dp.getResult());
                chatMsg(bi,tde);
            };
            return;
        };
        startChatMsg(bi,dp);
        if (bi.isVisible()) {
            if (!isPlayer() && !Mapper.config.showDmRolls()) {
                cMsg.append(dp.getResult());
            } else {
                cMsg.append(dp.getFullResult());
            }
        } else {
            cMsg.append(dp.getIntResult());
        };
        if (tde.rollModified() || (addToRoll != null)) {
            String addOn = buildAddOn(addToRoll,null,tde.getRollMod());
            dmMsg.append(" [MODIFIED").append(addOn).append("]");
            cMsg.append(" [MODIFIED").append(addOn).append("]");
        };
        if (maxRoll) {
            dmMsg.append(" [MAXED]");
            cMsg.append(" [MAXED]");
        };
        boolean good_for_dmg = true;
        if (useTargetValue) {
            good_for_dmg = handleTargetValue(tde,dp);
        };
        if (good_for_dmg && tde.runPostScript() == null && !tde.noDamage() && dp.getNumExprs() >= tde.getTotalExprs()) {
            handleDamage(bi,tde,dp);
        };
        if (dp.getNumExprs() >= tde.getTotalExprs()) {
            handleAppliedEffect(tde,dp);
        };
        chatColour = Mapper.config.dmgColour();
        if (chatColour == null) {
            chatColour = tde.getColour();
        };
        visualEffect(bi,null,tde,null);
        chatMsg(bi,tde);
    }

    /**
     * Sends two messages. The first announces the cast against the named targets with the roll and
     * any target-value result. The second holds damage and applied effects and is sent only when
     * handleDamage or handleAppliedEffect added text beyond the name prefix measured in baseLen.
     */
    private void rollSpell(BaseIcon bi,DiceExpression tde,DiceParser dp) {
        if (!startRoll(tde,dp)) {
            if (tde.missingRequirement()) {
                startChatMsg(bi,dp);
                cMsg.append(dp.getResult());
                chatMsg(bi,tde);
            };
            return;
        };
        StringBuilder targetNamesDM = new StringBuilder();
        StringBuilder targetNamesP = new StringBuilder();
        if (tde.getTargets() != null) {
            for (Object o : tde.getTargets()) {
                if (o instanceof BaseIcon) {
                    BaseIcon tbi = (BaseIcon) o;
                    if (targetNamesDM.length() > 0) {
                        targetNamesDM.append(", ");
                        targetNamesP.append(", ");
                    };
                    targetNamesDM.append(tbi.currentName());
                    targetNamesP.append(tbi.getName(true));
                }
            };
        };
        dmMsg = new StringBuilder(biNameStart);
        dmMsg.append(bi.currentName());
        dmMsg.append(biNameFinish);
        dmMsg.append(" casts a spell against ");
        dmMsg.append(targetNamesDM);
        dmMsg.append(": ");
        dmMsg.append(specialOutput);
        dmMsg.append(dp.getFullResult());
        cMsg = new StringBuilder(biNameStart);
        cMsg.append(bi.getName(true));
        cMsg.append(biNameFinish);
        cMsg.append(" casts a spell against ");
        cMsg.append(targetNamesP);
        cMsg.append(": ");
        cMsg.append(clientToggleButtonMsg);
        // A hidden caster's result is left out of the player line entirely.
        if (bi.isVisible()) {
            if (!isPlayer() && !Mapper.config.showDmRolls()) {
                cMsg.append(dp.getResult());
            } else {
                cMsg.append(dp.getFullResult());
            }
        };
        if (tde.rollModified() || (addToRoll != null)) {
            String addOn = buildAddOn(addToRoll,null,tde.getRollMod());
            dmMsg.append(" [MODIFIED").append(addOn).append("]");
            cMsg.append(" [MODIFIED").append(addOn).append("]");
        };
        if (maxRoll) {
            dmMsg.append(" [MAXED]");
            cMsg.append(" [MAXED]");
        };
        boolean good_for_dmg = true;
        if (useTargetValue) {
            good_for_dmg = handleTargetValue(tde,dp);
        };
        chatColour = Mapper.config.spellColour();
        if (chatColour == null) {
            chatColour = tde.getColour();
        };
        // Marked as a hit before visualEffect so the flash is chosen from the hit state.
        tde.setIsHit(true);
        visualEffect(bi,null,tde,null);
        chatMsg(bi,tde);
        dmMsg = new StringBuilder(biNameStart);
        dmMsg.append(bi.currentName());
        dmMsg.append(biNameFinish);
        dmMsg.append(": ");
        cMsg = new StringBuilder(biNameStart);
        cMsg.append(bi.getName(true));
        cMsg.append(biNameFinish);
        cMsg.append(": ");
        int baseLen = dmMsg.length();
        if (good_for_dmg && tde.runPostScript() == null && !tde.noDamage() && dp.getNumExprs() >= tde.getTotalExprs()) {
            handleDamage(bi,tde,dp);
        };
        if (dp.getNumExprs() >= tde.getTotalExprs()) {
            handleAppliedEffect(tde,dp);
        };
        if (dmMsg.length() > baseLen) {
            chatMsg(bi,tde);
        };
    }

    /**
     * Checks the caster level against the first target only, using the first selected hit-list
     * field. Success is reported only when the adjusted total is above zero and isHit agrees;
     * failure adds no text.
     */
    private void rollCasterLevelCheck(BaseIcon bi, DiceExpression tde, DiceParser dp) {
        if (!startRoll(tde,dp)) {
            if (tde.missingRequirement()) {
                startChatMsg(bi,dp);
                cMsg.append(dp.getResult());
                chatMsg(bi,tde);
            };
            return;
        };
        startChatMsg(bi,dp);
        if (bi.isVisible()) {
            if (!isPlayer() && !Mapper.config.showDmRolls()) {
                cMsg.append(dp.getResult());
            } else {
                cMsg.append(dp.getFullResult());
            }
        };
        if (tde.rollModified() || (addToRoll != null)) {
            String addOn = buildAddOn(addToRoll,null,tde.getRollMod());
            dmMsg.append(" [MODIFIED").append(addOn).append("]");
            cMsg.append(" [MODIFIED").append(addOn).append("]");
        };
        if (maxRoll) {
            dmMsg.append(" [MAXED]");
            cMsg.append(" [MAXED]");
        };
        if (useTargetValue) {
            handleTargetValue(tde,dp);
        };
        BaseIcon [] targets = tde.getTargets();
        if (hitList != null && targets != null && targets.length > 0) {
            int ir = dp.getIntResult(tde.getUseExpr());
            BaseIcon tbi = targets[0];
            Object [] ss = adjustRoll(tde,tbi,ir);
            if ((Integer) ss[0] != ir) {
                ir = (Integer) ss[0];
                dmMsg.append(".  Roll adjusted: ");
                dmMsg.append(ss[1].toString());
                dmMsg.append(".  ");
                cMsg.append(".  Roll adjusted: ");
                cMsg.append(ss[1].toString());
                cMsg.append(".  ");
            };
            for (int i=0;i<hitList.length;i++) {
                Object [] o = (Object []) hitList[i];
                JToggleButton tb = (JToggleButton) o[0];
                if (tb.isSelected()) {
                    if (ir > 0) { // a result of 0 or less never succeeds
                        if (Mapper.csp.isHit(tbi.charSheetData(),o[1],ir)) {
                            dmMsg.append(" SUCCEEDS!!!");
                            cMsg.append(" SUCCEEDS!!!");
                        }
                    };
                    break;
                }
            };
        }
        if (dp.getNumExprs() >= tde.getTotalExprs()) {
            handleAppliedEffect(tde,dp);
        };
        visualEffect(bi,null,tde,null);
        chatColour = tde.getColour();
        chatMsg(bi,tde);
        tde.runPostScript();

    }

    /**
     * After the usual report, the master sets the icon's initiative on the round panel directly
     * and a player sends it as a message. Math.max raises any result below -99999 to -99999, so
     * -100000 becomes -99999.
     */
    private void rollInit(BaseIcon bi, DiceExpression tde, DiceParser dp) {
        if (!startRoll(tde,dp)) {
            if (tde.missingRequirement()) {
                startChatMsg(bi,dp);
                cMsg.append(dp.getResult());
                chatMsg(bi,tde);
            };
            return;
        };
        startChatMsg(bi,dp);
        if (bi.isVisible()) {
            if (!isPlayer() && !Mapper.config.showDmRolls()) {
                cMsg.append(dp.getResult());
            } else {
                cMsg.append(dp.getFullResult());
            }
        };
        if (tde.rollModified() || (addToRoll != null)) {
            String addOn = buildAddOn(addToRoll,null,tde.getRollMod());
            dmMsg.append(" [MODIFIED").append(addOn).append("]");
            cMsg.append(" [MODIFIED").append(addOn).append("]");
        };
        if (maxRoll) {
            dmMsg.append(" [MAXED]");
            cMsg.append(" [MAXED]");
        };
        if (useTargetValue) {
            handleTargetValue(tde,dp);
        };
        if (dp.getNumExprs() >= tde.getTotalExprs()) {
            handleAppliedEffect(tde,dp);
        };
        visualEffect(bi,null,tde,null);
        chatColour = tde.getColour();
        chatMsg(bi,tde);
        tde.runPostScript();
        if (Mapper.roundPanel != null) {
            if (isMaster()) {
                Mapper.roundPanel.setIconInit(bi,Math.max(dp.getIntResult(tde.getUseExpr()),-99999));
            } else {
                SendMsg.initiative(bi,Math.max(dp.getIntResult(tde.getUseExpr()),-99999),RoundPanel.Nudge.NONE);
            };
        };
    }

    /**
     * Handles every type without its own method. A parse that produced no visible text ends
     * quietly, with no chat message, effects or post script.
     */
    private void rollExpression(BaseIcon bi, DiceExpression tde, DiceParser dp) {
        if (!startRoll(tde,dp)) {
            if (tde.missingRequirement()) {
                startChatMsg(bi,dp);
                cMsg.append(dp.getResult());
                chatMsg(bi,tde);
            };
            return;
        };
        if (dp.getFullResult().length() == 0) {
            return;
        };
        startChatMsg(bi,dp);
        if (bi.isVisible()) {
            if (!isPlayer() && !Mapper.config.showDmRolls()) {
                cMsg.append(dp.getResult());
            } else {
                cMsg.append(dp.getFullResult());
            }
        };
        if (tde.rollModified() || (addToRoll != null)) {
            String addOn = buildAddOn(addToRoll,null,tde.getRollMod());
            dmMsg.append(" [MODIFIED").append(addOn).append("]");
            cMsg.append(" [MODIFIED").append(addOn).append("]");
        };
        if (maxRoll) {
            dmMsg.append(" [MAXED]");
            cMsg.append(" [MAXED]");
        };
        if (useTargetValue) {
            handleTargetValue(tde,dp);
        };
        if (dp.getNumExprs() >= tde.getTotalExprs()) {
            handleAppliedEffect(tde,dp);
        };
        visualEffect(bi,null,tde,null);
        chatColour = tde.getColour();
        chatMsg(bi,tde);
        tde.runPostScript();
    }

    /**
     * Returns [total, reason], where reason is " (text)" or "". A getAdjustment result of {12,
     * "cover"} for 15 gives {12, " (cover)"}. A missing or short array is replaced by a new one,
     * and a first slot that is not an Integer leaves the original total.
     */
    private Object [] adjustRoll(DiceExpression tde, BaseIcon tbi, int orig) {
        Object [] s = tde.getAdjustment(tbi,orig);
        int tir = orig;
        StringBuilder reason = new StringBuilder();
        if (s != null && s.length == 2 && s[0] instanceof Integer) {
            tir = (Integer) s[0];
            String rs = s[1] != null?s[1].toString():"";
            if (rs.length() > 0) {
                reason.append(" (");
                reason.append(rs);
                reason.append(")");
            };
        };
        if (s == null || s.length < 2) {
            s = new Object[2];
        };
        s[0] = tir;
        s[1] = reason.toString();
        return s;
    }

    /**
     * A zero total does nothing. Each target's adjusted total is queued through addPendingHP with
     * the damage and reduction lists, negated when the sheet counts HP down, so 7 becomes -7.
     * Every target is named in the messages with its adjustment reason, even when its adjusted
     * total is 0.
     */
    private void handleDamage(BaseIcon bi,DiceExpression tde, DiceParser dp) {
        BaseIcon [] targets = tde.getTargets();
        if (damageList != null && targets != null && targets.length > 0) {
            int ir=dp.getIntResult(tde.getUseExpr());
            if (ir != 0) {
                BaseIcon lastBI = targets[targets.length-1];
                dmMsg.append(" added to: ");
                cMsg.append(" added to: ");
                for (BaseIcon tbi : targets) {
                    Object [] s = adjustRoll(tde,tbi,ir);
                    int tir = (Integer) s[0];
                    if (tir != 0){
                        if (Mapper.csp.hpsCountDown()) {
                            tbi.addPendingHP(bi,-tir,damageList,damageReductionList);
                        } else {
                            tbi.addPendingHP(bi,tir,damageList,damageReductionList);
                        };
                    };
                    dmMsg.append(tbi.getName(false));
                    dmMsg.append(s[1].toString());
                    cMsg.append(tbi.getName(true));
                    cMsg.append(s[1].toString());
                    if (tbi != lastBI) {
                        dmMsg.append(", ");
                        cMsg.append(", ");
                    };
                }
                // The damage sound is played here only when damage is not applied automatically.
                if (!Mapper.config.autoApplyDamage()) {
                    playSound(tde.getDamageSound());
                };
            };
        };
    }

    /**
     * Both bounds are inclusive: with ">15", a roll of 15 succeeds, and with "<8", a roll of 8
     * succeeds. The players' line omits the target number. The return value lets damage rolls skip
     * damage on failure.
     */
    private boolean handleTargetValue(DiceExpression tde,DiceParser dp) {
        int ir = dp.getIntResult(tde.getUseExpr());
        if ((targetHigher && ir >= targetValue) || (!targetHigher && ir <= targetValue)) {
            dmMsg.append(" - ");
            dmMsg.append(exStart);
            dmMsg.append("ROLL SUCCEEDED");
            dmMsg.append(exFinish);
            dmMsg.append(" against ");
            dmMsg.append(targetValue);
            dmMsg.append("!!");
            cMsg.append(" - ");
            cMsg.append(exStart);
            cMsg.append("ROLL SUCCEEDED!!");
            cMsg.append(exFinish);
            return true;
        } else {
            dmMsg.append(" - ");
            dmMsg.append(exStart);
            dmMsg.append("ROLL FAILED");
            dmMsg.append(exFinish);
            dmMsg.append(" against ");
            dmMsg.append(targetValue);
            dmMsg.append("!!");
            cMsg.append(" - ");
            cMsg.append(exStart);
            cMsg.append("ROLL FAILED!!");
            cMsg.append(exFinish);
            return false;
        }
    }

    /**
     * An effect named on the expression takes precedence over effects the parser collected. Names
     * that the sheet cannot find are skipped without a message. Each target gets the effect and an
     * itemEffect message, and both chat lines note it.
     */
    public void handleAppliedEffect(DiceExpression tde,DiceParser dp) {
        BaseIcon [] targets = tde.getTargets();
        if (targets == null || targets.length == 0) {
            return;
        };
        if (tde.getAppliedEffect() != null) {
            IconEffect ie = Mapper.csp.findEffect(tde.getAppliedEffect());
            if (ie != null) {
                for (BaseIcon bi : targets) {
                    dmMsg.append(".  Effect <b><i>");
                    dmMsg.append(tde.getAppliedEffect());
                    dmMsg.append("</i></b> applied to ");
                    dmMsg.append(bi.getName(false));
                    cMsg.append(".  Effect applied to ");
                    cMsg.append(bi.getName(true));
                    bi.addEffect(ie);
                    SendMsg.itemEffect(bi,true);
                };
            };
        } else  if (dp.getEffects() != null) {
            Iterator dit = dp.getEffects().iterator();
            while (dit.hasNext()) {
                String ds = (String) dit.next();
                IconEffect ie = Mapper.csp.findEffect(ds);
                if (ie != null) {
                    for (BaseIcon bi : targets) {
                        dmMsg.append(".  Effect <b><i>");
                        dmMsg.append(ds);
                        dmMsg.append("</i></b> applied to ");
                        dmMsg.append(bi.getName(false));
                        cMsg.append(".  Effect applied to ");
                        cMsg.append(bi.getName(true));
                        bi.addEffect(ie);
                        SendMsg.itemEffect(bi,true);
                    };
                };
            };
        };
    }

    /**
     * Four cases. A critical hit under reroll rules sends the current message and rolls a
     * confirmation with the sheet's modifier. An unconfirmed critical hit or a critical miss
     * records the multiplier and plays the critical sound, falling back to the given one.
     * Otherwise a plain hit or miss flash is shown.
     */
    private void handleCriticalReroll(BaseIcon bi, BaseIcon tbi, DiceExpression tde, DiceParser dp, String sound) {
        if (tde.isHit() && dp.isCriticalHit() && Mapper.csp.rerollCritical()) {
            visualEffect(bi,tbi,ImageCache.getThemeColour("HitFlashColor",Color.yellow),tde,sound);
            dmMsg.append(exStart).append(" [POSSIBLE CRITICAL HIT]").append(exFinish);
            dmMsg.append(".  Rolling again...");
            cMsg.append(exStart).append(" [POSSIBLE CRITICAL HIT]").append(exFinish);
            cMsg.append(".  Rolling again...");
            chatColour = Mapper.config.atkColour();
            if (chatColour == null) {
                chatColour = tde.getColour();
            };
            // The first message is sent before the reroll, and the builders are reset so the
            // confirmation gets its own line.
            chatMsg(bi,tde);
            dmMsg = new StringBuilder(biNameStart);
            dmMsg.append(bi.currentName()).append(biNameFinish).append(": ");
            cMsg = new StringBuilder(biNameStart);
            cMsg.append(bi.getName(true)).append(biNameFinish).append(": ");
            tde.setIsCriticalHit(true);
            tde.setCriticalMultiplier(dp.getCriticalMultiplier());
            Mapper.setFakeRoll(fake);
            dp.setAppendExpr(Mapper.csp.getRerollCriticalModifier(bi.charSheetData()));
            dp.parse(tde.getExpr(),tde.getTitle());
            cMsg.append(dp.getResult());
            dmMsg.append(dp.getFullResult());
            if (tde.rollModified() || (addToAttack != null) || (addToRoll != null)) {
                dmMsg.append(" [MODIFIED").append(buildAddOn(addToRoll,addToAttack,tde.getRollMod())).append("]");
            };
            if (dp.isCriticalHit()) {
                tde.setIsHit(true);
                dmMsg.append(".  ").append(exStart).append("CRITICALLY HITS ").append(exFinish);
                dmMsg.append(tbi.getName(true)).append(exStart).append(" [CRITICAL HIT").append(tde.getCriticalMultiplier());
                dmMsg.append("]").append(exFinish);
                cMsg.append(".  ").append(exStart).append("CRITICALLY HITS ").append(exFinish);
                cMsg.append(tbi.getName(true)).append("!!!");
                cMsg.append(exStart).append(" [CRITICAL HIT]").append(exFinish);
                playSound(tde.getHitSound());
                visualEffect(bi,tbi,ImageCache.getThemeColour("CriticalHitFlashColor",Color.orange),tde,tde.getCriticalHitSound());
            } else if (dp.isCriticalMiss()) {
                dmMsg.append(exStart).append(" [CRITICAL MISS").append(dp.getCriticalMissMultiplier()).append("]").append(exFinish);
                cMsg.append(exStart).append(" [CRITICAL MISS").append(dp.getCriticalMissMultiplier()).append("]").append(exFinish);
                visualEffect(bi,tbi,null,tde,null);
                dp.setCriticalMiss(false);
            } else if (tde.runPostScript() == null){
                postScriptRan = true;
                if (hitList != null && tbi != null) {
                    int ir = dp.getIntResult(tde.getUseExpr());
                    for (int i=0;i<hitList.length;i++) {
                        Object [] o = (Object []) hitList[i];
                        JToggleButton tb = (JToggleButton) o[0];
                        if (tb.isSelected()) {
                            int ac = -1;
                            int total_reduction=0;
                            try {
                                ac = KInteger.parseInt(Mapper.csp.getValue(tbi.charSheetData(),o[1]));
                            } catch (NumberFormatException exx) {
                            };
                            if (hitReductionList != null) {
                                for (int j=0;j<hitReductionList.length;j++) {
                                    DamageReduction dr = (DamageReduction) hitReductionList[j];
                                    int hr = 0;
                                    try {
                                        hr = KInteger.parseInt(Mapper.csp.getValue(tbi.charSheetData(),dr));
                                    } catch (NumberFormatException exx) {
                                    };
                                    if (dr.reduce_on_use) {
                                        Mapper.csp.setValue(tbi.charSheetData(),dr.field,Integer.toString(ac-hr));
                                    };
                                    total_reduction += hr;
                                    ir -= hr;
                                };
                                if (total_reduction > 0) {
                                    dmMsg.append(".  Roll reduced by ").append(total_reduction).append(" for final result of ");
                                    dmMsg.append(exStart).append(ir).append(exFinish);
                                    cMsg.append(".  Roll reduced to final result of ");
                                    cMsg.append(exStart).append(ir).append(exFinish);
                                }
                            };
                            // Unlike the first roll, a confirmation is not checked against the
                            // sheet's critical-miss or critical-hit values. A positive reduced
                            // total or isHit decides it.
                            if ((total_reduction > 0 && ir > 0) || (Mapper.csp.isHit(tbi.charSheetData(),o[1],ir))) {
                                tde.setIsHit(true);
                                dmMsg.append(".  ").append(exStart).append("HITS ").append(exFinish);
                                dmMsg.append(biNameStart).append(tbi.getName(true)).append(biNameFinish);
                                dmMsg.append(exStart).append(" [CRITICAL HIT").append(tde.getCriticalMultiplier());
                                dmMsg.append("]").append(exFinish);
                                cMsg.append(".  ").append(exStart).append("HITS ").append(exFinish);
                                cMsg.append(biNameStart).append(tbi.getName(true)).append(biNameFinish).append("!!!");
                                cMsg.append(exStart).append(" [CRITICAL HIT]").append(exFinish);
                                playSound(tde.getHitSound());
                                playSound(tde.getCriticalHitSound());
                            } else {
                                dmMsg.append(".  ").append(exStart).append("MISSES ").append(exFinish);
                                dmMsg.append(biNameStart).append(tbi.getName(false)).append(biNameFinish);
                                dmMsg.append(" (").append(tb.getText()).append(": ").append(ac).append(")");
                                dmMsg.append(exStart).append(" [NO CRITICAL HIT]").append(exFinish);
                                cMsg.append(".  ").append(exStart).append("MISSES ").append(exFinish);
                                cMsg.append(biNameStart).append(tbi.getName(true)).append(biNameFinish);
                                cMsg.append(exStart).append(" [NO CRITICAL HIT]").append(exFinish);
                                playSound(tde.getMissSound());
                            };
                            break;
                        }
                    };
                    visualEffect(bi,tbi,ImageCache.getThemeColour("CriticalHitFlashColor",Color.orange),tde,null);
                }
            } else {
                postScriptRan = true;
                visualEffect(bi,tbi,null,tde,null);
            }
            // Clears the confirmation modifier so it does not stay on the parser.
            dp.setAppendExpr(null);
        } else if (tde.isHit() && dp.isCriticalHit()) {
            tde.setIsHit(true);
            tde.setIsCriticalHit(true);
            tde.setCriticalMultiplier(dp.getCriticalMultiplier());
            visualEffect(bi,tbi,ImageCache.getThemeColour("CriticalHitFlashColor",Color.orange),tde,(tde.getCriticalHitSound() != null? tde.getCriticalHitSound():sound));
            dmMsg.append(exStart).append(" [CRITICAL HIT").append(dp.getCriticalMultiplier()).append("]").append(exFinish);
            cMsg.append(exStart).append(" [CRITICAL HIT]").append(exFinish);
        } else if (dp.isCriticalMiss()) {
            tde.setIsHit(false);
            tde.setIsCriticalMiss(true);
            tde.setCriticalMultiplier(dp.getCriticalMissMultiplier());
            visualEffect(bi,tbi,ImageCache.getThemeColour("MissFlashColor",Color.gray),tde,(tde.getCriticalMissSound() != null? tde.getCriticalMissSound():sound));
            dmMsg.append(exStart).append(" [CRITICAL MISS").append(dp.getCriticalMissMultiplier()).append("]").append(exFinish);
            cMsg.append(exStart).append(" [CRITICAL MISS").append(dp.getCriticalMissMultiplier()).append("]").append(exFinish);
        } else if (tde.isHit()) {
            visualEffect(bi,tbi,ImageCache.getThemeColour("HitFlashColor",Color.red),tde,sound);
        } else {
            visualEffect(bi,tbi,ImageCache.getThemeColour("MissFlashColor",Color.gray),tde,sound);
        }
    }

    /**
     * True while any roll loop is running, counted across every instance and worker thread. It is
     * the test that decides whether HP changes are queued instead of applied at once.
     */
    public static boolean deferAdjustments() {
        return deferAdjustments.get() > 0;
    }

    /**
     * The static synchronized methods share the class lock with the copy-and-clear in
     * processDeferredAdjustements.
     */
    public static synchronized void addDeferredHpAdjustment(BaseIcon bi, int [] adj, int [] dmr) {
        deferredList.add(new DeferredHpAdj(bi,adj,dmr));
    }

    /**
     * A single reduction is wrapped in a one-element array; 0 means none and is stored as null.
     */
    public static synchronized void addDeferredHpAdjustment(BaseIcon bi, int [] adj, int dmr) {
        deferredList.add(new DeferredHpAdj(bi,adj,dmr!=0?new int [] {dmr}:null));
    }

    /**
     * Takes every queued change off the shared list, then runs them in order. Changes that
     * another roll queues meanwhile stay for the next call.
     */
    private void processDeferredAdjustements() {
        ArrayList<DeferredHpAdj> taken;
        synchronized (RollDice.class) {
            taken = new ArrayList<>(deferredList);
            deferredList.clear();
        };
        // The queued changes run outside the lock, so other threads can keep queueing while these
        // are applied.
        for (DeferredHpAdj dp : taken) {
            dp.process();
        };
    }

    /**
     * One queued HP change. The master applies it with its reductions through adjustCurHP; a
     * player sends only the adjustment through SendMsg, without the reductions.
     */
    private static class DeferredHpAdj {
        private BaseIcon bi;
        private int [] adj;
        private int [] dmr;

        public DeferredHpAdj(BaseIcon bi, int [] adj, int [] dmr) {
            this.bi = bi;
            this.adj = adj;
            this.dmr = dmr;
        }
        public void process() {
            if (RollDice.isMaster()) {
                bi.adjustCurHP(null,adj,dmr);
            } else {
                SendMsg.adjustHitPoints(null,bi,adj);
            };
        }
    }

    /**
     * Loops forever taking queued rolls. An interrupt while waiting is ignored and the loop waits
     * again, so the workers never stop. doRollDice runs on the worker thread, including any option
     * or target dialogs it opens.
     */
    private static class RollWorker implements Runnable {
        public void run() {
            while (true) {
                RollDice rd;
                try {
                    rd = pendingRolls.take();
                } catch (InterruptedException ex) {
                    rd=null;
                };
                if (rd != null) {
                    rd.doRollDice();
                    rd.dispose();
                };
            }
        }
    }

}
