/*
 * Holds a String modifier for an icon effect on top of the base modifier's name and token. It
 * converts that value to and from XML, Java externalization and display text. Each reader and
 * writer handles the base class first and the string second, so the two sides of every format must
 * keep the same order.
 */
package com.raltaRen.Werks.ieffects;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * behaviour for an {@link IconEffect} which modifies a String property
 *
 */
public class IconEffectStringMod extends IconEffectBaseMod {

    private static final long serialVersionUID = 388845L;
    /**
     * Stays null until a constructor, setMod, readXML or readExternal sets it. The string forms
     * then return null too.
     */
    private String mod;

    public IconEffectStringMod() {
    }

    public IconEffectStringMod(String name, String token) {
        super( name, token );
    }

    public IconEffectStringMod(String name, String token, String mod) {
        super( name, token );
        this.mod = mod;
    }

    public IconEffectStringMod(IconEffectStringMod im) {
        super( im );
        this.mod = im.mod;
    }

    @Override
    public String getModString(boolean for_tip) {
        // The raw value, unchanged for tooltips and with no sign or prefix.
        return mod;
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof IconEffectStringMod ) {
            IconEffectStringMod o = (IconEffectStringMod) obj;
            // A null mod equals only another null mod, and a non-null mod is compared with
            // String.equals.
            return (super.equals( o ) && ((this.mod == null && o.mod == null) || (this.mod != null && this.mod.equals( o.mod ))));
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Same as getModString, so this may return null.
        return this.mod;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String s) {
        this.mod = s;
    }

    @Override
    public void readXML(XMLReadUtil xml) throws ParseException {
        // The content is pushed once so the base class can read its tokens and again so this loop
        // rescans it from the start. Only "mod" is kept here; every other token is skipped.
        String buf = xml.tokenValue();

        xml.pushXMLBuffer( buf );
        super.readXML( xml );
        xml.popXMLBuffer();

        xml.pushXMLBuffer( buf );

        String token;
        while ( (token = xml.nextToken()) != null ) {
            if ( token.equals( "mod" ) ) {
                this.mod = xml.tokenValue();
            } else {
                xml.tokenSkip();
            }
        }

        // A reader error recorded during the scan is raised as a ParseException carrying the
        // reader's message.
        if ( ! xml.isValid() ) {
            throw new ParseException( xml.getErrorString() );
        }

        xml.popXMLBuffer();

    }

    @Override
    public void writeXML(XMLUtil xml) throws IOException {
        // Written as a "str-mod" block with the base data ahead of the "mod" tag.
        xml.startBlock( "str-mod" );
        super.writeXML( xml );
        xml.addTag( "mod", this.mod );
        xml.finishBlock();

    }

    @Override
    public void readExternal(ObjectInput ois) throws IOException {
        int ifv = 0;
        try {
            ifv = Integer.parseInt(System.getProperty( "raltaRen.ifv" ));
        } catch (NullPointerException | NumberFormatException e) {}

        super.readExternal(ois);

        try {
            // The string follows the base fields, matching writeExternal. It is read as an object,
            // so a null mod comes back as null.
            this.mod = (String) ois.readObject();
		} catch ( ClassNotFoundException e ) {}
	}

    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        super.writeExternal(oos);

        oos.writeObject( this.mod );
	}

}
