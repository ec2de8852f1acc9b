/*
 * Checks that the tile package reader finds zip entries whatever the letter case and slash
 * direction of the name, and that its constructor refuses an archive whose entries are compressed.
 * A helper writes a temporary zip with a chosen compression method. Each test passes that file's
 * path to the reader, then reads whole entries or opens a stream on one.
 */
package com.esri.client.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TilePackageReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Arguments alternate name, content, so an odd count fails at i + 1. For STORED entries
	 * ZipOutputStream requires size, compressed size and CRC before putNextEntry and throws
	 * without them, while for DEFLATED entries the stream computes these itself.
	 */
	private File writeZip(int method, String... namesAndContents) throws Exception {
		File file = folder.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
				ZipEntry entry = new ZipEntry(namesAndContents[i]);
				entry.setMethod(method);
				if (method == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					entry.setSize(data.length);
					entry.setCompressedSize(data.length);
					entry.setCrc(crc.getValue());
				}
				out.putNextEntry(entry);
				out.write(data);
				out.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void readsStoredEntriesByCaseAndSlashInsensitiveName() throws Exception {
		File zip = writeZip(ZipEntry.STORED, "conf.cdi", "<cache/>", "Layers/_alllayers/L00/R0000C0000.bundle",
				"tile bytes");
		TilePackageReader reader = new TilePackageReader(zip.getPath());

		assertArrayEquals("<cache/>".getBytes(StandardCharsets.UTF_8), reader.readFileBytes("conf.cdi"));
		assertArrayEquals("tile bytes".getBytes(StandardCharsets.UTF_8),
				reader.readFileBytes("layers\\_ALLLAYERS\\l00\\r0000c0000.bundle"));
		// A name with no matching entry yields null rather than an exception.
		assertNull(reader.readFileBytes("missing.txt"));
		// The upper-case name still resolves, and the stream starts at the entry's data, so its
		// first eight bytes are exactly the eight-byte content "<cache/>".
		try (FileInputStream in = reader.openFileStream("CONF.CDI")) {
			byte[] start = new byte[8];
			in.read(start);
			assertArrayEquals("<cache/>".getBytes(StandardCharsets.UTF_8), start);
		}
	}

	@Test
	public void refusesCompressedPackage() throws Exception {
		File zip = writeZip(ZipEntry.DEFLATED, "conf.cdi", "<cache/>");
		try {
			// Refusal must come from the constructor itself, before any entry is read.
			new TilePackageReader(zip.getPath());
			fail("a compressed entry must be refused");
		} catch (RuntimeException e) {
			// expected: only stored entries can be read by offset
		}
	}
}
