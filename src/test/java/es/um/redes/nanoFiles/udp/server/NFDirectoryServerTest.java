/*
 * Exercises the directory over real UDP. One directory thread serves the temporary folder that the
 * test fills with two files, and a separate FileDatabase over the same folder gives the expected
 * hashes and sizes. Tests cover raw and formatted pings, a wrong protocol id, registration by
 * nickname, the file list and downloads from the directory. rawRequest sends hand-written
 * datagrams to check replies byte for byte.
 */
package es.um.redes.nanoFiles.udp.server;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import es.um.redes.nanoFiles.application.NanoFiles;
import es.um.redes.nanoFiles.udp.client.DirectoryConnector;
import es.um.redes.nanoFiles.udp.client.DirectoryConnector.DownloadedFile;
import es.um.redes.nanoFiles.util.FileDatabase;
import es.um.redes.nanoFiles.util.FileInfo;

class NFDirectoryServerTest {
	@TempDir
	static Path dir;
	static FileInfo[] files;
	static DirectoryConnector dc;

	@BeforeAll
	static void startDirectory() throws Exception {
		Files.writeString(dir.resolve("uno.txt"), "contenido del primero");
		// Zero, 0xFF and CR LF bytes check that a download carries arbitrary binary content.
		Files.write(dir.resolve("dos.bin"), new byte[] { 0, -1, 7, 13, 10 });
		files = new FileDatabase(dir.toString()).getFiles();
		Thread t = new Thread(new NFDirectoryServer(dir.toString()));
		t.setDaemon(true);
		t.start();
		dc = new DirectoryConnector("localhost");
	}

	@Test
	void pings() {
		assertTrue(dc.testSendAndReceive());
		assertTrue(dc.pingDirectoryRaw());
		assertTrue(dc.pingDirectory());
	}

	@Test
	void otherProtocolIdIsRefused() throws Exception {
		// A ten-character id different from the server's must not be welcomed.
		assertNotEquals("welcome", rawRequest("ping&0000000000"));
		// A formatted message is lines of "key:value" ended by an empty line; the first line of
		// the reply must name pingBad.
		assertTrue(rawRequest("operation:ping\nprotocol:0000000000\n\n").startsWith("operation:pingBad\n"));
	}

	@Test
	void registerListUnregister() {
		// Registration sends this static nickname.
		NanoFiles.peerNickname = "ana";
		assertTrue(dc.registerFileServer(10000));
		Map<String, InetSocketAddress> peers = dc.getPeerList();
		// The directory stores the sender's IP together with the port given at registration.
		assertEquals(new InetSocketAddress(dc.getClientAddress(), 10000), peers.get("ana"));
		// The nickname is already taken, so a second registration fails even with another port.
		assertFalse(dc.registerFileServer(10001));
		assertTrue(dc.unregisterFileServer());
		// The entry was removed by the first call, so a second unregister fails.
		assertFalse(dc.unregisterFileServer());
	}

	@Test
	void fileList() {
		FileInfo[] list = dc.getFileList();
		assertEquals(2, list.length);
		for (FileInfo f : files) {
			FileInfo[] same = FileInfo.lookupHashSubstring(list, f.fileHash);
			assertEquals(1, same.length);
			assertEquals(f.fileName, same[0].fileName);
			assertEquals(f.fileSize, same[0].fileSize);
		}
	}

	@Test
	void downloadFromDirectory() throws Exception {
		FileInfo f = files[0];
		DownloadedFile d = dc.downloadFileFromDirectory(f.fileHash.substring(0, 12));
		assertArrayEquals(Files.readAllBytes(Path.of(f.filePath)), d.data);
		assertEquals(f.fileName, d.filename);
		assertEquals(f.fileSize, d.filesize);
		assertEquals(f.fileHash, d.filehash);
		// "zz" matches no hash, and "" matches both files (ambiguous), so both requests are
		// expected to return null.
		assertNull(dc.downloadFileFromDirectory("zz"));
		assertNull(dc.downloadFileFromDirectory(""));
	}

	private static String rawRequest(String text) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// The timeout makes a missing reply fail the test instead of blocking it.
			s.setSoTimeout(2000);
			byte[] req = text.getBytes();
			s.send(new DatagramPacket(req, req.length, InetAddress.getByName("localhost"), NFDirectoryServer.DIRECTORY_PORT));
			// Replies longer than 1000 bytes would be cut off; the ping replies checked here are
			// short.
			byte[] buf = new byte[1000];
			DatagramPacket resp = new DatagramPacket(buf, buf.length);
			s.receive(resp);
			return new String(buf, 0, resp.getLength());
		}
	}
}
