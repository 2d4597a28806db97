/*
 * Records a single adjustment: the name of the field it applies to and the integer amount. It
 * round-trips through Java externalization and through an XML block named hp-history with hp-field
 * and adjustment tags.
 */
package com.raltaRen.Werks.impl;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
 *  Hit point history
 *
 */

public class HPHistory implements Externalizable {

    private String adjustmentTo;
    private int  adjustment;

    @Override
    protected void finalize() throws Throwable
    {
        adjustmentTo = null;
        super.finalize();
    }

    /**
     * Externalizable needs a public no-arg constructor to rebuild instances when reading.
     */
    public HPHistory()
    {
    }

    public HPHistory( String adjustmentTo, int adjustment )
    {
        this();
        setAdjustmentTo( adjustmentTo );
        setAdjustment( adjustment );
    }

    public HPHistory( HPHistory h )
    {
        this();
        setAdjustment( h.getAdjustment() );
        setAdjustmentTo( h.getAdjustmentTo() );
    }

    public int getAdjustment() {
        return adjustment;
    }

    public void setAdjustment( int adjustment ) {
        this.adjustment = adjustment;
    }

    public String getAdjustmentTo()
    {
        return adjustmentTo;
    }

    public void setAdjustmentTo(String adjustmentTo)
    {
        this.adjustmentTo = adjustmentTo;
    }

    /**
     * The write order must match readExternal: the name object first, then the int.
     */
    public void writeExternal( ObjectOutput out ) throws IOException {
        out.writeObject( adjustmentTo );
        out.writeInt( adjustment );
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        adjustmentTo = (String)in.readObject();
        adjustment = in.readInt();
    }


    public void readXML( XMLReadUtil xml ) throws ParseException {
        // Reads tokens inside a pushed buffer and skips unknown tags; a tag that is absent leaves
        // the current value unchanged.
        xml.pushXMLBuffer();
        String token;

        while( (token = xml.nextToken()) != null )
        {
            if ( token.equals("hp-field") ) {
                adjustmentTo = xml.tokenValue();
            } else if ( token.equals("adjustment") ) {
                adjustment = xml.tokenValueAsInt();
            } else {
                xml.tokenSkip();
            }
        }
        // Validity is checked only after all tokens are consumed, and a failure throws
        // ParseException.
        if ( !xml.isValid() )
            throw new ParseException( xml.getErrorString() );
        xml.popXMLBuffer();
    }

    public void writeXML( XMLUtil xml ) throws IOException {
        // These tag names must match the ones readXML looks for.
        xml.startBlock("hp-history");
        xml.addTag("hp-field", adjustmentTo);
        xml.addTag("adjustment", adjustment);
        xml.finishBlock();
    }

}
