package com.calralia.groupware.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.servlet.ServletException;

/**
 * Opens handles on the directory.
 */
public class Factory {

	/**
	 * Opens the directory with the given JNDI environment.
	 */
	public static UserGroupHandle newUserGroupHandle(Hashtable ldap) throws ServletException {
		try {
			return new UserGroupHandle(new InitialDirContext(ldap));
		} catch (NamingException ne) {
			throw new ServletException("NamingException: "+ne.getMessage(), ne);
		}
	}
}
