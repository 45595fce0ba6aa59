/*
 * Describes the host's physical NICs under host/networkInfo/networkInterfaces. buildXml calls only
 * generateNetworkInterfacesNode, which walks PNic indices from 0 and stops at the first index with
 * no Device entry. For each NIC it reads link speed and the PCI id. It then resolves the
 * manufacturer through getVendor, which scans the indexed PciDeviceInfo entries for the same id.
 */
package com.emc.gs.tools.esxi.grab.output.xml;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class NetworkInfoBuilder extends NodeBuilder {

	/**
	 * Manufacturer text used when a NIC has no PCI id, or when no PciDeviceInfo entry carries that
	 * id.
	 */
	public static final String UNKNOWN_VENDOR = "Unknown";

	public NetworkInfoBuilder(Map<String, String> data) {
		super(data);
	}

	@Override
	public void buildXml(Document doc) {
		generateNetworkInterfacesNode(doc);
	}

	/**
	 * Builds one localAreaNetwork element per PNic index under host/networkInfo/localAreaNetworks,
	 * grouping children under networkAndIp, rxStatistics and txStatistics. It stops at the first
	 * missing device.
	 */
	@SuppressWarnings("unused")
	private void generateLanNodes(Document doc) {
		// Get or create the LAN container element
		Element el = DocumentHelper.makeElement(doc.getRootElement(),
				"host/networkInfo/localAreaNetworks");

		boolean hasMoreDevices = true;
		int deviceCounter = 0;
		while (hasMoreDevices) {
			// Read one device
			String dev = getField("NetworkInfo", "PNic" + deviceCounter
					+ "Device");
			if (dev != null) {
				// Building device details
				Element lan = DocumentHelper.createElement("localAreaNetwork");

				// Network and IP
				DocumentHelper.makeElement(lan, "networkAndIp/networkDevice")
						.setText(dev);
				DocumentHelper.makeElement(lan, "networkAndIp/status").setText(
						dev);
				DocumentHelper.makeElement(lan, "networkAndIp/mtu").setText(dev);
				DocumentHelper.makeElement(lan, "networkAndIp/metric").setText(
						dev);
				DocumentHelper.makeElement(lan, "networkAndIp/address").setText(
						dev);
				DocumentHelper.makeElement(lan, "networkAndIp/netMask")
						.setText(dev);

				// RX Statistics
				DocumentHelper.makeElement(lan, "rxStatistics/rxPackets")
						.setText(dev);
				DocumentHelper.makeElement(lan, "rxStatistics/rxErrs").setText(
						dev);
				DocumentHelper
						.makeElement(lan, "rxStatistics/rxDrop").setText(dev);
				DocumentHelper.makeElement(lan, "rxStatistics/frames").setText(
						dev);

				// TX Statistics
				DocumentHelper.makeElement(lan, "txStatistics/txPackets")
						.setText(dev);
				DocumentHelper.makeElement(lan, "txStatistics/txErrs").setText(
						dev);
				DocumentHelper
						.makeElement(lan, "txStatistics/txDrop").setText(dev);
				DocumentHelper.makeElement(lan, "txStatistics/carrier").setText(
						dev);
				DocumentHelper.makeElement(lan, "txStatistics/collisions")
						.setText(dev);

				el.add(lan);

				// Increment counter
				deviceCounter++;
			} else {
				hasMoreDevices = false;
			}

		}
	}

	private void generateNetworkInterfacesNode(Document doc) {
		// Get or create the network interfaces container element
		Element el = DocumentHelper.makeElement(doc.getRootElement(),
				"host/networkInfo/networkInterfaces");

		boolean hasMoreDevices = true;
		int deviceCounter = 0;
		// The index is built into the key string, as in PNic0Device then PNic1Device, rather than
		// passed as getField's count. With PNic0 and PNic1 present, PNic2Device returns null and
		// the loop ends after two interfaces.
		while (hasMoreDevices) {
			// Read one device
			String dev = getField("NetworkInfo", "PNic" + deviceCounter
					+ "Device");
			if (dev != null) {
				// Building device details
				Element netInterface = DocumentHelper
						.createElement("networkInterface");

				// Read other details
				String speed = getField("NetworkInfo", "PNic" + deviceCounter
						+ "LinkSpeed");
				String pciBus = getField("NetworkInfo", "PNic" + deviceCounter
						+ "Pci");

				String pciDev = getField("NetworkInfo", "PNic" + deviceCounter
						+ "Pci");

				String pciFun = getField("NetworkInfo", "PNic" + deviceCounter
						+ "Pci");

				String vendor = getVendor(pciBus);

				DocumentHelper.makeElement(netInterface, "networkDevice")
						.setText(dev);
				// The speed element is left out when the value is null or empty, unlike the other
				// children, so consumers must treat it as optional.
				if (speed != null && !speed.equals("")) {
					DocumentHelper.makeElement(netInterface, "speed").setText(
							speed);
				}

				DocumentHelper.makeElement(netInterface, "nicManufacturer")
						.setText(vendor);
				DocumentHelper.makeElement(netInterface, "pciBus").setText(
						pciBus);
				DocumentHelper.makeElement(netInterface, "pciDevice").setText(
						pciDev);
				DocumentHelper.makeElement(netInterface, "pciFunction").setText(
						pciFun);

				el.add(netInterface);

				// Increment counter
				deviceCounter++;
			} else {
				hasMoreDevices = false;
			}

		}
	}

	@SuppressWarnings("unused")
	private String getDuplexInfo(String device) {

		String result = null;
		boolean foundDevice = false;
		int counter = 0;
		while (foundDevice == false) {
			// Get the next PCI device
			String pciDeviceId = getField("VMWARE_EthernetPort", "DeviceID",
					counter);
			if (pciDeviceId != null) {
				if (device.equals(pciDeviceId.replace("\"", ""))) {
					foundDevice = true;
					result = getField("VMWARE_EthernetPort", "FullDuplex",
							counter);
				}
			}
			counter++;
		}
		return result;
	}

	private String getVendor(String pciId) {
		// A null or blank id returns Unknown at once, without scanning.
		if (pciId == null || pciId.trim().isEmpty()) {
			return UNKNOWN_VENDOR;
		}

		String result = null;
		boolean foundPciDevice = false;
		int counter = 0;
		// The scan ends either at the break when the id list runs out, giving Unknown, or at a
		// match. For example, with ids at indices 0 and 1 and pciId equal to index 1's id, index 0
		// is passed over and the Vendor at index 1 becomes the result. A matched entry with no
		// Vendor value yields null rather than Unknown.
		while (foundPciDevice == false) {
			// Get the next PCI device
			String pciDeviceId = getField("PciDeviceInfo", "id", counter);
			if (pciDeviceId == null) {
				// No more PCI devices
				// Assume vendor is unknown for the current device
				result = UNKNOWN_VENDOR;
				break;
			} else {
				if (pciId.equals(pciDeviceId)) {
					// Found the device, get the manufacturer
					foundPciDevice = true;
					result = getField("PciDeviceInfo", "Vendor", counter);
				}
			}
			// Increment counter
			counter++;
		}
		return result;
	}

}
