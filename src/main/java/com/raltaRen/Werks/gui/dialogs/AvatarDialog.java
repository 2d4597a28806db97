/*
 * Lets the user pick an avatar image from a three-column grid and optionally rename the session,
 * then stores the choice in the shared configuration and sends it out. initComponents fetches the
 * image names from the master or client top-level object, depending on the raltaRen.isMaster
 * system property, and builds the table. The buttons, a double-click and window closing only set
 * result and hide the dialog. showDialog blocks on the modal setVisible call and then acts on
 * result, the selected cell and the name field, so it must run before dispose clears those fields.
 */
package com.raltaRen.Werks.gui.dialogs;

import com.raltaRen.Werks.comm.SendMsg;
import com.raltaRen.Werks.gui.ClientTop;
import com.raltaRen.Werks.gui.TopLevel;
import com.raltaRen.Werks.gui.components.MyButton;
import com.raltaRen.Werks.util.FileUtil;
import com.raltaRen.Werks.util.ImageCache;
import com.raltaRen.Werks.util.Mapper;
import com.raltaRen.Werks.util.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Presents a dialog allowing the user to select an avatar image.
 */
public class AvatarDialog extends MyDialog
{
	/**
	 * Result of dialog.
	 * 0 - OK pressed
	 * 1 - None pressed
	 * 2 - Cancel pressed
	 */
	private int result;
	private JTable table;
	private JTextField nameText;
	private String names[];

	/**
	 * Clean up resources.
	 */
	protected void finalize()
		throws Throwable
	{
		dispose();
		super.finalize();
	}

	/**
	 * Clean up resources.
	 */
	public void dispose()
	{
		// After these fields are nulled, showDialog can no longer read the selection; the buttons
		// only hide the dialog, which keeps the fields intact.
		table = null;
		nameText = null;
		names = null;
		super.dispose();
	}


	/**
	 * Creates a new instance.
	 * @param parent	Parent component
	 */
	public AvatarDialog(JFrame parent)
	{
		super(parent, "Select Avatar", true);
		initComponents();
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Shows the dialog.
	 */
	public void showDialog()
	{
		setVisible(true);
		// If cancelled, result is set to 2
		if (result == 2)
			return;

		// On the master, avatars is sent before the selection is read, for OK and None alike.
		if (Boolean.getBoolean("raltaRen.isMaster")) // Master
			SendMsg.avatars(null);

		int r = table.getSelectedRow();
		int c = table.convertColumnIndexToModel(table.getSelectedColumn());
		ImageIcon ii = null;
		try
		{
			// With no selection, r and c are -1 and this call throws. Selecting an empty cell in a
			// partial last row also throws, because that row's vector holds fewer than three
			// items. Either way the exception is swallowed and ii stays null, which clears the
			// avatar below.
			ii = (ImageIcon)table.getValueAt(r, c);
		}
		catch (Exception e)
		{
		}

		// This allows the None button to override any selection
		if (result == 1 || ii == null)
			Mapper.config.setAvatar(null);
		else
			Mapper.config.setAvatar(ii.getDescription());

		// The session name changes only for OK, only when the text is non-empty and only when it
		// differs from the current name. The master passes both the old and the new name, a client
		// only the new one.
		if (result != 1)
		{
			String s = nameText.getText();
			if (s != null
				&& s.length() > 0
				&& !s.equals(Mapper.config.getSessionName())
				)
			{
				if (Boolean.getBoolean("raltaRen.isMaster")) // Master
				{
					TopLevel.getInstance().setSessionName
						(Mapper.config.getSessionName(), s);
				}
				else
				{
					ClientTop.getInstance().setSessionName(s);
				}
			}
		}

		// Sent for OK and None; only Cancel returned earlier.
		SendMsg.setAvatar(null);
	}

	/**
	 * Initialises Swing components.
	 */
	private void initComponents()
	{
		addWindowListener
		(
			new WindowAdapter()
			{
				public void windowClosing(WindowEvent evt)
				{
					result = 2;
					setVisible(false);
				}
			}
		);

		if (Boolean.getBoolean("raltaRen.isMaster")) // Master
		{
			names = TopLevel.getInstance()
				.getAvatarNames().toArray(new String[0]);
		}
		else
			names = ClientTop.getInstance().getAvatarNames();

		// With no names, only a message and a Close button are built, and table and nameText stay
		// null. Every way out of this case sets result to 2, so showDialog returns before it
		// touches them.
		if (names == null || names.length == 0)
		{
			add(new JLabel("Sorry, there are no avatar images available."),
				BorderLayout.NORTH);

			JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
			JButton b = new MyButton("Close");
			b.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						result = 2;
						setVisible(false);
					}
				}
			);
			p.add(b);
			getRootPane().setDefaultButton(b);
			add(p, BorderLayout.SOUTH);
			return;
		}

		JPanel p = new JPanel(new SpringLayout());
		p.add(new JLabel("Session name:"));
		nameText = new JTextField(Mapper.config.getSessionName(), 20);
		p.add(nameText);

		SpringUtilities.makeCompactGrid
			(p, 1, 2, 3, 5, 5, 10);

		add(p, BorderLayout.NORTH);

		String currentName = Mapper.config.getAvatar();
		int curRow = -1;
		int curCol = -1;

		Vector<Vector> v = new Vector<Vector>();
		Vector row = new Vector();
		int trow = 0;
		int col = 0;
		for (int i = 0; i < names.length; i++)
		{
			ImageIcon ii = ImageCache.loadImage(names[i], ImageCache.T_Image, 128);
			if (ii == null)
				continue;
			// Images reporting a height of -1 are skipped and take no grid position.
			if (ii.getIconHeight() != -1)
			{
				// The description carries the name so showDialog can store it through
				// getDescription.
				ii.setDescription(names[i]);
				row.add(ii);

				// If several names match the current avatar, the last one decides the preselected
				// cell.
				if (FileUtil.stripContent(names[i]).equals(currentName))
				{
					curRow = trow;
					curCol = col;
				}

				// col counts positions within the current row. After the third image the row is
				// stored and trow advances. With 7 images there are two full rows (trow 2, col 1),
				// and the partial row is added after the loop.
				if (col == 2)
				{
					col = 0;
					trow++;
					v.add(row);
					row = new Vector();
				}
				else
					col++;
			}
		}
		// Partial row
		if (col > 0)
			v.add(row);

		Vector<String> colNames = new Vector<String>();
		for (int i = 0; i < 3; i++)
			colNames.add(" ");
		table = new JTable();
		table.setModel(new DefaultTableModel(v, colNames)
			{
				// Reporting ImageIcon for every column makes JTable draw the cells as icons.
				// Keeping the cells non-editable stops a double-click from starting an edit, so
				// the double-click can act as OK.
				public Class getColumnClass(int col)
				{
					return ImageIcon.class;
				}
				public boolean isCellEditable(int row, int col)
				{
					return false;
				}
			}
		);
		table.addMouseListener
		(
			new MouseAdapter()
			{
				public void mousePressed(MouseEvent evt)
				{
					// A left double-press accepts the selection, just as OK does.
					if (evt.getClickCount() > 1
						&& SwingUtilities.isLeftMouseButton(evt))
					{
						result = 0;
						setVisible(false);
					}
				}
				public void mouseReleased(MouseEvent evt)
				{
				}
				public void mouseClicked(MouseEvent evt)
				{
				}
			}
		);
		table.setRowHeight(128);
		table.setRowSelectionAllowed(false);
		table.setCellSelectionEnabled(true);
		table.setTableHeader(null);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (curRow != -1 && curCol != -1)
			table.changeSelection(curRow, curCol, false, false);

		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize
			(new Dimension(400, (Math.min(trow + 1, 3) * 132)));

		add(sp, BorderLayout.CENTER);

		p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		JButton b = new MyButton("OK");
		b.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					result = 0;
					setVisible(false);
				}
			}
		);
		p.add(b);
		getRootPane().setDefaultButton(b);
		b = new MyButton("None");
		b.setToolTipText("Remove your avatar selection, resetting it to"
			+ " the default.");
		b.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					result = 1;
					setVisible(false);
				}
			}
		);
		p.add(b);
		b = new MyButton("Cancel");
		b.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					result = 2;
					setVisible(false);
				}
			}
		);
		p.add(b);
		add(p, BorderLayout.SOUTH);
	}

	/**
	 * Custom list cell renderer.
	 */
	class MyCellRenderer extends JLabel implements ListCellRenderer
	{
		public Component getListCellRendererComponent
			(
				JList list, // the list
				Object value, // value to display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus // does the cell have focus
			)
		{
			setIcon((ImageIcon)value);
			setHorizontalAlignment(SwingConstants.CENTER);
			if (isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				// Unselected rows alternate colours: even indexes use the theme colour
				// SpellSetupColor, falling back to black, and odd ones use the list's own
				// background.
				if (index % 2 == 0)
				{
					setBackground
					(
						ImageCache.getThemeColour
							("SpellSetupColor", Color.black));
					setForeground(list.getForeground());
				}
				else
				{
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
			}
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			// Opacity is required for a JLabel to paint the background set above.
			setOpaque(true);
			return this;
		}
	}
}
