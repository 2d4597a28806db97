package com.raltaRen.Werks.def;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLparser;
import java.io.Externalizable;
import java.io.File;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;

// Reads character-sheet data from XML input, either from an object stream or from a file.
public class CSParser implements Externalizable
{
	private String tag;

	private String convertTag;

	private HashMap tableHash = new HashMap();

	public String errString;

	public void readData(CharSheetDataList dl, ObjectInputStream ois){
		XMLparser xp = new XMLparser(ois);

		if (!xp.isValid()){
			errString = "Load Error: " + xp.getErrorString();
			return;
		}

		XMLReadUtil xml = new XMLReadUtil(xp);
		String s;
		while ((s = xml.nextToken()) != null){
			if (s.equals(tag) || this.matchAltTags(s) || s.equals(convertTag)){
				try{
					readDataXML(dl, xml);
				}
				catch(ParseException ex){
					errString = ex.getMessage();
					return;
				}
			}
			else if (s.equals("character") ||
					s.equals("monster")){
				if (tag.equals("char-sheet-3rd-ed")){
					readEToolsData(dl, xml.tokenValue());
				}
				else{
					errString = "Character sheet does not match this definition";
				}
				return;
			}
			else{
				xml.tokenSkip();
			}
		}

		// A null token can mean end of input or a read error, so validity decides which.
		if (!xml.isValid()){
			errString = xml.getErrorString();
		}
	}

	public void readDataXML(CharSheetDataList dl, XMLReadUtil xml) throws ParseException{
		boolean matched_data = false;
		String s;
		// Slot 0 is lifted out and becomes the sink for unrecognised tokens only when it has no
		// parent. Otherwise it goes straight back and unknown tokens are skipped. This expects the
		// list to hold at least one entry.
		CharSheetData ucsd = dl.remove(0);
		if (ucsd.getParent() != null){
			dl.add(0, ucsd);
			ucsd = null;
		}
		while((s = xml.nextToken()) != null){
			if (s.equals(tag) || this.matchAltTags(s) || s.equals(convertTag)){
				matched_data = true;
				// The push before the inner loop and the pop after it bracket the data element, so
				// the outer loop resumes after it.
				xml.pushXMLBuffer();
				while((s = xml.nextToken()) != null){
					Object o = tableHash.get(s);
					if (o != null){
						boolean found = false;
						synchronized (dl){
							Iterator ii = dl.iterator();
							while (ii.hasNext()){
								CharSheetData csd = (CharSheetData)ii.next();
								// Only the first entry whose parent is this table object receives
								// the value.
								if (o.equals(csd.getParent())){
									found = true;
									if (o instanceof Table){
										((Table)o).readData(xml, csd);
									}
									else if(o instanceof Field){
										((Field)o).readData(xml.tokenValue(), csd);
									}
									else if (o instanceof Note){
										((Note)o).readData(xml, csd);
									}
									else{
										xml.tokenSkip();
									}
									break;
								}
							}
						}
						// Skipping consumes the token's content so the next read starts at the
						// following token.
						if (!found){
							xml.tokenSkip();
						}
					}
					else if (ucsd != null){
						ucsd.addUnknown(s, xml.tokenValue());
					}
					else{
						xml.tokenSkip();
					}
				}
				if (!xml.isValid()){
					throw new ParseException(xml.getErrorString());
				}
				xml.popXMLBuffer();
			}
			else{
				xml.tokenSkip();
			}
		}
		if (!matched_data){
			errString = "invalid data for definition.  Could not locate expected data tag " + tag + " (or any alternates).";
			throw(new ParseException(errString));
		}

		// Slot 0 is restored only on normal completion.
		if (ucsd != null){
			dl.add(0, ucsd);
		}
	}

	public boolean readData(CharSheetDataList dl, String fn){
		File ff = new File(fn);
		if (!ff.exists()){
			errString = "File does not exist";
			return false;
		}

		XMLReadUtil xml = new XMLReadUtil(ff);

		String s;
		while ((s = xml.nextToken()) != null){
			// This file path does not accept convertTag, unlike the stream reader.
			if (s.equals(tag) || this.matchAltTags(s)){
				try{
					readDataXML(dl, xml);
				}
				catch (ParseException ex)
				{
					errString = ex.getMessage();
					return false;
				}
				return true;
			}
			else if (s.equals("character") ||
					s.equals("monster")){
				if (tag.equals("char-sheet-3rd-ed")){
					readEToolsData(dl, xml.tokenValue());
				}
				else{
					errString = "Character sheet does not match this definition";
					return false;
				}
				return true;
			}
			else{
				xml.tokenSkip();
			}
		}

		if (!xml.isValid()){
			errString = xml.getErrorString();
		}
		return false;
	}

	private void setImportedField(String[] wss, int i, String w){
		// A negative index means the column is absent, and the value is dropped.
		if (i > -1){
			wss[i] = w;
		}
	}

}
