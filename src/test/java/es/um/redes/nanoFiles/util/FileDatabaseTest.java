/*
 * Checks that FileDatabase hashes each file with SHA-1 in lowercase hex and records its size and
 * path. It also checks that lookupFilePath and lookupHashSubstring find each file by its full
 * hash, that a non-hex substring finds nothing and that the empty substring matches every file.
 */
package es.um.redes.nanoFiles.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDatabaseTest {

	@Test
	void hashesAndLookups(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.txt"), "primero");
		Files.writeString(dir.resolve("b.txt"), "segundo");
		FileDatabase db = new FileDatabase(dir.toString());
		FileInfo[] files = db.getFiles();
		assertEquals(2, files.length);
		for (FileInfo f : files) {
			byte[] content = Files.readAllBytes(Path.of(f.filePath));
			String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
			assertEquals(sha1, f.fileHash);
			assertEquals(content.length, f.fileSize);
			assertEquals(f.filePath, db.lookupFilePath(f.fileHash));
			// The full hash of one file must match only that file.
			assertArrayEquals(new FileInfo[] { f }, FileInfo.lookupHashSubstring(files, f.fileHash));
		}
		assertEquals(0, FileInfo.lookupHashSubstring(files, "xyz").length);
		// The empty string is contained in every hash, so both files match.
		assertEquals(2, FileInfo.lookupHashSubstring(files, "").length);
	}
}
