package com.emc.gs.tools.esxi.grab.connection;

import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class will handle the connection to the ESX host using the vsphere api. 
 */
public class ViHostConnectionManager {
	
	private ServiceInstance serviceInstance;
	
    private static final String IP_ADDRESS = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}";
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(IP_ADDRESS);
    
    //Initialization of the class will happen using the URL&Credentials set here by calling the method configure(...)
    private static String CONFIG_USER; 
    private static String CONFIG_PASSWD;
	private static String CONFIG_HOST;
	private static URL serviceUrl;
	
	private static ViHostConnectionManager instance; 
	
	private HostSystem hostInstance;
	
	private static final Logger LOGGER = Logger.getLogger (ViHostConnectionManager.class);
	
	
	/**
	 * Return the singleton instance 
	 * @return
	 */
	public static ViHostConnectionManager getInstance() throws Exception {
		if (instance==null) {
			if (CONFIG_HOST!=null && CONFIG_PASSWD!=null && CONFIG_USER!=null) {
				instance = new ViHostConnectionManager(CONFIG_HOST, CONFIG_USER, CONFIG_PASSWD);
			} else {
				throw new Exception("ViHostConnectionManager not configured");
			}
		}
		return instance;
	}
    
	
	/**
	 * Set-up the class to create the connection
	 * @param vim_host - ESX host url 
	 * @param user_name - login user 
	 * @param password - login password
	 */
	public static void configure(String vim_host,
	        				     String user_name, 
	        				     String password) {
		CONFIG_HOST=vim_host;
		CONFIG_USER=user_name;
		CONFIG_PASSWD=password;
	}
	
	
	/**
     * HTTPS is the default for the service URL and is highly recommended
     * @param vim_host - ESX host url
     * @param user_name - login user
     * @param password - login password
     * @throws Exception
     */
	private ViHostConnectionManager(String vim_host,
								    String user_name, 
								    String password) throws Exception {
    	LOGGER.debug("Opening vsphere api connection");
    	LOGGER.debug("Establishing connection with the web service port on the server: " + vim_host +" "+user_name);    	 
		LOGGER.debug("Retrieving service context");
		
		serviceUrl = new URL(vim_host);    
		serviceInstance = new ServiceInstance(serviceUrl, user_name, password, false);
    	initHostSystem();
    	LOGGER.debug("ViHostConnectionManager successfully constructed. Connection opened and cached for future use");
	}

	/**
	 * Retrieves the appropriate HOSTSYSTEM MANAGED ENTITY (there should just be one in a standalone ESX server).
	 * If more are found then a message will be logged. The code will just take the first one. The objective of
	 * of this to gain access to the first HostSystem 
	 */
	private void initHostSystem() {
    	ManagedEntity[] mes = getManagedEntities("HostSystem");
    	if (mes !=null && mes.length >0) {
    		hostInstance=(HostSystem)mes[0]; //by default take the first HostSystem found - though there should only be one in a standalone ESX server    			
    		if (mes.length>1) {
    			LOGGER.debug(mes.length+" HOST SYSTEMs found");
    		}
    	} else {
    		LOGGER.debug("No HOST SYSTEM found");
    	}
	}

    /**
     * Retrieve a set of managed entities for the specified type
     * @param type 
     * @return ManagedEntity[]
     */        
	public ManagedEntity[] getManagedEntities(String type) {
		Folder root = serviceInstance.getRootFolder();		
		ManagedEntity[] returnVal = null; 
		try {			
			returnVal = new InventoryNavigator(root).searchManagedEntities(type);
		} catch (InvalidProperty e) {
			e.printStackTrace();
		} catch (RuntimeFault e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return returnVal;
	}


	/**
	 * Return the HOST SYSTEM instance associated with the connection
	 * @return HostSystem
	 */
	public HostSystem getHostSystem() {
		return hostInstance;
	}

	
	/**
	 * Return the ServiceInstance object for this connection
	 * @return ServiceInstance
	 */
	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public static final boolean isIpAddress(String s){
		boolean retVal = false;		
		Matcher m = IP_ADDRESS_PATTERN.matcher(s);
		retVal = m.matches();		
		return retVal;
	}

	public void destroy() throws Exception {
		serviceInstance.getServerConnection().logout(); 
		instance=null;
	} 
	
}
