/*
 * Stand-in for the vSphere SOAP API of an ESXi host (/sdk): the operations the grab's vijava
 * client calls, answered from the host description. Property values are copied from the
 * description as written there, in the SOAP form vijava reads.
 */
package standin.esxi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VimService {

    private static final String SOAP_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>";
    private static final String SOAP_END = "</soapenv:Body></soapenv:Envelope>";
    /** A task reports running for this long after it was created, then success. */
    private static final long TASK_RUN_MILLIS = 2000;

    private final Element description;
    private final Map<String, Element> objects = new LinkedHashMap<String, Element>();
    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cimTickets;
    private final Map<String, byte[]> bundles;
    private final List<long[]> tasks = Collections.synchronizedList(new ArrayList<long[]>());

    public VimService(Element description, Set<String> cimTickets, Map<String, byte[]> bundles) {
        this.description = description;
        this.cimTickets = cimTickets;
        this.bundles = bundles;
        for (Element object : Xml.children(description, "object")) {
            objects.put(object.getAttribute("id"), object);
        }
    }

    /** Outcome of one call: the HTTP status and the SOAP envelope. */
    public static class Answer {
        public final int status;
        public final String body;
        public final String session;

        Answer(int status, String body, String session) {
            this.status = status;
            this.body = body;
            this.session = session;
        }
    }

    /**
     * @param session the vmware_soap_session of the request's cookie, or null for a new one
     */
    public Answer call(Element method, String session) {
        String name = method.getLocalName();
        if (session == null) {
            session = UUID.randomUUID().toString();
        }
        try {
            if (!"RetrieveServiceContent".equals(name) && !"Login".equals(name) && !sessions.contains(session)) {
                return fault(session, "The session is not authenticated.", "NotAuthenticated");
            }
            String result;
            if ("RetrieveServiceContent".equals(name)) {
                result = "<returnval>" + Xml.inner(Xml.child(description, "serviceContent")) + "</returnval>";
            } else if ("Login".equals(name)) {
                if (!description.getAttribute("user").equals(Xml.text(method, "userName"))
                        || !description.getAttribute("password").equals(Xml.text(method, "password"))) {
                    return fault(session, "Cannot complete login due to an incorrect user name or password.", "InvalidLogin");
                }
                sessions.add(session);
                String now = time(System.currentTimeMillis());
                result = "<returnval><key>" + session + "</key><userName>" + Xml.escape(Xml.text(method, "userName"))
                        + "</userName><fullName/><loginTime>" + now + "</loginTime><lastActiveTime>" + now
                        + "</lastActiveTime><locale>en</locale><messageLocale>en</messageLocale></returnval>";
            } else if ("Logout".equals(name)) {
                sessions.remove(session);
                result = "";
            } else if ("RetrieveProperties".equals(name)) {
                result = retrieveProperties(method);
            } else if ("QueryPerf".equals(name)) {
                result = queryPerf(method);
            } else if ("QueryDescriptions".equals(name)) {
                StringBuilder logs = new StringBuilder();
                for (Element log : Xml.children(description, "log")) {
                    logs.append("<returnval>");
                    for (Element field : Xml.children(log, null)) {
                        if (!"lines".equals(field.getTagName())) {
                            Xml.write(logs, field);
                        }
                    }
                    logs.append("</returnval>");
                }
                result = logs.toString();
            } else if ("BrowseDiagnosticLog".equals(name)) {
                result = browseDiagnosticLog(method);
            } else if ("AcquireCimServicesTicket".equals(name)) {
                String ticket = UUID.randomUUID().toString();
                cimTickets.add(ticket);
                result = "<returnval><port>5989</port><service>CIMOM</service><serviceVersion>1.0</serviceVersion><sessionId>"
                        + ticket + "</sessionId></returnval>";
            } else if ("GenerateLogBundles_Task".equals(name)) {
                int number = tasks.size() + 1;
                bundles.put("vmsupport-" + number + ".tgz", bundle());
                tasks.add(new long[] { number, System.currentTimeMillis() });
                result = "<returnval type=\"Task\">task-" + number + "</returnval>";
            } else {
                // Any operation not handled above gets a bare fault with no detail element, while
                // a real host carries out its full set of operations.
                return fault(session, "Operation " + name + " is not supported by the ESXi stand-in.", null);
            }
            return new Answer(200, SOAP_HEADER + "<" + name + "Response xmlns=\"urn:vim25\">" + result + "</" + name
                    + "Response>" + SOAP_END, session);
        } catch (Exception e) {
            return fault(session, name + " failed: " + e, null);
        }
    }

    private Answer fault(String session, String message, String faultType) {
        String detail = faultType == null ? ""
                : "<detail><" + faultType + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + faultType + "\"/></detail>";
        return new Answer(500, SOAP_HEADER + "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>"
                + Xml.escape(message) + "</faultstring>" + detail + "</soapenv:Fault>" + SOAP_END, session);
    }

    /**
     * Each object set either names one object or, with a traversal (selectSet), reaches every
     * object of the description; the objects of a property set's type answer its paths.
     */
    private String retrieveProperties(Element method) {
        StringBuilder result = new StringBuilder();
        for (Element spec : Xml.children(method, "specSet")) {
            List<String> ids = new ArrayList<String>();
            for (Element objectSet : Xml.children(spec, "objectSet")) {
                // When any selectSet is present, the traversal specs are not followed: every
                // described object and every task is collected. A real property collector reaches
                // only the objects along the traversal paths, and leaves out the starting object
                // when skip is true.
                if (Xml.children(objectSet, "selectSet").isEmpty()) {
                    ids.add(Xml.text(objectSet, "obj"));
                } else {
                    ids.addAll(objects.keySet());
                    ids.addAll(taskIds());
                }
            }
            for (String id : ids) {
                String type = typeOf(id);
                for (Element propSet : Xml.children(spec, "propSet")) {
                    if (!Xml.text(propSet, "type").equals(type)) {
                        continue;
                    }
                    boolean all = "true".equals(Xml.text(propSet, "all"));
                    List<String> paths = new ArrayList<String>();
                    for (Element path : Xml.children(propSet, "pathSet")) {
                        paths.add(path.getTextContent());
                    }
                    result.append("<returnval><obj type=\"").append(type).append("\">").append(id).append("</obj>");
                    for (Map.Entry<String, String> property : properties(id).entrySet()) {
                        // A requested path that the object does not have is silently left out of
                        // the result. A real host answers such a request with an InvalidProperty
                        // fault.
                        if (all || paths.contains(property.getKey())) {
                            result.append("<propSet><name>").append(property.getKey()).append("</name>")
                                    .append(property.getValue()).append("</propSet>");
                        }
                    }
                    result.append("</returnval>");
                }
            }
        }
        return result.toString();
    }

    private String typeOf(String id) {
        if (objects.containsKey(id)) {
            return objects.get(id).getAttribute("type");
        }
        return taskIds().contains(id) ? "Task" : null;
    }

    /** Property name to its val element, as the description writes it or, for tasks, as now. */
    private Map<String, String> properties(String id) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Element object = objects.get(id);
        if (object != null) {
            for (Element property : Xml.children(object, "property")) {
                StringBuilder val = new StringBuilder();
                Xml.write(val, Xml.child(property, "val"));
                result.put(property.getAttribute("name"), val.toString());
            }
            if ("TaskManager".equals(object.getAttribute("type")) && !tasks.isEmpty()) {
                StringBuilder recent = new StringBuilder("<val xsi:type=\"ArrayOfManagedObjectReference\">");
                for (String task : taskIds()) {
                    recent.append("<ManagedObjectReference type=\"Task\">").append(task).append("</ManagedObjectReference>");
                }
                result.put("recentTask", recent.append("</val>").toString());
            }
        } else {
            long[] task = tasks.get(Integer.parseInt(id.substring("task-".length())) - 1);
            // A task is judged only by its age: for TASK_RUN_MILLIS after creation it reports
            // running with no progress, then the end state. A real task follows the work it
            // tracks.
            boolean done = System.currentTimeMillis() - task[1] >= TASK_RUN_MILLIS;
            // The host's bundleState attribute, when given, is the state the task ends in.
            String end = description.getAttribute("bundleState").isEmpty() ? "success" : description.getAttribute("bundleState");
            result.put("info", "<val xsi:type=\"TaskInfo\"><key>" + id + "</key><task type=\"Task\">" + id + "</task>"
                    + "<descriptionId>DiagnosticManager.generateLogBundles</descriptionId><state>" + (done ? end : "running")
                    + "</state><cancelled>false</cancelled><cancelable>false</cancelable>"
                    + (done && "success".equals(end) ? "<result xsi:type=\"ArrayOfDiagnosticManagerBundleInfo\"><DiagnosticManagerBundleInfo>"
                            + "<url>https://*/downloads/vmsupport-" + task[0] + ".tgz</url></DiagnosticManagerBundleInfo></result>" : "")
                    + "<queueTime>" + time(task[1]) + "</queueTime><startTime>" + time(task[1]) + "</startTime>"
                    + "<eventChainId>" + task[0] + "</eventChainId></val>");
        }
        return result;
    }

    private List<String> taskIds() {
        List<String> ids = new ArrayList<String>();
        for (int i = 1; i <= tasks.size(); i++) {
            ids.add("task-" + i);
        }
        return ids;
    }

    /** One PerfEntityMetric per query spec, with the description's samples of each counter asked, if any. */
    private String queryPerf(Element method) {
        StringBuilder result = new StringBuilder();
        for (Element querySpec : Xml.children(method, "querySpec")) {
            StringBuilder series = new StringBuilder();
            int count = 0;
            for (Element metricId : Xml.children(querySpec, "metricId")) {
                for (Element samples : Xml.children(description, "perfSamples")) {
                    if (samples.getAttribute("counterId").equals(Xml.text(metricId, "counterId"))) {
                        String[] values = samples.getTextContent().trim().split("\\s+");
                        count = Math.max(count, values.length);
                        series.append("<value xsi:type=\"PerfMetricIntSeries\"><id><counterId>")
                                .append(Xml.text(metricId, "counterId")).append("</counterId><instance>")
                                .append(Xml.escape(Xml.text(metricId, "instance"))).append("</instance></id>");
                        for (String value : values) {
                            series.append("<value>").append(value).append("</value>");
                        }
                        series.append("</value>");
                    }
                }
            }
            Element entity = Xml.child(querySpec, "entity");
            result.append("<returnval xsi:type=\"PerfEntityMetric\"><entity type=\"").append(entity.getAttribute("type"))
                    .append("\">").append(entity.getTextContent()).append("</entity>");
            long now = System.currentTimeMillis();
            // The spec's maxSample, startTime, endTime and intervalId are never read. All of each
            // counter's described samples are returned, with shared timestamps 20 seconds apart
            // ending now; for example, three samples are stamped now minus 60, 40 and 20 seconds.
            // A real host selects samples by those fields.
            for (int i = count; i > 0; i--) {
                result.append("<sampleInfo><timestamp>").append(time(now - i * 20000L))
                        .append("</timestamp><interval>20</interval></sampleInfo>");
            }
            result.append(series).append("</returnval>");
        }
        return result.toString();
    }

    /** The page of the log that starts at line start (from 0) and holds at most lines lines. */
    private String browseDiagnosticLog(Element method) {
        String key = Xml.text(method, "key");
        int start = Xml.text(method, "start") == null ? 0 : Integer.parseInt(Xml.text(method, "start"));
        int count = Xml.text(method, "lines") == null ? Integer.MAX_VALUE : Integer.parseInt(Xml.text(method, "lines"));
        List<String> lines = logLines(key);
        if (lines == null) {
            throw new IllegalArgumentException("no log " + key);
        }
        int end = (int) Math.min(lines.size(), (long) start + count);
        StringBuilder result = new StringBuilder("<returnval><lineStart>" + start + "</lineStart><lineEnd>" + (end - 1) + "</lineEnd>");
        for (int i = start; i < end; i++) {
            result.append("<lineText>").append(Xml.escape(lines.get(i))).append("</lineText>");
        }
        return result.append("</returnval>").toString();
    }

    private List<String> logLines(String key) {
        for (Element log : Xml.children(description, "log")) {
            if (key.equals(Xml.text(log, "key"))) {
                List<String> lines = new ArrayList<String>();
                for (String line : Xml.text(log, "lines").split("\n")) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line.trim());
                    }
                }
                return lines;
            }
        }
        return null;
    }

    /** A tar.gz holding one file per log of the description, as a log bundle does. */
    private byte[] bundle() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = new GZIPOutputStream(bytes);
        for (Element log : Xml.children(description, "log")) {
            StringBuilder text = new StringBuilder();
            for (String line : logLines(Xml.text(log, "key"))) {
                text.append(line).append('\n');
            }
            byte[] content = text.toString().getBytes(StandardCharsets.UTF_8);
            byte[] header = new byte[512];
            putTarField(header, 0, 100, "vmsupport" + Xml.text(log, "fileName"));
            putTarField(header, 100, 8, "0000644");
            putTarField(header, 108, 8, "0000000");
            putTarField(header, 116, 8, "0000000");
            putTarField(header, 124, 12, String.format("%011o", content.length));
            putTarField(header, 136, 12, String.format("%011o", System.currentTimeMillis() / 1000));
            header[156] = '0';
            putTarField(header, 257, 6, "ustar");
            putTarField(header, 263, 2, "00");
            for (int i = 148; i < 156; i++) {
                header[i] = ' ';
            }
            int checksum = 0;
            for (byte b : header) {
                checksum += b & 0xff;
            }
            putTarField(header, 148, 8, String.format("%06o", checksum) + "\0 ");
            out.write(header);
            out.write(content);
            out.write(new byte[(512 - content.length % 512) % 512]);
        }
        out.write(new byte[1024]);
        out.close();
        return bytes.toByteArray();
    }

    private static void putTarField(byte[] header, int offset, int length, String value) {
        byte[] text = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, header, offset, Math.min(length, text.length));
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Small DOM helpers shared by the stand-in. */
    static final class Xml {

        private Xml() {
        }

        /** Child elements with that local name, or all child elements when name is null; documents are parsed namespace-aware. */
        static List<Element> children(Element parent, String name) {
            List<Element> result = new ArrayList<Element>();
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                    result.add((Element) node);
                }
            }
            return result;
        }

        static Element child(Element parent, String name) {
            List<Element> children = children(parent, name);
            return children.isEmpty() ? null : children.get(0);
        }

        static String text(Element parent, String name) {
            Element child = child(parent, name);
            return child == null ? null : child.getTextContent();
        }

        static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        /** Writes the element as it stands, its namespace declarations left to the envelope. */
        static void write(StringBuilder out, Element element) {
            out.append('<').append(element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                if (!attribute.getNodeName().startsWith("xmlns")) {
                    out.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue())).append('"');
                }
            }
            out.append('>').append(inner(element)).append("</").append(element.getTagName()).append('>');
        }

        static String inner(Element element) {
            StringBuilder out = new StringBuilder();
            for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    write(out, (Element) node);
                } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                    out.append(escape(node.getNodeValue()));
                }
            }
            return out.toString();
        }
    }
}
