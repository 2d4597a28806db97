package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.def.CharSheetData;
import com.raltaRen.Werks.gui.CharSheet;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.PendingDamage;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.XPAward;
import com.raltaRen.Werks.gui.components.IComponent;
import com.raltaRen.Werks.ieffects.IconEffect;
import com.raltaRen.Werks.impl.HPHistory;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import java.awt.Color;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.swing.tree.DefaultMutableTreeNode;

public class BaseIcon extends DefaultMutableTreeNode implements Externalizable, KeyListener, ImageObserver, PropertyChangeListener {

  private static long firstID;
  protected IComponent icomp;
  private boolean useDropShadow = true;
  protected CharSheet charSheet;
  public long temp_parent_node, temp_parent; // In code, this is often confused with parent_id.  Values for both are NOT valid at same time!
  long id;
  public long parent_id;
  public int pasteCount;
  int type;
  boolean mutable = true;
  boolean isIcon;
  private boolean displayCharSheet;
  boolean publicSheet;
  public ArrayList<String> imageList = new ArrayList<String>();
  public int currentImage = -1;
  protected Object names[];
  protected int current_name;
  protected String notes;
  public BaseIcon parentIcon;
  boolean visible;
  boolean hidden;
  boolean held; // user-defined parameter.. showing up in ready holder
  boolean userState, blurryState, showFullDesc;
  protected boolean show_cond;
  protected int hostile = 0;
  private final List<BaseIcon> itemList = Collections.synchronizedList(new ArrayList<BaseIcon>());
  private int opacity = 100;
  private int marching_order;
  private boolean show_in_tree = true;
  private String party; // name of party that this belongs to
  private int rotation;
  private boolean part_of_sn; // if part of session notes
  private String snPart; // name of session notes part
  private boolean phantom; // if this phantom form greater thing... see string id for actual one
  private ClientWorker controller;
  protected final List<PendingDamage> pendingHPlist = Collections.synchronizedList(new ArrayList<PendingDamage>());
  private Color chatColour;
  private ArrayList<XPAward> xpList = new ArrayList<XPAward>();
  protected final List<IconEffect> eList = Collections.synchronizedList(new ArrayList<IconEffect>());
  public boolean locked;
  private Point2D mapLocation;
  private boolean public_note;
  boolean typeChanged;
  private long leader = -1;
  private boolean removedFromIT;
  private boolean includeInIT;
  protected int face = 0;
  protected ArrayList<ScriptObj> scriptList;
  protected boolean onlyOne = true; // When copying/pasting, should this be capped at one?
  private String password;
  protected boolean removeWhenDead = true;
  private ArrayList<HPHistory> hpHistoryList;
  private ArrayList<String> pendingFakeList; // list of [fake] hp's.. but not all the details

  /**
   * Reads the essential contents from the given ObjectInput stream and reconstitutes the object from that.
   */
  public void readExternal(ObjectInput oi) throws IOException {
    id = oi.readLong();
    type = oi.readInt();
    try {
      names = (Object[]) oi.readObject();
    } catch (ClassNotFoundException cnfe) {
      names = new Object[1];
      names[0] = "No Name";
    }
    current_name = oi.readInt();
    mutable = oi.readBoolean();
    isIcon = oi.readBoolean(); // server logic doesn't need to know..
    if (!mutable) {
      part_of_sn = oi.readBoolean();
      try {
        snPart = (String) oi.readObject();
      } catch (ClassNotFoundException cnfe) {
        // shouldn't happen...
      }
    }
    if (mutable && isIcon) {
      try {
        password = (String) oi.readObject();
      } catch (ClassNotFoundException cnfe) {
        // shouldn't happen...
      }
      onlyOne = oi.readBoolean();
      pasteCount = oi.readInt();
      typeChanged = oi.readBoolean();
      if (oi.readBoolean()) {
        try {
          notes = (String) oi.readObject();
        } catch (ClassNotFoundException cnfe) {
          notes = null; // should not actually hit this...
        }
      }
      public_note = oi.readBoolean();
      mapLocation = new Point2D.Double(oi.readDouble(), oi.readDouble());
      opacity = oi.readInt();
      face = oi.readInt();
      if (oi.readBoolean()) {
        try {
          party = (String) oi.readObject();
        } catch (ClassNotFoundException cnfe) {
          party = null; // should not actually hit this...
        }
      } else {
        party = null;
      }
      marching_order = oi.readInt();
      if (oi.readBoolean()) {
        try {
          imageList = (ArrayList<String>) oi.readObject();
        } catch (ClassNotFoundException cnfe) {
          imageList = null; // should not actually hit this...
        }
        currentImage = oi.readInt();
      } else {
        imageList = null; // Go away
      }
      visible = oi.readBoolean();
      hidden = oi.readBoolean();
      held = oi.readBoolean();
      userState = oi.readBoolean();
      blurryState = oi.readBoolean();
      showFullDesc = oi.readBoolean();
      removeWhenDead = oi.readBoolean();
      show_cond = oi.readBoolean();
      hostile = oi.readInt();
      show_in_tree = oi.readBoolean();
      rotation = oi.readInt();
      locked = oi.readBoolean();
      useDropShadow = oi.readBoolean();
      publicSheet = oi.readBoolean();

      try {
        xpList = (ArrayList<XPAward>) oi.readObject();
      } catch (ClassNotFoundException cnfe) {
        // Don't worry if this pukes.. it might not exist because the object existed before I changed things...
      }
      try {
        chatColour = (Color) oi.readObject();
      } catch (ClassNotFoundException cnfe) {
        // ok..
      }
      try {
        pendingFakeList = (ArrayList<String>) oi.readObject();
      } catch (ClassNotFoundException cnfe) {
        // ok...
      }
      if (oi.readBoolean()) {
        try {
          setEffects((IconEffect[]) oi.readObject(), false);
        } catch (ClassNotFoundException cnfe) {
          // oops
        }
      }
      phantom = oi.readBoolean();
      leader = oi.readLong();
      if (oi.readBoolean()) {
        int ii;
        while ((ii = oi.readInt()) != -1) {
          if (imageList == null || ii < 0 || ii >= imageList.size()) {
            throw new IOException("Invalid image index: " + ii);
          }
          final String img = imageList.get(ii);
          checkContentPath(img);
          FileUtil.receiveFile(oi, img);
        }
      }
      try {
        final BaseIcon[] items = (BaseIcon[]) oi.readObject();
        itemList.clear(); // should not be necessary, but just to be safe...
        itemList.addAll(Arrays.asList(items));
      } catch (ClassNotFoundException cnfe) {
        // ok, didn't have items...
      }
      // Master icon will need to recalc itself and count it sots when items are added, but client wouldn't otherwise do that, so I'll set parents down
      for (final Iterator it = itemList.iterator(); it.hasNext();) {
        final BaseIcon bi = (BaseIcon) it.next();
        bi.parentIcon = this;
      }
      try {
        final PendingDamage[] pending = (PendingDamage[]) oi.readObject();
        if (pending != null && pending.length > 0) {
          pendingHPlist.addAll(Arrays.asList(pending));
        }
      } catch (ClassNotFoundException cnfe) {
        // .. never mind...
      }
      try {
        final HPHistory[] hist = (HPHistory[]) oi.readObject();
        if (hist != null && hist.length > 0) {
          for (final HPHistory hph : hist) {
            addHpHistory(hph, true);
          }
        }
      } catch (ClassNotFoundException cnfe) {
        // shouldn't be a problem
      }
      if (oi.readBoolean()) {
        String cid = null;
        try {
          cid = (String) oi.readObject();
        } catch (ClassNotFoundException e) {
          // ignore this... '
        }
        if (cid != null && !isMaster()) { // really should test for "isClient" but don't know if I'm going to be used in client so harcdoe test
          ClientTop.getInstance().controlIcon(this, cid);
        }
      }
      try {
        final CharSheetData[] csl = (CharSheetData[]) oi.readObject();
        if (csl != null && csl.length > 0) {
          charSheet = new CharSheet(this, true);
          Mapper.csp.postLoad(charSheetData(), csl, false);
        }
      } catch (ClassNotFoundException cnfe) {
        // Ignore.. no problem
      }
      if (oi.readBoolean()) {
        final String soundFile = getSoundFile();
        checkContentPath(soundFile);
        FileUtil.receiveFile(oi, soundFile);
      }

      // Inform the dashboard that we've loaded stuff...
      Mapper.getInstance().bumpStatusValue(1);

      if (!isMaster() && !Boolean.getBoolean("raltaRen.masterMode")) { // really should test for "isClient" but might be using in server too
        if (!visible) {
          icomp.setVisible(visible);
        }
      }
      Mapper.csp.clearModified(charSheetData());
    } else {
      if (snPart != null) {
        part_of_sn = true;
        TopLevel.getInstance().addSNpart(snPart);
      }
    }
  }

  /**
   * Ensures that a received file name resolves to a location inside the content directory.
   */
  private static void checkContentPath(String name) throws IOException {
    if (name == null) {
      throw new IOException("Missing file name");
    }
    final File base = new File(String.valueOf(Mapper.config.getContentDir())).getCanonicalFile();
    final File target = new File(String.valueOf(FileUtil.addContent(name))).getCanonicalFile();
    if (!target.toPath().startsWith(base.toPath())) {
      throw new IOException("File outside content directory: " + name);
    }
  }

  /**
   * Write out the essential details of this object Out to the stream.
   */
  public void writeExternal(ObjectOutput oo)
          throws IOException {
    oo.writeLong(id);
    oo.writeInt(type);
    oo.writeObject(names);
    oo.writeInt(current_name);
    oo.writeBoolean(mutable);
    oo.writeBoolean(isIcon);
    // These next values make sense for all master+server side icons, be they mutable or plain
    if (!mutable) { // whereas these ones make sense only for plain icons
      oo.writeBoolean(part_of_sn);
      oo.writeObject(snPart);
    }
    if (mutable && isIcon) {
      oo.writeObject(password);
      oo.writeBoolean(onlyOne);
      oo.writeInt(pasteCount);
      oo.writeBoolean(typeChanged);
      oo.writeBoolean(notes != null);
      if (notes != null) {
        oo.writeObject(notes);
      }
      oo.writeBoolean(public_note);
      if (mapLocation != null) {
        oo.writeDouble(mapLocation.getX());
        oo.writeDouble(mapLocation.getY());
      } else {
        oo.writeDouble(0);
        oo.writeDouble(0);
      }
      oo.writeInt(opacity);
      oo.writeInt(face);
      oo.writeBoolean(party != null);
      if (party != null) {
        oo.writeObject(party);
      }
      oo.writeInt(marching_order);
      oo.writeBoolean(imageList != null);
      if (imageList != null) {
        oo.writeObject(imageList);
        oo.writeInt(currentImage);
      }
      oo.writeBoolean(visible);
      oo.writeBoolean(hidden);
      oo.writeBoolean(held);
      oo.writeBoolean(userState);
      oo.writeBoolean(blurryState);
      oo.writeBoolean(showFullDesc);
      oo.writeBoolean(removeWhenDead);
      oo.writeBoolean(show_cond);
      oo.writeInt(hostile);
      oo.writeBoolean(show_in_tree);
      oo.writeInt(rotation);
      oo.writeBoolean(locked);
      oo.writeBoolean(useDropShadow);
      oo.writeBoolean(publicSheet);
      oo.writeObject(xpList);
      oo.writeObject(chatColour);
      oo.writeObject(pendingFakeList);
      oo.writeBoolean(eList.size() > 0);
      if (eList.size() > 0) {
        oo.writeObject(eList.toArray(new IconEffect[0]));
      }
      oo.writeBoolean(phantom);
      oo.writeLong(leader);
      if (imageList != null && imageList.size() > 0 && isMaster()) {
        int ii = 0;
        oo.writeBoolean(true);
        for (String s : imageList) {
          oo.writeInt(ii++);
          FileUtil.sendFile(FileUtil.addContent(s), false, oo);
        }
        oo.writeInt(-1);
      } else {
        oo.writeBoolean(false);
      }
      oo.writeObject(itemList.toArray(new BaseIcon[0]));
      oo.writeObject(getPendingHP());
      HPHistory[] hist = null;
      if (hpHistoryList != null && hpHistoryList.size() > 0) {
        hist = hpHistoryList.toArray(new HPHistory[0]);
      }
      oo.writeObject(hist);
      oo.writeBoolean(controller != null);
      if (controller != null) {
        oo.writeObject(controller.getID());
      }
      CharSheetData[] csd = null;
      if (charSheetData() != null) {
        csd = charSheetData().toArray(new CharSheetData[0]);
      }
      oo.writeObject(csd);

      final String sf = getSoundFile();
      oo.writeBoolean(sf != null && sf.length() > 0);
      if (sf != null && sf.length() > 0) {
        FileUtil.sendFile(FileUtil.addContent(sf), false, oo);
      }
    }

  }

  /**
   * Read this object from this XML Token Stream.
   */
  public void readXML(XMLReadUtil xml) throws ParseException, Exception {
    String token;
    mutable = false;
    show_in_tree = false; // default..
    onlyOne = false; // default...
    isIcon = false; // default...
    public_note = false;
    mapLocation = new Point2D.Double();
    BaseIcon bi = null;
    while ((token = xml.nextToken()) != null) {
      if (token.equals("id")) {
        id = xml.tokenValueAsLong();
        if (id > firstID) {
          firstID = id + 1; // I might be checking this during loading of items... but that's ok, I just need a number bigger than...
        }
      } else if (token.equals("parent-node")) {
        temp_parent_node = xml.tokenValueAsLong();
      } else if (token.equals("last-parent-node")) {
        parent_id = xml.tokenValueAsLong();
      } else if (token.equals("parent-icon")) {
        temp_parent = xml.tokenValueAsLong();
      } else if (token.equals("names")) {
        xml.pushXMLBuffer();
        final ArrayList<String> al = new ArrayList<String>();
        while ((token = xml.nextToken()) != null) {
          if (token.equals("name")) {
            al.add(xml.tokenValue());
          } else if (token.equals("current-name")) {
            current_name = xml.tokenValueAsInt();
          } else {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid()) {
          throw new ParseException(xml.getErrorString());
        }
        xml.popXMLBuffer();
        names = al.toArray();
      } else if (token.equals("current-name")) {
        current_name = xml.tokenValueAsInt();
      } else if (token.equals("mutable")) {
        mutable = true;
      } else if (token.equals("icon")) {
        isIcon = true;
      } else if (token.equals("notes")) {
        notes = xml.tokenValue();
      } else if (token.equals("password")) {
        password = xml.tokenValue();
      } else if (token.equals("public-note")) {
        public_note = true;
      } else if (token.equals("pending-hp")) {
        xml.pushXMLBuffer();
        while ((token = xml.nextToken()) != null) {
          if (token.equals("pending-damage")) {
            PendingDamage pd = new PendingDamage();
            pd.readXML(xml);
            if (pd.getDmg_list() != null && pd.getDmg_list().length > 0) { // add it to list only if it includes something
              pendingHPlist.add(pd);
            }
          } else {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid()) {
          throw new ParseException(xml.getErrorString());
        }
        xml.popXMLBuffer();
      } else if (token.equals("hp-hist-list")) {
        xml.pushXMLBuffer();
        createHpHistory(true);
        while ((token = xml.nextToken()) != null) {
          if (token.equals("hp-history")) {
            HPHistory hph = new HPHistory();
            hph.readXML(xml);
            addHpHistory(hph, true);
          } else {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid()) {
          throw new ParseException(xml.getErrorString());
        }
        xml.popXMLBuffer();
      } else if (token.equals("map-loc-x")) {
        mapLocation.setLocation(xml.tokenValueAsDouble(), mapLocation.getY());
      } else if (token.equals("map-loc-y")) {
        mapLocation.setLocation(mapLocation.getX(), xml.tokenValueAsDouble());
      } else if (token.equals("opacity")) {
        opacity = xml.tokenValueAsInt();
      } else if (token.equals("face")) {
        face = xml.tokenValueAsInt();
      } else if (token.equals("party")) {
        party = xml.tokenValue();
      } else if (token.equals("marching-order")) {
        marching_order = xml.tokenValueAsInt();
      } else if (token.equals("paste-count")) {
        pasteCount = xml.tokenValueAsInt();
      } else if (token.equals("image-list")) {
        xml.pushXMLBuffer();
        if (imageList == null) {
          imageList = new ArrayList<String>();
        }
        while ((token = xml.nextToken()) != null) {
          if (token.equals("image")) {
            String img = xml.tokenValue();
            if (isMaster() && System.getProperty("importRoot").length() > 0) {
              final File f = new File(img);
              img = new File(Mapper.config.getContentDir() + System.getProperty("importRoot"), f.getName()).toString();
            }
            String s = FileUtil.stripContent(FileUtil.locateFile("Icon Image for " + currentName(), FileUtil.addContent(img)));
            if (s != null) {
              imageList.add(s);
            }
          } else if (token.equals("cur-image")) {
            currentImage = xml.tokenValueAsInt();
          } else {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid()) {
          throw new ParseException(xml.getErrorString());
        }
        xml.popXMLBuffer();
      } else if (token.equals("cur-image")) {
        currentImage = xml.tokenValueAsInt();
      } else if (token.equals("visible")) {
        visible = true;
      } else if (token.equals("hidden")) {
        hidden = true;
      } else if (token.equals("held")) {
        held = true;
      } else if (token.equals("only-one")) {
        onlyOne = true;
      } else if (token.equals("user-state")) {
        userState = true;
      } else if (token.equals("blurry-state")) {
        blurryState = true;
      } else if (token.equals("show-desc")) {
        showFullDesc = true;
      } else if (token.equals("show-cond")) {
        show_cond = true;
      } else if (token.equals("hostile")) {
        hostile = xml.tokenValueAsInt();
      } else if (token.equals("show-in-tree")) {
        show_in_tree = true;
      } else if (token.equals("remove-when-dead")) {
        removeWhenDead = true;
      } else if (token.equals("no-remove-when-dead")) {
        removeWhenDead = false;
      } else if (token.equals("rotation")) {
        rotation = xml.tokenValueAsInt();
      } else if (token.equals("xp-list")) {
        xml.pushXMLBuffer();
        if (xpList == null) {
          xpList = new ArrayList<XPAward>();
        }
        while ((token = xml.nextToken()) != null) {
          if (token.equals("xp")) {
            XPAward xpa = new XPAward();
            xpa.readXML(xml);
            xpList.add(xpa);
          } else {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid()) {
          throw new ParseException(xml.getErrorString());
        }
        xml.popXMLBuffer();
      } else if (token.equals("chat-color")) {
        chatColour = XMLUtil.readColour(xml.tokenValue());
      } else if (token.equals("locked")) {
        locked = true;
      } else if (token.equals("use-drop-shadow")) {
        useDropShadow = true;
      } else if (token.equals("no-use-drop-shadow")) {
        useDropShadow = false;
      } else if (token.equals("show-char-sheet")) {
        displayCharSheet = true;
      } else if (token.equals("public-char-sheet")) {
        publicSheet = true;
      } else if (token.equals("leader")) {
        leader = xml.tokenValueAsLong();
      } else if (token.equals("rem-from-toolbar")) {
        removedFromIT = true;
      } else if (token.equals("add-to-toolbar")) {
        includeInIT = true;
      } else if (token.equals("effect-list")) {
        final ArrayList<IconEffect> effects = new ArrayList<IconEffect>();
        xml.pushXMLBuffer();
        while ((token = xml.nextToken()) != null) {
          if (token.equals("icon-effect")) {
            IconEffect ie = new IconEffect();
            ie.readXML(xml);
            effects.add(ie);
          } else {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid()) {
          throw new ParseException(xml.getErrorString());
        }
        setEffects(effects.toArray(new IconEffect[0]), false);
        xml.popXMLBuffer();
      } else if (token.equals("char-sheet")) {
        charSheet = new CharSheet(this, true);
        xml.pushXMLBuffer();
        Mapper.csp.readDataXML(charSheetData(), xml);
        xml.popXMLBuffer();
      } else if (token.equals("scripts")) {
        xml.pushXMLBuffer();
        if (scriptList == null) {
          scriptList = new ArrayList<ScriptObj>();
        }
        while ((token = xml.nextToken()) != null) {
          if (token.equals("script")) {
            ScriptObj so = new ScriptObj();
            TopLevel.getInstance().setLoadingIcon(this);
            so.readXML(xml);
            TopLevel.getInstance().setLoadingIcon(null);
            scriptList.add(so);
          } else {
            xml.tokenSkip();
          }
        }
        if (!xml.isValid()) {
          throw new ParseException(xml.getErrorString());
        }
        xml.popXMLBuffer();

      } // this is horrible and vile but it's better than using inheritence for this I think!!
      else if (token.equals("character")) {
        bi = new CharacterIcon();
      } else if (token.equals("item")) {
        bi = new ItemIcon();
      } else if (token.equals("image")) {
        bi = new ImgIcon();
      } else if (token.equals("sound")) {
        bi = new SoundIcon();
      } else if (token.equals("doc")) {
        bi = new DocIcon();
      } else if (token.equals("note")) {
        bi = new NoteIcon();
      } else if (token.equals("movie")) {
        bi = new MovieIcon();
      } else if (token.equals("url")) {
        bi = new UrlIcon();
      } else {
        xml.tokenSkip();
      }
      if (bi != null) {
        bi.readXML(xml);
        if (!bi.showInTree()) {
          TopLevel.getInstance().addIconToTable(bi);
          itemList.add(bi);
        }
        bi = null;
      }
    }
    if (!xml.isValid()) {
      throw new ParseException(xml.getErrorString());
    }
    if (currentImage >= imageList.size()) {
      currentImage = imageList.size() - 1;
    }
    if (!isIcon) {
      show_in_tree = true;
    }
    Mapper.csp.clearModified(charSheetData());
    if (isHidden() && !showInTree()) {
      hidden = false;
    }
  }

}
