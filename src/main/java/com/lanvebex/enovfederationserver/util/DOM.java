package com.lanvebex.enovfederationserver.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * public class DOM provides a set of utility functions to navigate DOM Repr of XML
 */
public class DOM
{ // begin public class DOM

	private final static String ID =
		"$Id: DOM.java,v 1.8 2003/06/13 13:19:40 mbrown Exp $";
	private static DocumentBuilderFactory docFactory = null;
	private static DocumentBuilder docBuilder = null;
	/**
	 * public Document toDOM( String xml ) converts the string repr of XML file into DOM Repr
	 * @param xml String repr of XML document
	 * @return Document - the DOM Repr
	 * @exception IOException
	 * @exception SAXException
	 */
	public static Document toDOM( String xml )
	throws SAXException, IOException
	{
		return DOM.toDOM( new StringReader( xml ) );
	}

	/**
	 * public Document toDOM( Reader fp ) converts the XML String repr read from Reader to DOM Repr
	 * @param fp Reader object
	 * @return Document - the DOM Repr
	 * @exception IOException
	 * @exception SAXException
	 */
	public static Document toDOM( Reader fp )
	throws SAXException, IOException
	{
		return DOM.toDOM( new InputSource( fp ) );
	}

	/**
	 * public Document toDOM( InputSource fp ) converts the XML String repr read from InputSource to DOM Repr
	 * One parse at a time: the shared builder is not thread-safe.
	 * @param fp InputSource object
	 * @return Document - the DOM Repr
	 * @exception IOException
	 * @exception SAXException
	 */
	public static synchronized Document toDOM( InputSource fp )
	throws SAXException, IOException
	{ // begin public static Document toDOM( InputSource fp )
		Document doc = null;
		try
		{
			if( docFactory == null )
			{
				docFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
				// The parser is not namespace-aware, so prefixes stay part of tag names, e.g.
				// "x:item" must be matched as written.
				docFactory.setNamespaceAware( false );
				docFactory.setValidating(false);
				// Do not resolve external entities in parsed input
				try
				{
					docFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
					docFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
				}
				catch( ParserConfigurationException unsupported )
				{
					// parser does not support these features; keep its defaults
				}
			}
			if( docBuilder == null )
			{
				docBuilder = docFactory.newDocumentBuilder();
			}
			doc = docBuilder.parse( fp );
		}
		catch( ParserConfigurationException pce )
		{
			// A configuration failure is printed and null is returned. Parse errors still
			// propagate as SAXException.
			pce.printStackTrace();
		}
		return doc;
	} // end public static Document toDOM( InputSource fp )

	/**
	 * public Element getElementByXPath( Element root, String xpath ) gets single element by path
	 * @param root The element to start navigating
	 * @param xpath The XPath to navigate specified from root element
	 * @return element The element repr of DOM Doc. returns element that matches the xpath
	 */
	public static Element getElementByXPath( Element root, String xpath )
	{ // begin public static Element getElementByXPath( Element root, String xpath )
		Element foundElement = null;
		try
		{
			// Returns null when nothing matches or the XPath fails. A first match that is not an
			// element, such as a text or attribute node, throws ClassCastException.
			foundElement = (Element) XPathAPI.selectSingleNode( root, xpath );
		}
		catch( TransformerException te )
		{
			te.printStackTrace();
		}
		return foundElement;
	} // end public static Element getElementByXPath( Element root, String xpath )

	/**
	 * public Vector getElementsByXPath( Element root, String xpath ) gets multiple  elements by path
	 * @param root The element to start navigating
	 * @param xpath The XPath to navigate specified from root element
	 * @return element The elements repr of DOM Doc. returns elements that matches the xpath
	 */
	public static Vector getElementsByXPath( Element root, String xpath )
	{ // begin public static Vector getElementsByXPath( Element root, String xpath )
		// Every matched node is collected, not only elements. An invalid XPath or no match yields
		// an empty Vector.
		Vector foundElements = new Vector();
		try
		{
			NodeList nl = XPathAPI.selectNodeList( root, xpath );
			int nlen = nl.getLength();
			for( int n=0; n < nlen; n++ )
			{
				foundElements.addElement( nl.item( n ) );
			}
		}
		catch( TransformerException te )
		{
			te.printStackTrace();
		}
		return foundElements;
	} // end public static Vector getElementsByXPath( Element root, String xpath )

	/**
	 * public Element getElementByTag( Element root, String tag ) gets the first child element with tag
	 * @param root The element to start navigating
	 * @param tag The TAG to navigate specified from root element
	 * @return element The elements repr of DOM Doc. returns element that matches the tag
	 */
	public static Element getElementByTag( Element root, String tag )
	{ // begin public static Element getElementByTag( Element root, String tag )
		Element foundElement = null;
		// Only direct children are searched, in document order, comparing tag names exactly and
		// case-sensitively.
		NodeList nodes = root.getChildNodes();
		int n = 0;
		int nlen = nodes.getLength();
		while( n < nlen )
		{
			Node node = nodes.item( n );
			if( node.getNodeType() == Node.ELEMENT_NODE )
			{
				Element element = (Element) node;
				if( element.getTagName().equals( tag ) )
				{
					foundElement = element;
	    			break;
				}
			}
			n++;
		}
		return foundElement;
	} // end public static Element getElementByTag( Element root, String tag )

	/**
	 * public Vector getElementsByTag( Element root, String tag ) gets multiple elements with tag. specific to level
	 * @param root The element to start navigating
	 * @param tag The TAG to navigate specified from root element
	 * @return element The elements repr of DOM Doc. returns elements that matches the tag
	 */
	public static Vector getElementsByTag( Element root, String tag )
	{ // begin public static Vector getElementsByTag( Element root, String tag )
		Vector elements = new Vector();
		// Direct children only; deeper descendants with the same tag are not included.
		NodeList nodes = root.getChildNodes();
		int n = 0;
		int nlen = nodes.getLength();
		while( n < nlen )
		{
			Node node = nodes.item( n );
			if( node.getNodeType() == Node.ELEMENT_NODE )
			{
				Element element = (Element) node;
				if( element.getTagName().equals( tag ) )
				{
					elements.addElement( element );
				}
			}
			n++;
		}
		return elements;
	} // end public static Vector getElementsByTag( Element root, String tag )

	/**
	 * public String toXML( Node node ) converts from DOM Repr to XML String repr
	 * @param node The node to be converted to XML String repr
	 * @return String The XML String Repr
	 */
	public static String toXML( Node node )
	{ // begin public static String toXML( Node node )
		String nodeString = new String();
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			DOMSource sx = new DOMSource( node );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			t.transform( sx, new StreamResult(baos) );
			nodeString = baos.toString("UTF-8");
		}
		catch( Exception te )
		{
			te.printStackTrace();
			// On failure, the result holds the exception message instead of XML, and may be null.
			nodeString = te.getMessage();
		}
		return nodeString;
	} // end public static String toXML( Node node )

	/**
	 * public String toText( Node node ) converts from DOM Repr to XML String repr nicely indented
	 * @param node The node to be converted to XML String repr
	 * @return String The indented XML String Repr
	 */
	public static String toText( Node node )
	{ // begin public static String toText( Node node )
		/* 1st convert to XML String */
		StringBuffer xmlStringBuf = new StringBuffer( toXML( node ) );
		/* indent */
		final char SPACE_INDENT = ' ';
		final int INDENT_SIZE = 2;
		// The character at index 0 is never examined, so its tag never raises the indent. The
		// start value of INDENT_SIZE accounts for it.
		int indent = INDENT_SIZE;
		// A newline and indent go before each '<' that directly follows '>'. "</" lowers the
		// indent before the newline, an opening tag raises it after, and "/>" lowers it. For
		// example, "<a><b/></a>" becomes "<a>", "  <b/>", "</a>" on three lines. Text between tags
		// gets no break.
		for( int n = 1; n < xmlStringBuf.length(); n++ )
		{
			if( xmlStringBuf.charAt( n ) == '<' )
			{
				char goback   = xmlStringBuf.charAt( n-1 );
				char lookahead = xmlStringBuf.charAt( n+1 );
				if( lookahead == '/' )
				{
					indent -= INDENT_SIZE;
				}
				if( goback == '>' )
				{
					// Advancing n past each inserted character keeps the scan on the same '<'.
					xmlStringBuf = xmlStringBuf.insert( n++, '\n' );
					for( int m = 0; m < indent; m++ )
					{ 
						xmlStringBuf = xmlStringBuf.insert( n++, SPACE_INDENT );
					}
					if( lookahead != '/' )
					{
						indent += INDENT_SIZE;
					}
				}
			}

			else if( xmlStringBuf.charAt( n ) == '>' )
			{
				char goback   = xmlStringBuf.charAt( n-1 );
				if( goback == '/' )
				{
					indent -= INDENT_SIZE;
				}
			}
		}
		return xmlStringBuf.toString();
	} // end public static String toText( Node node )

	private static String ident()
	{ // begin private static ident()
		return ID;
	} // end private static ident()

	public static void main( String[] args )
	{ // begin public static main( String[] args )
		System.out.println( ident() );
	} // end public static main( String[] args )

} // end public class DOM
