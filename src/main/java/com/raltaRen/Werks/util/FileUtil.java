/*
 * Static helpers that move files between disk, a content directory and an object stream. Paths are
 * turned into forward-slash form and converted between absolute and content-relative form by
 * addContent, stripContent and stripParent. sendFile and receiveFile frame each transfer as a
 * boolean flag followed, when true, by an int size and the raw bytes, so the reader must consume
 * exactly what the writer produced. Behaviour splits on the raltaRen.isMaster system property: the
 * master consults per-client caches, the other side stores received data in its cache directory.
 * locateFile and remapExportPath keep static memories across calls that clearLocateDirs and
 * clearRemapList reset.
 */
package com.raltaRen.Werks.util;

import com.raltaRen.Werks.comm.ClientWorker;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.dialogs.PathRemapDialog;
import com.raltaRen.Werks.icons.BaseIcon;

import java.awt.FileDialog;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FileUtil
{
   /**
    * Boolean.getBoolean reads a system property, so this is true only when raltaRen.isMaster is
    * set to "true" in any letter case; an absent property or any other value means player mode.
    */
   private static boolean isMaster()
   {
      return Boolean.getBoolean("raltaRen.isMaster");
   }

   private static boolean isPlayer()
   {
      return !FileUtil.isMaster();
   }

      // Mac OS X file chooser

   public static File macChooseFile(String title, String dir, String file, boolean load,
      final String[] filter, final boolean in_content, boolean check_demo)
   {
      // A null dir becomes a null File, which the File overload replaces with the content
      // directory.
      return macChooseFile(title, ((dir != null) ? new File(dir) : (File) null), file, load,
         filter, in_content, check_demo);
   }

   public static File macChooseFile(String title, String file, boolean load, final String[] filter,
      final boolean in_content, boolean check_demo)
   {
      // Passes no starting directory, so the dialog opens in the content directory.
      return macChooseFile(title, (String) null, file, load, filter, in_content, check_demo);
   }

   /**
    * Shows a native AWT dialog that blocks until dismissed, and returns the chosen file, or null
    * when the user cancels or when check_demo is set and Mapper.isDemo() is true.
    */
   public static File macChooseFile(String title, File dir, String file, boolean load,
      final String[] filter, final boolean in_content, boolean check_demo)
   {
      FileDialog fd = new FileDialog(Mapper.getFrame(), title, ((load) ? FileDialog.LOAD :
         FileDialog.SAVE));

      fd.setFilenameFilter(
         new FilenameFilter()
         {
            public boolean accept(File dir, String name)
            {
               // With no filter list, no name is accepted.
               if (filter == null)
                  return false;

               // in_content hides files in folders whose absolute path does not contain the
               // content directory string somewhere in it.
               if (in_content)
                  if (dir.getAbsolutePath().indexOf(Mapper.config.getContentDir()) == -1)
                     return false;

               // Only the name is lower-cased, so filter entries must be lower case: ".png"
               // matches "Map.PNG", but ".PNG" matches nothing.
               String s = name.toLowerCase();
               for (int i = 0; i < filter.length; i++)
                  if (s.endsWith(filter[i]))
                     return true;

               return false;
            }
         }
      );

      File ff = dir;

      // A missing or non-directory start folder falls back to the content directory.
      if ((ff != null) && ff.exists() && ff.isDirectory())
         fd.setDirectory(ff.getAbsolutePath());
      else
         fd.setDirectory(Mapper.config.getContentDir());

      if (file != null)
         fd.setFile(file);

      fd.setVisible(true);

      if (fd.getFile() == null)
         return null;

      // The demo check runs after the dialog, so the user can still pick a file but gets null
      // back.
      if (check_demo && Mapper.isDemo())
         return null;

      return new File(fd.getDirectory(), fd.getFile());
   }

   /**
    * Empties a directory depth-first before deleting it, because File.delete does not remove a
    * non-empty directory; the results of the individual deletes are ignored. A plain file is just
    * deleted.
    */
   public static void deleteDir(File f)
   {
      if (f.isDirectory())
      {
         File[] ff = f.listFiles();
         for (int i = 0; i < ff.length; i++)
         {
            if (ff[i].isDirectory())
               deleteDir(ff[i]);
            else
               ff[i].delete();
         }
      }

      f.delete();
   }

   /**
    * Null or empty names, missing paths and paths that are not regular files, such as directories,
    * are ignored.
    */
   public static void deleteFile(String fn)
   {
      if ((fn == null) || (fn.length() == 0))
         return;

      File f = new File(fn);

      if (f.exists() && f.isFile())
         f.delete();
   }

   /**
    * Copies a URL resource into the named file in 32 KB chunks and returns false for null
    * arguments or any I/O failure. The finally block closes both streams again after the explicit
    * closes in the try; closeQuietly absorbs any error from that.
    */
   public static boolean copyFile(URL fn1, String fn2)
   {
      if ((fn1 == null) || (fn2 == null))
         return false;

      InputStream fis = null;
      FileOutputStream fos = null;
      try
      {
         fis = fn1.openStream();
         fos = new FileOutputStream(fn2);
         byte[] b = new byte[32768];
         int rd;
         while ((rd = fis.read(b)) != -1)
            fos.write(b, 0, rd);

         fis.close();
         fos.close();
         return true;
      }
      catch (FileNotFoundException e)
      {
      }
      catch (IOException e)
      {
      }
      finally
      {
         closeQuietly(fis);
         closeQuietly(fos);
      }

      return false;
   }

   /**
    * Swallows IOException so that cleanup inside a finally cannot replace the method's result with
    * an exception.
    */
   private static void closeQuietly(Closeable c)
   {
      if (c == null)
         return;

      try
      {
         c.close();
      }
      catch (IOException e)
      {
      }
   }

   /**
    * Unlike the String overload, this one prints the stack trace of a failure before returning
    * false.
    */
   public static boolean copyFile(File fn1, File fn2)
   {
      if ((fn1 == null) || (fn2 == null))
         return false;

      try
      {
         FileInputStream fis = new FileInputStream(fn1);
         try
         {
            // If the FileOutputStream constructor throws, the finally below still closes fis. On
            // success doFileCopy has already closed both streams, and a second close has no effect
            // under the Closeable contract.
            doFileCopy(fis, new FileOutputStream(fn2));
         }
         finally
         {
            fis.close();
         }
         return true;
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      return false;
   }

   /**
    * The same copy for path strings; a missing source or an unwritable target returns false
    * without any output.
    */
   public static boolean copyFile(String fn1, String fn2)
   {
      if ((fn1 == null) || (fn2 == null))
         return false;

      try
      {
         FileInputStream fis = new FileInputStream(fn1);
         try
         {
            doFileCopy(fis, new FileOutputStream(fn2));
         }
         finally
         {
            fis.close();
         }
         return true;
      }
      catch (FileNotFoundException e)
      {
      }
      catch (IOException e)
      {
      }

      return false;
   }

   /**
    * The nested finally blocks close fis and then fos even when the copy or the first close
    * throws, so callers hand ownership of both streams to this method.
    */
   private static void doFileCopy(FileInputStream fis, FileOutputStream fos) throws IOException
   {
      try
      {
         byte[] b = new byte[32768];
         int rd;
         while ((rd = fis.read(b)) != -1)
            fos.write(b, 0, rd);
      }
      finally
      {
         try
         {
            fis.close();
         }
         finally
         {
            fos.close();
         }
      }
   }

   /**
    * Reads the whole file into a String using the platform default charset; returns null when the
    * file is missing or cannot be read.
    */
   public static String loadFile(String fn1)
   {
         try
         {
            FileInputStream fis = new FileInputStream(fn1);
            String s = new String(fis.readAllBytes());
            fis.close();
            return s;
         }
         catch (FileNotFoundException e)
         {
         }
         catch (IOException e)
         {
         }

         return null;
   }

   /**
    * Writes one file as a boolean; when that is true, an int size and that many bytes follow. The
    * receiveFile overloads expect exactly this layout, so every early return still writes the
    * boolean. On the master, the client's cache, queried with the content-relative path and the
    * file length, lets the bytes be skipped unless force_send is true.
    */
   public static void sendFile(String fn, boolean force_send, ObjectOutput oos) throws IOException
   {
      if (Mapper.vdebug)
         Mapper.vdebugLog("sending file: " + fn);

      int file_size;
      byte[] buf;
      int rd;
      int brd = 0;

      FileInputStream fis = null;

      if (fn == null)
      {
         oos.writeBoolean(false); // no file, no data
         oos.flush();
         Mapper.getInstance().setStatusValue(0);

         if (Mapper.vdebug)
            Mapper.vdebugLog("file: not sent (no name)");

         return;
      }

      try
      {
         fis = new FileInputStream(fn);
      }
      catch (FileNotFoundException e)
      {
         oos.writeBoolean(false); // no file, no data
         oos.flush();

         if (Mapper.vdebug)
            Mapper.vdebugLog("file: not sent (not found)");

         return;
      }
      catch (NullPointerException e)
      {
         oos.writeBoolean(false); // file name is null, no data
         oos.flush();

         if (Mapper.vdebug)
            Mapper.vdebugLog("file: not sent (null)");

         return;
      }

      ClientWorker cw = null;

      if (FileUtil.isMaster())
      {
         File f = new File(fn);

         // During an export the export client's worker is used; otherwise the worker that owns
         // this stream is looked up, and it may be null.
         if (TopLevel.getInstance().exportClient != null)
            cw = TopLevel.getInstance().exportClient;
         else
            cw = TopLevel.getInstance().findClient(oos);

         if ((cw != null) && cw.cachedFile(FileUtil.stripContent(f.toString()), f.length()) &&
             !force_send)
         {
            oos.writeBoolean(false); // file is cached, no data
            oos.flush();
            Mapper.getInstance().setStatusValue(0);

            if (Mapper.vdebug)
               Mapper.vdebugLog("file: not sent (cached)");

            fis.close();
            return;
         }
         else
         {
            if (cw != null)
            {
               if (Mapper.vdebug)
                  Mapper.vdebugLog("file: added to cache: " + FileUtil.stripContent(f.toString()) + "  sz=" + f.length());

               // The path and size are registered with this client's cache before the data is
               // written.
               cw.addFileToCache(FileUtil.stripContent(f.toString()), f.length());
            }

            oos.writeBoolean(true); // file is not cached, send it
            if (Mapper.vdebug)
               Mapper.vdebugLog("file: sent");
         }
      }
      else
         oos.writeBoolean(true); // player can't tell if file is cached

      // available() on the freshly opened stream is taken as the size, so the int framing bounds
      // the length that can be announced.
      file_size = fis.available();

      // An empty file still sends the flag true followed by size 0, which receiveFile treats as
      // nothing to read.
      if (file_size <= 0)
      {
         oos.writeInt(0); // no data to send
         oos.flush();
         if (Mapper.vdebug)
            Mapper.vdebugLog("file: not sent (no size)");

         fis.close();
         return;
      }

      // The buffer is capped at 32768 bytes: a 1000-byte file uses a 1000-byte buffer, while a
      // 100000-byte file goes out in four reads (three of 32768 and one of 1696).
      if (file_size > 32768)
         buf = new byte[32768];
      else
         buf = new byte[file_size];

      // The worker's byte counters are primed with the total before data flows and reset once the
      // loop ends.
      if (cw != null)
      {
         cw.resetBytes();
         cw.setBytesToSend(file_size);
      }

      // The status range runs from 0 to the file size; each chunk reports the bytes written so
      // far, and the value goes back to 0 at the end.
      Mapper.getInstance().setStatusRange(brd, file_size);

      oos.writeInt(file_size);

      if (Mapper.vdebug)
         Mapper.vdebugLog("file: size=" + file_size);

      int wr = 0;

      try
      {
         if (fis != null)
            while( (rd = fis.read(buf)) != -1 )
            {
               oos.write(buf, 0, rd);
               wr += rd;
               Mapper.getInstance().setStatusValue(wr);

               if (cw != null)
                  cw.appendBytesSent(rd);
            }

         oos.flush();
      }
      finally
      {
         fis.close();
      }
      Mapper.getInstance().setStatusValue(0);

      if (cw != null)
         cw.resetBytes();
   }

   /**
    * Shortcut for a file that is not a movie.
    */
   static public void receiveFile(ObjectInput oi, String name) throws IOException
   {
      receiveFile(oi, name, false);
   }

   /**
    * Reads the flag that sendFile wrote; when it is false, nothing else follows for this item.
    * When it is true, the player reuses the cache file already mapped to name, or creates a new
    * kw_ temp file in its cache directory and records the mapping, while the master writes to name
    * resolved through addContent.
    */
   static public void receiveFile(ObjectInput oi, String name, boolean is_movie) throws IOException
   {
      if (oi.readBoolean())
      {
         File f;

         if (FileUtil.isPlayer())
         {
            String fcn = ClientTop.getInstance().getFileFromCache(name);
            if (fcn == null)
            {
               if (is_movie)
               {
                  // A movie keeps the extension from its last dot, so "clip.mov" gets a temp file
                  // ending in .mov; a name with no dot makes substring throw
                  // StringIndexOutOfBoundsException.
                  String ext = name.substring(name.lastIndexOf('.'));
                  f = File.createTempFile("kw_", ext, new File(ClientTop.getInstance().cacheDir));
               }
               else
                  f = File.createTempFile("kw_", null, new File(ClientTop.getInstance().cacheDir));

               ClientTop.getInstance().addFileToCache(f.toString(), name);
            }
            else
               f = new File(fcn);
         }
         else
            f = new File(FileUtil.addContent(name));

         receiveFile(f.toString(), name, oi);
      }
   }

   /**
    * Reads the int size, then copies exactly that many bytes into fn. A size of zero or less
    * returns before fn is opened, so any existing file there is left untouched.
    */
   static public void receiveFile(String fn, String name, ObjectInput ois) throws IOException
   {
      if (Mapper.vdebug)
         Mapper.vdebugLog("receiving file: " + fn + " (" + name + ")");

      int tord, rd, brd = 0;
      byte[] buf;

      tord = ois.readInt();

      if (Mapper.vdebug)
         Mapper.vdebugLog("file: size=" + tord);

      if (tord <= 0)
      {
         if (Mapper.vdebug)
            Mapper.vdebugLog("  no data to receive");
         return;
      }

      // The destination is created or truncated only once data is known to follow.
      FileOutputStream fos = new FileOutputStream(fn);

      if (tord > 32768)
         buf = new byte[32768];
      else
         buf = new byte[tord];

      Mapper.getInstance().setStatusRange(brd, tord);

      try
      {
         while (tord > 0)
         {
            // Each read is bounded by the bytes still owed, so it cannot consume data that belongs
            // to the next item in the stream. A read returning 0 or -1 ends the loop early and
            // leaves a short file.
            if ((rd = ois.read(buf, 0, Math.min(buf.length, tord))) <= 0)
            {
               break;
            }
            brd += rd;
            fos.write(buf, 0, rd);
            Mapper.getInstance().setStatusValue(brd);

            tord -= rd;
         }
      }
      finally
      {
         fos.close();
      }
   }

   /**
    * Uses the same flag-then-payload layout as sendFile, but the payload is the serialized icon. A
    * null icon, or one whose isPC() is true, is never written. For any other icon, the connected
    * client's cache, keyed by getId(), suppresses repeat sends.
    */
   static public void sendIcon(BaseIcon bi, ObjectOutput oos) throws IOException
   {
      if (Mapper.vdebug)
         Mapper.vdebugLog("sending icon: " + bi);

      if ((bi == null) || bi.isPC())
      {
         oos.writeBoolean(false); // no icon, no data
         oos.flush();
         if (Mapper.vdebug)
            Mapper.vdebugLog("icon: not sent (null/PC)");

         return;
      }

      ClientWorker cw = TopLevel.getInstance().findClient(oos);

      if ((cw != null) && cw.iconCached(bi.getId()))
      {
         oos.writeBoolean(false); // icon is cached, no data
         oos.flush();
         if (Mapper.vdebug)
            Mapper.vdebugLog("icon: not sent (cached)");

         return;
      }
      else
      {
         if (cw != null)
         {
            if (Mapper.vdebug)
               Mapper.vdebugLog("icon: added to cache: " + bi.currentName());

            // The icon is marked cached before writeObject, so the next call for this id to the
            // same client writes only false.
            cw.addIconToCache(bi.getId());
         }

         oos.writeBoolean(true); // icon is not cached, send it
         if (Mapper.vdebug)
            Mapper.vdebugLog("icon: sent");
      }

      oos.writeObject(bi);
      oos.flush();
   }

   /**
    * Mirror of sendIcon: returns null when the flag is false or when the icon's class cannot be
    * resolved.
    */
   static public BaseIcon receiveIcon(ObjectInput oi) throws IOException
   {
      BaseIcon bi = null;

      if (oi.readBoolean())
      {
         try
         {
            bi = (BaseIcon) oi.readObject();
            if (Mapper.vdebug)
               Mapper.vdebugLog("icon: received: " + bi.currentName());
         }
         catch (ClassNotFoundException e)
         {
         }
      }

      return bi;
   }

   /**
    * Created on first use and reused by later locateFile calls, so it keeps its last directory.
    */
   private static JFileChooser locateChooser;
   /**
    * Folders where earlier lookups found files; later misses try the same file name in each of
    * them.
    */
   private static ArrayList<File> locateDirs;
   /**
    * Maps a missing path, after backslashes become slashes, to the file the user picked for it.
    */
   private static HashMap<File, File> foundFiles;

   /**
    * Forgets both lookup memories so earlier answers are not reused; the chooser itself is kept.
    */
   public static void clearLocateDirs()
   {
      if (locateDirs != null)
         locateDirs.clear();

      if (foundFiles != null)
         foundFiles.clear();
   }

   /**
    * Resolves a possibly stale path by trying, in order: the path as given, the same path with
    * slashes, a remembered answer, the same name in each remembered folder, and finally the user.
    * It returns the original path on No or No to all. It returns null when the master ignores all
    * missing files or the chooser is dismissed, and it throws on Cancel to abort the load.
    */
   public static String locateFile(String type, String orig_file) throws Exception
   {
      JFrame tl = null;
      String s;
      File f, ff;
      
      if (orig_file == null)
         return null;

      f = new File(orig_file);
      if (f.exists() && f.isFile() && f.canRead())
         return f.getAbsolutePath();

      if (Mapper.vdebug)
         Mapper.vdebugLog("FileUtil.locateFile");

      if (Mapper.vdebug)
         Mapper.vdebugLog("  orig_file=|" + orig_file + "|");

      s = orig_file;

      if (Mapper.vdebug)
         Mapper.vdebugLog("  s=|" + s + "|");

      // A path saved on Windows, such as "maps\\town.png", becomes "maps/town.png" so that it
      // resolves on other systems.
      s = s.replace('\\', '/');

      if (Mapper.vdebug)
         Mapper.vdebugLog("  s=|" + s + "|");

      f = new File(s);
      if (f.exists() && f.isFile() && f.canRead())
         return f.toString();

      // Once No to all has been chosen on the master, later misses return null without asking.
      if (FileUtil.isMaster())
         if (TopLevel.getInstance().ignoreAllMissingFiles)
            return null;

      if (foundFiles != null)
      {
         ff = foundFiles.get(f);
         if (ff != null)
            return ff.toString();
      }

      if (locateDirs != null)
      {
         Iterator<File> it = locateDirs.iterator();
         while (it.hasNext())
         {
            ff = it.next();

            File fff = new File(ff, f.getName());
            if (fff.exists() && fff.isFile() && fff.canRead())
               return fff.toString();
         }
      }

      // Other input is disabled while the modal question is shown and enabled again right after.
      Mapper.getInstance().disableInput();

      Object[] options = { "Yes", "No", "No to all", "Cancel" };
      Object[] message = new Object[1];
      message[0] = type + " file not found:\n" + orig_file + "\nWould you like to search for it?";
      int r = JOptionPane.showOptionDialog
         (Mapper.getFrame(), message, "File Missing", JOptionPane.DEFAULT_OPTION, 
            JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

      Mapper.getInstance().enableInput();

      // r is the index into options: 1 is No, 2 is No to all and 3 is Cancel. Yes (0) and closing
      // the dialog (-1) both fall through to the chooser.
      if (r == 1)
         return orig_file;

      if (r == 3)
         throw new Exception("Load cancelled");

      if (r == 2)
      {
         if (FileUtil.isMaster())
            TopLevel.getInstance().ignoreAllMissingFiles = true;
         return orig_file;
      }

      // Built once, with a file view and a preview accessory, starting in the content directory.
      if (locateChooser == null)
      {
         locateChooser = new JFileChooser();

         ExampleFileView fileView = new ExampleFileView();
         locateChooser.setFileView(fileView);

         locateChooser.setCurrentDirectory(new File(Mapper.config.getContentDir()));

         locateChooser.setAccessory(new FilePreviewer(locateChooser));
      }

      locateChooser.setDialogTitle("Locate `" + f.getName() + "'");

      // Repeats until the user approves a readable file inside the content directory, or returns
      // null when the chooser is dismissed.
      while (true)
      {
         // The directory listener is attached only while each dialog is showing and is removed
         // right after it closes.
         locateChooser.addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, pcl);

         int retval = locateChooser.showOpenDialog(tl);

         locateChooser.removePropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY, pcl);

         if (retval != JFileChooser.APPROVE_OPTION)
            return null;

         ff = locateChooser.getSelectedFile();
         if ((ff == null) || !ff.exists() || !ff.isFile() || !ff.canRead() ||
            !withinContent(ff))
         {
            JOptionPane.showMessageDialog(tl, "Invalid or no file selected");
         }
         else
            break;
      }

      if (locateDirs == null)
         locateDirs = new ArrayList<File>();

      if (foundFiles == null)
         foundFiles = new HashMap<File, File>();

      // Remembering the chosen folder lets other missing files that live there be found later
      // without asking.
      locateDirs.add(ff.getParentFile());

      foundFiles.put(f, ff);

      f = ff;
      return f.toString();
   }

   /**
    * Keeps the chooser inside the content directory: when navigation leaves it, the chooser goes
    * back to the previous folder if that was inside, or else to the content directory root.
    */
   public static PropertyChangeListener pcl = new PropertyChangeListener()
   {
      public void propertyChange(PropertyChangeEvent pce)
      {
         if (!withinContent((File) pce.getNewValue()))
         {
            File f = (File) pce.getOldValue();
            if (withinContent(f))
               ((JFileChooser) pce.getSource()).setCurrentDirectory(f);
            else
               ((JFileChooser) pce.getSource()).setCurrentDirectory(
                  new File(Mapper.config.getContentDir()));
         }
      }
   };

   /**
    * A plain substring test on the slash-normalized path: with content directory /data/content,
    * both /data/content/x and /backup/data/content/x count as inside, and a relative path that
    * omits the directory does not.
    */
   public static boolean withinContent(File f)
   {
      String s;
      int icd;

      if (f == null)
         return false;

      s = f.getPath().replace('\\', '/');
      icd = s.indexOf(Mapper.config.getContentDir());
      if ((icd != -1) && (s.length() >= Mapper.config.getContentDir().length()))
         return true;

      return false;
   }

   /**
    * Turns a stored name into a path under the content directory; null yields the content
    * directory itself. A name that already contains the content directory, or is absolute, is
    * returned in slash form. Example with content directory /c and importRoot /imp on the master:
    * "maps/a.png" gives /c/imp/maps/a.png, and "imp/maps/a.png", which starts with importRoot
    * minus its first character, also gives /c/imp/maps/a.png.
    */
   public static String addContent(String s)
   {
      String cd, ir = "";
      int icd;
      File f;

      if (s == null)
         return Mapper.config.getContentDir();

      s = s.replace('\\', '/');
      cd = Mapper.config.getContentDir();
      // importRoot applies only on the master; elsewhere ir stays empty and the name goes directly
      // under the content directory.
      if (FileUtil.isMaster())
         ir = System.getProperty("importRoot", "");

      icd = s.indexOf(cd);
      if ((icd != -1) && (s.length() > cd.length()))
         return s;

      f = new File(s);
      if (f.isAbsolute())
         return s;

      if ((ir.length() > 0) && s.startsWith(ir.substring(1)))
         return Mapper.config.getContentDir() + "/" + s;
      else
         return Mapper.config.getContentDir() + ir + "/" + s;
   }

   /**
    * Where parent occurs in s, drops the first parent.length()+1 characters: with parent /c,
    * /c/maps/a.png gives maps/a.png. A path without parent is returned as it is, unless the master
    * is exporting and the path is absolute; then remapExportPath decides the result.
    */
   public static String stripParent(String parent, String s)
   {
      int icd;
      File ff;

      if (s == null)
         return s;

      s = s.replace('\\', '/');
      icd = s.indexOf(parent);
      if ((icd != -1) && (s.length() > parent.length()))
         return s.substring(parent.length()+1);

      ff = new File(s);

      if (FileUtil.isMaster())
         if ((TopLevel.getInstance() != null) &&
            (TopLevel.getInstance().exportClient != null))
         {
            if (ff.isAbsolute())
               return remapExportPath(s);
         }

      return s;
   }

   /**
    * The content-relative form used by sendFile as its cache key and by fixForExport.
    */
   public static String stripContent(String s)
   {
      return stripParent(Mapper.config.getContentDir(), s);
   }

   /**
    * Prefixes the user has mapped away during an export; the raw list holds Strings and stays null
    * until a remap dialog is accepted.
    */
   private static ArrayList remapList = null;

   public static void clearRemapList()
   {
      if (remapList != null)
      {
         remapList.clear();
         remapList = null;
      }
   }

   /**
    * Strips the first remembered prefix that occurs in the path, or else asks through
    * PathRemapDialog. When the user supplies an old path, it is remembered and the dialog's path
    * is returned. Otherwise only the part after the last slash is kept, so /home/x/maps/a.png
    * becomes a.png.
    */
   public static String remapExportPath(String orig)
   {
      String s = orig.replace('\\', '/');

      if (remapList != null)
      {
         int icd;
         String str;
         Iterator it = remapList.iterator();

         while (it.hasNext())
         {
            str = (String) it.next();
            icd = s.indexOf(str);
            if ((icd != -1) && (s.length() > str.length()))
               return s.substring(str.length()+1);
         }
      }

      PathRemapDialog prd = new PathRemapDialog(Mapper.getFrame(), s);
      if (prd.showDialog())
      {
         if (remapList == null)
            remapList = new ArrayList();

         String oldPath = prd.getOldPath();
         if (oldPath != null && oldPath.length() > 0)
         {
            remapList.add(oldPath);
            return prd.getPath();
         }

         return s.substring(s.lastIndexOf('/') + 1);
      }

      return s.substring(s.lastIndexOf('/') + 1);
   }

   /**
    * While the Exporting system property is true, only the bare file name is kept; otherwise the
    * name becomes content-relative. Null and empty names pass through unchanged.
    */
   public static String fixForExport(String orig_name)
   {
      if ((orig_name != null) && (orig_name.length() > 0))
      {
         if (Boolean.getBoolean("Exporting"))
            return new File(orig_name).getName();
         else
            return FileUtil.stripContent(orig_name);
      }

      return orig_name;
   }

   /**
    * A name containing a colon loses everything through the colon and the character after it, so
    * "C:\\maps\\a.png" becomes maps/a.png. A name with no parent loses one leading slash or
    * backslash. Names that have a parent and no colon come back unchanged, backslashes included.
    */
   public static String fixName(String orig_name)
   {
      if (orig_name == null)
         return null;

      if (Mapper.vdebug)
         Mapper.vdebugLog("  FileUtil.fixName");

      if (Mapper.vdebug)
         Mapper.vdebugLog("    orig_name=|" + orig_name + "|");

      File f = new File(orig_name);

      String s;
      if ((f.getParentFile() == null) || (orig_name.indexOf(':') != -1))
      {         
         if (orig_name.indexOf(':') != -1)
            s = orig_name.substring(orig_name.indexOf(':') + 2);
         else if ((orig_name.charAt(0) == '\\') || (orig_name.charAt(0) == '/'))
            s = orig_name.substring(1);
         else
            s = orig_name;

         s = s.replace('\\', '/');
      }
      else
         s = orig_name;

      if (Mapper.vdebug)
         Mapper.vdebugLog("    s=|" + s + "|");

      return s;
   }

   /**
    * Converts backslashes to slashes, optionally makes the path absolute, then encodes each space
    * as %20: "my maps/a b.png" with is_file false gives my%20maps/a%20b.png.
    */
   public static String fixSpaces(boolean is_file, String s)
   {
      if ((s == null) || (s.length() == 0))
         return s;

      s = s.replace('\\', '/');

      if (is_file)
         s = new File(s).getAbsolutePath();

      return s.replaceAll(" ", "%20");
   }

   /**
    * Reverses fixSpaces for %20 only; any other percent escape is left as it is.
    */
   public static String unfixSpaces(boolean is_file, String s)
   {
      if ((s == null) || (s.length() == 0))
         return s;

      s = s.replace('\\', '/');

      if (is_file)
         s = new File(s).getAbsolutePath();

      return s.replaceAll("%20", " ");
   }

   /**
    * Folder, resolved through addContent, that holds one PNG per layer, named by the layer id with
    * no extension.
    */
   private final static String PAINT_LAYER_DIR = "Paint Layers";

   /**
    * Creates the folder on first use; mkdir creates only the last level, so the content directory
    * must already exist.
    */
   public static void writePaintLayer(long id, BufferedImage img) throws IOException
   {
      File f = new File(addContent(PAINT_LAYER_DIR));

      if (!f.exists())
         if (!f.mkdir())
            throw new IOException("Could not create paint layer folder.");

      if (!f.isDirectory() || !f.canWrite())
         throw new IOException("Could not write to paint layer folder.");

      ImageIO.write(img, "png", new File(f, Long.toString(id)));
   }

   /**
    * Fails before reading when the folder is missing; ImageIO.read then throws for an unreadable
    * file, or returns null when no reader recognizes its format.
    */
   public static BufferedImage readPaintLayer(long id) throws IOException
   {
      File f = new File(addContent(PAINT_LAYER_DIR));

      if (!f.exists() || !f.isDirectory() || !f.canRead())
         throw new IOException("Could not read from the paint layer folder.");

      return ImageIO.read(new File(f, Long.toString(id)));
   }
}
