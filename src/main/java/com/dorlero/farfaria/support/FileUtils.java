/*
 * Reads and writes whole files as UTF-8 text or raw bytes, and turns every IOException into a
 * RuntimeException so callers need no checked handling. readFileAsString delegates to readStream,
 * and writeStringToFile delegates to writeBytesToFile.
 */
package com.dorlero.farfaria.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers. I/O failures are rethrown unchecked.
 */
public class FileUtils {
	public static String readFileAsString(File file) {
		try {
			// A missing file throws FileNotFoundException here, which is rewrapped below.
			// readStream closes the stream it is given.
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String readStream(InputStream stream) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Decoding once, after all bytes are collected, keeps multi-byte UTF-8 characters
			// intact even when they straddle two 8192-byte reads. An empty stream gives "".
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
	}

	public static void writeStringToFile(File file, String text) {
		writeBytesToFile(file, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeBytesToFile(File file, byte[] data) {
		try {
			// Opening the stream truncates an existing file, so a write that fails can leave the
			// file empty or partial.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
