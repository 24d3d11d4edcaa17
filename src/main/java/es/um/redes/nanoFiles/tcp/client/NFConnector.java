/*
 * Client side of the peer file exchange: opens one TCP connection to a peer's file server and runs
 * request and reply exchanges over it with PeerMessage. The constructor creates the socket and the
 * two data streams that getFileList, downloadChunk and test share, so those calls must come before
 * close, and test closes the socket itself when it finishes. Each request is written and its reply
 * read on the calling thread, so calls on one connector must not overlap or their messages would
 * interleave on the shared streams.
 */
package es.um.redes.nanoFiles.tcp.client;

import es.um.redes.nanoFiles.tcp.message.PeerMessage;
import es.um.redes.nanoFiles.tcp.message.PeerMessageOps;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class NFConnector {
    private Socket socket;
    private InetSocketAddress serverAddr;
    /**
     * Chunk size shared with the server: chunk n covers bytes n*CHUNK_SIZE up to (n+1)*CHUNK_SIZE,
     * and PeerMessage rejects PEER_DL payloads larger than this.
     */
    public static final int CHUNK_SIZE = 65536; // 64 KiB
    private DataInputStream dis;
    private DataOutputStream dos;

	public NFConnector(InetSocketAddress fserverAddr) throws UnknownHostException, IOException {
		serverAddr = fserverAddr;
        try {
            // Connects at once; a refused or unreachable peer is printed and rethrown, so no
            // connector is built without a connected socket.
            socket = new Socket(fserverAddr.getAddress(), fserverAddr.getPort());            
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // Built once and reused by every exchange, so message framing depends on each call reading
        // exactly one full reply per request.
        dis = new DataInputStream(socket.getInputStream());
        dos = new DataOutputStream(socket.getOutputStream());
	}

	public void close() {
        try {
            // Closing the socket also closes the streams taken from it, so the connector can't
            // send or receive afterwards.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	public void test() {
        try {
            // Sends one REQUEST_PEER_FILES and prints only the first reply; any further PEER_FILE
            // entries of a longer list stay unread.
            PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_REQUEST_PEER_FILES);
            msgOut.writeMessageToOutputStream(dos);
            
            System.out.println("sent " + PeerMessageOps.opcodeToOperation(msgOut.getOpcode()));

            PeerMessage msgIn = PeerMessage.readMessageFromInputStream(dis);
            System.out.println("received " + msgIn.getOpcode() + " " + PeerMessageOps.opcodeToOperation(msgIn.getOpcode()));
            System.out.println("(" + new SimpleDateFormat("HH:mm:ss:SS").format(new Date()));

            if (msgIn.getOpcode() == PeerMessageOps.OPCODE_PEER_FILE){
                System.out.println("file content: ");
                System.out.println("last = " + msgIn.getLast());
                System.out.println("fileSize = " + msgIn.getFileSize());
                System.out.println("hash = " + msgIn.getFileHash());
                System.out.println("long = " + msgIn.getFilenameLong());
                System.out.println("val = " + msgIn.getFilenameVal());
            }
            // Closes the connection, so this connector can't be used again after test.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}

	/**
	 * The server answers REQUEST_PEER_FILES with one PEER_FILE per file, the final one flagged
	 * last. Returns null if the first reply has another opcode, such as PEER_FILES_ERROR for an
	 * empty share, or on any I/O error.
	 */
	public FileInfo[] getFileList() {
        try{
            LinkedList<FileInfo> filelist = new LinkedList<>();
            // Enviar mensaje para pedir la lista de ficheros
            PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_REQUEST_PEER_FILES);
            msgOut.writeMessageToOutputStream(dos);

            System.out.println("gfl enviado");

            //Recibir la lista de ficheros del servidor
            PeerMessage msgIn = PeerMessage.readMessageFromInputStream(dis);

            System.out.println("gfl leido");

            if (msgIn.getOpcode() == PeerMessageOps.OPCODE_PEER_FILE){
                boolean last = false;
                // Si el último elemento de la lista no ha llegado, seguimos leyendo ficheros
                while(last == false){
                    // Obtener info de fichero
                    long size = msgIn.getFileSize();
                    String hash = msgIn.getFileHash();
                    String name = msgIn.getFilenameVal();
                    FileInfo file = new FileInfo(hash, name, size, null);
                    filelist.add(file);
                    last = msgIn.getLast();
                    
                    // Leer siguiente fichero (Si lo hay)
                    System.out.println("Tenemos otro archivo, last = " + last);
                    // Reads the next entry only while last is false; three files arrive flagged
                    // false, false, true, so the loop adds three FileInfo entries and then exits.
                    if(!last){
                        msgIn = PeerMessage.readMessageFromInputStream(dis);
                    }
                }
                System.out.println("Nos vamos de gfl");
                return filelist.toArray(new FileInfo[0]);
            }         
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
	}

	/**
	 * Asks for chunk chunkNum of the single file whose hash contains hash and writes it into raf,
	 * which must be open for writing. Returns true only on PEER_DL; FILE_NOT_FOUND and AMBIGUOUS
	 * print a reason, while PEER_DL_ERROR or an I/O error just gives false.
	 */
	public boolean downloadChunk(String hash, int chunkNum, RandomAccessFile raf) {
        boolean success = false;

        try {
            PeerMessage msgOut = new PeerMessage(PeerMessageOps.OPCODE_REQUEST_PEER_DL);
            msgOut.setFileHash(hash);
            msgOut.setChunkNum(chunkNum);
            msgOut.writeMessageToOutputStream(dos);

            PeerMessage msgIn = PeerMessage.readMessageFromInputStream(dis);

            if(msgIn.getOpcode() == PeerMessageOps.OPCODE_PEER_DL){
                // Guardar los datos a través del file descriptor en la posición correspondiente al chunk
                byte[] datos = msgIn.getFileData();
                // Cast to long before multiplying: chunk 40000 lands at offset 2621440000, beyond
                // int range. Seeking by position lets chunks be written in any order, and the last
                // chunk may be shorter than CHUNK_SIZE.
                raf.seek((long) chunkNum * NFConnector.CHUNK_SIZE);
                raf.write(datos);
                success = true;
            }
            else if(msgIn.getOpcode() == PeerMessageOps.OPCODE_AMBIGUOUS){
                System.err.println("More than one file exists with this hash substring");
            }
            else if(msgIn.getOpcode() == PeerMessageOps.OPCODE_FILE_NOT_FOUND){
                System.err.println("No file matches the hash substring");
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
	}

	public InetSocketAddress getServerAddr() {
		return serverAddr;
	}

}
