/*
 * Base class for the section builders: it holds the shared data map, three getField lookups and a
 * build helper that writes one leaf value at a path. The two- and three-argument getField forms
 * turn an accessor, a key and optionally an index into the map key through
 * VsphereAccessorNamingStrategy. The one-argument form uses the key exactly as given.
 */
package com.emc.gs.tools.esxi.grab.output.xml;

import com.emc.gs.tools.esxi.grab.output.VsphereAccessorNamingStrategy;

import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class NodeBuilder {

	protected Map<String, String> data;
	protected static final String NOT_APPLICATBLE = "NotApplicatbleToESXi";

	private static final String NOT_AVAILABLE = "Not-Available";

	public NodeBuilder(Map<String, String> data) {
		this.data = data;
	}

	public abstract void buildXml(Document doc);

	private static final Logger LOGGER = Logger.getLogger(NodeBuilder.class);

	protected String getField(String accessor, String key) {
		VsphereAccessorNamingStrategy ns = new VsphereAccessorNamingStrategy(
				accessor);
		String dataMapKey = ns.format(key);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("DataMapKey:" + dataMapKey + " for accessor:"
					+ accessor + " key:" + key);
		}
		return data.get(dataMapKey);
	}

	protected String getField(String accessor, String key, int count) {
		VsphereAccessorNamingStrategy ns = new VsphereAccessorNamingStrategy(
				accessor);
		String dataMapKey = ns.format(key, count);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("DataMapKey:" + dataMapKey + " for accessor:"
					+ accessor + " key:" + key + " count:" + count);
		}
		return data.get(dataMapKey);
	}

	protected String getField(String key) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("DataMapKey:" + key);
		}
		return data.get(key);
	}

	/**
	 * Paths are resolved from rootElement with dom4j's makeElement, which reuses existing elements
	 * along the path, so many calls share one host element. A null value is stored as
	 * Not-Available, so the element is always written.
	 */
	protected void build(Element rootElement, String value, String path) {
		Element el = DocumentHelper.makeElement(rootElement, path);
		if (value == null) {
			value = NOT_AVAILABLE;
		}
		el.setText(value);
	}

}
