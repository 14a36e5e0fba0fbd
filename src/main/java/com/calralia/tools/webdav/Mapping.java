package com.calralia.tools.webdav;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Maps requested WebDAV properties to the fields that hold them.
 */
public class Mapping {

	/**
	 * A new set with fields.get(i) for each wanted node whose local name is props.get(i);
	 * properties beyond the end of fields map to nothing.
	 */
	public static HashSet doMap(HashSet wanted, List props, List fields) {
		HashSet result = new HashSet();
		for (Iterator it = wanted.iterator(); it.hasNext(); ) {
			int i = props.indexOf(((Node) it.next()).getLocalName());
			if (i != -1 && i < fields.size())
				result.add(fields.get(i));
		}
		return result;
	}
}
