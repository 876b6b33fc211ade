/*
 * Abstract HTTP servlet that turns each POST into a SAAJ SOAPMessage, hands it to the subclass's
 * onMessage and writes the returned message back. doPost copies the request headers into
 * MimeHeaders, normalizes a multipart start parameter and reads the whole body into memory. It
 * then picks the SOAP 1.1 or 1.2 factory from the Content-Type and passes the parsed message in a
 * SoapData. Both factories are created in init(ServletConfig), which must run before any POST. A
 * null reply gives HTTP 204, and any exception becomes a ServletException.
 */
package com.lanbelor.xds.adapter.srv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.internet.ContentType;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Category;

public abstract class SOAPServlet extends HttpServlet {

	private static final Category sysLog = Category.getInstance("spirit.xds.RepAdapter");
	/**
	 * Created once in init and shared by all requests handled by this servlet instance.
	 */
	protected MessageFactory msgFactory_11 = null;
	protected MessageFactory msgFactory_12 = null;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);

		try {
			msgFactory_11 = MessageFactory
					.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
			msgFactory_12 = MessageFactory
			.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL);
		} catch (SOAPException ex) {
			// Throwing here keeps the servlet from starting when SAAJ can't supply a factory.
			throw new ServletException("Error unable to create MessageFactory"
					+ ex.getMessage());
		}
	}

	/**
	 * returns true if the soap message is 1.2 false if it is 1.1, throws an
	 * exception if the Content-Type header is missing
	 */
	private boolean _isSoapVersion12(MimeHeaders headers) throws Exception {
		String[] values = headers.getHeader("Content-Type");
		if (values == null || values.length == 0)
			throw new Exception("1) Can't find Mime-Header: Content-Type !");
		String ctS = values[0];
		if (ctS == null)
			throw new Exception("2) Can't find Mime-Header: Content-Type !");

		// A case-insensitive substring test, so "Application/SOAP+XML; charset=utf-8" counts as
		// 1.2. So does a multipart/related type whose type parameter is application/soap+xml,
		// while "text/xml" is 1.1.
		boolean is12 = ctS.toLowerCase().indexOf("application/soap+xml") != -1;
		sysLog.debug("Content-Type:" + ctS + " is SOAP Version "
				+ (is12 ? "1.2" : "1.1"));
		return is12;
	}

	/*
	 * read header from servlet request
	 */
	protected static MimeHeaders getHeaders(HttpServletRequest req) {
		Enumeration<String> headerNames = req.getHeaderNames();

		MimeHeaders headers = new MimeHeaders();

		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			// Only the first value of each header name is read; it is split at commas into
			// separate entries, e.g. "a, b" becomes the two entries "a" and "b".
			String headerValue = req.getHeader(headerName);

			sysLog.debug("getHeaders: headerName:" + headerName
					+ " headerValue:" + headerValue);
			StringTokenizer values = new StringTokenizer(headerValue, ",");
			while (values.hasMoreTokens())
				headers.addHeader(headerName, values.nextToken().trim());
		}

		return headers;
	}

	/*
	 * put headers
	 */
	protected static void putHeaders(MimeHeaders headers, HttpServletResponse res) {
		// The iterator visits every entry, so a name with several values is handled once per
		// value. Each visit sets the same joined string, e.g. values a and b become a single
		// header "a,b".
		Iterator<MimeHeader> it = headers.getAllHeaders();

		while (it.hasNext()) {
			MimeHeader header = it.next();
			String[] values = headers.getHeader(header.getName());

			if (values.length == 1) {
				res.setHeader(header.getName(), header.getValue());
			} else {
				StringBuffer concat = new StringBuffer();
				int i = 0;

				while (i < values.length) {
					if (i != 0)
						concat.append(',');
					concat.append(values[i++]);
				}
				res.setHeader(header.getName(), concat.toString());
			}
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		sysLog.debug("SOAPServlet doGet");
		resp.setContentType("text/plain");
		PrintWriter wt = resp.getWriter();
		wt.print("Are you visiting this URL with Web browser? You should send requests only via SOAP/HTTP for this servlet.");
		wt.flush();
		wt.close();
	}

	private SoapData _createSoapMessage(MimeHeaders headers, InputStream in )
			throws Exception {
		SoapData data = new SoapData();
		
		data.isSoap12 = _isSoapVersion12(headers);
		
		// The factory parses the stream using the headers, so a corrected Content-Type is already
		// in place for multipart messages.
		if (data.isSoap12) {
			data.msg = msgFactory_12.createMessage(headers, in);
		} 
		else {
				sysLog.debug("Try to parse with Soap  1.1 !");
				data.msg = msgFactory_11.createMessage(headers, in);
		}

		return data;
	}

	/**
	 * Wraps a multipart start parameter in angle brackets when it has none, e.g. start=root or
	 * start="root" becomes start="<root>", and writes it back into the headers. The quotes are
	 * needed because angle brackets are not allowed in an unquoted parameter value. A malformed
	 * Content-Type throws here.
	 */
	private ContentType _checkContentType(MimeHeaders headers) throws Exception {
		String[] values = headers.getHeader("Content-Type");

		if (values == null || values.length == 0)
			return null;

		String ctS = values[0];
		ContentType ct = new ContentType(ctS);
		if (ct == null)
			return null;
		String startParam = ct.getParameter("start");
		sysLog.debug("ContentType start -> " + startParam);
		if (startParam != null && !startParam.startsWith("<")) {
			ctS = ctS.replace("\"" + startParam + "\"", startParam).replace(startParam, "\"<" + startParam + ">\"");
			// Writing the value back matters because _createSoapMessage reads these same headers
			// afterwards.
			headers.setHeader("Content-Type", ctS);
		}

		return ct;
	}

	/**
	 * Reads until end of stream, ignoring Content-Length, and holds the whole body in memory; an
	 * empty body gives a zero-length array.
	 */
	private byte[] _readInputwithoutContentLength( InputStream is ) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int len = 0;
		byte[] buf = new byte[8024];
		
		while( (len = is.read(buf)) != -1 ) {
			bout.write(buf,0,len);
		}
		bout.flush();
		return bout.toByteArray();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		try {
			// Each POST waits 250 ms before it is processed; an interruption is printed and the
			// request goes on.
			Thread.sleep(250);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		sysLog.debug("SOAPServlet doPost:" + this.hashCode() + " req:"
				+ req.hashCode() + " resp:" + resp.hashCode());
		try {
			MimeHeaders headers = getHeaders(req);

			// Must run before _createSoapMessage, since it may rewrite the Content-Type the parser
			// depends on.
			_checkContentType(headers);
			InputStream is = req.getInputStream();
			byte[] buf = _readInputwithoutContentLength(is);
			ByteArrayInputStream bin = new ByteArrayInputStream(buf);
			SoapData soapdata = _createSoapMessage(headers, bin);
			
			// Colons become dots, e.g. the IPv6 address 0:0:0:0:0:0:0:1 becomes 0.0.0.0.0.0.0.1.
			String RemoteAddr = req.getRemoteAddr().replaceAll(":", ".");
			String Scheme = req.getScheme();
			// The full request URL, not just the servlet path, is passed on under the name
			// servletPath.
			String servletPath = req.getRequestURL().toString();
			
			SOAPMessage reply = onMessage(soapdata, RemoteAddr, Scheme, servletPath);

			if (reply != null) {  
				// Saving first makes the MIME headers copied by putHeaders match the message that
				// is written.
				if (reply.saveRequired()  )    reply.saveChanges();
				resp.setStatus(HttpServletResponse.SC_OK);	//HTTP 200
				putHeaders(reply.getMimeHeaders(), resp);
				OutputStream os = resp.getOutputStream();
				reply.writeTo(os);
				os.flush();
				os.close();
			} else {	//HTTP 204 - No Content 
				resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
			}
		} 
		catch( Exception ex ) {
			ex.printStackTrace();
			// The original exception is only printed; just its message goes into the
			// ServletException.
			throw new ServletException( "Error SOAPPOSTFailed" + ex.getMessage());
		}
	}
		
	
	
	/**
	 * Implementations return the reply to send, or null to answer HTTP 204 No Content.
	 */
	public abstract SOAPMessage onMessage(SoapData soapdata, String RemoteAddr, String Scheme,String servletPath);

}
