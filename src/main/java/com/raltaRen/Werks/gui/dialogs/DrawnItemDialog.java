/*
 * Dialog for creating or editing a drawn map shape that edits a working copy placed on the map, so
 * every control change shows at once. The constructor swaps that copy into the map; the shape
 * toggles, colour and texture toggles, text fields, slider and checkboxes write straight into it.
 * Accept checks the name and shape, records an undo entry, fires property changes and sends a
 * message. Cancel or closing the window removes the copy and puts any original back. The fill and
 * texture toggles share the fill_selected, tex_selected and textureName state. A static location
 * is shared by all instances, so each new dialog opens where the last one closed.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.MapBackground;
import com.raltaRen.Werks.gui.MapDisplay;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.icons.DrawnItem;
import com.raltaRen.Werks.util.ExampleFileFilter;
import com.raltaRen.Werks.util.ExampleFileView;
import com.raltaRen.Werks.util.FilePreviewer;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.KInteger;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.Undo;
import com.raltaRen.Werks.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for adding or editing a Drawn Item (polygon) in the map panel.
 */
public class DrawnItemDialog extends MyDialog implements 
	ActionListener
{
    /**
     * Map the item is drawn on; the constructor adds the working copy to it, and cancelAction and
     * closeDialog go back to it.
     */
    private MapBackground map;
    /**
     * Working copy that every control edits. It is on the map while the dialog is open.
     */
    private DrawnItem item = null;
    /**
     * Item being edited, removed from the map while the dialog is open; null when a new item is
     * being created. Cancel restores it, and Accept stores it in the undo entry.
     */
    private DrawnItem orig_item = null;
    private JTextField nameText;
    private JTextField descText;
    private JCheckBox outlineCB;

    /**
     * Mirror which of the fill and texture toggles is active; their handlers read the flags to
     * decide whether a click opens a chooser or only switches mode.
     */
    private boolean fill_selected, tex_selected;
    /**
     * Path of a texture picked through the chooser in this dialog. It starts null even if the item
     * already has a texture, and only the texture handler sets it.
     */
    private String textureName = null;
    
    private JToggleButton fillToggle;
    
    /**
     * Shared by every instance and set by closeDialog, so both Accept and Cancel store where the
     * next dialog opens.
     */
    private static Point dLoc = null;
    
    protected void finalize() throws Throwable
    {
    		// Null out values set in constructor.
    		map = null;
    		item = null;
    		orig_item = null;
    		nameText = null;
    		descText = null;
    		textureName = null;
    		fillToggle = null;
    		super.finalize();
    }
	
    /** Creates new DrawnItem dialog for adding a Drawn Item to a 
     * map panel.
     * @param parent The parent frame.
     * @param map Reference to map to place the Drawn Item.
     * @param di The Drawn Item to edit, or null to create a new one.
     * @param title Title of the dialog.
     */
    public DrawnItemDialog(Frame parent, MapBackground map, 
	    DrawnItem di, String title)
    {
    	super(parent);
    	this.map = map;
    	if (di != null)
    	{
    		this.orig_item = di;
    		// When editing, the original leaves the map and a copy replaces it. Edits then never
    		// touch the original, so Cancel can restore it and undo can hold both.
    		map.removeDrawnItem(di);
    		this.item = new DrawnItem(di);
    		map.setDrawnItem(this.item);
    	}
    	else
    		this.item = new DrawnItem(map);
    	
    	// Both branches reach here, so the working copy is always on the map while the dialog is
    	// open.
    	map.addDrawnItem(this.item);
    	
    	// Must run after item is assigned, because every control reads its starting value from
    	// item.
    	initComponents();
    	setTitle(title);
    	// Packing first gives the dialog its real size, which the placement below needs.
    	pack();
    	if (dLoc != null)
    		setLocation(dLoc);
    	else if (parent != null)
    	{
    		Rectangle r = parent.getBounds();
    		Rectangle p = getBounds();
    		// Aligns the dialog's bottom-right corner with the parent's. For example, a parent at
    		// x=100 with width 800 and a dialog 300 wide gives x = 100 + 500 = 600.
    		setLocation(r.x + (r.width - p.width), r.y + (r.height - p.height));
    	}
    }
        
    private void initComponents()
    {	    
    	ButtonGroup shapeGroup;
    		ButtonGroup fillGroup;
    	JPanel jPanel2;
    	MyButton butt;
    	    	
    	shapeGroup = new ButtonGroup();
	    fillGroup = new ButtonGroup();
	
	    // Closing the window takes the same path as Cancel, so the working copy never stays on the
	    // map.
	    addWindowListener(new WindowAdapter()
	    {
	    	public void windowClosing(WindowEvent evt)
	    	{
	    		cancelAction();
	    	}
	    });
	
	    // jPanel2 is the panel with the cancel/accept buttons.
	    JPanel jPanel1 = new JPanel(new BorderLayout());
	    // Shape toggles.
	    JPanel shapes = new JPanel(new GridLayout(2, 4));
	    // Each shape toggle carries a type code. The class's actionPerformed copies it into the
	    // item, and the code is also compared with the item's type to preselect the toggle.
	    KToggleButton shape = new KToggleButton(ImageCache.getIcon(
	    		"p_free_u.gif"), DrawnItem.DIT_Path);
	    shape.setBackground(new Color(200, 200, 200));
	    // Only the toggle whose code equals the item's current type starts selected; shapeGroup
	    // keeps the eight toggles exclusive.
	    shape.setSelected(shape.getType() == item.getType());
	    shape.addActionListener(this);
	    shapeGroup.add(shape);
	    shapes.add(shape);
	    
	    shape = new KToggleButton(ImageCache.getIcon("p_square_u.gif"), 
	    		DrawnItem.DIT_Rect);
	    shape.setBackground(new Color(200, 200, 200));
	    shape.setSelected(shape.getType() == item.getType());
	    shape.addActionListener(this);
	    shapeGroup.add(shape);
	    shapes.add(shape);
	    
	    shape = new KToggleButton(ImageCache.getIcon("p_circle_u.gif"), 
	    		DrawnItem.DIT_Circle);
	    shape.setBackground(new Color(200, 200, 200));
	    shape.setSelected(shape.getType() == item.getType());
	    shape.addActionListener(this);
	    shapeGroup.add(shape);
	    shapes.add(shape);
	    
	    shape = new KToggleButton(
	    		ImageCache.getIcon("p_line.gif"), DrawnItem.DIT_Line);
	    shape.setBackground(new Color(200, 200, 200));
	    shape.setSelected(shape.getType() == item.getType());
	    shape.addActionListener(this);
	    shapeGroup.add(shape);
	    shapes.add(shape);
	    
	    shape = new KToggleButton(ImageCache.getIcon("p_free_f.gif"), 
	    		17);
	    shape.setBackground(new Color(200, 200, 200));
	    shape.setSelected(shape.getType() == item.getType());
	    shape.addActionListener(this);
	    shapeGroup.add(shape);
	    shapes.add(shape);
	    
	    shape = new KToggleButton(ImageCache.getIcon("p_square_f.gif"), 
	    		18);
	    shape.setBackground(new Color(200, 200, 200));
	    shape.setSelected(shape.getType() == item.getType());
	    shape.addActionListener(this);
	    shapeGroup.add(shape);
	    shapes.add(shape);
	    
	    shape = new KToggleButton(ImageCache.getIcon("p_circle_f.gif"), 
	    		20);
	    shape.setBackground(new Color(200, 200, 200));
	    shape.setSelected(shape.getType() == item.getType());
	    shape.addActionListener(this);
	    shapeGroup.add(shape);
	    shapes.add(shape);
	    
	    shape = new KToggleButton(ImageCache.getIcon("p_fh.gif"), 
	    		DrawnItem.DIT_FreeHand);
	    shape.setBackground(new Color(200, 200, 200));
	    shape.setSelected(shape.getType() == item.getType());
	    shape.addActionListener(this);
	    shapeGroup.add(shape);
	    shapes.add(shape);
	    
	    // Add the shape toggles to the top of jPanel1.
	    jPanel1.add(shapes, BorderLayout.NORTH);
	    
	    // Construct the color/texture selector panel.
	    JPanel colorTex = new JPanel(new GridLayout(1, 3));
	    
	    butt = new MyButton();
	    // The button's text colour shows the current line colour and is updated after each pick.
	    butt.setForeground(item.getLineColour());
	    butt.setText(" Line Color");
	    butt.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		JButton butt = (JButton) evt.getSource();
	    		JColorChooser c = new JColorChooser();
	    		Color color = JColorChooser.showDialog(DrawnItemDialog.this,
	    				"Pick Line Color",
	    				item.getLineColour());
	    		// A null colour means the chooser was cancelled, so the line colour stays as it
	    		// was.
	    		if (color != null)
	    		{
	    			butt.setForeground(color);
	    			item.setLineColour(color);
	    		}
	    	}
	    });
	    colorTex.add(butt);
	    
	    // t1 will be the JToggleButton responsible for selecting 
	    // any fill color.
	    JToggleButton t1;
	    // Kept in a field so the texture handler can select this toggle again when no texture is
	    // chosen.
	    this.fillToggle = t1 = new JToggleButton();
	    t1.setForeground(item.getFillColour());
	    t1.setText("Fill Color");
	    // Fill mode is active exactly when the item has no texture; the texture toggle starts in
	    // the opposite state.
	    fill_selected = (item.getTexture() == null);
	    t1.setSelected(fill_selected);
	    t1.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent evt)
	        {
	        	// A click while fill mode is already active opens the colour chooser. A click
	        	// while the texture is active only switches back to fill by clearing the texture,
	        	// keeping the fill colour, so a second click is needed to pick a colour.
	        	if (fill_selected)
	        	{
	        		JToggleButton butt = (JToggleButton) evt.getSource();
	        		JColorChooser c = new JColorChooser();
	        		Color color = JColorChooser.showDialog(DrawnItemDialog.this,
	        				"Pick Fill Color",
	        				item.getFillColour());
	        		if (color != null)
	        		{
	        			butt.setForeground(color);
	        			item.setFillColour(color);
	        		}
	        	}
	        	else
	        	{
	        		item.setTexture(null);
	        		fill_selected = true;
	        		tex_selected = false;
	        	}
	        }
	    });
	    
	    fillGroup.add(t1);
	    colorTex.add(t1);
	    
	    // t1 is reused for the JToggleButton responsible for selecting 
	    // any image texture for the fill.
		t1 = new JToggleButton();
		t1.setText("Texture");
		tex_selected = !fill_selected;
		t1.setSelected(tex_selected);
		// Might already have a texture.
		if (item.getTexture() != null)
			t1.setIcon(new ImageIcon(new ImageIcon(
					item.getTextureName()).getImage().getScaledInstance(
					17, 17, Image.SCALE_DEFAULT)));
		else
		{
			// With no texture, the icon is a blank square in the dialog's background colour, the
			// same 17x17 size as a texture thumbnail.
			BufferedImage image = Util.createCompatibleImage(17, 17);
			Graphics2D graphics = image.createGraphics();
			graphics.setPaint(getBackground());
			graphics.fillRect(0, 0, 17, 17);
			t1.setIcon(new ImageIcon(image));
		}
		
	    t1.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent evt)
	        {
	        	// If a texture was previously specified, simply reuse 
	        	// it without bringing up the file chooser.
	        	if (tex_selected || textureName == null)
	        	{
	        		JToggleButton butt = (JToggleButton) evt.getSource();
	        	
	        		File fout = null;
	        		// The flags switch to texture mode before the chooser opens; the branches
	        		// below switch them back if nothing usable is picked.
	        		fill_selected = false;
	        		tex_selected = true;
	        	
	        		if (! Mapper.isMacUI)
	        		{
	        			JFileChooser fc = new JFileChooser();
		    			ExampleFileFilter ff = 
		    				new ExampleFileFilter(new String[] {"gif", "jpe", "jpg", "png"}, "Image Files");
		    			ExampleFileView ffile = new ExampleFileView();
			    		ffile.putIcon("jpe", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
			    		ffile.putIcon("jpg", ImageCache.getIcon("JpegFileIcon", "jpgIcon.jpg"));
			    		ffile.putIcon("png", ImageCache.getIcon("PngFileIcon", "jpgIcon.jpg"));
			    		ffile.putIcon("gif", ImageCache.getIcon("GifFileIcon", "gifIcon.gif"));
			    		fc.setFileView(ffile);
		    			fc.addChoosableFileFilter(ff);
		    			fc.setFileFilter(ff);
		    			fc.setAccessory(new FilePreviewer(fc));
		
		    			fc.setDialogTitle("Select Texture Image");
		    			// Starts in the last texture folder if it still exists, otherwise in the
		    			// content folder.
		    			File f = new File(Mapper.config.getTextureDir());
		    			if (f.exists() && f.isDirectory())
		    				fc.setCurrentDirectory(f);
		    			else
		    				fc.setCurrentDirectory(new File(Mapper.config.getContentDir()));
		    			// The listener is attached only around the modal showOpenDialog call and
		    			// removed once it returns.
		    			fc.addPropertyChangeListener("directoryChanged", FileUtil.pcl);
		    			fc.showOpenDialog(DrawnItemDialog.this);
		    			fc.removePropertyChangeListener("directoryChanged", FileUtil.pcl);
		    			fout = fc.getSelectedFile();
	        		}
	        		else
	        		{
	        			fout = FileUtil.macChooseFile("Select Texture Image", 
	        					Mapper.config.getTextureDir(), 
	        					null, true,
	        					new String[] {".gif", ".jpe", ".jpg", ".jpeg", ".png"},
	        					true, false);
	        		}
	        	
	        		// A cancelled or missing file reverts to fill mode only if no texture was
	        		// picked in this dialog. That also clears a texture the item had on entry and
	        		// selects the fill toggle, since the group had moved selection here. If a path
	        		// was picked earlier, the item keeps it.
	        		if (fout == null || ! fout.exists())
	        		{
	        			if (textureName == null)
	        			{						
	        				fill_selected = true;
	        				tex_selected = false;
	        				item.setTexture(null);
	        				fillToggle.setSelected(true);
	        			}
	        		}
	        		// The selected file name must be confined to under the 
	        		// content directory.
	        		else if (FileUtil.withinContent(fout))
	        		{
	        			// Remembers the picked file's folder as the next starting folder.
	        			Mapper.config.setTextureDir(fout.getParent());
	        			textureName = fout.getPath();
	        			butt.setIcon(new ImageIcon(new ImageIcon(
	        					textureName).getImage().getScaledInstance(
	        							17, 17, Image.SCALE_DEFAULT)));
	        			item.setTexture(textureName);
	        		}
	        		else
	        			JOptionPane.showMessageDialog(Mapper.getFrame(), 
	        					Mapper.res.getString("dlErr"));
	        	}
	        	else
	        	{
	        		item.setTexture(textureName);
	        		tex_selected = true;
	        		fill_selected = false;
	        	}
	        }
	    });
	    
	    fillGroup.add(t1);
	    colorTex.add(t1);
	    jPanel1.add(colorTex, BorderLayout.SOUTH);
	    
	    this.getContentPane().add(jPanel1, java.awt.BorderLayout.NORTH);
	    
	    // Next panel introduces the drawn item's name, description, 
	    // opacity, and visibility settings to the user.
	    jPanel1 = new JPanel();
	    jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.Y_AXIS));
	    
	    // nameP is the panel containing 
	    // item name attributes.
	    JPanel nameP = new JPanel();
	    nameP.setBorder(BorderFactory.createEmptyBorder(4, 0, 1, 0));
	    nameP.setLayout(new BoxLayout(nameP, BoxLayout.X_AXIS ));
	    JLabel jLabel = new JLabel("Name: ");
	    nameP.add(jLabel);
	    
	    nameText = new JTextField(item.getName(), 10);
	    nameText.setMaximumSize(new Dimension(nameText.getMaximumSize().width, nameText.getPreferredSize().height));
	    // Fires on Enter; an empty entry puts back the item's current name instead of clearing it.
	    nameText.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		String n = nameText.getText();
	    		// Reuse the old name if no new name was entered.
	    		if (n == null || n.length() == 0)
	    			nameText.setText(item.getName());
	    		else
	    			item.setName(n);
	    	}
	    });
	    nameP.add(nameText);
	    
	    jLabel = new JLabel("Line Weight: ");
	    nameP.add(jLabel);
	    
	    JTextField tf = new JTextField(Integer.toString(item.getLineWeight()), 4);
	    tf.setMaximumSize(new Dimension(tf.getMaximumSize().width, tf.getPreferredSize().height));
	    tf.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		// Starting at 0 sends a parse failure to the restore branch. For example, "abc" or
	    		// "-3" restores the old weight, while "5" sets weight 5.
	    		int n = 0;
	    		JTextField tf = (JTextField) evt.getSource();
	    		try
	    		{
	    			n = KInteger.parseInt(tf.getText());
	    		}
	    		catch (NumberFormatException nfe)
	    		{
	    		}
	    		
	    		// Restore the old line weight if the entry is not a positive number.
	    		if (n <= 0)
	    			tf.setText(Integer.toString(item.getLineWeight()));
	    		else
	    			item.setLineWeight(n);
	    	}
	    });
	    nameP.add(tf);
	    jPanel1.add(nameP);
	    
	    // descP is the panel containing
	    // item description attributes.
	    JPanel descP = new JPanel();
	    descP.setBorder(BorderFactory.createEmptyBorder(4, 0, 1, 0));
	    descP.setLayout(new BoxLayout(descP, BoxLayout.X_AXIS ));
	    jLabel = new JLabel("Description: ");
	    descP.add( jLabel);
	    descText = new JTextField(item.getDesc(), 15);
	    descText.setMaximumSize(new Dimension(descText.getMaximumSize().width, descText.getPreferredSize().height));
	    descText.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		// Applied only on Enter; Accept reads the field again, so text typed without Enter
	    		// is still saved.
	    		item.setDesc(descText.getText());
	    	}
	    });
	    descP.add(descText);
	    jPanel1.add(descP);
	    
	    // panel for the opacity slider.
	    descP = new JPanel();
	    descP.setBorder(BorderFactory.createEmptyBorder(4, 0, 1, 0));
	    descP.setLayout(new BorderLayout( ));
	    jLabel = new JLabel("Opacity: ");
	    descP.add(jLabel, BorderLayout.WEST);
	    // Range 10 to 100. JSlider's constructor throws IllegalArgumentException if the item's
	    // opacity lies outside it.
	    JSlider slider = new JSlider(JSlider.HORIZONTAL, 10, 100, item.getOpacity());
	    slider.setOpaque(false);
	    slider.setMinorTickSpacing(5);
	    slider.setPaintTicks(true);
	    slider.setMajorTickSpacing(10);
	    slider.setPaintLabels(true);
	    slider.addChangeListener(new ChangeListener()
	    {
			public void stateChanged(ChangeEvent evt)
			{
				JSlider slider = (JSlider) evt.getSource();
				// stateChanged fires while dragging, so the map copy updates continuously.
				item.setOpacity(slider.getValue());
			}
	    });
	    descP.add(slider, BorderLayout.CENTER);
	    jPanel1.add(descP);
	    
	    // More buttons.
	    JPanel bottom = new JPanel();
	    bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
	    JCheckBox jCheckBox = new KCheckBox("Visible", item.isVisible());
	    jCheckBox.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		JCheckBox checkbox = (JCheckBox) evt.getSource();
	    		item.setVisible(checkbox.isSelected());
	    	}
	    });
	    bottom.add(jCheckBox);
	    jCheckBox = new KCheckBox("Show Name", item.getShowName());
	    jCheckBox.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		JCheckBox checkbox = (JCheckBox) evt.getSource();
	    		item.setShowName(checkbox.isSelected());
	    	}
	    });
	    bottom.add(jCheckBox);
	    
	    // outlineCB toggles drawing of the outline.
	    // It is forced on and disabled for lines and flags.
	    outlineCB = jCheckBox = new KCheckBox("Draw Outline", item.getDrawOutline());
	    jCheckBox.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		JCheckBox checkbox = (JCheckBox) evt.getSource();
	    		item.setDrawOutline(checkbox.isSelected());
	    	}
	    });
	    bottom.add(jCheckBox);
	    jPanel1.add(bottom);
	    // Add the name/description/visibility panel to the
	    // center of the dialog.
	    this.getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);
	
	    jPanel2 = new JPanel();
	    
	    butt = new MyButton("Accept");
	    butt.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		// Accept reads the name and description from the fields because their own handlers
	    		// run only on Enter. A missing name or an invalid shape leaves the dialog open.
	    		String n = nameText.getText();
	    		if (n == null || n.length() == 0)
	    			JOptionPane.showMessageDialog(DrawnItemDialog.this, 
	    				"A name must be supplied.");
	    		else
	    		{
	    			item.setName(n);
	    			item.setDesc(descText.getText());
	    			if (! item.isValid())
	    			{
	    				JOptionPane.showMessageDialog(
	    						DrawnItemDialog.this, "No shape defined!");
	    				return;
	    			}
	    			// Closing comes first so the saved location and the display's dialog reference
	    			// are cleared before the map and undo are updated.
	    			closeDialog();
	    			map.setDrawnItem(null);
	    			
	    			if (orig_item != null)
	    			{
	    				// Carries the original's locked state onto the replacement before the edit
	    				// is recorded.
	    				item.setLocked(orig_item.isLocked());
	    				// An edit entry holds the display, the original and the new item; a create
	    				// entry holds only the display and the new item.
	    				Mapper.undo.push(Undo.UT_EditDrawnItem, 
	    						new Object[] 
	    						{
	    							map.getDisplay(),
	    							orig_item,
	    							item
	    						});
	    			}
	    			else
	    				Mapper.undo.push(Undo.UT_CreateDrawnItem, new Object[] 
									{
										map.getDisplay(),
										item
									});

	    			Mapper.getInstance().firePropertyChange("DrawnItem");
	    			Mapper.getInstance().firePropertyChange("PropChanged");
	    			MapDisplay m = Mapper.getCurrentMap();
	    			// For a new item orig_item is null here; the map used is the current one from
	    			// Mapper, not map.getDisplay().
	    			SendMsg.drawnItem(m, orig_item, item);
	    			
	    			// Place the Drawn Item below all other components.
	    			m.sendToBack(item.getComp());
	    		}
	    	}
	    });
	    
	    jPanel2.add(butt);
	    
	    butt = new MyButton("Cancel");
	    butt.addActionListener(new ActionListener()
	    {
	    	public void actionPerformed(ActionEvent evt)
	    	{
	    		cancelAction();
	    	}
	    });
	    
	    jPanel2.add(butt);
	    
	    this.getContentPane().add (jPanel2, java.awt.BorderLayout.SOUTH);
    }

    /**
     * Shared exit for Accept and Cancel: stores the location for the next dialog, hides it, clears
     * the display's diDialog reference and disposes it.
     */
    private void closeDialog()
    {
    	dLoc = new Point(getLocation());
    	setVisible(false);
    	map.getDisplay().diDialog = null;
    	dispose();
    }
    
    /**
     * Removes the working copy and repaints its bounds to erase it. When editing, it re-adds the
     * original and repaints its area.
     */
    private void cancelAction()
    {
    	closeDialog();
    	map.removeDrawnItem(item);
        map.repaint(item.getBounds());
        if (orig_item != null)
        {
        	map.addDrawnItem(orig_item);
        	map.repaint(orig_item.getBounds());
        }
        
        map.setDrawnItem(null);
    }
    
    /**
     * Return a reference to the DrawnItem currently 
     * being modified by this dialog.
     */
    public DrawnItem getItem()
    {
    	// Returns the working copy shown on the map, never the original being edited.
    	return item;
    }
    
    /**
     * Custom toggles can 
     * provide identifiers 
     * to differentiate 
     * actionEvents.
     */
    public class KToggleButton extends JToggleButton
    {
    	private int type;
    	
    	public KToggleButton(ImageIcon i, int t)
    	{
    			super(i);
    			type = t;
    	}
    	
    	public int getType()
    	{
    			return (type);
    	}
    }
	
	/**
	 * Shared handler for the eight shape toggles, the only components registered with this
	 * listener, so the cast holds. Line and freehand types force the outline on and lock its
	 * checkbox. Other types re-enable the checkbox but leave its state and the item's outline
	 * setting unchanged.
	 */
	public void actionPerformed(ActionEvent evt)
	{
	    KToggleButton tb = (KToggleButton) evt.getSource();
	    item.setType(tb.getType());
	    // Lines and flags are always outlined.
        if (tb.getType() == DrawnItem.DIT_Line ||
        		tb.getType() == DrawnItem.DIT_FreeHand)
        {
        	item.setDrawOutline(true);
        	outlineCB.setSelected(true);
        	outlineCB.setEnabled(false);
        }
        else
        	outlineCB.setEnabled(true);
	}    
}
