package es.um.redes.nanoFiles.tcp.server;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NFServerState {

    private int numberOfConnections;
    private ArrayList<Socket> sockets;

    public NFServerState() {

        this.numberOfConnections = 0;
        this.sockets = new ArrayList<>();

    }

    public int getNumberOfConnections() {

        return this.numberOfConnections;

    }
    
    public List<Socket> getSockets(){
        return this.sockets;
    }

    /**
     * Called from the NFServerThread constructor on the accept-loop thread. The list and counter
     * are not synchronized, so they are updated from that thread only.
     */
    public void updateState(Socket socket) {
        this.sockets.add(socket);
        this.numberOfConnections += 1;
    }

}
