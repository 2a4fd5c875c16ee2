/*
 * Static helpers that size, copy and delete files and directories. IOExceptions are printed rather
 * than thrown. File.delete results are ignored, so callers get no report of success.
 */
package com.fenvoto.niurentang.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtil {
	
	/**
	 * 获取文件的大小，目录则获取目录大小
	 * @param file
	 * @return 字节数，不存在则为0
	 */
	public static long getDirSize(File file){
		// Recurses into subdirectories and sums file lengths; a missing path contributes 0.
		if(file.exists()){
			if(file.isDirectory()){
				long size = 0;
				for(File f : file.listFiles()){
					size += getDirSize(f);
				}
				return size;
			}
			else{// 是文件
				return file.length();
			}
		}
		return 0l;
	}
	
	/**
	 * 复制文件
	 * 
	 * @param path
	 *            原始路径
	 * @param dir
	 *            复制到的路径
	 */

	public static void copy(String path, String dir) {

		File srcFile = new File(path);
		File dirFile = new File(dir);
		if (srcFile.exists()) {
			
			try {
				// The dir argument is used as the target file path, not a folder. copy("/a/v.mp4",
				// "/b/v.mp4") creates /b/v.mp4 and then fills it.
				dirFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// FileOutputStream truncates the target, so an existing file at that path is
			// overwritten.
			copyByChannel(srcFile, dirFile);
		}
	}

	/**
	 * 复制文件
	 * @param source
	 *            原文件
	 * @param target
	 *            目标文件
	 */
	public static void copyByChannel(File source, File target) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(target);
			inChannel = fis.getChannel();
			outChannel = fos.getChannel();
			// 把输入通道的全部内容写入输出通道
			inChannel.transferTo(0, inChannel.size(), outChannel);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The closes share one try block, so if one of them throws, the ones after it are
			// skipped.
			try {
				if (fis != null)
					fis.close();
				if (inChannel != null)
					inChannel.close();
				if (fos != null)
					fos.close();
				if (outChannel != null)
					outChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Defaults to removing the contents first, so a directory and everything in it are deleted.
	 */
	public static void deleteDir(String path){
		deleteDir(path, true);
	}
	
	public static void deleteDir(String dir, boolean inside){
		if (!TextUtils.isEmpty(dir)) {
			File file = new File(dir);
			if(file.exists()){
				// File.delete fails on a non-empty directory, so with inside false only a plain
				// file or an empty directory is removed.
				if(inside){
					File[] files = file.listFiles();
					for (File f : files) {
						if (f.isDirectory()) {
							// Nested directories are emptied recursively before being deleted
							// themselves.
							deleteDir(f.getAbsolutePath());
						} else {
							f.delete();
						}
					}							
				}
				// Runs after the children are removed, since a directory must be empty to delete.
				file.delete();
			}
		}
	}
	
	/**
	 * Null or empty paths and missing files are ignored without error.
	 */
	public static void deleteFile(String path){
		if(!TextUtils.isEmpty(path)){
			File f = new File(path);
			if(f.exists())
				f.delete();
		}
	}
}
