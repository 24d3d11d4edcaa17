package es.um.redes.nanoFiles.udp.server;

import es.um.redes.nanoFiles.udp.message.DirMessage;
import es.um.redes.nanoFiles.udp.message.DirMessageOps;
import es.um.redes.nanoFiles.util.FileDatabase;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Servidor de directorio: el otro extremo de DirectoryConnector. Atiende
 * peticiones por UDP en el puerto 6868 y responde a la dirección del emisor.
 */
public class NFDirectoryServer implements Runnable {
	public static final int DIRECTORY_PORT = 6868;

	/**
	 * Identificador de protocolo que escriben DirMessage y pingDirectoryRaw
	 */
	private static final String PROTOCOL_ID = "123456789A";

	private DatagramSocket socket;

	/**
	 * Ficheros que ofrece el directorio (los de su carpeta compartida)
	 */
	private FileDatabase db;

	/**
	 * Servidores de ficheros registrados: nick -> IP y puerto TCP
	 */
	private Map<String, InetSocketAddress> servers = new LinkedHashMap<>();

	public NFDirectoryServer(String sharedFolder) throws IOException {
		db = new FileDatabase(sharedFolder);
		socket = new DatagramSocket(DIRECTORY_PORT);
	}

	/**
	 * Recibe datagramas y responde a cada uno, para siempre
	 */
	@Override
	public void run() {
		// One buffer reused for every datagram; a longer datagram is cut to PACKET_MAX_SIZE.
		byte[] buf = new byte[DirMessage.PACKET_MAX_SIZE];
		System.out.println("NFDirectoryServer running on UDP port " + DIRECTORY_PORT + ", sharing "
				+ db.getFiles().length + " files");
		// Requests are handled one at a time on this thread, which is the only one touching
		// servers.
		while (true) {
			DatagramPacket pkt = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(pkt);
				// Solo los bytes de este datagrama
				String request = new String(buf, 0, pkt.getLength());
				byte[] response = processRequest(request).getBytes();
				socket.send(new DatagramPacket(response, response.length, pkt.getSocketAddress()));
			} catch (IOException e) {
				System.err.println("* NFDirectoryServer: " + e.getMessage());
			}
		}
	}

	private String processRequest(String request) {
		// Mensajes "en crudo" de testSendAndReceive y pingDirectoryRaw
		if (request.equals("ping")) {
			return "pingok";
		}
		if (request.startsWith("ping&")) {
			// Only "ping&" followed by exactly PROTOCOL_ID gets "welcome"; any other suffix gets
			// "denied".
			return request.substring(5).equals(PROTOCOL_ID) ? "welcome" : "denied";
		}
		DirMessage msg = DirMessage.fromString(request);
		System.out.println("NFDirectoryServer - " + msg.getOperation());
		DirMessage resp;
		switch (msg.getOperation()) {
		case DirMessageOps.OPERATION_PING:
			resp = new DirMessage(PROTOCOL_ID.equals(msg.getProtocolId()) ? DirMessageOps.OPERATION_PING_OK
					: DirMessageOps.OPERATION_PING_BAD);
			break;
		case DirMessageOps.OPERATION_REQUEST_DIRFILES:
			resp = new DirMessage(DirMessageOps.OPERATION_DIRFILES, db.getFiles());
			break;
		case DirMessageOps.OPERATION_SERVE:
			// A nick stays registered until it stops serving; a second registration under it is
			// refused whatever its port.
			if (servers.containsKey(msg.getNick())) {
				resp = new DirMessage(DirMessageOps.OPERATION_SERVE_ERROR);
			} else {
				// The address comes from the message fields, not from the datagram sender.
				servers.put(msg.getNick(), new InetSocketAddress(msg.getIP(), msg.getPort()));
				resp = new DirMessage(DirMessageOps.OPERATION_SERVE_OK);
			}
			break;
		case DirMessageOps.OPERATION_REQUEST_SERVER_PEERS:
			resp = new DirMessage(DirMessageOps.OPERATION_SERVER_PEERS);
			// Peers are listed in registration order, as the map is a LinkedHashMap.
			resp.setPeers(servers);
			break;
		case DirMessageOps.OPERATION_STOP_SERVE:
			// remove returns null for an unknown nick, so unregistering twice gives an error.
			resp = new DirMessage(servers.remove(msg.getNick()) != null ? DirMessageOps.OPERATION_STOP_SERVE_OK
					: DirMessageOps.OPERATION_STOP_SERVE_ERROR);
			break;
		case DirMessageOps.OPERATION_REQUEST_DIRDL:
			resp = fileReply(msg.getHash());
			break;
		default:
			resp = new DirMessage(DirMessageOps.OPERATION_INVALID);
		}
		return resp.toString();
	}

	/**
	 * Respuesta a "dirdl": el fichero en Base64 si el hash es de uno solo
	 */
	private DirMessage fileReply(String hashSubstring) {
		// An empty substring matches every file, so it is ambiguous once there are two or more.
		FileInfo[] found = FileInfo.lookupHashSubstring(db.getFiles(), hashSubstring);
		if (found.length == 0) {
			return new DirMessage(DirMessageOps.OPERATION_FILE_NOT_FOUND);
		}
		if (found.length > 1) {
			return new DirMessage(DirMessageOps.OPERATION_FILE_AMBIGUOUS);
		}
		FileInfo f = found[0];
		try {
			// The whole file is read into memory; Base64 turns every 3 bytes into 4 characters.
			String data = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(f.filePath)));
			return new DirMessage(DirMessageOps.OPERATION_DIRDL, f.fileName, data, f.fileSize, f.fileHash);
		} catch (IOException e) {
			System.err.println("* NFDirectoryServer: cannot read " + f.filePath + ": " + e.getMessage());
			// A file that cannot be read is answered as not found.
			return new DirMessage(DirMessageOps.OPERATION_FILE_NOT_FOUND);
		}
	}
}
