/*
 * Writes indented XML elements to one of four sinks chosen by the constructor: an in-memory
 * StringBuilder, a PrintStream on a file, a GZIP stream, or a ZIP archive. Each tag-writing method
 * checks the sinks in the order buffer, print stream, gzip, zip and writes to the first one that
 * is set, and each constructor sets exactly one of them. startBlock and finishBlock share a tag
 * stack and an indent buffer, so every startBlock must be matched by a finishBlock in reverse
 * order. Callers end with finish(), which closes the stream and, for a locked file, moves the
 * temporary output over the target. In zip mode, addFile collects names that writeFiles later
 * copies into the archive as separate entries, and readColour parses the channel layout that
 * addTag(String, Color) writes.
 */
package com.raltaRen.Werks.parser;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.util.FileUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/** XMLUtil provides several utility methods for
  * easily storing data into an XML format.
  * Methods of adding XML tags has been described below. <p>
  * <table border=0 width=100% cellpadding=0 cellspacing=0>
  * <tr><td>&lt;<i>tag</i>&gt;</td></tr>
  * <tr><td><i>sub-element</i></td></tr>
  * <tr><td>&lt;/<i>tag</i>&gt;</td></tr>
  * </table>
  */
public class XMLUtil
    {
    /** Zip file constant */
    public static final int ZipFile = 1;
    /** Compressed file constant */
    public static final int GZipFile = 2;
    /** GZip output stream */
    protected GZIPOutputStream gz;
    /** Zip output stream */
    protected ZipOutputStream zip;
    /** Print stream for output into standard file */
    protected PrintStream ps;
    /** String buffer for holding data */
    protected StringBuilder sb;
    /** Names of files to copy into the zip archive */
    protected ArrayList<String> filesForZip;
    /**
     * Temporary file that receives the output when the file constructor is asked for a lock; null
     * otherwise.
     */
    protected File tmpFile;
    /**
     * Target file that finish() overwrites with tmpFile; non-null only when the temporary file and
     * its stream were created, which is the test finish() uses to decide whether to swap files.
     */
    protected File realFile;
    /** Indent of tags */
    protected StringBuilder indent = new StringBuilder();
    /** Stack of tags for auto-close with finishBlock()*/
    protected Stack<String> tagStack = new Stack<String>();

      /**
       * Called by the garbage collector; finishes and closes a gzip or zip stream that is still
       * set, then drops every reference this object holds.
       */
      protected void finalize()
          throws Throwable
          {
          // finish() writes any remaining compressed data and the gzip trailer before close()
          // releases the file.
          if (gz != null) {
              gz.finish();
              gz.close();
              gz = null; }
          if (zip != null) {
              zip.finish();
              zip.close();
              zip = null; }
          filesForZip = null;
          ps = null;
          sb = null;
          indent = null;
          tmpFile = null;
          realFile = null;
          tagStack = null;
          }
    /** Creates a print stream */
    public XMLUtil(File file)
        throws FileNotFoundException
        { this(false, file); }

    /** Creates a print stream; with a lock the output goes to a temporary file that replaces the real file in finish() */
    public XMLUtil(boolean with_lock, File file)
        throws FileNotFoundException
        {
        // With a lock, output goes to a temporary file created in the target's own directory with
        // prefix kwt and suffix tkwt. realFile is set only after the stream opens, so finish()
        // swaps files only when this branch succeeded.
        if (with_lock) {
            try {
                // If file has no parent directory, createTempFile places the temporary file in the
                // system temporary directory instead.
                tmpFile = File.createTempFile("kwt", "tkwt", file.getParentFile());
                ps = new PrintStream(tmpFile);
                realFile = file;
                return; }
            catch (IOException e) {}
            }

        // Reached without a lock, or when creating the temporary file threw an IOException, which
        // is swallowed; the output then goes straight to the target file and finish() does no
        // swap.
        ps = new PrintStream(file);
        }
    /** Creates a gzip or zip stream */
    public XMLUtil(String file, int type)
        throws IOException
        {
        // Any type other than GZipFile or ZipFile opens no stream, leaving every sink null, so
        // isValid() returns false and the tag writers output nothing.
        if (type == GZipFile)
            gz = new GZIPOutputStream(new FileOutputStream(file));
        else if (type == ZipFile) {
            // Zip mode also gets the list that addFile fills; addFile and writeFiles rely on it
            // being non-null whenever zip is set.
            zip = new ZipOutputStream(new FileOutputStream(file));
            filesForZip = new ArrayList<String>(); }
        }
    /** Creates an output String buffer */
    public XMLUtil()
        { sb = new StringBuilder(); }
    /** Determines if this object is valid for writing */
    public boolean isValid()
        { return (gz != null || zip != null || ps != null || sb != null); }
    /** Returns buffer if using the output buffer */
    public String getBuffer()
        { return sb.toString(); }
    /** Finishes operation */
    public void finish()
        throws IOException
        {
        // Closes whichever sink is set; the in-memory buffer needs no closing, so in that mode
        // finish() does nothing and getBuffer() still works afterwards.
        if (gz != null) {
            gz.finish();
            gz.close(); }
        else if (zip != null) {
            // zip.finish() writes the archive's central directory, so writeFiles and any other
            // entries must be added before this call.
            zip.finish();
            zip.close(); }
        else if (ps != null) {
            ps.flush();
            ps.close();
            // Swap step, only for a locked file whose temporary file was created: the target is
            // backed up, deleted, replaced by a copy of the temporary file, and restored from the
            // backup if that copy fails.
            if (realFile != null) {
                // Back up the original file by copying it
                File f = null;
                if (realFile.exists()) {
                    // The backup sits next to the target with prefix kw_prefs_ and suffix _bak; if
                    // copying into it fails, the target and the temporary file are left as they
                    // were.
                    f = File.createTempFile("kw_prefs_", "_bak", realFile.getParentFile());
                    if (!FileUtil.copyFile(realFile, f))
                        throw new IOException("Could not copy Preferences to backup file.");
                    // If the original cannot be deleted, the backup is removed and the temporary
                    // file is kept, so the target still holds its previous contents.
                    if (!realFile.delete()) {
                        f.delete();
                        throw new IOException("Could not delete original Preferences file."); }
                    // Pauses 100 ms after the deletion; an interrupt only ends the pause early and
                    // is not passed on.
                    try { Thread.sleep(100); } catch (InterruptedException e) {}
                    }
                // When the target did not exist beforehand, f stays null and a failed copy leaves
                // nothing to restore; otherwise the backup is copied back before both it and the
                // temporary file are deleted.
                if (!FileUtil.copyFile(tmpFile, realFile)) {
                    if (f != null) {
                        FileUtil.copyFile(f, realFile);
                        f.delete();
                        }
                    tmpFile.delete();
                    throw new IOException("Could not copy temporary file to Preferences.");}
                // On success the temporary file and the backup are both removed, leaving only the
                // new target.
                tmpFile.delete();
                if (f != null)
                    f.delete();
                }
            }
        }
    /** Returns true if this is a Zip file */
    public boolean isZip()
        { return (zip != null); }
    /** Adds an zip entry */
    public void addEntry(String entry)
        throws ZipException, IOException
        {
        // No-op outside zip mode. Backslashes become forward slashes, so a path such as a\b.png
        // becomes the entry name a/b.png.
        if (zip != null)
            zip.putNextEntry(new ZipEntry(entry.replace('\\', '/')));
        }
    /** Closes zip entry */
    public void closeEntry()
        throws IOException
        {
        // No-op outside zip mode; closes the entry opened by addEntry so that the next entry can
        // begin.
        if (zip != null)
            zip.closeEntry();
        }
    /** Writes all the files in archive */
    public void writeFiles()
        throws ZipException, IOException
        {
        // Returns at once outside zip mode or when addFile never stored a usable name.
        if (zip == null || filesForZip.isEmpty())
            return;
        // Export names already written in this call; two stored names that fixForExport maps to
        // the same entry name give only one entry, since a duplicate entry name would make
        // putNextEntry throw ZipException.
        ArrayList<String> al = new ArrayList<String>();
        byte b[] = new byte[1024];
        File f;
        Iterator<String> it = filesForZip.iterator();
        String file;
        String s;
        while (it.hasNext()) {
            file = it.next();
            // Boolean.getBoolean is true only when the system property ExportingFromPlayer equals
            // true, ignoring case; then the path comes from the client's cache lookup, otherwise
            // from FileUtil.addContent.
            if (Boolean.getBoolean("ExportingFromPlayer"))
                f = new File(ClientTop.getInstance().getFileFromCache(file));
            else
                f = new File(FileUtil.addContent(file));
            // Names whose resolved file does not exist are skipped silently instead of failing the
            // whole export.
            if (!f.exists())
                continue;
            // The name from FileUtil.fixForExport, not the stored name, serves as both the entry
            // name and the duplicate key.
            s = FileUtil.fixForExport(file);
            if (al.contains(s))
                continue;
            addEntry(s);
            al.add(s);
            // Copies the file into the open entry through the 1024-byte buffer; the finally block
            // closes the input even if a read or write throws.
            InputStream in = new FileInputStream(f);
            try {
                int len = 0;
                while((len = in.read(b)) != -1)
                    zip.write(b, 0, len);
                }
            finally { in.close(); }
            // Each file is closed as its own entry before the next one begins.
            closeEntry();
            }
        }
    /** Adds a file to the list of files to compress */
    public void addFile(String f)
        {
        // Ignored outside zip mode and for null or empty names. The stripped name is stored once,
        // so adding the same file twice still copies it only once in writeFiles.
        if (zip == null || f == null || f.length() <= 0)
            return;
        String s = FileUtil.stripContent(f);
        if (!filesForZip.contains(s))
            filesForZip.add(s);
        }
    /** Starts an XML file */
    public void startXML()
        throws IOException
        { startXML(null); }
    /** Starts an XML file creating an XSL link */
    public void startXML(String stylesheet)
        throws IOException
        {
        // Meant to be written first, before any block. Stream modes end each line with a newline,
        // while buffer mode appends the lines with no break between them.
        String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        if (sb != null)
            sb.append(s);
        else if (ps != null)
            ps.println(s);
        else if (gz != null)
            gz.write((s + '\n').getBytes());
        else if (zip != null)
            zip.write((s + '\n').getBytes());
        // A non-null stylesheet adds a processing instruction whose href is the given text
        // inserted as is.
        if (stylesheet != null) {
            s = "<?xml-stylesheet type=\"text/xsl\" href=\"" + stylesheet + "\"?>";
            if (sb != null)
                sb.append(s);
            else if (ps != null)
                ps.println(s);
            else if (gz != null)
                gz.write((s + '\n').getBytes());
            else if (zip != null)
                zip.write((s + '\n').getBytes());
            }
        }
    /** Starts an XML block such as <b>&lt;block&gt;</b> */
    public void startBlock(String tag)
        throws IOException
        {
        // Pushes the tag so finishBlock can close it, writes the opening tag at the current
        // indent, then deepens the indent by two spaces for the children; two nested calls leave
        // the indent at four spaces.
        tagStack.push(tag);
        if (sb != null)
            sb.append(indent).append("<").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "<" + tag + ">");
        else if (gz != null)
            gz.write((indent + "<" + tag + ">\n").getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">\n").getBytes());
        indent.append("  ");
        }
    /** Finishes an XML block such as <b>&lt;/block&gt;</b> */
    public void finishBlock()
        throws IOException
        {
        // The indent shrinks before writing, so the closing tag lines up with its opening tag:
        // after startBlock(a) and startBlock(b), this call writes </b> at two spaces. Calling it
        // more often than startBlock makes pop() throw EmptyStackException.
        indent = indent.delete(0, 2);
        String tag = tagStack.pop();
        if (sb != null)
            sb.append(indent).append("</").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "</" + tag + ">");
        else if (gz != null)
            gz.write((indent + "</" + tag + ">\n").getBytes());
        else if (zip != null)
            zip.write((indent + "</" + tag + ">\n").getBytes());
        }
    /** Adds an XML tag such as <b>&lt;tag&gt;value&lt;/tag&gt;</b> */
    public void addTag(String tag, Object value)
        throws IOException
        {
        // A null value, or one whose toString() is empty, writes nothing, so an empty string
        // leaves no element at all.
        if (value == null || value.toString().length() <= 0)
            return;
        // As with every buffer write, no newline follows the element.
        if (sb != null)
            sb.append(indent).append("<").append(tag).append(">")
            .append(value).append("</").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "<" + tag + ">" + value + "</" + tag + ">");
        else if (gz != null)
            gz.write((indent + "<" + tag + ">" + value + "</" + tag + ">" + '\n').getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">" + value + "</" + tag + ">" + '\n').getBytes());
        }
    /** Adds an XML tag such as <b>&lt;tag&gt;value&lt;/tag&gt;</b> */
    public void addTag(String tag, int value)
        throws IOException
        {
        // Numeric values are always written, zero included, as Java's decimal text of the value
        // between the tags.
        if (sb != null)
            sb.append(indent).append("<").append(tag).append(">")
            .append(value).append("</").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "<" + tag + ">" + value + "</" + tag + ">");
        else if (gz != null)
            gz.write((indent + "<" + tag + ">" + value + "</" + tag + ">" + '\n').getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">" + value + "</" + tag + ">" + '\n').getBytes());
        }
    /** Adds an XML tag such as <b>&lt;tag&gt;value&lt;/tag&gt;</b> */
    public void addTag(String tag, long value)
        throws IOException
        {
        // Written unconditionally like the int form; for example 1234567890123 becomes
        // <tag>1234567890123</tag>.
        if (sb != null)
            sb.append(indent).append("<").append(tag).append(">")
            .append(value).append("</").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "<" + tag + ">" + value + "</" + tag + ">");
        else if (gz != null)
            gz.write((indent + "<" + tag + ">" + value + "</" + tag + ">" + '\n').getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">" + value + "</" + tag + ">" + '\n').getBytes());
        }
    /** Adds an XML tag such as <b>&lt;tag&gt;value&lt;/tag&gt;</b> */
    public void addTag(String tag, double value)
        throws IOException
        {
        // Uses Java's double text form, so 1.0 is written as 1.0 and very large or small values
        // use exponent form such as 1.0E10.
        if (sb != null)
            sb.append(indent).append("<").append(tag).append(">")
            .append(value).append("</").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "<" + tag + ">" + value + "</" + tag + ">");
        else if (gz != null)
            gz.write((indent + "<" + tag + ">" + value + "</" + tag + ">" + '\n').getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">" + value + "</" + tag + ">" + '\n').getBytes());
        }
    /** Adds an XML tag such as <b>&lt;tag/&gt;</b> */
    public void addTag(String tag, boolean value)
        throws IOException
        {
        // Only true writes the empty element; false writes nothing, so the presence of the tag
        // alone carries the value.
        if (value) {
            if (sb != null)
                sb.append(indent).append("<").append(tag).append("/>");
            else if (ps != null)
                ps.println(indent + "<" + tag + "/>");
            else if (gz != null)
                gz.write((indent + "<" + tag + "/>" + '\n').getBytes());
            else if (zip != null)
                zip.write((indent + "<" + tag + "/>" + '\n').getBytes());
            }
        }
    /** Adds an XML tag such as <b>&lt;tag/&gt;</b> */
    public void addTag(String true_tag, String false_tag, boolean value)
        throws IOException
        {
        // Unlike the single-tag form, one element is always written: true_tag for true, false_tag
        // for false.
        String tag;
        if (value)
            tag = true_tag;
        else
            tag = false_tag;
        if (sb != null)
            sb.append(indent).append("<").append(tag).append("/>");
        else if (ps != null)
            ps.println(indent + "<" + tag + "/>");
        else if (gz != null)
            gz.write((indent + "<" + tag + "/>" + '\n').getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + "/>" + '\n').getBytes());
        }
    /** Adds a <b>colour</b> tag by writing out RGB channels */
    public void addTag(String tag, Color v)
        throws IOException
        {
        // A null colour writes nothing. Otherwise the colour becomes a block with r, g and b
        // children two spaces deeper; Color(255,0,128) under tag fg gives <fg>, <r>255</r>,
        // <g>0</g>, <b>128</b>, </fg>, and alpha is not written.
        if (v == null)
            return;
        // The buffer form puts the indent before each part but no line breaks between them.
        if (sb != null) {
            sb.append(indent).append("<").append(tag).append(">");
            sb.append(indent).append("  <r>").append(v.getRed()).append("</r>");
            sb.append(indent).append("  <g>").append(v.getGreen()).append("</g>");
            sb.append(indent).append("  <b>").append(v.getBlue()).append("</b>");
            sb.append(indent).append("</").append(tag).append(">");
            }
        else if (ps != null) {
            ps.println(indent + "<" + tag + ">");
            ps.println(indent + "  <r>" + v.getRed() + "</r>");
            ps.println(indent + "  <g>" + v.getGreen() + "</g>");
            ps.println(indent + "  <b>" + v.getBlue() + "</b>");
            ps.println(indent + "</" + tag + ">");
            }
        else if (gz != null)
            gz.write((indent + "<" + tag + ">\n" +
                      indent + "  <r>" + v.getRed() + "</r>\n" +
                      indent + "  <g>" + v.getGreen() + "</g>\n" +
                      indent + "  <b>" + v.getBlue() + "</b>\n" +
                      indent + "</" + tag + ">\n").getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">\n" +
                       indent + "  <r>" + v.getRed() + "</r>\n" +
                       indent + "  <g>" + v.getGreen() + "</g>\n" +
                       indent + "  <b>" + v.getBlue() + "</b>\n" +
                       indent + "</" + tag + ">\n").getBytes());
        }
    /** Adds a <b>colour</b> tag by writing out RGB channels */
    public void addTag(String tag, Color v, boolean b)
        throws IOException
        {
        // Same layout as the plain colour form, with a <use/> element when b is true or <no-use/>
        // when it is false, placed before the channels.
        if (v == null)
            return;
        String s;
        if (b)
            s = "  <use/>";
        else
            s = "  <no-use/>";
        if (sb != null) {
            sb.append(indent).append("<").append(tag).append(">");
            sb.append(indent).append(s);
            sb.append(indent).append("  <r>").append(v.getRed()).append("</r>");
            sb.append(indent).append("  <g>").append(v.getGreen()).append("</g>");
            sb.append(indent).append("  <b>").append(v.getBlue()).append("</b>");
            sb.append(indent).append("</").append(tag).append(">");
            }
        else if (ps != null) {
            ps.println(indent + "<" + tag + ">");
            ps.println(indent + s);
            ps.println(indent + "  <r>" + v.getRed() + "</r>");
            ps.println(indent + "  <g>" + v.getGreen() + "</g>");
            ps.println(indent + "  <b>" + v.getBlue() + "</b>");
            ps.println(indent + "</" + tag + ">");
            }
        else if (gz != null)
            gz.write((indent + "<" + tag + ">\n" +
                      indent + s + "\n" +
                      indent + "  <r>" + v.getRed() + "</r>\n" +
                      indent + "  <g>" + v.getGreen() + "</g>\n" +
                      indent + "  <b>" + v.getBlue() + "</b>\n" +
                      indent + "</" + tag + ">\n").getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">\n" +
                       indent + s + "\n" +
                       indent + "  <r>" + v.getRed() + "</r>\n" +
                       indent + "  <g>" + v.getGreen() + "</g>\n" +
                       indent + "  <b>" + v.getBlue() + "</b>\n" +
                       indent + "</" + tag + ">\n").getBytes());
        }
    /** Adds an <b>point</b> tag by writing out x and y */
    public void addTag(String tag, Point v)
        throws IOException
        {
        // Null writes nothing; otherwise x and y become child elements, so Point(3,-7) gives
        // <x>3</x> and <y>-7</y>.
        if (v == null)
            return;
        if (sb != null) {
            sb.append(indent).append("<").append(tag).append(">");
            sb.append(indent).append("  <x>").append(v.x).append("</x>");
            sb.append(indent).append("  <y>").append(v.y).append("</y>");
            sb.append(indent).append("</").append(tag).append(">");
            }
        else if (ps != null) {
            ps.println(indent + "<" + tag + ">");
            ps.println(indent + "  <x>" + v.x + "</x>");
            ps.println(indent + "  <y>" + v.y + "</y>");
            ps.println(indent + "</" + tag + ">");
            }
        else if (gz != null)
            gz.write((indent + "<" + tag + ">\n" +
                      indent + "  <x>" + v.x + "</x>\n" +
                      indent + "  <y>" + v.y + "</y>\n" +
                      indent + "</" + tag + ">\n").getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">\n" +
                       indent + "  <x>" + v.x + "</x>\n" +
                       indent + "  <y>" + v.y + "</y>\n" +
                       indent + "</" + tag + ">\n").getBytes());
        }
    /** Adds an <b>dimension</b> tag by writing out width and height */
    public void addTag(String tag, Dimension v)
        throws IOException
        {
        // Null writes nothing; width and height are written as children named w and h.
        if (v == null)
            return;
        if (sb != null) {
            sb.append(indent).append("<").append(tag).append(">");
            sb.append(indent).append("  <w>").append(v.width).append("</w>");
            sb.append(indent).append("  <h>").append(v.height).append("</h>");
            sb.append(indent).append("</").append(tag).append(">");
            }
        else if (ps != null) {
            ps.println(indent + "<" + tag + ">");
            ps.println(indent + "  <w>" + v.width + "</w>");
            ps.println(indent + "  <h>" + v.height + "</h>");
            ps.println(indent + "</" + tag + ">");
            }
        else if (gz != null)
            gz.write((indent + "<" + tag + ">\n" +
                      indent + "  <w>" + v.width + "</w>\n" +
                      indent + "  <h>" + v.height + "</h>\n" +
                      indent + "</" + tag + ">\n").getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">\n" +
                       indent + "  <w>" + v.width + "</w>\n" +
                       indent + "  <h>" + v.height + "</h>\n" +
                       indent + "</" + tag + ">\n").getBytes());
        }
    /** Adds an <b>rectangle</b> tag by writing out x, y, width and height */
    public void addTag(String tag, Rectangle v)
        throws IOException
        {
        // Null writes nothing; the four fields are written in the order x, y, w, h, each as its
        // own child element.
        if (v == null)
            return;
        if (sb != null) {
            sb.append(indent).append("<").append(tag).append(">");
            sb.append(indent).append("  <x>").append(v.x).append("</x>");
            sb.append(indent).append("  <y>").append(v.y).append("</y>");
            sb.append(indent).append("  <w>").append(v.width).append("</w>");
            sb.append(indent).append("  <h>").append(v.height).append("</h>");
            sb.append(indent).append("</").append(tag).append(">");
            }
        else if (ps != null) {
            ps.println(indent + "<" + tag + ">");
            ps.println(indent + "  <x>" + v.x + "</x>");
            ps.println(indent + "  <y>" + v.y + "</y>");
            ps.println(indent + "  <w>" + v.width + "</w>");
            ps.println(indent + "  <h>" + v.height + "</h>");
            ps.println(indent + "</" + tag + ">");
            }
        else if (gz != null)
            gz.write((indent + "<" + tag + ">\n" +
                      indent + "  <x>" + v.x + "</x>\n" +
                      indent + "  <y>" + v.y + "</y>\n" +
                      indent + "  <w>" + v.width + "</w>\n" +
                      indent + "  <h>" + v.height + "</h>\n" +
                      indent + "</" + tag + ">\n").getBytes());
        else if (zip != null)
            zip.write((indent + "<" + tag + ">\n" +
                       indent + "  <x>" + v.x + "</x>\n" +
                       indent + "  <y>" + v.y + "</y>\n" +
                       indent + "  <w>" + v.width + "</w>\n" +
                       indent + "  <h>" + v.height + "</h>\n" +
                       indent + "</" + tag + ">\n").getBytes());
        }
    /** Adds an array of <b>objects</b> */
    public void addTag(String tag, String stag, ArrayList v, boolean has_files)
        throws IOException
        {
        // A null or empty list writes nothing, not even an empty wrapper element. Each element
        // becomes a stag child of tag, two spaces deeper.
        if (v == null || v.size() <= 0)
            return;
        Iterator it = v.iterator();
        StringBuilder str = null;
        if (sb != null)
            sb.append(indent).append("<").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "<" + tag + ">");
        else if (gz != null || zip != null) {
            // For gzip and zip the whole block is built in memory and written with one write call
            // at the end, while the buffer and print stream receive each line as it is made.
            str = new StringBuilder();
            str.append(indent).append("<").append(tag).append(">\n"); }
        while (it.hasNext())
            if (has_files) {
                // With has_files every element must be a String or the cast throws
                // ClassCastException; each one passes through FileUtil.stripContent before it is
                // written.
                if (sb != null)
                    sb.append(indent).append("  <").append(stag).append(">")
                            .append(FileUtil.stripContent((String)it.next())).append("</").append(stag).append(">");
                else if (ps != null)
                    ps.println(indent + "  <" + stag + ">" + FileUtil.stripContent((String)it.next()) + "</" + stag + ">");
                else if (gz != null || zip != null)
                    str.append(indent).append("  <").append(stag).append(">")
                            .append(FileUtil.stripContent((String)it.next())).append("</").append(stag).append(">\n");
                }
            else {
                // Otherwise each element is written through its toString(), so a null element
                // appears as the text null.
                if (sb != null)
                    sb.append(indent).append("  <").append(stag).append(">").append(it.next()).append("</").append(stag).append(">");
                else if (ps != null)
                    ps.println(indent + "  <" + stag + ">" + it.next() + "</" + stag + ">");
                else if (gz != null || zip != null)
                    str.append(indent).append("  <").append(stag).append(">").append(it.next()).append("</").append(stag).append(">\n");
                }
        // The closing tag uses the same indent as the opening one; this method never changes the
        // indent itself.
        if (sb != null)
            sb.append(indent).append("</").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "</" + tag + ">");
        else if (gz != null) {
            str.append(indent).append("</").append(tag).append(">\n");
            gz.write(str.toString().getBytes()); }
        else if (zip != null) {
            str.append(indent).append("</").append(tag).append(">\n");
            zip.write(str.toString().getBytes()); }
        }
    /** Adds an array of <b>objects</b> */
    public void addTag(String tag, String ttag, String ntag, String ftag, ArrayList v)
        throws IOException
        {
        // Null or empty lists write nothing. Each element must be a String array of at least two
        // entries: s[0] goes into ntag and s[1], passed through FileUtil.stripContent, into ftag,
        // both inside a ttag element.
        if (v == null || v.size() <= 0)
            return;
        Iterator it = v.iterator();
        StringBuilder str = null;
        if (sb != null)
            sb.append(indent).append("<").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "<" + tag + ">");
        else if (gz != null || zip != null) {
            str = new StringBuilder();
            str.append(indent).append("<").append(tag).append(">\n"); }
        String s[];
        while (it.hasNext()) {
            // A non-array element throws ClassCastException and a shorter array throws
            // ArrayIndexOutOfBoundsException; in buffer and print-stream modes the lines made
            // before that stay written.
            s = (String[])it.next();
            if (sb != null) {
                sb.append(indent).append("  <").append(ttag).append(">");
                sb.append(indent).append("    <").append(ntag).append(">").append(s[0]).append("</").append(ntag).append(">");
                sb.append(indent).append("    <").append(ftag).append(">").append(FileUtil.stripContent(s[1])).append("</").append(ftag).append(">");
                sb.append(indent).append("  </").append(ttag).append(">");
                }
            else if (ps != null) {
                ps.println(indent + "  <" + ttag + ">");
                ps.println(indent + "    <" + ntag + ">" + s[0] + "</" + ntag + ">");
                ps.println(indent + "    <" + ftag + ">" + FileUtil.stripContent(s[1]) + "</" + ftag + ">");
                ps.println(indent + "  </" + ttag + ">");
                }
            else if (gz != null || zip != null) {
                str.append(indent).append("  <").append(ttag).append(">\n");
                str.append(indent).append("    <").append(ntag).append(">").append(s[0]).append("</").append(ntag).append(">\n");
                str.append(indent).append("    <").append(ftag).append(">").append(FileUtil.stripContent(s[1])).append("</").append(ftag).append(">\n");
                str.append(indent).append("  </").append(ttag).append(">\n");
                }
            }
        if (sb != null)
            sb.append(indent).append("</").append(tag).append(">");
        else if (ps != null)
            ps.println(indent + "</" + tag + ">");
        else if (gz != null) {
            // As in the single-tag list form, the compressed sinks get the whole block in one
            // write.
            str.append(indent).append("</").append(tag).append(">\n");
            gz.write(str.toString().getBytes()); }
        else if (zip != null) {
            str.append(indent).append("</").append(tag).append(">\n");
            zip.write(str.toString().getBytes()); }
        }
    /** Reads colour into colour object
      * @param buf XML text to read from
      * @exception ParseException on failure
      */
    public static Color readColour(String buf)
        throws ParseException
        {
        // Reads tokens until the parser is no longer valid or returns null, picking up the r, g
        // and b values; any other token is handed to nextTokenSkip.
        XMLparser xp = new XMLparser(buf);
        String token;
        // -1 marks a channel not yet seen, so a parsed value of -1 cannot be told apart from a
        // missing one and also ends in the error below.
        int r = -1, g = -1, b = -1;
        while (xp.isValid()) {
            token = xp.nextToken();
            if (token == null)
                break;
            if (token.equals("r")) {
                String s = xp.nextTokenValue();
                // A non-numeric channel throws ParseException naming the bad text; a channel that
                // appears again later overwrites the earlier value.
                try { r = Integer.parseInt(s); } catch (NumberFormatException e) { throw new ParseException("Invalid red color value: " + s); } }
            else if (token.equals("g")) {
                String s = xp.nextTokenValue();
                try { g = Integer.parseInt(s); } catch (NumberFormatException e) { throw new ParseException("Invalid green color value: " + s); } }
            else if (token.equals("b")) {
                String s = xp.nextTokenValue();
                try { b = Integer.parseInt(s); } catch (NumberFormatException e) { throw new ParseException("Invalid blue color value: " + s); } }
            else
                xp.nextTokenSkip(); }
        // All three channels must be present; values from 0 to 255 build the Color, while values
        // outside that range make the Color constructor throw IllegalArgumentException.
        if (r != -1 && g != -1 && b != -1)
            return new Color(r, g, b);
        throw new ParseException("Invalid color: " + " does not contain all channels");
        }
    }
