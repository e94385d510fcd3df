/*
 * Static helpers for the recorded AMR file kept in a "baby" folder on external storage; paths are
 * returned only while that storage is mounted.
 */
package com.dorroro.baby.utils;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioFileFunc {
	public static final int AUDIO_SAMPLE_RATE = 44100; // 44.1KHz
	public static final String AUDIO_AMR_FILENAME = "record.amr";
	public static final int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;

	public static boolean isSdcardExist() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Empty string when storage is not mounted; otherwise <storage root>/baby/record.amr.
	 */
	public static String getUploadAMRFilePath() {
		String mAudioAMRPath = "";
		if (isSdcardExist()) {

			String fileBaseDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			mAudioAMRPath = fileBaseDir + "/" + "baby" + "/"
					+ AUDIO_AMR_FILENAME;
		}
		return mAudioAMRPath;
	}

	/**
	 * Null when storage is not mounted; otherwise the folder path with a trailing slash, so
	 * callers append a bare file name.
	 */
	public static String getAMRDirectoryPath() {
		String fileBaseDir=null;
		if (isSdcardExist()) {

			fileBaseDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			fileBaseDir= fileBaseDir + "/" + "baby" + "/";
		}
		return fileBaseDir;
	}

	/**
	 * -1 for a missing file keeps it distinct from a 0-byte file.
	 */
	public static long getFileSize(String filePath) {
		File mFile = new File(filePath);
		if (!mFile.exists())
			return -1;
		return mFile.length();
	}

	public static void deleteSoundFile() {
		File file = new File(AudioFileFunc.getAMRDirectoryPath()
				+ AUDIO_AMR_FILENAME);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Sizes the file with available() on an open stream. A file that exists but reads as zero
	 * bytes is deleted and reported false, so a true result leaves the file in place.
	 */
	public static boolean isFileExistAndNotEmpty(String recieveSoundFileName) {

		if(!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			return false;
		File file = new File(AudioFileFunc.getAMRDirectoryPath()
				+ recieveSoundFileName);
		FileInputStream is = null;
		int length = 0;
		try {
			is = new FileInputStream(file);
			length = is.available();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (file.exists()) {
			if (length != 0) {
				return true;
			} else {
				file.delete();
				return false;
			}
		} else {
			return false;
		}
	}

}
