/*
 * Draws each BaseIcon node of a JTree as a JLabel with HTML text, a type-specific icon, a tooltip
 * and a foreground colour. The shared icons are loaded once in a static block from ImageCache.
 * Client icons are built on demand by drawing a status badge over the client's image, and the
 * result is cached under a name. The renderer registers itself as the image observer of every icon
 * it shows, so animation frames repaint the tree recorded at the last render. Colours are applied
 * in layers: first the type-specific colour, then overrides for initiative, hidden and invisible
 * icons, then the selection or drag-over background last.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.PartyMemberIcon;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A single label instance is reused for every cell, so each call must reset its text, font, icon,
 * foreground and opacity, or values from the previous node carry over.
 */
public class CampaignTreeCellRenderer extends JLabel implements TreeCellRenderer, ImageObserver{
	
	/**
	 * Replaces blue for highlighted nodes when the tree is undocked and the new render mode is on.
	 */
	private static Color undockedPcColour = new Color(115, 169, 255);
	static ImageIcon campaignIcon;
	static ImageIcon adventureIcon;
	static ImageIcon mapIcon;
	static ImageIcon itemIcon;
	static ImageIcon characterIcon;
	static ImageIcon npcIcon;
	static ImageIcon clientIcon;
	static ImageIcon chattingBadge;
	static ImageIcon awayBadge;
	static ImageIcon greenBadge;
	static ImageIcon yellowBadge;
	static ImageIcon redBadge;

	// small icons
	static ImageIcon imageIcon;
	static ImageIcon soundIcon;
	static ImageIcon docIcon;
	static ImageIcon noteIcon;
	static ImageIcon encounterIcon;
	static ImageIcon partyIcon;
	static ImageIcon movieIcon;
	static ImageIcon mapLinkIcon;
	static ImageIcon urlIcon;
	static ImageIcon folderIcon;

	
    static {
    	// If loading throws, a dialog reports it and every icon after the failing one stays null,
    	// so getIconForNode can return null for those types.
    	try {
			campaignIcon = ImageCache.getIcon("CampaignTreeIcon", "Campaign.gif");
			adventureIcon = ImageCache.getIcon("AdventureTreeIcon", "Adventure.gif");
			mapIcon = ImageCache.getIcon("MapTreeIcon", "Map.gif");
			itemIcon = ImageCache.getIcon("ItemTreeIcon", "Item.gif");
			characterIcon = ImageCache.getIcon("CharacterTreeIcon", "Character.gif");
			npcIcon = ImageCache.getIcon("NpcTreeIcon", "NPC.gif");
			clientIcon = ImageCache.getIcon("ClientTreeIcon", "Client.gif");
			awayBadge = ImageCache.getIcon("ClientAwayTreeIcon", "ClientAway.png");			
			chattingBadge = ImageCache.getIcon("ClientChatTreeIcon", "ClientChat.png");
			greenBadge = ImageCache.getIcon("ClientGreenTreeIcon", "ClientGreen.png");
			yellowBadge = ImageCache.getIcon("ClientYellowTreeIcon", "ClientYellow.png");
			redBadge = ImageCache.getIcon("ClientRedTreeIcon", "ClientRed.png");
			// The listed icons come from getSmallIcon, and the others, including the party icon,
			// from getIcon.
			imageIcon = ImageCache.getSmallIcon("ImageTreeIcon", "image.gif");
			soundIcon = ImageCache.getSmallIcon("SoundTreeIcon", "sound2.gif");
			docIcon = ImageCache.getSmallIcon("DocTreeIcon", "doc.gif");
			noteIcon = ImageCache.getSmallIcon("NoteTreeIcon", "note.gif");
			encounterIcon = ImageCache.getSmallIcon("EncounterTreeIcon", "encounter.gif");
			partyIcon = ImageCache.getIcon("PartyTreeIcon", "party.gif");
			movieIcon = ImageCache.getSmallIcon("MovieTreeIcon", "movie.gif");
			mapLinkIcon = ImageCache.getSmallIcon("MapLinkTreeIcon", "map_link.gif");
			urlIcon = ImageCache.getSmallIcon("UrlTreeIcon", "url.png");
			folderIcon = ImageCache.getSmallIcon("FolderTreeIcon", "folder.gif");
			
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "CampaignTreeCellRender: 1: "+e);
		}
	}
	
    /**
     * Boolean.getBoolean is true only when the system property "raltaRen.isMaster" exists and
     * equals "true", ignoring case. Otherwise the client behaviour is used.
     */
    protected static boolean isMaster() {
        return Boolean.getBoolean("raltaRen.isMaster");
    }
    /**
     * Set on every render call. imageUpdate needs it to know which tree to repaint.
     */
    private JTree tree = null;
    /**
     * The node most recently rendered.
     */
    private DefaultMutableTreeNode node = null;

    /**
     * Captured lazily from the label's own font on the first render. chatterFont is its italic
     * form and is used for the current chatter.
     */
    Font defaultFont;
    Font chatterFont;
    private boolean undocked;


    protected void finalize() throws Throwable {        
        tree = null;
        node = null;
        defaultFont = null;
        chatterFont = null;
        super.finalize();
    }

    public CampaignTreeCellRenderer() {
    	this(false);
    }
    
    /**
     * A transparent label paints no background for unselected cells. getTreeCellRendererComponent
     * switches opacity on for selection and drag-over.
     */
    public CampaignTreeCellRenderer(boolean undocked) {
    	this.undocked = undocked;
        setOpaque( false );
        setBackground( null );
    }

    /**
     * Picks the icon shown for a node from its type. The tree cell editor also calls this to get
     * its editing icon.
     */
    public ImageIcon getIconForNode(BaseIcon bi)
    {
		switch(bi.getType()) {
		case BaseIcon.T_Campaign:			// campaign
			return campaignIcon;
        case BaseIcon.T_Folder:			// folder
        	return folderIcon;
		case BaseIcon.T_Adventure:			// adventure
			return adventureIcon;
		case BaseIcon.T_Map:			// map
			return mapIcon;
		case BaseIcon.T_Image:			// image
			return imageIcon;
		case BaseIcon.T_Sound:			// sound
			return soundIcon;
		case BaseIcon.T_Doc:			// doc
			return docIcon;
		case BaseIcon.T_Note:			// note
			return noteIcon;
		case BaseIcon.T_Item:			// item
			// Mutable items that are icons show their own image instead of the generic item icon.
			// The character and NPC cases below do the same.
			if (bi.isMutable() && bi.isIcon()) {
				// perhaps use the icon to make it a little more unique
				return bi.getIconImage();
			} else {
				return itemIcon;
			}
		case BaseIcon.T_Character:			// character
			if (bi.isMutable() && bi.isIcon()) {
                return bi.getIconImage();
			} else {
				return characterIcon;
			}
		case BaseIcon.T_NPC:			// npc
			if (bi.isMutable() && bi.isIcon()) {
				// perhaps use the icon to make it a little more unique
				return bi.getIconImage();
			} else {
				return npcIcon;
			}
		case BaseIcon.T_Client:			// client
			// A client with a worker gets a cache key built from the image name plus a status
			// suffix. Away takes precedence over chatting, and chatting over the red, yellow and
			// green states. Master clients get no colour suffix, only away or chat. For example, a
			// chatting client whose image name is "p" uses the key "p-chat".
			if (((ClientIcon)bi).client != null ) {

				String img_name = ((ClientIcon)bi).getIconImageName();
				ClientWorker cw = ((ClientIcon)bi).client;
				
				if (cw.isAway()) {
					img_name += "-away";
				} else if (cw.isChatting()) {
					img_name += "-chat";
				} else if (!cw.isMasterClient()) {
					if (cw.isRed()) {
						img_name += "-red";
					} else if (cw.isYellow()) {
						img_name += "-yellow";
					} else {
						img_name += "-green";
					}
				}
				
				ImageIcon ii = ImageCache.getImageIcon(img_name);
				
				// On a cache miss the 17x17 image is composed: the client image first, then the
				// badge drawn over it at the origin. The badge is chosen in the same order as the
				// suffix, so each key always matches the image stored under it.
				if (ii == null) {
					
					BufferedImage img = Util.createCompatibleImage(17, 17, BufferedImage.TYPE_INT_ARGB_PRE);
	                Graphics2D g2 = img.createGraphics();
					
	                // now render them in the graphics buffer
	                g2.drawImage(((ClientIcon)bi).getIconImage().getImage(), 0, 0, null);
					if (cw.isAway()) {
						g2.drawImage(awayBadge.getImage(), 0, 0, null);
					} else if (cw.isChatting()) {
						g2.drawImage(chattingBadge.getImage(), 0, 0, null);
					} else if (!cw.isMasterClient()) {
						if (cw.isRed()) {
							g2.drawImage(redBadge.getImage(), 0, 0, null);
						} else if (cw.isYellow()) {
							g2.drawImage(yellowBadge.getImage(), 0, 0, null);
						} else {
							g2.drawImage(greenBadge.getImage(), 0, 0, null);
						}
					}
					
					ii = new ImageIcon(img);
					
					// cache it
					ImageCache.putImageIcon(img_name, ii);
				}
				return ii;
			} else
				return clientIcon;
		case BaseIcon.T_Party:			// party
			return partyIcon;
		case BaseIcon.T_PartyMember:			// party member
			// A party member shows the image of the icon held in its bi field.
			return ((PartyMemberIcon)bi).bi.getIconImage();
		case BaseIcon.T_Encounter:			// encounter
			return encounterIcon;
        case BaseIcon.T_MapLink:			// map link
            return mapLinkIcon;
		case BaseIcon.T_Movie:			// movie
			return movieIcon;
		case BaseIcon.T_Url:			// url
			return urlIcon;
		// Any other type gets no icon, and the label shows only text.
		default:
			return null;
		}
    }

    /**
     * Repaints image when an image is lazy-loaded.
     * 
     * @return true
     */
	public boolean imageUpdate(Image img, int infoFlags, int x, int y, int w,
			int h) {
		// Repaints only when the flags equal FRAMEBITS exactly, which means a new animation frame
		// is complete. Returning true keeps this observer receiving updates.
		if (infoFlags == FRAMEBITS && tree != null) {
			tree.repaint();
		}
		return true;
	}
	
    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value,
                                                  boolean isSelected,
                                                  boolean isExpanded,
                                                  boolean isLeaf,
                                                  int row,
                                                  boolean hasFocus)
    {
        this.tree = tree;
        BaseIcon bi = (BaseIcon)value;
        boolean fg_set = false;
        // A null value renders as empty HTML, and the method returns before any icon or colour is
        // set.
        String sVal = ( bi != null ?  bi.toFullString() : "" );
        node = bi;
        
        // Fonts are set up once. On Mac the chatter font is Futura italic. Elsewhere it is the
        // default font in italic at the same size.
        if (defaultFont == null) {
        	defaultFont = getFont();
        	if (defaultFont != null) {
        		if (Mapper.isMac) {
        			chatterFont = new Font("Futura", Font.ITALIC, defaultFont.getSize());
        		} else {
        			chatterFont = new Font( defaultFont.getFontName(), Font.ITALIC, defaultFont.getSize() );
        		}
        	}
        }

        // The HTML wrapper makes Swing render any markup that toFullString returns.
        setText( "<html>" + sVal + "</html>" );
        setToolTipText( "<html>" + sVal + "</html>" );

        // In undocked mode with the new render mode, text is drawn in white.
        
        if (undocked && (Mapper.config.newRenderMode())) {
        	fg_set = true;
        	setForeground(Color.white);
        }
        
        if (bi == null)
        	return this;

        if ( defaultFont != null )
        {
            // The node equal to the current chatter of the master or client top-level window gets
            // the italic font. Every other node gets the default font back.
            if (isMaster()) {
                if ( bi.equals( TopLevel.getInstance().getChatter() ) )
                    setFont( chatterFont );
                else
                    setFont( defaultFont );
            } else {
                if ( bi.equals( ClientTop.getInstance().getChatter() ) )
                    setFont( chatterFont );
                else
                    setFont( defaultFont );
            }
        }

        ImageIcon icon = getIconForNode( bi );
        // Registers this renderer only once per icon, so animated images report their frames to
        // imageUpdate.
        if (icon != null && (icon.getImageObserver() != this)) {
        	icon.setImageObserver(this);
        }
        setIcon( icon );

        // Determine if the item to be drawn should have its text drawn a different color.
        MapDisplay md = bi.getParentMap();
        boolean init;
        // True when the round panel exists and reports this icon as initialised. Below, when not
        // selected, this overrides every other foreground.
        init = Mapper.roundPanel != null && Mapper.roundPanel.isInit(bi);
        switch(bi.getType())
        {
        	case BaseIcon.T_Map:			// map
        		// Only the master colours mutable maps. When not selected, the map that is current
        		// is blue, or the undocked colour.
        		if (isMaster() && bi.isMutable()) {
        			if (!isSelected && md != null && Mapper.getCurrentMap() == md) {
                    	if (undocked && (Mapper.config.newRenderMode())) {
                        	setForeground(undockedPcColour);
                        } else {
                        	setForeground(Color.blue);
                        }
                    	fg_set = true;
					}
        			if (md != null &&
        					md.getMap() !=  null &&
        					md.getMap().getImageName() != null) {
        				MapBackground mb = md.getMap();
        				String s = "<HTML><CENTER>" + bi.currentName() + "<BR><img src=\"file:/";
        				if (!Mapper.isWindows) {
        					s += "/";
        				}
        				s += FileUtil.fixSpaces(true, FileUtil.addContent(mb.getImageName())); 
        				int w = mb.getImageWidth();
        				int h = mb.getImageHeight();
        				if (w == 0 || h == 0) {
        					s += "\" width=\"100\" height=\"50\"></CENTER></HTML>";
        				} else {
	        				if (w > h) { 
	        					s += "\" width=\"100\" height=\"50\"></CENTER></HTML>";
	        				} else {
	        					s += "\" width=\"50\" height=\"75\"></CENTER></HTML>";
	        				}
        				}
        				setToolTipText(s);
        			}
				}
				break;
			case BaseIcon.T_Campaign:			// campaign
				if (isMaster()) {
					// In the master only, the text gets "*" when the campaign is modified, then
					// the file's base name in brackets, or " [unsaved]" when there is no name. For
					// example, "/games/camp.dat" modified shows sVal + "* [camp.dat]". This text
					// replaces the HTML-wrapped text set earlier.
					String fname = TopLevel.getInstance().fileName;
					String mod = TopLevel.getInstance().isModified() ? "*" : "";
					if (fname == null || fname.length() == 0) {
						fname = " [unsaved]";
					} else {
						fname = " [" + (new File(fname)).getName() + "]";
					}
					this.setText(sVal + mod + fname);
				}
				break;
			case BaseIcon.T_Client:			// client
				// Text comes from the client worker. Non-master clients also take their tooltip
				// from it.
				if (((ClientIcon)bi).client != null ) {
					setText(((ClientIcon)bi).client.getText());
					if (!((ClientIcon)bi).client.isMasterClient()) {
						setToolTipText(((ClientIcon)bi).client.getTipText());
					}
				}
        		break;
			case BaseIcon.T_Character:			// character
		        // Mutable characters show their own tooltip. When a ClientTop exists, the
		        // character is blue only if its icon is found on the client's current map and is
		        // visible. Otherwise every unselected mutable character is blue.
		        if (bi.isMutable()) {
		        	setToolTipText(bi.getToolTipText());
		        	if (ClientTop.getInstance() != null) {
		        		ClientTop ct = ClientTop.getInstance();
		                if (!isSelected && ct.getMap() != null) {
		                	BaseIcon obi;
		                	if ((obi = ct.getMap().findIcon(bi)) != null && obi.isVisible()) {
			                	if (undocked && (Mapper.config.newRenderMode())) {
			                		setForeground(undockedPcColour);
			                	} else {
			                		setForeground(Color.blue);
			                	}
			                	fg_set = true;
		                	}
		                }
		            } else if (!isSelected) {
	                	if (undocked && (Mapper.config.newRenderMode())) {
	                		setForeground(undockedPcColour);
	                	} else {
	                		setForeground(Color.blue);
	                	}
	                	fg_set = true;
		            }
		        }
		        break;
			case BaseIcon.T_NPC:			// npc
		        if (bi.isMutable()) {
		        	setToolTipText(bi.getToolTipText());
	        		if (!isSelected) {
	                	// When not selected, hostile NPCs are red and neutral ones are gray. All
	                	// others are blue, or the undocked colour.
	                	if (bi.isHostile()) {
	                		setForeground(Color.red);
	                	} else if (bi.isNeutral()) {
	                		setForeground(Color.gray);
	                	} else if (undocked && (Mapper.config.newRenderMode())) {
	                		setForeground(undockedPcColour);
	                	} else {
	                		setForeground(Color.blue);
	                	}
	                	fg_set = true;
	        		}
		        }
		        break;
			case BaseIcon.T_Item:			// item
		        if (bi.isMutable()) {		        	
					setToolTipText(bi.getToolTipText());
		        }
		        break;				
			case BaseIcon.T_Url:			// url
		        if (bi.isMutable()) {		        	
		        	setToolTipText(bi.getToolTipText());
		        }
		        break;				
			case BaseIcon.T_Image:			// image
				{
					// Only mutable images get a preview. The master resolves the path through
					// FileUtil.addContent, and a client resolves it through ClientTop's file
					// cache.
					String s = "<HTML><CENTER>" + bi.currentName();
				    if (bi.isMutable()) {
						if (Mapper.isWindows) {
							s += "<BR><img src=\"file:/";
						} else {
							s += "<BR><img src=\"file://";
						}
				    	if (isMaster()) {
				    		s += FileUtil.fixSpaces(true, FileUtil.addContent(((ImgIcon) bi).getFileName()));
				    	} else {
				    		s += FileUtil.fixSpaces(true, ClientTop.getInstance().getFileFromCache(((ImgIcon) bi).getFileName()));
				    	}
				    	s += "\" width=\"100\" height=\"50\">";
				    }
				    s += "</CENTER></HTML>";
					setToolTipText(s);
				}
		        break;				
        }
        
        // Allow selection and init-ed icon to override colours otherwise set
        if ( !isSelected ) {
    		// The overrides are checked in order: initiative first, then hidden, then an invisible
    		// mutable icon. Black is used only if no earlier step chose a colour.
    		if ( init )
        		setForeground( new Color( 0x00, 0xC8, 0x00 ) );
        	else if ( bi.isHidden() )
            	setForeground( new Color( 0xAB, 0xAB, 0x5B ) );
        	else if ( !bi.isVisible() && bi.isIcon() && bi.isMutable() )
        		setForeground( new Color( 0x64, 0x64, 0x64 ) );
        	else if ( !fg_set )
                setForeground( Color.black );
        }
        	
        // Selection uses the look-and-feel tree colours, and a drag hover uses black on
        // BaseIcon.mouseOverColour. Both need the label to be opaque. Otherwise it is made
        // transparent again, so the colours of the last node do not stay.
        if ( isSelected )
        {
            setOpaque( true );
            setForeground( UIManager.getColor("Tree.selectionForeground") );
            setBackground( UIManager.getColor("Tree.selectionBackground") );
        }
        else if ( bi.isDragMouseOver() )
        {
            setOpaque( true );
            setForeground( Color.black );
            setBackground( BaseIcon.mouseOverColour );
        }
        else
        {
            setOpaque( false );
        }

        return this;
    }
}
