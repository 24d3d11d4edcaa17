package es.um.redes.nanoFiles.tcp.message;

import java.util.Map;
import java.util.TreeMap;

/**
 * Clase para representar los tipos de mensajes definidos en el protocolo de
 * comunicación entre clientes para el intercambio de ficheros.
 *
 */
public class PeerMessageOps {

    //Nombres de todos los tipos de mensajes posibles
    public static final byte OPCODE_INVALID_CODE = 0;
    /**
     * These values are the first byte of every message on the wire. Changing one breaks
     * communication with peers that use the old value.
     */
    public static final byte OPCODE_REQUEST_PEER_FILES = 1;
    public static final byte OPCODE_PEER_FILE = 2;
    public static final byte OPCODE_PEER_FILES_ERROR = 3;
    public static final byte OPCODE_REQUEST_PEER_DL = 4;
    public static final byte OPCODE_FILE_NOT_FOUND = 5;
    public static final byte OPCODE_AMBIGUOUS = 6;
    public static final byte OPCODE_PEER_DL = 7;
    public static final byte OPCODE_PEER_DL_ERROR = 8;

    /* Todos los opcodes válidos en un array */
    private static final Byte[] _valid_opcodes = {OPCODE_INVALID_CODE, OPCODE_REQUEST_PEER_FILES, OPCODE_PEER_FILE,OPCODE_PEER_FILES_ERROR,OPCODE_REQUEST_PEER_DL,OPCODE_FILE_NOT_FOUND,OPCODE_AMBIGUOUS,OPCODE_PEER_DL,OPCODE_PEER_DL_ERROR};
    /* Todos los nombres de mensajes en un array (mismo orden que opcodes) */
    private static final String[] _valid_operations_str = {"INVALID_OPCODE", "REQUEST_PEER_FILES", "PEER_FILE","PEER_FILES_ERROR","REQUEST_PEER_DL","FILE_NOT_FOUND","FILE_AMBIGUOUS","PEER_DL","PEER_DL_ERROR"};
    
    /* Nombre de operación <--> Código de operación */
    private static Map<String, Byte> _operation_to_opcode = new TreeMap<String, Byte>();
    /* Código de operación <--> Nombre de operación */
    private static Map<Byte, String> _opcode_to_operation = new TreeMap<Byte, String>();

    static {
        // Names and opcodes are paired by index, so both arrays must stay the same length and
        // order. Names are stored lowercased, which makes name lookup case-insensitive.
        for (int i = 0; i < _valid_operations_str.length; ++i) {
            _operation_to_opcode.put(_valid_operations_str[i].toLowerCase(), _valid_opcodes[i]);
            _opcode_to_operation.put(_valid_opcodes[i], _valid_operations_str[i]);
        }
    }

    // Obtiene el operation code del tipo de mensaje cuya operación es "opStr"
    // Devuelve el opcode
    protected static byte operationToOpcode(String opStr) {
        // An unknown name maps to OPCODE_INVALID_CODE.
        return _operation_to_opcode.getOrDefault(opStr.toLowerCase(), OPCODE_INVALID_CODE);
    }

    // Obtiene el tipo de mensaje a partir del opcode de dicho mensaje
    // Devuelve el tipo de mensaje
    public static String opcodeToOperation(byte opcode) {
        // An unknown opcode yields null, which prints as "null".
        return _opcode_to_operation.get(opcode);
    }
}
