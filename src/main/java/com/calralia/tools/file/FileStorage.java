package com.calralia.tools.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores files under unique names in one directory.
 */
public class FileStorage {

	private File dir;

	/**
	 * @throws IOException unless dir is a writable directory
	 */
	public FileStorage(File dir) throws IOException {
		if (!dir.isDirectory() || !dir.canWrite())
			throw new IOException(dir + " is not a writable directory");
		this.dir = dir;
	}

	/**
	 * Copies all bytes of in into a new file and returns its name.
	 */
	public String saveNewFile(InputStream in) throws IOException {
		File f = File.createTempFile("doc", ".dat", dir);
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			out.close();
		}
		return f.getName();
	}

	public InputStream getFile(String name) throws IOException {
		return new FileInputStream(new File(dir, name));
	}

	public long getFileSize(String name) {
		return new File(dir, name).length();
	}

	public boolean deleteFile(String name) {
		return new File(dir, name).delete();
	}
}
