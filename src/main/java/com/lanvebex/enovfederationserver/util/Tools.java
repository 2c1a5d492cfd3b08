package com.lanvebex.enovfederationserver.util;

/**
 * public class Tools holds small string helpers shared by the FF classes
 */
public class Tools
{ // begin public class Tools

	/**
	 * public String toMixedCase( String name ) normalizes a name: one written with any lower-case
	 * letter is kept as is, an all upper-case one becomes capital first letter and the rest small
	 * ("ROLE" gives "Role"), and null gives "". Applying it twice gives the same result.
	 * @param name the name to normalize
	 * @return String - the normalized name
	 */
	public static String toMixedCase( String name )
	{ // begin public static String toMixedCase( String name )
		if( name == null )
			return "";
		if( !name.equals( name.toUpperCase() ) )
			return name;
		return name.substring( 0, Math.min( 1, name.length() ) )
			+ name.substring( Math.min( 1, name.length() ) ).toLowerCase();
	} // end public static String toMixedCase( String name )

	/**
	 * public String escapeXML( String text ) makes text safe as XML character data: &, < and >
	 * become their entity references. null gives null.
	 * @param text the text to escape
	 * @return String - the escaped text
	 */
	public static String escapeXML( String text )
	{ // begin public static String escapeXML( String text )
		if( text == null )
			return null;
		StringBuffer sb = new StringBuffer( text.length() );
		for( int n = 0; n < text.length(); n++ )
		{
			char c = text.charAt( n );
			if( c == '&' )
				sb.append( "&amp;" );
			else if( c == '<' )
				sb.append( "&lt;" );
			else if( c == '>' )
				sb.append( "&gt;" );
			else
				sb.append( c );
		}
		return sb.toString();
	} // end public static String escapeXML( String text )

} // end public class Tools
