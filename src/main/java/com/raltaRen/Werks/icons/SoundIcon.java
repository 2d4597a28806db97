/*
 * A document icon of type T_Sound whose sound file name is kept in the inherited fileName field.
 * Streaming is left entirely to DocIcon. In XML, DocIcon's output is wrapped in a sound block, and
 * reading looks for a doc element inside the current element and hands it to DocIcon.
 */
package com.raltaRen.Werks.icons;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SoundIcon extends DocIcon {

	private static final long serialVersionUID = 1313750L;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	protected void setType() {
		type = T_Sound;
		isIcon = true;
		hostile = HT_Neutral;
	}
	
	// ------------------------------------------------------------
	// CONSTRUCTORS
	// ------------------------------------------------------------
	public SoundIcon() {	
	}

	public SoundIcon(String name) {
		super(name);
	}

	public SoundIcon(String name, boolean visible) {
		super(name, visible);
	}

	public SoundIcon(SoundIcon bi) {
		super(bi);
	}

	/**
	 * Resolves the stored name through FileUtil.addContent and returns null when no file name is
	 * set.
	 */
	public File getSoundFileFile() {
		if (fileName != null) {
			return new File(FileUtil.addContent(fileName));
		}
		return null;
	}
	public void setSoundFile(File docFile) {
		
		// docFile must be non-null; its toString path is stored unchanged.
		fileName = docFile.toString();
	}
	public void setSoundFile(String docFileString) {
		
		fileName = docFileString;
	}

	

	// ------------------------------------------------------------
	// I/O
	// ------------------------------------------------------------
	@Override
	public void readExternal(ObjectInput input) throws IOException {
		super.readExternal(input);
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}
	
   @Override
    public void readXML(XMLReadUtil xml) throws ParseException, Exception {
        // After pushXMLBuffer, each doc token is handed to DocIcon.readXML and every other token
        // is skipped.
        xml.pushXMLBuffer();

        String s;
        while ((s = xml.nextToken()) != null) {
            if (s.equals("doc")) {
                super.readXML(xml);
            } else {
                xml.tokenSkip();
            }
        }

        // Invalid input raises a ParseException with the reader's error string, and the buffer is
        // popped only on success.
        if (!xml.isValid()) {
            throw new ParseException(xml.getErrorString());
        }
        xml.popXMLBuffer();
    }


    @Override
    public void writeXML(XMLUtil xml) throws IOException {
        xml.startBlock("sound");

        super.writeXML(xml);

        xml.finishBlock();
    }
}
