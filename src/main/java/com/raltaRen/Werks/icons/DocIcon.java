/*
 * File-backed icon for docs, and by type also images, sounds and movies. Its file name resolves to
 * the master's content folder or, on a client, the local file cache. Mouse handlers route popup
 * triggers to createPopupMenu and double clicks to a viewer, using TopLevel on the master and
 * ClientTop on clients. The popup builder reads shared state: type, mutable, master status, the
 * parent map's selection and the known clients. Externalization and XML carry the sent flag and
 * file name next to the base fields, and externalization streams the file's bytes after the name.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.KTree;
import com.raltaRen.Werks.gui.components.MyMenuSeparator;
import com.raltaRen.Werks.gui.dialogs.DiceDialog;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.BrowserLauncher;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class DocIcon extends BaseIcon
{
	private static final long serialVersionUID = 55750L;
	/**
	 * setFileName stores the name with the content prefix stripped, while readXML stores whatever
	 * locateFile returns.
	 */
	protected String fileName;
	/**
	 * Set by sending to a single client or by ticking "Send automatically", and carried through
	 * externalization and XML.
	 */
	public boolean sent;
	
	@Override
  protected void finalize() throws Throwable 
  {
		fileName = null;
		
	  super.finalize();
  }

	@Override
  protected void setType()
	{
		type = T_Doc;
		// Besides the type, marks the doc as drawn as an icon and neutral.
		isIcon = true;
		hostile = HT_Neutral;
	}

	public DocIcon()
	{
		// Each constructor ends with setTipText so the tooltip reflects the name set by the base
		// constructor.
		setTipText();
	}

	public DocIcon(String name)
	{
		super(name);
		setTipText();
	}

	public DocIcon(String name, boolean master)
	{
		super(name, master);
		setTipText();
	}

  public DocIcon(DocIcon other)
  {
    super(other);
    
    fileName = other.fileName;
    
    setTipText();
  }

	public String getFileName()
  {
  	return fileName;
  }

	public void setFileName(String name)
  {
  	// An empty name is treated as no file, so getFileName yields null rather than an empty string.
  	if (name != null && name.length() == 0)
  		name = null;
  	fileName = FileUtil.stripContent(name);
  	setTipText();
  }

	@Override
  public void mousePressed(MouseEvent e)
  {
		// While a drag is in progress, the press is ignored entirely.
		if (isDragged())
    	return;

		if (isMaster() && e.isPopupTrigger())
    {
      // A popup trigger during targeting or pickup cancels that mode instead of opening the menu.
      if (parentMap.isTargeting())
      {
        parentMap.abortTargeting();
        return;
      }
      else if (parentMap.isPickup())
      {
        parentMap.abortPickup();
        return;
      }

      // Without Shift, right-clicking an unselected doc makes it the only selection before the
      // menu is built. With Shift, the existing selection is kept.
      TopLevel.getInstance().clearOtherSelections(this, e.isShiftDown(), true);
      if (!e.isShiftDown())
      {
        if (!selected)
          parentMap.deselectAllBut(this);
        setSelected(true);
      }
    	TopLevel.getInstance().enableEditMenuItems();
    	Util.showMenu(e, createPopupMenu(null));
    }
    else if (!isMaster() && e.isPopupTrigger())
    {
    	// Clients clear the map's selection and get the menu without selecting this doc.
    	parentMap.deselectAllBut(null);
    	Util.showMenu(e, createPopupMenu(null));
    }
    else
    	super.mousePressed(e);
  }

	@Override
  public void mouseReleased(MouseEvent e)
  {
    // Popup triggers are checked on release too, because Swing platforms differ on whether press
    // or release reports isPopupTrigger.
    if (isMaster() && e.isPopupTrigger() && !isDragged())
    {
      if (parentMap.isTargeting())
      {
        parentMap.abortTargeting();
        return;
      }
      else if (parentMap.isPickup())
      {
        parentMap.abortPickup();
        return;
      }

      TopLevel.getInstance().clearOtherSelections(this, e.isShiftDown(), true);
      if (!e.isShiftDown())
      {
        if (!selected)
          parentMap.deselectAllBut(this);
        setSelected(true);
      }
      TopLevel.getInstance().enableEditMenuItems();
      Util.showMenu(e, createPopupMenu(null));
    }
    else if (!isMaster() && e.isPopupTrigger() && !isDragged())
    {
    	parentMap.deselectAllBut(null);
    	Util.showMenu(e, createPopupMenu(null));
    }
    else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1)
    {
    	// A double left click ends any drag first, then opens the file in the viewer for this
    	// side.
    	endDrag(e);
    	if (!isMaster())
      	ClientTop.getInstance().viewFile(this, true);
    	else
    		TopLevel.getInstance().viewFile(this, true);
    }
    else
    	super.mouseReleased(e);
  }

	@Override
  public void setTipText()
  {
		String tip = null;
		
	  // Hidden docs get no tooltip, and neither do invisible ones on a client. The master sees
	  // every non-hidden doc.
	  if (!hidden && (isMaster() || visible))
    {
			tip = "<html><center>" + getName(false);
			// image icons show a thumbnail preview in the tooltip
			if (this instanceof ImgIcon)
			{
				// Only the URL prefix depends on the platform. The path comes from the content
				// folder on the master and from the client cache otherwise.
				if (Mapper.isWindows)
					tip += "<BR><img src=\"file:/";
				else
					tip += "<BR><img src=\"file://";
				if (isMaster())
					tip += FileUtil.fixSpaces(true, FileUtil.addContent(getFileName()));
				else
					tip += FileUtil.fixSpaces(true, ClientTop.getInstance().getFileFromCache(getFileName()));
				tip += "\" width=\"100\" height=\"50\">";
			}
			tip += "</center></html>";
    }
		
	  setToolTipText(tip);
  }

	@Override
  public JPopupMenu createPopupMenu(final KTree tree)
	{
		JMenuItem item;
		// single decides which per-icon entries appear. From a tree it follows the count of
		// selected paths, and on a client it is always true. On the master it follows the loaded
		// parent map's selected icon count, or else TopLevel's count.
		boolean single = true;
		
		if (tree != null)
			single = tree.getSelectionPaths().length == 1;
		else
			if (!isMaster())
				single = true;
			else
				if (parentMap != null && parentMap.isLoaded())
					single = parentMap.countSelectedIcons() == 1;
				else
					single = TopLevel.getInstance().countSelectedIcons() == 1;

		Mapper.getInstance().handlePopupMenu();
		menu = new JPopupMenu();

		// An immutable doc on the master gets only the new, sort, folder and edit entries. With
		// more than one icon selected, the method returns null and no menu is shown.
		if (!mutable && isMaster())
		{
			JMenuItem sitem = null;
			if (single)
			{
				// Sort entries appear only when TopLevel reports icons of this type to sort. Any
				// other type adds neither New nor Sort.
				boolean hasSort = TopLevel.getInstance().hasIconsToSort(type);
				switch (type)
				{
				case T_Doc:
					item = menu.add(new JMenuItem("New Doc..."));
					if (hasSort)
						sitem = menu.add(new JMenuItem("Sort Docs"));
					break;
				case T_Image:
					item = menu.add(new JMenuItem("New Image..."));
					if (hasSort)
						sitem = menu.add(new JMenuItem("Sort Images"));
					break;
				case T_Sound:
					item = menu.add(new JMenuItem("New Sound..."));
					if (hasSort)
						sitem = menu.add(new JMenuItem("Sort Sounds"));
					break;
				case T_Movie:
					item = menu.add(new JMenuItem("New Movie..."));
					if (hasSort)
						sitem = menu.add(new JMenuItem("Sort Movies"));
					break;
				default:
					item = null;
					sitem = null;
					break;
				}
				if (item != null)
					item.addActionListener(new java.awt.event.ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							switch (type)
							{
							case T_Doc:
								TopLevel.getInstance().newDocAction(DocIcon.this);
								break;
							case T_Image:
								TopLevel.getInstance().newImageAction(DocIcon.this);
								break;
							case T_Sound:
								// Sound creation goes through the tree rather than this icon,
								// unlike the other types.
								TopLevel.getInstance().addSoundAction(tree, null);
								break;
							case T_Movie:
								TopLevel.getInstance().newMovieAction(DocIcon.this);
								break;
							}
						}
					});
				if (sitem != null)
					sitem.addActionListener(new java.awt.event.ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							TopLevel.getInstance().sortIcons(type);
						}
					});

				menu.add(item = new JMenuItem("New Folder..."));
				item.addActionListener(new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						TopLevel.getInstance().newFolderAction(DocIcon.this);
					}
				});

				TopLevel.getInstance().createPopupEditMenu(tree, this, menu);
			}
			else
				return null;

			menu.setInvoker(tree);
			return menu;
		}
		
		// Target entries are offered only for mutable docs on the current map.
		if (mutable && parentMap != null && parentMap.isCurrent())
		{
			createTargetMenu(menu);
			menu.add(new MyMenuSeparator());
		}

		if (single)
		{
			// If createPlayMenu returns null, the View, Save and Speak entries are skipped. For
			// movies, the internal item opens the viewer with true, and "Play (browser)" takes the
			// View listener below, which passes false.
			if (type == T_Sound)
				item = createPlayMenu(menu, this);
			else if (type == T_Movie)
			{
				item = menu.add(new JMenuItem("Play (internal)..."));
				item.addActionListener(new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						if (!isMaster())
					    ClientTop.getInstance().viewFile(DocIcon.this, true);
						else
							TopLevel.getInstance().viewFile(DocIcon.this, true);
					}
				});
				item = menu.add(new JMenuItem("Play (browser)..."));
			}
			else
				item = menu.add(new JMenuItem("View..."));
			if (item != null)
    	{
    		item.addActionListener(new java.awt.event.ActionListener()
    		{
    	    @Override
    			public void actionPerformed(ActionEvent e)
    	    {
    				if (!isMaster())
    					ClientTop.getInstance().viewFile(DocIcon.this, false);
    				else
    					TopLevel.getInstance().viewFile(DocIcon.this, false);
    	    }
    		});
    		menu.add(item = new JMenuItem("Save..."));
    		item.addActionListener(new java.awt.event.ActionListener()
    		{
    			@Override
    			public void actionPerformed(ActionEvent e)
    			{
    				File file;
    				
    				if (!Mapper.isMacUI)
    				{
    					JFileChooser chooser = new JFileChooser();
    					
    					chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
    					chooser.setDialogTitle("Save File");
    					chooser.setSelectedFile(new File(getFileName()));
    					
    					int result = chooser.showDialog(Mapper.getFrame(), "Save");
    					
    					if (result != JFileChooser.APPROVE_OPTION)
    						return;

    					file = chooser.getSelectedFile();
    				}
    				else
    					file = FileUtil.macChooseFile("Save File", getFileName(), false, null, false, true);
						// The copy runs only for a chosen file, taking the cached copy on a client
						// and the content path on the master.
						if (file != null)
							if (!isMaster())
								FileUtil.copyFile(ClientTop.getInstance().getFileFromCache(getFileName()), file.toString());
							else
								FileUtil.copyFile(FileUtil.addContent(getFileName()), file.toString());
    			}
    		});
    		if (type == T_Doc)
    		{
    			menu.add(item = new JMenuItem("Speak doc"));
    			item.addActionListener(new java.awt.event.ActionListener()
    			{
    				@Override
    				public void actionPerformed(ActionEvent e)
    				{
    	        // The text read by loadDoc is passed to chatMsg as its message arguments, and
    	        // nothing happens when loadDoc returns null.
    	        String doc = loadDoc();
    	        if (doc != null)
    	        	DiceDialog.chatMsg(null, null, doc, doc, doc, true);
    				}
    			});
    		}
			}
			if (type == T_Doc)
			{
				item = menu.add(new JMenuItem("View (browser)..."));
				item.addActionListener(new java.awt.event.ActionListener()
				{
	        @Override
          public void actionPerformed(ActionEvent e)
	        {
	        	String path;

	        	if (isMaster())
	        		path = FileUtil.addContent(getFileName());
	        	else
	        	{
		      		File file = new File(ClientTop.getInstance().getFileFromCache(getFileName()));
		      		path = file.getAbsolutePath();
		      	}
		      	if (!Mapper.openBrowser(path))
		      		BrowserLauncher.openURL("file://" + path);
	        }
				});
			}
			if (isMaster())
				menu.add(new MyMenuSeparator());
		}

		// Inventory entries need a single selection and visible contained items.
		if (single && hasVisibleItems())
			createInventoryMenu(menu);
		
		// Clients stop here, so location, modify, options, send and ordering entries are
		// master-only.
		if (!isMaster())
			return menu;
		
		createLocationMenu(menu, tree, single);
		createModifyMenu(menu, single);

		JMenu sub;
		
		menu.add(sub = new JMenu("Options"));
		createOnlyOneItem(sub, tree);
		if (!hidden)
		  createVisibilityItem(sub, tree);
		// Because parentIcon must also be null, this reduces to a doc on a map, not inside another
		// icon, that shows in the tree.
		if ((parentMap != null || parentIcon != null) && showInTree() && parentIcon == null)
		  createHiddenItem(sub, tree);

		if (single && parentIcon == null && (type == T_Image || type == T_Doc || type == T_Movie))
		{
			sub = (JMenu)menu.add(new JMenu("Send to..."));
			JMenuItem item1 = sub.add(new JMenuItem("All Players"));
			item1.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
        public void actionPerformed(ActionEvent e)
        {
					SendMsg.docImage(null, DocIcon.this);
        }
			});
  		// Each entry from getClients is cast to ClientIcon and addressed through its worker. The
  		// separator is added only before the first client, so an empty list adds none.
  		ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
  		boolean first = true;
  		for (BaseIcon bi : clients)
  		{
  			if (first)
  			{
  				first = false;
  				sub.add(new MyMenuSeparator());
  			}
  			
  			final ClientWorker worker = ((ClientIcon)bi).client;
  			JMenuItem citem = sub.add(new JMenuItem(worker.getName()));
  			citem.addActionListener(new java.awt.event.ActionListener()
  			{
  				@Override
          public void actionPerformed(ActionEvent e)
          {
  					// Sending to one client also sets sent, so "Send automatically" appears ticked
  					// the next time the menu is built.
  					SendMsg.docImage(worker, DocIcon.this);
  					sent = true;
          }
  			});
  		}
  		sub.add(new MyMenuSeparator());
			item1 = sub.add(new JCheckBoxMenuItem("Send automatically"));
			item1.addActionListener(new java.awt.event.ActionListener()
			{
	      @Override
        public void actionPerformed(ActionEvent e)
        {
	      	JCheckBoxMenuItem cb = (JCheckBoxMenuItem)e.getSource();
	      	sent = cb.isSelected();
        }
			});
			item1.setSelected(sent);
		}
		
		if (showInTree())
			TopLevel.getInstance().createPopupEditMenu(tree, this, menu);
		if (tree != null && showInTree())
			TopLevel.getInstance().createMovePopupMenu(tree, this, menu);

		// Gathering and ordering apply only when the doc sits on the currently shown map.
		if (parentMap != null && parentMap == Mapper.getCurrentMap())
		{
			menu.add(new MyMenuSeparator());

			// Gathering is offered only with more than one selected icon and uses this doc as the
			// gather target.
			if (parentMap.countSelectedIcons() > 1)
			{
				item = menu.add(new JMenuItem("Gather selected icons"));
				item.addActionListener(new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						TopLevel.getInstance().gatherIcons(parentMap.getSelectedIconArray(), DocIcon.this);
					}
				});
			}

			if (single)
			{
				item = menu.add(new JMenuItem("Bring to Front"));
				item.setAccelerator(KeyStroke.getKeyStroke('F'));
				item.addActionListener(new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						parentMap.bringToFront(icomp);
					}
				});

				item = menu.add(new JMenuItem("Send to Back"));
				item.setAccelerator(KeyStroke.getKeyStroke('B'));
				item.addActionListener(new java.awt.event.ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						parentMap.sendToBack(icomp);
					}
				});
			}
		}

		if (tree != null)
			menu.setInvoker(tree);
		else
			menu.setInvoker(icomp);

		return menu;
	}

  public String loadDoc()
  {
    String text = null;
      
    // Reads the client's cached copy or the master's content file and returns whatever loadFile
    // yields.
    if (!isMaster())
    	text = FileUtil.loadFile(ClientTop.getInstance().getFileFromCache(getFileName()));
    else
    	text = FileUtil.loadFile(FileUtil.addContent(getFileName()));
      
    return text;
  }

	@Override
  public void readExternal(ObjectInput in) throws IOException 
  {
    super.readExternal(in);
    // Immutable docs carry nothing beyond the base fields, matching writeExternal.
    if (!mutable)
    	return;

    sent = in.readBoolean();
    // The read order must stay: sent, presence flag, optional name, then the file data handed to
    // receiveFile. When the flag is false, fileName keeps its current value.
    boolean b = in.readBoolean();
    if (b)
    {
      try 
      {
      	fileName = (String)in.readObject();
      }
      catch (ClassNotFoundException ex2) 
      {
      	fileName = null;
      }
    }

    FileUtil.receiveFile(in, fileName, this instanceof MovieIcon);
    setTipText();
  }

	@Override
  public void writeExternal(ObjectOutput out) throws IOException 
  {
    super.writeExternal(out);
    if (!mutable)
    	return;

    out.writeBoolean(sent);

    out.writeBoolean(fileName != null);
    // The master sends the stripped name plus the content file's bytes, and a client sends its
    // name plus its cached copy. With no file, a second false follows the presence flag instead.
    if (fileName != null)
    	if (isMaster())
    	{
    		out.writeObject(FileUtil.stripContent(fileName));
    		FileUtil.sendFile(FileUtil.addContent(fileName), false, out);
    	}
    	else
    	{
    		out.writeObject(fileName);
    		FileUtil.sendFile(ClientTop.getInstance().getFileFromCache(fileName), false, out);
    	}
    else
    	out.writeBoolean(false);
  }

  @Override
  public void readXML(XMLReadUtil xml) throws ParseException, Exception
  {
  	// The token value is parsed twice: first by the base reader, then again here for "sent" and
  	// "filename", skipping every other tag.
  	String buf = xml.tokenValue();
  	
  	xml.pushXMLBuffer(buf);
  	
  	super.readXML(xml);
  	
  	xml.popXMLBuffer();
  	
  	xml.pushXMLBuffer(buf);
  	
  	String token;
  	while ((token = xml.nextToken()) != null)
  	{
  		if (token.equals("sent"))
  			sent = true;
  		else if (token.equals("filename"))
  		{
  			fileName = xml.tokenValue();
  			// The name is joined to the content folder and passed to locateFile, whose result
  			// becomes the stored name.
  			fileName = FileUtil.locateFile("File", FileUtil.addContent(fileName));
  		}
  		else
  			xml.tokenSkip();
  	}
  	
  	// Errors met while scanning the buffer surface as a ParseException before the buffer is
  	// popped.
  	if (!xml.isValid())
	    throw new ParseException(xml.getErrorString());
  	
  	xml.popXMLBuffer();
  	
  	setTipText();
  }

  @Override
	public void writeXML(XMLUtil xml) throws java.io.IOException
  {
    // Inside the "doc" block, the sent and filename tags and the file itself are written before
    // the base fields.
    xml.startBlock("doc");

    xml.addTag("sent", sent);
    xml.addTag("filename", FileUtil.fixForExport(fileName));
    xml.addFile(fileName);
    super.writeXML(xml);
    
    if (!mutable)
    {
      xml.finishBlock();
      return;
    }

    xml.finishBlock();
  }
}
