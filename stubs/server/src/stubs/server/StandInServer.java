/*
 * Stand-in for the app's SOAP 1.2 web service, for local runs and tests. A plain JDK HttpServer on
 * 127.0.0.1 that answers POSTs on any path, dispatching on the local name of the first Body child,
 * from the data file stubs/server/data.xml (its format is described at the top of that file).
 *
 *   java -cp <test class path> stubs.server.StandInServer [port [data file]]
 *
 * Auth: every operation but testConnection needs the HTTP headers AUTH_USERNAME and AUTH_PASSWORD
 * (unnamed.PasswordCipher.encrypt of the plain password); otherwise a SOAP Fault "AUTH_FAILED".
 * Uploads are kept in memory, printed to stdout one row a line, and listed by GET /uploads.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import unnamed.PasswordCipher;

/**
 * Reads the data file once into a DOM root that requests only read. A POST goes from handle to
 * answer, which parses the envelope, rejects unknown operations, authenticates the headers and has
 * reply build the operation's element; a Fault becomes an HTTP 500 reply holding a SOAP 1.2 Fault.
 * Downloads and uploads answer GENERICERROR unless the web-user ID matches the user and the
 * customer ID is one of the user's, and a customer attribute named after the operation sets its
 * EC. The uploaded map is the only state requests change, and all access to it holds the server's
 * lock.
 */
public final class StandInServer {
    private static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
    private static final String NS = "http://ws4mobile.webservices.example/";
    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)?");
    /** Download operations and the customer lists each one answers with. */
    private static final Map<String, List<String>> DOWNLOADS = Map.of(
            "customerRetrieveProductsDataLA", List.of("productsList"),
            "customerRetrieveDepartmentDataLA", List.of("cpList"),
            "customerRetrieveReplSchedDataLA", List.of("replSchedList", "replSchedDeptList"),
            "customerRetrievePLPDDataLA", List.of("plpdList"),
            "customerRetrieveUIDataLA", List.of("uiList"),
            "customerRetrieveDeliveryDataLA", List.of("packNoteHeaderList"));
    private static final Set<String> UPLOADS =
            Set.of("uploadCountsLA", "uploadScansLA", "uploadOccLevelsLA", "uploadProdSeqChgsLA");
    /** Attributes of a data-file user that are not sent in RWU. */
    private static final Set<String> USER_KNOBS = Set.of("password", "customers", "EC", "ABSV");
    /** Attributes of a data-file customer that are not sent in customersList: per-operation ECs. */
    private static final Set<String> CUSTOMER_KNOBS = new LinkedHashSet<>(UPLOADS);

    static {
        CUSTOMER_KNOBS.addAll(DOWNLOADS.keySet());
    }

    private final HttpServer http;
    private final Element data;
    private final Map<String, List<Map<String, String>>> uploaded = new LinkedHashMap<>();

    private StandInServer(HttpServer http, Element data) {
        this.http = http;
        this.data = data;
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port (see getPort()). */
    public static StandInServer start(int port, File dataFile) throws IOException {
        Element data;
        try {
            data = builder(false).parse(dataFile).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read " + dataFile + ": " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInServer server = new StandInServer(http, data);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The rows received by an upload operation: each row's attributes, plus "arg4" (the flag). */
    public synchronized List<Map<String, String>> getUploaded(String op) {
        return new ArrayList<>(uploaded.getOrDefault(op, List.of()));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.xml");
        StandInServer server = start(port, dataFile);
        System.out.println("Stand-in SOAP server on http://127.0.0.1:" + server.getPort() + "/ (data " + dataFile + ")");
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                String text = exchange.getRequestURI().getPath().endsWith("/uploads") ? uploadsText()
                        : "Stand-in SOAP server: POST SOAP 1.2 requests to any path; GET /uploads lists uploads.\n";
                send(exchange, 200, "text/plain; charset=utf-8", text);
                return;
            }
            int status = 200;
            String body;
            try {
                body = answer(exchange);
            } catch (Fault fault) {
                status = 500;
                body = "<env:Fault><env:Code><env:Value>env:" + fault.code + "</env:Value></env:Code>"
                        + "<env:Reason><env:Text xml:lang=\"en\">" + escape(fault.getMessage())
                        + "</env:Text></env:Reason></env:Fault>";
            }
            send(exchange, status, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<env:Envelope xmlns:env=\"" + ENV + "\"><env:Body>" + body + "</env:Body></env:Envelope>");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns the Body content of the reply, or throws the Fault to answer. */
    private String answer(HttpExchange exchange) throws Fault {
        Element request;
        try {
            Element envelope = builder(true).parse(exchange.getRequestBody()).getDocumentElement();
            request = firstChild(firstChild(envelope, "Body"), null);
        } catch (Exception e) {
            throw new Fault("Sender", "malformed SOAP request: " + e.getMessage());
        }
        if (request == null) {
            throw new Fault("Sender", "empty SOAP Body");
        }
        String op = request.getLocalName();
        Map<String, Element> args = new LinkedHashMap<>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                args.put(n.getLocalName(), (Element) n);
            }
        }
        String user = exchange.getRequestHeaders().getFirst("AUTH_USERNAME");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + op
                + (user != null ? " user=" + user : ""));
        if (op.equals("testConnection")) {
            return wrap(op, "<testConnectionResponse>OK</testConnectionResponse>");
        }
        if (!op.equals("loginWebUserAndRetrieveData") && !op.equals("refreshCustomersDataLA")
                && !DOWNLOADS.containsKey(op) && !UPLOADS.contains(op)) {
            throw new Fault("Sender", "unknown operation: " + op);
        }
        Element webUser = authenticate(user, exchange.getRequestHeaders().getFirst("AUTH_PASSWORD"));
        try {
            return wrap(op, reply(op, args, webUser));
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new Fault("Receiver", "server error: " + e);
        }
    }

    private Element authenticate(String name, String encryptedPassword) throws Fault {
        for (Element user : children(data, "user")) {
            if (user.getAttribute("UN").equalsIgnoreCase(name == null ? "" : name)) {
                String password;
                try {
                    password = PasswordCipher.decrypt(encryptedPassword);
                } catch (Exception e) {
                    password = null;
                }
                if (user.getAttribute("password").equals(password)) {
                    return user;
                }
            }
        }
        throw new Fault("Sender", "AUTH_FAILED");
    }

    private static String wrap(String op, String content) {
        return "<ns:" + op + "Response xmlns:ns=\"" + NS + "\">" + content + "</ns:" + op + "Response>";
    }

    // ---- operations ------------------------------------------------------------------------

    /** The element named after the operation: {@code <op EC=".."[ ABSV=".."]>…</op>}. */
    private String reply(String op, Map<String, Element> args, Element user) {
        StringBuilder sb = new StringBuilder();
        if (op.equals("loginWebUserAndRetrieveData")) {
            String ec = attribute(user, "EC", "OK");
            String absv = attribute(user, "ABSV", data.getAttribute("ABSV"));
            sb.append('<').append(op).append(" EC=\"").append(escape(ec)).append("\" ABSV=\"")
                    .append(escape(absv)).append("\">");
            if (ec.equals("OK")) {
                appendWebUser(sb, user);
            }
            return sb.append("</").append(op).append('>').toString();
        }
        if (op.equals("refreshCustomersDataLA")) {
            if (!arg(args, "arg2").equals(user.getAttribute("WI"))) {
                return "<" + op + " EC=\"GENERICERROR\"/>";
            }
            sb.append('<').append(op).append(" EC=\"OK\">");
            appendWebUser(sb, user);
            return sb.append("</").append(op).append('>').toString();
        }
        // Downloads and uploads name a web user and a customer; the repl. schedule swaps them.
        boolean swapped = op.equals("customerRetrieveReplSchedDataLA");
        String webUserId = arg(args, swapped ? "arg3" : "arg2");
        String customerId = arg(args, swapped ? "arg2" : "arg3");
        Element customer = null;
        for (Element c : customersOf(user)) {
            if (c.getAttribute("CU").equals(customerId)) {
                customer = c;
            }
        }
        if (customer == null || !webUserId.equals(user.getAttribute("WI"))) {
            return "<" + op + " EC=\"GENERICERROR\"/>";
        }
        String ec = attribute(customer, op, "OK");
        if (UPLOADS.contains(op)) {
            if (ec.equals("OK")) {
                record(op, arg(args, "arg4"), args.get("arg5"));
            }
            return "<" + op + " EC=\"" + escape(ec) + "\"/>";
        }
        if (!ec.equals("OK")) {
            return "<" + op + " EC=\"" + escape(ec) + "\"/>";
        }
        sb.append('<').append(op).append(" EC=\"OK\">");
        for (String list : DOWNLOADS.get(op)) {
            Element element = firstChild(customer, list);
            if (element == null) {
                sb.append('<').append(list).append("/>");
            } else {
                write(sb, element);
            }
        }
        sb.append("</").append(op).append('>');
        // Unique items carry their days ("EPC,days;...") only when arg4 asks for them.
        boolean withDays = "true".equals(arg(args, "arg4"));
        return op.equals("customerRetrieveUIDataLA") && !withDays
                ? sb.toString().replaceAll(",\\d+(?=[;\"])", "") : sb.toString();
    }

    /** RWU: the user's attributes, customersList, departmentList and UhfTagReaderConfigurationList. */
    private void appendWebUser(StringBuilder sb, Element user) {
        sb.append("<RWU");
        appendAttributes(sb, user, USER_KNOBS);
        sb.append("><customersList>");
        Set<String> departments = new LinkedHashSet<>();
        for (Element customer : customersOf(user)) {
            sb.append("<customer");
            appendAttributes(sb, customer, CUSTOMER_KNOBS);
            sb.append("/>");
            Element cpList = firstChild(customer, "cpList");
            for (Element cp : cpList == null ? List.<Element>of() : children(cpList, null)) {
                departments.add("<department DI=\"" + escape(cp.getAttribute("DI")) + "\" CU=\""
                        + escape(customer.getAttribute("CU")) + "\"/>");
            }
        }
        sb.append("</customersList><departmentList>");
        departments.forEach(sb::append);
        sb.append("</departmentList>");
        Element uhf = firstChild(user, "UhfTagReaderConfigurationList");
        if (uhf == null) {
            sb.append("<UhfTagReaderConfigurationList/>");
        } else {
            write(sb, uhf);
        }
        sb.append("</RWU>");
    }

    private List<Element> customersOf(Element user) {
        List<String> ids = Arrays.asList(user.getAttribute("customers").trim().split("[\\s,]+"));
        List<Element> result = new ArrayList<>();
        for (Element customer : children(data, "customer")) {
            if (ids.contains(customer.getAttribute("CU"))) {
                result.add(customer);
            }
        }
        return result;
    }

    private synchronized void record(String op, String flag, Element rows) {
        List<Map<String, String>> list = uploaded.computeIfAbsent(op, k -> new ArrayList<>());
        for (Element row : rows == null ? List.<Element>of() : children(rows, null)) {
            Map<String, String> values = new LinkedHashMap<>();
            NamedNodeMap attributes = row.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                values.put(a.getName(), a.getValue());
            }
            values.put("arg4", flag);
            list.add(values);
            System.out.println(rowLine(op, values));
        }
    }

    private synchronized String uploadsText() {
        StringBuilder sb = new StringBuilder();
        uploaded.forEach((op, rows) -> rows.forEach(row ->
                sb.append(rowLine(op, row)).append('\n')));
        return sb.length() == 0 ? "no uploads\n" : sb.toString();
    }

    private static String rowLine(String op, Map<String, String> values) {
        StringBuilder sb = new StringBuilder("UPLOAD ").append(op);
        values.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(v).append('"'));
        return sb.toString();
    }

    // ---- XML helpers -----------------------------------------------------------------------

    private static DocumentBuilder builder(boolean namespaceAware) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    private static String arg(Map<String, Element> args, String name) {
        Element arg = args.get(name);
        return arg == null ? "" : arg.getTextContent().trim();
    }

    private static String attribute(Element element, String name, String fallback) {
        return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
    }

    /** Child elements, all of them (name null) or by (local) name. */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(localName(n)))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element firstChild(Element parent, String name) {
        List<Element> list = parent == null ? List.of() : children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /** Copies a data-file element compactly: attributes, child elements, or else its text. */
    private static void write(StringBuilder sb, Element element) {
        sb.append('<').append(element.getTagName());
        appendAttributes(sb, element, Set.of());
        List<Element> children = children(element, null);
        String text = element.getTextContent().trim();
        if (children.isEmpty() && text.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (children.isEmpty()) {
            sb.append(escape(text));
        }
        for (Element child : children) {
            write(sb, child);
        }
        sb.append("</").append(element.getTagName()).append('>');
    }

    private static void appendAttributes(StringBuilder sb, Element element, Set<String> skip) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (!skip.contains(a.getName())) {
                sb.append(' ').append(a.getName()).append("=\"").append(escape(dateValue(a.getValue()))).append('"');
            }
        }
    }

    /** "today", "today+N", "today-N" become that date as YYYY*10000 + month0*100 + day. */
    private static String dateValue(String value) {
        Matcher m = TODAY.matcher(value);
        if (!m.matches()) {
            return value;
        }
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", "")));
        return String.valueOf(day.get(Calendar.YEAR) * 10000L + day.get(Calendar.MONTH) * 100L
                + day.get(Calendar.DAY_OF_MONTH));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A SOAP 1.2 Fault to answer with HTTP 500; code is Sender or Receiver. */
    private static final class Fault extends Exception {
        final String code;

        Fault(String code, String reason) {
            super(reason);
            this.code = code;
        }
    }
}
