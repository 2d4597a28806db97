/*
 * Describes damage reduction tied to a Field: a flag for reducing on use and the field it works
 * on. It loads from an XML block through readXML and writes the same "dmg-red" block through
 * writeXML. Externalization carries only the flag and the Field object, and fieldDef takes part in
 * neither path.
 */
package com.raltaRen.Werks.def;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.Mapper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Field definition for doing damage reduction
 */
public class DamageReduction implements Externalizable {
    private final static long serialVersionUID = 4592001;

    public boolean reduce_on_use = false;
    public String fieldDef;
    public Field field;

    @Override
    protected void finalize() throws Throwable {
        fieldDef = null;
        field = null;
    }

    public void readExternal(ObjectInput ois) throws IOException {
        try {
            reduce_on_use = ois.readBoolean();
            // NOTE: Not sending fieldDef.
            field = (Field) ois.readObject();
        } catch (ClassNotFoundException e) {
            // do nothing
        }
    }

    public void writeExternal(ObjectOutput oos) throws IOException {
        oos.writeBoolean(reduce_on_use);
        // NOTE: Not sending fieldDef.
        oos.writeObject(field);
    }

    public void readXML(XMLReadUtil xml) throws ParseException {
        xml.pushXMLBuffer();
        String token;

        while ((token = xml.nextToken()) != null) {
            // The tag's presence alone sets the flag and its value is not read, so readXML can
            // turn the flag on but never off.
            if (token.equals("reduce-on-use")) {
                reduce_on_use = true;
            } else if (token.equals("field")) {
                String s = xml.tokenValue();
                // Looks the id up in the shared parser on Mapper; an unknown id leaves field null,
                // which writeXML then omits, so that reference is lost on the next save.
                field = Mapper.csp.findField(s);
                if (field == null) {
                    Mapper.updateDebug("INFO: Could not find field for DamageReduction: " + s + " (discarded)");
                }
            } else {
                xml.tokenSkip();
            }
        }
        // Validity is checked once, after every token has been consumed or skipped.
        if (!xml.isValid()) {
            throw new ParseException(xml.getErrorString());
        }
        xml.popXMLBuffer();
    }

    public void writeXML(XMLUtil xml) throws IOException {
        xml.startBlock("dmg-red");
        xml.addTag("reduce-on-use", reduce_on_use);
        // The flag is always written, even when false, while the field tag appears only when a
        // field is set.
        if (field != null) {
            xml.addTag("field", field.id);
        }
        xml.finishBlock();
    }
}
