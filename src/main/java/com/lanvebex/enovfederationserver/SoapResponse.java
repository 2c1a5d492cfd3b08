/*
 * Wraps a parsed response's rich XML in a SOAP envelope, or emits a SOAP Fault in its place once a
 * fault code is set. The constructors hand parsing to the superclass. The Exception constructor
 * and a failed toRichXML fill the fault fields, and toSoap picks the body or the fault by whether
 * fault_code is still zero.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SoapResponse extends FFResponse {

	private static String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" "
			+ "xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\" "
			+ "xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\">"
			+ "<SOAP-ENV:Body>";
	
	/**
	 * The CDATA section opened here and closed by suffix lets the rich XML go into the body
	 * without escaping.
	 */
	private static String prefix = "<ns1:FFResponse SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" "
			+ "xmlns:ns1=\"urn:FederationFramework\"><return xsi:type=\"xsd:string\"><![CDATA[";
	
	private static String suffix =  "]]></return></ns1:FFResponse>";

	private static String footer = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	/**
	 * Zero means no fault, and any other value makes toSoap write a Fault. This class sets 400 for
	 * a caught exception and 10 for a failed build.
	 */
	private int fault_code = 0;
	private String fault_string = null;
	private String fault_detail = null;

	public SoapResponse() {
		super();
	}
	
	public SoapResponse(InputStream is) throws SAXException, IOException {
		super(is);
	}

	public SoapResponse(Reader r) throws SAXException, IOException {
		super(r);
	}

	public SoapResponse(File f) throws SAXException, IOException {
		super(f);
	}

	public SoapResponse(URL url) throws SAXException, IOException {
		super(url);
	}

	protected SoapResponse(Element e) {
		super(e);
	}

	protected SoapResponse(Element e, boolean clone) {
		super(e, clone);
	}

	public SoapResponse(Exception e) {
		super(e);
		this.fault_code = 400;
		this.fault_string = "Bad Request";
		this.fault_detail = e.getMessage();
	}

	public static SoapResponse newInstance(FFResponse response)
			throws SAXException, IOException {
		return new SoapResponse(response.getElement(), false);
	}

	public String toRichXML() {
		String richXML = "";
		// If the superclass throws, richXML stays empty and the fault fields are set, so toSoap
		// writes a Fault rather than an empty return element.
		try {
			richXML = super.toRichXML()	;
		} catch (Exception e) {
			this.fault_code = 10;
			this.fault_string = "Cannot build replica xml!";
			this.fault_detail = e.getMessage();
		}
		return this.toSoap(richXML);
	}

	private String toSoap(String xml) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(header);
		if (this.fault_code == 0) {
			buffer.append(prefix);
			buffer.append(xml);
			buffer.append(suffix);
		} else {
			buffer.append("<SOAP-ENV:Fault>");
			// A fault code of 400 is written as "SOAP-ENV:400".
			buffer.append("<faultcode xsi:type=\"xsd:string\">SOAP-ENV:" + 
					this.fault_code + "</faultcode>");
			buffer.append("<faultstring xsi:type=\"xsd:string\">" + 
					Tools.escapeXML(this.fault_string) + "</faultstring>");
			buffer.append("<detail xsi:type=\"xsd:string\">" + 
					Tools.escapeXML(this.fault_detail) + "</detail>");
			buffer.append("</SOAP-ENV:Fault>");
		}
		buffer.append(footer);
		return buffer.toString();
	}
	
	public static void main(String[] args) {
		// Falls back to a bundled test file when no path is given.
		String file = (args.length > 0) ? args[0] : "test/ffresponse.xml";
		try {
			FFResponse response = new FFResponse(new File(file));
			System.out.println(response.toXML());
			System.out.println("==========");
			SoapResponse soapResponse = SoapResponse.newInstance(response);
			System.out.println(soapResponse.toXML());
			System.out.println("==========");
			System.out.println(soapResponse.toRichXML());
		} catch (Exception e) {
			// Any failure is printed as a 400 Bad Request SOAP Fault.
			FFBase response = new SoapResponse(e);
			System.out.println(response.toXML());
		}
	}

}
