/*
 * Keeps customer contact details in a properties file named customer.profile. The file is created
 * empty if it is missing and then loaded when the object is built. Five contact fields live in the
 * Properties object and are written back by store(). The service request number is held only in a
 * field and is never stored. askUserForProfileDetails asks on the console only for values that are
 * still empty, so values read from the file are not asked for again. store() must follow for new
 * answers to persist, and copyCustomerProfileToDirectory copies the file as last written.
 */
package com.emc.gs.tools.esxi.grab.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CustomerProfile {
	private static final Logger LOGGER = Logger.getLogger(CustomerProfile.class);
	/**
	 * A relative path, so it resolves against the JVM's working directory.
	 */
	public static final File CUSTOMER_PROFILE_FILE = new File("customer.profile");
	private static final String PROPERTY_PARTY_NUM = "PARTY_NUMBER";
	private static final String PROPERTY_CUSTOMER = "CUSTOMER_ID";
	private static final String PROPERTY_CUSTOMER_CONTACT = "CONTACT_ID";
	private static final String PROPERTY_PHONE = "CONTACTPHONE_ID";
	private static final String PROPERTY_EMAIL = "EMAIL_ID";

	public static final String DEFAULT_SERVICE_REQUEST_NUM = "0000000000";
	public static final int MAX_SERVICE_REQUEST_NUM_LENGTH = 12;
	/**
	 * String.matches tests the whole string, so this accepts 1 to 12 digits only; "12a", an empty
	 * string or 13 digits all fail.
	 */
	private static final String REGULAR_EXPRESSION_VALID_SERVICE_REQUEST = "[1234567890]{1,12}";
	public static final String ERROR_SERVICE_REQUEST_NUM_INVALID = "Invalid Service Request Number, must be max "
			+ MAX_SERVICE_REQUEST_NUM_LENGTH +" digit numeric: ";
	public static final String INFO_SERVICE_REQUEST_NUM_INVALID = "Using Default Service Request Number: "
			+ DEFAULT_SERVICE_REQUEST_NUM;

	
	private static final String PROMPT_PREFIX = "Please Enter ";
	private static final String PARTY_NUM = "Customer Party Number (Site ID): ";
	private static final String CUSTOMER = "Customer Company Name: ";
	private static final String CUSTOMER_CONTACT = "Customer Contact Name: ";
	private static final String PHONE = "Customer Contact Phone Number: ";
	private static final String EMAIL = "Customer Contact Email Address: ";
	private static final String SERVICE_REQ_NUM = "Service Request Number: ";
	private final Properties properties;
	private String serviceRequestNumber;

	/**
	 * Creation and load failures are logged rather than thrown, so construction always succeeds,
	 * possibly with empty properties.
	 */
	public CustomerProfile() {
		if (!CUSTOMER_PROFILE_FILE.exists()) {
			try {
				CUSTOMER_PROFILE_FILE.createNewFile();

			} catch (IOException e) {
				LOGGER.error("Unable to create file: " + CUSTOMER_PROFILE_FILE.getName(), e);
			}
		}
		properties = new Properties();
		try {
			// If the file could not be created, this throws IllegalArgumentException, which the
			// catch below logs.
			loadFromProfileFile(CUSTOMER_PROFILE_FILE);
		} catch (Exception e) {
			LOGGER.error("Unable to load customer profile file", e);
		}
	}

	/**
	 * Properties.load adds the file's entries to the current set, and the stream is closed in
	 * finally even if loading throws.
	 */
	private void loadFromProfileFile(File customerProfileFile) throws IOException {
		if (!customerProfileFile.exists()) {
			throw new IllegalArgumentException("Customer Profile File must exist");
		}
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(customerProfileFile);
			properties.load(inputStream);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Prints each label followed by its value, or a bare line break when a value is missing; the
	 * service request line shows the default number when none was set.
	 */
	public void printToSystemOut() {
		printPropertyToSystemOut(PARTY_NUM, getPartyNumber());
		printPropertyToSystemOut(CUSTOMER, getCustomer());
		printPropertyToSystemOut(CUSTOMER_CONTACT, getContactName());
		printPropertyToSystemOut(PHONE, getContactPhone());
		printPropertyToSystemOut(EMAIL, getContactEmail());
		printPropertyToSystemOut(SERVICE_REQ_NUM, getServiceRequestNumber());
	}

	private void printPropertyToSystemOut(String name, String value) {
		System.out.print(name);
		if (value != null) {
			System.out.println(value);
		} else {
			System.out.println();
		}
	}

	/**
	 * Each prompt appears only while the current value is null or empty. An empty reply leaves the
	 * value unset, so the next call asks again.
	 */
	public void askUserForProfileDetails() {
		Scanner in = new Scanner(System.in);

		if (isEmpty(getPartyNumber())) {
			System.out.print(PROMPT_PREFIX + PARTY_NUM);
			String nextLine = in.nextLine();
			if (!(isEmpty(nextLine))) {
				setPartyNumber(nextLine);
			}
		}
		if (isEmpty(getCustomer())) {
			System.out.print(PROMPT_PREFIX + CUSTOMER);
			String nextLine = in.nextLine();
			if (!(isEmpty(nextLine))) {
				setCustomer(nextLine);
			}
		}
		if (isEmpty(getContactName())) {
			System.out.print(PROMPT_PREFIX + CUSTOMER_CONTACT);
			String nextLine = in.nextLine();
			if (!(isEmpty(nextLine))) {
				setContactName(nextLine);
			}
		}
		if (isEmpty(getContactPhone())) {
			System.out.print(PROMPT_PREFIX + PHONE);
			String nextLine = in.nextLine();
			if (!(isEmpty(nextLine))) {
				setContactPhone(nextLine);
			}
		}
		if (isEmpty(getContactEmail())) {
			System.out.print(PROMPT_PREFIX + EMAIL);
			String nextLine = in.nextLine();
			if (!(isEmpty(nextLine))) {
				setContactEmail(nextLine);
			}
		}
		// This checks the field, not the getter, because the getter never returns null and would
		// suppress the prompt.
		if (serviceRequestNumber == null) {
			System.out.print(PROMPT_PREFIX + SERVICE_REQ_NUM);
			String nextLine = in.nextLine();
			if (!(isEmpty(nextLine))) {
				// Input that is not valid is reset to null by the setter, so the default number is
				// reported afterwards.
				setServiceRequestNumber(nextLine);
			}
		}
	}

	private boolean isEmpty(String strToCheck) {
		return strToCheck == null || strToCheck.isEmpty();
	}

	/**
	 * Rewrites the whole file from the current properties with no header comment; I/O errors are
	 * only logged.
	 */
	public void store() {
		try {
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(CUSTOMER_PROFILE_FILE);
				properties.store(outputStream, null);
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}
		} catch (Exception e) {
			LOGGER.error("Unable to save customer profile file", e);
		}
	}

	/**
	 * Copies the file as it stands on disk, so unsaved changes are not included; a failure is
	 * logged, not thrown.
	 */
	public static void copyCustomerProfileToDirectory(File destDir) {
		try {
			FileUtils.copyFileToDirectory(CUSTOMER_PROFILE_FILE, destDir);
		} catch (Exception e) {
			LOGGER.error("Failed To copy " + CUSTOMER_PROFILE_FILE.getName() + " File to " + destDir.getName(), e);
		}
	}

	public String getPartyNumber() {
		return properties.getProperty(PROPERTY_PARTY_NUM);
	}

	public void setPartyNumber(String partyNumber) {
		properties.setProperty(PROPERTY_PARTY_NUM, partyNumber);
	}

	public String getCustomer() {
		return properties.getProperty(PROPERTY_CUSTOMER);
	}

	public void setCustomer(String customer) {
		properties.setProperty(PROPERTY_CUSTOMER, customer);
	}

	public String getContactName() {
		return properties.getProperty(PROPERTY_CUSTOMER_CONTACT);
	}

	public void setContactName(String contactName) {
		properties.setProperty(PROPERTY_CUSTOMER_CONTACT, contactName);
	}

	public String getContactPhone() {
		return properties.getProperty(PROPERTY_PHONE);
	}

	public void setContactPhone(String contactPhone) {
		properties.setProperty(PROPERTY_PHONE, contactPhone);
	}

	public String getContactEmail() {
		return properties.getProperty(PROPERTY_EMAIL);
	}

	public void setContactEmail(String contactEmail) {
		properties.setProperty(PROPERTY_EMAIL, contactEmail);
	}

	public String getServiceRequestNumber() {
		if (serviceRequestNumber == null) {
			return DEFAULT_SERVICE_REQUEST_NUM;
		}
		return serviceRequestNumber;
	}


	/**
	 * A non-null value that does not match the pattern is reported on the console and in the log,
	 * then replaced by null. For example, "ABC123" leaves the field null, so the getter returns
	 * "0000000000". Passing null clears the number.
	 */
	public void setServiceRequestNumber(String serviceRequestNumber) {
		if (serviceRequestNumber != null && !serviceRequestNumber.matches(REGULAR_EXPRESSION_VALID_SERVICE_REQUEST)) {
			System.out.println();
			System.out.println(ERROR_SERVICE_REQUEST_NUM_INVALID + serviceRequestNumber);
			System.out.println(INFO_SERVICE_REQUEST_NUM_INVALID);
			LOGGER.error(ERROR_SERVICE_REQUEST_NUM_INVALID + serviceRequestNumber);
			LOGGER.info(INFO_SERVICE_REQUEST_NUM_INVALID);
			System.out.println();
			serviceRequestNumber = null;
		}
		this.serviceRequestNumber = serviceRequestNumber;
	}
}
