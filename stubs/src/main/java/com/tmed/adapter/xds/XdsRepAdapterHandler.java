/*
 * Stand-in for the archive's document intake, which no registry serves: checks the submission,
 * stores its documents in a folder and answers with a Success RegistryResponse.
 */
package com.tmed.adapter.xds;

import com.lanbelor.xds.adapter.srv.MyServlet;
import com.tmed.archive.log.ArchiveLogMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XdsRepAdapterHandler {
	private static final String XDSB = "urn:ihe:iti:xds-b:2007";
	private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
	private static final String XOP = "http://www.w3.org/2004/08/xop/include";

	/**
	 * Every document must have an ExtrinsicObject of the same id, or nothing is stored. Documents
	 * go to a new folder under the system property xds.archive.dir (default target/archive).
	 */
	public String xdsRepAdapterOnMessage(SOAPMessage msg, String remoteAddr, String scheme, String servletPath, String hostName, ArchiveLogMessage log) throws Exception {
		log.addInfo("XdsRepAdapterHandler request from " + remoteAddr + " (" + scheme + ") to " + servletPath + " on " + hostName);

		NodeList nl = msg.getSOAPBody().getElementsByTagNameNS(XDSB, "ProvideAndRegisterDocumentSetRequest");
		if( nl.getLength() == 0 )
			throw new Exception("Missing ProvideAndRegisterDocumentSetRequest in SOAP body");
		Element request = (Element) nl.item(0);

		Set<String> ids = new HashSet<String>();
		nl = request.getElementsByTagNameNS(RIM, "ExtrinsicObject");
		for( int i = 0; i < nl.getLength(); i++ )
			ids.add(((Element) nl.item(i)).getAttribute("id"));

		Map<String, byte[]> documents = new LinkedHashMap<String, byte[]>();
		nl = request.getElementsByTagNameNS(XDSB, "Document");
		for( int i = 0; i < nl.getLength(); i++ ) {
			Element doc = (Element) nl.item(i);
			String id = doc.getAttribute("id");
			if( !ids.contains(id) )
				throw new Exception("No ExtrinsicObject in the metadata for document " + id);
			documents.put(id, _readDocument(msg, doc));
		}

		Path base = Paths.get(System.getProperty("xds.archive.dir", "target/archive"));
		Files.createDirectories(base);
		Path dir = Files.createTempDirectory(base, "request-");
		for( Map.Entry<String, byte[]> e : documents.entrySet() ) {
			Files.write(dir.resolve(e.getKey()), e.getValue());
			log.addInfo("stored document " + e.getKey() + " (" + e.getValue().length + " bytes) in " + dir);
		}
		return MyServlet.createSuccessResponse();
	}

	/**
	 * The bytes of the attachment that an xop:Include references, else the inline base64 text.
	 */
	private byte[] _readDocument(SOAPMessage msg, Element doc) throws Exception {
		NodeList inc = doc.getElementsByTagNameNS(XOP, "Include");
		if( inc.getLength() == 0 )
			return Base64.getMimeDecoder().decode(doc.getTextContent().trim());
		AttachmentPart part = msg.getAttachment((SOAPElement) inc.item(0));
		if( part == null )
			throw new Exception("Missing attachment " + ((Element) inc.item(0)).getAttribute("href"));
		return part.getRawContentBytes();
	}
}
