package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CharSheetData;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.dialogs.CharSheetDialog;
import com.raltaRen.Werks.gui.panels.KOptionPane;
import com.raltaRen.Werks.ieffects.IconEffectBaseMod;
import com.raltaRen.Werks.impl.HitPointField;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;

public class BaseIcon extends DefaultMutableTreeNode 
                      implements Externalizable, KeyListener,
                                 ImageObserver, PropertyChangeListener
{
  protected CharSheet charSheet;

  long id; 
  int type;
 
  boolean mutable = true;
  private boolean displayCharSheet;

  ImageIcon image;
  ImageIcon icon;
  MapDisplay parentMap;

  /**
   * The list is synchronized, so contains calls from different threads see a consistent list.
   */
  private final List<BaseIcon> targetList = 
                        Collections.synchronizedList(new ArrayList<BaseIcon>());

  private CharSheetDialog csDialog;
  public boolean bounds_set;

  /**
   * On the master this field is the real lock state. Client-side methods forward lock requests to
   * the master by icon id.
   */
  private ClientWorker csLocker; // the client holding a character sheet locked
  private ClientWorker controller; // the client controlling the icon
  /**
     The location of the icon on the map.
   */
  private Point2D mapLocation;
  private Point2D dragStartPoint;
  protected boolean lockAcquired;
  private String password;

  public boolean deadCached;
  public boolean disabledCached;
  public boolean bloodiedCached;
  private BaseIcon currentTarget;


  /**
     Sets the image for this icon.
   */
  protected void setImage() {
      boolean exists;
      // Only empty slots are filled, so images assigned earlier are kept. Unlisted types get the
      // "NA.png" placeholder.
      switch (type) {
        case 110:
          if (image == null) {
              image = ImageCache.getIcon("MapIcon", "Map.gif");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("MapIcon", "Map.gif");
          }
          break;
        case 170:
          if (image == null) {
              image = ImageCache.getIcon("DocIcon", "doc.gif");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("DocIcon", "doc.gif");
          }
          break;
        case 172:
          if (image == null) {
              image = ImageCache.getIcon("UrlIcon", "url.png");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("UrlIcon", "url.png");
          }
          break;
        case 175:
          if (image == null) {
              image = ImageCache.getIcon("NoteIcon", "note.gif");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("NoteIcon", "note.gif");
          }
          break;
        case 177:
          if (image == null) {
              image = ImageCache.getIcon("MovieIcon", "movie.gif");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("MovieIcon", "movie.gif");
          }
          break;
        case 180:
          if (image == null) {
              // Type 180 assumes this object is a DocIcon, and the cast throws ClassCastException
              // otherwise. The master resolves the file under its content path, while a client
              // looks it up in its local file cache.
              String img = ((DocIcon)this).fileName;
              if (!isMaster()) {
                  exists = new File(ClientTop.getInstance().
                                          getFileFromCache(img)).exists();
              }
              else {
                  img = FileUtil.addContent(img);
                  exists = new File(img).exists();
              }
              // A missing file falls back to the generic image, so image is never left null here.
              if (exists) {
                  image = ImageCache.loadImage(img);
              }
              else {
                  image = ImageCache.getIcon("ImageIcon", "image.gif");
              }
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("ImageIcon", "image.gif");
          }
          break;
        case 190:
          if (image == null) {
              image = ImageCache.getIcon("SoundIcon", "sound2.gif");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("SoundIcon", "sound2.gif");
          }
          break;
        case 200:
          if (image == null) {
              image = ImageCache.getIcon("PlayerIcon", "player.png");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("PlayerIcon", "player.png");
          }
          break;
        case 210:
          if (image == null) {
              image = ImageCache.getIcon("PartyIcon", "party.gif");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("PartyIcon", "party.gif");
          }
          break;
        case 230:
          if (image == null) {
              image = ImageCache.getIcon("EncounterIcon", "encounter.gif");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("EncounterIcon", "encounter.gif");
          }
          break;
        case 240:
          if (image == null) {
              image = ImageCache.getIcon("MapLinkIcon", "map_link.gif");
          }
          if (icon == null) {
              icon = ImageCache.getSmallIcon("MapLinkIcon", "map_link.gif");
          }
          break;
        default:
          if (image == null) image = (ImageIcon)
              ImageCache.getIcon("UnknownIcon", "NA.png");
          if (icon == null) icon = (ImageIcon)
              ImageCache.getSmallIcon("UnknownIcon", "NA.png");
          break;
      }
      this.blankImages();
  }

  /**
     Will set the current target on the icon provided that the icon
     is in the current target list and having the config set to auto
     set the current target.

     @param bi  the icon to set as current target for the source 
     icon.
   */
  public void autoSetCurrentTarget(BaseIcon bi) {
      // A null argument always clears the target, whatever the auto-target setting is.
      if (Mapper.config.autoCurrentTarget() || bi == null) {
          setCurrentTarget(bi);
      }
  }

  /**
     Will set the current target on the icon provided that the icon
     is in the current target list or is null.

     @param bi  the icon to set as current target for the source 
     icon.
   */
  public void setCurrentTarget(BaseIcon bi) {
      // A non-null icon that is not in targetList is stored as null. So passing an unlisted icon
      // clears the current target instead of leaving the old one in place.
      if (bi != currentTarget) {
          BaseIcon oldCurrent = currentTarget;
          if (bi == null || targetList.contains(bi)) {
              currentTarget = bi;
          }
          else {
              currentTarget = null;
          }
          this.repaintFull();
          Mapper.getInstance().firePropertyChange(this,"IconCurrentTarget",
                                             oldCurrent, currentTarget);
      }
      else {
          // Setting null when the target is already null still repaints, even though no change
          // event is fired.
          if (bi == null) this.repaintFull();
      }
  }

  /**
     Returns the current target of this icon.

     @return  the current target.
   */
  public BaseIcon getCurrentTarget() {
      return currentTarget;
  }

  /**
     Sets the charsheet using another icon.

     @param bi  The icon to use as the charsheet.
   */
  public void setCharSheet(BaseIcon bi) {
      // Copies bi's sheet data into this icon's sheet. This does nothing when this icon has no
      // sheet.
      if (charSheet != null) {
          Mapper.csp.postLoad(charSheetData(), 
                              bi.charSheetData().toArray(new CharSheetData[0]), false);
      }
  }

  private void changePropertyOnEvent (final String prop) {
      Runnable r = new Runnable () {
              public void run () {
                  // The event is deferred to the event dispatch thread, so it fires after the
                  // current setter returns. Each call fires its own event.
                  Mapper.getInstance().firePropertyChange(BaseIcon.this, prop);
              }
          };
      // fire the change later on the event dispatch thread
      SwingUtilities.invokeLater(r); 
  }

  /**
     Sets a single value on the charsheet.

     @param key     The field to change.
     @param value   The new value to set for that field.
   */
  public void setCharSheetValue(Object key, String value) {
      if (charSheet != null) {
          charSheet.setValue(key, value);
          changePropertyOnEvent ("PropChanged");          
      }
  }

  /**
     Sets the modifier table.

     @param table   The modifier table.
   */
  public void charSheetSetTempModTable(JComponent table) {
      if (charSheet != null) {
          charSheet.setTempModTable(table);
      }
  }

  /**
     Sets the charsheet image.

     @param ii   The icon image to be used for the charsheet.
   */
  public void charSheetSetIconImage(ImageIcon ii) {
      if (charSheet != null) {
          charSheet.setIconImage(ii);
      }
  }

  /**
     Adds a note to the charsheet.

     @param title  The title of the note
     @param body   The body of the note.
     @param first  Whether or not we should add to the end or the beginning.
   */
  public void charSheetAddNote(String title, String body,
                               boolean first) {
      if (charSheet != null) {
          charSheet.addNote(title, body, first);
          changePropertyOnEvent ("PropChanged");
      }
  }

  /**
     Sets the charsheet current xp.

     @param xp  The current xp to set.
   */
  public void charSheetSetCurrentXP(String xp) {
      if (charSheet != null) {
          charSheet.setCurrentXP(xp);
          changePropertyOnEvent ("PropChanged");
      }
  }

  /**
     Applies damage to the character sheet for hp tracking.

     @param dam   The amount of damage to apply.
     @param hpf   The HitPointField to apply the damage to.
   */
  public void charSheetApplyDamage(int dam, Object hpf) {
      if (charSheet != null) {
          charSheet.applyDamage(dam, hpf);
          changePropertyOnEvent ("PropChanged");
      }
  }

  /**
     Applies added condition mods to the character sheet for mod tracking.

     @param mods  The list of mods that are to be added.
   */
  public void charSheetApplyMods(ArrayList<IconEffectBaseMod> mods) {
      if (charSheet != null) {
          charSheet.applyMods(mods);
          changePropertyOnEvent ("PropChanged");
      }
  }

  /**
     Applies removed condition mods to the character sheet 
     for mod tracking.

     @param mods  The list of mods that are to be removed.
   */
  public void charSheetRemoveMods(ArrayList<IconEffectBaseMod> mods) {
      if (charSheet != null) {
          charSheet.removeMods(mods);
          changePropertyOnEvent ("PropChanged");
      }
  }

  /**
     Sets the character data for this icon.

     @param al  an array of CharSheetData (behaves as a list).
   */
  public void setCharSheetData(CharSheetData[] al) {
      setCharSheetData(al, false);
  }

  /**
     Sets the character data for this icon.

     @param al  an array of CharSheetData (behaves as a list).
     @param external   whether or not this data has come externally
                       AKA by editing data externally or by the
                       datashow dialog command.
   */
  public void setCharSheetData(CharSheetData[] al, boolean external) {
      if(charSheet != null) {
          // Size, light radius and altitude are captured before the update, so the checks further
          // down can tell whether the new data changed them.
          double osize = getIconSize();
          double olr = getLightRadius();
          int alt = getAltitude();

          bloodiedCached = false;
          disabledCached = false;
          deadCached = false;
          // External data replaces the sheet contents directly through setData, while internal
          // data goes through Mapper.csp.postLoad. The three status caches above are reset in both
          // cases so they get recomputed from the new values.
          if (external) {
              charSheet.setData(al);
              if (displayCharSheet) {
                  // The sheet is hidden and then shown again in two separate invokeLater calls.
                  // The hide event is fully processed before the show is queued, so an open sheet
                  // is rebuilt from the new data.
                  SwingUtilities.invokeLater(new Runnable(){
                          public void run() {
                              showCharSheet(false);
                              SwingUtilities.invokeLater(new Runnable() {
                                      public void run() {
                                        showCharSheet(true);
                                      }
                                  });
                          }
                      });
              }
          }
          else {
              Mapper.csp.postLoad(charSheetData(), al, false);
          }
          this.rebuildDiceList();
          setTipText();
          Mapper.getInstance().firePropertyChange(this,"IconChange");
          Mapper.getInstance().firePropertyChange(this,"IconNode");
          Mapper.getInstance().firePropertyChange(this,"PropChanged");

          if (getIconSize() != osize 
              || getAltitude() != alt) {
              bounds_set = false;
              repaintFull();
          }

          if ((getLightRadius() != olr && 
               parentMap != null &&
               parentMap.getMap() != null &&
               parentMap.getMap().getClientObscurementOn())) {
                  // first the old light area, then the new one
                  if (olr > 0) {
                      // The brush for the old area is built from olr, the radius saved before the
                      // update. It cannot come from getLightRadius(), which already returns the
                      // new value.
                      parentMap.getMap().revealClientArea(getLightBrush(olr),
                                                          false, false);
                  }
                  if (getLightRadius() > 0) {
                      parentMap.getMap().revealClientArea(getLightBrush(),
                                                          true, false);
                  }
          }
      }
  }

  /**
     Updates the CharacterSheet tab.
   */
  public final void updateSheetTab() {
      if(charSheet != null) {
          // This returns early if the sheet UI was never built.
          if(charSheet.getComp() == null) return;
          this.charSheetSetIconImage(this.getImage());
          int idx;
          if (!isMaster()) {
              idx = ClientTop.getInstance().mapPane.indexOfComponent(charSheet.getComp());
              // indexOfComponent returns -1 when the sheet is not a tab, for example when it is
              // shown in a dialog, and then no tab icon is set.
              if(idx > -1) {
                  ClientTop.getInstance().mapPane.setIconAt(idx, this.getIconImage());
              }
          }
          else {
              idx = TopLevel.getInstance().mapPane.indexOfComponent(charSheet.getComp());
              if(idx > -1) {
                  TopLevel.getInstance().mapPane.setIconAt(idx, this.getIconImage());
              }
          }
      }
  }

  /**
     Returns whether or not this character sheet is locked for local
     changes.

     @return  true if the sheet is locked by the master.
   */
  public boolean localCharSheetLock() {
      // This is true only on the master, and only while the master's own client holds the sheet
      // lock.
      return (isMaster() && csLocker == TopLevel.getInstance().masterClient);
  }

  /**
     Locks the character sheet.

     @return  true if the character sheet was unlocked, false if it was
              already locked.
   */
  public boolean lockCharacterSheet() {
      if (isMaster()) {
          if (lockCharacterSheet(TopLevel.getInstance().masterClient)) {
              return true;
          }
          return false;
      }
      else {
          return SendMsg.lockCharSheet(id); // from ClientTop to Master
      }
  }

  /**
     Locks the character sheet for the client specified.

     @param cw  the client to lock the character sheet for.
   */
  public boolean lockCharacterSheet(ClientWorker cw) {
      if (isMaster()) {
          if (charSheet != null) {
              // Re-locking by the client that already holds the lock succeeds, and any other
              // holder makes this fail. Without a sheet the call always returns false.
              if (csLocker == null || csLocker == cw) { // check for available
                  csLocker = cw; // lock it
              }
              else { // locked by another client
                  return false;
              }
              return true;
          }
          return false;
      }
      else {
          return SendMsg.lockCharSheet(id); // from ClientTop to Master
      }
  }

  /**
     Unlocks the Character Sheet.
   */
  public void unlockCharacterSheet() {
      if (isMaster()) {
          if (charSheet != null) {
              // This clears the lock whoever holds it.
              csLocker = null; // unlock it
          }
      }
      else {
          SendMsg.unlockCharSheet(id); // from ClientTop to Master
      }
  }

  /**
     Returns whether or not the character sheet is locked.

     @return   true if the character sheet is locked, false otherwise.
   */
  public boolean csIsLocked() {
      return (csLocker != null);
  }

  /**
     Returns whether or not the character sheet is locked by
     the specified client.

     @param cw  the client to check if the character sheet is locked by.
     @return    true if the character sheet is locked by the client.
   */
  public boolean csLockedBy(ClientWorker cw) {
      return (csLocker == cw);
  }

  /**
     Checks the locks, handing any lock held by the old client over
     to the new one.  null can be sent for the new ClientWorker if
     you just want the lock to be erased.

     @param old_cw  the old client to check for.
     @param new_cw  the client to take over the locks.
   */
  public void checkLocks(ClientWorker old_cw, ClientWorker new_cw) {
      if (csLocker != null) {
          // Only locks held by old_cw move. A null new_cw just erases them.
          if (csLocker == old_cw) csLocker = new_cw;
      }
      if (controller != null) {
          if (controller == old_cw) controller = new_cw;
      }
  }

  /**
     Gets the character sheet locker for this icon.

     @return  the character sheet locker for this icon as a String
              formatted as "Locked by <client name>".
   */
  public String getCharacterSheetLocker() {
      if (isMaster()) {
          if (charSheet != null) {
              if (csLocker != null) return "Locked by " + csLocker.getName();
              else return "";
          }
          else {
              return "No character sheet";
          }
      }
      else {
          return ClientTop.getInstance().getCsLocker(id); // from Client
      }
  }

  public boolean controlled () 
  {
      return (controller != null);
  }

  public void releaseController (ClientWorker cw) 
  {
      if (controller == cw || cw == null) {
          controller = null;
          Mapper.getInstance().firePropertyChange ("RefreshIqs");          
          setTipText ();
      }

      // The master sends the release message even when cw did not match the current controller.
      if (isMaster ()) {
          SendMsg.controlIcon (this, null);
      }
  }

  public ClientWorker getController () 
  {
      return controller;
  }

  public String getPassword () 
  {
      return password;
  }

  public void setPassword (String s) 
  {
      // Empty text becomes null, so the lock checks treat it as "no password".
      if (s == null || s.length () == 0) s = null;
      password = s;
      Mapper.getInstance().firePropertyChange (this, "PropChanged");
  }

  /**
   * This check never prompts. On a client with a password it returns whatever an earlier checkLock
   * or controlIcon left in lockAcquired.
   */
  public boolean checkLockQuiet ()
  {
      // Boolean.getBoolean reads a JVM system property and is true only when that property is set
      // to "true".
      if (isMaster () || Boolean.getBoolean ("raltaRen.masterMode"))
          return true;

      if (password == null) return true;

      return lockAcquired;
  }

  public boolean checkLock ()
  {
      if (isMaster ()) return true;

      if (password == null) return true;

      // A failed or cancelled prompt stores false. Once the lock is acquired, acquireLock returns
      // true at once, so the user is not asked again.
      lockAcquired = acquireLock ();
      return lockAcquired;
  }

  public boolean acquireLock ()
  {
      if (lockAcquired) return true;

      Object [] options = {"OK","Cancel"};
      Object [] message = new Object[3];
      JPasswordField pf = new JPasswordField();
      message [0] = "The Icon " + getName (true) + " is password protected.  Please enter";
      message [1] = "the password in the field below.";
      message [2] = pf;

      Focuser.focus (pf);

      int r = KOptionPane.showOptionDialog(Mapper.getFrame(),
                                           message,
                                           "Icon Password for "+getName(true),
                                           JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.PLAIN_MESSAGE,
                                           null,
                                           options,
                                           options[0]);
      // options[0] is "OK", so picking it gives index 0, which is the same value as
      // JOptionPane.OK_OPTION. Cancel or closing the dialog falls through to false.
      if (r == JOptionPane.OK_OPTION) 
      {
          String s = new String (pf.getPassword ());
          // An empty entry never matches. setPassword stores an empty password as null anyway.
          if (s != null && s.length() > 0 && s.equals (password)) 
          {
              return true;
          }
      }
        
      return false;
  }

  public boolean isLocalControlQuiet()
  {
      // A controller, once set, decides local control on its own, and the password is then not
      // consulted.
      if (controller != null) {
          if (isMaster ()) {
              return (TopLevel.getInstance().masterClient == controller);
          }
          else {
              return (ClientTop.getInstance().clientClient == controller);
          }
      }
      return checkLockQuiet ();
  }

  public boolean isLocalControl()
  {
      if (controller != null) {
          if (isMaster ()) {
              return (TopLevel.getInstance().masterClient == controller);
          }
          else {
              return (ClientTop.getInstance().clientClient == controller);
          }
      }
      return checkLock ();
  }

  public boolean controlIcon (ClientWorker cw) 
  {
      String s = getCharacterSheetLocker();
      // Any non-empty locker text blocks control. On the master, an icon without a sheet returns
      // "No character sheet", so control is refused for it as well.
      if (s != null && s.length() != 0) {
          JOptionPane.showMessageDialog (Mapper.getFrame(),
                                         "Could not gain control because character sheet is locked:\n" + s);
          return false;
      }
      
      if (!isMaster ())
      {
          // On a client, a password-protected icon is unlocked locally before the control request
          // is sent.
          if (password != null) 
          {
              lockAcquired = acquireLock ();
              if (!lockAcquired) return false;
          }
          return SendMsg.controlIcon (this, null);
      }

      // On the master, control is granted if nobody holds it, if the same client asks again, or if
      // cw is null. A null cw releases control.
      if (cw == null || controller == null || controller == cw) 
      {
          controller = cw;
          SendMsg.controlIcon (this, cw);
          Mapper.getInstance().firePropertyChange ("RefreshIqs");
          setTipText ();

          return true;
      }
      return false;
  }

  public void setIconController (ClientWorker cw) 
  {
      controller = cw;
      Mapper.getInstance().firePropertyChange ("RefreshIqs");
      
      setTipText ();
  }

  public String getControllerName () 
  {
      if (controller != null) {
          return controller.getName();
      }
      return "";
  }

  /**
     Moves the character sheet between the tab pane and an external
     dialog, according to the docking setting.
   */
  public void dockCharSheet() {
      if (charSheet == null) return;
      if (Mapper.config.charSheetsDocked()) {
          // Moving to the docked mode re-adds the tab only if a dialog existed. A sheet that is
          // already docked is not added to the tab pane a second time.
          if (csDialog != null) {
              csDialog.setVisible(false);
              csDialog.dispose();
              csDialog = null;

              if (!isMaster()) {
                  ClientTop.getInstance().mapPane.addTab(currentName(),
                                                         this.getIconImage(),
                                                         charSheet.getComp());
              } else {
                  TopLevel.getInstance().mapPane.addTab(currentName(),
                                                        this.getIconImage(),
                                                        charSheet.getComp());
              }
          }
      }
      else {
          if (!isMaster()) {
              ClientTop.getInstance().mapPane.remove(charSheet.getComp());
          } else {
              TopLevel.getInstance().mapPane.remove(charSheet.getComp());
          }
          // The component may not exist yet if the sheet was never displayed, and the dialog needs
          // it.
          if (charSheet.getComp() == null) charSheet.initUI();
          csDialog = new CharSheetDialog(this);
      }
  }

  /**
     Takes over the charsheet of the specified icon, sharing it
     with this icon.

     @param bi  the BaseIcon to clone the value of.
  */
  public void cloneCharSheet(BaseIcon bi) {
      displayCharSheet = bi.displayCharSheet;
      // The CharSheet object is shared, not copied, and setIcon makes it refer to this icon. The
      // dialog reference is shared in the same way.
      charSheet = bi.charSheet;

      if(charSheet != null) {
          charSheet.setIcon(this);
      }

      csDialog = bi.csDialog;
      Mapper.getInstance().firePropertyChange(this,"PropChanged");
  }

  /**
     Sets us to display the character sheet.
   */
  public void addSheetPanel() {
      Runnable r = new Runnable() {
              public void run() {
                  doAddSheetPanel();
              }
          };
      Util.runOnDispatchThread(r);
  }

  private void doAddSheetPanel() {
      if (charSheet == null) return;
      displayCharSheet = true;
      charSheet.initUI();
      if (Mapper.config.charSheetsDocked()) {
          Mapper.getInstance().addCharSheet(this);
      }
      else {
          csDialog = new CharSheetDialog(this);
      }
      setTipText();
      Mapper.getInstance().firePropertyChange(this,"PropChanged");
  }

  /**
     Prompts the user for the HP expression to use to generate
     random hitpoints for the currently selected icon.
   */
  public void doRandomizeHP() {
      HitPointField[] hpf = Mapper.csp.getHPfields();
      if (hpf == null || hpf.length == 0) return;

      String msg = "<HTML>";
      msg += "The maximum number of Hit Points for the selected ";
      msg += "icon(s) will be set according to the expression(s) ";
      msg += "you enter below.  An example expression would be:<br>";
      msg += "<CENTER><b>2d10+3</b></CENTER><br>";
      msg += "which would generate a random number between 5 ";
      msg += "and 23 hit points.";
      msg += "</HTML>";

      JPanel pp = new JPanel(new BorderLayout());
      JTextPane ta = new JTextPane();
      HTMLEditorKit kit = new HTMLEditorKit();
      ta.setEditorKit(kit);
      HTMLDocument doc = (HTMLDocument)ta.getStyledDocument();

      ta.setEditable(false);
      try {
          kit.insertHTML(doc, 0, msg, 0, 0, HTML.Tag.BODY);
          ta.setCaretPosition(0);
      } catch(Exception ex) {
          Mapper.updateDebug(ex);
          return;
      }

      JScrollPane sp = new JScrollPane(ta);
      sp.setPreferredSize(new Dimension(400, 150));
      pp.add(sp, BorderLayout.CENTER);

      JTextField[] tfs = new JTextField[hpf.length];

      JPanel ppp = new JPanel();
      ppp.setLayout(new BoxLayout(ppp, BoxLayout.Y_AXIS));
      pp.add(ppp, BorderLayout.SOUTH);

      // Every field is pre-filled with the hit dice of this icon's sheet, even though the result
      // is applied to all selected icons.
      String iv = Mapper.csp.getHitDice(charSheetData());

      ppp.add(Box.createVerticalStrut(10));

      for(int i = 0; i < hpf.length; i ++) {
          JPanel p = new JPanel();
          p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

          p.add(new JLabel(hpf[i].getMaxName()+": "));
          tfs[i] = new JTextField(iv, 5);
          p.add(tfs[i]);
          ppp.add(p);
      }

      Object[] options = {"OK", "Cancel"};

      int r = KOptionPane.showOptionDialog(Mapper.getFrame(),
                                           pp,
                                           "Randomize Hit Points",
                                           JOptionPane.DEFAULT_OPTION,
                                           JOptionPane.PLAIN_MESSAGE,
                                           null,
                                           options,
                                           options[0]);

      if(r != JOptionPane.OK_OPTION) return;

      String[] to_parse = new String[hpf.length];
      DiceParser dp = new DiceParser();
      dp.setPlaySound(false);
      dp.suppressDialog(true);

      String s;
      for (int i = 0; i < hpf.length; i++) {
          s = tfs[i].getText();
          if (s != null && s.length() != 0) {
              // A bare expression is wrapped for the parser, for example "2d10+3" becomes
              // "{2d10+3}". Text that already contains a brace is passed through unchanged.
              if (s.indexOf('{') == -1) {
                  to_parse[i] = "{" + s + "}";
              }
              else {
                  to_parse[i] = s;
              }
          }
      }

      ArrayList al = Mapper.getSelectedIcons();
      Iterator it = al.iterator();

      Object[] oo = null;

      if(al.isEmpty()) return;

      int i = 0;

      // The array is sized for every selected icon. Slots for icons skipped by the filter below
      // stay null in the undo entry.
      oo = new Object[al.size()];

      while(it.hasNext()) {
          BaseIcon bi = (BaseIcon)it.next();
          if(bi.mutable && (bi.type == 160 || bi.type == 140)) {
              int[] nhp = new int[hpf.length];
              Integer[] ohp = new Integer[hpf.length];
              String smax;
              int max;

              for (int j = 0; j < hpf.length; j++) {
                  max = 0;
                  if (hpf[j].getMaxField() != null) {
                      smax = Mapper.csp.getValue(bi.charSheetData(), hpf[j].getMaxField());

                      try {
                          // A max that cannot be parsed leaves 0 as the old value recorded for
                          // undo.
                          max = KInteger.parseInt(smax);
                      } catch(NumberFormatException nfe) { }
                  }
                  else {
                      max = hpf[j].getMaxValue();
                  }

                  // Parsing happens again for each icon, so every icon gets its own roll.
                  dp.parse(to_parse[j], null);
                  ohp[j] = max;
                  nhp[j] = dp.getIntResult();
              }

              // Each undo entry pairs the icon with its maximum HP from before the change.
              oo[i++] = new Object[]{bi, ohp};
              bi.randomizeHP(nhp);
          }
      }
      Mapper.undo.push(45, oo);
      Mapper.getInstance().firePropertyChange(this,"PropChanged");
  }

  /**
     Randomizes the Hit Points of this icon.

     @param newHP  the amount of hit points to set.
   */
  public void randomizeHP(int[] newHP) {
      if (charSheet == null) return;
      HitPointField[] hpf = Mapper.csp.getHPfields();
      if (hpf == null || hpf.length == 0) return;

      // The loop stops at the shorter of the configured HP fields and the supplied values.
      for (int i = 0; i < hpf.length && i < newHP.length; i++) {
          // Rolls of zero or less leave the field unchanged. Otherwise current and max are both
          // set to the roll, so the icon starts at full HP.
          if(newHP[i] > 0) {
              setCharSheetValue(hpf[i].getCurField(), Integer.toString(newHP[i]));
              setCharSheetValue(hpf[i].getMaxField(), Integer.toString(newHP[i]));
          }
      }

      // The sheet is sent once, after all fields have been set.
      SendMsg.charSheet(null, this);

      setTipText();
  }

  public void setDragStartPoint (Point2D p) 
  {
      dragStartPoint = p;
  }
 
  public Point2D getDragStartPoint () 
  {
      if (dragStartPoint != null)
          return dragStartPoint;
        
      // When no drag start is set, the current map location stands in for it.
      return getMapLocation ();
  }

  public Point2D getMapLocation () 
  {
      // This returns the stored object itself, so changes made by the caller move the icon's
      // location.
      return mapLocation;
  }

  public Point2D getMapLocationCopy () 
  {
      if (mapLocation != null)
      {
          // This returns a new, independent Point2D.Double with the same coordinates, or null when
          // no location is set.
          Point2D p = new Point2D.Double ();
          p.setLocation (mapLocation.getX (), mapLocation.getY ());
          return p;
      }
      return null;
  }
}
