package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

/**
 * Rights checks over a folder's subtree.
 */
public class DirectoryFunctions {

	/**
	 * True when the user has delete access to every folder below folderid and to every
	 * document in folderid or below it.
	 */
	public static boolean hasDeleteAccessToAllSubs(Connection con, long folderid, String doctable, String docmodtable,
			String foldertable, String foldermodtable, String user, String[] groups) throws SQLException {
		Set dirs = com.calralia.groupware.documents.DirectoryFunctions.getAllSubDirsRecursively(con, folderid);
		PreparedStatement ps = con.prepareStatement("SELECT id FROM " + doctable + " WHERE sid = ?");
		try {
			for (Iterator it = dirs.iterator(); it.hasNext(); ) {
				long dir = ((Long) it.next()).longValue();
				if (dir != folderid && !RightsHandle.hasDeleteAccess(con, foldertable, foldermodtable, String.valueOf(dir), user, groups))
					return false;
				ps.setLong(1, dir);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					if (!RightsHandle.hasDeleteAccess(con, doctable, docmodtable, String.valueOf(rs.getLong(1)), user, groups))
						return false;
				}
				rs.close();
			}
		} finally {
			ps.close();
		}
		return true;
	}
}
