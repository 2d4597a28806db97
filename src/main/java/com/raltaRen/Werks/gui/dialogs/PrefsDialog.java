/*
 * Builds and runs a modal preferences dialog that edits the shared Config held in Mapper.config,
 * with extra master-only options shown when the raltaRen.isMaster system property is true. The
 * constructor copies colours from the config, builds the option check boxes and the labelled rows
 * into one striped GridBag panel, and sizes the dialog; callers then call showDialog, which blocks
 * while the dialog is visible. OK runs okayAction, which checks the typed numbers, paths and
 * session name and sets accepted only when every check passes; Cancel, Escape and the window close
 * button just hide and dispose. After the dialog closes, showDialog writes every control back into
 * the config when accepted is true. A filter field rebuilds the panel so that only rows whose text
 * or tooltip contains the typed text are shown.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.conf.Config;
import com.raltaRen.Werks.def.FileDialogField;
import com.raltaRen.Werks.gui.components.FilterField;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PrefsDialog extends MyDialog
{
  /**
   * Set by okayAction once every check passes; showDialog reads it after the modal dialog closes
   * to decide whether to write the controls back, and returns it. It stays false on Cancel, Escape
   * or window close.
   */
  private boolean accepted = false;

  /**
   * Auto-save choices shown to a master. The entry index is what matters: the constructor and
   * showDialog map indices 0 to 4 to delays of 0, 60000, 180000, 300000 and 600000 milliseconds,
   * so index 2 stands for 180000 ms, three minutes.
   */
  private static final String[] asList = {"Disabled", "1 minute", "3 minutes", "5 minutes", "10 minutes"};

  /**
   * Character sheet button positions. showDialog saves the chosen entry lower-cased, so "Left" is
   * stored as "left", which matches the strings the constructor compares against.
   */
  private static final String[] csblList = {"Top", "Bottom", "Left", "Right"};

  /**
   * Display text for both font-size combos. It must stay index-aligned with ifsList, which holds
   * the numbers actually saved.
   */
  private static final String[] fsList = {"9", "10", "12 (default)", "14", "16", "18", "20", "24", "30"};

  /**
   * Point sizes parallel to fsList: combo index 2 ("12 (default)") saves 12, and index 8 saves 30.
   * Adding an entry to one array but not the other would save the wrong size or index past the end
   * of this array.
   */
  private static final int[] ifsList = {9, 10, 12, 14, 16, 18, 20, 24, 30};

  /**
   * Background for shaded alternate rows when the config is not in new render mode; new render
   * mode uses dark gray instead.
   */
  private static final Color oldStripeColour = new Color(212,255,255);

  /**
   * Working copies of the colours. The Set color buttons replace them, and showDialog writes them
   * back only on accept. The seven master-only colours stay null for a player.
   */
  private Color chatColour, bgColour, atkColour, dmgColour, emColour, healColour, rollColour, spellColour, exprColour;

  /**
   * Option check boxes. Many exist only in one mode or under a condition such as Bonjour support
   * or askScale being off, and stay null otherwise. showDialog therefore reads each one only under
   * the same condition that created it.
   */
  private JCheckBox dctCheck, drpCheck, dccCheck, diccCheck, ssCheck, chpCheck, cphpCheck, cfuCheck, diCheck, syCheck, mmCheck, alCheck, ibCheck;

  private JCheckBox aiCheck, upCheck, ppCheck, adCheck, lrCheck, doiCheck, cotCheck, ahCheck, saCheck, chCheck, caCheck, dcsCheck, srbiCheck;

  private JCheckBox asdCheck, pchCheck, axpCheck, rqCheck, nsCheck, hbCheck, siCheck, dcCheck, ddCheck, dmCheck, dcalCheck, atCheck, comCheck;

  private JCheckBox actCheck, pwCheck, hnCheck, ecCheck, asCheck, htbCheck, hitbCheck, hctCheck, uacCheck, udcCheck, uecCheck, uhcCheck, urcCheck;

  private JCheckBox uscCheck, uexCheck, usCheck, cdiCheck, rzCheck, rrmCheck, ugCheck, pgCheck, ppnCheck, cpCheck, adiCheck, faCheck, ceeCheck;

  private JCheckBox scCheck, tolCheck, sntCheck, swkCheck, bfcCheck, loiCheck, uiqsCheck, carCheck, aaxCheck, cdCheck, ilCheck, aqddCheck;

  private JCheckBox uiiCheck, fcrCheck, tiitCheck, arCheck, asmCheck, ciqsCheck, dsdCheck, caxpCheck, eitCheck, iottCheck, porsCheck;

  private JCheckBox vrdCheck, aeCheck, ahtbCheck, ahitbCheck, ahctCheck, shbCheck, iicCheck, hmCheck, umCheck, ubigCheck, ubothCheck, ctmoCheck;
  
  private JCheckBox emCheck, rupnCheck, ucsCheck, kbdCheck, rlCheck, aodpCheck, ahcCheck, imwCheck, ubjCheck, agaCheck, siiCheck, stfbCheck;
  
  private JCheckBox hurCheck, hsCheck, uibCheck, mgCheck, gsCheck, uhccCheck;
  
  /**
   * Text fields, all built as SpecialTextField. Several are master-only and null for a player,
   * which matches the isMaster branches in okayAction and showDialog.
   */
  private JTextField dlocText, crdText, drdText, cpText, snText, mbuText, mptText, pwText, dfText, ddText, usText, mcpText, gdText, ncmText;

  private JTextField muText, midText, mccText, gcdText;

  private FileDialogField mpField, bField;

  /**
   * Each slider has a matching label in the next declaration, and the slider's change listener
   * keeps that label showing the current value.
   */
  private JSlider ctSlider, ciSlider, hbSlider, isSlider, idtSlider;

  private JLabel ctLabel, ciLabel, hbLabel, isLabel, idtLabel;

  private JLabel ccolourLabel, bgColourLabel, atkColourLabel, dmgColourLabel, emColourLabel;

  private JLabel healColourLabel, rollColourLabel, spellColourLabel, exprColourLabel;

  /**
   * asCombo is master-only and reconCombo is player-only; the other combos are built in both
   * modes.
   */
  private JComboBox themeCombo, asCombo, ifsCombo, cfsCombo, cfCombo, csblCombo, reconCombo;

  private JSpinner mbSpin, maSpin;

  /**
   * The shared config object. This dialog reads its initial values from it and, on accept, writes
   * straight into it rather than into a copy.
   */
  private Config cfg = Mapper.config;

  /**
   * Every filterable row in display order: first the sorted option check boxes, then the labelled
   * row panels. The filter listener rebuilds the panel from this list alone, so a row not added
   * here disappears on the first filter change.
   */
  private ArrayList<JComponent> cbList = new ArrayList<JComponent>();

  /**
   * Boolean.getBoolean is true only when the system property is set to "true", ignoring case. The
   * property is read afresh on every call, so it must not change between construction and
   * showDialog, because master-only controls exist only if it was true while the dialog was being
   * built.
   */
  private static boolean isMaster() {
    return Boolean.getBoolean("raltaRen.isMaster");
  }

  /**
   * Drops the reference to the component list before the inherited finalization runs.
   */
  protected void finalize() throws Throwable {

    cbList = null;

    super.finalize();
  }

  /**
   * Builds the whole dialog, modal over the parent. The colour fields are copied before
   * initComponents because the colour swatches are painted from them while the rows are built.
   */
  public PrefsDialog(Frame parent)
  {
    super(parent, true);

    chatColour = cfg.getChatColour();

    bgColour = cfg.bgColour();

    // Master-only colours are loaded only here. For a player they stay null, and their rows and
    // swatches are never created.
    if ( isMaster() )
    {
      atkColour = cfg.getAtkColour();

      dmgColour = cfg.getDmgColour();

      emColour = cfg.getEmColour();

      healColour = cfg.getHealColour();

      rollColour = cfg.getRollColour();

      spellColour = cfg.getSpellColour();

      exprColour = cfg.getExprColour();
    }

    // pack must follow initComponents so the dialog is sized from the finished content. The scroll
    // pane's preferred size keeps the height bounded however many rows there are.
    initComponents();

    setTitle("Edit Preferences");

    pack();

    // With no parent, the dialog is centred on the main application frame instead.
    if ( parent != null )
    {
      setLocationRelativeTo(parent);
    }
    else
    {
      setLocationRelativeTo(Mapper.getFrame());
    }
  }

  /**
   * Called during the dialog's own construction to make its root pane. It installs an Escape
   * binding that closes the dialog the way Cancel does, leaving accepted false.
   * WHEN_IN_FOCUSED_WINDOW makes the key work whichever child holds focus.
   */
  protected JRootPane createRootPane() {
    ActionListener actionListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        closeDialog(null);
      }
    };

    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

    JRootPane rp = new JRootPane();

    rp.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    return rp;
  }

  /**
   * Stripe toggle shared by both addRow overloads. Each added row flips it, so rows alternate
   * between plain and shaded whatever their kind. The filter resets it to false, so the first
   * visible row after filtering is plain.
   */
  private boolean do_fill;

  /**
   * Creates the option check boxes for the current mode, adds them to cbList, then sorts them by
   * text and lays each out as a full-width row. It must run before any row panel is added to
   * cbList: copying the list into a JCheckBox array would throw ArrayStoreException on a JPanel
   * element.
   */
  private void createToggleOptions(JPanel p, GridBagLayout gbl, GridBagConstraints gbc)
  {
    // Master-only toggles. Each is built from the current config value and a tooltip resource, and
    // is added to cbList so the filter can find it.
    if ( isMaster() ) {

      // These checkboxes only display when running as a master
      ctmoCheck = new KCheckBox(Mapper.getResource("PrefsCTMO"), cfg.chatToMapOnly(), true);
      ctmoCheck.setToolTipText(Mapper.getResource("TTPrefsCTMO"));
      cbList.add(ctmoCheck);

      faCheck = new KCheckBox(Mapper.getResource("PrefsFA"), cfg.forceArmed(), true);
      faCheck.setToolTipText(Mapper.getResource("TTPrefsFA"));
      cbList.add(faCheck);

      chpCheck = new KCheckBox(Mapper.getResource("PrefsCHP"), cfg.clientHP(), true);
      chpCheck.setToolTipText(Mapper.getResource("TTPrefsCHP"));
      cbList.add(chpCheck);

      cdiCheck = new KCheckBox(Mapper.getResource("PrefsCDI"), cfg.allowDrawnItems(), true);
      cdiCheck.setToolTipText(Mapper.getResource("TTPrefsCDI"));
      cbList.add(cdiCheck);

      cdCheck = new KCheckBox(Mapper.getResource("PrefsCD"), cfg.clientDone(), true);
      cdCheck.setToolTipText(Mapper.getResource("TTPrefsCD"));
      cbList.add(cdCheck);

      cphpCheck = new KCheckBox(Mapper.getResource("PrefsCPHP"), cfg.clientPendingHP(), true);
      cphpCheck.setToolTipText(Mapper.getResource("TTPrefsCPHP"));
      cbList.add(cphpCheck);

      caxpCheck = new KCheckBox(Mapper.getResource("PrefsCAXP"), cfg.clientsAwardXP(), true);
      caxpCheck.setToolTipText(Mapper.getResource("TTPrefsCAXP"));
      cbList.add(caxpCheck);

      cpCheck = new KCheckBox(Mapper.getResource("PrefsCP"), cfg.clientPaint(), true);
      cpCheck.setToolTipText(Mapper.getResource("TTPrefsCP"));
      cbList.add(cpCheck);

      upCheck = new KCheckBox(Mapper.getResource("PrefsUP"), cfg.usePhantoms(), true);
      upCheck.setToolTipText(Mapper.getResource("TTPrefsUP"));
      cbList.add(upCheck);

      ppCheck = new KCheckBox(Mapper.getResource("PrefsPP"), cfg.clientMove(), true);
      ppCheck.setToolTipText(Mapper.getResource("TTPrefsPP"));
      cbList.add(ppCheck);

      // Shown inverted: checked means clients are not allowed. showDialog saves the negation back
      // through setClientsAllowed.
      dccCheck = new KCheckBox(Mapper.getResource("PrefsDCC"), !cfg.clientsAllowed(), true);
      dccCheck.setToolTipText(Mapper.getResource("TTPrefsDCC"));
      cbList.add(dccCheck);

      // Checked when noClientChat is true. showDialog saves the opposite through setClientChat, so
      // the two settings stay consistent.
      diccCheck = new KCheckBox(Mapper.getResource("PrefsDICC"), cfg.noClientChat(), true);
      diccCheck.setToolTipText(Mapper.getResource("TTPrefsDICC"));
      cbList.add(diccCheck);

      loiCheck = new KCheckBox(Mapper.getResource("PrefsLOI"), cfg.lockOnInit(), true);
      loiCheck.setToolTipText(Mapper.getResource("TTPrefsLOI"));
      cbList.add(loiCheck);

      rlCheck = new KCheckBox(Mapper.getResource("PrefsRL"), cfg.renameLocked(), true);
      rlCheck.setToolTipText(Mapper.getResource("TTPrefsRL"));
      cbList.add(rlCheck);

      rrmCheck = new KCheckBox(Mapper.getResource("PrefsRRM"), cfg.returnRollMsgs(), true);
      rrmCheck.setToolTipText(Mapper.getResource("TTPrefsRRM"));
      cbList.add(rrmCheck);

      emCheck = new KCheckBox(Mapper.getResource("PrefsEM"), cfg.effectMsg(), true);
      emCheck.setToolTipText(Mapper.getResource("TTPrefsEM"));
      cbList.add(emCheck);

      ssCheck = new KCheckBox(Mapper.getResource("PrefsSS"), cfg.sendSounds(), true);
      ssCheck.setToolTipText(Mapper.getResource("TTPrefsSS"));
      cbList.add(ssCheck);

      scCheck = new KCheckBox(Mapper.getResource("PrefsSC"), cfg.showCondition(), true);
      scCheck.setToolTipText(Mapper.getResource("TTPrefsSC"));
      cbList.add(scCheck);

      adiCheck = new KCheckBox(Mapper.getResource("PrefsADI"), cfg.autoDeselectIcons());
      adiCheck.setToolTipText(Mapper.getResource("TTPrefsADI"));
      cbList.add(adiCheck);

      ceeCheck = new KCheckBox(Mapper.getResource("PrefsCEE"), cfg.clientsEditEffects(), true);
      ceeCheck.setToolTipText(Mapper.getResource("TTPrefsCEE"));
      cbList.add(ceeCheck);

      saCheck = new KCheckBox(Mapper.getResource("PrefsSA"), cfg.showDmRolls(), true);
      saCheck.setToolTipText(Mapper.getResource("TTPrefsSA"));
      cbList.add(saCheck);

      shbCheck = new KCheckBox(Mapper.getResource("PrefsSHB"), cfg.showIconHealthBar(), true);
      shbCheck.setToolTipText(Mapper.getResource("TTPrefsSHB"));
      cbList.add(shbCheck);
      
      siiCheck = new KCheckBox(Mapper.getResource("PrefsSII"), cfg.showInvisibleInit(), true);
      siiCheck.setToolTipText(Mapper.getResource("TTPrefsSII"));
      cbList.add(siiCheck);

      sntCheck = new KCheckBox(Mapper.getResource("PrefsSNT"), cfg.showNpcThreat(), true);
      sntCheck.setToolTipText(Mapper.getResource("TTPrefsSNT"));
      cbList.add(sntCheck);

      aeCheck = new KCheckBox(Mapper.getResource("PrefsAE"), cfg.anncEvents());
      aeCheck.setToolTipText(Mapper.getResource("TTPrefsAE"));
      cbList.add(aeCheck);

      aiCheck = new KCheckBox(Mapper.getResource("PrefsAI"), cfg.announceInit());
      aiCheck.setToolTipText(Mapper.getResource("TTPrefsAI"));
      cbList.add(aiCheck);

      axpCheck = new KCheckBox(Mapper.getResource("PrefsAXP"), cfg.askXP());
      axpCheck.setToolTipText(Mapper.getResource("TTPrefsAXP"));
      cbList.add(axpCheck);

      // Offered only while askScale is off. Once askScale is on, asCheck stays null and showDialog
      // skips saving it through a null check.
      if ( !cfg.askScale() )
      {
        asCheck = new KCheckBox(Mapper.getResource("PrefsAS"), cfg.askScale());
        asCheck.setToolTipText(Mapper.getResource("TTPrefsAS"));
        cbList.add(asCheck);
      }

      ahCheck = new KCheckBox(Mapper.getResource("PrefsAH"), cfg.autoHide());
      ahCheck.setToolTipText(Mapper.getResource("TTPrefsAH"));
      cbList.add(ahCheck);

      alCheck = new KCheckBox(Mapper.getResource("PrefsAL"), cfg.autoLoad());
      alCheck.setToolTipText(Mapper.getResource("TTPrefsAL"));
      cbList.add(alCheck);

      ecCheck = new KCheckBox(Mapper.getResource("PrefsEC"), cfg.calendarEnabled());
      ecCheck.setToolTipText(Mapper.getResource("TTPrefsEC"));
      cbList.add(ecCheck);

      caCheck = new KCheckBox(Mapper.getResource("PrefsCA"), cfg.groupAttacks());
      caCheck.setToolTipText(Mapper.getResource("TTPrefsCA"));
      cbList.add(caCheck);

      hmCheck = new KCheckBox(Mapper.getResource("PrefsHM"), cfg.hideMath(), true);
      hmCheck.setToolTipText(Mapper.getResource("TTPrefsHM"));
      cbList.add(hmCheck);

      mmCheck = new KCheckBox(Mapper.getResource("PrefsMM"), cfg.bigMachine());
      mmCheck.setToolTipText(Mapper.getResource("TTPrefsMM"));
      cbList.add(mmCheck);

      porsCheck = new KCheckBox(Mapper.getResource("PrefsPORS"), cfg.pauseOnRoundSep());
      porsCheck.setToolTipText(Mapper.getResource("TTPrefsPORS"));
      cbList.add(porsCheck);

      ppnCheck = new KCheckBox(Mapper.getResource("PrefsPPN"), cfg.prependNums());
      ppnCheck.setToolTipText(Mapper.getResource("TTPrefsPPN"));
      cbList.add(ppnCheck);

      pgCheck = new KCheckBox(Mapper.getResource("PrefsPG"), cfg.publicGame());
      pgCheck.setToolTipText(Mapper.getResource("TTPrefsPG"));
      cbList.add(pgCheck);

      chCheck = new KCheckBox(Mapper.getResource("PrefsCH"), cfg.saveChat());
      chCheck.setToolTipText(Mapper.getResource("TTPrefsCH"));
      cbList.add(chCheck);

      rupnCheck = new KCheckBox(Mapper.getResource("PrefsRUPN"), cfg.requireUniquePlayerNames(), true);
      rupnCheck.setToolTipText(Mapper.getResource("TTPrefsRUPN"));
      cbList.add(rupnCheck);

      aaxCheck = new KCheckBox(Mapper.getResource("PrefsAAX"), cfg.autoAwardXP());
      aaxCheck.setToolTipText(Mapper.getResource("TTPrefsAAX"));
      cbList.add(aaxCheck);

      doiCheck = new KCheckBox(Mapper.getResource("PrefsDOI"), cfg.dropOnIcons());
      doiCheck.setToolTipText(Mapper.getResource("TTPrefsDOI"));
      cbList.add(doiCheck);

      adCheck = new KCheckBox(Mapper.getResource("PrefsAD"), cfg.autoApplyDamage());
      adCheck.setToolTipText(Mapper.getResource("TTPrefsAD"));
      cbList.add(adCheck);

      mgCheck = new KCheckBox(Mapper.getResource("PrefsMG"), cfg.mapGridOn());
      mgCheck.setToolTipText(Mapper.getResource("TTPrefsMG"));
      cbList.add(mgCheck);

      gsCheck = new KCheckBox(Mapper.getResource("PrefsGS"), cfg.mapGridSnap());
      gsCheck.setToolTipText(Mapper.getResource("TTPrefsGS"));
      cbList.add(gsCheck);
    }
    else
    {
      // These checkboxes only display when running as a player

      arCheck = new KCheckBox(Mapper.getResource("PrefsAR"), cfg.autoReconnect());
      // Player-only auto-reconnect toggle; clicking it enables or disables the reconnect-threshold
      // combo. reconCombo is built later in initComponents, which works because this listener
      // fires only on user clicks after the dialog is built.
      arCheck.setToolTipText(Mapper.getResource("TTPrefsAR"));
      arCheck.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          reconCombo.setEnabled(arCheck.isSelected());
        }
      });
      cbList.add(arCheck);
    }

    // These checkboxes display regardless
    
    uhccCheck = new KCheckBox(Mapper.getResource("PrefsUHCC"), cfg.useHealthCircle());
    // The toggles from here up to the Bonjour check are built in both modes, so showDialog saves
    // them without a mode check.
    uhccCheck.setToolTipText(Mapper.getResource("TTPrefsUHCC"));
    cbList.add(uhccCheck);
    
    comCheck = new KCheckBox(Mapper.getResource("PrefsCOM"), cfg.chatOnMap());
    comCheck.setToolTipText(Mapper.getResource("TTPrefsCOM"));
    cbList.add(comCheck);
    
    stfbCheck = new KCheckBox(Mapper.getResource("PrefsSTFB"), cfg.stickyTargetFromButton());
    stfbCheck.setToolTipText(Mapper.getResource("TTPrefsSTFB"));
    cbList.add(stfbCheck);
    
    hurCheck = new KCheckBox(Mapper.getResource("PrefsHUR"), cfg.hideUnavailableRolls());
    hurCheck.setToolTipText(Mapper.getResource("TTPrefsHUR"));
    cbList.add(hurCheck);
    
    hsCheck = new KCheckBox(Mapper.getResource("PrefsHS"), cfg.hideStowed());
    hsCheck.setToolTipText(Mapper.getResource("TTPrefsHS"));
    cbList.add(hsCheck);
    
    uibCheck = new KCheckBox(Mapper.getResource("PrefsUIB"), cfg.useIconBorder());
    uibCheck.setToolTipText(Mapper.getResource("TTPrefsUIB"));
    cbList.add(uibCheck);
    
    cotCheck = new KCheckBox(Mapper.getResource("PrefsCOT"), cfg.chatOnTop());
    cotCheck.setToolTipText(Mapper.getResource("TTPrefsCOT"));
    cbList.add(cotCheck);
    
    lrCheck = new KCheckBox(Mapper.getResource("PrefsLR"), cfg.lazyRoll());
    lrCheck.setToolTipText(Mapper.getResource("TTPrefsLR"));
    cbList.add(lrCheck);

    asdCheck = new KCheckBox(Mapper.getResource("PrefsASD"), cfg.askToSendDebug());
    asdCheck.setToolTipText(Mapper.getResource("TTPrefsASD"));
    cbList.add(asdCheck);

    pchCheck = new KCheckBox(Mapper.getResource("PrefsPCH"), cfg.plainChatHistory());
    pchCheck.setToolTipText(Mapper.getResource("TTPrefsPCH"));
    cbList.add(pchCheck);

    usCheck = new KCheckBox(Mapper.getResource("PrefsUS"), cfg.useStripes());
    usCheck.setToolTipText(Mapper.getResource("TTPrefsUS"));
    cbList.add(usCheck);

    agaCheck = new KCheckBox(Mapper.getResource("PrefsAGA"), cfg.allowGroupedAttacks());
    agaCheck.setToolTipText(Mapper.getResource("TTPrefsAGA"));
    cbList.add(agaCheck);

    asmCheck = new KCheckBox(Mapper.getResource("PrefsASM"), cfg.alwaysResolve());
    asmCheck.setToolTipText(Mapper.getResource("TTPrefsASM"));
    cbList.add(asmCheck);

    aqddCheck = new KCheckBox(Mapper.getResource("PrefsAQDD"), cfg.animQDD());
    aqddCheck.setToolTipText(Mapper.getResource("TTPrefsAQDD"));
    cbList.add(aqddCheck);

    ahctCheck = new KCheckBox(Mapper.getResource("PrefsAHCT"), cfg.autoHideCampaignTree());
    ahctCheck.setToolTipText(Mapper.getResource("TTPrefsAHCT"));
    cbList.add(ahctCheck);

    htbCheck = new KCheckBox(Mapper.getResource("PrefsHTB"), cfg.hideToolbar());
    htbCheck.setToolTipText(Mapper.getResource("TTPrefsHTB"));
    cbList.add(htbCheck);

    hitbCheck = new KCheckBox(Mapper.getResource("PrefsHITB"), cfg.hideIconToolbar());
    hitbCheck.setToolTipText(Mapper.getResource("TTPrefsHITB"));
    cbList.add(hitbCheck);

    hctCheck = new KCheckBox(Mapper.getResource("PrefsHCT"), cfg.treeHidden());
    hctCheck.setToolTipText(Mapper.getResource("TTPrefsHCT"));
    cbList.add(hctCheck);

    ahitbCheck = new KCheckBox(Mapper.getResource("PrefsAHITB"), cfg.autoHideIconToolBar());
    ahitbCheck.setToolTipText(Mapper.getResource("TTPrefsAHITB"));
    cbList.add(ahitbCheck);

    ahcCheck = new KCheckBox(Mapper.getResource("PrefsAHC"), cfg.autoHideChat());
    ahcCheck.setToolTipText(Mapper.getResource("TTPrefsAHC"));
    cbList.add(ahcCheck);

    ahtbCheck = new KCheckBox(Mapper.getResource("PrefsAHTB"), cfg.autoHideToolBar());
    ahtbCheck.setToolTipText(Mapper.getResource("TTPrefsAHTB"));
    cbList.add(ahtbCheck);

    aodpCheck = new KCheckBox(Mapper.getResource("PrefsAODP"), cfg.autoOpenDicePanel());
    aodpCheck.setToolTipText(Mapper.getResource("TTPrefsAODP"));
    cbList.add(aodpCheck);

    bfcCheck = new KCheckBox(Mapper.getResource("PrefsBFC"), cfg.beepForChat());
    bfcCheck.setToolTipText(Mapper.getResource("TTPrefsBFC"));
    cbList.add(bfcCheck);

    cfuCheck = new KCheckBox(Mapper.getResource("PrefsCFU"), cfg.checkForUpdates());
    cfuCheck.setToolTipText(Mapper.getResource("TTPrefsCFU"));
    cbList.add(cfuCheck);

    carCheck = new KCheckBox(Mapper.getResource("PrefsCAR"), cfg.closeAfterRoll());
    carCheck.setToolTipText(Mapper.getResource("TTPrefsCAR"));
    cbList.add(carCheck);

    dsdCheck = new KCheckBox(Mapper.getResource("PrefsDSD"), cfg.deselectAfterDrag());
    dsdCheck.setToolTipText(Mapper.getResource("TTPrefsDSD"));
    cbList.add(dsdCheck);

    tolCheck = new KCheckBox(Mapper.getResource("PrefsTOL"), cfg.dpTabsOnLeft());
    tolCheck.setToolTipText(Mapper.getResource("TTPrefsTOL"));
    cbList.add(tolCheck);

    hbCheck = new KCheckBox(Mapper.getResource("PrefsHB"), cfg.showHealthBar());
    hbCheck.setToolTipText(Mapper.getResource("TTPrefsHB"));
    cbList.add(hbCheck);

    kbdCheck = new KCheckBox(Mapper.getResource("PrefsKBD"), cfg.keyboardDisabled());
    kbdCheck.setToolTipText(Mapper.getResource("TTPrefsKBD"));
    cbList.add(kbdCheck);

    dcalCheck = new KCheckBox(Mapper.getResource("PrefsDCAL"), cfg.calDocked());
    dcalCheck.setToolTipText(Mapper.getResource("TTPrefsDCAL"));
    cbList.add(dcalCheck);

    dctCheck = new KCheckBox(Mapper.getResource("PrefsDCT"), cfg.treeDocked());
    dctCheck.setToolTipText(Mapper.getResource("TTPrefsDCT"));
    cbList.add(dctCheck);

    dcsCheck = new KCheckBox(Mapper.getResource("PrefsDCS"), cfg.charSheetsDocked());
    dcsCheck.setToolTipText(Mapper.getResource("TTPrefsDCS"));
    cbList.add(dcsCheck);

    srbiCheck = new KCheckBox(Mapper.getResource("PrefsSRBI"), cfg.showRollsByIcons());
    srbiCheck.setToolTipText(Mapper.getResource("TTPrefsSRBI"));
    cbList.add(srbiCheck);

    dcCheck = new KCheckBox(Mapper.getResource("PrefsDC"), cfg.chatDocked());
    dcCheck.setToolTipText(Mapper.getResource("TTPrefsDC"));
    cbList.add(dcCheck);

    drpCheck = new KCheckBox(Mapper.getResource("PrefsDRP"), cfg.roundDocked());
    drpCheck.setToolTipText(Mapper.getResource("TTPrefsDRP"));
    cbList.add(drpCheck);

    ddCheck = new KCheckBox(Mapper.getResource("PrefsDD"), cfg.dicePanelDocked());
    ddCheck.setToolTipText(Mapper.getResource("TTPrefsDD"));
    cbList.add(ddCheck);

    diCheck = new KCheckBox(Mapper.getResource("PrefsDI"), cfg.iconsDocked());
    diCheck.setToolTipText(Mapper.getResource("TTPrefsDI"));
    cbList.add(diCheck);

    dmCheck = new KCheckBox(Mapper.getResource("PrefsDM"), cfg.mapsDocked());
    dmCheck.setToolTipText(Mapper.getResource("TTPrefsDM"));
    cbList.add(dmCheck);

    atCheck = new KCheckBox(Mapper.getResource("PrefsAT"), cfg.autoTarget());
    atCheck.setToolTipText(Mapper.getResource("TTPrefsAT"));
    cbList.add(atCheck);

    actCheck = new KCheckBox(Mapper.getResource("PrefsACT"), cfg.autoCurrentTarget());
    actCheck.setToolTipText(Mapper.getResource("TTPrefsACT"));
    cbList.add(actCheck);

    eitCheck = new KCheckBox(Mapper.getResource("PrefsEIT"), cfg.iconTooltipsEnabled());
    eitCheck.setToolTipText(Mapper.getResource("TTPrefsEIT"));
    cbList.add(eitCheck);

    iottCheck = new KCheckBox(Mapper.getResource("PrefsIOTT"), cfg.ioTipsEnabled());
    iottCheck.setToolTipText(Mapper.getResource("TTPrefsIOTT"));
    cbList.add(iottCheck);

    fcrCheck = new KCheckBox(Mapper.getResource("PrefsFCR"), cfg.fastChatRemoval());
    fcrCheck.setToolTipText(Mapper.getResource("TTPrefsFCR"));
    cbList.add(fcrCheck);

    hnCheck = new KCheckBox(Mapper.getResource("PrefsHN"), cfg.namesHidden());
    hnCheck.setToolTipText(Mapper.getResource("TTPrefsHN"));
    cbList.add(hnCheck);

    ibCheck = new KCheckBox(Mapper.getResource("PrefsIB"), cfg.iconBoxes());
    ibCheck.setToolTipText(Mapper.getResource("TTPrefsIB"));
    cbList.add(ibCheck);

    ciqsCheck = new KCheckBox(Mapper.getResource("PrefsCIQS"), cfg.conditionInIQS());
    ciqsCheck.setToolTipText(Mapper.getResource("TTPrefsCIQS"));
    cbList.add(ciqsCheck);

    iicCheck = new KCheckBox(Mapper.getResource("PrefsIIC"), cfg.iconsInChat());
    iicCheck.setToolTipText(Mapper.getResource("TTPrefsIIC"));
    cbList.add(iicCheck);

    imwCheck = new KCheckBox(Mapper.getResource("PrefsIMW"), cfg.invertMouseWheel());
    imwCheck.setToolTipText(Mapper.getResource("TTPrefsIMW"));
    cbList.add(imwCheck);

    tiitCheck = new KCheckBox(Mapper.getResource("PrefsTIIT"), cfg.thumbInIT());
    tiitCheck.setToolTipText(Mapper.getResource("TTPrefsTIIT"));
    cbList.add(tiitCheck);

    rzCheck = new KCheckBox(Mapper.getResource("PrefsRZ"), cfg.renderZoom());
    rzCheck.setToolTipText(Mapper.getResource("TTPrefsRZ"));
    cbList.add(rzCheck);

    rqCheck = new KCheckBox(Mapper.getResource("PrefsRQ"), cfg.renderQuality());
    rqCheck.setToolTipText(Mapper.getResource("TTPrefsRQ"));
    cbList.add(rqCheck);

    swkCheck = new KCheckBox(Mapper.getResource("PrefsSWK"), cfg.scrollWithKey());
    swkCheck.setToolTipText(Mapper.getResource("TTPrefsSWK"));
    cbList.add(swkCheck);

    // Checked means sounds are off; showDialog saves the negation through setSoundsOn.
    nsCheck = new KCheckBox(Mapper.getResource("PrefsNS"), cfg.soundsOff());
    nsCheck.setToolTipText(Mapper.getResource("TTPrefsNS"));
    cbList.add(nsCheck);

    syCheck = new KCheckBox(Mapper.getResource("PrefsSY"), cfg.syncSounds());
    syCheck.setToolTipText(Mapper.getResource("TTPrefsSY"));
    cbList.add(syCheck);
    
    // Built only when Bonjour support is present; showDialog tests the same flag before reading
    // it.
    if ( Mapper.haveBonjour ) {
      ubjCheck = new KCheckBox(Mapper.getResource("PrefsUBJ"), cfg.useBonjour());
      ubjCheck.setToolTipText(Mapper.getResource("TTPrefsUBJ"));
      cbList.add(ubjCheck);
    }
    
    ucsCheck = new KCheckBox(Mapper.getResource("PrefsUCS"), cfg.useChatFontSize());
    ucsCheck.setToolTipText(Mapper.getResource("TTPrefsUCS"));
    cbList.add(ucsCheck);

    ugCheck = new KCheckBox(Mapper.getResource("PrefsUG"), cfg.useGradient());
    ugCheck.setToolTipText(Mapper.getResource("TTPrefsUG"));
    cbList.add(ugCheck);

    uiqsCheck = new KCheckBox(Mapper.getResource("PrefsUIQS"), cfg.useIQS());
    uiqsCheck.setToolTipText(Mapper.getResource("TTPrefsUIQS"));
    cbList.add(uiqsCheck);

    ilCheck = new KCheckBox(Mapper.getResource("PrefsIL"), cfg.initLabel());
    ilCheck.setToolTipText(Mapper.getResource("TTPrefsIL"));
    cbList.add(ilCheck);
    
    uiiCheck = new KCheckBox(Mapper.getResource("PrefsUII"), cfg.useInvisibleImage());
    uiiCheck.setToolTipText(Mapper.getResource("TTPrefsUII"));
    cbList.add(uiiCheck);

    // A master gets the SI-units toggle; a player gets the view-received-docs toggle instead.
    if ( isMaster() )
    {
      siCheck = new KCheckBox(Mapper.getResource("PrefsSI"), cfg.siUnits());

      String tip;

      // When the game system fixes English or SI units, the box is disabled. Its tooltip is then
      // built from three resource pieces, with the middle piece chosen by which system is fixed.
      // showDialog saves the box only while it is enabled, so a disabled box never overrides the
      // config.
      if ( Mapper.csp.useEnglish() || Mapper.csp.useSI() )
      {
        siCheck.setEnabled(false);

        tip = Mapper.getResource("TTPrefsSI1");

        if ( Mapper.csp.useSI() )
        {
          tip += Mapper.getResource("TTPrefsSI2");
        }
        else
        {
          tip += Mapper.getResource("TTPrefsSI3");
        }

        tip += Mapper.getResource("TTPrefsSI4");
      }
      else
      {
        tip = Mapper.getResource("TTPrefsSI5");
      }

      siCheck.setToolTipText(tip);

      cbList.add(siCheck);
    }
    else
    {
      vrdCheck = new KCheckBox(Mapper.getResource("PrefsVRD"), cfg.viewReceivedDocs());
      vrdCheck.setToolTipText(Mapper.getResource("TTPrefsVRD"));
      cbList.add(vrdCheck);
    }

    // Snapshot of the check boxes so they can be sorted by their visible text. String.compareTo is
    // case-sensitive, so labels starting with upper-case letters sort before those starting with
    // lower-case ones.
    JCheckBox[] cbs = cbList.toArray(new JCheckBox[0]);

    Arrays.sort(cbs, new Comparator<JCheckBox>() {
      public int compare(JCheckBox o1, JCheckBox o2) {
        return o1.getText().compareTo(o2.getText());
      }});

    // Refills cbList in sorted order so the filter later rebuilds rows in the same order they
    // first appear.
    cbList.clear();

    for(JCheckBox cb : cbs) {
      cbList.add(cb);
      addRow(gbl, gbc, p, cb);
    }
  }

  /**
   * Adds a two-cell row: the label in a narrow column that takes no extra width, then the control
   * panel filling the rest of the line. Only the label gets the stripe background; the panel keeps
   * its own.
   */
  private void addRow(GridBagLayout gbl, GridBagConstraints gbc, JPanel parent,
      JLabel l, JPanel p)
  {
    // gbc is shared with the check-box overload, which leaves gridwidth at REMAINDER. It has to be
    // reset to 1 here, or the label would take the whole row.
    gbc.gridwidth = 1;

    gbc.weightx = 0.0;

    gbl.setConstraints(l, gbc);

    parent.add(l);

    // A weight of 1.0 lets the control panel absorb any extra width while the label column keeps
    // its preferred size.
    gbc.weightx = 1.0;

    gbc.gridwidth = GridBagConstraints.REMAINDER;

    gbl.setConstraints(p, gbc);

    parent.add(p);

    // Opacity is set in both branches because a component re-added during filtering may carry
    // shading from its earlier position.
    if ( do_fill )
    {
      l.setOpaque(true);

      if ( Mapper.config.newRenderMode() )
      {
        l.setBackground(Color.darkGray);
      }
      else
      {
        l.setBackground(oldStripeColour);
      }
    }
    else
    {
      l.setOpaque(false);
    }

    do_fill = !do_fill;
  }

  /**
   * Adds a check box that spans the whole row, shaded on alternate rows like the labelled
   * overload.
   */
  private void addRow(GridBagLayout gbl, GridBagConstraints gbc, JPanel parent,
      JCheckBox cb)
  {
    gbc.weightx = 1.0;

    gbc.gridwidth = GridBagConstraints.REMAINDER;

    gbl.setConstraints(cb, gbc);

    parent.add(cb);

    if ( do_fill )
    {
      cb.setOpaque(true);

      if ( Mapper.config.newRenderMode() )
      {
        cb.setBackground(Color.darkGray);
      }
      else
      {
        cb.setBackground(oldStripeColour);
      }
    }
    else
    {
      cb.setOpaque(false);
    }

    do_fill = !do_fill;
  }

  /**
   * Builds the content: a filter row and a scrollable striped option panel at the top, and OK and
   * Cancel at the bottom. Order matters here. The toggles are created first, so cbList holds only
   * check boxes when they are sorted; the labelled rows are appended after them, with master-only
   * rows built only under isMaster.
   */
  private void initComponents()
  {
    // Closing the window with its close button takes the same path as Cancel and leaves accepted
    // false.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent evt)
      {
        closeDialog(evt);
      }
    });

    getContentPane().setLayout(new BorderLayout());

    JScrollPane sp = new JScrollPane();

    // The view scrolls 25 pixels per unit step, such as an arrow click.
    sp.getVerticalScrollBar().setUnitIncrement(25);

    JPanel row = new JPanel(new BorderLayout());

    JPanel p = new JPanel();

    GridBagLayout gbl = new GridBagLayout();

    GridBagConstraints gbc = new GridBagConstraints();

    p.setLayout(gbl);

    gbc.fill = GridBagConstraints.HORIZONTAL;

    gbc.weightx = 1.0;

    gbc.insets = new Insets(1, 1, 1, 1);

    row.setBorder(BorderFactory.createEtchedBorder());

    // Placing the grid panel at NORTH of a BorderLayout keeps its rows packed at the top when
    // filtering leaves only a few.
    row.add(p, BorderLayout.NORTH);

    sp.setViewportView(row);

    // Preferred viewport size is 425 by 350 pixels on Windows and 500 by 350 elsewhere. The dialog
    // packs around it, and the rows scroll inside.
    sp.setPreferredSize(new Dimension(Mapper.isWindows ? 425 : 500, 350));

    row = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    row.add(new JLabel("Filter: "));

    FilterField filter = new FilterField(15);

    row.add(filter);

    JPanel tp = new JPanel(new BorderLayout());

    tp.add(row, BorderLayout.NORTH);

    // sp is placed here first but is added to the centre of the content pane near the end of this
    // method. Adding a component to a second container removes it from the first, so tp ends up
    // holding only the filter row.
    tp.add(sp, BorderLayout.CENTER);

    // This must come before any labelled row is added to cbList; createToggleOptions explains why.
    createToggleOptions(p, gbl, gbc);

    // Final copies for the anonymous listener. p is reassigned later to the button panel, so the
    // listener needs its own reference to the grid panel.
    final JScrollPane fsp = sp;

    final JPanel fp = p;

    // Runs when the filter field fires its FilterFind property change with the new text. It
    // empties the panel, restarts the stripes and walks cbList in order, re-adding a check box or
    // a label-plus-panel row when the lower-cased filter occurs in its text; empty text re-adds
    // every row. For example, typing "Port" becomes "port" and keeps both port rows, whose stored
    // text starts with "Connection port:" and "Multicast port:".
    filter.addPropertyChangeListener("FilterFind", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        String fs = ((String)evt.getNewValue()).toLowerCase();

        fp.removeAll();

        do_fill = false;

        for(JComponent c : cbList)
        {
          JCheckBox tcb = null;

          JLabel tl = null;

          JPanel tp = null;

          // cbList holds only check boxes and the row panels built in initComponents; any other
          // component type would fail this cast.
          if ( c instanceof JCheckBox )
          {
            tcb = (JCheckBox)c;
          }
          else
          {
            tp = (JPanel)c;

            // Row panels carry their label under the "label" client property, set when the row was
            // built. Without it, addRow would receive a null label.
            tl = (JLabel)tp.getClientProperty("label");
          }

          if ( fs != null && fs.length() != 0 )
          {
            String name = null;

            String tipText = null;

            if ( tcb != null )
            {
              name = tcb.getText().toLowerCase();

              tipText = tcb.getToolTipText().toLowerCase();
            }
            else
            {
              // Row panels are matched only on their "text" client property, which is built from
              // the label or check box text plus, for most rows, a tooltip.
              Object oo = tp.getClientProperty("text");

              if ( oo != null )
              {
                name = oo.toString().toLowerCase();
              }
            }

            // Case-insensitive substring match: the filter was lower-cased above, and both
            // candidate strings are lower-cased here. For example, the filter "chat" matches a
            // check box whose text or HTML tooltip contains "Chat" anywhere.
            if ( (name != null && (name.indexOf(fs) != -1)) || (tipText != null && tipText.indexOf(fs) != -1) )
            {
              if ( tcb != null )
              {
                addRow(gbl, gbc, fp, tcb);
              }
              else
              {
                addRow(gbl, gbc, fp, tl, tp);
              }
            }
          }
          else if ( tcb != null )
          {
            addRow(gbl, gbc, fp, tcb);
          }
          else
          {
            addRow(gbl, gbc, fp, tl, tp);
          }
        }

        // Removing and re-adding children does not relayout by itself. Validating the panel and
        // the scroll pane resizes the view to the new row count, and repaint clears the rows that
        // were removed.
        fp.invalidate();

        fp.validate();

        fsp.invalidate();

        fsp.validate();

        fsp.repaint();
      }
    });

    getContentPane().add(tp, BorderLayout.NORTH);

    // Data-location row, master only. okayAction checks the typed directory before it can be
    // saved.
    if ( isMaster() )
    {
      JLabel l = new JLabel("Data location:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      dlocText = new SpecialTextField(cfg.getContentDir(), 15);

      row.add(dlocText);

      JButton b = new MyButton("Set...", ImageCache.getIcon("OpenFileIcon", "open.gif"));

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          dlocAction();
        }
      });

      b.setToolTipText("Select data location directory");

      row.add(b);

      addRow(gbl, gbc, p, l, row);

      // Each row panel records its label and its searchable text for the filter, then joins cbList
      // after the check boxes. Every labelled row below repeats this pattern.
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + b.getToolTipText());

      cbList.add(row);
    }

    JLabel l = new JLabel("Program theme:");

    StringBuilder tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("Select the look of the program.<br>");

    tip.append("Note that selecting a user-installed<br>");

    tip.append("theme does not take effect until the<br>");

    tip.append("program is restared.");

    tip.append("</CENTER></HTML>");

    l.setToolTipText(tip.toString());

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // Theme names come from the application's theme list, and the loop selects the entry equal to
    // the configured name. If none matches, the combo keeps its first entry, and accepting saves
    // that theme.
    Object[] o = Mapper.themeList.toArray();

    themeCombo = new JComboBox(o);

    themeCombo.setEditable(false);

    // On the Mac look and feel in new render mode the combo is made non-opaque, so the row
    // background shows through.
    if ( Mapper.isMacUI && Mapper.config.newRenderMode() )
    {
      themeCombo.setOpaque(false);
    }

    for(int ii = 0; ii < o.length; ++ii)
    {
      if ( ((String)o[ii]).equals(cfg.getThemeName()) )
      {
        themeCombo.setSelectedIndex(ii);

        break;
      }
    }

    row.add(themeCombo);

    addRow(gbl, gbc, p, l, row);

    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + l.getToolTipText());

    cbList.add(row);

    l = new JLabel("Session name:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // The session name is required: okayAction rejects an empty or all-blank value, and showDialog
    // keeps at most its first 20 characters.
    snText = new SpecialTextField(cfg.getSessionName(), 15);

    row.add(snText);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText());

    cbList.add(row);

    // Network and game identity rows, master only. Their text fields are null for a player, so
    // okayAction and showDialog touch them only under isMaster.
    if ( isMaster() )
    {
      l = new JLabel("Master ID:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      midText = new SpecialTextField(cfg.getMasterID(), 10);

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("A unique identifier for your game that<br>");

      tip.append("will be used by players to build their<br>");

      tip.append("cache directories.  If blank, then your<br>");

      tip.append("current IP address will be used.");

      tip.append("</CENTER></HTML>");

      midText.setToolTipText(tip.toString());

      row.add(midText);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + midText.getToolTipText());

      cbList.add(row);
      
      l = new JLabel("Max player connections:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      // Shows the current limit as text. showDialog saves an empty field as 0 and ignores text
      // that is not a number, keeping the old limit.
      mccText = new SpecialTextField(Integer.toString(cfg.getMaxClientConnections()), 10);

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("The maximum number of player connections you<br>");

      tip.append("would like to allow (or zero for no limit).<br>");

      tip.append("By setting this value, you can limit the number<br>");

      tip.append("of players that can join your game, irregardless of<br>");

      tip.append("the number of licenses you have availble.");

      tip.append("</CENTER></HTML>");

      mccText.setToolTipText(tip.toString());

      row.add(mccText);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + mccText.getToolTipText());

      cbList.add(row);

      l = new JLabel("Password:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      pwText = new SpecialTextField(cfg.getPassword(), 5);

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("A word or phrase that connecting players<br>");

      tip.append("must supply before they are allowed to join<br>");

      tip.append("your game.");

      tip.append("</CENTER></HTML>");

      pwText.setToolTipText(tip.toString());

      row.add(pwText);

      // This check box sits inside the password row rather than in the sorted toggle list, so the
      // filter shows or hides it together with that row.
      pwCheck = new KCheckBox("Use password", cfg.usePassword());

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("Require connecting players to supply a password<br>");

      tip.append("before they are allowed to join the game.<br>");

      tip.append("If not checked, players need not enter a password<br>");

      tip.append("to connect.");

      tip.append("</CENTER></HTML>");

      pwCheck.setToolTipText(tip.toString());

      row.add(pwCheck);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      // The searchable text for this row is the check box text plus its tooltip, not the row
      // label.
      row.putClientProperty("text", pwCheck.getText() + pwCheck.getToolTipText());

      cbList.add(row);

      l = new JLabel("No players message:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      ncmText = new SpecialTextField(cfg.noClientMsg(), 15);

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("A message to send to players explaining<br>");

      tip.append("why (or for how long) player connections<br>");

      tip.append("are disabled.");

      tip.append("</CENTER></HTML>");

      ncmText.setToolTipText(tip.toString());

      row.add(ncmText);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + ncmText.getToolTipText());

      cbList.add(row);

      l = new JLabel("Description file:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      String df = cfg.getDescriptionFile();

      // An unset description file is shown as the placeholder "<Game System>". showDialog saves
      // the field text as it stands, so the placeholder itself is stored if left unchanged.
      if ( df == null || df.length() == 0 )
      {
        df = "<Game System>";
      }

      dfText = new SpecialTextField(df, 15);

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("A file containing feat, skill and spell<br>");

      tip.append("descriptions.  If set to \"<Game System>\"<br>");

      tip.append("then the actual file name is retrieved from<br>");

      tip.append("the current game definition file.<br>");

      tip.append("</CENTER></HTML>");

      dfText.setToolTipText(tip.toString());

      row.add(dfText);

      JButton b = new MyButton("Set...", ImageCache.getIcon("OpenFileIcon", "open.gif"));

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          descFileAction();
        }
      });

      b.setToolTipText("Select a description file");

      row.add(b);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + dfText.getToolTipText());

      cbList.add(row);
    }

    // The three tracker-style boxes share a ButtonGroup, so selecting one clears the others. A
    // state with none selected can still arise at start.
    ButtonGroup g = new ButtonGroup();

    l = new JLabel("Combat Tracker style:");

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("Select the style of combat tracker you<br>");

    tip.append("would like to use.");

    tip.append("</CENTER></HTML>");

    l.setToolTipText(tip.toString());

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // The initial selection comes from two flags: big only gives ToolBar, mini only gives Map, and
    // both give Both. If neither flag is set, no box is selected, and accepting then saves both
    // flags as false.
    ubigCheck = new KCheckBox("ToolBar", cfg.useBigRP() && !cfg.useMiniRP());

    g.add(ubigCheck);

    row.add(ubigCheck);

    umCheck = new KCheckBox("Map", cfg.useMiniRP() && !cfg.useBigRP());

    g.add(umCheck);

    row.add(umCheck);

    ubothCheck = new KCheckBox("Both", cfg.useBigRP() && cfg.useMiniRP());

    g.add(ubothCheck);

    row.add(ubothCheck);

    addRow(gbl, gbc, p, l, row);

    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + l.getToolTipText());

    cbList.add(row);

    l = new JLabel("  Options:");

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("Set how many Icons appear before<br>");

    tip.append("and after the current Icon in the<br>");

    tip.append("Map combat tracker.");

    tip.append("</CENTER></HTML>");

    l.setToolTipText(tip.toString());

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    row.add(new JLabel("Before: "));

    // SpinnerNumberModel requires 0 <= value <= 10. A stored count outside that range makes the
    // constructor throw IllegalArgumentException, and the dialog fails to build.
    mbSpin = new JSpinner(new SpinnerNumberModel(cfg.getMiniBefore(), 0, 10, 1));

    row.add(mbSpin);

    row.add(new JLabel("After: "));

    maSpin = new JSpinner(new SpinnerNumberModel(cfg.getMiniAfter(), 0, 10, 1));

    row.add(maSpin);

    addRow(gbl, gbc, p, l, row);

    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + l.getToolTipText());

    cbList.add(row);

    l = new JLabel("Garbage collection delay:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // okayAction does not check the GC delay. showDialog ignores text that is not an integer and
    // keeps the old delay.
    gcdText = new SpecialTextField(Integer.toString(cfg.getGCDelay()), 5);
    
    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("The amount of time (in seconds) that needs to pass<br>");

    tip.append("between periodic excution of the Java garbage collector.<br>");

    tip.append("Setting this value to zero will disable periodic running<br>");
    
    tip.append("of the garbage collector.  Setting this value too low may<br>");
    
    tip.append("have an adverse impact on program performance.");

    tip.append("</CENTER></HTML>");
    
    gcdText.setToolTipText(tip.toString());
    
    row.add(gcdText);
    
    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + gcdText.getToolTipText());

    cbList.add(row);
    
    l = new JLabel("Drag delay:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // Shown with Double.toString, so a stored 0.5 appears as "0.5". Unparsable text is ignored on
    // save and the old delay is kept; this class applies no minimum.
    ddText = new SpecialTextField(Double.toString(cfg.dragDelay()), 5);

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("The amount of delay (in seconds) you need to pause while<br>");

    tip.append("dragging an Icon or measuring a distance before a<br>");

    tip.append("\"way point\" is created.  The shorter the delay, the<br>");

    tip.append("more often stops will be added.  The longer the delay,<br>");

    tip.append("the more time you have to decide on your action before<br>");

    tip.append("a stop is inserted.  The minimum value is 0.25 (a<br>");

    tip.append("quarter of a second).");

    tip.append("</CENTER></HTML>");

    ddText.setToolTipText(tip.toString());

    row.add(ddText);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + ddText.getToolTipText());

    cbList.add(row);

    l = new JLabel("Icon drag removal delay:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // okayAction validates this as an integer before the dialog can be accepted.
    drdText = new SpecialTextField(Integer.toString(cfg.getDragRemovalDelay()), 5);

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("Enter the amount of delay (in seconds) before<BR>");

    tip.append("the last movement by an Icon is erased from the map.<BR>");

    tip.append("The default is 4 seconds.");

    tip.append("</CENTER></HTML>");

    drdText.setToolTipText(tip.toString());

    row.add(drdText);

    JButton b = new MyButton("Default");

    b.setMargin(new Insets(0, 0, 0, 0));

    // The Default button resets only the text field; nothing is saved until OK.
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        drdText.setText(Integer.toString(Config.DefaultDragRemovalDelay));
      }
    });
      
    b.setToolTipText("Set to the default drag removal delay");

    row.add(b);

    addRow(gbl, gbc, p, l, row);
      
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + drdText.getToolTipText());

    cbList.add(row);

    l = new JLabel("Chat color:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // A blank label used as a colour swatch: the spaces give it width, and making it opaque lets
    // its background show the current colour.
    ccolourLabel = new JLabel("                ");

    ccolourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

    ccolourLabel.setOpaque(true);

    ccolourLabel.setBackground(chatColour);

    row.add(ccolourLabel);

    b = new MyButton("Set color");

    b.setMargin(new Insets(2, 2, 2, 2));

    // JColorChooser.showDialog returns null on cancel, so the working colour and the swatch change
    // only when a colour is chosen. The config is untouched until accept.
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set Chat Color", chatColour);

        if ( nc != null )
        {
          chatColour = nc;

          ccolourLabel.setBackground(nc);
        }
      }
    });

    row.add(b);

    addRow(gbl, gbc, p, l, row);
      
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText());

    cbList.add(row);

    l = new JLabel("Chat background color:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    bgColourLabel = new JLabel("                ");

    bgColourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

    bgColourLabel.setOpaque(true);

    bgColourLabel.setBackground(bgColour);

    row.add(bgColourLabel);

    b = new MyButton("Set color");

    b.setMargin(new Insets(2, 2, 2, 2));

    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set chat background color", bgColour);

        if ( nc != null )
        {
          bgColour = nc;

          bgColourLabel.setBackground(nc);
        }
      }
    });

    row.add(b);

    addRow(gbl, gbc, p, l, row);
      
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText());

    cbList.add(row);

    // Per-message-type colours, master only. Each has a Use box that showDialog saves next to the
    // colour.
    if ( isMaster() )
    {
      l = new JLabel("Attack color:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      atkColourLabel = new JLabel("                ");

      atkColourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      atkColourLabel.setOpaque(true);

      atkColourLabel.setBackground(atkColour);

      row.add(atkColourLabel);

      b = new MyButton("Set color");

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set attack color", atkColour);

          if ( nc != null )
          {
            atkColour = nc;

            atkColourLabel.setBackground(nc);
          }
        }
      });

      row.add(b);

      uacCheck = new KCheckBox("Use", cfg.useAtkColour());

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("If checked, use this color for all attack rolls.<br>");

      tip.append("If not, use the default chat color.");

      tip.append("</CENTER></HTML>");

      uacCheck.setToolTipText(tip.toString());

      row.add(uacCheck);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + uacCheck.getToolTipText());

      cbList.add(row);

      l = new JLabel("Damage color:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      dmgColourLabel = new JLabel("                ");

      dmgColourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      dmgColourLabel.setOpaque(true);

      dmgColourLabel.setBackground(dmgColour);

      row.add(dmgColourLabel);

      b = new MyButton("Set color");

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set damage color", dmgColour);

          if ( nc != null )
          {
            dmgColour = nc;

            dmgColourLabel.setBackground(nc);
          }
        }
      });

      row.add(b);

      udcCheck = new KCheckBox("Use", cfg.useDmgColour());

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("If checked, use this color for all damage rolls.<br>");

      tip.append("If not, use the default chat color.");

      tip.append("</CENTER></HTML>");

      udcCheck.setToolTipText(tip.toString());

      row.add(udcCheck);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + udcCheck.getToolTipText());

      cbList.add(row);

      l = new JLabel("Emote color:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      emColourLabel = new JLabel("                ");

      emColourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      emColourLabel.setOpaque(true);

      emColourLabel.setBackground(emColour);

      row.add(emColourLabel);

      b = new MyButton("Set color");

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set emote color", emColour);

          if ( nc != null )
          {
            emColour = nc;

            emColourLabel.setBackground(nc);
          }
        }
      });

      row.add(b);

      uecCheck = new KCheckBox("Use", cfg.useEmColour());

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("If checked, use this color for all emote chat text.<br>");

      tip.append("If not, use the default chat color.");

      tip.append("</CENTER></HTML>");

      uecCheck.setToolTipText(tip.toString());

      row.add(uecCheck);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + uecCheck.getToolTipText());

      cbList.add(row);

      l = new JLabel("HP adjustment color:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      healColourLabel = new JLabel("                ");

      healColourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      healColourLabel.setOpaque(true);

      healColourLabel.setBackground(healColour);

      row.add(healColourLabel);

      b = new MyButton("Set color");

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set HP adjustment color", healColour);

          if ( nc != null )
          {
            healColour = nc;

            healColourLabel.setBackground(nc);
          }
        }
      });

      row.add(b);

      uhcCheck = new KCheckBox("Use", cfg.useHealColour());

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("If checked, use this color for all HP adjustment<br>");

      tip.append("messages.  If not, use the default chat color.");

      tip.append("</CENTER></HTML>");

      uhcCheck.setToolTipText(tip.toString());

      row.add(uhcCheck);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + uhcCheck.getToolTipText());

      cbList.add(row);

      l = new JLabel("Spell color:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      spellColourLabel = new JLabel("                ");

      spellColourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      spellColourLabel.setOpaque(true);

      spellColourLabel.setBackground(spellColour);

      row.add(spellColourLabel);

      b = new MyButton("Set color");

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set spell color", spellColour);

          if ( nc != null )
          {
            spellColour = nc;

            spellColourLabel.setBackground(nc);
          }
        }
      });

      row.add(b);

      uscCheck = new KCheckBox("Use", cfg.useSpellColour());

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("If checked, use this color for all spell rolls.<br>");

      tip.append("If not, use the default chat color.");

      tip.append("</CENTER></HTML>");

      uscCheck.setToolTipText(tip.toString());

      row.add(uscCheck);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + uscCheck.getToolTipText());

      cbList.add(row);

      l = new JLabel("Roll color:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      rollColourLabel = new JLabel("                ");

      rollColourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      rollColourLabel.setOpaque(true);

      rollColourLabel.setBackground(rollColour);

      row.add(rollColourLabel);

      b = new MyButton("Set color");

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set roll color", rollColour);

          if ( nc != null )
          {
            rollColour = nc;

            rollColourLabel.setBackground(nc);
          }
        }
      });

      row.add(b);

      urcCheck = new KCheckBox("Use", cfg.useRollColour());

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("If checked, use this color for all other rolls.<br>");

      tip.append("If not, use the default chat color.");

      tip.append("</CENTER></HTML>");

      urcCheck.setToolTipText(tip.toString());

      row.add(urcCheck);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + urcCheck.getToolTipText());

      cbList.add(row);

      l = new JLabel("Expression color:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      exprColourLabel = new JLabel("                ");

      exprColourLabel.setBorder(BorderFactory.createLoweredBevelBorder());

      exprColourLabel.setOpaque(true);

      exprColourLabel.setBackground(exprColour);

      row.add(exprColourLabel);

      b = new MyButton("Set color");

      b.setMargin(new Insets(2, 2, 2, 2));

      b.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent evt)
        {
          Color nc = JColorChooser.showDialog(PrefsDialog.this, "Set expression color", exprColour);

          if ( nc != null )
          {
            exprColour = nc;

            exprColourLabel.setBackground(nc);
          }
        }
      });

      row.add(b);

      uexCheck = new KCheckBox("Use", cfg.useExprColour());

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("If checked, use this color for the results of<br>");

      tip.append("expressions.  If not, use the default chat color.");

      tip.append("</CENTER></HTML>");

      uexCheck.setToolTipText(tip.toString());

      row.add(uexCheck);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + uexCheck.getToolTipText());

      cbList.add(row);
    }

    l = new JLabel("Icon drag throttle:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // JSlider requires min <= value <= max, so the stored throttle must lie within 0 to 500 or
    // construction throws IllegalArgumentException. The same holds for the other sliders with
    // their own ranges.
    idtSlider = new JSlider(0, 500, cfg.getIconDragThrottle());

    idtSlider.setOpaque(false);

    idtSlider.setMinorTickSpacing(1);

    idtSlider.setMajorTickSpacing(10);

    idtSlider.setPreferredSize(new Dimension(70, 30));

    // Keeps the number beside the slider in step while dragging; showDialog saves the slider value
    // itself.
    idtSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent evt)
      {
        idtLabel.setText(Integer.toString(idtSlider.getValue()));
      }
    });

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("This setting allows you to control (throttle) the number<BR>");

    tip.append("of Icon drag messages you processes in a given time.<BR>");

    tip.append("The lower the value, the more messages you will attempt to.<BR>");

    tip.append("process.  For fast machines, this can be set fairly low, but<BR>");

    tip.append("slower machines should experiment by setting it higher.  Note,<BR>");

    tip.append("however, that higher values can have an adverse effect on render.<BR>");

    tip.append("quality, since you are effectively throwing away information.");

    tip.append("</CENTER></HTML>");

    idtSlider.setToolTipText(tip.toString());

    row.add(idtSlider);

    idtLabel = new JLabel();

    idtLabel.setBorder(new EtchedBorder());

    idtLabel.setText(Integer.toString(cfg.getIconDragThrottle()));

    row.add(idtLabel);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + idtSlider.getToolTipText());

    cbList.add(row);

    l = new JLabel("Chat removal delay:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // okayAction validates this as an integer.
    crdText = new SpecialTextField(Integer.toString(cfg.getChatRemovalDelay()), 5);

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("Enter the amount of delay (in seconds) before<BR>");

    tip.append("a chat message line is removed from the screen.<BR>");

    tip.append("The default is 5 seconds.");

    tip.append("</CENTER></HTML>");

    crdText.setToolTipText(tip.toString());

    row.add(crdText);

    b = new MyButton("Default");

    b.setMargin(new Insets(0, 0, 0, 0));

    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        crdText.setText(Integer.toString(Config.DefaultChatRemovalDelay));
      }
    });
      
    b.setToolTipText("Set to the default chat removal delay");

    row.add(b);

    addRow(gbl, gbc, p, l, row);
      
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + crdText.getToolTipText());

    cbList.add(row);

    l = new JLabel("Chat icon size:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // The chat icon size ranges from 10 to 128, and the toolbar icon slider below uses the same
    // range.
    ciSlider = new JSlider(10, 128, cfg.chatIconSize());

    ciSlider.setOpaque(false);

    ciSlider.setMinorTickSpacing(1);

    ciSlider.setMajorTickSpacing(10);

    ciSlider.setPreferredSize(new Dimension(70, 30));

    ciSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent evt)
      {
        ciLabel.setText(Integer.toString(ciSlider.getValue()));
      }
    });

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("The size to use when rendering an icon in<BR>");

    tip.append("a Map chat message.");

    tip.append("</CENTER></HTML>");

    ciSlider.setToolTipText(tip.toString());

    row.add(ciSlider);

    ciLabel = new JLabel();

    ciLabel.setBorder(new EtchedBorder());

    ciLabel.setText(Integer.toString(cfg.chatIconSize()));

    row.add(ciLabel);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + ciSlider.getToolTipText());

    cbList.add(row);

    l = new JLabel("Toolbar icon size:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    isSlider = new JSlider(10, 128, cfg.getIOIconSize());

    isSlider.setOpaque(false);

    isSlider.setMinorTickSpacing(1);

    isSlider.setMajorTickSpacing(10);

    isSlider.setPreferredSize(new Dimension(70, 30));

    isSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent evt)
      {
        isLabel.setText(Integer.toString(isSlider.getValue()));
      }
    });

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("The size to use when rendering an icon in<BR>");

    tip.append("the Icon Toolbar");

    tip.append("</CENTER></HTML>");

    isSlider.setToolTipText(tip.toString());

    row.add(isSlider);

    isLabel = new JLabel();

    isLabel.setBorder(new EtchedBorder());

    isLabel.setText(Integer.toString(cfg.getIOIconSize()));

    row.add(isLabel);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + isSlider.getToolTipText());

    cbList.add(row);

    l = new JLabel("Health bar opacity:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // The health bar opacity slider runs from 1 to 100, so zero cannot be chosen here.
    hbSlider = new JSlider(1, 100, cfg.healthBarOpacity());

    hbSlider.setOpaque(false);

    hbSlider.setMinorTickSpacing(1);

    hbSlider.setMajorTickSpacing(10);

    hbSlider.setPreferredSize(new Dimension(70, 30));

    hbSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent evt)
      {
        hbLabel.setText(Integer.toString(hbSlider.getValue()));
      }
    });

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("How opaque the health bar (if enabled) will<BR>");

    tip.append("be drawn.");

    tip.append("</CENTER></HTML>");

    hbSlider.setToolTipText(tip.toString());

    row.add(hbSlider);

    hbLabel = new JLabel();

    hbLabel.setBorder(new EtchedBorder());

    hbLabel.setText(Integer.toString(cfg.healthBarOpacity()));

    row.add(hbLabel);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + hbSlider.getToolTipText());

    cbList.add(row);

    l = new JLabel("Map chat opacity (%):");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // Map chat opacity runs from 10 to 100 percent.
    ctSlider = new JSlider(10, 100, cfg.chatTrans());

    ctSlider.setOpaque(false);

    ctSlider.setMinorTickSpacing(1);

    ctSlider.setMajorTickSpacing(10);

    ctSlider.setPreferredSize(new Dimension(70, 30));

    ctSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent evt)
      {
        ctLabel.setText(Integer.toString(ctSlider.getValue()));
      }
    });

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("The opacity of chat text displayed on the map.<BR>");

    tip.append("The higher the value, the more opaque the chat<BR>");

    tip.append("text is.");

    tip.append("</CENTER></HTML>");

    ctSlider.setToolTipText(tip.toString());

    row.add(ctSlider);

    ctLabel = new JLabel();

    ctLabel.setBorder(new EtchedBorder());

    ctLabel.setText(Integer.toString(cfg.chatTrans()));

    row.add(ctLabel);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + ctSlider.getToolTipText());

    cbList.add(row);

    if ( isMaster() )
    {
      l = new JLabel("Auto-save setting:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      asCombo = new JComboBox(asList);

      asCombo.setEditable(false);

      // Maps the stored delay in milliseconds to a combo index; for example, 180000 selects index
      // 2 ("3 minutes"). A delay not in this list leaves the first entry, "Disabled", selected,
      // and accepting then saves 0.
      if ( cfg.autosaveDelay() == 0 )
      {
        asCombo.setSelectedIndex(0);
      }
      else if ( cfg.autosaveDelay() == 60000 )
      {
        asCombo.setSelectedIndex(1);
      }
      else if ( cfg.autosaveDelay() == 180000 )
      {
        asCombo.setSelectedIndex(2);
      }
      else if ( cfg.autosaveDelay() == 300000 )
      {
        asCombo.setSelectedIndex(3);
      }
      else if ( cfg.autosaveDelay() == 600000 )
      {
        asCombo.setSelectedIndex(4);
      }

      row.add(asCombo);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText());

      cbList.add(row);

      l = new JLabel("Max backups:");

      row = new JPanel();

      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      // okayAction checks maximum backups as an integer.
      mbuText = new SpecialTextField(Integer.toString(cfg.maxBackups()), 5);

      row.add(mbuText);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText());

      cbList.add(row);
      
      l = new JLabel("User state name:");
      
      row = new JPanel();
      
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
      
      usText = new SpecialTextField(cfg.userStateName(), 10);

      tip = new StringBuilder();

      tip.append("<HTML><CENTER>");

      tip.append("Enter the label to use for an icon's \"user state\",<BR>");

      tip.append("which is a third state (in addition to held and hidden)<BR>");
      
      tip.append("for an icon to be in.");

      tip.append("</CENTER></HTML>");

      usText.setToolTipText(tip.toString());
      
      row.add(usText);

      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + usText.getToolTipText());

      cbList.add(row);
    }

    l = new JLabel("Character sheet button location:");

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("Select where the tab selection buttons for character<BR>");

    tip.append("sheets are located.  Note that changing this setting<BR>");

    tip.append("only affects newly opened character sheets -- any <BR>");

    tip.append("already open character sheets will not be changed.");

    tip.append("</CENTER></HTML>");

    l.setToolTipText(tip.toString());

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    csblCombo = new JComboBox(csblList);

    csblCombo.setEditable(false);

    // Stored in lower case. A value other than the four known strings leaves "Top" selected, and
    // accepting then saves "top".
    String ts = cfg.getCharSheetButtonLoc();

    if ( ts.equals("top") )
    {
      csblCombo.setSelectedIndex(0);
    }
    else if ( ts.equals("bottom") )
    {
      csblCombo.setSelectedIndex(1);
    }
    else if ( ts.equals("left") )
    {
      csblCombo.setSelectedIndex(2);
    }
    else if ( ts.equals("right") )
    {
      csblCombo.setSelectedIndex(3);
    }

    row.add(csblCombo);

    addRow(gbl, gbc, p, l, row);
      
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + l.getToolTipText());

    cbList.add(row);

    l = new JLabel("Chat font:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // The stored chat font is an index into getChatFontNames; setSelectedIndex throws
    // IllegalArgumentException if the index lies beyond the list.
    cfCombo = new JComboBox(cfg.getChatFontNames());

    cfCombo.setEditable(false);

    cfCombo.setSelectedIndex(cfg.getChatFont());

    row.add(cfCombo);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText());

    cbList.add(row);

    l = new JLabel("Icon font size (pt):");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    ifsCombo = new JComboBox(fsList);

    ifsCombo.setEditable(false);

    // Starts on index 2, the 12-point default, then selects the matching entry if the stored size
    // is in ifsList. A stored size of 11 stays at 12 and is saved as 12 on accept.
    ifsCombo.setSelectedIndex(2);

    for(int ii = 0; ii < ifsList.length; ++ii)
    {
      if ( cfg.getFontSize() == ifsList[ii] )
      {
        ifsCombo.setSelectedIndex(ii);

        break;
      }
    }

    row.add(ifsCombo);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText());

    cbList.add(row);

    l = new JLabel("Chat font size (pt):");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    cfsCombo = new JComboBox(fsList);

    cfsCombo.setEditable(false);

    // Uses the same default-then-match selection as the icon font size, applied to the chat font
    // size.
    cfsCombo.setSelectedIndex(2);

    for(int ii = 0; ii < ifsList.length; ++ii)
    {
      if ( cfg.getChatFontSize() == ifsList[ii] )
      {
        cfsCombo.setSelectedIndex(ii);

        break;
      }
    }

    row.add(cfsCombo);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText());

    cbList.add(row);

    l = new JLabel("Connection port:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    // Ports are checked with Integer.parseInt in okayAction and parsed again the same way when
    // saved; no range check is made here.
    cpText = new SpecialTextField(Integer.toString(cfg.getServerPort()), 5);
    
    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("This is the port number where the server will<BR>");

    tip.append("listen for player connections.  This value should<BR>");

    tip.append("only be changed if the default port (4466) is already in<BR>");
    
    tip.append("use (fairly unlikely).");

    tip.append("</CENTER></HTML>");

    cpText.setToolTipText(tip.toString());

    row.add(cpText);

    b = new MyButton("Default");

    b.setMargin(new Insets(0, 0, 0, 0));

    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        cpText.setText(Integer.toString(Config.DefaultPort));
      }
    });
      
    b.setToolTipText("Set to the default connection port");

    row.add(b);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + cpText.getToolTipText());

    cbList.add(row);

    l = new JLabel("Multicast port:");

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    mcpText = new SpecialTextField(Integer.toString(cfg.getMulticastPort()), 5);

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("This is the port number where broadcast messages about<BR>");

    tip.append("running masters will be sent/received.  This value should<BR>");

    tip.append("only be changed if the default port (4467) is already in<BR>");
    
    tip.append("use (fairly unlikely).");

    tip.append("</CENTER></HTML>");

    mcpText.setToolTipText(tip.toString());

    row.add(mcpText);

    b = new MyButton("Default");

    b.setMargin(new Insets(0, 0, 0, 0));

    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        mcpText.setText(Integer.toString(Config.DefaultMCPort));
      }
    });
      
    b.setToolTipText("Set to the default multicast port");

    row.add(b);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + mcpText.getToolTipText());

    cbList.add(row);

    // Publishing, description and ping-time rows are for a master; a player gets the
    // reconnect-threshold row instead.
    if ( isMaster() )
    {
      l = new JLabel("Game description:");
      
      row = new JPanel();
      
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
      
      gdText = new SpecialTextField(cfg.gameDesc(), 15);
      
      tip = new StringBuilder();
      
      tip.append("<HTML><CENTER>");
      
      tip.append("A short description of your session that is<BR>");
      
      tip.append("broadcast to players before they connect.");
      
      tip.append("</CENTER></HTML>");
      
      gdText.setToolTipText(tip.toString());
      
      row.add(gdText);
      
      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + gdText.getToolTipText());

      cbList.add(row);
      
      l = new JLabel("Game publishing max:");
      
      row = new JPanel();
      
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
      
      // Unparsable text is ignored on save, keeping the old value; this class does not check the
      // range given in the tooltip.
      muText = new SpecialTextField(Integer.toString(cfg.getMaxUp()), 5);
      
      tip = new StringBuilder();
      
      tip.append("<HTML><CENTER>");
      
      tip.append("The maximum number of days (max is 30) the Examplesoft servers<BR>");
      
      tip.append("should hold onto your published game.");

      tip.append("</CENTER></HTML>");
      
      muText.setToolTipText(tip.toString());
      
      row.add(muText);
      
      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + muText.getToolTipText());

      cbList.add(row);
      
      l = new JLabel("Maximum ping time:");
      
      row = new JPanel();
      
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

      // okayAction checks this as an integer, and it is parsed the same way when saved.
      mptText = new SpecialTextField(Integer.toString(cfg.maxPingTime()), 5);

      tip = new StringBuilder();
      
      tip.append("<HTML><CENTER>");
      
      tip.append("This is the maximum number of seconds that can<BR>");
      
      tip.append("elapse between pings before a player's connection<BR>");
      
      tip.append("is considered to be dead (and will be closed).<BR>");
      
      tip.append("Setting this to zero will never disconnect a player.");
      
      tip.append("</CENTER></HTML>");
      
      mptText.setToolTipText(tip.toString());
      
      row.add(mptText);
      
      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      row.putClientProperty("text", l.getText() + mptText.getToolTipText());

      cbList.add(row);
    }
    else
    {
      JLabel l2 = new JLabel(" seconds without a message.");
      
      l = new JLabel("Reconnect after: ");
      
      row = new JPanel();
      
      row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
      
      // Thresholds in seconds. setSelectedItem selects only a value already in the list, so a
      // stored threshold such as 45 leaves 10 selected, and accepting then saves 10.
      reconCombo = new JComboBox(new Integer[] {10, 30, 60, 90, 120});
      
      reconCombo.setEditable(false);
      
      reconCombo.setSelectedItem(cfg.getReconnectThreshold());
      
      // Starts enabled only when auto-reconnect is checked; arCheck's listener keeps it in step
      // afterwards.
      reconCombo.setEnabled(arCheck.isSelected());

      tip = new StringBuilder();
      
      tip.append("<HTML><CENTER>");
      
      tip.append("This is the maximum number of seconds that can<BR>");
      
      tip.append("elapse without a message from the Master before<BR>");
      
      tip.append("attempting a reconnect. Shorter times are more<BR>");
      
      tip.append("appropriate for LAN play and may cause issues<BR>");
      
      tip.append("when playing over the Internet. Note that auto-<BR>");
      
      tip.append("reconnect must be enabled for this setting to<BR>");
      
      tip.append("take effect.");
      
      tip.append("</CENTER></HTML>");
      
      reconCombo.setToolTipText(tip.toString());
      
      row.add(reconCombo);
      
      row.add(l2);
      
      addRow(gbl, gbc, p, l, row);
      
      row.putClientProperty("label", l);

      // The searchable text also includes the trailing "seconds without a message." label.
      row.putClientProperty("text", l.getText() + l2.getText() + 
          reconCombo.getToolTipText());

      cbList.add(row);
    }
    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    l = new JLabel("Movie player:");

    // File fields for external programs. showDialog saves their values through getValue without
    // checking them.
    mpField = new FileDialogField(null, cfg.getMoviePlayer(), 15);

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("The absolute path to the application you would<BR>");

    tip.append("like to use to play movie files internally.");

    tip.append("</CENTER></HTML>");

    mpField.setToolTipText(tip.toString());

    row.add(mpField);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + mpField.getToolTipText());

    cbList.add(row);

    row = new JPanel();

    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));

    l = new JLabel("Browser:");

    bField = new FileDialogField(null, cfg.getBrowser(), 15);

    tip = new StringBuilder();

    tip.append("<HTML><CENTER>");

    tip.append("The absolute path to the application you would<BR>");

    tip.append("like to use to open URLs.");

    tip.append("</CENTER></HTML>");

    bField.setToolTipText(tip.toString());

    row.add(bField);

    addRow(gbl, gbc, p, l, row);
    
    row.putClientProperty("label", l);

    row.putClientProperty("text", l.getText() + bField.getToolTipText());

    cbList.add(row);

    // Moves the scroll pane out of tp into the centre of the content pane.
    getContentPane().add(sp, BorderLayout.CENTER);

    p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

    b = new MyButton("OK");

    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        okayAction();
      }
    });

    p.add(b);

    // Makes Enter trigger OK from any focused control that does not consume the key itself.
    getRootPane().setDefaultButton(b);

    b = new MyButton("Cancel");

    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        closeDialog(null);
      }
    });

    p.add(b);

    getContentPane().add(p, BorderLayout.SOUTH);
  }

  /**
   * Lets the master pick the data directory and puts its path in the text field; cancelling leaves
   * the field unchanged. The config is not updated until accept.
   */
  private void dlocAction()
  {
    if ( Mapper.isMacUI ) {

      // Switch the native file dialog into directory mode while choosing.

      System.setProperty("apple.awt.fileDialogForDirectories", "true");

      File f = FileUtil.macChooseFile("Set Data Location", (String)null, (String)null,
          true, null, false, false);

      // Reset right after the chooser returns so later native file dialogs select files again.
      System.setProperty("apple.awt.fileDialogForDirectories", "false");

      if ( f != null ) {

        dlocText.setText(f.getPath());
      }
    }
    else {

      JFileChooser chooser = new JFileChooser();

      // Browsing starts at the currently saved data directory, not at the path typed in the field.
      chooser.setCurrentDirectory(new File(cfg.getContentDir()));

      chooser.setDialogTitle("Set Data Location");

      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      chooser.setApproveButtonText("Select");

      int retval = chooser.showOpenDialog(this);

      if ( retval == JFileChooser.APPROVE_OPTION ) {

        File f = chooser.getSelectedFile();

        dlocText.setText(f.getPath());
      }
    }
  }

  /**
   * Lets the master pick an XML description file and stores its path, passed through
   * FileUtil.stripContent, in the field. Cancel on the Swing chooser returns at once, and a null
   * result from the Mac chooser is ignored below.
   */
  private void descFileAction()
  {
    File f;

    if ( !Mapper.isMacUI )
    {
      JFileChooser chooser = new JFileChooser();
  
      chooser.setCurrentDirectory(new File(cfg.getContentDir()));
  
      chooser.setDialogTitle("Select Description File");
  
      ExampleFileFilter filter = new ExampleFileFilter(new String[] {"xml"},
      "XML files");
  
      chooser.setFileFilter(filter);
  
      int retval = chooser.showDialog(this, "Select");
  
      if ( retval != JFileChooser.APPROVE_OPTION ) {
  
        return;
      }
  
      f = chooser.getSelectedFile();
    }
    else
    {
      f = FileUtil.macChooseFile("Select Description File", null,
          true, new String[] {".xml"},
          false, false);
    }

    if ( f != null )
    {
      dfText.setText(FileUtil.stripContent(f.toString()));
    }
  }

  /**
   * Checks the inputs in order and stops at the first failure with a message, leaving the dialog
   * open for correction. The order is: data location (master), chat and drag removal delays, the
   * two ports, ping time and backups (master), and finally the session name. Only when all pass
   * does it close the dialog and mark it accepted.
   */
  private void okayAction()
  {
    if ( isMaster() )
    {
      String text = dlocText.getText();
  
      // Empty text is rejected before a File is built from it.
      if ( text == null || text.length() == 0 )
      {
        JOptionPane.showMessageDialog(this, "Data location is invalid.");
  
        return;
      }
  
      File f = new File(text);
  
      // The path must name an existing directory; a plain file or a missing path is rejected.
      if ( !f.exists() || !f.isDirectory() )
      {
        JOptionPane.showMessageDialog(this, "Data location is invalid.");
  
        return;
      }
    }

    String text = crdText.getText();

    try
    {
      // Only the format is checked here; showDialog parses the same text again when saving.
      KInteger.parseInt(text);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(this, "Chat Removal Delay is invalid");

      return;
    }

    text = drdText.getText();

    int i;

    try
    {
      i = KInteger.parseInt(text);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(this, "Drag Removal Delay is invalid");

      return;
    }

    text = cpText.getText();

    try
    {
      i = Integer.parseInt(text);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(this, "Connection Port is invalid");

      return;
    }

    text = mcpText.getText();

    try
    {
      i = Integer.parseInt(text);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(this, "Multicast Port is invalid");

      return;
    }

    if ( isMaster() ) {

      text = mptText.getText();

      try
      {
        i = KInteger.parseInt(text);
      }
      catch (NumberFormatException e)
      {
        JOptionPane.showMessageDialog(this, "Maximum ping time is not a valid number");

        return;
      }

      text = mbuText.getText();

      try
      {
        i = KInteger.parseInt(text);
      }
      catch (NumberFormatException e)
      {
        JOptionPane.showMessageDialog(this, "Maximum Backups is invalid");

        return;
      }
    }
    
    String sn = snText.getText();
    
    // A name made only of spaces counts as empty.
    if ( sn != null && sn.trim().length() != 0 ) {

      // accepted is set after closing but still before showDialog reads it, because
      // setVisible(false) ends the modal wait only once this event handler returns.
      closeDialog(null);
      accepted = true;
    }
    else {
      JOptionPane.showMessageDialog(this, "Session Name is invalid.");
    }
  }

  /**
   * The shared close path for Cancel, Escape and the window close button; it never sets accepted.
   */
  private void closeDialog(WindowEvent evt)
  {
    setVisible(false);
    dispose();
  }

  /**
   * Shows the dialog and blocks until it closes, disabling the main window's input meanwhile and
   * re-enabling it afterwards. On accept it copies every control into the config in mode-specific
   * groups and returns true; otherwise it returns false and leaves the config unchanged.
   */
  public boolean showDialog()
  {
    Mapper.getInstance().disableInput();

    setVisible(true);

    Mapper.getInstance().enableInput();

    if ( accepted )
    {
      // These settings come from the toggles built in both modes.
      cfg.setTreeDocked(dctCheck.isSelected());
      cfg.setIconsDocked(diCheck.isSelected());
      cfg.setChatDocked(dcCheck.isSelected());
      cfg.setDicePanelDocked(ddCheck.isSelected());
      cfg.setMapsDocked(dmCheck.isSelected());
      cfg.setAutoTarget(atCheck.isSelected());
      cfg.setAutoCurrentTarget(actCheck.isSelected());
      cfg.setCalDocked(dcalCheck.isSelected());
      cfg.setRoundDocked(drpCheck.isSelected());
      cfg.setCharSheetsDocked(dcsCheck.isSelected());
      cfg.setShowRollsByIcons(srbiCheck.isSelected());
      cfg.setIconBoxes(ibCheck.isSelected());
      cfg.setNamesHidden(hnCheck.isSelected());
      cfg.setRenderQuality(rqCheck.isSelected());
      cfg.setRenderZoom(rzCheck.isSelected());
      cfg.setSoundsOn(!nsCheck.isSelected());
      cfg.setShowHealthBar(hbCheck.isSelected());
      cfg.setCheckForUpdates(cfuCheck.isSelected());
      cfg.setUseGradient(ugCheck.isSelected());
      cfg.setUseChatFontSize(ucsCheck.isSelected());
      if ( Mapper.haveBonjour ) {
        cfg.setUseBonjour(ubjCheck.isSelected());
      }
      cfg.setKeyboardDisabled(kbdCheck.isSelected());
      cfg.setScrollWithKey(swkCheck.isSelected());
      cfg.setBeepForChat(bfcCheck.isSelected());
      cfg.setDeselectAfterDrag(dsdCheck.isSelected());
      cfg.setDpTabsOnLeft(tolCheck.isSelected());
      cfg.setSyncSounds(syCheck.isSelected());
      cfg.setUseIQS(uiqsCheck.isSelected());
      cfg.setCloseAfterRoll(carCheck.isSelected());
      cfg.setInitLabel(ilCheck.isSelected());
      // Turns the tracker style back into two flags: Both sets both true, Map sets only mini and
      // ToolBar sets only big. For example, Map selected gives mini true and big false.
      cfg.setUseMiniRP(umCheck.isSelected() || ubothCheck.isSelected());
      cfg.setUseBigRP(ubigCheck.isSelected() || ubothCheck.isSelected());
      // The spinners hold Integer values because their models were built from int arguments.
      cfg.setMiniBefore((Integer)mbSpin.getValue());
      cfg.setMiniAfter((Integer)maSpin.getValue());
      cfg.setAnimQDD(aqddCheck.isSelected());
      cfg.setFastChatRemoval(fcrCheck.isSelected());
      cfg.setThumbInIT(tiitCheck.isSelected());
      cfg.setAlwaysResolve(asmCheck.isSelected());
      cfg.setAllowGroupedAttcks(agaCheck.isSelected());
      cfg.setUseStripes(usCheck.isSelected());
      cfg.setIconTooltipsEnabled(eitCheck.isSelected());
      cfg.setIoTipsEnabled(iottCheck.isSelected());
      cfg.setAutoHideToolBar(ahtbCheck.isSelected());
      cfg.setAutoHideCampaignTree(ahctCheck.isSelected());
      cfg.setTreeHidden(hctCheck.isSelected());
      cfg.setHideToolbar(htbCheck.isSelected());
      cfg.setHideIconToolbar(hitbCheck.isSelected());
      cfg.setAutoHideIconToolBar(ahitbCheck.isSelected());
      cfg.setAutoHideChat(ahcCheck.isSelected());
      cfg.setConditionInIQS(ciqsCheck.isSelected());
      cfg.setIconsInChat(iicCheck.isSelected());
      cfg.setInvertMouseWheel(imwCheck.isSelected());
      cfg.setAutoOpenDicePanel(aodpCheck.isSelected());
      cfg.setUseInvisibleImage(uiiCheck.isSelected());
      cfg.setLazyRoll(lrCheck.isSelected());
      cfg.setAskToSendDebug(asdCheck.isSelected());
      cfg.setPlainChatHistory(pchCheck.isSelected());
      cfg.setChatOnMap(comCheck.isSelected());
      cfg.setUseHealthCircle(uhccCheck.isSelected());
      cfg.setChatOnTop(cotCheck.isSelected());
      cfg.setStickyTargetFromButton(stfbCheck.isSelected());
      cfg.setHideUnavailableRolls(hurCheck.isSelected());
      cfg.setHideStowed(hsCheck.isSelected());
      cfg.setUseIconBorder(uibCheck.isSelected());

      // Master-only controls. They are null for a player, so this branch must mirror the isMaster
      // branches that built them.
      if ( isMaster() )
      {
        cfg.setAutoAwardXP(aaxCheck.isSelected());
        cfg.setDropOnIcons(doiCheck.isSelected());
        cfg.setHideMath(hmCheck.isSelected());
        cfg.setPauseOnRoundSep(porsCheck.isSelected());
        cfg.setClientPaint(cpCheck.isSelected());
        cfg.setLockOnInit(loiCheck.isSelected());
        cfg.setRenameLocked(rlCheck.isSelected());
        cfg.setPrependNums(ppnCheck.isSelected());
        cfg.setPublicGame(pgCheck.isSelected());
        cfg.setReturnRollMsgs(rrmCheck.isSelected());
        cfg.setEffectMsg(emCheck.isSelected());
        // Both check boxes were shown inverted, so their values are negated back here.
        cfg.setClientsAllowed(!dccCheck.isSelected());
        cfg.setClientChat(!diccCheck.isSelected());
        cfg.setSendSounds(ssCheck.isSelected());
        cfg.setBigMachine(mmCheck.isSelected());
        cfg.setAutoLoad(alCheck.isSelected());
        cfg.setAnnounceInit(aiCheck.isSelected());
        cfg.setAnncEvents(aeCheck.isSelected());
        cfg.setAskXP(axpCheck.isSelected());
        // asCheck exists only if ask-scale was off when the dialog was built.
        if ( asCheck != null )
        {
          cfg.setAskScale(asCheck.isSelected());
        }
        cfg.setUsePhantoms(upCheck.isSelected());
        cfg.setClientMove(ppCheck.isSelected());
        cfg.setAutoApplyDamage(adCheck.isSelected());
        cfg.setMapGridOn(mgCheck.isSelected());
        cfg.setMapGridSnap(gsCheck.isSelected());
        cfg.setAutoHide(ahCheck.isSelected());
        cfg.setSaveChat(chCheck.isSelected());
        cfg.setRequireUniquePlayerNames(rupnCheck.isSelected());
        cfg.setChatToMapOnly(ctmoCheck.isSelected());
        cfg.setForceArmed(faCheck.isSelected());
        cfg.setClientHP(chpCheck.isSelected());
        cfg.setAllowDrawnItems(cdiCheck.isSelected());
        cfg.setClientPendingHP(cphpCheck.isSelected());
        cfg.setClientsAwardXP(caxpCheck.isSelected());
        cfg.setAutoDeselectIcons(adiCheck.isSelected());
        cfg.setShowDmRolls(saCheck.isSelected());
        cfg.setClientsEditEffects(ceeCheck.isSelected());
        cfg.setShowNpcThreat(sntCheck.isSelected());
        cfg.setShowCondition(scCheck.isSelected());
        cfg.setShowIconHealthBar(shbCheck.isSelected());
        cfg.setShowInvisibleInit(siiCheck.isSelected());
        cfg.setClientDone(cdCheck.isSelected());
        cfg.setGroupAttacks(caCheck.isSelected());
        cfg.setCalendarEnabled(ecCheck.isSelected());
        // okayAction confirmed the data location as an existing directory.
        cfg.setContentDir(dlocText.getText());

        // Saved only while enabled; a disabled box reflects a unit system fixed by the game and
        // must not override the setting.
        if ( siCheck.isEnabled() )
        {
          cfg.setSIUnits(siCheck.isSelected());
        }

        cfg.setUsePassword(pwCheck.isSelected());

        cfg.setPassword(pwText.getText());
        
        cfg.setMasterID(midText.getText());

        cfg.setDescriptionFile(dfText.getText());

        cfg.setUserStateName(usText.getText());
      }
      else
      {
        // Player-only controls.
        cfg.setAutoReconnect(arCheck.isSelected());
        cfg.setViewReceivedDocs(vrdCheck.isSelected());
      }

      // Invalid drag delay or GC delay text is dropped silently, leaving the previous value in
      // place.
      try
      {
        cfg.setDragDelay(Double.parseDouble(ddText.getText()));
      }
      catch(NumberFormatException e) {}

      try {
        cfg.setGCDelay(Integer.parseInt(gcdText.getText()));
      }
      catch(NumberFormatException e) {}
      
      cfg.setChatColour(chatColour);
      // okayAction validated these two values with the same parse method, so they do not throw
      // here.
      cfg.setChatRemovalDelay(KInteger.parseInt(crdText.getText()));
      cfg.setDragRemovalDelay(KInteger.parseInt(drdText.getText()));
      cfg.setChatTrans(ctSlider.getValue());
      cfg.setChatIconSize(ciSlider.getValue());
      cfg.setIOIconSize(isSlider.getValue());
      cfg.setIconDragThrottle(idtSlider.getValue());
      cfg.setHealthBarOpacity(hbSlider.getValue());
      cfg.setBgColour(bgColour);
      // Saves the lower-cased entry, for example "Bottom" as "bottom", which matches what the
      // constructor compares against.
      cfg.setCharSheetButtonLoc(((String)csblCombo.getSelectedItem()).toLowerCase());

      if ( isMaster() )
      {
        cfg.setAtkColour(atkColour);
        cfg.setUseAtkColour(uacCheck.isSelected());
        cfg.setDmgColour(dmgColour);
        cfg.setUseDmgColour(udcCheck.isSelected());
        cfg.setEmColour(emColour);
        cfg.setUseEmColour(uecCheck.isSelected());
        cfg.setHealColour(healColour);
        cfg.setUseHealColour(uhcCheck.isSelected());
        cfg.setRollColour(rollColour);
        cfg.setUseRollColour(urcCheck.isSelected());
        cfg.setSpellColour(spellColour);
        cfg.setUseSpellColour(uscCheck.isSelected());
        cfg.setExprColour(exprColour);
        cfg.setUseExprColour(uexCheck.isSelected());

        // Converts the index back to milliseconds, the inverse of the mapping used when the combo
        // was built; index 3 saves 300000.
        switch (asCombo.getSelectedIndex())
        {
          case 0:
            cfg.setAutosaveDelay(0);
            break;
          case 1:
            cfg.setAutosaveDelay(60000);
            break;
          case 2:
            cfg.setAutosaveDelay(180000);
            break;
          case 3:
            cfg.setAutosaveDelay(300000);
            break;
          case 4:
            cfg.setAutosaveDelay(600000);
            break;
        }

        cfg.setMaxBackups(Integer.parseInt(mbuText.getText()));
        cfg.setMaxPingTime(KInteger.parseInt(mptText.getText()));
        cfg.setGameDesc(gdText.getText());
        try
        {
          cfg.setMaxUp(Integer.parseInt(muText.getText()));
        }
        catch (NumberFormatException e) {}
        // Empty text means no limit and saves 0; non-numeric text is ignored and the old limit is
        // kept.
        try {
          String ss = mccText.getText();
          if ( ss != null && ss.length() > 0 ) {
            cfg.setMaxClientConnections(Integer.parseInt(ss));
          }
          else {
            cfg.setMaxClientConnections(0);
          }
        }
        catch (NumberFormatException e) {}
        cfg.setNoClientMsg(ncmText.getText());
      }
      else {
        // The cast holds because every item in the combo is an Integer.
        cfg.setReconnectThreshold((Integer)reconCombo.getSelectedItem());
      }
      cfg.setThemeName((String)themeCombo.getSelectedItem());
      
      String session = snText.getText();
      
      // Keeps at most 20 characters, so a 25-character name is saved as its first 20. Leading and
      // trailing spaces are kept.
      if ( session.length() > 20 ) {
        cfg.setSessionName(session.substring(0, 20));
      }
      else {
        cfg.setSessionName(session);
      }
      
      cfg.setMoviePlayer(mpField.getValue());
      cfg.setBrowser(bField.getValue());
      cfg.setChatFont(cfCombo.getSelectedIndex());
      // Maps the combo index to a point size through ifsList; for example, index 5 saves 18.
      cfg.setFontSize(ifsList[ifsCombo.getSelectedIndex()]);
      cfg.setChatFontSize(ifsList[cfsCombo.getSelectedIndex()]);
      cfg.setServerPort(Integer.parseInt(cpText.getText()));
      cfg.setMulticastPort(Integer.parseInt(mcpText.getText()));
    }

    return accepted;
  }

  /**
   * A text field whose maximum size is capped so BoxLayout rows do not stretch it across the full
   * row width.
   */
  class SpecialTextField extends JTextField {

    public SpecialTextField(String txt, int cols) {

      super(txt, cols);

      // Cap the maximum size so the field is not stretched by BoxLayout.
      Dimension d = getPreferredSize();
      // Allows at most 75 pixels beyond the preferred width, so a field preferring 150 pixels can
      // grow to 225. The height is capped at its preferred value as well.
      d.width += 75;
      setMaximumSize(d);
    }
  }
}
