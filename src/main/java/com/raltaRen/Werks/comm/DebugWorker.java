/*
 * Streams debug text to a connected peer as serialized strings. The socket constructor opens both
 * object streams, starts a writer thread, queues the prefs-dir debug file, then subscribes to
 * "DebugUpdate" events. Producers append to the shared queue under lock_obj and wake the writer
 * with notifyAll, and each logical entry is framed by "BOT" and "EOT" markers around HTML
 * definition-list items. A null writeThread is the stop signal, set by closeSocket, which also
 * wakes the writer so it can exit.
 */
package com.raltaRen.Werks.comm;

import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

public class DebugWorker implements PropertyChangeListener {

	private Socket socket;
	private Thread writeThread;
	private Object lock_obj;
	private ObjectInputStream ois;
	private ObjectOutputStream oos;
	private LinkedList<String> queue;
	
	/**
	 * Closes the socket and drops references if the object is collected without closeSocket having
	 * been called.
	 */
	@Override
	protected void finalize() throws Throwable {
		closeSocket();
		lock_obj = null;
		ois = null;
		oos = null;
		if (queue != null) {
			queue.clear();
			queue = null;
		}
	}
	
	public DebugWorker() {
		lock_obj = new Object();
		queue = new LinkedList<String>();
	}
	
	public DebugWorker(Socket sock) {
		lock_obj = new Object();
		queue = new LinkedList<String>();
		
		socket = sock;
		try {
			// Constructing an ObjectInputStream reads the peer's stream header, so this blocks
			// until the peer has created its output stream.
			ois = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e1) {
			// On failure the constructor returns early, so no writer thread is started and no
			// listener is registered.
			try { socket.close(); } catch (IOException ex) {}
			return;
		}

		try {
             oos = new ObjectOutputStream(socket.getOutputStream());
		} catch (IOException e1) {
			try { socket.close(); } catch (IOException ex) {}
			return;
		}


		writeThread = new Thread(new Runnable() {
			public void run() { writeProc(); }
		});
		writeThread.start();
		
		try {
			final File f = new File(MyProps.getPrefsDir(), MyProps.getDebugFile());
			if (f.exists() && f.length() > 0) {
				String str;
				BufferedReader br = new BufferedReader(new FileReader(f));
				try {
				// The whole file forms one BOT/EOT block, and the writer is woken only once, after
				// it is all queued.
				addToQueue("BOT", false);
			
				while ((str = br.readLine()) != null) {
					// Lines without a leading tab become bold headings; tab-indented lines become
					// detail entries under the preceding heading.
					if (!str.startsWith("\t")) {
						addToQueue("<dt><b>" + str + "</b></dt>", false);
					} else {
						addToQueue("<dd>" + str + "</dd>", false);
					}
				}
				} finally {
					br.close();
				}
			
				addToQueue("EOT", false);
				synchronized (lock_obj) {
					lock_obj.notifyAll();
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Registered last, so live updates are queued after the file contents.
		Mapper.getInstance().addPropertyChangeListener("DebugUpdate", this);
	}
	
	public void closeSocket() {
		Mapper.getInstance().removePropertyChangeListener("DebugUpdate", this);
		writeThread = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {}
			socket = null;
		}
		if (lock_obj != null) {
			synchronized (lock_obj) {
				lock_obj.notifyAll();
			}
		}
	}

	/**
	 * Formats an exception as one block, with the exception text as the heading and one detail
	 * entry per stack frame. Nothing is queued if it has no frames.
	 */
	private void addToQueue(Throwable t) {
		StackTraceElement[] ste = t.getStackTrace();
		if (ste == null || ste.length <= 0) {
			return;
		}
		
		addToQueue("BOT", false);
		addToQueue("<dt><b>" + t + "</b></dt>", false);
		for (StackTraceElement e : ste) {
			addToQueue("<dd>" + e + "</dd>", false);
		}
		addToQueue("EOT", false);
		synchronized (lock_obj) {
			lock_obj.notifyAll();
		}	
		
	}


	/**
	 * With notify true, a single message is wrapped in its own BOT/EOT block and the writer is
	 * woken. With false, the raw string is appended without waking, so batching callers must
	 * notify afterwards. Null or empty strings are dropped.
	 */
	private void addToQueue(String s, boolean notify) {
		if (s == null || s.length() == 0) return;
		synchronized (lock_obj) {
		if (notify) {
			queue.add("BOT");
			queue.add("<dd>" + s + "</dd>");
			queue.add("EOT");
			synchronized (lock_obj) {
				lock_obj.notifyAll();
			}	
		} else {
			queue.add(s);
		}
		}
	}

	/**
	 * removeFirst throws on an empty queue, so callers check isEmpty first.
	 */
	private String dequeue() {
		synchronized (lock_obj) {
			return queue.removeFirst();
		}
	}
	
	/**
	 * Writer loop: sleeps while the queue is empty, drains it with one writeObject per entry, then
	 * flushes once per batch. Any write or flush error closes the socket, which ends the loop.
	 */
	public void writeProc() {
		while (writeThread != null) {
			synchronized (lock_obj) {
				while (queue.isEmpty() && writeThread != null) {
					try {
						lock_obj.wait();
					} catch (InterruptedException e) { }
				}
			}

			while (writeThread != null && !queue.isEmpty()) {
				String msg = dequeue();
				if (msg == null || writeThread == null) continue;
				try {
					oos.writeObject(msg);			
				} catch (SocketException e) {
					closeSocket();
					break;
				} catch (Exception e) {
					closeSocket();
					break;
				}
			}
			if (writeThread != null) {
				try {
					oos.flush();
				} catch (Exception e) {
					closeSocket();
				}
			}
		}
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		Object o = evt.getNewValue();
		
		if (o == null) return;
		
		if (o instanceof String) {
			addToQueue((String)o, true);
		} else {
			// Any non-String event value is handled as a Throwable.
			addToQueue((Throwable)o);
		}
	}

}
