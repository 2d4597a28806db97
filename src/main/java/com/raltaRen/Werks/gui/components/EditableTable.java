/*
 * Holds a table together with its id, label and keyboard shortcut, and serializes these fields by
 * hand through Externalizable. writeExternal and readExternal must keep the same field order.
 * Deserialization creates the empty instance through the implicit public no-argument constructor
 * before readExternal fills it.
 */
package com.raltaRen.Werks.gui.components;

import com.raltaRen.Werks.def.Table;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class EditableTable implements Externalizable {
	private String tableId;
	private Table table;
	private char keyboardShortcut;
	private String label;
	
	@Override
	protected void finalize() throws Throwable {
		tableId = null;
		table = null;
		label = null;
	}
	
	public char getKeyboardShortcut() {
		return keyboardShortcut;
	}
	public void setKeyboardShortcut(char keyboardShortcut) {
		this.keyboardShortcut = keyboardShortcut;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Table getTable() {
		return table;
	}
	public void setTable(Table table) {
		this.table = table;
	}
	public String getTableId() {
		return tableId;
	}
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	/**
	 * readExternal must read in the same order: table, label, char, table id.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(table);
		out.writeObject(label);
		out.writeChar(keyboardShortcut);
		out.writeObject(tableId);
	}
	
	/**
	 * Reads the fields back in the order they were written: table, label, shortcut char, id. The
	 * casts throw ClassCastException if the stream does not match that order.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		table = (Table) in.readObject();
		label = (String)in.readObject();
		keyboardShortcut = in.readChar();
		tableId = (String)in.readObject();
	}
}
