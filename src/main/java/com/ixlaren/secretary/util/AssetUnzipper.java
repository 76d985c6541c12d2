/*
 * Extracts a zip file bundled in the app's assets into a directory on disk, one entry at a time,
 * creating directories and writing each file's bytes. The static unzip method does all the work
 * and uses no instance state, so the singleton accessor is not needed to call it. Exceptions
 * raised while reading or writing are caught and printed, so the caller gets no sign of failure.
 */
package com.ixlaren.secretary.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class AssetUnzipper {

    // 单例的引用
    private static AssetUnzipper instance;

    // 获取单例
    public static AssetUnzipper getInstance() {
        // The first call creates the instance and later calls return that same object.
        if (instance == null) {
            instance = new AssetUnzipper();
        }
        return instance;
    }

    // 类初始化时，不初始化这个对象(延时加载，真正用的时候再创建)
    private AssetUnzipper() {
    }

    /**
     * 解压asset中的Zip文件到指定目录
     * @param assetName
     * @param outputDirectory
     * @param context
     */
    public static void unzip(String assetName, String outputDirectory, Context context) {
        // 打开压缩文件
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        // A null asset name or output directory returns before anything is opened, so the finally
        // block below is never reached.
        if(assetName==null||outputDirectory==null){
        	return;
        }
        try {
            inputStream = context.getAssets().open(assetName);
            // The raw asset stream is kept in its own variable so both it and the zip wrapper can
            // be closed in finally.
            zipInputStream = new ZipInputStream(inputStream);
            // 读取一个进入点
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // One 2048-byte buffer is reused for every entry in the archive.
            byte[] buffer = new byte[2048];
            // 如果进入点为空说明已经遍历完所有压缩包中文件和目录
            while (zipEntry != null) {
                // 如果是一个目录
                String name = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // 实例化目录
                    File file = new File(outputDirectory + "/" + name);
                    if (!file.exists()) {
                        // 如果目录不存在则创建
                        file.mkdirs();
                    }
                } else {
                    // 如果是一个文件
                    File file = new File(outputDirectory + "/" + name);
                    // 文件不存在则创建
                    if (!file.exists()) {
                        // Parent directories are created here because an archive can list a file
                        // before, or without, its directory entry.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    // 文件解压
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        int c;
                        // read returns -1 at the end of the current entry rather than the whole
                        // archive, so this loop copies exactly one entry.
                        while ((c = zipInputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, c);
                        }
                    } finally {
                        fos.close();
                    }
                }
                // 定位到下一个文件入口
                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // 关闭流
            try {
                // The zip stream is closed before the underlying asset stream, and any failure
                // while closing is ignored.
                if (zipInputStream != null)
                    zipInputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ex) {
            }
        }
    }
}
