// A stand-in for the publication's server, for running and testing the app on this machine (see the class comment).
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the publication's server that the app reaches at its live_domain: serves the sample publication in a
 * folder over HTTPS, one file per path (a folder's index.html for the folder), to GET and HEAD, with an ETag and
 * Last-Modified that a conditional request gets a 304 for, and the response headers that the ".headers" files give.
 * A ".headers" line is "<glob relative to its folder> <Header-Name>: <value>"; a folder's lines apply after its
 * parent's. A ".credentials" line is "<glob> <user>:<password> [<file>]": a file that it matches needs those HTTP Basic
 * credentials, without which the request gets the named file of the same folder instead (never a 304), or else a 401.
 * Names starting with "." are not served. A request for another host name that stubs/hosts gives the same address is
 * served from the site folder's sibling of that name, when there is one (Products' magazine.example.com beside site).
 * A folder with an OPDS feed (opds.xml) answers online search, "search/<query>.xml", itself: an Atom feed of the pages
 * of the feed's editions (their feeds' alternate HTML links) whose text has the query, in any case; each entry has the
 * page's title, the sentence of its first hit with the matched text between "*!*" marks, and the page's link.
 * A folder with a timeline catalog (bolt/timelines.json) answers a story lookup, "search/item/<timeline>/<story>.json",
 * itself: a stories feed that holds the story of that id from the feed that the timeline names, else a 404.
 * The TLS key is a PKCS12 key store with the password "standin".
 */
public final class PublicationServer {
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("html", "text/html; charset=utf-8"), Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("css", "text/css; charset=utf-8"), Map.entry("js", "text/javascript; charset=utf-8"),
            Map.entry("txt", "text/plain; charset=utf-8"), Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"),
            Map.entry("svg", "image/svg+xml"), Map.entry("pdf", "application/pdf"), Map.entry("wav", "audio/wav"),
            Map.entry("mp3", "audio/mpeg"));
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    /** The publication's host name: the stand-in listens where it resolves (stubs/hosts). */
    public static final String HOST = "news.example.com";

    private final Path site;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private PublicationServer(Path site, int port, Path keystore) throws Exception {
        this.site = site.toRealPath();
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now, while the JDK's own providers come first: under Robolectric, Conscrypt is
        // installed first later on, and its EC parameters reject curves those tables list.
        tls.createSSLEngine().getSupportedCipherSuites();

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static PublicationServer start(Path site, int port, Path keystore) throws Exception {
        return new PublicationServer(site, port, keystore);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Headers headers = exchange.getResponseHeaders();
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (!head && !exchange.getRequestMethod().equals("GET")) {
                headers.set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path root = root(exchange.getRequestHeaders().getFirst("Host"));
            String rawPath = exchange.getRequestURI().getRawPath();
            if (rawPath.matches("/search/[^/]+\\.xml") && Files.isRegularFile(root.resolve("opds.xml"))) {
                byte[] feed = search(root, URLDecoder.decode(rawPath.substring(8, rawPath.length() - 4), StandardCharsets.UTF_8));
                send(exchange, head, 200, "application/atom+xml; charset=utf-8", feed);
                return;
            }
            if (rawPath.matches("/search/item/[^/]+/[^/]+\\.json") && Files.isRegularFile(root.resolve("bolt/timelines.json"))) {
                String[] names = URLDecoder.decode(rawPath.substring(13, rawPath.length() - 5), StandardCharsets.UTF_8).split("/");
                byte[] stories = story(root, names[0], names[1]);
                send(exchange, head, stories == null ? 404 : 200, TYPES.get(stories == null ? "txt" : "json"),
                        stories == null ? "Not Found\n".getBytes() : stories);
                return;
            }
            Path file = resolve(root, exchange.getRequestURI().getPath());
            String[] access = file == null ? null : last(rules(root, file, ".credentials"));
            boolean authorised = access == null || ("Basic " + Base64.getEncoder().encodeToString(access[1].getBytes(StandardCharsets.UTF_8)))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!authorised && access.length > 2) {
                file = Files.isRegularFile(file.resolveSibling(access[2])) ? file.resolveSibling(access[2]) : null;
            } else if (!authorised) {
                headers.set("WWW-Authenticate", "Basic realm=\"edition\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (file == null) {
                send(exchange, head, 404, TYPES.get("txt"), "Not Found\n".getBytes());
                return;
            }

            long size = Files.size(file);
            Instant modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS);
            String etag = "\"" + Long.toHexString(size) + "-" + Long.toHexString(modified.getEpochSecond()) + "\"";
            String name = file.getFileName().toString();
            headers.set("Content-Type", TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"));
            headers.set("ETag", etag);
            headers.set("Last-Modified", HTTP_DATE.format(modified.atZone(ZoneOffset.UTC)));
            for (String[] rule : rules(root, file, ".headers")) {
                if (rule[1].contains(":")) headers.set(rule[1].split(":", 2)[0].trim(), rule[1].split(":", 2)[1].trim());
            }
            if (access != null) headers.set("Vary", "Authorization");

            if (access == null && notModified(exchange.getRequestHeaders(), etag, modified)) {
                exchange.sendResponseHeaders(304, -1);
            } else if (head) {
                headers.set("Content-Length", Long.toString(size));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
                Files.copy(file, exchange.getResponseBody());
            }
        }
    }

    private static void send(HttpExchange exchange, boolean head, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) exchange.getResponseBody().write(body);
    }

    /** The stories feed of the story of that id in the feed that the timeline of that id names; null if there is none. */
    private static byte[] story(Path root, String timeline, String id) throws IOException {
        for (Object entry : AuthServer.asList(read(root.resolve("bolt/timelines.json")).get("timelines"))) {
            Path feed = resolve(root, String.valueOf(AuthServer.asMap(entry).get("feed")));
            if (!timeline.equals(AuthServer.asMap(entry).get("id")) || feed == null) continue;
            for (Object story : AuthServer.asList(read(feed).get("stories"))) {
                if (id.equals(AuthServer.asMap(story).get("id"))) {
                    return ("{\"stories\": [" + json(story) + "], \"metadata\": {}}\n").getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static Map<String, Object> read(Path file) throws IOException {
        return AuthServer.asMap(new AuthServer.Json(Files.readString(file)).value());
    }

    /** A value that AuthServer.Json read, written back as JSON. */
    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(e.getKey()) + ": " + json(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
        } else if (value instanceof List<?> list) {
            return list.stream().map(PublicationServer::json).collect(Collectors.joining(", ", "[", "]"));
        } else if (value instanceof String text) {
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
        return value instanceof Double number && number == Math.rint(number) ? Long.toString(number.longValue()) : String.valueOf(value);
    }

    /** The search results feed: the pages of the OPDS feed's editions, in the feeds' order, whose text has the query. */
    private static byte[] search(Path root, String query) throws IOException {
        Map<Path, Element> pages = new LinkedHashMap<>();
        for (Element link : elements(parse(root.resolve("opds.xml")), "link")) {
            Path feed = root.resolve(link.getAttribute("href")).normalize();
            if (!link.getAttribute("rel").startsWith("http://opds-spec.org/acquisition") || !Files.isRegularFile(feed)) continue;
            for (Element entry : elements(parse(feed), "entry")) {
                for (Element page : elements(entry, "link")) {
                    Path file = feed.resolveSibling(page.getAttribute("href")).normalize();
                    if (page.getAttribute("rel").equals("alternate") && page.getAttribute("type").equals("text/html")
                            && Files.isRegularFile(file)) pages.putIfAbsent(file, entry);
                }
            }
        }
        Pattern match = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        StringBuilder atom = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n  <id>search:").append(AuthServer.xml(query))
                .append("</id>\n  <title>Search results for ").append(AuthServer.xml(query)).append("</title>\n");
        for (Map.Entry<Path, Element> page : pages.entrySet()) {
            for (String sentence : sentences(Files.readString(page.getKey()))) {
                Matcher hit = match.matcher(sentence);
                if (!hit.find()) continue;
                String link = "/" + root.relativize(page.getKey()).toString().replace('\\', '/');
                String summary = sentence.substring(0, hit.start()) + "*!*" + hit.group() + "*!*" + sentence.substring(hit.end());
                atom.append("  <entry>\n    <id>").append(AuthServer.xml(link))
                        .append("</id>\n    <title>").append(AuthServer.xml(text(page.getValue(), "title")))
                        .append("</title>\n    <summary>").append(AuthServer.xml(summary))
                        .append("</summary>\n    <updated>").append(AuthServer.xml(text(page.getValue(), "updated")))
                        .append("</updated>\n    <link rel=\"alternate\" type=\"text/html\" href=\"").append(AuthServer.xml(link))
                        .append("\"/>\n  </entry>\n");
                break;
            }
        }
        return atom.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The sentences of an HTML page's body text: its tags stripped, its blocks (paragraphs, headings, items) apart. */
    private static List<String> sentences(String html) {
        String text = html.replaceFirst("(?is)^.*?<body\\b[^>]*>", "").replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?i)</?(p|h[1-6]|li|ul|ol|div|br|tr|td|th|blockquote|figcaption)\\b[^>]*>", "\u2029")
                .replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        List<String> sentences = new ArrayList<>();
        for (String block : text.split("\u2029")) {
            String plain = block.trim().replaceAll("\\s+", " ");
            if (!plain.isEmpty()) sentences.addAll(Arrays.asList(plain.split("(?<=[.!?])\\s+")));
        }
        return sentences;
    }

    private static Element parse(Path xml) throws IOException {
        try {
            DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            return parser.parse(xml.toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Can't read " + xml + ": " + e.getMessage(), e);
        }
    }

    private static List<Element> elements(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) elements.add((Element) nodes.item(i));
        return elements;
    }

    private static String text(Element parent, String name) {
        List<Element> found = elements(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    /** The folder served for a Host header: the site's sibling named after the host, if there is one, else the site. */
    private Path root(String host) {
        String name = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        Path other = site.resolveSibling(name);
        return name.matches("[a-z0-9-]+(\\.[a-z0-9-]+)+") && Files.isDirectory(other) ? other : site;
    }

    /** The file a request path names, or null when there is none. */
    private static Path resolve(Path root, String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || root.relativize(file).toString().matches("(.*/)?\\..*")) return null;
        if (Files.isDirectory(file)) file = file.resolve("index.html");
        return Files.isRegularFile(file) ? file : null;
    }

    /** The lines of the rule files of that name, from the root down to the file's folder, whose glob matches the file. */
    private static List<String[]> rules(Path root, Path file, String name) throws IOException {
        List<String[]> matched = new ArrayList<>();
        Path folder = root, rest = root.relativize(file);
        while (true) {
            Path rules = folder.resolve(name);
            for (String line : Files.isRegularFile(rules) ? Files.readAllLines(rules) : List.<String>of()) {
                String[] rule = line.trim().split("\\s+", 2);
                if (line.trim().startsWith("#") || rule.length < 2) continue;
                if (folder.getFileSystem().getPathMatcher("glob:" + rule[0]).matches(rest)) {
                    matched.add(name.equals(".headers") ? rule : line.trim().split("\\s+"));
                }
            }
            if (rest.getNameCount() == 1) return matched;
            folder = folder.resolve(rest.getName(0));
            rest = rest.subpath(1, rest.getNameCount());
        }
    }

    private static String[] last(List<String[]> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static boolean notModified(Headers request, String etag, Instant modified) {
        String ifNoneMatch = request.getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            return Arrays.stream(ifNoneMatch.split("\\s*,\\s*")).anyMatch(tag -> tag.equals(etag) || tag.equals("*"));
        }
        String ifModifiedSince = request.getFirst("If-Modified-Since");
        try {
            return ifModifiedSince != null && !modified.isAfter(ZonedDateTime.parse(ifModifiedSince, HTTP_DATE).toInstant());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Arguments: the site folder, the port (443) and the key store. Runs until the process is killed. */
    public static void main(String[] args) throws Exception {
        Path site = Paths.get(args.length > 0 ? args[0] : "stubs/publication/site");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path keystore = Paths.get(args.length > 2 ? args[2] : "target/standin.p12");
        PublicationServer server = start(site, port, keystore);
        System.out.println("Publication stand-in: " + server.site + " on port " + server.port() + " of " + HOST);
    }
}
