package es.um.redes.nanoFiles.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;

/**
 * Base de datos de los ficheros de una carpeta compartida: un FileInfo por
 * cada fichero regular, con el SHA-1 de su contenido (40 caracteres hex).
 */
public class FileDatabase {
	private FileInfo[] files;

	/**
	 * Crea la carpeta si no existe todavía (vacía)
	 */
	public FileDatabase(String sharedFolder) throws IOException {
		File folder = new File(sharedFolder);
		// An existing folder is kept as is; listFiles returns null if the path is not a readable
		// directory.
		folder.mkdirs();
		ArrayList<FileInfo> list = new ArrayList<>();
		File[] entries = folder.listFiles();
		if (entries == null) {
			throw new IOException("Cannot read shared folder " + sharedFolder);
		}
		for (File f : entries) {
			// Only regular files directly in the folder; subfolders are not descended.
			if (f.isFile()) {
				// Size and hash are taken now; later changes on disk are not reflected.
				list.add(new FileInfo(computeFileHash(f), f.getName(), f.length(), f.getPath()));
			}
		}
		files = list.toArray(new FileInfo[0]);
	}

	public FileInfo[] getFiles() {
		return files;
	}

	/**
	 * Ruta del fichero con exactamente ese hash, o null si no hay ninguno
	 */
	public String lookupFilePath(String hash) {
		for (FileInfo f : files) {
			if (f.fileHash.equals(hash)) {
				return f.filePath;
			}
		}
		return null;
	}

	private static String computeFileHash(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
			// The 20-byte digest becomes 40 lowercase hex characters.
			return HexFormat.of().formatHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
