/*
 * Stand-in for the vendor JNDI factory com.ibm.jndi.LDAPCtxFactory that GSOCredential names,
 * which no registry serves: it hands the environment on to the JDK's own LDAP provider
 * (com.sun.jndi.ldap.LdapCtxFactory), which does the real LDAP work.
 */
package com.ibm.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.InitialContextFactory;

public class LDAPCtxFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable environment) throws NamingException {
        Hashtable env = (Hashtable) environment.clone();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        return new InitialDirContext(env);
    }
}
