/*
 * Serves this peer's shared files over TCP. The constructor binds a listening socket on PORT; run
 * then accepts connections until stopServer sets the volatile flag and closes that socket. Each
 * client goes to its own NFServerThread, which registers the socket in the shared NFServerState
 * and calls serveFilesToClient. That method answers file-list and chunk requests from NanoFiles.db
 * in a loop on one connection until the client disconnects. test is a single-threaded variant that
 * sends one fixed file-list reply per connection.
 */
package es.um.redes.nanoFiles.tcp.server;

import es.um.redes.nanoFiles.application.NanoFiles;
import es.um.redes.nanoFiles.tcp.client.NFConnector;
import es.um.redes.nanoFiles.tcp.message.PeerMessage;
import es.um.redes.nanoFiles.tcp.message.PeerMessageOps;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Servidor que gestiona ficheros en un peer y sirve dichos ficheros a otros
 * peers cuando es necesario.
 *
 */
public class NFServer implements Runnable {
	
	/**
	 * Bound on all local addresses, so a second server on the same host gets an IOException from
	 * the constructor.
	 */
	public static final int PORT = 10000;
	/**
	 * Estado del servidor (conexiones establecidas, etc.) 
	 */
	private NFServerState state = new NFServerState();
	/**
	 * Socket servidor TCP que acepta las conexiones de otros peers
	 */
	private ServerSocket serverSocket = null;
	/**
	 * Indica si el servidor ha sido parado
	 */
	private volatile boolean stopServer = false;

	public ServerSocket getServerSocket(){
		return this.serverSocket;
	}
	
	public NFServer() throws IOException {
		/*
		 * Crear un socket servidor y ligarlo al puerto PORT
		 */
		InetSocketAddress serverSocketAddress = new InetSocketAddress(NFServer.PORT);
		this.serverSocket = new ServerSocket();
		// Binding happens here rather than in accept, so a port already in use shows up as an
		// IOException from the constructor.
		this.serverSocket.bind(serverSocketAddress);
	}
	public void stopServer() {

		// Set before closing so that run, woken by the exception from the closed socket, sees the
		// flag and leaves its loop. Client sockets in the state are only printed here; open client
		// connections go on until their clients disconnect.
		this.stopServer = true;
		try {
			System.out.println("NFServer - tenemos sockets.size() = " + this.state.getSockets().size());
			for (Socket s : this.state.getSockets()){
				System.out.println("Socket cerrado? " + s.isClosed());
			}
			if(this.serverSocket != null && this.serverSocket.isBound()){
				System.out.println("Cerramos socket servidor");
				this.serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Método para pruebas: imprime por pantalla el puerto de escucha
	 */
	public void test() {
		if (this.serverSocket != null && this.serverSocket.isBound()) {
			System.out.println("[fileServerTestMode] NFServer running on " + serverSocket.getLocalSocketAddress() + ".");
			
			// Never exits, so the error message at the end is reached only when the socket is null
			// or unbound.
			while (true){
				boolean connectionOk = false;
				Socket socket = null;
				try {
					// A failed accept is ignored and the loop waits for the next client.
					socket = serverSocket.accept();
					connectionOk = true;
				} catch (IOException e) {}
				// Si el socket se acepta, el servidor habla con el cliente
				if (connectionOk == true){
					System.out.println("accepted");
					try {
						DataInputStream dis = new DataInputStream(socket.getInputStream());
						DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
						PeerMessage msgIn = PeerMessage.readMessageFromInputStream(dis);
						System.out.println("received "+msgIn.getOpcode()+" "+PeerMessageOps.opcodeToOperation(msgIn.getOpcode()));

						if(msgIn.getOpcode() == PeerMessageOps.OPCODE_REQUEST_PEER_FILES){
							PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_PEER_FILE);
							
							// size de prueba.txt = 62
							msgOut.setLast(true);
							msgOut.setFileSize(62);
							// A 40-character hash fills the fixed HASH_LENGTH field exactly;
							// setFilenameVal below recomputes the length byte, giving 10 for this
							// name.
							msgOut.setFileHash("abcdefghijklmnoprqstuvwxyzaaaaaaaaaaaaaa");
							msgOut.setFilenameLong((byte)10);
							msgOut.setFilenameVal("prueba.txt");

							msgOut.writeMessageToOutputStream(dos);
							System.out.println("sent "+PeerMessageOps.opcodeToOperation(msgOut.getOpcode()));
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							// One request per connection: the socket is closed after the single
							// reply.
							socket.close();
						} catch (IOException e) {}
					}
				}
			}
		}
		System.err.println("[fileServerTestMode] Failed to run file server, server socket is null or not bound to any port");
	}

	
	@Override
	public void run() {
		this.stopServer = false; // Comenzamos aceptando las peticiones y las gestionaremos mediante un thread para cada cliente.
		while(this.stopServer == false){
			boolean connectionOk = false;
			Socket socket = null;
			try {
				// Once stopServer closes the socket, accept throws, the message is printed and the
				// while test then ends the loop.
				socket = this.serverSocket.accept();
				connectionOk = true;
			} catch (IOException e) {
				System.err.println("Connection refused");
			}
			if(connectionOk){
				// The thread constructor registers the socket in state before start, so the count
				// read just below already includes this client.
				NFServerThread serverThread = new NFServerThread(socket, this.state);
				serverThread.start();
				int connNum = this.state.getNumberOfConnections();
				InetSocketAddress clientAddr = (InetSocketAddress) socket.getRemoteSocketAddress();
				
				System.out.println("New connection from " + clientAddr);
				System.out.println("Total connections = " + connNum);
			}
		}
		
	}


	/**
	 * Método que ejecuta el servidor de ficheros en este peer
	 */
	public static void serveFilesToClient(Socket socket) {
		// Obtener información del cliente
		InetSocketAddress clientAddr = (InetSocketAddress) socket.getRemoteSocketAddress();
		try {
			// Leer el mensaje de petición de fichero
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			// Serves any number of requests on one connection; the loop ends on EOFException when
			// the client closes, or on any other I/O error, unknown opcodes included.
			while(true){
				PeerMessage msgIn = PeerMessage.readMessageFromInputStream(dis);
				System.out.println("nfserver - " + msgIn.getOpcode());
				switch(msgIn.getOpcode()) {
					case PeerMessageOps.OPCODE_REQUEST_PEER_FILES:
						System.out.println("hemos llegado a nfserver");
						FileInfo[] archivos = NanoFiles.db.getFiles();
						// Sin ficheros no hay PEER_FILE con last: se responde PEER_FILES_ERROR
						if (archivos.length == 0) {
							new PeerMessage(PeerMessageOps.OPCODE_PEER_FILES_ERROR).writeMessageToOutputStream(dos);
						}
						for(int i = 0; i < archivos.length; i ++){
							PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_PEER_FILE);
							FileInfo archivo = archivos[i];
							System.out.println("Tenemos una lista de archivos de " + archivos.length);
							msgOut.setFileHash(archivo.fileHash);
							msgOut.setFileSize(archivo.fileSize);
							msgOut.setFilenameVal(archivo.fileName);
							msgOut.setLast(false);
							// Only the final entry carries last=true; with three files the flags
							// go false, false, true, and that last flag is what ends the client's
							// read loop.
							if(i == archivos.length - 1){
								msgOut.setLast(true);
								System.out.println("Hemos llegado al último archivo");
							}
							msgOut.writeMessageToOutputStream(dos);

						}
						break;
					case PeerMessageOps.OPCODE_REQUEST_PEER_DL:
						String subHash = msgIn.getFileHash();
						int chunkNum = msgIn.getChunkNum();

						// The request carries a hash substring, and data is served only for
						// exactly one match: zero matches give FILE_NOT_FOUND and several give
						// AMBIGUOUS.
						FileInfo[] files = FileInfo.lookupHashSubstring(NanoFiles.db.getFiles(), subHash);
						if(files.length == 0){
							PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_FILE_NOT_FOUND);
							msgOut.writeMessageToOutputStream(dos);
						}
						else if(files.length > 1){
							PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_AMBIGUOUS);
							msgOut.writeMessageToOutputStream(dos);
						}
						else{
							String path = NanoFiles.db.lookupFilePath(files[0].fileHash);
							try {
								// Usando el path, obtenemos el file chunk
								try(RandomAccessFile raf = new RandomAccessFile(path, "r")){
									// long arithmetic keeps offsets past 2 GiB from overflowing
									// int.
									long chunk = (long) chunkNum * NFConnector.CHUNK_SIZE;
									// Bytes left from the offset, capped at one chunk: for a
									// 100000-byte file, chunk 1 starts at 65536 and reads 100000 -
									// 65536 = 34464 bytes.
									int bytesALeer = (int) Math.min(NFConnector.CHUNK_SIZE, raf.length() - chunk);

									// Leemos el chunk y se lo enviamos al cliente através del DataOutputStream
									if (bytesALeer > 0) {
										byte[] datos = new byte[bytesALeer];
										raf.seek(chunk);                   
										raf.readFully(datos);
										PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_PEER_DL);
										msgOut.setFileData(datos);
										msgOut.writeMessageToOutputStream(dos);
									}
								}
							} catch (IOException e) {
								// A failure opening or reading the file reaches the client as
								// PEER_DL_ERROR rather than ending the connection; if writing this
								// reply fails, the outer handler takes over.
								PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_PEER_DL_ERROR);
								msgOut.writeMessageToOutputStream(dos);
							}								
						}
						break;
					default:
						// Opcodes that parse but aren't requests are logged, and the loop waits
						// for the next message.
						System.err.println("* [Servidor] Recibido opcode inesperado o inválido");
				}
			}				
		} catch (EOFException e){
			// Conexión cerrada por el cliente
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// In the finally block, so the client socket is closed however the loop ends.
				socket.close();
				System.out.println("nfserver - cerramos socket de cliente");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	} 
}
