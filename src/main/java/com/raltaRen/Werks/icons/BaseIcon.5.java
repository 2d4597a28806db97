package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.SizeAnim;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.EditableTable;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.gui.dialogs.CharSheetDialog;
import com.raltaRen.Werks.gui.dialogs.EditIconDialog;
import com.raltaRen.Werks.gui.dialogs.EditTableDialog;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener
{
	protected IComponent icomp;
	
	protected CharSheet charSheet;

	BufferedImage heldImg;

	BufferedImage userStateImg;

	BufferedImage deadImg;

	BufferedImage blurryImg;

	private Image prevImg;

	private float prevOpacity;

	Image invisibleImg;

	long id;
	
	boolean isIcon;

	private boolean displayCharSheet;

	ImageIcon image;

	ImageIcon icon;

	public int x;
 public int y;

 public ArrayList<String>imageList=new ArrayList<String>();

 public int currentImage=-1;

 protected Object[]names;

 protected int current_name;

 protected String notes;

 MapDisplay parentMap;

 public BaseIcon parentIcon;
	
 boolean visible;

 protected boolean show_cond;

 //0 is friendly, 1 is hostile, 2 is neutral
 protected int hostile=0; 
 
 /**
  * Item, target and effect lists are synchronized lists, so they can be read from other threads.
  */
 private final List<BaseIcon>targetList=Collections.synchronizedList(new ArrayList<BaseIcon>());

 private final List<BaseIcon>itemList=Collections.synchronizedList(new ArrayList<BaseIcon>());

 private CharSheetDialog csDialog;

 public boolean bounds_set;

 private int opacity=100;

 private int marching_order;

 private boolean phantom;

 protected final List<IconEffect>eList=Collections.synchronizedList(new ArrayList<IconEffect>());

 public boolean locked;

 private boolean public_note;
	
	/**
	 * -1 means no leader.
	 */
	private long leader=-1;

	protected boolean removeWhenDead=true;
	
	//these override the configured settings for hiding rolls and stowed things
	private boolean hideRolls;
	
	private boolean hideRollsOverride;

	private boolean hideStowed;
	
	private boolean hideStowedOverride;
	
 /**
  * This scans every icon on the map; the result is empty when the icon is on no map.
  */
 public ArrayList<BaseIcon>getTargeters()
 	{
 	ArrayList<BaseIcon>al=new ArrayList<BaseIcon>();

 	if(parentMap!=null)
 		{
 		Object[]o=parentMap.getIcons();

 		for(int i=0;
 		i<o.length;
 		i++)
 			{
 			BaseIcon bi=(BaseIcon)o[i];

 			if(bi.targets(this))
 				{
 				al.add(bi);
 				}
 			}
 		}
 	return al;
 	}

 public boolean isTargeting()
 	{
 	return parentMap!=null&&parentMap.isTargeting(this);
 	}

 public void clearFollowers()
 	{
 	Iterator it;
 	
 	// The master searches TopLevel's icons and a client searches ClientTop's.
 	if(isMaster())
 		{
 		it=TopLevel.getInstance().getIcons().iterator();
 		}
 	else
 		{
 		it=ClientTop.getInstance().getIcons().iterator();
 		}
 	
 	while(it.hasNext())
 		{
 		BaseIcon bi=(BaseIcon)it.next();
 		
 		if(bi.getLeaderID()==this.id)
 			{
 			bi.setLeader(-1);
 			}
 		}
 	}
	
	public long getLeaderID()
		{
		return leader;
		}
	
	/**
	 * The leader is looked up on this map first, then in the whole tree, because it may be on
	 * another map.
	 */
	public BaseIcon getLeader()
		{
		if(parentMap!=null&&leader!=-1)
			{
			BaseIcon bi=parentMap.findIcon(leader);
			
			if(bi==null)
				{
				//see if it's in another map
				if(isMaster())
					{
					bi=TopLevel.getInstance().findIconInTree(leader);
					}
				else
					{
					bi=ClientTop.getInstance().findIconInTree(leader);
					}
				}
			
			return bi;
			}
		
		return null;
		}
	
	/**
	 * A client only forwards the request and leaves its own leader unchanged until the change
	 * comes back.
	 */
	public void setLeader(long newLeader)
		{
		if(!isMaster())
			{
			SendMsg.setLeader(this,newLeader);
			
			return;
			}
		
		if(parentMap==null)
			{
			this.leader=newLeader;
			
			return;
			}
		
		// The old area is measured before the leader changes, so the repaint below covers both the
		// old and the new positions.
		Rectangle r=computeRepaintArea(this);
		
		// An icon cannot lead itself; that request clears the leader instead.
		if(newLeader!=id)
			{
			this.leader=newLeader;
			}
		else
			{
			this.leader=-1;	
			}	
		
		// A leader id that cannot be resolved on any map is dropped rather than kept dangling.
		if(leader!=-1&&getLeader()==null)
			{
			this.leader=-1;
			}

		if(parentMap.isLoaded())
			{
			parentMap.getMap().repaint(r.union(computeRepaintArea(this)));
			}
		
		if(isMaster())
			{
			SendMsg.setLeader(this);
			}
			
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}
	
	public void setLeader(BaseIcon bi)
		{
		if(bi!=null)
			{
			setLeader(bi.id);
			}
		else
			{
			setLeader(-1);
			}
		}
	
	/**
	 * This is used to set the leader (into us) without trying to send the setLeader message to players
	 */
	public void setLeaderQuiet(BaseIcon bi)
		{
		if(bi!=null)
			{
			leader=bi.getId();
			}
		else
			{
			leader=-1;
			}
		
		repaintFull();
		}
	
 public BaseIcon[]getItems()
 	{
 	return itemList.toArray(new BaseIcon[0]);
 	}

 public void addItem(BaseIcon bi)
 	{
 	// Adding an item that is already held does nothing, including sending and firing events.
 	if(!itemList.contains(bi))
 		{
 		itemList.add(bi);

 		bi.parentIcon=this;

 		if(bi.isVisible()&&bi.isItem())
 			{
 			((ItemIcon)bi).setShowInFullDesc(true);
 			}

 		bi.clearRingCaches();

 		setTipText();

 		repaint();

 		if(parentMap!=null&&parentMap.getMap().getClientObscurementOn())
 			{
 			if(bi.getLightRadius()>0)
 				{
 				parentMap.getMap().revealClientArea(getLightBrush(),true,false);
 				}
 			}

 		if(isMaster())
 			{
 			SendMsg.addIconItem(this,bi);
 			}

 		Mapper.getInstance().firePropertyChange("IconInventoryAdd",this,bi);

 		Mapper.getInstance().firePropertyChange(this,"PropChanged");
 		}
 	}

 public void removeItem(BaseIcon bi)
 	{
 	if(itemList.contains(bi))
 		{
 		// This pass uses the container's light brush with false, before the item leaves. After
 		// removal, the item's own light is revealed on its own map.
 		if(parentMap!=null&&parentMap.getMap().getClientObscurementOn())
 			{
 			if(this.getLightRadius()>0)
 				{
 				parentMap.getMap().revealClientArea(getLightBrush(),false,false);
 				}
 			}

 		itemList.remove(bi);

 		bi.parentIcon=null;

 		bi.clearRingCaches();

 		setTipText();

 		repaint();

 		if(bi.parentMap!=null&&bi.parentMap.getMap().getClientObscurementOn())
 			{
 			if(bi.getLightRadius()>0)
 				{
 				bi.parentMap.getMap().revealClientArea(bi.getLightBrush(),true,false);
 				}
 			}

 		if(isMaster())
 			{
 			SendMsg.removeIconItem(this,bi);
 			}

 		Mapper.getInstance().firePropertyChange("IconInventoryDrop",this,bi);

 		Mapper.getInstance().firePropertyChange(this,"PropChanged");
 		}
 	}

 public void removeItem(long id)
 	{
 	for(BaseIcon bi:itemList)
 		{
 		if(bi.id==id)
 			{
 			// Returning at once matters because removeItem changes the list being iterated. Going
 			// on would hit a ConcurrentModificationException.
 			removeItem(bi);

 			return;
 			}
 		}
 	}

 public boolean hasVisibleItems()
 	{
 	if(itemList.isEmpty())
 		{
 		return false;
 		}

 	// The master sees everything unless painting as a player. The masterMode property forces the
 	// master view on a client too.
 	if((isMaster()&&!Boolean.getBoolean("raltaRen.paintAsPlayer"))||Boolean.getBoolean("raltaRen.masterMode"))
 		{
 		return true;
 		}
 	else
 		{
 		for(BaseIcon bi:itemList)
 			{
 			if((bi instanceof ItemIcon)&&((ItemIcon)bi).show_in_full_desc)
 				{
 				return true;
 				}
 			else if(!(bi instanceof ItemIcon))
 				{
 				//it's a base icon
 				if(bi.isVisible())
 					{
 					return true;
 					}
 				}
 			}
 		}

 	return false;
 	}

 //utility
 public boolean hasVisibleEffects()
 	{
 	// Iterating over an array copy keeps the synchronized list from being held while effects are
 	// queried.
 	IconEffect[]fx=eList.toArray(new IconEffect[0]);

 	for(IconEffect ie:fx)
 		{
 		if(ie.isActive())
 			{
 			if((isMaster()&&!Boolean.getBoolean("raltaRen.paintAsPlayer"))||Boolean.getBoolean("raltaRen.masterMode"))
 				{
 				return true;
 				}
 			else if(ie.getShow()!=IconEffect.Show.NO)
 				{
 				return true;
 				}
 			}
 		}

 	return false;
 	}

 //utility
 public int savableEffects()
 	{
 	int c=0;

 	IconEffect[]fx=eList.toArray(new IconEffect[0]);

 	for(IconEffect ie:fx)
 		{
 		if(ie.isActive()&&ie.saveToEnd())
 			{
 			if((isMaster()&&!Boolean.getBoolean("raltaRen.paintAsPlayer"))||Boolean.getBoolean("raltaRen.masterMode"))
 				{
 				c++;
 				}
 			else if(ie.getShow()!=IconEffect.Show.NO)
 				{
 				c++;
 				}
 			}
 		}

 	return c;
 	}

 public int getOpacity()
 	{
 	return opacity;
 	}

 /**
  * Only values 1 to 100 are accepted; anything else is ignored silently. send_to_clients forces a
  * resend even when the value is unchanged.
  */
 public void setOpacity(int i,boolean send_to_clients)
 	{
 	if(i>0&&i<101)
 		{
 		if(i!=opacity||send_to_clients)
 			{
 			opacity=i;

 			repaint();

 			if(send_to_clients&&isMaster())
 				{
 				SendMsg.itemOpacity(parentMap,this,opacity);
 				}

 			Mapper.getInstance().firePropertyChange(this,"PropChanged");
 			}
 		}
 	}

 public int getMarchingOrder()
 	{
 	return marching_order;
 	}

 public void setMarchingOrder(int i)
 	{
 	marching_order=i;

 	if(isMaster())
 		{
 		SendMsg.marchingOrder(parentMap,this,i);
 		}

 	Mapper.getInstance().firePropertyChange(this,"IconNode");

 	Mapper.getInstance().firePropertyChange(this,"PropChanged");
 	}
 	
	public boolean removeWhenDead()
		{
		return removeWhenDead;
		}
	
	public void setRemoveWhenDead(boolean b)
		{
		removeWhenDead=b;
		
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}

 /**
  * The size is squared to its larger side. For example, 40x20 becomes 40x40, giving a centre of
  * (x+20, y+20).
  */
 public Point getCentre()
 	{
 	Dimension dim=computeScaledSize();

 	dim.width=Math.max(dim.width,dim.height);

 	dim.height=Math.max(dim.width,dim.height);

 	return new Point(x+dim.width/2,y+dim.height/2);
 	}

 /**
  * This returns an empty string when there are no names or the index is past the end.
  */
 public String currentName()
 	{
 	if(names!=null&&(names.length>current_name))
 		{
 		return(String)names[current_name];
 		}
 	else
 		{
 		return "";
 		}
 	}

 public String getName(boolean for_client)
 	{
 	if((isMaster()||Boolean.getBoolean("raltaRen.masterMode"))&&!for_client)
 		{
 		return currentName();
 		}
 	else
 		{
 		// icons should appear as ??? if not visible
 		if(isIcon&&!(isPlayer())&&(!visible||currentName().startsWith("!")))
 			{
 			return "???";
 			}
 		else
 			{
 			return currentName();
 			}
 		}
 	}

 public ImageIcon getImage()
 	{
 	return image;
 	}

 /**
  * An image is loaded lazily from imageList, and setImage is tried if that fails.
  */
 public ImageIcon getIconImage()
 	{
 	//order is a bit important here
 	if(icon==null&&currentImage!=-1&&imageList!=null&&currentImage<imageList.size())
 		{
 		icon=ImageCache.loadImage(imageList.get(currentImage),1);
 		}

 	if(icon==null)
 		{
 		setImage(); // try to fix it
 		}

 	return icon;
 	}

 public boolean showCondition()
 	{
 	return show_cond;
 	}

 public void setShowCondition(boolean b)
 	{
 	if(b==show_cond)
 		{
 		return;
 		}

 	show_cond=b;

 	Mapper.getInstance().firePropertyChange(this,"PropChanged");
 	}

 //utility
 public final String getCondition(Object o)
 	{
 	return Mapper.csp.getCondition(charSheetData(),o);
 	}

 //utility
 public final String getCondition()
 	{
 	return Mapper.csp.getCondition(charSheetData());
 	}

 /**
  * An empty note is stored as null, so there is only one form of "no note".
  */
 public void setNote(String s)
 	{
 	if(s!=null&&s.length()==0)
 		{
 		s=null;
 		}

 	notes=s;
 
 	Mapper.getInstance().firePropertyChange(this,"PropChanged");
 	}

 public String getNote()
 	{
 	return notes;
 	}

 public boolean publicNote()
 	{
 	return public_note;
 	}

 public void setPublicNote(boolean b)
 	{
 	public_note=b;
 	}

 //utility
 public boolean isHostile()
 	{
 	return hostile==1;
 	}
 
 //utility
 public boolean isNeutral()
 	{
 	return hostile==2;
 	}

 //utility
 public boolean isFriendly()
	{
	return hostile==0;
	}

 public int getHostility()
	{
	return hostile;
	}
 
	/**
	 * Once setHideRolls has been called, this icon ignores the configured setting from then on.
	 */
	public boolean hideRolls()
		{
		if(hideRollsOverride)
			{
			return hideRolls;
			}

		return Mapper.config.hideUnavailableRolls();
		}
	
	public void setHideRolls(boolean b)
		{
		hideRolls=b;
		
		hideRollsOverride=true;
		}
	
	public boolean hideStowed()
		{
		if(hideStowedOverride)
			{
			return hideStowed;
			}

		return Mapper.config.hideStowed();
		}
	
	public void setHideStowed(boolean b)
		{
		hideStowed=b;
		
		hideStowedOverride=true;
		
		Mapper.getInstance().firePropertyChange(this,"PropChanged");
		}
	
 //utility
 public boolean diceOK()
 	{
 	// Without a sheet there is nothing to roll, so this returns false even for the master.
 	if(charSheet==null)
 		{
 		return false;
 		}

 	if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
 		{
 		return true;
 		}
 	else
 		{
 		return isFriendly()&&isPlayableIcon()&&isLocalControl()&&sheetIsPublic();
 		}
 	}

	//utility
	public boolean moveOK()
		{
		if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
			{
			return true;
			}
		else
			{
			return(ClientTop.getInstance().clientMove&&isFriendly()&&
					!isPhantom()&&isPlayableIcon()&&isLocalControlQuiet()&&
					(!locked)&&
					(Mapper.roundPanel==null||(!Mapper.config.lockOnInit()||Mapper.roundPanel.isInit(this))));
			}
		}

	//utility
	public boolean selectOK()
		{
		if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
			{
			return true;
			}
		else
			{
			return isVisible()&&isFriendly()&&!isPhantom()&&isPlayableIcon()&&isLocalControlQuiet()&&(!locked);
			}
		}

 //utility
 public boolean hpOK()
 	{
 	if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
 		{
 		return true;
 		}
 	else
 		{
 		return isFriendly()&&isLocalControl()&&show_cond&&ClientTop.getInstance().hpOK()&&isPlayableIcon();
 		}
 	}

 //utility
 public boolean pendingHpOK()
 	{
 	if(isMaster()||Boolean.getBoolean("raltaRen.masterMode"))
 		{
 		return true;
 		}
 	else
 		{
 		return isFriendly()&&isLocalControl()&&show_cond&&ClientTop.getInstance().pendingHpOK()&&isPlayableIcon();
 		}
 	}

 public void setHostile(int i)
 	{
 	if(i==hostile)
 		{
 		return;
 		}

 	hostile=i;

 	if(isMaster())
 		{
 		// send notice
 		SendMsg.hostility(parentMap,this);
 		}
 	else
 		{
 		// the master made this icon non-friendly
 		if(hostile!=0)
 			{
 			removeQDD();
 			}
 		}

 	if(parentMap!=null)
 		{
 		if(parentMap.isLoaded())
 			{
 			Rectangle r=new Rectangle(getBounds());

 			// targetList is a synchronized list, so iterating it needs the explicit lock.
 			synchronized(targetList)
 				{
 				for(BaseIcon bi:targetList)
 					{
 					r=r.union(bi.getBounds());
 					}
 				}

 			parentMap.getMap().repaint(r);
 			}
 		}

 	Mapper.getInstance().firePropertyChange(this,"IconChange");

 	Mapper.getInstance().firePropertyChange(this,"PropChanged");
 	}

 public void editIcon()
 	{
 	if(!isPlayableIcon())
 		{
 		return;
 		}

 	String imgn=null;

 	// The sheet flag, size and image name are captured before the dialog, so changes made in it
 	// can be detected afterwards.
 	final boolean b=displayCharSheet();

 	final double old_size=getIconSize();

 	if(currentImage!=-1&&currentImage<imageList.size())
 		{
 		imgn=imageList.get(currentImage);
 		}

 	EditIconDialog cd=new EditIconDialog(Mapper.getFrame(),this,"Edit "+currentName());

 	if(cd.showDialog())
 		{
 		String s=null;

 		if(currentImage!=-1&&currentImage<imageList.size())
 			{
 			s=imageList.get(currentImage);
 			}

 		if(imgn!=null&&!imgn.equals(s))
 			{
 			clearCachedImages();

 			updateSheetTab();

 			Runnable r=new Runnable()
 				{
 				public void run()
 					{
 					Mapper.getInstance().firePropertyChange(BaseIcon.this,"IconChange");
 					}
 				};

 			Util.runOnDispatchThread(r);
 			}

 		// sheet status was changed
 		if(b!=displayCharSheet())
 			{
 			if(displayCharSheet())
 				{
 				addSheetPanel();
 				}
 			else
 				{
 				removeCharSheet();
 				}
 			}

 		Mapper.getInstance().firePropertyChange(this,"IconNode");

 		Mapper.getInstance().firePropertyChange(this,"PropChanged");

 		updateIcon();

 		if(getIconSize()!=old_size)
 			{
 			bounds_set=false;

 			setSize(getIconSize());

 			// A size animation is started only if one is not already running for this icon.
 			if(SizeAnim.find(this)==null)
 				{
 				new SizeAnim(this,old_size,getIconSize());
 				}
 			}
 		else
 			{
 			setBounds();
 			}

 		if(!Mapper.config.iconTooltipsEnabled())
 			{
 			ToolTipManager.sharedInstance().unregisterComponent(icomp);
 			}
 		}
 	}

 public void editTable(EditableTable et)
 	{
 	if(phantom)
 		{
 		return;
 		}

 	final CharSheetDataList dl=charSheetData();

 	showCharSheet(true);

 	Runnable r=new Runnable()
 		{
 		@Override
		public void run()
 			{
 			if(!editCharSheet())
 				{
 				return;
 				}

 			ArrayList<JComponent>al=new ArrayList<JComponent>();

 			JComponent jc=Mapper.csp.getEditableTableUI(dl,et);

 			boolean r=false;

 			if(jc!=null)
 				{
 				al.add(jc);

 				EditTableDialog etd=new EditTableDialog(al,et.getTableId());

 				r=etd.showDialog();
 				}

 			// A cancelled dialog, or a sheet with no editable table UI, reverts the changes.
 			// commitCharSheet runs in either case.
 			if(!r)
 				{
 				revertCharSheet();
 				}

 			commitCharSheet();

 			showCharSheet(false);
 			}
 		};

 	Util.runOnDispatchThread(r);
 	}

 public void updateIcon()
 	{
 	setTipText();

 	SendMsg.updatedItem(this);

 	repaint();
 	}

 public void showCharSheet(boolean b)
 	{
 	Object[]oo=getIconsForMenu();

 	if(oo!=null)
 		{
 		// Input is disabled around the batch, so sheet panels are added or removed without
 		// interleaved user actions.
 		Mapper.getInstance().disableInput();

 		if(isMaster())
 			{
 			Mapper.undo.push(10,oo);
 			}

 		for(int i=0;
 		i<oo.length;
 		i++)
 			{
 			BaseIcon abi=(BaseIcon)oo[i];

 			// Clients may toggle only sheets that are public and under local control.
 			if(abi!=null&&(isMaster()||Boolean.getBoolean("raltaRen.masterMode")||(abi.sheetIsPublic()&&abi.isLocalControl())))
 				{
 				if(abi.displayCharSheet()!=b)
 					{
 					if(b)
 						{
 						abi.addSheetPanel();
 						}
 					else
 						{
 						abi.removeCharSheet();
 						}

 					Mapper.getInstance().firePropertyChange(abi,"IconStatus");
 					}
 				}
 			}

 		Mapper.getInstance().enableInput();
 		}
 	}

 public Object[]getNames()
 	{
 	return names;
 	}

 /**
  * Every element must be a String or the cast throws. A null or empty array leaves a single "No
  * Name" entry.
  */
 public void setNames(Object[]o)
 	{
 	if(o!=null&&o.length>0)
 		{
 		names=new Object[o.length];

 		for(int i=0;i<o.length;i++)
 			{
 			names[i]=(String)o[i];
 			}

 		// The index is reset to 0 when the new list is shorter than the current index.
 		if(current_name>=names.length)
 			{
 			setCurrentName(0);
 			}
 		}
 	else
 		{
 		names=new Object[1];

 		names[0]="No Name"; // just in case

 		}
 	Mapper.getInstance().firePropertyChange(this,"PropChanged");
 	}

 public int currentNameIndex()
 	{
 	return current_name;
 	}

 /**
  * i must be a valid index into names; there is no bounds check.
  */
 public void setCurrentName(int i)
 	{
 	current_name=i;

 	setName((String)names[current_name]);

 	Mapper.getInstance().firePropertyChange(this,"PropChanged");

 	updateIcon();
 	}

 /**
  * Null or empty names are ignored. Otherwise the name overwrites the alias at the current index.
  */
 public void setName(String n)
 	{
 	if(n==null||n.length()==0)
 		{
 		return;
 		}

 	names[current_name]=n;

 	bounds_set=false;

 	updateIcon();

 	Mapper.getInstance().firePropertyChange(this,"IconNode");

 	JTabbedPane temp;

 	Mapper.getInstance().firePropertyChange(this,"PropChanged");

 	if(charSheet!=null&&displayCharSheet)
 		{
 		if(Mapper.config.charSheetsDocked())
 			{
 			if(isMaster())
 				{
 				temp=TopLevel.getInstance().mapPane;
 				}
 			else
 				{
 				temp=ClientTop.getInstance().mapPane;
 				}

 			final JTabbedPane tp=temp;

 			// The tab index is found now and captured, so the title update can run later on the
 			// dispatch thread.
 			final int idx=tp.indexOfComponent(charSheet.getComp());

 			if(idx>-1)
 				{
 				Runnable r=new Runnable()
 					{
 					public void run()
 						{
 						tp.setTitleAt(idx,currentName());
 						}
 					};
 				Util.runOnDispatchThread(r);
 				}
 			}
 		else if(csDialog!=null)
 			{
 			csDialog.setTitle(n);
 			}
 		}
 	}

 public String getImageName()
 	{
 	if(currentImage!=-1&&currentImage<imageList.size())
 		{
 		// The master returns the name with FileUtil.addContent applied; clients get the stored
 		// name as is. Both return null when no image is selected.
 		if(isMaster())
 			{
 			return FileUtil.addContent(imageList.get(currentImage));
 			}
 		else
 			{
 			return imageList.get(currentImage);
 			}
 		}

 	return null;
 	}

 public boolean displayCharSheet()
 	{
 	return displayCharSheet;
 	}

 public void setDisplayCharSheet(boolean b)
 	{
 	displayCharSheet=b;
 	}

 public int getNumImages()
 	{
 	return imageList.size();
 	}

 public void clearCachedImages()
 	{
 	icon=null;
 	
 	heldImg=null;

 	deadImg=null;

 	blurryImg=null;

 	userStateImg=null;

 	invisibleImg=null;
 	}

 public int getCurrentImage()
 	{
 	return currentImage;
 	}

 /**
  * Out-of-range or unchanged indexes are ignored. Only a change made from the menu is sent on to
  * clients.
  */
 public void setCurrentImage(int ci,boolean from_menu) // if from menu, need to send
 	{
 	if(ci==currentImage)
 		{
 		return;
 		}

 	if(ci>=imageList.size())
 		{
 		return;
 		}

 	if(ci<0)
 		{
 		return;
 		}

 	// The snapshot is taken before currentImage changes, so it holds the old image, which fades
 	// out over the new one.
 	prevImg=createAppropriateImage(computeScaledSize());

 	currentImage=ci;

 	clearCachedImages();

	loadImage();

 	Animator animator=new Animator(1000,
 		new TimingTarget()
 		{
 		@Override
		public void begin()
 			{
 			}

 		@Override
		public void end()
 			{
 			if(prevImg!=null)
 				{
 				// The old image is only needed while fading, so it is released once the animation
 				// ends.
 				prevImg.flush();
 				prevImg=null;
 				}

 			bounds_set=false;

 			blankImages();

 			repaint();

 			updateSheetTab();

 			Mapper.getInstance().firePropertyChange(BaseIcon.this,"IconCurrentImage");

 			Mapper.getInstance().firePropertyChange(BaseIcon.this,"PropChanged");

 			if(from_menu)
 				{
 				setTipText();
 				}
 			}

 		@Override
		public void repeat()
 			{
 			}

 		@Override
		public void timingEvent(float fraction)
 			{
 			prevOpacity=fraction;

 			repaint();
 			}
 		});

 	// The fade starts at the icon's own opacity and runs backward toward zero. For example,
 	// opacity 80 gives prevOpacity falling from 0.8 to 0 over the 1000 ms animation.
 	prevOpacity=(float)opacity*.01f;

 	animator.setStartFraction(prevOpacity);

 	animator.setStartDirection(Animator.Direction.BACKWARD);

 	animator.start();

 	if(from_menu)
 		{
 		SendMsg.iconCurrentImage(this);
 		}
 	}
}
