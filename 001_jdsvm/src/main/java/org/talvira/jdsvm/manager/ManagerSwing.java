/*
 * Runs a Swing window that drives the shared Jdsvm instance: it launches a program with a
 * classpath, kills the selected process, shows managed processes in a table and relaunches known
 * commands from a History menu. main builds the frame, and pmInitialize fetches the instance,
 * builds the widgets, registers the frame as a listener and fills the table, in that order. Calls
 * into Jdsvm that may take time run on new threads. Table and menu changes go through
 * SwingUtilities.invokeLater. The processCreated and processDestroyed callbacks rebuild the whole
 * table each time.
 */
package org.talvira.jdsvm.manager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import org.talvira.jdsvm.Jdsvm;
import org.talvira.jdsvm.JdsvmListener;

/**
 * The frame is both the Jdsvm listener and the shared ActionListener for every History menu item;
 * its widget fields are only set by initComponents, which only pmInitialize calls.
 */
public class ManagerSwing extends JFrame implements JdsvmListener, ActionListener {

	/**
	 * Stays null until pmInitialize runs; initComponents, listProcess and every button and menu
	 * handler dereference it.
	 */
	private Jdsvm jdsvm = null;

	private URL[] url;

	String[] statusIcon = new String[3];

	private JTable activeProcessTable;

	private JTextField classpathTextField;

	private JLabel jLabel1;

	private JLabel jLabel2;

	private JMenu jMenu1;

	private JMenuItem jMenuItem1;

	private JMenuBar jMenuBar1;

	private JPanel jPanel1;

	private JPanel jPanel2;

	private JPanel jPanel3;

	private JPanel jPanel4;

	private JButton killButton;

	private JButton launchButton;

	private JTextField programTextField;

	private JButton refreshButton;

	/**
	 * Created in initComponents; listProcess and killButtonMouseClicked read it, so both need
	 * initComponents to have run first.
	 */
	private ProcessTableModel processTableModel = null;

	/**
	 * Read-only model over a row-major array, where data[row][col] is one cell; setDataVector
	 * swaps the array and headers wholesale and leaves firing the change event to the caller.
	 */
	class ProcessTableModel extends AbstractTableModel {

		private String[] columnNames;

		private Object[][] data;

		private boolean DEBUG = false;

		public ProcessTableModel(Object[][] data, String[] columnNames) {
			this.columnNames = columnNames;
			this.data = data;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return data.length;
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			return data[row][col];
		}

		/*
		 * JTable uses this method to determine the default renderer/ editor for
		 * each cell.
		 */
		public Class getColumnClass(int c) {
			// Each column's type comes from row 0, and a null there gives Object.class;
			// listProcess always builds at least one row, so row 0 exists.
			Object value = getValueAt(0, c);
			return value == null ? Object.class : value.getClass();
		}

		/*
		 * Don't need to implement this method unless your table's editable.
		 */
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		/*
		 * Don't need to implement this method unless your table's data can
		 * change.
		 */
		public void setValueAt(Object value, int row, int col) {
			if (DEBUG) {
				System.out.println("Setting value at " + row + "," + col + " to " + value
						+ " (an instance of " + value.getClass() + ")");
			}

			// Writes in place, then fires a single-cell update so the JTable redraws just that
			// cell.
			data[row][col] = value;
			fireTableCellUpdated(row, col);

			if (DEBUG) {
				System.out.println("New value of data:");
				printDebugData();
			}
		}

		public void setDataVector(Object[][] data, String[] columnNames) {
			this.columnNames = columnNames;
			this.data = data;
		}

		/**
		 * Prints each row on its own line, then a separator; it is reached only from setValueAt
		 * when DEBUG is true.
		 */
		private void printDebugData() {
			int numRows = getRowCount();
			int numCols = getColumnCount();

			for (int i = 0; i < numRows; i++) {
				System.out.print("    row " + i + ":");
				for (int j = 0; j < numCols; j++) {
					System.out.print("  " + data[i][j]);
				}
				System.out.println();
			}
			System.out.println("--------------------------");
		}
	}

	private void pmInitialize() {
		try {

			// The instance must be set before initComponents, which reads its command table to
			// fill the History menu; any exception here is printed and the frame is still shown
			// with whatever was built.
			jdsvm = Jdsvm.getInstance();

			initComponents();
			// The listener is registered once processTableModel exists, which listProcess needs.
			jdsvm.addJdsvmListener(this);
			statusIcon[0] = "unstarted";
			statusIcon[1] = "running";
			statusIcon[2] = "dead";

			listProcess();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initComponents() {
		setTitle("JDE Manager");
		Image img = new ImageIcon(getClass().getResource("/org/talvira/jdsvm/img/icon.gif"))
				.getImage();
		setIconImage(img);
		System.out.println(img.toString());
		jPanel2 = new JPanel();
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		programTextField = new JTextField();
		jLabel2 = new JLabel();
		classpathTextField = new JTextField();
		launchButton = new JButton();
		jPanel3 = new JPanel();
		activeProcessTable = new JTable();
		jPanel4 = new JPanel();
		killButton = new JButton();
		refreshButton = new JButton();
		jMenuBar1 = new JMenuBar();
		jMenu1 = new JMenu();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});

		jPanel2.setLayout(new GridBagLayout());

		jPanel1.setLayout(new GridBagLayout());

		jLabel1.setText("Program");
		GridBagConstraints gridBagConstraints;

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// Column 0 gets weight 5 and column 1 gets weight 100, so 105 spare pixels split 5 to the
		// labels and 100 to the text fields.
		gridBagConstraints.weightx = 5.0;
		jPanel1.add(jLabel1, gridBagConstraints);

		programTextField.setName("programTextField");
		programTextField.setPreferredSize(new Dimension(400, 27));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 100.0;
		jPanel1.add(programTextField, gridBagConstraints);

		jLabel2.setText("Classpath");
		gridBagConstraints = new GridBagConstraints();
		// Any gridy above the first row's puts the classpath pair on the next visible row, because
		// GridBagLayout collapses empty rows; the label and field fall into columns 0 and 1 by
		// relative placement.
		gridBagConstraints.gridy = 100;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 5.0;
		jPanel1.add(jLabel2, gridBagConstraints);

		classpathTextField.setName("classpathTextField");
		classpathTextField.setPreferredSize(new Dimension(400, 27));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 100;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 100.0;
		jPanel1.add(classpathTextField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 0, 10, 0);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 100.0;
		jPanel2.add(jPanel1, gridBagConstraints);

		launchButton.setIcon(new ImageIcon(getClass().getResource("/org/talvira/jdsvm/img/launch.gif")));
		launchButton.setText("Launch");
		launchButton.setName("launchButton");
		launchButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				launchButtonMouseClicked(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.insets = new Insets(5, 5, 15, 5);
		jPanel2.add(launchButton, gridBagConstraints);

		getContentPane().add(jPanel2, BorderLayout.NORTH);

		jPanel3.setLayout(new BorderLayout());

		jPanel3.setBorder(new TitledBorder(null, "Active processes", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11)));
		JScrollPane activeProcessPane = new JScrollPane(activeProcessTable);

		activeProcessTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
		// Row 0 holds empty strings, so getColumnClass reports String for every column until
		// listProcess replaces the data.
		processTableModel = new ProcessTableModel(new Object[][] { { "", "", "" }, { null, null, null },
				{ null, null, null }, { null, null, null } },
				new String[] { "ID", "Process name", "Status" });
		activeProcessTable.setModel(processTableModel);

		// Caps ID at 30 px and Status at 100 px, leaving the spare width to Process name.
		activeProcessTable.getColumnModel().getColumn(0).setMaxWidth(30);
		activeProcessTable.getColumnModel().getColumn(2).setMaxWidth(100);

		jPanel3.add(activeProcessPane, BorderLayout.CENTER);
		getContentPane().add(jPanel3, BorderLayout.CENTER);

		killButton.setIcon(new ImageIcon(getClass().getResource("/org/talvira/jdsvm/img/kill.gif")));
		killButton.setText("Kill");
		killButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				killButtonMouseClicked(evt);
			}
		});

		jPanel4.add(killButton);

		refreshButton.setIcon(new ImageIcon(getClass().getResource("/org/talvira/jdsvm/img/refresh.gif")));
		refreshButton.setText("Refresh");
		refreshButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				refreshButtonMouseClicked(evt);
			}
		});

		jPanel4.add(refreshButton);

		getContentPane().add(jPanel4, BorderLayout.SOUTH);

		jMenu1.setText("History");
		jMenuBar1.add(jMenu1);

		setJMenuBar(jMenuBar1);

		// fill the History menu with the known commands
		for (Enumeration e = jdsvm.getCommands().keys(); e.hasMoreElements();) {

			addMenuItem((String) e.nextElement());
		}

		pack();
	}

	/**
	 * Rebuilds the table, then tries to switch the look and feel by class name; a failure, such as
	 * the class not being on the classpath, is only printed.
	 */
	private void refreshButtonMouseClicked(MouseEvent evt) {
		listProcess();

		try {
			UIManager.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void killButtonMouseClicked(MouseEvent evt) {
		// getSelectedRow returns -1 when nothing is selected, so the click then does nothing.
		if (activeProcessTable.getSelectedRow() > -1) {
			// The pid is read at click time. Column 0 holds it.
			final String pid = (String) processTableModel.getValueAt(activeProcessTable
					.getSelectedRow(), 0);
			// killProcess runs on its own thread so the event dispatch thread stays free while it
			// works.
			Runnable runnable = new Runnable() {
				public void run() {
					jdsvm.killProcess(pid);
				}
			};
			new Thread(runnable).start();
		}
	}

	private void launchButtonMouseClicked(MouseEvent evt) {
		// The two text fields are read when the worker thread runs, not at the moment of the
		// click.
		Runnable runnable = new Runnable() {
			public void run() {
				launchProcess(programTextField.getText(), classpathTextField.getText());
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Closing the window ends the whole JVM with status 0.
	 */
	private void exitForm(WindowEvent evt) {
		System.exit(0);
	}

	public static void main(String[] args) {
		// pmInitialize runs before setVisible, so the frame is built and packed before it appears.
		ManagerSwing pm = new ManagerSwing();
		pm.pmInitialize();
		pm.setVisible(true);
	}

	public void launchProcess(String program, String classpath) {
		jdsvm.launchProcess(program, classpath);
	}

	/**
	 * Adds a History menu entry for the given command, skipping the
	 * placeholder process. The item is added on the event dispatch thread.
	 * 
	 * @param commandName
	 *            the command to add
	 */
	private void addMenuItem(final String commandName) {
		// listProcess filters the same name, so this entry is kept out of both the menu and the
		// table.
		if (commandName.equals("org.talvira.jdsvm.FakeProcess")) {
			return;
		}

		// The listener is attached at once, while setting the text and inserting the item are
		// deferred to the event thread, since processCreated may call this from another thread.
		final JMenuItem jMenuItem = new JMenuItem();
		jMenuItem.addActionListener(this);

		Runnable runnable = new Runnable() {
			public void run() {
				jMenuItem.setText(commandName);
				jMenu1.add(jMenuItem);
				jMenu1.repaint();
			}
		};
		SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Every History item shares this handler; the item's text is the key into getCommands, and its
	 * value is cast to URL[] and passed on, or null if the key is absent.
	 */
	public void actionPerformed(ActionEvent event) {
		final JMenuItem source = (JMenuItem) event.getSource();
		final URL[] classpath = (URL[]) jdsvm.getCommands().get(source.getText());

		Runnable runnable = new Runnable() {
			public void run() {
				jdsvm.launchProcessFromXmlRPC(source.getText(), classpath);
			}
		};
		new Thread(runnable).start();
	}

	private void launchFromMenu(String name) {

	}

	/**
	 * list process in jdsvm that under managed<br>
	 * <br>
	 */
	protected void listProcess() {

		Vector pl = jdsvm.getProcessList();
		// Holds one row more than the vector. For example, two entries where one is the
		// placeholder give three rows: the placeholder's row stays all null and one row holds
		// data.
		Object[][] processList = new Object[pl.size() + 1][3];

		// The enumeration advances once per loop pass, so entry i always fills row i.
		Enumeration en = pl.elements();

		for (int i = 0; i < pl.size(); i++) {
			HashMap map = (HashMap) en.nextElement();
			if ("org.talvira.jdsvm.FakeProcess".equals(map.get("name"))) {
				continue;
			}
			processList[i][0] = map.get("pid");
			processList[i][1] = map.get("name");
			// Every listed process gets the literal status "running".
			processList[i][2] = "running";
		}

		// The model changes on the event dispatch thread, as events come from other threads.
		// setDataVector fires no event, so the table repaints only because of the explicit fire on
		// the next line.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				processTableModel.setDataVector(processList, new String[] { "ID", "Process name", "Status" });
				processTableModel.fireTableDataChanged();
			}
		});
	}

	/**
	 * Each creation rebuilds the full table, and a name not yet in the command table also gets a
	 * History entry.
	 */
	public void processCreated(String pid, String name, int status) {
		listProcess();

		if (!jdsvm.getCommands().containsKey(name)) {
			addMenuItem(name);
		}
	}

	public void processDestroyed(String pid, String name) {
		listProcess();
	}

	/**
	 * Errors only reach standard error; nothing is shown in the window.
	 */
	public void jdsvmError(Throwable exception) {
		exception.printStackTrace();
	}

}
