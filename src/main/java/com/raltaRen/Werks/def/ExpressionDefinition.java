/*
 * Holds the raw settings for one expression, mostly as strings, before the Expression constructor
 * turns them into runtime objects. Names such as die_to_use, no_damage_field, quantity_field,
 * armed, stowed and available are later looked up in the parser. The script lists and the static
 * label script are handed over as the same objects, not copies.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.script.ScriptEx;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Definition from which an {@link Expression} is built.
 */
public class ExpressionDefinition {

    String raw_label;
    String button_label;
    String button_sub_label;
    String static_label;
    String desc_label;
    String die_to_use;
    String mod_by;
    String pre_roll;
    String post_roll;
    String pre_expr;
    String post_expr;
    String critical_check;
    String critical_miss_check;
    String sound;
    String effect;
    /**
     * Type strings are mapped to numeric codes by DiceExpression.getType when an Expression is
     * built.
     */
    String type;
    String typeForButton;
    String target_value;
    String parse_script;
    String post_script;

    /**
     * Defaults to true, and an Expression copies it as is.
     */
    boolean high_to_succeed = true;
    boolean exclude_value;
    boolean ignore_targets;
    boolean discard_remainder;
    boolean remainder_round_down;
    boolean remainder_round_up;
    boolean max_roll;
    boolean dm_only;

    /**
     * These start empty rather than null, since the Expression constructor calls size() on each
     * list without a null check.
     */
    ArrayList<AvailibilityCheckDefinition> avail_checkList = new ArrayList<>();
    ArrayList<AvailibilityCheckDefinition> mod_on_rollList = new ArrayList<>();

    /**
     * An Expression shares these lists and may replace String arguments in them with Field
     * objects, so after building one they can hold mixed value types.
     */
    ArrayList<ScriptEx> postScriptExList = new ArrayList<>();
    ArrayList<ScriptEx> parseScriptExList = new ArrayList<>();
    ArrayList<ScriptEx> adjustScriptExList = new ArrayList<>();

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
     * Field names rather than Field objects; csp.findField resolves them when an Expression is
     * built.
     */
    String no_damage_field;
    String quantity_field;
    Color colour;
    Color background_colour;
    Integer min_value;

    /**
     * Both default to -1 and are copied as is into the Expression.
     */
    int total_exprs = -1;
    int use_expr = -1;

    String hand;
    String armed;
    String stowed;
    String available;
    String target_ac;
    String rep_expr;
    String tooltip;
    String add_to_roll;
    /**
     * Shared with every Expression built from this definition, including the argument rewriting
     * done there.
     */
    ScriptEx staticLabelScript;

    @Override
    protected void finalize() throws Throwable {
        type = null;
        typeForButton = null;
        raw_label = null;
        button_label = null;
        button_sub_label = null;
        static_label = null;
        desc_label = null;
        die_to_use = null;
        mod_by = null;
        pre_roll = null;
        post_roll = null;
        pre_expr = null;
        post_expr = null;
        critical_check = null;
        critical_miss_check = null;
        avail_checkList = null;
        mod_on_rollList = null;
        postScriptExList = null;
        parseScriptExList = null;
        adjustScriptExList = null;
        staticLabelScript = null;
        sound = null;
        effect = null;
        parse_script = null;
        post_script = null;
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
        no_damage_field = null;
        quantity_field = null;
        hand = null;
        target_ac = null;
        rep_expr = null;
        tooltip = null;
        add_to_roll = null;
        armed = null;
        stowed = null;
        available = null;
    }
}
