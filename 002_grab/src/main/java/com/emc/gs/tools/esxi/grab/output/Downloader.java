/*
 * Copies a URL's content into a file under a local directory, naming it after the URL's last path
 * segment unless a name is given; errors are logged and rethrown to the caller.
 */
package com.emc.gs.tools.esxi.grab.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class Downloader {
    
    private static final int size = 1024;
    private static final Logger LOGGER = Logger.getLogger(Downloader.class);

    public static void download(String sourceUrl, String destinationDir) throws IOException {
        download(sourceUrl, extractFileName(sourceUrl), destinationDir);
        
    }
    
    public static String extractFileName(String sourceUrl) {
        // Keeps the text after the last slash, so a/b/f.zip gives f.zip; with no slash lastIndexOf
        // returns -1 and the whole string is kept, and a trailing slash gives an empty name.
        return sourceUrl.substring(sourceUrl.lastIndexOf("/")+1);
    }
    
    public static void download(String sourceUrl, String localFileName, String destinationDir) throws IOException {

        OutputStream outStream = null;
        URLConnection uCon = null;

        InputStream is = null;
        LOGGER.debug("Downloading from "+sourceUrl);
        try {
            int bytesWritten =0;
            URL Url;
            byte[] buf;
            int ByteRead;

            Url = new URL(sourceUrl);
            LOGGER.debug("opening connection");
            uCon = Url.openConnection();
            is = uCon.getInputStream();
            buf = new byte[size];
            File dest = new File(destinationDir);
            // Creates at most the last directory level; its false result for an existing directory
            // is ignored.
            dest.mkdir();
            outStream = new BufferedOutputStream(new FileOutputStream(new File(dest, localFileName)));
            LOGGER.debug("Starting to read input stream");
            // Writes only ByteRead bytes from each chunk, since a read may fill just part of the
            // buffer; the running total is used only for logging.
            while ((ByteRead = is.read(buf)) != -1) {
                outStream.write(buf, 0, ByteRead);
                bytesWritten+=ByteRead;
            }

            LOGGER.info("Downloaded Successfull.");
            LOGGER.debug("File name:\""+localFileName+"\"\nNo ofbytes :" + bytesWritten);

        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } finally {
            try {
                is.close();
                // Closing the buffered stream flushes its remaining bytes to the file.
                outStream.close();
            } catch (Exception e) {
                LOGGER.error("Error closing connection. See previosus errors in log", e);
            }

        }
    }
}
