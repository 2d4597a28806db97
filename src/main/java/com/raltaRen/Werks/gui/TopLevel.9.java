package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.panels.NotePane;
import com.raltaRen.Werks.gui.panels.RoundPanel;
import com.raltaRen.Werks.icons.AdventureIcon;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.CampaignIcon;
import com.raltaRen.Werks.icons.CharacterIcon;
import com.raltaRen.Werks.icons.DocIcon;
import com.raltaRen.Werks.icons.FolderIcon;
import com.raltaRen.Werks.icons.ImgIcon;
import com.raltaRen.Werks.icons.ItemIcon;
import com.raltaRen.Werks.icons.MapIcon;
import com.raltaRen.Werks.icons.MapLinkIcon;
import com.raltaRen.Werks.icons.MovieIcon;
import com.raltaRen.Werks.icons.NoteIcon;
import com.raltaRen.Werks.icons.SoundIcon;
import com.raltaRen.Werks.icons.UrlIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

// ---------------------------------------------------------------
public class TopLevel extends MyFrame implements KeyListener
{
  // ------------------------------------------------------------
  private static final String MasterTitle = Mapper.res.getString("gmMsg") +" v"+Version.getShortVersionString();

  // ------------------------------------------------------------
  private Mapper    mapper      = Mapper.getInstance();

  private HashMap<Long,BaseIcon> iconTable = new HashMap<>();
  private boolean        loadingDemo  = false;

  private Date           gameStart    = new Date();
  /**
   * -1 until a cur-map element has been read.
   */
  private long           import_cur_map_id = -1;

  // ------------------------------------------------------------
  private java.util.ArrayList<LoadedMap> loadedMapList;
  private ProgressMonitor           loadPM;
  // ------------------------------------------------------------

  final CampaignTreeModel     tm = new CampaignTreeModel(null, true);

  // ----------------------------------------------------------------------------
  JMenuItem            mapItem;
  // ------------------------------------------------------------

  public  JTextArea      noteText = new JTextArea();
  NotePane                dmNoteText;

  BaseIcon               adventureRoot;
  BaseIcon               mapRoot;
  BaseIcon               charRoot;
  BaseIcon               npcRoot;
  BaseIcon               itemRoot;
  BaseIcon               imageRoot;
  BaseIcon               soundRoot;
  BaseIcon               docRoot;
  BaseIcon               movieRoot;
  BaseIcon               urlRoot;

  public String          greetingImage;
  public String          greetingSound;
  public String          greetingMsg;

  private ArrayList<ScriptObj> scriptList = new ArrayList<>();

  // ------------------------------------------------------------

  class LoadedMap
  {
    /**
     * Map id from the file; 0 if the file gave none.
     */
    long  id;
    boolean current;
    Rectangle   bounds;
    MapDisplay  md;
  }

  // -----------------------------------------------------------
  // Creates any missing top-level roots after the adventure root
  // and rebuilds the icon table from the whole tree.
  private void createRoots  () 

  {
    // Requires adventureRoot to be set and already attached to a parent.
    BaseIcon rn = (BaseIcon) adventureRoot.getParent ();
    int      idx = rn.getIndex (adventureRoot) + 1;

    if (mapRoot == null) 

    {
      mapRoot = new MapIcon (Mapper.res.getString ("maps"),false);
      tm.insertNodeInto (mapRoot, rn, idx);
    }

    if (charRoot == null) 

    {
      // Each missing root goes right after the previous root, giving the fixed order adventure,
      // maps, chars, npcs, items, images, sounds, docs, movies, urls.
      idx = rn.getIndex (mapRoot) + 1;
      charRoot = new CharacterIcon( Mapper.res.getString ("chars"),false);
      tm.insertNodeInto (charRoot, rn, idx);
    }

    if (npcRoot == null) 

    {
      idx = rn.getIndex (charRoot) + 1;
      npcRoot = new CharacterIcon( Mapper.res.getString ("npcs"),false);
      // Type 160 is the code readTree maps back to npcRoot, so a saved and reloaded tree finds
      // this root again.
      npcRoot.setType (160);
      tm.insertNodeInto (npcRoot, rn, idx);
    }

    if (itemRoot == null) 

    {
      idx = rn.getIndex (npcRoot) + 1;
      itemRoot = new ItemIcon( Mapper.res.getString ("items"),false);
      tm.insertNodeInto (itemRoot, rn, idx);
    }

    if (imageRoot == null) 

    {
      idx = rn.getIndex (itemRoot) + 1;
      imageRoot = new ImgIcon( Mapper.res.getString ("images"),false);
      tm.insertNodeInto (imageRoot, rn, idx);
    }

    if (soundRoot == null) 

    {
      idx = rn.getIndex (imageRoot) + 1;
      soundRoot = new SoundIcon( Mapper.res.getString ("sounds"),false);
      tm.insertNodeInto (soundRoot, rn, idx);
    }

    if (docRoot == null) 

    {
      idx = rn.getIndex (soundRoot) + 1;
      docRoot = new DocIcon( Mapper.res.getString ("docs"),false);
      tm.insertNodeInto (docRoot, rn, idx);
    }

    if (movieRoot == null) 

    {
      idx = rn.getIndex (docRoot) + 1;
      movieRoot = new MovieIcon( Mapper.res.getString ("movies"),false);
      tm.insertNodeInto (movieRoot, rn, idx);
    }

    if (urlRoot == null) 

    {
      idx = rn.getIndex (movieRoot) + 1;
      urlRoot = new UrlIcon( Mapper.res.getString ("urls"),false);
      tm.insertNodeInto (urlRoot, rn, idx);
    }

    // Rebuilt from scratch by walking every node from the model root, so entries for removed icons
    // do not survive.
    iconTable.clear ();
    for (BaseIcon bi = (BaseIcon) tm.getRoot (); bi != null; bi = (BaseIcon) bi.getNextNode ()) 

    {
      addIconToTable (bi);
    }
  }

  // ----------------------------------------------------------------
  // Finishes setup once the campaign tree is built: repairs map links,
  // adds sheet panels, opens the given map and announces the game start.
  private void postLoad (long map_id)
  {
    if (mapItem != null) 
    {
      mapItem.setEnabled (false);
    }
    BaseIcon bi;
    for (bi = (BaseIcon) tm.getRoot (); bi != null; bi = (BaseIcon) bi.getNextNode ()) 

    {
      if (bi.isMap()) 

        ((MapIcon) bi).getParentMap().repairMapLinks();
      else if (bi.isPlayableIcon ()) 

      {
        if (bi.displayCharSheet()) 

          bi.addSheetPanel();

      }
    }
    // -1 means no map is to be opened.
    if (map_id != -1) {
      bi = findIconInTree (map_id);
      if (bi != null) {
        // map_id must name a MapIcon; another icon type fails the cast.
        loadMapAction ((MapIcon) bi, true);
      }
    }
    if (Mapper.roundPanel != null) {
      // Deferred to the Swing event thread.
      SwingUtilities.invokeLater (new Runnable () {
        public void run () {
          Mapper.roundPanel.recreateMini ();
        }
      });
    }
    // gameStart is reset after loading, so the announced time is when setup finished.
    sendStartupInfo (null);
    gameStart = new Date ();
    if (Mapper.config.anncEvents()) 

    {
      ChatMsg msg = new ChatMsg ();
      msg.setIgnoreChatter (true);
      msg.setMasterMsg ("==== <b><i>" + Mapper.res.getString("gss") + gameStart.toString () + "</i></b> ====");
      msg.setToMaster (true);
      msg.setToPlayers (true);
      msg.send ();
    }
  }

  // ------------------------------------------------------------
  // This method is passed a boolean, a reference to an
  // object, a definition name and the name of the file that
  // uses that definition.  If the current definition
  // matches the definition passed, return true.
  // If o is not an empty array and o[0] is a Boolean then
  // the user was previously asked to confirm what to do.
  // In this case return what we found the first time.
  public boolean checkDef (boolean allow_switch, Object[] o, String cdef, String fileName)

  {
    if (cdef.equals (Mapper.config.getDef ())) 

      return true;

    // A Boolean in o[0] is a remembered answer from an earlier dialog. It is returned without
    // asking again.
    if (o != null && o.length > 0 && o[0] != null && o[0]instanceof Boolean) 

      return (Boolean) o[0];

    String old_def = Mapper.config.getDef ();
    CSParser     old_csp = Mapper.csp;
    // message[1] stays null when o is null, so the dialog then shows no checkbox.
    Object       message [] = new Object [2];

    message [0] = Mapper.res.getString("file1")+fileName + "\n" + Mapper.res.getString("usesDef")+cdef+ "\n" + Mapper.res.getString("whatDo");
    if (o != null) 
      message [1] = new KCheckBox ("Apply to all");

    Object options[];

    // With switching allowed, the choices are 0 switch, 1 convert, 2 cancel. Otherwise they are 0
    // convert, 1 cancel. Closing the dialog gives -1 and ends at return false.
    if (allow_switch ) 

      options = new Object [] {Mapper.res.getString("switch"), Mapper.res.getString("conv"),Mapper.res.getString("canLoad")};
    else
      options = new Object [] {Mapper.res.getString("conv"), Mapper.res.getString("canLoad")};

    int r = JOptionPane.showOptionDialog (Mapper.getFrame(),message,Mapper.res.getString("defConflict"),JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,null, options,options[0]);

    // Stores the checkbox state in the caller's array for later calls.
    if (o != null) 
      o [0] = ((JCheckBox) message [1]).isSelected ();

    if (r == 0 && allow_switch) 

    {
      File dfile = new File (MyProps.getWorkingDir (), cdef);

      if (dfile.exists ()) 

      {
        // The new definition is installed before validation. On failure both the config and the
        // parser are put back.
        Mapper.config.setDef(cdef);
        Mapper.csp = new CSParser ();
        try 

        {
          Mapper.csp.loadDefinition (dfile.toString ());
        } 

        catch (Exception ex) {
          Mapper.csp.setErrorString (ex.toString ());
        }

        if (!Mapper.csp.isValid ()) 

        {
          String err = Mapper.csp.getErrorString ();
          Mapper.config.setDef(old_def);
          Mapper.csp = old_csp;
          JOptionPane.showMessageDialog (Mapper.getFrame(),Mapper.res.getString("defErr1")+err);
          return false;
        }
        // The old parser is disposed only once the new one is valid.
        if (old_csp != null) 
          old_csp.dispose ();

        Mapper.csp.setContentDir (Mapper.config.getContentDir ());
        setTitle (MasterTitle+" - "+ Mapper.csp.getID ());
        loadDescFile ();
        saveConfig ();
        SendMsg.csDef (null);
        return true;  // and if the def loaded, get out of here
      } 

      else 

      {
        boolean okay = false;

        if (cdef.endsWith (".kwdef")) 

        {
          // Cuts at the first ".kwd", for example "fantasy.kwdef" becomes "fantasy.xml". This name
          // is loaded as given, not from the working directory.
          cdef = cdef.substring (0, cdef.indexOf (".kwd")) + ".xml";  // convert kwdef to xml
          Mapper.config.setDef(cdef);
          Mapper.csp = new CSParser ();
          try 

          {
            Mapper.csp.loadDefinition (cdef);
          } 

          catch (Exception ex) {
            Mapper.csp.setErrorString (ex.toString ());
          }

          if (Mapper.csp.isValid ()) 

          {
            okay = true;
            Mapper.csp.setContentDir (Mapper.config.getContentDir ());
            if (old_csp != null) 
              old_csp.dispose ();

          }
        }
        if (!okay) 

        {
          JOptionPane.showMessageDialog (Mapper.getFrame(),cdef + "?  "+ Mapper.res.getString("fnf2"));
          return false;
        }
      }
    } 

    else if (r == 1 && allow_switch || r == 0 && !allow_switch) 

    {
      Object opt2[] = new Object [] {Mapper.res.getString("conv"),Mapper.res.getString("canLoad")};
      Object msg[] = new Object []{Mapper.res.getString("convMsg")};

      int r2 = JOptionPane.showOptionDialog (Mapper.getFrame(),msg,Mapper.res.getString("confConv"),JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null, opt2,opt2[0]);

      if (r2 == 0) 

      {
        // Only a valid definition in the working directory supplies a convert tag. A load or
        // validity failure returns false.
        File dfile = new File (MyProps.getWorkingDir (), cdef);
        if (dfile.exists ()) 

        {
          CSParser csp = new CSParser ();
          try 

          {
            csp.loadDefinition (dfile.toString ());
          } catch (Exception ex) {
            return false;
          }
          if (!csp.isValid ()) 

            return false;

          // The current parser keeps running and is tagged with the file's definition tag.
          Mapper.csp.setConvertTag (csp.getDefTag ());
        }
        return true;
      }
    }
    return false;
  }

  // ------------------------------------------------------
  // Reads the campaign tree, or icons being imported, from xml and
  // attaches them below rbi.  Throws if the user cancels the load
  // or rejects the definition check.
  public void readTree (BaseIcon rbi,boolean importing_icons, XMLReadUtil xml) throws ParseException, Exception

  {
    // In demo mode, nothing is read unless loadingDemo is set.
    if (Mapper.isDemo2() && !loadingDemo) 

      return;

    xml.pushXMLBuffer();

    BaseIcon bi = null;
    String token;
    // Keyed by the ids read from this file only. Parent, owner and duplicate lookups cannot see
    // icons loaded by an earlier read.
    HashMap<Long,BaseIcon>  ticons = new HashMap<>();

    // Progress runs from 0 to the buffer length and tracks the read position.
    loadPM = new ProgressMonitor (this,"Loading Campaign...","Initializing",0,xml.getBufferLen ());
    loadPM.setMillisToDecideToPopup (100);

    // The loop exits on cancel. The check after the loop turns that into an exception.
    while ((token = xml.nextToken ()) != null && !loadPM.isCanceled ()) 

    {
      loadPM.setProgress (xml.getBufferPos ());

      if (token.equals ("def-name")) 

      {
        loadPM.setNote ("Processing definition");
        String s = xml.tokenValue ();
        // With o null there is no apply-to-all box. Switching is offered only for a full load, not
        // while importing.
        if (!checkDef (!importing_icons,null,s,xml.getFileName ())) 

          throw new Exception ("Load cancelled");

      }

      else if (token.equals ("calendar")) 

      {
        loadPM.setNote ("Processing calendar");
        mapper.calIcon = new NewCalIcon2 ();
        mapper.calIcon.readXML (xml);

      }

      else if (token.equals ("greeting-image")) 
      {
        greetingImage = FileUtil.addContent (xml.tokenValue ());
      }

      else if (token.equals ("greeting-sound")) 
      {
        greetingSound = FileUtil.addContent (xml.tokenValue ());
      }

      else if (token.equals ("greeting-msg")) 
      {
        greetingMsg = xml.tokenValue ();
      } 

      else if (token.equals ("campaign")) 
        bi = new CampaignIcon ();
      else if (token.equals ("adventure")) 
        bi = new AdventureIcon ();
      else if (token.equals ("map")) 
        bi = new MapIcon ();
      else if (token.equals ("character")) 
        bi = new  CharacterIcon () ;
      else if (token.equals ("item")) 
        bi = new ItemIcon ();
      else if (token.equals ("image")) 
        bi = new ImgIcon ();
      else if (token.equals ("sound")) 
        bi = new SoundIcon  ();
      else if (token.equals ("doc")) 
        bi = new DocIcon ();
      else if (token.equals ("note")) 
        bi = new NoteIcon ();
      else if (token.equals ("movie")) 
        bi = new MovieIcon ();
      else if (token.equals ("url")) 
        bi = new UrlIcon ();
      else if (token.equals ("maplink")) 
        bi = new MapLinkIcon ();
      else if (token.equals ("folder")) 
        bi = new FolderIcon ();

      else if (token.equals ("target-info")) 

      {
        loadPM.setNote ("Processing targeting information");
        xml.pushXMLBuffer();
        BaseIcon tbi = null;

        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("targeter")) 

          {
            // The targeter must already be in the tree. If it is missing, tbi stays null and the
            // first target throws.
            tbi = findIconInTree (xml.tokenValueAsLong ());

            continue;

          }

          else if (token.equals ("targets")) 

          {
            xml.pushXMLBuffer();
            while ((token = xml.nextToken ()) != null) 

            {
              if (token.equals ("target")) 

              {
                long l = xml.tokenValueAsLong ();
                BaseIcon xbi = findIconInTree (l);
                // Throws when either end of the target link is missing.
                if (xbi != null && tbi != null) 

                  tbi.addTargetQuiet(xbi);

                else
                  throw new ParseException ("Could not find target: "+l);

                continue;
              }
              xml.tokenSkip();
            }
            if (!xml.isValid()) 

              throw new ParseException (xml.getErrorString());

            xml.popXMLBuffer();

            continue;
          }
          xml.tokenSkip();
        }
        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();

      }

      else if (token.equals ("battle-bar")) 

      {
        loadPM.setNote ("Processing combat information");
        Mapper.roundPanel = new RoundPanel();
        Mapper.roundPanel.readXML(xml);
      }

      else if (token.equals("dm-note")) 

      {
        dmNoteText.addNote(true,"DM Notes",xml.tokenValue());
      }

      else if (token.equals("dm-notes")) 

      {
        xml.pushXMLBuffer();
        ArrayList al = new ArrayList();
        while ((token = xml.nextToken()) != null) 

        {
          if (token.equals("note")) 

          {
            xml.pushXMLBuffer();
            String title = null,note = null;
            while ((token = xml.nextToken()) != null) 

            {
              if (token.equals("title")) 

              {
                title = xml.tokenValue();
                continue;
              }

              else if (token.equals("text")) 

                note = xml.tokenValue();

              else
                xml.tokenSkip();
            }
            if (!xml.isValid()) 

              throw new ParseException (xml.getErrorString());

            xml.popXMLBuffer();

            // Notes without a title are dropped. A titled note may carry a null text.
            if (title != null) 

              al.add(new Object[]{title,note});

            continue;
          }
          xml.tokenSkip();
        }
        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();

        dmNoteText.setNotes(al.toArray(),true);

      }

      else if (token.equals ("notes")) 

      {
        noteText.setText (xml.tokenValue ());
      } 

      else if (token.equals ("loaded-maps")) 

      {
        xml.pushXMLBuffer();
        // Loaded maps are appended across reads, never cleared here. The current and md fields are
        // not set by this block.
        if (loadedMapList == null) 

          loadedMapList = new ArrayList<> ();
        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("loaded-map")) 

          {
            LoadedMap ld = new LoadedMap ();
            xml.pushXMLBuffer();

            while ((token = xml.nextToken ()) != null) 

            {
              if (token.equals ("map-id")) 

              {
                // Without a map-id element, id stays 0.
                ld.id = xml.tokenValueAsLong ();
                continue;
              }

              else if (token.equals ("bounds")) 

              {
                ld.bounds = Mapper.config.readRect (xml);
                continue;
              }

              xml.tokenSkip();

            }

            if (!xml.isValid()) 

              throw new ParseException (xml.getErrorString());

            xml.popXMLBuffer();
            loadedMapList.add (ld);
            continue;
          }

          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
      } 

      else if (token.equals ("cur-map")) 

      {
        // Only recorded here; the map is not opened by this read.
        import_cur_map_id = xml.tokenValueAsLong ();
      } 

      else if (token.equals ("chat-history")) 

      {
        loadPM.setNote ("Processing chat history");
        xml.pushXMLBuffer();
        ArrayList<ChatText>  al = new ArrayList<> ();

        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("chat-msg")) 

          {
            ChatText ct = new ChatText ();
            ct.readXML (xml);
            al.add (ct);
            continue;
          }

          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
        Mapper.chatPanel.setChatHistory (al.toArray ());
      } 

      else if (token.equals ("client-chat-history")) 

      {
        loadPM.setNote ("Processing player chat history");
        xml.pushXMLBuffer();
        ArrayList<ChatText>  al = new ArrayList<> ();

        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("chat-msg")) 

          {
            ChatText ct = new ChatText ();
            ct.readXML (xml);
            al.add (ct);

            continue;

          }
          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
        Mapper.chatPanel.setClientChatHistory (al.toArray (new ChatText [0]));

      } 

      else if (token.equals ("scripts")) 

      {
        loadPM.setNote ("Processing scripts");
        xml.pushXMLBuffer();
        if (scriptList == null) 

          scriptList = new  ArrayList<> ();

        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("script")) 

          {
            ScriptObj so = new ScriptObj ();
            so.readXML (xml);
            scriptList.add (so);

            continue;
          }
          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
      }

      else if (token.equals ("encounter-npcs")) 

      {
        loadPM.setNote ("Processing encounters");
        xml.pushXMLBuffer();
        while ((token = xml.nextToken ()) != null) 

        {
          if (token.equals ("character")) 

          {
            // Requires npcRoot to be set already, so an npc root must precede this block in the
            // file.
            bi = new CharacterIcon ();
            bi.readXML (xml);
            addIconToTable (bi);
            npcRoot.add (bi);
            continue;
          }

          xml.tokenSkip();
        }

        if (!xml.isValid()) 

          throw new ParseException (xml.getErrorString());

        xml.popXMLBuffer();
        // Reset so the generic icon step below does not read or attach this NPC a second time;
        // encounter NPCs have already gone under npcRoot.
        bi = null;

      }



      else 
        xml.tokenSkip();

      // Checked after every top-level token, so a parse error stops the load before the icon is
      // attached.
      if (!xml.isValid()) 

        throw new ParseException (xml.getErrorString());

      if (bi != null) 

      {
        bi.readXML (xml);

        BaseIcon tbi = ticons.get (bi.getId ());
        // A repeated id within one file gets a fresh id. Children naming the old id in
        // temp_parent_node still resolve to the first icon stored under it.
        if (tbi != null)           

          bi.setId ();               // duplicate id, give this icon a new one

        ticons.put (bi.getId (),bi);
        // Immutable icons are the fixed roots. Their type code selects the root field they fill:
        // 110 maps, 120 adventure, 140 items, 150 chars, 160 npcs, 170 docs, 172 urls, 177 movies,
        // 180 images, 190 sounds.
        if (!bi.isMutable ()) 

        {
          switch (bi.getType ()) 

          {

            case 110: 
              mapRoot = bi; 
              break;

            case 120: 
              adventureRoot = bi; 
              break;

            case 140: 
              itemRoot = bi; 
              break;

            case 150: 
              charRoot = bi; 
              break;

            case 160: 
              npcRoot = bi; 
              break;

            case 170: 
              docRoot = bi; 
              break;

            case 172: 
              urlRoot = bi; 
              break;

            case 177: 
              movieRoot = bi; 
  			break;

            case 180: 
              imageRoot = bi; 
              break;

            case 190: 
              soundRoot = bi; 
              break; 

          }

          rbi.add (bi);
          // Later fixed roots are attached under the campaign icon instead of under the original
          // rbi.
          if (bi.isCampaign ()) 

          {
            rbi = bi;
            bi.setMutable (true);
          }
        } else 

        {
          loadPM.setNote ("Processing "+bi.currentName ());
          addIconToTable (bi);

          // temp_parent names the owning icon, which receives this one through addItem.
          // temp_parent_node, below, names the tree or map parent.
          if (bi.temp_parent != 0) 

          {
            BaseIcon pbi = ticons.get (bi.temp_parent);
            if (pbi != null) 

              pbi.addItem (bi);
          }

          BaseIcon pbi = ticons.get (bi.temp_parent_node);
          if (pbi != null) 

          {
            if (pbi.isMap()) 

            {
              pbi.getParentMap().AddIconFromFile (bi);
              // Imported icons are placed at the map's last mouse position. They are announced
              // with newItem, then moveItem.
              if (importing_icons) 

              {
                bi.setMapLocation(new Point (pbi.getParentMap().iconMouseX,pbi.getParentMap().iconMouseY));
                bi.setLocation(bi.getScreenLocation ());
                SendMsg.newItem(pbi.getParentMap(),bi,false);
                SendMsg.moveItem(null,bi);
              }
            }

            else if (pbi.isFolder()) 

            {
              MapDisplay  folderParentMap = getFolderParentMap(pbi);
              if (folderParentMap != null) 

                folderParentMap.AddIconFromFile (bi);

            }
            // Tree membership is separate from map placement, so an icon that is not shown in the
            // tree is still placed on its map.
            if (bi.showInTree ()) 

              pbi.add (bi);

          } 

          else if (rbi != null) 

          {  // add the icon to the root node and, if the root is a map, to that map too
            if (rbi.isMap()) 

            {
              rbi.getParentMap().AddIconFromFile (bi);
              if (importing_icons) 

              {
                bi.setMapLocation(new Point (rbi.getParentMap().iconMouseX,rbi.getParentMap().iconMouseY));
                bi.setLocation(bi.getScreenLocation ());
                SendMsg.newItem(rbi.getParentMap(),bi,false);
                SendMsg.moveItem(null,bi);
              }
            }

            if (bi.showInTree ()) 
              rbi.add (bi);
          }

          // Sheet panels are added here only when importing. For a full load, postLoad adds them
          // in its walk over the whole tree.
          if (importing_icons) 

          {
            if (bi.displayCharSheet()) 
              bi.addSheetPanel();
          }
        }
        bi = null;
      }
    }
    // On cancel the buffer pushed at the start is not popped before the exception.
    if (!loadPM.isCanceled ()) 

    {
      loadPM.close ();
      if (!xml.isValid()) 

        throw new ParseException (xml.getErrorString());

      xml.popXMLBuffer();
    } 

    else
      throw new Exception ("Load cancelled");

  }

}
// of TopLevel.java
