/*
 * Wire format of the peer protocol: one mutable PeerMessage carries the fields of every message
 * type, and the opcode decides which of them matter. writeMessageToOutputStream emits the opcode
 * byte followed by that opcode's fields in the layout listed below, and readMessageFromInputStream
 * parses the same layout back, so the two switch statements must stay in step field by field.
 * Fields belonging to other opcodes are ignored on write and left at their defaults on read. Both
 * sides encode strings with the platform default charset, so lengths on the wire are byte counts,
 * not character counts.
 */
package es.um.redes.nanoFiles.tcp.message;

import es.um.redes.nanoFiles.tcp.client.NFConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
Formato de los mensajes (el primer byte es siempre el OPCODE):

  1 REQUEST_PEER_FILES : OPCODE
  2 PEER_FILE          : OPCODE | LAST (1 byte) | FILESIZE (8 bytes) | HASH (40 bytes) | NAME-SIZE (1 byte) | NAME
  3 PEER_FILES_ERROR   : OPCODE
  4 REQUEST_PEER_DL    : OPCODE | HASH-SIZE (1 byte) | HASH | CHUNK NUM (4 bytes)
  5 FILE_NOT_FOUND     : OPCODE
  6 FILE_AMBIGUOUS     : OPCODE
  7 PEER_DL            : OPCODE | DATA-SIZE (4 bytes) | FILE DATA
  8 PEER_DL_ERROR      : OPCODE

// REQUEST_Z = operación que se le pide al servidor
// Z_ERROR = el servidor no pudo hacer la operación
// Z = el servidor responde con la información pedida 

*/

public class PeerMessage {

  /**
   * PEER_FILE carries the hash as exactly this many bytes with no length prefix; a hash encoding
   * to any other length would shift every following field for the reader.
   */
  public static final byte HASH_LENGTH = 40;

  
  /**
   * First byte of every message; both switches use it to choose which fields follow.
   */
  private byte opcode;
  
  //PEER_FILE
  private boolean last;
  private long fileSize;
  private String fileHash; // 40 bytes
  private byte filenameLong;
  private String filenameVal;

  //PEER_DL
  private byte[] fileData;

  //REQUEST_PEER_DL.
  private int chunkNum; // 4 bytes

  /**
   * Opcode 0 is OPCODE_INVALID_CODE, which neither switch handles: reading it throws, and writing
   * it sends only that byte.
   */
  public PeerMessage() {
    opcode = 0;
  }
  
  /**
   * Construye un mensaje de tipo PeerMessage con el opcode especificado
   * 
   * @param op 
   *          Opcode del mensaje
   */
  public PeerMessage(byte op) {
    opcode = op;
  }

  public byte getOpcode() {
    return opcode;
  }

  public boolean isLast() {
    return last;
  }

  public void setLast(boolean last) {
    this.last = last;
  }

  /**
   * Returns the same field as isLast.
   */
  public boolean getLast() {
    return this.last;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public String getFileHash() {
    return fileHash;
  }

  public void setFileHash(String fileHash) {
    this.fileHash = fileHash;
  }

  public byte getFilenameLong() {
    return this.filenameLong;
  }

  public void setFilenameLong(byte filenameLong) {
    this.filenameLong = filenameLong;
  }

  public String getFilenameVal() {
    return filenameVal;
  }

  /**
   * Also sets filenameLong from the encoded byte count, and that count is the length byte sent on
   * the wire. Names must therefore encode to at most 255 bytes.
   */
  public void setFilenameVal(String filenameVal) {
    this.filenameLong = (byte) filenameVal.getBytes().length;
    this.filenameVal = filenameVal;
  }

  public byte[] getFileData() {
    return fileData;
  }

  public void setFileData(byte[] fileData) {
    this.fileData = fileData;
  }

  public int getChunkNum() {
    return chunkNum;
  }

  public void setChunkNum(int chunkNum) {
    this.chunkNum = chunkNum;
  }

  /**
   * Blocks until a whole message has arrived, reading the opcode and then only that opcode's
   * fields. End of stream before or inside a message raises EOFException; an unknown opcode or an
   * out-of-range PEER_DL size raises IOException.
   */
  public static PeerMessage readMessageFromInputStream(DataInputStream dis) throws IOException {
  byte opcode;

    PeerMessage message;
    opcode = dis.readByte();
    message = new PeerMessage(opcode);
    

    switch (opcode) {
        case PeerMessageOps.OPCODE_REQUEST_PEER_FILES:
            break;

        case PeerMessageOps.OPCODE_PEER_FILE:
            boolean last = false;
            // Only the value 1 means last; any other byte reads as false, matching the writer,
            // which sends 0 or 1.
            byte lastVal = dis.readByte();
            if (lastVal == 1){
              System.out.println("rmfis - last = " + last);
              last = true;
            }
            long fileSize = dis.readLong();
            byte[] fileHash = new byte[HASH_LENGTH];
            dis.readFully(fileHash);
            // Read unsigned so names of 128 to 255 bytes keep their length: the byte 0xC8 gives
            // 200, not -56.
            int filenameLen = dis.readUnsignedByte();
            byte[] filenameVal = new byte[filenameLen];
            dis.readFully(filenameVal);
            message.setLast(last);
            message.setFileSize(fileSize);
            message.setFileHash(new String(fileHash));
            message.setFilenameLong((byte) filenameLen);
            message.setFilenameVal(new String(filenameVal));

            break;

        case PeerMessageOps.OPCODE_PEER_FILES_ERROR:
            break;

        case PeerMessageOps.OPCODE_REQUEST_PEER_DL:
            // Unlike PEER_FILE, the hash here may be a substring of any length up to 255 bytes, so
            // it carries a length prefix.
            int longitudSubHash = dis.readUnsignedByte();
            byte[] subHash = new byte[longitudSubHash];
            dis.readFully(subHash);
            message.setFileHash(new String(subHash));
            message.setChunkNum(dis.readInt());
            break;

        case PeerMessageOps.OPCODE_FILE_NOT_FOUND:
            break;

        case PeerMessageOps.OPCODE_AMBIGUOUS:
            break;

        case PeerMessageOps.OPCODE_PEER_DL:
            int length = dis.readInt();
            // Bounds the allocation: sizes from 0 to CHUNK_SIZE are accepted, while -1 or 70000
            // fail before any array is created.
            if (length < 0 || length > NFConnector.CHUNK_SIZE) {
              throw new IOException("Invalid PEER_DL data size: " + length);
            }
            byte[] datos = new byte[length];
            dis.readFully(datos);
            message.setFileData(datos);
            break;

        case PeerMessageOps.OPCODE_PEER_DL_ERROR:
            break;

        default:
            System.err.println("PeerMessage.readMessageFromInputStream doesn't know how to parse this message opcode: "+PeerMessageOps.opcodeToOperation(opcode));
            throw new IOException("Unknown message opcode: " + opcode);
    }
    return message;
  }

  /**
   * Writes the opcode, then that opcode's fields, without flushing. The fields must be set first:
   * fileHash and filenameVal for PEER_FILE, fileHash for REQUEST_PEER_DL, fileData for PEER_DL; a
   * null one throws NullPointerException partway through the message.
   */
  public void writeMessageToOutputStream(DataOutputStream dos) throws IOException {
    dos.writeByte(opcode);
    System.out.println(opcode);
    switch (opcode) {
        case PeerMessageOps.OPCODE_REQUEST_PEER_FILES:
            break;

        case PeerMessageOps.OPCODE_PEER_FILE:
            byte lastVal = 0;
            if (last) {
              lastVal = 1;
            }
            dos.writeByte(lastVal);
            dos.writeLong(fileSize);
            dos.write(fileHash.getBytes());
            // write(int) sends only the low 8 bits, which the reader turns back into 0 to 255 with
            // readUnsignedByte.
            dos.write(filenameLong);
            dos.write(filenameVal.getBytes());
            break;

        case PeerMessageOps.OPCODE_PEER_FILES_ERROR:
            break;

        case PeerMessageOps.OPCODE_REQUEST_PEER_DL:
            byte[] hash = fileHash.getBytes();
            // The encoded byte count tells the reader how many hash bytes come before the 4-byte
            // chunk number.
            dos.writeByte((byte) hash.length);
            dos.write(hash);
            dos.writeInt(chunkNum);
            break;

        case PeerMessageOps.OPCODE_FILE_NOT_FOUND:
            break;

        case PeerMessageOps.OPCODE_AMBIGUOUS:
            break;

        case PeerMessageOps.OPCODE_PEER_DL:
            // The length goes first so the reader can allocate and readFully exactly that many
            // bytes; payloads over CHUNK_SIZE are refused on read.
            dos.writeInt(fileData.length);
            dos.write(fileData);
            break;

        case PeerMessageOps.OPCODE_PEER_DL_ERROR:
            break;

        default:
            // For an unrecognised opcode only the opcode byte has gone out, and the receiving
            // reader throws on it.
            System.err.println("PeerMessage.writeMessageToOutputStream found unexpected message opcode " + opcode + "("+PeerMessageOps.opcodeToOperation(opcode)+")");
    }
  }
}
