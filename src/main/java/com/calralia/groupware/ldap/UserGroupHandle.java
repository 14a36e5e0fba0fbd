/*
 * Reads a user's given name and surname from the directory context Factory opened, below ou=Users
 * of the LDAPBASE setting, and turns naming errors into ServletException. The context stays open
 * for further reads until close, which swallows its own failure.
 */
package com.calralia.groupware.ldap;

import com.calralia.server.ComfireConfig;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Rdn;
import javax.servlet.ServletException;

/**
 * An open directory context for reading users.
 */
public class UserGroupHandle {

	private DirContext ctx;

	UserGroupHandle(DirContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * The user's {givenName, sn}; "" for a missing one.
	 */
	public String[] getForeSureName(String uid) throws ServletException {
		try {
			// Escaping the uid keeps commas or plus signs in it from splitting the DN.
			Attributes attrs = ctx.getAttributes("uid="+Rdn.escapeValue(uid)+",ou=Users,"
					+ComfireConfig.properties.getProperty("LDAPBASE"), new String[] { "givenName", "sn" });
			return new String[] { value(attrs.get("givenName")), value(attrs.get("sn")) };
		} catch (NamingException ne) {
			throw new ServletException("NamingException: "+ne.getMessage(), ne);
		}
	}

	private static String value(Attribute a) throws NamingException {
		// Takes only the attribute's first value.
		return a == null ? "" : String.valueOf(a.get());
	}

	public void close() {
		try {
			ctx.close();
		} catch (NamingException ne) {
		}
	}
}
