package com.raltaRen.Werks.gui;

import com.raltaRen.Werks.comm.BonjourUpdate;
import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.gui.components.MyTabPane;
import com.raltaRen.Werks.gui.panels.CharSheetPanel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.CampaignTreeModel;
import com.raltaRen.Werks.impl.Game;
import com.raltaRen.Werks.parser.DiceParser;
import com.raltaRen.Werks.script.ScriptObj;
import com.raltaRen.Werks.script.pub.CalendarEvent;
import com.raltaRen.Werks.script.pub.CalendarListener;
import com.raltaRen.Werks.script.pub.ClientEvent;
import com.raltaRen.Werks.script.pub.ClientListener;
import com.raltaRen.Werks.script.pub.CombatEvent;
import com.raltaRen.Werks.script.pub.CombatListener;
import com.raltaRen.Werks.script.pub.IconEvent;
import com.raltaRen.Werks.script.pub.IconListener;
import com.raltaRen.Werks.script.pub.MapEvent;
import com.raltaRen.Werks.script.pub.MapListener;
import com.raltaRen.Werks.script.pub.ScriptEvent;
import com.raltaRen.Werks.script.pub.ScriptListener;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import java.awt.Component;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Main client frame. It owns the map tab pane and the campaign tree model, runs the game discovery
 * threads, and dispatches script events to registered listeners.
 */
public class ClientTop extends MyFrame implements KeyListener {
    public MapDisplay map;
    public JTabbedPane mapPane = new MyTabPane();
    final CampaignTreeModel ctm = new CampaignTreeModel(null, false);
    Thread multicastThread;
    Thread pubGameThread;
    /**Don't finish threads, just suspend execution.**/
    boolean suspend_thread;
    private ArrayList<Component> externalMapPanes = new ArrayList<Component>();
    private final Map<String,String> cachedFiles =
        Collections.synchronizedMap(new HashMap<String,String>());
    private MulticastSocket multicastSocket;
    /**
     * Shared between the discovery threads and readers, hence synchronized. Readers that iterate
     * should hold the list's lock.
     */
    protected final List<Game> multicastList = Collections.synchronizedList(new ArrayList<Game>());
    protected final List<Game> pubGameList = Collections.synchronizedList(new ArrayList<Game>());
    private EventListenerList listenerList = new EventListenerList();
    private ArrayList scriptList = new ArrayList();

    /**
     * Stops discovery by nulling the thread fields. Each loop tests its own field on every pass.
     */
    private void stopMulticastJob() {
        if (Mapper.haveBonjour) {
            ((BonjourUpdate)Mapper.bonjourUpdate).finish();
        }
        // Reset so the next started loops poll at the normal rate.
        suspend_thread = false;
        if (multicastThread != null) {
            // Clearing the field first makes the loop test fail. Closing the socket then unblocks
            // a pending receive with an IOException. Because multicastSocket is already null, the
            // thread skips leaveGroup and final cleanup. The 100 ms sleep gives it time to exit.
            multicastThread = null;
            MulticastSocket ms = multicastSocket;
            multicastSocket = null;
            if (ms != null) {
                try {
                    ms.close();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        if (pubGameThread != null) {
            Thread t = pubGameThread;
            pubGameThread = null;
            // interrupt() wakes the poller from its sleep, so it sees the null field without
            // waiting up to 5 s, or 50 s while suspended.
            t.interrupt();
        }
    }

    /**
     * Always stops first, so at most one thread of each kind runs. The LAN listener starts only
     * when Bonjour is not configured. The public list poller always starts.
     */
    private void startMulticastJob() {
        stopMulticastJob();
        if (!Mapper.config.useBonjour()) {
            Runnable r = new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    InetAddress group = null;
                    try {
                        group = InetAddress.getByName("228.5.6.7");
                        multicastSocket = new MulticastSocket(Mapper.config.getMulticastPort());
                        multicastSocket.joinGroup(group);
                    } catch (IOException ex) {
                        // On failure the listener thread ends after the dialog. The public list
                        // poller below still starts.
                        JOptionPane.showMessageDialog(
                                Mapper.getFrame(),
                                "Error creating multicast socket:\n" +
                                ex + "\nPerhaps try a different port.");
                        return;
                    }
                    Game game;
                    int lidx, idx, sleep_time;
                    while (multicastThread != null) {
                        // 3 s between receives, 30 s while suspended. A suspended pass skips
                        // receive and keeps the list as it is.
                        sleep_time = 3000;
                        if (suspend_thread) {
                            sleep_time *= 10;
                        } else {
                            // The list is cleared before every receive, so it holds at most the
                            // latest announcement.
                            multicastList.clear();
                            try {
                                // Packets longer than 1000 bytes are truncated. getLength() gives
                                // the bytes actually received.
                                byte[] buf = new byte[1000];
                                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                                multicastSocket.receive(dp);
                                game = new Game();
                                game.setTime(System.currentTimeMillis());
                                game.setHost(dp.getAddress().getHostAddress());
                                game.setLocal(true);

                                // Announcement format is tab-terminated fields: port, description,
                                // game system, current players, max players, locked flag, then
                                // optional version and id. For "4000\tMy
                                // game\tD20\t2\t6\tfalse\t", lidx=0 and idx=4 give port "4000",
                                // then lidx=5 starts the description.
                                String msg = new String(dp.getData(), 0, dp.getLength());
                                lidx = 0;
                                idx = msg.indexOf('\t', lidx);
                                // port
                                try {
                                    // A field with no closing tab makes idx -1, and substring
                                    // throws IndexOutOfBoundsException. Here the generic catch's
                                    // continue drops the packet and goes straight back to the loop
                                    // test, skipping the 3 s sleep. A non-numeric port only leaves
                                    // the port unset.
                                    game.setPort(Integer.parseInt(msg.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                } catch (Exception eeee) {
                                    // malformed packet, skip it
                                    continue;
                                }
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // desc
                                game.setDesc(msg.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // game
                                game.setGameSystem(msg.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // current players
                                try {
                                    game.setCurPlayers(Integer.parseInt(msg.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // max players
                                try {
                                    game.setMaxPlayers(Integer.parseInt(msg.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // password
                                game.setLocked(msg.substring(lidx, idx).equals("true"));
                                lidx = idx + 1;
                                idx = msg.indexOf('\t', lidx);
                                // version
                                if (idx > -1) {
                                    try {
                                        game.setVersion(Integer.parseInt(
                                                        msg.substring(lidx, idx)));
                                    } catch (NumberFormatException NFEe) {
                                    }
                                    lidx = idx + 1;
                                }
                                idx = msg.indexOf('\t', lidx);
                                // id
                                if (idx > -1) {
                                    game.setID(msg.substring(lidx, idx));
                                    lidx = idx + 1;
                                }
                                // Refreshes any stored server entry before the game is listed.
                                Mapper.config.updateServerFromList(game);
                                multicastList.add(game);
                            } catch (IndexOutOfBoundsException | NumberFormatException malformed) {
                                // malformed packet, skip it
                            } catch (IOException exz) {
                                // On a receive error the group is left, but the socket stays open
                                // and the loop keeps going.
                                if (multicastSocket != null) {
                                    try {
                                        multicastSocket.leaveGroup(group);
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                        try {
                            Thread.sleep(sleep_time);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Cleanup after the loop. It is skipped when stopMulticastJob has already
                    // closed and nulled the socket.
                    if (multicastSocket != null) {
                        try {
                            multicastSocket.leaveGroup(group);
                            multicastSocket.close();
                            multicastSocket = null;
                        } catch (IOException e) {
                        }
                    }
                }
            };
            multicastThread = new Thread(r);
            multicastThread.setPriority(Thread.MIN_PRIORITY);
            multicastThread.setName("MulticastJob");
            multicastThread.start();
        }

        // Polls a newline-separated list every 5 s, or 50 s while suspended. Each line holds
        // tab-terminated host, port, description, system, current players, max players, locked
        // flag, then optional version, online and id.
        Runnable r = new Runnable() {
            public void run() {
                int lidx, idx, olidx, oidx, sleep_time;
                String msg, msg2;
                Game game;
                while (pubGameThread != null) {
                    sleep_time = 5000;
                    if (suspend_thread) {
                        sleep_time *= 10;
                    } else {
                        try {
                            URL url =
                                new URL("http://games.example/scripts/get_ml2.pl");

                            InputStream is = url.openStream();
                            // One read into a buffer sized by available(). Only the bytes readable
                            // at that moment are parsed.
                            byte[] b = new byte[is.available()];
                            is.read(b);
                            msg = new String(b);

                            olidx = 0;
                            // The list is cleared only after the stream opens, so a connection
                            // failure keeps the previous list. A malformed line ends parsing for
                            // this pass, and lines parsed before it stay listed.
                            pubGameList.clear();
                            // A final line without a trailing '\n' is ignored.
                            while ((oidx = msg.indexOf('\n', olidx)) != -1) {
                                msg2 = msg.substring(olidx, oidx);
                                game = new Game();
                                lidx = 0;
                                olidx = oidx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // host
                                game.setHost(msg2.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // port
                                try {
                                    game.setPort(Integer.parseInt(msg2.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // desc
                                game.setDesc(msg2.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // game
                                game.setGameSystem(msg2.substring(lidx, idx));
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // current players
                                try {
                                    game.setCurPlayers(Integer.parseInt(msg2.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // max players
                                try {
                                    game.setMaxPlayers(Integer.parseInt(msg2.substring(lidx, idx)));
                                } catch (NumberFormatException NFEe) {
                                }
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // password
                                game.setLocked(msg2.substring(lidx, idx).equals("true"));
                                lidx = idx + 1;
                                idx = msg2.indexOf('\t', lidx);
                                // version
                                if (idx > -1) {
                                    try {
                                        game.setVersion(
                                            Integer.parseInt(msg2.substring(lidx, idx)));
                                    } catch (NumberFormatException NFEe) {
                                    }
                                    lidx = idx + 1;
                                }
                                idx = msg2.indexOf('\t', lidx);
                                // online
                                if (idx > -1) {
                                    try {
                                        // Online only when the field is exactly the number 1.
                                        game.setOnline(Integer.parseInt(
                                            msg2.substring(lidx, idx)) == 1);
                                    } catch (NumberFormatException NFEe) {
                                    }
                                    lidx = idx + 1;
                                }
                                idx = msg2.indexOf('\t', lidx);
                                // id
                                if (idx > -1) {
                                    game.setID(msg2.substring(lidx, idx));
                                    lidx = idx + 1;
                                }
                                // Refreshes any stored server entry before the game is listed.
                                Mapper.config.updateServerFromList(game);
                                pubGameList.add(game);
                            }
                        } catch (MalformedURLException MUEe) {
                        } catch (IOException IOEe) {
                        } catch (IndexOutOfBoundsException | NumberFormatException malformed) {
                            // malformed list entry, skip the rest
                        }
                    }
                    try {
                        Thread.sleep(sleep_time);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        pubGameThread = new Thread(r);
        pubGameThread.setPriority(Thread.MIN_PRIORITY);
        pubGameThread.setName("PublicGameJob");
        pubGameThread.start();

        if (Mapper.config.checkForUpdates()) {
            // we do this last
            r = new Runnable() {
                public void run() {
                    try {
                        // Delays the update check 3 s on its own thread so startup work goes
                        // first.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    Mapper.getInstance().checkForUpdate(false);
                }
            };
            Thread upthread = new Thread(r);
            upthread.setPriority(Thread.MIN_PRIORITY);
            upthread.setName("UpdateJob");
            upthread.start();
        }
    }

    /**
     * EventListenerList silently ignores a null listener.
     */
    public final void addClientEventListener(ClientListener l) {
        listenerList.add(ClientListener.class, l);
    }

    public void removeClientEventListener(ClientListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(ClientListener.class, l);
    }

    public final void addMapEventListener(MapListener l) {
        listenerList.add(MapListener.class, l);
    }

    public void removeMapEventListener(MapListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(MapListener.class, l);
    }

    public final void addCalendarEventListener(CalendarListener l) {
        listenerList.add(CalendarListener.class, l);
    }

    public void removeCalendarEventListener(CalendarListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(CalendarListener.class, l);
    }

    public final void addScriptListener(ScriptListener l) {
        listenerList.add(ScriptListener.class, l);
    }

    public void removeScriptListener(ScriptListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(ScriptListener.class, l);
    }

    public final void addCombatListener(CombatListener l) {
        listenerList.add(CombatListener.class, l);
    }

    public void removeCombatListener(CombatListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(CombatListener.class, l);
    }

    public final void addIconListener(IconListener l) {
        listenerList.add(IconListener.class, l);
    }

    public void removeIconListener(IconListener l) {
        if (l == null || listenerList == null) {
            return;
        }
        listenerList.remove(IconListener.class, l);
    }

    public void fireEvent(EventObject event) {
        fireEvent(event, listenerList);
    }

    /**
     * EventListenerList stores (class, listener) pairs, hence the step of 2. Walking from the last
     * pair notifies the most recently added listener first. A listener gets an event only if it
     * was registered under the class matching the event's type. A null event is ignored.
     */
    private void fireEvent(EventObject event, EventListenerList l) {
        if (event == null) {
            return;
        }
        // Guaranteed to return a non-null array
        Object[] listeners = l.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if ((event instanceof ClientEvent) &&
                (listeners[i] == ClientListener.class)) {
                ((ClientListener)listeners[i + 1]).clientAction(
                    (ClientEvent)event);
            } else if ((event instanceof MapEvent) &&
                (listeners[i] == MapListener.class)) {
                ((MapListener)listeners[i + 1]).mapAction(
                    (MapEvent)event);
            } else if ((event instanceof CalendarEvent) &&
                (listeners[i] == CalendarListener.class)) {
                ((CalendarListener)listeners[i + 1]).calendarAction(
                    (CalendarEvent)event);
            } else if ((event instanceof ScriptEvent) &&
                (listeners[i] == ScriptListener.class)) {
                ((ScriptListener)listeners[i + 1]).scriptAction((ScriptEvent)event);
            } else if ((event instanceof CombatEvent) &&
                (listeners[i] == CombatListener.class)) {
                ((CombatListener)listeners[i + 1]).combatAction((CombatEvent)event);
            } else if ((event instanceof IconEvent) &&
                (listeners[i] == IconListener.class)) {
                ((IconListener)listeners[i + 1]).iconAction((IconEvent)event);
            }
        }
    }

    public ArrayList getScripts() {
        return scriptList;
    }

    public void setScripts(ArrayList al) {
        scriptList = al;
    }

    public boolean scriptAssigned(ScriptObj so) {
        ScriptObj tso;
        Iterator it = scriptList.iterator();
        while (it.hasNext()) {
            tso = (ScriptObj)it.next();
            if (tso.equals(so)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes and disposes only the first equal script. Later duplicates stay.
     */
    public void removeScript(ScriptObj so) {
        ScriptObj tso;
        Iterator it = scriptList.iterator();
        while (it.hasNext()) {
            tso = (ScriptObj)it.next();
            if (tso.equals(so)) {
                it.remove();
                tso.dispose();
                return;
            }
        }
    }

    /**
     * The case is chosen by the arguments. With both null it is a global script: it leaves the
     * list and its file is deleted. With md non-null it is removed from map and the file is kept.
     * Otherwise it is removed from every playable icon and its file is deleted.
     */
    public void deleteScript(ScriptObj so, MapDisplay md, BaseIcon bi) {
        Mapper.removeScript(so);
        String scriptDir = MyProps.getWorkingDir() + "/scripts";
        if (md == null && bi == null) {
            // global script
            removeScript(so);
            File f = new File(scriptDir, so.getFileName());
            if (f.exists()) {
                f.delete();
            }
            return;
        } else if (md != null) {
            // map script
            map.removeScript(so);
            return;
        }
        // icon script
        BaseIcon tbi = null;
        // Visits every node from the root in getNextNode order.
        for (tbi = (BaseIcon)ctm.getRoot(); tbi != null; tbi = (BaseIcon)tbi.getNextNode()) {
            if (tbi.isPlayableIcon()) {
                tbi.removeScript(so);
            }
        }
        File f = new File(scriptDir, so.getFileName());
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Null or empty cacheFileName is ignored. A file already recorded under that key is deleted.
     * The new entry is stored with realFileName as key, and the list is saved after each change.
     */
    public final void addFileToCache(String cacheFileName, String realFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        String s = cachedFiles.get(cacheFileName);
        if (s != null) {
            File f = new File(s);
            f.delete();
        }
        cachedFiles.put(realFileName, cacheFileName);
        saveCachedFileList();
    }

    /**
     * Null or empty names return null.
     */
    public final String getFileFromCache(String n) {
        if (n == null || n.length() <= 0) {
            return null;
        }
        try {
            return cachedFiles.get(n);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * A component already added is ignored. The tab appears only once the Swing event thread runs
     * the task, although externalMapPanes changes at once.
     */
    public final void addMapPanel(String title, Icon icon, Component component, String tip) {
        if (!externalMapPanes.contains(component)) {
            externalMapPanes.add(component);
            SwingUtilities.invokeLater(
                new Runnable(){
                public void run() {
                    mapPane.addTab(title, icon, component, tip);
                }
            }
            );
        }
    }

    /**
     * The list changes at once, but the tab is removed later on the Swing event thread.
     */
    public final void removeMapPanel(Component component) {
        if (externalMapPanes.contains(component)) {
            externalMapPanes.remove(component);
            SwingUtilities.invokeLater(
                new Runnable(){
                public void run() {
                    mapPane.remove(component);
                }
            }
            );
        }
    }

    /**
     * With a master connection this always returns Mapper.csp. Otherwise it returns the selected
     * tab's sheet, or null when that tab is not a character sheet.
     */
    public CSParser getCurrentCSP() {
        if (SendMsg.getMasterConnection() != null) {
            return Mapper.csp;
        }
        Component c = mapPane.getSelectedComponent();
        if (c instanceof CharSheetPanel) {
            return ((CharSheetPanel)c).getCSP();
        }
        return null;
    }

    /**
     * Acts only on panels added through addMapPanel. The title, icon and tip are applied directly
     * to the existing tab.
     */
    public final void configureMapPanel(String title, Icon icon, Component component, String tip) {
        if (!externalMapPanes.contains(component)) {
            return;
        }
        int idx = mapPane.indexOfComponent(component);
        mapPane.setIconAt(idx, icon);
        mapPane.setTitleAt(idx, title);
        mapPane.setToolTipTextAt(idx, tip);
    }

    /**
     * With the property set to "Day 3" this returns "==== Day 3 (Real: <date>) ====\n". Without
     * it, it returns "==== <date> ====\n".
     */
    public final String getDate() {
        String real_date = new Date().toString();
        String cal_date = System.getProperty("raltaRen.calendar");
        if (cal_date != null && cal_date.length() > 0) {
            real_date = " (Real: " + real_date + ")";
        } else {
            cal_date = "";
        }
        return ("==== " + cal_date + real_date + " ====\n");
    }

    /**
     * obj needs at least 3 slots: the full result, the result and a Boolean for dice present. A
     * fourth slot, filled only when the length is exactly 4, gets the integer result. Sound is
     * turned off only when play_sound is false.
     */
    public final void parseExpr(boolean play_sound, String expr, Object[] obj) {
        DiceParser dp = new DiceParser();
        if (!play_sound) {
            dp.setPlaySound(false);
        }
        dp.parse(expr, "Plug-in");
        obj[0] = dp.getFullResult();
        obj[1] = dp.getResult();
        obj[2] = dp.hasDice();
        if (obj.length == 4) {
            obj[3] = Integer.valueOf(dp.getIntResult());
        }
    }

    /**
     * Plays sound.
     */
    public final void parseExpr(String expr, Object[] obj) {
        parseExpr(true, expr, obj);
    }
}
