/*
 * Stand-in for the org.javagroup.process framework, which no registry
 * serves: only the members that JDSVM calls.
 */
package org.javagroup.process;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Creates the processes of this VM, each main class loaded from its own
 * class path, and keeps them, in pid order, until they are killed.
 */
public class ProcessManager {
	private Vector processes = new Vector();
	private Vector listeners = new Vector();
	private long lastPid = 0;

	/**
	 * Loads the class from the class path, over the loader that holds the
	 * application, and creates an unstarted process that runs its main.
	 */
	public JProcess createProcessFromString(String className, URL[] classpath)
			throws ProcessCreationException {
		ClassLoader loader = new URLClassLoader(classpath,
				ProcessManager.class.getClassLoader());
		Method main;
		try {
			main = loader.loadClass(className).getMethod("main",
					new Class[] { String[].class });
		} catch (Exception | LinkageError e) {
			throw new ProcessCreationException("cannot load " + className + ": " + e);
		}
		if (!Modifier.isStatic(main.getModifiers())) {
			throw new ProcessCreationException(className + " has no static main");
		}
		JProcess process;
		synchronized (this) {
			process = new JProcess(this, ++lastPid, className, main, loader);
			processes.add(process);
		}
		Enumeration e = ((Vector) listeners.clone()).elements();
		while (e.hasMoreElements()) {
			((ProcessEventListener) e.nextElement()).processCreated(process);
		}
		return process;
	}

	/**
	 * The live processes, in pid order.
	 */
	public Enumeration getProcesses() {
		return ((Vector) processes.clone()).elements();
	}

	public JProcess getProcess(Long pid) {
		Enumeration e = getProcesses();
		while (e.hasMoreElements()) {
			JProcess process = (JProcess) e.nextElement();
			if (process.getPid() == pid.longValue()) {
				return process;
			}
		}
		throw new IllegalArgumentException("no process " + pid);
	}

	public void addProcessEventListener(ProcessEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Drops a killed process and tells the listeners.
	 */
	void processDestroyed(JProcess process) {
		if (!processes.remove(process)) {
			return;
		}
		Enumeration e = ((Vector) listeners.clone()).elements();
		while (e.hasMoreElements()) {
			((ProcessEventListener) e.nextElement()).processDestroyed(process);
		}
	}
}
