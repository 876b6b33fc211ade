/*
 * Starts Jetty once with the web application from src/main/webapp and posts
 * ProvideAndRegisterDocumentSet-b requests to /repository, checking the reply envelope, content
 * type and the documents written to disk. Each test points the system property xds.archive.dir at
 * its own folder under a shared temporary folder before posting, since the request handler reads
 * that property. Requests are assembled from SOAP12_HEADER or a SOAP 1.1 envelope opening plus
 * request(), sent through post(), and read with read().
 */
package com.lanbelor.xds.adapter.srv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Posts requests to the web application as Jetty runs it.
 */
public class MyServletTest {

	/**
	 * A class rule, so one temporary folder serves all tests and is deleted after the server
	 * stops.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Server server;
	private static String url;

	private static final String SOAP12_HEADER = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
			+ "<a:Action>urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b</a:Action><a:MessageID>urn:uuid:42</a:MessageID></s:Header><s:Body>";

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the operating system pick a free port, read back from the connector once
		// started.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/repository";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** A request body with an ExtrinsicObject for each of the ids and the given documents. */
	private static String request(String documents, String... ids) {
		// Ids go into the attribute unescaped, so callers pass plain ids.
		StringBuilder sb = new StringBuilder("<x:ProvideAndRegisterDocumentSetRequest xmlns:x=\"urn:ihe:iti:xds-b:2007\" xmlns:rim=\"urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0\">"
				+ "<lcm:SubmitObjectsRequest xmlns:lcm=\"urn:oasis:names:tc:ebxml-regrep:xsd:lcm:3.0\"><rim:RegistryObjectList>");
		for (String id : ids)
			sb.append("<rim:ExtrinsicObject id=\"" + id + "\"/>");
		// Closes Body and Envelope too, so the caller must supply their opening tags.
		return sb + "</rim:RegistryObjectList></lcm:SubmitObjectsRequest>" + documents + "</x:ProvideAndRegisterDocumentSetRequest></s:Body></s:Envelope>";
	}

	private static HttpURLConnection post(String contentType, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// Reading the response code sends the request; a Failure reply still has to come back with
		// status 200.
		assertEquals(200, con.getResponseCode());
		return con;
	}

	private static String read(HttpURLConnection con) throws Exception {
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static File archive(String name) {
		File dir = new File(tmp.getRoot(), name);
		// A global property, so it must be set before each post; separate names keep each test's
		// files apart.
		System.setProperty("xds.archive.dir", dir.getPath());
		return dir;
	}

	@Test
	public void soap12MtomWithAddressingStoresBothDocuments() throws Exception {
		File dir = archive("mtom");
		// The root part holds the SOAP 1.2 envelope; Doc1 is an xop:Include whose cid:doc1@example
		// matches the attachment's Content-ID, while Doc2 carries inline base64 that must decode
		// to the bytes asserted for Doc2.
		String body = "--MIMEBoundary\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\nContent-ID: <root>\r\n\r\n"
				+ SOAP12_HEADER
				+ request("<x:Document id=\"Doc1\"><xop:Include xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:doc1@example\"/></x:Document>"
						+ "<x:Document id=\"Doc2\">aW5saW5lIGJ5dGVz</x:Document>", "Doc1", "Doc2")
				+ "\r\n--MIMEBoundary\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <doc1@example>\r\n\r\n"
				+ "attached bytes\r\n--MIMEBoundary--\r\n";
		HttpURLConnection con = post("multipart/related; boundary=MIMEBoundary; type=\"application/xop+xml\"; start=root; start-info=\"application/soap+xml\"", body);

		assertTrue(con.getContentType(), con.getContentType().startsWith("application/soap+xml"));
		// A SOAP 1.2 reply must carry the response action as a content type parameter.
		assertTrue(con.getContentType(), con.getContentType().endsWith(";action=\"urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse\""));
		String reply = read(con);
		assertTrue(reply, reply.contains("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\""));
		assertTrue(reply, reply.contains("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0"));
		// RelatesTo must echo the request MessageID; the pattern accepts any namespace prefix.
		assertTrue(reply, reply.matches("(?s).*<(\\w+:)?RelatesTo[^>]*>urn:uuid:42</.*"));
		assertTrue(reply, reply.matches("(?s).*<(\\w+:)?Action[^>]*>urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse</.*"));

		// One request makes one folder, holding one file per document id.
		File[] stored = dir.listFiles();
		assertEquals(1, stored.length);
		assertArrayEquals("attached bytes".getBytes(), Files.readAllBytes(new File(stored[0], "Doc1").toPath()));
		assertArrayEquals("inline bytes".getBytes(), Files.readAllBytes(new File(stored[0], "Doc2").toPath()));
	}

	@Test
	public void soap11WithoutAddressingAnswersRegistry21() throws Exception {
		archive("soap11");
		String body = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ request("<x:Document id=\"Doc1\">aW5saW5lIGJ5dGVz</x:Document>", "Doc1");
		HttpURLConnection con = post("text/xml; charset=utf-8", body);

		// SOAP 1.1 without addressing gets no action parameter, a SOAP 1.1 envelope and an
		// unprefixed registry 2.1 status.
		assertFalse(con.getContentType(), con.getContentType().contains("action="));
		String reply = read(con);
		assertTrue(reply, reply.contains("http://schemas.xmlsoap.org/soap/envelope/"));
		assertTrue(reply, reply.matches("(?s).*<RegistryResponse[^>]*status=\"Success\".*"));
		assertTrue(reply, reply.contains("urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1"));
		assertFalse(reply, reply.contains("addressing"));
	}

	@Test
	public void documentWithoutMetadataAnswersFailureAndStoresNothing() throws Exception {
		File dir = archive("failure");
		// The document id escapes to Doc<9> and has no ExtrinsicObject, since only Doc1 is listed.
		String body = SOAP12_HEADER + request("<x:Document id=\"Doc&lt;9&gt;\">aW5saW5lIGJ5dGVz</x:Document>", "Doc1");
		// A plain SOAP 1.2 body without MIME parts.
		String reply = read(post("application/soap+xml; charset=utf-8", body));

		assertTrue(reply, reply.contains("status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\""));
		assertTrue(reply, reply.contains("codeContext=\"No ExtrinsicObject in the metadata for document Doc&lt;9&gt;\""));
		assertTrue(reply, reply.contains("errorCode=\"Unknown\""));
		assertTrue(reply, reply.matches("(?s).*<(\\w+:)?RelatesTo[^>]*>urn:uuid:42</.*"));
		// The id check comes before any folder is created, so a failed request leaves no folder.
		assertFalse(dir.exists());
	}

	@Test
	public void getAnswersHintAndPostWithoutContentTypeFails() throws Exception {
		// A plain GET with no body.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, con.getResponseCode());
		assertTrue(con.getContentType(), con.getContentType().startsWith("text/plain"));
		assertEquals("Are you visiting this URL with Web browser? You should send requests only via SOAP/HTTP for this servlet.", read(con));

		// A raw socket sends a POST with no Content-Type, which HttpURLConnection would fill in
		// with a default.
		try (Socket s = new Socket("localhost", new URL(url).getPort())) {
			s.getOutputStream().write("POST /repository HTTP/1.0\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// Twelve bytes cover exactly the protocol and status code of the status line.
			String status = new String(s.getInputStream().readNBytes(12), StandardCharsets.US_ASCII);
			assertEquals("HTTP/1.1 500", status);
		}
	}
}
