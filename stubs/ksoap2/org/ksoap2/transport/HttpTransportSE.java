/*
 * Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (ksoap2 is served by no registry),
 * written from the app's callers. It POSTs a SOAP 1.2 envelope with HttpURLConnection and parses
 * the reply with an XmlPullParser into SoapObject trees (bodyIn), or a SoapFault for a Fault.
 * call(2) -> call(3) -> call(4); only call(4) does the work, so a subclass that overrides the
 * calls (unnamed.AuthTransport) sees each level.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns envelope.bodyOut into a SOAP 1.2 string, posts it with one timeout for both connect and
 * read, and reads the whole reply, error stream included, before judging the status. Only 200, 202
 * and 500 get parsed; a 202 with an empty body returns with bodyIn left as it was. A 500 whose
 * body fails to parse or holds no Fault throws HttpResponseException, as any other status does.
 * Parsing skips the elements ahead of Body and turns the first Body child into a SoapObject; below
 * it, an element with no attributes and only non-empty text becomes a String.
 */
public class HttpTransportSE {
    private static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final String url;
    private final int timeout;

    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, null);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return call(soapAction, envelope, headers, null);
    }

    /**
     * Sends the envelope and fills envelope.bodyIn. The soapAction is not sent (SOAP 1.2 puts it
     * in the Content-Type, and the app's server does not need it). The app reads neither the
     * reply's headers (null is returned) nor an output file (it passes none).
     */
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile)
            throws IOException, XmlPullParserException {
        byte[] request = writeEnvelope(envelope).getBytes(StandardCharsets.UTF_8);
        requestDump = debug ? new String(request, StandardCharsets.UTF_8) : null;
        responseDump = null;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
        connection.setRequestProperty("Connection", "close");
        if (headers != null) {
            for (Object header : headers) {
                HeaderProperty property = (HeaderProperty) header;
                if (property.getKey() != null && property.getValue() != null) {
                    connection.setRequestProperty(property.getKey(), property.getValue());
                }
            }
        }
        connection.setFixedLengthStreamingMode(request.length);
        byte[] response;
        int status;
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = in == null ? new byte[0] : readAll(in);
        } finally {
            connection.disconnect();
        }
        if (debug) {
            responseDump = new String(response, StandardCharsets.UTF_8);
        }

        if (status != 200 && status != 202 && status != 500) {
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status);
        }
        if (status == 202 && response.length == 0) {
            return null;
        }
        try {
            envelope.bodyIn = parseEnvelope(response);
        } catch (XmlPullParserException | IOException e) {
            if (status == 500) {
                throw new HttpResponseException("HTTP request failed, HTTP status: 500");
            }
            throw e;
        }
        if (status == 500 && !(envelope.bodyIn instanceof SoapFault)) {
            throw new HttpResponseException("HTTP request failed, HTTP status: 500");
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    // ---- request ---------------------------------------------------------------------------

    private static String writeEnvelope(SoapEnvelope envelope) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:v=\"").append(ENV).append("\">");
        sb.append("<v:Header/><v:Body>");
        if (envelope.bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) envelope.bodyOut;
            String namespace = body.getNamespace();
            if (namespace == null || namespace.isEmpty()) {
                writeObject(sb, body.getName(), "", body);
            } else {
                writeObject(sb, "n0:" + body.getName(), " xmlns:n0=\"" + escape(namespace) + "\"", body);
            }
        }
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    /** One element with the object's attributes and one unqualified child per property. */
    private static void writeObject(StringBuilder sb, String tag, String extra, SoapObject object) {
        sb.append('<').append(tag).append(extra);
        for (Map.Entry<String, Object> attribute : object.getAttributes().entrySet()) {
            if (attribute.getValue() != null) {
                sb.append(' ').append(attribute.getKey()).append("=\"")
                        .append(escape(attribute.getValue().toString())).append('"');
            }
        }
        if (object.getPropertyCount() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            if (value == null) {
                sb.append('<').append(name).append(" i:nil=\"true\"/>");
            } else if (value instanceof SoapObject) {
                writeObject(sb, name, "", (SoapObject) value);
            } else {
                sb.append('<').append(name).append('>').append(escape(value.toString()))
                        .append("</").append(name).append('>');
            }
        }
        sb.append("</").append(tag).append('>');
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---- reply -----------------------------------------------------------------------------

    /**
     * XmlPullParserFactory rather than android.util.Xml: the latter needs native code outside
     * Robolectric; the factory gives the same parser in both.
     */
    private static Object parseEnvelope(byte[] response) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(response), null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            skip(parser);
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return null;
        }
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            return readFault(parser);
        }
        return read(parser, true);
    }

    /**
     * Reads the element at the parser (a START_TAG) up to its END_TAG. An element with attributes
     * or child elements, or with no content at all, becomes a SoapObject; one holding only text
     * becomes that String.
     */
    private static Object read(XmlPullParser parser, boolean asObject) throws XmlPullParserException, IOException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            object.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        boolean children = false;
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                children = true;
                String name = parser.getName();
                object.addProperty(name, read(parser, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        if (asObject || children || !object.getAttributes().isEmpty() || text.length() == 0) {
            return object;
        }
        return text.toString();
    }

    /** SOAP 1.2 Fault: faultstring = Reason/Text. */
    private static SoapFault readFault(XmlPullParser parser) throws XmlPullParserException, IOException {
        String reason = null;
        List<String> path = new ArrayList<>();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && path.isEmpty()); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                path.add(parser.getName());
            } else if (event == XmlPullParser.END_TAG) {
                path.remove(path.size() - 1);
            } else if (event == XmlPullParser.TEXT) {
                if (reason == null && String.join("/", path).equals("Reason/Text")) {
                    reason = parser.getText().trim();
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        return new SoapFault(reason);
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
    }
}
