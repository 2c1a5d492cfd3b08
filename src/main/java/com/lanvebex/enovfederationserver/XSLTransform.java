/*
 * Runs XSLT transforms through the JAXP TrAX API and returns the output as a UTF-8 string. Callers
 * either set an XML source, an XSL source and optional parameters on an instance and then call the
 * no-argument doXSLT, or call the static doXSLT overloads directly. Every path ends in the
 * three-argument static doXSLT. getXSLCode loads a stylesheet from the classpath and stores its
 * text as the XSL source. One TransformerFactory is created lazily and kept in a static field for
 * all later calls.
 */
package com.lanvebex.enovfederationserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSLTransform
{ // begin public class XSLTransform()

	private final static String ID =
		"$Id: XSLTransform.java,v 1.27 2003/07/01 21:14:54 jsmith Exp $";

	private static TransformerFactory transformerFactory = null;

	private final static String FF_DEBUG_PROP = "ff.debug";
	private final static String FF_VERBOSE_PROP = "ff.debug.verbose";

	private Source xmlSource = null;
	private Source xslSource = null;
	private Hashtable xslParams = null;

	protected boolean DEBUG = false;
	protected boolean VERBOSE = false;

	public XSLTransform()
	{
		VERBOSE = System.getProperty(FF_VERBOSE_PROP,"FALSE").equalsIgnoreCase("TRUE");
		// Verbose implies debug; each property counts as set only when its text is TRUE in any
		// case, and an unset property counts as false.
		DEBUG = VERBOSE || System.getProperty(FF_DEBUG_PROP,"FALSE").equalsIgnoreCase("TRUE");
	}

	public void setXMLInput( File xmlFile )
	throws IOException
	{
		// A null argument is ignored, so any earlier XML source stays in place; the other input
		// setters do the same.
		if( xmlFile != null )
		{
			xmlSource = new StreamSource( xmlFile );
		}
	}

	public void setXSLInput( File xslFile )
	throws IOException
	{
		if( xslFile != null )
		{
			xslSource = new StreamSource( xslFile );
		}
	}

	public void setXMLInput( Reader xmlReader )
	throws IOException
	{
		if( xmlReader != null )
		{
			xmlSource = new StreamSource( xmlReader );
		}
	}

	public void setXSLInput( Reader xslReader )
	throws IOException
	{
		if( xslReader != null )
		{
			xslSource = new StreamSource( xslReader );
		}
	}

	public void setXMLInput( String xmlData )
	throws IOException
	{
		if( xmlData != null )
		{
			xmlSource = new StreamSource( new StringReader( xmlData ) );
		}
	}

	public void setXSLInput( String xslData )
	throws IOException
	{
		if( xslData != null )
		{
			xslSource = new StreamSource( new StringReader( xslData ) );
		}
	}

	public void setXSLParam( String key, Object value )
	{
		if( xslParams == null )
		{
			xslParams = new Hashtable();
		}
		xslParams.put( key, value );
	}

	public void setXSLParams( Hashtable params )
	{
		// Keeps the caller's table itself, so later setXSLParam calls add entries to it; null
		// clears all parameters.
		xslParams = params;
	}

	/**
	 * Replaces every earlier parameter with one parameter named Context that holds the given
	 * element.
	 */
	public void setXSLParams( Element context )
	{
		Hashtable xslParams = new Hashtable();
		xslParams.put( "Context", context );
		setXSLParams( xslParams );
	}

	public String getXSLCode( String xslFileName )
	throws IOException
	{
		String xslCode = null;
		Class xslTransformClass = getClass();
		URL xslFileURL = xslTransformClass.getResource( xslFileName );
		if( DEBUG )
			System.out.println( xslFileName+" = "+xslFileURL );
		// The fallback runs only when the name was not found and does not start with xslt/ or
		// etl/. It drops the directory part and looks the bare name up under xslt, relative to
		// this class's package, so /opt/site/report.xsl becomes xslt/report.xsl.
		if( (xslFileURL == null)
		&& !( xslFileName.startsWith( "xslt/" ) || xslFileName.startsWith( "etl/" ) )
		) {
			// We were called probably with a full file name (/...)
			String separator = "/";
			int dirPos = xslFileName.lastIndexOf( separator );
			if( dirPos >= 0 )
				xslFileName = xslFileName.substring( dirPos+1 );
			xslFileURL = xslTransformClass.getResource( "xslt"+separator+xslFileName );
			if( DEBUG )
				System.out.println( "xslt"+separator+xslFileName+" = "+xslFileURL );
		}
		if( xslFileURL != null )
		{
			InputStream xslTransformInputStream = xslFileURL.openStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies the resource in 1024-byte chunks until read returns -1, then decodes the
			// whole buffer at once, so a multibyte UTF-8 character split across two chunks stays
			// intact.
			for( int i=0; (i = xslTransformInputStream.read( buf )) >= 0; )
			{
				baos.write( buf, 0, i );
			}
			xslCode = baos.toString( "UTF-8" );
			xslTransformInputStream.close();
			baos.close();
		}
		if( VERBOSE ) System.out.println( "Transform:\n"+xslCode );
		// When nothing was found, xslCode is null and setXSLInput ignores it, so the previous XSL
		// source is kept and null is returned.
		setXSLInput( xslCode );
		return xslCode;
	}

	public String doXSLT()
	throws IOException, TransformerException, TransformerConfigurationException
	{
		String content = null;

		// Returns null without transforming unless both sources have been set.
		if( (xmlSource != null)
			&& (xslSource != null)
		) {
			content = doXSLT( xmlSource, xslSource, xslParams );
		}
		return content;
	}

	public static String loadXSLCode( String xslFileName )
	throws IOException
	{
		return new XSLTransform().getXSLCode( xslFileName );
	}

	public static String doXSLT(
		File xmlFile,
		File xslFile
	)
	throws IOException, TransformerException, TransformerConfigurationException
	{
		return doXSLT(
			new StreamSource( xmlFile ),
			new StreamSource( xslFile ),
			null
		);
	}

	public static String doXSLT(
		String xmlData,
		File xslFile
	)
	throws IOException, TransformerException, TransformerConfigurationException
	{
		StringReader sr = new StringReader(xmlData);
		return doXSLT(
			new StreamSource( sr ),
			new StreamSource( xslFile ),
			null
		);
	}

	public static String doXSLT(
		String xmlData,
		Reader xslReader
	)
	throws IOException, TransformerException, TransformerConfigurationException
	{
		StringReader sr = new StringReader(xmlData);
		return doXSLT(
			new StreamSource( sr ),
			new StreamSource( xslReader ),
			null
		);
	}

	public static String doXSLT(
		Node xmlDocumentOrElement,
		Reader xslReader
	)
	throws IOException, TransformerException, TransformerConfigurationException
	{
		Document xmlDocument = null;
		// Any node that is not a document must be an Element. The transform then runs on the
		// element's whole owner document, not on the element alone.
		if( xmlDocumentOrElement.getNodeType() == Node.DOCUMENT_NODE )
		{
			xmlDocument = (Document) xmlDocumentOrElement;
		}
		else
		{
			xmlDocument = ((Element) xmlDocumentOrElement).getOwnerDocument();
		}
		return doXSLT(
			new DOMSource( xmlDocument ),
			new StreamSource( xslReader ),
			null
		);
	}

	public static String doXSLT(
		Source xml,
		Source xsl,
		Hashtable xslParams
	)
	throws IOException, TransformerException, TransformerConfigurationException
	{
		String content = null;

		// Use the TrAX interface (advanced interface with option of passing params)
		if( transformerFactory == null )
		{
			transformerFactory = TransformerFactory.newInstance();
		}

		Transformer transformer =
			transformerFactory.newTransformer( xsl );

		// Each key is cast to String, so the table must hold only String keys.
		if( xslParams != null )
		{
			Enumeration keys = xslParams.keys();
			while( keys.hasMoreElements() )
			{
				String key = (String) keys.nextElement();
				Object value = xslParams.get( key );
				transformer.setParameter( key, value );
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		transformer.transform(
			xml,
			new StreamResult( baos )
		);

		content = baos.toString( "UTF-8" );

		baos.close();

		return content;
	}

	private static String ident()
	{ // begin private static ident()
		return ID;
	} // end private static ident()

	public static void main( String[] args )
	throws IOException
	{ // begin public static main( String[] args )
		System.out.println( ident() );
		// With only a stylesheet name, main prints the text found by the classpath lookup. With
		// two or more arguments it transforms files, taking the stylesheet first and the XML
		// second.
		if( args.length < 1 )
		{
			System.out.println( "usage: java XSLTransform XSLFileName [ XMLFileName [ param=value ]+ ]" );
			return;
		}
		if(args.length < 2)
		{
			String content = loadXSLCode(args[0]);
			System.out.println( "code:\n"+content );
			return;
		}
		XSLTransform xs = new XSLTransform();
		File xslFile = new File( args[0] );
		File xmlFile = new File( args[1] );
		try
		{
			xs.setXMLInput( xmlFile );
			xs.setXSLInput( xslFile );
			for( int i=2; i<args.length; i++ )
			{
				// Splits each extra argument at its first equals sign, so mode=a=b gives key mode
				// and value a=b. An argument with no equals sign makes substring throw, and the
				// catch below reports that with the usage line.
				int endkey = args[i].indexOf( "=" );
				xs.setXSLParam( args[i].substring( 0, endkey ), args[i].substring( endkey+1 ) );
			}
			String output = xs.doXSLT();
			System.out.print( "Output = "+output );
		}
		catch( Exception e )
		{
			System.out.println( "usage: java XSLTransform XSLFileName [ XMLFileName [ param=value ]+ ]" );
			e.printStackTrace();
		}
	} // end public static main( String[] args )

} // end public class XSLTransform()
