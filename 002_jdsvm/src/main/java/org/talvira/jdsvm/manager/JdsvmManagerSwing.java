/*
 * Swing window for the in-VM process manager, built around the Jdsvm singleton. Startup gets the
 * singleton, builds the form and History menu from its command cache, registers as a listener and
 * fills the process table. Button clicks hand launch and kill calls to new threads, and process
 * events from Jdsvm refresh the table. Table and menu changes are queued with
 * SwingUtilities.invokeLater so they run on the event thread. ProcessTableModel holds the rows
 * that listProcess replaces wholesale.
 */
package org.talvira.jdsvm.manager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
 * The GUI for the standalone process manager: lists the
 * running processes and lets the user launch and kill them.
 */
public class JdsvmManagerSwing extends JFrame implements JdsvmListener, ActionListener {
	/**
	 * Shared Jdsvm singleton; must be set before initComponents, which reads its command cache to
	 * build the History menu.
	 */
	private Jdsvm jdsvm = null;
	
	private URL[] url;
	
	/**
	 * Holds the labels for the three states, indices 0 to 2, filled in pmInitialize.
	 */
	String[] statusIcon = new String[3];
	
	/**
	 * Does the initialization job of general stuff.
	 */
	private void pmInitialize() {
		// Order matters: initComponents needs jdsvm, and listProcess needs the processTableModel
		// that initComponents creates. Any exception is only printed, so the frame may still be
		// shown half built.
		try {
			// get a jdsvm instance
			this.jdsvm = Jdsvm.getInstance();
			
			initComponents();
			
			// Registered only after the components exist, because the processCreated and
			// processDestroyed callbacks touch the table and menu.
			this.jdsvm.addJdsvmListener(this);
			statusIcon[0] = "unstarted";
			statusIcon[1] = "running";
			statusIcon[2] = "dead";
			listProcess();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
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
	 * Builds the form and fills the history menu from the command cache.
	 */
	private void initComponents() {
		setTitle("JDSVM Manager");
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
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		gridBagConstraints1.weightx = 5.0D;
		jPanel1.add(jLabel1, gridBagConstraints1);
		
		programTextField.setName("programTextField");
		programTextField.setPreferredSize(new Dimension(400, 27));
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.insets = new Insets(5, 0, 5, 0);
		gridBagConstraints2.anchor = GridBagConstraints.WEST;
		gridBagConstraints2.weightx = 100.0D;
		jPanel1.add(programTextField, gridBagConstraints2);
		
		jLabel2.setText("Classpath");
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		// gridy 100 puts the Classpath label and field on a row below the Program row; weightx 100
		// against 5 gives the text fields most of any extra width.
		gridBagConstraints3.gridy = 100;
		gridBagConstraints3.anchor = GridBagConstraints.WEST;
		gridBagConstraints3.weightx = 5.0D;
		jPanel1.add(jLabel2, gridBagConstraints3);
		
		classpathTextField.setName("classpathTextField");
		classpathTextField.setPreferredSize(new Dimension(400, 27));
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridy = 100;
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.insets = new Insets(0, 0, 5, 0);
		gridBagConstraints4.anchor = GridBagConstraints.WEST;
		gridBagConstraints4.weightx = 100.0D;
		jPanel1.add(classpathTextField, gridBagConstraints4);
		
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.insets = new Insets(0, 0, 10, 0);
		gridBagConstraints5.anchor = GridBagConstraints.WEST;
		gridBagConstraints5.weightx = 100.0D;
		jPanel2.add(jPanel1, gridBagConstraints5);
		
		launchButton.setIcon(new ImageIcon(getClass()
				.getResource("/org/talvira/jdsvm/img/launch.gif")));
		launchButton.setText("Launch");
		launchButton.setName("launchButton");
		launchButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				launchButtonMouseClicked(evt);
			}
		});
		
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints6.insets = new Insets(5, 5, 15, 5);
		jPanel2.add(launchButton, gridBagConstraints6);
		
		getContentPane().add(jPanel2, BorderLayout.NORTH);
		
		jPanel3.setLayout(new BorderLayout());
		
		jPanel3.setBorder(new TitledBorder(null, "Active processes",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11)));
		JScrollPane jScrollPane1 = new JScrollPane(activeProcessTable);
		activeProcessTable
				.setPreferredScrollableViewportSize(new Dimension(500, 70));
		
		// Placeholder rows; the first row holds empty strings so getColumnClass reports String for
		// each column until the first listProcess replaces the data.
		this.processTableModel = new ProcessTableModel(this, new Object[][] {
				{"", "", ""}, {null, null, null},
				{null, null, null}, {null, null, null}}, new String[] {
				"ID", "Process name", "Status"});
		activeProcessTable.setModel(this.processTableModel);
		
		activeProcessTable.getColumnModel().getColumn(0).setMaxWidth(30);
		activeProcessTable.getColumnModel().getColumn(2).setMaxWidth(100);
		
		jPanel3.add(jScrollPane1, BorderLayout.CENTER);
		
		getContentPane().add(jPanel3, BorderLayout.CENTER);
		
		killButton.setIcon(new ImageIcon(getClass().getResource(
				"/org/talvira/jdsvm/img/kill.gif")));
		killButton.setText("Kill");
		killButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				killButtonMouseClicked(evt);
			}
		});
		
		jPanel4.add(killButton);
		
		refreshButton.setIcon(new ImageIcon(getClass().getResource(
				"/org/talvira/jdsvm/img/refresh.gif")));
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
		
		// One History entry per class name already in the Jdsvm command cache, as it stands when
		// the frame is built.
		Enumeration keys = this.jdsvm.getCommands().keys();
		while (keys.hasMoreElements()) {
			this.addMenuItem((String) keys.nextElement());
		}
		
		pack();
	}
	
	/**
	 * Table model over a plain Object[][] whose rows are swapped out by setDataVector; row 0
	 * decides each column's class.
	 */
	static class ProcessTableModel extends AbstractTableModel {
		/**
		 * Title of the columns in table.
		 */
		private String[] columnNames;
		
		/**
		 * Data of the table.
		 */
		private Object[][] data;
		
		/** DEBUG flag */
		private boolean DEBUG;
		
		private final JdsvmManagerSwing swing;
		
		public ProcessTableModel(JdsvmManagerSwing swing, Object[][] data, String[] columnNames) {
			this.swing = swing;
			
			this.DEBUG = false;
			this.columnNames = columnNames;
			this.data = data;
		}
		
		public int getColumnCount() {
			return this.columnNames.length;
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
		
		/**
		 * JTable uses this method to determine the default renderer/ editor
		 * for each cell; the class is taken from the first row's value.
		 */
		public Class getColumnClass(int c) {
			// Safe for data built by this class, which always has at least one row (listProcess
			// allocates size + 1). A null in row 0, such as the trailing empty row, makes the
			// column plain Object.
			Object value = getValueAt(0, c);
			return value == null ? Object.class : value.getClass();
		}
		
		/**
		 * Cells are read-only.
		 */
		public boolean isCellEditable(int row, int col) {
			return false;
		}
		
		/**
		 * Stores a value and notifies the table.
		 */
		public void setValueAt(Object value, int row, int col) {
			if (DEBUG) {
				System.out.println("Setting value at " + row + "," + col
						+ " to " + value + " (an instance of "
						+ value.getClass() + ")");
			}
			
			data[row][col] = value;
			fireTableCellUpdated(row, col);
			
			if (DEBUG) {
				System.out.println("New value of data:");
				printDebugData();
			}
		}
		
		/**
		 * Only replaces the arrays and fires no event; the caller must fire fireTableDataChanged
		 * afterwards, as listProcess does.
		 */
		public void setDataVector(Object[][] data, String[] columnNames) {
			this.columnNames = columnNames;
			this.data = data;
		}
		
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
	
	final void refreshButtonMouseClicked(MouseEvent evt)
	{
		// Reloads the table first, then tries to switch the look and feel. A failure to load that
		// class is printed and otherwise ignored.
		listProcess();
		try {
			UIManager
					.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void killButtonMouseClicked(MouseEvent evt)
	{
		// getSelectedRow returns -1 when nothing is selected, so the click does nothing in that
		// case.
		if (this.activeProcessTable.getSelectedRow() > -1) {
			final String pid = (String) processTableModel.getValueAt(
					activeProcessTable.getSelectedRow(), 0);
			Runnable r = new Runnable() {
				public void run() {
					jdsvm.killProcess(pid);
				}
			};
			
			// The kill runs on its own thread so the event thread is not blocked.
			// Jdsvm.killProcess logs an IllegalArgumentException instead of passing it on.
			new Thread(r).start();
		}
	}

	final void launchButtonMouseClicked(MouseEvent evt)
	{
		
		Runnable r = new Runnable() {
			public void run() {
				// The status string from Jdsvm is dropped here; creation errors reach this frame
				// through jdsvmError.
				launchProcess(programTextField.getText(), classpathTextField
						.getText());
			}
		};
		
		new Thread(r).start();
	}

	/**
	 * Exit the Application
	 */
	final void exitForm(WindowEvent evt)
	{
		// Halts the whole virtual machine, which also ends the processes Jdsvm runs in it.
		System.exit(0);
	}

	/**
	 * Main initialization.
	 */
	public static void main(String args[]) {
		JdsvmManagerSwing jms = new JdsvmManagerSwing();
		// Must run before show so the frame is packed and filled when it appears.
		jms.pmInitialize();
		jms.show();
	}
	
	/**
	 * Launch a process on jdsvm. @param className The name of class to launch
	 * as a process. @param classPath The classpath in normal form.
	 */
	public void launchProcess(String className, String classPath) {
		this.jdsvm.launchProcess(className, classPath);
	}
	
	private void addMenuItem(final String pr) {
		final JMenuItem jMenuItem = new JMenuItem();
		// The listener is added at once, but text and menu placement are queued for the event
		// thread, since this is also called from process event callbacks.
		jMenuItem.addActionListener(this);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				jMenuItem.setText(pr);
				jMenu1.add(jMenuItem);
				jMenu1.repaint();
			}
		});
	}
	
	public void actionPerformed(ActionEvent evt) {
		JMenuItem source = (JMenuItem) evt.getSource();
		// The menu item text is the command cache key, so its stored URL[] classpath is reused as
		// is, skipping the conversion from normal form that launchProcess applies.
		final URL[] cp = (URL[]) this.jdsvm.getCommands().get(source.getText());
		Runnable r = new Runnable() {
			public void run() {
				jdsvm.launchProcessFromXmlRPC(source.getText(), cp);
			}
		};
		
		// Relaunching also runs off the event thread, like the buttons.
		new Thread(r).start();
	}
	
	private void launchFromMenu(String classPath) {

	}
	
	protected void listProcess() {
		Vector processes = this.jdsvm.getProcessList();
		// One extra all-null row is added, so with no processes the table still shows a single
		// empty row and the model keeps its row 0.
		Object[][] data = new Object[processes.size() + 1][3];
		HashMap process = null;
		
		Enumeration e = processes.elements();
		
		for (int i = 0; i < processes.size(); i++) {
			process = (HashMap) e.nextElement();
			data[i][0] = process.get("pid");
			data[i][1] = process.get("name");
			// Every listed row is shown as running; the state entry in the process map is not
			// read.
			data[i][2] = "running";
		}
		
		// The model swap and change event are queued on the event thread, because listProcess is
		// also called from process callbacks on other threads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				processTableModel.setDataVector(data, new String[] {
						"ID", "Process name", "Status"});
				processTableModel.fireTableDataChanged();
			}
		});
	}
	
	public void processCreated(String id, String name, int state) {
		this.listProcess();
		// Adds a History entry only when the command cache has no key equal to the process name.
		if (!this.jdsvm.getCommands().containsKey(name)) {
			this.addMenuItem(name);
		}
	}
	
	public void processDestroyed(String id, String name) {
		this.listProcess();
	}
	
	public void jdsvmError(Throwable e) {
		e.printStackTrace();
	}
	
	/**
	 * Assigned in initComponents; listProcess and the kill handler need it to be set.
	 */
	private ProcessTableModel processTableModel = null;
}
