/*
 * Listens on the controller's virtual port so that several clients can share one controller. run()
 * accepts each client, wraps it in a ControllerVirtual running on its own thread and keys it by a
 * running number. Data from a client reaches the controller through handleCommand, and writeToAcm
 * copies controller data to every client. Each change in the set of clients updates
 * controller.inf.numVConn and sends a ControllersRefreshEvent over RMI. finish() stops all clients
 * and closes the socket, which ends the accept loop.
 */
package pserver;

import commands.Packet19Outgoing;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;
import rmi.events.ControllersRefreshEvent;

public class ServerVirtualControllers implements Runnable {

	private ServerSocket serverSocket;
	/**
	 * Set by finish() and by a failed accept, and checked before each accept.
	 */
	private boolean  exit = false;
	private Controller controller;
	private RmiEventTransmitter rmiEventTransmitter;

	/**
	 * A concurrent map, so iteration in writeToAcm and finish can run while run() adds entries.
	 */
	private Map<Integer, ControllerVirtual> virtualControllersMap = new ConcurrentHashMap<>();

	private static final Logger logger  = Logger.getLogger(ServerVirtualControllers.class);

	public ServerVirtualControllers(Controller controller) {
		this.controller = controller;
		rmiEventTransmitter = RmiEventTransmitter.getInstance();
	}

	public void finish() {
		exit = true;
		try {
			for(Map.Entry<Integer, ControllerVirtual> cv: virtualControllersMap.entrySet())
			{
                cv.getValue().stopVController();
			}

		} catch (Exception e) {
			logger.error("",e);
		}
		virtualControllersMap.clear();
		try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
		} catch (Exception e) {
			logger.info(e.toString());
		}
		exit = true;
	}

	public void removeAcm(int id) {
		virtualControllersMap.remove(id);
		controller.inf.numVConn = getNumberOfACMConnected();
		rmiEventTransmitter.addEvent(new ControllersRefreshEvent());
	}

	public void writeToController(byte[] b, int n) {
		controller.write(n, b);
	}
	
	public void writeToAcm(byte[] b, int n) {
		for (Map.Entry<Integer, ControllerVirtual> acm: virtualControllersMap.entrySet()) {
			acm.getValue().write(b, n);
		}
	}
	
	public int getNumberOfACMConnected() {
		return virtualControllersMap.size();
	}
	
	public void run() {
		// Client keys start at 1 and only increase, so a key freed by removeAcm is not reused in
		// this run.
		int id = 0;
		try {
	           serverSocket = new ServerSocket(controller.inf.portVirtual);
		      while( !exit ) {
                  printCurrentlyConnectedACM();
		          try {
		             // Blocks until a client connects. When finish() closes the socket, this
		             // throws and the loop ends.
		             Socket cSocket = serverSocket.accept();
		             id++;
		             virtualControllersMap.put(id, new ControllerVirtual(cSocket, id, this));
		             Thread t = new Thread(virtualControllersMap.get(id), "Virtual controller " + controller.inf.id + " - " + id + " thread");
				     t.start();

				     controller.inf.numVConn = getNumberOfACMConnected();
						rmiEventTransmitter.addEvent(new ControllersRefreshEvent());
		          }
		          catch(IOException e) {
		        	  logger.info("Socket closed");
		        	  exit = true;
		          }
		      }
	     
		}catch(IOException e) {
			// Reached when the port cannot be bound, in which case no client is ever accepted.
			logger.error("",e);
		}
	}

	public void printCurrentlyConnectedACM () {
        logger.info("ACM CONNECTED =======> ");
        for (Map.Entry<Integer, ControllerVirtual> integerControllerVirtualEntry : virtualControllersMap.entrySet()) {
            Integer key = integerControllerVirtualEntry.getKey();
            ControllerVirtual value = integerControllerVirtualEntry.getValue();
            logger.info(key + " - " + value.getSocketString());
        }
    }

    public void handleCommand (byte[] buff, int n) {
        writeToController(buff, n);
        // The whole buffer is forwarded first, and only then is byte 2 read as the command code.
        // That needs at least three bytes, so a 2-byte message is passed on but not inspected.
        if (n < 3 || buff.length < 3) {
            return;
        }
        switch (buff[2]) {
            case 0x19 : // fire alarm command
                Packet19Outgoing packet = new Packet19Outgoing(buff);
                // Besides being forwarded, a stop-alarm packet also makes the controller stop the
                // fire alarm in its area.
                if (packet.getAction() == Packet19Outgoing.FireAlarmAction.STOP_ALARM) {
                    controller.stopFireAlarmInArea();
                }
                break;

        }
    }

}
