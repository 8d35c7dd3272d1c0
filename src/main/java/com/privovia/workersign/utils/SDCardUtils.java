/*
 * Thin wrappers over File for an existence check and a delete, each returning false when the path
 * is absent.
 */
package com.privovia.workersign.utils;

import java.io.File;

public class SDCardUtils {

	public static boolean isFileExists(String path) {
		return new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
