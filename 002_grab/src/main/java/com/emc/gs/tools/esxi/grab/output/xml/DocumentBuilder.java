/*
 * Turns a flat string map of collected host data into one XML file. build creates an empty
 * document and adds the grabInfo root. It then runs six section builders in a fixed order over the
 * same document and map, each adding its part under host. serializeDoc then writes the result
 * pretty-printed as UTF-8.
 */
package com.emc.gs.tools.esxi.grab.output.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class DocumentBuilder {

	private static final Logger LOGGER = Logger
			.getLogger(DocumentBuilder.class);

	/**
	 * The same map reference is handed to every section builder, which only read from it.
	 */
	protected Map<String, String> data;

	public DocumentBuilder(Map<String, String> data) {
		this.data = data;
	}

	public void build(File file) {
		LOGGER.debug("Start Building XML Document");

		Document document = DocumentHelper.createDocument();
		LOGGER.debug("Building XML Document, DOM Document Created");

		// The dump of every entry is guarded, so the loop is skipped entirely unless debug logging
		// is on.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Data Map size is " + data.size());
			LOGGER.debug("Data Start");
			for (Map.Entry<String, String> entry : data.entrySet()) {
				LOGGER.debug("Key:" + entry.getKey() + "::Value:"
						+ entry.getValue());
			}
			LOGGER.debug("Data End");
		}

		LOGGER.debug("Adding Grab Info Element");
		// The root must exist before any builder runs, because each one starts from
		// getRootElement.
		document.addElement("grabInfo",
				"http://emc.com/it/enterprise/ws/gs/vmheat/v1");

		LOGGER.debug("Adding Host Info Elements");
		NodeBuilder builder = new HostInfoBuilder(data);
		builder.buildXml(document);

		LOGGER.debug("Adding CPU Info Elements");
		builder = new CpuInfoBuilder(data);
		builder.buildXml(document);

		LOGGER.debug("Adding ESX Details Elements");
		builder = new EsxDetailsBuilder(data);
		builder.buildXml(document);

		LOGGER.debug("Adding PCI Info Elements");
		builder = new PciInfoBuilder(data);
		builder.buildXml(document);

		LOGGER.debug("Adding Network Info Elements");
		builder = new NetworkInfoBuilder(data);
		builder.buildXml(document);

		LOGGER.debug("Adding MPATH Info Elements");
		builder = new MpathInfoBuilder(data);
		builder.buildXml(document);

		// A write failure is logged here and not thrown further, so a caller of build gets no sign
		// that the file is missing or incomplete.
		try {
			serializeDoc(document, file);
		} catch (IOException e) {
			LOGGER.error("Error generating XML", e);
		}

		LOGGER.debug("End Building XML Document");
	}

	protected void serializeDoc(Document document, File file)
			throws IOException {
		// Pretty print the document to the file
		LOGGER.debug("Serializing Document Start");

		OutputStream out = new FileOutputStream(file);

		OutputFormat outformat = OutputFormat.createPrettyPrint();
		outformat.setEncoding("UTF-8");

		XMLWriter writer = new XMLWriter(out, outformat);
		// The writer is closed after a successful flush and again in finally, so the stream is
		// released even when write throws; the caught error is logged and rethrown to build.
		try {
			writer.write(document);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			LOGGER.error("Serializing Document", e);
			throw e;
		} finally {
			writer.close();
		}

		LOGGER.debug("Serializing Document End");
	}

}
