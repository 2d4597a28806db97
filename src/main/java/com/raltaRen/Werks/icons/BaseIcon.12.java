package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.DamageReduction;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ListPair;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.RollDice;
import com.raltaRen.Werks.gui.SizeAnim;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectBoolMod;
import com.raltaRen.Werks.ieffects.IconEffectIntMod;
import com.raltaRen.Werks.impl.HPHistory;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.SpringUtilities;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;
import javax.swing.tree.DefaultMutableTreeNode;

public class BaseIcon extends DefaultMutableTreeNode
						implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener
{
	protected CharSheet			charSheet;
	
	MapDisplay parentMap;
	boolean isIcon;
	public boolean bounds_set;
	protected DiceDialog dd;
	/**
	 * Read through toArray snapshots, so loops never iterate the shared list while another thread
	 * changes it.
	 */
	protected final List<IconEffect>	eList = Collections.synchronizedList(new ArrayList<IconEffect>());
	public  boolean			deadCached;
	public  boolean			bloodiedCached;
	private ArrayList<HPHistory> hpHistoryList;
	
	public void editHpHistory()
	{
		JPanel p = new JPanel(new SpringLayout());
		
		HPHistory[] hist = hpHistoryList.toArray(new HPHistory[0]);
		p.setOpaque(false);
		
		for (HPHistory hph : hist)
		{
			JPanel pp = new JPanel(new SpringLayout());
			JCheckBox cb = new KCheckBox("Undo");
			// Zero and positive values get a "+", so 0 shows as "+0" and -3 as "-3".
			JLabel l = new JLabel(hph.getAdjustmentTo() + " " +
				(hph.getAdjustment() > -1 ? "+" : "") + hph.getAdjustment());
			
			pp.setOpaque(false);
			cb.setToolTipText("Reverse this adjustment.");
			pp.add(cb);
			pp.add(l);
			
			SpringUtilities.makeCompactGrid(pp, 1, 2, 0, 0, 10,2);
			p.add(pp);
		}
		
		SpringUtilities.makeCompactGrid(p, hist.length,
			1, 0, 0, 0, 4);

		JScrollPane sp = new JScrollPane(p);
		
		sp.setPreferredSize(new Dimension(350, 150));
		
        Object[] message = {sp};

        int r = 
        	KOptionPane.showConfirmDialog(Mapper.getFrame(),
        							message,
        							"Edit HP Adjustments - " + currentName(),
        							JOptionPane.OK_CANCEL_OPTION);

        // Only a result of 0 goes on to undo anything.
        if (r != 0)
        	return;

        HitPointField[] hpf	= Mapper.csp.getHPfields();
		int i	= 0;					
		int[] delta		= new int[hpf.length];

		// The counter i advances only for row panels, which were added in hist order, so hist[i]
		// is the entry behind each checkbox.
		for (Component c : p.getComponents())
		{
			if (!(c instanceof JPanel))
				continue;
			
			JCheckBox cb = (JCheckBox)((JPanel)c).getComponent(0);
			
			if (cb.isSelected())
			{
				int hpi = 0;

				for (HitPointField hp : hpf)
				{
					if (hp.getCurName().equals(hist[i].getAdjustmentTo()))
						break;
					
					hpi++;
				}
				
				// Ticked rows for the same field add up their negated adjustments, so undoing +5
				// and -2 on one field gives a delta of -3.
				delta[hpi] +=  -hist[i].getAdjustment();
			}

			i++;
		}

		// The flag is set only for the duration of the adjustment below, on both the local and the
		// sent path, and is cleared right after.
		System.setProperty("ignoreHealFromZero", "true");

		// A non-master sends the deltas; the master applies them directly.
		if (!isMaster())
			SendMsg.adjustHitPoints(parentMap, this, delta);
		else
			adjustCurHP(null, delta, null);
			
		System.clearProperty("ignoreHealFromZero");
	}

    public DiceExpression findExpression(String sid)
    {
        return findExpression(sid, -1);
    }

    public DiceExpression findExpression(String sid, int type)
    {
    	if (getDiceList() == null)
    		return null;
    	
        // Returns the first match in depth order: children of a multi-roll expression are checked
        // before the expression itself. A sid of null turns off name matching, and a type of -1
        // turns off type matching.
        for (DiceExpression de : getDiceList())
        {
            if (de.getType() == 18)
            {
                if (de.getExpressionList() != null)
                {
                    for (DiceExpression tde : de.getExpressionList())
                    {
                        if(tde.getType() == 18 ||
                                tde.hasExpr())
                        {
                            if (tde.getNumberOfRolls() > 1)
                            {
                                for (DiceExpression ttde : tde.getExpressionList())
                                {
                                    if ((sid != null && ttde.matches(sid)) ||
                                          ( type != -1   && ttde.getType() == type))
                                    {
                                        return ttde;
                                    }
                                }

                                if (tde.getNumberOfSubRolls() > 1)
                                {
                                    for (DiceExpression ttde : tde.getSubExpressionList())
                                    {
                                        if ((sid != null && ttde.matches(sid)) ||
                                             (type != -1 && ttde.getType() == type))
                                        {
                                            return ttde;
                                        }
                                    }
                                }
                            }
    
                            if ((sid != null && tde.matches(sid)) ||
                                 (type != -1 && tde.getType() == type))
                            {
                                return tde;
                            }
    				    }
    				}
    			}
    			
                if (de.getButtonList() != null)
                {
                    for (DiceExpression tde : de.getButtonList())
                    {
                    	// Type-19 buttons are searched only through their combo's expressions,
                    	// never as matches themselves.
                    	if (tde.getType() == 19)
                    	{
                            for (DiceExpression ttde : tde.getCombo().getExprList())
                            {
                            	if ((sid != null && ttde.matches(sid)) ||
                                     (type != -1     && ttde.getType() == type))
                            	{							
                            		return ttde;
                            	}
                            }
                            
                    		continue;
                    	}
                        
                        if ((sid != null && tde.matches(sid)) || 
                             (type != -1 && tde.getType() == type))
						{							
                        	return tde;
						}
					}	
				}
			}
		}

        return null;
    }

    public int rollExpression(DiceExpression sde)
    {
        // Searches this icon's dice list by the title of sde. A result of 0 cannot be told apart
        // from no match.
        DiceExpression de = findExpression(sde.getDescTitle());

        if (de != null)
        {
            RollDice rd = new RollDice(de);
            
            rd.setParentIcon(this);
            rd.setDiceDialog(dd);
            rd.rollDice(false);
            
            return de.getResult();
        }

        return 0;
    }

	public IconEffect findEffect(String desc)
	{
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			if (ie.getDesc().equalsIgnoreCase(desc))
				return ie;
		}
		
		return null;
	}

	public void removeEffect(String desc)
	{
		ArrayList<IconEffect> al = new ArrayList<IconEffect>();
		@SuppressWarnings("unchecked")		
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			// Besides dropping every case-insensitive match, this keeps only the first effect for
			// each description. Duplicates alone can therefore change the size and trigger a
			// resend.
			if (!ie.getDesc().equalsIgnoreCase(desc))
			{
				boolean already_there = false;
				
				for (IconEffect tie : al)
				{
					if (tie.getDesc().equalsIgnoreCase(ie.getDesc()))
					{
						already_there = true;
						break;
					}
				}
				
				if (!already_there)
					al.add(ie);
			}
		}

		if (al.size() != eList.size())
		{
			setEffects(al.toArray(new IconEffect[0]), true);
			SendMsg.itemEffect(this, true);
		}
	}

	public boolean isAffected()
	{
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			// Effects with Show.NO count only for the master or when master mode is on.
			if (ie.isActive() &&
					(isMaster() ||
					 Boolean.getBoolean("raltaRen.masterMode") ||
					 ie.getShow() != IconEffect.Show.NO))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isAffected(String desc)
	{
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			if (ie.isActive() &&
				ie.getDesc().equalsIgnoreCase(desc))
			{
				return true;
			}
		}
		
		return false;
	}

	public Object[] getEffectNamesForScript()
	{
		ArrayList<String> al = new ArrayList<String>();
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			if (ie.isActive())
				al.add(ie.getDesc());
		}

		return al.toArray();
	}

	public Object[] getEffectsForScript()
	{
		ArrayList<Object[]> al = new ArrayList<Object[]>();
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		for (IconEffect ie : fx)
		{
			Object[] o = new Object[9];
			
			o[0] = ie.getDesc();
			o[1] = ie.getDuration();
			o[2] = ie.getRemaining();
			// Any Show value other than YES or NO is reported as "D".
			if (ie.getShow() == IconEffect.Show.YES)
				o[3] = "Y";
			else if (ie.getShow() == IconEffect.Show.NO)
				o[3] = "N";
			else
				o[3] = "D";
			
			o[4] = ie.getEndBehavior().toString();
			o[5] = (ie.isActive() ? true : false);
			o[6] = ie.removeWhenExpired();
			o[7] = ie.saveToEnd();
			o[8] = ie.getModsString(false);
										
			al.add(o);
		}
		
		return al.toArray();
	}

	public IconEffect[] getIconEffectsForScript()
	{
		@SuppressWarnings("unchecked")
		IconEffect[] fx = eList.toArray(new IconEffect[0]);

		return fx;
	}

	public void editModifiers()
	{
        Object[]  message	= new Object[1];
		JComponent jc		= Mapper.csp.getTempModTable(charSheetData());
		ArrayList<BaseIcon> tList = Mapper.getSelectedIcons();
		boolean add_clear		= false;
		boolean multi_unequal	= false;
		
		// A non-master with nothing selected edits this icon; a master with nothing selected gets
		// no dialog.
		if (!isMaster() && tList.isEmpty())
			tList.add(this);
		
		if (tList.isEmpty())
			return;
		
		if (tList.size() != 1)
		{
			Object[] o1		= null;
			Object[] o2		= null;
			JComponent jc1	= null;
			JComponent jc2	= null;
			boolean equal	= true;
			Iterator<BaseIcon> it = tList.iterator();

			while(equal && it.hasNext())
			{
				BaseIcon bi = (BaseIcon)it.next();

				// Skipped when not an icon, or when the caller is not master, master mode is off
				// and the sheet is not public.
				if (!bi.isIcon ||
					 (!isMaster() &&
					  !Boolean.getBoolean("raltaRen.masterMode") &&
					  (isMaster() || !bi.sheetIsPublic())))
				{
					continue;
				}

				if (jc1 == null)
					jc1	= Mapper.csp.getTempModTable(bi.charSheetData());
				else
				{
					jc2	= Mapper.csp.getTempModTable(bi.charSheetData());
					o1	= ((ListPair)jc1).newGetValues();
					o2	= ((ListPair)jc2).newGetValues();

					// All eligible tables are compared with the first eligible one. The first
					// difference or a missing value list marks the selection as unequal.
					if (o1 == null || o2 == null)
					{
						equal = false;
						break;
					}
					
					for (int i = 0; i < o1.length; i++)
					{
						if ( (o1[i] != null && !o1[i].equals(o2[i])) ||
						   	  (o1[i] == null && o2[i] != null))
						{
							equal = false;
							break;
						}									
					}
				}
			}

			if (equal)
			{
				// When all values match, the dialog is filled from the first eligible icon.
				// Otherwise it shows this icon's table.
				jc			= jc1;
				add_clear	= true;
			}
			else
				multi_unequal = true;
		}
		else
		{
			BaseIcon bi = (BaseIcon)tList.get(0);

			if (bi.isIcon &&
				 (isMaster() ||
				  Boolean.getBoolean("raltaRen.masterMode") ||
				  (!isMaster() && bi.sheetIsPublic())))
			{
				add_clear = true;
			}
		}
	
		JPanel pp	= new JPanel(new BorderLayout());

		message[0] = pp;
		
		String str = "<HTML><FONT face=\"Arial, Verdana, Helvetica\">";
		
		str += "<P>Enter the modifiers, which will be applied to all ";
		str += "selected icons (adding to any existing modifiers).</P>";
		str += "<P>Note that these modifiers will be ignored for any ";
		str += "icons that do not have character sheets.  Also note ";
		str += "that to remove exisiting modifiers, simply click on ";
		str += "the \"OK\" button when the list is empty.</P>";		
		str += "</FONT></HTML>";
		JLabel ll	= new JLabel(str);
		Dimension tdd = jc.getPreferredSize();
		
		tdd.height = 200;
		jc.setPreferredSize(tdd);
		ll.setPreferredSize(new Dimension(tdd.width, 100));
		pp.add(ll, BorderLayout.NORTH);
		pp.add(jc, BorderLayout.CENTER);
		
		String dname = currentName();
		
		if (add_clear || multi_unequal)
		{
			JPanel p = new JPanel(new BorderLayout());
			
			if (multi_unequal)
			{
				dname = "Multiple";
				p.add(new JLabel("Multiple icons selected with different modifiers"), BorderLayout.CENTER);
			}
			else if (tList.size() > 1)
			{
				dname = "Multiple";
				p.add(new JLabel("Multiple icons selected with identical modifiers"), BorderLayout.CENTER);
			}
			else
				p.add(new JLabel("Single icon selected"), BorderLayout.CENTER);
			
			final JComponent fjc = jc;
			JButton b = new MyButton("Clear");
			
			b.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					((ListPair)fjc).clearValues();
				}
			});
			p.add(b, BorderLayout.EAST);
			p.setBorder(BorderFactory.createEtchedBorder());
			p.setMaximumSize(p.getPreferredSize());
			pp.add(p, BorderLayout.SOUTH);
		}
		
        int r = 
        	KOptionPane.showConfirmDialog(Mapper.getFrame(),
        							message,
        							"Temporary Modifiers - " + dname,
        							JOptionPane.OK_CANCEL_OPTION);

		if (r != 0)
			return;
		
		Iterator<BaseIcon> it = tList.iterator();
		
		while(it.hasNext())
		{
			BaseIcon bi = (BaseIcon)it.next();

			if (bi.isIcon &&
				 (isMaster() ||
				  Boolean.getBoolean("raltaRen.masterMode") ||
				  (!isMaster() && bi.sheetIsPublic())))
			{
				// The same table is applied to every eligible icon, which is then rebuilt,
				// repainted and sent.
				bi.charSheetSetTempModTable(jc);

				bi.rebuildDiceList();
				bi.setTipText();
				bi.bounds_set = false;
				bi.repaintFull();
				SendMsg.charSheet(null, bi);
			}
		}
	}

	/**
	 * Each active effect's first integer modifier for the reduction's token is updated in list
	 * order, with newAmt carried over. If newAmt is larger than the modifier, the modifier becomes
	 * 0 and newAmt shrinks by its old value. Otherwise the modifier becomes newAmt and newAmt
	 * becomes 0. With modifiers 5 then 4 and newAmt 3, they end as 3 and 0. With newAmt 8, they
	 * end as 0 and 3.
	 */
	public void adjustReducableEffect(Object o, int newAmt)
	{
		if ( o == null || !(o instanceof DamageReduction) || eList.isEmpty())
			return;
		
		DamageReduction dr			= (DamageReduction)o;
		@SuppressWarnings("unchecked")
		IconEffect[] effects		= eList.toArray(new IconEffect[0]);
		boolean did_something		= false;
		ArrayList<IconEffect> new_effects = new ArrayList<IconEffect>();
		
		for (IconEffect ie : effects)
		{
			boolean remove_effect = false;
	
			if (ie.isActive())
			{
				// Only the first integer modifier for the reduction's token is adjusted
				for (IconEffectBaseMod bm : ie.getMods())
				{
					if (bm instanceof IconEffectIntMod &&
						 dr.field.token_name.equals(bm.getToken()))
					{
						IconEffectIntMod im = (IconEffectIntMod)bm;
							
						if (newAmt - im.getMod() > 0)
						{
							newAmt  -= im.getMod();
							im.setMod(0);								
						}
						else
						{
							int d	= im.getMod() - newAmt;
							
							im.setMod(im.getMod() - d);
							newAmt	-= im.getMod();
						}
						
						did_something = true;
						// An effect is dropped only when this was its sole modifier, it fell to 0,
						// and it is marked to be removed when expired.
						if (im.getMod() == 0 &&
							 ie.removeWhenExpired() && ie.getMods().size() == 1)
						{
							remove_effect = true;
						}
						
						break;
					}
				}
			}
	
			if (!remove_effect)
				new_effects.add(ie);
		}
		
		if (did_something)
		{		
			setEffects(new_effects.toArray(new IconEffect[0]), true);
			SendMsg.itemEffect(this, true);
		}
		
		return;
	}
	
	public void setEffects(IconEffect[] al, boolean do_reload)
	{
		int temp_opacity		= -1;
		// Size, light radius and paint area are captured before any change, so they can be
		// compared with the result and the old area repainted.
		double old_size			= getIconSize();
		double old_light_radius	= getLightRadius();

		Rectangle r = computeRepaintArea(this);

		if (eList.size() > 0)
		{
			@SuppressWarnings("unchecked")
			IconEffect[] effects = eList.toArray(new IconEffect[0]);
			
			eList.clear();
			
			for (IconEffect ie : effects)
			{
				if (ie.isActive())
				{
					for (IconEffectBaseMod bm : ie.getMods())
					{
						if ("OPC".equals(bm.getToken()))
						{
							// Resets opacity to 100 unless a new OPC modifier below overrides it.
							// Opacity is applied once at the end, and the last OPC wins.
							temp_opacity = 100;
							
							continue;
						}
						else if ("ICAP".equals(bm.getToken()))
						{
							setHeld(false);
							
							continue;
						}
						else if ("IUS".equals(bm.getToken()))
						{
							setUserState(false);
							
							continue;
						}
						else if ("IBS".equals(bm.getToken()))
						{
							setBlurryState(false);
							
							continue;
						}
						else if ("CIMG".equals(bm.getToken()))
						{
							setCurrentImage(0, true);
						}
					}

					charSheetRemoveMods(ie.getMods());
				}
			}
		}
		
		if (al != null && al.length > 0)
		{			
			for (IconEffect ie : al)
			{
				// A null entry ends the array; any effects after it are not added.
				if (ie == null)
           			break;

				eList.add(ie);

				if (ie.isActive())
				{
					for (IconEffectBaseMod bm : ie.getMods())
					{
						if (bm instanceof IconEffectIntMod)
						{
							IconEffectIntMod im = (IconEffectIntMod)bm;

							if ("OPC".equals(im.getToken()))
								temp_opacity = im.getMod();
							else if ("CIMG".equals(im.getToken()))
								setCurrentImage(im.getMod(), true);
						}
						else if (bm instanceof IconEffectBoolMod)
						{
							IconEffectBoolMod im = (IconEffectBoolMod)bm;

							if ("ICAP".equals(im.getToken()))
								setHeld(true);
							else if ("IUS".equals(im.getToken()))
								setUserState(true);
							else if ("IBS".equals(im.getToken()))
								setBlurryState(true);							
						}
					}
				
					charSheetApplyMods(ie.getMods());
				}
			}
		}

		if (getIconSize() != old_size)
		{
			bounds_set = false;
			
			// No second size animation is started while one for this icon is running.
			if (SizeAnim.find(this) == null)
				new SizeAnim(this, old_size, getIconSize());
		}

		if (getLightRadius() != old_light_radius)
		{
			if (parentMap != null && parentMap.getMap().getClientObscurementOn())
			{
				// The old light area is cleared before the new one is revealed, and only when
				// client obscurement is on.
				if (old_light_radius > 0)
					parentMap.getMap().revealClientArea(getLightBrush(old_light_radius), false, false);
			
				if (getLightRadius() > 0)
					parentMap.getMap().revealClientArea(getLightBrush(), true, false);
			}
		}
		
		// Cached dead and bloodied flags are dropped, since the modifiers behind them may have
		// changed.
		bloodiedCached	= false;
		deadCached		= false;

		if (temp_opacity > -1)
			setOpacity(temp_opacity, true);
			
		if (do_reload)
		{
			rebuildDiceList();
			setTipText();
		}

		if (parentMap != null && parentMap.isCurrent())
			parentMap.repaint(r.union(computeRepaintArea(this)));
	}

	public void addEffect(IconEffect ie)
	{
		ArrayList<IconEffect> al	= new ArrayList<IconEffect>();
		
		al.add(ie);
		
		addEffects(al, true);
	}
	
	public void addEffects(ArrayList<IconEffect> al, boolean do_reload)
	{
		if (al.isEmpty())
			return;
		
		int temp_opacity	= -1;
		ArrayList<IconEffect> tal = new ArrayList<IconEffect>();

		tal.addAll(Arrays.asList(eList.toArray(new IconEffect[0])));
		
		for (IconEffect ie : al)
		{
			Iterator<IconEffect> it = tal.iterator();
			
			while(it.hasNext())
			{
				IconEffect tie = it.next();
				
				// Only inactive effects with the same description (case-sensitive) are replaced,
				// so an active one with that description stays alongside the new one. tal lets
				// each old effect be removed only once.
				if (tie.getDesc().equals(ie.getDesc()) && !tie.isActive())
				{
					eList.remove(tie);
					it.remove();
				}
			}
			
			eList.add(ie);
						
			if (!ie.isActive())
				continue;

			for (IconEffectBaseMod bm : ie.getMods())
			{
				if (bm instanceof IconEffectIntMod)
				{
					IconEffectIntMod im = (IconEffectIntMod)bm;

					if (im.getToken().equals("OPC"))
						temp_opacity = im.getMod();
					else if (im.getToken().equals("CIMG"))
						setCurrentImage(im.getMod(), true);
				}
				else if (bm instanceof IconEffectBoolMod)
				{
					IconEffectBoolMod im = (IconEffectBoolMod)bm;

					if (im.getToken().equals("ICAP"))
						setHeld(true);
					else if (im.getToken().equals("IUS"))
						setUserState(true);
					else if (im.getToken().equals("IBS"))
						setBlurryState(true);
				}
			}
		
			charSheetApplyMods(ie.getMods());
		}

		if (temp_opacity > -1)
			setOpacity(temp_opacity, true);
			
		if (do_reload)
			rebuildDiceList();
		
		Mapper.getInstance().firePropertyChange(this, "PropChanged");
		
		setTipText();						
		this.repaint();
	}

	public IconEffect[] getRawEffects()
	{
		// Returns null, not an empty array, when there are no effects.
		if (eList.size() > 0)
			return eList.toArray(new IconEffect[0]);
		else
			return null;
	}
	
	private String convertRoundsToTime(double rnds)
	{
		int mins	= 0;
		int hrs		= 0;
		int days	= 0;
		StringBuilder sb = new StringBuilder(" ");
		// Seconds are rounds times the round duration, rounded. 10 rounds of 6 s gives 60 s, shown
		// as " 01:00".
		int secs = (int)Math.round(rnds * Mapper.csp.roundDuration());

		if (secs >= 86400)
		{
			days	= secs / 86400;
			secs	-= days * 24 * 60 * 60;
		}

		if (secs >= 3600)
		{
			hrs		= secs / 3600;
			secs	-= hrs * 60 * 60;
		}			
		
		if (secs >= 60)
		{
			mins	= secs / 60;
			secs	-= mins * 60;
		}			

		if (days > 0)
		{
			if (days < 10)
				sb.append("0").append(days);
			else
				sb.append(days);

			sb.append(":");
		}
		
		if (hrs > 0 || days > 0)
		{
			if (hrs < 10)
				sb.append("0").append(hrs);
			else
				sb.append(hrs);

			sb.append(":");
		}		
		
		if (mins > 0 || hrs > 0 || days > 0)
		{
			if (mins < 10)
				sb.append("0").append(mins);
			else
				sb.append(mins);
		}
		
		// The colon before the seconds is always written, so 45 s gives " :45" and 90061 s gives "
		// 01:01:01:01". The leading space comes from the builder's initial text.
		sb.append(":");
		
		if (secs < 10)
			sb.append("0").append(secs);
		else
			sb.append(secs);

		return sb.toString();
	}
}
