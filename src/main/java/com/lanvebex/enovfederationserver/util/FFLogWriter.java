/*
 * Writes log lines through one autoflushing PrintWriter, either appending to a file or printing to
 * standard output. println(Object) prefixes each message with a millisecond timestamp and the #:#
 * separator. The print overloads and println(Throwable) write without that prefix.
 */
package com.lanvebex.enovfederationserver.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FFLogWriter
{ // begin public class FFLogWriter()

	private final static String ID =
		"$Id: FFLogWriter.java,v 1.5 2002/06/03 18:19:48 jsmith Exp $";
	private PrintWriter pw;
	public boolean verbose = false;

	private static String separator = "#:#";
	private static SimpleDateFormat logDateFormat =
		new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS");

	public FFLogWriter( String filename )
	{
		// A null or empty name, or a file that cannot be opened, sends output to standard output.
		// An existing file is appended to, not overwritten.
		if( (filename == null) || (filename.length() <= 0) )
		{
			pw = new PrintWriter( System.out, /*autoflush*/true );
		}
		else
		{
			try
			{
				pw = new PrintWriter( new FileWriter( filename, /*nooverwrite*/true ), /*autoflush*/true );
			}
			catch( IOException ioe )
			{
				System.err.println( "Unable to open "+filename+", writing to System.out" );
				pw = new PrintWriter( System.out, /*autoflush*/true );
			}
		}
	}

	public FFLogWriter( PrintWriter writer )
	{
		this.pw = writer;
	}

	public void print( Object msg )
	{
		pw.print( msg );
	}

	/**
	 * A String argument selects this overload over print(Object), so it ends the line, unlike
	 * print with any other object.
	 */
	public void print( String msg )
	{
		pw.println( msg );
	}

	public void println( Object msg )
	{
		pw.println( this.getFormattedMessage( msg ) );
	}

	public void println( Throwable t )
	{
		pw.println( this.getFormattedMessage( t ) );
	}


	public String getFormattedMessage( Object msg )
	{
		StringBuffer logMessage = new StringBuffer();
		logMessage.append( logDateFormat.format( new Date() ) );
		logMessage.append( separator );
		logMessage.append( msg );
		return logMessage.toString();
	}

	public String getFormattedMessage( Throwable t )
	{
		StringWriter sw = new StringWriter();
		// This local writer shadows the field, so the stack trace goes into the returned string
		// instead of the log.
		PrintWriter pw = new PrintWriter( sw );
		t.printStackTrace( pw );
		pw.flush();
		return sw.toString();
	}

	public void setVerbose()
	{
		this.verbose = true;
	}

	public PrintWriter getWriter()
	{
		return pw;
	}

	private static String ident()
	{ // begin private static ident()
		return ID;
	} // end private static ident()

	public static void main( String[] args )
	{ // begin public static main( String[] args )
		System.out.println( ident() );
	} // end public static main( String[] args )

} // end public class FFLogWriter()
