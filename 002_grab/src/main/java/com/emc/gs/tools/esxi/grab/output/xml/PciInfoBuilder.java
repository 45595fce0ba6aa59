/*
 * Lists PCI devices as pciDetails elements under host/pciInfo, reading the Bus, id, Function and
 * Name entries of PciDeviceInfo for indices 0 upward.
 */
package com.emc.gs.tools.esxi.grab.output.xml;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PciInfoBuilder extends NodeBuilder {

	public PciInfoBuilder(Map<String, String> data) {
		super(data);
	}

	@Override
	public void buildXml(Document doc) {
		// Get or create the PCI container element
		Element el = DocumentHelper
				.makeElement(doc.getRootElement(), "host/pciInfo");

		boolean hasMoreDevices = true;
		int deviceCounter = 0;
		while (hasMoreDevices) {
			// Read device details
			String bus = getField("PciDeviceInfo", "Bus", deviceCounter);
			// Bus presence decides whether an index exists, and the walk ends at the first index
			// with no Bus entry. Entries 0 to 4 give five elements, while a missing index 2 would
			// stop the walk after two.
			if (bus != null) {
				// Building device details
				Element pciDetails = DocumentHelper
						.createElement("pciDetails");

				// Read other details
				String device = getField("PciDeviceInfo", "id", deviceCounter);
				String function = getField("PciDeviceInfo", "Function",
						deviceCounter);
				String pci = getField("PciDeviceInfo", "Name", deviceCounter);

				DocumentHelper.makeElement(pciDetails, "pciBus").setText(bus);
				DocumentHelper
						.makeElement(pciDetails, "pciDevice")
						.setText(device);
				DocumentHelper.makeElement(pciDetails, "pciFunction").setText(
						function);
				DocumentHelper.makeElement(pciDetails, "pci").setText(pci);

				el.add(pciDetails);

				// Increment counter
				deviceCounter++;
			} else {
				hasMoreDevices = false;
			}
		}
	}
}
