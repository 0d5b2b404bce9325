/*
 * Helpers for the SM algorithm code: the shared Bouncy Castle provider, a 4 KiB buffer size, and
 * reading a whole file into memory.
 */
package com.valbedor.secss.sm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;

import com.valbedor.secss.SecssConstants;

/** 国密算法公共工具 */
public class SMUtil {

	/** Bouncy Castle 算法提供者 **/
	public static final Provider PROVIDER_BC = SecssConstants.DEFAULT_PROVIDER;

	/** 缓存区大小 **/
	public static final int BUFFER_SIZE = 4 * 1024;

	/**
	 * 读取文件全部字节
	 */
	public static byte[] loadToBytes(String path) throws IOException {
		// Loads the entire file, so its size is bounded by heap; a missing path throws
		// NoSuchFileException.
		return Files.readAllBytes(Paths.get(path));
	}
}
