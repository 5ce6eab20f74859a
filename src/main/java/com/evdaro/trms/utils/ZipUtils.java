/*
 * Unpacks a zip file on disk into a directory, streaming each entry through one 4 KB buffer.
 * Folders are created for directory entries and for each file's parents. Failures are printed and
 * not thrown, so callers only see them as missing files.
 */
package com.evdaro.trms.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * Extracts every entry of the zip into targetDir, keeping its folders.
	 */
	public static void Unzip(String zipPath, String targetDir) {
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
			byte[] buffer = new byte[4096];
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
				File file = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry may come without its own directory entry, so its parent folders are
				// made here first.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				for (int n; (n = zis.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				out.close();
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
