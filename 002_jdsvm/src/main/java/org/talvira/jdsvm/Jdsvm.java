package org.talvira.jdsvm;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.talvira.jdsvm.util.CommandLineParser;
import org.talvira.jdsvm.util.StringUtils;
import org.talvira.jdsvm.xmlrpc.engine.XmlRpcServer;
import org.javagroup.process.JProcess;
import org.javagroup.process.ProcessCreationException;
import org.javagroup.process.ProcessEventListener;
import org.javagroup.process.ProcessManager;
import org.javagroup.process.ProcessManagerHolder;

/**
 * The main class in the JDSVM API. It provides
 * API to launch, kill and list processes running in this vm
 * and notifies registered listeners about process events.
 * <p>
 * This is a singleton class, so only one instance could run
 * in one vm.
 * </p>
 */
public class Jdsvm implements ProcessEventListener {
	
	/**
	 * Log4j category name shared by every instance; main() configures it from conf/log4j.conf
	 * before the first message.
	 */
	static Logger logger = Logger.getLogger("Jdsvm");
	
	/**
	 * Static, so listeners are shared at class level. Vector permits duplicates, so a listener
	 * added twice is notified twice.
	 */
	private static Vector listeners = new Vector();
	
	private URL[] url;
	
	/**
	 * The JProcess framework instance.
	 */
	private ProcessManager manager = ProcessManagerHolder.getProcessManager();
	
	/**
	 * The single instance of this class.
	 */
	private static Jdsvm JdsvmSingleton = null;
	
	/**
	 * Command cache.
	 */
	private Hashtable commands = new Hashtable();
	
	/**
	 * Set only by main() when the command line contains the "GUIManager" option.
	 */
	private static boolean startManager = false;
	/**
	 * Static and filled once by JdsvmInitialize; stays empty if loading fails.
	 */
	private static Properties properties = new Properties();
	
	/**
	 * Private constructor; use getInstance().
	 */
	private Jdsvm() {
	}
	
	/**
	 * Does the initialization job of general stuff.
	 */
	private void JdsvmInitialize() {
		// Registering with the process manager is what makes processCreated and processDestroyed
		// fire. A failure here is logged and the properties below are still loaded.
		try {
			// listen to the local JProcess
			ProcessManagerHolder.getProcessManager()
					.addProcessEventListener(this);
			
			logger.info("Jdsvm initialized");			
		} catch (Exception e) {
			logger.error("Jdsvm initialization failed : " + e.getMessage());
			e.printStackTrace();
		}
		
		try {
			// Creates an empty file when none exists, so the stream below opens and getProperty
			// just returns null. If the conf directory is missing, the IOException is caught below
			// and only logged.
			new File("conf/properties.conf").createNewFile();
			FileInputStream in = new FileInputStream("conf/properties.conf");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (Exception ee) {
			logger.error("Jdsvm properties initialization failed : " + ee.getMessage());
		}

	}
	
	/**
	 * Get an instance of the class.
	 */
	public static Jdsvm getInstance() {
		// Lazy creation: initialization runs only on the first call, and later calls return the
		// same object.
		if (JdsvmSingleton == null) {
			JdsvmSingleton = new Jdsvm();
			JdsvmSingleton.JdsvmInitialize();
		}
		return JdsvmSingleton;
	}
	
	/**
	 * Instance's existence check.
	 */
	public static boolean exists() {
		if (JdsvmSingleton == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Standalone entry point: configures logging, parses the command
	 * line, starts the XML-RPC server and optionally the GUI manager.
	 */
	public static void main(String[] args) {
		// Logging is configured first so the banner and every later message use conf/log4j.conf.
		PropertyConfigurator.configure("conf/log4j.conf");		
		
		if (!exists()) {	
			logger.info("*********************");
			logger.info("* JavaDesktopEngine *");
			logger.info("*        by         *");
			logger.info("*  vendor.example   *");
			logger.info("*********************");
			/* create command line parser */
			CommandLineParser cp = new CommandLineParser();
			Hashtable ht = cp.parse(args);
			
			// A null table means the parser rejected the arguments; its error is printed and the
			// VM exits with status 0.
			if (ht == null) {
				System.out.println(cp.getLastError());
				System.exit(0);
			}
			
			if (ht.containsKey("help")) {
				System.out.println("HELP!!");
				System.exit(0);
			}
			
			// The look and feel is set before getInstance() and before the GUI manager is
			// launched, so it applies to windows built afterwards.
			if (ht.containsKey("LnF")) {
				try {
					UIManager.setLookAndFeel((String) ht.get("LnF"));
				} catch (ClassNotFoundException cnfe) {
					System.out.println("ERROR: class " + ht.get("LnF")
							+ " not found.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (ht.containsKey("GUIManager")) {
				startManager = true;
			}

			new XmlRpcServer();
			Jdsvm instance = getInstance();
			
			if (startManager) {
				instance.launchProcess(
						"org.talvira.jdsvm.manager.ManagerSwing", "./");
			}
			
		} else {
			logger.info("Jdsvm instance already exists");
		}
	}
	
	/**
	 * Launch a program from string with classpath in normal form.
	 * Classpath is processed by provided JDSVM method.
	 *
	 * @param process The class with main() method.
	 * @param classpath The classpath in normal form.
	 *
	 * @return status of operation.
	 */
	public String launchProcess(String process, String classpath) {
		// Converts the plain classpath string to the URL array the process manager expects.
		return launchProcessFromXmlRPC(process, StringUtils
				.URLizeClasspath(classpath));
	}
	
	/**
	 * Kill the process with the given ID.
	 *
	 * @param pid Process ID.
	 */
	public void killProcess(String pid) {
		try {
			// A null or non-numeric pid makes new Long throw NumberFormatException. That is an
			// IllegalArgumentException, so it is logged as "nothing selected".
			this.manager.getProcess(new Long(pid)).kill();
		} catch (IllegalArgumentException ex) {
			logger.info("No process to kill selected");
		}
	}
	
	/**
	 * Returns the list of processes. All the information about
	 * the process could be retrieved from the provided map,
	 * with the keys "pid", "name", "state" and "date".
	 *
	 * @return Vector of processes.
	 */
	public Vector getProcessList() {
		Vector processes = new Vector();
		HashMap process;
		
		// Each entry becomes a map of strings; state is the numeric state rendered with
		// String.valueOf.
		Enumeration sequence = this.manager.getProcesses();
		
		while (sequence.hasMoreElements()) {
			JProcess proc = (JProcess) sequence.nextElement();
			
			process = new HashMap();
			process.put("pid", String.valueOf(proc.getPid()));
			process.put("name", proc.getName());
			
			process.put("state", String.valueOf(proc.getState()));
			process.put("date", proc.getCreationDate().toString());
			
			processes.add(process);
		}
		return processes;
	}
	
	/**
	 * Launch a program with provided classpath as URL array and
	 * given command (main class).
	 * @param process The class with main() method.
	 * @param classpath Required classpath to run class
	 *			in separate namespace.
	 * @return status of operation.
	 */
	public String launchProcessFromXmlRPC(String process, URL[] classpath) {
		JProcess proc = null;
		
		try {
			proc = this.manager.createProcessFromString(process,
					classpath);
			proc.launch();
			
			// Cached only after launch() returns normally. A name already present keeps its first
			// classpath.
			if (!commands.containsKey(process)) {
				commands.put(process.trim(), classpath);
			}
			return "Process launched";
		} catch (ProcessCreationException e) {
			logger.info("Error crating process: " + e.getMessage());
			notifyError(e);
			return "Error crating process: " + e.getMessage();
		} catch (Exception e) {
			notifyError(e);
			return "Generic error: " + e.getMessage();
		}
	}
	
	protected void updateCommonClasspath() {
	}
	
	public Hashtable getCommands() {
		return commands;
	}
	
	// ProcessEventListener implementation ...
	public void processCreated(JProcess process) {
		logger.info("Process created : " + process.getName());
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			((JdsvmListener) e.nextElement()).processCreated(String
					.valueOf(process.getPid()), process.getName(), process
					.getState());
		}
	}
	
	// ProcessEventListener implementation ...
	public void processDestroyed(JProcess process) {
		logger.info("Process destroyed : " + process.getName());
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			JdsvmListener listener = (JdsvmListener) e.nextElement();
			listener.processDestroyed(String.valueOf(process.getPid()),
					process.getName());
		}
	}
	
	/**
	 * Notifies all registered listeners about an error.
	 */
	private void notifyError(Throwable e) {
		Enumeration listenerEnum = listeners.elements();
		while (listenerEnum.hasMoreElements()) {
			((JdsvmListener) listenerEnum.nextElement()).jdsvmError(e);
		}
	}
	
	public void callBack() {
	}
	
	public void addJdsvmListener(JdsvmListener listener) {
		listeners.add(listener);
	}
	
	public void removeJdsvmListener(JdsvmListener listener) {
		// Vector.remove drops only the first occurrence, so a listener added twice must be removed
		// twice.
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns null for unknown keys, including when properties.conf was empty or unreadable.
	 */
	public String getProperty(String name) {
		return properties.getProperty(name);
	}
	
}
