/*
 * Serialising an empty file list or an empty peer map with toString and parsing it with fromString
 * must give an empty result, never null.
 */
package es.um.redes.nanoFiles.udp.message;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;

import es.um.redes.nanoFiles.util.FileInfo;

class DirMessageTest {

	@Test
	void emptyListsGiveEmptyResults() {
		DirMessage files = new DirMessage(DirMessageOps.OPERATION_DIRFILES, new FileInfo[0]);
		FileInfo[] list = DirMessage.fromString(files.toString()).getFileList();
		assertNotNull(list);
		assertEquals(0, list.length);

		DirMessage peers = new DirMessage(DirMessageOps.OPERATION_SERVER_PEERS);
		peers.setPeers(new LinkedHashMap<>());
		assertTrue(DirMessage.fromString(peers.toString()).getPeers().isEmpty());
	}
}
