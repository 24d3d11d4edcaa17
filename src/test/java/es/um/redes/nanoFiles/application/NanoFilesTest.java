/*
 * Tests the peer's TCP server and the chunked download end to end. @BeforeAll fills a shared
 * folder with a short text file and a seeded 150000-byte file, starts a directory on an empty
 * folder, starts NFServer and registers it as "servidor". Tests share the static NanoFiles.db and
 * peerNickname, so each test sets them before use.
 */
package es.um.redes.nanoFiles.application;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.um.redes.nanoFiles.tcp.client.NFConnector;
import es.um.redes.nanoFiles.tcp.server.NFServer;
import es.um.redes.nanoFiles.udp.client.DirectoryConnector;
import es.um.redes.nanoFiles.udp.server.NFDirectoryServer;
import es.um.redes.nanoFiles.util.FileDatabase;
import es.um.redes.nanoFiles.util.FileInfo;

class NanoFilesTest {
	@TempDir
	static Path dir;
	static FileDatabase shared;
	static FileInfo large;
	static NFServer server;
	static DirectoryConnector dc;
	static final InetSocketAddress SERVER_ADDR = new InetSocketAddress("localhost", NFServer.PORT);

	@BeforeAll
	static void startServers() throws Exception {
		Path folder = Files.createDirectory(dir.resolve("shared"));
		Files.writeString(folder.resolve("small.txt"), "pequeño");
		// The fixed seed gives the same content on every run; the equality check after chunks 0 to
		// 2 holds only if those three chunks cover all 150000 bytes.
		byte[] big = new byte[150000];
		new Random(7).nextBytes(big);
		Files.write(folder.resolve("large.bin"), big);
		shared = new FileDatabase(folder.toString());
		for (FileInfo f : shared.getFiles()) {
			if (f.fileName.equals("large.bin")) {
				large = f;
			}
		}
		// Set before NFServer is created and started.
		NanoFiles.db = shared;

		Thread t = new Thread(new NFDirectoryServer(Files.createDirectory(dir.resolve("dir")).toString()));
		// A daemon thread, because NFDirectoryServer.run loops forever and would otherwise keep
		// the JVM alive.
		t.setDaemon(true);
		t.start();
		server = new NFServer();
		new Thread(server).start();
		dc = new DirectoryConnector("localhost");
		// Registration sends the static nickname; downloadCommand later looks up "servidor" in the
		// peer list.
		NanoFiles.peerNickname = "servidor";
		assertTrue(dc.registerFileServer(NFServer.PORT));
	}

	@AfterAll
	static void stopServers() {
		// Only the TCP server is stopped; the directory thread ends with the JVM.
		server.stopServer();
	}

	@Test
	void serverListsFilesAndSendsChunks() throws Exception {
		// Restored because searchSkipsPeerWithEmptyFolder replaces db with an empty folder.
		NanoFiles.db = shared;
		NFConnector nfc = new NFConnector(SERVER_ADDR);
		FileInfo[] list = nfc.getFileList();
		assertEquals(2, list.length);
		for (FileInfo f : shared.getFiles()) {
			FileInfo got = FileInfo.lookupHashSubstring(list, f.fileHash)[0];
			assertEquals(f.fileName, got.fileName);
			assertEquals(f.fileSize, got.fileSize);
		}
		File copy = dir.resolve("chunks.bin").toFile();
		try (RandomAccessFile raf = new RandomAccessFile(copy, "rw")) {
			for (int c = 0; c < 3; c++) {
				assertTrue(nfc.downloadChunk(large.fileHash.substring(0, 10), c, raf));
			}
			// "zz" never occurs in a lowercase hex hash, and "" is contained in both hashes, so
			// both requests are expected to fail.
			assertFalse(nfc.downloadChunk("zz", 0, raf));
			assertFalse(nfc.downloadChunk("", 0, raf));
		}
		nfc.close();
		assertArrayEquals(Files.readAllBytes(Path.of(large.filePath)), Files.readAllBytes(copy.toPath()));
	}

	@Test
	void downloadCommand() throws Exception {
		NanoFiles.db = shared;
		// Un peer registrado que ya no escucha se salta en la búsqueda
		NanoFiles.peerNickname = "caido";
		// Nothing listens on PORT + 1, so "caido" is a registered peer that cannot be reached.
		assertTrue(dc.registerFileServer(NFServer.PORT + 1));
		NanoFiles.peerNickname = "cliente";
		Map<String, InetSocketAddress[]> found = dc.searchFilesByHash(large.fileHash.substring(5, 15));
		assertEquals(1, found.size());
		// The only holder is expected to be "servidor"'s registered address.
		assertEquals(dc.getPeerList().get("servidor"), found.get(large.fileHash)[0]);

		File target = dir.resolve("descarga.bin").toFile();
		assertTrue(NanoFiles.download(dc, large.fileHash.substring(5, 15), target));
		assertArrayEquals(Files.readAllBytes(Path.of(large.filePath)), Files.readAllBytes(target.toPath()));
	}

	@Test
	void searchSkipsPeerWithEmptyFolder() throws Exception {
		// FileDatabase creates the missing folder empty, so the running server offers nothing;
		// even the empty substring, which matches every hash, must find no file. The timeout makes
		// a hang fail the test.
		NanoFiles.db = new FileDatabase(dir.resolve("vacia").toString());
		NanoFiles.peerNickname = "cliente";
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertTrue(dc.searchFilesByHash("").isEmpty()));
		} finally {
			// Restored in finally so other tests still see the two shared files.
			NanoFiles.db = shared;
		}
	}
}
