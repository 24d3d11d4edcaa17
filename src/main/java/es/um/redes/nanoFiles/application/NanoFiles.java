package es.um.redes.nanoFiles.application;

import es.um.redes.nanoFiles.util.FileDatabase;

public class NanoFiles {
	/**
	 * Ficheros compartidos por este peer (los sirve NFServer)
	 */
	public static FileDatabase db;
	/**
	 * Nick con el que este peer se registra en el directorio
	 */
	public static String peerNickname;
}
