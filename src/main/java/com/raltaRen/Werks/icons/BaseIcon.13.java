package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.InitWrapper;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.SizeAnim;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.dialogs.MsgDialog;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.ieffects.IconEffect.EndBehavior;
import com.raltaRen.Werks.ieffects.IconEffect.Show;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.ieffects.IconEffectBoolMod;
import com.raltaRen.Werks.ieffects.IconEffectHpMod;
import com.raltaRen.Werks.ieffects.IconEffectIntMod;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.script.pub.MapEvent;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

@SuppressWarnings("serial")
public class BaseIcon  extends DefaultMutableTreeNode implements Externalizable, KeyListener,
ImageObserver, PropertyChangeListener
{
	protected IComponent icomp;
	protected CharSheet charSheet;
	Image invisibleImg;
	MapDisplay parentMap;

	public BaseIcon parentIcon;

	boolean visible;
	boolean showFullDesc;
	private float fading;

	public boolean bounds_set;
	private int opacity = 100;

	private boolean show_in_tree = true;

	/**
	 * Every reader in this class copies the list with toArray before looping, so no one iterates
	 * while holding the lock, and removals inside a loop do not disturb it.
	 */
	protected final List<IconEffect> eList =
		Collections.synchronizedList(new ArrayList<IconEffect>());

	private Animator visibleAnimator;
	
	public String getEffects(boolean for_client)
	{
		StringBuilder str = new StringBuilder();
		IconEffect[] fx = eList.toArray(new IconEffect[0]);
		for (IconEffect ie : fx)
		{
			// An effect is listed when the viewer may see it (master, master mode, or Show not NO)
			// and it is active. It also needs time left, a duration of -1 (which never counts
			// down), or special effect handling.
			if ((isMaster() || Boolean.getBoolean("raltaRen.masterMode") ||
					ie.getShow()!=Show.NO) && ie.isActive() &&
					(Mapper.csp.specialIconEffectHandling() ||
						ie.getRemaining() >= 0 || ie.getDuration() == -1.0))
			{
				// Entries are joined by ",<P>", so an empty result means nothing was listed.
				if (str.length() > 0) str.append(",<P>");
				str.append(ie.getDesc());
				if (Mapper.csp.specialIconEffectHandling())
				{
					str.append("<span style=\"color:#FF0000;\"> [<i>");
					// Marker letters: s for saveToEnd, e for encounter-ending, r for anything
					// else.
					if (ie.saveToEnd())
						str.append('s');
					else if (ie.getEndBehavior()==EndBehavior.Encounter)
						str.append('e');
					else
						str.append('r');
					str.append("</i>]</span>");
				}
				String mods = ie.getModsString(true);
				// The master's own view always shows the mods. Client text and players see mods
				// and time only for effects marked Show.YES.
				if (!for_client &&
						(isMaster() || Boolean.getBoolean("raltaRen.masterMode")))
				{
					if (mods.length() > 0)
						str.append(" (").append(mods).append(")");
					if (ie.getDuration() != -1 && !Mapper.csp.specialIconEffectHandling())
						str.append(" for").append(convertRoundsToTime(ie.getRemaining()));
				}
				else // player or client
				{
					if (ie.getShow()==Show.YES && mods!=null && mods.length() > 0)
						str.append(" (").append(mods).append(")");
					if (ie.getShow()==Show.YES && ie.getDuration() != -1 &&
							!Mapper.csp.specialIconEffectHandling())
						str.append(" for").append(convertRoundsToTime(ie.getRemaining()));
				}
			}
		}
		return(str.toString());
	}

	
	public int getAttacks()
	{
		// An icon with no character sheet counts as having one attack per round.
		int apr = 1;
		if (charSheet!=null)
			apr = Mapper.csp.getAttacksPerRound(charSheet.data());
		return(apr);
	}
	
	public void removeEncounterEffects()
	{
		IconEffect[] effects = eList.toArray(new IconEffect[0]);
		ArrayList<IconEffect> al = new ArrayList<IconEffect>();
		for (IconEffect ie : effects)
		{
			// Kept unless the effect is active, removed when expired, and ends with the encounter.
			if (!ie.isActive() || !ie.removeWhenExpired() ||
					ie.getEndBehavior() != EndBehavior.Encounter)
			{
				al.add(ie);
			}
		}
		// The list is replaced and broadcast only when at least one effect was dropped.
		if (al.size() != effects.length)
		{
			setEffects(al.toArray(effects), true);
			SendMsg.itemEffect(this, true);
		}
	}
	
	public void checkEffectExpiration(long id)
	{
		// Only the master, with a round panel and special effect handling, expires here the
		// one-round effects started by the given id.
		if (isMaster() && Mapper.roundPanel != null &&
				Mapper.csp.specialIconEffectHandling())
		{
			IconEffect[] effects = eList.toArray(new IconEffect[0]);
			for (IconEffect ie : effects)
			{
				if (ie.isActive() && ie.getDuration()==1 &&
						ie.getStartOnId() == id)
				{
					// Passing the effect itself limits the bump to that single entry.
					bumpEffectDuration(-1.0, ie);
				}
			}
		}
	}

	public void bumpEffectDuration(double bump_amt)
	{
		bumpEffectDuration(bump_amt,null);
	}

	
	public void bumpEffectDuration(double bump_amt, IconEffect tie)
	{
		// With no effects nothing can expire, and no tip, dice or network update is sent.
		if (eList.isEmpty()) return;

		boolean do_reload = false;
		boolean was_active = false;
		boolean opc_expired = false;
		boolean held_expired = false;
		boolean user_expired = false;
		boolean cimg_expired = false;
		boolean blurry_expired = false;
		// Size and light radius are taken before any effect ends, so the end of the method can see
		// whether an expired effect changed them.
		double old_icon_size = getIconSize();
		double old_light_radius = getLightRadius();

		IconEffect[] effects = eList.toArray(new IconEffect[0]);
		for (IconEffect ie : effects)
		{
			if ((tie==null || ie==tie) && ie.isActive())
			{
				boolean remove_effect = false;
				if (Mapper.csp.specialIconEffectHandling())
				{
					// Under special handling, expiry depends on initiative position rather than on
					// counting remaining time down.
					if (isMaster() && Mapper.roundPanel!=null && ie.getStartOnId() > 0 &&
							!ie.saveToEnd() && ie.getEndBehavior()!=EndBehavior.Encounter)
					{
						InitWrapper ciw = Mapper.roundPanel.getCurrent();
						InitWrapper[] piw = Mapper.roundPanel.getPrevious();
						if ((ciw!=null && ciw.getIcon()!=null &&
								ciw.getAttack()==ie.getStartOnAttack()) ||
								(Mapper.roundPanel.getRound() >= ie.getEndRound() &&
										ie.getEndBehavior()==EndBehavior.End))
						{
							if (ciw!=null && ciw.getIcon()!=null &&
								ciw.getIcon().getId()== ie.getStartOnId() &&
								ie.getEndBehavior()==EndBehavior.Start)
							{
								remove_effect = true;
							}
							else if (Mapper.roundPanel.getRoundForPrevious() >= ie.getEndRound() &&
									ie.getEndBehavior()==EndBehavior.End)
							{
								for (InitWrapper iw : piw)
								{
									if (iw.getIcon()!=null && iw.getIcon().getId()==ie.getStartOnId() &&
											iw.getAttack()==ie.getStartOnAttack())
									{
										remove_effect = true;
										break;
									}
								}
							}
						}
					}
				}
				else
				{
					// A duration of -1 never counts down.
					if (ie.getDuration() != -1)
					{
						double rem = ie.getRemaining();
						// Example: remaining 2 with a bump of -2 gives 0, so the effect ends. A
						// bump of -1 leaves 1. With remaining 3, duration 5 and a bump of +4, the
						// value is clamped to 5.
						if (rem+bump_amt <= 0.0)
						{
							remove_effect = true;
						}
						else if (rem+bump_amt > ie.getDuration())
						{
							ie.setRemaining(ie.getDuration()); // going back, reset to full duration
						}
						else
						{
							ie.setRemaining(rem+bump_amt);
						}
					}
				}
				if (remove_effect)
				{
					// An effect that is not removed when expired stays in the list, inactive with
					// 0 remaining.
					ie.setRemaining(0.0);
					ie.setActive(false);
					if (ie.removeWhenExpired())
					{
						eList.remove(ie);
					}
					was_active = true;
					if (isMaster())
					{
						for (IconEffectBaseMod bm : ie.getMods())
						{
							if (bm instanceof IconEffectIntMod)
							{
								IconEffectIntMod im = (IconEffectIntMod)bm;
								if (im.getToken().equals("OPC"))
								{
									opc_expired = true;
								}
								else if (im.getToken().equals("CIMG"))
								{
									cimg_expired = true;
								}
							}
							else if (bm instanceof IconEffectBoolMod)
							{
								IconEffectBoolMod im = (IconEffectBoolMod)bm;
								if (im.getToken().equals("ICAP"))
								{
									held_expired = true;
								}
								else if (im.getToken().equals("IUS"))
								{
									user_expired = true;
								}
								else if (im.getToken().equals("IBS"))
								{
									blurry_expired = true;
								}
							}
						}
						
						// The effect's mods are taken off the sheet before hit points are checked
						// below, so the limits read there already reflect the expiry.
						charSheetRemoveMods(ie.getMods());
						
						String msg = "Effect <I>" + ie.getDesc() + "</I> for " + currentName() + " has expired.";
						ChatMsg cmsg = new ChatMsg();
						cmsg.setIgnoreChatter(true);
						cmsg.setIcon(this);
						cmsg.setSpecial(true);
						cmsg.setMasterMsg(msg);
						cmsg.setToMaster(true);
						cmsg.setToPlayers(ie.getShow() != Show.NO);
						cmsg.send();
						
						if (Mapper.config.effectMsg())
						{
							new MsgDialog(Mapper.getFrame(), "Effect Expired", "<HTML><p>" + msg + "</p></HTML>");				
							if (ie.getShow()!=Show.NO && parentMap != null && isVisible())
								SendMsg.effectMsg(parentMap, msg);
						}

						do_reload = true;
						
						HitPointField[] hpf = Mapper.csp.getHPfields();
						int[] adj = new int[hpf.length];
						boolean send_adj = false;
						// After mods are removed, current hit points are pulled back into range.
						// When counting down, a current value above the max is lowered to it: max
						// 10 with current 14 gives an adjustment of -4. When counting up, a
						// negative current value is raised to 0. A field whose max field is empty
						// is skipped, and an unparsable number counts as 0.
						for (int j=0;j<hpf.length;++j)
						{
							String scur = Mapper.csp.getValue(charSheetData(),
									hpf[j].getCurField());
							int cur=0; int max=0;
							try { cur = KInteger.parseInt(scur); } catch (NumberFormatException nfe) {}
							if (hpf[j].getMaxField() !=null)
							{
								String smax = Mapper.csp.getValue(charSheetData(),
										hpf[j].getMaxField());
								if (smax==null || smax.length()==0)
									continue;
								try { max = KInteger.parseInt(smax); } catch (NumberFormatException nfe) {}
							}
							else
							{
								max = hpf[j].getMaxValue();
							}
							if (Mapper.csp.hpsCountDown())
							{
								if (cur > max)
								{
									adj[j] = max-cur;
									send_adj = true;
								}
								else
								{
									adj[j] = 0;
								}
							}
							else
								if (cur < 0)
								{
									adj[j] = -cur;
									send_adj = true;
								} else
								{
									adj[j] = 0;
								}
						}
						if (send_adj)
						{
							adjustCurHP(null,adj,null);
						}						
					}
				}
				if (isMaster() && (ie.isActive() || was_active) && Mapper.roundPanel!=null &&
							Mapper.roundPanel.isInit(this))
				{
					for (IconEffectBaseMod bm : ie.getMods())
					{
						if (bm instanceof IconEffectHpMod)
						{
							// a particular effect may have an hp mod, so adjust hp up or down
							// depending on direction
							IconEffectHpMod im = (IconEffectHpMod)bm;
							HitPointField[] hpFields = Mapper.csp.getHPfields();
							int ramt = Mapper.csp.getHpAdjustment(this,ie.getDesc(),im);
							String hpFieldName = "";
							int amt;
							// The sign follows the direction of time. Moving forward under
							// low-to-high initiative, or backward under high-to-low, applies the
							// amount as given. Any other case reverses it, so a bump back undoes
							// an earlier bump forward.
							if ((bump_amt>0 && Mapper.csp.initLowToHigh()) || (bump_amt < 0 && Mapper.csp.initHighToLow()))
							{
								amt = ramt;
							}
							else
							{
								amt = -ramt;
							}

							int[] delta;
							// With several hit point fields, only the field named by the mod gets
							// the amount. If no name matches, every delta stays 0.
							if (hpFields.length > 1)
							{
								delta = new int[hpFields.length];
								int cc=0; 
								for (HitPointField hpf : hpFields)
								{
									if (hpf.getCurName().equals(im.getHpField()))
									{
										hpFieldName = "(" + hpf.getCurName() +")";
										delta[cc] = amt;
										break;
									}
									++cc;
								}
							}
							else
							{
								delta = new int[]{amt};
							}
							ChatMsg msg = new ChatMsg();
							msg.setSpecial(true);
							msg.setIcon(this);
							msg.setToMaster(true);
							msg.setToPlayers(ie.getShow() != Show.NO);

							if (amt!=0)
							{
								msg.setMasterMsg(currentName() + " hit points " + hpFieldName +  " adjusted due to effect: " + ie.getDesc() + ".");
								adjustCurHP(null, delta, null);
							}
							else
							{
								msg.setMasterMsg(currentName() + " hit points " + hpFieldName +
										" not adjusted by effect: " + ie.getDesc() + ".");
							}
							msg.send();		 		
						}
					}
				}
			}
		}
		
		// when an opacity, image or state effect expires, rebuild those settings
		// from the effects that are still active
		if (opc_expired || held_expired || user_expired || cimg_expired || blurry_expired)
		{
			int new_opc = -1;
			boolean still_held = false;
			boolean still_user = false;
			boolean still_blurry = false;
			int still_cimg = 0;
			// This scans the snapshot taken before the loop, and it counts only effects still
			// active.
			for (IconEffect ie: effects)
			{
				if (ie.isActive())
				{
					for (IconEffectBaseMod bm : ie.getMods())
					{
						if (bm instanceof IconEffectIntMod)
						{
							IconEffectIntMod im = (IconEffectIntMod)bm;
							if (im.getToken().equals("OPC"))
							{
								// If several active effects set opacity, the last one in the list
								// wins.
								new_opc = im.getMod();
							}
							else if (im.getToken().equals("CIMG"))
							{
								still_cimg = im.getMod();
							}
						}
						else if (bm instanceof IconEffectBoolMod)
						{
							IconEffectBoolMod im = (IconEffectBoolMod)bm;
							if (im.getToken().equals("ICAP"))
							{
								still_held = true;
							}
							else if (im.getToken().equals("IUS"))
							{
								still_user = true;
							}
							else if (im.getToken().equals("IBS"))
							{
								still_blurry = true;
							}
						}
					}
				}
			}
			// With no opacity effect left, the icon returns to full opacity.
			if (new_opc != -1)
				setOpacity(new_opc, true);
			else
				setOpacity(100, true);
			if (!still_held)
				setHeld(false);
			if (!still_user)
				setUserState(false);
			if (!still_blurry)
				setBlurryState(false);
			// The image is reset only when an image effect expired. With none still active it
			// becomes image 0.
			if (cimg_expired)
				setCurrentImage(still_cimg, true);
		}
		
		
		if (getLightRadius() != old_light_radius &&
				parentMap!=null && parentMap.getMap()!=null && parentMap.getMap().getClientObscurementOn())
		{
			// The old light area is hidden before the new radius is revealed, so a shrinking light
			// does not leave revealed ground behind.
			if (old_light_radius > 0)
				parentMap.getMap().revealClientArea(getLightBrush(old_light_radius), false, false);
			if (getLightRadius() > 0)
				parentMap.getMap().revealClientArea(getLightBrush(), true, false);
		}
	

	
		setTipText();		
		if (do_reload)
			rebuildDiceList();

		if (isMaster())
			SendMsg.itemEffect(this,do_reload);

		if (getIconSize()!=old_icon_size)
		{
			bounds_set = false;
			// A resize animation is started only if none is already running for this icon.
			if (SizeAnim.find(this)==null)
				new SizeAnim(this,old_icon_size,getIconSize());
		}
	}

	public void setVisibilityQuiet(boolean v)
	{
		visible=v;
	}
	
	public boolean isFading()
	{
		return(fading != 0.0f);
	}
	
	public float getFading()
	{
		return(fading);
	}
	
	public void setVisible(boolean v) { setVisible(v,false); }

	public void setVisible(boolean v, boolean client_forward)
	{
		// A repeat call still goes ahead while a fade is running, so it can reverse that fade.
		if (v==visible && visibleAnimator==null) return;
		Mapper.getInstance().firePropertyChange(this, "PropChanged");

		// A client asked to forward only tells the master and changes nothing locally.
		if (!isMaster() && client_forward)
		{
			// clients forward the change to the master
			SendMsg.itemVisibility(parentMap,this,v);
			return;
		}

		// An icon not on a map, such as a child icon, changes at once with no fade.
		if (parentMap==null)
		{
			visible=v;
			if (parentIcon!=null && isMaster())
				SendMsg.itemVisibility(null, this, v);
			else if (parentIcon!=null)
			{
				parentIcon.setTipText();
				parentIcon.repaint();
				Mapper.getInstance().firePropertyChange(parentIcon,"IconNode");
			}
			repaint();
			Mapper.getInstance().firePropertyChange(this, "IconVisible");
			return;
		}

		setBounds();

		if (isMaster())
		{
			SendMsg.itemVisibility(parentMap,this,v);
			TopLevel.getInstance().fireEvent(new MapEvent(parentMap,
					v ? 2 : 3, this));
		}
		else
		{
			if (v)
				ClientTop.getInstance().addIconToList(this);
			else
				ClientTop.getInstance().removeIconFromList(this);
			setTipText();
			ClientTop.getInstance().fireEvent(new MapEvent(parentMap,
					v ? 2 : 3, this));
		}

		final boolean going_visible = v;
		final Rectangle fr;
		if (!v)
		{
			// clients remember the area to repaint once the icon has faded out
			if (!isMaster() && parentMap!=null)
				fr = computeRepaintArea(this);
			else
				fr = null;
		}
		else fr = null;
		
		boolean leave_fading = false;
		if (visibleAnimator!=null)
		{
			// Cancelling a running fade keeps the current fading value, so the new fade starts
			// where the old one stopped.
			leave_fading = true;
			visibleAnimator.cancel();
		}
		// The fade lasts 1000 ms. The visible field keeps its old value until end() runs.
		visibleAnimator = new Animator(1000, new TimingTarget()
		{
			public void timingEvent(float fraction)
			{ fading=fraction; repaintFull(); }
			public void begin()
			{
				if (!isMaster() && going_visible)
					icomp.setVisible(going_visible);
			}
			public void end()
			{
				visibleAnimator = null;
				
				visible=going_visible;

				Mapper.getInstance().firePropertyChange(
						BaseIcon.this, "IconVisible",
						(Boolean)(!visible), (Boolean)(visible));
				
				if (visible)
				{
					invisibleImg = null;
					// reveal the light area now that the icon is visible
					if (getTrueLightRadius() > 0 &&
							parentMap!=null && parentMap.getMap().getClientObscurementOn())
					{
						parentMap.getMap().revealClientArea(getLightBrush(), true, false);
					}
				}
				else
				{
					if (getTrueLightRadius() > 0 &&
							parentMap!=null && parentMap.getMap().getClientObscurementOn() &&
							parentMap.getMap().fogOfWar())
					{
						parentMap.getMap().revealClientArea(getTrueLightBrush(), false, false);
					}
				}
				
				// Clearing fading makes isFading report false once the animation is over.
				fading=0.0f;
											
				if (fr!=null)
				{
					parentMap.getMap().repaint(fr);
				}
				else
				{
					repaintFull();
				}
				
				if (!visible)
				{
					// Focus is read before the component is sent to the back or hidden.
					boolean has_focus = icomp.isFocusOwner();
					parentMap.sendToBack(icomp);
					
					if (isMaster() || Boolean.getBoolean("raltaRen.masterMode"))
					{
						if (has_focus)
							requestFocus();
					}
					else
					{
						icomp.setVisible(visible);
						if (has_focus)
							parentMap.requestFocus();
					}

					if (isMaster())
						clearFollowers();

					// remove any target relationships that point at this icon
					for (BaseIcon tbi : parentMap.getIcons())
					{
						if (tbi.targets(BaseIcon.this))
							tbi.removeTarget(BaseIcon.this);
					}
				}
				else
				{
					if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode"))
						icomp.setVisible(visible);

					if (!Mapper.config.iconTooltipsEnabled() && getComp()!=null)
					{
						// tooltips are disabled, so keep the component out of the tooltip manager
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								ToolTipManager.sharedInstance().unregisterComponent(getComp());
							}
						});
					}
				}
				setTipText();			

				if (Mapper.roundPanel!=null && Mapper.roundPanel.mini!=null)
					Mapper.roundPanel.mini.repaint();
			}
			public void repeat() { }
		});
		if (v)
		{
			if (!leave_fading)
				fading=0.0f;
			visibleAnimator.setStartFraction(fading);
			visibleAnimator.setStartDirection(Animator.Direction.FORWARD);
		}
		else
		{
			if (!leave_fading)
				fading=(float)opacity*0.01f;
			visibleAnimator.setStartFraction(fading);
			visibleAnimator.setStartDirection(Animator.Direction.BACKWARD);
		}
		visibleAnimator.start();
	}

	public boolean showFullDesc()
	{
		return(showFullDesc);
	}

	public void setFullDesc(boolean v)
	{
		// Setting the same value again sends no message and fires no events.
		if (v==showFullDesc) return;
		
		showFullDesc=v;
		if (parentMap!=null && isMaster())
			SendMsg.fullDesc(parentMap,this,showFullDesc);
		setTipText();
		Mapper.getInstance().firePropertyChange(BaseIcon.this, "IconChange");
		Mapper.getInstance().firePropertyChange(BaseIcon.this, "PropChanged");			
	}

	public boolean showInTree()
	{
		return(show_in_tree);
	}

}
