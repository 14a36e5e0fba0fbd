package com.calralia.tools.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8 percent coding of URL paths.
 */
public class URLCoder {

	/**
	 * Encodes one path segment; a space becomes "%20".
	 */
	public static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	/**
	 * Decodes a path; a literal "+" stays "+".
	 */
	public static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	}
}
