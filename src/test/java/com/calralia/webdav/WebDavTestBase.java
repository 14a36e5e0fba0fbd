/*
 * startServer runs once per JVM: it deploys web.xml in Jetty on a free port and stores the
 * servlet's base URL in base, which every request helper prefixes. Before each test, emptyStore
 * resets the two properties the rules read, truncates the four document tables and deletes the
 * spool files. sql and spool read the outcome directly, while send and its wrappers build requests
 * with Basic credentials.
 */
package com.calralia.webdav;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Before;
import org.junit.BeforeClass;

import com.calralia.server.ComfireConfig;

/**
 * Hosts web.xml in embedded Jetty once for all tests and talks to it over HTTP as the sample
 * users, against the database and directory of etc/setup.sh. Tables and spool are emptied before
 * each test.
 */
public abstract class WebDavTestBase {

	static String base;
	static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	static final String LOCKINFO = "<D:lockinfo xmlns:D=\"DAV:\"><D:lockscope><D:%s/></D:lockscope>"
		+ "<D:locktype><D:write/></D:locktype></D:lockinfo>";

	@BeforeClass
	public static void startServer() throws Exception {
		// base is static, so later test classes reuse the server started by the first one. The
		// server is never stopped.
		if (base != null)
			return;
		// Port 0 lets the system choose a free port, which is read back from the connector to
		// build base.
		Server server = new Server(0);
		WebAppContext context = new WebAppContext();
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		context.setResourceBase("src/main/webapp");
		context.setContextPath("/");
		// With parent loader priority the webapp loads classes from the test classpath, so
		// ComfireConfig.properties is the same object in the servlet and in the tests, and
		// setProperty calls here reach the servlet.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/servlet/webdav.documents";
	}

	@Before
	public void emptyStore() throws Exception {
		// Resets the properties that rootFolderGroupAndCreateLikeWriteRight changes, so no test
		// sees another test's settings.
		ComfireConfig.properties.setProperty("document_rootfolder_group", "");
		ComfireConfig.properties.setProperty("document_createlikewriteright", "false");
		try (Connection con = connect(); Statement st = con.createStatement()) {
			// All four tables are truncated in one statement, and RESTART IDENTITY makes ids start
			// again for every test.
			st.execute("TRUNCATE prg_docufolders, prg_docufolders_mod, prg_documents, prg_documents_mod RESTART IDENTITY");
		}
		for (File f : spool())
			f.delete();
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection(ComfireConfig.properties.getProperty("DBURL"),
			ComfireConfig.properties.getProperty("DBUSER"), ComfireConfig.properties.getProperty("DBPASSWORD"));
	}

	/** Runs one statement with parameters; answers the first column of the first row, if any. */
	static String sql(String statement, Object... values) throws Exception {
		try (Connection con = connect(); PreparedStatement ps = con.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			// execute returns false for an update count, so DELETE, INSERT and UPDATE answer null;
			// a query answers the first column of its first row, or null when there is no row.
			if (!ps.execute())
				return null;
			ResultSet rs = ps.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static File[] spool() {
		return new File(ComfireConfig.properties.getProperty("FILESPOOLPATH")).listFiles();
	}

	/** Sends a request as user:password (no Authorization when user is null); headers as name, value pairs. */
	static HttpResponse<String> send(String user, String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (user != null)
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		// headers must come in name, value pairs; an odd count runs past the array's end.
		for (int i = 0; i < headers.length; i += 2)
			b.header(headers[i], headers[i + 1]);
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	static int status(String user, String method, String path, String body, String... headers) throws Exception {
		return send(user, method, path, body, headers).statusCode();
	}

	static int mkcol(String user, String path) throws Exception {
		return status(user, "MKCOL", path, null);
	}

	static int put(String user, String path, String content) throws Exception {
		return status(user, "PUT", path, content);
	}

	static HttpResponse<String> propfind(String user, String path, String depth, String body) throws Exception {
		return send(user, "PROPFIND", path, body, "Depth", depth);
	}

	static int move(String user, String path, String destination) throws Exception {
		// Destination is the absolute URL built from base, and Overwrite "F" is the only form
		// moveHeaderChecks shows accepted.
		return status(user, "MOVE", path, null, "Destination", base + destination, "Overwrite", "F");
	}

	static HttpResponse<String> lock(String user, String path, String scope) throws Exception {
		// The scope name fills the %s of LOCKINFO, and Depth "0" is sent with every LOCK.
		return send(user, "LOCK", path, String.format(LOCKINFO, scope), "Depth", "0");
	}
}
