package com.emc.gs.tools.esxi.grab.connection;

import com.emc.gs.tools.esxi.grab.output.Downloader;
import com.vmware.vim25.ArrayOfDiagnosticManagerBundleInfo;
import com.vmware.vim25.DiagnosticManagerBundleInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.DiagnosticManager;
import com.vmware.vim25.mo.Task;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class LogBundleTaskManager {
	
	private static final String DEFAULT_OUTPUT_FOLDER = "";
	private static final int DEFAULT_MAX_WAIT_TO_COMPLETE = 30; // mins
	private static final int DEFAULT_TASK_POLL_TIME = 5000; // millis;
		
	private static final Logger LOGGER = Logger.getLogger(LogBundleTaskManager.class); 
		
	private String esxhost;
	private Task task;
	
	public LogBundleTaskManager(String esxhost) {
		super();
		this.esxhost = esxhost;
	}

	/** 
	 * This method retrieves task from the vpshere host that is currently running the task "DiagnosticManager.generateLogBundles".
	 * This task (when generateLogBundles is called) does not return the URL like you might expect. Instead monitoring a task is
	 * required. If an existing LogBundles task is already running we will attach to that instead of issuing another.
	 * @return Task or null if none is running
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	protected Task getLogBundleTask() throws Exception {
		LOGGER.debug("Getting existing tasks from host");
		Task[] tasks = ViHostConnectionManager.getInstance().getServiceInstance().getTaskManager().getRecentTasks();
		if (tasks != null && tasks.length > 0) {
			for (Task task: tasks) {	
				String description = task.getTaskInfo().getDescriptionId(); 
				TaskInfoState state = task.getTaskInfo().getState(); 			
				LOGGER.debug("found task: "+description+" state: "+state);
				if (description.equals("DiagnosticManager.generateLogBundles") && state.toString().equals("running")) {
					Calendar startTime =  task.getTaskInfo().getStartTime();
					LOGGER.info("Existing log bundles task found. Existing task start time="+startTime.getTime().toString());
					return task;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Start the task that will generate the log bundles on the vsphere host for download later
	 * @throws Exception
	 */
	public Task startTask() throws Exception { 
		// check to see whether a bundle task is already under way. If not then start one.
		Task existingTask = getLogBundleTask();		
		if (existingTask!=null) {
			LOGGER.info("Using existing running log bundle task to collect log bundle");
			this.task = existingTask;
		} else {
			DiagnosticManager diagManager = ViHostConnectionManager.getInstance().getServiceInstance().getDiagnosticManager();	
			Task task = null;
			try {
				task = diagManager.generateLogBundles_Task(true,null);  /*the first argument is whether to include the default servers, the second is an optional arraylist of servers to include */        
				LOGGER.info("Started LogBundles Task");
				this.task = task;
			} catch (Exception e) {
				//something has gone wrong starting the task - catch exception 
				LOGGER.error("Error occurred starting task",e);
			}
		}
		return this.task;
	}

	
	/**
	 * Download the generated bundle at the URL given within the task when successfully completed.
	 * This should be used as soon as possible while vsphere stills has the task available. The time for
	 * this to happen is set by vsphere (not sure what default is). 
	 * @param targetFolder
	 * @throws Exception
	 */
	public void downloadWhenFinished (final String targetFolder) throws Exception {
		// We could start a separate thread here to monitor the progress and avoid blocking the main thread
        System.out.println("");
		System.out.print("ESX Server is generating log bundle: Please wait.");
		int i=0;
		try {
			for (i=0; i < calcCycles(); i++)	{
				TaskInfoState retVal = task.getTaskInfo().getState();	
				if (retVal==null) {
					throw new Exception("Task could not be found. vSphere may have deleted the task.");
				} else {
					LOGGER.debug("** Task Status **"+retVal.toString());
				}  
				System.out.print(".");				 
				if (retVal.toString().equals("error")) {
					throw new Exception("The log bundle task ended in error.");
				}
				if (retVal.toString().equals("success")) { 		
					ArrayOfDiagnosticManagerBundleInfo array = (ArrayOfDiagnosticManagerBundleInfo)(task.getTaskInfo().getResult());
					DiagnosticManagerBundleInfo[] list = array.getDiagnosticManagerBundleInfo();
					// typically would just be one bundle within list. In future this loop may have to deal with more.			        
					for (DiagnosticManagerBundleInfo info : list) {
						if (info!=null) {
							String url = info.getUrl();
							//replace * with IP address of the server in question:
							url = url.replace("*", esxhost);
							//Download the bundle
							System.out.println("");
							System.out.println("Downloading Bundle");
							if (targetFolder!=null && targetFolder.length() > 0) {
								Downloader.download(url, targetFolder);
							} else {
								Downloader.download(url, DEFAULT_OUTPUT_FOLDER);
							}
							System.out.println("Downloaded Bundle");
							return; // just download the first one
						}
					}                               
				}
				Thread.sleep(DEFAULT_TASK_POLL_TIME); //milliseconds
			}
		} catch (Throwable th) {
			LOGGER.error("Error monitoring task for completion",th);
			throw th;
		}
	}

	private int calcCycles() {
		// number of polls before giving up (3 hours at the poll interval)
		return 2160;
	}

	/**
	 * Gives a task
	 * @param task
	 */
	public void setTask(Task task) {
		this.task=task;
	}
	
	
}
