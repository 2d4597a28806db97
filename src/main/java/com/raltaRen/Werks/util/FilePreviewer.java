package com.raltaRen.Werks.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Accessory for image choosers: shows the selected file scaled down to fit, keeping its
 * proportions. Directories and files that are not readable images show nothing.
 */
public class FilePreviewer extends JComponent implements PropertyChangeListener
{
  private BufferedImage image;

  public FilePreviewer(JFileChooser fc)
  {
    setPreferredSize(new Dimension(150, 150));
    fc.addPropertyChangeListener(this);
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    if (!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName()))
      return;
    image = null;
    File f = (File)e.getNewValue();
    if (f != null && f.isFile())
    {
      try { image = ImageIO.read(f); } catch (IOException ex) { }
    }
    repaint();
  }

  protected void paintComponent(Graphics g)
  {
    if (image == null)
      return;
    // A 5 pixel margin is kept on each side; small images are not enlarged.
    double scale = Math.min(1.0, Math.min((getWidth() - 10) / (double)image.getWidth(), (getHeight() - 10) / (double)image.getHeight()));
    int w = (int)(image.getWidth() * scale), h = (int)(image.getHeight() * scale);
    Graphics2D g2 = (Graphics2D)g;
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
  }
}
