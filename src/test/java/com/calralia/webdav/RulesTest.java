/*
 * Checks the access rules the WebDAV jobs rest on by changing database rows and configuration
 * properties between requests. Rights come from the group_right column, the write lists in the
 * _mod tables and two properties; the tests then check locks held by another user, the header
 * checks of MOVE and the refusals of MKCOL and PROPFIND. staffOnly rewrites one document's write
 * list so a test can show that a user who may read it is refused writes.
 */
package com.calralia.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

import com.calralia.server.ComfireConfig;

/** The rules the jobs rest on: rights, locks and the checks of MOVE, MKCOL and PROPFIND. */
public class RulesTest extends WebDavTestBase {

	/** anna's document in the root, whose write list then holds only staff: bert may read it, no more. */
	static void staffOnly(String path) throws Exception {
		// field05 holds only the file name, so the last path segment is the lookup key. The id
		// comes back as a String and is passed as a Long so the parameter binds as a number.
		String id = sql("SELECT id FROM prg_documents WHERE field05=?", path.substring(path.lastIndexOf('/') + 1));
		sql("DELETE FROM prg_documents_mod WHERE object_id=? AND is_write", Long.valueOf(id));
		sql("INSERT INTO prg_documents_mod (object_id, entity, is_group, is_write) VALUES (?, '1001', true, true)", Long.valueOf(id));
	}

	@Test
	public void writeListGovernsUpdateDeleteAndLock() throws Exception {
		put("anna:anna", "/r.txt", "r");
		// With group_right "r" the other user's DELETE answers 207, a multi-status reporting
		// failure; after "a" the same DELETE succeeds with 204.
		sql("UPDATE prg_documents SET group_right=?", "r");
		assertEquals(207, status("bert:bert", "DELETE", "/r.txt", null));
		sql("UPDATE prg_documents SET group_right=?", "a");
		assertEquals(204, status("bert:bert", "DELETE", "/r.txt", null));
		put("anna:anna", "/r.txt", "r");
		staffOnly("/r.txt");
		// Once the write list holds only group 1001, the second user's PUT gets 403, the DELETE
		// reports 403 for the document's href inside a 207, and LOCK gets 412. The single spool
		// file shows nothing was written, while the owner may still update and delete.
		assertEquals(403, put("bert:bert", "/r.txt", "bert's"));
		HttpResponse<String> r = send("bert:bert", "DELETE", "/r.txt", null);
		assertEquals(207, r.statusCode());
		assertTrue(r.body().matches("(?s).*<D:href>/servlet/webdav.documents/r.txt</D:href>\\s*<D:status>HTTP/1.1 403 Forbidden</D:status>.*"));
		assertEquals(412, lock("bert:bert", "/r.txt", "exclusive").statusCode());
		assertEquals(1, spool().length);
		assertEquals(200, put("anna:anna", "/r.txt", "anna's"));
		assertEquals(204, status("anna:anna", "DELETE", "/r.txt", null));
	}

	@Test
	public void folderWithAProtectedObjectStays() throws Exception {
		mkcol("anna:anna", "/F");
		mkcol("anna:anna", "/F/S");
		// With the subfolder's write entries removed, deleting the parent gives 207, so the folder
		// stays.
		sql("DELETE FROM prg_docufolders_mod WHERE is_write AND object_id=(SELECT id FROM prg_docufolders WHERE field01=?)", "S");
		assertEquals(207, status("bert:bert", "DELETE", "/F", null));
		mkcol("anna:anna", "/G");
		put("anna:anna", "/G/r.txt", "r");
		staffOnly("/G/r.txt");
		// A protected document inside a folder makes both a delete and a move of that folder fail
		// for the second user; the owner may still move it.
		assertEquals(207, status("bert:bert", "DELETE", "/G", null));
		assertEquals(403, move("bert:bert", "/G", "/H"));
		assertEquals(201, move("anna:anna", "/G", "/H"));
	}

	@Test
	public void rootFolderGroupAndCreateLikeWriteRight() throws Exception {
		// With a root-folder group set, the second user may neither create a folder nor put a
		// document at the root, while the first user may.
		ComfireConfig.properties.setProperty("document_rootfolder_group", "1001");
		assertEquals(403, mkcol("bert:bert", "/X"));
		assertEquals(403, put("bert:bert", "/x.txt", "x"));
		assertEquals(201, mkcol("anna:anna", "/X"));
		ComfireConfig.properties.setProperty("document_createlikewriteright", "true");
		// With createlikewriteright on, creating a document inside a folder follows the folder's
		// write list. Once all folder write entries are deleted, the second user is refused both
		// documents and subfolders. Only the two successful PUTs leave spool files.
		assertEquals(201, put("bert:bert", "/X/x.txt", "x"));
		sql("DELETE FROM prg_docufolders_mod WHERE is_write");
		assertEquals(403, put("bert:bert", "/X/y.txt", "y"));
		assertEquals(403, mkcol("bert:bert", "/X/Y"));
		assertEquals(201, put("anna:anna", "/X/y.txt", "y"));
		assertEquals(2, spool().length);
	}

	@Test
	public void anotherUsersLockBlocks() throws Exception {
		mkcol("anna:anna", "/L");
		put("anna:anna", "/L/l.txt", "locked");
		lock("anna:anna", "/L/l.txt", "exclusive");
		// While the first user holds the lock, the second user's changed content gets 423. Sending
		// the same bytes ("locked") answers 200 and adds no spool file.
		assertEquals(423, put("bert:bert", "/L/l.txt", "bert's"));
		assertEquals(200, put("bert:bert", "/L/l.txt", "locked"));
		assertEquals(1, spool().length);
		assertEquals(423, move("bert:bert", "/L/l.txt", "/L/m.txt"));
		assertEquals(423, status("bert:bert", "DELETE", "/L/l.txt", null));
		// The lock blocks moving and deleting by the other user, and also deleting its parent
		// folder, even by the lock holder.
		assertEquals(423, status("anna:anna", "DELETE", "/L", null));
		// Another user's LOCK gets 409 and their UNLOCK 403, while the holder may lock again and
		// write.
		assertEquals(409, lock("bert:bert", "/L/l.txt", "exclusive").statusCode());
		assertEquals(403, status("bert:bert", "UNLOCK", "/L/l.txt", null));
		assertEquals(200, lock("anna:anna", "/L/l.txt", "exclusive").statusCode());
		assertEquals(200, put("anna:anna", "/L/l.txt", "anna's"));
	}

	@Test
	public void moveHeaderChecks() throws Exception {
		put("anna:anna", "/a.txt", "a");
		put("anna:anna", "/b.txt", "b");
		String to = base + "/c.txt";
		// Each refusal is 400: a missing Destination, a Depth header, a missing Overwrite or
		// Overwrite "T". Only Destination with Overwrite "F" and no Depth, as move sends, is
		// accepted.
		assertEquals(400, status("anna:anna", "MOVE", "/a.txt", null, "Overwrite", "F"));
		assertEquals(400, status("anna:anna", "MOVE", "/a.txt", null, "Destination", to, "Overwrite", "F", "Depth", "0"));
		assertEquals(400, status("anna:anna", "MOVE", "/a.txt", null, "Destination", to));
		assertEquals(400, status("anna:anna", "MOVE", "/a.txt", null, "Destination", to, "Overwrite", "T"));
		// An existing document or folder as the target gives 412, with or without a trailing
		// slash, and the source stays unchanged.
		assertEquals(412, move("anna:anna", "/a.txt", "/b.txt"));
		mkcol("anna:anna", "/C");
		assertEquals(412, move("anna:anna", "/a.txt", "/C"));
		assertEquals(412, move("anna:anna", "/a.txt", "/C/"));
		assertEquals("a", send("anna:anna", "GET", "/a.txt", null).body());
	}

	@Test
	public void mkcolAndPropfindRefusals() throws Exception {
		put("anna:anna", "/f.txt", "f");
		// MKCOL gets 405 on a document, 409 under a missing parent and 415 with a body. PROPFIND
		// gets 400 for Depth "infinity" and 400 without a Depth header.
		assertEquals(405, mkcol("anna:anna", "/f.txt"));
		assertEquals(409, mkcol("anna:anna", "/none/X"));
		assertEquals(415, status("anna:anna", "MKCOL", "/X", "<x/>"));
		assertEquals(400, propfind("anna:anna", "/", "infinity", null).statusCode());
		assertEquals(400, status("anna:anna", "PROPFIND", "/", null));
	}
}
