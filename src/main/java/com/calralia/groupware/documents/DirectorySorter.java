package com.calralia.groupware.documents;

import java.util.Comparator;

/**
 * Orders Directory objects by name (key "name", the only one).
 */
public class DirectorySorter implements Comparator {

	public DirectorySorter(String key) {
	}

	public int compare(Object a, Object b) {
		return ((Directory) a).name.compareTo(((Directory) b).name);
	}
}
