/*
 * Drives the deployed WebDAV servlet end to end, one test per job: login, OPTIONS, GET listings
 * and documents, PUT, MKCOL, PROPFIND, MOVE, DELETE, LOCK and UNLOCK. Each test runs against the
 * empty store that WebDavTestBase prepares, so it first builds its own folders and documents with
 * the helpers, then checks status codes, headers, bodies, spool files and database rows read
 * through sql.
 */
package com.calralia.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

/** One test a job of the servlet, through web.xml as the container starts it. */
public class JobsTest extends WebDavTestBase {

	/**
	 * Asks for one property that exists (displayname) and one that does not (foo); propfindFolder
	 * expects them in separate propstat blocks, with 200 and 404.
	 */
	static final String PROP_NAME_FOO = "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><D:foo/></D:prop></D:propfind>";

	@Test
	public void startLoadsTheMimeTypesOfConfigPath() throws Exception {
		// application/pdf is in etc/mime.types, not in the built-in map
		assertEquals(201, put("anna:anna", "/report.pdf", "%PDF"));
		// The body is arbitrary; the type is expected to come from the ".pdf" name.
		assertEquals("application/pdf", send("anna:anna", "GET", "/report.pdf", null).headers().firstValue("Content-Type").get());
	}

	@Test
	public void loginNeedsPasswordAndDocumentsRight() throws Exception {
		// A request without an Authorization header gets the Basic challenge from unauthorized.
		HttpResponse<String> r = send(null, "GET", "/", null);
		assertEquals(401, r.statusCode());
		assertTrue(r.headers().firstValue("WWW-Authenticate").get().startsWith("Basic realm="));
		// A wrong password fails the directory bind, while an empty one is refused before any
		// bind; both give 401.
		assertEquals(401, status("anna:wrong", "GET", "/", null));
		assertEquals(401, status("anna:", "GET", "/", null));
		// This login succeeds, yet the test expects 403 for this user and 200 for the next, so
		// access also depends on the user's rights and not on the password alone.
		assertEquals(403, status("carl:carl", "GET", "/", null));
		assertEquals(200, status("bert:bert", "GET", "/", null));
	}

	@Test
	public void options() throws Exception {
		HttpResponse<String> r = send("anna:anna", "OPTIONS", "/", null);
		assertEquals(200, r.statusCode());
		// "1,2" shows that the deployed servlet reports DAV class 2. MS-Author-Via is sent even
		// though the base doOptions does not set it.
		assertEquals("1,2", r.headers().firstValue("DAV").get());
		assertEquals("DAV", r.headers().firstValue("MS-Author-Via").get());
		assertTrue(r.headers().firstValue("Allow").get().contains("PROPFIND"));
	}

	@Test
	public void getFolderListing() throws Exception {
		mkcol("anna:anna", "/a");
		mkcol("anna:anna", "/a/zz");
		mkcol("anna:anna", "/a/sub");
		put("anna:anna", "/a/b.txt", "bb");
		put("anna:anna", "/a/a%20b.txt", "a");
		HttpResponse<String> r = send("anna:anna", "GET", "/a/", null);
		assertEquals(200, r.statusCode());
		String html = r.body();
		assertTrue(html.contains("Parent Directory"));
		// Folders are listed by name, so "sub" comes before "zz" even though "zz" was created
		// first.
		assertTrue(html.indexOf("href=\"/servlet/webdav.documents/a/sub/\"") < html.indexOf("href=\"/servlet/webdav.documents/a/zz/\""));
		// The href keeps the percent-encoding while the link text is decoded, and the next cell
		// holds the size in bytes (1 and 2). "a b.txt" is expected before "b.txt".
		int ab = html.indexOf("href=\"/servlet/webdav.documents/a/a%20b.txt\">a b.txt</a></td><td>1</td>");
		int b = html.indexOf("href=\"/servlet/webdav.documents/a/b.txt\">b.txt</a></td><td>2</td>");
		assertTrue(ab > 0 && b > ab);
		// The root listing has no parent link.
		assertFalse(send("anna:anna", "GET", "/", null).body().contains("Parent Directory"));
	}

	@Test
	public void getDocument() throws Exception {
		put("anna:anna", "/d.txt", "hello");
		HttpResponse<String> r = send("anna:anna", "GET", "/d.txt", null);
		assertEquals(200, r.statusCode());
		assertEquals("hello", r.body());
		// The type is expected from the ".txt" name. Last-Modified must be present, and HEAD must
		// answer 200 with no body.
		assertEquals("text/plain", r.headers().firstValue("Content-Type").get());
		assertTrue(r.headers().firstValue("Last-Modified").isPresent());
		r = send("anna:anna", "HEAD", "/d.txt", null);
		assertEquals(200, r.statusCode());
		assertEquals("", r.body());
	}

	@Test
	public void putNew() throws Exception {
		assertEquals(201, put("anna:anna", "/n.txt", "new"));
		// A new document makes exactly one spool file.
		assertEquals(1, spool().length);
		// created_from is expected to hold the creator's full name rather than the login.
		assertEquals("Anna Arndt", sql("SELECT created_from FROM prg_documents WHERE field05=?", "n.txt"));
		assertEquals("new", send("bert:bert", "GET", "/n.txt", null).body());
	}

	@Test
	public void putUpdate() throws Exception {
		put("anna:anna", "/u.txt", "one");
		// Updating an existing document answers 200 instead of 201 and replaces the spool file
		// rather than adding one; changed_from records the second user.
		assertEquals(200, put("bert:bert", "/u.txt", "two"));
		assertEquals("two", send("anna:anna", "GET", "/u.txt", null).body());
		assertEquals(1, spool().length);
		assertEquals("Bert Berger", sql("SELECT changed_from FROM prg_documents WHERE field05=?", "u.txt"));
	}

	@Test
	public void mkcol() throws Exception {
		assertEquals(201, mkcol("anna:anna", "/Projects"));
		assertEquals(201, mkcol("anna:anna", "/Projects/2026"));
		// MKCOL on an existing folder is refused with 405.
		assertEquals(405, mkcol("anna:anna", "/Projects"));
		// The folder row stores only the last path segment in field01.
		assertEquals("Anna Arndt", sql("SELECT created_from FROM prg_docufolders WHERE field01=?", "2026"));
	}

	@Test
	public void propfindFolder() throws Exception {
		mkcol("anna:anna", "/P");
		mkcol("anna:anna", "/P/Q");
		put("anna:anna", "/P/f.txt", "f");
		// Depth 0 with no body still reports displayname and must not list the child folder.
		String one = propfind("anna:anna", "/P", "0", null).body();
		assertTrue(one.contains("<D:displayname>P</D:displayname>"));
		assertFalse(one.contains("/P/Q/"));
		// Depth 1 lists the children. A folder href ends in "/" and a document href does not.
		HttpResponse<String> r = propfind("anna:anna", "/P", "1", "<D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>");
		assertEquals(207, r.statusCode());
		assertTrue(r.body().contains("<D:href>/servlet/webdav.documents/P/Q/</D:href>"));
		assertTrue(r.body().contains("<D:href>/servlet/webdav.documents/P/f.txt</D:href>"));
		String prop = propfind("anna:anna", "/P", "0", PROP_NAME_FOO).body();
		// Found properties come back with 200 and unknown ones in their own propstat with 404.
		assertTrue(prop.contains("<D:displayname>P</D:displayname></D:prop><D:status>HTTP/1.1 200 OK"));
		assertTrue(prop.contains("<D:propstat><D:prop><D:foo /></D:prop><D:status>HTTP/1.1 404 Not Found"));
		String names = propfind("anna:anna", "/P", "0", "<D:propfind xmlns:D=\"DAV:\"><D:propname/></D:propfind>").body();
		// propname returns empty property elements and no 404 block.
		assertTrue(names.contains("<D:displayname />"));
		assertFalse(names.contains("404"));
	}

	@Test
	public void propfindDocument() throws Exception {
		put("anna:anna", "/f.txt", "12345");
		HttpResponse<String> r = propfind("anna:anna", "/f.txt", "0",
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/><D:getcontentlength/></D:prop></D:propfind>");
		assertEquals(207, r.statusCode());
		// getcontentlength is the byte count of "12345", and a document has an empty resourcetype.
		// A body with an XML declaration is accepted too.
		assertTrue(r.body().contains("<D:getcontentlength>5</D:getcontentlength>"));
		assertTrue(r.body().contains("<D:resourcetype />"));
		assertFalse(r.body().contains("404"));
	}

	@Test
	public void moveDocument() throws Exception {
		mkcol("anna:anna", "/P");
		mkcol("anna:anna", "/P/2026");
		put("anna:anna", "/P/a.txt", "a");
		// A move to a new name in another folder answers 201; the old path then gives 404, and
		// displayname follows the new name.
		assertEquals(201, move("anna:anna", "/P/a.txt", "/P/2026/b.txt"));
		assertEquals(404, status("anna:anna", "GET", "/P/a.txt", null));
		assertEquals("a", send("anna:anna", "GET", "/P/2026/b.txt", null).body());
		assertTrue(propfind("anna:anna", "/P/2026/b.txt", "0", null).body().contains("<D:displayname>b.txt</D:displayname>"));
	}

	@Test
	public void moveFolder() throws Exception {
		mkcol("anna:anna", "/A");
		mkcol("anna:anna", "/B");
		mkcol("anna:anna", "/A/x");
		put("anna:anna", "/A/x/f.txt", "f");
		// Moving a folder takes its documents along. Moving a folder below itself is refused with
		// 403.
		assertEquals(201, move("anna:anna", "/A/x", "/B/y"));
		assertEquals(404, status("anna:anna", "PROPFIND", "/A/x", null, "Depth", "0"));
		assertEquals(403, move("anna:anna", "/B", "/B/y/B"));
		assertEquals("f", send("anna:anna", "GET", "/B/y/f.txt", null).body());
	}

	@Test
	public void deleteDocument() throws Exception {
		put("anna:anna", "/d.txt", "d");
		assertEquals(204, status("anna:anna", "DELETE", "/d.txt", null));
		assertEquals(404, status("anna:anna", "GET", "/d.txt", null));
		// Deleting a document also removes its spool file.
		assertEquals(0, spool().length);
	}

	@Test
	public void deleteFolder() throws Exception {
		mkcol("anna:anna", "/P");
		mkcol("anna:anna", "/P/Q");
		put("anna:anna", "/P/Q/f.txt", "f");
		put("anna:anna", "/P/g.txt", "g");
		// Deleting a folder removes the subfolders and documents below it, their spool files and
		// the folder rows of both tables.
		assertEquals(204, status("anna:anna", "DELETE", "/P", null));
		assertEquals(404, status("anna:anna", "GET", "/P/", null));
		assertEquals(0, spool().length);
		assertEquals("0", sql("SELECT count(*) FROM prg_docufolders_mod"));
		assertEquals("0", sql("SELECT count(*) FROM prg_documents"));
	}

	@Test
	public void lock() throws Exception {
		put("anna:anna", "/l.txt", "l");
		HttpResponse<String> r = lock("anna:anna", "/l.txt", "exclusive");
		assertEquals(200, r.statusCode());
		// The Lock-Token header carries the token in angle brackets, and substring strips them
		// before comparing with the body's href.
		String token = r.headers().firstValue("Lock-Token").get();
		assertTrue(r.body().contains("<D:href>" + token.substring(1, token.length() - 1) + "</D:href>"));
		String discovery = propfind("anna:anna", "/l.txt", "0", null).body();
		assertTrue(discovery.contains(token.substring(1, token.length() - 1)));
		// lockdiscovery names the locking login as owner. A shared lock on a resource that already
		// holds an exclusive lock is refused with 412, even for the same user.
		assertTrue(discovery.contains("<D:owner>anna</D:owner>"));
		assertEquals(412, lock("anna:anna", "/l.txt", "shared").statusCode());
	}

	@Test
	public void unlock() throws Exception {
		put("anna:anna", "/l.txt", "l");
		lock("anna:anna", "/l.txt", "exclusive");
		assertEquals(204, status("anna:anna", "UNLOCK", "/l.txt", null));
		// After UNLOCK a document row with timestampfield01 NULL is expected, and another user may
		// write again.
		assertNotNull(sql("SELECT id FROM prg_documents WHERE timestampfield01 IS NULL"));
		assertEquals(200, put("bert:bert", "/l.txt", "changed"));
	}
}
