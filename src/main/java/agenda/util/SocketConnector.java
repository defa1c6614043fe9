package agenda.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Provides static methods to open network connections. Establishing a connection can stall for an
 * arbitrary period of time. This class uses a separate thread to establish the connection.
 */
public class SocketConnector {

  /**
   * Resolves and connects on its own thread. On success socket is set, and on an IOException
   * exception is set.
   */
  static class ConnectThread extends Thread {
    private volatile Socket socket = null;
    private InetAddress address = null;
    private int port = 0;
    private IOException exception = null;
    private String host;

    public ConnectThread(String host, int port) {
      try {
        this.host = host;
        this.port = port;
      } catch (Exception e) {
      }
    }

    /**
     * Gets the exception encountered when trying to establish the connection. This will be null
     * unless this thread has finished execution and the isConnected method returned false.
     */
    public IOException getException() {
      return this.exception;
    }

    /**
     * Gets the connected socket. This returns null unless this thread has finished execution and
     * the isConnected method returns true.
     */
    public Socket getSocket() {
      return this.socket;
    }

    /** Returns a value indicating whether this thread successfully established the connection. */
    public boolean isConnected() {
      return this.socket != null;
    }

    /** Returns a value indicating whether this thread has failed to establish the connection. */
    public boolean hasFailed() {
      return this.exception != null;
    }

    @Override
    public void run() {
      try {
        InetAddress addr = InetAddress.getByName(this.host);
        if (addr == null) {
          // Returning with neither field set leaves connect polling until its timeout.
          return;
        }
        this.address = addr;
        this.socket = new Socket(address, port);
      } catch (IOException ex) {
        this.exception = ex;
      }
    }
  }

  /**
   * Establishes a new socket connection with the specified host and port, but times out with the
   * specified number of milliseconds if it takes too long to connect. Raises an
   * InterruptedIOException if the connection could not be established within the specified
   * timeout period.
   */
  public static Socket connect(String host, int port, int timeoutMillis)
      throws java.io.IOException {

    int totalTime = 0;
    ConnectThread connectThread = new ConnectThread(host, port);
    connectThread.start();
    // Polls in one-second steps, so the timeout rounds up to whole seconds. With 2500 ms it gives
    // up after the third sleep, at about 3 s. Even a timeout of 0 sleeps once.
    while (!connectThread.isConnected()) {
      if (connectThread.hasFailed()) {
        throw connectThread.getException();
      }
      try {
        // Sleep for 1 second
        Thread.sleep(1000);
      } catch (java.lang.InterruptedException iex) {
      }
      totalTime += 1000;
      if (totalTime > timeoutMillis) {
        throw new java.io.InterruptedIOException(
            "Could not connect for " + timeoutMillis + " milliseconds");
      }
    }
    return connectThread.getSocket();
  }
}
