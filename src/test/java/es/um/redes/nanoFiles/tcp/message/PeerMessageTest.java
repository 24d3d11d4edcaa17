/*
 * Round-trips PeerMessage through a byte stream. Two PEER_FILE messages are written into one
 * buffer and read back, which checks every field and that each read consumes exactly one message.
 * A stream holding an unknown opcode must raise IOException.
 */
package es.um.redes.nanoFiles.tcp.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class PeerMessageTest {

	@Test
	void peerFileWithLongNameSurvivesTheStream() throws IOException {
		// The name is 204 characters long.
		String name = "n".repeat(200) + ".txt";
		String hash = "0123456789abcdef0123456789abcdef01234567";
		PeerMessage out = new PeerMessage(PeerMessageOps.OPCODE_PEER_FILE);
		out.setLast(true);
		out.setFileSize(150000L);
		out.setFileHash(hash);
		out.setFilenameVal(name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.writeMessageToOutputStream(new DataOutputStream(bytes));
		// Un nombre con tildes ocupa más bytes que caracteres
		out.setFilenameVal("canción.txt");
		// The second message goes into the same buffer; reading it back correctly and then getting
		// -1 shows that the first read stopped at its own boundary.
		out.writeMessageToOutputStream(new DataOutputStream(bytes));

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		PeerMessage in = PeerMessage.readMessageFromInputStream(dis);
		assertEquals(PeerMessageOps.OPCODE_PEER_FILE, in.getOpcode());
		assertEquals(name, in.getFilenameVal());
		assertEquals(150000L, in.getFileSize());
		assertEquals(hash, in.getFileHash());
		assertTrue(in.getLast());
		assertEquals("canción.txt", PeerMessage.readMessageFromInputStream(dis).getFilenameVal());
		assertEquals(-1, dis.read());
	}

	@Test
	void unknownOpcodeThrows() {
		// The single byte 42 is read as the opcode, and the test expects it to be rejected.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(new byte[] { 42 }));
		assertThrows(IOException.class, () -> PeerMessage.readMessageFromInputStream(dis));
	}
}
