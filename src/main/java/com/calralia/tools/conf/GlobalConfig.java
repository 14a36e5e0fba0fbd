package com.calralia.tools.conf;

import com.calralia.server.ComfireConfig;

/**
 * The groupware options, answered from the settings file.
 */
public class GlobalConfig {

	/**
	 * The value of the named option, or null when it is not set.
	 */
	public static String getParameter(String name) {
		return ComfireConfig.properties.getProperty(name);
	}
}
