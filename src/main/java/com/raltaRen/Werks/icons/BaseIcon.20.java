package com.raltaRen.Werks.icons;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.SpecialIconButton;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.HPHistory;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for one map icon, written to XML by writeXML and driving its own special buttons from
 * property changes.
 */
public class BaseIcon extends DefaultMutableTreeNode
                      implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener
{
  // ----- member fields -----
  private boolean useDropShadow = true;
  long id;
  public long parent_id;
  public int pasteCount;
  boolean mutable = true;
  boolean isIcon;
  private boolean displayCharSheet;
  boolean publicSheet;
  public ArrayList<String> imageList = new ArrayList<String>();
  public int currentImage = -1;
  protected Object names[];    // of all my names
  protected int current_name;
  protected String notes;
  MapDisplay parentMap;
  public BaseIcon parentIcon;
  boolean visible;
  boolean hidden;
  boolean held;
  boolean userState;
  boolean blurryState;
  boolean showFullDesc;
  protected boolean show_cond;
  protected int hostile = 0;
  private final List<BaseIcon> itemList = Collections.synchronizedList(new ArrayList<BaseIcon>());
  private int opacity = 100;
  private int marching_order;
  private boolean show_in_tree = true;
  private String party;
  private int rotation;
  protected final List<PendingDamage> pendingHPlist = Collections.synchronizedList(new ArrayList<PendingDamage>());
  private Color chatColour;
  private ArrayList<XPAward> xpList = new ArrayList<XPAward>();
  protected final List<IconEffect> eList = Collections.synchronizedList(new ArrayList<IconEffect>());
  public boolean locked;        // can't be moved
  private Point2D mapLocation;
  private boolean public_note;
  /**
   * -1 means no leader, and then no leader tag is written.
   */
  private long leader = -1;
  private boolean removedFromIT;   // remove from ToolBar
  private boolean includeInIT;
  protected int face = 0;
  protected ArrayList<ScriptObj> scriptList;
  protected boolean onlyOne = true;
  private String password;
  protected boolean removeWhenDead = true;
  /**
   * A count rather than a flag, so several callers can each claim special buttons and release them
   * independently.
   */
  private int hasSpecialButtons;
  private ArrayList<HPHistory> hpHistoryList;
  // ----- end of member data -----

  public void writeXML(XMLUtil doc)
    throws IOException
  {
    doc.addTag("id", id);
    // Written only while the node is attached. last-parent-node is always written, so a detached
    // icon still records its last parent id.
    if (getParent() != null)
      doc.addTag("parent-node", ((BaseIcon) getParent()).id);
    doc.addTag("last-parent-node", parent_id);
    doc.addTag("mutable", mutable);
    doc.addTag("icon", isIcon);
    // Full state is written only for icons that are both mutable and icons.
    if (mutable && isIcon) {
      if (parentIcon != null)
        doc.addTag("parent-icon", parentIcon.id);
      doc.addTag("notes", notes);
      doc.addTag("password", password);
      doc.addTag("public-note", public_note);
      // A missing location is saved as (0, 0), so after a reload it cannot be told apart from an
      // icon placed at the origin.
      if (mapLocation != null) {
        doc.addTag("map-loc-x", mapLocation.getX());
        doc.addTag("map-loc-y", mapLocation.getY());
      }
      else {
        doc.addTag("map-loc-x", (double) 0);
        doc.addTag("map-loc-y", (double) 0);
      }
      doc.addTag("opacity", opacity);
      doc.addTag("face", face);
      doc.addTag("party", party);
      doc.addTag("marching-order", marching_order);
      doc.addTag("paste-count", pasteCount);
      doc.addTag("visible", visible);
      doc.addTag("hidden", hidden);
      doc.addTag("held", held);
      doc.addTag("only-one", onlyOne);
      doc.addTag("user-state", userState);
      doc.addTag("blurry-state", blurryState);
      doc.addTag("show-desc", showFullDesc);
      doc.addTag("show-cond", show_cond);
      doc.addTag("hostile", hostile);
      doc.addTag("show-in-tree", show_in_tree);
      doc.addTag("remove-when-dead", "no-remove-when-dead", removeWhenDead); 
      doc.addTag("rotation", rotation);
      doc.addTag("chat-color", chatColour);
      doc.addTag("locked", locked);
      doc.addTag("use-drop-shadow", "no-use-drop-shadow", useDropShadow);
      doc.addTag("show-char-sheet", displayCharSheet);
      doc.addTag("public-char-sheet", publicSheet);
      if (leader != -1) {
        doc.addTag("leader", leader);
      }
      doc.addTag("rem-from-toolbar", removedFromIT);
      doc.addTag("add-to-toolbar", includeInIT);
      if (names != null && names.length > 0) {
        doc.startBlock("names");
        doc.addTag("current-name", current_name);
        for (Object name1 : names)
          doc.addTag("name", name1);
        doc.finishBlock();
      }
      if (pendingHPlist.size() > 0) {
        doc.startBlock("pending-hp");
        // Iterating a synchronized list needs its lock held, or a concurrent add can break the
        // loop.
        synchronized (pendingHPlist){
          for (PendingDamage pd : pendingHPlist) {
            pd.writeXML(doc);
          }
        }
        doc.finishBlock();
      }
      if (hpHistoryList != null && hpHistoryList.size() > 0){
    	// Written from an array copy rather than iterating hpHistoryList directly.
    	HPHistory[] hist = hpHistoryList.toArray(new HPHistory[0]);
    	doc.startBlock("hp-hist-list");
        for (HPHistory hph: hist) {
      	  hph.writeXML(doc);
        }
    	doc.finishBlock();
      }
      if (imageList != null && imageList.size() > 0) {
        doc.startBlock("image-list");
        doc.addTag("cur-image", currentImage);
        // Null entries are skipped, but cur-image above was written as it stands.
        for (String s : imageList)
          if (s != null) {
            doc.addTag("image", FileUtil.fixForExport(s));
            doc.addFile(s);
          }
        doc.finishBlock();
      }
      if (xpList != null && xpList.size() > 0) {
        doc.startBlock("xp-list");
        for (XPAward xpa : xpList) {
          xpa.writeXML(doc);
        }
        doc.finishBlock();
      }
      if (eList != null && eList.size() > 0) {
        doc.startBlock("effect-list");
        for (IconEffect ie : eList) {
          ie.writeXML(doc);
        }
        doc.finishBlock();
      }
      if (charSheetData() != null) {
        doc.startBlock("char-sheet");
        Mapper.csp.writeData(charSheetData(), doc, false);
        doc.finishBlock();
      }
      // Embedded items are written only into zip exports.
      if (itemList.size() > 0 && doc.isZip()) {
        BaseIcon items[] = itemList.toArray(new BaseIcon[0]);
        for (BaseIcon bi : items) {
          if (!bi.showInTree())    // items shown in the tree are written with the tree structure
            bi.writeXML(doc);
        }
      }
      if (scriptList != null && scriptList.size() > 0) {
        doc.startBlock("scripts");
        for (ScriptObj so : scriptList) {
          so.writeXML(doc);
        }
        doc.finishBlock();
      }
    }
    else  {  // not a mutable icon: only the names are written
      if (names != null && names.length > 0) {
        doc.startBlock("names");
        doc.addTag("current-name", current_name);
        for (Object name : names)
          doc.addTag("name", name);
        doc.finishBlock();
      }
    }
  }

   public void setHasSpecialButtons(boolean b){
	   // The count never goes below zero. Releasing when nothing is held is ignored.
	   if (!b && hasSpecialButtons > 0) {
		  hasSpecialButtons--;
	  }
	  else if (b) {
		  hasSpecialButtons++;
	  }
   }

   public boolean hasSpecialButtons(){
   	   return hasSpecialButtons > 0;
   }

    public void propertyChange(PropertyChangeEvent evt){
    	// Only events whose source is this icon are handled.
    	if (evt.getSource() != this)
    		return;
    	// Buttons appear only for a lone selected icon on a loaded map with dice allowed. Dead
    	// icons get none unless isPC() is true.
    	if (parentMap == null || !parentMap.isLoaded() || !isSelected() || !diceOK() || Mapper.getSelectedIcons().size() > 1 ||
    			(isDead() && !isPC())) 
    		return;
    	// The button set is built only while the count is zero.
    	if (!hasSpecialButtons()) {
    		// Each button is given the previous one. The chain runs Targeting, Dice, then Effects
    		// if allowed, and CharSheet last.
    		SpecialIconButton sib = new SpecialIconButton(this, SpecialIconButton.Type.Targeting, null);
    		sib = new SpecialIconButton(this,SpecialIconButton.Type.Dice,sib);
    		// Boolean.getBoolean reads a system property and is true only when it equals "true",
    		// ignoring case.
    		if (isMaster() || Boolean.getBoolean("raltaRen.masterMode") || Mapper.config.clientsEditEffects())
    			sib = new SpecialIconButton(this,SpecialIconButton.Type.Effects,sib);
    		sib = new SpecialIconButton(this,SpecialIconButton.Type.CharSheet,sib);
    	}
    }
}
