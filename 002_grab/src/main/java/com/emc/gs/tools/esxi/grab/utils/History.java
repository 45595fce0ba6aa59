package com.emc.gs.tools.esxi.grab.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Creates the history file from the version page resource.
 */
public class History
{

    /** Class level logger. */
    private static final Logger LOGGER = Logger.getLogger(History.class);

    /** The Constant HISTORY_FILENAME. */
    public static final String HISTORY_FILENAME = "History";
    /** The Constant VERSION_RES_FILE. */
    private static final String VERSION_RES_FILE = "com/emc/gs/tools/esxi/grab/config/args/VersionPage.txt";

    /**
     * Instantiates a new history.
     */
    private History()
    {
        // Do Nothing.
    };

    /**
     * Creates the history file.
     *
     * @param parentFolder the parent folder
     */
    public static void createHistoryFile(File parentFolder)
    {

        try
        {
            // Loads the version page through the same class loader as the license file. The copy
            // is written as a file named History in parentFolder.
            URL history = LicenseUtils.class.getClassLoader().getResource(VERSION_RES_FILE);
            File historyFile = new File(parentFolder, HISTORY_FILENAME);
            FileUtils.copyURLToFile(history, historyFile);
        }
        catch (IOException e)
        {
            LOGGER.error("Error Creating History File in " + parentFolder.getName(), e);
        }

    }
}
