/*
 * Holds a double modifier for an icon effect on top of the base modifier's name and token. It
 * converts that value to and from XML, Java externalization and display text. Each reader and
 * writer handles the base class's data first and the double second, so both sides of every format
 * must keep that order.
 */
package com.raltaRen.Werks.ieffects;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.KDouble;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * behaviour for an {@link IconEffect} which modifies a double property
 *
 */
public class IconEffectDoubleMod extends IconEffectBaseMod {

    private static final long serialVersionUID = 948113799334L;
    /**
     * Stays 0.0 until a constructor, setMod, readXML or readExternal assigns it.
     */
    private double mod;

    public IconEffectDoubleMod() {

    }

    public IconEffectDoubleMod(String name, String token) {
        super( name, token );
    }

    public IconEffectDoubleMod(String name, String token, double mod) {
        super( name, token );
        this.mod = mod;
    }

    public IconEffectDoubleMod(String name, String token, String mod) {
        super( name, token );

        try {
            // A NumberFormatException is caught here and mod stays 0.0, so a malformed string
            // still produces an effect.
            this.mod = KDouble.parseDouble( mod );
        } catch ( NumberFormatException e ) {
        }

    }

    public IconEffectDoubleMod(IconEffectDoubleMod im) {
        super( im );
        this.mod = im.mod;
    }

    @Override
    public String getModString(boolean for_tip) {
        return Double.toString( this.mod );
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof IconEffectDoubleMod ) {
            IconEffectDoubleMod o = (IconEffectDoubleMod) obj;
            // The doubles are compared with ==, so 0.0 equals -0.0 and a NaN mod never matches
            // anything.
            return (super.equals( o ) && this.mod == o.mod);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {

        // Non-negative values get an explicit sign: 2.5 gives "+2.5" and -1.0 gives "-1.0".
        if ( this.mod >= 0.0 ) {
            return "+" + Double.toString( this.mod );
        } else {
            return Double.toString( this.mod );
        }

    }

    public double getMod() {
        return mod;
    }

    public void setMod(double i) {
        this.mod = i;
    }

    @Override
    public void readXML(XMLReadUtil xml) throws ParseException {
        // The element's inner text is pushed twice. On the first pass the base class picks out its
        // own tokens; on the second the same text is rescanned from the start for "mod", and every
        // other token is skipped.
        String buf = xml.tokenValue();

        xml.pushXMLBuffer( buf );
        super.readXML( xml );
        xml.popXMLBuffer();

        xml.pushXMLBuffer( buf );

        String token;
        while ( (token = xml.nextToken()) != null ) {
            if ( token.equals( "mod" ) ) {
                this.mod = xml.tokenValueAsDouble();
            } else {
                xml.tokenSkip();
            }
        }

        // Errors the reader recorded during the scan surface as a ParseException carrying its
        // error string.
        if ( ! xml.isValid() ) {
            throw new ParseException( xml.getErrorString() );
        }

        xml.popXMLBuffer();

    }

    @Override
    public void writeXML(XMLUtil xml) throws IOException {
        xml.startBlock( "double-mod" );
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

        // This is read after the base fields, the same order writeExternal writes them.
        this.mod = ois.readDouble();
    }

    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        super.writeExternal( oos );

        oos.writeDouble( this.mod );
    }

}
