/*
 * Describes a ring or filled shape drawn around an icon: radius, colour, opacity, blur, and filled
 * and square flags. It can also render the current shape into an image, which it caches. The
 * setters for colour, filled, blur and square drop that cached image so the next createImage call
 * redraws it. setShape drops it only when the new shape's size differs a lot. The shape and image
 * are runtime state: equals, hashCode, XML and externalization all cover only the other six
 * properties and the base class.
 */
package com.raltaRen.Werks.ieffects;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.parser.XMLUtil;
import com.raltaRen.Werks.util.ColourUtil;
import com.raltaRen.Werks.util.GaussianBlurFilter;
import com.raltaRen.Werks.util.Util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * behaviour for an {@link IconEffect} which draws a ring around an icon
 *
 */
public class IconEffectRingMod extends IconEffectBaseMod {

    private static final long serialVersionUID = 557622559L;
    private double radius;
    /**
     * Defaults to white when no colour is supplied.
     */
    private Color colour = Color.white;
    private Shape shape;
    /**
     * The cached rendering from createImage. It is released by freeImage and never serialised.
     */
    private BufferedImage image;
    private boolean filled;
    private boolean square;
    /**
     * Kept between 0 and 1 by setOpacity. readXML and readExternal store whatever value they read.
     */
    private double opacity = 1.0;
    private int blurAmount;

    public IconEffectRingMod() {

    }

    @Override
    protected void finalize() throws Throwable {
        this.colour = null;
        this.shape = null;

        freeImage();

        super.finalize();
    }

    /**
     * flush releases the image's resources, and nulling the field makes getImage return null until
     * the image is recreated.
     */
    private void freeImage() {
        if ( image != null ) {
            image.flush();
            image = null;
        }
    }

    public IconEffectRingMod(String name, String token) {
        super( name, token );
    }

    public IconEffectRingMod(String name, String token, double r, Color c) {
        // Delegates with full opacity and with filled and square both off.
        this(name, token, r, c, 1.0, false, false);
        
    }

    public IconEffectRingMod(String name, String token, double r, Color c, double opacity, boolean filled, boolean square) {
        super( name, token );

        this.radius = r;
        this.colour = c;
        this.opacity = opacity;
        this.filled = filled;
        this.square = square;    
    }

    public IconEffectRingMod(IconEffectRingMod rm) {
    	// The shape and cached image are not copied, so a copy starts with neither.
    	super(rm);
        this.radius = rm.radius;
        this.colour = rm.colour;
        this.opacity = rm.opacity;
        this.blurAmount = rm.blurAmount;
        this.filled = rm.filled;
        this.square = rm.square;        
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof IconEffectRingMod ) {
            IconEffectRingMod o = (IconEffectRingMod) obj;
            // Beyond the base class, equality compares radius, colour, filled, square, opacity
            // and blurAmount, but not shape or image.
            return super.equals( o ) && Double.compare( this.radius, o.radius ) == 0
                    && (this.colour != null ? this.colour.equals( o.colour ) : o.colour == null)
                    && this.filled == o.filled && this.square == o.square
                    && Double.compare( this.opacity, o.opacity ) == 0 && this.blurAmount == o.blurAmount;

        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {
        int hash = 7;
        // This folds the 64-bit pattern of radius into an int the way Double.hashCode does. That
        // is consistent with the Double.compare test in equals.
        hash = 29 * hash + (int) (Double.doubleToLongBits( this.radius ) ^ (Double.doubleToLongBits( this.radius ) >>> 32));
        hash = 29 * hash + (this.colour != null ? this.colour.hashCode() : 0);
        hash = 29 * hash + (this.filled ? 1 : 0);
        hash = 29 * hash + (this.square ? 1 : 0);
        hash = 29 * hash + (int) (Double.doubleToLongBits( this.opacity ) ^ (Double.doubleToLongBits( this.opacity ) >>> 32));
        hash = 29 * hash + this.blurAmount;
        return hash;
    }

    /**
     * For a tooltip the result is empty. Otherwise it is a semicolon list, for example
     * "radius:4.0;color:#...;opacity:0.5". ";blur:n" is appended only when the ring is filled.
     */
    @Override
    public String getModString(boolean for_tip) {

        if ( !for_tip ) {
            StringBuilder sb = new StringBuilder();

            sb.append( "radius:" );
            sb.append( radius );
            sb.append( ";color:#" );
            sb.append( ColourUtil.toHex( this.colour ) );
            sb.append( ";opacity:" );
            sb.append( this.opacity );

            if ( isFilled() ) {
                sb.append( ";blur:" );
                sb.append( this.blurAmount );
            }

            return sb.toString();
        } else {
            return "";
        }

    }

    @Override
    public String toString() {
        if ( this.filled ) {
            // Opacity is shown as a truncated percentage, so 0.755 displays as "75%".
            return "Radius: " + this.radius + "  Opacity: " + (int) (this.opacity * 100) + "%  Blur: " + this.blurAmount;
        } else {
            return "Radius: " + this.radius + "  Opacity: " + (int) (this.opacity * 100) + "%";
        }

    }

    public void setRadius(double d) {
        // Zero or negative radii are ignored and the previous radius stays.
        if ( d > 0 ) {
            this.radius = d;
        }
    }

    public double getRadius() {
        return this.radius;
    }

    public void setColour(Color c) {
        this.colour = c;

        freeImage();
    }

    public Color getColour() {
        return this.colour;
    }

    public void setShape(Shape c) {
        if ( this.image != null && c != null ) {
            final Rectangle r = c.getBounds();
            // The cached image is dropped only if its width is more than 128 pixels away from the
            // new shape's width plus blur. For example, with an image 300 wide, a shape 150 wide
            // and a blur of 10: |300 - 160| = 140 > 128, so the image is freed. A shape 250 wide
            // gives |300 - 260| = 40, so the image is kept.
            if ( Math.abs( image.getWidth() - (r.width + blurAmount) ) > 128 ) {
                freeImage();
            }
        }

        this.shape = c;
    }

    public Shape getShape() {
        return this.shape;
    }

    public boolean canUseImage() {
        return blurAmount > 0;
    }

    /**
     * The image is enlarged by blurAmount in each dimension so the blur has room to spread past
     * the shape's edges.
     */
    public BufferedImage createImage(Rectangle bounds) {

        BufferedImage img = Util.createCompatibleImage( bounds.width + blurAmount, bounds.height + blurAmount, Transparency.TRANSLUCENT );

        Graphics2D gg = img.createGraphics();
        // The translation moves the bounds' origin to blurAmount/2, centring the shape in the
        // padded image. With x = 40 and a blur of 10, the offset is -40 + 5 = -35, so the shape's
        // left edge lands at pixel 5. Integer division means a blur of 9 gives a margin of 4.
        gg.translate( -bounds.getX() + blurAmount / 2, -bounds.getY() + blurAmount / 2 );
        gg.setPaint( colour );
        // The shape must already be set through setShape before this is called.
        gg.fill( this.shape );
        gg.dispose();

        if ( blurAmount > 0 ) {
            // The blurred copy becomes the cached image returned here and later by getImage.
            this.image = new GaussianBlurFilter( blurAmount ).filter( img, null );
        }

        return this.image;
    }

    public BufferedImage getImage() {
        return this.image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;

        freeImage();
    }

    public double getOpacity() {
        return opacity;
    }

    public double getOpacityScaled() {
        // Converts the 0–1 opacity to a percentage, so 0.25 becomes 25.0.
        return this.opacity * 100;
    }

    public void setOpacity(double opacity) {
        // Clamps to the range 0–1: -0.2 becomes 0 and 1.5 becomes 1.
        if ( opacity < 0 ) {
            this.opacity = 0;
        } else if ( opacity > 1 ) {
            this.opacity = 1;
        } else {
            this.opacity = opacity;
        }
    }

    public int getBlurAmount() {
        return this.blurAmount;
    }

    public void setBlurAmount(int blurAmount) {
        // Negative blur amounts become 0, which also makes canUseImage return false.
        if ( blurAmount < 0 ) {
            this.blurAmount = 0;
        } else {
            this.blurAmount = blurAmount;
        }

        freeImage();
    }

    /**
     * @return the square
     */
    public boolean isSquare() {
        return square;
    }

    /**
     * @param square
     *            the square to set
     */
    public void setSquare(boolean square) {
        this.square = square;

        freeImage();
    }

    @Override
    public void readXML(XMLReadUtil xml) throws ParseException {
        // The body is scanned twice, once by the base class and once here from the start. "filled"
        // and "square" set their flags to true just by appearing, whatever their value; if they
        // are absent, the current values stay.
        String buf = xml.tokenValue();

        xml.pushXMLBuffer( buf );
        super.readXML( xml );
        xml.popXMLBuffer();

        xml.pushXMLBuffer( buf );

        String token;
        while ( (token = xml.nextToken()) != null ) {
            if ( token.equals( "radius" ) ) {
                this.radius = xml.tokenValueAsDouble();
            } else if ( token.equals( "opacity" ) ) {
                this.opacity = xml.tokenValueAsDouble();
            } else if ( token.equals( "blur" ) ) {
                this.blurAmount = xml.tokenValueAsInt();
            } else if ( token.equals( "filled" ) ) {
                this.filled = true;
            } else if ( token.equals( "square" ) ) {
                this.square = true;
            } else if ( token.equals( "color" ) ) {
                // The colour text is converted by XMLUtil.readColour.
                this.colour = XMLUtil.readColour( xml.tokenValue() );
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
        // writeXML writes the tags in the same order readXML accepts them, though reading does not
        // depend on that order.
        xml.startBlock( "ring-mod" );
        super.writeXML( xml );
        xml.addTag( "radius", this.radius );
        xml.addTag( "opacity", this.opacity );
        xml.addTag( "blur", this.blurAmount );
        xml.addTag( "filled", this.filled );
        xml.addTag( "square", this.square );
        xml.addTag( "color", this.colour );
        xml.finishBlock();
    }

    @Override
    public void readExternal(ObjectInput ois) throws IOException {
        super.readExternal( ois );

        // These reads must match writeExternal field for field: radius, opacity, blur, filled,
        // square, then colour.
        this.radius = ois.readDouble();
        this.opacity = ois.readDouble();
        this.blurAmount = ois.readInt();
        this.filled = ois.readBoolean();
        this.square = ois.readBoolean();
        try {
            // The colour is written as an object, so a null colour round-trips as null.
            this.colour = (Color) ois.readObject();
        } catch ( ClassNotFoundException e ) {
        }

    }

    @Override
    public void writeExternal(ObjectOutput oos) throws IOException {
        super.writeExternal( oos );

        oos.writeDouble( this.radius );
        oos.writeDouble( this.opacity );
        oos.writeInt( this.blurAmount );
        oos.writeBoolean( this.filled );
        oos.writeBoolean( this.square );
        oos.writeObject( this.colour );
    }

}
