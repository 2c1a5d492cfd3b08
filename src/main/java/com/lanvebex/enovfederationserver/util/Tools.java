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

} // end public class Tools
