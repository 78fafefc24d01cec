/*
 * Stand-in for the home-care web service that the app calls (the real server cannot be had here), written for this
 * project. A small HTTPS server on the JDK's com.sun.net.httpserver: it keeps its data in memory, seeded from
 * stubs/server/seed.json, answers the SOAP 1.2 operations the app calls (dispatching on the body element's local
 * name, reading parameters by local name) from what it holds and what it was sent, and serves the two plain GETs
 * (latest-version JSON and customer configuration JSON).
 *
 * Start on its own: mvn -B -q test-compile exec:java (see README). Tests start it in-process with start(port).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class WsStandIn {

    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String WS_NS = "http://www.vendor.example/ws/";
    /** Etat.Traité: the state the app gives the events and plannings that the server accepted. */
    static final int TRAITE = 9;

    /** Keystore made by the build (keytool), also used as the tests' trust store. */
    public static final String KEYSTORE = System.getProperty("standin.keystore", "target/standin.p12");
    public static final String SEED = System.getProperty("standin.seed", "stubs/server/seed.json");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** Everything the server holds: the seed, then what the app sends. */
    final JsonObject data;
    private HttpsServer server;

    public WsStandIn() throws IOException {
        Date today = new Date();
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)
                .replace("@DAYID@", new SimpleDateFormat("yyyyMMdd", Locale.FRANCE).format(today))
                .replace("@DAY@", new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(today));
        data = JsonParser.parseString(seed).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        new WsStandIn().start(port);
        System.out.println("Web-service stand-in listening on https://localhost:" + port);
    }

    public synchronized WsStandIn start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod())) {
                handleGet(exchange, path);
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String reply;
            int status = 200;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = type != null && type.contains("multipart/related") ? parts(body, type) : null;
            try {
                Call call = parse(parts == null ? body : parts.values().iterator().next());
                call.parts = parts;
                reply = envelope(dispatch(call));
                if (call.replyParts != null) {
                    sendMultipart(exchange, reply, call.replyParts);
                    return;
                }
            } catch (Fault fault) {
                status = 500;
                reply = envelope("<v:Fault><v:Code><v:Value>v:Receiver</v:Value></v:Code><v:Reason><v:Text xml:lang=\"fr-FR\">"
                        + escape(fault.getMessage()) + "</v:Text></v:Reason></v:Fault>");
            }
            send(exchange, status, "application/soap+xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleGet(HttpExchange exchange, String path) throws IOException {
        JsonElement answer = null;
        if (path.endsWith("/latest-mobisoins.json")) {
            answer = data.get("latestVersion");
        } else if (path.contains("/configs/") && path.endsWith(".json")) {
            String code = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
            answer = data.getAsJsonObject("configs").get(code);
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parts of a multipart/related (MTOM) body by Content-ID (without angle brackets), the root part first. */
    static Map<String, byte[]> parts(byte[] body, String contentType) {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("\r\n--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String id = part.substring(0, split).replaceAll("(?is).*content-id:\\s*<?([^>\r\n]*)>?.*", "$1");
            parts.put(id, part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** The reply as MTOM: the envelope as the root part, then one binary part per Content-ID. */
    private static void sendMultipart(HttpExchange exchange, String reply, Map<String, byte[]> replyParts) throws IOException {
        String boundary = "standin-boundary";
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(("--" + boundary + "\r\nContent-ID: <root@standin>\r\nContent-Type: application/xop+xml; charset=utf-8; "
                + "type=\"application/soap+xml\"\r\nContent-Transfer-Encoding: binary\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> part : replyParts.entrySet()) {
            out.write(("\r\n--" + boundary + "\r\nContent-ID: <" + part.getKey() + ">\r\nContent-Type: application/octet-stream\r\n"
                    + "Content-Transfer-Encoding: binary\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(part.getValue());
        }
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        send(exchange, 200, "multipart/related; type=\"application/xop+xml\"; start=\"<root@standin>\"; "
                + "start-info=\"application/soap+xml\"; boundary=\"" + boundary + "\"", out.toByteArray());
    }

    static final class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    /** A parsed request: operation, parameters and headers by local name. */
    static final class Call {
        String operation;
        final Map<String, Element> params = new LinkedHashMap<>();
        final Map<String, Element> headers = new LinkedHashMap<>();
        Element body;
        /** The MTOM parts of the request, or null when it came as plain XML; replyParts asks for an MTOM reply. */
        Map<String, byte[]> parts;
        Map<String, byte[]> replyParts;

        String param(String name) {
            Element e = params.get(name);
            return e == null || "true".equals(attr(e, "nil")) ? null : e.getTextContent();
        }

        String header(String name) {
            Element e = headers.get(name);
            return e == null ? null : e.getTextContent().trim();
        }
    }

    static String local(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    static String attr(Element e, String localName) {
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            if (local(a).equals(localName)) {
                return a.getNodeValue();
            }
        }
        return null;
    }

    static List<Element> children(Node parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Node parent, String localName) {
        for (Element e : children(parent)) {
            if (local(e).equals(localName)) {
                return e;
            }
        }
        return null;
    }

    /** Reads the envelope without namespace processing: the app's headers use literal prefixes. */
    static Call parse(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        if (!text.trim().startsWith("<")) {
            // multipart/related (MTOM): the root part is the first XML document in the stream.
            int start = text.indexOf("<?xml") >= 0 ? text.indexOf("<?xml") : text.indexOf('<');
            int end = text.indexOf("Envelope>", start);
            text = text.substring(start, end + "Envelope>".length());
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        Call call = new Call();
        Element header = child(doc.getDocumentElement(), "Header");
        if (header != null) {
            collect(header, call.headers);
        }
        Element bodyElement = child(doc.getDocumentElement(), "Body");
        call.body = children(bodyElement).get(0);
        call.operation = local(call.body);
        String action = call.header("Action");
        if (action != null && action.contains("/")) {
            // The file operations' body is the message contract (TeltatorRemoteFileInfo, DownloadRequest): wsa:Action names them.
            call.operation = action.substring(action.lastIndexOf('/') + 1);
        }
        for (Element p : children(call.body)) {
            call.params.put(local(p), p);
        }
        return call;
    }

    private static void collect(Element parent, Map<String, Element> into) {
        for (Element e : children(parent)) {
            into.putIfAbsent(local(e), e);
            collect(e, into);
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The SOAP 1.2 envelope around content: a body, or a v:Header element followed by the body. */
    static String envelope(String content) {
        int split = content.startsWith("<v:Header>") ? content.indexOf("</v:Header>") + "</v:Header>".length() : 0;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"" + SOAP12 + "\" xmlns:i=\"" + XSI
                + "\">" + content.substring(0, split) + "<v:Body>" + content.substring(split) + "</v:Body></v:Envelope>";
    }

    /** {@code <OpResponse><OpResult>value</OpResult></OpResponse>}; value is XML already. */
    static String result(String operation, String valueXml) {
        return "<" + operation + "Response xmlns=\"" + WS_NS + "\"><" + operation + "Result>" + valueXml + "</"
                + operation + "Result></" + operation + "Response>";
    }

    /** A JSON tree as SOAP XML: objects as named children, arrays as item children, null as nil. */
    static String xml(JsonElement value) {
        StringBuilder out = new StringBuilder();
        if (value == null || value.isJsonNull()) {
            return out.toString();
        } else if (value.isJsonPrimitive()) {
            out.append(escape(value.getAsString()));
        } else if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                out.append(element("item", item));
            }
        } else {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                out.append(element(e.getKey(), e.getValue()));
            }
        }
        return out.toString();
    }

    static String element(String name, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "<" + name + " i:nil=\"true\"/>";
        }
        return "<" + name + ">" + xml(value) + "</" + name + ">";
    }

    // ---------------------------------------------------------------- data helpers

    JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    /** The list the server holds under the given name (seeded, or stored from what the app sent), for tests to read. */
    public synchronized JsonArray held(String name) {
        return list(name);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonElement json(String text) {
        return text == null || text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
    }

    /** Keeps item in list, replacing the one with the same id; a new or negative id gets a fresh positive one. */
    int store(JsonArray list, JsonObject item) {
        int id = item.has("id") && !item.get("id").isJsonNull() ? item.get("id").getAsInt() : 0;
        if (id <= 0) {
            id = ids.incrementAndGet();
        }
        item.addProperty("id", id);
        for (int i = 0; i < list.size(); i++) {
            if (str(list.get(i).getAsJsonObject(), "id").equals(String.valueOf(id))) {
                list.set(i, item);
                return id;
            }
        }
        list.add(item);
        return id;
    }

    static JsonArray filter(JsonArray list, String key, List<String> values) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            if (values.contains(str(e.getAsJsonObject(), key))) {
                out.add(e);
            }
        }
        return out;
    }

    List<String> strings(String jsonList) {
        List<String> out = new ArrayList<>();
        JsonElement e = json(jsonList);
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                out.add(item.getAsString());
            }
        } else if (!e.isJsonNull()) {
            out.add(e.getAsString());
        }
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(new Date());
    }

    // ---------------------------------------------------------------- credentials

    static String sha1Hex(String a, String b) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest((a + b).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte x : hash) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** The same AES transformation the app applies to the password under the new authentication. */
    static String aes(String plain) throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = f.generateSecret(new PBEKeySpec("PASSWORD_PLACEHOLDER".toCharArray(),
                "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8), 1000, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("e675f725e675f725".getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** The seeded user that the Security header names, if its password matches; else a fault. */
    JsonObject authenticate(Call call) throws Exception {
        String username = call.header("Username");
        String password = call.header("Password");
        if (username == null || password == null) {
            throw new Fault("Authentification requise");
        }
        String login = username.contains("@") ? username.substring(0, username.indexOf('@')) : username;
        String base = username.contains("@") ? username.substring(username.indexOf('@') + 1) : "";
        for (JsonElement e : list("users")) {
            JsonObject user = e.getAsJsonObject();
            if (!login.equalsIgnoreCase(str(user, "login")) || !base.equalsIgnoreCase(str(user, "database"))) {
                continue;
            }
            String clear = str(user, "password");
            if (password.equals(sha1Hex(clear.toUpperCase(Locale.ENGLISH), "vendor.example"))
                    || password.trim().equals(aes(clear)) || password.equals(clear)) {
                return user;
            }
        }
        throw new Fault("Identifiant ou mot de passe incorrect");
    }

    // ---------------------------------------------------------------- operations

    String dispatch(Call call) throws Exception {
        JsonObject user = authenticate(call);
        String op = call.operation;
        switch (op) {
            case "Login":
                return result(op, xml(login(user)));
            case "Synchronize":
                return result(op, escape(synchronize(user, json(call.param("data")).getAsJsonObject()).toString()));
            case "GetPatients": {
                JsonArray patients = filter(list("patients"), "id", strings(call.param("jsonListeIdentifiants")));
                return result(op, escape(patients.toString()));
            }
            case "GetPatient": {
                JsonArray found = filter(list("patients"), "id", List.of(call.param("indi_code")));
                return result(op, escape(found.size() > 0 ? found.get(0).toString() : ""));
            }
            case "ValideEvenement":
            case "ValideEvenementJSON": {
                JsonObject event = json(call.param("jsonEvent")).getAsJsonObject();
                int oldId = event.has("id") ? event.get("id").getAsInt() : 0;
                event.addProperty("etat", TRAITE);
                int id = store(list("evenements"), event);
                placeEvent(event, oldId);
                // The neighbours travel with the event (the first visit's mileage is on the previous one). One
                // with a temporary id is not held yet: it comes with the next Synchronize.
                for (String neighbour : new String[] {"jsonPreviousEvent", "jsonNextEvent"}) {
                    JsonElement other = json(call.param(neighbour));
                    int otherId = other.isJsonObject() && other.getAsJsonObject().has("id") ? other.getAsJsonObject().get("id").getAsInt() : 0;
                    if (otherId > 0) {
                        store(list("evenements"), other.getAsJsonObject());
                        placeEvent(other.getAsJsonObject(), otherId);
                    }
                }
                return result(op, "ValideEvenement".equals(op) ? String.valueOf(id) : escape(event.toString()));
            }
            case "ValideConstante":
                return result(op, String.valueOf(store(list("constantes"), json(call.param("jsonConstante")).getAsJsonObject())));
            case "ValideTraitement":
                return result(op, String.valueOf(store(list("seancesTraitement"), json(call.param("jsonTraitement")).getAsJsonObject())));
            case "ValideSuivi":
                return result(op, String.valueOf(store(list("entretiens"), json(call.param("jsonSuivi")).getAsJsonObject())));
            case "ValideEvaluation":
            case "ValideCommande": {
                String key = "ValideEvaluation".equals(op) ? "jsonEvaluation" : "jsonCommande";
                JsonObject item = json(call.param(key)).getAsJsonObject();
                if ("ValideEvaluation".equals(op)) {
                    store(list("evaluations"), item);
                } else {
                    storeCommande(item);
                }
                return result(op, escape(item.toString()));
            }
            case "SupprimeCommande":
                return result(op, String.valueOf(remove(list("commandes"), call.param("jsonCommandeId"))));
            case "GetSuivi": {
                JsonArray found = filter(list("entretiens"), "id", List.of(call.param("id")));
                return result(op, escape(found.size() > 0 ? found.get(0).toString() : ""));
            }
            case "GetAllTransmissions": {
                JsonArray found = filter(list("transmissions"), "maladeId", strings(call.param("jsonListeIdentifiants")));
                JsonArray out = new JsonArray();
                for (JsonElement t : found) {
                    if (String.valueOf(t.getAsJsonObject().get("sociale")).equals(call.param("sociale"))) {
                        out.add(t);
                    }
                }
                return result(op, escape(out.toString()));
            }
            case "GetFiles":
                return result(op, escape(filter(list("files"), "patientId", List.of(call.param("indi_code"))).toString()));
            case "GetPatientCalendarData":
                return result(op, escape(calendar(call).toString()));
            case "GetPatientPlannings":
                return result(op, escape(patientPlannings(call).toString()));
            case "GetAllUsersPlanning":
                return result(op, escape(allUsersPlanning(call).toString()));
            case "SendMessage":
                return result(op, String.valueOf(sendMessage(user, json(call.param("jsonMessage")).getAsJsonObject())));
            case "UpdateMessageStatus":
                return result(op, String.valueOf(markRead(call.param("messageId"))));
            case "SupprimeMessage":
                return result(op, String.valueOf(remove(list("messages"), call.param("jsonMessageId"))));
            case "GetMessages":
                return result(op, escape(messages(user, call.param("minDate")).toString()));
            case "GetEvaluations":
                return result(op, xml(evaluationsSoap(filter(list("evaluations"), "maladeId", strings(call.param("data"))))));
            case "GetTransmissions":
            case "GetConstantes":
            case "GetSuivis":
            case "GetSeancesTraitement":
                return result(op, soapList(op, call));
            case "GetCommandes":
            case "GetCommandesSoignant":
                return result(op, xml(commandes(op, call)));
            case "UploadFile":
            case "UploadDB":
                return upload(call);
            case "DownloadRequest":
            case "DownloadFile":
                return download(call);
            default:
                throw new Fault("Opération inconnue : " + op);
        }
    }

    /** The Utilisateur of the Login answer; Util_cle is the offline key the app stores. */
    JsonObject login(JsonObject user) throws Exception {
        JsonObject utilisateur = user.getAsJsonObject("utilisateur").deepCopy();
        String cle = sha1Hex(String.format("%s@%s@", str(user, "login").toUpperCase(Locale.FRANCE),
                str(user, "password").toUpperCase(Locale.FRANCE)), "vendor.example");
        utilisateur.addProperty("Util_login", str(user, "login"));
        utilisateur.addProperty("Util_cle", cle);
        JsonArray messages = new JsonArray();
        for (JsonElement m : mailbox(user)) {
            JsonObject soap = soapNames(m).getAsJsonObject();
            soap.add("InBox", soap.remove("Inbox"));
            soap.add("OutBox", soap.remove("Outbox"));
            messages.add(soap);
        }
        utilisateur.add("MessagesInternes", messages);
        return utilisateur;
    }

    boolean remove(JsonArray list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(id).equals(str(list.get(i).getAsJsonObject(), "id"))) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    JsonObject synchronize(JsonObject user, JsonObject request) {
        String personnelId = str(request, "personnelId");
        String serviceId = str(request, "serviceId");
        JsonObject response = new JsonObject();
        JsonArray validated = new JsonArray();
        JsonObject sent = request.has("data") && request.get("data").isJsonObject() ? request.getAsJsonObject("data") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            if (!e.getValue().isJsonArray()) {
                continue;
            }
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                if (!item.isJsonObject()) {
                    continue;
                }
                JsonObject o = item.getAsJsonObject();
                int oldId = o.has("id") && !o.get("id").isJsonNull() ? o.get("id").getAsInt() : 0;
                if ("plannings".equals(e.getKey()) || "evenements".equals(e.getKey())) {
                    o.addProperty("etat", TRAITE);
                }
                if ("plannings".equals(e.getKey())) {
                    storePlanning(o);
                    continue;
                }
                int newId = "commandes".equals(e.getKey()) ? storeCommande(o) : store(list(e.getKey()), o);
                if ("evenements".equals(e.getKey())) {
                    placeEvent(o, oldId);
                    JsonObject pair = new JsonObject();
                    pair.addProperty("oldId", oldId);
                    pair.addProperty("newId", newId);
                    validated.add(pair);
                }
            }
        }
        response.addProperty("Success", true);
        response.addProperty("UpdatedData", true);
        JsonObject dictionaries = data.getAsJsonObject("dictionaries");
        for (Map.Entry<String, JsonElement> e : dictionaries.entrySet()) {
            response.add(e.getKey(), e.getValue());
        }
        response.add("MessagesInternes", mailbox(user));
        JsonArray plannings = new JsonArray();
        for (JsonElement p : list("plannings")) {
            if (personnelId == null || personnelId.equals(str(p.getAsJsonObject(), "userId"))) {
                plannings.add(p);
            }
        }
        response.add("Plannings", plannings);
        response.add("Patients", withRecords(filter(list("patients"), "serviceId", List.of(String.valueOf(serviceId)))));
        response.add("Personnels", list("personnels"));
        response.add("EvenementsValides", validated);
        JsonObject markers = request.has("markers") ? request.getAsJsonObject("markers").deepCopy() : new JsonObject();
        markers.addProperty("lastSynchro", now());
        response.add("Markers", markers);
        return response;
    }

    /** Copies of the patients, each with the clinical records the server holds for it (vital signs, follow-ups,
     * evaluations, treatment sessions, medication follow-ups), as the patient file of the Synchronize answer. */
    JsonArray withRecords(JsonArray patients) {
        JsonArray out = new JsonArray();
        for (JsonElement p : patients) {
            JsonObject patient = p.getAsJsonObject().deepCopy();
            List<String> id = List.of(str(patient, "id"));
            patient.add("constantes", filter(list("constantes"), "maladeId", id));
            patient.add("entretiens", filter(list("entretiens"), "maladeId", id));
            patient.add("infoSuivis", filter(list("infoSuivis"), "maladeId", id));
            patient.add("evaluations", filter(list("evaluations"), "maladeId", id));
            patient.add("seancesTraitement", filter(list("seancesTraitement"), "patientId", id));
            patient.add("suivisMedicamenteux", filter(list("suivisMedicamenteux"), "patientId", id));
            out.add(patient);
        }
        return out;
    }

    /** The held evaluations (kept as the app's JSON Evaluation) in the SOAP shape that GetEvaluations answers. */
    static JsonArray evaluationsSoap(JsonArray evaluations) {
        JsonArray out = new JsonArray();
        for (JsonElement e : evaluations) {
            JsonObject evaluation = e.getAsJsonObject();
            JsonObject soap = new JsonObject();
            soap.addProperty("Efev_code", str(evaluation, "id"));
            soap.addProperty("Tfev_code", str(evaluation, "typeEvaluationId"));
            soap.addProperty("Date", str(evaluation, "date"));
            soap.addProperty("Malade", str(evaluation, "maladeId"));
            soap.addProperty("Service", str(evaluation, "serviceId"));
            soap.addProperty("Efev_depe", str(evaluation, "score") == null ? "0" : str(evaluation, "score"));
            soap.addProperty("Efev_libe", str(evaluation, "contexte"));
            soap.addProperty("DateReeval", str(evaluation, "dateReevaluation"));
            soap.addProperty("Personnel", str(evaluation, "personnel"));
            soap.addProperty("Detail", str(evaluation, "detail") == null ? "false" : str(evaluation, "detail"));
            soap.addProperty("Auteur", str(evaluation, "personnelLibelle"));
            soap.addProperty("Ident", str(evaluation, "ident"));
            soap.addProperty("Karn_indi", str(evaluation, "idIndiceKarnofsky"));
            JsonArray reponses = new JsonArray();
            JsonArray held = evaluation.getAsJsonArray("reponsesReelles");
            for (JsonElement r : held == null ? new JsonArray() : held) {
                JsonObject reponse = new JsonObject();
                reponse.addProperty("Id", str(r.getAsJsonObject(), "id"));
                reponse.addProperty("IdEvaluation", str(evaluation, "id"));
                reponse.addProperty("IdSousRubrique", str(r.getAsJsonObject(), "idReponsePossible"));
                reponse.addProperty("Commentaire", str(r.getAsJsonObject(), "commentaire"));
                reponses.add(reponse);
            }
            soap.add("ReponseSousRubriques", reponses);
            out.add(soap);
        }
        return out;
    }

    /** A planning sent by the app replaces the held one (same id and user), its events merged by id. */
    void storePlanning(JsonObject planning) {
        JsonArray plannings = list("plannings");
        for (int i = 0; i < plannings.size(); i++) {
            JsonObject held = plannings.get(i).getAsJsonObject();
            if (str(held, "id").equals(str(planning, "id")) && String.valueOf(str(held, "userId")).equals(str(planning, "userId"))) {
                plannings.set(i, planning);
                return;
            }
        }
        plannings.add(planning);
    }

    /** Keeps an order; a new one (temporary id) gets the stand-in's id and number, its items that id. */
    int storeCommande(JsonObject commande) {
        boolean isNew = !commande.has("id") || commande.get("id").isJsonNull() || commande.get("id").getAsInt() <= 0;
        int id = store(list("commandes"), commande);
        if (isNew) {
            commande.addProperty("numero", (str(commande, "soignantId") != null ? "CS-" : "CP-") + id);
            JsonArray items = commande.getAsJsonArray("items");
            for (JsonElement item : items == null ? new JsonArray() : items) {
                item.getAsJsonObject().addProperty("id", ids.incrementAndGet());
                item.getAsJsonObject().addProperty("commandeId", id);
            }
        }
        return id;
    }

    /** A received event also goes into the held planning of its user and day, replacing the one it updates. */
    void placeEvent(JsonObject event, int oldId) {
        for (JsonElement p : list("plannings")) {
            JsonObject planning = p.getAsJsonObject();
            if (str(planning, "id").equals(str(event, "planningId")) && String.valueOf(str(planning, "userId")).equals(str(event, "userId"))) {
                if (!planning.has("evenements")) {
                    planning.add("evenements", new JsonArray());
                }
                JsonArray events = planning.getAsJsonArray("evenements");
                for (int i = 0; i < events.size(); i++) {
                    String held = str(events.get(i).getAsJsonObject(), "id");
                    if (held.equals(str(event, "id")) || held.equals(String.valueOf(oldId))) {
                        events.set(i, event);
                        return;
                    }
                }
                events.add(event);
                return;
            }
        }
    }

    JsonArray calendar(Call call) {
        String patient = call.param("indi_code");
        String min = call.param("minDateLimit");
        String max = call.param("maxDateLimit");
        JsonArray days = new JsonArray();
        for (JsonElement p : list("plannings")) {
            JsonArray events = p.getAsJsonObject().getAsJsonArray("evenements");
            for (JsonElement e : events == null ? new JsonArray() : events) {
                String date = str(e.getAsJsonObject(), "date");
                if (patient.equals(str(e.getAsJsonObject(), "maladeId")) && date != null) {
                    String day = date.substring(0, 10);
                    if (day.compareTo(min) >= 0 && day.compareTo(max) <= 0 && !days.contains(new JsonPrimitive(day))) {
                        days.add(day);
                    }
                }
            }
        }
        return days;
    }

    JsonArray patientPlannings(Call call) {
        String patient = call.param("indi_code");
        String day = call.param("strDate").substring(0, 10);
        JsonArray out = new JsonArray();
        for (JsonElement p : list("plannings")) {
            JsonArray events = p.getAsJsonObject().getAsJsonArray("evenements");
            for (JsonElement e : events == null ? new JsonArray() : events) {
                String date = str(e.getAsJsonObject(), "date");
                if (patient.equals(str(e.getAsJsonObject(), "maladeId")) && date != null && date.startsWith(day)) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    JsonObject allUsersPlanning(Call call) {
        String day = call.param("strDate").replace("-", "").substring(0, 8);
        JsonObject out = new JsonObject();
        for (JsonElement p : list("plannings")) {
            JsonObject planning = p.getAsJsonObject();
            if (day.equals(str(planning, "id"))) {
                out.add(str(planning, "userId"), planning);
            }
        }
        return out;
    }

    int sendMessage(JsonObject user, JsonObject message) {
        message.addProperty("dateEmission", now());
        message.addProperty("lu", false);
        message.addProperty("brouillon", false);
        return store(list("messages"), message);
    }

    boolean markRead(String id) {
        for (JsonElement m : list("messages")) {
            if (String.valueOf(id).equals(str(m.getAsJsonObject(), "id"))) {
                m.getAsJsonObject().addProperty("lu", true);
                return true;
            }
        }
        return false;
    }

    /** {"<now>": [messages to or from the user, newer than minDate]}. */
    JsonObject messages(JsonObject user, String minDate) {
        JsonArray mine = new JsonArray();
        for (JsonElement m : mailbox(user)) {
            String date = str(m.getAsJsonObject(), "dateEmission");
            if (minDate == null || minDate.isEmpty() || date == null || date.compareTo(minDate) > 0) {
                mine.add(m);
            }
        }
        JsonObject out = new JsonObject();
        out.add(now(), mine);
        return out;
    }

    /** Copies of the messages to or from the user (addressed by internal e-mail), as entries of that user's mailbox. */
    JsonArray mailbox(JsonObject user) {
        String me = str(user.getAsJsonObject("utilisateur"), "EmailInterne");
        JsonArray mine = new JsonArray();
        for (JsonElement m : list("messages")) {
            JsonObject o = m.getAsJsonObject().deepCopy();
            JsonArray others = o.getAsJsonArray("autresDestinataires");
            boolean inbox = String.valueOf(me).equals(str(o, "destinataire")) || (others != null && me != null && others.contains(new JsonPrimitive(me)));
            boolean outbox = String.valueOf(me).equals(str(o, "expediteur"));
            if (inbox || outbox) {
                o.addProperty("userId", str(user.getAsJsonObject("utilisateur"), "Id"));
                o.addProperty("inbox", inbox);
                o.addProperty("outbox", outbox);
                mine.add(o);
            }
        }
        return mine;
    }

    /** The SOAP-shaped lists that the seed holds under the operation's name, filtered by the patients asked. */
    String soapList(String op, Call call) {
        JsonObject lists = data.getAsJsonObject("soapLists");
        JsonArray held = lists != null && lists.has(op) ? lists.getAsJsonArray(op) : new JsonArray();
        List<String> wanted = strings(call.param("data"));
        JsonArray out = new JsonArray();
        for (JsonElement e : held) {
            if (wanted.contains(str(e.getAsJsonObject(), "Malade")) || wanted.contains(str(e.getAsJsonObject(), "SoignantId"))) {
                out.add(e);
            }
        }
        if ("GetConstantes".equals(op)) {
            // The constantes the app sent (JSON field names), in their SOAP shape.
            String[][] names = {{"id", "Cstpat_code"}, {"typeConstanteId", "TypeConstante"}, {"maladeId", "Malade"},
                    {"userId", "Personnel"}, {"date", "Date"}, {"value", "Cstpat_vale"}, {"comment", "Cstpat_texte"},
                    {"taValues", "ValeurTension"}};
            for (JsonElement e : list("constantes")) {
                if (wanted.contains(str(e.getAsJsonObject(), "maladeId"))) {
                    JsonObject soap = new JsonObject();
                    for (String[] name : names) {
                        if (str(e.getAsJsonObject(), name[0]) != null) {
                            soap.addProperty(name[1], str(e.getAsJsonObject(), name[0]));
                        }
                    }
                    out.add(soap);
                }
            }
        }
        return xml(out);
    }

    /** The held orders (as ValideCommande and Synchronize store them) of the patients asked, or of the caregiver, in the service, with SOAP names. */
    JsonArray commandes(String op, Call call) {
        boolean soignant = "GetCommandesSoignant".equals(op);
        List<String> wanted = soignant ? java.util.Collections.singletonList(call.param("data")) : strings(call.param("data"));
        JsonArray out = new JsonArray();
        for (JsonElement c : filter(list("commandes"), soignant ? "soignantId" : "maladeId", wanted)) {
            if (String.valueOf(call.param("serv_code")).equals(str(c.getAsJsonObject(), "serviceId"))) {
                out.add(soapNames(c));
            }
        }
        return out;
    }

    /** A Gson tree with the SOAP property names: each field name with its first letter upper-cased. */
    static JsonElement soapNames(JsonElement value) {
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) {
                out.add(soapNames(item));
            }
            return out;
        } else if (value.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                out.add(Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1), soapNames(e.getValue()));
            }
            return out;
        }
        return value;
    }

    String upload(Call call) {
        JsonObject file = new JsonObject();
        file.addProperty("fileName", call.header("FileName"));
        file.addProperty("patientId", call.header("Patient"));
        file.addProperty("themeId", call.header("Theme"));
        file.addProperty("date", now());
        Element stream = child(call.body, "FileByteStream");
        Element include = stream == null || call.parts == null ? null : child(stream, "Include");
        file.addProperty("content", include != null
                ? Base64.getEncoder().encodeToString(call.parts.get(attr(include, "href").replaceFirst("^cid:", "")))
                : stream == null ? "" : stream.getTextContent().trim());
        int id = store(list("UploadDB".equals(call.operation) ? "databases" : "files"), file);
        file.addProperty("path", String.valueOf(id));
        return "<UploadResponse xmlns=\"" + WS_NS + "\"><UploadSucceeded>true</UploadSucceeded></UploadResponse>";
    }

    String download(Call call) throws Fault {
        Element idElement = child(call.body, "RequestedFileId");
        String id = idElement == null ? null : idElement.getTextContent().trim();
        for (JsonElement f : list("files")) {
            JsonObject file = f.getAsJsonObject();
            if (String.valueOf(id).equals(str(file, "id"))) {
                String header = "<v:Header>" + "<FileName xmlns=\"" + WS_NS + "\">" + escape(str(file, "fileName")) + "</FileName>"
                        + "<Length xmlns=\"" + WS_NS + "\">" + Base64.getMimeDecoder().decode(str(file, "content")).length + "</Length>"
                        + "<Patient xmlns=\"" + WS_NS + "\">" + escape(String.valueOf(str(file, "patientId"))) + "</Patient>"
                        + "<Theme xmlns=\"" + WS_NS + "\">" + escape(String.valueOf(str(file, "themeId"))) + "</Theme>"
                        + "</v:Header>";
                String content = str(file, "content");
                if (call.parts != null) {
                    // The request came as MTOM: the bytes go as a part that the body refers to.
                    call.replyParts = Map.of("file-" + id + "@standin", Base64.getMimeDecoder().decode(content));
                    content = "<xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:file-" + id + "@standin\"/>";
                }
                String body = "<TeltatorRemoteFileInfo xmlns=\"" + WS_NS + "\"><FileByteStream>" + content
                        + "</FileByteStream></TeltatorRemoteFileInfo>";
                return header + body;
            }
        }
        throw new Fault("Fichier introuvable");
    }
}
