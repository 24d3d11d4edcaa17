package es.um.redes.nanoFiles.tcp.server;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NFServerState {

    private int numberOfConnections;
    private List<Socket> sockets;

    public NFServerState() {

        this.numberOfConnections = 0;
        this.sockets = new CopyOnWriteArrayList<>();

    }

    public int getNumberOfConnections() {

        return this.numberOfConnections;

    }
    
    public List<Socket> getSockets(){
        return this.sockets;
    }

    /**
     * Called from the NFServerThread constructor on the accept-loop thread. The list is safe to
     * iterate from stopServer meanwhile; the counter is updated from that thread only.
     */
    public void updateState(Socket socket) {
        this.sockets.add(socket);
        this.numberOfConnections += 1;
    }

}
