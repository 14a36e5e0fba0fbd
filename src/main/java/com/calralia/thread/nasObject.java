package com.calralia.thread;

import com.calralia.server.ComfireConfig;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.ServletException;

/**
 * The logged-in user's session data: the global values and the directory settings.
 */
public class nasObject {

	/**
	 * Session values; "INTRANET-RIGHTS" holds the user's rights text.
	 */
	public HashMap global = new HashMap();

	private Hashtable ldap;

	/**
	 * @param ldap the JNDI environment, bound as the logged-in user
	 */
	public nasObject(Hashtable ldap) {
		this.ldap = ldap;
	}

	public Hashtable getLDAP() {
		return ldap;
	}

	/**
	 * The gidNumber of the group with the given cn, or null when there is no such group.
	 */
	public String getCode(String name) throws ServletException {
		try {
			DirContext ctx = new InitialDirContext(ldap);
			try {
				SearchControls sc = new SearchControls();
				sc.setReturningAttributes(new String[] { "gidNumber" });
				NamingEnumeration en = ctx.search("ou=Groups,"+ComfireConfig.properties.getProperty("LDAPBASE"),
						"(&(objectClass=posixGroup)(cn={0}))", new Object[] { name }, sc);
				while (en.hasMore()) {
					Attribute a = ((SearchResult) en.next()).getAttributes().get("gidNumber");
					if (a != null)
						return String.valueOf(a.get());
				}
				return null;
			} finally {
				ctx.close();
			}
		} catch (NamingException ne) {
			throw new ServletException("NamingException: "+ne.getMessage(), ne);
		}
	}
}
