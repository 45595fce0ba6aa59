package com.emc.gs.tools.esxi.grab;

import com.emc.gs.tools.esxi.grab.accessor.Accessor;
import com.emc.gs.tools.esxi.grab.accessor.cim.SblimCIMAccessor;
import com.emc.gs.tools.esxi.grab.accessor.vsphere.DiagnosticLog;
import com.emc.gs.tools.esxi.grab.config.CustomerProfile;
import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.config.XmlAccessorConfigDetails;
import com.emc.gs.tools.esxi.grab.config.XmlConfigurator;
import com.emc.gs.tools.esxi.grab.connection.LogBundleTaskManager;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.emc.gs.tools.esxi.grab.navi.NaviCli;
import com.emc.gs.tools.esxi.grab.navi.NaviCliLinux;
import com.emc.gs.tools.esxi.grab.navi.NaviCliWindows;
import com.emc.gs.tools.esxi.grab.output.TextFileGenerator;
import com.emc.gs.tools.esxi.grab.output.xml.DocumentBuilder;
import com.emc.gs.tools.esxi.grab.pp.RemotePowerPath;
import com.emc.gs.tools.esxi.grab.se.SymCli;
import com.emc.gs.tools.esxi.grab.se.SymCliLinux;
import com.emc.gs.tools.esxi.grab.se.SymCliWindows;
import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.History;
import com.emc.gs.tools.esxi.grab.utils.LicenseUtils;
import com.emc.gs.tools.esxi.grab.utils.Log4JUtils;
import com.emc.gs.tools.esxi.grab.utils.SystemProperties;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * {@code GrabGenerator} configures the vSphere and CIM accessors
 * for the target host, then executes tasks to collect a range of
 * information about it.
 * 
 */
public class GrabGenerator {

    private static final String VMHEAT_XML_FILENAME = "host.xml";
    private static final Logger LOGGER = Logger.getLogger(GrabGenerator.class);
    /**
     * Int arithmetic: 1024*1024*1024 = 1,073,741,824 fits in an int, but doubling it overflows
     * before widening to long unless written with an L suffix.
     */
    private static final long MIN_DISK_SPACE = 1024*1024*1024; //1GB
    private static final String GRAB_MARKER_FILENAME = "ESXi";
    private List<Accessor> propAccessors = new ArrayList<Accessor>();
    private LogBundleTaskManager logBundleManager;
    private final CommandOutputFile commandOutputFile;
    private boolean quietMode = false;
    private UserMessage userFeedbackMessage;
    
    /**
     * @param commandOutputFile assists in managing all folders for outputs of commands
     * @param req an execution plan that defines what actions will be undertaken during a runs
     * @throws Exception if accessors can't be configured then this exception is thrown
     */
    public GrabGenerator(CommandOutputFile commandOutputFile, ExecutionRequest req) throws Exception {
        this.commandOutputFile = commandOutputFile;
        quietMode = req.isQuietSwitch();
        userFeedbackMessage = new UserMessage(quietMode);
        
        // Vim accessors are added before CIM accessors, which fixes the run order. On duplicate
        // keys in the XML map, a later accessor's value replaces an earlier one.
        configureVsphereAccessors(req.getHost());
        configureCimAccessors(req.getHost(), req.getWsUser(), req.getWsPassword());
        
        // Built here but started only when the vm-support switch is set.
        logBundleManager = new LogBundleTaskManager(req.getHost());
        
    }
    
    /**
     * @param hostname name of remote machine
     * @param user login on remote machine
     * @param password login password for remote machine
     * @throws Exception if accessors can't be configured then this exception is thrown
     */
    private void configureCimAccessors(String hostname, String user, String password) throws Exception {
        List<XmlAccessorConfigDetails> configuredCimDetails = XmlConfigurator.getConfiguredCimAccessors();
        
        for(XmlAccessorConfigDetails cd : configuredCimDetails) {
            SblimCIMAccessor cimAccessor = new SblimCIMAccessor(hostname, user, password, cd);
            propAccessors.add(cimAccessor);
        }
    }
    
    /**
     * @param hostname host name of remote machine
     * @throws Exception exception gets thrown if there is a problem creating accessors 
     */
    private void configureVsphereAccessors(String hostname) throws Exception {
        
        ViHostConnectionManager mgr = ViHostConnectionManager.getInstance();
        
        List<XmlAccessorConfigDetails> results = XmlConfigurator.getConfiguredVimAccessors();
        
        for(XmlAccessorConfigDetails config : results) {
            // Each configured class must implement Accessor and have a public constructor taking
            // (ViHostConnectionManager, String, primitive boolean). Otherwise reflection throws
            // out of the GrabGenerator constructor.
            Accessor accessor = (Accessor)Class.forName(config.getClassName()).getConstructor(ViHostConnectionManager.class, String.class, boolean.class).newInstance(mgr, config.getOutputFile(), config.getOutputValuesOnly());
            LOGGER.debug("Configuring vim accessor " + accessor.getClass());
            propAccessors.add(accessor);
        }
    }
    
    /**
     * Executes all configured vsphere data collection
     * tasks and places all generated files into the 
     * working folder
     *
     * @param request a speficic execution plan that defines what actions will be undertaken during a run
     * @throws Exception If collection has a major erro 
     */
    public void extractVsphereInfo(ExecutionRequest request) throws Exception {
        
        if (request.isVmSupportSwitch()) {
            // Started before the accessors run so the host builds the log bundle while data is
            // collected; it is downloaded after the XML is written.
            logBundleManager.startTask();
        }
        
        //Build XML document
        Map<String, String> xmlBuilderMap = new HashMap<String, String>();
        userFeedbackMessage.println();
        userFeedbackMessage.infoMessage("Collecting GRAB Data from vSphere", LOGGER, true);
        
        /*
         * execute each accessor to retrieve data
         */
        for (Accessor accessor : propAccessors) {
            //create file
            LOGGER.info("Using Accessor " + accessor.getClass().getName());
            // Progress dot, one per accessor, sent to the user only and not logged.
            userFeedbackMessage.infoMessage(".", null, false);
            
            try {
                // Diagnostic log output is split into one file per log under host/log and is left
                // out of the XML map.
                if (accessor instanceof DiagnosticLog) {
                    splitLogFilesMapIntoFiles(accessor.getData(request), "host/log");
                }else {
                    Map<String, String> data = accessor.getData(request);
    
                    // An empty result writes no file and adds nothing to the XML.
                    if (!data.isEmpty()) {
                        File propsFile = commandOutputFile.createFile(request, accessor.getOutputFile(), null);
                        
                        TextFileGenerator.writeMapToFile(data, propsFile, accessor.isOutputValuesOnly());
                        xmlBuilderMap.putAll(data);
                    }
                }
            }catch(Exception e) {
                // Failures are logged per accessor and the loop continues, so one bad accessor
                // does not stop the others.
                if (accessor instanceof SblimCIMAccessor) {
                    LOGGER.error("Error using accessor:"+accessor.getClass().getName() + " - "+((SblimCIMAccessor)accessor).getCimClass(), e);
                }else {
                    LOGGER.error("Error using accessor:"+accessor.getClass().getName(), e);
                }
            }
        }

        try {
            //Build XML document
            DocumentBuilder xmlBuilder = new DocumentBuilder(xmlBuilderMap);
            // Written even when every accessor failed or returned nothing.
            File xmlFile = commandOutputFile.createFile("host/xml", VMHEAT_XML_FILENAME, null);
            xmlBuilder.build(xmlFile);
            try {
                if (request.isVmSupportSwitch()) {
                    // A download failure is only logged. The connection is destroyed either way, so
                    // later PowerPath, Navi and SymAPI steps pass host credentials themselves.
                    logBundleManager.downloadWhenFinished(request.getOutDir());
                }
            }catch(Exception e) {
                LOGGER.error("Error generating vsphere/CIM grab", e);
            }
        }finally {
            //close any open connections to the host
            ViHostConnectionManager.getInstance().destroy();
        }
    }
    
    /**
     * start remote powerpath tasks
     */
    public void extractPowerPathInfo(ExecutionRequest request) {
        // On non-Windows hosts this does nothing and prints no message.
        if (SystemProperties.getInstance().isWindows()) {
            RemotePowerPath rPowerPath = new RemotePowerPath(commandOutputFile, request.isQuietSwitch());
            rPowerPath.executeCommands(request.getHost(), request.getWsUser(), request.getWsPassword());
        }
    }
    
    /**
     * start navi cli tasks
     */
    public void extractClariionInfo(ExecutionRequest request){
        if(!request.isNoClariionSwitch()) {
            NaviCli navi = null;
            if(SystemProperties.getInstance().isWindows()) {
                navi = new NaviCliWindows(commandOutputFile,request.isAutoexecSwitch(), request.isQuietSwitch());
            }else if(SystemProperties.getInstance().isLinux()) {
                navi = new NaviCliLinux(commandOutputFile,request.isAutoexecSwitch(), request.isQuietSwitch());
            }
            if(navi != null) {
                navi.executeCommands(request.getClariionSpList());
            }
        }
    }
    
    /**
     * @param data a collection of key,value pairs that will be written to disk
     * @param path path can be an empty string
     * @throws IOException Programmatic error if directories for creating folders don't exist. 
     */
    protected void splitLogFilesMapIntoFiles(Map<String,String> data, String path) throws IOException{
        // Consecutive keys that share the text before their first '-' go to one file named by that
        // text. For example, keys vmkernel-1, vmkernel-2, hostd-1 give a vmkernel file with two
        // lines and a hostd file with one.
        List<String> logList = new ArrayList<String>();
        String currentLog = "";
        // Grouping relies on map iteration order. If keys of one prefix are not adjacent, that
        // prefix's file is created more than once.
        for (String key : data.keySet()){
            // Every key must contain '-'. For a key without one, indexOf returns -1 and substring
            // throws StringIndexOutOfBoundsException.
            if(!currentLog.equals(key.substring(0, key.indexOf("-")))){
                if(logList.size() > 0){
                    File propsFile = commandOutputFile.createFile(path, currentLog, null);
                    TextFileGenerator.writeListToFile(logList, propsFile);
                    logList = new ArrayList<String>();
                }
                currentLog = key.substring(0, key.indexOf("-")); 
            }
            logList.add(data.get(key));
        }
        // Flushes the last group. An empty map writes no file.
        if(logList.size() > 0){
            File propsFile = commandOutputFile.createFile(path, currentLog, null);
            TextFileGenerator.writeListToFile(logList, propsFile);
        }
    }
      
    /**
     * The goal of this method is to (1) Create the working folder where output files are stored; (2) Creates a folder marker
     * file, (3) Automatically creates a default log in the working folder.
     *
     * @param parentFolder the folder in which the working folder is created
     * @param request a speficic execution plan that defines what actions will be undertaken during a run
     * @return the created working folder
     * @throws IOException Programmatic error if directories for creating folders don't exist. 
     */
    public static File createGrabFolder(File parentFolder, ExecutionRequest request) throws IOException {    
        // A random UUID name keeps each run in its own folder under the same parent.
        File grabFolder = new File(parentFolder, UUID.randomUUID().toString());
        if (grabFolder.exists()) {
            // Unchecked, so it reaches createWorkingFolder's Throwable catch like the IOException
            // below.
            throw new RuntimeException("Grab folder already exists");
        }
        // mkdirs also creates a missing parent such as the default outputs folder.
        if (!grabFolder.mkdirs()) {
            throw new IOException("Failed to create GRAB folder");
        }
        /* The Grab marker file identifies the folder as a grab */
        File grabMarkerFile = new File(grabFolder, GRAB_MARKER_FILENAME);
        grabMarkerFile.createNewFile();
        
        /* Create default logger as early as possible to capture messages */
        setupLoggers(request, grabFolder);
        
        /*
         * Create history file
         */
        History.createHistoryFile(grabFolder);
        
        /*
         * Copy license to grab folder
         */
        LicenseUtils.copyLicenseToDirectory(grabFolder);
        
        /*
         * Copy profile to grab folder
         */
        CustomerProfile.copyCustomerProfileToDirectory(grabFolder);
        
        // Logged after the appenders are attached, so this and the lines below land in the grab
        // folder's log files.
        LOGGER.info("Grab folder Created");
        
        /*
         * log some identification helpful information in the log
         */
        String systemName = InetAddress.getLocalHost().getHostName();
        // getLocalHost can throw UnknownHostException; by then the folder and its files already
        // exist.
        LOGGER.info("Name of machine that executed Grab: "+systemName);
        LOGGER.info("Operating system name: "+System.getProperty("os.name", "Not Found"));
        LOGGER.info("Operating system architecture: "+System.getProperty("os.arch", "Not Found"));
        LOGGER.info("Operating system version: "+System.getProperty("os.version", "Not Found"));
        
        return grabFolder;
    }
    
    /**
     * The appenders attach to the package logger com.emc.gs.tools.esxi, so every class logging
     * under that package writes into this grab folder.
     */
    private static void setupLoggers(ExecutionRequest request, File grabFolder) {
        /*
         *  Log to info file always
         */
        Logger appPackageLogger = Logger.getLogger("com.emc.gs.tools.esxi");
        // The info-only filter keeps debug, warn and error lines out of emcgrab.txt.
        File infoLogFile = new File(grabFolder, "emcgrab.txt");
        Log4JUtils.addLogAppender(appPackageLogger, infoLogFile, "%m%n", Log4JUtils.infoOnlyLevelMatchFilter());
        
        /*
         *  Additional debug logging, only setup when debugSwitch is used 
         */
        if (request.isDebugSwitch()) {
            File debugLogFile = new File(grabFolder, "debug.log");
            Log4JUtils.addLogAppender(appPackageLogger, debugLogFile, "%d{ABSOLUTE} %5p %c{1}:%L - %m%n", Log4JUtils.debugOrGreaterLevelMatchFilter());
            // Logged after the debug appender is attached so it is captured in debug.log.
            LOGGER.debug("debug logger created");
        }
        
        /*
         *  Error log
         */
        File errorLogFile = new File(grabFolder, "error_report.txt");
        // Warnings and errors go to error_report.txt whether or not the debug switch is set.
        Log4JUtils.addLogAppender(appPackageLogger, errorLogFile, "%-5p - %m%n", Log4JUtils.warnOrGreaterLevelMatchFilter());
    }
    
    public static void checkDiskSpace(File parentFolder) throws Exception {
        // Below 1 GB of usable space on the parent, the run is refused.
        if (parentFolder.getUsableSpace() < MIN_DISK_SPACE) {
            throw new Exception("There is not enough free space available in this location for a GRAB");
        }
    }
    
    /**
     * Executes all configured symAPI server commands and places all generated files into the working folder
     *
     * @param request a speficic execution plan that defines what actions will be undertaken during a run
     */
    public void extractSymApiInfo(ExecutionRequest request) {
        SymCli symCli = null;
        if(SystemProperties.getInstance().isWindows()) {
            symCli = new SymCliWindows(request.getSymApiServer(),commandOutputFile,request.isAutoexecSwitch(), request.isQuietSwitch());
        }else if(SystemProperties.getInstance().isLinux()) {
            symCli = new SymCliLinux(request.getSymApiServer(), commandOutputFile,request.isAutoexecSwitch(), request.isQuietSwitch());
        }
        if(symCli != null) {
            symCli.executeCommands();
        }
    }
}
