/*
 * Holds an int modifier for an icon effect on top of the base modifier's name and token. It
 * converts that value to and from XML, Java externalization and display text. Each reader and
 * writer handles the base class first and the int second, so both sides of every format must keep
 * that order.
 */
package com.raltaRen.Werks.ieffects;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.KInteger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * behaviour for an {@link IconEffect} which modifies an int property
 *
 */
public class IconEffectIntMod extends IconEffectBaseMod {

    private static final long serialVersionUID = 9481119334L;
    /**
     * The explicit 0 is also what a failed string parse leaves behind.
     */
    private int mod = 0;

    public IconEffectIntMod() {

    }

    public IconEffectIntMod(String name, String token) {
        super( name, token );
    }

    public IconEffectIntMod(String name, String token, int mod) {
        super( name, token );
        this.mod = mod;
    }

    public IconEffectIntMod(String name, String token, String mod) {
        super( name, token );

        try {
            // A NumberFormatException from KInteger.parseInt is caught here, leaving mod at 0.
            this.mod = KInteger.parseInt( mod );
        } catch ( NumberFormatException e ) {
        }

    }

    public IconEffectIntMod(IconEffectIntMod im) {
        super( im );
        this.mod = im.mod;
    }

    @Override
    public String getModString(boolean for_tip) {
        // Unlike toString, this form carries no plus sign, and for_tip makes no difference.
        return Integer.toString( this.mod );
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof IconEffectIntMod ) {
            IconEffectIntMod o = (IconEffectIntMod) obj;
            // Equal only when the base parts match and the ints are identical; an instance of
            // another IconEffectBaseMod subclass never matches.
            return (super.equals( o ) && this.mod == o.mod);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {

        // Zero counts as non-negative: 0 gives "+0", 7 gives "+7" and -4 gives "-4".
        if ( this.mod >= 0 ) {
            return "+" + Integer.toString( this.mod );
        } else {
            return Integer.toString( this.mod );
        }

    }

    public int getMod() {
        return mod;
    }

    public void setMod(int i) {
        this.mod = i;
    }

    @Override
    public void readXML(XMLReadUtil xml) throws ParseException {
        // The inner content is pushed once for the base class to parse and again so this loop can
        // rescan it from the start. Only "mod" is taken here; the other tokens, including the base
        // ones, are skipped.
        String buf = xml.tokenValue();

        xml.pushXMLBuffer( buf );
        super.readXML( xml );
        xml.popXMLBuffer();

        xml.pushXMLBuffer( buf );

        String token;
        while ( (token = xml.nextToken()) != null ) {
            if ( token.equals( "mod" ) ) {
                this.mod = xml.tokenValueAsInt();
            } else {
                xml.tokenSkip();
            }
        }

        // A reader error recorded during either pass is raised as a ParseException.
        if ( ! xml.isValid() ) {
            throw new ParseException( xml.getErrorString() );
        }

        xml.popXMLBuffer();

    }

    @Override
    public void writeXML(XMLUtil xml) throws IOException {
        // The "int-mod" block puts the base data ahead of the "mod" tag.
        xml.startBlock( "int-mod" );
        super.writeXML( xml );
        xml.addTag( "mod", this.mod );
        xml.finishBlock();
    }

    @Override
    public void readExternal(ObjectInput ois) throws IOException {
        int ifv = 0;
        try {
            ifv = Integer.parseInt( System.getProperty( "raltaRen.ifv" ) );
        } catch ( NullPointerException | NumberFormatException e ) {
        }

        super.readExternal( ois );

        // This read must follow super.readExternal, matching writeExternal's order.
        this.mod = ois.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        super.writeExternal( oos );

        oos.writeInt( this.mod );
    }

}
