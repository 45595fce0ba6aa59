/*
 * Gathers details of every virtual machine returned by the connection manager into one ordered map
 * of output keys to string values. For each machine, getData records its name, UUID, configuration
 * file path and each extra configuration option, then calls three helpers that add datastore
 * names, disk layout files and virtual disk details to the same LinkedHashMap. The map keeps
 * insertion order, so the order of these calls is the order of the output. Keys come from the
 * inherited namingStrategy, numbered by a per-VM counter. A null-valued line-break entry follows
 * each machine, and the VM count is added last.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineFileLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class VirtualMachineInfo extends AbstractVsphereAccessor {
	/**
	 * Key stems handed to namingStrategy.format; CONFIG ends in a colon so each extra-config key
	 * reads as "Config:" followed by the option's own key.
	 */
	public static final String FILE_NAME = "FileName";
	public static final String SUMMARY = "Summary";
	public static final String LABEL = "Label";
	public static final String TOTAL_NUMBER_VM = "TotalNumberVm";
	public static final String CONFIG = "Config:";
	public static final String VM_PATH_NAME = "VmPathName";
	public static final String UUID = "Uuid";
	public static final String NAME = "Name";
	private final Logger LOGGER = Logger.getLogger(VirtualMachineInfo.class);

	public VirtualMachineInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly) {
		super(mgr, outputFile, valuesOnly);
	}

	@Override
	public Map<String, String> getData(ExecutionRequest request) throws Exception {
		Map<String, String> result = new LinkedHashMap<String, String>();
		LOGGER.debug("Getting vm info");
		// The entities are cast to VirtualMachine below, so the type name requested here must stay
		// "VirtualMachine".
		ManagedEntity[] vms = mgr.getManagedEntities("VirtualMachine");

		// Numbers machines from 0, and after the loop it equals the number processed, which is
		// what TOTAL_NUMBER_VM reports.
		int counter = 0;
		if (vms != null && vms.length > 0) {
			for (ManagedEntity entity : vms) {
				VirtualMachine vm = (VirtualMachine) entity;
				VirtualMachineConfigInfo cfg = vm.getConfig();
				String name = vm.getName();
				String uuid = cfg.getUuid();
				OptionValue[] options = cfg.getExtraConfig();
				VirtualMachineFileInfo fileInfo = cfg.getFiles();

				result.put(namingStrategy.format(NAME, counter), name);
				result.put(namingStrategy.format(UUID, counter), uuid);
				result.put(namingStrategy.format(VM_PATH_NAME, counter), fileInfo.getVmPathName());

				for (OptionValue option : options) {
					String key = option.getKey();
					// Concatenating with "" turns a null option value into the text "null" and any
					// other object into its toString result.
					String value = "" + option.getValue();
					result.put(namingStrategy.format(CONFIG + key, counter), value);
				}

				// The three helper calls write datastores, then layout files, then virtual disks,
				// and that order is what the output shows.
				getDataStoreInfo(vm, counter, result);
				getVmdkInfo(vm, counter, result);

				getVirtualDisks(cfg, counter, result);
				// The counter is raised before the break key is built, so the break after the
				// first machine (counter 0) is "LINEBREAK#1".
				counter++;

				result.put("LINEBREAK#" + counter, null);
			}
		} else {
			// With no machines, one message entry is written under the empty base name, and the
			// total below is "0".
			result.put(namingStrategy.format(""), "No VMs found");
		}
		result.put(namingStrategy.format(TOTAL_NUMBER_VM), "" + counter);
		return result;
	}

	/**
	 * Walks all hardware devices but numbers only VirtualDisk ones, from 0 within each VM; a
	 * second disk yields the stems "VirtualDisk1Label", "VirtualDisk1Summary" and
	 * "VirtualDisk1FileName", formatted with the VM counter.
	 */
	private void getVirtualDisks(VirtualMachineConfigInfo cfg, int counter, Map<String, String> result) {
		VirtualDevice[] devices = cfg.getHardware().getDevice();
		int diskCounter = 0;
		for (VirtualDevice device : devices) {
			if (device instanceof VirtualDisk) {
				VirtualDeviceBackingInfo backing = device.getBacking();
				// Backings that are not files, such as a raw disk, have no file name.
				String filename = backing instanceof VirtualDeviceFileBackingInfo ? ((VirtualDeviceFileBackingInfo) backing).getFileName() : null;
				String label = device.getDeviceInfo().getLabel();
				String summary = device.getDeviceInfo().getSummary();

				result.put(namingStrategy.format("VirtualDisk" + diskCounter + LABEL, counter), label);
				result.put(namingStrategy.format("VirtualDisk" + diskCounter + SUMMARY, counter), summary);
				result.put(namingStrategy.format("VirtualDisk" + diskCounter + FILE_NAME, counter), filename);
				diskCounter++;
			}
		}
	}

	/**
	 * Flattens the disk file layout. Two disks listing 2 and 1 files give the stems VM0VmdkFile,
	 * VM1VmdkFile and VM2VmdkFile, where the digit after "VM" is the file number, not the VM
	 * number.
	 */
	private void getVmdkInfo(VirtualMachine vm, int vmCounter, Map<String, String> result) {
		VirtualMachineFileLayout vml = vm.getLayout();
		VirtualMachineFileLayoutDiskLayout[] layouts = vml.getDisk();
		// Counts across all disks, so every file of the VM has a key of its own.
		int fileCounter = 0;
		for (VirtualMachineFileLayoutDiskLayout layout : layouts) {
			String[] files = layout.getDiskFile();
			for (String vmdkFile : files) {
				result.put(namingStrategy.format("VM" + fileCounter + "VmdkFile", vmCounter), vmdkFile);
				fileCounter++;
			}
		}
	}

	/**
	 * Unlike the other helpers, this one puts the VM counter into the key text and calls the
	 * one-argument format. A remote failure is logged and swallowed, so entries already written
	 * stay and the caller goes on with the same VM.
	 */
	private void getDataStoreInfo(VirtualMachine vm, int counter, Map<String, String> result) {
		try {
			Datastore[] datastores = vm.getDatastores();

			int dsCounter = 0;
			for (Datastore datastore : datastores) {
				DatastoreSummary dsSummary = datastore.getSummary();
				// Post-increment, so the first datastore gets index 0.
				result.put(namingStrategy.format("VM" + counter + "DataStore" + dsCounter++), dsSummary.getName());
			}
		} catch (InvalidProperty e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		} catch (RuntimeFault e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		} catch (RemoteException e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
	}
}
