/*
 * Reads single entries from an uncompressed ZIP-format tile package without extracting it. The
 * constructor scans the central directory once, with zip64 support, and records each entry's local
 * header offset under a lowercased, forward-slash name. On first access, readFileBytes and
 * openFileStream both call loadFileHeader, which reads that entry's local header to find where its
 * data starts and how long it is. The result is cached in the entry, and a per-entry semaphore
 * makes concurrent first accesses load it only once.
 */
package com.esri.client.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

class TilePackageReader {
	/**
	 * headerOffset comes from the central directory. dataOffset and size stay at Long.MAX_VALUE
	 * until loadFileHeader fills them and sets loaded.
	 */
	class FileEntry {
		private String entryName;
		private long headerOffset;
		private long dataOffset = Long.MAX_VALUE;
		private long size = Long.MAX_VALUE;
		private boolean loaded = false;
		/**
		 * A single permit, so only one thread at a time reads this entry's header, and later
		 * threads see loaded already set.
		 */
		private Semaphore lock = new Semaphore(1);

		FileEntry(String name, long offset) {
			entryName = name;
			headerOffset = offset;
		}
	}

	private Dictionary<String, FileEntry> entries = new Hashtable<String, FileEntry>();

	String path;

	/**
	 * A missing file throws FileNotFoundException. Format errors found while scanning surface as
	 * RuntimeException, and the RandomAccessFile is closed in readCentralDirectory's finally
	 * block.
	 */
	public TilePackageReader(String path) throws IOException {
		this.path = path;

		File file = new File(this.path);
		if (!file.exists()) {
			throw new FileNotFoundException();
		}

		readCentralDirectory(new RandomAccessFile(file, "r"));
	}

	private void readCentralDirectory(RandomAccessFile zipFile) {
		try {
			int endDirRecordSize = 22;
			// The end record is read from the last 22 bytes, so the archive must end with it and
			// carry no trailing archive comment.
			long dirRecordOffset = zipFile.length() - endDirRecordSize;
			byte[] headerBytes = new byte[endDirRecordSize];

			zipFile.seek(dirRecordOffset);
			zipFile.read(headerBytes, 0, endDirRecordSize);
			if (0x06054B50 != readUInt32(headerBytes, 0))
				throw new RuntimeException(
						"Invalid TilePackage, did not find end of central directory record.");
			// In the end record, offset 16 holds where the central directory starts and offset 10
			// holds the total entry count.
			long directoryRecordOffset = readUInt32(headerBytes, 16);
			long directoryEntriesCount;

			// ZIP32_MAX as the offset means the real values live in the zip64 records.
			if (directoryRecordOffset != ZIP32_MAX)
				directoryEntriesCount = readUInt16(headerBytes, 10);
			else {
				// zip64: read the locator, then the zip64 end of central directory record
				endDirRecordSize = 20;
				headerBytes = new byte[endDirRecordSize];

				// The 20-byte locator sits just before the end record. Its offset 8 gives the
				// position of the 56-byte zip64 record, whose offsets 0x20 and 0x30 hold the entry
				// count and directory offset.
				zipFile.seek(dirRecordOffset - endDirRecordSize);
				zipFile.read(headerBytes, 0, endDirRecordSize);
				long signature = readUInt32(headerBytes, 0);
				if (0x07064b50 != signature)
					throw new RuntimeException(
							"Invalid TilePackage, did not locate zip64 end of central directory locator.");
				dirRecordOffset = readUInt64(headerBytes, 8);
				endDirRecordSize = 0x38;
				zipFile.seek(dirRecordOffset);
				headerBytes = new byte[endDirRecordSize];
				zipFile.read(headerBytes, 0, endDirRecordSize);
				signature = readUInt32(headerBytes, 0);
				if (0x06064b50 != signature)
					throw new RuntimeException(
							"Invalid TilePackage, did not locate zip64 end of central directory record.");
				directoryEntriesCount = readUInt64(headerBytes, 0x20);
				directoryRecordOffset = readUInt64(headerBytes, 0x30);
			}

			int entryHeaderSize = 46;
			long fileLength = zipFile.length();
			// Each central header takes at least 46 bytes, which caps the count. For example, a
			// 1000-byte file with its directory at 900 allows at most 100/46 = 2 entries.
			if (directoryRecordOffset < 0 || directoryRecordOffset > fileLength
					|| directoryEntriesCount < 0
					|| directoryEntriesCount > (fileLength - directoryRecordOffset) / entryHeaderSize)
				throw new RuntimeException(
						"Invalid TilePackage, invalid central directory record.");

			for (long i = 0; i < directoryEntriesCount; i++) {
				// Seeks on every pass because reading the name and extra field moves the file
				// pointer.
				zipFile.seek(directoryRecordOffset);
				headerBytes = new byte[entryHeaderSize];
				zipFile.read(headerBytes, 0, entryHeaderSize);
				long signature = readUInt32(headerBytes, 0);
				if (0x02014B50 != signature)
					throw new RuntimeException(
							"Invalid TilePackage, invalid central file directory record.");
				// Central header fields: local header offset at 42, name length at 28, extra
				// length at 30, comment length at 32, compression method at 10.
				long fileRecordOffset = readUInt32(headerBytes, 42);
				int fileNameLength = readUInt16(headerBytes, 28);
				int extraFieldLength = readUInt16(headerBytes, 0x1e);
				int fileCommentLength = readUInt16(headerBytes, 0x20);
				int compressionMethod = readUInt16(headerBytes, 10);
				if (directoryRecordOffset + entryHeaderSize + fileNameLength
						+ extraFieldLength + fileCommentLength > fileLength)
					throw new RuntimeException(
							"Invalid TilePackage, invalid central file directory record.");
				// Nameless entries are not indexed, but the offset still advances past them below.
				if (0 != fileNameLength) {

					// Only stored entries (method 0) are accepted, because entry bytes are later
					// returned exactly as they lie in the file.
					if (compressionMethod != 0) {
						throw new RuntimeException(
								"Invalid TilePackage, the tile package has compression which is not supported for direct reading.");
					}

					byte[] nameBytes = new byte[fileNameLength];
					zipFile.seek(directoryRecordOffset + entryHeaderSize);
					zipFile.read(nameBytes, 0, fileNameLength);
					String fileName = new String(nameBytes, "UTF-8");
					long recordOffset = Long.MAX_VALUE;
					if (fileRecordOffset != ZIP32_MAX)
						recordOffset = fileRecordOffset;
					else {

						if (extraFieldLength == 0) {
							throw new RuntimeException(
									"Invalid TilePackage, found zero length zip64 offset to file position.");
						}

						// The zip64 extra block is expected first in the extra field: a 2-byte id
						// of 1, a 2-byte length of 8, then the 8-byte offset, so at least 12
						// bytes.
						if (extraFieldLength < 12)
							throw new RuntimeException(
									"Invalid TilePackage, could not find zip64 extra field for file header.");

						byte[] extraFieldBytes = new byte[extraFieldLength];
						zipFile.seek(directoryRecordOffset + entryHeaderSize
								+ fileNameLength);
						zipFile.read(extraFieldBytes, 0, extraFieldLength);
						int zip64Sig = readUInt16(extraFieldBytes, 0);
						int extraFlen = readUInt16(extraFieldBytes, 2);
						if (zip64Sig != 0x01 || extraFlen != 8)
							throw new RuntimeException(
									"Invalid TilePackage, could not find zip64 extra field for file header.");
						recordOffset = readUInt64(extraFieldBytes, 4);
					}

					FileEntry fileEntry = new FileEntry(fileName, recordOffset);

					// The same normalization is applied on lookup, so "Tiles\\A.bin" and
					// "tiles/a.bin" share a key; a later entry with the same key replaces the
					// earlier one.
					entries.put(fileName.replace("\\", "/").toLowerCase(),
							fileEntry);
				}

				// Steps over this header's variable-length parts to reach the next central header.
				directoryRecordOffset += entryHeaderSize + fileNameLength
						+ extraFieldLength + fileCommentLength;
			}
		} catch (IOException e) {

			e.printStackTrace();
		} finally {

			try {
				zipFile.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for an unknown name, a header that failed to load, or a size beyond int range;
	 * otherwise it returns the whole entry in one array.
	 */
	public byte[] readFileBytes(String fileName) {
		byte[] array = null;
		String id = fileName.replace("\\", "/").toLowerCase();
		FileEntry entry = entries.get(id);
		if (entry == null)
			return null;
		loadFileHeader(entry);
		if (!entry.loaded || entry.size < 0 || entry.size > Integer.MAX_VALUE)
			return null;
		File file = new File(path);
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			// The stream opens at the start of the file, so skip moves it to the entry's data.
			inputStream.skip(entry.dataOffset);
			array = new byte[(int) entry.size];
			inputStream.read(array);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {

			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}
		return array;
	}

	/**
	 * The caller owns the returned stream and must close it. It starts at the entry's data but is
	 * not limited to the entry's size.
	 */
	public FileInputStream openFileStream(String fileName) {

		String id = fileName.replace("\\", "/").toLowerCase();
		FileEntry entry = entries.get(id);
		if (entry == null)
			return null;
		loadFileHeader(entry);
		if (!entry.loaded)
			return null;
		File file = new File(path);
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			inputStream.skip(entry.dataOffset);

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return inputStream;
	}

	/**
	 * The loaded check happens after acquiring the lock, so a thread that waited returns at once.
	 * On an IO failure loaded stays false and callers return null. RuntimeExceptions propagate,
	 * and the lock is still released.
	 */
	private void loadFileHeader(FileEntry entry) {
		RandomAccessFile zipFile = null;
		boolean acquired = false;
		try {
			entry.lock.acquire();
			acquired = true;
			if (entry.loaded)
				return;
			try {
				zipFile = new RandomAccessFile(path, "r");

				int entryHeaderSize = 30;
				long fileLength = zipFile.length();
				// The whole 30-byte local header must fit: the offset may be at most fileLength -
				// 30.
				if (entry.headerOffset < 0
						|| entry.headerOffset > fileLength - entryHeaderSize)
					throw new RuntimeException(
							"Invalid TilePackage, invalid local file header record.");

				zipFile.seek(entry.headerOffset);
				byte[] headerBytes = new byte[entryHeaderSize];
				zipFile.read(headerBytes, 0, entryHeaderSize);
				long signature = readUInt32(headerBytes, 0);
				if (0x04034B50 != signature) {
					System.out.printf("%s 0x%x", entry.entryName, signature);
					throw new RuntimeException(
							"Invalid TilePackage, invalid local file header record.");
				}
				// Local header fields: name length at 26, extra length at 28, compressed size at
				// 18, uncompressed size at 22. The local lengths may differ from the central ones,
				// so the data offset is built from these.
				int fileNameLength = readUInt16(headerBytes, 26);
				int extraFieldLength = readUInt16(headerBytes, 28);
				long compressedSize = readUInt32(headerBytes, 18);
				long uncompressedSize = readUInt32(headerBytes, 22);
				if (compressedSize != uncompressedSize)
					throw new RuntimeException(
							"Unable to read TilePackage file. Data is compressed, for tile packages only uncompressed reading is supported.");
				if (uncompressedSize == 0xFFFFFFFFL)
					throw new RuntimeException(
							"Unable to read TilePackage file. Uncompressed file size is not recorded, this is not supported. Possibly contains a single file bigger than 4GB?");

				zipFile.close();
				// For example, a header at 100 with a 20-byte name and no extra field puts the
				// data at 100 + 30 + 20 + 0 = 150.
				long entryDataOffset = entry.headerOffset + entryHeaderSize
						+ fileNameLength + extraFieldLength;
				if (entryDataOffset + uncompressedSize > fileLength)
					throw new RuntimeException(
							"Invalid TilePackage, invalid local file header record.");
				entry.dataOffset = entryDataOffset;
				entry.size = uncompressedSize;
				entry.loaded = true;
			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} finally {

				try {
					if (zipFile != null)
						zipFile.close();
				} catch (IOException e1) {

					e1.printStackTrace();
				}
			}

		} catch (InterruptedException e) {

			// Restores the interrupt flag. The entry stays unloaded, so the caller returns null.
			Thread.currentThread().interrupt();
		} finally {
			// acquire can throw before a permit is held, so the lock is released only when it was
			// acquired.
			if (acquired)
				entry.lock.release();
		}
	}

	public static final long ZIP32_MAX = 0xffffffffL;

	public static final int ZIP16_MAX = 0xffff;

	public static final short ZIP_BYTE_MAX = 255;

	/**
	 * Little-endian: bytes {0x34, 0x12} give 0x1234.
	 */
	private int readUInt16(byte[] buffer, int start) {
		byte one = buffer[start];
		byte two = buffer[start + 1];
		return ((two & 0xff) << 8 | (one & 0xff)) & 0x0000FFFF;
	}

	private long readUInt32(byte[] buffer, int start) {
		byte one = buffer[start];
		byte two = buffer[start + 1];
		byte three = buffer[start + 2];
		byte four = buffer[start + 3];
		// The mask keeps the value unsigned, so four 0xFF bytes give 4294967295 rather than -1.
		return ((four & 0xff) << 24 | (three & 0xff) << 16 | (two & 0xff) << 8 | (one & 0xff)) & 0x00000000FFFFFFFFL;
	}

	private long readUInt64(byte[] buffer, int start) {
		byte one = buffer[start];
		byte two = buffer[start + 1];
		byte three = buffer[start + 2];
		byte four = buffer[start + 3];
		byte five = buffer[start + 4];
		byte six = buffer[start + 5];
		byte seven = buffer[start + 6];
		byte eight = buffer[start + 7];
		// The top byte is not masked, so values at or above 2^63 come out negative; the offset and
		// count checks that test for < 0 reject them.
		return ((long) (eight) << 56 | (long) (seven & 0xff) << 48
				| (long) (six & 0xff) << 40 | (long) (five & 0xff) << 32
				| (long) (four & 0xff) << 24 | (long) (three & 0xff) << 16
				| (long) (two & 0xff) << 8 | (long) (one & 0xff)) & 0xFFFFFFFFFFFFFFFFL;
	}
}
