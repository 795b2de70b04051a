package pserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * One desktop client connected to a controller's virtual port. Its frames go to the controller
 * through the server; the controller's frames are written back to it.
 */
public class ControllerVirtual implements Runnable {

	private static final Logger logger = Logger.getLogger(ControllerVirtual.class);

	private Socket socket;
	private int id;
	private ServerVirtualControllers server;
	private boolean exit = false;

	public ControllerVirtual(Socket socket, int id, ServerVirtualControllers server) {
		this.socket = socket;
		this.id = id;
		this.server = server;
	}

	@Override
	public void run() {
		byte[] buff = new byte[4096];
		try {
			InputStream in = socket.getInputStream();
			while (!exit) {
				int n = in.read(buff);
				if (n == -1) {
					break;
				}
				try {
					server.handleCommand(buff, n);
				} catch (Exception e) {
					logger.error("", e);
				}
			}
		} catch (IOException e) {
			logger.info("Virtual controller " + id + " => " + e.toString());
		}
		stopVController();
		server.removeAcm(id);
	}

	/**
	 * Writes a frame from the controller to the client.
	 */
	public void write(byte[] b, int n) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(b, 0, n);
		} catch (IOException e) {
			logger.info("Virtual controller " + id + " => " + e.toString());
		}
	}

	public void stopVController() {
		exit = true;
		try {
			socket.close();
		} catch (IOException e) {
			logger.info(e.toString());
		}
	}

	public String getSocketString() {
		return socket.toString();
	}
}
