package com.calralia.groupware.documents;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.encoding.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.GenericServlet;

/**
 * The documents of the documents area: rows of prg_documents, their read/write lists in
 * prg_documents_mod, their contents in the spool directory (column field04).
 */
public class DocumentFunctions {

	/** Column of prg_documents -> member of OXDocument. */
	private static final HashMap COLUMNS = new HashMap();
	static {
		COLUMNS.put("id", "id");
		COLUMNS.put("sid", "folderid");
		COLUMNS.put("field01", "name");
		COLUMNS.put("field02", "description");
		COLUMNS.put("field03", "mimetype");
		COLUMNS.put("field04", "filespoolname");
		COLUMNS.put("field05", "filename");
		COLUMNS.put("field06", "md5sum");
		COLUMNS.put("intfield02", "length");
		COLUMNS.put("creating_date", "created");
		COLUMNS.put("created_from", "createdfrom");
		COLUMNS.put("changing_date", "changed");
		COLUMNS.put("changed_from", "changedfrom");
		COLUMNS.put("user_right", "userright");
		COLUMNS.put("group_right", "groupright");
		COLUMNS.put("timestampfield01", "lockedsince");
	}

	private Connection con;
	private String user;

	public DocumentFunctions(Connection con, String user, Set groups, GenericServlet servlet) {
		this.con = con;
		this.user = user;
	}

	/**
	 * The id of the document in folder whose filename is name, or whose display name is name when
	 * it has no filename; -1 when there is none.
	 */
	public long isFile(long folder, String name) throws SQLException {
		return DirectoryFunctions.firstId(con,
				"SELECT id FROM prg_documents WHERE sid = ? AND (field05 = ? OR (field05 IS NULL AND field01 = ?))",
				new Object[] {Long.valueOf(folder), name, name});
	}

	/**
	 * The documents in folder (HashSet of OXDocument) with id and the asked fields.
	 */
	public HashSet listFiles(long folder, HashSet fields) throws SQLException {
		return DirectoryFunctions.readRows(con, "prg_documents", "prg_documents_mod", COLUMNS, OXDocument.class, fields, "sid", folder);
	}

	/**
	 * The document id with the asked fields; null when there is no such row.
	 */
	public OXDocument getDocument(long id, HashSet fields, nasObject no) throws SQLException {
		Iterator it = DirectoryFunctions.readRows(con, "prg_documents", "prg_documents_mod", COLUMNS, OXDocument.class, fields, "id", id).iterator();
		return it.hasNext() ? (OXDocument) it.next() : null;
	}

	/**
	 * Inserts d as a new document with its lists; returns the new id.
	 */
	public long createNewDocument(OXDocument d, nasObject no) throws SQLException {
		return DirectoryFunctions.insertRow(con, "prg_documents", "prg_documents_mod", COLUMNS, d);
	}

	/**
	 * Writes the columns named in fields from d to the row d.id; readaccess/writeaccess replace
	 * the read/write list. A replaced content's spool file is deleted, as nothing names it any more.
	 */
	public void updateDocument(OXDocument d, HashSet fields, nasObject no) throws SQLException {
		String spoolname = spoolName(d.id);
		DirectoryFunctions.updateRow(con, "prg_documents", "prg_documents_mod", COLUMNS, d, d.id, fields);
		if (!spoolname.equals(spoolName(d.id)))
			DirectoryFunctions.storage(ComfireConfig.properties.getProperty("FILESPOOLPATH")).deleteFile(spoolname);
	}

	public boolean isLocked(long id) throws SQLException {
		return -1l != DirectoryFunctions.firstId(con,
				"SELECT id FROM prg_documents WHERE id = ? AND timestampfield01 IS NOT NULL", new Object[] {Long.valueOf(id)});
	}

	/**
	 * Locks the document for this user: locked since now, user_right the user. Returns the lock
	 * time in ms, which getDocument gives back as lockedsince.
	 */
	public long lock(long id) throws SQLException {
		long now = System.currentTimeMillis();
		DirectoryFunctions.run(con, "UPDATE prg_documents SET timestampfield01 = ?, user_right = ? WHERE id = ?",
				new Object[] {new Timestamp(now), user, Long.valueOf(id)});
		return now;
	}

	public void unlock(long id) throws SQLException {
		DirectoryFunctions.run(con, "UPDATE prg_documents SET timestampfield01 = NULL WHERE id = ?", new Object[] {Long.valueOf(id)});
	}

	/**
	 * The ids (HashSet of Long) of the locked documents in the folders folderids (a Set of Long).
	 */
	public Set scanForLockedDocuments(Set folderids) throws SQLException {
		return DirectoryFunctions.ids(con, "SELECT id FROM prg_documents WHERE sid = ANY(?) AND timestampfield01 IS NOT NULL",
				new Object[] {DirectoryFunctions.longArray(con, folderids)});
	}

	/**
	 * Deletes the document, its list rows and its spool file.
	 */
	public void deleteDocumentAndFile(long id, String storagepath) throws SQLException {
		String spoolname = spoolName(id);
		Object[] params = {Long.valueOf(id)};
		DirectoryFunctions.run(con, "DELETE FROM prg_documents_mod WHERE object_id = ?", params);
		DirectoryFunctions.run(con, "DELETE FROM prg_documents WHERE id = ?", params);
		DirectoryFunctions.storage(storagepath).deleteFile(spoolname);
	}

	/**
	 * The MD5 of the document's spool file as lowercase hex. Read errors are reported as
	 * SQLException.
	 */
	public String createMD5Sum(long id, String storagepath) throws SQLException {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			InputStream in = DirectoryFunctions.storage(storagepath).getFile(spoolName(id));
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					md5.update(buf, 0, n);
			} finally {
				in.close();
			}
			return Hex.toHexString(md5.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new SQLException(e.toString(), e);
		}
	}

	/** Column field04 of the document. */
	private String spoolName(long id) throws SQLException {
		HashSet fields = new HashSet();
		fields.add("field04");
		return getDocument(id, fields, null).filespoolname;
	}
}
