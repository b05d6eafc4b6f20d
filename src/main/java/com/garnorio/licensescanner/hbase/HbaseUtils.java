/*
 * Gunzips stored contents into a byte array. The instance method calls the static one only when
 * isCompressed is true and otherwise returns null; the static method turns an IOException into a
 * RuntimeException.
 */
package com.garnorio.licensescanner.hbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class HbaseUtils {
	
	public byte [] UncompressContents(byte [] contents, boolean isCompressed) throws IOException {
		byte [] uncompressedContents = null;
		try {
			if (isCompressed == true)
				uncompressedContents = HbaseUtils.uncompressContents(contents);
		} catch (Exception e) {
			throw new RuntimeException("UncompressedContents error", e);
		}
		return uncompressedContents;
	}
	
	public static byte[] uncompressContents(byte[] contents) {
		byte[] uncompressedContents = null;
		byte[] buffer = new byte[32768];
		int bytesRead = 0;
		try (ByteArrayInputStream bais = new ByteArrayInputStream(contents);
				GZIPInputStream gis = new GZIPInputStream(bais);
				ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			// Copies in chunks of up to 32768 bytes until read returns -1 at end of stream; the
			// output stream grows to hold the whole result.
			while ((bytesRead = gis.read(buffer)) > 0) {
				baos.write(buffer, 0, bytesRead);
			}
			uncompressedContents = baos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Could not decompress contents", e);
		}
		return uncompressedContents;
	}
	

}
