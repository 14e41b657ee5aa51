/*
 * Builds a Swing window for launching, listing and killing processes through the shared Jdsvm
 * instance, and keeps its table and History menu in step with that instance's events. main
 * constructs the frame and then calls pmInitialize, which fetches the Jdsvm singleton, builds the
 * widgets, registers the frame as a listener and fills the table; only after that is the frame
 * shown. Most handlers and callbacks read jdsvm, so this order matters. Button and menu handlers
 * hand the Jdsvm call to a new thread. Listener callbacks funnel into listProcess, which rebuilds
 * the row array and posts the swap into ProcessTableModel onto the event thread.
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
import java.util.Map;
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
 * Serves as its own JdsvmListener and as the ActionListener of every History menu item it creates,
 * so menu selections route back into actionPerformed.
 */
public class ManagerSwing extends JFrame
		implements
			JdsvmListener,
			ActionListener {

	/**
	 * Null until pmInitialize fetches the singleton; listProcess, the button handlers and the
	 * listener callbacks all read it.
	 */
	private Jdsvm jdsvm = null;
	private URL[] url = null;

	/**
	 * Three status labels indexed 0 to 2 as unstarted, running and dead, filled in pmInitialize
	 * after the components and listener are set up.
	 */
	String[] statusIcon = new String[3];


	/**
	 * Initializes component
	 */
	private void pmInitialize() {
		// Any exception from setup, including from building the components or the first
		// listProcess, is printed and swallowed, so main still goes on to show the frame.
		try {
			// The listener is registered once the components exist, so that an event never
			// reaches listProcess while processTableModel is still null.
			jdsvm = Jdsvm.getInstance();

			initComponents();
			jdsvm.addJdsvmListener(this);

			statusIcon[0] = "unstarted";
			statusIcon[1] = "running";
			statusIcon[2] = "dead";

			// Fills the table once at start-up, before any process event or Refresh click can
			// trigger a reload.
			listProcess();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * initComponents
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		GridBagConstraints gridBagConstraints;

		setTitle("JDE Manager");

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
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// Column weights of 5 here and 100 on the text fields split spare width 5:100, so 210
		// extra pixels give 10 to the label column and 200 to the field column.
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
		// gridy 100 places Classpath on a row below Program; the field beside it keeps the default
		// relative gridx and so lands in the next column of that row.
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
		// The form panel goes in first, so the Launch button added next with default relative
		// placement sits to its right.
		jPanel2.add(jPanel1, gridBagConstraints);

		launchButton
				.setIcon(new ImageIcon(getClass().getResource(
						"/org/talvira/jdsvm/img/launch.gif")));
		launchButton.setText("Launch");
		launchButton.setName("launchButton");
		launchButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				launchButtonMouseClicked(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		// Vertical fill stretches the Launch button to the height of the two-row form beside it.
		gridBagConstraints.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints.insets = new Insets(5, 5, 15, 5);
		jPanel2.add(launchButton, gridBagConstraints);

		getContentPane().add(jPanel2, BorderLayout.NORTH);

		jPanel3.setLayout(new BorderLayout());

		jPanel3.setBorder(new TitledBorder(null, "Active processes",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11)));

		JScrollPane scrollPane = new JScrollPane(activeProcessTable);

		activeProcessTable.setPreferredScrollableViewportSize(new Dimension(
				500, 70));
		// The starting model shows one row of empty strings and three rows of nulls until
		// listProcess replaces them; the empty strings in row 0 make getColumnClass report String
		// for every column.
		processTableModel = new ProcessTableModel(this, new Object[][]{
				{"", "", ""}, {null, null, null}, {null, null, null},
				{null, null, null}}, new String[]{"ID", "Process name",
				"Status"});
		activeProcessTable.setModel(processTableModel);
		// These width caps survive later refreshes because listProcess passes the same column
		// names and fires only a data change, not a structure change, so the JTable keeps its
		// column model.
		activeProcessTable.getColumnModel()
				.getColumn(0).setMaxWidth(30);
		activeProcessTable.getColumnModel()
				.getColumn(2).setMaxWidth(100);

		jPanel3.add(scrollPane, BorderLayout.CENTER);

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

        // Iterate to commands to add the menu items
        Enumeration commandNames = jdsvm.getCommands().keys();
        // Each key of the command table becomes one History item; keys are cast to String, so a
        // key of another type would throw here and be caught in pmInitialize.
        while (commandNames.hasMoreElements()) {

            String commandName = (String)commandNames.nextElement();
            addMenuItem(commandName);
        }

		pack();
	}//GEN-END:initComponents

	/**
	 * Reloads the table first, then asks UIManager to switch the look and feel by class name; if
	 * that class cannot be loaded, the exception is printed and the reloaded table stands.
	 */
	final void refreshButtonMouseClicked(MouseEvent event) {
		listProcess();

		try {
			UIManager.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	final void killButtonMouseClicked(MouseEvent event) {
		// getSelectedRow returns -1 when nothing is selected, so a click without a selection does
		// nothing.
		if (activeProcessTable.getSelectedRow() > -1) {

			// The pid of the selected row is read at click time, on the event thread.
			final String pid = (String)processTableModel
				.getValueAt(
					activeProcessTable.getSelectedRow(), 0);

			// The runnable captures the pid, not the row index, so a table refresh before the
			// thread runs cannot change which process is targeted.
			Runnable runAction = new Runnable() {
				public void run() {
					jdsvm.killProcess(pid);
		        }
		    };

            // Start a separate thread to avoid swing to block
		    new Thread(runAction).start();
        }
	}

	/**
	 * Registered through mouseClicked, so it fires only when the mouse is pressed and released on
	 * the button at the same spot; keyboard activation of the button does not reach it.
	 */
	final void launchButtonMouseClicked(MouseEvent event) {

        // Launch on a separate thread, outside the Swing event thread
	    Runnable runAction = new Runnable() {
            public void run() {
                // The text fields are read when the new thread runs, off the event thread, not at
                // the moment of the click.
                launchProcess(programTextField.getText(),
                        classpathTextField.getText());
            }
        };

        new Thread(runAction).start();
	}

	/** Exit the Application */
	final void exitForm(WindowEvent evt) {
		// Ends the whole JVM with status 0, which also stops any launch or kill threads still
		// running.
		System.exit(0);
	}

	//---------------------------------------------
	// MAIN METHOD
	//---------------------------------------------
	public static void main(String args[]) {
		// Construction alone leaves jdsvm null; pmInitialize must run before show so that no
		// handler sees it unset.
		ManagerSwing m = new ManagerSwing();
		m.pmInitialize();
		m.show();
	}

	public void launchProcess(String program, String classpath) {
		// Delegates unchanged; the Launch button calls it from its own thread, so Jdsvm receives
		// the call off the event thread.
		jdsvm.launchProcess(program, classpath);
	}

    /**
     * Adds a menu-item to the History menu location.
     *
     * @param   commandName - command alias.
     */
	private  void addMenuItem(final String commandName) {
        // The listener is attached at once, but the text and menu placement are deferred to the
        // event thread because processCreated can call this from another thread.
        final JMenuItem jMenuItem = new JMenuItem();
        jMenuItem.addActionListener(this);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            jMenuItem.setText(commandName);
            jMenu1.add(jMenuItem);
            jMenu1.repaint();
            }
        });
	}

    /**
     * Invoked when a JMenuItem (History) is selected.
     *
     * @param   event - the selected menu item.
     */
    public void actionPerformed(ActionEvent event) {

        // The menu item's text is the command name, so it doubles as the key into the command
        // table.
        final JMenuItem source = (JMenuItem)event.getSource();

        // Looked up on the event thread at selection time; a name with no entry yields null, which
        // is passed on as it is.
        final URL[] commandUrls =
            (URL[])jdsvm.getCommands().get(source.getText());

        // Start a separate thread to avoid swing to block
        Runnable runner = new Runnable() {
            public void run() {
                jdsvm.launchProcessFromXmlRPC(source.getText(),
                        commandUrls);
                }
            };

        new Thread(runner).start();
    }

    private void launchFromMenu(String commandName) {
    }

	//---------------------------------------------
	// DECLARATIONS
	//---------------------------------------------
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


	protected void listProcess() {
		Vector result = jdsvm.getProcessList();
		// One more row than there are processes: with two processes the array holds three rows,
		// and the last stays all null, which getRowCount then counts too.
		Object[][] processdata = new Object[result.size() + 1][3];

		Enumeration elements = result.elements();

		// The enumeration and the index loop advance together, one map per process, read by the
		// keys pid and name.
		for (int i = 0; i < result.size(); i++) {
			Map process = (HashMap)elements.nextElement();

			processdata[i][0] = process.get("pid");
			processdata[i][1] = process.get("name");
			// Every listed row gets the status text running.
			processdata[i][2] = "running";
		}

		// setDataVector replaces the arrays without firing an event. The explicit
		// fireTableDataChanged that follows is what makes the JTable re-query its rows.
		// Both run on the Swing event thread, as process events come from other threads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				processTableModel.setDataVector(
						processdata,
						new String[]{"ID", "Process name", "Status"});

				processTableModel.fireTableDataChanged();
			}
		});
	}


    /**
     * Jdsvm processCreated event.
     *
     * @param  processId - the created processId.
     * @param  commandName - command alias name of the created process.
     * @param  state - state of the created process.
     */
	public void processCreated( String processId, String commandName, int state) {
		// Refreshes before checking the command table, so the new process appears even when no
		// menu item is added.
		listProcess();

        // The check is against the command table, not the menu, so a name that stays absent from
        // the table gets another item on each later create event.
        if (!jdsvm.getCommands().containsKey(commandName)) {

            // Add the command to the menu
            addMenuItem(commandName);
        }
	}

    /**
     * Jdsvm processDestroyed event.
     *
     * @param  processId - the destroyed processId.
     * @param  commandName - command alias name of the destroyed process.
     */
	public void processDestroyed(String processId, String commandName) {
		// Rebuilds the whole table rather than removing one row, so processId and commandName are
		// not needed here.
		listProcess();
	}

    /**
     * Jdsvm Error event.
     *
     * @param   throwable - the given throwable.
     */
	public void jdsvmError(Throwable throwable) {
		// Errors are only printed to standard error; the window shows nothing.
		throwable.printStackTrace();
	}


	//---------------------------------------------
	// TABLE MODEL
	//---------------------------------------------
	private ProcessTableModel processTableModel = null;

	/**
	 * Read-only model over a plain array whose rows are swapped wholesale by setDataVector; the
	 * caller must fire the change.
	 */
	static class ProcessTableModel extends AbstractTableModel {
		private String[] columnNames;

		/**
		 * Row-major, each inner array holding ID, name and status in that order.
		 */
		private Object[][] data;

		private boolean DEBUG;

		private final ManagerSwing manager;

		public ProcessTableModel(ManagerSwing manager, Object[][] data,
				String[] columnNames) {

			this.manager = manager;

			DEBUG = false;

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
			// The class of the row 0 cell picks the renderer for the whole column. The data always
			// has at least one row, so row 0 exists; with no processes it is the all-null padding
			// row, and every column falls back to Object.
			Object value = getValueAt(0, c);
			return value == null ? Object.class : value.getClass();
		}

		/*
		 * Don't need to implement this method unless your table's editable.
		 */
		public boolean isCellEditable(int row, int col) {
			// No cell can be edited, so JTable never calls setValueAt from user input.
			return false;
		}

		/*
		 * Don't need to implement this method unless your table's data can
		 * change.
		 */
		public void setValueAt(Object value, int row, int col) {

			if (DEBUG) {
				System.out.println("Setting value at " + row + "," + col
						+ " to " + value + " (an instance of "
						+ value.getClass() + ")");
			}

			data[row][col] = value;
			// Unlike setDataVector, this notifies listeners, for just the one cell.
			fireTableCellUpdated(row, col);

			if (DEBUG) {
				System.out.println("New value of data:");
				printDebugData();
			}
		}

		public void setDataVector(Object[][] data, String[] columnsData) {
			this.columnNames = columnsData;
			this.data = data;
		}

		/**
		 * Prints each row on one line, then a separator; reached only when DEBUG is set, which the
		 * constructor fixes to false.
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
}
