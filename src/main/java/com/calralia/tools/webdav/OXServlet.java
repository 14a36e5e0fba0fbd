/*
 * Authenticates every request with HTTP Basic by binding to the LDAP directory as that user, then
 * reads the user's intranetRights attribute and the gidNumber of each posixGroup listing the user.
 * It fills the per-request fields (login, group codes, session object, a fresh JDBC connection)
 * before dispatching, so handlers may rely on them only during their own call. PROPFIND, MKCOL,
 * MOVE, LOCK and UNLOCK go to the abstract handlers; every other method goes to HttpServlet, which
 * reaches doGet, doPut, doOptions and the rest. init loads the PostgreSQL driver before the
 * subclass's oxinit. The remaining helpers give subclasses the decoded request path, a
 * namespace-aware parser, the parsed body and the Depth header.
 */
package com.calralia.tools.webdav;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.encoding.URLCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base of the WebDAV servlets: logs the user in with HTTP Basic against the directory, sets up
 * the request's context (user, groups, session object, database connection) and dispatches the
 * WebDAV methods. The fields hold one request, hence SingleThreadModel.
 */
public abstract class OXServlet extends HttpServlet implements SingleThreadModel {

	/** Last-Modified dates, RFC 1123. */
	protected static SimpleDateFormat lastmoddf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	/** Creation dates, ISO 8601 UTC. */
	protected static SimpleDateFormat creationdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static {
		// Both patterns print a fixed "GMT" or "Z", so the zone has to match; without these calls
		// local time would be printed under a UTC label.
		lastmoddf.setTimeZone(TimeZone.getTimeZone("GMT"));
		creationdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** The login of the current user. */
	protected String user;
	/** The codes (gidNumber as String) of the current user's groups. */
	protected Set groups;
	/** The current user's session object. */
	protected nasObject no;
	/** The database connection of the current request. */
	protected Connection con;

	/**
	 * Loading the driver class registers it with DriverManager, which service needs to resolve
	 * DBURL. A missing driver fails init, so the container never puts the servlet into service,
	 * and oxinit only runs once the driver is present.
	 */
	public void init() throws ServletException {
		try {
			Class.forName("org.postgresql.Driver");
		} catch (ClassNotFoundException e) {
			throw new ServletException("JDBC driver not found: "+e.getMessage(), e);
		}
		oxinit();
	}

	/**
	 * Start-up of the subclass.
	 */
	public void oxinit() throws ServletException {
	}

	/**
	 * The path the servlet is mapped to, e.g. "/servlet/webdav.documents".
	 */
	protected abstract String getServletUrl();

	/**
	 * The DAV compliance class: 1, or 2 with locking.
	 */
	protected int getDavClass() {
		// Subclasses that return 2 make doOptions send "DAV: 1,2"; any other value sends "1".
		return 1;
	}

	/**
	 * The order matters: credentials are checked and the directory is read before any field is set
	 * or any connection is opened, so a refused login costs no database connection.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String login = null;
		String password = null;
		String auth = req.getHeader("Authorization");
		// The scheme is matched case-insensitively. Only the first colon splits the decoded text,
		// so "x:y:z" gives login "x" and password "y:z", while text without a colon leaves login
		// null.
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = s.indexOf(':');
				if (colon != -1) {
					login = s.substring(0, colon);
					password = s.substring(colon+1);
				}
			} catch (IllegalArgumentException e) {
			}
		}
		// An empty password would bind anonymously, so it is refused here.
		if (login == null || password.length() == 0) {
			// Reached on a missing or non-Basic header, malformed Base64 (the empty catch above),
			// text without a colon, or an empty password. password cannot be null here, because it
			// is set together with login.
			unauthorized(resp);
			return;
		}

		String base = ComfireConfig.properties.getProperty("LDAPBASE");
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ComfireConfig.properties.getProperty("LDAPURL"));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// Rdn.escapeValue keeps special characters in the login inside the uid value. For example
		// "a,b" becomes "uid=a\,b,ou=Users,<base>" instead of adding another RDN.
		env.put(Context.SECURITY_PRINCIPAL, "uid="+Rdn.escapeValue(login)+",ou=Users,"+base);
		env.put(Context.SECURITY_CREDENTIALS, password);

		String rights = "";
		Set codes = new HashSet();
		try {
			DirContext ctx;
			try {
				// The bind itself is the password check. Only AuthenticationException turns into a
				// 401; any other NamingException reaches the outer catch and becomes a
				// ServletException.
				ctx = new InitialDirContext(env);
			} catch (AuthenticationException ae) {
				unauthorized(resp);
				return;
			}
			try {
				// The user's own entry is read through the DN just bound with. rights stays ""
				// when the entry has no intranetRights.
				Attribute a = ctx.getAttributes((String) env.get(Context.SECURITY_PRINCIPAL),
						new String[] { "intranetRights" }).get("intranetRights");
				if (a != null)
					rights = String.valueOf(a.get());
				SearchControls sc = new SearchControls();
				sc.setReturningAttributes(new String[] { "gidNumber" });
				// The login goes in as filter argument {0} rather than being concatenated, so JNDI
				// escapes it inside the filter. Groups without a gidNumber are skipped, and the
				// set drops duplicate codes.
				NamingEnumeration en = ctx.search("ou=Groups,"+base,
						"(&(objectClass=posixGroup)(memberUid={0}))", new Object[] { login }, sc);
				while (en.hasMore()) {
					Attribute g = ((SearchResult) en.next()).getAttributes().get("gidNumber");
					if (g != null)
						codes.add(String.valueOf(g.get()));
				}
			} finally {
				// Closing in finally releases the bind even when the attribute read or the search
				// throws.
				ctx.close();
			}
		} catch (NamingException ne) {
			throw new ServletException("NamingException: "+ne.getMessage(), ne);
		}

		user = login;
		groups = codes;
		// The session object receives the same environment table, credentials included, and the
		// rights string under "INTRANET-RIGHTS".
		no = new nasObject(env);
		no.global.put("INTRANET-RIGHTS", rights);
		try {
			// Every request opens its own connection, and the finally block below closes it.
			con = DriverManager.getConnection(ComfireConfig.properties.getProperty("DBURL"),
					ComfireConfig.properties.getProperty("DBUSER"), ComfireConfig.properties.getProperty("DBPASSWORD"));
		} catch (SQLException se) {
			throw new ServletException("SQLException: "+se.getMessage(), se);
		}
		try {
			String method = req.getMethod();
			// HttpServlet.service does not know these WebDAV methods and would answer them with
			// 501, so they are routed here by name.
			if ("PROPFIND".equals(method))
				doPropFind(req, resp);
			else if ("MKCOL".equals(method))
				doMkCol(req, resp);
			else if ("MOVE".equals(method))
				doMove(req, resp);
			else if ("LOCK".equals(method))
				doLock(req, resp);
			else if ("UNLOCK".equals(method))
				doUnLock(req, resp);
			else
				super.service(req, resp);
		} finally {
			try {
				// Runs even when a handler throws. A failing close is ignored so it cannot hide
				// the handler's exception, and the field is cleared so it never keeps a closed
				// connection between requests.
				con.close();
			} catch (SQLException se) {
			}
			con = null;
		}
	}

	private static void unauthorized(HttpServletResponse resp) throws IOException {
		// The challenge header makes clients ask for credentials and send Basic on the retry.
		resp.setHeader("WWW-Authenticate", "Basic realm=\"documents\"");
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	public abstract void doPropFind(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	public abstract void doMkCol(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	public abstract void doMove(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	public abstract void doLock(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	public abstract void doUnLock(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setHeader("DAV", getDavClass() == 2 ? "1,2" : "1");
		// The Allow list is fixed; it does not depend on getDavClass.
		resp.setHeader("Allow", "OPTIONS, GET, HEAD, PUT, DELETE, PROPFIND, MKCOL, MOVE, LOCK, UNLOCK");
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * The decoded path below the servlet, without a trailing slash: "" for the root,
	 * "/a b/c.txt" for ".../a%20b/c.txt".
	 */
	protected String getUrl(HttpServletRequest req) throws UnsupportedEncodingException {
		// getRequestURI is still percent-encoded, so the context and servlet prefix is cut off by
		// its length and the remainder is then decoded. With context "" and
		// ".../servlet/webdav.documents/a%20b/", "/a%20b/" becomes "/a b/" and then "/a b". Only
		// one trailing slash is removed.
		String url = URLCoder.decode(req.getRequestURI().substring((req.getContextPath()+getServletUrl()).length()));
		if (url.endsWith("/"))
			url = url.substring(0, url.length()-1);
		return url;
	}

	protected DocumentBuilder getDocumentBuilder() throws ServletException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets XmlParseHelper match elements with getLocalName. Without it,
		// getLocalName returns null and no DAV element would be recognised.
		dbf.setNamespaceAware(true);
		try {
			return dbf.newDocumentBuilder();
		} catch (ParserConfigurationException pe) {
			throw new ServletException("ParserConfigurationException: "+pe.getMessage(), pe);
		}
	}

	/**
	 * The parsed request body, or null when the body is empty.
	 */
	protected Document getDocument(HttpServletRequest req, DocumentBuilder builder) throws ServletException, IOException {
		// Reading the whole body first separates an empty body, returned as null, from XML;
		// handing zero bytes to the parser would throw. A malformed body becomes a
		// ServletException.
		byte[] body = req.getInputStream().readAllBytes();
		if (body.length == 0)
			return null;
		try {
			return builder.parse(new ByteArrayInputStream(body));
		} catch (SAXException se) {
			throw new ServletException("SAXException: "+se.getMessage(), se);
		}
	}

	/**
	 * The Depth header, or null.
	 */
	protected String getDepth(HttpServletRequest req) {
		// null when the client sends no Depth header; each handler chooses its own default or
		// refusal.
		return req.getHeader("Depth");
	}
}
