/*
 * Reads user credentials from two sources: an LDAP directory reached through JNDI, and XML
 * credential documents passed in as strings. All instances share static state: properties loaded
 * by the first constructor that finds the resource, and a directory context created on the first
 * getDescription call and then reused. getDescription runs escapeFilterValue, then lookupUser to
 * find the user entry, then doSearch below that entry, then processResults to decode the
 * credential value. filterCredential works only on the XML it is given. isSSOEnabled reads two
 * on/off switches from the loaded properties.
 */
package com.lanvebex.enovfederationserver.security;

import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovfederationserver.util.FFLogWriter;
import com.lanvebex.enovfederationserver.util.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.xerces.utils.Base64;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GSOCredential {
	/**
	 * Attribute requested by getDescription and matched case-insensitively in processResults; only
	 * its values are decoded.
	 */
	private static final String CRED_ATTRIBUTE = "eCredStore";
	/**
	 * Scope name passed to both searches; lookupUser and doSearch map it to SUBTREE_SCOPE, so each
	 * search covers the whole subtree below its base.
	 */
	private static final String SEARCH_SCOPE = "SUBTREE";
	/**
	 * JNDI provider class set as the initial context factory; if it cannot be loaded, context
	 * creation throws and getDescription returns "ERROR".
	 */
	private static final String InitialFactory = "com.ibm.jndi.LDAPCtxFactory";
	private static final String GSOPROP_FILENAME = "./FFGSO.properties";
	/**
	 * Shared by all instances; set on the first getDescription call and reused, and left null
	 * after a failed attempt so that the next call tries again.
	 */
	private static InitialDirContext ctx = null;
	/**
	 * Shared by all instances; stays null until a constructor finds and loads the resource, so
	 * later constructors retry while it is null.
	 */
	private static Properties GsoProp = null;
	/**
	 * Both flags are false, so the guarded log lines are skipped; DEBUG guards detail lines such
	 * as filters, names and results, and VERBOSE guards entry and exit lines.
	 */
	private static boolean DEBUG = false;
	private static boolean VERBOSE = false;
	private static FFLogWriter logWriter = new FFLogWriter("c:\\temp\\GSOCredential.log");

	/**
	 * loadGSOProperties returns null for a missing resource or a read error; GsoProp then stays
	 * null, isSSOEnabled returns false and getDescription returns "ERROR".
	 */
	public GSOCredential() {

		try {
			if (GsoProp == null) {
				GsoProp = loadGSOProperties();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Can not create initial DirContext." + e.getMessage());
		}

	}

	/**
	 * Picks one usercredential from the XML in clearcreds and returns a usercontext XML string
	 * holding its username and password, or null when no single choice exists; any parse or XPath
	 * error is printed and the method returns whatever was built before it, usually null.
	 */
	public String filterCredential(String clearcreds, String filterstr) {
		String strCredential = null;
		try {
			// convert input string to document
			Document creddoc = DOM.toDOM(clearcreds);
			Element topele = creddoc.getDocumentElement();
			// With a filter, filterstr is inserted verbatim as an XPath predicate, e.g. Role='Team
			// Lead' gives /credentials/usercredential/usercontext[Role='Team Lead']; without one,
			// this path is replaced below.
			String strXPath = "/credentials/usercredential/usercontext";
			if (filterstr == null || filterstr.length() == 0) {
				// use default credential
				strXPath = "/credentials/usercredential";
				// With no filter the choice is among whole usercredential elements: a single one
				// is used as is, several need exactly one marked default="true".
				NodeList matchnodes = XPathAPI.selectNodeList(topele, strXPath);
				// if 1 node then must be default
				if (matchnodes.getLength() < 1) {
					// no such credential
					return null;
				} else if (matchnodes.getLength() == 1) {
					Node ele = matchnodes.item(0);
					if (ele.getNodeType() == Node.ELEMENT_NODE) {
						Element usercredential = (Element) ele;
						Node user = DOM.getElementByTag(usercredential, "username");
						Node pwd = DOM.getElementByTag(usercredential, "password");
						// An element with no text child makes getFirstChild return null; the
						// exception this causes is caught below and the result is null.
						String username = user.getFirstChild().getNodeValue();
						String password = pwd.getFirstChild().getNodeValue();
						StringBuffer strbuf = new StringBuffer();

						strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><usercontext>");
						// Escaping keeps the built XML well formed when a username or password
						// contains characters such as < or &.
						strbuf.append("<username>").append(Tools.escapeXML(username)).append("</username>");
						strbuf.append("<password>").append(Tools.escapeXML(password)).append("</password>");
						strbuf.append("</usercontext>");
						strCredential = strbuf.toString();
						if (DEBUG) {
							logWriter.println("context=" + strCredential);
						}
					}

				} else {
					// Counts usercredential elements whose default attribute equals true in any
					// case; the first one fills strCredential and a second makes the whole call
					// return null.
					int defFlag = 0;
					for (int i = 0; i < matchnodes.getLength(); i++) {
						Element usercredential = (Element) matchnodes.item(i);
						// check for attribute = default
						if (usercredential.hasAttribute("default")) {
							if (usercredential.getAttribute("default").equalsIgnoreCase(
									"true")) {
								defFlag++;
								if (defFlag == 1) {
									if (usercredential.getNodeType() == Node.ELEMENT_NODE) {
										Node user = DOM.getElementByTag(usercredential,
												"username");
										Node pwd = DOM.getElementByTag(usercredential,
												"password");

										String username = user.getFirstChild().getNodeValue();
										String password = pwd.getFirstChild().getNodeValue();
										StringBuffer strbuf = new StringBuffer();

										strbuf
												.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><usercontext>");
										strbuf.append("<username>").append(Tools.escapeXML(username)).append(
												"</username>");
										strbuf.append("<password>").append(Tools.escapeXML(password)).append(
												"</password>");
										strbuf.append("</usercontext>");
										strCredential = strbuf.toString();

									}

								} else {
									if (DEBUG) {
										logWriter.println("multiple defaults");
									}
									return null;

								}

							}
						}
					}
					// we must have 1 default
					if (defFlag == 1) {
						// Zero defaults leave strCredential null, and control falls through to the
						// final return with that null.
						return strCredential;
					}

				}
			} else {
				// Example from main: Role='Team Lead' matches only the second usercontext of Bob1,
				// while Rscproject='Adapater X' and Rscorg='Implementation' matches only the
				// first, because the second has no Rscproject.
				strXPath = strXPath + "[" + filterstr + "]";
				// use matching credential
				NodeList matchnodes = XPathAPI.selectNodeList(topele, strXPath);
				int size = matchnodes.getLength();
				if (size == 0) {
					if (DEBUG) {
						logWriter.println("No match credential.");
					}
					return null;
				} else if (size == 1) {
					if (DEBUG) {
						logWriter.println("one match credential.");
					}

					Node ele = matchnodes.item(0);
					if (ele.getNodeType() == Node.ELEMENT_NODE) {
						Element usercontext = (Element) ele;
						// Username and password sit on the parent usercredential, not on the
						// matched usercontext.
						Element usercredential = (Element) usercontext.getParentNode();
						Node user = DOM.getElementByTag(usercredential, "username");
						Node pwd = DOM.getElementByTag(usercredential, "password");

						// appendChild moves the nodes from usercredential into usercontext, so the
						// output lists the context's own children and then username and password;
						// the parsed document is local, so moving nodes affects only this call.
						usercontext.appendChild(user);
						usercontext.appendChild(pwd);
						strCredential = DOM.toXML(usercontext);
					}
				} else {
					// check parent for default=true, if true then use this
					// credential
					int defFlag = 0;
					// Several matching contexts are resolved only through their parent's
					// default="true" flag; e.g. Rscorg='Implementation' alone matches both Bob1
					// contexts, whose parent has no default, and yields null.
					for (int i = 0; i < matchnodes.getLength(); i++) {
						Element usercontext = (Element) matchnodes.item(i);
						Element usercredential = (Element) usercontext.getParentNode();
						// check for attribute = default
						if (usercredential.hasAttribute("default")) {
							if (usercredential.getAttribute("default").equalsIgnoreCase(
									"true")) {
								// Two matching contexts under the same default parent count twice
								// here, so they also give null.
								defFlag++;
								if (defFlag == 1) {
									Node user = DOM.getElementByTag(usercredential,
											"username");
									Node pwd = DOM.getElementByTag(usercredential,
											"password");

									usercontext.appendChild(user);
									usercontext.appendChild(pwd);
									strCredential = DOM.toXML(usercontext);
								} else {
									if (DEBUG) {
										logWriter.println("multiple defaults");
									}
									return null;
								}

							}
						}
					}

					// we must have 1 default
					if (defFlag == 1) {
						return strCredential;
					} else {
						return null;
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached after the single-match branches and after a caught exception; after an exception
		// the value is null unless it was set before the failure.
		return strCredential;

	}

	/**
	 * Finds the directory entry whose uid equals user, then searches below it for cn=T:credName
	 * and returns the decoded eCredStore value; returns "ERROR" when no directory context can be
	 * made and null when no value is decoded.
	 */
	public String getDescription(String user, String credName) {
		NamingEnumeration searchReturn = null;
		// create initial context if dont already have
		if (ctx == null) {
			try {
				createInitialDirContext();

			} catch (Exception e) {
				logWriter.println(e);
				logWriter.println("Can not create InitialDirContext");
				return "ERROR";
			}
		}
		// look for user entry
		String userf = "uid=" + escapeFilterValue(user);
		// Both values are escaped before they go into filters, so a user name such as a*b becomes
		// a\2ab and matches literally instead of as a wildcard.
		String credFilter = "cn=T:" + escapeFilterValue(credName);

		// The user's name found here becomes the base of the second search, so the credential
		// entry must lie at or below the user entry.
		String dn = lookupUser(userf, SEARCH_SCOPE);
		if (DEBUG) {
			logWriter.println("Found user: " + dn);
		}
		// Requests only the credential attribute and one named DN; processResults reads only the
		// credential attribute.
		searchReturn = doSearch(dn, credFilter, SEARCH_SCOPE, new String[] { CRED_ATTRIBUTE,
				"DN" });

		// process the search results
		String wbsReturn = processResults(searchReturn);
		if (DEBUG) {
			logWriter.println("Credential length: " + wbsReturn.length());
		}
		// return string
		return wbsReturn;
	}
	// escape the special characters of an LDAP filter assertion value
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		// Each special character becomes a backslash followed by its two hex digits, as LDAP
		// string filters require. Each input character is handled once, so the added backslashes
		// are never escaped again, e.g. a(b)\ gives a\28b\29\5c.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// return true if sso is enable else return false
	public boolean isSSOEnabled(String portalPrefix){
		// Without loaded properties the result is false.
		if (GsoProp == null) {
			return false;
		}
	    // Missing keys default to TRUE, so with properties loaded but neither key set the result
	    // is true; the result is true only when both values read TRUE in any case, e.g.
	    // GSOENABLED=true with the portal key set to FALSE gives false.
	    String gsoEnabled = GsoProp.getProperty("GSOENABLED", "TRUE");
	    String portalSSOEnabled = GsoProp.getProperty(portalPrefix, "TRUE");
		if (gsoEnabled.equalsIgnoreCase("TRUE")) {
			// Global SSO is enabled
			// now check portal enable
			if(portalSSOEnabled.equalsIgnoreCase("TRUE")){
				return true;
			}
		}else{
			// Global SSO disabled
			return false;
		}
		return false;
	}

	private Properties loadGSOProperties() {
		Properties p = null;
		// Tries the class loader first, which resolves the name from the class path root, then
		// Class.getResourceAsStream, which resolves a name without a leading slash relative to
		// this class's package.
		Class c = getClass();
		InputStream in = c.getClassLoader()
				.getResourceAsStream(GSOPROP_FILENAME);

		if (in == null) {
			if (DEBUG) {
				logWriter.println("Get gso prop from class not from classloader");
			}
			in = c.getResourceAsStream(GSOPROP_FILENAME);
		}

		try {
			if (in != null) {
				if (DEBUG) {
					logWriter.println("load prop file");
				}
				// p stays null when neither lookup finds the resource, so the caller keeps GsoProp
				// null.
				p = new Properties();
				p.load(in);

			}
		} catch (IOException e) {
			System.out.println("PortalPublishServlet.loadProperties() ERROR: " + e);
			e.printStackTrace();
			// A read error discards the partly filled properties; the finally block still closes
			// the stream.
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// nothing more to release
			}
		}

		return p;

	}

	private void createInitialDirContext() throws Exception {
		if (VERBOSE) {
			logWriter.println("createIntialDirContext entered.");
		}
		// Cleared first so that any failure below leaves no stale context for later calls.
		ctx = null;

		if (GsoProp == null) {
			if (DEBUG) {
				logWriter.println("no GSO properties are loaded");
			}
			throw new Exception("no GSO properties are loaded.");
		}

		// Set up the environment for creating the initial context

		String url = GsoProp.getProperty("GSOUrl", "");
		// Missing properties default to empty strings, so no key or value put into the Hashtable
		// is null, which Hashtable would reject.
		String authParam = GsoProp.getProperty("AUTHPARAM", "");
		String authValue = GsoProp.getProperty("AUTHVALUE", "");
		String keyRing = GsoProp.getProperty("KEYRING", "");
		String keyValue = GsoProp.getProperty("KEYVALUE", "");
		String security = GsoProp.getProperty("SECURITY", "");
		String dirCred = GsoProp.getProperty("DirCredentials", "");
		String dirUser = GsoProp.getProperty("DirUser", "");

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, InitialFactory);
		env.put(Context.PROVIDER_URL, url);
		// KEYRING and AUTHPARAM hold environment key names rather than values, so the properties
		// choose which two entries are set; if both are empty they share the key "", and the
		// AUTHVALUE entry replaces the KEYVALUE one.
		env.put(keyRing, keyValue);
		env.put(authParam, authValue);

		// Create initial SEC Directory Context
		env.put(Context.SECURITY_PRINCIPAL, dirUser);
		// Principal, credentials and authentication mechanism for binding all come from the
		// properties.
		env.put(Context.SECURITY_CREDENTIALS, dirCred);
		env.put(Context.SECURITY_AUTHENTICATION, security);
		if (DEBUG) {
			logWriter.println("createIntialDirContext using URL=" + url);
		}

		try {
			ctx = new InitialDirContext(env);
		} catch (NamingException nex) {
			// The naming error is logged and replaced by a generic exception, which getDescription
			// logs and turns into "ERROR".
			Exception fe = new Exception("createIntialDirContext failed.");
			logWriter.println(nex);
			ctx = null;
			throw fe;
		}

		if (VERBOSE) {
			logWriter.println("createIntialDirContext completed.");
		}
	}

	private String lookupUser(String userFilter, String search_scope) {

		SearchControls ctrls = new SearchControls();
		NamingEnumeration searchReturn = null;
		String theReturn = null;

		if (VERBOSE) {
			logWriter.println("lookupUser entered.");
		}

		try {
			if (DEBUG) {
				logWriter.println("lookupUser filter=" + userFilter + ".");
			}

			// Scopes other than SUBTREE and OBJECT fall back to one level; getDescription always
			// passes SUBTREE.
			if (search_scope.equalsIgnoreCase("SUBTREE")) {
				ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			} else if (search_scope.equalsIgnoreCase("OBJECT")) {
				ctrls.setSearchScope(SearchControls.OBJECT_SCOPE);
			} else {
				// default to onelevel to return quickly
				ctrls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			}

			// An empty name searches from the context itself, whose location comes from the
			// provider URL.
			searchReturn = ctx.search("", userFilter, ctrls);

			if (searchReturn != null && searchReturn.hasMoreElements()) {

				if (DEBUG) {
					logWriter
							.println("JndiManagedConnectionFactory.lookupUser in searchReturn.hasMoreElements.");
				}

				SearchResult namingEle = (SearchResult) searchReturn
						.next();
				// The returned name is used by getDescription as the base of the credential
				// search.
				namingEle.setRelative(false);
				// If several entries match the uid, only the first one the server returns is used.
				theReturn = namingEle.getName();
				// only the first entry is used; release the rest of the search
				searchReturn.close();

			} else {

				if (DEBUG) {
					logWriter
							.println("JndiManagedConnectionFactory.lookupUser searchReturn null?");
				}
				theReturn = null;
			}
		} catch (Exception e) {
			// Any search failure is logged and the method returns null.
			System.err
					.println("JndiManagedConnectionFactory.lookupUser exception:");

			logWriter.println(e);
		}

		if (DEBUG) {
			logWriter
					.println("JndiManagedConnectionFactor.lookupUser returning " + theReturn);
		}

		if (VERBOSE) {
			logWriter
					.println("JndiManagedConnectionFactory.getUserInfo completed.");
		}

		return theReturn;
	}

	private NamingEnumeration doSearch(String base, String filter,
			String search_scope, String[] attrs)
	{
		NamingEnumeration searchReturn = null;

		if (VERBOSE) {
			logWriter.println("Query.doSearch entered.");
		}

		if (VERBOSE) {
			logWriter.println("target: " + base);
		}

		if (VERBOSE) {
			logWriter.println("filter: " + filter);
		}

		SearchControls ctrls = new SearchControls();

		// Now handle output attrs
		if (attrs != null) {

			// A null attrs array leaves the returning attributes unset, which in JNDI means all
			// attributes are returned.
			ctrls.setReturningAttributes(attrs);

		} else {

			if (DEBUG) {
				logWriter.println("Query.doSearch numOutputAttrs < 0");
			}
		}

		// Same scope mapping as lookupUser, compared against the SEARCH_SCOPE constant.
		if (search_scope.equalsIgnoreCase(SEARCH_SCOPE)) {
			ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		} else if (search_scope.equalsIgnoreCase("OBJECT")) {
			ctrls.setSearchScope(SearchControls.OBJECT_SCOPE);
		} else {
			// default to onelevel to return quickly
			ctrls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		}

		try {
			// Failures are logged and turned into null, which processResults treats as no results.
			searchReturn = ctx.search(base, filter, ctrls);

		} catch (Exception e) {
			logWriter.println(e);
			searchReturn = null;
		}

		if (VERBOSE) {
			logWriter.println("Query.doSearch completed.");
		}

		return searchReturn;
	}

	private String processResults(NamingEnumeration searchReturn) {
		// Stays null unless a String value of the credential attribute is decoded; each later
		// value overwrites the earlier one, so with several entries or values the last one read is
		// returned.
		String wbsPassword = null;
		if (searchReturn != null && searchReturn.hasMoreElements()) {

			if (VERBOSE) {
				logWriter.println("processResults we have results!");
			}

			while (searchReturn.hasMoreElements()) {

				try {

					SearchResult entry = (SearchResult) searchReturn
							.next();
					if (DEBUG) {
					logWriter.println("Entry: " + entry.getName());
							}
	
					// Enumerate Atributes
					NamingEnumeration attrs = entry.getAttributes()
							.getAll();
	
					while (attrs != null && attrs.hasMoreElements()) {
	
						Attribute attribute = (Attribute) attrs.next();
						// Each attribute ID is logged whether or not DEBUG is set.
						logWriter.println("Attribute: " + attribute.getID());
						if (attribute.getID().equalsIgnoreCase(CRED_ATTRIBUTE)) {
	
							for (Enumeration e = attribute.getAll(); e
									.hasMoreElements();) {
	
								Object objectValue = e.nextElement();
	
								if (objectValue instanceof String) {
	
									String stringValue = (String) objectValue;
									logWriter.println("Value: String");
	
									byte[] credBytes;
									// String values are Base64 text, decoded with the Xerces
									// utility from the string's bytes in the platform charset.
									credBytes = Base64.decode(stringValue
											.getBytes());
	
									// remove trailing 0x00s
									int len = credBytes.length;
									// Strips zero padding, e.g. decoded bytes 0x70 0x77 0x00 0x00
									// give length 2 and a two-character string.
									while (len > 0 && credBytes[len - 1] == 0)
										len--;
	
									// Bytes become text with the platform default charset.
									wbsPassword = new String(credBytes,
											0, len);
	
									if (DEBUG) {
										logWriter.println(wbsPassword);
									}
	
								} else if (objectValue instanceof byte[]) {
	
									// Binary values are only logged and never decoded, so they do
									// not set the result.
									logWriter.println("Value: Binary");
	
								} else {
	
									logWriter
											.println("Value: Data not String and not Binary?");
								}
							}
						} // end if cred attribute
					}

				} catch (Exception e) {

					// A failure on one entry is logged and the loop moves to the next entry.
					logWriter.println(e);
				}

			}
		}

		return wbsPassword;
	}

	/**
	 * @param args the first string must be the user name, the second must be the credential
	 * name
	 */
	public static void main(String[] args) {
		String xmlStr = null;

		// Constructing first loads the properties that getDescription needs for its directory
		// connection.
		GSOCredential cred = new GSOCredential();

		// Exactly two arguments give the user and the credential name; any other count uses a
		// fixed sample pair.
		if (args.length == 2) {
			System.out.println("using " + args[0]);
			xmlStr = cred.getDescription(args[0], args[1]);
		} else {
			xmlStr = cred.getDescription("sampleuser", "testLCA");
		}

		System.out.println("desc=" + xmlStr);

		// Sample document: Bob1 has two contexts and no default flag, and db2admin is the default
		// credential and has no context.
		String mycred = "<credentials version=\"1.0\">" + "<usercredential>" +
				"<username>Bob1</username>" + "<password>thisismypassword</password>" +
				"<usercontext>" + "<Rscorg>Implementation</Rscorg>" +
				"<Role>Web Monkey</Role>" + "<Rscrole>Simian Synonym</Rscrole>" +
				"<Rscproject>Adapater X</Rscproject>" +
				"</usercontext>" + "<usercontext>" + "<Rscorg>Implementation</Rscorg>" + "<Role>Team Lead</Role>" +
				"<Rscrole>Designer</Rscrole>" + "</usercontext>" + "</usercredential>" + "<usercredential default=\"true\">" +
				"<username>db2admin</username>" + "<password>db2admin</password>" +
				 "</usercredential>" + "</credentials>";
		if (mycred == null)
			return;

		String filter = null;
		filter = "Role='Team Lead'";
		// Traced through filterCredential, cred1, cred2 and cred4 each match one Bob1 context and
		// return it with Bob1's username and password; cred3 matches nothing and prints null;
		// cred5 has an empty filter and returns the default db2admin credential.
		String resultc = cred.filterCredential(mycred, filter);
		System.out.println("cred1=" + resultc);
		
		filter = "Role='Web Monkey' and Rscproject='Adapater X' and Rscorg='Implementation'";
		resultc = cred.filterCredential(mycred, filter);
		System.out.println("cred2=" + resultc);
		
		filter = "Role='Web Monkey2' and Rscproject='Adapater X' and Rscorg='Implementation'";
		resultc = cred.filterCredential(mycred, filter);
		System.out.println("cred3=" + resultc);
		
		filter = "Rscproject='Adapater X' and Rscorg='Implementation'";
		resultc = cred.filterCredential(mycred, filter);
		System.out.println("cred4=" + resultc);
		
		filter = "";
		resultc = cred.filterCredential(mycred, filter);
		System.out.println("cred5=" + resultc);
	}

	

}
