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
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import org.talvira.jdsvm.Jdsvm;
import org.talvira.jdsvm.JdsvmListener;

/**
 * Swing front end to the Jdsvm instance in this JVM. It launches, lists and kills processes and
 * keeps a History menu of launched class names.
 */
public class JdsvmManagerSwing extends JFrame implements JdsvmListener, ActionListener  {

    private Jdsvm       jdsvm       = null;
    private URL[]       url;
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
    private ProcessTableModel processTableModel = null;

    /*********************************** BEGIN inner class definition **********************
     * inner class which represents the data sctructure
     */
class ProcessTableModel extends AbstractTableModel {
    private String[] columnNames;
    private Object[][] data;
    private boolean DEBUG = false;

    public ProcessTableModel(Object[][] d, String[] c) {	
	columnNames = c;
	data = d;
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
	 * JTable uses this method to determine the default renderer/
	 * editor for each cell; the class is taken from the first row.
	 */
    public Class getColumnClass(int c) {
	// The type comes from row 0, and a null cell there gives Object.class. With no rows this would
	// fail, so listProcess always adds one extra row.
	return getValueAt(0, c) == null ? Object.class : getValueAt(0, c).getClass();
    }

    public boolean isCellEditable(int row, int col) {
	return false;
    }

    public void setValueAt(Object value, int row, int col) {
	if (DEBUG) {
	    System.out.println("Setting value at " + row + "," + col
			       + " to " + value
			       + " (an instance of " 
			       + value.getClass() + ")");
	}

	// Cells are never editable, so only code calls this.
	data[row][col] = value;
	fireTableCellUpdated(row, col);

	if (DEBUG) {
	    System.out.println("New value of data:");
	    printDebugData();
	}
    }

    /**
     * This swaps the arrays without firing an event. The caller must fire fireTableDataChanged.
     */
    public void setDataVector(Object[][] dat, String[] columnNames) {
	this.columnNames = columnNames;
	this.data = dat;
    }
    private void printDebugData() {
	int numRows = getRowCount();
	int numCols = getColumnCount();

	for (int i=0; i < numRows; i++) {
	    System.out.print("    row " + i + ":");
	    for (int j=0; j < numCols; j++) {
		System.out.print("  " + data[i][j]);
	    }
	    System.out.println();
	}
	System.out.println("--------------------------");
    }
}

/*********************************** END inner class definition **********************/

    private void pmInitialize() {
	// initialize them
	try {
	    // The instance must exist before initComponents, which reads the launch history for the
	    // menu. The listener is added afterwards, so callbacks find the table model already built.
	    jdsvm  = Jdsvm.getInstance();
	    initComponents();
	    jdsvm.addJdsvmListener(this);
	    statusIcon[0] = "unstarted";
	    statusIcon[1] = "running";
	    statusIcon[2] = "dead";		
	    listProcess();
	}
	catch(Exception err) {
	    err.printStackTrace();
	}
    }

    /** Initialize the form. */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel2 = new JPanel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        programTextField = new JTextField();
        jLabel2 = new JLabel();
        classpathTextField = new JTextField();
        launchButton = new JButton();
        jPanel3 = new JPanel();
        activeProcessTable = new javax.swing.JTable();
        jPanel4 = new JPanel();
        killButton = new JButton();
        refreshButton = new JButton();
        jMenuBar1 = new JMenuBar();
        jMenu1 = new JMenu();

        setTitle("JDSVM Manager");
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
        gridBagConstraints1.weightx = 5.0;
        jPanel1.add(jLabel1, gridBagConstraints1);

        programTextField.setName("programTextField");
        programTextField.setPreferredSize(new Dimension(400, 27));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(5, 0, 5, 0);
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 100.0;
        jPanel1.add(programTextField, gridBagConstraints1);

        jLabel2.setText("Classpath");
        gridBagConstraints1 = new GridBagConstraints();
        // gridy 100 puts the classpath row below the program row.
        gridBagConstraints1.gridy = 100;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 5.0;
        jPanel1.add(jLabel2, gridBagConstraints1);

        classpathTextField.setName("classpathTextField");
        classpathTextField.setPreferredSize(new Dimension(400, 27));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridy = 100;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 0, 5, 0);
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 100.0;
        jPanel1.add(classpathTextField, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 0, 10, 0);
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 100.0;
        jPanel2.add(jPanel1, gridBagConstraints1);

        // getResource returns null when the image is missing, and ImageIcon then fails. The gif
        // must therefore be on the classpath.
        launchButton.setIcon(new ImageIcon(getClass().getResource("/org/talvira/jdsvm/img/launch.gif")));
        launchButton.setText("Launch");
        launchButton.setName("launchButton");
        launchButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                launchButtonMouseClicked(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints1.insets = new Insets(5, 5, 15, 5);
        jPanel2.add(launchButton, gridBagConstraints1);

        getContentPane().add(jPanel2, BorderLayout.NORTH);

        jPanel3.setLayout(new BorderLayout());

        jPanel3.setBorder(new TitledBorder(null, "Active processes", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 11)));
        JScrollPane activeProcessPane = new JScrollPane(activeProcessTable);
        activeProcessTable.setPreferredScrollableViewportSize(new Dimension(500, 70));
        // Placeholder until listProcess runs. Row 0 holds empty strings, so the columns start out
        // typed as String.
        processTableModel = new ProcessTableModel(
						  new Object[][] {
						      {"", "", ""},
						      {null, null, null},
						      {null, null, null},
						      {null, null, null}},
						  new String[] {"ID","Process name", "Status"});
        activeProcessTable.setModel(processTableModel);

        // Widths are set after setModel because setModel rebuilds the column model and would
        // discard them.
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

	// The History menu starts with the class names already in the launch history.
	Enumeration e = jdsvm.getCommands().keys();
	while(e.hasMoreElements()) {
	    addMenuItem((String) e.nextElement());
	}
        pack();
    }//GEN-END:initComponents

    private void refreshButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_refreshButtonMouseClicked
	listProcess();
    }//GEN-LAST:event_refreshButtonMouseClicked

    private void killButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_killButtonMouseClicked
	// -1 means no row is selected. The kill runs on its own thread, so a slow kill does not block
	// the event thread.
	if (this.activeProcessTable.getSelectedRow() > -1) {
	    final String pid = (String)processTableModel.getValueAt(activeProcessTable.getSelectedRow(), 0);
	    Runnable r = new Runnable() {
		    public void run() {
			jdsvm.killProcess(pid);
		    }};
	    (new Thread(r)).start();
	}
    }//GEN-LAST:event_killButtonMouseClicked

    private void launchButtonMouseClicked(MouseEvent evt) {//GEN-FIRST:event_launchButtonMouseClicked
	// Launching happens off the event thread so the window stays responsive.
	Runnable r = new Runnable() {
		public void run() {
		    launchProcess(programTextField.getText(), 
				  classpathTextField.getText());
		}
	    };
	(new Thread(r)).start();
    }//GEN-LAST:event_launchButtonMouseClicked

    /** Exit the Application */
    private void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
        // This ends the whole JVM, including the Jdsvm this window talks to, not only the window.
        System.exit(0);
    }//GEN-LAST:event_exitForm

    /**
     * main method
     */
    public static void main(String args[]) {
	JdsvmManagerSwing jdsvmManagerSwing = new JdsvmManagerSwing();
	// Components exist only after pmInitialize, so it must come before setVisible.
	jdsvmManagerSwing.pmInitialize();
	jdsvmManagerSwing.setVisible(true);
    }

    public void launchProcess(String programName, String classpath) {
	jdsvm.launchProcess(programName, classpath);
    }
    private void addMenuItem(final String commandName) {
	final JMenuItem jMenuItem = new JMenuItem();
	jMenuItem.addActionListener(this);

	
	// Menu changes are queued on the event thread because this method is also reached from
	// listener callbacks.
	Runnable r = new Runnable() {
		public void run() {
		    jMenuItem.setText(commandName);
		    jMenu1.add(jMenuItem);
		    jMenu1.repaint();
		}};
	SwingUtilities.invokeLater(r);
    }
    public void actionPerformed(ActionEvent e) {
	final JMenuItem source = (JMenuItem)(e.getSource());
	// The menu text is the history key, so a relaunch reuses the stored URLs.
	final URL[] u = (URL[])jdsvm.getCommands().get(source.getText());
	Runnable r = new Runnable() {
		public void run() {
		    jdsvm.launchProcessFromXmlRPC(source.getText(), u);
		}};
	(new Thread(r)).start();
    }
    private void launchFromMenu(String p) {
    }
    protected void listProcess() {
	Vector plist = jdsvm.getProcessList();
	// The table gets one row more than there are processes, and that row is left all null, so it
	// never has zero rows. For example, 2 processes give 3 rows.
	Object[][] processTableModelObject = new Object[plist.size()+1][3];
	Enumeration processEnum = plist.elements();
	for (int i=0; i < plist.size(); i++) {
	    HashMap h = (HashMap)processEnum.nextElement();
	    processTableModelObject[i][0] = h.get("pid");
	    processTableModelObject[i][1] = h.get("name");
	    // Status is always shown as "running". The map's state entry is not read.
	    processTableModelObject[i][2] = "running";
	}

	// The new data is installed and announced on the event thread.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    processTableModel.setDataVector(processTableModelObject, new String[] {"ID","Process name", "Status"});
		    processTableModel.fireTableDataChanged();
		}});
    }
    public void processCreated(final String id,final String name,int state) {
	listProcess();
	// A menu entry is added only for names not yet in the launch history.
	if (!jdsvm.getCommands().containsKey(name)) {
	    addMenuItem(name);
	}
    }

    /**
     * This only refreshes the table. History entries stay.
     */
    public void processDestroyed(final String id,final String name) {
	listProcess();
    }
    public void jdsvmError(Throwable t) {
	t.printStackTrace();
    }
}
