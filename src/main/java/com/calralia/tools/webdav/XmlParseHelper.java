package com.calralia.tools.webdav;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads PROPFIND and LOCK request bodies (namespace "DAV:", any prefix) by local names.
 */
public class XmlParseHelper {

	public static boolean isAllprop(Document doc) {
		return "allprop".equals(localName(firstChildElement(doc.getDocumentElement())));
	}

	public static boolean isProp(Document doc) {
		return "prop".equals(localName(firstChildElement(doc.getDocumentElement())));
	}

	public static boolean isPropname(Document doc) {
		return "propname".equals(localName(firstChildElement(doc.getDocumentElement())));
	}

	/**
	 * The child elements of the propfind's prop element.
	 */
	public static HashSet getPropfindProps(Document doc) {
		HashSet props = new HashSet();
		Node prop = firstChildElement(doc.getDocumentElement());
		if (prop == null || !"prop".equals(prop.getLocalName()))
			return props;
		for (Node n = prop.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				props.add(n);
		}
		return props;
	}

	/**
	 * A new "DAV:" element of doc for each name.
	 */
	public static HashSet createPropertySet(Document doc, List names) {
		HashSet props = new HashSet();
		for (Iterator it = names.iterator(); it.hasNext(); )
			props.add(doc.createElementNS("DAV:", "D:" + it.next()));
		return props;
	}

	/**
	 * {scope, type} of a lockinfo body: the local names of the first elements inside lockscope
	 * and locktype, null where missing or when doc is null.
	 */
	public static String[] parseLockXml(Document doc) {
		String[] result = new String[2];
		if (doc == null)
			return result;
		result[0] = innerName(doc, "lockscope");
		result[1] = innerName(doc, "locktype");
		return result;
	}

	private static String innerName(Document doc, String outer) {
		NodeList nl = doc.getElementsByTagNameNS("*", outer);
		if (nl.getLength() == 0)
			return null;
		return localName(firstChildElement((Element) nl.item(0)));
	}

	private static Node firstChildElement(Node parent) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return n;
		}
		return null;
	}

	private static String localName(Node n) {
		return n == null ? null : n.getLocalName();
	}
}
