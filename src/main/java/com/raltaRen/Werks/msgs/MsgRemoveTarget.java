/*
 * Carries a source and a target icon id and drops the targeting link between them, with different
 * behaviour on each side. On a player, both icons are looked up on the current map, and the link
 * is removed only if both are found. Otherwise both are looked up globally. Only if the source
 * still targets the target is an undo entry pushed, the link removed and a chat message sent to
 * master and players. The ids are serialized source first, then target.
 */
package com.raltaRen.Werks.msgs;

import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MsgRemoveTarget extends MsgBase {
    Long src_id;
    Long target_id;

    public MsgRemoveTarget() {
        super();
    }

    public MsgRemoveTarget(long src_id, long target_id) {
        super();
        this.src_id = src_id;
        this.target_id = target_id;
    }

    public String toString() {
        return "RemoveTarget: src=" + src_id + " target=" + target_id;
    }

    public void process() {
        MapDisplay map;

        if (isPlayer()) {
            map = Mapper.getCurrentMap();
            if (map != null) {
                // Lookups are limited to the current map, so ids that belong to another map are
                // ignored without any message.
                BaseIcon bi = map.findIcon(src_id.longValue());
                BaseIcon tbi = map.findIcon(target_id.longValue());
                if (bi != null && tbi != null)
                    bi.removeTarget(tbi);
            }
        } else {
            BaseIcon s_bi = Mapper.findIcon(src_id);
            BaseIcon t_bi = Mapper.findIcon(target_id);
            if (s_bi != null && t_bi != null) {
                // Names are taken with getName(true) before the link is removed, and only the
                // player text below uses them.
                String sname = s_bi.getName(true);
                String tname = t_bi.getName(true);
                if (s_bi.targets(t_bi)) {
                    // The undo entry is pushed before removal. Its payload is a one-element array
                    // that wraps the {source, target} pair.
                    Mapper.undo.push(Undo.UT_RemoveTarget,
                                     new Object[] {
                                     new Object[] {s_bi, t_bi}});
                    s_bi.removeTarget(t_bi);
                    ChatMsg msg = new ChatMsg();
                    msg.setIcon(s_bi);
                    msg.setCw(client);
                    msg.setMasterMsg(s_bi.currentName() +
                                       " " +
                                       Mapper.res.getString("noTarget") +
                                       t_bi.currentName() + ".");

                    msg.setToMaster(true);
                    msg.setToPlayers(true);
                    // setPlayerMsg is called only when either name is "???". In every other case
                    // only the master text is set here, even though toPlayers is true.
                    if (tname.equals("???") || sname.equals("???")) {
                        msg.setPlayerMsg(sname +
                                           " " +
                                           Mapper.res.getString("noTarget") +
                                           tname + ".");
                    }
                    msg.send();
                }
            }
        }
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        printClassName();

        // Reads in the same order that writeObject writes: source first, then target.
        src_id = (Long) ois.readObject();
        target_id = (Long) ois.readObject();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(src_id);
        oos.writeObject(target_id);
    }
}
