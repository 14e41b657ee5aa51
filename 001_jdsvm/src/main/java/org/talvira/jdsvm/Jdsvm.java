package org.talvira.jdsvm;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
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
 * Starts processes through the process manager, keeps a launch history by class name and passes
 * process events on to registered JdsvmListeners.
 */
public class Jdsvm implements ProcessEventListener {
    static Logger logger   = Logger.getLogger("Jdsvm");
    /**
     * Static, so every instance shares these listeners. A listener added twice is notified twice.
     */
    private static List listeners   = new Vector();
    private transient ProcessManager manager = ProcessManagerHolder.getProcessManager();
    private static Jdsvm jdsvmSingl = null;
    private transient Hashtable commands = new Hashtable();
    private static boolean startManager = false;
    private static Properties properties = new Properties();

    /**
     * doesn't do anything
     */
    private Jdsvm() {
    }

    /**
     * Registers this instance as process event listener and loads the
     * properties file, creating it if missing.
     */
    private void jdsvmInitialize() {
	try {
	    //initialize the process manager adding the ProcessEventListener
	    ProcessManagerHolder.getProcessManager().addProcessEventListener(this);
	    logger.info("Jdsvm initialized");
	}
	catch(Exception err) {
	    logger.error("Jdsvm initialization failed : " + err.getMessage());
	    err.printStackTrace();
	}
	try {
	    // createNewFile creates the file only when it is absent, so the read below does not fail
	    // on a missing file. If ./conf is missing, an exception is logged and the properties stay
	    // empty.
	    File f = new File("./conf/properties.conf");
	    f.createNewFile();
	        
	    FileInputStream in = new FileInputStream("./conf/properties.conf");
	    try {
		properties.load(in);
	    } finally {
		in.close();
	    }
	} catch(Exception err) {
	    logger.error("Jdsvm properties initialization failed : " + err.getMessage());
	}
    }

    public static Jdsvm getInstance() {
	// Initialization runs only on the first call. exists() tells whether that has happened without
	// creating the instance.
	if (jdsvmSingl == null) {
	    jdsvmSingl = new Jdsvm();
	    jdsvmSingl.jdsvmInitialize();
	}

	return jdsvmSingl;
    }

    public static boolean exists() {
	return jdsvmSingl != null;
    }

    /**
     * Starts the engine: parses the command line options, starts the
     * XmlRpc server and launches the initial processes.
     */
    public static void main(String[] args) {
	PropertyConfigurator.configure("./conf/log4j.conf");
	int port = 8080;	// xmlrpc port

	// A second call to main in the same JVM finds the instance and only logs.
	if (!Jdsvm.exists()) {
	    logger.info("*********************");
	    logger.info("* JavaDesktopEngine *");
	    logger.info("*        by         *");
	    logger.info("*   talvira.org    *");
	    logger.info("*********************");
	    CommandLineParser parser = new CommandLineParser();
	    Hashtable args_hashtable = parser.parse(args);
	    if (args_hashtable == null) {
		System.out.println(parser.getLastError());
		System.exit(0);
	    }

	    if (args_hashtable.containsKey("help")) {
		System.out.println("HELP!!");
		System.exit(0);
	    }

	    // This is set before any window is built, so later windows use this look and feel.
	    if (args_hashtable.containsKey("LnF")) {
		try {
		    UIManager.setLookAndFeel((String)args_hashtable.get("LnF"));
		}
		catch(ClassNotFoundException  noClassErr) {
		    System.out.println("ERROR: class "+args_hashtable.get("LnF")+" not found.");
		}
		catch(java.lang.Exception err) {
		    err.printStackTrace();
		}
	    }

	    if (args_hashtable.containsKey("GUIManager")) {
 		startManager = true;
	    }

	    if (args_hashtable.containsKey("port")) {
		// A non-numeric port throws NumberFormatException here, and main ends before the server
		// starts.
		port = Integer.parseInt((String)args_hashtable.get("port"));
	    }

	    new XmlRpcServer(port);
	    Jdsvm jdsvm = Jdsvm.getInstance();
	    // FakeProcess is always launched. The manager window is launched only with the GUIManager
	    // option.
	    jdsvm.launchProcess("org.talvira.jdsvm.FakeProcess","./");
	    if (startManager) {
		jdsvm.launchProcess("org.talvira.jdsvm.manager.ManagerSwing","./");
	    }
	}
	else {
	    logger.info("Jdsvm instance already exists");
	}
    }

    public String launchProcess(String classname, String classpath) {
	return launchProcessFromXmlRPC(classname, 
				       StringUtils.URLizeClasspath(classpath));
    }

    public void killProcess(String pid) {	
	try {			
	    // new Long throws NumberFormatException on a null or non-numeric pid. That is a subclass
	    // of IllegalArgumentException, so it is logged and ignored.
	    this.manager.getProcess(new Long(pid)).kill();
	}
	catch(IllegalArgumentException err) {
	    logger.info("No process to kill selected");
	}
    }

    public Vector getProcessList() {
	Vector v = new Vector();
	Enumeration processes = manager.getProcesses();
	while (processes.hasMoreElements()) {
	    JProcess p = (JProcess)processes.nextElement();
	    // Each process gets one map whose values are strings. For example, pid 3 is stored as "3".
	    HashMap hm = new HashMap();
	    hm.put("pid", String.valueOf(p.getPid()));
	    hm.put("name",p.getName());
	    hm.put("state", String.valueOf(p.getState()));
	    hm.put("date", p.getCreationDate().toString());
	    v.add(hm);
	}

	return v;
    }
    /**
     * called from the XmlRpc
     */
    public String launchProcessFromXmlRPC(String classname, URL[] url) {
	JProcess p = null;
	String returnstate = "";

	// This never throws. Any failure is returned as text and also sent to listeners through
	// jdsvmError.
	try {
	    p = manager.createProcessFromString(classname, url);
	    p.launch();

	    // Only the first classpath recorded for a class name is kept. Later launches do not
	    // replace it.
	    if (!commands.containsKey(classname)) {
		commands.put(classname.trim(),url);
	    }
	    returnstate = "Process launched";
	}
	catch(ProcessCreationException err) {
	    logger.info("Error crating process: "+err.getMessage());
	    notifyError(err);
	    returnstate = "Error crating process: "+err.getMessage();
	}
	catch(Exception err) {
	    notifyError(err);
	    returnstate = "Generic error: "+err.getMessage();
	}

	return returnstate;
    }

    protected void updateCommonClasspath() {
    }

    /**
     * Returns a hashtable containing urls for every launched process.
     * The process name is the key.
     */
    public Hashtable getCommands() {
	// This is the live table, so callers see entries added later.
	return commands;
    }

    /************************************************************************
     *
     * Implementation of ProcessEventListener methods
     * 
     */
    public void processCreated(JProcess process) {
	logger.info("Process created : "+process.getName());
	
	Enumeration listenerEnum = ((Vector)listeners).elements();
	while (listenerEnum.hasMoreElements()) {
	    JdsvmListener l = (JdsvmListener)listenerEnum.nextElement();
	    l.processCreated(String.valueOf(process.getPid()), process.getName(), process.getState());
	}
    }

    public void processDestroyed(JProcess process) {
	logger.info("Process destroyed : "+process.getName());
	
	Enumeration listenerEnum = ((Vector)listeners).elements();
	while (listenerEnum.hasMoreElements()) {
	    JdsvmListener l = (JdsvmListener)listenerEnum.nextElement();
	    l.processDestroyed(String.valueOf(process.getPid()), process.getName());
	}
    }
    private void notifyError(Throwable t) {
	//notfies JDSVM listeners
	Enumeration listenerEnum = ((Vector)listeners).elements();
	while (listenerEnum.hasMoreElements()) {
	    JdsvmListener l = (JdsvmListener)listenerEnum.nextElement();
	    l.jdsvmError(t);
	}
    }
    public void callBack() {
	
    }

    public void addJdsvmListener(JdsvmListener jl) {
	listeners.add(jl);
    }
    public void removeJdsvmListener(JdsvmListener jl) {
	// Removes only one occurrence.
	if (listeners.contains(jl)) {
	    listeners.remove(jl);
	}
    }
    public String getProperty(String k) {
	// Returns null when the key is absent or the file could not be loaded.
	return properties.getProperty(k);
    }
}
