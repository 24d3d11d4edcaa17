/*
 * Starts the directory server over the shared folder given as the first argument, or over the
 * peer's default folder name when no argument is given.
 */
package es.um.redes.nanoFiles.application;

import es.um.redes.nanoFiles.udp.server.NFDirectoryServer;

import java.io.IOException;

/**
 * Programa directorio: java ... Directory [sharedFolder]
 */
public class Directory {
	public static void main(String[] args) throws IOException {
		String folder = args.length > 0 ? args[0] : NanoFiles.DEFAULT_SHARED_DIRNAME;
		new NFDirectoryServer(folder).run();
	}
}
