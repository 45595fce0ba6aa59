package com.emc.gs.tools.esxi.grab.connection;

import static org.junit.Assert.fail;

import com.emc.gs.tools.esxi.grab.GrabTestSupport;
import com.emc.gs.tools.esxi.grab.accessor.cim.CimClientBuilder;
import com.emc.gs.tools.esxi.grab.output.Downloader;

import javax.net.ssl.SSLException;

import org.junit.Test;

import standin.esxi.EsxiStandIn;

/**
 * Connections to the host check its certificate against the trust store the tests run with.
 */
public class HostCertificateTest {

    private static final String HOST = "127.0.0.5";

    @Test
    public void hostSignedByAnUnknownAuthorityIsRefused() throws Exception {
        String authorityDir = System.getProperty("standin.dir");
        System.setProperty("standin.dir", GrabTestSupport.newFolder().getPath());
        EsxiStandIn standIn;
        try {
            standIn = GrabTestSupport.startStandIn(HOST);
        } finally {
            System.setProperty("standin.dir", authorityDir);
        }
        try {
            ViHostConnectionManager.configure("https://" + HOST + "/sdk", GrabTestSupport.USER, GrabTestSupport.PASSWORD);
            // fail throws an AssertionError, which catch Exception does not catch, so a connection
            // that succeeds still fails the test.
            try {
                ViHostConnectionManager.getInstance();
                fail("the vSphere API connection took the certificate");
            } catch (Exception e) {
            }
            try {
                new CimClientBuilder().getCimClient(HOST, GrabTestSupport.USER, GrabTestSupport.PASSWORD, "root/cimv2");
                fail("the CIM ticket connection took the certificate");
            } catch (Exception e) {
            }
            try {
                // Here only SSLException counts as a refusal; any other exception escapes and
                // fails the test.
                Downloader.download("https://" + HOST + "/downloads/vmsupport-1.tgz", GrabTestSupport.newFolder().getPath());
                fail("the download took the certificate");
            } catch (SSLException e) {
            }
        } finally {
            standIn.stop();
        }
    }
}
