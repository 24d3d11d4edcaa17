/*
 * Operation codes for directory messages: DirMessage.toString picks the extra fields to write from
 * these values, and DirectoryConnector compares replies against them with equals.
 */
package es.um.redes.nanoFiles.udp.message;

/**
 * Values of the operation field. They are compared exactly and case-sensitively.
 */
public class DirMessageOps {
	/**
	 * Possible operation values
	 */
	//InfoMessage
	public static final String OPERATION_INVALID = "invalid_operation";
	/**
	 * A ping message gets a protocol line from toString, and setProtocolID throws for any other
	 * operation.
	 */
	public static final String OPERATION_PING = "ping";
	public static final String OPERATION_PING_OK = "pingOk";
	public static final String OPERATION_PING_BAD = "pingBad";
	//FilesListMessage
	public static final String OPERATION_REQUEST_DIRFILES = "dirfiles";
	/**
	 * setFileList throws unless the operation equals this value.
	 */
	public static final String OPERATION_DIRFILES = "dirFilesList";
	// ServeMessage
	public static final String OPERATION_SERVE = "serve";
	public static final String OPERATION_SERVE_OK = "activateServeOk";
	public static final String OPERATION_SERVE_ERROR = "activateServeError";
	// ServerPeerMessage
	public static final String OPERATION_REQUEST_SERVER_PEERS = "peers";
	public static final String OPERATION_SERVER_PEERS = "serverPeers";
	//Unserve
	public static final String OPERATION_STOP_SERVE = "stopServe";
	public static final String OPERATION_STOP_SERVE_OK = "stopServeOk";
	public static final String OPERATION_STOP_SERVE_ERROR = "stopServeError";
	// DownLoad Files
	public static final String OPERATION_REQUEST_DIRDL = "dirdl";
	/**
	 * downloadFileFromDirectory returns null for this reply and for fileAmbiguous, which carry no
	 * filedata to decode.
	 */
	public static final String OPERATION_FILE_NOT_FOUND = "fileNotFound";
	public static final String OPERATION_FILE_AMBIGUOUS = "fileAmbiguous";
	/**
	 * toString writes filename, filedata, filesize and filehash lines for this reply.
	 */
	public static final String OPERATION_DIRDL = "dirdlData";
}
