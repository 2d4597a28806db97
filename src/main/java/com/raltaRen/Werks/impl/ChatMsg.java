/*
 * Gathers the parts of one chat message through setters and delivers them with send. The
 * raltaRen.isMaster system property splits send. On the master side it logs text through TopLevel
 * and may show an HPanim animation by the icon. When players are addressed it also sends an
 * animation message through SendMsg and logs it via playerChatMsg. On the client side everything
 * goes to ClientTop.sendChatMsg. Setters may be called in any order, but send reads the fields as
 * they stand and writes defaults back into color, cw, icon and sometimes animMsg.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.HPanim;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;

public class ChatMsg {

   private ClientWorker cw;

   /**
    * -1 means no id; send looks the icon up by this id only when no icon was set directly.
    */
   private long iconId = -1;
   private BaseIcon icon;

   /**
    * When set, TopLevel is told to ignore the chatter for the length of send and is reset at the
    * end.
    */
   private boolean ignoreChatter;
   private boolean chatAs;
   private boolean special;

   private Color color;

   /**
    * masterMsg and playerMsg are the two versions of the text, and each falls back to the other
    * when absent; animMsg, if given, replaces them for the animation.
    */
   private String masterMsg;
   private String playerMsg;
   private String animMsg;

   private boolean toPlayers;
   private boolean toMaster;

   public ChatMsg() {

   }

   protected void finalize() throws Throwable {
      cw = null;
      icon = null;
      color = null;
      masterMsg = null;
      playerMsg = null;
      animMsg = null;
      super.finalize();
   }

   public void setIgnoreChatter(boolean ignoreChatter) {
      this.ignoreChatter = ignoreChatter;
   }

   public void setChatAs(boolean chat_as) {
      this.chatAs = chat_as;
   }

   /**
    * The raltaRen.isMaster system property decides whether the chatter is read from TopLevel or from
    * ClientTop. Chat-as is on whenever that window has a chatter.
    */
   public void setChatAs() {
      if (Boolean.getBoolean("raltaRen.isMaster")) {
         chatAs = TopLevel.getInstance().getChatter() != null;
      }
      else {
         chatAs = ClientTop.getInstance().getChatter() != null;
      }
   }

   public void setSpecial(boolean special) {
      this.special = special;
   }

   public void setColor(Color color) {
      this.color = color;
   }

   public void setCw(ClientWorker cw) {
      this.cw = cw;
   }

   public void setMasterMsg(String masterMsg) {
      // Empty text is stored as null, so send treats it as absent and the fallbacks pick the other
      // version.
      if (masterMsg != null && masterMsg.length() > 0) {
         this.masterMsg = masterMsg;
      }
      else {
         this.masterMsg = null;
      }
   }

   public String getMasterMsg() {
      return masterMsg;
   }

   public void setIcon(BaseIcon icon) {
      this.icon = icon;
   }

   public void setIconId(long iconId) {
      this.iconId = iconId;
   }

   public void setPlayerMsg(String playerMsg) {
      if (playerMsg != null && playerMsg.length() > 0) {
         this.playerMsg = playerMsg;
      }
      else {
         this.playerMsg = null;
      }
   }

   public void setToPlayers(boolean toPlayers) {
      this.toPlayers = toPlayers;
   }

   public void setToMaster(boolean toMaster) {
      this.toMaster = toMaster;
   }

   public void setAnimMsg(String animMsg) {
      this.animMsg = animMsg;
   }

   public void send() {

      // Nothing is sent when all three texts are null; animMsg is kept as given, so an empty one
      // still passes this test.
      if (masterMsg != null || playerMsg != null || animMsg != null) {

         // The lookup result is kept in the field, so later steps in this call and any later send
         // reuse it.
         if (icon == null && iconId != -1) {
            icon = Mapper.findIcon(iconId);
         }

         if (Boolean.getBoolean("raltaRen.isMaster")) {
            TopLevel tl = TopLevel.getInstance();
            if (ignoreChatter) {
               tl.ignoreChatter(true);
            }
            // Missing colour and client default to the master's own, and are stored so both
            // branches below use the same values.
            if (color == null) {
               color = tl.getChatColour();
            }
            if (cw == null) {
               cw = tl.masterClient;
            }

            if (toMaster) {
               // A failure in the master log goes to Mapper.updateDebug, so the animation and the
               // player send still run.
               try {
                  tl.masterChatMsg(cw, icon, chatAs, special, color, masterMsg != null ? masterMsg : playerMsg, toPlayers);
               }
               catch (Exception ex) {
                  Mapper.updateDebug(ex);
               }

               // An explicit animMsg shows for 1500 ms; otherwise the text stays for the
               // configured chat removal delay, e.g. a delay of 5 gives 5000 ms.
               int duration = 1500;
               String tanimMsg = animMsg;
               if (animMsg == null || animMsg.length() == 0) {
                  tanimMsg = masterMsg != null ? masterMsg : playerMsg;
                  duration = Mapper.config.getChatRemovalDelay() * 1000;
                  // For an emote, the text from the first space on is kept, space included, behind
                  // an underlined italic speaker. For example "E waves" with icon "Orc" and client
                  // "Ann" becomes "<i><u>Orc (Ann)</u></i>  waves".
                  if (tl.hasEmote(tanimMsg)) {
                     String ttanimMsg = tanimMsg.substring(tanimMsg.indexOf(' '));
                     tanimMsg = "<i><u>";
                     if (icon != null) {
                        tanimMsg += icon.getName(false) + " (" + cw.getName() + ")";
                     }
                     else {
                        tanimMsg += cw.getName();
                     }
                     tanimMsg += "</u></i> " + ttanimMsg;
                  }
                  else {
                     // Plain text with no icon gets the client's name as speaker; text tied to an
                     // icon is left unchanged.
                     if (icon == null) {
                        tanimMsg = "<i><u>" + cw.getName() + "</u></i> " + tanimMsg;
                     }
                  }
               }
               // The local copy tanimMsg leaves the animMsg field untouched for the player branch
               // below.
               if (Mapper.config.showRollsByIcons() && tanimMsg != null) {
                  new HPanim(icon, color, tanimMsg, duration);
               }
            }
            if (toPlayers) {
               // Unlike the master branch, this writes the built text into the animMsg field, so a
               // second send on this object reuses it.
               if (animMsg == null || animMsg.length() == 0) {
                  // showDmRolls sets which version players see: the master text first when on, the
                  // player text first when off.
                  if (Mapper.config.showDmRolls()) {
                     animMsg = masterMsg != null ? masterMsg : playerMsg;
                  }
                  else {
                     animMsg = playerMsg != null ? playerMsg : masterMsg;
                  }
                  if (tl.hasEmote(animMsg)) {
                     String ttanimMsg = animMsg.substring(animMsg.indexOf(' '));
                     animMsg = "<i><u>";
                     if (icon != null) {
                        animMsg += icon.getName(false) + " (" + cw.getName() + ")";
                     }
                     else {
                        animMsg += cw.getName();
                     }
                     animMsg += "</u></i> " + ttanimMsg;
                  }
                  else {
                     if (icon == null) {
                        animMsg = "<i><u>" + cw.getName() + "</u></i> " + animMsg;
                     }
                  }
               }
               if (animMsg != null && animMsg.length() > 0) {
                  SendMsg.chatMsg(icon, color, animMsg, toPlayers, true);
               }
               try {
                  // Logs the player message with the same preference used for animMsg above.
                  if (Mapper.config.showDmRolls()) {
                     tl.playerChatMsg(cw, icon, chatAs, special, color, masterMsg != null ? masterMsg : playerMsg, toPlayers);
                  }
                  else {
                     tl.playerChatMsg(cw, icon, chatAs, special, color, playerMsg != null ? playerMsg : masterMsg, toPlayers);
                  }
               }
               catch (Exception ex) {
                  Mapper.updateDebug(ex);
               }
            }
            // Undoes the ignoreChatter call made at the start of this branch.
            if (ignoreChatter) {
               tl.ignoreChatter(false);
            }
         }
         else {
            // Players with no player text are given the master text.
            if (toPlayers && playerMsg == null) {
               playerMsg = masterMsg;
            }

            if (color == null) {
               color = ClientTop.getInstance().getChatColour();
            }
            // The client sends an animation only for an explicit, non-empty animMsg; it never
            // builds one from the chat text.
            if (animMsg != null && animMsg.length() > 0) {
               SendMsg.chatMsg(icon, color, animMsg, toPlayers, true);
            }
            ClientTop.getInstance().sendChatMsg(icon, chatAs, special, color, masterMsg, playerMsg, toPlayers);
         }
      }
   }
}
