/*
 * Serves WebDAV requests on a tree of folders and documents kept in the database, with the
 * document contents stored in a file spool directory. Each handler first checks the caller's
 * document right and resolves the request path into a folder id and a file id through
 * determineFolderAndFile, where -1 means "not found" and folder 0 is the root. It then checks
 * rights through RightsHandle and calls the DirectoryFunctions and DocumentFunctions helpers to
 * list, create, move, lock or delete entries. PROPFIND and some DELETE replies are built as W3C
 * DOM multistatus documents, converted to JDOM and written to the response. oxinit must run before
 * any handler, because it sets the static spool path and mime type map that GET, PUT and DELETE
 * read.
 */
package com.calralia.webdav;

import com.calralia.groupware.documents.Directory;
import com.calralia.groupware.documents.DirectoryFunctions;
import com.calralia.groupware.documents.DirectorySorter;
import com.calralia.groupware.documents.DocumentFunctions;
import com.calralia.groupware.documents.DocumentSorter;
import com.calralia.groupware.documents.OXDocument;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.encoding.Hex;
import com.calralia.tools.encoding.URLCoder;
import com.calralia.tools.file.FileStorage;
import com.calralia.tools.webdav.Mapping;
import com.calralia.tools.webdav.OXServlet;
import com.calralia.tools.webdav.XmlParseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles the WebDAV requests from users of the documents portal
 *
 */
public final class documents extends OXServlet {
	
	/**
	 * Static, so a single mime map serves every instance; oxinit fills it once, and doPut uses it
	 * to derive a document's content type from its file name.
	 */
	private static FileTypeMap ftm = null;
	
	/**
	 * Class 2 advertises WebDAV locking support, which doLock and doUnLock provide for documents
	 * only.
	 */
	protected int getDavClass() {
		return 2;
	}
    
    /**
     * Reads the spool path and the mime.types location from the server properties; an unreachable
     * spool aborts initialisation with a ServletException, while an unreadable mime file only
     * degrades content type detection.
     */
    public void oxinit() throws ServletException {
        String mimeTypeFileName = ComfireConfig.properties.getProperty("CONFIGPATH")+"/mime.types";
        storagepath = ComfireConfig.properties.getProperty("FILESPOOLPATH");
        try {
			// The FileStorage is built only so that an inaccessible spool directory fails here, at
			// init time, instead of on the first GET or PUT.
			new FileStorage(new File(storagepath));
		} catch (IOException ie) {
			throw new ServletException("Can't access the filespool: "+ie.getMessage());
		}
		// The null check keeps later instances from reloading the file, since the field is static.
		if (ftm == null) {
			try {
				ftm = new MimetypesFileTypeMap (mimeTypeFileName);
			}
			catch (IOException ie) {
				log("Can't read mimetypes from "+ComfireConfig.properties.getProperty("CONFIGPATH")+"/mime.types.");
				log("Detection of mimetypes will not work.");
				// Falls back to a map built without the configured file, so ftm is non-null after
				// oxinit and doPut can call it without a check.
				ftm = new MimetypesFileTypeMap ();
			}
		}
    }
    /**
     * Every href this servlet emits starts with this prefix, and doMove cuts the Destination
     * header at it, so it has to match the path the servlet is mounted under.
     */
    protected  String getServletUrl() {
		return "/servlet/webdav.documents";
	}
	
	/**
	 * Deletes a folder tree or a single document; missing rights are reported as a 207 multistatus
	 * holding one 403 entry, while locks give a plain 423 and success gives 204.
	 */
	public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		// Every handler starts with this check, so a caller without the document right never
		// reaches the database lookups.
		if (!hasAccess2Documents(no)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not have access to the documents area of the groupware!");
            return;
        }
		
		String url = getUrl(req);
		DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
		DirectoryFunctions df = new DirectoryFunctions(con, user, groups, this);
		// The multistatus document is filled in only on the two rights-failure paths; the other
		// outcomes use plain status codes.
		DocumentBuilder builder = getDocumentBuilder();
		Document doc=builder.newDocument();
		Element multistatus=doc.createElementNS("DAV:", "D:multistatus");
		doc.appendChild(multistatus);
        /* Das machen wir nicht: Rekursiv loeschen wenn Depth Header fehlt und zwar immer! */
		getDepth(req);
		
		// With mustexist set, a last path segment that is neither a folder nor a file yields -1 in
		// the folder slot, so a missing target becomes 404 here.
		long ids[]=determineFolderAndFile(url, true);
		if (-1l==ids[0]) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND,"The requested URL was not found.");
		}
		else if (ids[1]==-1l) {
			// Ordner loeschen
			long folderid=ids[0];
			try {
				// Both the folder itself and every object below it must grant delete rights; one
				// protected document anywhere in the tree blocks the whole delete.
				if (RightsHandle.hasDeleteAccess(con, "prg_docufolders", "prg_docufolders_mod", String.valueOf(folderid), user, RightsHandle.convertGroups(groups)) &&
						com.calralia.tools.DirectoryFunctions.hasDeleteAccessToAllSubs(con, folderid, "prg_documents",
							"prg_documents_mod", "prg_docufolders", "prg_docufolders_mod", user, RightsHandle.convertGroups(groups))) {
					// Scans all subfolders for locked documents before touching anything, so a
					// single lock leaves the whole tree unchanged with 423.
					if (!dof.scanForLockedDocuments(DirectoryFunctions.getAllSubDirsRecursively(con, folderid)).isEmpty()) {
                        resp.sendError(423, "Folder contains locked documents.");
                    }
                    else {
                        // The spool path is passed along with the folder id so the recursive
                        // delete is given the place where the document contents are stored.
                        df.deleteFolderRecursively (folderid, storagepath);
                        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    }
				} else {
					// Rebuilds the absolute href by URL-encoding each path segment; for example
					// "/Projects/Plans" becomes "/servlet/webdav.documents/Projects/Plans".
					String ourl=getServletUrl();
					StringTokenizer st=new StringTokenizer(url,"/");
					while (st.hasMoreTokens())
						ourl+="/"+URLCoder.encode(st.nextToken());
					addDelResponse(doc, multistatus, ourl, "HTTP/1.1 403 Forbidden");
					resp.setStatus(207);
					XMLOutputter xo=new XMLOutputter();
					xo.output(new DOMBuilder ().build(doc), resp.getOutputStream());
				}
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}
		}
		else {
			// Datei loeschen
			long fileid=ids[1];
			try {
				// A single document only needs its own delete right; the lock test runs after it,
				// so an unauthorised caller gets the 403 multistatus even for a locked file.
				if (! RightsHandle.hasDeleteAccess(con, "prg_documents", "prg_documents_mod", String.valueOf(fileid), user, RightsHandle.convertGroups(groups))) {
					String ourl=getServletUrl();
					StringTokenizer st=new StringTokenizer(url,"/");
					while (st.hasMoreTokens())
						ourl+="/"+URLCoder.encode(st.nextToken());
					addDelResponse(doc, multistatus, ourl, "HTTP/1.1 403 Forbidden");
					resp.setStatus(207);
					XMLOutputter xo=new XMLOutputter();
					xo.output(new DOMBuilder ().build(doc), resp.getOutputStream());
				} else {
					// When isLocked reports a lock, the document and its spool file both stay in
					// place.
					if (dof.isLocked (fileid)) {
						resp.sendError(423,"Document is locked.");
					}
					else {
						dof.deleteDocumentAndFile (fileid, storagepath);
						resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
					}					
				}
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}
		}
	}
	/* 
	 * handles all HTTP OPTIONS requests 
	 */
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Sets headers before delegating, so the allowed-methods reply from the superclass goes
		// out with them.
		resp.setContentType("httpd/unix-directory");	// Wenn der liest muss es was zu sehen geben :))))
		// This header tells Microsoft clients to author through WebDAV.
		resp.setHeader("MS-Author-Via","DAV");
		super.doOptions(req, resp);
	}
	/**
	 * For a folder, writes an HTML listing of its subfolders and documents; for a document,
	 * streams the stored file with its recorded length and mime type.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		if (!hasAccess2Documents(no)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not have access to the documents area of the groupware!");
            return;
        }
		
		String url = getUrl(req);
		DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
		DirectoryFunctions df = new DirectoryFunctions(con, user, groups, this);
		
		// Requires the target to exist, so both unknown folders and unknown files end in 404.
		long ids[]=determineFolderAndFile(url, true);
		if (-1l==ids[0]) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND,"The requested URL was not found.");
		}
		else if (ids[1]==-1l) {
			long folderid=ids[0];
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentType("text/html; charset=\"utf-8\"");
			// The writer encodes as UTF-8, matching the charset declared in both the Content-Type
			// header and the meta tag.
			OutputStreamWriter osw=new OutputStreamWriter(resp.getOutputStream(),"UTF-8");
			osw.write("<html><head>\n");
			osw.write("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">\n");
			osw.write("<title>Documents</title></head>\n<body>\n");
			osw.write("<h1>");
			// The path is escaped because folder names come from users and are written into HTML.
			osw.write(escapeHtml(url));
			osw.write("/</h1><p>\n");
			osw.write("<table border=\"0\">\n");
			osw.write("<tr><td>Name</td><td>Size</td><td>Last modified</td><tr>");
			osw.write("\n<tr><td colspan=\"3\"><hr noshade></td></tr>\n");
			// The parent link is shown for every folder but the root ("").
			if (url.length()>0) {
				osw.write("<tr><td><a href=\"..\">Parent Directory</a></td></tr>\n");
			}
			
			// Only the name and the two dates are requested; the listing shows no size for
			// folders.
			HashSet fields=new HashSet();
			fields.add("field01");
			fields.add("creating_date");
			fields.add("changing_date");
			Set ordner;
			try {
				ordner=df.listFolder(folderid, fields);
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}			
			
			/*
			 Nachtrag:
			 
			 Da in Directory ein Folder Object macht, ich es aber nicht sinniger holen kann, ist folgendes Fix noetig, denn
			 normalerweise wird changed bei Anlegen eines Docs/Ordners gesetzt, bei Ordnern aber nicht, deshalb kann NULL
			 rauskommen und dann wirds eklig.
			 Wenn irgendwie moeglich, sollte das bereits im Frontend abgefangen werden!
			 */
			
			java.util.Iterator it=ordner.iterator();
			// This must run before the loop below, because that loop formats o.changed and would
			// otherwise be handed a null date.
			while (it.hasNext()) {
				Directory o=(Directory) it.next();
				if (null==o.changed)
					o.changed=o.created;
			}
			// The Set from listFolder has no defined order, so it is copied into a list and sorted
			// by name for a stable listing.
			List ordnerl=new ArrayList(ordner);
			Collections.sort(ordnerl, new DirectorySorter("name"));
			for (int i=0;i<ordnerl.size();i++) {
				Directory o=(Directory) ordnerl.get(i);
				// Folder links end with a slash, for example child "Plans" of "/Projects" gives
				// "/servlet/webdav.documents/Projects/Plans/", so the browser resolves the "..",
				// link relative to the folder.
				o.url=getServletUrl();
				StringTokenizer st=new StringTokenizer(url,"/");
				while (st.hasMoreTokens())
					o.url+="/"+URLCoder.encode(st.nextToken());
				o.url+="/"+URLCoder.encode(o.name)+"/";
				//	<tr><td><a href="/index.html">Index</a></td><td>2.34 kByte</td><td>Fri 01. Mar 2002 09:30</td></tr>
				osw.write("<tr><td><a href=\"");
				osw.write(o.url);
				osw.write("\">");
				// Only the visible link text goes through escapeHtml; the href is the URLCoder
				// output built above.
				osw.write(escapeHtml(o.name));
				osw.write("/</a></td><td></td><td>");
				osw.write(lastmoddf.format(o.changed));
				osw.write("</td></tr>\n");
				if (null==o.changed)
					o.changed=o.created;
			}
			
			/* Dateien */
			fields=new HashSet();
			// Requests the columns the listing needs for documents: the stored file name, size,
			// name and both dates.
			fields.add("t1.field05");
			fields.add("t0.creating_date");
			fields.add("t0.changing_date");
			fields.add("t1.intfield02");
			fields.add("t0.field01");
			Set dateien;
			try {
				dateien=dof.listFiles(folderid, fields);
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}
			// Auch, weil changed nie gesetzt wird?!?
			it=dateien.iterator();
			while (it.hasNext()) {
				OXDocument d=(OXDocument) it.next();
				// Falls back to the document name so the href and link text below are never built
				// from a null file name.
				if (null==d.filename)
					d.filename=d.name;
				if (null==d.changed)
					d.changed=d.created;
			}
			List dateienl=new ArrayList(dateien);
			// Documents are sorted separately and listed after all folders.
			Collections.sort(dateienl, new DocumentSorter(3));
			for (int i=0;i<dateienl.size();i++) {
				OXDocument d=(OXDocument) dateienl.get(i);
				d.url=getServletUrl();
				StringTokenizer st=new StringTokenizer(url,"/");
				while (st.hasMoreTokens())
					d.url+="/"+URLCoder.encode(st.nextToken());
				// Document links have no trailing slash, unlike the folder links above.
				d.url+="/"+URLCoder.encode(d.filename);
				osw.write("<tr><td><a href=\"");
				osw.write(d.url);
				osw.write("\">");
				osw.write(escapeHtml(d.filename));
				osw.write("</a></td><td>");
				// The size column shows the raw stored length with no unit formatting.
				osw.write(String.valueOf(d.length));
				osw.write("</td><td>");
				osw.write(lastmoddf.format(d.changed));
				osw.write("</td></tr>\n");
			}
			/* End of Dateien */
			
			osw.write("</table></body></html>\n");
			// Closing the writer flushes its buffered characters to the response stream.
			osw.close();
		}
		else {
			long fileid=ids[1];
			// Fetches the size, mime type and spool name needed to serve the contents.
			HashSet fields=new HashSet();
			fields.add("t1.intfield02");
			fields.add("t1.field03");
			fields.add("t1.field04");
			OXDocument d;
			try {
				d=dof.getDocument(fileid, fields, no);
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}
			resp.setStatus(HttpServletResponse.SC_OK);
			// The length header is set from the database value, before any byte is read from the
			// spool.
			resp.setContentLength((int) d.length);
			resp.setContentType(d.mimetype);
			FileStorage fs = new FileStorage(new File(storagepath));
			// The spool name recorded for the document locates its contents; the copy then runs in
			// 1024-byte chunks until read returns -1.
			InputStream is=fs.getFile(d.filespoolname);
			OutputStream os=resp.getOutputStream();
			byte buf[]=new byte[1024];
			int length=-1;
			try {
				while ((length=is.read(buf))!=-1) {
					os.write(buf,0,length);
				}
			} catch (IOException ie) {
				
			}
			is.close();
		}
	}
	/**
	 * Grants only exclusive write locks, and only on documents; folders get 409, and a document
	 * locked by another user also gets 409.
	 */
	public void doLock(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
        if (!hasAccess2Documents(no)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not have access to the documents area of the groupware.");
            return;
        }
        
        String url = getUrl(req);
        log("LOCK: "+url);
        
        DocumentBuilder builder = getDocumentBuilder();
        // The request body is parsed first, so parseLockXml below can read the requested scope and
        // type from it.
        Document dom = getDocument(req,builder);

        String depth = getDepth(req);
        // A null depth matches neither literal and also gets 412, the same as "1".
        if (!"0".equals(depth) && !"infinity".equalsIgnoreCase(depth)) {
            resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"Only depth 0 and infinity are supported.");
            return;
        }
        
        // The helper returns a two-element array holding the scope first and the type second.
        String[] scopetype=XmlParseHelper.parseLockXml(dom);
        String scope=scopetype[0];
        String type=scopetype[1];
        if (! ("exclusive".equals(scope) && "write".equals(type))) {
            resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"Only exclusive scope and write lock is supported.");
            return;
        }
        
        // mustexist is set, so an unknown document gives -1 in the folder slot and ends in the 404
        // branch at the bottom.
        long [] ids=determineFolderAndFile(url, true);
        long folderid=ids[0];
        long documentid=ids[1];
        
        DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
        if (-1l!=folderid) {
        	if (-1l==documentid) {
        	    	    resp.sendError(HttpServletResponse.SC_CONFLICT,"Method \"LOCK\" is not supported on collections.");
        	    	    return;
        	}
        	else {
        		// Only the lock timestamp and the user_right owner are needed to decide whether
        		// the lock can be granted.
        		HashSet attributes=new HashSet();
        		attributes.add("t0.timestampfield01");
        		attributes.add("t0.user_right");
        		OXDocument doc;
        		try {
        			doc=dof.getDocument(documentid, attributes, no);
        		} catch (SQLException e) {
        			e.printStackTrace();
        			throw new ServletException("SQLException: "+e.getMessage());
        		}
        		// A free document can be locked, and the user recorded in userright may lock again
        		// even while it is locked, which refreshes the timestamp; anyone else gets 409.
        		if (null==doc.lockedsince || user.equals(doc.userright)) {
        			try {
        				// Locking needs the same access right that doPut requires before updating
        				// a document.
        				if (RightsHandle.hasAccess(con, "prg_documents", "prg_documents_mod", String.valueOf(documentid), user, RightsHandle.convertGroups(groups))) {
        					// lock returns a millisecond timestamp; the token is its hex form, so
        					// a lock taken at 1000 ms gives "opaquelocktoken:3e8".
        					doc.lockedsince=new Date(dof.lock(documentid));
        					resp.setStatus(HttpServletResponse.SC_OK);
        		                resp.setHeader("Lock-Token", "<opaquelocktoken:"+Long.toHexString(doc.lockedsince.getTime())+">");
        		                Document rdoc=builder.newDocument();
        		                Element prop=rdoc.createElementNS("DAV:","D:prop");
        		                rdoc.appendChild(prop);
        		                // addLockDiscovery builds its token from the same lockedsince
        		                // value, so the body repeats the token sent in the Lock-Token
        		                // header.
        		                addLockDiscovery (doc, rdoc, prop);
        		                XMLOutputter xo=new XMLOutputter();
        		                xo.output(new DOMBuilder().build(rdoc),resp.getOutputStream());
        				}
        				else {
        					resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"You don't have write access to the document.");
        				}
        			} catch (SQLException e) {
        				e.printStackTrace();
        				throw new ServletException("SQLException: "+e.getMessage());			}
        		}
        		else {
        			resp.sendError(HttpServletResponse.SC_CONFLICT, "Document is locked by another user.");
        		}
        	}
        }
        else {
        	    resp.sendError(HttpServletResponse.SC_NOT_FOUND,"The requested URL was not found.");
        }
	}
	/**
	 * Creates one folder whose parent must already exist; rights for it are copied from the parent
	 * or, in the root, set to the "all" group.
	 */
	public void doMkCol(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		if (!hasAccess2Documents(no)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not have access to the documents area of the groupware!");
            return;
        }
		
		String url = getUrl(req);
		// Any body counts as an extended MKCOL request, which is refused with 415.
		if (req.getContentLength()>0) {
			resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}
		
		DirectoryFunctions df = new DirectoryFunctions(con, user, groups, this);
		DocumentFunctions dof = new DocumentFunctions (con, user, groups, this);
		
		Directory o=new Directory(true);
		
		try {
			// The parent path is everything before the last slash and the new name everything
			// after it; for "/Projects/New" the parent is "/Projects" and the name is "New".
			o.parentFolderId = df.getFolder(0, url.substring(0, url.lastIndexOf("/")));
		} catch (SQLException se) {
			throw new ServletException("SQLException: "+se.getMessage());
		}
		// A missing parent gives 409, as WebDAV asks for MKCOL into an absent collection.
		if (-1l==o.parentFolderId) {
			resp.sendError(HttpServletResponse.SC_CONFLICT);
			return;
		}
		// In the root, an optional configured group restricts creation; when the parameter is
		// unset or blank, any caller with the document right may create there.
		if (o.parentFolderId==0) {
			String group = GlobalConfig.getParameter("document_rootfolder_group");
			if (group != null && !"".equals(group.trim())) {
				if (!groups.contains(group.trim())) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
			}
		} else {
			// Outside the root, the parent's access right is checked only when the parameter
			// parses as true (Boolean.valueOf ignores case); otherwise no further check runs here.
			String create = GlobalConfig.getParameter("document_createlikewriteright");
			if (Boolean.valueOf(create).booleanValue()) {
			
				try {
					if (! RightsHandle.hasAccess (con, "prg_docufolders", "prg_docufolders_mod", String.valueOf(o.parentFolderId), user, RightsHandle.convertGroups (groups))) {
						resp.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				} catch (SQLException se) {
					throw new ServletException("SQLException: "+se.getMessage());
				}
			}
		}
		
		
		try {
			// A folder or a document with the same name in the parent blocks creation with 405, so
			// names stay unique across both kinds.
			if (-1l!=df.isFolder(o.parentFolderId, url.substring(url.lastIndexOf("/")+1))
					||	-1l!=dof.isFile(o.parentFolderId, url.substring(url.lastIndexOf("/")+1))) {
				resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}
		} catch (SQLException se) {
			throw new ServletException("SQLException: "+se.getMessage());
		}
		
		try {
		// A new subfolder inherits the group right and the read and write lists of its parent, so
		// its visibility matches the parent's.
		if (o.parentFolderId!=0) {
			HashSet fields=new HashSet();
			fields.add("group_right");
			fields.add("readaccess");
			fields.add("writeaccess");
			Directory tmp=df.getFolderInfo(o.parentFolderId, fields, no);
			o.groupright=tmp.groupright;
			o.readgroup=tmp.readgroup;
			o.readuser=tmp.readuser;
			o.writegroup=tmp.writegroup;
			o.writeuser=tmp.writeuser;
		}
		else {
			// Root folders get group right "a" and the code for "all" in both group lists, the
			// same values the synthetic root in doPropFind uses.
			o.groupright="a";
			o.readgroup.add(no.getCode("all"));
			o.writegroup.add(no.getCode("all"));
		}
		o.created=new Date();
		// The handle is closed right after the name lookup; trimming keeps a missing first or last
		// name from leaving a stray space, so "Ann" and "" give "Ann".
		UserGroupHandle ugh=Factory.newUserGroupHandle(no.getLDAP());
		String name[]=ugh.getForeSureName(user);
		ugh.close();
		o.createdfrom=(name[0]+" "+name[1]).trim();
		o.userright=user;
		o.name=url.substring(url.lastIndexOf("/")+1);
		df.createNewFolder(o, no);				// Hier wird aus O auch die FolderID geholt
		resp.setStatus(HttpServletResponse.SC_CREATED);
		} catch (SQLException se) {
			throw new ServletException("SQLException: "+se.getMessage());
		}
	}
	/**
	 * Moves or renames a folder or a document in one update; overwriting is refused, so the
	 * destination name must be free.
	 */
	public void doMove(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		if (!hasAccess2Documents(no)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not have access to the documents area of the groupware!");
            return;
        }
		
		String url = getUrl(req);
		DirectoryFunctions df = new DirectoryFunctions(con, user, groups, this);
		DocumentFunctions dof = new DocumentFunctions (con, user, groups, this);
		
		// Without a Destination header there is no target, so the request ends with 400.
		String dest = req.getHeader("destination");
		// Das Destination Feld muss ausgefüllt sein
		if (null==dest || dest.length()==0) {
			log("No destination header in MOVE request found.");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// die Destination muss auf das SLOX WebDAV zeigen
		int pos=dest.indexOf(getServletUrl());
		if (pos==-1) {
			log("Destination Header doesn't point to SLOX Documents WebDAV: \""+dest+"\"");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// wenn er das nötig hat, dekodieren wir das jetzt mal
		dest=dest.substring(pos+getServletUrl().length());
		dest=URLCoder.decode(dest);
		// wie bei getUrl ohne abschließenden Slash, sonst wäre der neue Name leer
		if (dest.endsWith("/"))
			dest=dest.substring(0, dest.length()-1);
		
		String depth;
		depth = req.getHeader("depth");
		// A missing Depth header counts as infinity; only "0" and "1" are refused, so any other
		// value passes.
		if (depth == null) { depth = "infinity"; }
		// Wenn denn ein Depth Header angegeben ist, muss er gleich "Infinity" sein - alles andere können wir auf Ordnerbasis nicht handhaben
		if (depth.equals("0") || depth.equals("1")) {
			log("Depth 0 and 1 not supported in MOVE request.");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String overwrite;
		// Ein Overwrite-Header muss auf "F" stehen, das Datensystem unterstützt kein Überschreiben
		overwrite=req.getHeader("overwrite");
		// A missing Overwrite header means T under WebDAV and is refused, so a client must send F;
		// any value other than T passes.
		if (overwrite==null)
			overwrite="t";
		if (overwrite.equalsIgnoreCase("t")) {
			log("Overwrite true not supported in MOVE request.");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// ein MOVE-Request muss ohne Content sein
		if (req.getContentLength()>0) {
			log("MOVE request with request content not supported.");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		log("MOVE: "+url+" -> "+dest);
		
		// The source must exist, but the destination is resolved with mustexist off, so
		// "/Archive/Old" with an existing "Archive" and no "Old" gives the id of "Archive" and -1.
		long ids[]=determineFolderAndFile(url, true);
		long destids[]=determineFolderAndFile(dest,false);
		
		// Logs all four ids, which helps when a move resolves to an unexpected folder.
		log("IDs: "+ids[0]+" "+ids[1]+" "+destids[0]+" "+destids[1]);
		if (-1l==ids[0] || -1l==destids[0]) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND,"The requested URL was not found.");
			return;
		}
		
		// An existing file or folder at the destination is never replaced; the request fails with
		// 412. With mustexist, only an existing folder resolves without a file.
		if (-1l!=destids[1] || -1l!=determineFolderAndFile(dest, true)[0]) {
			resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,"Can't overwrite file.");
			return;
		}
		
		// With no file id the source is a folder, moved together with everything below it.
		if (-1l==ids[1]) {	// Was verschieben wir denn da Gutes? Ordner?
			long folderid=ids[0];
			long destfolder=destids[0];
			
			try {
				// 1. Das Loeschrecht muss ich auf dem Ordner und allen Unterobjekten besitzen!
				if (	! RightsHandle.hasDeleteAccess(
						con,
						"prg_docufolders",
						"prg_docufolders_mod",
						String.valueOf(folderid),
						user,
						RightsHandle.convertGroups(groups))
					||	! com.calralia.tools.DirectoryFunctions.hasDeleteAccessToAllSubs(
						con,
						folderid,
						"prg_documents",
						"prg_documents_mod",
						"prg_docufolders",
						"prg_docufolders_mod",
						user,
						RightsHandle.convertGroups(groups))) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				// 2. Aber natürlich muss ich auch das Schreibrecht im Ziel haben!
				Set dirs = DirectoryFunctions.getAllSubDirsRecursively(con, folderid);
				if (!dof.scanForLockedDocuments(dirs).isEmpty()) {
                    resp.sendError(423, "Folder contains locked documents!");
                    return;
                }
				// Ein Ordner kann nicht in sich selbst oder einen seiner Unterordner verschoben werden
				if (dirs.contains(Long.valueOf(destfolder))) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Can't move a folder into itself.");
					return;
				}
                // The destination folder gets the same root group and create-like-write rules as
                // in doMkCol.
                if (destfolder==0) {
                		String group = GlobalConfig.getParameter("document_rootfolder_group");
        				if (group != null && !"".equals(group.trim())) {
        					if (!groups.contains(group.trim())) {
        						resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        						return;
        					}
        				}
        		} else {
        		
        			String create = GlobalConfig.getParameter("document_createlikewriteright");
        			if (Boolean.valueOf(create).booleanValue()) {
                		
	                		if (! RightsHandle.hasAccess(
	                				con,
	                				"prg_docufolders",
	                				"prg_docufolders_mod",
	                				String.valueOf(destfolder),
	                				user,
	                				RightsHandle.convertGroups(groups))) {
	                			
	                			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
	                			return;
	            			}
        			}
        		}
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}
			
			// One update sets the new parent and the new name, so a move and a rename are the same
			// operation; the mover also becomes the folder's userright.
			Directory o=new Directory(false);
			o.id=folderid;
			o.parentFolderId=destfolder;
			o.name=dest.substring(dest.lastIndexOf("/")+1);
			o.changed=new Date();
			UserGroupHandle ugh=Factory.newUserGroupHandle(no.getLDAP());
			String name[]=ugh.getForeSureName(user);
			ugh.close();
			o.changedfrom=(name[0]+" "+name[1]).trim();
			o.userright=user;
			// These are the column names handed to updateFolder for the change date and author,
			// user_right, the parent and the name.
			HashSet fields=new HashSet();
			fields.add("changing_date");
			fields.add("changed_from");
			fields.add("user_right");
			fields.add("sid");
			fields.add("field01");
			try {
				df.updateFolder(o, fields, no);
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}
		}
		else {	// sie wollen die Datei verschieben
			// A document move keeps its id and changes only its folder and file name, plus the
			// change data.
			OXDocument d=new OXDocument(false);
			d.id=ids[1];
			d.folderid=destids[0];
			
			OXDocument tmp;
			try {
				// Moving a document needs delete rights on it, since it leaves the source folder.
				if (! RightsHandle.hasDeleteAccess(
						con,
						"prg_documents",
						"prg_documents_mod",
						String.valueOf(d.id),
						user,
						RightsHandle.convertGroups(groups))) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				if (d.folderid == 0) {
					String group = GlobalConfig.getParameter("document_rootfolder_group");
					if (group != null && !"".equals(group.trim())) {
						if (!groups.contains(group.trim())) {
							resp.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}
				} else {
					String create = GlobalConfig.getParameter("document_createlikewriteright");
        				if (Boolean.valueOf(create).booleanValue()) {
				
						if (! RightsHandle.hasAccess(
								con,
								"prg_docufolders",
								"prg_docufolders_mod",
								String.valueOf(d.folderid),
								user,
								RightsHandle.convertGroups(groups))) {
							resp.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
        				}
        			}
				
				
				// Reads the current name, file name, user_right and lock timestamp, which the lock
				// test and the rename rule below need.
				HashSet fields=new HashSet();
				fields.add("t0.field01");
				fields.add("t1.field05");
				fields.add("t0.user_right");
				fields.add("t0.timestampfield01");
				tmp=dof.getDocument(d.id, fields, no);
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}
			// A lock held by the document's own userright does not block the move; any other lock
			// gives 423.
			if (null!=tmp.lockedsince && !user.equals(tmp.userright)) {
				resp.sendError(423,"Document is locked.");
				return;
			}
			d.filename=dest.substring(dest.lastIndexOf("/")+1);
			d.changed=new Date();
			UserGroupHandle ugh=Factory.newUserGroupHandle(no.getLDAP());
			String name[]=ugh.getForeSureName(user);
			ugh.close();
			d.changedfrom=(name[0]+" "+name[1]).trim();
			d.userright=user;
			HashSet fields=new HashSet();
			fields.add("t0.changing_date");
			fields.add("t0.changed_from");
			fields.add("t0.user_right");
			fields.add("t0.sid");
			fields.add("t1.field05");
			// The display name follows the rename only when it matched the old file name:
			// "a.txt"/"a.txt" moved to "b.txt" becomes "b.txt"/"b.txt", while "Budget"/"a.txt"
			// keeps "Budget".
			if (tmp.name.equals(tmp.filename)) {
				d.name=d.filename;
				fields.add("t1.field01");
			}
			try {
				dof.updateDocument(d, fields, no);
			} catch (SQLException se) {
				throw new ServletException("SQLException: "+se.getMessage());
			}
		}
		
		// Both branches end with 201 on success.
		resp.setStatus(HttpServletResponse.SC_CREATED);
	}
	/**
	 * Answers PROPFIND on folders at depth 0 or 1 and on documents at depth 0; the requested
	 * properties are split into those it can serve and those it reports as 404.
	 */
	public void doPropFind(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		
		
		if (!hasAccess2Documents(no)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not have access to the documents area of the groupware!");
            return;
        }
		
		String url = getUrl(req);
		
		DocumentBuilder builder = getDocumentBuilder();
		// The parsed body may be null, which is handled below like an allprop request.
		Document dom = getDocument(req,builder);
		
		String depth = getDepth(req);
		
		// Antwort vorbereiten
		Document doc=builder.newDocument();
		Element multistatus=doc.createElementNS("DAV:", "D:multistatus");
		doc.appendChild(multistatus);
		
		DirectoryFunctions df = new DirectoryFunctions(con, user, groups, this);
		
		// sicher ist sicher
		if (null==depth)
			depth="infinity";
		
		long ids[]=determineFolderAndFile(url, true);
		
		// An unknown path is answered with a plain 404 before any XML is written.
		if (-1l==ids[0]) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND,"The requested URL was not found.");
			return;
		}
		else if (ids[1]==-1l) {
			long folderid=ids[0];
			
			
			// Infinity, which is also the value for a missing header, is refused for folders with
			// 400 in the else branch below.
			if (depth.equals("0") || depth.equals("1")) {		// depth infinity kann der SOG nicht, das ist also wohl eher ein hartes 0
				HashSet cant = null;
				HashSet wanted;
				// With no body or with allprop, every name in ordnerprops is wanted and nothing is
				// reported as missing.
				if (dom==null || XmlParseHelper.isAllprop(dom)) {
					wanted = XmlParseHelper.createPropertySet (doc, ordnerprops);
				}
				else {
					if (XmlParseHelper.isProp(dom)) {
						// Known names stay in wanted and unknown ones in cant; a request for
						// displayname and foo gives wanted {displayname} and cant {foo}, and foo
						// then comes back with 404.
						wanted=XmlParseHelper.getPropfindProps(dom);
						cant = (HashSet) wanted.clone();
						java.util.Iterator it = cant.iterator();
						// wenn es cant gäbe, gehen die in "remove" ein, kann diese eliminieren
						HashSet remove = new HashSet();
						while (it.hasNext()) {
							String name=((Node)it.next()).getLocalName();
							if (ordnerprops.indexOf(name)!=-1) {
								it.remove();		// das ist bewiesen KANN READ
							}
							else {
								remove.add(name);
							}
						}
						it = wanted.iterator();
						while (it.hasNext()) {
							String name = ((Node)it.next()).getLocalName();
							if (remove.contains(name)) {
								it.remove();	// enferne die properties aus wanted, die auch in remove sind
							}
						}
					}
					else if (XmlParseHelper.isPropname(dom)) {
						wanted=XmlParseHelper.createPropertySet(doc, ordnerprops);
					}
					else {
						log("Unknown Request!");
						resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}
				
				// The status and content type are set only after the body was classified, so the
				// 400 path above can still send an error.
				resp.setStatus(207);
				resp.setContentType("text/xml; charset=\"utf-8\"");
				// Wenn folder = 0, mache einen Ordner mit absolut Standard-Eigenschaften
				if (folderid==0) {
					Directory root=new Directory(true);
					root.url=getServletUrl()+"/";
					root.id=0l;
					root.name="root";
					root.created=new Date(0);
					root.createdfrom="mailadmin";
					root.changed=new Date(0);
					root.changedfrom="mailadmin";
					root.userright="mailadmin";
					root.groupright="a";
					root.readgroup.add(no.getCode("all"));
					root.writegroup.add(no.getCode("all"));
					addOrdnerPFResponse(doc, multistatus, root, wanted, cant, (dom==null?true:!XmlParseHelper.isPropname(dom)));
				}
				else {
					// The wanted properties are mapped to database columns through ordnerprops and
					// ordnerfields; the name and creation date are added whatever was requested.
					HashSet fields=Mapping.doMap(wanted, ordnerprops, ordnerfields);
					fields.add("field01");
					fields.add("creating_date");			// Name und Created sollten immer da sein!
					
					Directory o;
					try {
						o=df.getFolderInfo(folderid, fields, no);
					} catch (SQLException se) {
						throw new ServletException("SQLException: "+se.getMessage());
					}
					// The href of the requested folder itself has no trailing slash, while the
					// child folders below get one.
					o.url=getServletUrl();
					StringTokenizer st=new StringTokenizer(url,"/");
					while (st.hasMoreTokens())
						o.url+="/"+URLCoder.encode(st.nextToken());
					
					if (null==o.changed)
						o.changed=o.created;
					addOrdnerPFResponse(doc, multistatus, o, wanted, cant, (dom==null?true:!XmlParseHelper.isPropname(dom)));
					
					
				}
				// Depth 1 adds one response per subfolder and per document, but does not descend
				// further.
				if (depth.equals("1")) {
					
					HashSet fields=Mapping.doMap(wanted, ordnerprops, ordnerfields);
					fields.add("field01");
					fields.add("creating_date");			// Name und Created sollten immer da sein!
					
					
					HashSet ordner;
					try {
						ordner=df.listFolder(folderid, fields);
					} catch (SQLException se) {
						throw new ServletException("SQLException: "+se.getMessage());
					}
					
					
					// Iterates throu list
					java.util.Iterator it=ordner.iterator();
					while (it.hasNext()) {
						Directory o=(Directory) it.next();
						o.url=getServletUrl();
						StringTokenizer st=new StringTokenizer(url,"/");
						while (st.hasMoreTokens())
							o.url+="/"+URLCoder.encode(st.nextToken());
						o.url+="/"+URLCoder.encode(o.name)+"/";
						
						// A folder record without a change date reports its creation date as last
						// modified.
						if (null==o.changed)
							o.changed=o.created;
						addOrdnerPFResponse(doc, multistatus, o, wanted, cant, (dom==null?true:!XmlParseHelper.isPropname(dom)));
						
						
						
					}
					// An unknown body already returned 400 above, so only allprop, prop and
					// propname reach here, now checked against the document property list.
					if (dom==null || XmlParseHelper.isAllprop(dom)) {
						wanted = XmlParseHelper.createPropertySet (doc, dateiprops);
					}
					else {
						if (XmlParseHelper.isProp(dom)) {
							wanted=XmlParseHelper.getPropfindProps(dom);
							cant = (HashSet) wanted.clone();
							it = cant.iterator();
							// wenn es cant gäbe, gehen die in "remove" ein, kann diese eliminieren
							HashSet remove = new HashSet();
							while (it.hasNext()) {
								String name=((Node)it.next()).getLocalName();
								if (dateiprops.indexOf(name)!=-1) {
									it.remove();		// das ist bewiesen KANN READ
								}
								else {
									remove.add(name);	// liste der namen, DIE EBEN NICHT READ SIND
								}
							}
							it = wanted.iterator();
							while (it.hasNext()) {
								String name = ((Node)it.next()).getLocalName();
								if (remove.contains(name)) {
									it.remove();	// enferne die properties aus wanted, die auch in remove sind
								}
							}
						}
						else if (XmlParseHelper.isPropname(dom)) {
							wanted=XmlParseHelper.createPropertySet(doc, dateiprops);
						}
						// No else with unknown?
					}
					
					
					/* ***********************************************************************
						Dateien 
					   *********************************************************************** */
					
					fields = Mapping.doMap(wanted, dateiprops, dateifields);
					fields.add("t1.field05");	// Damit filename drin ist
					fields.add("t0.creating_date");
					fields.add("t0.user_right");
					fields.add("t0.field01");				
					DocumentFunctions dof = new DocumentFunctions (con, user, groups, this);
					Set dateien;
					try {
						dateien = dof.listFiles(folderid, fields);
					} catch (SQLException se) {
						throw new ServletException("SQLException: "+se.getMessage());
					}
					it = dateien.iterator();
					
					while (it.hasNext()) {
						// Dateien Listet Iterator
						OXDocument d=(OXDocument) it.next();
						// A document without a stored file name uses its name, so the href below
						// is never built from null.
						if (null==d.filename)				// Das ist mein Fallback FrühChen ^^
							d.filename=d.name;
						if (null==d.changed)				// siehe Ordner, grmblfx
							d.changed=d.created;
						
						
						d.url=getServletUrl();
						StringTokenizer st=new StringTokenizer(url,"/");
						while (st.hasMoreTokens())
							d.url+="/"+URLCoder.encode(st.nextToken());
						// Document hrefs are the folder path plus the encoded file name, with no
						// trailing slash.
						d.url+="/"+URLCoder.encode(d.filename);
												
						addDateiPFResponse(doc, multistatus, d, wanted, cant, (dom==null?true:!XmlParseHelper.isPropname(dom)));
						
						
						
						
					}
					
				}
				XMLOutputter xo=new XMLOutputter();
				// Wandle das DOM-Dokument in ein JDOM-Dokument um und benutze den auf dem Output Stream
				org.jdom.Document jdoc=new DOMBuilder().build(doc);
				xo.output(jdoc, resp.getOutputStream());
			}
			else {
				log("Infinity not supported.");
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		} else {		// files not covered first
			
			// A missing Depth header became infinity above, so a document PROPFIND without "Depth:
			// 0" is refused with 400.
			DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
			long fileid=ids[1];
			// Da gibt es nur einen einzigen Fall, ob wir depth 0 oder 1 haben, wir lassen uns vom SOG ja immer alles mögliche vormachen
			if (depth.equals("0")) {
				// <?xml version="1.0" encoding="UTF-8"?><D:propfind xmlns:D="DAV:"><D:prop><D:resourcetype/><D:getcontentlength/></D:prop></D:propfind>
				
				HashSet cant = null;
				HashSet wanted;
				if (dom==null || XmlParseHelper.isAllprop(dom)) {
					wanted = XmlParseHelper.createPropertySet (doc, dateiprops);
				}
				else {
					if (XmlParseHelper.isProp(dom)) {
						wanted=XmlParseHelper.getPropfindProps(dom);
						cant = (HashSet) wanted.clone();
						Iterator it = cant.iterator();
						// wenn es cant gäbe, gehen die in "remove" ein, kann diese eliminieren
						HashSet remove = new HashSet();
						while (it.hasNext()) {
							String name=((Node)it.next()).getLocalName();
							if (dateiprops.indexOf(name)!=-1) {
								it.remove();		// das ist bewiesen KANN READ
							}
							else {
								remove.add(name);	// liste der namen, DIE EBEN NICHT READ SIND
							}
						}
						it = wanted.iterator();
						while (it.hasNext()) {
							String name = ((Node)it.next()).getLocalName();
							if (remove.contains(name)) {
								it.remove();	// enferne die properties aus wanted, die auch in remove sind
							}
						}
					}
					else if (XmlParseHelper.isPropname(dom)) {
						wanted=XmlParseHelper.createPropertySet(doc, dateiprops);
					}
					else {
						log("Unknown!");
						resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}
				resp.setStatus(207);
				resp.setContentType("text/xml; charset=\"utf-8\"");
				
				// The same fixed columns as in the listing are added so the href, date fallback
				// and owner are present.
				HashSet fields = Mapping.doMap(wanted, dateiprops, dateifields);
				fields.add("t1.field05");	// Damit filename drin ist
				fields.add("t0.creating_date");
				fields.add("t0.user_right");
				OXDocument d;
				try {
					d=dof.getDocument(fileid, fields, no);
				} catch (SQLException se) {
					throw new ServletException("SQLException: "+se.getMessage());
				}
				
				// The href is the request path itself, segment-encoded, with no file name
				// appended.
				d.url=getServletUrl();
				StringTokenizer st=new StringTokenizer(url,"/");
				while (st.hasMoreTokens())
					d.url+="/"+URLCoder.encode(st.nextToken());
				if (null==d.changed)				// Das ist mein Fallback FrühChen ^^
					d.changed=d.created;
				
				addDateiPFResponse(doc, multistatus, d, wanted, cant, (dom==null?true:!XmlParseHelper.isPropname(dom)));
				XMLOutputter xo=new XMLOutputter();
				xo.output(new DOMBuilder().build(doc), resp.getOutputStream());
			}
			else {
				log("PROPFIND on Element with Depth!=0 NOT SUPPORTED.");
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
	}
	/**
	 * Stores the upload in the spool first and then either creates a document in the resolved
	 * folder or replaces the contents of an existing one; every refusal after the save deletes the
	 * new spool file again.
	 */
	public void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		if (!hasAccess2Documents(no)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not have access to the documents area of the groupware!");
            return;
        }
		
		String url = getUrl(req);
		
		DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
		DirectoryFunctions df = new DirectoryFunctions(con, user, groups, this);
		
		// mustexist is off, so a new name in an existing folder resolves to that folder and file
		// id -1.
		long ids[]=determineFolderAndFile(url, false);
		
		// Da ich hier immer nur auf den Ordner achte, spricht wirklich nicht was dagegen, ob File true oder false ist!
		
		OXDocument d=new OXDocument(true);
		d.folderid=ids[0];
		d.id=ids[1];
		

		
		if (-1l==d.folderid) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND,"The requested URL was not found");			// FS = -1 also, was soll er denn dann bitte öffnen???
			return;			/// Der Ordner muß doch da sein!!!, er kann hier keine Datei in einen Ordner speichern, deren pfad
								/// ja nicht aufgelöst werden konnte
		}
		// A path naming an existing folder resolves to that folder with no file; a folder is not
		// replaced by a document.
		if (-1l==d.id && -1l!=determineFolderAndFile(url, true)[0]) {
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		// Wrapping the stream lets MD5 be computed while the spool file is written; without MD5
		// the plain stream is saved, md5sum stays null and the duplicate check below is skipped.
		InputStream upload=req.getInputStream();
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			upload = new DigestInputStream (upload, md5);
		} catch (NoSuchAlgorithmException e) {
			log("Unable to check duplicates during update: "+e.getMessage());
		}
		FileStorage fs = new FileStorage(new File(storagepath));
		// The contents are saved before any rights check, which is why each rejecting branch
		// deletes the spool file by its returned name.
		d.filespoolname=fs.saveNewFile(upload);
		d.length=fs.getFileSize(d.filespoolname);
		if (null!=md5) {
			d.md5sum=Hex.toHexString(md5.digest());
		}
		try {
			// File id -1 means no document of that name exists in the folder, so a new one is
			// created.
			if (d.id==-1) { // new
				if (d.folderid!=0) {
					String create = GlobalConfig.getParameter("document_createlikewriteright");
					if (Boolean.valueOf(create).booleanValue()) {	
					
						if (! RightsHandle.hasAccess(
								con,
								"prg_docufolders",
								"prg_docufolders_mod",
								String.valueOf(d.folderid),
								user,
								RightsHandle.convertGroups(groups))) {
							fs.deleteFile(d.filespoolname);
							resp.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}
				}
				else {
					String group = GlobalConfig.getParameter("document_rootfolder_group");
					if (group != null && !"".equals(group.trim())) {
						if (!groups.contains(group.trim())) {
							fs.deleteFile(d.filespoolname);
							resp.sendError(HttpServletResponse.SC_FORBIDDEN);
							return;
						}
					}
				}

				
				// warum eigentlich prüfe ich hier nur auf new ???
				if (d.folderid!=0) {
					// A new document inherits the group right and read and write lists of its
					// folder, or the "all" group in the root.
					HashSet fields=new HashSet();
					fields.add("group_right");
					fields.add("readaccess");
					fields.add("writeaccess");
					Directory o=df.getFolderInfo(d.folderid, fields, no);
					d.groupright=o.groupright;
					d.readgroup=o.readgroup;
					d.readuser=o.readuser;
					d.writegroup=o.writegroup;
					d.writeuser=o.writeuser;
				}
				else {
					d.groupright="a";
					d.readgroup.add(no.getCode("all"));
					d.writegroup.add(no.getCode("all"));
				}
				d.userright=user;
				// The name and the file name both come from the last path segment, and the
				// description starts empty.
				d.name=url.substring(url.lastIndexOf("/")+1);
				d.description="";
				d.filename=d.name;
				log("Filename: "+d.filename);
				
				// The content type is looked up from the file name, for example from its
				// extension.
				d.mimetype=ftm.getContentType(d.filename);
				log("Mime: "+d.mimetype);
				d.created=new Date();
				UserGroupHandle ugh=Factory.newUserGroupHandle(no.getLDAP());
				String name[]=ugh.getForeSureName(user);
				ugh.close();
				d.createdfrom=(name[0]+" "+name[1]).trim();
				// The id returned by createNewDocument is stored on the object; the reply is 201.
				d.id=dof.createNewDocument(d, no);
				resp.setStatus(HttpServletResponse.SC_CREATED);
			}
			else {		// update
				
				
				// Updating requires the document access right; a caller without it gets 403 and
				// the spool copy is removed.
				if (RightsHandle.hasAccess(con, "prg_documents", "prg_documents_mod", String.valueOf(d.id), user, RightsHandle.convertGroups(groups))) {
					HashSet fields=new HashSet();
					fields.add("t0.field01");
					fields.add("t0.user_right");
					fields.add("t0.timestampfield01");
					fields.add("t1.field02");
					fields.add("t1.field06");
					
					
					
					
					OXDocument temp = dof.getDocument(d.id, fields, no);
					// Older records may lack a stored checksum, so one is computed from the
					// current file before the comparison.
					if (null==temp.md5sum) {
						temp.md5sum = dof.createMD5Sum (d.id, storagepath);
					}
					
					// Identical contents leave the document untouched and answer 200; this test
					// comes before the lock test, so an identical upload succeeds even on a
					// document locked by another user.
					if (null!=d.md5sum && d.md5sum.equals(temp.md5sum)) {
						fs.deleteFile(d.filespoolname);
						log("Uploaded file has same md5 than actual version.");
						resp.setStatus(HttpServletResponse.SC_OK);
					}
					else {
						if (null!=temp.lockedsince && !user.equals(temp.userright)) {
							fs.deleteFile(d.filespoolname);
							resp.sendError(423,"Document is locked.");
							return;
						}
						else {
							// Name and description are kept from the stored record, while the file
							// name is taken from the request path, so uploading under a new name
							// also renames the file.
							d.name=temp.name;
							d.description=temp.description;
							d.filename=url.substring(url.lastIndexOf("/")+1);
							log("Filename: "+d.filename);
							
							d.mimetype=ftm.getContentType(d.filename);
							
							log("Mime: "+d.mimetype);
							d.changed=new Date();
							UserGroupHandle ugh=Factory.newUserGroupHandle(no.getLDAP());
							String name[]=ugh.getForeSureName(user);
							ugh.close();
							d.changedfrom=(name[0]+" "+name[1]).trim();
							d.userright=user;
							
							// These columns are written by updateDocument, covering the contents
							// and naming columns plus the owner and change data.
							fields=new HashSet();
							fields.add("t1.field04");
							fields.add("t1.field01");
							fields.add("t1.intfield02");
							fields.add("t1.field02");
							fields.add("t1.field03");
							fields.add("t1.field05");
							fields.add("t1.field06");
							fields.add("t0.user_right");
							fields.add("t0.changing_date");
							fields.add("t0.changed_from");
							dof.updateDocument(d, fields, no);
							resp.setStatus(HttpServletResponse.SC_OK);
						}
					}
				}
				else {
					fs.deleteFile(d.filespoolname);
					resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
				}
			}
		} catch (SQLException se) {
			// On a database failure the just-saved spool file is deleted before the exception is
			// rethrown, whichever branch was running.
			fs.deleteFile(d.filespoolname);
			throw new ServletException("SQLException: "+se.getMessage());
		}
	}
	
    /**
     * Releases a document lock held by the caller; the lock token header is not read, ownership is
     * judged only by the document's userright.
     */
    public void doUnLock (HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        if (!hasAccess2Documents(no)) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not have access to the documents area of the groupware.");
            return;
        }
        String url = getUrl (req);
        long ids[] = determineFolderAndFile(url, true);
    
        if (-1l==ids[0]) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND,"The requested URL was not found.");
        }
        else {
            if (-1l==ids[1]) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Method \"UNLOCK\" is not supported for collections.");
            }
            else {
                DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
    		  	HashSet attributes=new HashSet();
    		  	attributes.add("t0.timestampfield01");
    		  	attributes.add("t0.user_right");
    		  	OXDocument doc;
    		  	try {
    		  		doc=dof.getDocument(ids[1], attributes, no);
    		  	} catch (SQLException e) {
    		  		e.printStackTrace();
    		  		throw new ServletException("SQLException: "+e.getMessage());
    		  	}
    		  	// Unlocking a document that is not locked succeeds with 204, so repeated UNLOCKs
    		  	// are harmless.
    		  	if (null==doc.lockedsince) {
    		  	    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    		  	}
    		  	else if (!user.equals(doc.userright)) {
    		  	    resp.sendError(HttpServletResponse.SC_FORBIDDEN,"You do not own this lock.");
    		  	}
    		  	else {
    		  		try {
    					dof.unlock(ids[1]);
    				} catch (SQLException e) {
    					e.printStackTrace();
    					throw new ServletException("SQLException: "+e.getMessage());			}
    			    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    
     		  	}
            }
        }
    }
	/**
	 * Used by HttpServlet for conditional GET; -1 tells it no date is known, which is returned for
	 * folders, unknown paths and any error, since errors are logged but not thrown.
	 */
	protected long getLastModified(HttpServletRequest req) {
		
		long retval=-1l;
		
		try {
			String url = getUrl(req);
			long ids[]=determineFolderAndFile(url, true);
			if (ids[1]!=-1l) {	// Falls es mal ein Ordner ist, mach mal -1 als Datum
			 	DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
			 	long fileid=ids[1];
			 	HashSet fields=new HashSet();
			 	fields.add("t0.changing_date");
			 	fields.add("t0.creating_date");
			 	OXDocument d=dof.getDocument(fileid, fields, no);
			 	// A document without a change date reports its creation date.
			 	if (null==d.changed)
			 		d.changed=d.created;
			 	retval=d.changed.getTime();
			}
		} catch (SQLException se) {
			se.printStackTrace();
			log("Error while reading from database: "+se.getMessage());
		} catch (ServletException se) {
			se.printStackTrace();
			log("ServletException: "+se.getMessage());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			log("Encoding not supported: "+e.getMessage());
		}
		return retval;
	}
	
	/**
	 * Resolves a path into {folder id, file id}: the folder part is looked up from root 0, then
	 * the last segment is tried first as a subfolder and then as a document in it.
	 */
	private long[] determineFolderAndFile(String url, boolean mustexist) throws ServletException {
		// Both slots start at -1, the "not found" marker every caller tests for.
		long[] retval={-1l,-1l};
		
		String path;
		String pathLast = null;
		
		// For "/Projects/plan.txt" the folder part is "/Projects" and the last segment "plan.txt";
		// a path with no slash looks up "/" with no last segment, so it resolves to that folder
		// alone.
		int lastSlash = url.lastIndexOf("/");
		if (lastSlash != -1) {
			path = url.substring(0, lastSlash);
			pathLast = url.substring(lastSlash+1);
		}
		else {
			path = "/";
		}
		
		try {
			DirectoryFunctions df = new DirectoryFunctions(con, user, groups, this);
			DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
			
			retval[0] = df.getFolder(0, path);
			if (-1l!=retval[0]) {
				if (pathLast != null) {
					// A subfolder match replaces the parent id and leaves file -1, so
					// "/Projects/Plans" returns {id of Plans, -1}.
					long folderid=df.isFolder(retval[0], pathLast);
					if (folderid==-1l) {
						retval[1]=dof.isFile(retval[0], pathLast);
						if (retval[1]==-1l) {
							// With mustexist off a missing last segment keeps the parent folder
							// id, which doPut and doMove need to create or rename into it.
							if (mustexist)
								retval[0]=-1l;			// -1 means "not exists"
						}
					}
					else {
						retval[0]=folderid;
					}
				}
			}
		} catch (SQLException se) {
			se.printStackTrace();
			throw new ServletException("SQLException: "+se.getMessage());
		}
		return retval;
	}
	
	/**
	 * Answers whether the request path names a folder: true for an empty last segment, and
	 * otherwise true only when the last segment is a subfolder.
	 */
	private boolean isCollection(HttpServletRequest req, boolean mustexist)
	throws ServletException, FileNotFoundException, UnsupportedEncodingException {
		
		boolean retval=false;
		String url = getUrl(req);
		String path;
		String file;
		
		int lastSlash = url.lastIndexOf("/");
		if (lastSlash != -1) {
			path = url.substring(0, lastSlash);
			file = url.substring(lastSlash+1);
		}
		else {
			path = "/";
			file = "";
		}
		
		try {
			DirectoryFunctions df = new DirectoryFunctions(con, user, groups, this);
			DocumentFunctions dof = new DocumentFunctions(con, user, groups, this);
			
			long parentfolder = df.getFolder(0l, path);
			if (file.length()>0) {
				long folderid=df.isFolder(parentfolder, file);
				long fileid=dof.isFile(parentfolder, file);
				// When neither a folder nor a document has that name and mustexist is set, a
				// FileNotFoundException is thrown instead of returning false.
				if (folderid==-1l&&fileid==-1l) {
					if (mustexist) {
						throw new FileNotFoundException();
					}
				}
				retval=folderid!=-1l;
			}
			else {
				retval=true;
			}
		} catch (SQLException se) {
			throw new ServletException(se.getMessage());
		}
		return retval;
	}
	
	
	// Benötigte Statics
	private static boolean hasAccess2Documents (nasObject no) {
		// The right is a substring test on the rights string stored under INTRANET-RIGHTS, so any
		// entry containing "doc_r" passes.
		return ((String)no.global.get("INTRANET-RIGHTS")).indexOf("doc_r")!=-1;
	}
	// Escapes the HTML special characters of a text for the directory listing
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Adds one response for a folder: getcontenttype and resourcetype are always written, the
	 * three date and name properties only when requested, and unknown requested names go into a
	 * second propstat with 404.
	 */
	private static void addOrdnerPFResponse(Document doc, Element multistatus, Directory o, HashSet properties, HashSet cant, boolean values) {
		Element response=doc.createElementNS("DAV:", "D:response");
		multistatus.appendChild(response);
		Element href=doc.createElementNS("DAV:", "D:href");
		response.appendChild(href);
		href.appendChild(doc.createTextNode(o.url));
		Element propstat=doc.createElementNS("DAV:", "D:propstat");
		response.appendChild(propstat);
		Element prop=doc.createElementNS("DAV:", "D:prop");
		propstat.appendChild(prop);
		Element e;
		
		e = doc.createElementNS("DAV:", "D:getcontenttype");
		// When values is false (a propname request), the elements are written empty so only the
		// names are reported.
		if (values)
			e.appendChild(doc.createTextNode("httpd/unix-directory"));
		prop.appendChild(e);
		
		e = doc.createElementNS("DAV:", "D:resourcetype");
		if (values)
			e.appendChild(doc.createElementNS("DAV:", "D:collection"));
		prop.appendChild(e);
		

		// Requested names other than the three handled here are skipped; getcontenttype and
		// resourcetype were already added above, so they are not written twice.
		for (Iterator it = properties.iterator() ; it.hasNext() ; ) {
			Node propname=(Node) it.next();
			if ("creationdate".equals(propname.getLocalName())) {
				e = doc.createElementNS("DAV:", "D:creationdate");
				if (values) {
					// The date properties carry an extra namespace and a datatype attribute beside
					// the formatted date.
					e.setAttribute("xmlns:b", "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/");
					e.setAttribute("b:dt", "dateTime.tz");
					e.appendChild(doc.createTextNode(creationdf.format(o.created)));
				}
				prop.appendChild(e);
			}
			else
			if ("displayname".equals(propname.getLocalName())) {
				propname = doc.createElementNS("DAV:","D:displayname");
				if (values)
					propname.appendChild(doc.createTextNode(o.name));
				prop.appendChild(propname);
			}
			else
			if ("getlastmodified".equals(propname.getLocalName())) {
				e = doc.createElementNS("DAV:", "D:getlastmodified");
				if (values) {
					e.setAttribute("xmlns:b", "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/");
					e.setAttribute("b:dt", "dateTime.rfc1123");
					e.appendChild(doc.createTextNode(lastmoddf.format(o.changed)));
				}
				prop.appendChild(e);
			}
		}
		e = doc.createElementNS("DAV:", "D:status");
		e.appendChild(doc.createTextNode("HTTP/1.1 200 OK"));
		propstat.appendChild(e);
		
		// The 404 propstat is written only when some requested names were unknown; allprop and
		// propname pass a null set.
		if (cant!=null && cant.size()>0) {
			propstat=doc.createElementNS("DAV:", "D:propstat");
			response.appendChild(propstat);
			prop=doc.createElementNS("DAV:", "D:prop");
			propstat.appendChild(prop);
			
			for (Iterator it = cant.iterator() ; it.hasNext() ; ) {
				// importNode with deep false copies each unknown element without its children,
				// which gives the empty property element WebDAV expects in a 404 propstat.
				prop.appendChild(doc.importNode((Node)it.next(),false));
			}
			e = doc.createElementNS("DAV:", "D:status");
			e.appendChild(doc.createTextNode("HTTP/1.1 404 Not Found"));
			propstat.appendChild(e);
		}
	}
	
	/**
	 * Builds one document response in the same way as for folders; resourcetype is always present
	 * but empty, which marks the entry as not a collection.
	 */
	private static void addDateiPFResponse(Document doc, Element multistatus, OXDocument d, HashSet properties, HashSet cant, boolean values) {
		Element response=doc.createElementNS("DAV:", "D:response");
		multistatus.appendChild(response);
		Element href=doc.createElementNS("DAV:", "D:href");
		response.appendChild(href);
		href.appendChild(doc.createTextNode(d.url));
		Element propstat=doc.createElementNS("DAV:", "D:propstat");
		response.appendChild(propstat);
		Element prop=doc.createElementNS("DAV:", "D:prop");
		propstat.appendChild(prop);
		Element e;
		
		e = doc.createElementNS("DAV:", "D:resourcetype");
		prop.appendChild(e);
		

		for (Iterator it = properties.iterator() ; it.hasNext() ; ) {
			Node propname=(Node) it.next();
			if ("displayname".equals(propname.getLocalName())) {
				propname = doc.createElementNS("DAV:","D:displayname");
				if (values)
					propname.appendChild(doc.createTextNode(d.name));
				prop.appendChild(propname);
			}
			else if ("creationdate".equals(propname.getLocalName())) {
				e = doc.createElementNS("DAV:", "D:creationdate");
				if (values) {
					e.setAttribute("xmlns:b", "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/");
					e.setAttribute("b:dt", "dateTime.tz");
					e.appendChild(doc.createTextNode(creationdf.format(d.created)));
				}
				prop.appendChild(e);
			}
			else
			if ("getlastmodified".equals(propname.getLocalName())) {
				e = doc.createElementNS("DAV:", "D:getlastmodified");
				if (values) {
					e.setAttribute("xmlns:b", "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/");
					e.setAttribute("b:dt", "dateTime.rfc1123");
					e.appendChild(doc.createTextNode(lastmoddf.format(d.changed)));
				}
				prop.appendChild(e);
			}
			else
			if ("getcontentlength".equals(propname.getLocalName())) {
				propname = doc.createElementNS("DAV:", "D:getcontentlength");
				if (values)
					propname.appendChild(doc.createTextNode(String.valueOf(d.length)));
				prop.appendChild(propname);
			}
			else
			if ("getcontenttype".equals(propname.getLocalName())) {
				propname = doc.createElementNS("DAV:", "D:getcontenttype");
				if (values)
					propname.appendChild(doc.createTextNode(d.mimetype));
				prop.appendChild(propname);
			}
			else
			if ("supportedlock".equals(propname.getLocalName())) {
				// With values set, the full lock entry is written; for propname only the empty
				// element is.
				if (values) {
					addSupportedLock (doc, prop);
				}
				else {
					prop.appendChild(doc.createElementNS("DAV:","D:supportedlock"));
				}
			}
			else
			if ("lockdiscovery".equals(propname.getLocalName())) {
				// The lock data comes from lockedsince and userright, which the PROPFIND field
				// lists above request.
				if (values) {
					addLockDiscovery (d, doc, prop);
				}
				else {
					prop.appendChild(doc.createElementNS("DAV:","D:lockdiscovery"));
				}
			}
		}
		e = doc.createElementNS("DAV:", "D:status");
		e.appendChild(doc.createTextNode("HTTP/1.1 200 OK"));
		propstat.appendChild(e);
		
		if (cant!=null && cant.size()>0) {
			propstat=doc.createElementNS("DAV:", "D:propstat");
			response.appendChild(propstat);
			prop=doc.createElementNS("DAV:", "D:prop");
			propstat.appendChild(prop);
			
			for (Iterator it = cant.iterator() ; it.hasNext() ; ) {
				prop.appendChild(doc.importNode((Node)it.next(),false));
			}
			e = doc.createElementNS("DAV:", "D:status");
			e.appendChild(doc.createTextNode("HTTP/1.1 404 Not Found"));
			propstat.appendChild(e);
		}
	}
	/**
	 * Writes one multistatus response with an href and a status line, the form used for the
	 * refused DELETE.
	 */
	private static void addDelResponse(Document doc, Element multistatus, String url, String status) {
		Element response=doc.createElementNS("DAV:", "D:response");
		multistatus.appendChild(response);
		Element href=doc.createElementNS("DAV:", "D:href");
		response.appendChild(href);
		href.appendChild(doc.createTextNode(url));
		Element e = doc.createElementNS("DAV:", "D:status");
		e.appendChild(doc.createTextNode(status));
		response.appendChild(e);
	}
	private static void parseLockXml(Document dom, String scope, String type) {
	}
	/**
	 * Lists exactly one lock entry, exclusive write, which is the only kind doLock accepts.
	 */
	private static void addSupportedLock(Document doc, Element prop) {
		Element supportedlock = doc.createElementNS("DAV:", "D:supportedlock");
		prop.appendChild(supportedlock);
		Element lockentry = doc.createElementNS("DAV:", "D:lockentry");
		supportedlock.appendChild(lockentry);
		Element lockscope = doc.createElementNS("DAV:", "D:lockscope");
		lockentry.appendChild(lockscope);
		Element exclusive = doc.createElementNS("DAV:", "D:exclusive");
		lockscope.appendChild(exclusive);
		Element locktype = doc.createElementNS("DAV:", "D:locktype");
		lockentry.appendChild(locktype);
		Element write = doc.createElementNS("DAV:", "D:write");
		locktype.appendChild(write);
	}
	/**
	 * Writes an empty lockdiscovery for an unlocked document; for a locked one the token is the
	 * hex of lockedsince, the same formula doLock uses for its Lock-Token header.
	 */
	private static void addLockDiscovery(OXDocument d, Document doc, Element prop) {
		Element lockdiscovery = doc.createElementNS("DAV:", "D:lockdiscovery");
		prop.appendChild(lockdiscovery);
		if (null!=d.lockedsince) {
			Element activelock = doc.createElementNS("DAV:", "D:activelock");
			lockdiscovery.appendChild(activelock);
			Element lockscope = doc.createElementNS("DAV:", "D:lockscope");
			activelock.appendChild(lockscope);
			Element exclusive = doc.createElementNS("DAV:", "D:exclusive");
			lockscope.appendChild(exclusive);
			Element locktype = doc.createElementNS("DAV:", "D:locktype");
			activelock.appendChild(locktype);
			Element write = doc.createElementNS("DAV:", "D:write");
			locktype.appendChild(write);
			// Depth and timeout are fixed values; the owner element is added only when userright
			// is set.
			Element depth = doc.createElementNS("DAV:", "D:depth");
			activelock.appendChild(depth);
			depth.appendChild(doc.createTextNode("Infinity"));
			Element timeout = doc.createElementNS("DAV:", "D:timeout");
			activelock.appendChild(timeout);
			timeout.appendChild(doc.createTextNode("Infinite"));
			Element locktoken = doc.createElementNS("DAV:", "D:locktoken");
			activelock.appendChild(locktoken);
			Element href = doc.createElementNS("DAV:", "D:href");
			locktoken.appendChild(href);
			href.appendChild(doc.createTextNode("opaquelocktoken:"+Long.toHexString(d.lockedsince.getTime())));
			if (null!=d.userright) {
				Element owner = doc.createElementNS("DAV:", "D:owner");
				activelock.appendChild(owner);
				owner.appendChild(doc.createTextNode(d.userright));
			}
		}
	}
	
	/**
	 * Static and set by oxinit; GET, PUT and DELETE all build their file storage from this spool
	 * directory.
	 */
	private static String storagepath = null;
	/**
	 * The folder property names this servlet can serve; allprop and propname use the whole list,
	 * and prop requests are split against it into served and 404 sets.
	 */
	private static final ArrayList ordnerprops = new ArrayList();
	static {
		ordnerprops.add("creationdate");
		ordnerprops.add("displayname");
		ordnerprops.add("getlastmodified");
		ordnerprops.add("getcontenttype");
		ordnerprops.add("resourcetype");
	}
	/**
	 * Database columns for folders, handed to Mapping.doMap together with ordnerprops to choose
	 * what getFolderInfo and listFolder fetch.
	 */
	private static final ArrayList ordnerfields = new ArrayList();
	static {
		ordnerfields.add("creating_date");
		ordnerfields.add("field01");
		ordnerfields.add("changing_date");
	}
	/**
	 * The document property names this servlet can serve, used for allprop, propname and the split
	 * of prop requests.
	 */
	private static final ArrayList dateiprops = new ArrayList();
	static {
		dateiprops.add("creationdate");
		dateiprops.add("displayname");
		dateiprops.add("getcontentlength");
		dateiprops.add("getcontenttype");
		dateiprops.add("getlastmodified");
		dateiprops.add("lockdiscovery");
		dateiprops.add("resourcetype");
		dateiprops.add("supportedlock");
	}
	/**
	 * Database columns for documents, handed to Mapping.doMap together with dateiprops to choose
	 * what getDocument and listFiles fetch.
	 */
	private static final ArrayList dateifields=new ArrayList();
	static {
		dateifields.add("t0.creating_date");
		dateifields.add("t0.field01");
		dateifields.add("t1.intfield02");
		dateifields.add("t1.field03");
		dateifields.add("t0.changing_date");
		dateifields.add("t0.timestampfield01");
	}
}
