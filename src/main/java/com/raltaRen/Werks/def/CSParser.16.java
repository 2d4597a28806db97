package com.raltaRen.Werks.def;

import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Externalizable needs a public no-arg constructor, which the implicit one supplies.
 */
public class CSParser implements Externalizable {

    // map of field names to Field objects
    private HashMap fieldTable = new HashMap();

    /**
     * When set, numeric text is normalized through KDouble and digit-led roll segments get a
     * leading "+".
     */
    private boolean treatDataAsModifiers;

    private boolean mods_only_on_combine;

    // while resolving variables in modifiers
    // a field reference can set these flags
    // then the modifier (expression, pre- or post-roll)
    // can use this info to consume them
    private boolean roll_was_modified;
    private String roll_modifier = "";

    /**
     * Defaults are available with num 0, so an entry that cannot decide does not block.
     */
    class Available {
        boolean isAvailable = true;
        boolean boolField;
        double num;
    }

    /**
     * Replaces ${...} variables in s, then runs resolveTokens on the result. use_hdr adds HTML
     * highlight around field modifiers, v holds table values by index, ridx is the row, vv the
     * current value and cnt the count later set as the attack. Null or empty s gives null.
     */
    private String resolveVariables(boolean use_hdr, CharSheetDataList dl, Expression ex, String s, Object[] v, int ridx, String vv, int cnt) {
        if (s == null || s.length() == 0) {
            return null;
        }

        // if we've no variables to resolve don't parse the chars!
        roll_was_modified = false;
        // Both flags are cleared on every call, so a caller has to read them before its next
        // resolveVariables call.
        roll_modifier = "";
        if (s.indexOf("${") != -1 && s.indexOf('}') != -1) {

            StringBuilder rs = new StringBuilder();
            int li = 0;
            int i, j, sv;
            Field f;

            while ((i = s.indexOf("${", li)) != -1) {
                j = s.indexOf('}', i);
                // an unclosed variable is left as plain text
                if (j == -1) {
                    break;
                }
                String ss = s.substring(i + 2, j);
                String ssx = s.substring(li, i);

                // Text between variables is rewritten as a number when it parses and kept as
                // written otherwise.
                if (treatDataAsModifiers && ssx != null) {
                    try {
                        ssx = KDouble.toString(KDouble.parseDouble(ssx));
                    } catch (NumberFormatException nfe) {
                    }
                }
                rs.append(ssx);
                li = j + 1;
                if (ss.toUpperCase().equals("V") && ex != null) {
                    StringBuilder ts = new StringBuilder();

                    String tfm = getFieldModifiers(false, dl, ridx, ex.parent);
                    // cnt 0 takes the value from the sheet; later counts use vv, and a null vv
                    // adds nothing.
                    if (cnt == 0) {
                        ts.append(getFieldData(dl, ridx, ex.parent));
                    } else if (vv != null) {
                        String sx = vv;
                        if (treatDataAsModifiers) {
                            try {
                                sx = KDouble.toString(KDouble.parseDouble(sx));
                            } catch (NumberFormatException nfe) {
                            }
                        }
                        ts.append(sx);
                    }
                    // Boolean.getBoolean reads a system property, so this path runs only when it
                    // is set to "true". Value and modifiers are resolved together and the
                    // highlight spans both; otherwise only the modifiers are highlighted.
                    if (Boolean.getBoolean("raltaRen.alwaysResolve")) {
                        ts.append(tfm);
                        if (use_hdr && tfm.length() > 0) {
                            rs.append("<span style=\"font-weight: bold; color:#FF0000;\">");
                        }

                        rs.append(resolveTokens(dl, ts.toString(), ridx, 0, 0));
                        if (use_hdr && tfm.length() > 0) {
                            rs.append("</span>");
                        }
                    } else {
                        rs.append(ts);
                        if (tfm.length() > 0) {
                            if (use_hdr) {
                                rs.append("<span style=\"font-weight: bold; color:#FF0000;\">");
                            }
                            rs.append(tfm);
                            if (use_hdr) {
                                rs.append("</span>");
                            }
                        }
                    }
                } else if (ss.toUpperCase().equals("R") && ex != null) {
                    Available avail = available(dl, ex, ridx);
                    // num is a double, so it prints as "3.0"; with no checks it is "0.0".
                    rs.append(avail.num);
                } else if (ss.toUpperCase().equals("PEX")) {
                    rs.append("<PEX>");
                } else if (ss.toUpperCase().equals("/PEX")) {
                    rs.append("</PEX>");
                } else if (ss.equals("#")) {
                    // Matched exactly, while V, R and PEX ignore case. cnt 2 adds " #2"; cnt 0
                    // adds nothing.
                    if (ex != null && cnt > 0) {
                        rs.append(" #").append(cnt);
                    }
                } else {
                    try {
                        // A numeric name indexes v; an index outside v, or a null v, adds nothing.
                        // Entries of v must be Strings.
                        sv = KInteger.parseInt(ss);
                        if (v != null && sv >= 0 && sv < v.length) {
                            String sx = (String) v[sv];
                            if (treatDataAsModifiers && sx != null) {
                                try {
                                    sx = KDouble.toString(KDouble.parseDouble(sx));
                                } catch (NumberFormatException nfe) {
                                }
                            }
                            rs.append(sx);
                        }
                    } catch (NumberFormatException exp) {
                        // Any other name is a field name, matched case-sensitively; unknown fields
                        // and fields without data add nothing.
                        f = (Field) fieldTable.get(ss);
                        if (f != null) {
                            String ds = getFieldData(dl, ridx, f);
                            if (ds != null) {
                                rs.append(ds);
                                rs.append(getFieldModifiers(use_hdr, dl, ridx, f));
                            }
                        }
                    }
                }
            }

            rs.append(s.substring(li));
            return (resolveTokens(use_hdr, dl, 0, ridx, rs.toString(), 0));
        } else {
            // Text starting with "+" is left as written, keeping an explicit modifier sign.
            if (treatDataAsModifiers && s != null && !s.startsWith("+")) {
                try {
                    s = KDouble.toString(KDouble.parseDouble(s));
                } catch (NumberFormatException nfe) {
                }
            }

            return (resolveTokens(use_hdr, dl, 0, ridx, s, 0));
        }
    }

    /**
     * One entry per availability check, merged into one result; buildExpression2 uses num as the
     * remaining count.
     */
    private Available available(CharSheetDataList dl, Expression ex, int ridx) {
        Available avail = new Available();

        // With no checks or no sheet data the default result stands: available, num 0.
        if (!ex.availCheckList.isEmpty() && dl != null) {
            ArrayList<Available> availList = new ArrayList<Available>();
            for (AvailibilityCheck ac : ex.availCheckList) {

                boolean use_mem = false;
                double mem = -1;
                double cost = -1;
                double cur = -1;
                String s;
                int cridx = ridx;

                if (ac.memField != null) {
                    // Only "true", in any case, counts as available here. The entry is marked
                    // boolField and kept out of the num maximum.
                    if ((ac.memField).bool_value) {
                        Available a = new Available();
                        a.isAvailable = (new Boolean(resolveTokens(false, dl, 0, ridx, getModifiedFieldData(dl, ridx, ac.memField), 0))).booleanValue();
                        a.boolField = true;
                        availList.add(a);
                        continue;
                    } else {
                        s = resolveTokens(false, dl, 0, ridx, getModifiedFieldData(dl, ridx, ac.memField), 0);
                        // A missing or "--" memory value gives a default entry, which counts as
                        // available.
                        if (s == null || s.equals("--")) {
                            availList.add(new Available());
                            continue;
                        }
                        try {
                            mem = KDouble.parseDouble(s);
                            use_mem = true;
                        } catch (NumberFormatException nfe) {
                        } catch (NullPointerException npe) {
                        }
                    }
                }

                // costValue is used only when the field resolves to null. Unparsable field text
                // means cost 0, and with neither source cost stays -1.
                if (ac.costField != null) {
                    s = resolveTokens(false, dl, 0, ridx,
                            getModifiedFieldData(dl, cridx, ac.costField), 0);
                    if (s != null) {
                        try {
                            cost = KDouble.parseDouble(s);
                        } catch (NumberFormatException exx) {
                            cost = 0d;
                        }
                    } else {
                        if (ac.costValue != null) {
                            try {
                                cost = KDouble.parseDouble(ac.costValue);
                            } catch (NumberFormatException nfe) {
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                } else {
                    if (ac.costValue != null) {
                        try {
                            cost = KDouble.parseDouble(ac.costValue);
                        } catch (NumberFormatException nfe) {
                        } catch (NullPointerException npe) {
                        }
                    }
                }

                // A numeric memory value decides alone: mem 3 with cost 2 is available with num 3,
                // and mem 0 is unavailable with num -1. An unparsable one falls through to the
                // comparison below.
                if (use_mem) {
                    Available a = new Available();

                    a.isAvailable = (mem >= cost && mem > 0);
                    if (mem > 0) {
                        a.num = mem;
                    } else {
                        a.num = -1;
                    }

                    availList.add(a);
                    continue;
                }

                String compareFrom = null;
                String compareTo = null;
                if (ac.compareFromField != null) {
                    compareFrom = getUnmodifiedFieldData(dl, ridx, ac.compareFromField);
                }
                if (ac.compareToField != null) {
                    // A compared field in the same container as this expression's field is read
                    // from the same row. Otherwise its row is found from the compareFrom value,
                    // and cridx then also picks the row for checkAgainstField. Cost was read
                    // earlier, so it always uses ridx.
                    if ((ac.compareToField.parent).equals(ex.parent.parent)) {
                        compareTo = getUnmodifiedFieldData(dl, ridx, ac.compareToField);
                    } else {
                        cridx = getFieldDataRow(dl, compareFrom, ac.compareToField);
                        compareTo = getUnmodifiedFieldData(dl, cridx, ac.compareToField);
                    }
                }
                if (ac.checkAgainstField != null) {
                    s = resolveTokens(false, dl, 0, ridx, getModifiedFieldData(dl, cridx, ac.checkAgainstField), 0);
                    if (s != null) {
                        try {
                            cur = KDouble.parseDouble(s);
                        } catch (NumberFormatException exx) {
                            // Non-numeric text is available only if compareFrom holds something
                            // other than "--"; num stays 0.
                            Available a = new Available();
                            a.isAvailable = (compareFrom != null && !compareFrom.equals("--"));

                            availList.add(a);
                            continue;
                        }
                    }
                }

                // A compareFrom that is present but differs from compareTo adds no entry, so this
                // check counts neither way.
                if (compareFrom != null && compareFrom.equalsIgnoreCase(compareTo)) {
                    if (cur >= cost || ac.can_cast_up == false) {
                        Available a = new Available();
                        a.isAvailable = (cur >= cost && cur > 0);
                        if (cur > 0) {
                            a.num = cur;
                        } else {
                            a.num = -1;
                        }

                        availList.add(a);
                        continue;
                    } else {
                        // cur is below cost and can_cast_up is set. Use the first table row, top
                        // down, whose integer value exceeds compareFrom, and read
                        // checkAgainstField there. Example: compareFrom 2 with rows 1, 2, 3 picks
                        // the row holding 3. A non-integer compareFrom skips the check with no
                        // entry.
                        int amt;
                        int n_amt;
                        try {
                            amt = KInteger.parseInt(compareFrom);
                        } catch (NumberFormatException nfe) {
                            continue;
                        }

                        if (ac.compareToField != null && (ac.compareToField.parent instanceof Table)) {
                            Table pt = (Table) (ac.compareToField.parent);

                            for (int iidx = 0; iidx < pt.rows(); iidx++) {
                                // An unparsable row value counts as -amt, which never exceeds a
                                // non-negative amt, so such rows are passed over.
                                n_amt = -amt;
                                s = getUnmodifiedFieldData(dl, iidx, ac.compareToField);
                                if (s != null) {
                                    try {
                                        n_amt = KInteger.parseInt(s);
                                    } catch (NumberFormatException nfe) {
                                    }
                                }
                                if (n_amt <= amt) {
                                    continue;
                                }

                                int tdx = getFieldDataRow(dl, s, ac.compareToField);
                                s = getFieldData(dl, tdx, ac.checkAgainstField);
                                if (s != null) {
                                    try {
                                        cur = KDouble.parseDouble(s);
                                    } catch (NumberFormatException nfe) {
                                    }
                                }

                                // If no row qualifies, cur keeps the value read before the loop.
                                break;
                            }
                            Available a = new Available();
                            a.isAvailable = (cur >= cost && cur > 0);
                            if (cur > 0) {
                                a.num = cur;
                            } else {
                                a.num = -1;
                            }

                            availList.add(a);
                            continue;
                        }
                    }
                } else {
                    if (compareFrom == null) {
                        availList.add(new Available());
                        continue;
                    }

                }
            }

            // Merge the per-check entries: available if any entry is, and num is the largest num
            // among non-boolean entries, starting from -1. If every entry is boolean, or no entry
            // was added, num keeps its default 0.
            double max_avail = -1;
            int bool_count = 0;
            avail.isAvailable = false;
            for (Available a : availList) {

                avail.isAvailable = avail.isAvailable || a.isAvailable;
                if (a.boolField) {
                    bool_count++;
                } else {
                    max_avail = Math.max(max_avail, a.num);
                }
            }
            if (bool_count != availList.size()) {
                avail.num = max_avail;
            }
        }

        return (avail);
    }

    private String parseRoll(String s, int rollNumber) {
        if (s == null || s.length() == 0) {
            return (s);
        }

        int lidx = 0;
        int idx;
        int num = 1;

        // The assignment to idx runs before the count test, so when the loop stops early idx
        // already holds the separator that ends the chosen segment. Swapping the operands would
        // lose that end. Segments count from 1: for "+1|+2|+3", rollNumber 2 gives "+2", 0 or 1
        // gives "+1", and any number past the end gives the last, "+3".
        while ((idx = s.indexOf('|', lidx)) != -1 && num < rollNumber) {
            lidx = idx + 1;
            num += 1;
        }

        String rs;

        if (idx == -1) {
            rs = s.substring(lidx);
        } else {
            rs = s.substring(lidx, idx);
        }

        // With treatDataAsModifiers a segment starting with a digit becomes a modifier, so "3"
        // turns into "+3"; "-3" and "+3" stay as written.
        if (treatDataAsModifiers && rs != null && rs.length() > 0 && Character.isDigit(rs.charAt(0))) {
            return ("+" + rs);
        }

        return (rs);
    }

    private DiceExpression buildExpression2(BaseIcon bi, Expression ex, Object[] v, int idx, int ridx, String vv, int cnt) {
        CharSheetDataList dl = bi.charSheetData();

        DiceExpression de = new DiceExpression();

        Available avail = available(dl, ex, ridx);
        // The expression is registered on the icon before its fields are set.
        bi.addDiceExpressionToMap(de);

        de.setType(ex.type);
        de.setTypeForButton(ex.typeForButton);
        de.setAvailable(avail.isAvailable);
        de.setNumRemaining(avail.num);
        de.setDmOnly(ex.dm_only);
        de.setColour(ex.colour);
        de.setBackgroundColour(ex.background_colour);
        de.setField(ex.parent);
        de.setMaxRoll(ex.max_roll);
        // Types 16 and 14 get a title without highlight markup.
        de.setTitle(resolveVariables(ex.type != 16 && ex.type != 14, dl, ex, ex.button_label, v, ridx, vv, cnt));
        de.setSubTitle(resolveVariables(false, dl, ex, ex.button_sub_label, v, ridx, vv, cnt));
        de.setTooltip(resolveVariables(false, dl, ex, ex.tooltip, v, ridx, vv, cnt));
        de.setRawTitle(resolveVariables(false, dl, ex, ex.raw_label, v, ridx, vv, cnt));
        de.setStaticTitle(resolveVariables(false, dl, ex, ex.static_label, v, ridx, vv, cnt));
        de.setStaticLabelScript(ex.staticLabelScript);
        de.setDescTitle(resolveVariables(false, dl, ex, ex.desc_label, v, ridx, vv, cnt));
        de.setHand(resolveVariables(false, dl, ex, ex.hand, v, ridx, vv, cnt));
        de.setArmedField(ex.armed_field);
        de.setStowedField(ex.stowed_field);
        de.setAvailableField(ex.available_field);
        de.setTargetAC(resolveVariables(false, dl, ex, ex.target_ac, v, ridx, vv, cnt));
        de.setReplacementExpression(resolveVariables(false, dl, ex, ex.rep_expr, v, ridx, vv, cnt));
        de.setAddToRoll(resolveVariables(false, dl, ex, ex.add_to_roll, v, ridx, vv, cnt));
        de.setCritical(resolveVariables(false, dl, ex, ex.critical_check, v, ridx, vv, cnt));
        de.setCriticalMiss(resolveVariables(false, dl, ex, ex.critical_miss_check, v, ridx, vv, cnt));
        de.setSound(resolveVariables(false, dl, ex, ex.sound, v, ridx, vv, cnt));
        de.setHitSound(resolveVariables(false, dl, ex, ex.hit_sound, v, ridx, vv, cnt));
        de.setMissSound(resolveVariables(false, dl, ex, ex.miss_sound, v, ridx, vv, cnt));
        de.setCriticalHitSound(resolveVariables(false, dl, ex, ex.critical_hit_sound, v, ridx, vv, cnt));
        de.setCriticalMissSound(resolveVariables(false, dl, ex, ex.critical_miss_sound, v, ridx, vv, cnt));
        de.setDamageSound(resolveVariables(false, dl, ex, ex.damage_sound, v, ridx, vv, cnt));
        de.setSpellSound(resolveVariables(false, dl, ex, ex.spell_sound, v, ridx, vv, cnt));
        de.setAppliedEffect(resolveVariables(false, dl, ex, ex.applied_effect, v, ridx, vv, cnt));
        de.setEffect(resolveVariables(false, dl, ex, ex.effect, v, ridx, vv, cnt));
        de.setParseScript(resolveVariables(false, dl, ex, ex.parse_script, v, ridx, vv, cnt));
        de.setPostScript(resolveVariables(false, dl, ex, ex.post_script, v, ridx, vv, cnt));

        if (ex.no_damage_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.no_damage_field);
            if (s != null && s.length() > 0) {
                // These flags count only for the exact text "true", unlike the memory check, which
                // ignores case.
                if ("true".equals(s)) {
                    de.setNoDamage(true);
                }
            }
        }

        if (ex.armed_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.armed_field);
            if (s != null && s.length() > 0) {
                if ("true".equals(s)) {
                    de.setArmed(true);
                }
            }
        }

        if (ex.stowed_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.stowed_field);
            if (s != null && s.length() > 0) {
                if ("true".equals(s)) {
                    de.setStowed(true);
                }
            }
        }

        if (ex.available_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.available_field);
            if (s != null && s.length() > 0) {
                if ("true".equals(s)) {
                    de.setAvailableFromField(true);
                }
            }
        }

        if (ex.quantity_field != null) {
            String s = getModifiedFieldData(dl, ridx, ex.quantity_field);

            if (s != null && s.length() > 0) {
                try {
                    // An unparsable quantity is logged and the quantity stays unset.
                    de.setQuantity(KInteger.parseInt(s));
                } catch (NumberFormatException exx) {
                    Mapper.updateDebug("Error parsing expression quantity...");
                    Mapper.updateDebug(exx);
                }
            }
        }

        if (ex.postScriptExList.size() > 0) {
            de.setPostScriptExList(ex.postScriptExList);
        }

        if (ex.parseScriptExList.size() > 0) {
            de.setParseScriptExList(ex.parseScriptExList);
        }

        if (ex.adjustScriptExList.size() > 0) {
            de.setAdjustScriptExList(ex.adjustScriptExList);
        }

        if ((de.getParseScript() != null || de.getPostScript() != null
                || de.getPostScriptExList() != null || de.getParseScriptExList() != null
                || de.getAdjustScriptExList() != null) && v != null) {
            // Table values are copied only when some script may use them and v is present.
            Object[] tv = new Object[v.length];

            for (int i = 0; i < v.length; ++i) {
                if (v[i] != null) {
                    tv[i] = v[i];
                }
            }

            de.setAttack(cnt);
            de.setTableRow(ridx);
            de.setTableData(tv);
        }

        if (ex.modOnRollList.size() > 0) {
            de.setModifyOnRoll(new Object[]{ex, new Integer(ridx)});
        }

        de.setExcludeAbove(resolveToInt(dl, ex, ex.exclude_above, v, ridx, vv, cnt));
        de.setExcludeBelow(resolveToInt(dl, ex, ex.exclude_below, v, ridx, vv, cnt));
        de.setRerollAbove(resolveToInt(dl, ex, ex.reroll_above, v, ridx, vv, cnt));
        de.setRerollBelow(resolveToInt(dl, ex, ex.reroll_below, v, ridx, vv, cnt));
        de.setRerollAboveSave(resolveToInt(dl, ex, ex.reroll_above_save, v, ridx, vv, cnt));
        de.setRerollBelowSave(resolveToInt(dl, ex, ex.reroll_below_save, v, ridx, vv, cnt));
        de.setSuccessAbove(resolveToInt(dl, ex, ex.success_above, v, ridx, vv, cnt));
        de.setSuccessBelow(resolveToInt(dl, ex, ex.success_below, v, ridx, vv, cnt));
        de.setTotalExprs(ex.total_exprs);
        de.setUseExpr(ex.use_expr);
        de.setMinValue(ex.min_value);
        de.setIgnoreTargets(ex.ignore_targets);

        de.setDiscardRemainder(ex.discard_remainder);
        de.setRemainderRoundDown(ex.remainder_round_down);
        de.setRemainderRoundUp(ex.remainder_round_up);

        // The expression is pre_roll, the payload, then post_roll. The payload is pre_expr "("
        // dice value ")" post segment: pre_expr "2*", dice "d20" and value "+1" give "2*(d20+1)".
        StringBuilder sb = new StringBuilder();
        if (ex.pre_roll != null) {
            sb.append(resolveVariables(false, dl, ex, ex.pre_roll, v, ridx, vv, cnt));
        } 
        StringBuilder mainPayload = new StringBuilder();
        
        if (ex.pre_expr != null) {
            String pre = resolveVariables(false, dl, ex, ex.pre_expr, v, ridx, vv, cnt);
            mainPayload.append(pre);
            mainPayload.append("(");
            // The modifier gathers the cnt-th segment of pre_expr, of the value and of post_expr.
            de.setExprMod(parseRoll(pre, cnt));
        }

        boolean append_value = true;

        String base_expr = new String();
        // Dice part: num_to_use 3 gives "3d6", -1 takes the count from the field's data, else from
        // vv, as in "4d6", and any other count gives "d6". With -1 the value is already the count
        // and is not appended again.
        if (ex.dieToUse != null) {
            if ((ex.dieToUse).num_to_use > 1) {
                base_expr = base_expr + (ex.dieToUse).num_to_use + "d";
            } else if ((ex.dieToUse).num_to_use == -1) {
                String sx = getModifiedFieldData(dl, ridx, ex.parent);

                if (sx != null) {
                    base_expr = base_expr + sx + "d";
                } else {
                    base_expr = base_expr + vv + "d";
                }

                append_value = false;
            } else {
                base_expr = base_expr + "d";
            }
            base_expr = base_expr + (ex.dieToUse).sides;

            if ((ex.dieToUse).addToRoll != null) {
                base_expr = base_expr + resolveVariables(false, dl, ex, (ex.dieToUse).addToRoll, v, ridx, vv, cnt);
            }
            mainPayload.append(base_expr);
            de.setBaseExpr(base_expr);

            // Die scripts fill in only when the expression has no script of that kind.
            if ((ex.dieToUse).parse_script != null
                    && de.getParseScript() == null && !de.hasParseScriptEx()) {
                de.setParseScript(resolveVariables(false, dl, ex, (ex.dieToUse).parse_script,
                        v, ridx, vv, cnt));
            }
            if ((ex.dieToUse).post_script != null
                    && de.getPostScript() == null && !de.hasPostScriptEx()) {
                de.setPostScript(resolveVariables(false, dl, ex, (ex.dieToUse).post_script,
                        v, ridx, vv, cnt));
            }
        }

        if (ex.exclude_value) {
            append_value = false;
        }
        de.setHighToSucceed(ex.high_to_succeed);
        de.setModsOnly(mods_only_on_combine);

        if (ex.target_value != null) {
            de.setTargetValue(resolveVariables(false, dl, ex, ex.target_value, v, ridx, vv, cnt));
        }

        de.setAppendValue(append_value);

        if (append_value) {
            String mod = de.getExprMod();
            String sx = resolveVariables(false, dl, ex, vv, v, ridx, null, cnt);
            if (sx != null) {
                mainPayload.append(sx);
                if (mod != null && mod.length() > 0) {
                    de.setExprMod(mod + parseRoll(sx, cnt));
                } else {
                    de.setExprMod(parseRoll(sx, cnt));
                }
            }
        }

        // Take the flags now, because resolving post_expr below clears them; they are gathered
        // again after post_expr and after post_roll.
        boolean roll_modified = roll_was_modified;
        String roll_mod = roll_modifier;
        roll_modifier = "";

        if (ex.pre_expr != null) {
            mainPayload.append(")");
        }

        if (ex.post_expr != null) {
            String mod = de.getExprMod();
            String post = resolveVariables(false, dl, ex, ex.post_expr, v, ridx, vv, cnt);
            
            mainPayload.append(parseRoll(post, cnt));
            if (mod != null && mod.length() > 0) {
                de.setExprMod(mod + parseRoll(post, cnt));
            } else {
                de.setExprMod(parseRoll(post, cnt));
            }
        }

        roll_modified = roll_modified || roll_was_modified;
        roll_mod = roll_mod + roll_modifier;
        roll_modifier = "";
        String ts = getFieldModifiers(false, dl, ridx, ex.parent);

        // Both arms reduce to exclude_value being false, so target_value does not change the
        // outcome. A non-empty payload is wrapped first so the modifiers apply to all of it, as in
        // "(d20+1)+2".
        if (ts.length() > 0
                && (ex.target_value == null && !ex.exclude_value
                || ex.target_value != null && !ex.exclude_value)) {

            if (mainPayload.length() > 0) {
                mainPayload.insert(0,"(");
                mainPayload.append(")");
            }
            mainPayload.append(ts);
            roll_modified = true;
        }

        // Types other than 7 and 0 are wrapped in braces; an empty "{}" is dropped below.
        if (ex.type != 7 && ex.type != 0) {
            mainPayload.insert(0,"{");
            mainPayload.append("}");
        }

        if (!mainPayload.toString().equals("{}")){
            sb.append(mainPayload);
        }
        
        if (ex.post_roll != null) {
            sb.append(resolveVariables(false, dl, ex, ex.post_roll, v, ridx, vv, cnt));
        }

        roll_modified = roll_modified || roll_was_modified;
        roll_mod = roll_mod + roll_modifier;
        roll_modifier = "";

        // Set 'roll was modified' flag if set
        de.setRollModified(roll_modified);
        de.setRollMod(roll_mod);

        de.setExpr(sb.toString());

        return (de);
    }
}
