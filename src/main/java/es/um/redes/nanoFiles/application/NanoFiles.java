/*
 * Command-line peer for the file-sharing network. Three flags run one-off UDP or TCP self-tests;
 * any other first argument is taken as the nickname. With a nickname, main scans the shared
 * folder, creates a DirectoryConnector and sends each line of standard input to processCommand
 * until end of input or "quit". The static db, peerNickname, directory and fileServer are set in
 * main and read by every command, so main must run before processCommand. "serve" starts an
 * NFServer on its own thread and registers its port; "download" splits a file's chunks among the
 * peers that hold it.
 */
package es.um.redes.nanoFiles.application;

import es.um.redes.nanoFiles.tcp.client.NFConnector;
import es.um.redes.nanoFiles.tcp.server.NFServer;
import es.um.redes.nanoFiles.udp.client.DirectoryConnector;
import es.um.redes.nanoFiles.udp.client.DirectoryConnector.DownloadedFile;
import es.um.redes.nanoFiles.util.FileDatabase;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * Programa peer: java ... NanoFiles <nickname> [directoryHost], y lee comandos
 * de la entrada estándar, uno por línea.
 */
public class NanoFiles {
	/**
	 * Relative to the working directory; Directory also uses it as its default, and downloaded
	 * files are saved into it.
	 */
	public static final String DEFAULT_SHARED_DIRNAME = "nf-shared";
	private static final String DEFAULT_DIRECTORY_HOSTNAME = "localhost";

	/**
	 * Ficheros compartidos por este peer (los sirve NFServer)
	 */
	public static FileDatabase db;
	/**
	 * Nick con el que este peer se registra en el directorio
	 */
	public static String peerNickname;

	private static DirectoryConnector directory;
	/**
	 * Servidor de ficheros en segundo plano, null si no estamos sirviendo
	 */
	private static NFServer fileServer;

	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.out.println("Usage: NanoFiles <nickname> [directoryHost]");
			System.out.println("       NanoFiles -testudp [directoryHost] | -testtcpserver | -testtcpclient [peerHost]");
			return;
		}
		// The second argument is the directory host, or the peer host for -testtcpclient; it
		// defaults to localhost.
		String host = args.length > 1 ? args[1] : DEFAULT_DIRECTORY_HOSTNAME;
		// The flags are checked before the nickname, so a peer cannot be named like one of them.
		switch (args[0]) {
		case "-testudp":
			DirectoryConnector dc = new DirectoryConnector(host);
			System.out.println("testSendAndReceive " + (dc.testSendAndReceive() ? "passed" : "failed"));
			System.out.println("pingDirectoryRaw " + (dc.pingDirectoryRaw() ? "passed" : "failed"));
			return;
		case "-testtcpserver":
			new NFServer().test();
			return;
		case "-testtcpclient":
			new NFConnector(new InetSocketAddress(host, NFServer.PORT)).test();
			return;
		}
		// The shared folder is scanned only here; main does not rebuild db afterwards.
		db = new FileDatabase(DEFAULT_SHARED_DIRNAME);
		peerNickname = args[0];
		directory = new DirectoryConnector(host);
		System.out.println("Welcome " + peerNickname + ", sharing " + db.getFiles().length + " files");
		printCommands();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Splitting the trimmed line on runs of whitespace turns an empty line into the single
		// token "", which reaches the default case and prints the command list.
		while ((line = in.readLine()) != null && processCommand(line.trim().split("\\s+"))) {
		}
		// Unregistering is attempted only if this peer started a server.
		if (fileServer != null) {
			stopServer();
		}
		// Las conexiones de otros peers a nuestro servidor no impiden terminar
		System.exit(0);
	}

	private static void printCommands() {
		System.out.println("Commands: ping | filelist | peers | serve | stopserver | search <hashSubstring>"
				+ " | download <hashSubstring> <localName> | dirdl <hashSubstring> | quit");
	}

	/**
	 * Ejecuta un comando del shell; devuelve false cuando hay que terminar
	 */
	private static boolean processCommand(String[] cmd) {
		// The number of tokens each command needs, counting the command itself: 3 for download, 2
		// for search and dirdl, 1 otherwise; "download ab" has 2 tokens, so it only prints the
		// command list.
		int needed = cmd[0].equals("download") ? 3 : cmd[0].equals("search") || cmd[0].equals("dirdl") ? 2 : 1;
		if (cmd.length < needed) {
			printCommands();
			return true;
		}
		// An IOException from any command is printed and the shell keeps reading, because true is
		// still returned.
		try {
			switch (cmd[0]) {
			case "ping":
				System.out.println(directory.pingDirectory() ? "Directory answered ping" : "Directory refused ping");
				break;
			case "filelist":
				for (FileInfo f : directory.getFileList()) {
					System.out.println(f.fileName + "\t" + f.fileSize + "\t" + f.fileHash);
				}
				break;
			case "peers":
				for (Map.Entry<String, InetSocketAddress> p : directory.getPeerList().entrySet()) {
					System.out.println(p.getKey() + "\t" + p.getValue());
				}
				break;
			case "serve":
				startServer();
				break;
			case "stopserver":
				stopServer();
				break;
			case "search":
				for (Map.Entry<String, InetSocketAddress[]> e : directory.searchFilesByHash(cmd[1]).entrySet()) {
					System.out.println(e.getKey() + "\t" + Arrays.toString(e.getValue()));
				}
				break;
			case "download":
				// The local name is resolved inside the shared folder.
				download(directory, cmd[1], new File(DEFAULT_SHARED_DIRNAME, cmd[2]));
				break;
			case "dirdl":
				DownloadedFile d = directory.downloadFileFromDirectory(cmd[1]);
				if (d == null) {
					System.err.println("Nothing downloaded from the directory");
				} else {
					File target = new File(DEFAULT_SHARED_DIRNAME, d.filename);
					// Files.write creates the file or truncates an existing one before writing the
					// decoded bytes.
					Files.write(target.toPath(), d.data);
					System.out.println("Saved " + target + " (" + d.filesize + " bytes, hash " + d.filehash + ")");
				}
				break;
			case "quit":
				// This is the only path that returns false and ends the loop in main.
				return false;
			default:
				printCommands();
			}
		} catch (IOException e) {
			System.err.println("* " + cmd[0] + " failed: " + e);
		}
		return true;
	}

	/**
	 * The server runs on its own thread so the shell keeps reading commands, and the directory is
	 * then told this peer's nickname and NFServer.PORT.
	 */
	private static void startServer() throws IOException {
		fileServer = new NFServer();
		new Thread(fileServer).start();
		System.out.println(directory.registerFileServer(NFServer.PORT) ? "Serving files on port " + NFServer.PORT
				: "Directory refused to register " + peerNickname);
	}

	/**
	 * The directory is asked to unregister even when no local server is running, and its answer is
	 * printed either way.
	 */
	private static void stopServer() {
		System.out.println(directory.unregisterFileServer() ? "Unregistered from the directory"
				: "Directory refused to unregister " + peerNickname);
		if (fileServer != null) {
			fileServer.stopServer();
			fileServer = null;
		}
	}

	/**
	 * Descarga el único fichero cuyo hash contiene hashSubstring, repartiendo
	 * los chunks entre los peers que lo tienen
	 */
	static boolean download(DirectoryConnector dc, String hashSubstring, File target) throws IOException {
		// The result maps each matching full hash to the peers that serve it; the download goes
		// ahead only when exactly one hash matches.
		Map<String, InetSocketAddress[]> found = dc.searchFilesByHash(hashSubstring);
		if (found.size() != 1) {
			System.err.println(found.isEmpty() ? "No peer serves a file matching " + hashSubstring
					: "Several files match " + hashSubstring + ": " + found.keySet());
			return false;
		}
		String hash = found.keySet().iterator().next();
		InetSocketAddress[] holders = found.get(hash);
		// There is one connector per holder, and all of them are closed after the chunk loop.
		NFConnector[] connectors = new NFConnector[holders.length];
		for (int i = 0; i < holders.length; i++) {
			connectors[i] = new NFConnector(holders[i]);
		}
		// El tamaño se toma de la lista de ficheros de uno de los peers
		long size = FileInfo.lookupHashSubstring(connectors[0].getFileList(), hash)[0].fileSize;
		// Ceiling division: a size of exactly 2*CHUNK_SIZE gives 2 chunks, one byte more gives 3,
		// and a size of 0 gives none.
		int chunks = (int) ((size + NFConnector.CHUNK_SIZE - 1) / NFConnector.CHUNK_SIZE);
		boolean ok = true;
		// Mode "rw" creates the target if it is missing, and setLength trims a longer existing
		// file or extends a shorter one to exactly size.
		try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
			raf.setLength(size);
			for (int c = 0; c < chunks; c++) {
				// Round robin: with 3 holders, chunk 4 goes to connectors[1].
				NFConnector nfc = connectors[c % connectors.length];
				// A failed chunk does not stop the loop; the remaining chunks are still fetched
				// and the result is reported as incomplete.
				if (!nfc.downloadChunk(hash, c, raf)) {
					System.err.println("Chunk " + c + " failed from " + nfc.getServerAddr());
					ok = false;
				}
			}
		}
		for (NFConnector nfc : connectors) {
			nfc.close();
		}
		System.out.println((ok ? "Downloaded " : "Incomplete download of ") + target);
		return ok;
	}
}
