/*
 * Shows a borderless image button that rolls a dice expression for an icon's dice dialog, and
 * picks its artwork from the expression's roll type. When the expression has several sub-rolls,
 * the current position is kept in the field's curIdxHash under the key of icon id, a dash and the
 * row, so every button built for the same icon and row reads and writes the same counter. A click
 * rolls the current sub-roll, or adds it to a combined roll, and registers for Mapper's DiceRolled
 * and DiceRollCancelled events. A DiceRolled event advances the counter, and a 30-second timer
 * sets it back to 1 after the last roll. A popup menu lets the user reset the counter or roll a
 * chosen sub-roll, and the counter is painted over the icon.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.parser.DiceParserBase;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

public class RollButton extends JButton implements ActionListener, PropertyChangeListener {

    /**
     * Selects which of the three images getRollIcon returns: the resting, rollover or pressed
     * artwork.
     */
    private enum ButtonMode {
        Normal,
        Hover,
        Pressed
    }

    /**
     * Calls dispose before the superclass finalizer, so the same cleanup runs when the object is
     * finalized.
     */
    @Override
    protected void finalize()
            throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     * Unregisters from both Mapper events, stops any pending reset timer and drops the dialog and
     * expression references. Code that runs later then finds null fields, which is why the timer
     * callback catches NullPointerException.
     */
    public void dispose() {

        Mapper.getInstance().removePropertyChangeListener("DiceRolled", this);
        Mapper.getInstance().removePropertyChangeListener("DiceRollCancelled", this);

        if (timer != null) {
            timer.stop();
            timer = null;
        }

        diceDialog = null;
        de = null;

    }
    private DiceDialog diceDialog;
    private DiceExpression de;
    /**
     * Holds the number of sub-rolls. A value above 1 turns on the counter, the popup menu and the
     * reset timer. Positions run from 1 to maxIdx - 1, as both the wrap in propertyChange and the
     * painted label show.
     */
    private int maxIdx;
    /**
     * Holds the single-shot reset timer. startTimer creates it when needed, and the field is set
     * back to null when it fires, when Reset is chosen or when dispose runs.
     */
    private Timer timer;
    /**
     * Stays true until the user confirms once in checkDisabled that an unavailable roll should be
     * used. After that no further prompt appears, and the popup menu opens even for an unavailable
     * expression.
     */
    private boolean askAboutUnavailable = true;

    public RollButton(DiceDialog dd, DiceExpression de) {
        // The Normal icon becomes the button size below. getRollIcon returns null for any type it does
        // not list.
        super(getRollIcon(de, ButtonMode.Normal));

        // Only an available expression gets rollover and pressed artwork. An unavailable one keeps
        // a greyed copy of the Normal image, and the cast needs that image to be an ImageIcon and
        // not null.
        if (de.isAvailable()) {
            setRolloverIcon(getRollIcon(de, ButtonMode.Hover));
            setPressedIcon(getRollIcon(de, ButtonMode.Pressed));
        } else {
            setIcon(new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) getIcon()).getImage())));
        }

        // No focus ring, border or filled background is drawn, so only the icon image shows.
        setFocusPainted(false);
        setBorderPainted(false);
        setContentAreaFilled(false);

        Dimension d = new Dimension(getIcon().getIconWidth(), getIcon().getIconHeight());
        setPreferredSize(d);
        setMaximumSize(d);
        getRollType(de);

        if (Mapper.isMac) {
            setFont(new Font("Arial", Font.BOLD, 10));
        } else {
            setFont(Mapper.iconBoldFont);
        }

        // Transparency and the 2-pixel margin apply everywhere except on a Mac that runs Java
        // 1.5013 or later with Apple properties present. The margin is also skipped under the Mac
        // look and feel.
        if (!Mapper.isMac || Mapper.javaVersion < 1.5013 || !MyProps.hasAppleProps()) {
            setOpaque(false);
            if (!Mapper.isMacUI) {
                setMargin(new Insets(2, 2, 2, 2));
            }
        }

        diceDialog = dd;
        this.de = de;
        maxIdx = de.getNumberOfSubRolls();
        // A counter already above 1, left by an earlier button for the same icon and row, gets a
        // fresh 30-second window here, so a rebuilt button still returns to 1 after 30 seconds
        // without a roll.
        Integer cur = de.getField().curIdxHash.get(Long.toString(diceDialog.getIcon().getId()) + "-" + de.getRow());

        if (cur != null && cur > 1) {
            startTimer();
        }

        // setTooltip also writes 1 into curIdxHash when there is no entry (and always for a single
        // roll), and getCurIdx depends on this to avoid unboxing null.
        setTooltip();
        addActionListener(this);

        // The popup exists only for multi-roll buttons. It is checked on both press and release
        // because platforms differ on which of the two reports isPopupTrigger.
        if (maxIdx > 1) {
            addMouseListener(new MouseListener() {

                public void mouseClicked(MouseEvent e) {
                }

                public void mouseEntered(MouseEvent e) {
                }

                public void mouseExited(MouseEvent e) {
                }

                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger() && (RollButton.this.de.isAvailable() || !askAboutUnavailable)) {
                        Util.showMenu(e, createPopupMenu());
                    }

                }

                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger() && (RollButton.this.de.isAvailable() || !askAboutUnavailable)) {
                        Util.showMenu(e, createPopupMenu());
                    }
                }
            });
        }
    }

    /**
     * Takes the type from the first sub-expression when there are several sub-rolls, and from the
     * expression itself otherwise. getTypeForButton is used unless it is T_Any, in which case the
     * plain type is used. Example: if the first part reports T_Any for the button and T_Attack as
     * its type, the button gets attack artwork.
     */
    private static int getRollType(DiceExpression de) {
        int type;

        if (de.getNumberOfSubRolls() > 1) {
            type = de.getSubExpressionList().get(0).getTypeForButton();
            if (type == DiceExpression.T_Any) {
                type = de.getSubExpressionList().get(0).getType();
            }
        } else {
            type = de.getTypeForButton();
            if (type == DiceExpression.T_Any) {
                type = de.getType();
            }
        }

        return type;
    }

    /**
     * Maps the roll type and mode to a cached image. The first argument is the cache key and the
     * second is the image file. T_CLC reuses the spell image files under its own keys, and types
     * not listed give null.
     */
    private static ImageIcon getRollIcon(DiceExpression de, ButtonMode mode) {
        int type = getRollType(de);

        switch (type) {
            case DiceExpression.T_Init:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollInitButtonN", "RollInit_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollInitButtonH", "RollInit_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollInitButtonP", "RollInit_p.png");
                    default:
                        return null;
                }

            case DiceExpression.T_Attack:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollAttackButtonN", "RollAttack_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollAttackButtonH", "RollAttack_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollAttackButtonP", "RollAttack_p.png");
                }

            case DiceExpression.T_Damage:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollDamageButtonN", "RollDamage_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollDamageButtonH", "RollDamage_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollDamageButtonP", "RollDamage_p.png");
                }

            case DiceExpression.T_Attrib:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollAttribButtonN", "RollAttrib_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollAttribButtonH", "RollAttrib_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollAttribButtonP", "RollAttrib_p.png");
                }

            case DiceExpression.T_Save:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollCheckButtonN", "RollCheck2_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollCheckButtonH", "RollCheck2_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollCheckButtonP", "RollCheck2_p.png");
                }

            case DiceExpression.T_Skill:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollSkillButtonN", "RollSkill_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollSkillButtonH", "RollSkill_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollSkillButtonP", "RollSkill_p.png");
                }

            case DiceExpression.T_Spell:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollSpellButtonN", "RollSpell2_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollSpellButtonH", "RollSpell2_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollSpellButtonP", "RollSpell2_p.png");
                }

            case DiceExpression.T_CLC:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollClcButtonN", "RollSpell2_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollClcButtonH", "RollSpell2_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollClcButtonP", "RollSpell2_p.png");
                }

            case DiceExpression.T_Custom:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollCustomButtonN", "RollCustom_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollCustomButtonH", "RollCustom_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollCustomButtonP", "RollCustom_p.png");
                }

            case DiceExpression.T_Power:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollPowerButtonN", "RollPower_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollPowerButtonH", "RollPower_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollPowerButtonP", "RollPower_p.png");
                }

            case DiceExpression.T_PowerAttack:
                switch (mode) {
                    case Normal:
                        return ImageCache.getIcon("RollPowerAttackButtonN", "RollPowerAttack_n.png");
                    case Hover:
                        return ImageCache.getIcon("RollPowerAttackButtonH", "RollPowerAttack_h.png");
                    case Pressed:
                        return ImageCache.getIcon("RollPowerAttackButtonP", "RollPowerAttack_p.png");
                }

            default:
                return null;
        }
    }

    /**
     * Builds the HTML tooltip from the type of the first sub-expression but the modifier of the
     * current one, and seeds curIdxHash with 1 as a side effect. Example: an attack titled Sword
     * at position 2 with an empty modifier gives "Roll attack: Sword #2". Types missing from the
     * switch, such as T_Power, leave only "Roll" followed by the number and the modifier.
     */
    private void setTooltip() {
        String tt = "<html><div style=\"width: 150px\">Roll ";
        int cur = 1;
        int type;
        String mod;

        if (maxIdx > 1) {
            Integer c = de.getField().curIdxHash.get(Long.toString(diceDialog.getIcon().getId()) + "-" + de.getRow());
            if (c != null) {
                cur = c.intValue();
            } else {
                // When there is no entry, 1 is stored so that later reads in getCurIdx and
                // paintComponent find a value.
                de.getField().curIdxHash.put(Long.toString(diceDialog.getIcon().getId()) + "-" + de.getRow(), 1);
            }

            type = de.getSubExpressionList().get(0).getType();
            mod = de.getSubExpressionList().get(cur - 1).getExprMod();
        } else {
            type = de.getType();
            mod = de.getExprMod();
            // A single roll always resets the shared entry to 1.
            de.getField().curIdxHash.put(Long.toString(diceDialog.getIcon().getId()) + "-" + de.getRow(), 1);
        }

        // The modifier is reduced through basicExpression. A null or empty result adds nothing;
        // any other result is appended in parentheses.
        mod = new DiceParserBase().basicExpression(mod);

        if (mod != null && mod.length() > 0) {
            mod = " (" + mod + ")";
        } else {
            mod = "";
        }

        switch (type) {
            case DiceExpression.T_Custom:
                tt += "custom: " + de.getRawTitle();
                break;

            case DiceExpression.T_Init:
                tt += "initiative";
                break;

            case DiceExpression.T_Attack:
                tt += "attack: " + de.getRawTitle();
                break;

            case DiceExpression.T_Damage:
                tt += "damage: " + de.getRawTitle();
                break;

            case DiceExpression.T_Attrib:
                tt += "check";
                break;

            case DiceExpression.T_Save:
                tt += "save";
                break;

            case DiceExpression.T_Skill:
                tt += "skill";
                break;

            case DiceExpression.T_Spell:
                tt += "spell: " + de.getRawTitle();
                break;

            case DiceExpression.T_CLC:
                tt += "caster level check";
                break;

            default:
                break;
        }

        if (maxIdx > 1) {
            tt += " #" + cur;
        }

        tt += mod;
        tt += "</div></html>";

        setToolTipText(tt);
    }

    /**
     * Labels the popup item for the 1-based position cur. It uses that sub-expression's modifier,
     * in parentheses, when basicExpression gives a non-empty result.
     */
    private String getMenuLabel(int cur) {
        String tt = "Roll ";
        String mod = new DiceParserBase().basicExpression(de.getSubExpressionList().get(cur - 1).getExprMod());

        if (mod != null && mod.length() > 0) {
            mod = " (" + mod + ")";
        } else {
            mod = "";
        }

        tt += " #" + cur;
        tt += mod;

        return tt;
    }

    /**
     * Builds a new menu on every popup trigger. Reset is always offered, while roll items for
     * positions 1 to maxIdx - 1 appear only while the button is enabled.
     */
    private JPopupMenu createPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        JMenuItem item = menu.add(new JMenuItem("Reset"));

        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Reset stores position 1 and drops the timer, since there is nothing left for it
                // to reset.
                de.getField().curIdxHash.put(Long.toString(diceDialog.getIcon().getId()) + "-" +
                        de.getRow(), 1);

                if (timer != null) {
                    timer.stop();
                    timer = null;
                }

                setTooltip();
                repaint();
            }
        });

        if (isEnabled()) {
            menu.add(new MyMenuSeparator());

            for (int i = 1; i < maxIdx; i++) {
                item = menu.add(new JMenuItem(getMenuLabel(i)));

                final int fi = i;

                item.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // The chosen position is stored before the roll so that actionPerformed
                        // picks that sub-expression. The null event skips the shift check and the
                        // close-after-roll step, so the dialog stays open.
                        de.getField().curIdxHash.put(Long.toString(diceDialog.getIcon().getId()) + "-" +
                                de.getRow(), fi);
                        RollButton.this.actionPerformed(null);
                        repaint();
                    }
                });
            }

        }

        return menu;
    }

    /**
     * Unboxes without a null check, so it assumes setTooltip has already seeded the entry, as the
     * constructor does.
     */
    public int getCurIdx() {
        return de.getField().curIdxHash.get(Long.toString(diceDialog.getIcon().getId()) + "-" + de.getRow()).intValue();
    }

    /**
     * Unregisters first, so each registration answers at most one event. A cancel only
     * unregisters, while DiceRolled advances the position and wraps to 1 when it reaches maxIdx.
     * Example: with maxIdx 4 the steps are 1, 2, 3, 1.
     */
    public void propertyChange(PropertyChangeEvent evt) {

        Mapper.getInstance().removePropertyChangeListener("DiceRolled", this);
        Mapper.getInstance().removePropertyChangeListener("DiceRollCancelled", this);

        if ("DiceRolled".equals(evt.getPropertyName())) {
            Integer curI = de.getField().curIdxHash.get(Long.toString(diceDialog.getIcon().getId()) + "-" + de.getRow());
            int cur = 1;

            if (curI != null) {
                cur = curI.intValue();
            }

            cur++;

            if (cur == maxIdx) {
                cur = 1;
            }

            de.getField().curIdxHash.put(Long.toString(diceDialog.getIcon().getId()) + "-" + de.getRow(), cur);
            setTooltip();
            repaint();
        }
    }

    /**
     * Returns true when the roll may go ahead. An unavailable expression triggers a prompt: Yes
     * clears askAboutUnavailable for the rest of this button's life, and No cancels only this
     * roll.
     */
    private boolean checkDisabled() {

        if (!de.isAvailable() && askAboutUnavailable) {
            int r = KOptionPane.showConfirmDialog(Mapper.getFrame(), "This roll appears to be unavailable.  " +
                    "Are you sure\nthat you would like to use it?", "Roll Unavailable",
                    JOptionPane.YES_NO_OPTION);

            if (r == JOptionPane.YES_OPTION) {
                askAboutUnavailable = false;
            } else {
                return false;
            }

        }

        return true;
    }

    /**
     * Rolls the current sub-roll, or the whole expression when there is only one, unless the user
     * declines an unavailable roll or forced arming blocks it. e may be null when the popup menu
     * calls this.
     */
    public void actionPerformed(ActionEvent e) {

        if (!checkDisabled()) {
            return;
        }

        // Removing the listeners before any add keeps repeated clicks from registering them twice.
        // If the armed check then returns early, no listener stays registered.
        Mapper.getInstance().removePropertyChangeListener("DiceRolled", this);
        Mapper.getInstance().removePropertyChangeListener("DiceRollCancelled", this);

        if (Mapper.config.forceArmed() && de.hasArmed() && !de.isArmed()) {
            JOptionPane.showMessageDialog(Mapper.getFrame(), "This item is not armed.");
            return;
        }

        DiceExpression tde;

        if (maxIdx > 1) {
            Integer curI = de.getField().curIdxHash.get(Long.toString(diceDialog.getIcon().getId()) + "-" +
                    de.getRow());
            int cur = 1;

            if (curI != null) {
                cur = curI.intValue();
            }

            tde = de.getSubExpressionList().get(cur - 1);
            // Listening starts only for multi-roll buttons, since only they have a position to
            // advance.
            Mapper.getInstance().addPropertyChangeListener("DiceRolled", this);
            Mapper.getInstance().addPropertyChangeListener("DiceRollCancelled", this);
        } else {
            tde = de;
        }

        // In combine mode the expression is queued on the dialog instead of being rolled here, and
        // the reset timer is not started.
        if (diceDialog.combineRolls()) {
            diceDialog.addCombineExpression(tde);
        } else {

            if (e != null) {
                // Shift keeps the dialog open even when closeAfterRoll is set, and it also sets
                // ignore-suppress on the expression being rolled.
                boolean shifted = (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;

                if (!shifted &&
                        Mapper.config.closeAfterRoll()) {
                    diceDialog.getIcon().showQDD(false);
                }

                tde.setIgnoreSuppress(shifted);
            }

            RollDice rd = new RollDice(tde, diceDialog.getIcon());
            rd.setDiceDialog(diceDialog);
            rd.rollDice(true);
            // Each roll restarts the 30-second window, so the position resets only after 30
            // seconds with no roll from this button.
            startTimer();
        }
    }

    /**
     * Does nothing for single rolls. It creates a single-shot 30000 ms timer when none exists, and
     * restarts the running one otherwise. When the timer fires it writes 1 for this icon and row,
     * then refreshes the tooltip and the counter.
     */
    private void startTimer() {
        if (maxIdx > 1) {
            if (timer == null) {
                timer = new Timer(30000, new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        try {
                            de.getField().curIdxHash.put(Long.toString(diceDialog.getIcon().getId()) + "-" +
                                    de.getRow(), 1);
                            timer = null;
                            setTooltip();
                            repaint();
                        } catch (NullPointerException npe) {
                            // diceDialog or de no longer exist
                        }

                    }
                });

                timer.setRepeats(false);
                timer.start();
            } else {
                timer.restart();
            }

        }
    }

    /**
     * After the icon is painted, multi-roll buttons draw "cur/(maxIdx - 1)" twice. The first copy
     * is black and offset one pixel down and right as a shadow; the second, on top, uses the theme
     * colour MultiRollColor, which defaults to yellow. Example: position 2 with maxIdx 4 shows
     * "2/3".
     */
    @Override
    protected void paintComponent(Graphics g) {

        super.paintComponent(g);

        if (maxIdx > 1) {
            Graphics2D g2 = (Graphics2D) g;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(Color.black);

            Integer curi = de.getField().curIdxHash.get(Long.toString(diceDialog.getIcon().getId()) + "-" +
                    de.getRow());
            int cur = 1;

            if (curi != null) {
                cur = curi.intValue();
            }

            g2.drawString(cur + "/" + (maxIdx - 1), 10, 18);

            g2.setColor(ImageCache.getThemeColour("MultiRollColor", Color.YELLOW));
            g2.drawString(cur + "/" + (maxIdx - 1), 9, 17);
        }
    }
}
