package com.raltaRen.Werks.parser;

import static com.raltaRen.Werks.ProgramRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltaRen.Werks.ProgramRun;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.ChatText;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.RollButton;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.panels.RollPanel;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;
import org.junit.BeforeClass;
import org.junit.Test;

public class DiceParserTest {

  private static CharacterIcon orc;

  /** The Master with one character (the shipped definition: d20 initiative, field "init" +0). */
  @BeforeClass
  public static void startMasterWithCharacter() throws Exception {
    TopLevel top = ProgramRun.master();
    File face = new File(System.getProperty("user.home"), "orc.png");
    ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", face);
    orc = ProgramRun.onEdt(() -> {
      top.cTree.setSelectionPath(new TreePath(top.getRootForType(150).getPath()));
      CharacterIcon c = new CharacterIcon();
      c.imageList.add(face.getPath());
      c.currentImage = 0;
      c.setName("Orc");
      top.addIcon(null, c);
      return c;
    });
  }

  /** A parser set up as RollDice sets one up for the orc's roll of text. */
  private static DiceParser parse(DiceExpression de, String text) {
    DiceParser dp = new DiceParser();
    dp.setPlaySound(false);
    dp.setup(orc, de);
    dp.parse(text, de.getTitle());
    return dp;
  }

  private static DiceParser parse(String text) {
    return parse(new DiceExpression("Test", text), text);
  }

  private static int chatLines() throws Exception {
    return ProgramRun.onEdt(() -> ((Object[]) Mapper.chatPanel.getChatHistory()).length);
  }

  private static String chatLine(int index) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (chatLines() <= index) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no chat line");
      Thread.sleep(5);
    }
    return ProgramRun.onEdt(() -> ((ChatText) ((Object[]) Mapper.chatPanel.getChatHistory())[index]).txt);
  }

  // The Master rolls the orc's initiative from its dice menu: each roll reaches the chat as a d20
  // total (init +0), and over many rolls every face from 1 to 20 comes up and nothing else.
  @Test
  public void masterRollsInitiativeIntoTheChat() throws Exception {
    DiceExpression init = orc.findExpression(null, 1);
    assertEquals("{d20+0}", init.getExpr());
    Set<Integer> seen = new TreeSet<>();
    for (int i = 0; i < 300; i++) {
      int n = chatLines();
      new RollDice(init, orc).rollDice(true);
      String line = chatLine(n);
      assertTrue(line, line.contains("Orc") && line.contains("[1d20="));
      Matcher m = Pattern.compile("<b><u>(-?\\d+)</u></b>").matcher(line);
      assertTrue(line, m.find());
      seen.add(Integer.valueOf(m.group(1)));
    }
    Set<Integer> faces = new TreeSet<>();
    for (int i = 1; i <= 20; i++) faces.add(i);
    assertEquals(faces, seen);
  }

  // In the orc's dice panel the Master types the target >100 and the append +100, then rolls
  // initiative (a 7 on the d20): the appended +100 counts, so 107 succeeds against 100.
  @Test
  public void dicePanelTargetValueKeepsTheAppend() throws Exception {
    ProgramRun.onEdt(() -> orc.showQDD(true));
    DiceDialog dd = ProgramRun.waitFor("the dice panel", DiceDialog::getCurrentDialog);
    int n = chatLines();
    ProgramRun.onEdt(() -> {
      find(ProgramRun.button(dd, "Target:").getParent(), JTextField.class).setText(">100");
      find(ProgramRun.button(dd, "Append:").getParent(), JTextField.class).setText("+100");
      dd.setTargetToggle(true);
      dd.setAddToggle(true);
      orc.setPendingFake("7", false);
      for (RollPanel rp : ProgramRun.all(dd, RollPanel.class)) {
        if (find(rp, JLabel.class).getText().contains("Initiative")) find(rp, RollButton.class).doClick(0);
      }
      return null;
    });
    String line = chatLine(n);
    ProgramRun.onEdt(() -> orc.showQDD(false));
    assertTrue(line, line.contains("<b><u>107</u></b>") && line.contains("ROLL SUCCEEDED"));
  }

  // An attack whose expression holds its own target value (100), rolled with +100 typed in the
  // dice panel's Atk Append: the +100 counts, so a 7 on the d20 makes 107 and succeeds.
  @Test
  public void attackAppendCountsAgainstTheExpressionsTargetValue() throws Exception {
    ProgramRun.onEdt(() -> orc.showQDD(true));
    DiceDialog dd = ProgramRun.waitFor("the dice panel", DiceDialog::getCurrentDialog);
    DiceExpression atk = new DiceExpression(orc.findExpression(null, 1));
    atk.setType(DiceExpression.T_Attack);
    atk.setTargetValue("100");
    int n = chatLines();
    ProgramRun.onEdt(() -> {
      for (JLabel l : ProgramRun.all(dd, JLabel.class)) {
        if ("Atk Append:".equals(l.getText())) find(l.getParent(), JTextField.class).setText("+100");
      }
      orc.setPendingFake("7", false);
      RollDice rd = new RollDice(atk, orc);
      rd.setDiceDialog(dd);
      rd.rollDice(true);
      return null;
    });
    String line = chatLine(n);
    ProgramRun.onEdt(() -> orc.showQDD(false));
    assertTrue(line, line.contains("<b><u>107</u></b>") && line.contains("ROLL SUCCEEDED"));
  }

  // Dice of one side give fixed values: counts, precedence, brackets, signs, spaces and case.
  @Test
  public void fixedDiceFollowTheArithmeticRules() {
    assertEquals(5, parse("{3d1*2-1}").getIntResult());
    assertEquals(7, parse("{1d1+2*3}").getIntResult());
    assertEquals(9, parse("{(1d1+2)*3}").getIntResult());
    assertEquals(3, parse("{ 2 D1 + 1 }").getIntResult());
    assertEquals(5, parse("{d1+4}").getIntResult());
    assertEquals(-1, parse("{3-5+1}").getIntResult());
    assertEquals(-6, parse("{2*-3}").getIntResult());
    DiceParser half = parse("{5d1/2}");
    assertEquals(2.5, half.getDoubleResult(), 0);
    assertEquals("<b><u>2.5</u></b>", half.getResult());
  }

  // What the dice panel and the expression add to a roll: a modifier acts on the whole
  // expression, the remainder rules round a fraction and a minimum lifts a low total.
  @Test
  public void modifiersActOnTheWholeResult() {
    DiceParser dp = new DiceParser();
    dp.setAppendExpr("-1");
    dp.parse("{2d1*3[>=5=\"hit\"]}", "Attack");
    assertEquals(5, dp.getIntResult());
    assertTrue(dp.getResult(), dp.getResult().endsWith(" -- hit"));

    DiceExpression de = new DiceExpression("Half", "{7d1/2}");
    de.setDiscardRemainder(true);
    assertEquals(3, parse(de, de.getExpr()).getIntResult());
    de = new DiceExpression("Half", "{7d1/2}");
    de.setRemainderRoundUp(true);
    assertEquals(4, parse(de, de.getExpr()).getIntResult());
    de = new DiceExpression("Low", "{1d1-4}");
    de.setMinValue(1);
    assertEquals(1, parse(de, de.getExpr()).getIntResult());
  }

  // How a sheet field takes an effect's modifier (CSParser.applyModifiers): the numbers are summed
  // while each dice term, with its count, and any product with dice stay as they are.
  @Test
  public void modifierFoldsIntoAFieldBesideItsDice() {
    assertEquals("+2", new DiceParserBase().basicExpression("+0+2.0"));
    assertEquals("1d20+3", new DiceParserBase().basicExpression("1d20+5-2"));
    assertEquals("1d8-1", new DiceParserBase().basicExpression("1d8-2+1.0"));
    assertEquals("2+1d6+3", new DiceParserBase().basicExpression("2+1d6+3"));
    assertEquals("2d6*2+1", new DiceParserBase().basicExpression("2d6*2+1"));
  }

  // A bracketed field whose sum follows a product with dice keeps the '+' before the sum.
  @Test
  public void bracketedFieldKeepsTheSignBeforeItsSum() {
    assertEquals("(1d6*2+5)", new DiceParserBase().basicExpression("(1d6*2+2+3)"));
  }

  // A fractional count adds one die of that fraction of the size: half a d2 is a d1 (as a sheet
  // rolls it), and 1.75d4 is a d4 and a d3 (fixed at 4 and 3).
  @Test(timeout = 20000)
  public void fractionalCountAddsAScaledDie() {
    assertEquals(1, new DiceParserBase().newExpressionAsInt("0.5d2", false));
    assertEquals(7, fixed(new DiceExpression("Part", "{1.75d4}"), "4 3").getIntResult());
  }

  // A text with several expressions keeps its words and gives one result per expression; a text
  // without any keeps itself, and a bare number is its own result.
  @Test
  public void severalExpressionsInOneText() {
    DiceParser dp = parse("Hit {1d1+4} for {2d1} damage");
    assertEquals("Hit <b><u>5</u></b> for <b><u>2</u></b> damage", dp.getResult());
    assertEquals("Hit (1d1+4) [1d1=1] <b><u>5</u></b> for (2d1) [2d1=1,1] <b><u>2</u></b> damage", dp.getFullResult());
    assertEquals(2, dp.getNumExprs());
    assertEquals(5, dp.getIntResult(1));
    assertEquals(2, dp.getIntResult(2));

    dp = parse("no dice here");
    assertEquals("no dice here", dp.getResult());
    assertEquals(0, dp.getNumExprs());
    assertEquals(17, parse("17").getIntResult());
  }

  // A result map labels the total: the first matching entry wins; lists, ranges and negative
  // numbers; '*' hides the roll, '#' names an effect to apply.
  @Test
  public void resultMapLabelsTheTotal() {
    String map = "[>=15=\"hit\"; <15=\"miss\"]";
    assertEquals("<b><u>15</u></b> -- hit", parse("{1d1+14" + map + "}").getResult());
    assertEquals("<b><u>14</u></b> -- miss", parse("{1d1+13" + map + "}").getResult());
    assertEquals("<b><u>1</u></b> -- high", parse("{1d1[>=1=\"high\";1=\"one\"]}").getResult());
    assertTrue(parse("{2d1[1,2=\"low\"]}").getResult().endsWith(" -- low"));
    assertTrue(parse("{4d1[3-5=\"mid\"]}").getResult().endsWith(" -- mid"));
    assertTrue(parse("{1d1-3[-2,-1=\"below\"]}").getResult().endsWith(" -- below"));

    DiceParser hidden = parse("{1d1[*1=\"one\"]}");
    assertEquals("one", hidden.getResult());
    assertEquals("one", hidden.getFullResult());

    DiceParser fx = parse("{1d1[1=\"Blessed#Bless\"]}");
    assertEquals("<b><u>1</u></b> -- Blessed", fx.getResult());
    assertEquals(Arrays.asList("Bless"), fx.getEffects());
  }

  // A result map may end with its separator, and a label may name an effect and then a sound:
  // the roll still gets its label, effect and sound.
  @Test
  public void resultMapWithTrailingSeparatorOrEffectAndSound() {
    assertEquals("<b><u>1</u></b> -- one", parse("{1d1[1=\"one\";]}").getResult());
    DiceParser fx = parse("{1d1[1=\"Blessed#Bless@chime.wav\"]}");
    assertEquals("<b><u>1</u></b> -- Blessed", fx.getResult());
    assertEquals(Arrays.asList("Bless"), fx.getEffects());
  }

  // What the chat shows for a broken expression or result map, instead of a roll.
  @Test
  public void brokenExpressionsReportAnError() {
    DiceParser dp = parse("{1d20[>=15=\"hit\"}");
    assertEquals("Parse Error: unmatched bracket", dp.getResult());
    assertEquals("Parse Error: unmatched bracket", dp.getFullResult());
    assertEquals(0, dp.getNumExprs());

    dp = parse("{1d20[15]}");
    assertTrue(dp.getResult(), dp.getResult().startsWith("Parse Error: ") && dp.getResult().endsWith("no assignment in result map"));
    dp = parse("{1d20[>=15=hit]}");
    assertTrue(dp.getResult(), dp.getResult().endsWith("invalid label assignment"));

    assertEquals(-1, parse("{1d1+x}").getIntResult());
  }

  // An expression's roll rules, with the dice fixed by the Master's pending fakes: excluded dice
  // count but add nothing, re-rolled ones are rolled again, "save" re-rolls keep the die and add
  // one more, and successes are counted.
  @Test
  public void rollRulesOfAnExpression() {
    DiceExpression de = new DiceExpression("Rule", "{3d6}");
    de.setExcludeAbove(5);
    DiceParser dp = fixed(de, "6 2 5");
    assertEquals(7, dp.getIntResult());
    assertTrue(dp.getFullResult(), dp.getFullResult().endsWith("[1 roll above 5 excluded]"));

    de = new DiceExpression("Rule", "{3d6}");
    de.setRerollBelow(2);
    dp = fixed(de, "1 4 3 2");
    assertEquals(9, dp.getIntResult());
    assertTrue(dp.getFullResult(), dp.getFullResult().endsWith("[1 roll below 2 re-rolled]"));

    de = new DiceExpression("Rule", "{3d6}");
    de.setRerollAboveSave(5);
    assertEquals(12, fixed(de, "6 1 2 3").getIntResult());

    de = new DiceExpression("Rule", "{3d6}");
    de.setSuccessAbove(4);
    assertTrue(fixed(de, "5 6 1").getFullResult().endsWith("[2 rolls above 4 succeeded]"));
    assertFalse(orc.hasPendingFake());
  }

  private static DiceParser fixed(DiceExpression de, String fakes) {
    for (String f : fakes.split(" ")) orc.setPendingFake(f, false);
    return parse(de, de.getExpr());
  }

  // A parser used for a second roll (as RollDice does for each attack of a quantity) gives the
  // die of that roll, not of the first.
  @Test
  public void secondParseGivesItsOwnDie() {
    DiceExpression de = new DiceExpression("Attack", "{1d20}");
    DiceParser dp = fixed(de, "20");
    assertEquals(20, dp.getRollResult(1));
    orc.setPendingFake("5", false);
    dp.parse(de.getExpr(), de.getTitle());
    assertEquals(5, dp.getRollResult(1));
  }

  // A pending fake set for the orc is capped at the die's size and used for one die only.
  @Test
  public void pendingFakeIsCappedAndUsedOnce() {
    orc.setPendingFake("25", false);
    DiceParser dp = parse("{1d20+1}");
    assertEquals(21, dp.getIntResult());
    assertFalse(orc.hasPendingFake());
  }

  // The Master's fake mode (the dice dialog's Fake box) asks for each die, caps the answer at the
  // die's size and ends with the parse; held by a roll in progress, it outlasts the parse.
  @Test
  public void fakeModeLastsForOneParse() throws Exception {
    Mapper.setFakeRoll(true);
    CompletableFuture<DiceParser> roll = CompletableFuture.supplyAsync(() -> parse("{1d6+1d20}"));
    answerFake("4");
    answerFake("99");
    assertEquals(24, roll.get(10, TimeUnit.SECONDS).getIntResult());
    assertFalse(Mapper.fakeRoll());

    Mapper.setFakeRoll(true);
    Mapper.suppressFakeReset(true);
    try {
      roll = CompletableFuture.supplyAsync(() -> parse("{1d6}"));
      answerFake("2");
      assertEquals(2, roll.get(10, TimeUnit.SECONDS).getIntResult());
      assertTrue(Mapper.fakeRoll());
    } finally {
      Mapper.suppressFakeReset(false);
      Mapper.setFakeRoll(false);
    }
  }

  /** Types value into the "Fake Dice Roll" prompt and presses OK. */
  private static void answerFake(String value) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!ProgramRun.onEdt(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && "Fake Dice Roll".equals(((JDialog) w).getTitle())) {
          find(w, JTextField.class, null).setText(value);
          find(w, JButton.class, "OK").doClick();
          return true;
        }
      }
      return false;
    })) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no fake prompt");
      Thread.sleep(20);
    }
  }
}
