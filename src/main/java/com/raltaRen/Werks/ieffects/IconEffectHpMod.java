/*
 * Holds an integer hit-point amount and an optional target field name for an icon effect, on top
 * of the base modifier's data. It converts them to and from XML, Java externalization and display
 * text. Every format handles the base class first, then amt, then hpField, and readers and writers
 * must keep matching orders.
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
 * behaviour for an {@link IconEffect} which modifies the hp of an {@link Instance}
 *
 */
public class IconEffectHpMod extends IconEffectBaseMod {

    private static final long serialVersionUID = -40399221324L;
    /**
     * Stays 0 until a constructor, setAmt, readXML or readExternal assigns it.
     */
    private int amt;
    /**
     * Null means no target field; toString then omits the " to ..." suffix.
     */
    private String hpField;

    public IconEffectHpMod() {
    }

    @Override
    protected void finalize() throws Throwable {
        this.hpField = null;
        super.finalize();
    }

    public IconEffectHpMod(String name, String token) {
        super( name, token );
    }

    public IconEffectHpMod(String name, String token, int amt) {
        super( name, token );
        this.amt = amt;
    }

    public IconEffectHpMod(String name, String token, String amt) {
        super( name, token );

        try {
            // If the string fails KInteger.parseInt, the exception is caught and amt stays 0.
            this.amt = KInteger.parseInt( amt );
        } catch ( NumberFormatException e ) {
        }

    }

    public IconEffectHpMod(IconEffectHpMod im) {
        super( im );
        this.amt = im.amt;
        // The copy shares the same String reference, since strings are immutable.
        this.hpField = im.hpField;

    }

    public int getAmt() {
        return amt;
    }

    public void setAmt(int amt) {
        this.amt = amt;
    }

    public String getHpField() {
        return hpField;
    }

    public void setHpField(String hpField) {
        this.hpField = hpField;
    }

    @Override
    public String getModString(boolean for_tip) {
        // for_tip is ignored; both the tooltip and the non-tooltip form are the bare number, with
        // no sign added.
        return Integer.toString( this.amt );
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof IconEffectHpMod ) {
            IconEffectHpMod o = (IconEffectHpMod) obj;
            // Two null fields count as equal; a null field never equals a non-null one.
            return (super.equals( o )
                    && this.amt == o.amt
                    && (this.hpField == null && o.hpField == null || (this.hpField != null && this.hpField.equals( o.hpField ))));
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Zero and positive amounts get a plus sign. For example, 5 with field "temp" gives "+5 to
        // temp", and -3 with no field gives "-3".
        if ( this.amt >= 0 ) {
            sb.append( "+" + this.amt );
        } else {
            sb.append( this.amt );
        }

        if ( this.hpField != null ) {
            sb.append( " to " + this.hpField );
        }

        return sb.toString();
    }

    @Override
    public void readXML(XMLReadUtil xml) throws ParseException {
        // The element body is scanned twice: first by the base class, then again from the start.
        // On the second pass "mod" fills amt, "field" fills hpField, and every other token is
        // skipped.
        String buf = xml.tokenValue();

        xml.pushXMLBuffer( buf );
        super.readXML( xml );
        xml.popXMLBuffer();

        xml.pushXMLBuffer( buf );

        String token;
        while ( (token = xml.nextToken()) != null ) {

            if ( token.equals( "mod" ) ) {
                this.amt = xml.tokenValueAsInt();
            } else if ( token.equals( "field" ) ) {
                // The raw token text becomes the field name.
                this.hpField = xml.tokenValue();
            } else {
                xml.tokenSkip();
            }

        }

        if ( ! xml.isValid() ) {
            throw new ParseException( xml.getErrorString() );
        }

        xml.popXMLBuffer();

    }

    @Override
    public void writeXML(XMLUtil xml) throws IOException {
        xml.startBlock( "hp-mod" );
        super.writeXML( xml );
        xml.addTag( "mod", this.amt );
        xml.addTag( "field", this.hpField );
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

        // amt comes before hpField, the order writeExternal uses.
        this.amt = ois.readInt();
        try {
            // hpField is written as an object, so a null field round-trips as null.
            this.hpField = (String) ois.readObject();
        } catch ( ClassNotFoundException e ) {
        }

    }

    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        super.writeExternal( oos );

        oos.writeInt( this.amt );
        // Written after the base data and the int; readExternal depends on this exact sequence.
        oos.writeObject( this.hpField );

    }

}
