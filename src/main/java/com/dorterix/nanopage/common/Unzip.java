package com.dorterix.nanopage.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

	/**
	 * Extracts every entry below destDir, creating folders and overwriting files.
	 */
	public static void unzip(String zipFilePath, String destDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFilePath));
		try {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				File f = new File(destDir, e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(f);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = zin.read(buf)) > 0) {
							out.write(buf, 0, n);
						}
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zin.close();
		}
	}
}
