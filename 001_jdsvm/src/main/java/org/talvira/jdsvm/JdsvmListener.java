package org.talvira.jdsvm;

/**
 * This interface is implemented by any object that needs to know about any 
 * event under the Jdsvm.
 */


public interface JdsvmListener {

    /**
     * This event is notfied everytime a new process is created by the
     * process manager.
     */
    public void processCreated(String id, String name, int state);
    
    /**
     * This event is notified every time a process is destroyed by the process 
     * manager.
     */
    public void processDestroyed(String id, String name);
    
    /**
     * This event notifies that there has been a error inside Jdsvm
     */
    public void jdsvmError(Throwable t);
}
