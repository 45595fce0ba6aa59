/*
 * Runs business services through BusinessServiceExecutionManager and records what happens in two
 * lists. The events list collects module runs, audit lines and security lines in the order they
 * happen, and the failures list collects what the exception logger receives. The manager is
 * rebuilt before each test with only these two loggers, then each test registers its own services.
 * An access decision manager is set only in the access test. Together the tests fix the order of
 * modules, nested services and audit loggers, the role check, how a failing module is reported,
 * and how service names are looked up.
 */
package com.emc.gs.common.wsf.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.gs.common.wsf.BusinessService;
import com.emc.gs.common.wsf.BusinessServiceException;
import com.emc.gs.common.wsf.InitializeException;
import com.emc.gs.common.wsf.Module;
import com.emc.gs.common.wsf.WorkFlowContext;
import com.emc.gs.common.wsf.WorkflowException;
import com.emc.gs.common.wsf.impl.GenericBusinessService;
import com.emc.gs.common.wsf.logging.AuditEventLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.vote.AffirmativeBased;
import org.springframework.security.vote.RoleVoter;

/**
 * Business services run by name through the dispatcher, wired as Spring would wire them.
 */
public class BusinessServiceExecutionManagerTest {

    /**
     * The tests compare whole lists, so each entry must be added at the moment its step happens.
     */
    private final List<String> events = new ArrayList<String>();
    private final List<Throwable> failures = new ArrayList<Throwable>();
    /**
     * The manager is rebuilt in wireManager before each test, so services registered by one test
     * cannot reach the next.
     */
    private BusinessServiceExecutionManager manager;

    /** A module that records its run and appends its name to the context's "trail" property. */
    private Module module(final String name) {
        return new Module() {
            public WorkFlowContext execute(WorkFlowContext wfc) throws Exception {
                // The "id" property shows which context a module ran on; a context without an id
                // records "null", as in "only null".
                events.add(name + " " + wfc.getOptionalProperty("id"));
                String trail = wfc.getOptionalProperty("trail");
                // Builds a comma-separated trail on the context: the first module stores "first",
                // and a later module on the same context turns it into "first,last".
                wfc.putProperty("trail", (trail == null ? "" : trail + ",") + name);
                return wfc;
            }

            public String getName() {
                return name;
            }

            public void afterPropertiesSet() {
            }
        };
    }

    private GenericBusinessService service(String name, Module... modules) throws Exception {
        GenericBusinessService service = new GenericBusinessService();
        service.setName(name);
        service.setModules(Arrays.asList(modules));
        // Called last, after the name and modules are set, in the same order a container would
        // use.
        service.afterPropertiesSet();
        return service;
    }

    /**
     * Giving authorities makes the token authenticated, so the context accepts it.
     */
    private static WorkFlowContext context(String role) throws Exception {
        return new WorkFlowContext(new UsernamePasswordAuthenticationToken("user", "",
                new GrantedAuthority[] { new GrantedAuthorityImpl(role) }));
    }

    @Before
    public void wireManager() throws Exception {
        manager = new BusinessServiceExecutionManager();
        // The tests expect security lines only when an access decision manager is set; the
        // ordering test, which sets none, records no security line.
        manager.setSecurityLogger((serviceName, wfc) -> events.add("security " + serviceName));
        // Keeps the exception object itself, so a test can compare it by identity with the cause
        // that is rethrown.
        manager.setExceptionLogger((e, wfc) -> failures.add(e));
        manager.afterPropertiesSet();
    }

    @Test
    public void serviceRunsItsModulesInOrderNestedOncePerSubContextAndAuditsAfterTheModule() throws Exception {
        Module first = module("first");
        GenericBusinessService nested = service("nested", module("inner"));
        // The nested service acts as an ordinary module of main and runs between first and last.
        GenericBusinessService main = service("main", first, nested, module("last"));
        AuditEventLogger audit = (moduleName, wfc) -> events.add("audit " + moduleName + " " + wfc.getOptionalProperty("trail"));
        // The audit logger is tied only to the first module, so it runs once, right after that
        // module, and sees the trail "first".
        main.setAuditLoggers(Collections.singletonMap(first, Arrays.asList(audit)));
        manager.setBusinessServices(Arrays.<BusinessService>asList(main));

        WorkFlowContext wfc = context("ROLE_ANY");
        wfc.putProperty("id", "main");
        for (String id : new String[] { "sub1", "sub2" }) {
            WorkFlowContext sub = new WorkFlowContext();
            sub.putProperty("id", id);
            wfc.addSubWorkflowContext(sub);
        }
        manager.executeService("main", wfc);

        // Traced: first runs on the main context and its audit follows; the nested service then
        // runs inner once for each sub context, in the order they were added; last runs on main
        // again. The trail on main is "first,last" because inner wrote only to the sub contexts.
        assertEquals(Arrays.asList("first main", "audit first first", "inner sub1", "inner sub2", "last main"), events);
        assertEquals("first,last", wfc.getOptionalProperty("trail"));
        // The sub context holds the parent's authentication object itself, although none was
        // passed to it.
        assertSame(wfc.getAuthentication(), wfc.getSubWorkflowContexts().get(1).getAuthentication());
    }

    @Test
    public void accessCheckGrantsTheDefaultRoleAndRefusesOthers() throws Exception {
        AffirmativeBased decisions = new AffirmativeBased();
        decisions.setDecisionVoters(Arrays.asList(new RoleVoter()));
        decisions.afterPropertiesSet();
        manager.setAccessDecisionManager(decisions);
        // RoleVoter grants access only when the user holds one of these roles.
        manager.setAllowedRoles(Arrays.asList("ROLE_OPERATOR"));
        manager.setBusinessServices(Arrays.<BusinessService>asList(service("main", module("only"))));

        manager.executeService("main", context("ROLE_OPERATOR"));
        // The security line comes before the module runs, and the module saw no id on the context.
        assertEquals(Arrays.asList("security main", "only null"), events);
        // A wrong role and a context with no authentication are both refused before the security
        // logger or any module runs, so events keeps its two entries.
        for (WorkFlowContext refused : new WorkFlowContext[] { context("ROLE_GUEST"), new WorkFlowContext() }) {
            try {
                manager.executeService("main", refused);
                fail("access granted");
            } catch (AccessDeniedException expected) {
                assertEquals(2, events.size());
            }
        }
    }

    @Test
    public void failingModuleIsWrappedLoggedAndRethrown() throws Exception {
        Module broken = new Module() {
            public WorkFlowContext execute(WorkFlowContext wfc) throws Exception {
                throw new IllegalStateException("disk full");
            }

            public String getName() {
                return "broken";
            }

            public void afterPropertiesSet() {
            }
        };
        manager.setBusinessServices(Arrays.<BusinessService>asList(service("main", broken, module("never"))));
        try {
            // No access decision manager is set here, so a context with no authentication still
            // reaches the modules.
            manager.executeService("main", new WorkFlowContext());
            fail("no failure");
        } catch (BusinessServiceException e) {
            // The module's exception is wrapped: a WorkflowException naming the module becomes the
            // cause of a BusinessServiceException naming the service, and the outer message also
            // carries the module text.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error running Business service [main]"));
            assertTrue(e.getCause() instanceof WorkflowException);
            assertTrue(e.getMessage(), e.getMessage().contains("Execution of module [broken] failed."));
            // The exception logger received the inner WorkflowException, not the outer exception.
            assertSame(e.getCause(), failures.get(0));
            // The failure stopped the service, so the module after broken never ran and events
            // stayed empty.
            assertTrue(events.isEmpty());
        }
    }

    @Test
    public void unknownServiceNameFailsBeforeAnyLogging() throws Exception {
        manager.setBusinessServices(Arrays.<BusinessService>asList(service("main", module("only"))));
        try {
            // Lookup is by exact name, so a name that was never registered gives an
            // InitializeException.
            manager.executeService("other", new WorkFlowContext());
            fail("unknown service ran");
        } catch (InitializeException e) {
            assertEquals("Could not find business service named: other", e.getMessage());
        }
        try {
            // A second service named "main" is refused, because names are the lookup keys.
            manager.setBusinessServices(Arrays.<BusinessService>asList(service("main", module("again"))));
            fail("duplicate name registered");
        } catch (IllegalArgumentException e) {
            assertEquals("Duplicate Business Service Name: main", e.getMessage());
        }
        // Neither the lookup failure nor the duplicate name reached the security logger or the
        // exception logger.
        assertTrue(events.isEmpty() && failures.isEmpty());
    }
}
