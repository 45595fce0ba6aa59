/*
 * Checks how the Navisphere CLI version is read from the line the CLI prints, and which CLIs,
 * operating systems and ESXi versions SupportedVersionsValidator accepts. Between reads, the
 * Navisphere cases clear the cached version. The operating-system case swaps os.name and resets a
 * static field of SystemProperties so the change is seen, then restores both in a finally block so
 * later tests see the real platform.
 */
package com.emc.gs.tools.esxi.grab.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.gs.tools.esxi.grab.GrabTestSupport;
import com.emc.gs.tools.esxi.grab.navi.NaviCliLinux;
import com.emc.gs.tools.esxi.grab.utils.SupportedVersionsValidator;
import com.emc.gs.tools.esxi.grab.utils.SystemProperties;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * How versions are read from the CLIs' output, and which ones are supported.
 */
public class VersionRulesTest {

    @Test
    public void navisphereVersionIsTheWordAfterRevisionWhenItHasADot() throws Exception {
        NaviCliLinux navi = new NaviCliLinux(null, true, true);
        assertEquals("7.33.1.0.33", navi.getVersion());
        // Clearing version makes the next getVersion read the newly set install directory instead
        // of giving back the value already read.
        navi.version = null;
        navi.setNaviInstallDirPath(GrabTestSupport.naviPrinting("@(#)Navisphere CLI Revision 6.28.21 (Build 5)"));
        assertEquals("6.28.21", navi.getVersion());
        navi.version = null;
        // A revision of 7 has no dot, so no version is taken from the line.
        navi.setNaviInstallDirPath(GrabTestSupport.naviPrinting("@(#)Navisphere CLI Revision 7 (Build 5)"));
        assertNull(navi.getVersion());
        // Without the leading @(#) marker no version is taken, even from a dotted revision. The
        // read above gave null, so there is nothing cached to clear first.
        navi.setNaviInstallDirPath(GrabTestSupport.naviPrinting("Navisphere CLI Revision 7.1.0 (Build 5)"));
        assertNull(navi.getVersion());
    }

    @Test
    public void storageCliVersionsOnPathAreSupported() {
        assertTrue(SupportedVersionsValidator.isNaviSuppored());
        assertTrue(SupportedVersionsValidator.isSeSupported());
        assertFalse(SupportedVersionsValidator.isRPowerMtSuppored());
    }

    @Test
    public void storageClisAreUnsupportedOnAnotherOperatingSystem() throws Exception {
        Field platform = SystemProperties.class.getDeclaredField("me");
        platform.setAccessible(true);
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        // Nulling the static field me, here and again in the finally block, makes SystemProperties
        // be built again from the changed, and later the restored, os.name.
        platform.set(null, null);
        try {
            assertFalse(SupportedVersionsValidator.isNaviSuppored());
            assertFalse(SupportedVersionsValidator.isSeSupported());
        } finally {
            System.setProperty("os.name", osName);
            platform.set(null, null);
        }
    }

    @Test
    public void onlyEsxiFromVersionFourIsSupported() {
        assertTrue(SupportedVersionsValidator.isEsxVersionSupported("VMware ESXi", "5.1.0"));
        assertTrue(SupportedVersionsValidator.isEsxVersionSupported("VMware ESXi", "4.0"));
        // 3.5.0 is below 4 and is refused. The product name must be ESXi exactly, so ESX fails
        // even at 5.1.0. A null version is refused rather than thrown on.
        assertFalse(SupportedVersionsValidator.isEsxVersionSupported("VMware ESXi", "3.5.0"));
        assertFalse(SupportedVersionsValidator.isEsxVersionSupported("VMware ESX", "5.1.0"));
        assertFalse(SupportedVersionsValidator.isEsxVersionSupported("VMware ESXi", null));
    }
}
