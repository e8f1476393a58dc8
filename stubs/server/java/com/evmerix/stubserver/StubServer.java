/*
 * A small stand-in for the publisher's servers, which can't be reached here: one handler on
 * http :80 and https :443 (127.0.0.1) answers every endpoint the app calls, from
 * stubs/server/data/catalog.xml. Point the app's host names at it with
 * -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=stubs/server/truststore.p12
 *
 * Certificate (made once with keytool, in stubs/server):
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -dname CN=stub-publisher \
 *     -ext SAN=dns:dc-docs.dcatalog.com,dns:docs.publisher-service.example,dns:cdn.publisher.example,dns:localhost \
 *     -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
 *   keytool -exportcert -alias stub -keystore server.p12 -storepass changeit -file stub.cer
 *   keytool -importcert -noprompt -alias stub -file stub.cer -storetype PKCS12 -keystore truststore.p12 -storepass changeit \
 *     -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE
 *   rm stub.cer
 */
package com.evmerix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {
	private static final String PASSWORD = "changeit";

	/** Calls (a "method" query value, else the path) that fail: the connection closes unanswered. */
	public static final Set<String> FAIL = ConcurrentHashMap.newKeySet();
	/** Push tokens received, in order. */
	public static final List<String> TOKENS = new CopyOnWriteArrayList<>();
	private static final Map<String, String> MODIFIED = new ConcurrentHashMap<>();

	private static HttpServer http;
	private static HttpsServer https;
	private static Element catalog;
	private static final Map<String, int[]> IMAGES = new HashMap<>();

	private record Reply(int status, String type, byte[] body) {
		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on :80 and :443");
	}

	public static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		File dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
		catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dir, "data/catalog.xml")).getDocumentElement();
		indexImages();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
			https = null;
		}
	}

	/** Gives the document a new server date (lastmodified), as a republished edition has. */
	public static String touch(String docID) {
		String date = LocalDateTime.now().withNano(0).toString().replace('T', ' ');
		MODIFIED.put(docID, date);
		return date;
	}

	public static void reset() {
		FAIL.clear();
		TOKENS.clear();
		MODIFIED.clear();
	}

	private static void handle(HttpExchange ex) {
		try {
			URI uri = ex.getRequestURI();
			Map<String, String> q = query(uri.getRawQuery());
			String call = q.containsKey("method") ? q.get("method") : uri.getPath();
			if (FAIL.contains(call)) {
				ex.close();
				return;
			}
			Reply r;
			synchronized (IMAGES) {
				r = answer(call, q);
			}
			ex.getResponseHeaders().set("Content-Type", r.type());
			ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
			ex.getResponseBody().write(r.body());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Reply answer(String call, Map<String, String> q) throws Exception {
		switch (call) {
		case "/settings":
			return settings(q.get("publisher"));
		case "get_publication_list":
			return publications(q.get("publisher_id"));
		case "/documents":
			return documents(q.get("library"));
		case "/document":
			return details(q.get("library"), q.get("doc"));
		case "/page/links":
			return links(q.get("library"), q.get("doc"), q.get("page"));
		case "/search":
			return searchJson(q.get("q"));
		case "search":
			return searchXml(q.get("doc_id"), q.get("query"));
		case "get_document":
			return oldDocument(q.get("doc_id"));
		case "get_page":
			return oldPage(q.get("doc_id"), q.get("page_num"));
		case "register_push_token":
			return pushToken(q.get("token"));
		case "/__admin/touch":
			return text(200, touch(q.get("doc")));
		case "/__admin/fail":
			FAIL.add(q.get("call"));
			return text(200, "ok");
		case "/__admin/reset":
			reset();
			return text(200, "ok");
		case "/__admin/tokens":
			return text(200, String.join("\n", TOKENS));
		default:
			return image(call);
		}
	}

	// ---- answers

	private static Reply settings(String publisher) {
		for (Element p : kids(catalog, "publisher")) {
			if (p.getAttribute("name").equals(publisher)) {
				return json("{\"archive\":{\"@attributes\":" + attrs(p, "name") + "}}");
			}
		}
		return jsonError("Unknown publisher " + publisher);
	}

	private static Reply publications(String publisherID) {
		for (Element p : kids(catalog, "publisher")) {
			if (p.getAttribute("publisherid").equals(publisherID)) {
				StringBuilder sb = new StringBuilder("<publications publisherid=\"" + x(publisherID) + "\">");
				for (Element pub : kids(p, "publication")) {
					sb.append("<publication").append(xmlAttrs(pub)).append("/>");
				}
				return xml(sb.append("</publications>").toString());
			}
		}
		return text(404, "Unknown publisher " + publisherID);
	}

	private static Reply documents(String library) {
		List<String> list = new ArrayList<>();
		for (Element d : kids(catalog, "doc")) {
			if (d.getAttribute("publication").equals(library)) {
				list.add(attrs(d));
			}
		}
		if (list.isEmpty()) {
			return jsonError("Unknown library " + library);
		}
		return json("[" + String.join(",", list) + "]");
	}

	private static Reply details(String library, String docID) {
		Element d = doc(docID);
		if (d == null || !d.getAttribute("catalog").equals(library)) {
			return jsonError("Document " + docID + " not found");
		}
		StringBuilder sb = new StringBuilder("{\"issue\":{\"@attributes\":{");
		sb.append("\"docid\":").append(j(docID)).append(",\"title\":").append(j(d.getAttribute("title")))
				.append(",\"toctype\":").append(j(d.getAttribute("toctype"))).append(",\"tocpage\":")
				.append(j(d.getAttribute("tocpage"))).append(",\"pagecount\":").append(j(d.getAttribute("pagecount"))).append('}');
		List<Element> toc = kids(d, "TOC");
		if (!toc.isEmpty()) {
			List<String> items = new ArrayList<>();
			for (Element t : toc) {
				List<String> children = new ArrayList<>();
				for (Element c : kids(t, "item")) {
					children.add(attrs(c));
				}
				String a = attrs(t);
				items.add(a.substring(0, a.length() - 1) + ",\"children\":[" + String.join(",", children) + "]}");
			}
			sb.append(",\"TOC\":[").append(String.join(",", items)).append(']');
		}
		List<String> pages = new ArrayList<>();
		for (Element p : kids(d, "page")) {
			pages.add("{\"@attributes\":" + attrs(p, "text") + "}");
		}
		return json(sb.append(",\"page\":[").append(String.join(",", pages)).append("]}}").toString());
	}

	private static Reply links(String library, String docID, String pageNo) {
		Element d = doc(docID);
		Element p = d == null || !d.getAttribute("catalog").equals(library) ? null : page(d, pageNo);
		if (p == null) {
			return jsonError("Page " + pageNo + " of document " + docID + " not found");
		}
		return json("{\"links\":{\"link\":" + wrapped(kids(p, "link")) + ",\"video\":" + wrapped(kids(p, "video")) + "}}");
	}

	private static Reply searchXml(String docID, String query) {
		Element d = doc(docID);
		if (d == null) {
			return text(404, "Document " + docID + " not found");
		}
		StringBuilder sb = new StringBuilder("<document><searchresults>");
		for (String[] hit : search(d, query)) {
			sb.append("<item><thumbnail>").append(x(hit[1])).append("</thumbnail><pagenum>").append(hit[0])
					.append("</pagenum><resulttext>").append(x(hit[2])).append("</resulttext></item>");
		}
		return xml(sb.append("</searchresults></document>").toString());
	}

	private static Reply searchJson(String query) {
		List<String> items = new ArrayList<>();
		for (Element d : kids(catalog, "doc")) {
			for (String[] hit : search(d, query)) {
				items.add("{\"pagenum\":" + hit[0] + ",\"documentid\":" + j(d.getAttribute("docid")) + ",\"title\":"
						+ j(d.getAttribute("title")) + ",\"thumbnail\":" + j(hit[1]) + ",\"resulttext\":" + j(hit[2]) + "}");
			}
		}
		String results = items.isEmpty() ? "null" : "{\"item\":[" + String.join(",", items) + "]}";
		return json("{\"document\":{\"searchresults\":" + results + "}}");
	}

	/** Pages whose text holds every word of the query: {page number, thumbnail URL, text with the words in bold}. */
	private static List<String[]> search(Element d, String query) {
		List<String[]> hits = new ArrayList<>();
		String[] words = query == null ? new String[0] : query.trim().toLowerCase().split("\\s+");
		if (words.length == 0 || words[0].isEmpty()) {
			return hits;
		}
		for (Element p : kids(d, "page")) {
			String text = p.getAttribute("text");
			boolean all = true;
			for (String w : words) {
				all &= text.toLowerCase().contains(w);
			}
			if (all) {
				for (String w : words) {
					text = Pattern.compile(Pattern.quote(w), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("<b>$0</b>");
				}
				hits.add(new String[] { p.getAttribute("sequence"), d.getAttribute("baseurl") + "/" + p.getAttribute("thumb"), text });
			}
		}
		return hits;
	}

	private static Reply oldDocument(String docID) {
		Element d = doc(docID);
		if (d == null) {
			return text(404, "Document " + docID + " not found");
		}
		StringBuilder sb = new StringBuilder("<document docid=\"" + x(docID) + "\" title=\"" + x(d.getAttribute("title")) + "\"><pages>");
		for (Element p : kids(d, "page")) {
			int w = Integer.parseInt(p.getAttribute("width")), h = Integer.parseInt(p.getAttribute("height"));
			sb.append("<page id=\"").append(x(p.getAttribute("id"))).append("\" num=\"").append(p.getAttribute("sequence"))
					.append("\"><thumbnail file=\"").append(x(p.getAttribute("thumb")))
					.append("\"/><normal file=\"").append(x(p.getAttribute("iphoneImage"))).append("\" width=\"").append(w / 2)
					.append("\" height=\"").append(h / 2).append("\"/><hiimage file=\"").append(x(p.getAttribute("svgimg")))
					.append("\" width=\"").append(w).append("\" height=\"").append(h).append("\"/></page>");
		}
		return xml(sb.append("</pages></document>").toString());
	}

	private static Reply oldPage(String docID, String pageNo) {
		Element d = doc(docID);
		Element p = d == null ? null : page(d, pageNo);
		if (p == null) {
			return text(404, "Page " + pageNo + " of document " + docID + " not found");
		}
		StringBuilder sb = new StringBuilder("<page num=\"" + x(pageNo) + "\"><links>");
		for (Element l : kids(p, "link")) {
			sb.append("<link loc=\"").append(l.getAttribute("x")).append(' ').append(l.getAttribute("y")).append(' ')
					.append(l.getAttribute("width")).append(' ').append(l.getAttribute("height"))
					.append("\" color=\"").append(l.getAttribute("color").replace("#", "0x"))
					.append("\" linktype=\"").append(l.getAttribute("linktype")).append("\" url=\"").append(x(l.getAttribute("url")))
					.append("\" opacity=\"").append(l.getAttribute("opacity")).append("\"/>");
		}
		return xml(sb.append("</links></page>").toString());
	}

	private static Reply pushToken(String token) {
		if (token == null || token.isEmpty()) {
			return text(400, "Missing token");
		}
		TOKENS.add(token);
		return xml("<response><message message=\"Token registered\"/><errorcode message=\"0\"/></response>");
	}

	/** Solid images for the paths the data names, coloured by page number. */
	private static Reply image(String path) throws Exception {
		int[] im = IMAGES.get(path);
		if (im == null) {
			return text(404, "Not found: " + path);
		}
		BufferedImage img = new BufferedImage(im[0], im[1], BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(im[2] * 0.17f, 0.5f, 0.9f));
		g.fillRect(0, 0, im[0], im[1]);
		g.dispose();
		String format = path.endsWith(".png") ? "png" : "jpeg";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return new Reply(200, "image/" + format, out.toByteArray());
	}

	private static void indexImages() {
		IMAGES.clear();
		for (Element d : kids(catalog, "doc")) {
			String base = URI.create(d.getAttribute("baseurl")).getPath() + "/";
			IMAGES.put(URI.create(d.getAttribute("thumb")).getPath(), new int[] { 300, 400, 0 });
			for (Element p : kids(d, "page")) {
				int w = Integer.parseInt(p.getAttribute("width")), h = Integer.parseInt(p.getAttribute("height"));
				int n = Integer.parseInt(p.getAttribute("sequence"));
				IMAGES.put(base + p.getAttribute("thumb"), new int[] { w / 4, h / 4, n });
				IMAGES.put(base + p.getAttribute("iphoneImage"), new int[] { w / 2, h / 2, n });
				IMAGES.put(base + p.getAttribute("svgimg"), new int[] { w, h, n });
				for (Element l : kids(p, "link")) {
					if (l.getAttribute("url").matches(".*\\.(png|jpe?g)")) {
						IMAGES.put(URI.create(l.getAttribute("url")).getPath(), new int[] { 400, 300, n });
					}
				}
			}
		}
	}

	// ---- data and formats

	private static Element doc(String docID) {
		for (Element d : kids(catalog, "doc")) {
			if (d.getAttribute("docid").equals(docID)) {
				return d;
			}
		}
		return null;
	}

	private static Element page(Element doc, String pageNo) {
		for (Element p : kids(doc, "page")) {
			if (p.getAttribute("sequence").equals(pageNo)) {
				return p;
			}
		}
		return null;
	}

	private static List<Element> kids(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** The element's attributes as a JSON object of strings, without the names given. */
	private static String attrs(Element e, String... skip) {
		List<String> list = new ArrayList<>();
		outer:
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			for (String s : skip) {
				if (s.equals(a.getNodeName())) {
					continue outer;
				}
			}
			String value = a.getNodeName().equals("lastmodified") ? MODIFIED.getOrDefault(e.getAttribute("docid"), a.getNodeValue()) : a.getNodeValue();
			list.add(j(a.getNodeName()) + ":" + j(value));
		}
		return "{" + String.join(",", list) + "}";
	}

	private static String wrapped(List<Element> elements) {
		List<String> list = new ArrayList<>();
		for (Element e : elements) {
			list.add("{\"@attributes\":" + attrs(e) + "}");
		}
		return "[" + String.join(",", list) + "]";
	}

	private static String xmlAttrs(Element e) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < e.getAttributes().getLength(); i++) {
			Node a = e.getAttributes().item(i);
			sb.append(' ').append(a.getNodeName()).append("=\"").append(x(a.getNodeValue())).append('"');
		}
		return sb.toString();
	}

	private static String j(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static String x(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static Reply json(String body) {
		return new Reply(200, "application/json; charset=utf-8", body);
	}

	/** Retrofit reports only a body it cannot read as a failure, so a not-found is a JSON string. */
	private static Reply jsonError(String message) {
		return json(j(message));
	}

	private static Reply xml(String body) {
		return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body);
	}

	private static Reply text(int status, String body) {
		return new Reply(status, "text/plain; charset=utf-8", body);
	}
}
