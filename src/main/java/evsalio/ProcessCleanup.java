package evsalio;

import java.util.Hashtable;

/**
 * Run this on its own thread, since waitFor blocks until the process exits. If the wait is
 * interrupted, no end flag is stored.
 */
public class ProcessCleanup implements Runnable
{
	Process 		process;
    String 			processHandle;
    Hashtable		processesEnd;   //process handle to process end flag
    
    private static final Boolean processEnded     = new Boolean(true);
    
	/*
	Waits for the process to finish, then records its end in the shared table
	under the process handle so other threads can poll for it.
	*/
	public ProcessCleanup(Process process, String processHandle, Hashtable processEnd)
	{
		this.process = process;
		this.processHandle = processHandle;
		this.processesEnd = processEnd;
	}
	
	public void run() 
	{
		EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY,"ProcessCleanup.run start");
		try {
			  process.waitFor();
			  synchronized(processesEnd) {
				processesEnd.put(processHandle, processEnded);
			  }
		}catch(Exception e) {
			  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,e);
		}
	}

}
