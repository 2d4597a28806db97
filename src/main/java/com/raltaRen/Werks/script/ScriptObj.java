/*
 * Wraps one BeanShell script file: it sources the file, reads its metadata variables, and runs
 * hook functions such as parse(), adjustResult(), getModifier() and start(). Before each hook it
 * binds the inputs as interpreter variables, and afterwards it reads some flags back. The
 * interpreter is created on demand. When a hook fails, the object drops the interpreter, removes
 * the script through Mapper and shows a dialog. Its state is saved to Java serialization or to
 * XML, and the script's own saveState/loadState hooks add their data to the same stream.
 */
package com.raltaRen.Werks.script;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;

import com.raltaRen.Werks.def.CSParser;
import com.raltaRen.Werks.def.CharSheetData;
import com.raltaRen.Werks.def.CharSheetDataList;
import com.raltaRen.Werks.def.DiceExpression;
import com.raltaRen.Werks.def.Field;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.ieffects.IconEffectHpMod;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.script.pub.KWScript;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.MyProps;
import com.raltaRen.Werks.util.NameValuePair;

import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JOptionPane;

public class ScriptObj implements Externalizable {
	private final static long serialVersionUID = 3001192443L;
	/**
	 * A new id is taken when the object is built, but readExternal and readXML replace it with the
	 * id Mapper has for the same file name, so reloaded copies of one script share an id.
	 */
	private long id = BaseIcon.getUniqueID();
	private CSParser csp;	
	private String fileName = null, scriptName = null, scriptDesc = null;	
	/**
	 * Bit flags that forMaster and forClient test against the KWScript constants; stays 0 if the
	 * script never sets ScriptType.
	 */
	private int scriptType = 0;
	/**
	 * Null means there is no live interpreter; most hooks rebuild it with init(true), and their
	 * failure handlers set it back to null so the next call sources the file again.
	 */
	private Interpreter bsh = null;
	/**
	 * should_be_running is only set from persisted state; loadStart consumes it.
	 */
	private boolean running = false, oneShot = false, should_be_running = false;
	/**
	 * The property is read on every call, so changing it affects where later init calls look for
	 * the file.
	 */
	private static boolean isMaster() { return Boolean.getBoolean("raltaRen.isMaster"); }

	public void dispose() {
		csp = null;
		fileName = null;
		scriptName = null;
		scriptDesc = null;
		if (bsh!=null) {
			// stop() is called first so the script's own stop() hook still runs; its EvalError is
			// ignored.
			try { stop(); } catch (EvalError e) {}
			bsh = null;
		}
	}
	
	// only for deserialization
	public ScriptObj() { }
	
	/**
	 * Uses the shared Mapper.csp parser.
	 */
	public ScriptObj(String fn) throws EvalError, FileNotFoundException, IOException {
		this(Mapper.csp, fn);
	}
	
	public ScriptObj(CSParser csp, String fn) throws EvalError, FileNotFoundException, IOException {
		this.csp = csp;
		// Backslashes become slashes, so "dir\\a.bsh" is stored as "dir/a.bsh".
		fileName = fn.replace('\\', '/');
		// Passing false reads only the metadata and then discards the interpreter, so a new object
		// is neither running nor holding script state.
		init(false);
	}
	
	/**
	 * Copies the id and metadata but not the interpreter or running flags, so the copy sources the
	 * file again on its first hook call.
	 */
	public ScriptObj(ScriptObj so) {
		id=so.id;
		csp=so.csp;
		fileName=so.getFileName();
		scriptName=so.getScriptName();
		scriptDesc=so.getScriptDescription();
		scriptType=so.getType();
		oneShot=so.oneShot;
	}	
	
	public CSParser getCSP() { return csp; }
	
	public void setCSP(CSParser csp) { 
		// A null argument falls back to the shared Mapper.csp.
		if (csp!=null)
			this.csp=csp; 
		else
			this.csp=Mapper.csp;
	}	
	
	/**
	 * Sourcing runs the script's top-level code; with keep_interpreter false the interpreter is
	 * used only to read metadata.
	 */
	public void init(boolean keep_interpreter) throws EvalError, FileNotFoundException, IOException {
		String scriptDir = MyProps.getWorkingDir()+"/scripts/";
		bsh = new Interpreter();
		// The master always loads from the working directory's scripts folder; other sides first
		// try fileName as given and use the scripts folder only if that file does not exist.
		if (isMaster())
			bsh.source(scriptDir+fileName);
		else {
			File f = new File(fileName);
			if (f.exists())
				bsh.source(fileName);
			else
				bsh.source(scriptDir+fileName);			
		}
		// Each metadata variable is applied only if it has the expected type; otherwise the
		// current field value stays.
		Object o = bsh.get("ScriptType");
		if (o!=null && o instanceof Integer)
			scriptType = (Integer)o;
		o = bsh.get("ScriptName");
		if (o!=null && o instanceof String)
			scriptName = (String)o;
		else
			scriptName = new File(fileName).getName();;
		o = bsh.get("ScriptDesc");
		if (o!=null && o instanceof String)
			scriptDesc = (String)o;
		o = bsh.get("OneShot");
		if (o!=null && o instanceof Boolean)
			oneShot = (Boolean)o;
		if (!keep_interpreter) {
			bsh = null;
		} else {
			// Exposes this wrapper to the script as ScriptObject.
			bsh.set("ScriptObject", this);
		}
	}
	
	/**
	 * Takes a ScriptObj parameter, so it overloads Object.equals rather than overriding it; only
	 * ids are compared.
	 */
	public boolean equals(ScriptObj so) {
		return (id == so.id);
	}	
	
	public long getID() { return id; }
	
	public boolean isRunning() { return running; }
	
	public boolean oneShot() { return oneShot; }
	
	public String toString() { return scriptName; }
	
	public boolean forMaster() {
		// ST_Def counts for both sides; a type with only the ST_Client bit set returns false here.
		return ((scriptType&KWScript.ST_Master) != 0 || (scriptType&KWScript.ST_Def)!=0);
	}
	
	public boolean forClient() {
		return ((scriptType&KWScript.ST_Client) != 0 || (scriptType&KWScript.ST_Def)!=0);
	}
	
	public int getType() { return scriptType; }
	
	public String getFileName() { return fileName; }
	
	public String getScriptName() { return scriptName; }
	
	public String getScriptDescription() { return scriptDesc; }
	
	public void loadStart() {
		// Exceptions from start() are ignored, so a failed restart does not stop the load.
		if (should_be_running) {
			try { start(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Runs the script's parse() and copies its StopEval and MissingRequirement flags into the dice
	 * expression; returns null after a failure.
	 */
	public String parse(BaseIcon bi, Object[] targets, DiceExpression de, int atk_num, int ridx, 
			Object[] tableData, Field f, ScriptEx sx) throws EvalError, FileNotFoundException, IOException {
		
		if (bsh==null)
			init(true);
		
		bsh.set("icon", bi);
		bsh.set("targets", targets);
		bsh.set("tableRow", ridx);
		bsh.set("attackNumber", atk_num);
		bsh.set("tableData",tableData);
		bsh.set("diceExpression", de);
		bsh.set("tableField", f);
		String addToRoll="";
		// Without a dice expression the quantity and MaxRoll variables still get defaults, so the
		// script can always read them.
		if (de!=null) {
			bsh.set("maxQuantity", de.getQuantity());
			bsh.set("currentQuantity", de.getCurQuantity());
			bsh.set("MaxRoll", de.maxRoll());
			addToRoll=de.getAddToRoll();
		} else {
			bsh.set("maxQuantity", 0);
			bsh.set("currentQuantity", 0);
			bsh.set("MaxRoll", false);			
		}
		if (addToRoll.length()==0)
			bsh.set("addToRoll", "");
		else
			bsh.set("addToRoll", addToRoll);
		if (sx!=null) {
			// Each argument is bound under its own name and under name plus "_modifier". A Field
			// value is resolved through csp into a value and a modifier. A String value is looked
			// up as a value only. Any other non-null value uses toString. Null leaves both as "".
			for (NameValuePair nvp : sx.getArgs()) {
				String[] s = { "", "" };
				if (nvp.getValue() instanceof Field && bi!=null && bi instanceof BaseIcon)
					s = csp.getModifiedFieldDataForScript(bi.charSheetData(), ridx,
							(Field)nvp.getValue(), false);
				else if (nvp.getValue() instanceof String && bi!=null && bi instanceof BaseIcon)
					s[0] = csp.getValue(bi.charSheetData(), ridx, nvp.getValue());
				else if (nvp.getValue()!=null)
					s[0] = nvp.getValue().toString();
				bsh.set(nvp.getName(), s[0]);
				bsh.set(nvp.getName()+"_modifier", s[1]);
			}
		}
		try {
			// KWScript.csp is a static, so it is set again before every eval so that helper calls
			// use this object's parser.
			KWScript.csp = csp;
		  	String rs = (String)bsh.eval("parse()");
		  	Object o = bsh.get("StopEval");
			if (de!=null && o!=null && o instanceof Boolean)
				de.setAborted((Boolean)o);
			o = bsh.get("MissingRequirement");
			if (de!=null && o!=null && o instanceof Boolean)
				de.setMissingRequirement((Boolean)o);			
		  	// Deferred character sheet updates are flushed only after a successful eval.
		  	KWScript.postDeferredCharacterSheetUpdates();
		  	return rs;
			
		} catch (Throwable ex) {
			// Any Throwable, including Errors, is caught; dropping the interpreter forces a fresh
			// load later.
			ex.printStackTrace();
			bsh = null;
		} finally {
			// Cleared after every eval, whether it succeeded or failed, so a per-call setting made
			// by the script does not carry into the next call.
			System.clearProperty("com.raltaRen.Werks.script.rollForOwnerOnly");
		}

		// Reached only on failure: the script is removed and the user is told, and callers get
		// null.
		Mapper.removeScript(this);
		JOptionPane.showMessageDialog(Mapper.getFrame(), "The script "+scriptName+" failed\n"+
				"in parse() and has been disabled.");

		return null;
		
	}

	/**
	 * Binds the same inputs as parse plus targetIcon and originalResult, and returns the array
	 * from the script's adjustResult().
	 */
	public Object[] adjustResult(BaseIcon bi, BaseIcon target, int originalAmount, DiceExpression de, 
			int atk_num, int ridx, 
			Object[] tableData, Field f, ScriptEx sx) throws EvalError, FileNotFoundException, IOException {
		
		if (bsh==null)
			init(true);
		
		bsh.set("icon", bi);
		bsh.set("targetIcon", target);
		bsh.set("originalResult", originalAmount);
		bsh.set("tableRow", ridx);
		bsh.set("attackNumber", atk_num);
		bsh.set("tableData",tableData);
		bsh.set("diceExpression", de);
		bsh.set("tableField", f);
		String addToRoll="";
		if (de!=null) {
			bsh.set("maxQuantity", de.getQuantity());
			bsh.set("currentQuantity", de.getCurQuantity());
			bsh.set("MaxRoll", de.maxRoll());
			addToRoll=de.getAddToRoll();
		} else {
			bsh.set("maxQuantity", 0);
			bsh.set("currentQuantity", 0);
			bsh.set("MaxRoll", false);			
		}
		if (addToRoll.length()==0)
			bsh.set("addToRoll", "");
		else
			bsh.set("addToRoll", addToRoll);
		if (sx!=null) {
			for (NameValuePair nvp : sx.getArgs()) {
				String[] s = { "", "" };
				if (nvp.getValue() instanceof Field && bi!=null && bi instanceof BaseIcon)
					s = csp.getModifiedFieldDataForScript(bi.charSheetData(), ridx,
							(Field)nvp.getValue(), false);
				else if (nvp.getValue() instanceof String && bi!=null && bi instanceof BaseIcon)
					s[0] = csp.getValue(bi.charSheetData(), ridx, nvp.getValue());
				else if (nvp.getValue()!=null)
					s[0] = nvp.getValue().toString();
				bsh.set(nvp.getName(), s[0]);
				bsh.set(nvp.getName()+"_modifier", s[1]);
			}
		}
		try {
			KWScript.csp = csp;
			Object[] rs = (Object[])bsh.eval("adjustResult()");
			Object o = bsh.get("StopEval");
			if (de!=null && o!=null && o instanceof Boolean)
				de.setAborted((Boolean)o);
			o = bsh.get("MissingRequirement");
			if (de!=null && o!=null && o instanceof Boolean)
				de.setMissingRequirement((Boolean)o);
			KWScript.postDeferredCharacterSheetUpdates();
			return rs;
		} catch (Throwable ex) {
			ex.printStackTrace();
			bsh = null;
		} finally {
			System.clearProperty("com.raltaRen.Werks.script.rollForOwnerOnly");
		}
		Mapper.removeScript(this);
		JOptionPane.showMessageDialog(Mapper.getFrame(), "The script "+scriptName+" failed\n"+
				"in reduction() and has been disabled.");

		return null;		
	}
	
	/**
	 * Tries up to five times, sourcing the script again after each failure, and prints the stack
	 * trace only for the first one. Character data is looked up with row -1. After the fifth
	 * failure the script is removed and null is returned.
	 */
	public String getModifier(CharSheetDataList dl, ScriptEx sx) throws EvalError, FileNotFoundException, IOException {

		for (int cnt = 0, maxcnt=5; cnt<maxcnt; cnt++) {
			if (bsh==null)
				init(true);

			bsh.set("CharSheetData", dl);
			// dl must not be null, since getBi() is called on it.
			bsh.set("icon", dl.getBi());
			if (sx!=null) {
				for (NameValuePair nvp : sx.getArgs()) {
					String[] s = { "", "" };
					if (nvp.getValue() instanceof Field && dl!=null)
						s = csp.getModifiedFieldDataForScript(dl, -1,
								(Field)nvp.getValue(), false);
					else if (nvp.getValue() instanceof String && dl!=null)
						s[0] = csp.getValue(dl, -1, nvp.getValue());
					else if (nvp.getValue()!=null)
						s[0] = nvp.getValue().toString();
					bsh.set(nvp.getName(), s[0]);
					bsh.set(nvp.getName()+"_modifier", s[1]);
				}
			}
			try {
				KWScript.csp = csp;
				return (String)bsh.eval("getModifier()");
			} catch (Throwable ex) {
				if (cnt == 0)
					ex.printStackTrace();
				bsh = null;
			} finally {
				System.clearProperty("com.raltaRen.Werks.script.rollForOwnerOnly");
			}
		}
		Mapper.removeScript(this);
		JOptionPane.showMessageDialog(Mapper.getFrame(), "The script "+scriptName+" is continually failing\n"+
				"in getModifier() and has been disabled.");

		return null;	

	}
	
	/**
	 * Unlike the other hooks, it passes the given row and true to getModifiedFieldDataForScript; a
	 * null icon leaves CharSheetData null, and Field or String arguments then stay empty.
	 */
	public String getLabel(BaseIcon bi, int row, ScriptEx sx, int num_buttons, 
			boolean forPlayers) throws EvalError, FileNotFoundException, IOException {
		if (bsh==null)
			init(true);
		
		CharSheetDataList dl = null;
		if (bi!=null)
			dl = bi.charSheetData();
		
		bsh.set("icon", bi);
		bsh.set("CharSheetData", dl);
		bsh.set("numberOfButtons", num_buttons);
		bsh.set("forPlayers", forPlayers);

		if (sx!=null) {
			for (NameValuePair nvp : sx.getArgs()) {
				Object v = nvp.getValue();
				String[] s = { "", "" };
				if (v instanceof Field && dl!=null)
					s = csp.getModifiedFieldDataForScript(dl, row, (Field)v, true);
				else if (v instanceof String && dl!=null)
					s[0] = csp.getValue(dl, row, v);
				else if (v!=null)
					s[0] = v.toString();
				bsh.set(nvp.getName(), s[0]);
				bsh.set(nvp.getName()+"_modifier", s[1]);
			}
		}
		try {
			KWScript.csp = csp;
			return (String)bsh.eval("getLabel()");
		} catch (Throwable ex) {
			ex.printStackTrace();
			bsh = null;
		} finally {
			System.clearProperty("com.raltaRen.Werks.script.rollForOwnerOnly");
		}
		
		Mapper.removeScript(this);
		JOptionPane.showMessageDialog(Mapper.getFrame(), "The script "+scriptName+" is failing\n"+
		"in getLabel() and has been disabled.");
	
		return null;
	}	
	
	/**
	 * bi must not be null. A result that is not an Integer, such as a String "5", takes the
	 * failure path: the script is removed and the unchanged hm.getAmt() is returned.
	 */
	public int getHpAdjustment(BaseIcon bi, String desc, IconEffectHpMod hm) throws EvalError, FileNotFoundException, IOException {
		if (bsh==null)
			init(true);
		List<CharSheetData> dl = bi.charSheetData();
		bsh.set("icon", bi);
		bsh.set("CharSheetData", dl);
		bsh.set("EffectDescription", desc);
		bsh.set("AdjustAmount", Integer.valueOf(hm.getAmt()));
		bsh.set("HpFieldName", hm.getHpField());
		try {
			KWScript.csp = csp;
			Object o = bsh.eval("getHpAdjustment()");
			if (o!=null && o instanceof Integer) {
				return (Integer)o;
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			bsh = null;
		} finally {
			System.clearProperty("com.raltaRen.Werks.script.rollForOwnerOnly");
		}
		Mapper.removeScript(this);
		JOptionPane.showMessageDialog(Mapper.getFrame(), "The script "+scriptName+" is failing\n"+
				"in getHpAdjustment() and has been disabled.");
		return hm.getAmt();
	}
	
	public void initEvent(BaseIcon bi, boolean beginning) throws EvalError, 
			FileNotFoundException, IOException {
		
		if (bsh==null)
			init(true);
		
		bsh.set("icon", bi);
		// initBegin tells the script whether this call is for the start or the end of the event.
		bsh.set("initBegin", beginning);
		try {
			KWScript.csp = csp;
			bsh.eval("initEvent()");
			KWScript.postDeferredCharacterSheetUpdates();
			return;
		} catch (Throwable ex) {
			ex.printStackTrace();
			bsh = null;
		} finally {
			System.clearProperty("com.raltaRen.Werks.script.rollForOwnerOnly");
		}
		
		Mapper.removeScript(this);
		JOptionPane.showMessageDialog(Mapper.getFrame(), "The script "+scriptName+" failed\n"+
				"in parse() and has been disabled.");
		
	}
	
	public void invEvent(BaseIcon carrier, BaseIcon inventory, boolean dropped) 
			throws EvalError, FileNotFoundException, IOException {
		
		if (bsh==null)
			init(true);
		
		bsh.set("icon", carrier);
		bsh.set("inventoryIcon", inventory);
		try {
			KWScript.csp = csp;
			// The dropped flag picks between the two inventory hooks; both get the carrier and the
			// item icon.
			if (dropped)
				bsh.eval("iconRemovedFromInventory()");
			else
				bsh.eval("iconAddedToInventory()");
			KWScript.postDeferredCharacterSheetUpdates();
			return;
		} catch (Throwable ex) {
			ex.printStackTrace();
			bsh = null;
		} finally {
			System.clearProperty("com.raltaRen.Werks.script.rollForOwnerOnly");
		}
		
		Mapper.removeScript(this);
		JOptionPane.showMessageDialog(Mapper.getFrame(), "The script "+scriptName+" failed\n"+
				"in parse() and has been disabled.");
		
	}	
	
	public void start() throws EvalError, FileNotFoundException, IOException {
		// running is set before the eval, and then start()'s Boolean decides the outcome: true
		// keeps the script running, false marks it one-shot. A null result fails when it is
		// unboxed.
		running = true;
		if (bsh==null)
			init(true);
		KWScript.csp = csp;
		boolean b = (Boolean)bsh.eval("start()");
		running = b;
		oneShot = !b;
	}
	
	public void stop() throws EvalError {
		running = false;
		if (bsh!=null) {
			// The field is cleared before stop() is evaluated, so even if the hook throws, the
			// object is left without an interpreter and reloads on its next use.
			Interpreter tbsh = bsh;
			bsh = null;
			tbsh.eval("stop()");
		}
	}
	
	public JMenu getScriptMenu() {
		JMenu m = null;
		// Only a live interpreter is asked; this never sources the script and returns null on
		// error.
		if (bsh!=null) {
			try {
				m = (JMenu)bsh.eval("getPopupMenu()");
			} catch (EvalError e) {
			}
		}
		return m;
	}

	/**
	 * The reads must mirror writeExternal in order: file name, file-present flag with the file
	 * contents, state flag with the script's own data, and running flag.
	 */
	public void readExternal(ObjectInput oi) throws IOException {
		try {
			fileName = (String)oi.readObject();
		} catch (ClassNotFoundException e) {}
		if (oi.readBoolean()) {
			fileName = FileUtil.fixName(fileName);
			File f = new File(fileName);
			// An absolute name is cut to the text after its last '/', so "/x/scripts/a.bsh" is
			// received as "a.bsh" relative to the current directory. Parent folders are created,
			// and fileName becomes the absolute path.
			if (f.isAbsolute())
				f = new File(fileName.substring(fileName.lastIndexOf('/')+1));
			else
				f = new File(fileName);
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			fileName = f.getAbsolutePath();
			FileUtil.receiveFile(fileName,fileName,oi);
		}
		long tid = Mapper.getScriptID(fileName);
		if (tid!=-1)
			id = tid;
		// When state follows, the script's loadState() reads from the same stream and must consume
		// exactly what saveState() wrote.
		if (oi.readBoolean()) {
			try {
				init(true);
				bsh.set("InputStream", oi);
				bsh.eval("loadState()");
			} catch (EvalError e) {}
		} else {
			try { init(false); } catch (EvalError e) {}
		}
		// The saved running flag is held in should_be_running, and loadStart starts the script
		// later.
		should_be_running = oi.readBoolean();
	}
	
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeObject(fileName);
		TopLevel tl = TopLevel.getInstance();
		// The file contents are sent only while an export client exists; otherwise a false flag
		// tells the reader that no file follows.
		if (tl.exportClient != null) {
			FileUtil.sendFile(fileName,false,oo);
		} else {
			oo.writeBoolean(false);		
		}
		// Script state is written only for a live interpreter; a script that was never called
		// saves no state.
		oo.writeBoolean(bsh != null);
		if (bsh != null) {
			try {
				bsh.set("OutputStream", oo);
				bsh.eval("saveState()");
			} catch (EvalError e) {}
		}
		oo.writeBoolean(running);
	}	

	/**
	 * The "script-data" block hands the XML reader to the script through Mapper and runs
	 * loadStateXML() inside its own buffer. The mere presence of "running" sets should_be_running.
	 */
	public void readXML(XMLReadUtil xml) throws ParseException {
		String token;
		
		xml.pushXMLBuffer();

	    while ((token=xml.nextToken()) != null) {
	      if (token.equals("filename")) {
	    	  fileName = xml.tokenValue();
	      } else if (token.equals("script-data")) {
	    	  Mapper.setScriptXMLRead(xml);
	    	  xml.pushXMLBuffer();
			  try {
				  init(true);
				  bsh.eval("loadStateXML()");
			  } catch (EvalError e) {
			  } catch (IOException e) {}
			  xml.popXMLBuffer();
			  Mapper.clearScriptXMLRead();
	      } else if (token.equals("running")) {
	    	  should_be_running = true;
	      } else
	    	  xml.tokenSkip();
	    }
	    
	    if (xml.isValid()) {
	    	xml.popXMLBuffer();
			long tid = Mapper.getScriptID(fileName);
			if (tid!=-1)
				id = tid;
			// When no script-data was read, the metadata is still loaded without keeping an
			// interpreter.
			try { if (bsh==null) init(false); } catch (Exception e) {}
		} else
			throw new ParseException(xml.getErrorString());
	}
	
	public void writeXML(XMLUtil xml) throws IOException {
		xml.startBlock("script");
		xml.addTag("filename", fileName);
		// The script file itself is embedded, so the XML can be loaded where the file is absent.
		xml.addFile(fileName);
		if (bsh != null) {
			xml.startBlock("script-data");

	    	// The script writes its state through the XMLUtil registered in Mapper, which is
	    	// cleared once the block is finished.
	    	Mapper.setScriptXML(xml);
			try {
				bsh.eval("saveStateXML()");
			} catch (EvalError e) {}
			xml.finishBlock();
	    	Mapper.clearScriptXML();
		}
		xml.addTag("running", running);
		xml.finishBlock();
	}	
	
}
