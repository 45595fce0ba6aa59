/*
 * Stand-in for an ESXi host, for runs of the grab where no host can be had. Started with a host
 * description file and a listen address (127.0.0.1 by default), it serves with a certificate for
 * that address, made at start and signed by the stand-in's own authority. The authority is made on
 * first use into esxi-standin-ca.p12 of the folder that the standin.dir property names (the working
 * folder by default), with esxi-standin-trust.p12 beside it for the grab's
 * -Djavax.net.ssl.trustStore (password "standin"):
 *   port 80   plain HTTP, answering any request;
 *   port 443  the vSphere SOAP API at /sdk (VimService) and log bundles at /downloads/;
 *   port 5989 CIM-XML EnumerateInstances at /cimom, for CIM tickets the API issued.
 * Usage: java -jar esxi-standin.jar <description.xml> [address]
 */
package standin.esxi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.esxi.VimService.Xml;

public class EsxiStandIn {

    private static final Pattern SESSION_COOKIE = Pattern.compile("vmware_soap_session=\"([^\"]+)\"");
    private static final String STORE_PASSWORD = "standin";

    private final Element description;
    private final String address;
    private final Set<String> cimTickets = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, byte[]> bundles = new ConcurrentHashMap<String, byte[]>();
    private final VimService vim;
    private HttpServer http;
    private HttpsServer sdk;
    private HttpsServer cim;

    public EsxiStandIn(File descriptionFile, String address) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        this.description = factory.newDocumentBuilder().parse(descriptionFile).getDocumentElement();
        this.address = address;
        this.vim = new VimService(description, cimTickets, bundles);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar esxi-standin.jar <description.xml> [address]");
            System.exit(2);
        }
        EsxiStandIn standIn = new EsxiStandIn(new File(args[0]), args.length > 1 ? args[1] : "127.0.0.1");
        standIn.start();
        System.out.println("ESXi stand-in listening on " + standIn.address + " ports 80, 443 and 5989");
    }

    public void start() throws Exception {
        SSLContext ssl = signedContext();
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/", exchange -> reply(exchange, 200, "text/plain", "ESXi stand-in"));
        sdk = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        sdk.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sdk.createContext("/sdk", guarded(this::soap));
        sdk.createContext("/downloads/", guarded(this::download));
        cim = HttpsServer.create(new InetSocketAddress(address, 5989), 0);
        cim.setHttpsConfigurator(new HttpsConfigurator(ssl));
        cim.createContext("/cimom", guarded(this::cimXml));
        for (HttpServer server : new HttpServer[] { http, sdk, cim }) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public void stop() {
        for (HttpServer server : new HttpServer[] { http, sdk, cim }) {
            if (server != null) {
                server.stop(0);
            }
        }
    }

    private void soap(HttpExchange exchange) throws Exception {
        Element body = Xml.child(parse(exchange.getRequestBody()), "Body");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher session = SESSION_COOKIE.matcher(cookie == null ? "" : cookie);
        VimService.Answer answer = vim.call(Xml.children(body, null).get(0), session.find() ? session.group(1) : null);
        if (cookie == null) {
            exchange.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=\"" + answer.session + "\"; Path=/; HttpOnly; Secure;");
        }
        reply(exchange, answer.status, "text/xml; charset=utf-8", answer.body);
    }

    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] bundle = bundles.get(path.substring(path.lastIndexOf('/') + 1));
        if (bundle == null) {
            reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bundle.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bundle);
        out.close();
    }

    /**
     * EnumerateInstances of the class named in the request: the description's VALUE.NAMEDINSTANCE
     * elements of that class. Basic credentials must both be a ticket the API issued.
     */
    private void cimXml(HttpExchange exchange) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = authorization == null || !authorization.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        // Only a ticket from AcquireCimServicesTicket, given as both user and password, is
        // accepted here. A real ESXi CIM server also accepts the host's own user name and
        // password.
        if (credentials.length != 2 || !credentials[0].equals(credentials[1]) || !cimTickets.contains(credentials[0])) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cimom\"");
            reply(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        Element request = parse(exchange.getRequestBody());
        // The method name of the request is never read, so every authorized call gets an
        // EnumerateInstances response. A real CIM server answers each intrinsic method under its
        // own name.
        String className = ((Element) request.getElementsByTagName("CLASSNAME").item(0)).getAttribute("NAME");
        StringBuilder instances = new StringBuilder();
        for (Element instance : Xml.children(Xml.child(description, "cim"), "VALUE.NAMEDINSTANCE")) {
            // Only instances whose class name equals the requested one, ignoring case, are
            // returned. CIM EnumerateInstances on a real server also returns instances of
            // subclasses.
            if (className.equalsIgnoreCase(Xml.child(instance, "INSTANCE").getAttribute("CLASSNAME"))) {
                Xml.write(instances, instance);
            }
        }
        exchange.getResponseHeaders().add("CIMOperation", "MethodResponse");
        reply(exchange, 200, "application/xml; charset=\"utf-8\"", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"1\" PROTOCOLVERSION=\"1.0\"><SIMPLERSP>"
                + "<IMETHODRESPONSE NAME=\"EnumerateInstances\"><IRETURNVALUE>" + instances
                + "</IRETURNVALUE></IMETHODRESPONSE></SIMPLERSP></MESSAGE></CIM>");
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Answers 500 with the failure when a handler throws. */
    private static HttpHandler guarded(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", e.toString());
            }
        };
    }

    private static Element parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(in);
        return document.getDocumentElement();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The stand-in's authority, and its certificate in a trust store beside it, made once. */
    private static synchronized File certificateAuthority() throws Exception {
        File dir = new File(System.getProperty("standin.dir", "."));
        File ca = new File(dir, "esxi-standin-ca.p12");
        if (!ca.exists()) {
            File made = new File(dir, "esxi-standin-ca.tmp");
            made.delete();
            keytool("-genkeypair", "-alias", "ca", "-dname", "CN=ESXi stand-in authority", "-ext", "bc:c", "-validity", "3650",
                    "-keystore", made.getPath());
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("ca", load(made).getCertificate("ca"));
            OutputStream out = new FileOutputStream(new File(dir, "esxi-standin-trust.p12"));
            trust.store(out, STORE_PASSWORD.toCharArray());
            out.close();
            Files.move(made.toPath(), ca.toPath());
        }
        return ca;
    }

    /** A key pair and a certificate for the listen address, signed by the stand-in's authority. */
    private SSLContext signedContext() throws Exception {
        File store = File.createTempFile("esxi-standin", ".p12");
        Files.copy(certificateAuthority().toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String name = (address.matches("[0-9.]+") ? "ip:" : "dns:") + address;
        keytool("-genkeypair", "-alias", "standin", "-signer", "ca", "-dname", "CN=" + address, "-ext", "SAN=" + name,
                "-validity", "365", "-keystore", store.getPath());
        KeyStore keyStore = load(store);
        store.delete();
        keyStore.deleteEntry("ca");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Runs the JDK's keytool on a PKCS12 store with RSA keys and the stand-in's password. */
    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                "-keypass", STORE_PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        for (int b; (b = in.read()) != -1;) {
            output.write(b);
        }
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static KeyStore load(File store) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream storeIn = new FileInputStream(store);
        keyStore.load(storeIn, STORE_PASSWORD.toCharArray());
        storeIn.close();
        return keyStore;
    }
}
