/*
 * Builds the combat tracker strip, which shows the round number, the current initiative entry and
 * the round events that are active, and keeps the turn order for every icon in the encounter. On
 * the master, the arrow buttons call nextRound, prevRound and bumpInit, which move currentInit
 * through currentInitList, shift effect durations and the calendar, and broadcast the result
 * through SendMsg. A player receives the same state through setInit, setIconInit, setEvents,
 * setEvent and setRound. initList holds one wrapper per icon plus the start-of-round marker, and
 * setupAttacks expands it into the sorted currentInitList that navigation and the labels read, so
 * it must run again after initList changes. State is saved and restored through Externalizable and
 * XML, and dispose must remove the property listener the constructor registers.
 */
package com.raltaRen.Werks.gui.panels;

import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.FadingLabel;
import com.raltaRen.Werks.gui.components.InitLabel;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.dialogs.MyDialog;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.AnimationListener;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.pub.CombatEvent;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Swing panel holding the whole tracker state. Externalizable needs the public no-argument
 * constructor below, which builds the UI; readExternal then fills in the state.
 */
public class RoundPanel extends JPanel implements Externalizable
{
	private static final long serialVersionUID = 9110348L;

	/**
	 * Largest size of the whole strip, in pixels.
	 */
	private static final int RP_Width  = 225;
	private static final int RP_Height = 35;
	/**
	 * Fixed width for the round and init sub-panels on the player side, which have no arrow
	 * buttons.
	 */
	private static final int CRP_Width = 80;
	private static final int L_Width   = 20;
	/**
	 * Also used as the height of the event and initiative text labels under each sub-panel.
	 */
	private static final int L_Height  = 12;

	/**
	 * Current round number. prevRound and bumpInit only decrement it while it is above zero.
	 */
	private int round;
  /**
   * Where setIconInit places an icon. NONE sorts by init and takes the icon's own neighbours.
   * BEFORE slots it between the entry before the current one and the current one, and makes it
   * current. AFTER slots it between the current entry and the next one.
   */
  public enum Nudge { NONE, BEFORE, AFTER };

	private JLabel rLabel = new JLabel();
	private JLabel iLabel = new JLabel();
	private JLabel initLabel = new JLabel();
	private JLabel eLabel = new JLabel();

	private JPopupMenu popupMenu;

	/**
	 * Event rows, each an Object[4] of start round, duration, description and show flag. The first
	 * two are parsed from their toString text.
	 */
	private ArrayList eList = new ArrayList();

	/**
	 * Non-null while the event editor is open. Round and init navigation do nothing until
	 * closeDialog clears it.
	 */
	private SetDialog setDialog;

	/**
	 * currentInit is the entry whose turn it is. On a player who may not see an invisible icon's
	 * turn, unknownCurrent holds the real current entry while the display stays on the last
	 * visible one.
	 */
	private InitWrapper currentInit, unknownCurrent;

  /**
   * One wrapper per icon plus the start-of-round marker. The list is synchronized, but iterating
   * it still needs a synchronized block on the list, as done throughout.
   */
  private final List<InitWrapper> initList = Collections.synchronizedList(new ArrayList<InitWrapper>());

  /**
   * Display and navigation order rebuilt by setupAttacks. With attacks grouped it holds the
   * initList wrappers themselves; otherwise it holds fresh copies, one per attack or segment.
   */
  private final List<InitWrapper> currentInitList = Collections.synchronizedList(new ArrayList<InitWrapper>());

	private String[] clientIstr;

	private JButton doneButton;

	/**
	 * Floating label shown on each turn change. changeInit aborts the previous one before creating
	 * a new one.
	 */
	private InitLabel tInitLabel;

	/**
	 * Reads the role from a boolean system property on every call. If the property is unset this
	 * returns false, so the process behaves as a player.
	 */
	private static boolean isMaster()
	{
		return Boolean.getBoolean("raltaRen.isMaster");
	}

	private static boolean isPlayer()
	{
		return !isMaster();
	}

	/**
	 * Static, so one start-of-round marker is shared by every RoundPanel. Its init value is
	 * rewritten by whichever panel last ran setupAttacks or a restore.
	 */
	private static final BaseIcon sorIcon = new BaseIcon("Start of Round", false);
	private static final InitWrapper sorWrapper = new InitWrapper();

  static
  {
    // startOfRound flags the wrapper so isStartOfRound checks treat it as the separator between
    // rounds.
    sorWrapper.setIcon(sorIcon);
    sorWrapper.startOfRound();
  }

	/**
	 * Share of the current round's duration already used by turns, in the same unit as
	 * roundDuration. setRound(boolean) resets it to zero, so restoring code saves it first and
	 * puts it back afterwards.
	 */
	private double roundTimePassed;

	/**
	 * Optional miniature copy of the tracker. Each display update is also pushed to it when it is
	 * non-null.
	 */
	public MiniRoundPanel mini;

	private PropertyChangeListener propChange;

	/**
	 * Round that the entries returned by the last getPrevious call belong to.
	 */
	private int roundForPrevious;

	public RoundPanel(int r)
	{
		this(r, true);
	}

	/**
	 * With full_setup false the round label and the attack expansion are left to the caller, as
	 * postTransfer does after the transfer setters have run.
	 */
	public RoundPanel(int r, boolean full_setup)
	{
		this();

		round = r;
		if (full_setup)
		{
			// Quiet refresh of the round label; setupAttacks then rebuilds the order for the new
			// round value.
			setRound(false);
			setupAttacks();
		}
	}

	/**
	 * Builds the UI and starts at round 0 with only the start-of-round entry.
	 */
	public RoundPanel()
	{
    super();
    JPanel iPanel = new JPanel(new BorderLayout());
    JPanel rPanel = new JPanel(new BorderLayout());
    Color c = new Color(245,222,189);
    
    // Seeding currentInit here keeps it non-null for buildRoundAttack below, which reads
    // currentInit.getAttack() when attacks are not grouped.
    initList.add(sorWrapper);
    currentInit = sorWrapper;
    
    setMaximumSize(new Dimension(RP_Width, RP_Height));

    setLayout(new BorderLayout());
    setBackground(c);

    // One listener serves all four property names. The event source must be a BaseIcon because of
    // the cast.
    propChange = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        final BaseIcon bi = (BaseIcon) evt.getSource();

        if ("HitPointsAdjusted".equals(evt.getPropertyName())) {
          // removeIcon only deactivates the entry, so a dead icon keeps its place and init value.
          if (bi.removeWhenDead() && bi.isDead())
            RoundPanel.this.removeIcon(bi);
        } else if ("IconNode".equals(evt.getPropertyName())) {
          // Only refreshes the tooltip when the changed icon is among the displayed entries.
          synchronized (currentInitList) {
            for (InitWrapper iw : currentInitList) {
              if (bi.equals(iw.getIcon())) {
                setInitLabel();
                break;
              }
            }
          }
        } else {
          // Visibility or hidden change: the master keeps an entry active unless the icon is
          // hidden; a player keeps it active only if the icon is also visible.
          InitWrapper iw = findInit(bi);
          if (iw != null) {
            iw.setActive((isMaster() || bi.isVisible()) && !bi.isHidden());
            // When the icon that is secretly current becomes visible to a player, it becomes the
            // displayed current entry. The old icon is repainted so its highlight goes away.
            if (isPlayer() && bi.isVisible() && unknownCurrent != null && unknownCurrent.getIcon() == bi) {
              if (currentInit != null && currentInit.getIcon() != null)
                currentInit.getIcon().repaint();
              currentInit = unknownCurrent;
              unknownCurrent = null;
            }
            setupAttacks();
          }
        }
      }
    };
    // These names must match the four removed in dispose exactly, including spelling, or the
    // listener stays registered.
    Mapper.getInstance().addPropertyChangeListener("HitPointsAdjusted", propChange);
    Mapper.getInstance().addPropertyChangeListener("IconVisible", propChange);
    Mapper.getInstance().addPropertyChangeListener("IconHiddden", propChange);
    Mapper.getInstance().addPropertyChangeListener("IconNode", propChange);

		addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
          // Popup triggers arrive on press on some platforms and on release on others, so the
          // click and release handlers below forward them here.
          if (!e.isPopupTrigger())
            return;

          JPopupMenu menu = new JPopupMenu();
          JMenuItem item;
          if (Mapper.config.roundDocked())
            menu.add(item = new JMenuItem("Undock combat tracker"));
          else
            menu.add(item = new JMenuItem("Dock combat tracker"));

          item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // The panel is removed before the docked flag flips and is re-added after, so Mapper
              // places it according to the saved new setting.
              Mapper.getInstance().removeRoundPanel();
              Mapper.config.setRoundDocked(!Mapper.config.roundDocked());
              Mapper.config.save();
              Mapper.getInstance().addRoundPanel();
            }
          });

          Util.showMenu(e, menu);
				}

        public void mouseClicked(MouseEvent e) {
          if (e.isPopupTrigger())
            mousePressed(e);
        }

        public void mouseReleased(MouseEvent e) {
          if (e.isPopupTrigger())
            mousePressed(e);
        }
			});
    rPanel.setOpaque(false);
    iPanel.setOpaque(false);

    JPanel roundPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    roundPanel.setBorder(BorderFactory.createEtchedBorder());
    roundPanel.setOpaque(false);
    // Only the master edits round events.
    if (isMaster())
    {
      JButton b = new MyButton(ImageCache.getIcon("RoundPanelEventN", "event_n.gif"));
      b.setFocusable(false);
      b.setRolloverIcon(ImageCache.getIcon("RoundPanelEventH", "event_h.gif"));
      b.setPressedIcon(ImageCache.getIcon("RoundPanelEventP", "event_p.gif"));
      b.setFocusPainted(false);
      b.setBorderPainted(false);
      b.setContentAreaFilled(false);
      b.setMargin(new Insets(0, 0, 0, 0));
      b.setToolTipText("Set/Edit round-based events");
      b.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            eventAction();
          }
        } );
      roundPanel.add(b);
    }
    JLabel trl = new JLabel("Rnd:");
    trl.setForeground(Color.black);
    roundPanel.add(trl);      
    rLabel.setMaximumSize(new Dimension(25, L_Height));
    rLabel.setForeground(Color.red);
    rLabel.setFont(new Font("Arial", Font.PLAIN, 12));
    // Works only because currentInit was seeded above.
    rLabel.setText(buildRoundAttack());
    roundPanel.add(rLabel);

    // Only the master can step rounds by hand.
    if (isMaster())
    {
      JButton b = new MyButton();
      b.setFocusable(false);
      b.setMargin(new Insets(0, 0, 0, 0));
      b.setIcon(ImageCache.getIcon("RoundPanelPreviousRoundN", "downArrow2_n.gif"));
      b.setRolloverIcon(ImageCache.getIcon("RoundPanelPreviousRoundH", "downArrow2_n.gif"));
      b.setPressedIcon(ImageCache.getIcon("RoundPanelPreviousRoundP", "downArrow2_p.gif"));
      b.setOpaque(false);
      b.setFocusPainted(false);
      b.setBorderPainted(false);
      b.setContentAreaFilled(false);
      b.setToolTipText("Previous round");
      b.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt) {
            prevRound();
          }
        } );
      roundPanel.add(b);

      b = new MyButton();
      b.setFocusable(false);
      b.setMargin(new Insets(0, 0, 0, 0));
      b.setIcon(ImageCache.getIcon("RoundPanelNextRoundN", "upArrow2_n.gif"));
      b.setRolloverIcon(ImageCache.getIcon("RoundPanelNextRoundH", "upArrow2_n.gif"));
      b.setPressedIcon(ImageCache.getIcon("RoundPanelNextRoundP", "upArrow2_p.gif"));
      b.setOpaque(false);
      b.setFocusPainted(false);
      b.setBorderPainted(false);
      b.setContentAreaFilled(false);
      b.setToolTipText("Next round");
      b.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            nextRound();
          }
        } );
      roundPanel.add(b);
    }

    // Players have no arrow buttons, so the sub-panel is pinned to a fixed width.
    if (isPlayer())
    {
      Dimension rpd = roundPanel.getPreferredSize();
      roundPanel.setPreferredSize(new Dimension(CRP_Width, rpd.height));
      roundPanel.setMinimumSize(new Dimension(CRP_Width, rpd.height));
      roundPanel.setMaximumSize(new Dimension(CRP_Width, rpd.height));
    }
		rPanel.add(roundPanel, BorderLayout.CENTER);

    eLabel.setForeground(Color.black);
    eLabel.setHorizontalAlignment(SwingConstants.CENTER);
    eLabel.setToolTipText("No events defined");
    eLabel.setFont(new Font("Arial", Font.PLAIN, 9));
    // The width comes from rPanel's preferred width at this moment; the event label is added after
    // that size is taken.
    Dimension ld = new Dimension(rPanel.getPreferredSize().width, L_Height);
    eLabel.setPreferredSize(new Dimension(ld));
		rPanel.add(eLabel, BorderLayout.SOUTH);

		add(rPanel, BorderLayout.WEST);

    JPanel initPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    initPanel.setBorder(BorderFactory.createEtchedBorder());
    initPanel.setOpaque(false);

    // Player-only button. It is enabled from config here and again in setClientDone.
    if (isPlayer())
    {
      doneButton = new MyButton(ImageCache.getIcon("RoundPanelClientDoneN", "idone_n.gif"));
      doneButton.setFocusable(false);
      doneButton.setRolloverIcon(ImageCache.getIcon("RoundPanelClientDoneH", "idone_n.gif"));
      doneButton.setPressedIcon(ImageCache.getIcon("RoundPanelClientDoneP", "idone_p.gif"));
      doneButton.setFocusPainted(false);
      doneButton.setBorderPainted(false);
      doneButton.setContentAreaFilled(false);
      doneButton.setMargin(new Insets(0, 0, 0, 0));
      doneButton.setToolTipText("Tell the Master that this turn is done");
      doneButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            // Sends the done notice only when the current entry allows it.
            if (currentInit != null && currentInit.allowDone())
              SendMsg.initDone(currentInit.getIcon());
          }
        } );
      doneButton.setEnabled(Mapper.config.clientDone());
      initPanel.add(doneButton);
    }

    JLabel iL = new JLabel("Init:");
    iL.setForeground(Color.black);
    iL.setBackground(Color.green);
    initPanel.add(iL);

    iLabel.setMaximumSize(new Dimension(L_Width, L_Height));
    iLabel.setForeground(Color.red);
    iLabel.setFont(new Font("Arial", Font.PLAIN, 12));
    // At this point currentInit is the start-of-round marker, so its init is shown.
    if (currentInit != null)
      iLabel.setText(Integer.toString(currentInit.getInit()));
    else
      iLabel.setText("--");
    initPanel.add(Box.createRigidArea(new Dimension(3, 1)));
    initPanel.add(iLabel);

    // Master-only buttons that step through the turn order.
    if (isMaster())
    {
      JButton b = new MyButton();
      b.setFocusable(false);
      b.setMargin(new Insets(0, 0, 0, 0));
      b.setIcon(ImageCache.getIcon("RoundPanelPreviousInitN", "downArrow2_n.gif"));
      b.setRolloverIcon(ImageCache.getIcon("RoundPanelPreviousInitH", "downArrow2_n.gif"));
      b.setPressedIcon(ImageCache.getIcon("RoundPanelPreviousInitP", "downArrow2_p.gif"));
      b.setOpaque(false);
      b.setFocusPainted(false);
      b.setBorderPainted(false);
      b.setContentAreaFilled(false);
      b.setToolTipText("Previous initiative roll  (Home)");
      b.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            prevInit();
          }
        } );
      initPanel.add(b);

      b = new MyButton();
      b.setFocusable(false);
      b.setMargin(new Insets(0, 0, 0, 0));
      b.setIcon(ImageCache.getIcon("RoundPanelNextInitN", "upArrow2_n.gif"));
      b.setRolloverIcon(ImageCache.getIcon("RoundPanelNextInitH", "upArrow2_n.gif"));
      b.setPressedIcon(ImageCache.getIcon("RoundPanelNextInitP", "upArrow2_p.gif"));
      b.setOpaque(false);
      b.setFocusPainted(false);
      b.setBorderPainted(false);
      b.setContentAreaFilled(false);
      b.setToolTipText("Next initiative roll  (End)");
      b.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent evt)
          {
            nextInit();
          }
        } );
      initPanel.add(b);
    }
    // Player init sub-panel is pinned to the same fixed width as the round sub-panel.
    if (isPlayer())
    {
      Dimension rpd = initPanel.getPreferredSize();
      initPanel.setPreferredSize(new Dimension(CRP_Width, rpd.height));
      initPanel.setMinimumSize(new Dimension(CRP_Width, rpd.height));
      initPanel.setMaximumSize(new Dimension(CRP_Width, rpd.height));
    }
    iPanel.add(initPanel, BorderLayout.CENTER);

    initLabel.setForeground(Color.black);
    initLabel.setHorizontalAlignment(SwingConstants.CENTER);
    initLabel.setToolTipText("Initiative not set");
    initLabel.setFont(new Font("Arial", Font.PLAIN, 9));
    iPanel.add(initLabel, BorderLayout.SOUTH);
    ld = new Dimension(iPanel.getPreferredSize().width, L_Height);
    initLabel.setPreferredSize(new Dimension(ld));
		add(iPanel, BorderLayout.EAST);

		// Right-click on the initiative name centres on the current icon; a double-click does the
		// same without a menu.
		initLabel.addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
          if (!e.isPopupTrigger() || currentInit == null || currentInit.getIcon() == null)
            return;

          final BaseIcon bi = currentInit.getIcon();

          popupMenu = null;

          // The menu is offered only for mutable icons that belong to a map.
          if (bi.isMutable() && bi.getParentMap() != null)
          {
            popupMenu = new JPopupMenu();
            JMenuItem mi;
            popupMenu.add(mi = new JMenuItem("Center on " + bi.getName(false)));
            mi.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                if (isMaster())
                {
                  MapDisplay md = bi.getParentMap();
                  if (md != null)
                  {
                    // On the current map the view centres directly. An unloaded map is first
                    // pointed at the icon's centre so it opens there. An already loaded map is
                    // switched to, then centred explicitly.
                    if (md.isCurrent())
                    {
                      Util.centerOn(bi, true);
                    }
                    else
                    {
                      boolean loaded = md.isLoaded();

                      if (!loaded)
                        md.setMapPoint(bi.getCentre());

                      TopLevel.getInstance().loadMapAction(md.getMapIcon(), false);

                      if (loaded)
                        Util.centerOn(bi, true);
                    }
                  }
                  else
                  {
                    JOptionPane.showMessageDialog(Mapper.getFrame(), "This icon is not on a map.");
                  }
                }
                else
                {
                  // Players hand the centring to the client window.
                  ClientTop.getInstance().centerOnAction(bi);
                }
              }
            });

            Util.showMenu(e, popupMenu);
          }
				}

        public void mouseClicked(MouseEvent e) {
          if (e.isPopupTrigger())
            mousePressed(e);
          else if (e.getClickCount() > 1 && currentInit != null && currentInit != sorWrapper && currentInit.getIcon() != null)
            Util.centerOn(currentInit.getIcon(), true);
        }

        public void mouseReleased(MouseEvent e) {
          if (e.isPopupTrigger())
            mousePressed(e);
        }
			});
    // The miniature panel is only set up when the large panel is not configured.
    if (!Mapper.config.useBigRP())
      recreateMini();
	}

  /**
   * Disposes any existing miniature panel. If configured, it builds a new one with the configured
   * counts before and after the current entry, then fills it with a quiet setRound and
   * setupAttacks.
   */
  public void recreateMini()
  {
    if (mini != null)
    {
      mini.dispose();
      mini = null;
    }

    if (Mapper.config.useMiniRP())
    {
      mini = new MiniRoundPanel(Mapper.config.getMiniBefore(), Mapper.config.getMiniAfter());
      setRound(true);
      setupAttacks();
    }
  }

  /**
   * Clears mini at once so further updates skip it, then fades the old panel out. When the fade
   * ends it repaints the area the panel covered on the map that was current at call time, then
   * disposes it.
   */
  public void destroyMini()
  {
    if (mini == null)
      return;

    final MiniRoundPanel fmini = mini;
    final MapDisplay fmd = Mapper.getCurrentMap();
    final Rectangle mb = mini.getBounds();
    mini = null;
    FadingLabel fl = new FadingLabel(fmini, false, new AnimationListener() {
      public void animationFinished() {
        // A missing map or chat panel when the fade ends is ignored, and the panel is still
        // disposed.
        try {
          fmd.repaint(mb);
          Mapper.chatPanel.stateChanged(null);
        } catch (NullPointerException e) {
        }
        fmini.dispose();
      }
    });
    fl.start();
  }

	/**
	 * Ends the encounter and then disposes this panel, so it cannot be used afterwards.
	 */
	public void endCombat()
	{
    if (isMaster())
    {
      synchronized (initList) {
        for (InitWrapper iw : initList) {
          if (iw.getIcon() != null) {
            BaseIcon bi = iw.getIcon();
            // Encounter effects are stripped only when the game system asks for special effect
            // handling and the icon carries effects. Tooltips are refreshed for every icon in the
            // order either way.
            if (Mapper.csp.specialIconEffectHandling() && bi.isAffected())
              bi.removeEncounterEffects();
            bi.setTipText();
          }
        }
      }
    }

		// Repaints the last current icon so its turn highlight is cleared.
		if (currentInit != null && currentInit != sorWrapper)
		{
			BaseIcon bi = currentInit.getIcon();

			if (bi != null)
				bi.repaintFull();
		}

    if (isMaster())
    {
      // Tells the clients the round is -1, then drops cached icons.
      SendMsg.round(-1);
      TopLevel.getInstance().clearCachedIcons();
    }
    dispose();
	}

	/**
	 * finalize calls dispose as well, so dispose may run twice. Each step in it is either guarded
	 * by a null check or, like the list clears, harmless to repeat.
	 */
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	/**
	 * Releases references and unregisters the listener. The labels are nulled, so any later
	 * display update through this panel fails; the panel is not meant to be used after this.
	 */
	public void dispose()
	{
		rLabel = null;
		iLabel = null;
		initLabel = null;
    tInitLabel = null;
		eLabel = null;
		currentInit = null;
		unknownCurrent = null;
    if (mini != null)
    {
      mini.dispose();
      mini = null;
    }
    initList.clear();
    currentInitList.clear();
		if (eList != null)
		{
			eList.clear();
			eList = null;
		}
		if (setDialog != null)
		{
			setDialog.closeDialog(null);
			setDialog = null;
		}
    if (propChange != null)
    {
      // Must name the same four properties registered in the constructor.
      Mapper.getInstance().removePropertyChangeListener("IconVisible", propChange);
      Mapper.getInstance().removePropertyChangeListener("IconHiddden", propChange);
      Mapper.getInstance().removePropertyChangeListener("HitPointsAdjusted", propChange);
      Mapper.getInstance().removePropertyChangeListener("IconNode", propChange);
      propChange = null;
    }
    if (dpWorker != null)
    {
      // Interrupts a dice worker that is still running.
      dpWorker.cancel(true);
      dpWorker = null;
    }
	}

	/**
	 * Replaces the contents without rebuilding the display order; the caller must run setupAttacks
	 * or postTransfer afterwards.
	 */
	public void setInitList(ArrayList<InitWrapper> al)
	{
    initList.clear();
    initList.addAll(al);
	}

	/**
	 * Keeps the caller's list object itself, so later changes by the caller show up here.
	 */
	public void setEventList(ArrayList al)
	{
		eList = al;
	}

	/**
	 * Sets the field only, with none of the repaint, events or broadcast that changeInit performs.
	 */
	public void setCurrentInit(InitWrapper iw)
	{
		currentInit = iw;
	}

	public BaseIcon getSorIcon()
	{
		return sorIcon;
	}

	public InitWrapper getSorWrapper()
	{
		return sorWrapper;
	}

	public double getRoundTimePassed()
	{
		return roundTimePassed;
	}

	/**
	 * Returns a snapshot copy, so changes to the result do not affect the panel.
	 */
	public ArrayList<InitWrapper> getInitList()
	{
		ArrayList<InitWrapper> al = new ArrayList<InitWrapper>();

    al.addAll(initList);

		return al;
	}
  
  /**
   * Counts every icon entry, active or not, and skips the start-of-round marker.
   */
  public int countIconsInInit()
  {
    int c = 0;
    synchronized (initList) {
      for (InitWrapper iw : initList) {
        if (!iw.isStartOfRound() && iw.getIcon() != null)
          c++;
      }
    }
    return c;
  }

  /**
   * Only active entries count. Players also skip icons that are not visible.
   */
  public ArrayList<BaseIcon> getIconsInInit()
  {
    ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();

    synchronized (initList) {
      for (InitWrapper iw : initList) {
        BaseIcon bi = iw.getIcon();
        if (!iw.isStartOfRound() && iw.isActive() && bi != null && (isMaster() || bi.isVisible()))
          al.add(bi);
      }
    }

    return al;
  }

	public ArrayList getEventList()
	{
		return eList;
	}

	/**
	 * Finishes a transfer after the setters have installed the state. roundTimePassed is set after
	 * setRound, because setRound zeroes it.
	 */
	public void postTransfer(double saveRoundTimePassed)
	{
		buildEventString();
		setRound(false);
    roundTimePassed = saveRoundTimePassed;
    setupAttacks();
	}

	/**
	 * Deactivates rather than deletes, so the icon keeps its init value and can come back later.
	 * The master also tells the clients and drops the icon from its cache.
	 */
	public void removeIcon(BaseIcon bi)
	{
		InitWrapper iw = findInit(bi);

		if (iw != null)
		{
      iw.setActive(false);
      setupAttacks();

      if (isMaster())
      {
        SendMsg.removeInit(bi);
        TopLevel.getInstance().removeIconFromCache(bi);
      }
      Mapper.getInstance().firePropertyChange(bi, "PropChanged");
		}
	}

  /**
   * Replaces the order and makes the wrapper whose icon id equals last_id current. If none
   * matches, currentInit is left unchanged.
   */
  public void setInits(ArrayList<InitWrapper> al, long last_id)
  {
    initList.clear();
    initList.addAll(al);

		for (InitWrapper iw : al)
		{
			if (iw.getIcon().getId() == last_id)
				currentInit = iw;
		}
    setupAttacks();
  }

	/**
	 * An incoming start-of-round entry with no icon, or with an icon the player cannot see, is
	 * mapped to the local shared marker.
	 */
	public void setInit(InitWrapper iw)
	{
		if ((iw.getIcon() == null || (isPlayer() && !iw.getIcon().isVisible())) && iw.isStartOfRound())
			iw = sorWrapper;

    // A player who may not see invisible turns only records the real current entry and keeps the
    // display where it is. Otherwise the matching displayed entry becomes current; changeInit
    // ignores a null from a failed match.
    if (!isMaster() && !iw.isStartOfRound() && !Mapper.config.showInvisibleInit() && (iw.getIcon() == null || !iw.getIcon().isVisible()))
    {
      unknownCurrent = findInit(iw);
    }
    else
    {
      unknownCurrent = null;
      changeInit(findInit(iw));
    }
	}

	/**
	 * Copies the incoming init, attack and nudge into the existing wrapper for that icon. If the
	 * icon is not listed yet, the incoming wrapper itself is added.
	 */
	public void setIconInit(InitWrapper iw)
	{
    BaseIcon bi = iw.getIcon();
		InitWrapper tiw = findInit(bi);
    if (bi != null)
      bi.setTipText();

		if (tiw != null)
		{
			tiw.setInit(iw.getInit());
			tiw.setAttack(iw.getAttack());
			tiw.setNudge(iw.getNudge());
		}
		else
		{
			initList.add(iw);
		}
    setupAttacks();
	}

	public void setIconInit(BaseIcon bi, int init)
	{
    setIconInit(bi, init, Nudge.NONE);
  }

  /**
   * Main init setter used for manual changes. It assumes currentInit is non-null.
   */
  public void setIconInit(BaseIcon bi, int init, Nudge nudge)
	{
    if (bi == null)
      return;

    // Setting the current icon to its own value with no nudge is a no-op, which avoids a chat
    // notice and a rebroadcast.
    if (currentInit.getIcon() == bi && currentInit.getInit() == init && nudge == Nudge.NONE)
      return;

		InitWrapper iw = findInit(bi);
    InitWrapper newCurrent = null;

		if (iw != null)
		{
      // Announces the change to the master; players get it only when the icon is visible.
      ChatMsg msg = new ChatMsg();
      msg.setIgnoreChatter(true);
      msg.setSpecial(true);
      msg.setIcon(bi);
      msg.setMasterMsg("Initiative changed from <b>" + iw.getInit() + "</b> to <b>" + init + "</b>.");
      msg.setToMaster(true);
      msg.setToPlayers(bi.isVisible());
      msg.send();

			iw.setInit(init);
      // A changed init brings a deactivated icon back into the order.
      iw.setActive(true);
      newCurrent = fixNudges(iw, nudge);
		}
		else
		{
			iw = new InitWrapper();
			iw.setIcon(bi);
			iw.setInit(init);
			initList.add(iw);
      newCurrent = fixNudges(iw, nudge);

      bi.setTipText();
      // Newly added icons get their dice prepared in the background.
      createDicePanels();
		}
    bi.setTipText();
    setupAttacks();

    if (isMaster())
    {
      // Only the moved wrapper is sent here; neighbours bumped by the nudge are sent inside
      // fixNudges.
      SendMsg.iconInit(iw);
    }

    Mapper.getInstance().firePropertyChange("PropChanged");

    // Only a BEFORE nudge returns a new current entry, which then takes the turn with the init
    // sound.
    if (newCurrent != null)
    {
      TopLevel.getInstance().playSound(newCurrent.getIcon().isVisible(), Mapper.csp.initSound());
      changeInit(newCurrent);
    }
	}

  /**
   * Re-sorts initList by the wrappers' natural order and then lets iw.setNudge settle ties against
   * two neighbours. The master rebroadcasts every wrapper in the list that setNudge returns.
   * Returns iw for a BEFORE nudge, otherwise null.
   */
  private InitWrapper fixNudges(InitWrapper iw, Nudge nudge)
  {
    ArrayList<InitWrapper> bumpList = null;
    InitWrapper newCurrent = null;

    InitWrapper[] o = initList.toArray(new InitWrapper[0]);
		Arrays.sort(o);
    initList.clear();
    initList.addAll(Arrays.asList(o));

    InitWrapper before = null;
    InitWrapper after = null;
    if (nudge == Nudge.NONE) {
      // NONE uses iw's own neighbours after sorting. An index of -1 or an end position leaves that
      // neighbour null.
      int cidx = initList.indexOf(iw);
      if (cidx > 0)
        before = initList.get(cidx - 1);
      if (cidx < initList.size() - 1 && cidx > -1)
        after = initList.get(cidx + 1);
    } else {
      int cidx = initList.indexOf(currentInit);
      if (cidx > 0)
        before = initList.get(cidx - 1);
      if (cidx < initList.size() - 1 && cidx > -1)
        after = initList.get(cidx + 1);
    }
    
    // Example with sorted order [SOR, A, B, C] and B current: BEFORE calls setNudge(list, A, B)
    // and makes iw current, while AFTER calls setNudge(list, B, C).
    if (nudge == Nudge.BEFORE) {
      bumpList = iw.setNudge(initList, before, currentInit);
      newCurrent = iw;
    } else if (nudge == Nudge.AFTER) {
      bumpList = iw.setNudge(initList, currentInit, after);
    } else {
      bumpList = iw.setNudge(initList, before, after);
    }
   
		if (isMaster() && bumpList != null && bumpList.size() > 0)
		{
			for (InitWrapper tiw : bumpList)
				SendMsg.iconInit(tiw);
		}
    return newCurrent;
  }

	/**
	 * Re-evaluates one icon after its state changed, then rebuilds the order.
	 */
	public void checkInit(BaseIcon bi)
	{
		// A dead icon flagged for removal is deactivated and nothing else is checked.
		if (bi.removeWhenDead() && bi.isDead())
		{
			InitWrapper iw = findInit(bi);

			if (iw != null)
			{
				iw.setActive(false);
        setupAttacks();
			}
			return;
		}
		if (bi.isVisible() || isMaster())
		{
			InitWrapper iw = findInit(bi);

			// If the icon is the current one, as judged by icon id, its initList wrapper takes
			// over as current and is reactivated, and both old and new icons are repainted.
			if (iw != null && currentInit != null && iw.getIconID() == currentInit.getIconID())
			{
				InitWrapper oiw = currentInit;
				currentInit = iw;
        currentInit.setActive(true);
        if (oiw.getIcon() != null)
  				oiw.getIcon().repaintFull();
				bi.repaintFull();
			}
		}
		else
		{
			// A player loses the entry of an icon that has become invisible.
			InitWrapper iw = findInit(bi);

			if (iw != null)
				iw.setActive(false);
		}
    setupAttacks();
	}

  /**
   * Walks back from the entry before the current one, collecting non-marker entries up to and
   * including the first active one. If the current entry is first or not found, the walk wraps to
   * the end and the result belongs to the previous round. Index 0 is never read.
   */
  public InitWrapper[] getPrevious()
  {
    ArrayList<InitWrapper> al = new ArrayList<InitWrapper>();

    if (currentInit != null)
    {
      int i = currentInitList.indexOf(currentInit);
  
      if (i > 0)
      {
        i--;
        this.roundForPrevious = round;
      }
      else
      {
        this.roundForPrevious = round - 1;
        i = currentInitList.size() - 1;
      }

      // Example: order [SOR, A, B, C] with B inactive and C current gives i=2, which adds B, then
      // i=1, which adds A and stops. The result is [B, A] in the current round.
      for ( ; i > 0; i--)
      {
        InitWrapper iw = currentInitList.get(i);
        if (!iw.isStartOfRound())
          al.add(iw);
        if (iw.isActive())
          break;
      }
    }

    return al.toArray(new InitWrapper[0]);
  }

  public int getRoundForPrevious()
  {
    return roundForPrevious;
  }

	public InitWrapper getCurrent()
	{
		return currentInit;
	}

  /**
   * Returns null while the start-of-round marker is current.
   */
  public BaseIcon getCurrentIcon()
  {
    if (currentInit != null && !currentInit.isStartOfRound())
      return currentInit.getIcon();
    else
      return null;
  }

  public InitWrapper getIconInit(BaseIcon bi)
  {
    return findInit(bi);
  }

  public void prevInit()
  {
    if (setDialog == null)
      bumpInit(false);
  }

  public void nextInit()
  {
    if (setDialog == null)
      bumpInit(true);
  }

  /**
   * Steps back one round and jumps to the head of initList. It does nothing at round 0 or while
   * the event dialog is open.
   */
  public void prevRound()
  {
    if (setDialog != null)
      return;

    if (round > 0 && currentInit != null)
    {
      // Saved before setRound zeroes it.
      double saveRoundTimePassed = roundTimePassed;

      round--;
      setRound(false);
      changeInit(initList.get(0));

      if (isMaster())
      {
        // Gives effects back the unused share of the round. Example: duration 6 with 2 used gives
        // 4/6, about 0.67 of a round added to each effect.
        double rem_time = Mapper.csp.roundDuration() - saveRoundTimePassed;
        adjustEffects(rem_time / Mapper.csp.roundDuration(), false);
        TopLevel.getInstance().playSound(true, Mapper.csp.roundSound());
        TopLevel.getInstance().showNode(currentInit.getIcon());
      }
    }
  }

  /**
   * Steps forward one round, advances the calendar, and jumps to the head of initList.
   */
  public void nextRound()
  {
    if (currentInit == null || setDialog != null)
      return;

    double saveRoundTimePassed = roundTimePassed;

    round++;
    adjustCalendar();
    setRound(false);
    changeInit(initList.get(0));

    if (isMaster())
    {
      // Example: duration 6 with 0 used shifts effects forward by a full round (6/6 = 1.0).
      double rem_time = Mapper.csp.roundDuration() - saveRoundTimePassed;
      adjustEffects(rem_time / Mapper.csp.roundDuration(), true);
      TopLevel.getInstance().playSound(true, Mapper.csp.roundSound());
      TopLevel.getInstance().showNode(currentInit.getIcon());
    }
  }

  /**
   * Advances the calendar by one minute each time the round count reaches a whole minute.
   */
  private void adjustCalendar()
  {
    if (!Mapper.config.calendarEnabled())
      return;

    // Integer division. Example: a 6-unit round gives 10 rounds per minute, so the minute advances
    // at rounds 10, 20 and so on.
    int rounds_per_minute = 60 / Mapper.csp.roundDuration();

    if ((round % rounds_per_minute) == 0)
      Mapper.getInstance().calIcon.bumpMinute(1);
  }

  /**
   * Matches each wrapper with InitWrapper.equals against the boxed Long id.
   */
  public BaseIcon findIcon(long id)
  {
    synchronized (initList) {
      for (InitWrapper iw : initList) {
        if (iw.equals(id))
          return iw.getIcon();
      }
    }
    return null;
  }

  /**
   * Matches by icon equality or by icon id. When it matches by id with a different icon instance,
   * the wrapper is re-bound to the given icon without recomputing its nudge, so later identity
   * checks with == succeed.
   */
  private InitWrapper findInit(BaseIcon bi)
  {
    if (bi != null)
    {
      synchronized (initList) {
        for (InitWrapper iw : initList) {
          if (bi.equals(iw.getIcon()) || bi.getId() == iw.getIconID()) {
            if (iw.getIcon() != bi)
              iw.setIconWithoutNudge(bi);
            return iw;
          }
        }
      }
    }
		return null;
  }

	/**
	 * Searches the displayed order, not initList, and matches on equality plus the same attack
	 * number. The match also absorbs the incoming icon, init and nudge, so it changes the entry it
	 * finds.
	 */
	private InitWrapper findInit(InitWrapper niw)
	{
    synchronized (currentInitList) {
      for (InitWrapper iw : currentInitList) {
        if (iw.equals(niw) && iw.getAttack() == niw.getAttack()) {
          iw.setIconWithoutNudge(niw.getIcon());
          iw.setInit(niw.getInit());
          iw.setNudge(niw.getNudge());
          return iw;
        }
      }
    }
		return null;
	}

	/**
	 * Skips wrappers without an icon, and unlike the BaseIcon lookup it never re-binds.
	 */
	public InitWrapper findInit(long id)
	{
    synchronized (initList) {
      for (InitWrapper iw : initList) {
        if (iw.getIcon() != null && iw.getIcon().getId() == id)
          return iw;
      }
    }
		return null;
	}

	/**
	 * Returns an empty string when the icon has no entry, so the tooltip fragment simply
	 * disappears.
	 */
	public String getIconInitForTip(BaseIcon bi)
	{
		InitWrapper iw = findInit(bi);

		if (iw != null)
			return " Init: <b>" + iw.getInit() + "</b>";
		else
			return "";
	}

	public String[] getClientInitString()
	{
		return clientIstr;
	}

	/**
	 * doneButton exists only on the player side, so this must only be called there.
	 */
	public void setClientDone()
	{
		doneButton.setEnabled(Mapper.config.clientDone());
		if (mini != null)
			mini.setClientDone(currentInit);
	}

	/**
	 * Rebuilds currentInitList from initList in one of three modes: per segment, per attack, or
	 * grouped. It then sorts, puts the start-of-round marker first, fires InitSet, and refreshes
	 * the miniature panel and the labels.
	 */
	public void setupAttacks()
	{
    // In grouped mode al is initList itself, so the sort and the reinsertion below rewrite
    // initList in place.
    List<InitWrapper> al = initList;

    // Each active entry gets one copy per segment name whose check accepts its init, numbered by
    // segment index. Example: names [a, b, c] with an init that goes on a and c gives copies with
    // attack 0 and 2.
    if (Mapper.csp.initSegments())
    {
      int i;
      String[] sn = Mapper.csp.getSegmentNames();
      al = new ArrayList<InitWrapper>();

      for (i = 0; i < sn.length; i++)
      {
        synchronized (initList) {
          for (InitWrapper iw : initList) {
            if (iw.isActive() && Mapper.csp.goesOnSegment(iw.getInit(), sn[i])) {
              InitWrapper niw = new InitWrapper();
              niw.setIconWithoutNudge(iw.getIcon());
              niw.setInit(iw.getInit());
              niw.setAttack(i);

              niw.setNudge(iw.getNudge());

              al.add(niw);
            }
          }
        }
      } 
    } 
    else if (!Mapper.config.groupAttacks())
    {
      int atk = 1;
      BaseIcon curIcon = null;
      int curAtk = - 1;
      InitWrapper new_cur = null;

      // Records which icon and attack are current, or secretly current, so the same turn can be
      // found among the fresh copies.
      if (currentInit != null && currentInit.getIcon() != null && currentInit.getIcon().isIcon())
      {
        curIcon = currentInit.getIcon();
        curAtk = currentInit.getAttack();
      }
      else if (unknownCurrent != null && unknownCurrent.getIcon() != null && unknownCurrent.getIcon().isIcon())
      {
        curIcon = unknownCurrent.getIcon();
        curAtk = unknownCurrent.getAttack();
      }
      al = new ArrayList<InitWrapper>();

      /*
       * give each init element as many additional elements as needed
       * based on the number of attacks
       */
      while (true)
      {
        // Pass number atk gives every icon with at least atk attacks a copy numbered atk, and the
        // loop ends on the first pass that adds nothing. Example: A with 2 attacks and B with 1
        // give pass 1 A1 and B1, pass 2 A2, and pass 3 nothing.
        boolean more_attacks = false;

        synchronized (initList) {
          for (InitWrapper iw : initList) {
            BaseIcon bi = iw.getIcon();
            if (bi != null && bi.isIcon() && bi.getAttacks() >= atk) {
              more_attacks = true;
              InitWrapper niw = new InitWrapper();
              niw.setActive(iw.isActive());
              niw.setIconWithoutNudge(bi);
              niw.setInit(iw.getInit());
              niw.setAttack(atk);

              niw.setNudge(iw.getNudge());

              // The copy matching the remembered turn becomes the new current entry if currentInit
              // was that icon; otherwise it replaces unknownCurrent.
              if (bi.equals(curIcon) && atk == curAtk)
              {
                if (currentInit != null && currentInit.getIcon() == curIcon)
                  new_cur = niw;
                else
                  unknownCurrent = niw;
              }
              al.add(niw);
            }
          }
        }
        if (more_attacks)
          atk++;
        else
          break;
      }
      // changeInit ignores null, so if no copy matched the current entry stays as it was.
      changeInit(new_cur);
    }

		InitWrapper[] o = al.toArray(new InitWrapper[0]);
		Arrays.sort(o);
		al.clear();
		al.addAll(Arrays.asList(o));

		if (al.size() > 0)
		{
			InitWrapper first = al.get(0);
			// Gives the marker an init one beyond the first entry so it sorts ahead of it.
			// Example: a first init of 18 with high-to-low ordering gives the marker 19, and
			// low-to-high gives 17.
			if (first != sorWrapper)
			{
				if (Mapper.csp.initHighToLow())
					sorWrapper.setInit(first.getInit() + 1);
				else
					sorWrapper.setInit(first.getInit() - 1);
				al.remove(sorWrapper);
				al.add(0, sorWrapper);
        // Also keeps initList headed by the marker, which prevRound and nextRound pick with
        // initList.get(0). In grouped mode al is initList, so the lines above already did this.
        if (!Mapper.config.groupAttacks()) {
          initList.remove(sorWrapper);
          initList.add(0, sorWrapper);
        }
			}
		} else {
			// An empty order leaves only the marker, which becomes current.
			al.add(sorWrapper);
      currentInit = sorWrapper;
    }

    currentInitList.clear();
    currentInitList.addAll(al);

    // currentInit must be non-null here.
    CombatEvent ce = new CombatEvent(this, CombatEvent.InitSet, round, currentInit.getInit());
    if (isMaster())
      TopLevel.getInstance().fireEvent(ce);
    else
      ClientTop.getInstance().fireEvent(ce);

		if (mini != null)
			mini.setIcons(al, round, currentInit);

    setInitLabel();
	}

  /**
   * Refreshes the name and init labels. It also builds the tooltip table of the displayed order:
   * inactive rows are skipped, and players also skip invisible icons other than the current entry
   * and the marker.
   */
  private void setInitLabel()
	{
    if (currentInit != null)
    {
      initLabel.setText(currentInit.getName());
      iLabel.setText(Integer.toString(currentInit.getInit()));
    }

    StringBuilder sb = new StringBuilder("<html>");
    int row = 0;
    if (Mapper.config.useChatFontSize())
      sb.append("<body style=\"font-family: Arial; font-size: ").append(Mapper.config.getChatFontSize()).append("px\">");
    sb.append("<table><tr valign=\"top\"><TD>");
    sb.append("<table border=\"1\">");

    // This switch is process-wide and is set only while the rows below are rendered.
    System.setProperty("IW.useColours", "true");

    synchronized (currentInitList) {
      for (InitWrapper iw : currentInitList) {
        if (!iw.isActive() || !isMaster() && iw != currentInit && !iw.isStartOfRound() &&
            (iw.getIcon() == null || !iw.getIcon().isVisible()))
        {
          continue;
        }
        // The current row uses the theme colour and bold text, the marker row is cyan with
        // italics, and other rows are white.
        if (iw == currentInit)
          sb.append("<tr style=\"background: #").append(ColourUtil.toHex(ImageCache.getThemeColour("CurrentInitColor", Color.green))).append(";\"><td><b>");
        else if (iw == sorWrapper)
          sb.append("<tr style=\"background: #00FFFF;\"><td>");
        else
          sb.append("<tr style=\"background: #FFFFFF;\"><td>");
        if (iw != sorWrapper)
        {
          sb.append(iw.toString());
        }
        else
        {
          sb.append("<i>").append(iw.getName()).append("</i>");
        }
        if (iw == currentInit)
          sb.append("</b>");
        sb.append("</td></tr>");

        // Starts a new column every 20 rows. Example: 45 rows are laid out as columns of 20, 20
        // and 5.
        if (++row == 20)
        {
          sb.append("</table></td><td><table border=\"1\">");
          row = 0;
        }
      }
    }

    System.clearProperty("IW.useColours");

    sb.append("</table></td></tr></table>");

    initLabel.setToolTipText(sb.toString());

    String ss = buildRoundAttack();
    rLabel.setText(ss);
    rLabel.setToolTipText(ss);
    if (mini != null)
      mini.setRound(round, currentInit);
	}

	/**
	 * Builds the master text, which lists every active event, and the player text, which lists
	 * only events flagged Y or D. It shows the text for this side and returns both as [master,
	 * player].
	 */
	public String[] buildEventString()
	{
		StringBuilder sb = new StringBuilder();
		StringBuilder sbc = new StringBuilder();

		Iterator it = eList.iterator();

    while (it.hasNext())
    {
      Object[] s = (Object[]) it.next();
      int sr;

      try
      {
        sr = KInteger.parseInt(s[0].toString());
      }
      catch (NumberFormatException e)
      {
        sr = -1;
      }
      int d;
      try
      {
        d = KInteger.parseInt(s[1].toString());
      }
      catch (NumberFormatException e)
      {
        d = -1;
      }
      // Rows whose start or duration cannot be parsed are skipped.
      if (sr == -1 || d == -1)
        continue;
      // An event is active from its start round for duration rounds. Example: start 3 and duration
      // 4 cover rounds 3 to 6, and at round 5 the remaining count is 3+4-5 = 2.
      if (round >= sr && round < sr + d)
      {
        if (sb.length() > 0)
          sb.append(", ");
        sb.append(s[2]).append(" (rounds remaining: ").append(sr + d - round).append(")");

        // The flag is read by its first letter, in either case. Y shows the description and count,
        // D shows the description only, and anything else hides the event from players.
        if (s[3].toString().startsWith("Y") || s[3].toString().startsWith("y"))
        {
          if (sbc.length() > 0)
            sbc.append(", ");
          sbc.append(s[2]).append(" (rounds remaining: ").append(sr + d - round).append(")");
        }
        else if (s[3].toString().startsWith("D") || s[3].toString().startsWith("d"))
        {
          if (sbc.length() > 0)
            sbc.append(", ");
          sbc.append(s[2].toString());
        }
      }
    }
		if (sb.length() == 0)
			sb.append("No events");

		if (sbc.length() == 0)
			sbc.append("No events");

		if (isMaster())
		{
			String sbs = sb.toString();
      eLabel.setText(sbs);
			String tp = formatEventString(sbs);
      eLabel.setToolTipText(tp);
			if (mini != null)
				mini.setEvent(sbs, tp);
		}
		else
		{
			String sbs = sbc.toString();
      eLabel.setText(sbs);
			String tp = formatEventString(sbs);
      eLabel.setToolTipText(tp);
			if (mini != null)
				mini.setEvent(sbs, tp);
		}

		return new String[] {sb.toString(), sbc.toString()};
	}

	public int getRound()
	{
		return round;
	}

	/**
	 * Moves at most one round per call toward rd, whatever the distance. Example: round 3 with rd
	 * 7 ends at round 4.
	 */
	public void setRound(int rd)
	{
		if (rd != round)
    {
      // Zeroed first, so the next or previous step treats the whole round as unused and shifts
      // effects by a full round.
      roundTimePassed = 0.0;
      if (rd > round)
        nextRound();
      else
        prevRound();
    }
	}

	/**
	 * Refreshes the round label and zeroes the used time. Unless quiet, the master also rebuilds
	 * events, optionally announces them in chat, broadcasts the round and the player event text,
	 * and both sides fire a CombatEvent.
	 */
	public void setRound(boolean quiet)
	{
		String ss = buildRoundAttack();
    roundTimePassed = 0.0;

    rLabel.setText(ss);
    rLabel.setToolTipText(ss);

		if (isMaster() && !quiet)
		{
      String[] es = buildEventString();

      if (Mapper.config.announceInit())
      {
        ChatMsg msg = new ChatMsg();
        msg.setIgnoreChatter(true);
        msg.setSpecial(true);

        if (Mapper.config.groupAttacks())
          msg.setMasterMsg("ROUND: " + round);
        else
          msg.setMasterMsg("ROUND: " + round + "  ATTACK: 1");
        msg.setToMaster(true);
        msg.setToPlayers(true);
        msg.send();

        // The same message object is reused for the event notice. The master text goes to the
        // master and the player text to players, and a null text suppresses that side.
        if (es[0] != null && !es[0].equals("No events"))
          msg.setMasterMsg("Events: " + es[0]);
        else
          msg.setMasterMsg(null);

        if (es[1] != null && !es[1].equals("No events"))
          msg.setPlayerMsg("Events: " + es[1]);
        else
          msg.setPlayerMsg(null);
        msg.send();
      }
			SendMsg.round(round);

			if (es[1] != null)
				SendMsg.event(es[1]);
		}
    setInitLabel();

    // currentInit must be non-null when not quiet.
    if (!quiet)
    {
      CombatEvent ce = new CombatEvent(this, 12, round, currentInit.getInit());

      if (isMaster())
        TopLevel.getInstance().fireEvent(ce);
      else
        ClientTop.getInstance().fireEvent(ce);
    }

		if (mini != null)
			mini.setRound(round, currentInit);
	}

	public int getInit()
	{
		if (currentInit != null)
			return currentInit.getInit();
		// Returns -100000 when there is no current entry.
		return -100000;
	}

	public int getAttack()
	{
		if (currentInit != null)
			return currentInit.getAttack();
		return -1;
	}

	public Object[] getEvents()
	{
		return eList.toArray();
	}

	/**
	 * A player rebuilds the event text at once; the master's text is rebuilt on its next setRound.
	 */
	public void setEvents(Object[] o)
	{
		eList.clear();
		eList.addAll(Arrays.asList(o));
		if (isPlayer())
			buildEventString();
	}

	/**
	 * Wraps the text in HTML with a line break after every comma, so each event shows on its own
	 * line. Example: "Fog, Rain" becomes "<HTML>Fog,<BR> Rain</HTML>". A null string yields "".
	 */
	public String formatEventString(String s)
	{
		if (s == null)
      return "";

		char[] cs = new char[s.length()];
		StringBuilder sb = new StringBuilder(s.length() * 2);

		s.getChars(0, s.length(), cs, 0);
		sb.append("<HTML>");

		for (int i = 0; i < s.length(); i++)
		{
			sb.append(cs[i]);
			if (cs[i] == ',')
				sb.append("<BR>");
		}
		sb.append("</HTML>");

		return sb.toString();
	}

  /**
   * amt is a fraction of a round. Going forward shortens every affected icon's effects by amt;
   * going back lengthens them.
   */
  private void adjustEffects(double amt, boolean forward)
  {
    for (BaseIcon bi : TopLevel.getInstance().getAffectedIcons()) {
      if (forward)
        bi.bumpEffectDuration(-amt);
      else
        bi.bumpEffectDuration(amt);
    }
  }

  /**
   * Only the master with special effect handling lets affected icons check expiry against the icon
   * whose turn was passed.
   */
  private void checkEffectExpiration(InitWrapper iw)
  {
    if (!isMaster() || !Mapper.csp.specialIconEffectHandling() || iw.getIcon() == null)
      return;

    for (BaseIcon bi : TopLevel.getInstance().getAffectedIcons())
      bi.checkEffectExpiration(iw.getIcon().getId());
  }

	/**
	 * Moves the current turn one active entry forward or back. Crossing the end or the start
	 * changes the round, and the used time and effect durations are shifted to match.
	 */
	public void bumpInit(boolean dir_up)
	{
    int i = currentInitList.indexOf(currentInit);

    InitWrapper last_cur = currentInit;
    double saveRoundTimePassed = roundTimePassed;

    InitWrapper iw = null;

    TopLevel tl = TopLevel.getInstance();

		if (dir_up)
		{
			// Skips inactive entries going forward and runs the expiry check for each one skipped.
			// The active entry that stops the loop is not checked here.
			for ( ; i < currentInitList.size() - 1; i++)
			{
        iw = currentInitList.get(i + 1);
				if (iw.isActive())
          break;
        checkEffectExpiration(iw);
			}

      // An active entry was found before the end, so it takes the turn with sound, map focus and
      // an optional announcement.
      if (i < currentInitList.size() - 1)
      {
        iw = currentInitList.get(i + 1);
        tl.playSound(iw.getIcon().isVisible(), Mapper.csp.initSound());
        tl.showNode(iw.getIcon());

        if (Mapper.config.announceInit())
        {
          ChatMsg msg = new ChatMsg();
          msg.setIgnoreChatter(true);
          msg.setSpecial(true);
          msg.setMasterMsg("INIT: <b>" + iw.getInit() + "</b>  GOING: <b>" + iw.getIcon().getName(false) + "</b>");
          msg.setToMaster(true);
          msg.setToPlayers(iw.getIcon().isVisible());
          msg.send();
        }
      }
      else
      {
        // Past the end: with pause-on-round-separator, or when only the marker exists, the turn
        // stops on the marker at index 0. Otherwise it jumps to the first active entry after it,
        // or to index 1 if none is active.
        if (Mapper.config.pauseOnRoundSep() || currentInitList.size() == 1)
        {
          iw = currentInitList.get(0);
        }
        else
        {
          for (i = 1; i < currentInitList.size(); i++)
          {
            iw = currentInitList.get(i);
            if (iw.isActive())
              break;
          }
          if (i == currentInitList.size())
            i = 1;
          iw = currentInitList.get(i);
          tl.playSound(iw.getIcon().isVisible(), Mapper.csp.initSound());
          tl.showNode(iw.getIcon());

          if (Mapper.config.announceInit())
          {
            ChatMsg msg = new ChatMsg();
            msg.setIgnoreChatter(true);
            msg.setSpecial(true);
            msg.setMasterMsg("INIT: <b>" + iw.getInit() + "</b>  GOING: <b>" + iw.getIcon().getName(false) + "</b>");
            msg.setToMaster(true);
            msg.setToPlayers(iw.getIcon().isVisible());
            msg.send();
          }
        }
        // The round advances here, and setRound below resets the used time and announces the
        // round.
        round++;
        adjustCalendar();

        tl.playSound(true, Mapper.csp.roundSound());
        tl.showNode(iw.getIcon());

        setRound(false);
      }

      Mapper.getInstance().firePropertyChange("IconInit", last_cur, iw);
		}
		else
		{
			// Going back: i ends as the index after the nearest earlier active entry, or 0 if
			// there is none.
			for ( ; i > 0; i--)
			{
        iw = currentInitList.get(i - 1);
				if (iw.isActive())
          break;
			}

      if (i > 0)
      {
        // The entry at index 0, where the marker sits, is only stepped onto when rounds pause
        // there. Otherwise reaching it moves to the last active entry of the previous round,
        // provided the round is above 0.
        if (Mapper.config.pauseOnRoundSep() || i > 1)
        {
          iw = currentInitList.get(i - 1);
        }
        else
        {
          if (round > 0)
          {
            round--;

            for (i = currentInitList.size() - 1; i > 0; i--)
            {
              iw = currentInitList.get(i);
              if (iw.isActive())
                break;
            }
            // If no entry after index 0 is active, the last entry is used.
            if (i == 0)
              i = currentInitList.size() - 1;
            iw = currentInitList.get(i);

            TopLevel.getInstance().playSound(true, Mapper.csp.roundSound());
            TopLevel.getInstance().showNode(iw.getIcon());

            setRound(false);
          }
        }
        tl.playSound(iw.getIcon().isVisible(), Mapper.csp.initSound());
        tl.showNode(iw.getIcon());

        if (Mapper.config.announceInit())
        {
          ChatMsg msg = new ChatMsg();
          msg.setIgnoreChatter(true);
          msg.setSpecial(true);
          msg.setMasterMsg("INIT: <b>" + iw.getInit() + "</b>  GOING: <b>" + iw.getIcon().getName(false) + "</b>");
          msg.setToMaster(true);
          msg.setToPlayers(iw.getIcon().isVisible());
          msg.send();
        }
      }
      else if (round > 0)
      {
        round--;

        for (i = currentInitList.size() - 1; i >= 0; i--)
        {
          iw = currentInitList.get(i);
          if (iw.isActive())
            break;
        }
        iw = currentInitList.get(i);

        TopLevel.getInstance().playSound(true, Mapper.csp.roundSound());
        TopLevel.getInstance().showNode(iw.getIcon());

        setRound(false);
      }
		}

    // The clock is shifted when stepping forward from any entry, or when stepping back onto a real
    // entry.
    changeInit(iw);
		if ((dir_up && last_cur != null) || (!dir_up && iw != null && iw != sorWrapper))
		{
      if (Mapper.csp.initSegments())
      {
        // Segment mode shifts effects by a fixed roundDuration/60 per step. Example: a duration of
        // 6 gives 0.1.
        adjustEffects(Mapper.csp.roundDuration() / 60.0, dir_up);
      }
      else
      {
        // Otherwise the unused round time is split evenly over the active turns from last_cur to
        // the end. Example: duration 6 with 0 used, 4 active turns and last_cur at position 1
        // gives 6/(4-1) = 2 added to the used time, and effects shift by 2/6.
        int active = 0, cur_idx = 0;
        for (InitWrapper tiw : currentInitList)
        {
          if (tiw != sorWrapper && tiw.isActive())
          {
            if (tiw == last_cur)
              cur_idx = active;
            active++;
          }
        }
  
        double rem_time = Mapper.csp.roundDuration() - saveRoundTimePassed;
        double amt = rem_time / (active - cur_idx);

        if (iw != sorWrapper)
        {
          if (dir_up)
            roundTimePassed += amt;
          else
            roundTimePassed -= amt;
        }

        adjustEffects(amt / Mapper.csp.roundDuration(), dir_up);
      }
		}
	}

	/**
	 * Makes iw current and ignores null. On a real change it clears the previous icon's target,
	 * repaints the new icon, and on the master selects hostile NPCs that are not hidden. It may
	 * show the floating label, fires InitChanged, and the master broadcasts the entry. The labels
	 * are refreshed even when nothing changed.
	 */
	public void changeInit(InitWrapper iw)
	{
    if (iw == null)
      return;

    InitWrapper previousInit = currentInit;

    currentInit = iw;

    if (currentInit != previousInit)
    {
      if (previousInit != null && previousInit.getIcon() != null)
      {
        previousInit.getIcon().setCurrentTarget(null);
      }
      if (currentInit != null && currentInit.getIcon() != null)
      {
        currentInit.getIcon().repaintFull();
      }

      if (isMaster())
      {
        BaseIcon bi = currentInit.getIcon();
        if (bi.isNPC() && bi.isHostile() && !bi.isHidden())
        {
          TopLevel.getInstance().clearOtherSelections(bi, false, false);
          bi.setSelected(true);
          bi.requestFocus();
        }
      }

      if (Mapper.config.initLabel())
      {
        // Runs on the event dispatch thread. The abort is guarded by the panel lock that
        // clearInitLabel also takes.
        Runnable r = new Runnable() {
          public void run() {
            synchronized (RoundPanel.this) {
              if (tInitLabel != null)
                tInitLabel.abort();
            }
            tInitLabel = new InitLabel();
          }
        };
        Util.runOnDispatchThread(r);
      }

      CombatEvent ce = null;

      if (currentInit != null)
        ce = new CombatEvent(this, CombatEvent.InitChanged, round, currentInit.getInit());

      if (ce != null)
      {
        if (isMaster())
        {
          TopLevel.getInstance().fireEvent(ce);
          SendMsg.initiative(currentInit);
        }
        else
        {
          ClientTop.getInstance().fireEvent(ce);
        }
        Mapper.getInstance().firePropertyChange("PropChanged");
      }
    }
    setInitLabel();
	}

  public synchronized void clearInitLabel()
  {
    tInitLabel = null;
  }

	/**
	 * Shows the round alone when attacks are grouped, otherwise "round:attack" with the attack in
	 * red. Example: round 3, attack 2 gives 3:2. currentInit must be non-null in the second case.
	 */
	private String buildRoundAttack()
	{
		String rstr = "<HTML><FONT face=\"Arial, Verdana, Helvetica\" color=\"#000000\">";
		rstr += round;
    if (!Mapper.config.groupAttacks())
    {
      rstr += ":";
      rstr += "<FONT color=\"#FF0000\">" + currentInit.getAttack() + "</FONT>";
    }
		rstr += "</FONT></HTML>";
		return rstr;
	}

  /**
   * Shows event text received as a ready-made string; a null or empty string becomes "No events".
   */
  public void setEvent(String s)
	{
    if (s == null || s.length() == 0)
      s = "No events";

		eLabel.setText(s);
		String tp = formatEventString(s);
    eLabel.setToolTipText(tp);
		if (mini != null)
			mini.setEvent(s, tp);
	}

  /**
   * Identity comparison, so an icon re-bound to a different instance does not match.
   */
  public boolean isInit(BaseIcon bi)
  {
    if (currentInit != null)
      return currentInit.getIcon() == bi;
      
    return false;
  }

	/**
	 * Opens the event editor with columns for start, duration, description and show flag. A second
	 * call while it is open does nothing.
	 */
	public void eventAction()
	{
    if (setDialog != null)
      return;

		MultiList mi = new MultiList(new String[] {"Start Round", "Duration", "Desc", "Show"},
			new int[] {11,8,25,4}, eList.toArray());
		setDialog = new SetDialog(mi);
	}

	/**
	 * Replaces the events with the edited rows, then a non-quiet setRound rebuilds the text and
	 * broadcasts it.
	 */
	private void postEventAction(MultiList mi)
	{
		Object[] o = mi.getValues();
		eList.clear();
    eList.addAll(Arrays.asList(o));

    setRound(false);
	}

	/**
	 * Event editor window. Its OK and Cancel handlers both close it through closeDialog, which
	 * also clears setDialog so navigation works again.
	 */
	class SetDialog extends MyDialog
	{
		private MultiList ml;

		SetDialog(MultiList oml)
		{
			super(TopLevel.getInstance(), false);
			ml = oml;

			setTitle("Set Events");

      String s = "<HTML><FONT face=\"Arial, Verdana, Helvetica\">";
			s += "For events, the \"Show\" field has three possible ";
      s += "values:";
      s += "<UL>";
      s += "<LI>\"Y\" - shows description and rounds remaining";
      s += "<LI>\"D\" - shows description only";
      s += "<LI>\"N\" - shows nothing to players";
      s += "</UL></FONT></HTML>";

      getContentPane().add(new JLabel(s), BorderLayout.NORTH);

			addWindowListener(new WindowAdapter(){
					public void windowClosing(WindowEvent evt){
						closeDialog(evt);
					}
				});
			getContentPane().add(ml, BorderLayout.CENTER);

			JPanel p = new JPanel();
			JButton b = new MyButton("OK");
			b.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						postEventAction(ml);
						closeDialog(null);
					}
				} );
			p.add(b);

			b = new MyButton("Cancel");
			b.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						closeDialog(null);
					}
				} );
			p.add(b);

			getContentPane().add(p, BorderLayout.SOUTH);

			pack();

			// Centres the dialog over the main window. Example: window x 0 and width 1000 with a
			// 400-wide dialog gives x 300.
			Rectangle r = TopLevel.getInstance().getBounds();
			Rectangle r2 = getBounds();
			setLocation(r.x + (r.width - r2.width) / 2,
				r.y + (r.height - r2.height) / 2);

			setVisible(true);
		}

		public MultiList getMultiList()
		{
			return ml;
		}

		/**
		 * Also called from dispose. It clears setDialog so the round and init controls respond
		 * again.
		 */
		private void closeDialog(WindowEvent evt)
		{
			ml = null;
			setVisible(false);
			dispose();
			setDialog = null;
		}
	}

  private DPworker dpWorker;

  /**
   * Master only. A new worker starts unless the current one has not yet published anything, so
   * rapid additions share a single pass.
   */
  private void createDicePanels()
  {
    if (!isMaster())
      return;

    if (dpWorker == null || !dpWorker.isInBackground())
    {
      dpWorker = new DPworker();
      dpWorker.execute();
    }
  }

  /**
   * Prepares dice lists for active NPC icons off the event dispatch thread. It pauses 2 s first,
   * so icons added during that time are in the snapshot taken after it.
   */
  class DPworker extends SwingWorker<Void, BaseIcon>
  {
    private boolean inBackground;

    protected Void doInBackground() throws Exception
    {
      inBackground = true;
      try {
        Thread.sleep(2000L);
      } catch (InterruptedException e) {
      }

      InitWrapper[] iws = initList.toArray(new InitWrapper[0]);

      if (iws != null && iws.length > 0)
      {
        for (InitWrapper iw : iws)
        {
          // Wait until the map has stopped scrolling.
          while (Mapper.getInstance().isScrolling())
          {
            try {
               Thread.sleep(500);
            } catch (InterruptedException e) {
            }
          }
          if (iw.isActive() && !iw.isStartOfRound())
          {
            BaseIcon bi = iw.getIcon();
            if (bi != null && bi.isNPC())
            {
              bi.getDiceList();
              publish(bi);
            }
          }
        }
      }
      return null;
    }

    protected void process(List<BaseIcon> chunks)
    {
      // Cleared on the first published batch, so a later createDicePanels starts a fresh worker
      // even while this one may still be running.
      inBackground = false;
      for (BaseIcon bi : chunks) {
        // process runs on the event dispatch thread, so the dice panels are built there.
        if (bi != null)
          bi.makeQDD();
      }
    }

    public boolean isInBackground()
    {
      return inBackground;
    }
  }

	/**
	 * Reads fields in the order writeExternal wrote them. A ClassNotFoundException leaves initList
	 * empty, which falls back to the marker alone.
	 */
	public void readExternal(ObjectInput oi) throws IOException
	{
		round = oi.readInt();
    double saveRoundTimePassed = oi.readDouble();

    initList.clear();
		try
		{
			InitWrapper[] inits = (InitWrapper[])oi.readObject();
			eList = (ArrayList)oi.readObject();
      initList.addAll(Arrays.asList(inits));
		}
		catch (ClassNotFoundException e){}
    if (initList.size() > 0)
    {
      for (InitWrapper iw : initList) {
        // The writer flagged the current entry; the flag is cleared once it is found.
        if (iw.isCurrent()) {
          iw.setCurrent(false);
          currentInit = iw;
          break;
        }
      }
      InitWrapper first = initList.get(0);
      // A leading saved marker is replaced by the shared marker, which takes its init and attack,
      // so identity checks against sorWrapper keep working.
      if (first.isStartOfRound())
      {
        sorWrapper.setIconWithoutNudge(sorIcon);
        sorWrapper.setInit(first.getInit());
        sorWrapper.setAttack(first.getAttack());
        initList.remove(first);
        initList.add(0, sorWrapper);
        if (currentInit != null && currentInit.isStartOfRound())
          currentInit = sorWrapper;
      }
    }
    else
    {
			initList.add(sorWrapper);
			currentInit = sorWrapper;
		}
		if (isPlayer())
			buildEventString();
		setupAttacks();
		// setRound zeroes the used time, so the saved value is restored after it.
		setRound(false);
    roundTimePassed = saveRoundTimePassed;
	}

	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeInt(round);
    oo.writeDouble(roundTimePassed);
    // Flags the current entry only while the list is written, so the reader can find it.
    if (currentInit != null)
      currentInit.setCurrent(true);

    synchronized (initList) {
      oo.writeObject(initList.toArray(new InitWrapper[0]));
    }
    if (currentInit != null)
      currentInit.setCurrent(false);
		oo.writeObject(eList);
	}

	/**
	 * Parses a battle-bar block, skipping unknown tokens and checking validity after each nested
	 * block. A top-level init element is the older way of storing the current entry separately.
	 */
	public void readXML(XMLReadUtil xml) throws ParseException
	{
		String token;

		xml.pushXMLBuffer();

    boolean old_style_current = false;
		while ((token = xml.nextToken()) != null)
		{
			if (token.equals("round"))
			{
				round = xml.tokenValueAsInt();
			}
			else if (token.equals("round-time-passed"))
			{
				roundTimePassed = xml.tokenValueAsDouble();
			}
			else if (token.equals("init"))
			{
				currentInit = new InitWrapper();
				currentInit.readXML(xml);
        old_style_current = true;
			}
			else if (token.equals("init-list"))
			{
        initList.clear();
				xml.pushXMLBuffer();
        while ((token = xml.nextToken()) != null)
        {
          if (token.equals("init"))
          {
            InitWrapper iw = new InitWrapper();
            iw.readXML(xml);
            // Saved entries without an icon are dropped.
            if (iw.getIcon() != null) {
              initList.add(iw);
            }
          }
          else
          {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid())
          throw new ParseException(xml.getErrorString());
				xml.popXMLBuffer();
			}
			else if (token.equals("event-list"))
			{
				xml.pushXMLBuffer();
				if (eList == null)
          eList = new ArrayList();
        while ((token = xml.nextToken()) != null)
        {
          if (token.equals("event"))
          {
            xml.pushXMLBuffer();
            // Event fields that are missing stay null in the row.
            Object[] o = new Object[4];
            while ((token = xml.nextToken()) != null)
            {
              if (token.equals("start-round"))
              {
                o[0] = xml.tokenValue();
              }
              else if (token.equals("duration"))
              {
                o[1] = xml.tokenValue();
              }
              else if (token.equals("desc"))
              {
                o[2] = xml.tokenValue();
              }
              else if (token.equals("show"))
              {
                o[3] = xml.tokenValue();
              }
              else
              {
                xml.tokenSkip();
              }
            }
            if (!xml.isValid())
              throw new ParseException(xml.getErrorString());
            xml.popXMLBuffer();
            eList.add(o);
          }
          else
          {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid())
          throw new ParseException(xml.getErrorString());
				xml.popXMLBuffer();
			}
			else
			{
				xml.tokenSkip();
			}
		}
		if (!xml.isValid())
			throw new ParseException(xml.getErrorString());
		xml.popXMLBuffer();

    if (initList.size() > 0)
    {
			InitWrapper first = initList.get(0);
			if (first.isStartOfRound())
			{
        sorWrapper.setIcon(sorIcon);
        sorWrapper.setInit(first.getInit());
        sorWrapper.setAttack(first.getAttack());
        initList.remove(first);
        initList.add(0, sorWrapper);
			}
      // do/while(false) lets the new-style branch break out early. Old-style files match the
      // separate current entry to a list entry by icon identity instead.
      do
      {
        if (!old_style_current)
        {
          for (InitWrapper iw : initList) {
            if (iw.isCurrent()) {
              currentInit = iw;
              iw.setCurrent(false);
              break;
            }
          }
          if (currentInit != null && currentInit.isStartOfRound())
            currentInit = sorWrapper;
          break;
        }
  
        if (currentInit != null && currentInit.isStartOfRound())
          currentInit = sorWrapper;
        else if (currentInit != null) {
          for (InitWrapper iw : initList) {
            if (iw.getIcon() == currentInit.getIcon()) {
              currentInit = iw;
              break;
            }
          }
        }
      } while (false);

      // Re-sort the list and recompute the nudges.
      if (initList.size() > 1) {
        // Element 1 is the first entry after the marker; this re-sorts initList and recomputes its
        // nudges.
        fixNudges(initList.get(1), Nudge.NONE);
      }
    }
    else
    {
			initList.add(sorWrapper);
			currentInit = sorWrapper;
    }
		if (isPlayer())
			buildEventString();

		setupAttacks();
    // setRound zeroes the used time, so the parsed value is saved and restored around it.
    double saveRoundTimePassed = roundTimePassed;
		setRound(false);
    roundTimePassed = saveRoundTimePassed;
    createDicePanels();
	}

	public void writeXML(XMLUtil xml) throws IOException
	{
		xml.startBlock("battle-bar");

		xml.addTag("round", round);
		xml.addTag("round-time-passed", roundTimePassed);

    // Flags the current entry only while the list is written, so readXML can find it again.
    if (currentInit != null)
      currentInit.setCurrent(true);

		// The init and event lists are written only when non-empty; on reading, a missing init
		// list falls back to the marker alone.
		if (initList != null && initList.size() > 0)
    {
      xml.startBlock("init-list");
      for (InitWrapper iw : initList)
        iw.writeXML(xml);
      xml.finishBlock();
    }
    if (currentInit != null)
      currentInit.setCurrent(false);
		if (eList != null && eList.size() > 0)
		{
			xml.startBlock("event-list");
			Iterator it = eList.iterator();
      while (it.hasNext())
      {
        Object[] s = (Object[]) it.next();
        xml.startBlock("event");
        xml.addTag("start-round", s[0]);
        xml.addTag("duration", s[1]);
        xml.addTag("desc", s[2]);
        xml.addTag("show", s[3]);
        xml.finishBlock();
      }
      xml.finishBlock();
		}
		xml.finishBlock();
	}
}
