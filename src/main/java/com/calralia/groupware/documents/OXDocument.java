package com.calralia.groupware.documents;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * One document: a row of prg_documents and its read/write lists.
 */
public class OXDocument {

	public long id;
	/** Column sid; 0 is the root. */
	public long folderid;
	/** Column field01, the display name. */
	public String name;
	/** Column field02. */
	public String description;
	/** Column field03. */
	public String mimetype;
	/** Column field04, the name of the content in the spool directory. */
	public String filespoolname;
	/** Column field05. */
	public String filename;
	/** Column field06, lowercase hex. */
	public String md5sum;
	/** Column intfield02. */
	public long length;
	public Date created;
	public String createdfrom;
	public Date changed;
	public String changedfrom;
	public String userright;
	public String groupright;
	/** Column timestampfield01; null when not locked. */
	public Date lockedsince;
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
	public OXDocument(boolean lists) {
		if (lists) {
			readuser = new HashSet();
			readgroup = new HashSet();
			writeuser = new HashSet();
			writegroup = new HashSet();
		}
	}
}
