/*
 * Fills host/esxDetails with server name, version, VM and HBA totals and two disk settings from
 * the data map. It uses the shared build helper, so every listed path appears in the output.
 */
package com.emc.gs.tools.esxi.grab.output.xml;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class EsxDetailsBuilder extends NodeBuilder {

	public EsxDetailsBuilder(Map<String, String> data) {
		super(data);
	}

	@Override
	public void buildXml(Document doc) {
		// doc root
		Element root = doc.getRootElement();

		build(root, getField("SystemInfo", "HostName"),
				"host/esxDetails/serverName");
		build(root, getField("ProductInfo", "FullName"),
				"host/esxDetails/serverVersion");
		// Fields with no data source are passed null and end up holding the Not-Available text.
		build(root, null, "host/esxDetails/totalNumberDevices");
		build(root, null, "host/esxDetails/totalNumberVmfs");
		build(root, getField("VirtualMachineInfo", "TotalNumberVm"),
				"host/esxDetails/totalNumberVm");
		build(root, null, "host/esxDetails/totalNumberDevicesWithNoVmfs");
		build(root, getField("HostBusAdapterInfo", "TotalHostBusAdaptor"),
				"host/esxDetails/totalNumberHbas");
		build(root, null, "host/esxDetails/totalNumberDevicesConnectedArrays");
		build(root, null, "host/esxDetails/totalNumberLocalDisk");
		build(root, null, "host/esxDetails/totalNumberFcDisk");
		build(root, null, "host/esxDetails/totalNumberIscsiDisk");
		// These two settings are looked up by their full map key, bypassing the accessor naming
		// that getField applies.
		build(root, data.get("HostConfigurationInfo-Disk.MaxLUN"),
				"host/esxDetails/maxLun");
		// These two paths get the fixed NOT_APPLICATBLE text rather than Not-Available, so readers
		// can tell the two cases apart.
		build(root, NOT_APPLICATBLE, "host/esxDetails/enableResignature");
		build(root, NOT_APPLICATBLE, "host/esxDetails/disallowSnapshotLun");
		build(root, data.get("HostConfigurationInfo-Disk.PathEvalTime"),
				"host/esxDetails/pathEvalTime");
		build(root, null, "host/esxDetails/delayOnBusy");
	}
}
