/*
 * Plain JUnit tests of FileUtils on a temporary folder: appendLine and readFile, recursive delete,
 * and size formatting.
 */
package com.telmeria.app.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void appendLineAndReadFileRewriteTheLines() throws Exception {
		File f = new File(tmp.getRoot(), "a.m3u8");
		// A missing file reads as "error" rather than throwing.
		assertEquals("error", FileUtils.readFile(f.getPath()));
		assertTrue(FileUtils.appendLine(f.getPath(), "a"));
		assertEquals("a\n", read(f));
		Files.write(f.toPath(), " x\r\ny".getBytes());
		// Appending rewrites the file with \n endings: " x\r\ny" plus "z" becomes " x\ny\nz\n",
		// and readFile trims that to "x\ny\nz".
		assertTrue(FileUtils.appendLine(f.getPath(), "z"));
		assertEquals(" x\ny\nz\n", read(f));
		assertEquals("x\ny\nz", FileUtils.readFile(f.getPath()));
		// Appending to a directory returns false.
		assertFalse(FileUtils.appendLine(tmp.getRoot().getPath(), "z"));
	}

	@Test
	public void deleteRecursivelyRemovesDirectoriesAndFiles() throws Exception {
		File dir = tmp.newFolder("d");
		new File(dir, "sub").mkdir();
		new File(dir, "sub/f").createNewFile();
		new File(dir, "g").createNewFile();
		File file = tmp.newFile("part");
		assertTrue(FileUtils.deleteRecursively(dir.getPath()));
		assertTrue(FileUtils.deleteRecursively(file.getPath()));
		assertFalse(dir.exists() || file.exists());
		// Deleting a path that no longer exists returns false.
		assertFalse(FileUtils.deleteRecursively(dir.getPath()));
	}

	@Test
	public void formatSizeUsesPowersOf1024() {
		// The US locale fixes the separators: 1023 gives "1,023 B", 1536/1024 gives "1.5 KB",
		// 2<<20 (2097152) gives "2 MB", and -1 gives "0".
		Locale.setDefault(Locale.US);
		assertEquals("0", FileUtils.formatSize(-1));
		assertEquals("1,023 B", FileUtils.formatSize(1023));
		assertEquals("1.5 KB", FileUtils.formatSize(1536));
		assertEquals("2 MB", FileUtils.formatSize(2 << 20));
	}
}
