/*
 * Stand-in for the org.javagroup.process framework, which no registry
 * serves: only the members that JDSVM calls.
 */
package org.javagroup.process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * A program running inside this VM: its main class's main, run on a
 * thread group of its own with its own class loader.
 */
public class JProcess {
	/** The states: 0 unstarted, 1 running, 2 dead. */
	private int state = 0;
	private ProcessManager manager;
	private long pid;
	private String name;
	private Method main;
	private ClassLoader loader;
	private ThreadGroup group;
	private Date creationDate = new Date();

	JProcess(ProcessManager manager, long pid, String name, Method main,
			ClassLoader loader) {
		this.manager = manager;
		this.pid = pid;
		this.name = name;
		this.main = main;
		this.loader = loader;
		this.group = new ThreadGroup("process " + pid);
	}

	public long getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Runs main with no arguments on a new thread of the process's group.
	 */
	public void launch() {
		Thread thread = new Thread(group, new Runnable() {
			public void run() {
				try {
					main.invoke(null, new Object[] { new String[0] });
				} catch (InvocationTargetException e) {
					e.getCause().printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, name);
		thread.setContextClassLoader(loader);
		state = 1;
		thread.start();
	}

	/**
	 * Interrupts the process's threads and drops it from the manager.
	 */
	public void kill() {
		state = 2;
		group.interrupt();
		manager.processDestroyed(this);
	}
}
