/*
 * Stand-in for the Play APK expansion zip library, which no registry here serves: only what the
 * game calls. It reads the zip's central directory and hands out descriptors of stored
 * (uncompressed) entries, which a MediaPlayer can play in place.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

public class ZipResourceFile {

	private final File file;
	/** Entry name to {offset of its data, its length}, for stored entries only. */
	private final Map<String, long[]> entries = new HashMap<String, long[]>();

	public ZipResourceFile(File file) throws IOException {
		this.file = file;
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			// The end of central directory record is the last 22 bytes plus a comment of up to 64 KiB.
			int tail = (int) Math.min(raf.length(), 22 + 65535);
			ByteBuffer end = read(raf, raf.length() - tail, tail);
			int pos = tail - 22;
			while (pos >= 0 && end.getInt(pos) != 0x06054b50) {
				pos--;
			}
			if (pos < 0) {
				throw new IOException("not a zip file: " + file);
			}
			int count = end.getShort(pos + 10) & 0xffff;
			ByteBuffer dir = read(raf, end.getInt(pos + 16) & 0xffffffffL, end.getInt(pos + 12));
			int p = 0;
			for (int i = 0; i < count; i++) {
				int method = dir.getShort(p + 10) & 0xffff;
				long size = dir.getInt(p + 20) & 0xffffffffL;
				int nameLength = dir.getShort(p + 28) & 0xffff;
				int skip = nameLength + (dir.getShort(p + 30) & 0xffff) + (dir.getShort(p + 32) & 0xffff);
				long header = dir.getInt(p + 42) & 0xffffffffL;
				byte[] name = new byte[nameLength];
				dir.position(p + 46);
				dir.get(name);
				if (method == 0) {
					ByteBuffer local = read(raf, header, 30);
					long data = header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
					entries.put(new String(name, "UTF-8"), new long[] {data, size});
				}
				p += 46 + skip;
			}
		}
	}

	private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
		byte[] bytes = new byte[length];
		raf.seek(offset);
		raf.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * A descriptor of the file limited to the entry's bytes, or null for a name that the file
	 * doesn't hold as a stored entry.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String path) {
		long[] entry = entries.get(path);
		if (entry == null) {
			return null;
		}
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry[0], entry[1]);
		} catch (IOException e) {
			return null;
		}
	}
}
