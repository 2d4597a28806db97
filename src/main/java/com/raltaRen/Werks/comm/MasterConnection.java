/*
 * Keeps one client's socket link to a game Master. A connect thread runs the handshake while a
 * progress thread counts down a timeout the user can cancel, and the caller of openConnection
 * waits on a queue until one of them reports. Once connected, a writer thread drains writeQueue
 * onto the object stream. A reader thread reads and processes incoming messages, and hands replies
 * flagged as sync to syncQueue, where the blocking request methods wait for them. Messages needing
 * a receipt stay in sentQueue until acknowledged and are resent after an automatic reconnect,
 * which any read or write failure triggers.
 */
package com.raltaRen.Werks.comm;

import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.impl.Game;
import com.raltaRen.Werks.msgs.MsgBase;
import com.raltaRen.Werks.msgs.MsgCachedFiles;
import com.raltaRen.Werks.msgs.MsgCharSheet;
import com.raltaRen.Werks.msgs.MsgCharSheetLocker;
import com.raltaRen.Werks.msgs.MsgClientChatMsg;
import com.raltaRen.Werks.msgs.MsgClientName;
import com.raltaRen.Werks.msgs.MsgClientReconnect;
import com.raltaRen.Werks.msgs.MsgConnect;
import com.raltaRen.Werks.msgs.MsgControlIcon;
import com.raltaRen.Werks.msgs.MsgDescription;
import com.raltaRen.Werks.msgs.MsgDisconnect;
import com.raltaRen.Werks.msgs.MsgDragEnd;
import com.raltaRen.Werks.msgs.MsgDragStart;
import com.raltaRen.Werks.msgs.MsgFieldUpdate;
import com.raltaRen.Werks.msgs.MsgForwardMsg;
import com.raltaRen.Werks.msgs.MsgHandshake;
import com.raltaRen.Werks.msgs.MsgInitDone;
import com.raltaRen.Werks.msgs.MsgLockCharSheet;
import com.raltaRen.Werks.msgs.MsgLockNote;
import com.raltaRen.Werks.msgs.MsgMoveItem;
import com.raltaRen.Werks.msgs.MsgMsg;
import com.raltaRen.Werks.msgs.MsgNote;
import com.raltaRen.Werks.msgs.MsgPing;
import com.raltaRen.Werks.msgs.MsgPong;
import com.raltaRen.Werks.msgs.MsgReceipt;
import com.raltaRen.Werks.msgs.MsgReleaseIcon;
import com.raltaRen.Werks.msgs.MsgReplaceNote;
import com.raltaRen.Werks.msgs.MsgReqClientPointer;
import com.raltaRen.Werks.msgs.MsgRequestChar;
import com.raltaRen.Werks.msgs.MsgRequestStartupInfo;
import com.raltaRen.Werks.msgs.MsgSound;
import com.raltaRen.Werks.msgs.MsgSoundNames;
import com.raltaRen.Werks.msgs.MsgSuspendTimer;
import com.raltaRen.Werks.msgs.MsgUnlockCharSheet;
import com.raltaRen.Werks.msgs.MsgUnlockNote;
import com.raltaRen.Werks.util.Mapper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;

/**
 * Each instance serves one Game and owns its socket, streams and threads; the fields below are
 * shared between the caller's thread and the connect, progress, writer, reader and reconnect
 * threads.
 */
public class MasterConnection {

    /**
     * Shared singletons; ct supplies the client id and cache directory and closes the connection,
     * mapper shows connection messages.
     */
    private ClientTop ct = ClientTop.getInstance();
    private Mapper mapper = Mapper.getInstance();
    //-----------------------
    private Game game;
    /**
     * Set to null by the progress thread itself when it ends; doConnect reads that null as the
     * attempt having been cancelled or timed out.
     */
    private Thread progressThread;
    /**
     * Interrupted by the progress thread on timeout or cancel; cleared by the connect thread when
     * it finishes.
     */
    private Thread connectThread;
    /**
     * writeProc and readProc loop only while their own field is non-null, so closeIt stops them by
     * nulling these fields.
     */
    private Thread writeThread;
    private Thread readThread;
    //-----------------------
    private final LinkedBlockingQueue<MsgBase> writeQueue = new LinkedBlockingQueue<>();
    /**
     * Holds replies for the blocking request methods; readProc adds each sync message and, on a
     * read failure, a bare MsgBase so a waiting caller wakes up.
     */
    private final LinkedBlockingQueue<MsgBase> syncQueue = new LinkedBlockingQueue<>(); // for sync stuff
    /**
     * Gets exactly one token per connect attempt, from the connect thread or from
     * stopProgressThread; openConnection blocks on it.
     */
    private final LinkedBlockingQueue<Object> connectQueue = new LinkedBlockingQueue<>();
    /**
     * Kept in send order; removeFromSentQueue drops entries from its front.
     */
    private final LinkedList<MsgBase> sentQueue = new LinkedList<>(); // for receipts - only monitored when reconnect mode on.
    /**
     * Serializes writes to outStream between the writer thread and threads calling the sync
     * request methods.
     */
    private final Object writeLock = new Object();
    //-----------------------
    private Socket socket;
    /**
     * Reader for incoming objects; after the Master's first reply it is linked back to this
     * connection through setMaster.
     */
    private MyInputStream inStream;
    private ObjectOutputStream outStream;
    /**
     * True only after a handshake succeeds; cleared on close, disconnect and at the start of a
     * reconnect, and addToQueue and the sync requests do nothing while it is false.
     */
    private boolean connected;
    /**
     * Set when the progress dialog's Cancel is pressed, so the connect thread reports a cancel
     * rather than a timeout.
     */
    private boolean user_cancelled;
    /**
     * The Master's name from the handshake; sendMessage compares the destination with it.
     */
    private String serverID;
    /**
     * Last failure text, read through getErrorMsg after openConnection returns false.
     */
    private String errmsg;
    private ProgressMonitor pm;
    /**
     * Set whenever the countdown ends without being interrupted, on cancel as well as on timeout.
     */
    private boolean connect_timed_out;
    /**
     * Demo-mode timer that closes the connection after a random number of minutes.
     */
    private Timer killTimer;
    /**
     * Sent in each handshake and replaced by the Master's value on a fresh connect.
     */
    private String avatar;
    /**
     * Time in milliseconds of the last message read; secondsSinceLastMsg measures from it.
     */
    private long lastMsgTime;
    /**
     * True while the most recent message read was a MsgSuspendTimer.
     */
    private boolean suspend_timer;
    /**
     * Keeps a second reconnect loop from starting and tells the running loop to keep trying.
     */
    private boolean reconnectInProgress;
    private String password; // the session password the user typed; sent in each handshake

    /**
     * Runs at garbage collection: stops the helper threads and kill timer, closes the socket
     * through closeIt, then empties the queues.
     */
    @Override
    protected void finalize() throws Throwable {
        ct = null;
        mapper = null;
        game = null;
        serverID = null;
        avatar = null;
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
        closeIt();

        errmsg = null;
        pm = null;
        writeQueue.clear();
        syncQueue.clear();
        sentQueue.clear();
        //------------------------
        if (killTimer != null) {
            killTimer.stop();
            killTimer = null;
        }
        super.finalize();
    }

    public MasterConnection(Game game) {
        this.game = game;
    }

    public String getHost() {
        return game.getHost();
    }

    /**
     * Blocks the calling thread until the attempt ends by success, refusal, error, cancel or
     * timeout, since each of those paths puts one token on connectQueue. Only a successful
     * handshake starts the writer and reader threads; on false the reason is in errmsg.
     */
    public boolean openConnection() {
        reconnectInProgress = false;
        startProgressThread();
        startConnectThread();
        try {
            // An interrupt is ignored, so the result is whatever connected holds at that moment.
            connectQueue.take();
        } catch (InterruptedException e) {
            // ignore
        }
        if (connected) {
            writeThread = new Thread(new Runnable() {
                public void run() {
                    writeProc();
                }
            });
            writeThread.start();
            readThread = new Thread(new Runnable() {
                public void run() {
                    readProc();
                }
            });
            readThread.start();
        }
        return connected;
    }

    private void startProgressThread() {
        // The monitor runs from 0 to 30 and the thread below advances it once a second from 2 to
        // 29, so the attempt gets about 28 seconds before it is abandoned.
        pm = new ProgressMonitor(Mapper.getFrame(), Mapper.res.getString("cCon1") + game.getID() + "...", Mapper.res.getString("cCon2"), 0, 30);
        // Zero delays make the dialog appear at once instead of after the monitor's own estimate.
        pm.setMillisToDecideToPopup(0);
        pm.setMillisToPopup(0);
        pm.setProgress(1);
        progressThread = new Thread(new Runnable() {
            public void run() {
                for (int i = 2; i < 30; i++) {
                    pm.setProgress(i);
                    if (pm.isCanceled()) {
                        user_cancelled = true;
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // An interrupt means the connect thread has finished, so the dialog just
                        // closes without marking a timeout.
                        pm.close();
                        progressThread = null;
                        return;
                    }
                }
                if (!pm.isCanceled()) {
                    pm.close();
                }
                // Reached on both timeout and cancel: nulling progressThread makes doConnect give
                // up, and closing the socket breaks a blocked read in the connect thread with a
                // SocketException.
                progressThread = null;
                connect_timed_out = true;
                if (connectThread != null) {
                    connectThread.interrupt();
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
            }
        });
        progressThread.start();
    }

    /**
     * Used when doConnect refuses the connection: closes the socket, stops the countdown and puts
     * the token openConnection is waiting for.
     */
    private void stopProgressThread() {
        try { socket.close(); } catch (Exception e) {/* ignore*/}
        socket = null;
        if (progressThread != null) {
            progressThread.interrupt();
        }
        try {
            connectQueue.put(this);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Runs the handshake on a new socket and returns false when the Master refuses, with the
     * reason in errmsg; I/O errors are thrown to the caller. Called by the connect thread for a
     * fresh connect, by the reconnect loop with isReconnect true, and by itself once after a
     * password prompt.
     */
    private boolean doConnect(boolean isReconnect) throws Throwable {
        MsgHandshake msg;
        // Stays true unless the Master's serial response below is 1.
        boolean demo = true;
        socket = new Socket(game.getHost(), game.getPort());
        outStream = new ObjectOutputStream(socket.getOutputStream());
        inStream = new MyInputStream(socket.getInputStream());
        // The first object names this side as a client; the reset after each write keeps the
        // stream from referring back to objects it sent before.
        outStream.writeObject(new MsgConnect(MsgConnect.Client, ct.getID()));
        outStream.flush();
        outStream.reset();
        // A null progressThread here means the countdown ended while the socket was opening, so a
        // fresh attempt is dropped; reconnects have no countdown and skip the check.
        if (!isReconnect && progressThread == null) {
            return false;
        }
        // The Master's first reply is read and discarded before the handshake is exchanged.
        inStream.readObject();
        if (!isReconnect && progressThread == null) {
            return false;
        }
        inStream.setMaster(this);
        //---------------------------------------------------------------------
        msg = new MsgHandshake();
        msg.setClientId(ct.getID());
        msg.setClientName(Mapper.config.getSessionName());
        msg.setAvatar(avatar);
        msg.setIsReconnect(isReconnect);
        msg.setReconnectEnabled(Mapper.config.autoReconnect());
        // Null on the first attempt; set only after the user answers the password prompt below.
        msg.setPassword(password);
        outStream.writeObject(msg);
        outStream.flush();
        outStream.reset();
        msg = (MsgHandshake) inStream.readObject();
        game.setVersion(msg.getBuild());
        // From here the Master's answer, not the argument, decides whether this is handled as a
        // reconnect.
        isReconnect = msg.getIsReconnect();
        //---------------------------------------------------------------------
        if (game.getVersion() != Version.getBuildNumber()) {
            if (game.getVersion() < Version.getBuildNumber()) {
                errmsg = Mapper.res.getString("cCon5");
            } else {
                errmsg = Mapper.res.getString("cCon6");
            }
            return false;
        }
        if (!msg.getClientsAllowed()) {
            if (msg.getNoClientMsg() != null) {
                errmsg = Mapper.res.getString("cCon7") + msg.getNoClientMsg();
            } else {
                errmsg = Mapper.res.getString("cCon8");
            }
            return false;
        }
        // A name already in use refuses only fresh connects, not reconnects.
        if (!isReconnect && msg.getNonUniqueName()) {
            errmsg = Mapper.res.getString("cCon8b");
            return false;
        }
        if (msg.getMaxClientsReached()) {
            errmsg = Mapper.res.getString("cCon9");
            return false;
        }
        if (msg.getAddressBlocked()) {
            errmsg = Mapper.res.getString("cCon10");
            return false;
        }
        //---------------------------------------------------------------------
        int rs = msg.getSnResponse();
        // 0 and -1 refuse the connection, 1 ends demo mode, and any other value keeps demo mode
        // on.
        if (rs == 0) {
            errmsg = Mapper.res.getString("cCon11");
            return false;
        } else if (rs == -1) {
            errmsg = Mapper.res.getString("cCon9");
            return false;
        } else if (rs == 1) {
            demo = false;
        }
        if (msg.getUsePassword()) {
            // The Master wants a password and refused the one sent: none was sent on the first
            // try, so ask the user and connect again with it; a typed one refused ends here.
            if (isReconnect || password != null) {
                errmsg = Mapper.res.getString("cCon13");
                return false;
            }
            pm.setNote(Mapper.res.getString("cCon12"));
            password = getPassword();
            if (password == null) {
                errmsg = Mapper.res.getString("cCon13");
                return false;
            }
            // The refused socket is closed and the whole handshake repeats with the typed
            // password; recursion goes one level at most, because a second refusal hits the check
            // above.
            socket.close();
            return doConnect(false);
        }

        //---------------------------------------------------------------------

        syncQueue.clear(); // the wake-up readProc left when the last connection was lost
        // Set before any thread starts so that sends through addToQueue are accepted again.
        connected = true;
        if (isReconnect) {
            reconnectInProgress = false;
            if (!demo) {
                Mapper.noDemo();
            }
            // Messages still awaiting a receipt are appended to writeQueue in their original
            // order, so the new writer sends them again.
            for (MsgBase m : sentQueue) {
                writeQueue.add(m);
            }
            sentQueue.clear();
            //--------------
            writeThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    writeProc();
                }
            });
            writeThread.start();
            readThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    readProc();
                }
            });
            readThread.start();
            Mapper.getInstance().setStatusText("Connection to Master re-established.");
        } else {
            //-----------------------------------------------------------------
            game.setID(msg.getMasterId());
            serverID = msg.getMasterName();
            avatar = msg.getAvatar();
            game.setDesc(msg.getGameDesc());
            game.setGameSystem(msg.getGameId());
            //-----------------------------------------------------------------
            ct.createCacheDir(game);
            pm.setNote(Mapper.res.getString("cCon14"));
            // Tells the Master which files ct already holds in its cache before any game data is
            // requested.
            outStream.writeObject(new MsgCachedFiles(ct.getCachedFiles()));
            outStream.flush();
            outStream.reset();
            //-----------------------------------------------------------------
            if (demo) {
                int t;
                Random rdm = new Random();
                // nextInt(32) yields 0 to 31, so the loop ends on a value from 25 to 31; e.g. t =
                // 27 gives 27 * 1000 * 60 = 1,620,000 ms, a 27 minute demo session.
                while (true) {
                    t = rdm.nextInt(32);
                    if (t >= 25 && t <= 32) {
                        break;
                    }
                }
                killTimer = new Timer(t * 1000 * 60, new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        ct.closeConnection();
                    }
                });
                // Fires once, then closes the connection through ClientTop.
                killTimer.setRepeats(false);
                killTimer.start();
            } else {
                Mapper.noDemo();
            }
        }
        //---------------------------------------------------------------------

        return true;
    }

    /**
     * Runs doConnect(false) off the caller's thread so the progress dialog stays live, turns each
     * kind of failure into errmsg, and hands one token to openConnection on every path.
     */
    private void startConnectThread() {
        connectThread = new Thread(new Runnable() {
            public void run() {
                connected = false;
                boolean ok = false;
                try {
                    if (!doConnect(false)) {
                        stopProgressThread();
                        return;
                    }
                    ok = true;
                } catch (UnknownHostException e) {
                    errmsg = "Unknown host: " + e.getMessage();
                } catch (InterruptedIOException e) {
                    errmsg = e.getMessage();
                } catch (SocketException e) {
                    // A socket closed by the progress thread surfaces here; the flags tell a
                    // cancel from a timeout.
                    if (user_cancelled) {
                        errmsg = Mapper.res.getString("cCon15");
                    } else if (connect_timed_out) {
                        errmsg = Mapper.res.getString("cCon16");
                    } else {
                        errmsg = e.getMessage();
                    }
                } catch (IOException e) {
                    // Some IOExceptions carry no message, so the exception's own text is used
                    // instead.
                    errmsg = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (Throwable t) {
                    errmsg = t.getMessage();
                    Mapper.updateDebug(t);
                }
                // On failure the half-open socket is closed so no stream is left behind.
                if (!ok) {
                    connected = false;
                    try { socket.close(); } catch (Exception e) {/* ignore*/}
                    socket = null;
                }
                // Interrupting the countdown makes it close the dialog without marking a timeout.
                if (progressThread != null) {
                    progressThread.interrupt();
                }
                connectThread = null;
                try {
                    connectQueue.put(this);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        });
        connectThread.start();
    }

    public boolean isValid() {
        return connected;
    }

    public Game getGame() {
        return game;
    }

    /**
     * Tells the Master first, since sendDisconnect writes only while connected, then tears
     * everything down and drops queued and unacknowledged messages so a later connect starts
     * empty.
     */
    public void closeConnection() {
        sendDisconnect();
        connected = false;
        reconnectInProgress = false;
        game.setConnected(false);
        if (killTimer != null) {
            killTimer.stop();
            killTimer = null;
        }
        closeIt();
        writeQueue.clear();
        sentQueue.clear();
    }

    /**
     * Swaps the fields to null before closing, so writeProc and readProc see their field gone and
     * leave their loops; closing the socket unblocks a pending readObject, and the interrupts wake
     * a writer waiting on writeQueue.
     */
    private void closeIt() {
        Socket t_sync_s = socket;
        Thread t_move_t = writeThread;
        Thread t_async_in_t = readThread;
        socket = null;
        inStream = null;
        outStream = null;
        writeThread = null;
        readThread = null;
        if (t_sync_s != null) {
            try {
                t_sync_s.close();
            } catch (IOException e) {
            }
        }
        if (t_move_t != null) {
            t_move_t.interrupt();
        }
        if (t_async_in_t != null) {
            t_async_in_t.interrupt();
        }
    }

    /**
     * Final shutdown once a link is lost for good; ClientTop does the closing and the user is
     * told.
     */
    public void disconnect() {
        connected = false;
        ct.closeConnection();
        mapper.showConnectionMessage("Disconnected from Master.", false);
    }

    /**
     * Called by any thread hitting an I/O failure; synchronized plus reconnectInProgress let only
     * the first failure start a retry loop, and later calls just return.
     */
    public synchronized void reconnect(Throwable err) {
        // Without auto-reconnect the link is dropped, once, while still marked connected.
        if (!Mapper.config.autoReconnect()) {
            if (connected) {
                Mapper.vdebugLog(err);
                disconnect();
            }
            return;
        }
        if (!reconnectInProgress && connected) {
            Mapper.vdebugLog(err);
            Mapper.getInstance().setStatusText("Connection to Master lost: beginning reconnect.");
            if (Mapper.vdebug) {
                Mapper.vdebugLog("Connection to Master lost: beginning reconnect.");
            }
            reconnectInProgress = true;
            connected = false;
            closeIt();
            Thread t = new Thread(new Runnable() {

                public void run() {
                    // Tries every 2 seconds and gives up after 50 thrown errors, so after at least
                    // 100 seconds; a refusal returned by doConnect ends the loop at once instead.
                    int count = 0;
                    while (reconnectInProgress && count < 50 && !connected) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {}
                        if (reconnectInProgress && !connected) {
                            try {
                                if (!doConnect(true)) {
                                    // kicked off: do not try again.
                                    ct.closeConnection();
                                    return;
                                }
                            } catch(Throwable e) {
                                count++;
                                // Drops the socket left by the failed attempt before the next try.
                                try { socket.close(); } catch (Exception ex) {/* ignore*/}
                            }
                        }
                    }
                    // Reached after 50 failures; if closeConnection cleared reconnectInProgress
                    // meanwhile, nothing more is done.
                    if (!connected && reconnectInProgress) {
                        Mapper.getInstance().setStatusText("Could not re-establish connection -- giving up.");
                        if (Mapper.vdebug) {
                            Mapper.vdebugLog("Could not re-establish connection -- giving up.");
                        }
                        disconnect();
                    }
                }
            });
            t.start();
        }
    }

    public String getMasterID() {
        return game.getID();
    }

    public String getAvatar() {
        return avatar;
    }

    public int getPort() {
        return game.getPort();
    }

    /**
     * Shows a modal Send/Cancel dialog; Send is option 0, which equals OK_OPTION, so the typed
     * text is returned, while Cancel or closing the dialog returns null, which doConnect treats as
     * a refusal.
     */
    public String getPassword() {
        Object[] options = {"Send", "Cancel"};
        Object[] message = new Object[3];
        JPasswordField pf = new JPasswordField();
        message[0] = "This session is password protected.  Please enter";
        message[1] = "the password in the field below to connect.";
        message[2] = pf;
        Focuser.focus(pf);
        int r = JOptionPane.showOptionDialog(Mapper.getFrame(), message,
                "Session Password", JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        if (r == JOptionPane.OK_OPTION) {
            String s = new String(pf.getPassword());
            if (s == null) {
                return "";
            } else {
                return s;
            }
        } else {
            return null;
        }
    }

    public boolean userCancelled() {
        return user_cancelled;
    }

    public String getErrorMsg() {
        return errmsg;
    }
    //-------------------------------------------------------------------------

    private void write(MsgBase msg) throws IOException {
        // The lock keeps one message and its reset from interleaving with another thread's write;
        // the message enters sentQueue only after the flush succeeded.
        synchronized (writeLock) {
            outStream.writeObject(msg);
            outStream.flush();
            outStream.reset();
            addToSentQueue(msg);
        }
    }

    /**
     * Synchronous request: the message is written directly rather than through writeQueue, then
     * the caller blocks until readProc delivers a sync reply. A reply of another type, or the
     * wake-up marker after a lost connection, gives null; a write failure also starts a reconnect.
     */
    public String getCsLocker(long id) {
        Throwable err = null;
        if (!connected) {
            return null;
        }
        try {
            if (Mapper.vdebug) {
                Mapper.vdebugLog("OUT: 1.CharSheetLocker");
            }
            write(new MsgCharSheetLocker(id));
            MsgBase syncMsg = null;
            try {
                // Blocks with no timeout; it relies on readProc putting either the reply or a
                // marker on syncQueue.
                syncMsg = syncQueue.take();
            } catch (InterruptedException e) {
                // ignore
            }
            if (syncMsg != null && syncMsg instanceof MsgCharSheetLocker) {
                return ((MsgCharSheetLocker) syncMsg).locker;
            }
        } catch (Throwable t) {
            err = t;
        }
        if (err != null) {
            reconnect(err);
        }
        if (Mapper.vdebug) {
            Mapper.vdebugLog("OUT: 2.CharSheetLocker");
        }
        return null;
    }

    /**
     * Same blocking pattern as getCsLocker; false covers both a refusal by the Master and any
     * failure.
     */
    public boolean lockCharSheet(long id) {
        Throwable err = null;
        if (!connected) {
            return false;
        }
        try {
            if (Mapper.vdebug) {
                Mapper.vdebugLog("OUT: 1.LockCharSheet");
            }
            write(new MsgLockCharSheet(id));
            MsgBase syncMsg = null;
            try {
                syncMsg = syncQueue.take();
            } catch (InterruptedException e) {
                // ignore
            }
            if (syncMsg != null && syncMsg instanceof MsgLockCharSheet) {
               return ((MsgLockCharSheet) syncMsg).locked;
            }
        } catch (Throwable t) {
            err = t;
        }
        if (err != null) {
            reconnect(err);
        }
        if (Mapper.vdebug) {
            Mapper.vdebugLog("OUT: 2.LockCharSheet");
        }
        return false;
    }

    /**
     * Asks the Master for control of the icon on behalf of this client id; same blocking pattern,
     * false on refusal or failure.
     */
    public boolean controlIcon(long id) {
        Throwable err = null;
        if (!connected) {
            return false;
        }
        try {
            if (Mapper.vdebug) {
                Mapper.vdebugLog("OUT: 1.ControlIcon");
            }
            write(new MsgControlIcon(id, ct.getID()));
            MsgBase syncMsg = null;
            try {
                syncMsg = syncQueue.take();
            } catch (InterruptedException e) {
                // ignore
            }
            if (syncMsg != null && syncMsg instanceof MsgControlIcon) {
               return ((MsgControlIcon) syncMsg).controlled;
            }
        } catch (Throwable t) {
            err = t;
        }
        if (err != null) {
            reconnect(err);
        }
        if (Mapper.vdebug) {
            Mapper.vdebugLog("OUT: 2.ControlIcon");
        }
        return false;
    }

    /**
     * Returns the Master's sound names, or null when not connected or no matching reply arrives.
     */
    public Object[] requestSoundNames() {
        Throwable err = null;
        if (!connected) {
            return null;
        }
        try {
            if (Mapper.vdebug) {
                Mapper.vdebugLog("OUT: SoundNames");
            }
            write(new MsgSoundNames());
            MsgBase syncMsg = null;
            try {
                syncMsg = syncQueue.take();
            } catch (InterruptedException e) {
                // ignore
            }
            if (syncMsg != null && syncMsg instanceof MsgSoundNames) {
               return ((MsgSoundNames) syncMsg).sounds;
            }
        } catch (Throwable t) {
            err = t;
        }
        if (err != null) {
            reconnect(err);
        }
        return null;
    }

    /**
     * Same blocking pattern; returns "" when not connected but null when the request fails.
     */
    public String requestClientPointer() {
        Throwable err = null;
        if (!connected) {
            return "";
        }
        try {
            if (Mapper.vdebug) {
                Mapper.vdebugLog("OUT: 1.RequestClientPointer");
            }
            write(new MsgReqClientPointer());
            MsgBase syncMsg = null;
            try {
                syncMsg = syncQueue.take();
            } catch (InterruptedException e) {
                // ignore
            }
            if (syncMsg != null && syncMsg instanceof MsgReqClientPointer) {
               return ((MsgReqClientPointer) syncMsg).owner;
            }
        } catch (Throwable t) {
            err = t;
        }
        if (err != null) {
            reconnect(err);
        }
        if (Mapper.vdebug) {
            Mapper.vdebugLog("OUT: 2.RequestClientPointer");
        }
        return null;
    }
    //-------------------------------------------------------------------------

    public void sendDisconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        try {
            write(new MsgDisconnect());
            // give the message a chance to go...
            Thread.sleep(250);
        } catch (Throwable e) {
        }
    }

    public void requestStartupInfo(boolean needsMap) {
        if (connected) {
            Mapper.getInstance().setStatusText("Requesting game info...");
        }
        addToQueue(new MsgRequestStartupInfo(needsMap));
    }

    public void requestChar(long id) {
        addToQueue(new MsgRequestChar(id));
    }

    public void unlockCharSheet(long id) {
        addToQueue(new MsgUnlockCharSheet(id));
    }

    public void requestDesc(String sd) {
        addToQueue(new MsgDescription(sd));
    }

    public void releaseIcon(long id) {
        if (connected) {
            addToQueue(new MsgReleaseIcon(id));
        }
    }

    public void lockNote() {
        if (connected) {
            addToQueue(new MsgLockNote());
        }
    }

    public void unlockNote() {
        addToQueue(new MsgUnlockNote());
    }

    public void replaceNote(String str) {
        addToQueue(new MsgReplaceNote(str));
    }

    public void sendSoundToMaster(boolean toClients, boolean toMaster, String s) {
        addToQueue(new MsgSound(toClients, toMaster, s));
    }

    public void sendInitDone(BaseIcon bi) {
        addToQueue(new MsgInitDone(bi.getId()));
    }

    public void sendName(String n) {
        addToQueue(new MsgClientName(n));
    }

    public void sendAutoReconnect(boolean b) {
        addToQueue(new MsgClientReconnect(b));
    }

    /**
     * A message for the Master itself goes as MsgMsg with f; any other destination goes as
     * MsgForwardMsg. Either way the text is echoed into the local message pane under the session
     * name.
     */
    public void sendMessage(String dest, String n, String f) {
        if (dest.equals(serverID)) {
            addToQueue(new MsgMsg(f, n));
        } else {
            addToQueue(new MsgForwardMsg(dest, n));
        }
        ct.msgText.append(Mapper.config.getSessionName() + ": " + n + "\n");
    }

    public void sendNote(String n) {
        if (connected) {
            addToQueue(new MsgNote(n, true));
        }
    }

    /**
     * Emote-style messages get the configured emote colour; "/em" has no trailing space, so it
     * also matches text such as "/emote". An absent icon is sent as id -1.
     */
    public void sendChatMsg(BaseIcon bi, boolean chat_as, boolean special, Color c, String dmMsg, String cMsg, boolean toAll) {
        if (connected) {
            if (Mapper.config.useEmColour()) {
                if (dmMsg.startsWith("/em") || dmMsg.startsWith("/he ")
                        || dmMsg.startsWith("/she ") || dmMsg.startsWith("/me ")) {
                    c = Mapper.config.emColour();
                }
            }
            addToQueue(new MsgClientChatMsg(bi != null ? bi.getId() : -1, chat_as, special, c, dmMsg, cMsg, toAll));
        }
    }

    /**
     * Unlike the longer overload this one changes no colour and relies only on addToQueue's
     * connected check.
     */
    public void sendChatMsg(BaseIcon bi, Color c, String msg, boolean toAll) {
        addToQueue(new MsgClientChatMsg(bi != null ? bi.getId() : -1, c, msg, toAll));
    }

    public void sendCachedFiles(Object[] o) {
        addToQueue(new MsgCachedFiles(o));
    }

    public void sendCharSheet(BaseIcon bi) {
        addToQueue(new MsgCharSheet(bi.getId(), bi.charSheetDataForClient()));
    }

    public void sendFieldUpdate(MsgFieldUpdate msg) {
        addToQueue(msg);
    }

    public void sendPing() {
        addToQueue(new MsgPing());
    }

    public void sendPong() {
        addToQueue(new MsgPong());
    }

    /**
     * Entry point for every asynchronous send: messages are dropped while not connected, and the
     * writer thread sends the rest in order.
     */
    public void addToQueue(MsgBase msg) {
        if (!connected) {
            return;
        }
        try {
            writeQueue.put(msg);
        } catch (InterruptedException e) {
            /* ignore */
        }
    }

    /**
     * Only messages that need a receipt, and only with auto-reconnect on, are kept for resending.
     */
    private synchronized void addToSentQueue(MsgBase msg) {
        if (msg.needReceipt() && Mapper.config.autoReconnect()) {
            sentQueue.add(msg);
        }
    }

    /**
     * Acknowledges an incoming message by id under the same conditions, through the normal write
     * queue.
     */
    private void addToReceivedQueue(MsgBase msg) {
        if (msg.needReceipt() && Mapper.config.autoReconnect()) {
            addToQueue(new MsgReceipt(msg.getMsgId()));
        }
    }

    /**
     * Receipts clear sentQueue from the front up to and including the matching id: with ids 4, 5,
     * 6 queued, a receipt for 5 leaves only 6. An id not found empties the queue.
     */
    public synchronized void removeFromSentQueue(long id) {
        while (sentQueue.size() > 0) {
            MsgBase msg = sentQueue.removeFirst();
            if (msg.getMsgId() == id) {
                break;
            }
        }
    }

    //-------------------------------------------------------------------------

    public void sendDragStartToMaster(BaseIcon obi) {
        if (!connected) {
            return;
        }
        Point2D pp = obi.getMapLocation();
        // Sends the icon's current map position and the configured drag delay.
        addToQueue(new MsgDragStart(obi.getId(), pp.getX(), pp.getY(), Mapper.config.intDragDelay(), false));
    }

    public void sendMoveItemToMaster(BaseIcon obi) {
       // getMapLocation must return a Point2D.Double here, or the cast throws.
       addToQueue(new MsgMoveItem(obi.getId(), (Point2D.Double)obi.getMapLocation()));
    }

    public void sendDragEndToMaster(BaseIcon obi) {
        if (!connected) {
            return;
        }

        Point2D pp = obi.getMapLocation();
        addToQueue(new MsgDragEnd(obi.getId(), pp.getX(), pp.getY()));
    }

    /**
     * While the last message read was a MsgSuspendTimer each call resets the clock and returns 0;
     * otherwise, e.g., a message 45,500 ms ago gives 45, with integer division dropping the
     * remainder.
     */
    public long secondsSinceLastMsg() {
        if (suspend_timer) {
            lastMsgTime = System.currentTimeMillis();
        }
        return (System.currentTimeMillis() - lastMsgTime) / 1000;
    }

    //-------------------------------------------------------------------------
    private void writeProc() {
        // Runs on the writer thread until closeIt nulls writeThread; an interrupt only loops back
        // to check the field, and a message taken after close is dropped unsent.
        while (writeThread != null) {
            MsgBase msg = null;
            try {
                msg = writeQueue.take();
            } catch (InterruptedException ex) {
                continue;
            }
            if (writeThread == null) {
                break;
            }
            if (msg != null) {
                if (Mapper.vdebug) {
                    Mapper.vdebugLog("1.OUT: [" + msg.getMsgId() + "] " + msg);
                }
                try {
                    write(msg);
                    if (Mapper.vdebug) {
                        Mapper.vdebugLog("2.OUT: [" + msg.getMsgId() + "] " + msg);
                    }
                } catch (Throwable t) {
                    // The first write failure hands over to reconnect and ends this thread; a
                    // successful reconnect starts a new writer.
                    reconnect(t);
                    break;
                }

            }
        }
    }

    private void readProc() {
        MsgBase msg;
        while (readThread != null) {
            Throwable err = null;
            try {
                msg = (MsgBase) inStream.readObject();
                // Any message resets the idle clock before it is processed.
                lastMsgTime = System.currentTimeMillis();
                Mapper.getInstance().waitForSaving();
                if (Mapper.vdebug) {
                    Mapper.vdebugLog("IN: [" + msg.getMsgId() + "] " + msg);
                }
                // The message applies itself; the suspend flag, receipt and sync hand-off follow
                // only if processing did not throw.
                msg.process();
                suspend_timer = msg instanceof MsgSuspendTimer;
                addToReceivedQueue(msg);
                // Sync replies also go to the caller blocked in one of the request methods.
                if (msg.isSyncMsg()) {
                    try {
                        syncQueue.put(msg);
                    } catch (InterruptedException e) {/* ignore */}
                }
            } catch (Throwable tt) {
                err = tt;
            }
            if (err != null) {
                // no sync reply comes on this connection now: wake a caller waiting for one
                syncQueue.offer(new MsgBase());
                // This reader ends here; a successful reconnect starts a new one.
                reconnect(err);
                break;
            }
        }
    }
}
