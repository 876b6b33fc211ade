/*
 * Receives each parsed SOAP request from the base servlet and passes the message to
 * XdsRepAdapterHandler. It then wraps the registry response XML the handler returns in a new SOAP
 * reply of the same SOAP version. Each request gets one ArchiveLogMessage: its transaction timer
 * is switched between the request, handler and response stages, and it is sent once in a finally
 * block. When the request has WS-Addressing MessageID and Action headers, the 2.1 RegistryResponse
 * is rewritten into the 3.0 form, Action and RelatesTo headers are added, and the reply action is
 * appended to the Content-Type. A handler exception becomes a Failure RegistryResponse instead of
 * being thrown.
 */
package com.lanbelor.xds.adapter.srv;

import com.tmed.adapter.xds.XdsRepAdapterHandler;
import com.tmed.archive.log.ArchiveLogMessage;
import com.tmed.archive.log.transaction.TransactionTimer;
import com.tmed.log.base.Action;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.logging.Level;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyServlet extends SOAPServlet {
	
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
	}
	
	/**
	 * Set once in init() and passed to the handler with every message; it stays null if the local
	 * host name can't be resolved.
	 */
	private String hostName = null;
	
	@Override
	public void init() throws ServletException {
		super.init();
	
		// Entries collected during init are sent in the finally block, whether or not the host
		// lookup throws.
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("SpiritXdsRepAdapter init"), "init new SpiritXdsRepAdapter", "SpiritXdsRepAdapter");
		
		try {
			log.addInfo("init new SpiritXdsRepAdapter :) ");
			hostName = InetAddress.getLocalHost().getHostName();
		} 
		catch (Exception e) {
			log.addError("Error SpiritXdsRepAdapter init >" + e.getMessage(), e);
		} finally {		
			log.log();    //send log message
		}
	}
	
	public static String createSuccessResponse() {
	    return "<?xml version=\"1.0\"?> \n<RegistryResponse status=\"Success\" xmlns=\"urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1\"/>";
	}
	

	/* (non-Javadoc)
	 * @see com.lanbelor.xds.adapter.srv.SOAPServlet#onMessage(com.lanbelor.xds.adapter.srv.SoapData, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public  SOAPMessage onMessage(SoapData soapdata, String RemoteAddr, String Scheme,String servletPath)  {

		// One log message per request; every timer below is created on it, and it is sent only in
		// the finally block.
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("AlraVexInput"), "received msg from " + RemoteAddr, "SpiritXdsRepAdapter");
		
		//addTransactionTimer
		TransactionTimer requestTimer = log.addOrCreateTransactionTimer("[AlraVexInput] received msg from " + RemoteAddr );	
		
		try {
			// The elapsed milliseconds are logged just before returning.
			long start = System.currentTimeMillis();
			////////////////////////////////////////////////////////////////////////////
			String resultTxt = null;
			// While the handler runs, this timer is the active one; the request timer is restored
			// right after, so later entries are timed against the whole request.
			TransactionTimer handlerTimer  = log.addOrCreateTransactionTimer("[XdsRepAdapterHandler] xdsRepAdapterOnMessage ");
			
			try {
				log.setTransactionTimer(handlerTimer);
				// The returned text is parsed as XML when the reply is built, so the handler must
				// return a well-formed document.
				resultTxt = (new XdsRepAdapterHandler()).xdsRepAdapterOnMessage(soapdata.msg, RemoteAddr,Scheme,servletPath,hostName,log);
			} 
			catch (Exception e) {
				e.printStackTrace();
				log.addError("Error SpiritXdsRepAdapter handle : "  + e.getMessage(), e);
				// Any handler exception still produces a reply: a 2.1 Failure response whose
				// codeContext is the escaped exception message.
				resultTxt = _createErrorResponse(e,log);
			}
			
			handlerTimer.stopTimer();
			log.setTransactionTimer(requestTimer);
			

			////////////////////////////////////////////////////////////////////////////
			SOAPMessage response = null;

			// The checked level keeps a possibly large response text out of the log unless FINE is
			// enabled.
			if( log.shouldLog(Level.FINE) ) {
				log.addFine("SpiritXdsRepAdapterServlet.resultTxt:");
				log.addFine(resultTxt);
			}

			TransactionTimer rsp  = log.addOrCreateTransactionTimer("[AlraVexInput] createSoapRsp ");
			
			try {
				// If building the reply fails, the retry parses the exception message itself as
				// the body XML. If that also fails, response stays null and doPost answers HTTP
				// 204 No Content.
				response = _createResponseSOAPMessage(log, resultTxt, soapdata );
			} 
			catch (Exception e) {
				e.printStackTrace();
				try {
					response = _createResponseSOAPMessage(log,e.getMessage(),soapdata);
				} 
				catch( Exception e1 ) {
					e1.printStackTrace();
					log.addError("Error createResponseSOAPMessage (e.getMessage()): " + e1.getMessage(), e1);
				}
				log.addError("Error createResponseSOAPMessage : " + e.getMessage(), e);
			} 
			
			rsp.stopTimer();
			
			//time for the response
			log.addInfo("SpiritXdsRepAdapterServlet SOAPMessage response : " + response );		
			log.addInfo("SpiritXdsRepAdapterServlet all done in " + (System.currentTimeMillis() - start));
		
			return response;
		} finally {
			// Runs on the normal return and on any exception: it stops the request timer, makes it
			// the active one and sends the log exactly once.
			requestTimer.stopTimer();		
			log.setTransactionTimer(requestTimer);
			log.log();    //send log message
		}
	}
	
	/**
	 * Escapes text for use in an XML attribute and returns null unchanged. "&" must be replaced
	 * first, or the entities made by later steps would be escaped again, e.g. "<" would end as
	 * "&amp;lt;". The listed umlauts and sharp s become numeric character references.
	 */
	private String _checkXMLContent( String val ) {
		// A null value comes back null; _createErrorResponse then concatenates it, so an exception
		// without a message gives codeContext="null".
		if( val == null )
			return val;
		val = val.replaceAll("&", "&amp;");
        val = val.replaceAll("'", "&apos;");
        val = val.replaceAll("<", "&lt;");
        val = val.replaceAll(">", "&gt;");
        val = val.replaceAll("\"", "&quot;");
        
        val = val.replaceAll("\u00c4", "&#196;");
        val = val.replaceAll("\u00d6", "&#214;");
        val = val.replaceAll("\u00dc", "&#220;");
        val = val.replaceAll("\u00e4", "&#228;");
        val = val.replaceAll("\u00f6", "&#246;");
        val = val.replaceAll("\u00fc", "&#252;");
        val = val.replaceAll("\u00df", "&#223;");
        
        return val;
	}

	/**
	 * Builds a 2.1 Failure response with errorCode Unknown and also logs it as an error. The
	 * message is escaped because it sits in a double-quoted attribute, e.g. bad "id" becomes
	 * codeContext="bad &quot;id&quot;".
	 */
	private String _createErrorResponse(Throwable t, ArchiveLogMessage log ) {
		String codeContext = _checkXMLContent( t.getMessage() );
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\"?> \n<RegistryResponse status=\"Failure\" xmlns=\"urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1\"> \n  <RegistryErrorList>\n");
		sb.append("\t  <RegistryError codeContext=\"" + codeContext + "\" errorCode=\"Unknown\" severity=\"Error\">\n");
		sb.append("\t </RegistryError> \n </RegistryErrorList> \n</RegistryResponse>");
		String err = sb.toString();
		log.addError("_createErrorResponse" + err);
	    return err;
	}
	
	/**
	 * Returns the text of the first WS-Addressing MessageID in the SOAP header. A missing header
	 * or element throws, and so does an empty element, because getFirstChild is then null. The
	 * reply builder catches all of these and treats them alike.
	 */
	public String getMessageID(SOAPMessage mess) throws Exception {
		if( mess != null && mess.getSOAPHeader() != null ) {
		      NodeList li = mess.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing","MessageID");
		      if( li != null && li.getLength() != 0 ) {
		    	  return li.item(0).getFirstChild().getNodeValue();
		      }
		      else
		    	  throw new Exception("Can't find MessageID !");
		}
		else
			throw new Exception("Can't find MessageID. Missing SoapHeader!");
	}
	
	/**
	 * Same lookup for the WS-Addressing Action. The reply builder uses it as a presence check: if
	 * it throws, addressing is turned off for the reply.
	 */
	public String getAction(SOAPMessage response) throws Exception {
		if( response != null && response.getSOAPHeader() != null ) {
		      NodeList li = response.getSOAPHeader().getElementsByTagNameNS("http://www.w3.org/2005/08/addressing","Action");
		      if( li != null && li.getLength() != 0 ) {
		    	  return li.item(0).getFirstChild().getNodeValue();
		      }
		      else
		    	  throw new Exception("Can't find Action !");
		}
		else
			throw new Exception("Can't find Action. Missing SoapHeader!");
	}
	
	/**
	 * Namespace awareness is required for the getElementsByTagNameNS lookups to match. External
	 * entities, external DTD loading, XInclude and entity expansion are switched off for every
	 * parse here. setFeature throws ParserConfigurationException if the JAXP implementation
	 * doesn't support a feature.
	 */
	private static DocumentBuilderFactory _newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(true);
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		return dbFactory;
	}
	
	protected Document _createDocumentFromString(String mess ) throws Exception {
		DocumentBuilderFactory dbFactory = _newDocumentBuilderFactory();
		DocumentBuilder builder = dbFactory.newDocumentBuilder();
		// The response strings declare no encoding, so the parser falls back to UTF-8, which
		// matches these bytes.
		ByteArrayInputStream bin = new ByteArrayInputStream(mess.getBytes("utf-8"));	
		return builder.parse(bin);
	}

	/**
	 * Rewrites a 2.1 RegistryResponse into the 3.0 rs namespace. The input comes back unchanged
	 * when there is no 2.1 RegistryResponse, or when a non-Success response has no RegistryError.
	 * Only the first RegistryError is carried over.
	 */
	private Document _convertResponseToV3(Document response) throws Exception {
		String stat = "";
		NodeList nl = response.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1", "RegistryResponse");
		if( nl == null || nl.getLength() == 0  )
			return response;
		
		Element el = (Element) nl.item(0);
		String mess = "";
		// getAttribute gives an empty string for a missing attribute, so anything but exactly
		// "Success", including no status at all, takes the Failure path.
		stat = el.getAttribute("status");
		if( "Success".equals(stat) ) {
			mess = "<rs:RegistryResponse status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success\" xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"/>"; 
		}
		else {
			nl = response.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:registry:xsd:2.1", "RegistryError");
			if( nl == null || nl.getLength() == 0  )
				return response;
			
			el = (Element) nl.item(0);
			// attribute values come back unescaped and must be escaped again for the new document
			String codeContext = _checkXMLContent(el.getAttribute("codeContext"));
			String errCode = el.getAttribute("errorCode");
			// An empty or missing errorCode becomes XDSRepositoryError; the value "Unknown"
			// written by _createErrorResponse is kept as it is.
			if( errCode == null || errCode.isEmpty() ) errCode = "XDSRepositoryError";
			errCode = _checkXMLContent(errCode);
			mess = "<rs:RegistryResponse xmlns:rs=\"urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0\"  status=\"urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure\"> \n"
					+"    <rs:RegistryErrorList> \n"
					+"        <rs:RegistryError codeContext=\"" + codeContext + "\" errorCode=\""+errCode+"\" severity=\"urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error\"> \n"
					+"        </rs:RegistryError> \n"
					+"    </rs:RegistryErrorList> \n"
					+"</rs:RegistryResponse> ";
		}
		
		// The new text is parsed again, so the caller gets a Document on both the converted and
		// the unchanged paths.
		return _createDocumentFromString(mess);
	}

	

	private SOAPMessage _createResponseSOAPMessage(ArchiveLogMessage log, String metadata,SoapData soapdata) throws Exception {

		String headervalue=" ";
		
		// Both flags depend on the request having MessageID and Action. If either is missing,
		// three things are skipped together: the v3 conversion, the addressing headers and the
		// Content-Type action parameter.
		boolean addAddressing = true;
		String messID = null;
		String action = null;
		String rep_action = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse"; 
		
		try {
			messID = getMessageID(soapdata.msg);
			action = getAction(soapdata.msg);
		} catch( Exception e ) {
			addAddressing = false;
			rep_action = null;
		}

		DocumentBuilderFactory dbFactory = _newDocumentBuilderFactory();
		DocumentBuilder builder = dbFactory.newDocumentBuilder();
		// A null metadata fails here with an exception, and onMessage's catch then takes over.
		ByteArrayInputStream in = new ByteArrayInputStream(metadata.getBytes("utf-8"));	
		Document document = builder.parse(in);
		
		if( rep_action != null ) {
			document = _convertResponseToV3(document);
		}

		MessageFactory messageFactory = null;
		
		// The reply uses the same SOAP version as the request, as recorded in SoapData by the base
		// servlet.
		if (soapdata.isSoap12){
			messageFactory = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);	
		}else{
			messageFactory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);	
		}
		
		SOAPMessage message = messageFactory.createMessage();
		SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();

		SOAPHeader soapHeader = envelope.getHeader();
		
		//ADD Body
		SOAPBody soapBody = envelope.getBody();
		// Per SAAJ, adding the document moves its root into the body, and the Document must not be
		// used afterwards.
		soapBody.addDocument(document);

		
		//ADD addressing
		if( addAddressing ) {
			try {
				// Action carries the fixed reply action and RelatesTo the request's MessageID,
				// which links the reply to the request. A failure here is only logged; the message
				// is still returned with its body.
				SOAPElement sel = soapHeader.addChildElement("Action",null,"http://www.w3.org/2005/08/addressing");	
				sel.addTextNode(rep_action);

				sel = soapHeader.addChildElement("RelatesTo",null,"http://www.w3.org/2005/08/addressing");	
				sel.addTextNode(messID);
			}
			catch (Exception e) {
				log.addError("Error SpiritXdsRepAdapter >" + e.getMessage(), e);
			} 
		}
		
		if( rep_action != null ) {
			// saveChanges fills in the Content-Type header before it is read. Spaces are then
			// removed and the action appended, e.g. "application/soap+xml; charset=utf-8" becomes
			// "application/soap+xml;charset=utf-8;action="urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-bResponse"".
			message.saveChanges();
			MimeHeaders mh = message.getMimeHeaders();
			String contentType = mh.getHeader("Content-Type")[0];
			System.out.println("mm:" + contentType );
			contentType = contentType.replace(" ", "");
			
			contentType = contentType.concat(";action=\"" + rep_action + "\"");
			mh.setHeader("Content-Type", contentType);
			
		}
		
		return message;
	}	

	
}
