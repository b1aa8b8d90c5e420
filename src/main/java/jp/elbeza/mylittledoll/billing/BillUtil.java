/*
 * Appends timestamped billing log lines to a text file in the external directory, and can pack
 * that file into a zip archive beside it or delete both files. makeFile opens the file in append
 * mode on every call and closes it again, so each line is written on its own and nothing stays
 * open between calls. Write errors are swallowed, so logging never throws into the caller.
 */
package jp.elbeza.mylittledoll.billing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.elbeza.mylittledoll.DebugManager;
import jp.elbeza.mylittledoll.util.DateUtil;
import jp.elbeza.mylittledoll.util.FileUtil;

/**
 * 결제 유틸.
 * - 결제 로그 남기기용
 */
public class BillUtil {
	// 결제로그 파일 경로 ( 확장폴더 )
	private static final String logFile = FileUtil.getExternalDir()+"bimld.l";
	// 로그 ZIP 파일 경로 ( 확장폴더 )
	private static final String logZipFile = FileUtil.getExternalDir()+"plog.zip";

	/**
	 * 결제 로그 파일 만들기
	 */
	public static void makeFile(String string) {
		// Delegates with isLog true, so the message also goes to the debug log before being
		// written to the file.
		makeFile(string, true);
	}
	
	public static void makeFile(String string, boolean isLog) {
		
		// When isLog is false the message reaches the file only, with no DebugManager output.
		if(isLog) {
			DebugManager.printLog("BillUtil", string);
		}
		
		BufferedWriter bufferedWriter = null;
		
		try {
			// The true flag opens the writer in append mode, so earlier lines are kept and new
			// ones go at the end.
			bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
			
			// Each line is the current time in yyyy-MM-dd HH:mm:ss form inside square brackets,
			// then " : " and the message.
			bufferedWriter.write("["+DateUtil.dateToString(new Date(), "yyyy-MM-dd HH:mm:ss")+"]"+" : "+string);
			bufferedWriter.newLine();
		}
		catch(Exception e){
		}
		finally {
			// Closing flushes the buffered line to disk; without it the text written above could
			// stay in the buffer and be lost.
			try {
				if(bufferedWriter != null)
					bufferedWriter.close();
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * Writes the text log as the single entry of the zip file; the output stream is opened without
	 * append, so any earlier zip is overwritten.
	 */
	private static void zipFile() {
		ZipOutputStream zipOutputStream = null;
		BufferedInputStream bufferedInputStream = null;
		
		try {
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(logZipFile)));
			
			int readSize = 0;
			byte[] data = new byte[2048];

			// 파일경로에서 파일이름만 분리
			String fileName = logFile.substring(logFile.lastIndexOf("/") + 1);
			
			bufferedInputStream = new BufferedInputStream(new FileInputStream(logFile));
			// The entry is named with only the part of the path after the last slash, so the
			// archive holds no directory structure.
			zipOutputStream.putNextEntry(new ZipEntry(fileName));
			
			// Copies in chunks of up to 2048 bytes, writing only readSize bytes each pass; read
			// returns -1 at end of file, which ends the loop.
			while ((readSize = bufferedInputStream.read(data, 0, data.length)) != -1) {
				zipOutputStream.write(data, 0, readSize);
			}
			
			// Closing the entry finishes its compressed data before the stream itself is closed.
			zipOutputStream.closeEntry();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				// Each close has its own try, so a failure closing the input still lets the zip
				// stream close.
				bufferedInputStream.close();
			} catch (Exception e) {
			}
			try {
				zipOutputStream.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 로그 zip 파일 지우기
	 */
	private static void removeZipfile() {
		try {
			File logfile = new File(logZipFile);
			
			if(logfile.exists()) {
				logfile.delete();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 로그 txt 파일 지우기
	 */
	private static void removeTxtfile() {
		try {
			File logfile = new File(logFile);
			
			if(logfile.exists()) {
				logfile.delete();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 로그 파일 모두 지우기
	 */
	public static void removeAllFiles() {
		// The zip is removed before the text log; each removal catches its own exceptions, so a
		// failure on one does not stop the other.
		removeZipfile();
		removeTxtfile();
	}
	
}
