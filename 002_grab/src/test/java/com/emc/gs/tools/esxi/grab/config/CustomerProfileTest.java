/*
 * Checks the service request number of CustomerProfile, first on a fresh profile and then after
 * each of four values is set.
 */
package com.emc.gs.tools.esxi.grab.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The service request number rule: up to 12 digits, anything else falls back to the default.
 */
public class CustomerProfileTest {

    @Test
    public void serviceRequestNumberFallsBackToTheDefaultUnlessUpToTwelveDigits() {
        // A new profile starts at the default. Twelve digits are kept. Thirteen digits, a dash or
        // an empty string fall back to the default, not to the value set before.
        CustomerProfile profile = new CustomerProfile();
        assertEquals(CustomerProfile.DEFAULT_SERVICE_REQUEST_NUM, profile.getServiceRequestNumber());
        profile.setServiceRequestNumber("123456789012");
        assertEquals("123456789012", profile.getServiceRequestNumber());
        profile.setServiceRequestNumber("1234567890123");
        assertEquals(CustomerProfile.DEFAULT_SERVICE_REQUEST_NUM, profile.getServiceRequestNumber());
        profile.setServiceRequestNumber("12-34");
        assertEquals(CustomerProfile.DEFAULT_SERVICE_REQUEST_NUM, profile.getServiceRequestNumber());
        profile.setServiceRequestNumber("");
        assertEquals(CustomerProfile.DEFAULT_SERVICE_REQUEST_NUM, profile.getServiceRequestNumber());
    }
}
