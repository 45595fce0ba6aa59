/*
 * Checks WorkFlowContext on its own, without a dispatcher. The tests cover which authentications
 * it accepts, how a given property map is copied in and read back, and that nulls never enter its
 * properties or its list of sub contexts. Every test builds fresh objects, so no state is shared
 * between tests.
 */
package com.emc.gs.common.wsf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;

/**
 * WorkFlowContext's rules: authentication, required and optional properties, and nulls.
 */
public class WorkFlowContextTest {

    /**
     * Passing an authority array, even an empty one, makes the token authenticated, so this user
     * passes the context's check.
     */
    private static UsernamePasswordAuthenticationToken user() {
        return new UsernamePasswordAuthenticationToken("user", "", new GrantedAuthority[0]);
    }

    @Test
    public void contextNeedsAnAuthenticatedUser() throws Exception {
        // Without authorities the token stays unauthenticated, so the context refuses it just as
        // it refuses null.
        UsernamePasswordAuthenticationToken anonymous = new UsernamePasswordAuthenticationToken("user", "");
        for (UsernamePasswordAuthenticationToken authentication : new UsernamePasswordAuthenticationToken[] { null, anonymous }) {
            try {
                new WorkFlowContext(authentication);
                fail("context built without authentication");
            } catch (InitializeException expected) {
                assertEquals("No authentication details passed, or not Authenticated.", expected.getMessage());
            }
        }
        WorkFlowContext parent = new WorkFlowContext(user());
        // The parent's token is unauthenticated after construction, so addSubWorkflowContext must
        // refuse the new sub context; the size check then shows nothing was added.
        parent.getAuthentication().setAuthenticated(false);
        try {
            parent.addSubWorkflowContext(new WorkFlowContext());
            fail("sub context took an unauthenticated user");
        } catch (IllegalArgumentException expected) {
            assertEquals(0, parent.getSubWorkflowContexts().size());
        }
    }

    @Test
    public void requiredPropertyNeedsTextAndOptionalOneMayBeAbsent() throws Exception {
        Map<String, String> given = new HashMap<String, String>();
        given.put("name", "value");
        given.put("blank", "  ");
        given.put("dropped", null);
        // The given map is copied: the later put of "later" is not seen by the context, and the
        // null value under "dropped" is left out instead of being stored.
        WorkFlowContext wfc = new WorkFlowContext(given, user());
        given.put("later", "x");
        assertEquals("value", wfc.getRequiredProperty("name"));
        assertEquals("  ", wfc.getOptionalProperty("blank"));
        assertNull(wfc.getOptionalProperty("later"));
        assertFalse(wfc.getProperties().containsKey("dropped"));
        // A value of only spaces counts as absent when it is required, even though
        // getOptionalProperty returns it unchanged; a blank key and a missing key give the same
        // message.
        for (String key : new String[] { "blank", "missing" }) {
            try {
                wfc.getRequiredProperty(key);
                fail(key + " was required but given");
            } catch (WorkflowException expected) {
                assertEquals("Required parameter [" + key + "] not found in workflow context", expected.getMessage());
            }
        }
    }

    @Test
    public void nullsAreRefused() {
        WorkFlowContext wfc = new WorkFlowContext();
        // The first pair tries a null key and the second a null value, and after either one the
        // map is still empty.
        for (String[] pair : new String[][] { { null, "v" }, { "k", null } }) {
            try {
                wfc.putProperty(pair[0], pair[1]);
                fail("null stored");
            } catch (IllegalArgumentException expected) {
                assertEquals(0, wfc.getProperties().size());
            }
        }
        try {
            wfc.addSubWorkflowContext(null);
            fail("null sub context added");
        } catch (IllegalArgumentException expected) {
            assertEquals(0, wfc.getSubWorkflowContexts().size());
        }
    }
}
