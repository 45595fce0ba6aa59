/*
 * Builds by hand the objects a Spring container would wire, then runs one business service through
 * the dispatcher on the archive path given as the first argument. Its single module unpacks the
 * uploaded file into a new temporary working folder, lists the result with a Perl script loaded
 * from beside this class, and marks the context as unarchived. An audit logger is attached to that
 * module and a security logger to the dispatcher. Each afterPropertiesSet call follows the setters
 * of its own object, as a container would order them. The optional second and third arguments let
 * a user try a role or a service name the dispatcher refuses.
 */
package com.emc.gs.common.wsf.example;

import com.emc.gs.common.wsf.BusinessService;
import com.emc.gs.common.wsf.Module;
import com.emc.gs.common.wsf.WorkFlowContext;
import com.emc.gs.common.wsf.WorkFlowContextKeys;
import com.emc.gs.common.wsf.dispatcher.BusinessServiceExecutionManager;
import com.emc.gs.common.wsf.impl.GenericBusinessService;
import com.emc.gs.common.wsf.logging.AuditEventLogger;
import com.emc.gs.common.wsf.logging.BusinessServiceExceptionLoggerImpl;
import com.emc.gs.common.wsf.oscmd.PerlScriptExecuter;
import com.emc.gs.common.wsf.oscmd.StreamGobblerLogger;
import com.emc.gs.common.wsf.util.ArchiveUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.vote.AffirmativeBased;
import org.springframework.security.vote.RoleVoter;

/**
 * Example caller: wires the library the way Spring would and runs the business service
 * "extractArchive" on the archive named on the command line.
 * Usage: ExtractArchiveExample archive [role of the user, default ROLE_OPERATOR] [service name]
 */
public class ExtractArchiveExample {

	private static final Logger LOGGER = Logger.getLogger(ExtractArchiveExample.class);

	/**
	 * This is the only role the dispatcher admits, and it is also the user's default role, so a
	 * run with just an archive path is granted.
	 */
	private static final String ALLOWED_ROLE = "ROLE_OPERATOR";

	/**
	 * Extracts the context's uploaded file into its working folder, then lists what came out
	 * with the example Perl script.
	 */
	public static class ExtractModule implements Module {

		public String getName() {
			return "extract";
		}

		public void afterPropertiesSet() {
		}

		public WorkFlowContext execute(WorkFlowContext wfc) throws Exception {
			// Both properties are required, and getRequiredProperty throws a WorkflowException
			// when one is absent or blank, so the module stops before anything is extracted.
			File workingFolder = new File(wfc.getRequiredProperty(WorkFlowContextKeys.WF_PARAM_WORKINGFOLDER));
			ArchiveUtils.extract(new File(wfc.getRequiredProperty(WorkFlowContextKeys.WF_PARAM_UPLOADEDFILE)), workingFolder);
			// The script is found on the classpath next to this class, and toURI turns its URL
			// into a File; a File can be built from the URI only when the URI uses the file
			// scheme.
			File script = new File(ExtractArchiveExample.class.getResource("list-files.pl").toURI());
			// Perl runs in the working folder, so the script's argument "." names the extracted
			// files; its standard output is logged at INFO.
			new PerlScriptExecuter(workingFolder, "perl").runScript(script, Arrays.asList("."), new StreamGobblerLogger(Level.INFO));
			// The property is set only after both extraction and listing return, so a failure in
			// either step leaves it unset.
			wfc.putProperty(WorkFlowContextKeys.WF_PARAM_UNARCHIVED, "true");
			return wfc;
		}
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);

		Module extract = new ExtractModule();
		GenericBusinessService service = new GenericBusinessService();
		service.setName("extractArchive");
		service.setModules(Arrays.asList(extract));
		// The dispatcher calls this with the module's name and the context, and it logs every
		// property the context then holds.
		AuditEventLogger audit = (moduleName, wfc) -> LOGGER.info("Audit: module " + moduleName + " done, context " + wfc.getProperties());
		// Audit loggers are keyed by module instance, so the same extract object must serve as
		// both the key and the module.
		service.setAuditLoggers(Collections.singletonMap(extract, Arrays.asList(audit)));
		service.afterPropertiesSet();

		AffirmativeBased accessDecisionManager = new AffirmativeBased();
		// RoleVoter votes on attributes that start with ROLE_, and AffirmativeBased grants access
		// as soon as any voter grants it.
		accessDecisionManager.setDecisionVoters(Arrays.asList(new RoleVoter()));
		accessDecisionManager.afterPropertiesSet();

		BusinessServiceExecutionManager manager = new BusinessServiceExecutionManager();
		manager.setBusinessServices(Arrays.<BusinessService>asList(service));
		manager.setAccessDecisionManager(accessDecisionManager);
		manager.setAllowedRoles(Arrays.asList(ALLOWED_ROLE));
		manager.setSecurityLogger((serviceName, wfc) -> LOGGER.info("Security: " + wfc.getAuthentication().getName() + " runs " + serviceName));
		manager.setExceptionLogger(new BusinessServiceExceptionLoggerImpl());
		manager.afterPropertiesSet();

		// For example, passing ROLE_GUEST as the second argument makes the dispatcher refuse the
		// run, and the catch below logs that refusal.
		String role = args.length > 1 ? args[1] : ALLOWED_ROLE;
		// Giving the constructor an authority array marks the token as authenticated, which
		// WorkFlowContext requires.
		UsernamePasswordAuthenticationToken user = new UsernamePasswordAuthenticationToken("operator", "",
				new GrantedAuthority[] { new GrantedAuthorityImpl(role) });
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(WorkFlowContextKeys.WF_PARAM_UPLOADEDFILE, new File(args[0]).getAbsolutePath());
		// Each run gets its own new temporary folder, and its path is logged after a successful
		// run so the extracted files can be found.
		properties.put(WorkFlowContextKeys.WF_PARAM_WORKINGFOLDER, Files.createTempDirectory("extract").toString());
		try {
			// An unknown service name, a refused role and a failing module all end in the catch
			// below as one error line.
			manager.executeService(args.length > 2 ? args[2] : "extractArchive", new WorkFlowContext(properties, user));
			LOGGER.info("Extracted " + args[0] + " into " + properties.get(WorkFlowContextKeys.WF_PARAM_WORKINGFOLDER));
		} catch (Exception e) {
			LOGGER.error("Not run: " + e);
		}
	}
}
