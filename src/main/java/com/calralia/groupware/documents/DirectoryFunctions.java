package com.calralia.groupware.documents;

import com.calralia.thread.nasObject;
import com.calralia.tools.file.FileStorage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.GenericServlet;

/**
 * The folders of the documents area: rows of prg_docufolders, their read/write lists in
 * prg_docufolders_mod. Folder 0 is the root and has no row.
 * Also holds the helpers DocumentFunctions shares: rows are read into and written from the
 * public members of Directory/OXDocument through a fixed map column -> member, and the lists
 * are the rows of the _mod table.
 */
public class DirectoryFunctions {

	/** Column of prg_docufolders -> member of Directory. */
	private static final HashMap COLUMNS = new HashMap();
	static {
		COLUMNS.put("id", "id");
		COLUMNS.put("sid", "parentFolderId");
		COLUMNS.put("field01", "name");
		COLUMNS.put("creating_date", "created");
		COLUMNS.put("created_from", "createdfrom");
		COLUMNS.put("changing_date", "changed");
		COLUMNS.put("changed_from", "changedfrom");
		COLUMNS.put("user_right", "userright");
		COLUMNS.put("group_right", "groupright");
	}

	private Connection con;

	public DirectoryFunctions(Connection con, String user, Set groups, GenericServlet servlet) {
		this.con = con;
	}

	/**
	 * Follows the "/"-separated folder names of path from start; -1 when one is missing.
	 * "" and "/" give start.
	 */
	public long getFolder(long start, String path) throws SQLException {
		long id = start;
		StringTokenizer st = new StringTokenizer(path, "/");
		while (id != -1 && st.hasMoreTokens())
			id = isFolder(id, st.nextToken());
		return id;
	}

	/**
	 * The id of the folder named name in parent, -1 when there is none.
	 */
	public long isFolder(long parent, String name) throws SQLException {
		return firstId(con, "SELECT id FROM prg_docufolders WHERE sid = ? AND field01 = ?",
				new Object[] {Long.valueOf(parent), name});
	}

	/**
	 * The child folders of id (HashSet of Directory) with id and the asked fields.
	 */
	public HashSet listFolder(long id, HashSet fields) throws SQLException {
		return readRows(con, "prg_docufolders", "prg_docufolders_mod", COLUMNS, Directory.class, fields, "sid", id);
	}

	/**
	 * The folder id with the asked fields; null when there is no such row.
	 */
	public Directory getFolderInfo(long id, HashSet fields, nasObject no) throws SQLException {
		Iterator it = readRows(con, "prg_docufolders", "prg_docufolders_mod", COLUMNS, Directory.class, fields, "id", id).iterator();
		return it.hasNext() ? (Directory) it.next() : null;
	}

	/**
	 * Inserts o as a new folder with its lists and sets o.id.
	 */
	public void createNewFolder(Directory o, nasObject no) throws SQLException {
		o.id = insertRow(con, "prg_docufolders", "prg_docufolders_mod", COLUMNS, o);
	}

	/**
	 * Writes the columns named in fields from o to the row o.id; readaccess/writeaccess replace
	 * the read/write list.
	 */
	public void updateFolder(Directory o, HashSet fields, nasObject no) throws SQLException {
		updateRow(con, "prg_docufolders", "prg_docufolders_mod", COLUMNS, o, o.id, fields);
	}

	/**
	 * Deletes the folder id and every folder below it, their documents with their spool files,
	 * and the list rows of all of them.
	 */
	public void deleteFolderRecursively(long id, String storagepath) throws SQLException {
		FileStorage fs = storage(storagepath);
		Object[] dirs = {longArray(con, getAllSubDirsRecursively(con, id))};
		ArrayList spoolnames = new ArrayList();
		PreparedStatement ps = prepare(con, "SELECT field04 FROM prg_documents WHERE sid = ANY(?)", dirs);
		try {
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				spoolnames.add(rs.getString(1));
		} finally {
			ps.close();
		}
		run(con, "DELETE FROM prg_documents_mod WHERE object_id IN (SELECT id FROM prg_documents WHERE sid = ANY(?))", dirs);
		run(con, "DELETE FROM prg_documents WHERE sid = ANY(?)", dirs);
		run(con, "DELETE FROM prg_docufolders_mod WHERE object_id = ANY(?)", dirs);
		run(con, "DELETE FROM prg_docufolders WHERE id = ANY(?)", dirs);
		for (int i = 0; i < spoolnames.size(); i++)
			fs.deleteFile((String) spoolnames.get(i));
	}

	/**
	 * The id and the ids of all folders below it (HashSet of Long).
	 */
	public static Set getAllSubDirsRecursively(Connection con, long id) throws SQLException {
		return ids(con, "WITH RECURSIVE sub(id) AS (SELECT CAST(? AS bigint)"
				+ " UNION SELECT f.id FROM prg_docufolders f, sub WHERE f.sid = sub.id) SELECT id FROM sub",
				new Object[] {Long.valueOf(id)});
	}

	// Helpers shared with DocumentFunctions

	/**
	 * A statement of sql with params set in order (setObject).
	 */
	static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	/** Executes an update statement. */
	static void run(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = prepare(con, sql, params);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/** The first column of the first row as long, -1 when there is no row. */
	static long firstId(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = prepare(con, sql, params);
		try {
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getLong(1) : -1l;
		} finally {
			ps.close();
		}
	}

	/** The first column of all rows, a HashSet of Long. */
	static HashSet ids(Connection con, String sql, Object[] params) throws SQLException {
		HashSet ret = new HashSet();
		PreparedStatement ps = prepare(con, sql, params);
		try {
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				ret.add(Long.valueOf(rs.getLong(1)));
		} finally {
			ps.close();
		}
		return ret;
	}

	/** A bigint array of a Set of Long, for "= ANY(?)". */
	static Array longArray(Connection con, Set ids) throws SQLException {
		return con.createArrayOf("int8", (Long[]) ids.toArray(new Long[0]));
	}

	/** The spool directory; an unusable one is reported as SQLException. */
	static FileStorage storage(String storagepath) throws SQLException {
		try {
			return new FileStorage(new File(storagepath));
		} catch (IOException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * The rows of table whose column where is key, each read into a new object of cls (built with
	 * lists false): id and the known columns of fields. Field keys "t0.x" and "t1.x" mean column x;
	 * readaccess/writeaccess read the read/write lists from modtable.
	 */
	static HashSet readRows(Connection con, String table, String modtable, Map map, Class cls, Set fields,
			String where, long key) throws SQLException {
		Set keys = columnKeys(fields);
		List cols = knownColumns(keys, map);
		cols.remove("id");
		cols.add(0, "id");
		HashSet ret = new HashSet();
		PreparedStatement ps = con.prepareStatement("SELECT " + join(cols, ", ") + " FROM " + table + " WHERE " + where + " = ?");
		try {
			ps.setLong(1, key);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Object o;
				try {
					o = cls.getConstructor(boolean.class).newInstance(Boolean.FALSE);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				for (int i = 0; i < cols.size(); i++)
					readMember(o, (String) map.get(cols.get(i)), rs, i + 1);
				readLists(con, modtable, rs.getLong(1), o, keys.contains("readaccess"), keys.contains("writeaccess"));
				ret.add(o);
			}
		} finally {
			ps.close();
		}
		return ret;
	}

	/**
	 * Inserts o's members of all columns of map but id into table, and its lists into modtable.
	 * Returns the new id.
	 */
	static long insertRow(Connection con, String table, String modtable, Map map, Object o) throws SQLException {
		List cols = new ArrayList(map.keySet());
		cols.remove("id");
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < cols.size(); i++)
			marks.append(i == 0 ? "?" : ", ?");
		long id;
		PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (" + join(cols, ", ") + ") VALUES (" + marks + ") RETURNING id");
		try {
			for (int i = 0; i < cols.size(); i++)
				writeMember(o, (String) map.get(cols.get(i)), ps, i + 1);
			ResultSet rs = ps.executeQuery();
			rs.next();
			id = rs.getLong(1);
		} finally {
			ps.close();
		}
		writeLists(con, modtable, id, o, true, true);
		return id;
	}

	/**
	 * Writes o's members of the known columns named in fields to the row id of table;
	 * readaccess/writeaccess replace the read/write list in modtable.
	 */
	static void updateRow(Connection con, String table, String modtable, Map map, Object o, long id, Set fields) throws SQLException {
		Set keys = columnKeys(fields);
		List cols = knownColumns(keys, map);
		cols.remove("id");
		if (!cols.isEmpty()) {
			PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET " + join(cols, " = ?, ") + " = ? WHERE id = ?");
			try {
				for (int i = 0; i < cols.size(); i++)
					writeMember(o, (String) map.get(cols.get(i)), ps, i + 1);
				ps.setLong(cols.size() + 1, id);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
		writeLists(con, modtable, id, o, keys.contains("readaccess"), keys.contains("writeaccess"));
	}

	/** The field keys with the "t0."/"t1." prefixes dropped. */
	private static Set columnKeys(Set fields) {
		HashSet keys = new HashSet();
		for (Iterator it = fields.iterator(); it.hasNext(); ) {
			String f = (String) it.next();
			keys.add(f.startsWith("t0.") || f.startsWith("t1.") ? f.substring(3) : f);
		}
		return keys;
	}

	/** The keys that are columns of map; only these go into SQL text. */
	private static List knownColumns(Set keys, Map map) {
		List cols = new ArrayList();
		for (Iterator it = keys.iterator(); it.hasNext(); ) {
			Object k = it.next();
			if (map.containsKey(k))
				cols.add(k);
		}
		return cols;
	}

	private static String join(List l, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(l.get(i));
		}
		return sb.toString();
	}

	/**
	 * Reads the lists of object id from modtable into o's readuser/readgroup (read) and
	 * writeuser/writegroup (write), which become new HashSets.
	 */
	private static void readLists(Connection con, String modtable, long id, Object o, boolean read, boolean write) throws SQLException {
		if (!read && !write)
			return;
		if (read) {
			set(o, "readuser", new HashSet());
			set(o, "readgroup", new HashSet());
		}
		if (write) {
			set(o, "writeuser", new HashSet());
			set(o, "writegroup", new HashSet());
		}
		PreparedStatement ps = con.prepareStatement("SELECT entity, is_group, is_write FROM " + modtable + " WHERE object_id = ?");
		try {
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				boolean isWrite = rs.getBoolean(3);
				if (isWrite ? write : read)
					((Set) get(o, (isWrite ? "write" : "read") + (rs.getBoolean(2) ? "group" : "user"))).add(rs.getString(1));
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * Replaces the read list (read) and the write list (write) of object id in modtable by o's
	 * sets; a null set has no entries.
	 */
	private static void writeLists(Connection con, String modtable, long id, Object o, boolean read, boolean write) throws SQLException {
		if (read)
			writeList(con, modtable, id, false, (Set) get(o, "readuser"), (Set) get(o, "readgroup"));
		if (write)
			writeList(con, modtable, id, true, (Set) get(o, "writeuser"), (Set) get(o, "writegroup"));
	}

	private static void writeList(Connection con, String modtable, long id, boolean isWrite, Set users, Set groups) throws SQLException {
		run(con, "DELETE FROM " + modtable + " WHERE object_id = ? AND is_write = ?", new Object[] {Long.valueOf(id), Boolean.valueOf(isWrite)});
		PreparedStatement ps = con.prepareStatement("INSERT INTO " + modtable + " (object_id, entity, is_group, is_write) VALUES (?, ?, ?, ?)");
		try {
			Set[] lists = {users, groups};
			for (int g = 0; g < 2; g++) {
				if (lists[g] == null)
					continue;
				for (Iterator it = lists[g].iterator(); it.hasNext(); ) {
					ps.setLong(1, id);
					ps.setString(2, (String) it.next());
					ps.setBoolean(3, g == 1);
					ps.setBoolean(4, isWrite);
					ps.executeUpdate();
				}
			}
		} finally {
			ps.close();
		}
	}

	/** Sets o's member from column i of rs (long, Date from timestamp, or String). */
	private static void readMember(Object o, String member, ResultSet rs, int i) throws SQLException {
		Class type = field(o, member).getType();
		if (type == long.class)
			set(o, member, Long.valueOf(rs.getLong(i)));
		else if (type == Date.class) {
			Timestamp ts = rs.getTimestamp(i);
			set(o, member, ts == null ? null : new Date(ts.getTime()));
		}
		else
			set(o, member, rs.getString(i));
	}

	/** Sets parameter i of ps from o's member (long, Date as timestamp, or String). */
	private static void writeMember(Object o, String member, PreparedStatement ps, int i) throws SQLException {
		Class type = field(o, member).getType();
		Object v = get(o, member);
		if (type == long.class)
			ps.setLong(i, ((Long) v).longValue());
		else if (type == Date.class)
			ps.setTimestamp(i, v == null ? null : new Timestamp(((Date) v).getTime()));
		else
			ps.setString(i, (String) v);
	}

	private static Field field(Object o, String member) {
		try {
			return o.getClass().getField(member);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(Object o, String member) {
		try {
			return field(o, member).get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object o, String member, Object value) {
		try {
			field(o, member).set(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
