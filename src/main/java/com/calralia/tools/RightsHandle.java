package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Write and delete rights on folders and documents. A table holds the object's row
 * (user_right, group_right); its modtable the read and write lists.
 * The table names come from the caller as fixed text.
 */
public class RightsHandle {

	/**
	 * The group codes as the SQL takes them.
	 */
	public static String[] convertGroups(Set groups) {
		String[] codes = new String[groups.size()];
		int i = 0;
		for (Object g : groups)
			codes[i++] = String.valueOf(g);
		return codes;
	}

	/**
	 * Write access: the row's user_right is the user, or the write list names the user or one
	 * of the groups. No row: false.
	 */
	public static boolean hasAccess(Connection con, String table, String modtable, String id, String user, String[] groups) throws SQLException {
		return check(con, table, modtable, id, user, groups, false);
	}

	/**
	 * Delete access: the row's user_right is the user, or the write list matches and the row's
	 * group_right is 'a'. No row: false.
	 */
	public static boolean hasDeleteAccess(Connection con, String table, String modtable, String id, String user, String[] groups) throws SQLException {
		return check(con, table, modtable, id, user, groups, true);
	}

	private static boolean check(Connection con, String table, String modtable, String id, String user, String[] groups, boolean delete) throws SQLException {
		PreparedStatement ps = con.prepareStatement(
			"SELECT t.user_right, t.group_right, EXISTS (SELECT 1 FROM " + modtable + " m"
			+ " WHERE m.object_id = t.id AND m.is_write"
			+ " AND ((NOT m.is_group AND m.entity = ?) OR (m.is_group AND m.entity = ANY(?))))"
			+ " FROM " + table + " t WHERE t.id = ?");
		try {
			ps.setString(1, user);
			ps.setArray(2, con.createArrayOf("text", groups));
			ps.setLong(3, Long.parseLong(id));
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
				return false;
			if (user.equals(rs.getString(1)))
				return true;
			return rs.getBoolean(3) && (!delete || "a".equals(rs.getString(2)));
		} finally {
			ps.close();
		}
	}
}
