package es.um.redes.nanoFiles.util;

import java.util.ArrayList;

/**
 * Información de un fichero compartido: hash (SHA-1 en hexadecimal), nombre,
 * tamaño y ruta local.
 */
public class FileInfo {
	public String fileHash;
	public String fileName;
	public long fileSize;
	public String filePath;

	public FileInfo(String hash, String name, long size, String path) {
		this.fileHash = hash;
		this.fileName = name;
		this.fileSize = size;
		this.filePath = path;
	}

	/**
	 * Devuelve los ficheros cuyo hash contiene la subcadena dada
	 */
	public static FileInfo[] lookupHashSubstring(FileInfo[] files, String hashSubstring) {
		ArrayList<FileInfo> found = new ArrayList<>();
		for (FileInfo f : files) {
			if (f.fileHash.contains(hashSubstring)) {
				found.add(f);
			}
		}
		return found.toArray(new FileInfo[0]);
	}
}
