package es.um.redes.nanoFiles.tcp.server;

import java.net.Socket;

public class NFServerThread extends Thread {

    // Socket de comunicación con el clienta
    private Socket socket;

    /**
     * Registers the socket with the shared state on the calling thread, before start.
     */
    public NFServerThread(Socket externalSocket, NFServerState state) {

        this.socket = externalSocket;
        state.updateState(this.socket);

    }

    /**
     * serveFilesToClient closes the socket when the client disconnects or an error occurs.
     */
    @Override
    public void run() {

        // Llamar al método que ejecuta el servidor de ficheros en este peer
        NFServer.serveFilesToClient(this.socket);

    }

}
