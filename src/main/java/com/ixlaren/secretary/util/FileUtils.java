/*
 * Static file helpers: recursive deletion, packing a crash log into a crash.zip and then clearing
 * the crash directory, writing bytes under external storage, encoding a Bitmap as PNG, cleaning
 * file names, rename-with-replace, and reading an extension. saveCrashLog chooses per-user folders
 * from AppConfig's user info and hands compression to ZipUtils.
 */
package com.ixlaren.secretary.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ixlaren.secretary.config2.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FileUtils {
    /**
     * 递归删除文件夹中的文件
     *
     * @param fileOrDirectory
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // A path that does not exist is a no-op.
        if (fileOrDirectory.exists()) {
            // Only regular files are deleted. Directories, including the one passed in, are walked
            // but left in place, now empty.
            if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            } else {
                fileOrDirectory.delete();
            }
        }
    }


    /**
     * 压缩崩溃日志,成功后清空崩溃日志目录
     *
     * @param log
     * @return 压缩文件路径
     */
    public static String saveCrashLog(File log) {
        String zipFilePath = null;
        if (log != null && log.exists()) {

            // 压缩日志
            zipFilePath = Environment.getExternalStorageDirectory() + "/wind/wind.android/crash.zip";
            if (AppConfig.getUserInfo() != null) {
                zipFilePath = Environment.getExternalStorageDirectory() + "/wind/" + AppConfig.getUserInfo().getDirName() + "/crash.zip";
            }
            File zipFile = new File(zipFilePath);
            // Any previous archive is removed so the zip is rebuilt from scratch.
            if (zipFile.exists()) {
                zipFile.delete();
            }
            try {
                zipFile.createNewFile();
                List<File> list = new ArrayList<File>();
                list.add(log);
                ZipUtils.zipFiles(list, zipFile);
            } catch (IOException e) {
                // An I/O failure or out-of-memory error sets the path to null, which both tells
                // the caller it failed and skips clearing the logs below.
                zipFilePath = null;
            } catch (OutOfMemoryError oom) {
                zipFilePath = null;
            }

            // 如果日志压缩成功，清空日志
            if (zipFilePath != null) {
                // The crash directory is cleared only while external storage is mounted.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String logPath = Environment.getExternalStorageDirectory() + "/wind/wind.android/crash/";
                    if (AppConfig.getUserInfo() != null) {
                        logPath = Environment.getExternalStorageDirectory() + "/wind/" + AppConfig.getUserInfo().getDirName() + "/crash/";
                    }
                    // The crash directory path is rebuilt from AppConfig, not taken from log, so
                    // every file in that directory is removed.
                    deleteRecursively(new File(logPath));
                }
            }

        }
        return zipFilePath;
    }

    /**
     * 写入数组byte[]到SD卡指定文件
     *
     * @param bts       写入数组byte[]
     * @param folderStr 目标文件所属的文件夹
     * @param filename  写入目标文件名
     * @return 是否成功
     */
    public static boolean writeBytesToSdCard(byte[] bts, String folderStr, String filename) {
        // When storage is not mounted, dirPath stays empty, so the file is opened by its bare
        // filename.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        String dirPath = "";
        if (sdCardExist) {
            dirPath = Environment.getExternalStorageDirectory()
                    + File.separator + folderStr + File.separator;
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dirPath + filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // 写入到文件
            fos.write(bts);
            // Returning true here still runs finally, so the stream is closed on success as well
            // as on failure.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 将Bitmap转化成为字节byte[]
     *
     * @param bitmap
     * @return
     */
    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // 图片转化为字节
        bitmap.recycle();
        byte[] data = out.toByteArray();
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 把文件名中不能用于文件系统的字符换成下划线
     */
    public static String sanitizeName(String name) {
        // Each of \ / : * ? " < > | becomes "_", so "a/b:c?" turns into "a_b_c_". Null gives "".
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static boolean renameFile(String from, String to) {
        // Any existing file at the target is removed first, and the result is whatever renameTo
        // reports.
        File target = new File(to);
        deleteFile(target);
        return new File(from).renameTo(target);
    }

    /**
     * @return 最后一个点之后的扩展名，没有时为空串
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // "archive.tar.gz" gives "gz", "README" gives "", and ".profile" gives "profile".
        int index = fileName.lastIndexOf('.');
        return index >= 0 ? fileName.substring(index + 1) : "";
    }
}
