/*
 * Carries a parsed request message and whether it uses SOAP 1.2.
 */
package com.lanbelor.xds.adapter.srv;

import javax.xml.soap.SOAPMessage;

public class SoapData {
	public boolean isSoap12 = false;
	public SOAPMessage msg = null;
}
