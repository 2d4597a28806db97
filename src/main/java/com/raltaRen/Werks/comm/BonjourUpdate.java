/*
 * Keeps the TXT record data used to advertise a Master game and its public character sheets over
 * Bonjour, and lets callers block until an update is signalled. buildTXTRecord and
 * buildCharTXTRecord each reset the shared fBytes buffer and append entries in call order through
 * myTXTRecordSet, so the key order in the record follows the order of those calls. waitForUpdate
 * and updateFinished pair up on lock_obj, and waitingForConnect decides whether an interrupt ends
 * the wait.
 */
package com.raltaRen.Werks.comm;

import com.raltaRen.Werks.conf.Version;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.Mapper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This class deals with Bonjour updates to the Master.
 */
public class BonjourUpdate {

	private static final String updateRegType = "_kw_Update._tcp";
	private static final String clientRegType = "_raltaRen_Werks._tcp";
	private static final String charRegType = "_kw_CharSheet._tcp";
	/**
	 * Monitor that waiters block on; once it is null, waitForUpdate returns at once.
	 */
	private Object lock_obj;
	private boolean updateInProgress;
	private boolean waitingForConnect;
	private byte[] fBytes;

	@Override
	protected void finalize() throws Throwable {
		stopMaster();
		stopCharSheetPublish();
		fBytes = null;
		lock_obj = null;
		super.finalize();
	}

	/**
	 * Returns after a notify or after the 2-second timeout; an interrupt restarts the wait unless
	 * waitingForConnect is set.
	 */
	public void waitForUpdate() {
		if (lock_obj != null) {
			boolean done = false;
			while (!done) {
				synchronized (lock_obj) {
					try {
						lock_obj.wait(2000);
						done = true;
					} catch (InterruptedException ex) {
						if (waitingForConnect) {
							done = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Drops lock_obj after notifying, so later waits do not block.
	 */
	private void updateFinished() {
		if (lock_obj != null) {
			waitingForConnect = false;
			synchronized (lock_obj) {
				lock_obj.notifyAll();
			}
			lock_obj = null;
		}
	}

	private void buildTXTRecord() throws UnknownHostException {
		fBytes = new byte[0];
		// The description falls back from config to csp, then to fixed text, so GameDesc is never
		// empty.
		String gd = Mapper.config.gameDesc();
		if (gd == null || gd.length() == 0) {
			gd = Mapper.csp.gameDesc();
			if (gd == null || gd.length() == 0) {
				gd = "No description";
			}
		}

		myTXTRecordSet("txtvers", "1.0");
		myTXTRecordSet("host", InetAddress.getLocalHost().getHostAddress());
		myTXTRecordSet("GameDesc", ((Mapper.isDemo()) ? Mapper.res.getString("demoMsg") + " - " : "") + gd);
		myTXTRecordSet("DefId", Mapper.csp.getID());
		myTXTRecordSet("cur", Integer.toString(TopLevel.getInstance().countClients()));
		myTXTRecordSet("max", Integer.toString(Mapper.max_licenses));
		myTXTRecordSet("pw", Boolean.toString(Mapper.config.usePassword()));
		myTXTRecordSet("version", Integer.toString(Version.getBuildNumber()));
		myTXTRecordSet("MasterId", Mapper.config.getMasterID());
	}

	public void masterConnect() {
	}

	public void masterUpdate() {
	}

	public void stopMaster() {
	}

	public boolean clientConnect() {
		return true;
	}

	public void update() {
	}

	private void buildCharTXTRecord() throws UnknownHostException {
		fBytes = new byte[0];
		// Collect all icons and prepare data
		ArrayList<BaseIcon> al = null;
		try {
			// The system property picks the Master icon list; a NullPointerException while
			// fetching leaves al null, and the record then reports NumChars as 0.
			if (Boolean.getBoolean("raltaRen.isMaster")) {
				al = TopLevel.getInstance().getIcons();
			} else {
				al = ClientTop.getInstance().getIcons();
			}
		} catch (NullPointerException npe) {
			// Do nothing.
		}

		myTXTRecordSet("txtvers", "1.0");
		if (al != null) {
			Iterator<BaseIcon> it = al.iterator();
			while (it.hasNext()) {
				BaseIcon bi = it.next();
				// Only mutable, publicly shared, locally controlled, playable icons stay in the
				// list.
				if (!bi.isMutable() || !bi.sheetIsPublic() || !bi.isLocalControl()) {
					it.remove();
				} else if (!bi.isPlayableIcon()) {
					it.remove();
				}
			}
			BaseIcon[] ba = al.toArray(new BaseIcon[0]);
			Arrays.sort(ba, new Comparator<BaseIcon>() {

				public int compare(BaseIcon o1, BaseIcon o2) {
					return o1.currentName().compareToIgnoreCase(o2.currentName());
				}
			});

			// The list is refilled in sorted order, so numbering follows names regardless of case.
			al.clear();
			al.addAll(Arrays.asList(ba));
			myTXTRecordSet("NumChars", Integer.toString(al.size()));
			// Numbering starts at 1; icons "bob" and "Alice" give CharacterName1=Alice,
			// CharacterName2=bob.
			int i = 1;
			for (BaseIcon bi : al) {
				myTXTRecordSet("CharacterId" + i, Long.toString(bi.getId()));
				myTXTRecordSet("CharacterName" + i, bi.currentName());
				i++;
			}
		} else {
			myTXTRecordSet("NumChars", "0");
		}
	}

	public void publishCharSheets() {
	}

	public void updateCharSheets() {
	}

	public void stopCharSheetPublish() {
	}

	public void finish() {
	}

	private int myTXTRecordSize() {
		int i = 0;
		int avStart = 0;
		while (avStart < fBytes.length) {
			// Masking reads the length byte as 0 to 255, so entries longer than 127 bytes are
			// stepped over correctly.
			avStart += (fBytes[avStart] & 0xFF) + 1;
			i++;
		}
		return i;
	}

	private void myTXTRecordSet(String key, String v) {
		// Values are encoded with the platform default charset, so the size check counts those
		// bytes.
		byte[] valBytes = (v != null) ? v.getBytes() : null;
		myTXTRecordSet(key, valBytes);
	}

	private void myTXTRecordSet(String key, byte[] v) {
		int valLen = (v != null) ? v.length : 0;
		byte[] keyBytes;
		try {
			// Every Java platform supports US-ASCII, so the catch only satisfies the checked
			// exception.
			keyBytes = key.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < keyBytes.length; i++) {
			if (keyBytes[i] == '=') {
				throw new IllegalArgumentException();
			}
		}
		// One length byte must cover key, '=' and value, so key plus value may total at most 254;
		// a long GameDesc fails here.
		if (keyBytes.length + valLen >= 255) {
			throw new ArrayIndexOutOfBoundsException();
		}
		myTXTRecordInsert(keyBytes, v, myTXTRecordSize());
	}

	private void myTXTRecordInsert(byte[] keyBytes, byte[] value, int index) {
		byte[] oldBytes = fBytes;
		int valLen = (value != null) ? value.length : 0;
		int insertion = 0;
		// With index equal to the entry count, insertion ends at the buffer length and the entry
		// is appended.
		for (int i = 0; (i < index) && (insertion < fBytes.length); i++) {
			insertion += (fBytes[insertion] & 0xFF) + 1;
		}
		int avLen = keyBytes.length + valLen + ((value != null) ? 1 : 0);
		int newLen = avLen + oldBytes.length + 1;
		fBytes = new byte[newLen];
		System.arraycopy(oldBytes, 0, fBytes, 0, insertion);
		int secondHalfLen = oldBytes.length - insertion;
		// The tail goes to the end of the new array, leaving a gap of avLen+1 bytes at insertion
		// for the new entry.
		System.arraycopy(oldBytes, insertion, fBytes, newLen - secondHalfLen, secondHalfLen);
		fBytes[insertion] = (byte) avLen;
		System.arraycopy(keyBytes, 0, fBytes, insertion + 1, keyBytes.length);
		if (value != null) {
			fBytes[insertion + 1 + keyBytes.length] = (byte) '=';
			System.arraycopy(value, 0, fBytes, (insertion + 2) + keyBytes.length, valLen);
		}
	}
}
