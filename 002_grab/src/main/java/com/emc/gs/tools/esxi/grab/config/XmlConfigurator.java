/*
 * Reads appConfig.xml from the context class loader and turns its entries into lists of
 * XmlAccessorConfigDetails for two kinds of accessor. getConfiguredCimAccessors builds one entry
 * per cim element from its nameSpace, className, outputFile and property children.
 * getConfiguredVimAccessors builds one entry per accessor element found inside vi elements. Each
 * method opens and parses the resource itself, so they share no state and can be called in any
 * order.
 */
package com.emc.gs.tools.esxi.grab.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlConfigurator {

	/**
	 * Entries come back in document order; the list is empty when the file has no cim element.
	 */
	public static List<XmlAccessorConfigDetails> getConfiguredCimAccessors() throws Exception{
		
		List<XmlAccessorConfigDetails> result = new ArrayList<XmlAccessorConfigDetails>(); 

		InputStream configFile = Thread.currentThread().getContextClassLoader().getResourceAsStream("appConfig.xml");
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc;
		try {
			doc = docBuilder.parse (configFile);
		} finally {
			// The stream is closed even when parsing throws, and the parse exception then reaches
			// the caller.
			configFile.close();
		}
		
		// normalize text representation
		doc.getDocumentElement ().normalize ();
				
		NodeList listOfCims = doc.getElementsByTagName("cim");

		for(int i=0; i<listOfCims.getLength() ; i++){

			Node cimConfig = listOfCims.item(i);
			
			NodeList namespaceNl = ((Element)cimConfig).getElementsByTagName("nameSpace");
			NodeList classNameNl = ((Element)cimConfig).getElementsByTagName("className");
			NodeList outputFileNl = ((Element)cimConfig).getElementsByTagName("outputFile");
			NodeList propNl = ((Element)cimConfig).getElementsByTagName("properties");
			// Only the first properties element is used, and its property descendants become props
			// in document order, so property elements a then b give {"a","b"}.
			NodeList propsNl = ((Element)propNl.item(0)).getElementsByTagName("property");
			
			// Only the first match of each tag is read, trimmed of surrounding whitespace;
			// getElementsByTagName matches nested descendants too, not just direct children.
			String ns = namespaceNl.item(0).getTextContent().trim();
			String cn = classNameNl.item(0).getTextContent().trim();
			String on = outputFileNl.item(0).getTextContent().trim();
			
			String[] props = new String[propsNl.getLength()];
			
			
			for(int x=0; x<propsNl.getLength(); x++){
								
				String prop = propsNl.item(x).getTextContent().trim();
				props[x] = prop;
			}
			
			result.add(new XmlAccessorConfigDetails(ns, cn, on, props));
			
		}
		
		
		return result;	
	}

	
	public static List<XmlAccessorConfigDetails> getConfiguredVimAccessors() throws Exception{
		
		
		List<XmlAccessorConfigDetails> result = new ArrayList<XmlAccessorConfigDetails>(); 

		InputStream configFile = Thread.currentThread().getContextClassLoader().getResourceAsStream("appConfig.xml");
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc;
		try {
			doc = docBuilder.parse (configFile);
		} finally {
			configFile.close();
		}
		
		// normalize text representation
		doc.getDocumentElement ().normalize ();
				
		NodeList listOfVi = doc.getElementsByTagName("vi");
		
		for(int i=0; i<listOfVi.getLength() ; i++){

			
			Node viConfig = listOfVi.item(i);
			
			// Accessors from every vi element go into one flat list, so two vi elements with two
			// accessors each give four entries.
			NodeList accessors = ((Element)viConfig).getElementsByTagName("accessor");
			
			for(int x=0; x<accessors.getLength(); x++){
				
				Node accessorCfg = accessors.item(x);
				
				NodeList classNl = ((Element)accessorCfg).getElementsByTagName("class");
				NodeList outputFileNl = ((Element)accessorCfg).getElementsByTagName("outputFile");	
				NodeList valuesOnly = ((Element)accessorCfg).getElementsByTagName("ouputValuesOnly");				
				
				
				String cn = classNl.item(0).getTextContent().trim();
				String on = outputFileNl.item(0).getTextContent().trim();
				boolean vo = false;
				
				// ouputValuesOnly is optional: without it vo stays false, and with it only the
				// exact trimmed text true sets it, so True leaves it false.
				if(null!=valuesOnly && null!=valuesOnly.item(0)){
					vo = "true".equals(valuesOnly.item(0).getTextContent().trim());
				}
				
				// Only the class name, output file and values-only flag are filled; the other
				// three constructor arguments are passed as null.
				result.add(new XmlAccessorConfigDetails(cn, null, null,
						                                on,null, vo));
			}
			
		}
		
		return result;
	}
	
}
