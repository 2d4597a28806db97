/*
 * A modal Swing dialog that lets the user pick one or more targets from the icons returned by the
 * given BaseIcon's getTargets(), showing one clickable TargetPanel row per target. When the
 * quantity passed in is positive, each row also gets plus/minus buttons, and the dialog splits
 * that quantity among the selected rows; otherwise a one-roll-per-target checkbox is shown
 * instead. Callers construct the dialog, call showDialog(), which blocks until OK or Cancel hides
 * it, and then read the results through getTargetedIcons(), getQuantity() and oneRollPerTarget().
 * The checkbox state is remembered across instances per roll type in a static client-property
 * table.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.components.Focuser;
import com.raltaRen.Werks.gui.components.KCheckBox;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.icons.BaseIcon;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class SelectTargetDialog extends JDialog
{
	/**
	 * An empty anonymous button used only for its client-property table, shared by all instances,
	 * so the checkbox choice for each roll type outlives a single dialog.
	 */
	protected static final AbstractButton propertyHolder = new AbstractButton(){};

	private static final int I_SIZE = 60;

	/**
	 * Set to true only by the OK button; Cancel and closing the window leave it false.
	 */
	public boolean accepted = false;
	private BaseIcon pbi;
	/**
	 * maxQuantity is the fixed total passed in; availQuantity is what remains after the quantities
	 * of all rows are subtracted, recomputed by updateAvailableQuantity.
	 */
	private int maxQuantity, availQuantity;
	private boolean one_roll_per_target;
	private JLabel availLabel;
	/**
	 * Holds one panel per target, in the order getTargets() returned them; every lookup and
	 * quantity update walks this list.
	 */
	private ArrayList<TargetPanel> bList = new ArrayList<TargetPanel>();
	private JCheckBox oneRollCB;
	private int rollType;

	protected static final Color background = new Color(60,60,60), selectedBackground = new Color(0,60,0);

	protected static final ImageIcon targetIcon;

	static
	{
		ImageIcon ti = ImageCache.getIcon("TargetIcon", "Target.png");
		// A width of I_SIZE and a height of -1 let the scaler keep the image's aspect ratio.
		targetIcon = new ImageIcon(ti.getImage().getScaledInstance(I_SIZE,-1,java.awt.Image.SCALE_SMOOTH));
	}

	private static boolean isMaster()
	{
		// Boolean.getBoolean returns true only when the system property exists and equals "true",
		// ignoring case.
		return Boolean.getBoolean("raltaRen.isMaster");
	}

	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	public void dispose()
	{
		pbi = null;
		availLabel = null;
		oneRollCB = null;
		if(bList != null)
		{
			bList.clear();
			bList = null;
		}
		super.dispose();
	}

	public SelectTargetDialog(Frame parent, BaseIcon pbi, int quantity, int rollType, String title)
	{
		super(parent, true);

		this.pbi = pbi;
		this.rollType = rollType;
		maxQuantity = quantity;
		availQuantity = quantity;

		// The key joins the prefix and the roll type, so rollType 2 reads "STDOneRoll2"; a missing
		// or non-Boolean value leaves the field false.
		Object o = propertyHolder.getClientProperty("STDOneRoll"+rollType);
		if(o != null && o instanceof Boolean)
		{
			one_roll_per_target = ((Boolean)o).booleanValue();
		}

		initComponents();
		setTitle(title);
		pack();

		if(parent != null)
		{
			setLocationRelativeTo(parent);
		}
		else
		{
			setLocationRelativeTo(Mapper.getFrame());
		}
	}

	private void initComponents()
	{
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(final WindowEvent evt)
			{
				closeDialog();
			}
		});

		JPanel tp = new JPanel(new BorderLayout());

		// A positive quantity switches the dialog into quantity mode, adding this label and the
		// per-row plus/minus buttons.
		if(maxQuantity > 0)
		{
			availLabel = new JLabel("<html><h2>Quantity Available: "+availQuantity+"</h2></html>");
			tp.add(availLabel, BorderLayout.NORTH);
		}

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
		JScrollPane sp = new JScrollPane(p);
		sp.getVerticalScrollBar().setUnitIncrement(25);
		BaseIcon[] targets = pbi.getTargets();
		// The scroll pane is 300 wide and as tall as all rows plus 6 each; for example, four rows
		// of preferred height 64 give 4 × 70 = 280.
		java.awt.Dimension d = new java.awt.Dimension(300, 0);
		if(targets != null && targets.length > 0)
		{
			for(BaseIcon bi : targets)
			{
				TargetPanel t = new TargetPanel(bi);
				d.height += t.getPreferredSize().height + 6;
				bList.add(t);
				p.add(t);

				// Rows start selected when their icon already reports selection or is the current
				// target. In quantity mode setSelected also hands out quantity, so the first such
				// row receives the whole remaining amount.
				if(bi.isSelected() || (bi == pbi.getCurrentTarget()))
				{
					t.setSelected(true);
				}
				else
				{
					t.setSelected(false);
				}
			}
		}

		sp.setPreferredSize(d);
		p = new JPanel(new BorderLayout());
		JButton b = new MyButton("Select All");
		p.add(b, BorderLayout.CENTER);
		b.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				for(TargetPanel ttp : bList)
				{
					if(!ttp.isSelected()) ttp.setSelected(true);
				}
			}
		});
		b.setMaximumSize(b.getPreferredSize());
		b.setMinimumSize(b.getPreferredSize());

		// The checkbox is always created, even when it is not shown, because showDialog reads it
		// after the dialog closes.
		oneRollCB = new KCheckBox("One roll per target", one_roll_per_target);
		oneRollCB.setToolTipText("If selected, make a roll for each target; otherwise, make one roll for all targets.");
		if(maxQuantity <= 0) p.add(oneRollCB, BorderLayout.EAST);
		tp.add(p, BorderLayout.SOUTH);
		tp.add(sp, BorderLayout.CENTER);
		add(tp, BorderLayout.CENTER);

		p = new JPanel(new FlowLayout(FlowLayout.RIGHT,5,5));
		b = new MyButton("OK");
		b.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { okayAction(); }
		});
		p.add(b);
		// Making OK the default button lets Enter accept the dialog.
		getRootPane().setDefaultButton(b);
		Focuser.focus(b);

		b = new MyButton("Cancel");
		b.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent evt) { closeDialog(); }
		});
		p.add(b);

		add(p, BorderLayout.SOUTH);
	}

	private void okayAction()
	{
		accepted = true;
		closeDialog();
	}

	private void closeDialog()
	{
		setVisible(false);
	}

	/**
	* Show the dialog.
	*
	* @return true if the dialog was closed with OK
	*/
	public boolean showDialog()
	{
		// The dialog is modal, so this call blocks until closeDialog hides it; the checkbox is
		// saved afterwards whether the user pressed OK or Cancel.
		setVisible(true);
		one_roll_per_target = oneRollCB.isSelected();
		propertyHolder.putClientProperty("STDOneRoll"+rollType, Boolean.valueOf(one_roll_per_target));
		return accepted;
	}

	/**
	* Returns true if a separate roll is made for each target.
	*
	* @return true if "one_roll_per_target" is true
	*/
	public boolean oneRollPerTarget()
	{
		return one_roll_per_target;
	}

	/**
	 * Matches by identity rather than equals and returns 0 for an icon with no row.
	 */
	public int getQuantity(BaseIcon bi)
	{
		for(TargetPanel tp : bList)
		{
			if(tp.getIcon() == bi)
			{
				return tp.getQuantity();
			}
		}

		return 0;
	}

	/**
	 * Lowers only the first matching row's stored count; the label and the available total are not
	 * refreshed here.
	 */
	public void decreaseQuantity(BaseIcon bi)
	{
		for(TargetPanel tp : bList)
		{
			if(tp.getIcon() == bi)
			{
				tp.setQuantity(tp.getQuantity()-1);
				return;
			}
		}
	}

	/**
	 * Keeps only selected rows whose icon the source still reports it targets, returning null
	 * rather than an empty array when none qualify.
	 */
	public BaseIcon[] getTargetedIcons()
	{
		ArrayList<BaseIcon> al = new ArrayList<BaseIcon>();
		for(TargetPanel tp : bList)
		{
			if(tp.isSelected() && pbi.targets(tp.getIcon()))
				al.add(tp.getIcon());
		}

		if(al.size() > 0)
		{
			//a single selection becomes the current target
			if(al.size() == 1)
			{
				pbi.autoSetCurrentTarget(al.get(0));
			}

			return al.toArray(new BaseIcon[0]);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Empty or null names leave the label without an icon. The master side loads the name as a
	 * file path, while other sides resolve it through the client's file cache.
	 */
	private void setImage(JLabel l, String img)
	{
		if(img == null || img.length() == 0)
		{
			return;
		}

		ImageIcon tmpIcon;

		if(isMaster())
		{
			tmpIcon = new ImageIcon(img);
		}
		else
		{
			tmpIcon = ImageCache.loadLocalImage(ClientTop.getInstance().getFileFromCache(img), 0);
		}

		// The longer side is scaled to I_SIZE: a 200×100 image becomes 60 wide with height 30, and
		// a 100×200 image becomes 60 tall.
		if(tmpIcon.getIconWidth() > tmpIcon.getIconHeight())
		{
			l.setIcon(new ImageIcon(tmpIcon.getImage().getScaledInstance(I_SIZE,-1,java.awt.Image.SCALE_DEFAULT)));
		}
		else
		{
			l.setIcon(new ImageIcon(tmpIcon.getImage().getScaledInstance(-1,I_SIZE,java.awt.Image.SCALE_DEFAULT)));
		}
	}

	/**
	 * Starting again from the full total, each row's quantity is subtracted only while the running
	 * value is still positive. A row holding quantity is forced to selected, and plus is enabled
	 * only on selected rows while some quantity remains, so this pass must finish before the
	 * second loop.
	 */
	private void updateAvailableQuantity()
	{
		availQuantity = maxQuantity;
		for(TargetPanel tp : bList)
		{
			int q = tp.getQuantity();
			if(availQuantity > 0) availQuantity -= q;
			tp.enableQMinus(q > 0);
			if(q > 0 && !tp.isSelected()) tp.setSelected(true);
		}

		for(TargetPanel tp : bList)
		{
			tp.enableQPlus(availQuantity > 0 && tp.isSelected());
		}

		availLabel.setText("<html><h2>Quantity Available: "+availQuantity+"</h2></html>");
	}

	public int getMaxQuantity()
	{
		return maxQuantity;
	}

	class TargetPanel extends JPanel
	{
		private BaseIcon bi;
		private boolean selected, mouseOver;
		private JLabel targetLabel;

		private int quantity;
		private JLabel quantityLabel;
		private JButton qplusButton, qminusButton;

		/**
		 * Drops the icon and label references when the panel is finalized.
		 */
		protected void finalize() throws Throwable
		{
			bi = null;
			targetLabel = null;

			super.finalize();
		}

		public TargetPanel(BaseIcon bi)
		{
			this.bi = bi;

			setLayout(new BorderLayout());

			targetLabel = new JLabel();
			targetLabel.setIcon(targetIcon);

			if(maxQuantity > 0)
			{
				// Three stacked cells hold plus on top, the count in the middle and minus below.
				JPanel p = new JPanel(new GridLayout(3, 1));

				qplusButton = new MyButton(ImageCache.getIcon("SetupSpellPlusN", "sp_plus_n.png"));
				qplusButton.setRolloverIcon(ImageCache.getIcon("SetupSpellPlusH", "sp_plus_h.png"));
				qplusButton.setPressedIcon(ImageCache.getIcon("SetupSpellPlusP", "sp_plus_p.png"));
				qplusButton.setFocusPainted(false);
				qplusButton.setBorderPainted(false);
				qplusButton.setContentAreaFilled(false);
				qplusButton.setMargin(new Insets(0,0,0,0));
				qplusButton.setToolTipText("Increase the number of available quantity against this opponent.");
				qplusButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						++quantity;
						quantityLabel.setText(Integer.toString(quantity));
						updateAvailableQuantity();
					}
				});
				// Both buttons start disabled; updateAvailableQuantity enables them once selection
				// and quantity allow.
				qplusButton.setEnabled(false);
				p.add(qplusButton);

				quantityLabel = new JLabel("0");
				quantityLabel.setHorizontalAlignment(SwingConstants.CENTER);
				quantityLabel.setToolTipText("The number of the available quantity directed at this opponent.");
				p.add(quantityLabel);

				qminusButton = new MyButton(ImageCache.getIcon("SetupSpellMinusN", "sp_min_n.png"));
				qminusButton.setRolloverIcon(ImageCache.getIcon("SetupSpellMinusH", "sp_min_h.png"));
				qminusButton.setPressedIcon(ImageCache.getIcon("SetupSpellMinusP", "sp_min_p.png"));
				qminusButton.setFocusPainted(false);
				qminusButton.setBorderPainted(false);
				qminusButton.setContentAreaFilled(false);
				qminusButton.setMargin(new Insets(0,0,0,0));
				qminusButton.setToolTipText("Decrease the number of available quantity against this opponent.");
				qminusButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						--quantity;
						quantityLabel.setText(Integer.toString(quantity));
						updateAvailableQuantity();
					}
				});
				qminusButton.setEnabled(false);
				p.add(qminusButton);

				add(p, BorderLayout.WEST);
			}

			JLabel label = new JLabel(bi.currentName());
			setImage(label, bi.getImageName());
			label.setVerticalTextPosition(SwingConstants.CENTER);
			label.setHorizontalTextPosition(SwingConstants.RIGHT);
			label.setToolTipText(bi.currentName());
			add(label, BorderLayout.CENTER);
			// The same toggle is attached to the name label and to the panel, so a release over
			// either one flips the selection.
			label.addMouseListener(
				new MouseListener()
				{
					public void mouseClicked(MouseEvent e){}
					public void mouseEntered(MouseEvent e)
					{
						mouseOver = true;
						repaint();
					}
					public void mouseExited(MouseEvent e)
					{
						mouseOver = false;
						repaint();
					}
					public void mousePressed(MouseEvent e){}
					public void mouseReleased(MouseEvent e)
					{
						setSelected(!selected);
					}
				}
			);
			addMouseListener(
				new MouseListener()
				{
					public void mouseClicked(MouseEvent e){}
					public void mouseEntered(MouseEvent e)
					{
						mouseOver = true;
						repaint();
					}
					public void mouseExited(MouseEvent e)
					{
						mouseOver = false;
						repaint();
					}
					public void mousePressed(MouseEvent e){}
					public void mouseReleased(MouseEvent e)
					{
						setSelected(!selected);
					}
				}
			);
		}

		public void enableQPlus(boolean b)
		{
			qplusButton.setEnabled(b);
		}

		public void enableQMinus(boolean b)
		{
			qminusButton.setEnabled(b);
		}

		public BaseIcon getIcon()
		{
			return bi;
		}

		public boolean isSelected()
		{
			return selected;
		}

		public int getQuantity()
		{
			return quantity;
		}

		public void setQuantity(int i)
		{
			quantity = i;
		}

		/**
		 * Adds the target marker at the east edge when selected and removes it otherwise. The icon
		 * flashes only if the pointer is over the row, which means the selection came from the
		 * mouse.
		 */
		public void setSelected(boolean b)
		{
			selected = b;
			if(selected)
			{
				setBackground(selectedBackground);
				add(targetLabel, BorderLayout.EAST);
				if(mouseOver)
				{
					bi.flashIcon(ImageCache.getThemeColour("FlashColor", java.awt.Color.white));
				}
			}
			else
			{
				setBackground(background);
				remove(targetLabel);
			}

			// Selecting a row gives it everything currently available: with a total of 3 and
			// nothing else chosen, this row gets 3 and the total drops to 0, disabling every plus
			// button. Deselecting sets the row back to 0, which returns its share.
			if(maxQuantity > 0)
			{
				if(selected)
				{
					quantity = availQuantity;
				}
				else
				{
					quantity = 0;
				}
				quantityLabel.setText(Integer.toString(quantity));
				updateAvailableQuantity();
			}

			if(selected)
				setBorder(BorderFactory.createLoweredBevelBorder());
			else
				setBorder(BorderFactory.createRaisedBevelBorder());

			// The marker label was added or removed, so the layout must be validated again before
			// repainting.
			invalidate();
			validate();
			repaint();
		}

		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if(mouseOver)
			{
				Graphics2D g2 = (Graphics2D)g;
				java.awt.Composite saveAC = g2.getComposite();
				// SRC_ATOP at 0.25 alpha lays a faint yellow wash over what is already painted;
				// restoring the saved composite keeps later painting with this Graphics from being
				// tinted.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.25f));
				g2.setPaint(java.awt.Color.yellow);
				g2.fillRect(0,0,getWidth(),getHeight());
				g2.setComposite(saveAC);
			}
		}
	}	// End of TargetPanel class
}
