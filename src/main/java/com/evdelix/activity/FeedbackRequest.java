/*
 * Parses the request XML and copies five attributes of its root element into final fields. A
 * missing attribute reads as an empty string, and a parse failure propagates to the caller.
 */
package com.evdelix.activity;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The server's feedback message: which call it asks about.
 */
public class FeedbackRequest {

	public final String requestID;
	public final String callerID;
	public final String destination;
	public final String realDestination;
	public final String status;

	public FeedbackRequest(String xml) throws Exception {
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		requestID = e.getAttribute("requestid");
		callerID = e.getAttribute("callerid");
		destination = e.getAttribute("destination");
		realDestination = e.getAttribute("realdestination");
		status = e.getAttribute("status");
	}
}
