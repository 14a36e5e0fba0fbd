package com.calralia.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings, read once from the file named by the system property "comfire.config"
 * (default "etc/comfire.conf").
 */
public class ComfireConfig {

	public static Properties properties = new Properties();

	static {
		String path = System.getProperty("comfire.config", "etc/comfire.conf");
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException ie) {
			throw new RuntimeException("Can't read the settings from "+path+": "+ie.getMessage(), ie);
		}
	}
}
