package com.raltaRen.Werks.script;

import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.NameValuePair;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

/**
 * Holds script text and its named arguments, kept unique by name, with a flag for whether the
 * values have been checked. Only the text and the argument map are serialized, in that order. The
 * flag is not written, so a freshly read instance has it false.
 */
public class ScriptEx implements Externalizable
	{
	private static final long serialVersionUID = 2344934221L;

	private String script;
	private HashMap<String, NameValuePair> argList = new HashMap<>();
	private boolean valueChecked;

	@Override
	protected void finalize() throws Throwable
		{
		argList = null;
		script = null;
		super.finalize();
		}

	public String getScript()
		{
		return script;
		}

	public void setScript(String script)
		{
		this.script = script;
		}

	public void addArg(NameValuePair nvp)
		{
		// A repeated name is reported through Mapper.updateDebug and dropped, so the first value
		// wins.
		if (argList.get(nvp.getName()) != null)
			Mapper.updateDebug(new Throwable("Duplicate ScriptEx argument: " + nvp.getName()));
		else
			argList.put(nvp.getName(), nvp);
		}

	public void addArg(String name, Object value) { addArg(new NameValuePair(name, value)); }
	public Object getValue(String name)
		{
		// Returns null both for an unknown name and for an argument whose value is null.
		NameValuePair nvp = argList.get(name);
		if (nvp != null)
			return nvp.getValue();
		return null;
		}
	public void setValue(String name, Object value)
		{
		NameValuePair nvp = argList.get(name);
		// Unknown names are ignored; setValue never creates an argument.
		if (nvp != null)
			nvp.setValue(value);
		}

	/**
	 * The order follows the HashMap, not the order the arguments were added.
	 */
	public NameValuePair[] getArgs() { return argList.values().toArray(new NameValuePair[0]); }

	public boolean isValueChecked()
		{
		return valueChecked;
		}

	public void setValueChecked(boolean valueChecked)
		{
		this.valueChecked = valueChecked;
		}

	@Override
	public String toString() { return script; }

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
		{
		out.writeObject(script);
		out.writeObject(argList);
		}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
		// Must read in the same order writeExternal writes.
		script = (String)in.readObject();
		argList = (HashMap<String, NameValuePair>)in.readObject();
		}
	}
