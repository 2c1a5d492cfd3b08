package com.lanvebex.enovfederationserver.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Every method reads the resource through base's class loader, so the name is taken from the
 * loader root, not from base's package. A missing resource acts as empty properties. An
 * IOException while loading returns null.
 */
public class LoadProperties
implements Serializable
{ // begin public class LoadProperties 

	/* This one is a general purpose API */
	public static Hashtable loadProperties(
		Class base,
		String propertyfile
	)
	{ // begin loadProperties
		InputStream fis = null;
		Properties props  = null;
		fis = base.getClassLoader().getResourceAsStream( propertyfile );
		try
		{ // begin try
			if( fis != null )
			{ // begin if
				props = new Properties();
				props.load( fis );
				fis.close();
			} // end if
			else
			{ // begin else
				props = new Properties();
			} // end else
		} // end try
		catch( IOException ioe )
		{ // begin catch
			return null;
		} // end catch

		// Properties extends Hashtable, so this returns the loaded table itself; its values are
		// the Strings read from the file.
		return props;
	} // end loadProperties

	public static Hashtable loadProperties(
		Class base,
		String propertyfile,
		Hashtable properties
	)
	{ // begin loadProperties
		InputStream fis = null;
		Properties props  = null;
		fis = base.getClassLoader().getResourceAsStream( propertyfile );
		try
		{ // begin try
			if( fis != null )
			{ // begin if
				props = new Properties();
				props.load( fis );
				fis.close();
			} // end if
			else
			{ // begin else
				props = new Properties();
			} // end else
		} // end try
		catch( IOException ioe )
		{ // begin catch
			System.out.println( "PortalPublishServlet.loadProperties() ERROR: " +ioe );
			ioe.printStackTrace();
			return null;
		} // end catch

		// Only the keys of the given table are looked up and its values are ignored. Keys must be
		// Strings, and names absent from the file map to "".
		Hashtable ret = new Hashtable();
		Enumeration names = properties.keys();
		while( names.hasMoreElements() )
		{ // begin while
			String name = (String) names.nextElement();
			String value = props.getProperty( name );
			if( value == null )
				value = "";
			ret.put( name, value );
		} // end while
		return ret;
	} // end loadProperties

	public static Hashtable loadProperties(
		Class base,
		String propertyfile,
		Vector properties
	)
	{ // begin loadProperties
		InputStream fis = null;
		Properties props  = null;
		fis = base.getClassLoader().getResourceAsStream( propertyfile );
		try
		{ // begin try
			if( fis != null )
			{ // begin if
				props = new Properties();
				props.load( fis );
				fis.close();
			} // end if
			else
			{ // begin else
				props = new Properties();
			} // end else
		} // end try
		catch( IOException ioe )
		{ // begin catch
			System.out.println( "PortalPublishServlet.loadProperties() ERROR: " +ioe );
			ioe.printStackTrace();
			return null;
		} // end catch

		Hashtable ret = new Hashtable();
		// A null or empty name list yields an empty table, even when the file has entries.
		if( properties == null )
			return ret;
		if( properties.size() <= 0 )
			return ret;
		Enumeration names = properties.elements();
		while( names.hasMoreElements() )
		{ // begin while
			String name = (String) names.nextElement();
			String value = props.getProperty( name );
			if( value == null )
				value = "";
			ret.put( name, value );
		} // end while
		return ret;
	} // end loadProperties

	public static Hashtable loadProperties(
		Class base,
		String propertyfile,
		String property
	)
	{ // begin loadProperties
		InputStream fis = null;
		Properties props  = null;
		Hashtable properties = null;
		fis = base.getClassLoader().getResourceAsStream( propertyfile );
		try
		{ // begin try
			if( fis != null )
			{ // begin if
				props = new Properties();
				props.load( fis );
				fis.close();
			} // end if
			else
			{ // begin else
				props = new Properties();
			} // end else
		} // end try
		catch( IOException ioe )
		{ // begin catch
			System.out.println( "LoadProperties.loadProperties() ERROR: " +ioe );
			ioe.printStackTrace();
			return null;
		} // end catch

		properties = new Hashtable();
		// The result has at most one entry; it is empty when no property name is given.
		if( property == null )
			return properties;
		String value = props.getProperty( property );
		if( value == null )
			value = "";
		properties.put( property, value );
		return properties;
	} // end loadProperties

	public static String getProperty(
		Class base,
		String propertyfile,
		String property
	)
	{ // begin getProperty
		InputStream fis = null;
		Properties props  = null;
		String value = null;
		fis = base.getClassLoader().getResourceAsStream( propertyfile );
		try
		{ // begin try
			if( fis != null )
			{ // begin if
				props = new Properties();
				props.load( fis );
				fis.close();
				// Unlike the loadProperties methods, a missing key or resource returns null here,
				// not "".
				value = props.getProperty( property );
			} // end if
			else
			{ // begin else
				props = new Properties();
				value = props.getProperty( property );
			} // end else
		} // end try
		catch( IOException ioe )
		{ // begin catch
			System.out.println( "LoadProperties.loadProperties() ERROR: " +ioe );
			ioe.printStackTrace();
			return null;
		} // end catch

		return value;
	} // end getProperty

} // end public class LoadProperties
