/*
 * Runtime form of one expression in a Field, built from an ExpressionDefinition by copying its
 * settings and turning names into objects: the die through csp.diceTable, field names through
 * csp.findField, and string script arguments that name a field. It is also externalized value by
 * value, after which the script files it refers to are streamed in a fixed order. readExternal
 * must mirror writeExternal exactly. The parser and the parent Field are set only by the
 * constructor and are not part of the stream.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.script.ScriptEx;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.NameValuePair;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Inner Expression of a Field.
 * The runtime twin of {@link ExpressionDefinition}.
 */
public class Expression implements Externalizable {

    private final static long serialVersionUID = 9993422;

    /**
     * Parser used to resolve names at construction; writeExternal never writes it, so a received
     * Expression has it null.
     */
    CSParser csp;

    /**
     * Owning Field, likewise absent from the stream and left null after readExternal.
     */
    Field parent;

    String raw_label;
    String button_label;
    String button_sub_label;
    String static_label;
    String desc_label;
    /**
     * Resolved from the definition's die name; stays null when the definition names none.
     */
    Die dieToUse;
    String pre_roll;
    String post_roll;
    String pre_expr;
    String post_expr;
    String critical_check;
    String critical_miss_check;
    String sound;
    String hand;
    String target_ac;
    String rep_expr;
    String tooltip;
    String effect;
    String target_value;
    String parse_script;
    String post_script;

    boolean high_to_succeed = true;
    /**
     * Numeric codes produced by DiceExpression.getType from the definition's type strings.
     */
    int type;
    int typeForButton;

    /**
     * Checks built from the definition's lists with this Expression as their parent; readExternal
     * sets that parent link again by hand.
     */
    ArrayList<AvailibilityCheck> availCheckList = new ArrayList<AvailibilityCheck>();
    ArrayList<AvailibilityCheck> modOnRollList = new ArrayList<AvailibilityCheck>();

    /**
     * These three lists are the definition's own list objects, not copies, and the constructor
     * rewrites their arguments in place.
     */
    ArrayList<ScriptEx> postScriptExList;
    ArrayList<ScriptEx> parseScriptExList;
    ArrayList<ScriptEx> adjustScriptExList;

    String exclude_above;
    String exclude_below;
    String reroll_above;
    String reroll_below;
    String reroll_above_save;
    String reroll_below_save;
    String success_above;
    String success_below;
    String hit_sound;
    String miss_sound;
    String critical_hit_sound;
    String critical_miss_sound;
    String damage_sound;
    String spell_sound;
    String applied_effect;

    /**
     * Resolved from the definition's field names by csp.findField; null when no name is given,
     * otherwise whatever the lookup returns.
     */
    Field no_damage_field;
    Field quantity_field;
    Field armed_field;
    Field stowed_field;
    Field available_field;

    boolean exclude_value;
    boolean ignore_targets;
    boolean discard_remainder;
    boolean remainder_round_up;
    boolean remainder_round_down;
    boolean max_roll;
    boolean dm_only;
    /**
     * Copied as given; the definition defaults both to -1.
     */
    int total_exprs;
    int use_expr;
    Color colour;
    Color background_colour;
    /**
     * Boxed so that an absent minimum stays null and is written as a null object.
     */
    Integer min_value;

    String add_to_roll;
    /**
     * Shared with the definition, so the argument rewriting in the constructor also changes the
     * definition's script.
     */
    ScriptEx staticLabelScript;

    @Override
    protected void finalize() throws Throwable {
        csp = null;
        parent = null;
        raw_label = null;
        button_label = null;
        button_sub_label = null;
        static_label = null;
        desc_label = null;
        dieToUse = null;
        pre_roll = null;
        post_roll = null;
        pre_expr = null;
        post_expr = null;
        critical_check = null;
        critical_miss_check = null;
        availCheckList = null;
        modOnRollList = null;
        postScriptExList = null;
        parseScriptExList = null;
        adjustScriptExList = null;
        staticLabelScript = null;
        sound = null;
        hand = null;
        target_ac = null;
        rep_expr = null;
        tooltip = null;
        effect = null;
        target_value = null;
        exclude_above = null;
        exclude_below = null;
        reroll_above = null;
        reroll_below = null;
        reroll_above_save = null;
        reroll_below_save = null;
        success_above = null;
        success_below = null;
        hit_sound = null;
        miss_sound = null;
        critical_hit_sound = null;
        critical_miss_sound = null;
        damage_sound = null;
        spell_sound = null;
        applied_effect = null;
        colour = null;
        background_colour = null;
        min_value = null;
        parse_script = null;
        post_script = null;
        no_damage_field = null;
        quantity_field = null;
        add_to_roll = null;
        armed_field = null;
        stowed_field = null;
        available_field = null;
    }

    /**
     * Required by Externalizable, which calls it before readExternal fills the fields.
     */
    public Expression() {
    }

    public Expression(CSParser csp, Field f, ExpressionDefinition ed) {
        this.csp = csp;
        parent = f;
        raw_label = ed.raw_label;
        button_label = ed.button_label;
        button_sub_label = ed.button_sub_label;
        static_label = ed.static_label;
        staticLabelScript = ed.staticLabelScript;
        desc_label = ed.desc_label;
        exclude_value = ed.exclude_value;
        ignore_targets = ed.ignore_targets;
        discard_remainder = ed.discard_remainder;
        remainder_round_down = ed.remainder_round_down;
        remainder_round_up = ed.remainder_round_up;
        max_roll = ed.max_roll;
        dm_only = ed.dm_only;
        // The die name is looked up in the parser's dice table and cast to Die; without a name
        // dieToUse stays null.
        if (ed.die_to_use != null) {
            dieToUse = (Die) csp.diceTable.get(ed.die_to_use);
        }
        pre_roll = ed.pre_roll;
        post_roll = ed.post_roll;
        pre_expr = ed.pre_expr;
        post_expr = ed.post_expr;
        critical_check = ed.critical_check;
        critical_miss_check = ed.critical_miss_check;
        sound = ed.sound;
        hand = ed.hand;
        target_ac = ed.target_ac;
        rep_expr = ed.rep_expr;
        add_to_roll = ed.add_to_roll;
        tooltip = ed.tooltip;
        effect = ed.effect;
        target_value = ed.target_value;
        high_to_succeed = ed.high_to_succeed;
        hit_sound = ed.hit_sound;
        miss_sound = ed.miss_sound;
        critical_hit_sound = ed.critical_hit_sound;
        critical_miss_sound = ed.critical_miss_sound;
        spell_sound = ed.spell_sound;
        damage_sound = ed.damage_sound;
        applied_effect = ed.applied_effect;
        type = DiceExpression.getType(ed.type);
        typeForButton = DiceExpression.getType(ed.typeForButton);
        total_exprs = ed.total_exprs;
        use_expr = ed.use_expr;
        // Each optional field name is resolved only when present, so a missing name leaves the
        // field null instead of calling findField with null.
        if (ed.no_damage_field != null) {
            no_damage_field = csp.findField(ed.no_damage_field);
        }
        if (ed.quantity_field != null) {
            quantity_field = csp.findField(ed.quantity_field);
        }
        if (ed.armed != null) {
            armed_field = csp.findField(ed.armed);
        }
        if (ed.stowed != null) {
            stowed_field = csp.findField(ed.stowed);
        }
        if (ed.available != null) {
            available_field = csp.findField(ed.available);
        }

        // Each definition becomes its own AvailibilityCheck tied to this Expression; the size test
        // only skips an empty loop.
        if (ed.avail_checkList.size() > 0) {
            for (AvailibilityCheckDefinition acd : ed.avail_checkList) {
                availCheckList.add(new AvailibilityCheck(csp, this, acd));
            }
        }

        if (ed.mod_on_rollList.size() > 0) {
            for (AvailibilityCheckDefinition acd : ed.mod_on_rollList) {
                modOnRollList.add(new AvailibilityCheck(csp, this, acd));
            }
        }

        // Takes the definition's list itself, then swaps every String argument that names a known
        // field for the Field object. For example, an argument holding a field's name becomes that
        // Field, while a string no field matches stays a string. Because the swap is in place, a
        // second Expression built from the same definition sees Field values there and skips them.
        postScriptExList = ed.postScriptExList;
        if (postScriptExList.size() > 0) {
            for (ScriptEx sx : postScriptExList) {
                for (NameValuePair nvp : sx.getArgs()) {
                    if (nvp.getValue() instanceof String) {
                        Field ff = csp.findField(nvp.getValue().toString());
                        if (ff != null) {
                            nvp.setValue(ff);
                        }
                    }
                }
            }
        }

        // Same in-place resolution for the parse script arguments.
        parseScriptExList = ed.parseScriptExList;
        if (parseScriptExList.size() > 0) {
            for (ScriptEx sx : parseScriptExList) {
                for (NameValuePair nvp : sx.getArgs()) {
                    if (nvp.getValue() instanceof String) {
                        Field ff = csp.findField(nvp.getValue().toString());
                        if (ff != null) {
                            nvp.setValue(ff);
                        }
                    }
                }
            }
        }

        // Same again for the adjust script arguments.
        adjustScriptExList = ed.adjustScriptExList;
        if (adjustScriptExList.size() > 0) {
            for (ScriptEx sx : adjustScriptExList) {
                for (NameValuePair nvp : sx.getArgs()) {
                    if (nvp.getValue() instanceof String) {
                        Field ff = csp.findField(nvp.getValue().toString());
                        if (ff != null) {
                            nvp.setValue(ff);
                        }
                    }
                }
            }
        }

        // The static label script is optional, so its arguments are resolved only when one is set.
        if (staticLabelScript != null) {
            for (NameValuePair nvp : staticLabelScript.getArgs()) {
                if (nvp.getValue() instanceof String) {
                    Field ff = csp.findField(nvp.getValue().toString());
                    if (ff != null) {
                        nvp.setValue(ff);
                    }
                }
            }
        }

        // Threshold values are copied as raw text; nothing here parses them.
        exclude_above = ed.exclude_above;
        exclude_below = ed.exclude_below;
        reroll_above = ed.reroll_above;
        reroll_below = ed.reroll_below;
        reroll_above_save = ed.reroll_above_save;
        reroll_below_save = ed.reroll_below_save;
        success_above = ed.success_above;
        success_below = ed.success_below;

        colour = ed.colour;
        background_colour = ed.background_colour;
        min_value = ed.min_value;
        parse_script = ed.parse_script;
        post_script = ed.post_script;
    }

    /**
     * The reads mirror writeExternal one for one; moving, adding or removing a value on one side
     * shifts every later read. If a class can't be resolved, the rest of the stream is left unread
     * and the remaining fields keep their current values.
     */
    public void readExternal(ObjectInput ois) throws IOException {
        try {
            raw_label = (String) ois.readObject();
            button_label = (String) ois.readObject();
            button_sub_label = (String) ois.readObject();
            static_label = (String) ois.readObject();
            desc_label = (String) ois.readObject();
            dieToUse = (Die) ois.readObject();
            pre_roll = (String) ois.readObject();
            post_roll = (String) ois.readObject();
            pre_expr = (String) ois.readObject();
            post_expr = (String) ois.readObject();
            critical_check = (String) ois.readObject();
            critical_miss_check = (String) ois.readObject();
            sound = (String) ois.readObject();
            effect = (String) ois.readObject();
            hand = (String) ois.readObject();
            target_ac = (String) ois.readObject();
            rep_expr = (String) ois.readObject();
            add_to_roll = (String) ois.readObject();
            tooltip = (String) ois.readObject();
            target_value = (String) ois.readObject();
            high_to_succeed = ois.readBoolean();
            hit_sound = (String) ois.readObject();
            miss_sound = (String) ois.readObject();
            critical_hit_sound = (String) ois.readObject();
            critical_miss_sound = (String) ois.readObject();
            damage_sound = (String) ois.readObject();
            spell_sound = (String) ois.readObject();
            applied_effect = (String) ois.readObject();
            type = ois.readInt();
            typeForButton = ois.readInt();
            // Each received check is pointed back at this Expression as its parent.
            availCheckList = (ArrayList) ois.readObject();
            for (AvailibilityCheck ac : availCheckList) {
                ac.parent = this;
            }
            modOnRollList = (ArrayList) ois.readObject();
            for (AvailibilityCheck ac : modOnRollList) {
                ac.parent = this;
            }
            postScriptExList = (ArrayList) ois.readObject();
            parseScriptExList = (ArrayList) ois.readObject();
            adjustScriptExList = (ArrayList) ois.readObject();
            exclude_above = (String) ois.readObject();
            exclude_below = (String) ois.readObject();
            reroll_above = (String) ois.readObject();
            reroll_below = (String) ois.readObject();
            reroll_above_save = (String) ois.readObject();
            reroll_below_save = (String) ois.readObject();
            success_above = (String) ois.readObject();
            success_below = (String) ois.readObject();
            total_exprs = ois.readInt();
            use_expr = ois.readInt();
            exclude_value = ois.readBoolean();
            ignore_targets = ois.readBoolean();
            discard_remainder = ois.readBoolean();
            remainder_round_down = ois.readBoolean();
            remainder_round_up = ois.readBoolean();
            max_roll = ois.readBoolean();
            dm_only = ois.readBoolean();
            colour = (Color) ois.readObject();
            background_colour = (Color) ois.readObject();
            // Read as a boxed Integer, so an unset minimum comes back as null.
            min_value = (Integer) ois.readObject();
            parse_script = (String) ois.readObject();
            post_script = (String) ois.readObject();
            no_damage_field = (Field) ois.readObject();
            quantity_field = (Field) ois.readObject();
            armed_field = (Field) ois.readObject();
            stowed_field = (Field) ois.readObject();
            available_field = (Field) ois.readObject();
            staticLabelScript = (ScriptEx) ois.readObject();
            // Script file payloads follow all field values, in the order static label, parse,
            // post, then each script of the three lists; every name is checked before it is handed
            // to FileUtil.receiveFile.
            if (staticLabelScript != null) {
                FileUtil.receiveFile(ois, checkScriptName(staticLabelScript.getScript()));
            }
            if (parse_script != null) {
                FileUtil.receiveFile(ois, checkScriptName(parse_script));
            }
            if (post_script != null) {
                FileUtil.receiveFile(ois, checkScriptName(post_script));
            }
            // One payload per list entry, matching the loops in writeExternal.
            for (ScriptEx sx : postScriptExList) {
                FileUtil.receiveFile(ois, checkScriptName(sx.getScript()));
            }
            for (ScriptEx sx : parseScriptExList) {
                FileUtil.receiveFile(ois, checkScriptName(sx.getScript()));
            }
            for (ScriptEx sx : adjustScriptExList) {
                FileUtil.receiveFile(ois, checkScriptName(sx.getScript()));
            }
        } catch (ClassNotFoundException e) {
            // do nothing
        }
    }

    /**
     * Same rule as in Die: null passes through, a relative name that does not normalize to a path
     * starting with ".." is returned unchanged, and anything else, including a name Paths.get
     * rejects, raises IOException. Example: "x/../y" is returned as given, while "../y" is
     * refused.
     */
    private static String checkScriptName(String name) throws IOException {
        if (name == null) {
            return null;
        }
        try {
            Path p = Paths.get(name).normalize();
            if (p.getRoot() == null && !p.startsWith("..")) {
                return name;
            }
        } catch (InvalidPathException e) {
            // fall through
        }
        throw new IOException("Invalid script name: " + name);
    }

    /**
     * Writes labels, die and roll settings, sounds, the two type codes, the five lists, the
     * thresholds, counts and flags, colours, script names and the resolved fields, then the script
     * files themselves; csp and parent are left out.
     */
    public void writeExternal(ObjectOutput oos) throws IOException {
        oos.writeObject(raw_label);
        oos.writeObject(button_label);
        oos.writeObject(button_sub_label);
        oos.writeObject(static_label);
        oos.writeObject(desc_label);
        // The Die is written as an object, so when one is set its own writeExternal also streams
        // its script files at this point.
        oos.writeObject(dieToUse);
        oos.writeObject(pre_roll);
        oos.writeObject(post_roll);
        oos.writeObject(pre_expr);
        oos.writeObject(post_expr);
        oos.writeObject(critical_check);
        oos.writeObject(critical_miss_check);
        oos.writeObject(sound);
        oos.writeObject(effect);
        oos.writeObject(hand);
        oos.writeObject(target_ac);
        oos.writeObject(rep_expr);
        oos.writeObject(add_to_roll);
        oos.writeObject(tooltip);
        oos.writeObject(target_value);
        oos.writeBoolean(high_to_succeed);

        oos.writeObject(hit_sound);
        oos.writeObject(miss_sound);
        oos.writeObject(critical_hit_sound);
        oos.writeObject(critical_miss_sound);
        oos.writeObject(damage_sound);
        oos.writeObject(spell_sound);
        oos.writeObject(applied_effect);

        oos.writeInt(type);
        oos.writeInt(typeForButton);
        oos.writeObject(availCheckList);
        oos.writeObject(modOnRollList);
        oos.writeObject(postScriptExList);
        oos.writeObject(parseScriptExList);
        oos.writeObject(adjustScriptExList);

        oos.writeObject(exclude_above);
        oos.writeObject(exclude_below);
        oos.writeObject(reroll_above);
        oos.writeObject(reroll_below);
        oos.writeObject(reroll_above_save);
        oos.writeObject(reroll_below_save);
        oos.writeObject(success_above);
        oos.writeObject(success_below);
        oos.writeInt(total_exprs);
        oos.writeInt(use_expr);
        oos.writeBoolean(exclude_value);
        oos.writeBoolean(ignore_targets);
        oos.writeBoolean(discard_remainder);
        oos.writeBoolean(remainder_round_down);
        oos.writeBoolean(remainder_round_up);
        oos.writeBoolean(max_roll);
        oos.writeBoolean(dm_only);
        oos.writeObject(colour);
        oos.writeObject(background_colour);
        oos.writeObject(min_value);
        oos.writeObject(parse_script);
        oos.writeObject(post_script);
        oos.writeObject(no_damage_field);
        oos.writeObject(quantity_field);
        oos.writeObject(armed_field);
        oos.writeObject(stowed_field);
        oos.writeObject(available_field);
        oos.writeObject(staticLabelScript);
        // Files are sent from the scripts folder under the working directory, in the same order
        // and under the same null checks that readExternal uses to receive them.
        if (staticLabelScript != null) {
            FileUtil.sendFile(MyProps.getWorkingDir() + "/scripts/" + staticLabelScript.getScript(), true, oos);
        }
        if (parse_script != null) {
            FileUtil.sendFile(MyProps.getWorkingDir() + "/scripts/" + parse_script, true, oos);
        }
        if (post_script != null) {
            FileUtil.sendFile(MyProps.getWorkingDir() + "/scripts/" + post_script, true, oos);
        }
        // Each list entry sends its file even if another entry names the same script, and the
        // reader takes one payload per entry in the same way.
        for (ScriptEx sx : postScriptExList) {
            FileUtil.sendFile(MyProps.getWorkingDir() + "/scripts/" + sx.getScript(), true, oos);
        }
        for (ScriptEx sx : parseScriptExList) {
            FileUtil.sendFile(MyProps.getWorkingDir() + "/scripts/" + sx.getScript(), true, oos);
        }
        for (ScriptEx sx : adjustScriptExList) {
           FileUtil.sendFile(MyProps.getWorkingDir() + "/scripts/" + sx.getScript(), true, oos);
        }
    }
}
