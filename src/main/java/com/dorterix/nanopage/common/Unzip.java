/*
 * Extracts a ZIP archive into a destination folder entry by entry, rejecting any entry whose
 * canonical path leaves that folder.
 */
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
				// Canonical paths catch names like "../x" that resolve outside destDir; the
				// separator suffix keeps a sibling such as "out2" from passing as a child of
				// "out".
				String base = new File(destDir).getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				String target = f.getCanonicalPath();
				if (!target.equals(base) && !target.startsWith(prefix)) {
					throw new IOException("Zip entry is outside the destination directory: " + e.getName());
				}
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					// Archives need not list folders before their files, so the parent is created
					// here.
					f.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(f);
					try {
						Utils.copy(zin, out);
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
