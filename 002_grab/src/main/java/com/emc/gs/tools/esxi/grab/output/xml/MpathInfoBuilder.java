/*
 * Lists multipath state as one mpathDetails element per indexed entry under host/mpathInfo. It
 * walks indices from 0 upward, reading ten HostMultipathStateInfo fields for each one. It stops at
 * the first index whose MpathRuntime entry is missing.
 */
package com.emc.gs.tools.esxi.grab.output.xml;

import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MpathInfoBuilder extends NodeBuilder {

	public MpathInfoBuilder(Map<String, String> data) {
		super(data);
	}

	@Override
	public void buildXml(Document doc) {
		// Get or create the mpath container element
		Element el = DocumentHelper.makeElement(doc.getRootElement(),
				"host/mpathInfo");

		// The runtime field alone decides whether an index exists. With entries 0, 1 and 2
		// present, the loop adds three elements and ends when index 3 returns null. A gap at index
		// 1 would also hide index 2.
		boolean hasMore = true;
		int counter = 0;
		while (hasMore) {
			// Read one device
			String runtime = getField("HostMultipathStateInfo", "MpathRuntime",
					counter);
			if (runtime != null) {
				// Building device details
				Element mpathDetails = DocumentHelper
						.createElement("mpathDetails");

				DocumentHelper.makeElement(mpathDetails, "runtime").setText(
						runtime);

				// The remaining fields are read at the same index with no presence check of their
				// own; only runtime is checked.
				String device = getField("HostMultipathStateInfo",
						"MpathDeviceName", counter);
				DocumentHelper.makeElement(mpathDetails, "device").setText(
						device);

				String state = getField("HostMultipathStateInfo", "MpathState",
						counter);
				DocumentHelper.makeElement(mpathDetails, "state").setText(state);

				String adapter = getField("HostMultipathStateInfo",
						"MpathAdapter", counter);
				DocumentHelper.makeElement(mpathDetails, "adapter").setText(
						adapter);

				String chnl = getField("HostMultipathStateInfo",
						"MpathChannel", counter);
				DocumentHelper.makeElement(mpathDetails, "channel").setText(
						chnl);

				String target = getField("HostMultipathStateInfo",
						"MpathTarget", counter);
				DocumentHelper.makeElement(mpathDetails, "target").setText(
						target);

				String lun = getField("HostMultipathStateInfo", "MpathLun",
						counter);
				DocumentHelper.makeElement(mpathDetails, "lun").setText(lun);

				String plugin = getField("HostMultipathStateInfo",
						"MpathPlugin", counter);
				DocumentHelper.makeElement(mpathDetails, "plugin").setText(
						plugin);

				String adapterTransport = getField("HostMultipathStateInfo",
						"MpathAdapterTransport", counter);
				DocumentHelper.makeElement(mpathDetails, "adapterTransport")
						.setText(adapterTransport);

				String targetTransport = getField("HostMultipathStateInfo",
						"MpathTargettransport", counter);
				DocumentHelper.makeElement(mpathDetails, "targetTransport")
						.setText(targetTransport);

				// Each detail element is built detached and attached to the container only once
				// all its children are set.
				el.add(mpathDetails);

				// Increment counter
				counter++;
			} else {
				hasMore = false;
			}
		}
	}

}
