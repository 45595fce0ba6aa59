/*
 * Stand-in for the SBLIM CIM client v1 class of this name, which no registry here serves.
 * EnumerateInstances only: a CIM-XML request (DMTF DSP0200/DSP0201) posted over HTTPS to the
 * namespace's address with Basic authentication, its VALUE.NAMEDINSTANCE answers read into
 * CIMObjects. The server's certificate is checked against the JVM's trust store.
 */
package org.sblim.wbem.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.sblim.wbem.cim.CIMNameSpace;
import org.sblim.wbem.cim.CIMObject;
import org.sblim.wbem.cim.CIMObjectPath;
import org.sblim.wbem.cim.CIMProperty;
import org.sblim.wbem.cim.CIMValue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CIMClient {

    /** The path CIM-XML servers take operations on. */
    private static final String CIMOM_PATH = "/cimom";

    private final CIMNameSpace nameSpace;
    private final String authorization;

    public CIMClient(CIMNameSpace nameSpace, UserPrincipal principal, PasswordCredential credential) {
        this.nameSpace = nameSpace;
        String userPassword = principal.getName() + ":" + new String(credential.getUserPassword());
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return an Enumeration of CIMObject, one for each instance of the path's class
     * @throws RuntimeException when the request fails or the server answers an ERROR
     */
    public Enumeration enumerateInstances(CIMObjectPath path) {
        try {
            Document answer = post("EnumerateInstances", enumerateInstancesRequest(path.getObjectName()));
            NodeList errors = answer.getElementsByTagName("ERROR");
            if (errors.getLength() > 0) {
                Element error = (Element) errors.item(0);
                throw new RuntimeException("CIM error " + error.getAttribute("CODE") + ": " + error.getAttribute("DESCRIPTION"));
            }
            Vector<CIMObject> result = new Vector<CIMObject>();
            NodeList instances = answer.getElementsByTagName("VALUE.NAMEDINSTANCE");
            for (int i = 0; i < instances.getLength(); i++) {
                result.add(toObject(child((Element) instances.item(i), "INSTANCE")));
            }
            return result.elements();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("EnumerateInstances of " + path.getObjectName() + " failed", e);
        }
    }

    /** Each request's connection is released once its answer is read, so nothing is left to free. */
    public void close() {
    }

    private String enumerateInstancesRequest(String className) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"1\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ>"
                + "<IMETHODCALL NAME=\"EnumerateInstances\"><LOCALNAMESPACEPATH>");
        for (String part : nameSpace.getNameSpace().split("/")) {
            xml.append("<NAMESPACE NAME=\"").append(escape(part)).append("\"/>");
        }
        // Only ClassName is sent, so the server applies the DSP0200 defaults for DeepInheritance,
        // LocalOnly, IncludeQualifiers and IncludeClassOrigin, and PropertyList is left out, so no
        // property filter is asked for.
        xml.append("</LOCALNAMESPACEPATH><IPARAMVALUE NAME=\"ClassName\"><CLASSNAME NAME=\"").append(escape(className))
                .append("\"/></IPARAMVALUE></IMETHODCALL></SIMPLEREQ></MESSAGE></CIM>");
        return xml.toString();
    }

    private Document post(String method, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(nameSpace.getUrl() + CIMOM_PATH).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/xml; charset=\"utf-8\"");
        connection.setRequestProperty("CIMOperation", "MethodCall");
        connection.setRequestProperty("CIMMethod", method);
        connection.setRequestProperty("CIMObject", URLEncoder.encode(nameSpace.getNameSpace(), "UTF-8"));
        connection.setRequestProperty("Authorization", authorization);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException("CIM server answered HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(bytes.toByteArray()));
        } finally {
            in.close();
        }
    }

    private static CIMObject toObject(Element instance) {
        CIMObject object = new CIMObject(instance.getAttribute("CLASSNAME"));
        for (Node node = instance.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element property = (Element) node;
            String name = property.getAttribute("NAME");
            if ("PROPERTY".equals(property.getTagName())) {
                Element value = child(property, "VALUE");
                object.addProperty(new CIMProperty(name, value == null ? null
                        : new CIMValue(value.getTextContent(), "string".equals(property.getAttribute("TYPE")))));
            } else if ("PROPERTY.REFERENCE".equals(property.getTagName())) {
                NodeList names = property.getElementsByTagName("INSTANCENAME");
                object.addProperty(new CIMProperty(name, names.getLength() == 0 ? null
                        : new CIMValue(toPath((Element) names.item(0)), false)));
            }
        }
        return object;
    }

    private static CIMObjectPath toPath(Element instanceName) {
        CIMObjectPath path = new CIMObjectPath(instanceName.getAttribute("CLASSNAME"));
        NodeList bindings = instanceName.getElementsByTagName("KEYBINDING");
        for (int i = 0; i < bindings.getLength(); i++) {
            Element binding = (Element) bindings.item(i);
            Element keyValue = child(binding, "KEYVALUE");
            if (keyValue != null) {
                String type = keyValue.getAttribute("VALUETYPE");
                path.addKey(binding.getAttribute("NAME"), new CIMValue(keyValue.getTextContent(), type.isEmpty() || "string".equals(type)));
            }
        }
        return path;
    }

    private static Element child(Element parent, String tagName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
