package com.emc.gs.tools.esxi.grab.output;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.utils.AppUtils;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Responsible for archiving the results of a grab in an archive
 *
 */
public class GrabArchiver {

	static final Logger LOGGER = Logger.getLogger(GrabArchiver.class);
	
	/**
	 * Zip the folder into a file specified in the destination zip file
	 * argument
	 * 
	 * @param srcFolder
	 * @param destZipFile
	 * @param request
	 * @return true if the zip was successful false otherwise
	 */
	public static boolean zipGrabFolder(String srcFolder, String destZipFile, ExecutionRequest request) {
		UserMessage userFeedback = new UserMessage(request.isQuietSwitch());
		boolean result = true;
		userFeedback.println();
		userFeedback.infoMessage("Creating zip file", LOGGER, true); //$NON-NLS-1$
		ZipOutputStream zip = null;
		FileOutputStream fileWriter = null;

		try {
			fileWriter = new FileOutputStream(destZipFile);
			zip = new ZipOutputStream(fileWriter);
		} catch (Exception ex) {
			LOGGER.error("Error creating zip", ex); //$NON-NLS-1$
			result = false;
		}
		// add the contents of the source folder to the zip stream, placed
		// under the formatted folder name given as the first parameter
		try {
			addFolderToZip(formatFolderName(request), srcFolder, zip, true, request.isQuietSwitch());
		} catch (Exception ex) {
			result = false;
		}
		try {
			zip.flush();
			zip.close();
			fileWriter.close();
		} catch (Exception ex) {
			LOGGER.error("Error creating zip file", ex); //$NON-NLS-1$
			result = false;
		}
		userFeedback.println();
		return result;
	}

	/**
	 * Add a particular file to the zip stream
	 * 
	 * @param path
	 * @param srcFile
	 * @param zip
	 * @param quietLogging
	 */
	private static void addToZip(String path, String srcFile, ZipOutputStream zip, boolean quietLogging) throws IOException {
		File folder = new File(srcFile);
		if (folder.isDirectory()) {
			addFolderToZip(path, srcFile, zip, false, quietLogging);
		} else {
			LOGGER.debug("Adding file " + srcFile + " to zip"); //$NON-NLS-1$ //$NON-NLS-2$
			byte[] buf = new byte[1024];
			try {
				FileInputStream in = new FileInputStream(srcFile);
				zip.putNextEntry(new ZipEntry(path + "/" + folder.getName())); //$NON-NLS-1$
				int len;
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
				in.close();
			} catch (Exception ex) {
				LOGGER.error("Error adding folder to zip", ex); //$NON-NLS-1$
				throw ex;
			}
		}
	}

	/**
	 * add all files in this folder to zip stream. This is recursive through
	 * directories
	 * 
	 * @param path
	 * @param srcFolder
	 * @param zip
	 * @param contentsOnly
	 * @param quietLogging
	 */
	private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip, boolean contentsOnly, boolean quietLogging) throws IOException {
		UserMessage userFeedback = new UserMessage(quietLogging);
		File folder = new File(srcFolder);
		String[] fileList = folder.list();
		try {
			for (String file : fileList) {
				userFeedback.infoMessage(".", null, false);
				String fldr = path + "/" + folder.getName(); //$NON-NLS-1$
				if (contentsOnly) {
					fldr = path;
				}
				addToZip(fldr, srcFolder + "/" + file, zip, quietLogging);
			}
		} catch (Exception ex) {
			LOGGER.error("Error adding sub folder. path:" + path + " srcFolder:" + srcFolder + "  to zip", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw ex;
		}
	}

	/**
	 * Create zip version of folder
	 * 
	 * @param grabFolder
	 * @param request
	 */
	public static void zipFolder(File grabFolder, ExecutionRequest request) throws IOException {
		File targetZipFile = new File(grabFolder.getParentFile(), formatZipFileName(request));
		if (!GrabArchiver.zipGrabFolder(grabFolder.getAbsolutePath(), targetZipFile.getAbsolutePath(), request)) {
			// The folder is left in place, so nothing collected is lost.
			throw new IOException("Failed to create " + targetZipFile.getAbsolutePath());
		}
		LOGGER.info("deleting folder " + grabFolder.getAbsolutePath()); //$NON-NLS-1$
		AppUtils.deleteRecursiveWithCmd(grabFolder, request.isQuietSwitch());
	}
	
	/**
	 * @param request
	 * @return formatted zip file name
	 */
	protected static String formatZipFileName(ExecutionRequest request) {
		// create a target zip file
		StringBuffer targetFileName = new StringBuffer();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss"); //$NON-NLS-1$
		String date = formatter.format(new Date());

		if (request.getResolvedHostName() != null) {
			targetFileName.append(request.getResolvedHostName());
		} else {
			targetFileName.append(request.getHost());
		}
		targetFileName.append("_"); //$NON-NLS-1$
		targetFileName.append(date);
		targetFileName.append("_ESXi_emcgrab_full"); //$NON-NLS-1$

		// The following code is trying to add to the zip
		// File name additional information in case it is available

		// add service request number
		String serviceRequestNumber = request.getCustomerProfile().getServiceRequestNumber();
		if (serviceRequestNumber != null) {
			targetFileName.append("_CC" + serviceRequestNumber); //$NON-NLS-1$
		}

		targetFileName.append(".zip"); //$NON-NLS-1$

		return targetFileName.toString();
	}

	/**
	 * @param request
	 * @return formatted folder name
	 */
	protected static String formatFolderName(ExecutionRequest request) {
		// create the folder name used inside the zip file
		StringBuffer folderName = new StringBuffer();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss"); //$NON-NLS-1$
		String date = formatter.format(new Date());

		// add service request number
		String serviceRequestNumber = request.getCustomerProfile().getServiceRequestNumber();
		if (serviceRequestNumber != null) {
			folderName.append("CC" + serviceRequestNumber); //$NON-NLS-1$
			folderName.append("-");
		}
		
		if (request.getResolvedHostName() != null) {
			folderName.append(request.getResolvedHostName());
		} else {
			folderName.append(request.getHost());
		}
		folderName.append("-"); //$NON-NLS-1$
		folderName.append(date);

		return folderName.toString();
	}

}
