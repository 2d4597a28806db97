/*
 * Manages one peer connection over object streams. The socket constructor does a connect and
 * handshake exchange, or hands file-transfer connections to a ReceiveWorker. The caller then runs
 * setup to read the peer's cached file list, and start to launch a reader thread running syncProc
 * and a writer thread running writeProc. Outgoing messages pass through outQueue, and written
 * messages that need a receipt wait in sentQueue until their receipt arrives, so reset can replay
 * them on a new worker after a reconnect. Read or write failures go to startReconnect, and a
 * shared static timer grades each client's inactivity for its status and tooltip.
 */
package com.raltaRen.Werks.comm;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.icons.ClientIcon;
import com.raltaRen.Werks.impl.ChatMsg;
import com.raltaRen.Werks.msgs.MsgBase;
import com.raltaRen.Werks.msgs.MsgCachedFiles;
import com.raltaRen.Werks.msgs.MsgConnect;
import com.raltaRen.Werks.msgs.MsgHandshake;
import com.raltaRen.Werks.msgs.MsgMoveItem;
import com.raltaRen.Werks.msgs.MsgPing;
import com.raltaRen.Werks.msgs.MsgPong;
import com.raltaRen.Werks.msgs.MsgReceipt;
import com.raltaRen.Werks.msgs.MsgReqMap;
import com.raltaRen.Werks.msgs.MsgSuspendTimer;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.Timer;

public class ClientWorker
{
    /**
     * Minutes of inactivity above which the status timer marks a client Red; the next constant is
     * the Yellow bound, so 7 idle minutes gives Yellow and 9 gives Red.
     */
    private static final int YellowThreshold = 8;
    private static final int GreenThreshold = 5;
    private Socket socket;
    private Thread readThread;
    private Thread writeThread;
    private MyInputStream inStream;
    private ObjectOutputStream outStream;
    private String hostName;
    private String name;
    private String avatar;
    private boolean noteLock;
    private MapDisplay map;
    public static enum Status { Away, Chatting, Green, Yellow, Red }
    /**
     * Filled by addToQueue from any thread and drained only by writeProc through take, which
     * blocks while the queue is empty.
     */
    private final LinkedBlockingQueue<MsgBase> outQueue = new LinkedBlockingQueue<MsgBase>();
    /**
     * Holds written messages that still await a receipt, in send order; access is guarded by
     * synchronizing on the list itself, and reset copies it into a new worker's outQueue.
     */
    private final LinkedList<MsgBase> sentQueue = new LinkedList<MsgBase>();
    private boolean valid;
    private String id_string;
    private ArrayList<CachedFile> cachedFiles = new ArrayList<CachedFile>();
    /**
     * Used as a set of icon ids: the value stored is this worker and only the key's presence is
     * checked.
     */
    private HashMap<Long, Object> cachedIcons = new HashMap<Long, Object>();
    private String cSN;
    private String cKey;
    private boolean unlicensed = true;
    /**
     * Static, so a single demo reset thread serves every worker; dispose on any worker sets it to
     * null.
     */
    private static Thread killThread;
    private Color chatColour;
    private int bytesToSend;
    private int bytesSent;
    private String tipText;
    private String text;
    private long pingSent;
    /**
     * -1 means no ping reply has been recorded, which getPingTime reports back as -1 and
     * setTipText shows as unknown.
     */
    private long pingRcvd = -1L;
    private long connectTime;
    private long lastMsgReceived;
    private boolean isClient;
    private boolean needsMap;
    private Status status = Status.Green;
    /**
     * Shared by all workers and created by the first call to start.
     */
    private static Timer statusTimer;
    private boolean masterClient;
    private boolean masterMode;
    private boolean reconnected;
    private boolean disconnected;
    private boolean reconnectInProgress;
    private boolean reconnectEnabled;
    private Timer reconnectTimer;

    @Override
    protected void finalize() throws Throwable
    {
        dispose();
        super.finalize();
    }

    /**
     * Closes the socket and drops references, including the static killThread, and stops the
     * reconnect timer. The cache fields become null, so cachedFile, receiveCachedFiles and the
     * icon cache methods cannot be used on a disposed worker.
     */
    public void dispose()
    {
        if (socket != null)
        {
            try { socket.close(); } catch (IOException e) {}
            socket = null;
        }
        inStream = null;
        outStream = null;
        hostName = null;
        name = null;
        map = null;
        outQueue.clear();
        sentQueue.clear();
        id_string = null;
        cachedFiles = null;
        cachedIcons = null;
        cSN = null;
        cKey = null;
        killThread = null;
        chatColour = null;
        tipText = null;
        text = null;
        avatar = null;
        if (reconnectTimer != null)
        {
            reconnectTimer.stop();
            reconnectTimer = null;
        }
    }

    public ClientWorker()
    {
        // The master's own worker has no socket; its id is "master" plus the current time in
        // milliseconds.
        this.id_string = "master" + System.currentTimeMillis();
    }

    /**
     * Blocks on the socket until the exchange ends. The first object must be a MsgConnect: a File
     * type moves the streams to a ReceiveWorker on a low-priority thread, and otherwise the
     * message is echoed back and a MsgHandshake is read, processed, echoed and copied from. valid
     * is set only on the last line, so every early return leaves start and syncProc doing nothing.
     */
    public ClientWorker(Socket sock)
    {
        socket = sock;
        // Starts as the resolved host name; a completed handshake replaces it with the client name
        // it carries.
        name = socket.getInetAddress().getHostName();
        hostName = socket.getInetAddress().getHostAddress();
        connectTime = System.currentTimeMillis();
        TopLevel top = TopLevel.getInstance();
        try
        {
            inStream = new MyInputStream(socket.getInputStream());
        }
        catch (IOException e)
        {
            try { socket = null; sock.close(); } catch (IOException e1) {}
            JOptionPane.showMessageDialog(top, "Error -- input:\n" + e);
            return;
        }
        try
        {
            outStream = new ObjectOutputStream(socket.getOutputStream());
        }
        catch (IOException e)
        {
            try { socket = null; sock.close(); } catch (IOException e1) {}
            JOptionPane.showMessageDialog(top, "Error -- output:\n" + e);
            return;
        }
        inStream.setClient(this);
        MsgHandshake msg;
        try
        {
            MsgConnect connectMsg = (MsgConnect)inStream.readObject();
            if (connectMsg.getType() == MsgConnect.File)
            {
                Runnable run = new Runnable()
                {
                    public void run()
                    {
                        new ReceiveWorker(socket, inStream, outStream);
                    }
                };
                Thread runThread = new Thread(run);
                runThread.setPriority(Thread.MIN_PRIORITY);
                runThread.setName("ActiveReceiveJob");
                runThread.start();
                return;
            }
            isClient = true;
            setID(connectMsg.getId());
            outStream.writeObject(connectMsg);
            outStream.flush();
            // reset clears the stream's back-reference table so an object written again later is
            // serialized with its current state rather than as a reference.
            outStream.reset();
            msg = null;
        }
        catch (Exception e)
        {
            try { socket = null; sock.close(); } catch (IOException e1) {}
            return;
        }
        try
        {
            msg = (MsgHandshake)inStream.readObject();
            msg.setClient(this);
            msg.process();
            outStream.writeObject(msg);
            outStream.flush();
            outStream.reset();
            // The processed handshake is written back before this check, so the peer receives it
            // even when the connection is refused here.
            if (!msg.validToContinue())
            {
                try { socket.close(); } catch (IOException e1) {}
                return;
            }
            id_string = msg.getClientId();
            name = msg.getClientName();
            cSN = msg.getClientSN();
            cKey = msg.getClientKey();
            avatar = msg.getAvatar();
            reconnectEnabled = msg.getReconnectEnabled();
        }
        catch (Exception e)
        {
            try { socket.close(); } catch (IOException e1) {}
            return;
        }
        valid = true;
    }

    public void setReconnectEnabled(boolean enabled)
    {
        reconnectEnabled = enabled;
    }

    public boolean reconnectEnabled()
    {
        return reconnectEnabled;
    }

    public void setMasterMode(boolean flag)
    {
        masterMode = flag;
    }

    public boolean masterMode()
    {
        return masterMode;
    }

    public boolean needsMap()
    {
        return needsMap;
    }

    public void setNeedsMap(boolean flag)
    {
        needsMap = flag;
    }

    public boolean isClient()
    {
        return isClient;
    }

    public long getConnectTime()
    {
        return connectTime;
    }

    public boolean isMasterClient()
    {
        return masterClient;
    }

    public void setMasterClient(boolean flag)
    {
        masterClient = flag;
    }

    /**
     * Must run after the constructor and before start, since it reads the next object on the
     * stream as a MsgCachedFiles. Any exception, including a bad cast, closes the socket and
     * clears valid. unlicensed is cleared only when cSN and cKey are both non-empty.
     */
    public void setup()
    {
        try
        {
            receiveCachedFiles(((MsgCachedFiles)inStream.readObject()).files);
        }
        catch (SocketException s)
        {
            try { socket.close(); } catch (IOException e1) {}
            valid = false;
            return;
        }
        catch (EOFException f)
        {
            try { socket.close(); } catch (IOException e1) {}
            valid = false;
            return;
        }
        catch (Exception e)
        {
            try { socket.close(); } catch (IOException e1) {}
            valid = false;
            return;
        }
        setTipText();
        if (cSN != null && cSN.length() > 0 && cKey != null && cKey.length() > 0)
            unlicensed = false;
    }

    /**
     * Called on a new worker that replaces old_cw after a reconnect. It copies the old worker's
     * lock, map, byte count, master mode and caches. It queues the old sentQueue ahead of the old
     * outQueue, so unconfirmed messages are written first once writeProc runs. The old socket is
     * closed with closeSocket(false), which neither removes nor disposes the old worker.
     */
    public void reset(ClientWorker old_cw)
    {
        if (reconnectTimer != null)
        {
            reconnectTimer.stop();
            reconnectTimer = null;
        }
        connectTime = System.currentTimeMillis();
        noteLock = old_cw.noteLock;
        map = old_cw.map;
        bytesSent = old_cw.bytesSent;
        masterMode = old_cw.masterMode;
        reconnected = true;
        reconnectInProgress = false;
        for (MsgBase m : old_cw.sentQueue)
            outQueue.add(m);
        for (MsgBase m : old_cw.outQueue)
            outQueue.add(m);
        cachedFiles = old_cw.cachedFiles;
        cachedIcons = old_cw.cachedIcons;
        if (old_cw.reconnectTimer != null)
        {
            old_cw.reconnectTimer.stop();
            old_cw.reconnectTimer = null;
        }
        TopLevel.getInstance().resetLocks(old_cw, this);
        old_cw.closeSocket(false);
        Mapper.getInstance().setStatusText("Connection to " + name + " re-established.");
        setTipText();
        if (cSN != null && cSN.length() > 0 && cKey != null && cKey.length() > 0)
            unlicensed = false;
    }

    public boolean reconnectInProgress()
    {
        return reconnectInProgress;
    }

    public void setPingTimes(long sent, long received)
    {
        pingSent = sent;
        pingRcvd = received;
        setTipText();
    }

    public void setPingTime(long time)
    {
        pingRcvd = time;
        setTipText();
    }

    /**
     * Reply at or after send gives the round trip, e.g. sent 1000, received 1040 gives 40. With no
     * reply yet (-1) it returns -1. With a ping still outstanding, e.g. received 900, sent 1000,
     * now 3000, it returns 2000.
     */
    public long getPingTime()
    {
        if (pingRcvd >= pingSent)
            return pingRcvd - pingSent;
        if (pingRcvd == -1)
            return pingRcvd;
        return System.currentTimeMillis() - pingSent;
    }

    public String getTipText()
    {
        return tipText;
    }

    public String getText()
    {
        return text;
    }

    /**
     * Builds "[ping] name@host". On the master (system property raltaRen.isMaster true), a
     * send-progress percentage is prefixed while bytesToSend is positive. text keeps that one-line
     * form, while tipText gains an HTML inactivity line. The tree node refresh is posted through
     * Util.runOnDispatchThread.
     */
    public void setTipText()
    {
        long ping = getPingTime();
        // A -1 ping shows "[????ms]"; 2500 ms shows "[2s]" through integer division.
        if (ping < 0)
            tipText = "[????ms] ";
        else
        if (ping < 1000)
            tipText = "[" + ping + "ms] ";
        else
            tipText = "[" + (ping / 1000) + "s] ";
        tipText += name + "@" + hostName;
        Runnable r;
        if (Boolean.getBoolean("raltaRen.isMaster"))
        {
            if (bytesToSend > 0)
            {
                // Trimmed to two decimals: 1 of 3 bytes gives " (33.333336%) " with the dot at 4
                // and percent at 11, so it becomes " (33.33%) ".
                String s = " (" + (((float)bytesSent / (float)bytesToSend) * 100.0f) + "%) ";
                int dotIndex, percentIndex;
                dotIndex = s.indexOf('.');
                percentIndex = s.indexOf('%');
                if ((percentIndex - dotIndex) > 2)
                    s = s.substring(0, dotIndex + 3) + "%) ";
                tipText = s + tipText;
            }
            text = tipText;
            r = new Runnable()
            {
                public void run()
                {
                    TopLevel.getInstance().updateClientNode(TopLevel.getInstance().findClientNode(ClientWorker.this));
                }
            };
        }
        else
        {
            text = tipText;
            r = new Runnable()
            {
                public void run()
                {
                    ClientTop.getInstance().updateNode(ClientTop.getInstance().findClientByID(id_string));
                }
            };
        }
        tipText += "<br>Inactive for ";
        // Away and Chatting fall to the last branch and read "less than 5".
        if (status == Status.Red)
            tipText += "more than " + YellowThreshold;
        else
        if (status == Status.Yellow)
            tipText += "more than " + GreenThreshold;
        else
            tipText += "less than " + GreenThreshold;
        tipText += " minutes.";
        tipText = "<html>" + tipText + "</html>";
        Util.runOnDispatchThread(r);
    }

    public void setBytesToSend(int bytes)
    {
        bytesToSend = bytes;
        setTipText();
    }

    public int getBytesToSend()
    {
        return bytesToSend;
    }

    /**
     * Each added count re-renders the tooltip, so the shown percentage follows the bytes written.
     */
    public void appendBytesSent(int count)
    {
        bytesSent += count;
        setTipText();
    }

    public int getBytesSent()
    {
        return bytesSent;
    }

    public void resetBytes()
    {
        bytesSent = bytesToSend = 0;
        setTipText();
    }

    public Socket getSyncSocket()
    {
        return socket;
    }

    public boolean isUnlicensed()
    {
        return unlicensed;
    }

    public Color getChatColour()
    {
        return chatColour;
    }

    public void setChatColour(Color colour)
    {
        chatColour = colour;
    }

    public String getCKey()
    {
        return cKey;
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getID()
    {
        return id_string;
    }

    public void setID(String id)
    {
        id_string = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String newName)
    {
        name = newName;
        setTipText();
    }

    public String getAvatar()
    {
        return avatar;
    }

    public void setAvatar(String newAvatar)
    {
        // An empty string is stored as null, so getAvatar never returns "".
        if (newAvatar != null && newAvatar.length() > 0)
            avatar = newAvatar;
        else
            avatar = null;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String newHostName)
    {
        hostName = newHostName;
    }

    public boolean isAway()
    {
        return status == Status.Away;
    }

    public void setAway(boolean away)
    {
        // Clearing away resets to Green whatever the real idle time; the status timer corrects it
        // on its next tick.
        if (away)
            status = Status.Away;
        else
            status = Status.Green;
        setTipText();
    }

    public boolean isChatting()
    {
        return status == Status.Chatting;
    }

    public void setChatting(boolean chatting)
    {
        if (chatting)
            status = Status.Chatting;
        else
            status = Status.Green;
        setTipText();
    }

    public boolean isYellow()
    {
        return status == Status.Yellow;
    }

    public boolean isRed()
    {
        return status == Status.Red;
    }

    public Status getStatus()
    {
        return status;
    }

    /**
     * An unmatched name leaves status unchanged, and unlike setAway this does not refresh the
     * tooltip.
     */
    public void setStatus(String statusName)
    {
        if (Status.Away.toString().equals(statusName))
            status = Status.Away;
        else
        if (Status.Chatting.toString().equals(statusName))
            status = Status.Chatting;
        else
        if (Status.Green.toString().equals(statusName))
            status = Status.Green;
        else
        if (Status.Yellow.toString().equals(statusName))
            status = Status.Yellow;
        else
        if (Status.Red.toString().equals(statusName))
            status = Status.Red;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public synchronized MapDisplay getMap()
    {
        return map;
    }

    public synchronized void setMap(MapDisplay mapDisplay)
    {
        map = mapDisplay;
    }

    public boolean hasNoteLock()
    {
        return noteLock;
    }

    public void setNoteLock(boolean locked)
    {
        noteLock = locked;
    }

    private void closeSocket()
    {
        closeSocket(true);
    }

    /**
     * Clears both thread fields first so the reader and writer loop conditions fail. It then
     * closes the socket, which ends a blocked read, and interrupts the writer, which ends a
     * blocked take. With do_remove, removal from the top level and dispose are posted to the
     * dispatch thread.
     */
    private synchronized void closeSocket(boolean do_remove)
    {
        Thread twriteThread = writeThread;
        readThread = writeThread = null;
        if (socket != null)
        {
            Socket s = socket;
            socket = null;
            try { s.close(); } catch (IOException e1) {}
        }
        inStream = null;
        outStream = null;
        outQueue.clear();
        if (twriteThread != null)
            twriteThread.interrupt();
        if (do_remove)
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    TopLevel.getInstance().removeClient(ClientWorker.this);
                    ClientWorker.this.dispose();
                }
            };
            Util.runOnDispatchThread(r);
        }
    }

    /**
     * Called from either thread on failure; being synchronized with the flag checks, only the
     * first failure acts, and failures after disconnect are ignored. Without reconnect the worker
     * is removed at once. Otherwise the socket closes but the worker stays registered until reset
     * stops the timer or the timer removes it.
     */
    private synchronized void startReconnect(Throwable err)
    {
        if (disconnected)
            return;
        if (reconnectInProgress)
            return;
        Mapper.getInstance().resetStatus();
        Mapper.vdebugLog(err);
        if (!reconnectEnabled)
        {
            closeSocket();
            return;
        }
        Mapper.getInstance().setStatusText("Lost connection to " + name + " -- waiting for reconnect.");
        if (Mapper.vdebug)
            Mapper.vdebugLog("Lost connection to " + name + " -- waiting for reconnect.");
        reconnectInProgress = true;
        // disconnected is false at this point, so this closes the socket without removing the
        // worker.
        closeSocket(disconnected);
        if (reconnectTimer != null)
            reconnectTimer.stop();
        // give the player two minutes to reconnect before dropping them
        reconnectTimer = new Timer(120000, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                reconnectTimer = null;
                Mapper.getInstance().setStatusText("Timed out waiting for player " + name + " to reconnect.");
                if (Mapper.vdebug)
                    Mapper.vdebugLog("Timed out waiting for player " + name + " to reconnect.");
                closeSocket();
            }
        });
        reconnectTimer.setRepeats(false);
        reconnectTimer.start();
    }

    /**
     * With threads running, it asks SendMsg to send a disconnect, marks the worker so
     * startReconnect ignores the errors that follow, and closes after 150 ms. Without a reader
     * thread, the worker is removed and disposed at once.
     */
    public void disconnect()
    {
        if (readThread != null)
        {
            SendMsg.disconnect(this);
            disconnected = true;
            Timer t = new Timer(150, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    closeSocket(disconnected);
                }
            });
            t.setRepeats(false);
            t.start();
        }
        else
        {
            TopLevel.getInstance().removeClient(this);
            dispose();
        }
    }

    /**
     * Compares by identity, so only this worker's own stream objects match.
     */
    public boolean matchConnection(ObjectOutput oos)
    {
        return outStream == oos;
    }

    public boolean matchConnection(ObjectInputStream ois)
    {
        return inStream == ois;
    }

    /**
     * True only for an entry with the same name and size; a same-named entry of another size is
     * removed and false returned. The break after removal stops iteration over the list it just
     * changed.
     */
    public boolean cachedFile(String fileName, long size)
    {
        for (CachedFile cf : cachedFiles)
        {
            if (cf.getFileName().equals(fileName) && cf.getFileSize() == size)
                return true;
            if (cf.getFileName().equals(fileName))
            {
                cachedFiles.remove(cf);
                break;
            }
        }
        return false;
    }

    public void addFileToCache(String fileName, long size)
    {
        cachedFiles.add(new CachedFile(fileName, size));
    }

    /**
     * Each element must be an Object[] of a name and a Long size; a wrong shape throws, which
     * setup turns into an invalid worker.
     */
    public void receiveCachedFiles(Object[] files)
    {
        cachedFiles.clear();
        for (int i = 0; i < files.length; ++i)
        {
            Object[] file = (Object[])files[i];
            cachedFiles.add(new CachedFile(file[0].toString(),
                                           ((Long)file[1]).longValue()));
        }
    }

    /**
     * True when the id was recorded, or when the current map holds a visible icon with that id.
     */
    public boolean iconCached(long id)
    {
        if (cachedIcons.get(id) != null)
            return true;
        if (map != null)
        {
            BaseIcon bi = map.findIcon(id);
            return (bi != null && bi.isVisible());
        }
        return false;
    }

    public void addIconToCache(long id)
    {
        cachedIcons.put(id, this);
    }

    public void removeIconFromCache(long id)
    {
        cachedIcons.remove(id);
    }

    public void clearIconCache()
    {
        cachedIcons.clear();
    }

    class CachedFile
    {
        String fileName;
        long fileSize;

        public CachedFile(String fileName, long fileSize)
        {
            this.fileName = fileName;
            this.fileSize = fileSize;
        }

        public String getFileName()
        {
            return fileName;
        }

        public long getFileSize()
        {
            return fileSize;
        }
    }

    /**
     * Does nothing unless valid. It starts the reader and writer and stamps lastMsgReceived so the
     * idle clock begins now. It sends mapperVersion only for a first connection, not for one
     * restored through reset.
     */
    public void start()
    {
        if (!valid)
            return;
        readThread = new Thread(new Runnable()
        {
            public void run()
            {
                syncProc();
            }
        });
        readThread.start();
        writeThread = new Thread(new Runnable()
        {
            public void run()
            {
                writeProc();
            }
        });
        writeThread.start();
        lastMsgReceived = System.currentTimeMillis();
        if (statusTimer == null)
        {
            statusTimer = new Timer(60000, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    for (BaseIcon bi : TopLevel.getInstance().getClients())
                    {
                        ClientWorker cw = ((ClientIcon)bi).client;
                        // Whole idle minutes: 6 gives Yellow, 9 gives Red, and exactly 5 stays
                        // Green since the tests are strict.
                        long l = ((System.currentTimeMillis() - cw.lastMsgReceived) / 1000) / 60;
                        Status tstatus;
                        if (l > YellowThreshold)
                            tstatus = Status.Red;
                        else if (l > GreenThreshold)
                            tstatus = Status.Yellow;
                        else
                            tstatus = Status.Green;
                        if (tstatus != cw.status)
                        {
                            // Away and Chatting are set explicitly and are not overridden by
                            // inactivity.
                            if (cw.status != Status.Chatting
                             && cw.status != Status.Away)
                            {
                                cw.status = tstatus;
                                TopLevel.getInstance().updateClientNode(TopLevel.getInstance().findClientNode(cw));
                                cw.setTipText();
                                SendMsg.clientStatus(cw.id_string, cw.status.toString());
                            }
                        }
                    }
                }
            });
            // The first check runs half a second after creation, then every 60 seconds.
            statusTimer.setInitialDelay(500);
            statusTimer.start();
        }
        if (!reconnected)
            SendMsg.mapperVersion(this);
    }

    /**
     * Reader loop. Each message waits on waitForSaving, is bound to this worker, processed, and
     * then answered with a receipt if it needs one. Any Throwable, including the one from a socket
     * closed by closeSocket, ends the loop through startReconnect.
     */
    public void syncProc()
    {
        if (!valid)
            return;
        while (readThread != null)
        {
            try
            {
                MsgBase msg = (MsgBase)inStream.readObject();
                Mapper.getInstance().waitForSaving();
                if (Mapper.vdebug)
                    Mapper.vdebugLog("1.IN: [" + id_string + "] [" + msg.getMsgId() + "] " + msg);
                msg.setClient(this);
                // Pings, pongs and move messages do not count as activity; any other message
                // resets the idle clock and restarts the shared timer, postponing the next check
                // by a full period.
                if (!(msg instanceof MsgPing)
                 && !(msg instanceof MsgPong)
                 && !(msg instanceof MsgMoveItem))
                {
                    lastMsgReceived = System.currentTimeMillis();
                    statusTimer.restart();
                }
                if (Mapper.vdebug)
                    Mapper.vdebugLog("  2.IN: [" + id_string + "]");
                msg.process();
                if (Mapper.vdebug)
                    Mapper.vdebugLog("  3.IN: [" + id_string + "]");
                addToReceivedQueue(msg);
                if (Mapper.vdebug)
                    Mapper.vdebugLog("  4.IN: [" + id_string + "]");
            }
            catch (Throwable t)
            {
                startReconnect(t);
                break;
            }
        }
    }

    /**
     * The queue is unbounded, so put does not wait for space. In demo mode, the first call with no
     * reset thread running starts one.
     */
    public synchronized void addToQueue(MsgBase msg)
    {
        if (Mapper.isDemo2() && killThread == null)
        {
            // demo mode: after a random 25-31 minutes, disconnect everyone and reload the demo campaign
            Runnable killJob = new Runnable()
            {
                public void run()
                {
                    long t = 0;
                    Random rdm = new Random();
                    // nextInt(32) yields 0 to 31, so the loop redraws until the value is 25 or
                    // more.
                    while (t < 25 || t > 32)
                        t = rdm.nextInt(32);
                    // Minutes become milliseconds; the first sleep ends five minutes before the
                    // reset, the warning shows, then five more minutes pass.
                    t = t * 1000 * 60;
                    while (killThread != null)
                    {
                        try { Thread.sleep(t - 5000 * 60); } catch (InterruptedException e) {}
                        Mapper.getInstance().setStatusText("The DEMO will reset shortly...");
                        try { Thread.sleep(5000 * 60); } catch (InterruptedException e) {}
                        // Clearing the field ends this loop after one pass and lets a later
                        // addToQueue start a new reset thread.
                        killThread = null;
                        ArrayList<BaseIcon> clients = TopLevel.getInstance().getClients();
                        for (BaseIcon bi : clients)
                            ((ClientIcon)bi).client.disconnect();
                        TopLevel.getInstance().removeMapPanes();
                        TopLevel.getInstance().loadDemoCampaign(null);
                    }
                }
            };
            killThread = new Thread(killJob);
            killThread.setPriority(Thread.MIN_PRIORITY);
            killThread.start();
        }
        try { outQueue.put(msg); } catch (InterruptedException g) {}
    }

    /**
     * Kept only when a receipt is expected and reconnect is enabled, since only then can reset
     * replay it.
     */
    private void addToSentQueue(MsgBase msg)
    {
        if (msg.needReceipt() && reconnectEnabled)
        {
            synchronized (sentQueue)
            {
                sentQueue.add(msg);
            }
        }
    }

    /**
     * Removes from the head up to and including the entry with this id, so entries ahead of it are
     * dropped too; if none matches, the queue ends empty.
     */
    public void removeFromSentQueue(long id)
    {
        synchronized (sentQueue)
        {
            while (sentQueue.size() > 0)
            {
                MsgBase msg = sentQueue.remove(0);
                if (msg.getMsgId() == id)
                {
                    // A confirmed map request, with event announcements on, sends an emote chat to
                    // master and players naming the map.
                    if (msg instanceof MsgReqMap && Mapper.config.anncEvents())
                    {
                        ChatMsg cmsg = new ChatMsg();
                        cmsg.setIgnoreChatter(true);
                        cmsg.setCw(this);
                        cmsg.setSpecial(true);
                        cmsg.setColor(getChatColour());
                        cmsg.setToMaster(true);
                        cmsg.setToPlayers(true);
                        cmsg.setMasterMsg("/em has received the map " + map.getMapIcon().getName(false) + ".");
                        cmsg.send();
                    }
                    break;
                }
            }
        }
    }

    /**
     * A message that needs a receipt is answered with a MsgReceipt carrying its id, which the
     * sender passes to removeFromSentQueue.
     */
    private void addToReceivedQueue(MsgBase msg)
    {
        if (msg.needReceipt() && reconnectEnabled)
            addToQueue(new MsgReceipt(msg.getMsgId()));
    }

    /**
     * Writer loop. A message whose suspendTimer() is true is held in nextMsg and a MsgSuspendTimer
     * is written first. Trace: queue [A] with A suspending writes the suspend message and holds A;
     * the next pass takes A from nextMsg, clears it through the else branch and writes A.
     */
    public void writeProc()
    {
        MsgSuspendTimer suspendMsg = new MsgSuspendTimer();
        MsgBase nextMsg = null;
        MsgBase msg = null;
        while (writeThread != null)
        {
            msg = null;
            if (nextMsg != null)
                msg = nextMsg;
            else
            {
                // The interrupt from closeSocket lands here; continue rechecks writeThread, which
                // is then null, ending the loop.
                try { msg = outQueue.take(); } catch (InterruptedException g) { continue; }
            }
            if (msg != null && writeThread != null)
            {
                if (nextMsg == null && msg.suspendTimer())
                {
                    nextMsg = msg;
                    msg = suspendMsg;
                }
                else
                    nextMsg = null;
                if (Mapper.vdebug)
                    Mapper.vdebugLog("1.OUT: [" + id_string + "] [" + msg.getMsgId() + "] " + msg);
                // The send time is stamped just before writing so getPingTime can measure the
                // round trip when the reply arrives.
                if (msg instanceof MsgPing)
                    pingSent = System.currentTimeMillis();
                // With debugNoMsgs set, messages are dropped without being written or kept for
                // replay.
                if (!Mapper.debugNoMsgs)
                {
                    try
                    {
                        outStream.writeObject(msg);
                        outStream.flush();
                        outStream.reset();
                        if (Mapper.vdebug)
                            Mapper.vdebugLog("  2.OUT: [" + id_string + "]");
                        addToSentQueue(msg);
                        if (Mapper.vdebug)
                            Mapper.vdebugLog("  3.OUT: [" + id_string + "]");
                    }
                    catch (Throwable t)
                    {
                        startReconnect(t);
                        break;
                    }
                }
            }
        }
        if (Mapper.vdebug)
            Mapper.vdebugLog("[" + id_string + "] Write thread has completed.");
    }
}
