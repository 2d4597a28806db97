package com.raltaRen.Werks.def;

import com.raltaRen.Werks.gui.ListPair;
import com.raltaRen.Werks.gui.MultiList;
import com.raltaRen.Werks.gui.SpellSetter;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.components.MyTextField;
import com.raltaRen.Werks.gui.components.MyToggleButton;
import com.raltaRen.Werks.gui.panels.BoxPanel;
import com.raltaRen.Werks.gui.panels.ListPanel;
import com.raltaRen.Werks.gui.panels.MyPanel;
import com.raltaRen.Werks.gui.panels.NotePane;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

/**
 * Holds a character sheet definition (a list of pages and notes plus game option flags) and builds
 * Swing panes that show a sheet's data by that definition.
 */
public class CSParser implements Externalizable
{

	private String gameDesc;
	public String errString;
	private boolean isValid;
	private ArrayList pageList = new ArrayList<>();
	private boolean rerollCritical;
	private boolean localDataFiles;
	private boolean randomizeHP;
	private boolean initHighToLow;
	/**
	 * HP counts down unless the definition says otherwise.
	 */
	private boolean hpsCountDown = true;
	private boolean alwaysRoundDown;
	private boolean alwaysRoundUp;
	private boolean specialIconEffectHandling;
	private boolean useSI;
	private boolean useEnglish;
	private boolean excludeAttackAppend;
	private boolean excludeTargetValue;
	private boolean higherThanACtoHit;
	private String combatStartSound;
	private String initSound;
	private String roundSound;

	/**
	 * Get a new character sheet pane
	 * @param dl character sheet data to initialize pane with
	 * @return if successful, new pane, otherwise null
	 */
	public JPanel createPane(final CharSheetDataList dl) {
		if(!isValid || dl == null || dl.isEmpty())
		{
			errString = "invalid or no data";
			return null;
		}
		Font borderFont = new Font("Times New Roman", Font.PLAIN, 24);
		Font borderFont2 = new Font("Arial", Font.ITALIC, 18);
		MyPanel panel = new MyPanel(new BorderLayout());
		final JPanel cardPane = new JPanel(new CardLayout());
		panel.useRenderMode(true);
		panel.add(cardPane, BorderLayout.CENTER);
		MyPanel pp = new MyPanel();
		// Only "top", "bottom", "left" and "right" place the button strip. Any other value leaves
		// it out of the pane.
		String bloc = Mapper.config.getCharSheetButtonLoc();
		boolean vert_align = false;
		if(bloc.equals("left") || bloc.equals("right"))
		{
			pp.setLayout(new BoxLayout(pp, BoxLayout.PAGE_AXIS));
			vert_align = true;
		}
		pp.setTexture("CharSheetTexture", "tex8.jpg");
		pp.useRenderMode(true);
		JScrollPane sp = new JScrollPane(pp);
		if(bloc.equals("top"))
		{
			panel.add(sp, BorderLayout.NORTH);
		}
		else
		if(bloc.equals("bottom"))
		{
			panel.add(sp, BorderLayout.SOUTH);
		}
		else
		if(bloc.equals("left"))
		{
			panel.add(sp, BorderLayout.WEST);
		}
		else
		if(bloc.equals("right"))
		{
			panel.add(sp, BorderLayout.EAST);
		};
		Iterator it = pageList.iterator();
		ButtonGroup bg = new ButtonGroup();
		int pageNum = 1;
		ArrayList<JToggleButton> tbList = new ArrayList<JToggleButton>();
		while(it.hasNext())
		{
			Object npo = it.next();
			// Hidden entries and, for players, DM-only entries get no tab button.
			if(npo instanceof Page)
			{
			if((npo instanceof Page && ((Page)npo).dm_only && isPlayer()) || ((Page)npo).hidden)
				continue;
			}
			else
			if((npo instanceof Note && ((Note)npo).dm_only && isPlayer()) || ((Note)npo).hidden)
				continue;
			String tab_icon = null;
			String tab_icon_n = null;
			String tab_icon_h = null;
			String tab_icon_s = null;
			String tooltip = null;
			String name;
			if(npo instanceof Page)
			{
			Page p = (Page)npo;
			if(p.tab_icon != null)
				tab_icon = p.tab_icon;
			if(p.tab_icon_n != null)
				tab_icon_n = p.tab_icon_n;
			if(p.tab_icon_h != null)
				tab_icon_h = p.tab_icon_h;
			if(p.tab_icon_s != null)
				tab_icon_s = p.tab_icon_s;
			if(p.tab_tooltip != null)
				tooltip = p.tab_tooltip;
			name = p.tab_name == null ? p.name : p.tab_name;
			}
			else
			{
			Note n = (Note)npo;
			if(n.tab_icon != null)
				tab_icon = n.tab_icon;
			if(n.tab_icon_n != null)
				tab_icon_n = n.tab_icon_n;
			if(n.tab_icon_h != null)
				tab_icon_h = n.tab_icon_h;
			if(n.tab_icon_s != null)
				tab_icon_s = n.tab_icon_s;
			name = n.name; 
			};
			JToggleButton tb = null;
			// A normal-state icon takes precedence. Otherwise a big cached icon is tried, then a
			// local image load.
			if(tab_icon_n != null)
			{
				tb = new MyToggleButton();
				tb.setIcon(ImageCache.getIcon(tab_icon_n));
				tb.setText(name);
			}
			else
			{
				ImageIcon ii = null;
				if(tab_icon != null)
				{
					ii = ImageCache.getBigIcon(tab_icon);
					if(ii == null)
						ii = ImageCache.loadLocalImage(addContent(tab_icon), 2);
				};
				tb = new MyToggleButton(name, ii);
			};
			// The first shown button starts selected. CardLayout also shows the first added card
			// by default, so the two agree.
			if(pageNum == 1)
				tb.setSelected(true);
			bg.add(tb);
			// Button names "Page1", "Page2", … double as card names in cardPane.
			tb.setName("Page" + pageNum);
			pageNum++;
			if(vert_align)
				tb.setAlignmentX(0.5F);
			pp.add(tb);
			tbList.add(tb);
			tb.setFont(new Font("Arial", Font.PLAIN, 9));
			if(tab_icon_h != null)
				tb.setRolloverIcon(ImageCache.getIcon(tab_icon_h));
			if(tab_icon_s != null)
				tb.setSelectedIcon(ImageCache.getIcon(tab_icon_s));
			tb.setToolTipText(tooltip);
			if(tab_icon_n != null)
			{
				// Reads a JVM system property, which is false when unset.
				if(Boolean.getBoolean("raltaRen.newRenderMode"))
					tb.setForeground(Color.white);
				tb.setBorderPainted(false);
				tb.setContentAreaFilled(false);
				tb.setFocusPainted(false);
				// 0 is SwingConstants.CENTER and 3 is SwingConstants.BOTTOM, so the label sits
				// centred under the icon in a fixed 50x62 tile.
				tb.setHorizontalTextPosition(0);
				tb.setIconTextGap(0);
				tb.setMargin(new Insets(0, 0, 0, 0));
				tb.setMaximumSize(new Dimension(50, 62));
				tb.setMinimumSize(new Dimension(50, 62));
				tb.setPreferredSize(new Dimension(50, 62));
				tb.setVerticalTextPosition(3);
			};
			tb.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					JToggleButton ttb = (JToggleButton)e.getSource();
					// Only the button being selected switches cards; deselection events are
					// ignored.
					if(ttb.isSelected())
						((CardLayout)cardPane.getLayout()).show(cardPane, ttb.getName());
				}

				
			}
);
		}
		;
		// Pads the button strip's scroll pane beyond its content, e.g. 300x62 becomes 325x66.
		Dimension d = pp.getPreferredSize();
		d.height += 4;
		d.width += 25;
		sp.setPreferredSize(d);
		// Second pass: each card is registered under the name of the tab button at the same
		// position in tbList, so this loop must skip exactly the entries the first loop skipped,
		// or cards and buttons fall out of step.
		it = pageList.iterator();
		pageNum = 0;
		while(it.hasNext()) 
		{
			Object npo = it.next();
			if(npo instanceof Page)
			{
			if(((Page)npo).hidden || (!isMaster() && ((Page)npo).dm_only))
				continue;
			Page p = (Page)npo;
			pp = new MyPanel();
			pp.useRenderMode(true);
			pp.setLayout(new BoxLayout(pp, BoxLayout.Y_AXIS));
			sp = new JScrollPane(pp);
			sp.getVerticalScrollBar().setUnitIncrement(25);
			if(p.background != null && p.background.length() > 0)
				pp.setTexture(p.background);
			// The card is added before the section check, so a page with no sections still takes
			// its place in the button order.
			cardPane.add(sp, tbList.get(pageNum).getName());
			pageNum++;
			if(p.sections == null || p.sections.size() <= 0)
				continue;
			Iterator it2 = p.sections.iterator();
			Section s = null;
			int sec = 0;
			MyPanel ppp = null;
			MyPanel hpp = null;
			while(it2.hasNext()) 
			{
				Section psec = s;
				s = (Section)it2.next();
				if(s.hidden || (isPlayer() && s.dm_only))
					continue;
				TitledBorder border;
				if(s.name != null)
				{
					border = new TitledBorder(s.name);
					border.setTitleFont(borderFont);
					if(s.titleColour != null)
					{
						border.setTitleColor(s.titleColour);
						border.setBorder(BorderFactory.createEtchedBorder(s.titleColour.brighter(), s.titleColour.darker()));
					}
					;
				}
				else
				{
					border = null;
				};
				if("third".equals(s.layout))
				{
					// up to three consecutive "third" sections share one panel
					hpp = null;
					// The counter sec runs 1, 2, then resets to 0 on the third member. The fourth
					// consecutive "third" section therefore finds sec == 0 and opens a new panel.
					if(psec == null || !("third".equals(psec.layout)) || sec == 0)
					{
						ppp = new MyPanel();
						ppp.useRenderMode(true);
						if(p.background != null && p.background.length() > 0)
							ppp.setTexture(p.background);
						if(s.orientation == 0)
							ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
						else
							ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
						if(border != null)
							ppp.setBorder(border);
						pp.add(ppp);
						sec = 1;
					}
					else
					if(sec > 1)
						sec = 0;
					else
						sec++;
				}
				else
				if("half".equals(s.layout))
				{
					// two consecutive "half" sections sit side by side in one row panel
					if(psec == null || !("half".equals(psec.layout)) || sec == 0)
					{
						ppp = new MyPanel();
						ppp.useRenderMode(true);
						if(p.background != null && p.background.length() > 0)
							ppp.setTexture(p.background);
						ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
						pp.add(ppp);
						hpp = ppp;
						sec = 1;
					}
					else
					{
						// Resetting to 0 means a third consecutive "half" section starts a new row
						// instead of joining this one.
						sec = 0;
					};
					// Each half gets its own inner panel inside the shared row, carrying that
					// section's orientation and border.
					hpp.add(ppp = new MyPanel());
					ppp.useRenderMode(true);
					if(p.background != null && p.background.length() > 0)
						ppp.setTexture(p.background);
					if(s.orientation == 0)
						ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
					else
						ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
					if(border != null)
						ppp.setBorder(border);
				}
				else
				{
					hpp = null;
					// Sections with at most one field are put straight into the page panel with no
					// bordered sub-panel. Their border is then applied to an unnamed table instead
					// (see below).
					if(s.fields == null || s.fields.size() <= 1)
					{
						ppp = pp;
						sec = 0;
					}
					else
					{
						ppp = new MyPanel();
						ppp.useRenderMode(true);
						if(p.background != null && p.background.length() > 0)
							ppp.setTexture(p.background);
						if(s.orientation == 0)
							ppp.setLayout(new BoxLayout(ppp, BoxLayout.X_AXIS));
						else
							ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
						if(border != null)
							ppp.setBorder(border);
						pp.add(ppp);
						sec = 0;
					}
				};
				if(s.fields == null || s.fields.size() <= 0)
					continue;
				Iterator it3 = s.fields.iterator();
				while(it3.hasNext()) 
				{
					Object o = it3.next();
					CharSheetData csd = null;
					// Finds the first data entry whose parent is this definition object. dl is
					// locked while it is iterated.
					synchronized(dl)
					{
						for(CharSheetData tcsd : dl)
						{
							if(o.equals(tcsd.getParent()))
							{
								csd = tcsd;
								break;
							}
						}
					}
					if(csd == null)
					{
						// Only a Field of type 1 may lack data and is silently skipped. Anything
						// else aborts the whole pane with null and errString set.
						if(!(o instanceof Field) || ((Field)o).type != 1)
						{
							errString = "1.Mismatch of data and definition: " + o.toString();
							return null;
						}
						else
							continue;
					};
					if(o instanceof Table)
					{
					Table t = (Table)o;
					if(t.hidden || (isPlayer() && t.dm_only))
						continue;
					switch(t.type)
					{
					case 1:
						MultiList ml = new MultiList(t.getColumnNames(), t.getColumnSizes(), t.getDotColumns(), csd.getData(), t.dataList);
						ml.setTooltips(t.getTooltips());
						ml.setCSP(this);
						ml.setTable(t);
						ml.setDataList(dl);
						ml.setColumnColours(t.getColumnColours());
						t.exportColumnClasses(ml);
						ml.setTexture(p.background);
						ml.useRenderMode(true);
						ml.setDefaultValues(t.getDefaultValues());
						ml.setReadOnly(t.readOnly);
						// Detach the fields from the previous list before replacing the UI.
						// Otherwise they would keep receiving events from a list no longer shown.
						if(csd.getUI() != null && csd.getUI() instanceof MultiList)
						{
							MultiList tml = (MultiList)csd.getUI();
							for(Object oo : t.fields)
							{
								if(oo instanceof Field)
									tml.removeTableModelListener((Field)oo);
							}
						};
						csd.setUI(ml);
						// c counts every entry of t.fields, not just Fields, so the read-only
						// column index equals the entry's position in that list.
						int c = 0;
						for(Object oo : t.fields)
						{
							if(oo instanceof Field)
							{
								Field tf = (Field)oo;
								ml.addTableModelListener(tf);
								if(tf.read_only || tf.read_only_alterable)
								{
									ml.setReadOnly(c, true);
								}
							};
							c++;
						}
						;
						break;

					case 2:
						ListPair lpair = new ListPair(t.getRowNames(), csd.getData(), t.getMinMax(), t.getColumnSizes());
						lpair.setTexture(p.background);
						lpair.useRenderMode(true);
						// The data list is attached only when the table has no min/max.
						if(t.getMinMax() == null)
							lpair.setDataList(dl);
						lpair.setCSP(this);
						lpair.setTable(t);
						lpair.setRowColours(t.getRowColours());
						lpair.setTooltips(t.getTooltips());
						t.exportColumnClasses(lpair);
						lpair.setReadOnly(t.readOnly);
						c = 0;
						for(Object oo : t.fields)
						{
							if(oo instanceof Field)
							{
								Field tf = (Field)oo;
								if(tf.read_only || tf.read_only_alterable)
								{
									lpair.setReadOnly(c, true);
								}
							};
							c++;
						}
						;
						csd.setUI(lpair);
						break;

					case 3:
						ListPanel lpanel = new ListPanel(csd.getData());
						lpanel.setTexture(p.background);
						lpanel.useRenderMode(true);
						csd.setUI(lpanel);
						break;
					}
					// For a table type other than 1 to 3 the UI is not replaced here. A table
					// without a UI is skipped.
					if(csd.getUI() == null)
						continue;
					if(t.name != null)
					{
						border = new TitledBorder(t.name);
						border.setTitleFont(borderFont2);
						if(t.titleColour != null)
						{
							border.setTitleColor(t.titleColour);
							border.setBorder(BorderFactory.createEtchedBorder(t.titleColour.brighter(), t.titleColour.darker()));
						};
						// 2 is TitledBorder.CENTER.
						border.setTitleJustification(2);
						csd.getUI().setBorder(border);
					}
					else
					if(ppp == pp && border != null)
						csd.getUI().setBorder(border);
					ppp.add(csd.getUI());
					}
					else
					if(o instanceof Field)
					{
						Field f = (Field)o;
						if(f.hidden || (isPlayer() && f.dm_only))
							continue;
						if(f.type == 0)
						{
							// FlowLayout(0) is left-aligned.
							MyPanel p2 = new MyPanel(new FlowLayout(0));
							p2.useRenderMode(true);
							if(p.background != null && p.background.length() > 0)
								p2.setTexture(p.background);
							if(f.token_name != null)
								p2.add(new JLabel(f.name + "(" + f.token_name + ")"));
							else
								p2.add(new JLabel(f.name));
							MyTextField tf = new MyTextField(f.size);
							tf.setDataList(dl);
							tf.setCSP(this);
							if(csd.getData() != null)
								tf.setText((String)csd.getData()[0]);
							csd.setUI(tf);
							p2.add(csd.getUI());
							ppp.add(p2);
						} else
						if(f.type == 3)
						{
							if(f.hidden || (isPlayer() && f.dm_only))
								continue;
							FileDialogField fdf;
							if(f.token_name != null)
								fdf = new FileDialogField(f.name + "(" + f.token_name + ")", csd.getData(), f.size);
							else
								fdf = new FileDialogField(f.name, csd.getData(), f.size);
							fdf.useRenderMode(true);
							if(p.background != null && p.background.length() > 0)
								fdf.setTexture(p.background);
							if(f.fileFilter != null)
							{
								fdf.setFilter(f.fileFilter.extensionList.toArray(), f.fileFilter.name);
								if(f.fileFilter.initDir != null)
									fdf.setInitialDir(f.fileFilter.initDir);
							};
							csd.setUI(fdf);
							ppp.add(csd.getUI());
						} else
						if(f.type == 4)
						{
							if(f.hidden || (isPlayer() && f.dm_only))
								continue;
							BoxPanel bp = new BoxPanel(f.name, f.boxLabelList.toArray(), csd.getData());
							bp.useRenderMode(true);
							csd.setUI(bp);
							ppp.add(csd.getUI());
						}
						continue;
					}
					else
					if(o instanceof Portrait)
					{
						JLabel plabel = new JLabel();
						plabel.setBorder(BorderFactory.createEtchedBorder());
						plabel.setText("Portrait");
						plabel.setHorizontalAlignment(0);
						plabel.setVerticalTextPosition(3);
						plabel.setHorizontalTextPosition(0);
						csd.setUI(plabel);
						// Building the UI leaves this entry marked unmodified.
						csd.setModified(false);
						ppp.add(plabel);
					}
					else
					if(o instanceof SpellSetup)
					{
						final SpellSetup ss = (SpellSetup)o;
						if(ss.hidden || (isPlayer() && ss.dm_only))
							continue;
						final CharSheetDataList fdl = dl;
						JButton b = new MyButton(ss.label);
						b.addActionListener(new ActionListener() {

							public void actionPerformed(ActionEvent evt) {
								setupSpells(b.getTopLevelAncestor(), fdl, ss);
							}


						});
						csd.setUI(b);
						csd.setModified(false);
						ppp.add(csd.getUI());
					}
				}

			}

			}
			else
			if(npo instanceof Note)
			{
			if(((Note)npo).hidden || (!isMaster() && ((Note)npo).dm_only))
				continue;
			CharSheetData csd = null;
			Note n = (Note)npo;
			synchronized(dl)
			{
			for(CharSheetData tcsd : dl)
			{
				if(npo.equals(tcsd.getParent()))
				{
					csd = tcsd;
					break;
				}
			}
			}
			// A note without a matching data entry aborts the whole pane.
			if(csd == null)
			{
				errString = "2.Mismatch of data and definition";
				return null;
			};
			csd.setUI(new NotePane(cardPane, csd.getData()));
			csd.setModified(false);
			ImageIcon ii = null;
			if(n.tab_icon != null && n.tab_icon.length() > 0)
			{
				ii = ImageCache.getBigIcon(n.tab_icon);
				if(ii == null)
					ii = ImageCache.loadLocalImage(addContent(n.tab_icon), 2);
			};
			cardPane.add(csd.getUI(), tbList.get(pageNum).getName());
			pageNum++;
			}
		}
		;
		return panel;
	}

	/**
	 * Drops every entry's UI reference. A null list is ignored.
	 */
	public void removePane(CharSheetDataList dl)
	{
		if(dl == null)
			return;
		synchronized(dl)
		{
		for(CharSheetData csd : dl)
			csd.setUI(null);
		}
	}

	/**
	 * The container is cast to Frame, so c must be a Frame, or the cast throws ClassCastException.
	 */
	public void setupSpells(Container c, CharSheetDataList dl, SpellSetup ss)
	{
		SpellSetter sss = new SpellSetter((Frame)c, this, dl, ss);
		if(sss.hasWork())
			sss.showDialog();
		else
			JOptionPane.showMessageDialog(c, "No spells to set up.");
	}

	public String gameDesc()
	{
		return gameDesc;
	}

	public boolean rerollCritical()
	{
		return rerollCritical;
	}

	public boolean localDataFiles()
	{
		return localDataFiles;
	}

	public boolean useSI()
	{
		return useSI;
	}

	public boolean useEnglish()
	{
		return useEnglish;
	}


	public boolean randomizeHP()
	{
		return randomizeHP;
	}

	public boolean initHighToLow()
	{
		return initHighToLow;
	}

	/**
	 * Both accessors are backed by one flag, so exactly one is true. The same holds for the count,
	 * hit and include pairs below.
	 */
	public boolean initLowToHigh()
	{
		return !initHighToLow;
	}

	public boolean specialIconEffectHandling()
	{
		return specialIconEffectHandling;
	}

	public boolean hpsCountDown()
	{
		return hpsCountDown;
	}

	public boolean hpsCountUp()
	{
		return !hpsCountDown;
	}

	public boolean alwaysRoundDown()
	{
		return alwaysRoundDown;
	}

	public boolean alwaysRoundUp()
	{
		return alwaysRoundUp;
	}

	public boolean higherThanACtoHit()
	{
		return higherThanACtoHit;
	}

	public boolean lowerThanACtoHit()
	{
		return !higherThanACtoHit;
	}

	public boolean includeAttackAppend()
	{
		return !excludeAttackAppend;
	}

	public boolean includeTargetValue()
	{
		return !excludeTargetValue;
	}

	public String combatStartSound()
	{
		return combatStartSound;
	}

	public String initSound()
	{
		return initSound;
	}

	public String roundSound()
	{
		return roundSound;
	}

}
