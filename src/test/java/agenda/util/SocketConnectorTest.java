/*
 * Opens a socket with SocketConnector.connect to a loopback ServerSocket on a free port, then
 * expects an IOException once that port has been closed.
 */
package agenda.util;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketConnectorTest {

    @Test
    public void connectsToALoopbackServerAndFailsOnAClosedPort() throws Exception {
        int closedPort;
        try (ServerSocket server = new ServerSocket(0)) {
            try (Socket socket = SocketConnector.connect("127.0.0.1", server.getLocalPort(), 5000)) {
                assertTrue(socket.isConnected());
            }
            // The port number is kept after the server closes, so the second connect targets a
            // port whose listener is gone.
            closedPort = server.getLocalPort();
        }
        try {
            SocketConnector.connect("127.0.0.1", closedPort, 5000);
            throw new AssertionError("connected to a closed port");
        } catch (IOException expected) {
        }
    }
}
