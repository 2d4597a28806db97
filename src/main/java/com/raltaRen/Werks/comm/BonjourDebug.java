/*
 * Builds a Bonjour TXT record for the debug service in fBytes, as a run of entries that each hold
 * one length byte followed by key=value bytes. buildTXTRecord empties the buffer and appends a
 * txtvers entry and a host entry through myTXTRecordSet, which checks the key and size and then
 * calls myTXTRecordInsert to splice the bytes in.
 */
package com.raltaRen.Werks.comm;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class deals with Bonjour updates to the Debug services.
 */
public class BonjourDebug {

	private static final String debugRegType = "_kw_Debug._tcp";
	/**
	 * Encoded TXT record, rebuilt from an empty array by buildTXTRecord, and the state that the
	 * record helpers read and replace.
	 */
	private byte[] fBytes;

	@Override
	protected void finalize() throws Throwable {
		fBytes = null;
		super.finalize();
	}

	private void buildTXTRecord() throws UnknownHostException {
		fBytes = new byte[0];
		myTXTRecordSet("txtvers", "1.0");
		myTXTRecordSet("host", InetAddress.getLocalHost().getHostAddress());
	}

	public void register() {
	}

	public void stop() {
	}

	/**
	 * Counts entries by hopping from each length byte to the next, so an empty buffer gives 0.
	 */
	private int myTXTRecordSize() {
		int i = 0;
		int avStart = 0;
		while (avStart < fBytes.length) {
			avStart += fBytes[avStart] + 1;
			i++;
		}
		return i;
	}

	private void myTXTRecordSet(String key, String v) {
		byte[] valBytes = (v != null) ? v.getBytes() : null;
		myTXTRecordSet(key, valBytes);
	}

	private void myTXTRecordSet(String key, byte[] v) {
		int valLen = (v != null) ? v.length : 0;
		byte[] keyBytes;
		try {
			keyBytes = key.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException uee) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < keyBytes.length; i++) {
			if (keyBytes[i] == '=') {
				throw new IllegalArgumentException();
			}
		}
		// The entry must fit one length byte once '=' is added, so key plus value may total at
		// most 254.
		if (keyBytes.length + valLen >= 255) {
			throw new ArrayIndexOutOfBoundsException();
		}
		myTXTRecordInsert(keyBytes, v, myTXTRecordSize());
	}

	private void myTXTRecordInsert(byte[] keyBytes, byte[] value, int index) {
		byte[] oldBytes = fBytes;
		int valLen = (value != null) ? value.length : 0;
		int insertion = 0;
		for (int i = 0; (i < index) && (insertion < fBytes.length); i++) {
			insertion += fBytes[insertion] + 1;
		}
		// The '=' is counted only for a non-null value, so a null value stores the bare key;
		// "txtvers"/"1.0" gives 7+3+1=11, taking 12 bytes with its length byte.
		byte avLen = (byte) (keyBytes.length + valLen + ((value != null) ? 1 : 0));
		int newLen = avLen + oldBytes.length + 1;
		fBytes = new byte[newLen];
		System.arraycopy(oldBytes, 0, fBytes, 0, insertion);
		int secondHalfLen = oldBytes.length - insertion;
		System.arraycopy(oldBytes, insertion, fBytes, newLen - secondHalfLen, secondHalfLen);
		fBytes[insertion] = avLen;
		System.arraycopy(keyBytes, 0, fBytes, insertion + 1, keyBytes.length);
		if (value != null) {
			fBytes[insertion + 1 + keyBytes.length] = (byte) '=';
			System.arraycopy(value, 0, fBytes, (insertion + 2) + keyBytes.length, valLen);
		}
	}
}
