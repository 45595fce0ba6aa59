/*
 * Runs a one-shot collection against a single ESXi host. main rejects a second running instance,
 * parses the arguments into an ExecutionRequest and handles the version, help, invalid-argument
 * and licence cases, each of which ends through SystemExit. Otherwise run stores the customer
 * profile and creates a per-run working folder, whose absolute path is written back into the
 * request. It then configures the shared vSphere connection manager, checks the connection and
 * host version, drives GrabGenerator through the collection steps and zips the folder.
 * Configuration must come before validateConnection and GrabGenerator, because both reach the
 * connection through ViHostConnectionManager.getInstance().
 */
package com.emc.gs.tools.esxi.grab;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.emc.gs.tools.esxi.grab.output.GrabArchiver;
import com.emc.gs.tools.esxi.grab.utils.AppUtils;
import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.LicenseUtils;
import com.emc.gs.tools.esxi.grab.utils.ShutdownThread;
import com.emc.gs.tools.esxi.grab.utils.SupportedVersionsValidator;
import com.emc.gs.tools.esxi.grab.utils.SystemExit;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.mo.ServerConnection;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * EMCGrab entry point
 */
public final class App {
    
    private static final boolean IS_RELEASE_VERSION = true;
    private static final Calendar APP_EXPIRES_ON = new GregorianCalendar(2013, 12, 25);
    
    private static final String MSG_APP_EXPIRY_WARNING = 
                                "Today is " + new Date() + ". This application will expire on " + APP_EXPIRES_ON.getTime();
    
    /**
     * Classpath resource paths handed to the AppUtils display methods; they are not filesystem
     * paths.
     */
    private static final String VERSION_RESOURCE_PATH = "com/emc/gs/tools/esxi/grab/config/args/VersionPage.txt";
    private static final String HELP_RESOURCE_PATH = "com/emc/gs/tools/esxi/grab/config/args/HelpPage.txt";
    
    /**
     * Printed before the legal message when the licence is declined, and as the final line of a
     * completed run.
     */
    private static final String EXIT_THANK_YOU = "THANK YOU FOR USING EMCGrab.";
    private static final String LEGAL_AGREEMENT_NOT_ACCEPTED_MESSAGE = "UNFORTUNATELY, YOU CAN'T RUN EMCGrab UNTIL YOU ACCEPT THE TERMS & CONDITIONS OF THIS LEGAL AGREEMENT.";

    /* OTHER ATTRIBUTES */
    private final File DEFAULT_OUT_DIR = new File("outputs");
    /**
     * Connection messages used by validateConnection: the "check user and password" one is shown
     * only for InvalidLogin, and this generic one for any other failure.
     */
    private final String ESX_CONNECTION_FAILURE_MSG = "Could not open a connection to the ESXi host";
    private final String ESX_INVALIDLOGINEXCEPTION_MSG = "Could not open a connection to the ESXi host. Check user and password.";
    private final String ESX_VERSION_NOTSUPPORTED_MSG = "This ESXi version is not supported.";
    private final String PP_VERSION_NOTSUPPORTED_MSG = "PowerPath is either not installed or your installed version of rpowermt is not supported.\nPowerPath module will not be run.";
    private final String NAVI_VERSION_NOTSUPPORTED_MSG = "Navi(sec)cli is either not installed or your installed version of navi(sec)cli not supported";
    private final String SYMAPI_VERSION_NOTSUPPORTED_MSG = "SYMAPI is either not installed or your installed version of SYMAPI is not supported";
    private final String FATAL_ERROR_MSG = "Fatal error: Send log file in lib folder to support team";
    private static final Logger LOGGER = Logger.getLogger(App.class); 
    
    /**
     * Main entry point for EMCGrab
     * 
     * @param args all command line arguments used at execution
     * @throws Exception thrown at various stages of execution based on errors that are encountered
     */
    public static void main(String[] args) throws Exception {
        
        /*
         * make sure application is not already running
         */
        AppUtils.alreadyRunning();
        
        /*
         * create execution request based on input args
         */
        ExecutionRequest request = new ExecutionRequest(args);
        
        // The version page is printed before any switch is examined, so help, version and
        // invalid-argument runs all show it first.
        System.out.println();
        AppUtils.displayVersionPage(VERSION_RESOURCE_PATH);
        System.out.println();
        
        // The else-if chain makes the switches exclusive and ordered: version wins over help, and
        // neither is subject to validation. The legal switch is consulted only for a valid
        // request.
        if (request.isVersionSwitch()) {
            SystemExit.normalExit(false);
        }else if (request.isHelpSwitch()) {
            AppUtils.displayHelpPage(HELP_RESOURCE_PATH);
            SystemExit.normalExit(false);
        }else if (!request.isValid()) {
            // Every validation message collected by the request is printed before the failure
            // exit.
            for (String message : request.getMessages()) {
                System.out.println(message);
            }
            SystemExit.completeFail(false);
        }else if (!request.isLegalSwitch()) {
            //if legal switch is not used then the user must always accept the agreement to run
            if (!LicenseUtils.askUserToAcceptLicense()) {
                System.out.println(EXIT_THANK_YOU);
                System.out.println(LEGAL_AGREEMENT_NOT_ACCEPTED_MESSAGE);
                SystemExit.normalExit(false);
            }
        }
        
        /*
         * execute EMCGrab
         */
        App app = new App();
        // Also returns normally when the host version is unsupported, so the thank-you lines below
        // print even though nothing was collected.
        app.run(request);
        
        System.out.println();
        System.out.println();
        System.out.println(EXIT_THANK_YOU);
        
        SystemExit.normalExit(false);
    }
    
    /**
     * The order matters: the profile is finished and stored, then the folder and its log files
     * exist, and only then is the host contacted. The request's output directory is redirected in
     * between.
     */
    private void run(ExecutionRequest request) throws Exception {
        UserMessage userMessage = new UserMessage(request.isQuietSwitch());
        
        // With autoexec the profile is not prompted for, but it is still stored below in both
        // cases.
        if (!request.isAutoexecSwitch()) {
            request.getCustomerProfile().askUserForProfileDetails();
            System.out.println();
        }
        
        /*
         * store profile data
         */
        request.getCustomerProfile().store();
        
        // Must precede the shutdown hook, which needs the folder, and the collection steps, which
        // rely on the request's updated output directory.
        File grabFolder = createWorkingFolder(request);
        
        /*
         * register shutdown handling for the grab folder
         */
        ShutdownThread shutdownHook = new ShutdownThread(grabFolder, request.isQuietSwitch());
        // The hook stays registered for the rest of the run; only the zip-failure branch below
        // removes it.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        
        userMessage.println();
        
        userMessage.infoMessage(request.toString(), LOGGER, true);
        
        // The identification block is console-only and suppressed entirely in quiet mode.
        if (!request.isQuietSwitch()) {
            System.out.println();
            System.out.println(" EMC GRAB IDENTIFICATION INFORMATION ");
            System.out.println(" ----------------------------------- ");
            request.getCustomerProfile().printToSystemOut();
            System.out.println();
        }
        
        /*
         * setup connection manager for accessors to use
         */
        LOGGER.debug("Configuring viConnectionManager");
        // Stores the URL and credentials only; the first real connection attempt happens in
        // validateConnection.
        ViHostConnectionManager.configure(request.getVSphereUrl(), request.getWsUser(), request.getWsPassword());
        
        /*
         * attempt a connection to the ESXi host. If unsuccessful EMCGrab terminates
         */
        validateConnection();
        
        // When this is false, no collection, zip or fatal exit happens: only the version message
        // is printed and logged.
        boolean esxVersionOK = SupportedVersionsValidator.isEsxHostSuppored(request.getHost());
        
        if (esxVersionOK) {            
            try {
                
                // Taken before GrabGenerator is built, so accessor setup time counts as part of
                // data collection.
                Date dataCollectionStartTime = new Date();
                // One CommandOutputFile rooted in the grab folder is shared by the generator and
                // every external-tool wrapper it creates.
                CommandOutputFile commandOutputFile = new CommandOutputFile(grabFolder, request.getCustomerProfile(), null);
                GrabGenerator generator = new GrabGenerator(commandOutputFile, request);
                
                /*
                 * Execute Data collection
                 */
                generator.extractVsphereInfo(request);
                
                // extractVsphereInfo has already destroyed the vSphere connections in its finally
                // block, so the steps below work without them.
                userMessage.println();
                
                /*
                 * Check is RemotePowerPath (rpowermt) exists and is a supported version
                 */
                if (SupportedVersionsValidator.isRPowerMtSuppored()) {
                    // Produces output only when running on Windows; on other systems the call
                    // returns without doing anything.
                    generator.extractPowerPathInfo(request);
                }else {
                    System.out.println(PP_VERSION_NOTSUPPORTED_MSG);
                    LOGGER.info(PP_VERSION_NOTSUPPORTED_MSG);
                }     
                
                // An empty storage-processor list skips this block entirely, including the tool
                // check, so no "not supported" message appears. The generator re-checks the switch
                // itself.
                if(request.getClariionSpList().size() > 0 && !request.isNoClariionSwitch()) {
                    /*
                     * Check is navi(sec)cli exists and is a supported version
                     */
                    if(!SupportedVersionsValidator.isNaviSuppored()) {
                        System.out.println(NAVI_VERSION_NOTSUPPORTED_MSG);
                        LOGGER.info(NAVI_VERSION_NOTSUPPORTED_MSG);
                    }else {
                        // Picks a Windows or Linux wrapper; on any other operating system nothing
                        // runs.
                        generator.extractClariionInfo(request);
                    }
                }
                
                if(request.isSymApiServerOn()) {
                    /*
                     * Check if SYMAPI exists and is a supported version
                     */
                    if(SupportedVersionsValidator.isSeSupported()) {
                        generator.extractSymApiInfo(request);
                    }else {
                        System.out.println(SYMAPI_VERSION_NOTSUPPORTED_MSG);
                        LOGGER.info(SYMAPI_VERSION_NOTSUPPORTED_MSG);
                    }
                }
                
                // Taken before zipping, so the reported window excludes archive time.
                Date dataCollectionEndTime = new Date();
                
                userMessage.println();
                /*
                 * print data collection started/ended time
                 */
                userMessage.infoMessage("Data Collection Started at : " + dataCollectionStartTime, LOGGER, true);
                userMessage.infoMessage("Data Collection Finished at : " + dataCollectionEndTime, LOGGER, true);
                
                /*
                 * compress grab folder
                 */
                try {
                    // Wrapped separately and catching Throwable, so archive failures end with the
                    // zip-specific exit rather than the generic fatal path below.
                    GrabArchiver.zipFolder(grabFolder, request);
                }catch(Throwable t) {
                    LOGGER.fatal("Cant create zip file: exiting", t);
                    // The grab folder is kept, so the collected data is not lost.
                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                    SystemExit.zipError(true);
                }
            }catch(Exception e) {
                // Catches exceptions from generator construction and every collection step. Errors
                // thrown outside the zip block are not caught here.
                LOGGER.fatal(FATAL_ERROR_MSG, e);
                System.out.println(FATAL_ERROR_MSG);
                SystemExit.completeFail(true);
            }
        }else {
            // Example output: "This ESXi version is not supported. OS: " followed by the name and
            // version the validator reports.
            String message = ESX_VERSION_NOTSUPPORTED_MSG+" OS: "+SupportedVersionsValidator.getEsxiName()+" "+SupportedVersionsValidator.getEsxiVersion();
            System.out.println(message);
            LOGGER.info(message);
        }
    }
    
    /**
     * Tries to make a connection to the ESXi host
     */
    private void validateConnection() {
        // A null connection is turned into an exception, so it takes the same generic failure path
        // as a thrown one.
        LOGGER.debug("Validating connection to ESX box for vsphere connection. Attempting connection");
        try {
            ServerConnection conn = ViHostConnectionManager.getInstance().getServiceInstance().getServerConnection();
            if(conn == null) {
                throw new Exception("Could not open connection");
            }
        } catch (InvalidLogin ie) {
            LOGGER.fatal(ESX_INVALIDLOGINEXCEPTION_MSG, ie);
            System.out.println(ESX_INVALIDLOGINEXCEPTION_MSG);
            SystemExit.completeFail(true);
        } catch (Exception e) {
            LOGGER.fatal(ESX_CONNECTION_FAILURE_MSG, e);
            System.out.println(ESX_CONNECTION_FAILURE_MSG);
            SystemExit.completeFail(true);
        }
    }
    
    /**
     * Creates the required working folder in which all generated files are stored
     * 
     * @param request the execution request; its output directory is updated to the created folder
     * @return the created working folder
     */
    private File createWorkingFolder(ExecutionRequest request) {
        /*
         * Create folder to store outputs. If this fails, exit
         */
        File grabFolder = null;
        // The relative "outputs" folder resolves against the process working directory unless the
        // request names an output directory.
        File parentFolder = DEFAULT_OUT_DIR;
        if (request.getOutDir() != null) {
            parentFolder = new File(request.getOutDir());
        } 
        
        try {
            // createGrabFolder makes a random-UUID subfolder and attaches the log files inside it,
            // so later log output lands in the grab folder. Catching Throwable also covers its
            // "already exists" RuntimeException.
            grabFolder = GrabGenerator.createGrabFolder(parentFolder, request);
        } catch (Throwable t) {
            LOGGER.fatal("Cant create grab folder: exiting", t);
            SystemExit.tempDirectoryError(true);
        }
        
        /*
         * Check space on disk
         */
        try {
            // Runs after the folder is created and measures the parent's usable space against
            // 1024*1024*1024 = 1,073,741,824 bytes. For example, 900 MB free fails with the
            // disk-space exit.
            GrabGenerator.checkDiskSpace(parentFolder);
        } catch (Exception e) {
            LOGGER.fatal("Not enough disk space: exiting");
            SystemExit.diskSpaceError(true);
        }
        
        /*
         * request needs to know the folder location for future processing
         */
        request.setOutDir(grabFolder.getAbsolutePath());
        
        // By here the request's output directory holds the UUID folder's absolute path rather than
        // the parent, so later users of getOutDir, such as the log bundle download, write inside
        // the grab.
        return grabFolder;
    }
}
