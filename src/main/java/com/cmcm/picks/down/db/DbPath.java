/*
 * File helpers reached through a lazily created singleton, plus one static method. They open
 * output streams that create missing folders and files, read a whole file or a byte range into an
 * array, copy a file by reading the source fully into memory, and check existence, size and
 * renames. The read helpers return null instead of throwing when a path is missing or a read
 * fails.
 */
package com.cmcm.picks.down.db;

import android.content.res.Resources;

import com.cmcm.utils.DebugLogger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbPath {
	private static final String TAG = "DbPath";

	private static DbPath dbPath;

	private DbPath(){}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public synchronized static DbPath getDbPath(){
		if(dbPath == null){
			dbPath = new DbPath();
		}
		return dbPath;
	}

	/**
	 * 获取指定文件的输出流对象
	 * 如果路径不存在，在根据所指定的路径生成一个新的文件（可能是多级目录） 
	 * 如果文件不可写，则先删除再重新创建
	 * @param path 文件路径
	 * @param append 是否是附加的
	 * @return 输出流，path 为 null 时返回 null
	 * @throws IOException
	 */
	public static OutputStream GetFileOutputStream(String path, boolean append)throws IOException{
		if(path != null){
			File file = new File(path);
			// The path must include a parent directory: for a bare name getParent is null and new
			// File(null) throws NullPointerException.
			File parent = new File(file.getParent());
			parent.mkdirs();
			// An existing file that can't be written is deleted and recreated below; canWrite is
			// also false for a file that doesn't exist, where the delete does nothing.
			if(!file.canWrite()){
				file.delete();
			}
			if(!file.exists()){
				file.createNewFile();
			}
			// The modification time is set before the stream opens, so it changes even if nothing
			// is written.
			file.setLastModified(System.currentTimeMillis());
			return new FileOutputStream(file,append);
		} else {
			return null;
		}
	}


	/**得到文件输入流对象InputStream
	 * 
	 * @param path
	 * @return  InputStream，文件不存在时返回 null
	 * @throws FileNotFoundException
	 */
	public InputStream GetFileInputStream(String path) throws FileNotFoundException{
		// Null, empty and missing paths give null rather than an exception; FileInputStream can
		// still throw FileNotFoundException, for instance on a directory.
		if(path != null && path.length() > 0){
			File file = new File(path);
			if(!file.exists()){
				return null;
			}
			return new FileInputStream(file);
		} else {
			return null;
		}
	}
	/**  得到从资源文件读出的内容输入流对象
	 * 
	 * @param res 资源对象
	 * @param rawId raw 资源 id
	 * @return 输入流
	 */
	public InputStream GetResInputStream(Resources res,int rawId){
		return res.openRawResource(rawId);
	}

	public byte[] convertFileToBytes(String Filename){

		try {
			InputStream ins = GetFileInputStream(Filename);
			if (ins == null){
				return null;
			}

			// available() is taken as the file size and the whole array is filled by one read; an
			// empty file returns null, not an empty array.
			int fileSize = ins.available();

			if (fileSize <= 0){
				ins.close();
				return null;
			}

			byte[] bReturn = new byte[fileSize];

			ins.read(bReturn);

			ins.close();

			return bReturn;

		} catch (IOException e) {

			return null;
		}


	}


	/**
	 * Returns without writing when the source is missing or empty; the target is overwritten, not
	 * appended, because append is false.
	 */
	public void copyFile(String SourceFileName,String TargetFileName){

		if (isFileExist(SourceFileName) == false){
			return;
		}

		byte[] bytes = convertFileToBytes(SourceFileName);

		if (bytes == null){
			return;
		}

		try {

			OutputStream outs = GetFileOutputStream(TargetFileName, false);

			DataOutputStream fout = new DataOutputStream (outs);

			fout.write(bytes);

			fout.flush();

			outs.close();

			fout.close();

		} catch (IOException e) {

			if (DebugLogger.DEBUG){

				e.printStackTrace();
			}
		}
	}


	public byte[] readFile(String Filename, int begin, int length){

		if (begin < 0 || length < 0){
			return null;
		}

		try {

			InputStream ins = GetFileInputStream(Filename);
			if (ins == null){
				return null;
			}

			int filesize = ins.available();
			if (filesize <= 0){
				ins.close();
				return null;
			}

			// The length is clamped to the end of the file: for a 100-byte file, begin 90 and
			// length 20 read 10 bytes; a begin past the end returns null.
			if (begin > filesize){
				ins.close();
				return null;
			}
			if ( (begin+length) > filesize){
				length = filesize-begin;
			}

			ins.skip(begin);


			byte[] bReturn = new byte[length];


			ins.read(bReturn,0,length);


			ins.close();

			return bReturn;

		} catch (IOException e) {

			return null;
		}


	}

	public boolean isFileExist(String Filename){
		if (Filename.length() <= 0){
			return false;
		}
		File file = new File(Filename);
		return file.exists();
	}

	/**
	 * Returns 0 for an empty name, and File.length also gives 0 for a missing file, so these two
	 * cases look the same to callers.
	 */
	public long getFileSize(String Filename){

		if (Filename.length() <= 0){
			return 0;
		}

		File fi = new File(Filename);
		return fi.length();
	}

	public void renameFile(String oldName,String newName){
		if (oldName.length()<=0||newName.length() <= 0){
			return;
		}

		File fi = new File(oldName);
		File newfi = new File(newName);

		// The boolean from renameTo isn't passed on; isFileExist on newName shows whether the
		// rename took place.
		fi.renameTo(newfi);
	}

}
