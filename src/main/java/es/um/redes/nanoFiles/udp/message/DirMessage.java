package es.um.redes.nanoFiles.udp.message;

import es.um.redes.nanoFiles.util.FileInfo;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Clase que modela los mensajes del protocolo de comunicación entre los pares
 * y el directorio. Estos mensajes son intercambiados entre las clases
 * NFDirectoryServer y DirectoryConnector, y se codifican como texto en formato
 * "campo:valor".
 */
public class DirMessage {

	// Tamaño máximo del mensaje que se pueden enviar por el socket UDP
	public static final int PACKET_MAX_SIZE = 65507;

	// Delimitadores de campo y de fin de línea
	private static final char DELIMITER = ':'; // Define el delimitador
	private static final char END_LINE = '\n'; // Define el carácter de fin de línea

	// Nombres de los campos que aparecen en los mensajes
	private static final String FIELDNAME_OPERATION = "operation";
	private static final String FIELDNAME_PROTOCOL = "protocol";
	private static final String FIELDNAME_NICK = "nick";
	private static final String FIELDNAME_IP = "ip";
	private static final String FIELDNAME_PORT = "port";
	private static final String FIELDNAME_FILELIST = "filelist";
	private static final String FIELDNAME_PEERS="serverPeers";
	private static final String FIELDNAME_FILENAME="filename";
	private static final String FIELDNAME_FILEDATA="filedata";
	private static final String FIELDNAME_FILESIZE="filesize";
	private static final String FIELDNAME_FILEHASH="filehash";

	/**
	 * Nombre del campo que define el tipo de mensaje (su código de operación), que
	 * debe ser uno de los definidos en DirMessageOps.
	 */
	private String operation = DirMessageOps.OPERATION_INVALID;

	/** Identificador de protocolo usado en el mensaje ping */
	private String protocolId;

	/** Nick del usuario */
	private String nick;

	/** IP proporcionada por el usuario */
	private String ip;

	/** Puerto del servidor de ficheros de usuario */
	private int port;

	/** Lista de ficheros disponibles en el servidor de ficheros del usuario */
	private FileInfo[] fileList;

	/** Mapeo de nicks a direcciones de los servidores disponibles */
	private Map<String, InetSocketAddress> peerList;

	/** Nombre del fichero solicitado */
	private String filename;

	/** Contenido del fichero */
	private String filedata;

	/** Hash del fichero solicitado */
	private String fileHash;

	/** Tamaño del fichero */
	private long fileSize;

	/**
	 * Devuelve el código de operación del mensaje
	 * 
	 * @return El código de operación
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * Establece el código de operación del mensaje
	 * 
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * Define el identificador de protocolo del mensaje (transmitido en los
	 * mensajes ping)
	 * 
	 * @param protocolIdent El identificador de protocolo
	 */
	public void setProtocolID(String protocolIdent) {
		// The protocol identifier is only valid on ping messages; any other type throws.
		if (!operation.equals(DirMessageOps.OPERATION_PING)) {
			throw new RuntimeException(
					"DirMessage: setProtocolId called for message of unexpected type (" + operation + ")");
		}
		protocolId = protocolIdent;
	}

	/**
	 * Obtiene el identificador de protocolo del mensaje
	 * 
	 * @return El identificador de protocolo
	 */
	public String getProtocolId() {
		return protocolId;
	}

	/**
	 * Obtiene la lista de ficheros transmitida en el mensaje
	 * 
	 * @return La lista de ficheros
	 */
	public FileInfo[] getFileList() {
		return fileList;
	}

	/**
	 * Define la lista de ficheros, solo para mensajes "dirFilesList"
	 * 
	 * @param filelist La lista de ficheros
	 */
	public void setFileList(FileInfo[] filelist) {
		if (!operation.equals(DirMessageOps.OPERATION_DIRFILES)) {
			throw new RuntimeException(
					"DirMessage: setFileList called for message of unexpected type (" + operation + ")");
		}
		this.fileList = filelist;
	}

	/**
	 * Devuelve el nick del usuario en un mensaje
	 * 
	 * @return El nick del usuario
	 */
	public String getNick() {
		return nick;
	}

	/**
	 * Obtiene la IP proporcionada por el usuario en un mensaje
	 * 
	 * @return La IP del usuario
	 */
	public String getIP() {
		return ip;
	}

	/**
	 * Devuelve el puerto del servidor de ficheros de un usuario en un mensaje
	 * 
	 * @return El puerto del servidor de ficheros
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Define el nick del usuario
	 * 
	 * @param nick El nick del usuario
	 */
	public void setNick(String nick) {
		this.nick = nick;
	}

	/**
	 * Establece la IP proporcionada por el usuario
	 * 
	 * @param ip La IP del usuario
	 */
	public void setIP(String ip) {
		this.ip = ip;
	}

	/**
	 * Establece el puerto de un servidor de ficheros
	 * 
	 * @param port El puerto del servidor de ficheros
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Obtiene el map de peers de los servidores
	 * 
	 * @return El Map cuya key es el nick y su value su InetSocketAddress
	 */
	public Map<String, InetSocketAddress> getPeers() {
		return peerList;
	}

	/**
	 * Define los peers de los servidores
	 *
	 * @param peers El Map cuya key es el nick y su value su InetSocketAddress
	 */
	public void setPeers(Map<String, InetSocketAddress> peers) {
		this.peerList = peers;
	}

	/**
	 * Obtiene el nombre de fichero de la respuesta
	 * 
	 * @return El nombre del fichero en la respuesta
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * Establece el nombre de fichero de la respuesta
	 * 
	 * @param filename El nombre del fichero en la respuesta
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * Obtiene el contenido del fichero de la respuesta
	 * 
	 * @return El contenido del fichero en la respuesta
	 */
	public String getFiledata() {
		return filedata;
	}

	/**
	 * Establece el contenido del fichero de la respuesta
	 * 
	 * @param data El contenido del fichero en la respuesta
	 */
	public void setFiledata(String data) {
		this.filedata = data;
	}

	/**
	 * Obtiene el hash del fichero de la respuesta
	 * 
	 * @return El hash del fichero en la respuesta
	 */
	public String getHash() {
		return fileHash;
	}

	/**
	 * Establece el hash del fichero de la respuesta
	 * 
	 * @param h
	 */
	public void setHash(String h) {
		this.fileHash = h;
	}


	/**
	 * Método para obtener el tamaño del fichero solicitado
	 * @return El tamaño del fichero
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Método para establecer el tamaño del fichero
	 * @param fs El tamaño del fichero
	 */
	public void setFileSize(long fs) {
		this.fileSize = fs;
	}
	/**
	 * Constructor de mensajes "sin argumentos", tales como "ping" o
	 * "pingOk".
	 * 
	 * @see #DirMessage(String, String, String, int) para crear mensajes con todos
	 *      sus argumentos
	 * @param operation El código de operación del mensaje
	 */
	public DirMessage(String operation) {
		this.operation = operation;
	}

	/**
	 * Constructor de mensajes de registro, incluyendo todos sus argumentos
	 * 
	 * @param operation El código de operación del mensaje
	 * @param nick      El nick del usuario
	 * @param ip        El IP proporcionado por el usuario
	 * @param puerto    El puerto del servidor de ficheros del usuario
	 */
	public DirMessage(String operation, String nick, String ip, int puerto) {
		this(operation);
		this.nick = nick;
		this.ip = ip;
		this.port = puerto;
	}

	/**
	 * Constructor de mensajes con un único campo: el nick para "serve" y
	 * "stopServe", o el hash para "dirdl"
	 * 
	 * @param operation El código de operación del mensaje
	 * @param field     El valor del campo
	 */
	public DirMessage(String operation, String field) {
		this(operation);
		// What field means depends on the operation; for any other operation it is ignored.
		if (operation.equals(DirMessageOps.OPERATION_SERVE) || operation.equals(DirMessageOps.OPERATION_STOP_SERVE)) {
			this.nick = field;
		} else if (operation.equals(DirMessageOps.OPERATION_REQUEST_DIRDL)) {
			this.fileHash = field;
		}
	}

	/**
	 * Constructor de mensajes con lista de ficheros
	 * 
	 * @param operation El código de operación del mensaje
	 * @param filelist  La lista de ficheros
	 */
	public DirMessage(String operation, FileInfo[] filelist) {
		this(operation);
		this.fileList = filelist;
	}

	/**
	 * Constructor de mensajes con los datos de un fichero descargado
	 * 
	 * @param operation El código de operación del mensaje
	 *
	 */
	public DirMessage(String operation, String filename, String data, long size, String hash) {
		this(operation);

		this.filename = filename;
		this.filedata = data;
		this.fileSize = size;
		this.fileHash = hash;

	}

	/**
	 * Crea un mensaje a partir de una cadena recibida por el socket UDP.
	 * 
	 * @param message La cadena recibida
	 * @return El mensaje contenido en la cadena
	 */
	public static DirMessage fromString(String message) {
		// Los mensajes intercambiados son cadenas de texto codificadas siguiendo el
		// formato campo:valor
		// Para convertir la cadena recibida en un objeto DirMessage, la dividiremos
		// para obtener un array de String,
		// cada uno con el formato campo:valor, y después extraeremos el nombre del
		// campo y el valor
		// para asignarlo al atributo correspondiente del nuevo objeto DirMessage.
		String[] lines = message.split(END_LINE + "");
		DirMessage m = null;
		for (String line : lines) {
			int idx = line.indexOf(DELIMITER); // Posición del delimitador
			if (idx < 0) {
				continue;
			}
			String fieldName = line.substring(0, idx); // Nombre del campo

			// trim also strips a trailing '\r' when lines end in "\r\n".
			String value = line.substring(idx + 1).trim(); // Valor del campo (sin espacios)

			// Fields before the operation line are ignored, because no message exists yet to hold
			// them.
			if (m == null && !fieldName.equals(FIELDNAME_OPERATION)) {
				continue;
			}

			try {
				switch (fieldName) {
				// En función del nombre del campo, asignar el valor correspondiente en el
				// objeto DirMessage
				case FIELDNAME_OPERATION:
					// A second operation line starts a new message and drops the fields read so
					// far.
					m = new DirMessage(value);
					break;
				case FIELDNAME_PROTOCOL:
					m.setProtocolID(value);
					break;
				case FIELDNAME_NICK:
					m.setNick(value);
					break;
				case FIELDNAME_IP:
					m.setIP(value);
					break;
				case FIELDNAME_PORT:
					m.setPort(Integer.parseInt(value));
					break;
				case FIELDNAME_FILELIST:
				 // Entries are comma-separated, each as name:size:hash:path, matching toString.
				 // For example, "a.txt:12:ab12:/p/a.txt" gives name a.txt, size 12, hash ab12.
				 // Entries with fewer than four parts are skipped, and the array is trimmed to the
				 // number kept.
				 String[] archivos = value.split(",");
				 FileInfo[] listaArchivos = new FileInfo[archivos.length];
				 int nArchivos = 0;
				 for(int i=0; i<archivos.length; i++){
				 	String[] atributos = archivos[i].split(":");
				 	if (atributos.length < 4) {
				 		continue;
				 	}
				 	FileInfo archivo = new FileInfo(atributos[2], atributos[0], Long.parseLong(atributos[1]), atributos[3]);
				 	listaArchivos[nArchivos++] = archivo;
				 }
				 // setFileList throws unless the operation is dirFilesList; the catch below
				 // reports it.
				 m.setFileList(Arrays.copyOf(listaArchivos, nArchivos));
				 break;
				case FIELDNAME_PEERS:
					Map<String, InetSocketAddress> peersList = new LinkedHashMap<>();
					String[] peers = value.split(",");
					// "".split(",") returns one empty string, not an empty array, so a blank value
					// gives an empty map.
					if(peers.length == 0 || peers[0].isBlank()){
						m.setPeers(peersList);
						break;
					}
					for(String p: peers){
						System.out.println("p: "+p);
						// Each entry is nick:host:port; entries with fewer than three parts are
						// skipped.
						String[] partes = p.split(":");
						if (partes.length < 3) {
							continue;
						}
						peersList.put(partes[0], new InetSocketAddress(partes[1], Integer.parseInt(partes[2])));
					}
					m.setPeers(peersList);
					break;
				case FIELDNAME_FILENAME:
					m.setFilename(value);
					break;
				case FIELDNAME_FILEDATA:
					m.setFiledata(value);
					break;

				case FIELDNAME_FILESIZE:
					m.setFileSize(Long.parseLong(value));
					break;
				case FIELDNAME_FILEHASH:
					m.setHash(value);
					break;
				default:
					System.err.println("DirMessage.fromString - message with unknown field name " + fieldName);
					System.err.println("Message was:\n" + message);
				}
			} catch (RuntimeException e) {
				System.err.println("DirMessage.fromString - invalid value for field " + fieldName + ": " + e.getMessage());
			}
		}

		// A text with no operation line gives an invalid_operation message, so callers never get
		// null.
		if (m == null) {
			m = new DirMessage(DirMessageOps.OPERATION_INVALID);
		}

		return m;
	}

	/**
	 * Método que devuelve una cadena lista para ser enviada por el socket, a partir
	 * del contenido del objeto mensaje, terminada con una línea vacía.
	 * 
	 * @return La cadena que se puede enviar por el socket
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The operation line always goes first, since fromString ignores anything before it.
		sb.append(FIELDNAME_OPERATION + DELIMITER + this.operation + END_LINE);
		switch (operation) {
			case DirMessageOps.OPERATION_PING:
				sb.append(FIELDNAME_PROTOCOL + DELIMITER + "123456789A" + END_LINE);
				break;
			case DirMessageOps.OPERATION_DIRFILES:
				// This line has no END_LINE of its own; the final END_LINE closes it.
				sb.append(FIELDNAME_FILELIST + DELIMITER);
				for (int i = 0; i < fileList.length; i++) {
					FileInfo f = fileList[i];
					sb.append(f.fileName + DELIMITER + f.fileSize + DELIMITER + f.fileHash + DELIMITER + f.filePath);
					if (i < fileList.length - 1) {
						sb.append(',');
					}
				}

				break;
			// Both operations write nick, ip and port. A stopServe built with the two-argument
			// constructor therefore writes ip as null and port as 0.
			case DirMessageOps.OPERATION_SERVE:
			case DirMessageOps.OPERATION_STOP_SERVE:
				sb.append(FIELDNAME_NICK + DELIMITER + this.nick + END_LINE);
				sb.append(FIELDNAME_IP + DELIMITER + ip + END_LINE);
				sb.append(FIELDNAME_PORT + DELIMITER + port + END_LINE);
				break;
			case DirMessageOps.OPERATION_SERVER_PEERS:
				sb.append(FIELDNAME_PEERS + DELIMITER);
				int nPeers = 0;
				for (String nick : peerList.keySet()) {

					// getHostString gives the name or literal without a reverse DNS lookup.
					sb.append(nick + DELIMITER + peerList.get(nick).getHostString() + DELIMITER + peerList.get(nick).getPort());
					if (nPeers++ < peerList.size()) {
						sb.append(',');
					}
				}

				break;
			case DirMessageOps.OPERATION_DIRDL:
				sb.append(FIELDNAME_FILENAME + DELIMITER + filename + END_LINE);
				sb.append(FIELDNAME_FILEDATA + DELIMITER + filedata + END_LINE);
				sb.append(FIELDNAME_FILESIZE + DELIMITER + fileSize + END_LINE);
				sb.append(FIELDNAME_FILEHASH + DELIMITER + fileHash + END_LINE);
				break;
				
			case DirMessageOps.OPERATION_REQUEST_DIRDL:
				sb.append(FIELDNAME_FILEHASH + DELIMITER + fileHash + END_LINE);
				break;

			// Operations without fields (pingOk, dirfiles, peers, and others) send only the
			// operation line.
			default:
		}
		// The empty line marks the end of the message.
		sb.append(END_LINE);

		return sb.toString();
	}

}
