/*
 * Writes a list of files and folders into one zip archive, walking folders recursively so each
 * regular file becomes an entry whose name keeps its path below the top-level item.
 */
package com.ixlaren.secretary.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 打包工具
 *
 */
public final class ZipUtils{

	/**
	 * 压缩文件(夹)
	 *
	 * @param fileList
	 *            需要压缩文件列表
	 * @param zipFilePath
	 *            保存的zip文件路径
	 * @throws IOException
	 */
	public static void zipFiles(Collection<File> fileList, File zipFilePath) throws IOException {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilePath)));
			for (File file : fileList) {
				// An empty path makes each list item a top-level entry.
				addToZip(file, out, "");
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 压缩时递归方法
	 *
	 * @param file
	 * @param out
	 * @param path
	 * @throws IOException
	 */
	private static void addToZip(File file, ZipOutputStream out, String path) throws IOException {
		// Example: folder a holding b.txt gives entry a/b.txt with a slash separator, while a
		// blank path yields just the name.
		String entryName = path + (path.trim().length() == 0 ? "" : File.separator) + file.getName();
		BufferedInputStream bis = null;
		try {
			if (!file.isDirectory()) {
				byte[] buf = new byte[1024];
				int len;
				bis = new BufferedInputStream(new FileInputStream(file), 1024);
				out.putNextEntry(new ZipEntry(entryName));
				while ((len = bis.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				bis.close();
				out.flush();
				out.closeEntry();
			} else {
				// Folders add no entry of their own, so an empty folder leaves nothing in the
				// archive.
				for (File childFile : file.listFiles()) {
					addToZip(childFile, out, entryName);
				}
			}
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
	}

}
