package com.calralia.groupware.documents;

import java.util.Comparator;

/**
 * Orders OXDocument objects by filename (key 3, the only one).
 */
public class DocumentSorter implements Comparator {

	public DocumentSorter(int key) {
	}

	public int compare(Object a, Object b) {
		return ((OXDocument) a).filename.compareTo(((OXDocument) b).filename);
	}
}
