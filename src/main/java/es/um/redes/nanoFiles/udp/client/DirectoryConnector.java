package es.um.redes.nanoFiles.udp.client;

import es.um.redes.nanoFiles.application.NanoFiles;
import es.um.redes.nanoFiles.tcp.client.NFConnector;
import es.um.redes.nanoFiles.udp.message.DirMessage;
import es.um.redes.nanoFiles.udp.message.DirMessageOps;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class DirectoryConnector {
	/**
	 * Puerto en el que atienden los servidores de directorio
	 */
	private static final int DIRECTORY_PORT = 6868;

	/**
	 * Tiempo máximo en milisegundos que se esperará a recibir una respuesta por
	 * el socket antes de que se deba lanzar una excepción SocketTimeoutException
	 * para recuperar el control
	 */
	private static final int TIMEOUT = 1000;
	/**
	 * Número de intentos máximos para obtener del directorio la información
	 * solicitada
	 */
	private static final int MAX_NUMBER_OF_ATTEMPTS = 5;

	/**
	 * Socket UDP usado para la comunicación con el directorio
	 */
	private DatagramSocket socket;

	/**
	 * Dirección de socket del directorio (IP:puertoUDP)
	 */
	private InetSocketAddress directoryAddress;
	/**
	 * Nombre/IP del host donde se ejecuta el directorio
	 */
	private String directoryHostname;

	/**
	 * Result of a directory download: data holds the decoded bytes, and filesize is the value
	 * stated in the reply.
	 */
	public static class DownloadedFile {
		public final String filename;
		public final long filesize;
		public final byte[] data;
		public final String filehash;

		public DownloadedFile(String filename, long fsize, byte[] data, String filehash) {
			this.filename = filename;
			this.filesize = fsize;
			this.data = data;
			this.filehash = filehash;
		}
	}

	/**
	 * Constructor de un conector con el directorio que escucha en el host
	 * concreto especificado, y crea un socket UDP no "conectado" a un extremo
	 * concreto
	 * 
	 * @param directoryHostname
	 * @throws IOException
	 */
	public DirectoryConnector(String directoryHostname) throws IOException {
		this.directoryHostname = directoryHostname;

		// Guardar la dirección del servidor de directorio
		directoryAddress = new InetSocketAddress(InetAddress.getByName(directoryHostname),DIRECTORY_PORT);

		// Crear el socket UDP no "conectado" a un extremo concreto
		socket = new DatagramSocket();
	}

	/**
	 * Sends one request and waits up to TIMEOUT ms for each of MAX_NUMBER_OF_ATTEMPTS tries (1000
	 * ms x 5 gives about 5 s at most). It returns only the bytes of the received datagram. It ends
	 * the process on an I/O error or when every try times out. It returns null only if the timeout
	 * cannot be set.
	 */
	private byte[] sendAndReceiveDatagrams(byte[] requestData) {
		// 65507 is the largest UDP payload over IPv4: 65535 minus the 20-byte IP header and the
		// 8-byte UDP header.
		byte[] responseData = new byte[DirMessage.PACKET_MAX_SIZE];
		byte[] response = null;
		if (directoryAddress == null) {
			System.err.println("DirectoryConnector.sendAndReceiveDatagrams: UDP server destination address is null!");
			System.err.println(
					"DirectoryConnector.sendAndReceiveDatagrams: make sure constructor initializes field \"directoryAddress\"");
			System.exit(-1);
		}

		if (socket == null) {
			System.err.println("DirectoryConnector.sendAndReceiveDatagrams: UDP socket is null!");
			System.err.println(
					"DirectoryConnector.sendAndReceiveDatagrams: make sure constructor initializes field \"socket\"");
			System.exit(-1);
		}

		// Construir un datagrama con los datos recibidos en "requestData"
		DatagramPacket pktToServer = new DatagramPacket(requestData, requestData.length, directoryAddress);

		// Preparar un wrapper de la clase DatagramPacket para recibir la respuesta
		DatagramPacket pktFromServer = new DatagramPacket(responseData, responseData.length);

		// Enviar la solicitud y recibir la respuesta; si no se recibe nada antes
		// del timeout se vuelve a enviar la solicitud (hasta MAX_NUMBER_OF_ATTEMPTS
		// veces). Si no se recibe respuesta tras todos los intentos, el programa
		// termina
		int intentos = 0;
		boolean recibido = false;

		// 1. Configurar el timeout del socket (usando la constante TIMEOUT)
		try {
			socket.setSoTimeout(TIMEOUT);
		} catch (SocketException e) {
			System.err.println("* Error configurando el timeout del socket UDP: " + e.getMessage());
			return null;
		}

		// 2. Bucle de reintentos (hasta MAX_NUMBER_OF_ATTEMPTS)
		while (intentos < MAX_NUMBER_OF_ATTEMPTS && !recibido) {
			try {
				// Enviar la solicitud
				socket.send(pktToServer);

				// Intentar recibir la respuesta (aquí se aplica el timeout)
				pktFromServer.setLength(responseData.length);
				socket.receive(pktFromServer);

				// Solo se da por recibida la respuesta si procede del directorio
				recibido = directoryAddress.equals(pktFromServer.getSocketAddress());

			} catch (SocketTimeoutException e) {
				// Si salta el timeout, incrementamos el contador y avisamos
				intentos++;
				System.err.println("* Timeout. Reintentando... (" + intentos + "/" + MAX_NUMBER_OF_ATTEMPTS + ")");
			} catch (IOException e) {
				// Error grave de red (por ejemplo, socket cerrado)
				System.err.println("* Error grave de I/O en UDP: " + e.getMessage());
				System.exit(-1);
			}
		}

		// 3. Si falla tras todos los intentos, terminamos el programa y salimos
		if (intentos == MAX_NUMBER_OF_ATTEMPTS) {
			System.err.println("* El directorio no responde tras " + MAX_NUMBER_OF_ATTEMPTS + " intentos.");
			System.exit(-1);
		}
		// Only the first getLength() bytes belong to the datagram; the rest of the buffer holds
		// old or zero bytes.
		String servResp =  new String(responseData, 0, pktFromServer.getLength());
		response = servResp.getBytes();
		System.out.println("Hemos recibido "+servResp);
		// Como última comprobación, verifica que el tamaño de la respuesta recibida no
		// sea mayor que el tamaño del
		// buffer de recepción
		if (response != null && response.length == responseData.length) {
			System.err.println(
					"Your response is as large as the datagram reception buffer!!\n"
					+ "You must extract from the buffer only the bytes that belong to the datagram!");
		}
		return response;
	}

	/**
	 * Método para probar la comunicación con el directorio mediante el envío y
	 * recepción de mensajes sin formatear ("en crudo")
	 * 
	 * @return Verdadero si se ha enviado un datagrama y recibido una respuesta
	 */
	public boolean testSendAndReceive() {
		boolean success = false;

		// Probar el correcto funcionamiento de sendAndReceiveDatagrams
		byte[] reqData = "ping".getBytes();
		byte[] resp = sendAndReceiveDatagrams(reqData);
		 if (resp != null) {
		 	String respStr = new String(resp, 0, resp.length);
		 	if (respStr.startsWith("pingok")) {
		 		success = true;
			}
		 }
		return success;
	}

	/**
	 * Método para obtener el nombre/IP del host donde se ejecuta el directorio.
	 * 
	 * @return El nombre o IP del host del directorio
	 */
	public String getDirectoryHostname() {
		return directoryHostname;
	}

	/**
	 * Método para obtener la ip de nuestro cliente
	 * 
	 * @return Una String con la ip obtenida, o null si no se pudo obtener.
	 */
	public String getClientAddress() {
		String ip = null;
		
		try {
			// Connecting a UDP socket sends nothing; it makes the system choose the local
			// interface that routes to the directory, so getLocalAddress returns that interface's
			// IP instead of the wildcard address. On any exception the method returns null.
			socket.connect(directoryAddress);
			ip = socket.getLocalAddress().getHostAddress();
			// Disconnecting keeps the socket unconnected, as the constructor created it, for later
			// sends.
			socket.disconnect();
		} catch (Exception e) {
		}
		
		return ip;
	}

	/**
	 * Método para hacer ping al directorio con un mensaje sin formatear ("en
	 * crudo") que incluye el identificador de protocolo
	 * 
	 * @return Verdadero si el directorio respondió con "welcome"
	 */
	public boolean pingDirectoryRaw() {
		boolean success = false;
	
		// Uses the same protocol identifier that DirMessage.toString writes for ping.
		byte[] reqData = "ping&123456789A".getBytes();
		byte[] resp = sendAndReceiveDatagrams(reqData);
		if (resp != null) {
			String recv = new String(resp, 0, resp.length);
			// Only an exact "welcome" counts; unlike testSendAndReceive, a prefix match is not
			// enough.
			if (recv.equals("welcome")) {
				success = true;
			}
		}
	
		return success;
	}

	/**
	 * Pings with a formatted message; succeeds only when the reply's operation is pingOk.
	 */
	public boolean pingDirectory() {
		boolean success = false;
		DirMessage ping = new DirMessage(DirMessageOps.OPERATION_PING);
		String pingStr = ping.toString();
		byte[] pingBytes = pingStr.getBytes();
		byte[] resp = sendAndReceiveDatagrams(pingBytes);

		String respStr = new String(resp, 0, resp.length);
		DirMessage respPing = DirMessage.fromString(respStr);
		System.out.println("pingDir - "+respPing.getOperation());
		success = respPing.getOperation().equals(DirMessageOps.OPERATION_PING_OK);


		return success;
	}

	/**
	 * Method to register our file server in the directory
	 * @param serverPort The TCP port on which this peer serves files
	 * @return true if the directory accepted the registration
	 */
	public boolean registerFileServer(int serverPort) {
		boolean success = false;
		// The IP sent is the local interface facing the directory, and serverPort is the TCP port
		// where this peer serves files.
		DirMessage serve = new DirMessage(DirMessageOps.OPERATION_SERVE, NanoFiles.peerNickname,getClientAddress(),serverPort);
		byte[] serveBytes = serve.toString().getBytes();
		byte[] response = sendAndReceiveDatagrams(serveBytes);
		String respStr = new String(response, 0, response.length);
		DirMessage respServe = DirMessage.fromString(respStr);
		success = respServe.getOperation().equals(DirMessageOps.OPERATION_SERVE_OK);
		return success;
	}

	/**
	 * Method to get the file list from the directory (list of files available
	 * in at least one active server)
	 * @return The file list sent by the directory
	 */
	public FileInfo[] getFileList() {
		// Returns null if the reply carries no filelist field.
		DirMessage requestDirfiles = new DirMessage(DirMessageOps.OPERATION_REQUEST_DIRFILES);
		byte[] requestBytes = requestDirfiles.toString().getBytes();
		byte[] response = sendAndReceiveDatagrams(requestBytes);
		String respStr = new String(response, 0, response.length);
		DirMessage respDirfiles = DirMessage.fromString(respStr);
		return respDirfiles.getFileList();
	}

	/**
	 * Method to get the list of all the peers (active file servers)
	 * @return A map from nickname to the peer's server address
	 */
	public Map<String, InetSocketAddress> getPeerList() {
		DirMessage requestPeers = new DirMessage(DirMessageOps.OPERATION_REQUEST_SERVER_PEERS);
		byte[] requestBytes = requestPeers.toString().getBytes();
		byte[] response = sendAndReceiveDatagrams(requestBytes);
		String respStr = new String(response, 0, response.length);
		DirMessage respPeers = DirMessage.fromString(respStr);
		return respPeers.getPeers();
	}

	/**
	 * Method to search for the peers sharing a file whose hash matches the
	 * given hash substring (hashSubstring)
	 * @param hashSubstring
	 * @return A map from file hash to the addresses of the peers sharing it
	 */
	public Map<String, InetSocketAddress[]> searchFilesByHash(String hashSubstring) {
		Map<String, InetSocketAddress[]> results = new LinkedHashMap<>();
		Map<String, InetSocketAddress> peers = getPeerList();
		// The entry for our own nick; null when this peer is not registered as a server.
		InetSocketAddress miIP = peers.get(NanoFiles.peerNickname);
		for(InetSocketAddress addr: peers.values()){
			// Skip our own server
			if(miIP != addr){
				try {
					NFConnector nfc = new NFConnector(addr);
					FileInfo[] peerFiles = nfc.getFileList();
					// Un peer sin lista de ficheros (p.ej. carpeta vacía) se salta
					if (peerFiles == null) {
						continue;
					}
					FileInfo[] peerFilesFound = FileInfo.lookupHashSubstring(peerFiles, hashSubstring);
					for(FileInfo fi: peerFilesFound){
						// Each match grows that hash's array by one, so a hash found on two peers
						// maps to both addresses, in peer-list order. LinkedHashMap keeps hashes
						// in the order they were first found.
						InetSocketAddress[] peersWithHash = results.get(fi.fileHash);
						if(peersWithHash == null){
							peersWithHash = new InetSocketAddress[1];
							peersWithHash[0] = addr;
						}else{
							peersWithHash = Arrays.copyOf(peersWithHash, peersWithHash.length+1);
							peersWithHash[peersWithHash.length-1] = addr;
						}
						results.put(fi.fileHash, peersWithHash);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return results;
	}

	/**
	 * Method to download a file from the directory service
	 * @param hashSubstring
	 * @return The downloaded file
	 */
	public DownloadedFile downloadFileFromDirectory(String hashSubstring) {
		
		byte[] fileData = null; // filedata in byte[]
		String filename = null;
		long filesize = -1;
		String filehash = null;

		DirMessage requestDL = new DirMessage(DirMessageOps.OPERATION_REQUEST_DIRDL, hashSubstring);
		byte[] requestBytes = requestDL.toString().getBytes();
		byte[] response = sendAndReceiveDatagrams(requestBytes);
		String respStr = new String(response, 0, response.length);
		DirMessage respDL = DirMessage.fromString(respStr);
		// fileNotFound y fileAmbiguous no traen filedata
		if (respDL.getOperation().equals(DirMessageOps.OPERATION_FILE_NOT_FOUND)
				|| respDL.getOperation().equals(DirMessageOps.OPERATION_FILE_AMBIGUOUS)) {
			System.err.println("Directory download failed: " + respDL.getOperation());
			return null;
		}
		// File contents travel as Base64 text inside a single message line. For example, "aGk="
		// decodes to the two bytes of "hi".
		fileData = Base64.getDecoder().decode(respDL.getFiledata());
		filename = respDL.getFilename();
		filesize = respDL.getFileSize();
		filehash = respDL.getHash();
		return new DownloadedFile(filename, filesize, fileData, filehash);
	}
	
	/**
	 * Method to unregister the file server from the directory, and stop serving files
	 * @return true if the directory confirmed the unregistration
	 */
	public boolean unregisterFileServer() {
		boolean success = false;
		DirMessage unregisterServer = new DirMessage(DirMessageOps.OPERATION_STOP_SERVE,NanoFiles.peerNickname);
		byte[] unregisterBytes = unregisterServer.toString().getBytes();
		byte[] response = sendAndReceiveDatagrams(unregisterBytes);
		String respStr = new String(response, 0, response.length);
		DirMessage respUnregister = DirMessage.fromString(respStr);
		success = respUnregister.getOperation().equals(DirMessageOps.OPERATION_STOP_SERVE_OK);
		return success;
	}

}
