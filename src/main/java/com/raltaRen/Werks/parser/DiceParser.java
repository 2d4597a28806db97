/*
 * Turns text holding {…} dice expressions and $ placeholders into two renderings: one with only
 * the values, and one that also shows each expression, its rolls and any exclude, re-roll or
 * success counts. parse is the entry point: it resets the per-call state, fills the placeholders,
 * then evaluates each braced expression in turn, with solveFor when Mapper.ddebug is set and with
 * the base class newSolveFor otherwise. The dice routines share the instance's thresholds,
 * counters, roll list, has_dice and critical flags, so the setters and setup must run before parse
 * and the getters are read after it. Each expression may carry a bracketed result map that adds a
 * label, an effect or a sound for its value, and sounds are played once all expressions are done.
 */
package com.raltaRen.Werks.parser;

import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.dialogs.SelectTargetDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.KDouble;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DiceParser extends DiceParserBase {
  /**
   * Set by checkCritical as dice are kept and cleared at the start of each parse, so they reflect
   * every die rolled in that call.
   */
  private boolean critical_hit, critical_miss;
  private String critical_mult, critical_miss_mult;
  /**
   * Two-element ranges {first, second} filled by setCriticalRange and setCriticalMissRange; null
   * turns the related check off.
   */
  private int[] critical_range, critical_miss_range;
  /**
   * partResult holds the text with only the values; fullResult also holds the expressions, rolls
   * and summaries. parse rebuilds both.
   */
  private StringBuilder partResult;
  private StringBuilder fullResult;
  /**
   * One value per evaluated braced expression, in order; the indexed getters read it 1-based.
   */
  private ArrayList<Double> resultList = new ArrayList<Double>();
  /**
   * Every die value that was kept, across all expressions of one parse.
   */
  private ArrayList<Integer> rollList = new ArrayList<Integer>();
  /**
   * Counts the braced expressions that reached evaluation; empty ones are skipped.
   */
  private int numExprs;
  private BaseIcon bi;
  /**
   * Text added after (appendExpr) or before (prependExpr) each braced expression, which is wrapped
   * in parentheses first.
   */
  private String appendExpr;
  private String prependExpr;
  /**
   * Set by any dice routine that runs, even when no die ends up rolled; it drives the dice sound.
   */
  private boolean has_dice;
  private boolean play_sound;
  private boolean sound_to_players;
  /**
   * When true, a $? placeholder is dropped from the text instead of prompting.
   */
  private boolean suppress_dialog;
  /**
   * Each entry is {comparison code, number, label}, as built by parseResultExpr and read by
   * addResultMap.
   */
  private ArrayList<Object[]> resultMapList = new ArrayList<Object[]>();
  /**
   * Sound paths and effect names picked up from matched result-map labels.
   */
  private ArrayList<String> resultSoundList = new ArrayList<String>();
  private ArrayList<String> resultEffectList = new ArrayList<String>();
  private String sound;  
  /**
   * Thresholds for the dice routines; 0 turns a rule off, since each check requires a value above
   * 0.
   */
  private int exclude_above, exclude_below, reroll_above, reroll_below, reroll_above_save, reroll_below_save, success_above, success_below;
  /**
   * Per-expression counts of dice hit by those rules, reset before each expression and reported in
   * fullResult.
   */
  private int excluded_above, excluded_below, rerolled_above, rerolled_below, succeeded_above, succeeded_below;
  /**
   * Floor applied to each expression's value; null means no floor.
   */
  private Integer min_result;
  /**
   * When true, the expression and its rolls are shown even if the config hides the math.
   */
  private boolean ignore_suppress;
  private boolean discard_remainder, remainder_round_down, remainder_round_up;
  /**
   * Makes the next newSolveDice call give every die its highest value; that call then clears it.
   */
  private boolean max_roll;
  /**
   * The expression being evaluated, shown in the fake-roll prompt; null outside evaluation.
   */
  private String fullExpr;

  /**
   * Releases references through dispose when the object is collected.
   */
  protected void finalize() throws Throwable {  dispose(); }

  /**
   * Drops every reference and list. parse and the result getters dereference these lists, so the
   * instance is not meant for reuse after this call.
   */
  public void dispose() {
    fullExpr = null;  critical_mult = null; critical_miss_mult = null;  critical_range = null;  critical_miss_range = null;
    partResult = null;  fullResult = null;  bi = null;  appendExpr = null;  prependExpr = null;  sound = null;
    if (resultMapList != null) {  resultMapList.clear();  resultMapList = null;  }
    if (resultSoundList != null) {  resultSoundList.clear();  resultSoundList = null;  }
    if (resultEffectList != null) {  resultEffectList.clear();  resultEffectList = null;  }
    resultList = null;  rollList = null;
    min_result = null;
  }
   
  public DiceParser() {
    super();
  }
  
  /**
   * Copies another parser's configuration and counters; the critical range arrays are shared by
   * reference, not copied. Results, critical flags, has_dice and the result-map, sound and effect
   * lists are not copied. The new instance starts with its own empty lists from the field
   * initializers.
   */
  public DiceParser(DiceParser dp) {
    critical_mult = dp.critical_mult;  critical_miss_mult = dp.critical_miss_mult;
    critical_range = dp.critical_range;  critical_miss_range = dp.critical_miss_range;
    bi = dp.bi;
    appendExpr = dp.appendExpr;
    prependExpr = dp.prependExpr;
    play_sound = dp.play_sound;
    sound_to_players = dp.sound_to_players;
    suppress_dialog = dp.suppress_dialog;
    sound = dp.sound;    
    exclude_above = dp.exclude_above;  exclude_below = dp.exclude_below;
    reroll_above = dp.reroll_above;  reroll_below = dp.reroll_below;
    reroll_above_save = dp.reroll_above_save;  reroll_below_save = dp.reroll_below_save;
    success_above = dp.success_above;  success_below = dp.success_below;
    excluded_above = dp.excluded_above;  excluded_below = dp.excluded_below;
    rerolled_above = dp.rerolled_above;  rerolled_below = dp.rerolled_below;
    succeeded_above = dp.succeeded_above;  succeeded_below = dp.succeeded_below;
    min_result = dp.min_result;
    ignore_suppress = dp.ignore_suppress;
    discard_remainder = dp.discard_remainder;  remainder_round_down = dp.remainder_round_down;  remainder_round_up = dp.remainder_round_up;
    max_roll = dp.max_roll;
  }
  
  /**
   * Applies the icon and every per-expression option of a DiceExpression in one call; it must run
   * before parse.
   */
  public void setup(BaseIcon bi, DiceExpression tde) {
    setIcon(bi);
    setSound(tde.getSound());
    setIgnoreSuppress(tde.getIgnoreSuppress());
    setDiscardRemainder(tde.discardRemainder());
    setRemainderRoundDown(tde.remainderRoundDown());
    setRemainderRoundUp(tde.remainderRoundUp());
    excludeAbove(tde.getExcludeAbove());
    excludeBelow(tde.getExcludeBelow());
    rerollAbove(tde.getRerollAbove());
    rerollBelow(tde.getRerollBelow());
    // A save variant clears its plain re-roll, so it is set only when the expression has one.
    if (tde.getRerollAboveSave() > 0) rerollAboveSave(tde.getRerollAboveSave());
    if (tde.getRerollBelowSave() > 0) rerollBelowSave(tde.getRerollBelowSave());
    successAbove(tde.getSuccessAbove());
    successBelow(tde.getSuccessBelow());
    setMinResult(tde.getMinValue());    
  }
  
  public void setIgnoreSuppress(boolean b) {  ignore_suppress = b;  }
  public void setDiscardRemainder(boolean b) {  discard_remainder = b;  }
  public void setRemainderRoundDown(boolean b) {  remainder_round_down = b;  }
  public void setRemainderRoundUp(boolean b) {  remainder_round_up = b;  }
  public void setMaxRoll(boolean b) {  max_roll = b;  }
  public void setPlaySound(boolean b) {  play_sound = b;  }
  public void setPlaySoundToPlayers(boolean b) {  sound_to_players = b;  }
  /**
   * Empty text is stored as null, so the later checks only need to test for null.
   */
  public void setSound(String s) {  
    if (s != null && s.length() > 0) 
      sound = s;
    else
      sound = null;
  }
  
  public boolean hasDice() {  return has_dice;  }
  /**
   * idx is 1-based and -1 means the first roll; any other index outside the list, 0 included,
   * makes ArrayList throw IndexOutOfBoundsException. With no rolls the result is 0.
   */
  public int getRollResult(int idx) {  if (rollList.isEmpty()) return 0;  return (idx == -1) ? rollList.get(0).intValue() : rollList.get(idx - 1).intValue();  }
  /**
   * intValue truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
   */
  public int getIntResult() {  return (!resultList.isEmpty()) ? resultList.get(0).intValue() : 0;  }
  /**
   * Uses the same 1-based indexing as getRollResult, applied to the expression values.
   */
  public int getIntResult(int idx) {  if (resultList.isEmpty()) return 0;  return (idx == -1) ? resultList.get(0).intValue() : resultList.get(idx - 1).intValue();  }
  public double getDoubleResult() {  return (!resultList.isEmpty()) ? resultList.get(0).doubleValue() : 0.0D;  }
  public double getDoubleResult(int idx) {  if (resultList.isEmpty()) return 0.0D;  return (idx == -1) ? resultList.get(0).doubleValue() : resultList.get(idx - 1).doubleValue();  }
  public void setMinResult(Integer i) {  min_result = i;  }
  /**
   * Returns the live list. parse adds to it but never clears it, so it keeps the effects of every
   * earlier call until the caller clears it.
   */
  public ArrayList getEffects() {  return resultEffectList;  }
  public int getNumExprs() {  return numExprs;  }

  /**
   * Removes the <PEX> and </PEX> tags but keeps the text between them: "a<PEX>b</PEX>c" gives
   * "abc".
   */
  public String getFullResult() { 
    if (fullResult != null && fullResult.length() > 0) {
      String s = fullResult.toString();
      while (s.indexOf("<PEX>") != -1)
        s = s.replace("<PEX>", "").replace("</PEX>", "");
      return s;
    }
    return "";
  }
  
  /**
   * Removes each <PEX> tag together with everything up to the first </PEX> in the string; 6 is the
   * length of "</PEX>". "a<PEX>b</PEX>c" gives "ac".
   */
  public String getResult() { 
    if (partResult != null && partResult.length() > 0) {
      String s = partResult.toString();
      int idx;
      while ((idx = s.indexOf("<PEX>")) != -1)
        s = s.substring(0,idx) + s.substring(s.indexOf("</PEX>") + 6);
      return s;
    }
    return "";
  }

  public boolean isCriticalHit() {  return critical_hit;  }
  public boolean isCriticalMiss() {  return critical_miss;  }
  public void setCriticalHit(boolean b) {  critical_hit = b;  }
  public void setCriticalMiss(boolean b) {  critical_miss = b;  }
  public int[] getCriticalRange() {  return critical_range;  }
  public int[] getCriticalMissRange() {  return critical_miss_range;  }
  public String getCriticalMultiplier() {  return critical_mult;  }
  /**
   * A non-empty multiplier gets a leading space so it can be appended to other text; null and
   * empty values are returned unchanged.
   */
  public String getCriticalMissMultiplier() {  return (critical_miss_mult != null && critical_miss_mult.length() > 0) ? " "+critical_miss_mult : critical_miss_mult;  }

  public void setIcon(BaseIcon bi) {  this.bi = bi;  }
  public BaseIcon getIcon() {  return bi;  }

  public void setAppendExpr(String s) {  appendExpr = s;  }
  public String getAppendExpr() {  return appendExpr;  }
  public void setPrependExpr(String s) {  prependExpr = s;  }
  
public void suppressDialog(boolean b) {  
    suppress_dialog = b;
  }
  
  public void excludeAbove(int i) {  exclude_above = i;  }
  public void excludeBelow(int i) {  exclude_below = i;  }
  /**
   * A plain re-roll and a save re-roll in the same direction exclude each other, so setting one
   * zeroes the other.
   */
  public void rerollAbove(int i) {  reroll_above = i;  reroll_above_save = 0;  }
  public void rerollBelow(int i) {  reroll_below = i;  reroll_below_save = 0;  }
  public void rerollAboveSave(int i) {  reroll_above_save = i;  reroll_above = 0;  }
  public void rerollBelowSave(int i) {  reroll_below_save = i;  reroll_below = 0;  }
  public void successAbove(int i) {  success_above = i;  }
  public void successBelow(int i) {  success_below = i;  }

  
  /**
   * Each indexOf returns -1 when its sign is absent, so the sum is -4 only when none of + - * /
   * appears.
   */
  public boolean isExpression(String s) {
    if (s == null || s.length() == 0 || s.indexOf('+') + s.indexOf('-') + s.indexOf('*') + s.indexOf('/') == -4) {
      return false;
    }
    boolean valid = false;
    if (s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}')
      s = s.substring(1,(s.length() -1));
    
    // The evaluation runs for real: dice may be rolled, rollList grows, and has_dice and the
    // critical flags may change. The value replaces any earlier results at index 0.
    resultList.clear();
    try {
      if (Mapper.ddebug)
        resultList.add(solveFor(s, new StringBuilder()));
      else
        resultList.add(KDouble.parseDouble(newSolveFor(s, false, null)));
      // Any exception, such as a ParseException from solveFor, leaves valid false.
      valid = true;
    } catch (Exception e) {  }
    return valid;
  }

  public void parse(String pstr, String title) {
    /*
     - replace $? with a user entered value, $# with a random value from config die #, $T with the target names
     - evaluate every {...} expression, with an optional [...] result map
    */
    critical_miss = false;  critical_hit = false;  has_dice = false;  numExprs = 0;
    // Results of the previous call are dropped here; the lists themselves are reused.
    resultList.clear();  rollList.clear();
    // Fast path for text with no placeholder and no complete brace pair: it is copied unchanged to
    // both outputs.
    if (pstr == null || (pstr.indexOf('$') == -1 && (pstr.indexOf('{') == -1 || pstr.indexOf('}') == -1))) {
      partResult = new StringBuilder((pstr != null) ? pstr : "");
      fullResult = new StringBuilder((pstr != null) ? pstr : "");
      try {
        // Text that KInteger.parseInt accepts becomes the single result. On NumberFormatException,
        // resultList stays empty and getIntResult returns 0.
        resultList.add(Double.valueOf(KInteger.parseInt(pstr)));
      } catch (NumberFormatException nfe) {}
      // The configured sound still plays on this path.
      if (sound != null && play_sound) {
        if (isPlayer())
          ClientTop.getInstance().playSound(true, sound_to_players, sound);
        else
          TopLevel.getInstance().playSound(sound_to_players, sound);
      }
      return;
    }

    // Set by a result map that starts with '*'. It is reassigned only when an expression has a
    // map, so its last value carries into later expressions and into the sound step after the
    // loop.
    boolean hide_die = false;
    int lstart = 0;
    
    // Placeholder pass: sb collects the rewritten text and lstart marks the first character not
    // yet copied.
    if (pstr.indexOf('$') != -1) {
      Object[] message = null;
      StringBuilder sb = new StringBuilder();
      int start;
      // A '$' as the last character is left as it is, because the loop needs a character after it.
      while (lstart < pstr.length() && (start = pstr.indexOf('$', lstart)) != -1 && start < pstr.length() - 1) {
        char c = pstr.charAt(start + 1);
        // A '$' followed by any other character is copied literally, and scanning resumes right
        // after it.
        if (c != '?' && c != 't' && c != 'T' && (c < '0' || c > '9')) {
          sb.append(pstr.substring(lstart, start + 1));
          lstart = start + 1;
          continue;
        }        
        // Each recognized two-character placeholder is dropped from the text, and a branch below
        // may put a value in its place. Some placeholders leave nothing behind: $t, $T without
        // targets, a cancelled or suppressed $?, and a die with no configured names.
        sb.append(pstr.substring(lstart, start));
        // The header is built once and reused by later $? prompts. message[2] shows the text
        // rewritten so far, followed by the rest of the original with the placeholder still in it.
        if (c == '?' && !suppress_dialog) {
          if (message == null) {
            message = new Object[4];
            message[0] = "Enter a value for this place holder/modifier to:";
            message[1] = title;
          }
          message[2] = sb.toString() + pstr.substring(start);
          
          JLabel l = new JLabel("Optional title/reason: ");
          JTextField tf = new JTextField();
          JPanel p = new JPanel();
          p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
          p.add(l);
          p.add(tf);
          message[3] = p;

          // Cancel returns null and nothing is inserted; an optional reason is added in
          // parentheses after the value.
          String r = (String)JOptionPane.showInputDialog(Mapper.getFrame(), message, "Complete Expression", JOptionPane.PLAIN_MESSAGE, null, null, null);
          if (r != null) {
            String tft = tf.getText();
            sb.append(r);
            if (tft != null && tft.length() > 0)
              sb.append(" (").append(tft).append(") ");
          }
        } else if (c >= '0' && c <= '9') {
          // Only one digit is read: $12 picks die 1 and leaves the 2 as plain text.
          int cdi = -1;
          try { cdi = Integer.parseInt(pstr.substring(start+1, start+2)); }
          catch (NumberFormatException nfe) {}
          if (cdi != -1) {
            // The die setting is a comma-separated list of names, and one space after each comma
            // is skipped. "Red, Green, Blue" has two commas, so cdsides ends at 3 and nextInt(3)
            // picks one of the three names. A list with no comma adds nothing.
            String cds = Mapper.config.getDie(cdi);
            if (cds != null && cds.length() > 0) {
              int cdidx, cdlidx = 0;  int cdsides = 0;
              ArrayList<String> cdnames = new ArrayList<String>();
              while ((cdidx = cds.indexOf(',', cdlidx)) != -1) {
                cdnames.add(cds.substring(cdlidx, cdidx));
                cdlidx = cdidx + 1;
                if (cdlidx < cds.length() && cds.charAt(cdlidx) == ' ') cdlidx++;
                cdsides++;
              }
              if (cdsides > 0) {
                cdnames.add(cds.substring(cdlidx));
                cdsides++;
                int cdr = Mapper.randomNumber.nextInt(cdsides);
                sb.append(cdnames.get(cdr));
                cdnames.clear();
              }
            }
          }
        } else if (c == 'T' && bi != null && bi.getNumTargets() > 0) {
          // A single target is used directly; with several, a dialog picks them. The chosen names
          // are joined with ", ", and a cancelled dialog leaves targetedIcons[0] null so nothing
          // is inserted.
          BaseIcon tbi = null;
          BaseIcon[] targets = bi.getTargets();
          Object[] targetedIcons = new Object[1];
          targetedIcons[0] = null;
          if (targets.length == 1)
            targetedIcons[0] = targets[0];
          else {
            SelectTargetDialog std = new SelectTargetDialog(Mapper.getFrame(), bi, 0, 0, "Select Target(s) of Expression");
            if (std.showDialog())
              targetedIcons = std.getTargetedIcons();
          }
          if (targetedIcons[0] != null) {
            for (int jj=0; jj<targetedIcons.length; jj++) {
              tbi = (BaseIcon)targetedIcons[jj];
              sb.append(tbi.getName(false));
              if (jj < targetedIcons.length - 1) sb.append(", ");
            }
          }
        }
        // Skips past the '$' and the character after it.
        lstart = start + 2;
      }
      // lstart stays 0 only when no placeholder was handled, and then pstr is kept as it was.
      if (lstart != 0) {
        sb.append(pstr.substring(lstart));
        pstr = sb.toString();
      }
    }

    // From here both outputs are rebuilt one braced expression at a time, with lstart marking the
    // text not yet copied.
    fullResult = new StringBuilder();  partResult = new StringBuilder();
    lstart = 0;
    int start, end;
    
    while ((start = pstr.indexOf('{', lstart)) != -1) {
      end = start + 1;
      // bcount counts nested '{', so an inner pair stays part of the expression and only the
      // matching '}' ends it.
      int bcount = 0;
      while (end < pstr.length()) {
        char c = pstr.charAt(end);
        if (c == '{') bcount++;
        else if (c == '}') {
          if (bcount == 0) break;  // } to match current {
          else if (bcount > 0) bcount--;
          else {  end = -1;  break;  }
        }
        end++;
      }
      if (end == -1) {
        partResult = new StringBuilder("Parse Error: unmatched brace");
        fullResult = new StringBuilder("Parse Error: unmatched brace");
        return;
      }
      if (end - start == 1) {  // {} -- copy the text before it and move on
        partResult.append(pstr.substring(lstart, start));  fullResult.append(pstr.substring(lstart, start));
        lstart = end + 1;
        continue;
      }
      
      // prependExpr wraps first, then appendExpr wraps that result: with "x+", "*2" and "2d6" the
      // text becomes "(x+(2d6))*2".
      String to_parse = pstr.substring(start + 1, end);
      if (prependExpr != null) to_parse = prependExpr + "(" + to_parse + ")";
      if (appendExpr != null) to_parse = "(" + to_parse + ")" + appendExpr;
      
      // Only the first [...] in the expression is a result map; it is cut out and parsed, and the
      // rest is evaluated. For 1d20[>10="Hit"] the map is >10="Hit" and the expression is 1d20.
      if (to_parse.indexOf('[') != -1) {
        int rm_start = to_parse.indexOf('[') + 1;
        int rm_end = to_parse.indexOf(']', rm_start);
        if (rm_end == -1) {
          partResult = new StringBuilder("Parse Error: unmatched bracket");
          fullResult = new StringBuilder("Parse Error: unmatched bracket");
          return;
        }
        // A '*' right after '[' hides the die text and the value. rm_start then sits one place
        // further along, hence the -2 below to find the '['.
        if (to_parse.charAt(rm_start) == '*') {  hide_die = true;  rm_start++;  }
        else hide_die = false;
        String rm_str = to_parse.substring(rm_start, rm_end);
        String ntp;
        if (rm_start > 1) {  ntp = (hide_die) ? to_parse.substring(0, rm_start - 2) : to_parse.substring(0, rm_start - 1);  }
        else ntp = new String();
        // Text after ']' is kept, so a map in the middle of an expression leaves both sides.
        if (rm_end < to_parse.length() - 1) ntp += to_parse.substring(rm_end + 1);
        to_parse = ntp;
        
        // Entries left by an earlier expression are dropped before the new map is parsed. A bad
        // map ends parse with the error text in both outputs.
        resultMapList.clear();
        try {
          // The map is parsed before whitespace is removed, so its label keeps its spaces.
          createResultMap(rm_str);
        } catch (ParseException pe) {
          partResult = new StringBuilder("Parse Error: ");  fullResult = new StringBuilder("Parse Error: ");
          partResult.append(pe.toString());  fullResult.append(pe.toString());
          resultMapList.clear();
          return;
        }

      }

      // Spaces and tabs are removed from the expression; j counts the bytes kept.
      byte[] b = to_parse.getBytes();
      byte[] b2 = new byte[b.length];
      int j = 0;
      for (int i = 0; i < b.length; i++) {
        if (b[i] == ' ' || b[i] == '\t')
          continue;
        else
          b2[j++] = b[i];        
      }
      if (j == 0) {  // nothing left to evaluate
        partResult.append(pstr.substring(lstart, start));
        if (hide_die)
          fullResult.append(pstr.substring(lstart, start));
        else
          fullResult.append(pstr.substring(lstart, start)).append("(").append(to_parse).append(") ");
        lstart = end + 1;
        continue;
      }
      // Lowercasing lets "2D6" match the 'd' checks in the evaluators.
      to_parse = new String(b2, 0, j);
      to_parse = to_parse.toLowerCase();
      partResult.append(pstr.substring(lstart, start));
      /*
       partResult -- the result only
       fullResult -- the result together with the expression and the rolls, unless hidden
       */
      if (Mapper.config.hideMath() && !ignore_suppress)
        fullResult.append(pstr.substring(lstart, start));
      else if (hide_die)
        fullResult.append(pstr.substring(lstart, start));
      else
        fullResult.append(pstr.substring(lstart, start)).append("(").append(to_parse).append(") ");
      
      StringBuilder rs;

      StringBuilder frstr = new StringBuilder();
      // The counters are per expression, so the summary below reports only this expression.
      rerolled_below = 0;  rerolled_above = 0;
      excluded_below = 0;  excluded_above = 0;
      succeeded_below = 0;  succeeded_above = 0;

      double dr;
      // Set so newSolveDice can show the whole expression in the fake-roll prompt.
      fullExpr = to_parse;
      // Any exception during evaluation gives the value -1, with no error text.
      try {
        if (Mapper.ddebug) {
          rs = new StringBuilder();
          dr = solveFor(to_parse, rs);
          frstr.append(rs);
        } else
          dr = KDouble.parseDouble(newSolveFor(to_parse, false, frstr));
      } catch (Exception e) {  dr = -1; }
      fullExpr = null;

      // Rounding applies only to a fractional result: IEEEremainder(7.5, 7) is 0.5. For results
      // between 0 and 1 the floor is 0, the remainder is NaN, and that also counts as fractional.
      // The per-expression flags win over the global round down and round up settings. The system
      // property raltaRen.viewData set to true turns rounding off.
      if (!Boolean.getBoolean("raltaRen.viewData") && dr != 0.0 && Math.IEEEremainder(dr, Math.floor(dr)) != 0 &&
          ((discard_remainder || remainder_round_down || remainder_round_up) || (Mapper.csp.alwaysRoundDown() || Mapper.csp.alwaysRoundUp()))) {
        // floor goes toward negative infinity, so -2.5 with discard or round down gives -3, and
        // 7.5 with round up gives 8.
        if (discard_remainder || remainder_round_down) dr = Math.floor(dr);
        else if (remainder_round_up) dr = Math.ceil(dr);
        else if (Mapper.csp.alwaysRoundDown()) dr = Math.floor(dr);
        else if (Mapper.csp.alwaysRoundUp()) dr = Math.ceil(dr);
      }
        
      // The floor also catches the -1 error value: with a minimum of 1, a failed expression shows
      // 1.
      if (min_result != null && dr < min_result)
        dr = min_result;

      // A hidden expression adds no value text at all, though its value still goes to resultList.
      if (!hide_die) {
        String exs, exf;
        if (Mapper.config.useExprColour()) {
          exs = "<span style=\"color:#"+ColourUtil.toHex(Mapper.config.exprColour())+";\"><b><u>";
          exf = "</u></b></span>";
        } else {
          exs = "<b><u>";
          exf = "</u></b>";
        }
        // Whole values print without ".0": 8.0 prints as 8 and 7.5 as 7.5. For values between 0
        // and 1 the remainder is NaN, so 0.5 prints as 0.5.
        boolean cast_to_int = dr == 0.0 || Math.IEEEremainder(dr, Math.floor(dr)) == 0.0;
        if (cast_to_int)
          partResult.append(exs).append((int)dr).append(exf);
        else
          partResult.append(exs).append(dr).append(exf);
        // With hidden math only the value is shown. Otherwise any roll text goes in brackets
        // before the value, as in "[(3+5)] 8" from solveFor.
        if (Mapper.config.hideMath() && !ignore_suppress) {
          if (cast_to_int)
            fullResult.append(exs).append((int)dr).append(exf);
          else
            fullResult.append(exs).append(dr).append(exf);
          }
        else if (frstr.length() == 0) {
          if (cast_to_int)
            fullResult.append(exs).append((int)dr).append(exf);
          else
            fullResult.append(exs).append(dr).append(exf);
        }
        else if (cast_to_int)
          fullResult.append("[").append(frstr.toString()).append("] ").append(exs).append((int)dr).append(exf);
        else
          fullResult.append("[").append(frstr.toString()).append("] ").append(exs).append(dr).append(exf);
      }

      // The first call records the label's effect and sound; the second passes false so they are
      // not recorded twice.
      if (resultMapList.size() > 0) {        
        partResult.append(addResultMap(dr, true, hide_die));
        fullResult.append(addResultMap(dr, false, hide_die));
        resultMapList.clear();
      }
      // Lists each non-zero counter in a fixed order, for example " [2 rolls above 5 excluded, 1
      // roll below 2 re-rolled]".
      if (excluded_above + excluded_below + rerolled_above + rerolled_below + succeeded_above + succeeded_below > 0) {
        boolean need_comma = false;
        fullResult.append(" [");
        if (excluded_above > 0) {
          String r = " roll" + ((excluded_above > 1) ? "s" : "");
          fullResult.append(excluded_above).append(r).append(" above ").append(exclude_above).append(" excluded");
          need_comma = true;
        }
        if (excluded_below > 0) {
          String r = " roll" + ((excluded_below > 1) ? "s" : "");
          if (need_comma) fullResult.append(", ");
          fullResult.append(excluded_below).append(r).append(" below ").append(exclude_below).append(" excluded");
          need_comma = true;
        }
        if (rerolled_above > 0) {
          String r = " roll" + ((rerolled_above > 1) ? "s" : "");
          if (need_comma) fullResult.append(", ");
          // Reports whichever re-roll threshold is active, since the plain and save forms in one
          // direction exclude each other.
          if (reroll_above > 0)
            fullResult.append(rerolled_above).append(r).append(" above ").append(reroll_above).append(" re-rolled");
          else
            fullResult.append(rerolled_above).append(r).append(" above ").append(reroll_above_save).append(" re-rolled");
          need_comma = true;
        }
        if (rerolled_below > 0) {
          String r = " roll" + ((rerolled_below > 1) ? "s" : "");
          if (need_comma) fullResult.append(", ");
          if (reroll_below > 0)
            fullResult.append(rerolled_below).append(r).append(" below ").append(reroll_below).append(" re-rolled");
          else
            fullResult.append(rerolled_below).append(r).append(" below ").append(reroll_below_save).append(" re-rolled");
          need_comma = true;
        }
        if (succeeded_above > 0) {
          String r = " roll" + ((succeeded_above > 1) ? "s" : "");
          if (need_comma) fullResult.append(", ");
          fullResult.append(succeeded_above).append(r).append(" above ").append(success_above).append(" succeeded");
          need_comma = true;
        }
        if (succeeded_below > 0) {
          String r = " roll" + ((succeeded_below > 1) ? "s" : "");
          if (need_comma) fullResult.append(", ");
          fullResult.append(succeeded_below).append(r).append(" below ").append(success_below).append(" succeeded");
          need_comma = true;
        }
        fullResult.append("]");
      }
      
      // The value is stored even when hidden, so getIntResult still sees it.
      resultList.add(dr);

      numExprs++;
      lstart = end + 1;
    }    
   
    // When isMaster() holds, fake-roll mode lasts for one parse call.
    if (isMaster()) Mapper.setFakeRoll(false);
    // Text after the last '}' is appended. With placeholders but no braces there is no '}', so
    // lastIndexOf gives -1 and the whole rewritten text is appended.
    partResult.append(pstr.substring(pstr.lastIndexOf('}') + 1));
    fullResult.append(pstr.substring(pstr.lastIndexOf('}') + 1));

    // The dice sound needs a rolled die and a shown last expression; a hidden last expression
    // clears has_dice instead.
    if (has_dice && play_sound && !hide_die) {
      if (isPlayer())
        ClientTop.getInstance().playSound(true, sound_to_players, Mapper.csp.diceSound());
      else
        TopLevel.getInstance().playSound(sound_to_players, Mapper.csp.diceSound());
    } else if (hide_die)
      has_dice = false;

    // A configured expression sound plays as well, after the dice sound.
    if (sound != null && play_sound) {
      if (isPlayer())
        ClientTop.getInstance().playSound(true, sound_to_players, sound);
      else
        TopLevel.getInstance().playSound(sound_to_players, sound);
    } 

    // Result-map sounds play last, and when sounds are on their presence clears has_dice for
    // callers.
    if (resultSoundList.size() > 0 && play_sound) {
      has_dice = false;
      for (String s : resultSoundList) {
        if (isPlayer())
          ClientTop.getInstance().playSound(true, sound_to_players, s);
        else
          TopLevel.getInstance().playSound(sound_to_players, s);
      }
      resultSoundList.clear();
    }

  }

  /**
   * Marks hits and misses for one kept die against critical_range and critical_miss_range, and
   * Mapper.csp.higherThanACtoHit decides whether high or low rolls are good. A miss is checked
   * only when the roll is not a hit. Where a miss range holds one value, the flag is assigned
   * rather than only set, so a later die can turn off a miss found by an earlier one.
   */
  private void checkCritical(int roll) {
    if (critical_range != null) {
      // High rolls are good. If the upper bound differs from Mapper.csp.criticalHit(), the roll
      // must fall inside the range. If it equals that value, any roll at or above the lower bound
      // counts: for {19,20} where that value is 20, a 19 or a 20 counts.
      if (Mapper.csp.higherThanACtoHit()) {
        if (critical_range[1] != Mapper.csp.criticalHit()) {
          if (roll >= critical_range[0] && roll <= critical_range[1])
            critical_hit = true;
          else if (critical_miss_range != null) {
            // A one-value miss range means that value or lower, and a wider range must contain the
            // roll. With no miss range, Mapper.csp.criticalMiss() or lower is a miss.
            if (critical_miss_range[0] == critical_miss_range[1])
              critical_miss = roll <= critical_miss_range[1];
            else if (roll >= critical_miss_range[0] && roll <= critical_miss_range[1])
              critical_miss = true;
          } else if (roll <= Mapper.csp.criticalMiss())
            critical_miss = true;
        } else {
          if (roll >= critical_range[0])
            critical_hit = true;
          else if (critical_miss_range != null) {
            if (critical_miss_range[0] == critical_miss_range[1])
              critical_miss = roll <= critical_miss_range[1];
            else if (roll >= critical_miss_range[0] && roll <= critical_miss_range[1])
              critical_miss = true;
          } else if (roll <= Mapper.csp.criticalMiss())
            critical_miss = true;
        }
      } else { // lower than AC to hit!        
        // Low rolls are good, and the range may be written high to low: {3,1} counts rolls from 1
        // to 3.
        if (critical_range[1] != Mapper.csp.criticalHit()) {
          if (critical_range[0] > critical_range[1]) {
            if (roll <= critical_range[0] && roll >= critical_range[1])
              critical_hit = true;
            else if (critical_miss_range != null) {
              // In this mode a one-value miss range means that value or higher, and with no miss
              // range Mapper.csp.criticalMiss() or higher is a miss.
              if (critical_miss_range[0] == critical_miss_range[1])
                critical_miss = roll >= critical_miss_range[1];
              else if (roll >= critical_miss_range[0] && roll <= critical_miss_range[1])
                critical_miss = true;
            } else if (roll >= Mapper.csp.criticalMiss())
                critical_miss = true;
          } else {
            if (roll >= critical_range[0] && roll <= critical_range[1])
              critical_hit = true;
            else if (critical_miss_range != null) {
              if (critical_miss_range[0] == critical_miss_range[1])
                critical_miss = roll >= critical_miss_range[1];
              else if (roll >= critical_miss_range[0] && roll <= critical_miss_range[1])
                critical_miss = true;
            } else if (roll >= Mapper.csp.criticalMiss())
              critical_miss = true;
          }
        } else {
          // When the upper bound equals the default, any roll at or below the lower bound is a
          // hit.
          if (roll <= critical_range[0])
            critical_hit = true;
          else if (critical_miss_range != null) {
            if (critical_miss_range[0] == critical_miss_range[1])
              critical_miss = roll >= critical_miss_range[1];
            else if (roll >= critical_miss_range[0] && roll <= critical_miss_range[1])
              critical_miss = true;
          } else if (roll >= Mapper.csp.criticalMiss())
            critical_miss = true;
        }
      }
    } else if (critical_miss_range != null) {
      // With no hit range only the miss range is checked, using the same direction rules.
      if (Mapper.csp.higherThanACtoHit()) {
        if (critical_miss_range[0] == critical_miss_range[1])
          critical_miss = roll <= critical_miss_range[1];
        else if (roll >= critical_miss_range[0] && roll <= critical_miss_range[1])
          critical_miss = true;
      } else { // lower than AC to hit!
        if (critical_miss_range[0] == critical_miss_range[1])
          critical_miss = roll >= critical_miss_range[1];
        else if (roll >= critical_miss_range[0] && roll <= critical_miss_range[1])
          critical_miss = true;
      }
    }
    return;
  }

  // rolls an "NdM" term for solveFor() and appends the rolls to rs
  private double solveDice(String s, StringBuilder rs) throws Exception {
    // Splits at the first 'd' into a count and a side count, and the count is truncated to whole
    // dice. The rolls are written to rs joined with '+', in parentheses when there is more than
    // one die, so "3d6" might add "(2+5+1)" and return 8.
    double dresult = 0.0D;
    String frstr = new String();
    int idx = s.indexOf('d');
    double left = Double.parseDouble(s.substring(0, idx));
    double right = Double.parseDouble(s.substring(idx + 1));
    int j = 0;
    // Set even when a side count below 1 rolls nothing and the result is 0.
    has_dice = true;
    if (left > 1.0D) frstr += "(";

    if (right >= 1.0D) {
      boolean fake_cancelled = false;
      while (j < (int)left) {
        boolean inc_j = true;
        int r = 0;
        // A fake value comes from a prompt while fake mode is on, or from the icon's pending fake.
        // An empty or cancelled entry turns fake mode off and tries the same die again.
        if ((!fake_cancelled && Mapper.fakeRoll()) || (bi != null && bi.hasPendingFake())) {
          String trs = null;
          if (Mapper.fakeRoll() && !fake_cancelled) {
            Object[] message = new Object[1];
            message[0] = "Enter a fake result for this roll: d"+(int)right;
            trs = (String)JOptionPane.showInputDialog(Mapper.getFrame(), message, "Fake Dice Roll", JOptionPane.PLAIN_MESSAGE, null, null, null);
          } else if (bi != null && bi.hasPendingFake())
            trs = bi.getPendingFake();
          if (trs == null || trs.length() <= 0) {
            Mapper.setFakeRoll(false);
            fake_cancelled = true;
            continue;
          }
          fake_cancelled = false;
          try {
            // Text that is not a number leaves r at 0. A value above the side count is clamped to
            // it.
            r = Integer.parseInt(trs);
          } catch (NumberFormatException nfe) {}
          if (r > right) r = (int)Math.floor(right);
        } else
          r = Mapper.randomNumber.nextInt((int)right + 1);
        // nextInt gives 0 to sides. A 0, random or fake, is discarded and the same slot is drawn
        // again, so random kept values run from 1 to sides.
        if (r == 0) continue;

        // An excluded die uses up its slot but adds nothing.
        if (exclude_above > 0 && r > exclude_above) {  excluded_above++;  j++;  continue;  }
        if (exclude_below > 0 && r < exclude_below) {  excluded_below++;  j++;  continue;  }

        // A plain re-roll discards the die and draws again for the same slot, with no limit on
        // attempts; the discarded die is neither kept nor added.
        if (reroll_above > 0 && r > reroll_above) {  rerolled_above++;  continue;  }  
        if (reroll_below > 0 && r < reroll_below) {  rerolled_below++;  continue;  }
  
        // A save re-roll keeps and adds the die, then rolls one more die. 2d6 with save below 2
        // and rolls 1, 4, 3 gives "(1+4+3)" and 8.
        if (reroll_above_save > 0 && r > reroll_above_save) {  rerolled_above++;  inc_j = false;  }
        else if (reroll_below_save > 0 && r < reroll_below_save) {  rerolled_below++;  inc_j = false;  }
  
        // Success counts are only reported; they do not change the total.
        if (success_above > 0 && r > success_above) succeeded_above++;
        if (success_below > 0 && r < success_below) succeeded_below++;

        checkCritical(r);

        rollList.add(Integer.valueOf(r));
        dresult += r;
        frstr += Integer.toString(r);
        // A '+' follows every die except the last, and also follows a save re-roll, since another
        // die comes after it.
        if (j < (int)left - 1 || !inc_j)
          frstr += "+";
        if (inc_j) j++;
      }
    }
    if (left > 1.0D) frstr += ")";
    rs.append(frstr);
    return dresult;
  }
  
  protected double newSolveDice(double lhs, double rhs, StringBuilder rs) throws Exception {
    // Takes a count and side count that are already numbers. When rs is not null it gets "NdM="
    // and the comma-separated rolls, with "; " between groups: "2d6=3,5; 1d4=2".
    double dresult = 0.0D;
    has_dice = true;

    if (rs != null && rs.length() > 0) rs.append("; ");
    if (rs != null) {
      // Whole numbers are written without decimals, so 2.0 appears as 2.
      if (lhs != 0.0 && Math.IEEEremainder(lhs, Math.floor(lhs)) != 0)
        rs.append(lhs).append("d");
      else 
        rs.append((int)lhs).append("d");
      if (rhs != 0.0 && Math.IEEEremainder(rhs, Math.floor(rhs)) != 0)
        rs.append(rhs).append("=");
      else
        rs.append((int)rhs).append("=");
    }

    if (rhs >= 1.0D) {
      boolean fake_cancelled = false;
      double j = 0.0D;
      // Only the whole part of the count is rolled here: a count of 2.5 rolls two dice in this
      // loop.
      while (j < Math.floor(lhs)) {
        double r = 0.0D;
        boolean inc_j = true;
        // The fake-roll rules match solveDice, but the value is parsed as a double and the prompt
        // adds the full expression when one is set.
        if ((!fake_cancelled && Mapper.fakeRoll()) || (bi != null && bi.hasPendingFake())) {
          String trs = null;
          if (Mapper.fakeRoll() && !fake_cancelled) {
            Object[] message = new Object[1];
            if (rhs != 0.0 && Math.IEEEremainder(rhs, Math.floor(rhs)) != 0)
              message[0] = "Enter a fake result for this roll: d"+rhs;
            else
              message[0] = "Enter a fake result for this roll: d"+(int)rhs;
            if (fullExpr != null) message[0] = message[0].toString()+". Full Expression is "+fullExpr+".";
            trs = (String)JOptionPane.showInputDialog(Mapper.getFrame(), message, "Fake Dice Roll", JOptionPane.PLAIN_MESSAGE, null, null, null);
          } else if (bi != null && bi.hasPendingFake())
            trs = bi.getPendingFake();
          if (trs != null && trs.length() > 0) {
            fake_cancelled = false;
            try {
              // Text that is not a number leaves r at 0 and the same die is asked for again. A
              // value above the side count is clamped to it.
              r = Double.parseDouble(trs);
            } catch (NumberFormatException nfe) {}
            if (r == 0.0D) continue;
            if (r > rhs) r = rhs;
          } else {
            Mapper.setFakeRoll(false);
            fake_cancelled = true;
            continue;
          }
        } else {
          // max_roll gives every die its side count.
          if (max_roll)
            r = rhs;
          else {
            // For a whole side count, truncating (sides + 1) times a value in [0, 1) gives 0 to
            // sides. A 0 is drawn again, so 1d6 yields 1 to 6.
            while (r == 0.0D)
              r = ((int)((rhs + 1.0D) * Mapper.randomNumber.nextDouble()));
          }
        }          

        // The exclude, re-roll and success rules work as in solveDice.
        if (exclude_above > 0 && r > exclude_above) {  excluded_above++;  j++;  continue;  }
        if (exclude_below > 0 && r < exclude_below) {  excluded_below++;  j++;  continue;  }

        if (reroll_above > 0 && r > reroll_above) {  rerolled_above++;  continue;  }  
        if (reroll_below > 0 && r < reroll_below) {  rerolled_below++;  continue;  }
  
        if (reroll_above_save > 0 && r > reroll_above_save) {  rerolled_above++;  inc_j = false;  }
        else if (reroll_below_save > 0 && r < reroll_below_save) {  rerolled_below++;  inc_j = false;  }
  
        if (success_above > 0 && r > success_above) succeeded_above++;
        if (success_below > 0 && r < success_below) succeeded_below++;
        
        checkCritical((int)r);

        // The roll list keeps the value truncated to an int.
        rollList.add(new Integer((int)r));
        dresult += r;
        if (rs != null) {
          if (r != 0.0D && Math.IEEEremainder(r, Math.floor(r)) != 0)
          	rs.append(r);
          else
          	rs.append((int)r);
          // A comma follows every die except the last, and also follows a save re-roll.
          if (j < Math.floor(lhs) - 1 || !inc_j) 
          	rs.append(",");
        }
        if (inc_j) j++;
      }
      // Cleared before the scaled die below, so with max_roll 2.5d6 gives 6 and 6 and then a
      // random d3. It is reset only when the side count is at least 1.
      max_roll = false;

      // A fractional count adds one more die whose sides are scaled by the fraction. 2.5d6 rolls
      // two d6 and then one d3, since 2.5 - 2 is 0.5 and 6*0.5 is 3. A count below 1 rolls only
      // the scaled die: 0.5d6 is one d3.
      double lhs_test = (lhs == 0.0D) ? 0.0D : lhs - Math.floor(lhs);
      // The recursive call uses a count of 1, so it adds one die and stops. A scaled side count
      // below 1, as in 0.1d6, rolls nothing.
      if (lhs_test != 0.0D && !Double.isNaN(lhs_test))
        dresult += newSolveDice(1, rhs * Math.abs(lhs_test), rs);
      
    }
    return dresult;
  }

  private double solveFor(String s, StringBuilder rs) throws Exception, NumberFormatException {
    // Evaluates in two passes. The first turns the text into a list of Double values and Character
    // operators, solving parenthesized parts and dice terms recursively and echoing the expression
    // with its rolls into rs. The second folds * and / from the left and then sums the rest with +
    // and -. For "2d6+3*2" the list becomes [roll, '+', 3, '*', 2], then [roll, '+', 6], then the
    // total.
    byte[] b = s.getBytes();
    int nRun = -1;
    ArrayList<Object> list = new ArrayList<Object>();
    int openP = 0;
    int i, pi = 0;
    for (i = 0; i < b.length; i++) {
      // Only the position of the outermost '(' is kept. The text inside is skipped until its
      // matching ')' and then solved as one sub-expression.
      if (b[i] == '(') {
        if (openP == 0) pi = i;
        openP++;
        rs.append("(");
      } else if (b[i] == ')') {
        openP--;
        if (openP == 0) {
          double result = solveFor(new String(b, pi + 1, i - pi - 1), rs);
          list.add(new Double(result));
        }
        // An empty pair echoes nothing: the '(' already written is removed instead of being
        // closed.
        if (rs.charAt(rs.length()-1) != '(')
          rs.append(')');
        else rs.deleteCharAt(rs.length()-1);
      } else if (openP == 0) {
        if ((b[i] == '.' || (b[i] >= '0' && b[i] <= '9'))) {
          // A number run that ends in 'd' is a dice term and is rolled at once.
          if (nRun == -1) {
            // a number directly followed by 'd' is a dice term
            int j = i + 1;
            while (j < b.length && (b[j] == '.' || (b[j] >= '0' && b[j] <= '9'))) j++;
            if (j < b.length && b[j] == 'd') {
              int tda = j;
              j++;
              double result = 0.0D;
              // Sides in parentheses are solved first: "2d(3+3)" rolls 2d6.
              if (b[j] == '(') {
                int topen = 0;
                for (int tpi = j + 1; j < b.length; j++) {
                  if (b[j] == '(')
                    topen++;
                  else if (b[j] == ')') {
                    topen--;
                    if (topen == 0) {
                      result = solveFor(new String(b, tpi, j - tpi), rs);
                      break;
                    }
                  }
                }
                if (topen != 0) throw new ParseException("mismatched parenthesis");
              } else
                while (j < b.length && (b[j] == '.' || (b[j] >= '0' && b[j] <= '9'))) j++;
              double td;
              // result stays 0 when the sides were a plain number, and the literal text of the
              // term is passed on.
              if (result == 0.0D)
                td = solveDice(new String(b, i, j - i), rs);
              else
                td = solveDice(new String(b, i, tda - i) + Double.toString(result), rs);
              list.add(new Double(td));
              // Moves i to the last character of the term, so the loop's i++ resumes after it.
              i = (b[tda + 1] == '(') ? j : j - 1;
            } else nRun = i;
          }
        } else {
          // An operator ends a pending number: the number is stored and echoed, and i steps back
          // so the operator is read again with no number pending.
          if (nRun != -1) {
            double td = Double.parseDouble(new String(b, nRun, i - nRun));
            list.add(new Double(td));
            if (list.size() > 1 && !(list.get(list.size() - 2) instanceof Character)) {
              if (td == -0)
                rs.append("-0");
              else if (Math.ceil(td) - td == 0)
              	rs.append((int)td);
              else 
              	rs.append(td);
            } else {
              if (Math.ceil(td) - td == 0)
              	rs.append((int)td);
              else 
              	rs.append(td);
            }
            nRun = -1;
            i--;
          } else if (b[i] == 'd') {
            // A 'd' with no number of its own takes its count from the last list value when that
            // is a number, or 1 otherwise. "(1+1)d6" rolls 2d6 and replaces the 2, and "d20" rolls
            // one die.
            boolean no_remove = false;
            double td;
            try {
              td = ((Double)list.get(list.size() - 1)).doubleValue();
            } catch (ClassCastException cce) {
              td = 1.0;
              no_remove = true;
            } catch (IndexOutOfBoundsException ioobe) {
              td = 1.0;
              no_remove = true;
            }
            int j = i + 1;
            double result = 0.0D;
            if (b[j] == '(') {
              int topen = 0;
              while (j < b.length) {
                if (b[j] == '(')
                  topen++;
                else if (b[j] == ')') {
                  topen--;
                  if (topen == 0) {
                    result = solveFor(new String(b, i + 2, j - (i + 2)), rs);
                    break;
                  }
                }
                j++;
              }
              if (topen != 0) throw new ParseException("mismatched parenthesis");
            } else
              for (; j < b.length && (b[j] == '.' || (b[j] >= '0' && b[j] <= '9')); j++);
            // The count is truncated to whole dice.
            if (result == 0.0D)
              td = solveDice(Integer.toString((int)td)+"d"+new String(b, i + 1, j - (i + 1)), rs);
            else
              td = solveDice(Integer.toString((int)td)+"d"+Double.toString(result), rs);
            if (!no_remove)
              list.remove(list.size() - 1);
            list.add(new Double(td));
            i = (b[i + 1] == '(') ? j : j - 1;
          } else if (b[i] == '*' || b[i] == '/') {
            list.add(new Character((char)b[i]));
            rs.append((char)b[i]);
          } else if (b[i] == '-') {
            // A '-' is an operator when it ends the text, is followed by '-', or its digits are
            // followed by '(', 'd', ')' or '+'. Otherwise it starts a signed number: "5-3" becomes
            // [5, -3], which the final pass sums to 2. "5-3*2" becomes [5, -3, '*', 2], then [5,
            // -6], then -1.
            int j = i + 1;
            if (j >= b.length || b[j] == '-') {
              list.add(new Character((char)b[i]));
              rs.append((char)b[i]);
            } else {
              while (j < b.length && b[j] >= '0' && b[j] <= '9') j++;
              if (j < b.length && (b[j] == '(' || b[j] == 'd' || b[j] == ')' || b[j] == '+')) {
                list.add(new Character((char)b[i]));
                rs.append((char)b[i]);
              } else
                nRun = i;
            }
          } else if (b[i] == '+') {
            // A '+' is stored only after a number value, so a leading '+' is dropped. A '+'
            // directly followed by any other character, such as the '-' in "3+-2", is skipped,
            // which leaves [3, -2] and a total of 1.
            int j = i + 1;
            if (j >= b.length || b[j] == '+') {
              if (list.size() > 0 && (list.get(list.size() - 1) instanceof Double)) {
                list.add(new Character((char)b[i]));
                rs.append((char)b[i]);
              }
            } else {
              while (j < b.length && (b[j] == '.' || (b[j] >= '0' && b[j] <= '9'))) j++;
              if (j >= b.length || b[j] == '(' || b[j] == 'd' || b[j] == ')' || j != i + 1) {
                if (list.size() > 0 && (list.get(list.size() - 1) instanceof Double)) {
                  list.add(new Character((char)b[i]));
                  rs.append((char)b[i]);
                }
              } else
                nRun = -1;
            }
          } else
            throw new ParseException("unexpected character: " +new String(b, i, b.length - i));
        }
      }
    }
    
    if (openP != 0) throw new ParseException("mismatched parenthesis");
    // A number still pending at the end of the text is stored and echoed here.
    if (nRun != -1) {
      double td = Double.parseDouble(new String(b, nRun, i - nRun));
      list.add(new Double(td));
      if (list.size() > 1 && !(list.get(list.size() - 2) instanceof Character)) {
        if (td == -0)
          rs.append("-0");
        else if (Math.ceil(td) - td == 0)
        	rs.append((int)td);
        else 
        	rs.append(td);
      } else {
        if (Math.ceil(td) - td == 0)
        	rs.append((int)td);
        else 
        	rs.append(td);
      }
    }

    
    // Folds * and / from the left: [8, '/', 2, '*', 3] becomes [4, '*', 3] and then [12]. A '*' or
    // '/' at the start is ignored, and the value after it is kept.
    double dresult = 0.0D;
    i = 0;
    while (i < list.size()) {
      Object o = list.get(i);
      if (o instanceof Double) {
        i++;
        continue;
      } else {
        if (i == 0 || (list.get(i - 1) instanceof Double)) {
          int x = i + 1;
          // An operator needs a number value right after it; at the end of the list or before
          // another operator, this raises ParseException.
          if (x >= list.size()) throw new ParseException("unexpected type: " + o);
          double left;
          if (i == 0)
            left = 0.0D;
          else
            left = ((Double)list.get(i - 1)).doubleValue();
          Object oo = list.get(x);
          if (!(oo instanceof Double)) throw new ParseException("unexpected character: " + oo);
          double right = ((Double)oo).doubleValue();

          char c = ((Character)o).charValue();
          dresult = 0.0D;
          if (c == '*') {
            if (i == 0)
              dresult = right;
            else
              dresult = left * right;
          } else if (c == '/') {
            if (i == 0)
              dresult = right;
            else
              dresult = left / right;
          } else if (c == '+' || c == '-') {
            // + and - wait for the final pass.
            i++;
            continue;
          }
          // The three items collapse into one at i - 1. i is not advanced, because index i now
          // holds the next item.
          list.remove(x);
          list.remove(i);
          if (i > 0) {
            list.remove(i-1);
            list.add(i - 1, new Double(dresult));
          } else list.add(0, new Double(dresult));
          continue;
        }
        throw new ParseException("unexpected type: " + o);
      }
    }
      
    i = 0;
    dresult = 0.0D;
    // Final pass: numbers are added, and each operator applies to the number after it. Adjacent
    // numbers with no operator between them are added, which is how a signed number such as -3
    // takes effect.
    while (i < list.size()) {
      Object o = list.get(i);
      if (o instanceof Double) {
        double td = ((Double)o).doubleValue();
        dresult += td;
        i++;
      } else {
        double right = ((Double)list.get(i + 1)).doubleValue();
        char c = ((Character)o).charValue();
        if (c == '+')
          dresult += right;
        else if (c == '-')
          dresult -= right;
        i += 2;
      }
    }
    
    list.clear();
    return dresult;
  }
  
  /**
   * Parses the hit range and multiplier. When Mapper.csp.criticalHit() returns -1, criticals are
   * off and both stay null. Empty text uses that default value as a one-value range, with the
   * default multiplier.
   */
  public void setCriticalRange(String cr) {
    if (cr == null || cr.length() == 0) {
      if (Mapper.csp.criticalHit() != -1) {
        critical_range = new int[2];
        critical_range[0] = Mapper.csp.criticalHit();
        critical_range[1] = Mapper.csp.criticalHit();
        critical_mult = Mapper.csp.criticalMultiplier();
      } else {
        critical_range = null;
        critical_mult = null;
      }
    } else if (Mapper.csp.criticalHit() != -1) {
      // The low-high/multiplier form: "19-20/x2" gives {19,20} and "x2". A low bound that is not a
      // number falls back to the default. The '/' part is required: without it the substring call
      // throws and the range and multiplier are cleared, and a bad upper bound falls back to the
      // defaults.
      if ((cr.charAt(0) != 'x' && cr.charAt(0) != 'X') && cr.indexOf('-') != -1) {
        if (cr.indexOf('-') != -1) {
          int d = cr.indexOf('-');
          try {
            critical_range = new int[2];
            try {
              critical_range[0] = Integer.parseInt(cr.substring(0, d));
            } catch (NumberFormatException nfe) {
              critical_range[0] = Mapper.csp.criticalHit();
            }
            try {
              critical_range[1] = Integer.parseInt(cr.substring(d + 1, cr.indexOf('/')));
              critical_mult = cr.substring(cr.indexOf('/') + 1);
            } catch (NumberFormatException nfe) {
              critical_range[1] = Mapper.csp.criticalHit();
              critical_mult = Mapper.csp.criticalMultiplier();
            }
          } catch (StringIndexOutOfBoundsException sioobe) {
            critical_range = null;
            critical_mult = null;
          }
        }
      } else {
        // Text that starts with 'x' or has no '-' is a multiplier only: "x3" keeps the default
        // one-value range with the multiplier "x3".
        critical_range = new int[2];
        critical_range[0] = Mapper.csp.criticalHit();
        critical_range[1] = Mapper.csp.criticalHit();
        critical_mult = cr;
      }
    } else {
      critical_range = null;
      critical_mult = null;
    }
  }
  
  /**
   * Follows the rules of setCriticalRange for the miss range, except that an absent multiplier is
   * the empty string rather than null.
   */
  public void setCriticalMissRange(String cr) {
    if (cr == null || cr.length() == 0) {
      if (Mapper.csp.criticalMiss() != -1) {
        critical_miss_range = new int[2];
        critical_miss_range[0] = Mapper.csp.criticalMiss();
        critical_miss_range[1] = Mapper.csp.criticalMiss();
        critical_miss_mult = "";
      } else {
        critical_miss_range = null;
        critical_miss_mult = "";
      }
    } else if (Mapper.csp.criticalMiss() != -1) {
        if ((cr.charAt(0) != 'x' && cr.charAt(0) != 'X') && cr.indexOf('-') != -1) {
        if (cr.indexOf('-') != -1) {
          int d = cr.indexOf('-');
          try {
            critical_miss_range = new int[2];
            try {
              critical_miss_range[0] = Integer.parseInt(cr.substring(0, d));
            } catch (NumberFormatException nfe) {
              critical_miss_range[0] = Mapper.csp.criticalMiss();
            }
            // Here the '/' part is optional: "1-2" gives {1,2} with an empty multiplier. A bad
            // upper bound before a '/' falls back to the default miss value and
            // Mapper.csp.criticalMultiplier().
            int ml = cr.indexOf('/');
            if (ml != -1) {
              try {
                critical_miss_range[1] = Integer.parseInt(cr.substring(d + 1, ml));
                critical_miss_mult = cr.substring(ml + 1);
              } catch (NumberFormatException nfe) {
                critical_miss_range[1] = Mapper.csp.criticalMiss();
                critical_miss_mult = Mapper.csp.criticalMultiplier();
              }
            } else {
              try {
                critical_miss_range[1] = Integer.parseInt(cr.substring(d + 1));
              } catch (NumberFormatException nfe) {
                critical_miss_range[1] = Mapper.csp.criticalMiss();
              }
              critical_miss_mult = "";
            }
          } catch (StringIndexOutOfBoundsException sioobe) {
            critical_miss_range = null;
            critical_miss_mult = "";
          }
        }
      } else {
        critical_miss_range = new int[2];
        critical_miss_range[0] = Mapper.csp.criticalMiss();
        critical_miss_range[1] = Mapper.csp.criticalMiss();
        critical_miss_mult = cr;
      }
    } else {
      critical_miss_range = null;
      critical_miss_mult = "";
    }
  }

  
  /**
   * Entries are tried in the order they were added, and the first match wins. Codes -2, -1, 0, 1
   * and 2 mean <=, <, ==, > and >= against the entry's number. == compares the double value, so
   * 7.5 never matches 7.
   */
  private String addResultMap(double r, boolean toList, boolean hide_die) {
    Iterator it = resultMapList.iterator();
    String rs = null;
    while (it.hasNext() && rs == null) {
      Object[] o = (Object[])it.next();
      int t = ((Integer)o[0]).intValue();
      int n = ((Integer)o[1]).intValue();
      String l = (String)o[2];
      switch (t) {
        case -2:  if (r <= n) rs = l;  break;
        case -1:  if (r <  n) rs = l;  break;
        case  0:  if (r == n) rs = l;  break;
        case  1:  if (r >  n) rs = l;  break;
        case  2:  if (r >= n) rs = l;  break;
      }          
    }
    // In a matched label, '#' starts an effect name and '@' starts a sound name, each running to
    // the other marker or to the end. "Hit#glow@clang" leaves "Hit", adds the effect "glow" and
    // the sound "sounds/clang", and the reverse order gives the same. Effects and sounds are
    // recorded only when toList is true.
    if (rs != null) {
      int fx = rs.indexOf('#');
      int snd = rs.indexOf('@');
      String s;
      if (fx != -1) {
        if (snd > fx) {
          s = rs.substring(fx + 1, snd);
          rs = rs.substring(0, fx) + rs.substring(snd, rs.length());
          // After the effect is cut out, the '@' sits where the '#' was.
          snd = fx;
        } else {
          s = rs.substring(fx + 1, rs.length());
          rs = rs.substring(0, fx);
        }
        if (toList) resultEffectList.add(s);
      }
      if (snd != -1) {
        if (fx > snd) {
          s = rs.substring(snd + 1, fx);
          rs = rs.substring(0, snd) + rs.substring(fx, rs.length());
        } else {
          s = rs.substring(snd + 1, rs.length());
          rs = rs.substring(0, snd);
        }
        if (toList) resultSoundList.add("sounds/"+s);
      }
      // A label starting with '$' came from @"..." in the map: it is played as a sound and also
      // shown without the '$'.
      if (rs.length() > 0 && rs.charAt(0) == '$') {
        if (toList) resultSoundList.add("sounds/"+rs.substring(1));
        // " -- " separates the label from the shown value; when the value is hidden, the label
        // stands alone.
        return ((hide_die) ? "" : " -- ") + rs.substring(1);
      } else if (rs.length() > 0) {
        return ((hide_die) ? "" : " -- ") + rs;
      }
    }
    return "";
  }

  private void parseResultExpr(String s) throws ParseException {
    // Parses one rule of the form [<|>|<=|>=]numbers=[@]"label". With no < or >, the rule is an
    // exact match, and the numbers may be a comma list and a dash range: 1,2,5-6="x" adds entries
    // for 1, 2, 5 and 6. A dash before any digits makes the number negative, as in -3="x".
    boolean eq = false, lt = false, gt = false, snd = false;
    int eidx, lidx, idx = 0;
    
    if (s.charAt(idx) == '<') {
      lt = true;  idx++;
    } else if (s.charAt(idx) == '>') {
      gt = true;  idx++;
    }
    if (lt || gt) {
      if (s.charAt(idx) == '=') {
        eq = true;  idx++;
      }
    }
    // The first '=' after the comparison ends the numbers, and any spaces after it are skipped.
    if ((eidx = s.indexOf('=', idx)) == -1) throw new ParseException("no assignment in result map");
    
    idx = eidx + 1;
    while (s.charAt(idx) == ' ') idx++;
    
    if (s.charAt(idx) == '@') {
      snd = true;  idx++;
    }
    // The label must be in double quotes, and text after the closing quote is ignored.
    if (s.charAt(idx) == '"') {
      idx++;
      if ((lidx = s.indexOf('"', idx)) == -1) throw new ParseException("missing quotations in result map");
      
      String label;
      if (snd)
        label = "$" + s.substring(idx, lidx);
      else 
        label = s.substring(idx, lidx);
      
      // Restarts at the first number, past the comparison sign.
      idx = 0;
      if (s.charAt(idx) == '<' || s.charAt(idx) == '>') {
        idx++;
        if (s.charAt(idx) == '=')
          idx++;
      }

      if (!lt && !gt)
        eq = true;

      int n, nRun = -1, lnum = -1, rnum = -1;
      byte[] b = s.getBytes();
      // Only digits, commas and dashes count before the '='; other characters are skipped.
      for (lidx = idx; lidx < eidx; lidx++) {
        if ((b[lidx] >= '0' && b[lidx] <= '9')) {
          if (nRun == -1) nRun = lidx;
          continue;
        } else if (b[lidx] == ',') {
          // Commas are allowed only for exact matches and only after a number.
          if (nRun == -1 || ! eq)
            throw new ParseException("invalid comma placement");
          try {
            n = Integer.parseInt(s.substring(nRun, lidx));
          } catch (NumberFormatException nfe) {  
            throw new ParseException("invalid number");
          }
          Object[] o = new Object[3];
          o[0] = new Integer(0);
          o[1] = new Integer(n);
          o[2] = label;
          resultMapList.add(o);
          nRun = -1;  continue;
        } else if (b[lidx] == '-') {
          if (nRun == -1 && eq && lnum == -1) {
            nRun = lidx;  continue;
          } else if (nRun != -1 && eq && lnum == -1) {
            try {
              lnum = Integer.parseInt(s.substring(nRun, lidx));
            } catch (NumberFormatException nfe) {
              throw new ParseException("invalid number");
            }
            nRun = -1;  continue;
          } else {
            throw new ParseException("invalid dash placement");
          }
        }
      }
      // No number before the '=' means 0, so >="x" matches 0 and up.
      if (nRun == -1) {
        rnum = 0;
      } else {
        try {
          rnum = Integer.parseInt(s.substring(nRun, lidx));
        } catch (NumberFormatException nfe) {
          throw new ParseException("invalid number");
        }
      }
      if (lnum != -1) {
        // Adds one exact entry per value in the range, both ends included. If the low end is above
        // the high end, nothing is added.
        while (lnum <= rnum) {
          Object[] o = new Object[3];
          o[0] = new Integer(0);
          o[1] = new Integer(lnum);
          o[2] = label;
          resultMapList.add(o);
          lnum++;
        }
      } else {
        Object[] o = new Object[3];
        int c = 0;
        // lt gives -1 and <= gives -2; gt gives 1 and >= gives 2; otherwise the code stays 0 for
        // ==.
        if (lt) {
          c = -1;
          if (eq) c--;
        } else if (gt) {
          c = 1;
          if (eq) c++;
        }
        o[0] = new Integer(c);
        o[1] = new Integer(rnum);
        o[2] = label;
        resultMapList.add(o);
      }
    } else {
      throw new ParseException("invalid label assignment");
    }
  }
  
  private void createResultMap(String s) throws ParseException {
    // Splits the map on ';', skips spaces after each separator, and parses each rule in order.
    // addResultMap takes the first match, so order matters: with <5="low"; <10="mid", a 3 gives
    // "low".
    int idx, lidx = 0;
    while ((idx = s.indexOf(';', lidx)) != -1) {
      parseResultExpr(s.substring(lidx, idx));
      lidx = idx + 1;
      while (lidx < s.length() && s.charAt(lidx) == ' ') lidx++;
    }  // get last or only one here
    if (lidx < s.length()) parseResultExpr(s.substring(lidx));
  }

}
