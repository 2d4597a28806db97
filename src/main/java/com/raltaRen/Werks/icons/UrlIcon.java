/*
 * Represents a map or tree icon that holds a URL string and opens it in a browser, trying
 * Mapper.openBrowser first and BrowserLauncher only when that reports failure. The mouse handlers
 * send popup triggers to createPopupMenu and left double-clicks to loadURL, and pass every other
 * event to BaseIcon. createPopupMenu builds a different menu depending on whether the icon is a
 * master, mutable, and singly selected. The URL is saved in the binary form only for mutable
 * icons, but the XML form always writes it as a "url-value" tag. Each URL change calls setTipText,
 * so the tooltip shows the current value.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.BrowserLauncher;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * An icon holding a URL, which is opened in a browser on double-click or from its popup menu.
 */
public class UrlIcon extends BaseIcon
{
	private static final long serialVersionUID = -4955332111L;
	
	/**
	 * Null or empty means there is no link; loadURL then does nothing.
	 */
	private String	url = null;
	
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable
	{
		url = null;
		
		super.finalize();
	}
	
	@Override
	public void dispose()
	{
		url = null;
		
		super.dispose();
	}
	
	@Override
	protected void setType()
	{
		type = T_Url;
		
		isIcon = true;
		hostile = HT_Neutral;
	}
	
	public UrlIcon()
	{
		// use defaults
		super(null, null);
		
		setShowCondition(false);
		
		setTipText();
	}
	
	public UrlIcon(String thumbKey)
	{
		super(thumbKey);
		
		setShowCondition(false);
		
		setTipText();
	}
	
	public UrlIcon(String com, boolean arrow)
	{
		super(com, arrow);
		
		setShowCondition(false);
		
		setTipText();
	}
	
	public UrlIcon(UrlIcon mi)
	{
		super(mi);
		// The string is immutable, so both icons can share the same reference.
		if (mi.url != null) url = mi.url;
		
		setTipText();
	}
	
	public void setURL(String thisurl)
	{
		url = thisurl;
		
		setTipText();
	}
	
	public String getURL()
	{
		return url;
	}
	
	// ///////////////////////////////////////////////
	
	public void loadURL()
	{
		// Nothing is handed to the browser helpers for a missing or blank URL.
		if ((url == null) || (url.length() == 0))
		{
			return;
		}
		
		// fall back to the browser launcher if the mapper can't open it
		if (!Mapper.openBrowser(url))
		{
			BrowserLauncher.openURL(url);
		}
	}
	
	// ///////////////////////////////////
	
	@Override
	public void mousePressed(MouseEvent e)
	{
		// While the parent map is targeting or picking up, a popup trigger only cancels that mode
		// and shows no menu.
		if (isMaster() && e.isPopupTrigger())
		{
			if (parentMap.isTargeting())
			{
				parentMap.abortTargeting();
				return;
			}
			if (parentMap.isPickup())
			{
				parentMap.abortPickup();
				return;
			}
			
			// A plain right-click on an unselected icon makes it the only selection; on an already
			// selected icon it keeps the group selection, so the menu can act on several icons.
			// Shift toggles this icon alone.
			if (!e.isShiftDown())
			{
				if (!selected)
				{
					parentMap.deselectAllBut(this);
				}
				setSelected(true);
			} else
			{
				setSelected(!selected);
			}
			
			TopLevel.getInstance().enableEditMenuItems();
			
			Util.showMenu(e, createPopupMenu(null));
		}
		
		else if (!isMaster() && e.isPopupTrigger())
		{
			// Non-master icons clear the map selection before their menu opens.
			parentMap.deselectAllBut(null);
			
			Util.showMenu(e, createPopupMenu(null));
		}
		
		// no popup
		else
		{
			super.mousePressed(e);
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (isMaster())
		{
			if (e.isPopupTrigger())
			{
				if (parentMap.isTargeting())
				{
					parentMap.abortTargeting();
					return;
				}
				if (parentMap.isPickup())
				{
					parentMap.abortPickup();
					return;
				}
				
				Util.showMenu(e, createPopupMenu(null));
			}
			
			else if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() > 1))
			{
				// endDrag is called on the second click so the press is closed out as a drag
				// before the URL opens, instead of going through the base release handling.
				endDrag(e);
				
				// open URL on double-click
				loadURL();
			}
			
			// mouse released
			else
			{
				super.mouseReleased(e);
			}
		}
		
		else if (!isMaster() && e.isPopupTrigger())
		{
			parentMap.deselectAllBut(null);
			
			Util.showMenu(e, createPopupMenu(null));
		}
		
		// not a master icon
		else if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() > 1))
		{
			endDrag(e);
			
			// open the hyperlink
			loadURL();
		}
		
		else
		{
			super.mouseReleased(e);
		}
	}
	
	// ///////////////////////////////
	
	@Override
	public void setTipText()
	{
		String tip = null;
		// The tooltip is shown only for icons that are not hidden and are either masters or
		// visible; a null tip removes the tooltip.
		if (!hidden && (isMaster() || visible))
		{
			tip = "<html><center>" + url + "</center></html>";
		}
		
		setToolTipText(tip);
	}
	
	// ///////////////////////////////
	
	@Override
	public JPopupMenu createPopupMenu(KTree tree)
	{
		JMenuItem sitem;
		// The choice of single follows a fixed order: the tree selection count if a tree is given,
		// always true for non-masters, then the loaded parent map's count, and otherwise the
		// global count. For example, two icons selected on a loaded map gives false.
		boolean single = true;
		
		if (tree != null)
		{
			single = tree.getSelectionPaths().length == 1;
		} else if (!isMaster())
		{
			single = true;
		} else if ((parentMap != null) && parentMap.isLoaded())
		{
			single = (parentMap.countSelectedIcons() == 1);
		} else if (isMaster())
		{
			single = (TopLevel.getInstance().countSelectedIcons() == 1);
		}
		
		menu = new JPopupMenu();
		// Immutable master icons get only the New, Sort and edit items. With several icons
		// selected they return null, so no menu is shown.
		if (!mutable && isMaster())
		{
			if (single)
			{
				boolean se = false;
				// The Sort item is added only when there are icons of this type to sort, which is
				// why sitem may stay null.
				se = TopLevel.getInstance().hasIconsToSort(type);
				
				JMenuItem item = menu.add(new JMenuItem("New URL..."));
				if (se)
				{
					sitem = menu.add(new JMenuItem("Sort URLs"));
				} else
				{
					sitem = null;
				}
				
				// add commands
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						TopLevel.getInstance().newUrlAction(UrlIcon.this);
					}
				});
				if (se)
				{
					sitem.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							TopLevel.getInstance().sortIcons(type);
						}
					});
				}
				
				TopLevel.getInstance().createPopupEditMenu(tree, this, menu);
				
				menu.setInvoker(tree);
				
				return menu;
			}
			// no single selection, don't open a menu
			else
			{
				return null;
			}
		}
		
		// Mutable icons get target commands first, split from the rest by a separator.
		if (mutable)
		{
			createTargetMenu(menu);
			
			menu.add(new MyMenuSeparator());
		}
		
		if (single)
		{
			JMenuItem item = menu.add(new JMenuItem("Open (browser)..."));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					loadURL();
				}
			});
		}
		
		// Non-master icons offer only the open command, plus the target commands when mutable.
		if (!isMaster())
		{
			return menu;
		}
		
		// ////////////////////////////////////////////////////////////////////
		
		menu.add(new MyMenuSeparator());
		
		// ////////////////////////////////////////////////////////////////////
		
		createLocationMenu(menu, tree, single);
		
		createModifyMenu(menu, single);
		
		// ///
		// options
		// ///
		if ((parentMap != null) || (parentIcon != null))
		{
			JMenu sub;
			
			menu.add(sub = new JMenu("Options"));
			if (!hidden)
			{
				createVisibilityItem(sub, tree);
			}
			if (showInTree() && parentIcon == null)
			{
				createHiddenItem(sub, tree);
			}
		}
		
		if (showInTree())
		{
			TopLevel.getInstance().createPopupEditMenu(tree, this, menu);
		}
		
		if ((tree != null) && showInTree())
		{
			TopLevel.getInstance().createMovePopupMenu(tree, this, menu);
		}
		
		// Layer ordering and gathering act on map components, so they are offered only when the
		// icon's map is the current one.
		if ((parentMap != null) && (parentMap == Mapper.getCurrentMap()))
		{
			menu.add(new MyMenuSeparator());
			
			if (parentMap.countSelectedIcons() > 1)
			{
				JMenuItem item = menu.add(new JMenuItem("Gather selected icons"));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						TopLevel.getInstance().gatherIcons(parentMap.getSelectedIconArray(), UrlIcon.this);
					}
				});
			}
			
			if (single)
			{
				JMenuItem item;
				
				item = menu.add(new JMenuItem("Bring to Front"));
				item.setAccelerator(KeyStroke.getKeyStroke('F'));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent a)
					{
						parentMap.bringToFront(icomp);
					}
				});
				item = menu.add(new JMenuItem("Send to Back"));
				item.setAccelerator(KeyStroke.getKeyStroke('B'));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent a)
					{
						parentMap.sendToBack(icomp);
					}
				});
			}
		}
		
		// The invoker is the tree when the menu came from the tree, otherwise the icon's own
		// component.
		if (tree != null)
		{
			menu.setInvoker(tree);
		} else
		{
			menu.setInvoker(icomp);
		}
		
		return menu;
	}
	
	// ///////////////////////////////
	
	@Override
	public void readExternal(ObjectInput oi) throws IOException
	{
		super.readExternal(oi);
		
		// The URL is written only for mutable icons, and reading follows the same rule. This
		// requires super.readExternal to have restored mutable before the check, or the stream
		// would fall out of step.
		if (!mutable)
		{
			return;
		}
		
		try
		{
			url = (String) oi.readObject();
		} catch (ClassNotFoundException e)
		{
			// An unreadable class drops the URL instead of failing the whole read.
			url = null;
		}
		
		setTipText();
	}
	
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		super.writeExternal(oo);
		
		if (!mutable)
		{
			return;
		}
		
		oo.writeObject(url);
	}
	
	@Override
	public void readXML(XMLReadUtil xml) throws ParseException, Exception
	{
		String token;
		// The block text is pushed twice: once so the base class can parse its own nested content,
		// then again so this loop can scan the same text for url-value.
		String buf = xml.tokenValue();
		
		// try to read in the base class, which could be another sub block
		xml.pushXMLBuffer(buf);
		super.readXML(xml);
		xml.popXMLBuffer();
		
		// push it on back in case we haven't reached our base class's end token
		xml.pushXMLBuffer(buf);
		
		// Tokens other than url-value are skipped, so base-class tags in the same block do not
		// affect the URL.
		while ((token = xml.nextToken()) != null)
		{
			if (token.equals("url-value"))
			{
				url = xml.tokenValue();
			} else
			{
				xml.tokenSkip();
			}
		}
		
		// make sure it wasn't aborted
		if (!xml.isValid())
		{
			throw new ParseException(xml.getErrorString());
		}
		
		// clear it off
		xml.popXMLBuffer();
	}
	
	@Override
	public void writeXML(XMLUtil xml) throws IOException
	{
		// The URL tag is written inside the "url" block before the base-class content, which
		// readXML accepts in any order.
		xml.startBlock("url");
		
		xml.addTag("url-value", url);
		
		super.writeXML(xml);
		
		// end my enclosure
		xml.finishBlock();
	}
}
