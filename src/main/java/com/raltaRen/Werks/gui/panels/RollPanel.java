/*
 * Builds one row of a dice roll list: roll buttons for a DiceExpression and its alternate rolls,
 * an HTML title with an optional pop-down subtitle and description button, a remaining-count
 * label, and Armed, Stowed and Available checkboxes. The constructor copies hit, damage, armed and
 * stowed state from the main expression into its child expressions. It also picks, for each of the
 * three flags, the first expression that carries it. A checkbox click writes the value to the
 * character sheet through Mapper.csp, copies it to the children, sends a chat message and a
 * SendMsg update. Arming disarms conflicting sibling panels, and stowing disarms this one. Panels
 * paint a rounded, tinted background by roll type and sort and filter on a lowercased title.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyPopDownMenu;
import com.raltaRen.Werks.gui.components.RollButton;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.DiceParserBase;
import com.raltaRen.Werks.util.Descriptions;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class RollPanel extends JPanel implements Comparable, ActionListener {
    /**
     * Theme colours, one per roll type, each with an RGB default; getBackgroundColour chooses
     * among them when the expression has no colour of its own.
     */
    private Color attackColour = ImageCache.getThemeColour("RollAttackColor", 155, 0,0);
    private Color initColour = ImageCache.getThemeColour("RollInitColor", 0,216,10);
    private Color attribColour = ImageCache.getThemeColour("RollAttribColor", 75,236,238);
    private Color skillColour = ImageCache.getThemeColour("RollSkillColor", 30,140,216);
    private Color checkColour = ImageCache.getThemeColour("RollCheckColor", 238,221,169);
    private Color spellColour = ImageCache.getThemeColour("RollSpellColor", 234,206,54);
    private Color clcColour = ImageCache.getThemeColour("RollClcColor", 125,234,202);
    private Color customColour = ImageCache.getThemeColour("RollCustomColor", 183,159,228);
    private Color infoColour = ImageCache.getThemeColour("RollInfoColor", 239,224,157);

    private DiceDialog diceDialog;
    /**
     * The main expression this row was built from; the sibling scan in disarm reads it directly
     * from other panels.
     */
    private DiceExpression de;
    /**
     * Lowercased raw title, used by matches and compareTo.
     */
    private String label;
    private String title;

    // the following checkBoxes have nothing to do with default value checkboxes.  They have to do with a check symbol [√] option marked 'armed'.
    private JCheckBox armedCB;
    /**
     * Each of these is null when no expression has that flag, and then its checkbox is never
     * created.
     */
    private JCheckBox stowedCB;
    private JCheckBox availCB;
    /**
     * The first expression carrying the flag wins, checked in this order: de itself, then each
     * alternate roll followed by its sub-rolls, then de's own sub-rolls.
     */
    private DiceExpression availExpr;
    private DiceExpression armedExpr;
    private DiceExpression stowedExpr;

    /**
     * Boolean.getBoolean is true only when the system property is the text "true" (ignoring case),
     * so an absent property makes this client a player.
     */
    private static boolean isMaster() {
        return Boolean.getBoolean("raltaRen.isMaster");
    }

    private static boolean isPlayer() {
        return !isMaster();
    }

    protected void finalize() throws Throwable {
        dispose();
    }

    /**
     * Drops references and disposes RollButtons found among this panel's direct children.
     */
    public void dispose() {
        diceDialog = null;
        de = null;
        label = null;
        title = null;
        armedCB = null;
        stowedCB = null;
        availCB = null;
        availExpr = null;
        armedExpr = null;
        stowedExpr = null;

        for (Component c : getComponents()) {
            if (c instanceof RollButton) {
                ((RollButton) c).dispose();
            }
        }
    }

    public RollPanel(DiceDialog dd, DiceExpression pde) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(1, 1, 2, 3));
        diceDialog = dd;
        de = pde;

        setOpaque(false);

        // The main expression gets first claim on each flag before any child is considered.
        if (de.hasAvailable()) availExpr = de;
        if (de.hasArmed()) armedExpr = de;
        if (de.hasStowed()) stowedExpr = de;

        int num_buttons = 0;
        // Info rows get no roll buttons, so num_buttons stays 0 for the script title call below.
        if (pde.isInfo() == false) {
            JPanel bp = new JPanel();
            bp.setOpaque(false);
            bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
            add(bp, BorderLayout.WEST);

            // now add a roll button for this expression too.
            bp.add(new RollButton(dd, de));
            num_buttons++;


            // Each alternate roll gets its own button and takes de's hit, damage and reduce lists
            // and armed and stowed state, so every button rolls with the same modifiers. Its
            // sub-rolls receive the same state but no buttons. For example, a roll with three
            // alternates gives four buttons and num_buttons of 4.
            if (de.getNumberOfRolls() > 1) {
                for (DiceExpression tde : de.getExpressionList()) {
                    if (availExpr == null && tde.hasAvailable()) availExpr = tde;
                    if (armedExpr == null && tde.hasArmed()) armedExpr = tde;
                    if (stowedExpr == null && tde.hasStowed()) stowedExpr = tde;
                    tde.setHitList(de.getHitList());
                    tde.setDamageList(de.getDamageList());
                    tde.setHitReduceList(de.getHitReduceList());
                    tde.setDamageReduceList(de.getDamageReduceList());
                    tde.setArmedField(de.getArmedField());
                    tde.setArmed(de.isArmed());
                    tde.setStowedField(de.getStowedField());
                    tde.setStowed(de.isStowed());
                    bp.add(new RollButton(diceDialog, tde));
                    num_buttons++;

                    if (tde.getNumberOfSubRolls() > 1) {
                        for (DiceExpression ttde : tde.getSubExpressionList()) {
                            if (availExpr == null && ttde.hasAvailable()) availExpr = ttde;
                            if (armedExpr == null && ttde.hasArmed()) armedExpr = ttde;
                            if (stowedExpr == null && ttde.hasStowed()) stowedExpr = ttde;
                            ttde.setHitList(de.getHitList());
                            ttde.setDamageList(de.getDamageList());
                            ttde.setHitReduceList(de.getHitReduceList());
                            ttde.setDamageReduceList(de.getDamageReduceList());
                            ttde.setArmedField(de.getArmedField());
                            ttde.setArmed(de.isArmed());
                            ttde.setStowedField(de.getStowedField());
                            ttde.setStowed(de.isStowed());
                        }
                    }
                }
            }

            // The main expression's own sub-rolls share its state too, but they get no buttons of
            // their own.
            if (de.getNumberOfSubRolls() > 1) {
                for (DiceExpression tde : de.getSubExpressionList()) {
                    if (availExpr == null && tde.hasAvailable()) availExpr = tde;
                    if (armedExpr == null && tde.hasArmed()) armedExpr = tde;
                    if (stowedExpr == null && tde.hasStowed()) stowedExpr = tde;
                    tde.setHitList(de.getHitList());
                    tde.setDamageList(de.getDamageList());
                    tde.setHitReduceList(de.getHitReduceList());
                    tde.setDamageReduceList(de.getDamageReduceList());
                    tde.setArmedField(de.getArmedField());
                    tde.setArmed(de.isArmed());
                    tde.setStowedField(de.getStowedField());
                    tde.setStowed(de.isStowed());
                }
            }
        }


        JPanel p = new JPanel(new BorderLayout());
        JPanel cp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p.setOpaque(false);
        cp.setOpaque(false);
        p.add(cp, BorderLayout.CENTER);
        add(p, BorderLayout.CENTER);

        // Stored lowercased, so matches only works with lowercase search text.
        label = de.getRawTitle().toLowerCase();

        // Title precedence is the script title, then the static title, then getTitle. Only the
        // fallback titles get wrapped in a body with a left margin, and info titles first pass
        // through basicExpression. rollTitle keeps the unwrapped text for chat messages.
        title = de.getStaticTitleFromScript(dd.getIcon(), num_buttons);
        String rollTitle = title;	// not html formatted yet
        if (title == null) {
            title = de.getStaticTitle();
            if (title == null) {
                title = de.getTitle();
            }

            rollTitle = title;

            if (pde.isInfo()) {
                title = "<body style=\"margin-left: 5px;\">" + (new DiceParserBase()).basicExpression(title) + "</body>";
            }
            else {
                title = "<body style=\"margin-left: 5px;\">" + title + "</body>";
            }
        }

        JLabel titleLabel = new JLabel("<html>" + title + "</html>");
        titleLabel.setForeground(ImageCache.getThemeColour("RollTitleColor", Color.yellow));

        // Caps the label's maximum width at its preferred width while leaving the height
        // unbounded.
        titleLabel.setMaximumSize(new Dimension(titleLabel.getPreferredSize().width, Integer.MAX_VALUE));

        MyPopDownMenu m = null;

        String de_subTitle = de.getSubTitle();
        // A subtitle is wrapped at about 50 visible characters by splitLine, then shown both as a
        // pop-down menu item and as the title tooltip.
        if (de_subTitle != null && de_subTitle.length() > 0) {
            String st = "<html>"+splitLine(50, de_subTitle) + "</html>";
            m = new MyPopDownMenu();
            m.add(new JMenuItem(st));
            m.setPreferredSize(new Dimension(20, 20));
            m.setToolTipText("Disply additional roll information.");
            titleLabel.setToolTipText(st);
        }

        cp.add(titleLabel);
        if (m != null) cp.add(m);

        // The info button appears only when a description exists for this roll. A Mac with Java
        // above 1.5012 and the Apple properties gets the Aqua help button style; otherwise it is a
        // flat, borderless icon button. Its "Desc" command is handled in actionPerformed.
        if (Descriptions.findDesc(de.getDescTitle()) == true) {
            JButton b;
            if (Mapper.isMacUI && Mapper.javaVersion > 1.5012d && MyProps.hasAppleProps() == true) {
                b = new MyButton(); // Macs can use the AquaUI help button..
                b.putClientProperty("JButton.buttonType", "help");
            }
            else {
                b = new MyButton(ImageCache.getIcon("InfoIcon", "info.png"));
                b.setOpaque(false);
                b.setBorderPainted(false); // Turn off border
                b.setContentAreaFilled(false); // Turn off contents fill
                b.setMargin(new Insets(0, 0, 0, 0)); // no margin
                b.setMaximumSize(b.getPreferredSize()); // make really small
            }

            b.setFocusable(false);
            b.setToolTipText("Show description");
            b.setActionCommand("Desc");
            b.addActionListener(this);
            b.setAlignmentX(Component.LEFT_ALIGNMENT);
            cp.add(b);
        }

        JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        pp.setOpaque(false);

        // A count of -1 is shown as 0, 0 hides the label, and a positive count is shown as is. The
        // tooltip prints the raw double, for example "You have 3.0 of this item remaining."
        if (de.getNumRemaining() == -1 || de.getNumRemaining() > 0) {
            double num = de.getNumRemaining();
            if (num == -1) num = 0;
            JLabel jl;
            if (de.isSpell()) {
                jl = new JLabel(KDouble.toBasicString(num), ImageCache.getIcon("SpellAmmoIcon", "spell_ammo.png"), SwingConstants.LEFT);
            }
            else {
                jl = new JLabel(KDouble.toBasicString(num), ImageCache.getIcon("AmmoIcon", "ammo.png"), SwingConstants.LEFT);
            }
            jl.setToolTipText("You have " + num + " of this item remaining.");
            pp.add(jl);
        }

        String playerRollTitle = rollTitle;

        // On the master client, the player-facing label comes from the script again with the
        // icon's hostile flag; if the script returns null, it falls back to rollTitle.
        if (isMaster() == true) {
            playerRollTitle = de.getStaticTitleFromScript(dd.getIcon(), num_buttons, dd.getIcon().isHostile());

        }

        if (playerRollTitle == null) playerRollTitle = rollTitle;


        // Both labels are stored on the checkbox, so actionPerformed can build the master and
        // player messages from the event source alone.
        if (armedExpr != null) {
            armedCB = new KCheckBox("Armed", armedExpr.isArmed());

            armedCB.setOpaque(false);
            armedCB.setActionCommand("Armed");
            armedCB.putClientProperty("RollLabel", rollTitle);
            armedCB.putClientProperty("PlayerRollLabel", playerRollTitle);
            armedCB.addActionListener(this);
            pp.add(armedCB);
        }

        if (stowedExpr != null) {
            stowedCB = new KCheckBox("Stowed", stowedExpr.isStowed());

            stowedCB.setOpaque(false);
            stowedCB.setActionCommand("Stowed");
            stowedCB.putClientProperty("RollLabel", rollTitle);
            stowedCB.putClientProperty("PlayerRollLabel", playerRollTitle);
            stowedCB.addActionListener(this);
            pp.add(stowedCB);
        }

        if (availExpr != null) {
            availCB = new KCheckBox("Available", availExpr.isAvailableFromField());

            availCB.setOpaque(false);
            availCB.setActionCommand("Available");
            availCB.putClientProperty("RollLabel", rollTitle);
            availCB.putClientProperty("PlayerRollLabel", playerRollTitle);
            availCB.addActionListener(this);
            pp.add(availCB);
        }

        // The status row is only added when it holds a count or a checkbox.
        if (pp.getComponentCount() > 0) {
            p.add(pp, BorderLayout.SOUTH);
        }

    }

    /**
     * Splits a long line.  Returns the string unchanged if width is 20 or less.
     * Newlines are inserted as <pre>&lt;br&gt;</pre> tags.
     *
     * @param width max number of characters
     * @param str   the input String to split
     *
     * @return the newly formatted lines, in HTML
     */
    private static String splitLine(int width, String str) {
        // Counts visible characters since the last break. At the first space once that count
        // reaches width, it inserts <br> before the space and starts again. Characters inside
        // opening tags are not counted, and a <br tag also resets the count.
        if (width <= 20) return str;

        char b[] = str.toCharArray();
        int openTag = 0; // count of currently open html tags
        boolean inTag = false;
        boolean inAmp = false; // in ampersand (&) html specifier
        int run = 0; // number of letters in a row

        StringBuilder tsb = new StringBuilder();

        for (int i = 0; i < b.length; i++) {
            if (b[i] == '<') {
                if (i < (b.length - 1)) { // check if there really IS another character <w>
                    if (b[i + 1] != '/') {
                        openTag++;
                        inTag = true;
                        // A <br> already in the text starts a fresh line, so the run restarts
                        // here.
                        if (i < (b.length - 2) && Character.toLowerCase(b[i + 1]) == 'b' && Character.toLowerCase(b[i + 2]) == 'r') {
                            run = 0;
                        }
                    }
                    else {
                        openTag--;
                    }
                }
            }
            else if (b[i] == '>') {
                if (inTag == true) inTag = false;
            }
            else if (inTag == false) {
                if (b[i] == ' ') {
                    if (run >= width) {
                        tsb.append("<br>");
                        run = 0;
                    }
                }
                else if (b[i] == '&' && inAmp == false) { // check to see if we are in an ampersand sequence
                    // Scans ahead to the next whitespace or ';'. Only when ';' comes first is this
                    // treated as an entity, so "&amp;" counts as one character and a lone "&"
                    // counts as one as well.
                    int ii;
                    for (ii = i + 1; ii < b.length && Character.isWhitespace(b[ii]) == false && b[ii] != ';'; ii++) {
                        ;
                    }
                    if (ii < b.length && b[ii] == ';') {
                        inAmp = true;
                    }
                    else if (inAmp == true) {
                        inAmp = false;
                    }
                }
                else if (b[i] == ';' && inAmp == true) inAmp = false;

                if (inAmp == false) run++;
            }
            tsb.append(b[i]);
        }

        return tsb.toString();
    }

    public void focusFirstButton() {
        Component c = findButton(getComponents());
        if (c != null) c.requestFocus();
    }

    /**
     * Depth-first search, since the RollButtons sit inside a nested button panel rather than
     * directly in this one; it returns the first one found, or null.
     */
    private Component findButton(Component[] comps) {
        for (Component c : comps) {
            if (c instanceof RollButton) {
                return c;
            }
            else if (c instanceof Container) {
                Component cc = findButton(((Container) c).getComponents());
                if (cc != null) return cc;
            }
        }
        return null;
    }

    /**
     * Runs only when this roll names a hand, and needs this panel to have a parent. Each other
     * armed RollPanel with a hand is disarmed if this one uses "both", both use the same hand
     * ignoring case, or the other uses "both". For example, this "left" against another "Left" or
     * "both" disarms it, but not "right".
     */
    private String disarm() {
        StringBuilder sb = new StringBuilder();

        if (de.getHand() != null) {
            for (Component c : getParent().getComponents()) {
                if (c instanceof RollPanel && c != this) {
                    DiceExpression tde = ((RollPanel) c).de;
                    if (tde.hasArmed() == true && tde.isArmed() == true && tde.getHand() != null) {

                        if ("both".equalsIgnoreCase(de.getHand()) == true ||
                            (de.getHand()).equalsIgnoreCase(tde.getHand()) == true ||
                            ("both".equalsIgnoreCase(tde.getHand()) == true && (tde.getHand()).equalsIgnoreCase(de.getHand()) == false)) { // other weapon is "both" and is this one is not "both"
                            String t = tde.getStaticTitleFromScript(diceDialog.getIcon(), 0);
                            if (t == null) {
                                t = tde.getStaticTitle();
                                if (t == null) t = tde.getTitle();
                            }

                            // The sheet value is written first, then the sibling's expression and
                            // all its children are cleared. The sibling's armedCB exists because
                            // its de has the armed flag, so its constructor created one.
                            Mapper.csp.setValue(diceDialog.getIcon().charSheetData(), tde.getArmedField(), tde.getRow(), Boolean.FALSE);
                            tde.setArmed(false);

                            if (tde.getNumberOfSubRolls() > 1) {
                                for (DiceExpression ttde : tde.getSubExpressionList()) {
                                    ttde.setArmed(false);
                                }
                            }


                            if (tde.getNumberOfRolls() > 1) {
                                for (DiceExpression ttde : tde.getExpressionList()) {
                                    ttde.setArmed(false);
                                }
                            }

                            ((RollPanel) c).armedCB.setSelected(false);

                            // The returned text is appended to this panel's ARMED chat message,
                            // one sentence per disarmed weapon.
                            sb.append("  ").append(t).append(" is <b>NO LONGER ARMED</b>.");

                            SendMsg.armed(diceDialog.getIcon(), tde.getArmedField().tag, tde.getRow(), false);
                        }

                    }
                }
            }
        }

        return sb.toString();
    }

    private String stow() {
        StringBuilder sb = new StringBuilder();

        // Runs after the stowed flag has just been set, so isStowed is true here; it unarms this
        // roll only when it is both stowable and currently armed.
        if (de.hasStowed() == true && de.isStowed() == true && de.hasArmed() == true && de.isArmed() == true) {
            String t = de.getStaticTitleFromScript(diceDialog.getIcon(), 0);
            if (t == null) {
                t = de.getStaticTitle();
                if (t == null) t = de.getTitle();
            }

            // Writes false to the sheet, then clears armed on this expression and every child
            // before unticking the checkbox, so the state and display agree.
            Mapper.csp.setValue(diceDialog.getIcon().charSheetData(), de.getArmedField(), de.getRow(), Boolean.FALSE);
            de.setArmed(false);

            if (de.getNumberOfSubRolls() > 1) {
                for (DiceExpression ttde : de.getSubExpressionList()) {
                    ttde.setArmed(false);
                }
            }


            if (de.getNumberOfRolls() > 1) {
                for (DiceExpression ttde : de.getExpressionList()) {
                    ttde.setArmed(false);
                }
            }

            armedCB.setSelected(false);

            sb.append("  ").append(t).append(" is <b>NO LONGER ARMED</b>.");

            SendMsg.armed(diceDialog.getIcon(), de.getArmedField().tag, de.getRow(), false);
        }

        return sb.toString();
    }


    public Color getBackgroundColour() {
        int type;
        Color c;
        // With several sub-rolls, the first sub-roll decides the type and colour. An explicit
        // expression colour beats the theme colour for its type, and unknown types fall back to
        // black.
        if (de.getNumberOfSubRolls() > 1) {
            type = de.getSubExpressionList().get(0).getType();
            c = de.getSubExpressionList().get(0).getBackgroundColour();
        }
        else {
            type = de.getType();
            c = de.getBackgroundColour();
        }

        if (c != null) return c;

        switch (type) {
            case DiceExpression.T_Custom: // Custom
                return customColour;

            case DiceExpression.T_Attack: // Attack Rolls!
                return attackColour;

            case DiceExpression.T_Init: // Initiative
                return initColour;

            case DiceExpression.T_CLC:  // CLC
                return clcColour;

            case DiceExpression.T_Attrib: // Attribute
                return attribColour;

            case DiceExpression.T_Save: // Checks
                return checkColour;

            case DiceExpression.T_Skill:  // Skills
                return skillColour;

            case DiceExpression.T_Spell:  // Spells
                return spellColour;

            case DiceExpression.T_Info: // Info
                return infoColour;

            default:
                return Color.black;
        }
    }

    /**
     * label is lowercase but s is compared as given, so callers must lowercase it; an empty s
     * matches every panel.
     */
    public boolean matches(String s, boolean from_beginning) {
        if (from_beginning) {
            return label.startsWith(s);
        }
        else {
            return (label.indexOf(s) != -1);
        }
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    protected void paintChildren(Graphics g) {
        // In dhdebug mode, children are painted from paintComponent instead, so the gloss overlay
        // lands on top of them.
        if (Mapper.dhdebug == false) super.paintChildren(g);
    }

    protected void paintComponent(java.awt.Graphics g) {
        java.awt.Graphics2D g2 = (Graphics2D) g.create();
        // The cast assumes the current composite is an AlphaComposite.
        AlphaComposite saveAC = (AlphaComposite) g2.getComposite();

        Dimension d = getSize();
        // Inset one pixel, with 10-pixel corner arcs, so the border stroke stays inside the panel.
        RoundRectangle2D.Double rr = new RoundRectangle2D.Double(1.0, 1.0, d.getWidth() - 3.0, d.getHeight() - 2.0, 10.0, 10.0d);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Tints at the current alpha minus 0.75, clamped to zero: at full opacity the fill is 0.25
        // alpha, and at 0.75 or less it is invisible.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
                                                   Math.max(0.0f, saveAC.getAlpha() - 0.75f)));

        // Unavailable rolls are greyed out whatever their type.
        if (de.isAvailable()) {
            g2.setPaint(getBackgroundColour());
        }
        else {
            g2.setPaint(Color.GRAY);
        }

        g2.fill(rr);

        // The saved composite is restored so the border below is drawn at full strength.
        g2.setComposite(saveAC);

        if (Mapper.dhdebug == true) {
            super.paintChildren(g);
            g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 20),
                                          0f, d.height, new Color(255, 255, 255, 100)));
            if (Mapper.dhrounded == true) {
                g2.fillOval(-(d.width / 2), -(d.height / 2), d.width * 2, d.height);
            }
            else {
                g2.fillRect(2, 2, d.width - 4, d.height / 2);
            }
        }

        g2.setPaint(ImageCache.getThemeColour("RollBorderColor", Color.gray));
        g2.draw(rr);
        g2.dispose();
    }

    /**
     * Case-insensitive ordering by label; passing anything but a RollPanel throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return label.compareToIgnoreCase(((RollPanel) o).getLabel());
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if ("Desc".equals(cmd)) {
            String desc = Descriptions.getDesc(de.getDescTitle());

            // A found description opens in the main frame.
            if (desc != null) {
                Descriptions.showDesc(Mapper.getFrame(), de.getDescTitle());
            }
            else if (isPlayer() == true) {
                Descriptions.addDescriptionListener(null);
            }
        }
        else if ("Armed".equals(cmd)) {
            JCheckBox tcb = (JCheckBox) e.getSource();
            String rollLabel = (String) tcb.getClientProperty("RollLabel");
            String playerRollLabel = (String) tcb.getClientProperty("PlayerRollLabel");

            // The sheet is updated first, then armedExpr and the main expression's alternates and
            // sub-rolls, so later rolls see the new state.
            Mapper.csp.setValue(diceDialog.getIcon().charSheetData(), armedExpr.getArmedField(), armedExpr.getRow(), Boolean.valueOf(tcb.isSelected()));

            String disarmed = "";

            armedExpr.setArmed(tcb.isSelected());

            if (de.getNumberOfRolls() > 1) {
                for (DiceExpression tde : de.getExpressionList()) {
                    tde.setArmed(tcb.isSelected());
                }
            }

            if (de.getNumberOfSubRolls() > 1) {
                for (DiceExpression ttde : de.getSubExpressionList()) {
                    ttde.setArmed(tcb.isSelected());
                }
            }

            // Only arming triggers the sibling scan; unarming leaves the other weapons alone.
            if (tcb.isSelected()) disarmed = disarm();

            ChatMsg msg = new ChatMsg();
            msg.setIcon(diceDialog.getIcon());

            if (tcb.isSelected()) {
                msg.setMasterMsg(rollLabel + ": is now <b>ARMED</b>." + disarmed);
                msg.setPlayerMsg(playerRollLabel + ": is now <b>ARMED</b>." + disarmed);
            }
            else {
                msg.setMasterMsg(rollLabel + ": is <b>NO LONGER ARMED</b>.");
                msg.setPlayerMsg(playerRollLabel + ": is <b>NO LONGER ARMED</b>.");
            }

            // The master always gets the message. Players get it only when the icon is visible,
            // broadcasting is on for it, and global broadcasting is not disabled.
            msg.setToMaster(true);
            msg.setToPlayers(diceDialog.getIcon().isVisible() && diceDialog.getIcon().getBroadcast() && Mapper.noBroadcast == false);
            msg.send();

            // The network update goes out after the chat message, with the armed field's tag and
            // row.
            SendMsg.armed(diceDialog.getIcon(), armedExpr.getArmedField().tag, armedExpr.getRow(), tcb.isSelected());
        }
        else if ("Stowed".equals(cmd)) {
            JCheckBox tcb = (JCheckBox) e.getSource();
            String rollLabel = (String) tcb.getClientProperty("RollLabel");
            String playerRollLabel = (String) tcb.getClientProperty("PlayerRollLabel");

            Mapper.csp.setValue(diceDialog.getIcon().charSheetData(), stowedExpr.getStowedField(), stowedExpr.getRow(), Boolean.valueOf(tcb.isSelected()));

            String disarmed = "";

            stowedExpr.setStowed(tcb.isSelected());

            if (de.getNumberOfRolls() > 1) {
                for (DiceExpression tde : de.getExpressionList()) {
                    tde.setStowed(tcb.isSelected());
                }
            }

            if (de.getNumberOfSubRolls() > 1) {
                for (DiceExpression ttde : de.getSubExpressionList()) {
                    ttde.setStowed(tcb.isSelected());
                }
            }

            // Stowing an armed roll also unarms it, and that sentence is added to the STOWED
            // message.
            if (tcb.isSelected()) disarmed = stow();

            ChatMsg msg = new ChatMsg();
            msg.setIcon(diceDialog.getIcon());

            if (tcb.isSelected()) {
                msg.setMasterMsg(rollLabel + ": is now <b>STOWED</b>." + disarmed);
                msg.setPlayerMsg(playerRollLabel + ": is now <b>STOWED</b>." + disarmed);
            }
            else {
                msg.setMasterMsg(rollLabel + ": is <b>NO LONGER STOWED</b>.");
                msg.setPlayerMsg(playerRollLabel + ": is <b>NO LONGER STOWED</b>.");
            }

            msg.setToMaster(true);
            msg.setToPlayers(diceDialog.getIcon().isVisible() && diceDialog.getIcon().getBroadcast() && Mapper.noBroadcast == false);
            msg.send();

            SendMsg.stowed(diceDialog.getIcon(), stowedExpr.getStowedField().tag, stowedExpr.getRow(), tcb.isSelected());
            // The dice list is rebuilt after the stowed change is sent, and this panel may be
            // replaced by a new one.
            diceDialog.getIcon().rebuildDiceList();
        }
        else if ("Available".equals(cmd)) {
            JCheckBox tcb = (JCheckBox) e.getSource();
            String rollLabel = (String) tcb.getClientProperty("RollLabel");
            String playerRollLabel = (String) tcb.getClientProperty("PlayerRollLabel");

            // Availability goes through the field setter, not the armed or stowed logic, and
            // touches no other panel.
            Mapper.csp.setValue(diceDialog.getIcon().charSheetData(), availExpr.getAvailableField(), availExpr.getRow(), Boolean.valueOf(tcb.isSelected()));

            availExpr.setAvailableFromField(tcb.isSelected());

            if (de.getNumberOfRolls() > 1) {
                for (DiceExpression tde : de.getExpressionList()) {
                    tde.setAvailableFromField(tcb.isSelected());
                }
            }

            if (de.getNumberOfSubRolls() > 1) {
                for (DiceExpression ttde : de.getSubExpressionList()) {
                    ttde.setAvailableFromField(tcb.isSelected());
                }
            }

            ChatMsg msg = new ChatMsg();
            msg.setIcon(diceDialog.getIcon());

            if (tcb.isSelected()) {
                msg.setMasterMsg(rollLabel + ": is now <b>AVAILABLE</b>.");
                msg.setPlayerMsg(playerRollLabel + ": is now <b>AVAILABLE</b>.");
            }
            else {
                msg.setMasterMsg(rollLabel + ": is <b>NO LONGER AVAILABLE</b>.");
                msg.setPlayerMsg(playerRollLabel + ": is <b>NO LONGER AVAILABLE</b>.");
            }

            msg.setToMaster(true);
            msg.setToPlayers(diceDialog.getIcon().isVisible() && diceDialog.getIcon().getBroadcast() && Mapper.noBroadcast == false);
            msg.send();

            SendMsg.available(diceDialog.getIcon(), availExpr.getAvailableField().tag, availExpr.getRow(), tcb.isSelected());

            // The list is rebuilt so availability changes reach every row, including the greyed
            // background painted from isAvailable.
            diceDialog.getIcon().rebuildDiceList();
        }
    }
}
