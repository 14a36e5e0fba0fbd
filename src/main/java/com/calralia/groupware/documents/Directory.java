package com.calralia.groupware.documents;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * One folder: a row of prg_docufolders and its read/write lists.
 */
public class Directory {

	public long id;
	/** Column sid; 0 is the root. */
	public long parentFolderId;
	/** Column field01. */
	public String name;
	public Date created;
	public String createdfrom;
	public Date changed;
	public String changedfrom;
	public String userright;
	public String groupright;
	/** The read and write lists: logins and group codes. */
	public Set readuser;
	public Set readgroup;
	public Set writeuser;
	public Set writegroup;
	/** The href, set by the servlet. */
	public String url;

	/**
	 * @param lists true gives empty read/write lists, false leaves them null
	 */
	public Directory(boolean lists) {
		if (lists) {
			readuser = new HashSet();
			readgroup = new HashSet();
			writeuser = new HashSet();
			writegroup = new HashSet();
		}
	}
}
