package com.emc.gs.tools.esxi.grab.output;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class Downloader {
    
    private static final int size = 1024;
    private static final Logger LOGGER = Logger.getLogger(Downloader.class);

    public static void download(String sourceUrl, String destinationDir) {
        download(sourceUrl, extractFileName(sourceUrl), destinationDir);
        
    }
    
    public static String extractFileName(String sourceUrl) {
        return sourceUrl.substring(sourceUrl.lastIndexOf("/")+1);
    }
    
    public static void download(String sourceUrl, String localFileName, String destinationDir) {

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
            if (uCon instanceof HttpsURLConnection) {
                LOGGER.debug("Using Mock HostnameVerifier and TrustManager for HTTPS connection to avoid certificate errors");
                ((HttpsURLConnection)uCon).setHostnameVerifier(new NullHostnameVerifier());
                
                TrustManager[] trustAllCerts = new TrustManager[] { new NullTrustManager() };

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                ((HttpsURLConnection)uCon).setSSLSocketFactory(sc.getSocketFactory());
            }
            is = uCon.getInputStream();
            buf = new byte[size];
            File dest = new File(destinationDir);
            dest.mkdir();
            outStream = new BufferedOutputStream(new FileOutputStream(new File(dest, localFileName)));
            LOGGER.debug("Starting to read input stream");
            while ((ByteRead = is.read(buf)) != -1) {
                outStream.write(buf, 0, ByteRead);
                bytesWritten+=ByteRead;
            }

            LOGGER.info("Downloaded Successfull.");
            LOGGER.debug("File name:\""+localFileName+"\"\nNo ofbytes :" + bytesWritten);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                is.close();
                outStream.close();
            } catch (Exception e) {
                LOGGER.error("Error closing connection. See previosus errors in log", e);
            }

        }
    }
    
    private static class NullHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }   
    
    
    private static class NullTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
