/*
 * Keeps one TCP connection to a hardware controller, relays its frames to locally connected client
 * programs through ServerVirtualControllers, and sends it framed commands. run() calls init() to
 * connect, then reads frames in a loop; each frame is forwarded raw to the virtual server,
 * answered with 0x56 when no client is connected, and parsed in handleCommandFromController.
 * writeCommand sends a frame and polls respOk, which the reader thread sets when a matching reply
 * arrives. Connection state lives in inf and drives every loop; finish() sets FINISH so run()
 * stops. Fire alarm events (type 72) are spread to the other controllers of the same area, with a
 * 5000 ms guard against echoes.
 */
package pserver;

import commands.Packet53Incoming;
import commands.Packet54Incoming;

import dataType.ControllerConnectionStatusEnum;
import dataType.ControllerInfo;
import dataType.DataErrorEnum;
import dataType.StatusCommandType;

import entity.desktopApplicationDB.TControl;

import events.EventForLog;

import exception.DeviceNotConnectedException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;
import rmi.events.ControllersRefreshEvent;

import service.ControllerService;
import service.NotificationService;

public class Controller implements Runnable {
	/**
	 * Pause in milliseconds between failed connection attempts in init().
	 */
	private static final int TIME_TO_RECONNECT = 4000;
	/**
	 * Read timeout set on the socket; a read idle for 10000 ms throws SocketTimeoutException, an
	 * IOException, which run() treats as a lost connection.
	 */
	private static final int SOCKET_TIMEOUT = 10000;
	/**
	 * Upper bound for writeCommand's reply wait, polled in 50 ms steps, so at most 80 checks.
	 */
	private static final int WAIT_RESPONSE_TIME = 4000;

	private static final Logger logger = Logger.getLogger(Controller.class);

	public ControllerInfo inf = null;
	private ServerVirtualControllers srvContrVirtual;
	private OutputStream out = null;
	/**
	 * Sequence byte put in byte 1 of outgoing frames; it is bumped in run() and again in
	 * handleCommandFromController, and as a byte it wraps from 127 to -128.
	 */
	private byte count = 0;
	/**
	 * Receive buffer reused by every read in run(); one read is handled as one whole frame.
	 */
	private byte[] buff = new byte[4096];
	private int size = 0;
	private int currentCommand = 0;
	private int respOkType = 0;
	/**
	 * Written by the reader thread and polled by the thread inside writeCommand, hence volatile.
	 */
	private volatile boolean respOk = false;
	/**
	 * Byte 7 of the last frame whose type equaled currentCommand; reset to 0 for every incoming
	 * frame.
	 */
	private int lastDeviceResponse = 0;
	private NotificationService notificationService;
	private ControllerService controllerService;
	private ServerControllers core;
	/**
	 * Time in epoch milliseconds when a fire alarm start was last sent to this controller by
	 * another controller's area broadcast; event 72 frames arriving within 5000 ms of it are
	 * ignored.
	 */
	private long lastFireAlarmMessageReceivedUnixTime;

	/**
	 * Socket for connecting to controller.
	 */
	private Socket socket = null;

	/**
	 * Variable keeping data return status.
	 */
	private DataErrorEnum dataStatus = DataErrorEnum.NOINIT;
	private RmiEventTransmitter rmiEventTransmitter;

	/**
	 * Controller class constructor.
	 * 
	 * @param info
	 *            contains information on the controller.
	 * @param eventQueue
	 *            event queue (not used).
	 */
	public Controller(ControllerInfo info, ServerControllers core, ConcurrentLinkedQueue<EventForLog> eventQueue) {
		inf = info;
		this.core = core;
		this.rmiEventTransmitter = RmiEventTransmitter.getInstance();
		this.notificationService = NotificationService.INSTANCE;
		this.controllerService = ControllerService.INSTANCE;
	}

	/**
	 * Method for connecting to controller.
	 */
	public void init() {
		int error_i = 0;

		// Polls once a second while the controller is disabled; connecting starts only after the
		// status changes.
		while (this.inf.getConnectionStatus() == ControllerConnectionStatusEnum.DISABLED) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.info(e.toString());
			}
		}
		// Retries until connected; the FINISH check inside lets finish() end the retry loop
		// between attempts.
		while (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.CONNECTED) {
			try {
				if (error_i == 0) {
					logger.info("Connecting to controller => " + this.inf.ip + ":" + this.inf.port);
				}
				if (this.inf.getConnectionStatus() == ControllerConnectionStatusEnum.FINISH) {
					return;
				}

				this.socket = new Socket(this.inf.ip, this.inf.port);
				this.socket.setSoTimeout(SOCKET_TIMEOUT);
				error_i = 0;
				this.out = this.socket.getOutputStream();

				// finish() may have run while the socket was opening, so CONNECTED is only set if
				// FINISH was not set meanwhile.
				if (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.FINISH) {
					this.inf.setConnectionStatus(ControllerConnectionStatusEnum.CONNECTED);
					rmiEventTransmitter.addEvent(new ControllersRefreshEvent());
				}
				// A new virtual server thread is created for each connection, and any previous one
				// is stopped first so only one relays for this controller.
				if (this.srvContrVirtual != null) {
					this.srvContrVirtual.finish();
				}
				this.srvContrVirtual = new ServerVirtualControllers(this);
				(new Thread(this.srvContrVirtual, "Server Virtual Controllers " + this.inf.id)).start();
				return;
			} catch (IOException e) {

				// Failed attempt: release whatever was opened, drop the virtual server and mark
				// ERRCONN unless finishing, then wait TIME_TO_RECONNECT before retrying.
				try {
					if (this.socket != null) {
						this.socket.close();
					}
					if (this.out != null) {
						this.out.close();
					}
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				this.socket = null;

				if (this.srvContrVirtual != null) {
					this.srvContrVirtual.finish();
				}

				this.srvContrVirtual = null;
				if (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.FINISH
						&& this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.ERRCONN) {
					this.inf.setConnectionStatus(ControllerConnectionStatusEnum.ERRCONN);
				}
				error_i++;

				if (error_i == 0) {
					logger.info("Error connection " + this.inf.id + " N " + error_i);
				}
				try {
					Thread.sleep(TIME_TO_RECONNECT);
				} catch (InterruptedException e1) {
					logger.info(e1.toString());
				}
			}
		}
	}

	/**
	 * Controller class destructor.
	 */
	public void finish() {
		// The status is read before being overwritten with FINISH, because the socket is closed
		// only if it was connected; closing it makes the blocking read in run() throw so its loops
		// can see FINISH.
		boolean connected = this.inf.getConnectionStatus() == ControllerConnectionStatusEnum.CONNECTED;
		this.inf.setConnectionStatus(ControllerConnectionStatusEnum.FINISH);
		if (this.srvContrVirtual != null) {
			this.srvContrVirtual.finish();
			this.srvContrVirtual = null;
		}
		if (connected) {
			try {
				if (this.socket != null) {
					this.socket.close();
				}
				this.socket = null;
			} catch (IOException e) {
				logger.info(e.toString());
			}
		}
	}

	/**
	 * Method of answer on the packet 0x56
	 * 
	 * @param type
	 *            packet type
	 * @param customerH
	 *            customer high byte
	 * @param customerL
	 *            customer low byte
	 * @return operation status
	 */
	public StatusCommandType response0x56(byte type, byte customerH, byte customerL) {
		if (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.CONNECTED) {
			return StatusCommandType.ERROR;
		}

		// Frame: start 2, sequence, type 0x56, packet type, byte 4 zero, data length 2
		// little-endian in bytes 5 and 6, data bytes 7 and 8, checksum at 9 over bytes 0 to 8,
		// stop 3 at 10; 11 of the 12 bytes are written.
		int len = 12;
		byte[] buff = new byte[len];
		buff[0] = 2;
		buff[1] = this.count;
		buff[2] = 0x56;
		buff[3] = type;
		buff[4] = 0;
		buff[5] = 2;
		buff[6] = 0;
		buff[7] = customerH;
		buff[8] = customerL;
		buff[9] = ((byte) Util.calculateCheckSum(buff, 9));
		buff[10] = 3;

		try {
			this.socket.getOutputStream().write(buff, 0, 11);
		} catch (IOException e) {
			logger.info(e.toString());
			return StatusCommandType.ERROR;
		}

		return StatusCommandType.OK;
	}

	/**
	 * Method of response formation.
	 * 
	 * @param buff
	 *            data buffer
	 */
	private void sendResponse(byte[] buff) {
		// Only 0x56 frames get an automatic reply; run() calls this only when inf.numVConn is 0.
		switch (buff[2]) {
		case 0x56:
			response0x56(buff[2], (byte) 0xAA, (byte) 0xBB);
			break;
		}
	}

	private void handleCommandFromController(byte[] buff) {
		// Data length is little-endian in bytes 5 and 6; for example bytes 0x02 and 0x01 give 2 |
		// 256 = 258.
		int datalength = (buff[5] & 0xFF) | (buff[6] & 0xFF) << 8;
		byte type = buff[2];
		this.count++;
		this.lastDeviceResponse = 0;

		// A reply to the command currently awaited by writeCommand carries its result in byte 7;
		// when it equals respOkType, respOk ends writeCommand's wait early.
		if (this.currentCommand == type) {
			this.lastDeviceResponse = buff[7];

			if (this.respOkType == this.lastDeviceResponse) {
				this.respOk = true;
			}
		}

		// Entry/exit (0x53) and alarm (0x54) events are passed to the notification service only
		// while at least one client program is connected.
		if (this.srvContrVirtual.getNumberOfACMConnected() > 0) {
			switch (buff[2]) {
			case 0x53:
				Packet53Incoming incomingPacket = new Packet53Incoming(buff);
				notificationService.handleEnterAndExitEvent(incomingPacket, this.inf.ip, this.inf.port);
				break;
			case 0x54:
				Packet54Incoming packet = new Packet54Incoming(buff);

				// Event 72 within 5000 ms of lastFireAlarmMessageReceivedUnixTime returns here,
				// skipping notification and the checksum check, so an alarm this controller
				// received from an area broadcast is not broadcast again.
				if (packet.getEventTypeId() == 72) {
					long t = (new Date()).getTime() - lastFireAlarmMessageReceivedUnixTime;

					if (t < 5000) {
						return;
					}

					if (this.core.mustInitializeFireAlarmInAllAreaControllers) {
						initializeFireAlarmOnAllControllersInArea(this.inf);
					}
				}

				notificationService.handleAlarmEvent(packet, this.inf);
				break;
			}
		}

		// Checksum sits right after the data and covers bytes 0 to datalength+6; with datalength 2
		// it is byte 9 and the stop byte is byte 10.
		byte cs = buff[datalength + 7];

		if (Util.calculateCheckSum(buff, datalength + 7) != cs) {
			this.dataStatus = DataErrorEnum.ERRORCS;
		} else {
			this.dataStatus = DataErrorEnum.DATAOK;
		}

		// A wrong stop byte overrides a checksum result, so dataStatus shows ERRORSTOP even when
		// the checksum matched.
		if (buff[datalength + 8] != 3) {
			this.dataStatus = DataErrorEnum.ERRORSTOP;
		}
	}

	/**
	 * Method of data writing directly to controller.
	 * 
	 * @param size
	 *            size of data array
	 * @param data
	 *            data array
	 * @return operation status
	 */
	public StatusCommandType write(int size, byte[] data) {
		if (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.CONNECTED) {
			return StatusCommandType.ERROR;
		}

		try {
			this.socket.getOutputStream().write(data, 0, size);
		} catch (IOException e) {
			logger.info(e.toString());
			return StatusCommandType.ERROR;
		}

		return StatusCommandType.OK;
	}

	/**
	 * Method of data writing to controller.
	 * 
	 * @param command
	 *            command code
	 * @param door
	 *            door number
	 * @param args
	 *            command arguments
	 */
	private synchronized void writeCommand(int command, int door, int respOktype, int... args)
			throws DeviceNotConnectedException, IOException {
		// Synchronized so only one command at a time owns currentCommand, respOkType and respOk.
		// The expected reply is set before sending so a fast reply is not missed.
		byte[] sendBuff = new byte[4096];

		this.respOkType = respOktype;
		this.respOk = false;
		this.currentCommand = command;

		int length = 0;

		if (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.CONNECTED) {
			throw new DeviceNotConnectedException();
		}

		if (args != null) {
			length = args.length;
		}

		sendBuff[0] = 2;
		// Same frame layout as response0x56, with byte 3 fixed at -1 (0xFF) and the door number in
		// byte 4.
		sendBuff[1] = this.count;
		sendBuff[2] = (byte) command;
		sendBuff[3] = -1;
		sendBuff[4] = (byte) door;
		sendBuff[5] = (byte) length;
		sendBuff[6] = (byte) (length >> 8);

		if (length != 0) {
			for (int i = 0; i < length; i++) {
				// Each argument is sent as its low byte only; for example 0x1234 is sent as 0x34.
				sendBuff[(i + 7)] = (byte) args[i];
			}
		}

		// With two arguments: data in bytes 7 and 8, checksum at 9, stop at 10, and 11 bytes
		// written.
		sendBuff[(length + 7)] = ((byte) Util.calculateCheckSum(sendBuff, length + 7));
		sendBuff[(length + 8)] = 3;

		this.socket.getOutputStream().write(sendBuff, 0, length + 9);

		int waitingTime = 0;

		// Waits until respOk is set by the reader thread or WAIT_RESPONSE_TIME passes; a timeout
		// raises no error, it only ends the wait.
		while (!this.respOk && waitingTime < WAIT_RESPONSE_TIME) {
			try {
				Thread.sleep(50);
				waitingTime += 50;
			} catch (InterruptedException e) {
				throw new InternalError("An error has occurred while waiting for device response");
			}
		}

		// dataStatus holds the result of the last parsed incoming frame; only error states are
		// logged.
		switch (this.dataStatus) {
		case ERRORCS:
			logger.info("ERRORCS");
			break;
		case ERRORSTART:
			logger.info("ERRORSTART");
			break;
		case ERRORSTOP:
			logger.info("ERRORSTOP");
			break;
		default:
			break;
		}
	}

	@Override
	public void run() {
		init();

		// Outer loop reconnects after each disconnect until FINISH; the inner loop reads while
		// CONNECTED.
		while (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.FINISH) {
			while (this.inf.getConnectionStatus() == ControllerConnectionStatusEnum.CONNECTED) {
				try {
					// Blocks until data arrives, the read timeout expires, or the socket is
					// closed.
					this.size = this.socket.getInputStream().read(this.buff);
					if (this.size != -1) {
						try {
							this.count++;
							// Raw bytes go to the client programs before any local parsing; any
							// exception while handling one frame is logged and reading goes on.
							this.srvContrVirtual.writeToAcm(this.buff, this.size);
							if (this.buff[2] != 0x56) {
								logger.info(
										"Incoming command from controller => " + Integer.toHexString(this.buff[2] & 0xFF));
							}
							if (this.inf.numVConn == 0) {
								sendResponse(this.buff);
							}

							handleCommandFromController(this.buff);
						} catch (Exception e) {
							logger.error("", e);
						}
					} else {
						// End of stream: the controller closed the connection, which leaves the
						// inner loop through SRVDISCONN.
						if (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.FINISH) {
							this.inf.setConnectionStatus(ControllerConnectionStatusEnum.SRVDISCONN);
						}
					}
				} catch (IOException e) {
					// Read failure or timeout leaves the inner loop through ERRCONN1 unless
					// finish() is in progress.
					if (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.FINISH) {
						this.inf.setConnectionStatus(ControllerConnectionStatusEnum.ERRCONN1);
						logger.info("Controller => " + this.inf.ip + " " + this.inf.port + " disconnected");
					}
				}
			}

			// Cleans up the dropped connection before init() opens a new one.
			try {
				if (this.srvContrVirtual != null) {
					this.srvContrVirtual.finish();
					this.srvContrVirtual = null;
				}
				if (this.socket != null) {
					this.socket.close();
				}
				this.socket = null;
			} catch (IOException e) {
				logger.info(e.toString());
			}

			if (this.inf.getConnectionStatus() != ControllerConnectionStatusEnum.FINISH) {
				init();
			}
		}

		// FINISHED marks that the thread has left its loops, unlike FINISH, which only requests
		// it.
		this.inf.setConnectionStatus(ControllerConnectionStatusEnum.FINISHED);
	}

	/**
	 * Method for getting controller status.
	 * 
	 * @return the status
	 */
	public ControllerConnectionStatusEnum getStatus() {
		return this.inf.getConnectionStatus();
	}

	/**
	 * Method for setting controller status.
	 * 
	 * @param status
	 *            the status to set
	 */
	public void setStatus(ControllerConnectionStatusEnum status) {
		this.inf.setConnectionStatus(status);
	}

	/**
	 * Method for getting number of connected clients.
	 * 
	 * @return number of connected client programs.
	 */
	public int getNuberVConnections() {
		return this.srvContrVirtual.getNumberOfACMConnected();
	}

	/**
	 * Method for printing array of input bytes.
	 * 
	 * @param buff
	 *            input array of bytes.
	 */
	public static void printIncomingData(byte[] buff) {
		logger.info("=================================================");
		// Logs at most the first 50 bytes, one hex value per line.
		for (int i = 0; i < 50 && i < buff.length; i++) {
			logger.info("[" + i + "]: " + Integer.toHexString(buff[i] & 0xFF));
		}
		logger.info("=================================================");
	}

	/**
	 * Sends command 0x62 for the given door with fixed field values and the name "Some"
	 * zero-padded to 8 bytes, waiting for reply value 6.
	 */
	public void addOneDoorOneCard(int door) {
		byte[] nameBytes = null;
		try {
			nameBytes = "Some".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("", e);
		}

		byte[] nameToSend = new byte[8];

		for (int i = 0; i < nameToSend.length; i++) {
			nameToSend[i] = 0;
		}

		for (int i = 0; i < nameBytes.length; i++) {
			nameToSend[i] = nameBytes[i];
		}

		int id16 = 9;
		// id16 9 gives id1 9 and id2 0 as the two bytes of the record id.
		int id1 = id16;
		int id2 = id16 >> 8;
		int card = 123456789;
		int inCard = 482253;
		int exCard = 1883;
		int cardStatus = 7;
		int locks = 1;
		int schedule = 1;
		int password = 1;
		int inDoor = 1;
		int exDoor = 3;
		int start = 0;
		int expire = 0;
		int reserved = 0;
		int time = 20;
		int input = 3;
		int output = 5;
		int outTime = 7;
		int outTime1 = 7;

		try {
			writeCommand(0x62, door, 6, id1, id2, card, inCard, exCard, cardStatus, locks, schedule, password, inDoor,
					exDoor, start, expire, reserved, time, input, output, outTime, outTime1, nameToSend[0],
					nameToSend[1], nameToSend[2], nameToSend[3], nameToSend[4], nameToSend[5], nameToSend[6],
					nameToSend[7]);
		} catch (DeviceNotConnectedException | IOException e) {
			logger.error("", e);
		}
	}

	public void outputAlarm(int closeAlarm, int longOpenAlarm) throws IOException, DeviceNotConnectedException {
		writeCommand(0x18, 0, 6, closeAlarm, longOpenAlarm);
	}

	/**
	 * First argument 0 starts the fire alarm and 1 stops it; both use command 0x19 on door 0.
	 */
	private void fireAlarm(int closeAlarm, int longAlarm) throws IOException, DeviceNotConnectedException {
		writeCommand(0x19, 0, 6, closeAlarm, longAlarm);
	}

	public void startFireAlarm(int longAlarm) throws IOException, DeviceNotConnectedException {
		fireAlarm(0, longAlarm);
	}

	public void stopFireAlarm(int longAlarm) throws IOException, DeviceNotConnectedException {
		// Records the stop time in inf before the stop command is sent.
		inf.setLastCloseFireAlarmEventTime(new Date().getTime());
		fireAlarm(1, longAlarm);
	}

	public int[] convertToIntArray(byte[] input) {
		int[] ret = new int[input.length];
		for (int i = 0; i < input.length; i++) {
			// For example the byte 0xFF (-1) becomes 255.
			ret[i] = input[i] & 0xff; // Range 0 to 255, not -128 to 127
		}
		return ret;
	}

	/**
	 * Finds this controller's database record by its real address, lists every controller in its
	 * area, removes this one and sends each of the others a fire alarm start.
	 */
	private void initializeFireAlarmOnAllControllersInArea(ControllerInfo inf) {
		String ip = inf.ip;
		int port = inf.port;

		TControl controller = controllerService.findControllerByRealIp(ip, port);

		if (controller == null) {
			logger.error("Cannot find controller => " + ip + ":" + port);
			return;
		}

		// A null list is logged and nothing is sent.
		List<TControl> controllersInArea = controllerService.findAllControllersInArea(controller);

		if (controllersInArea != null) {
			removeOriginalControllerFromSendingList(controller, controllersInArea);
			sendStartFireAlarmEventToControllers(controllersInArea);
		} else {
			logger.info("Cannot find controllers in area");
		}
	}

	private void sendStartFireAlarmEventToControllers(List<TControl> controllersInArea) {
		for (TControl control : controllersInArea) {
			logger.info("Processing controller:");
			logger.info(control.getId() + " " + control.getIp() + ":" + control.getPort() + " AREA ID => "
					+ control.getAreaId());

			// Each area record is matched to its runtime info by virtual port and then to the live
			// Controller in core by id; failed lookups are logged and the record is skipped.
			ControllerInfo ctrl = controllerService.findInH2DatabaseByVirtualPort(control);

			if (ctrl == null) {
				logger.info("Cannot find controller in h2 by virtual port => " + control.getPort());
				continue;
			}

			logger.info("Found controller in h2 database => " + ctrl.id + " " + ctrl.ip + ":" + ctrl.port + " "
					+ ctrl.portVirtual + " " + ctrl.isActive);
			Controller c = core.getController(ctrl.id);

			if (c == null) {
				logger.error(
						"Cannot find controller in core => " + ctrl.id + " " + ctrl.ip + ":" + ctrl.port + ":" + ctrl.portVirtual);

				core.printControllers();
				continue;
			}

			logger.info("Found controller in core");
			logger.info(c.inf.id + " " + c.inf.ip + ":" + c.inf.port + ":" + c.inf.portVirtual);

			try {
				long currentTime = (new Date()).getTime();

				// Starts the alarm only if more than 5000 ms have passed since this target was
				// last started, then stamps it so an event 72 the target reports within 5000 ms is
				// ignored in its own handleCommandFromController.
				if (currentTime - c.lastFireAlarmMessageReceivedUnixTime > 5000) {
					c.startFireAlarm(1);
					c.lastFireAlarmMessageReceivedUnixTime = (new Date()).getTime();
				} else {
					logger.info("Fire alarm will not be initialized");
				}
			} catch (IOException | DeviceNotConnectedException e) {
				logger.error("", e);
			}
		}
	}

	/**
	 * Stops the fire alarm on the other controllers of this controller's area, found the same way
	 * as for start; unlike start there is no 5000 ms guard.
	 */
	public void stopFireAlarmInArea() {
		inf.setLastCloseFireAlarmEventTime(new Date().getTime());

		String ip = inf.ip;
		int port = inf.port;

		TControl controller = controllerService.findControllerByRealIp(ip, port);

		if (controller == null) {
			logger.error("Cannot find controller => " + ip + ":" + port);
			return;
		}

		List<TControl> controllersInArea = controllerService.findAllControllersInArea(controller);

		if (controllersInArea != null) {
			removeOriginalControllerFromSendingList(controller, controllersInArea);
			sendStopFireAlarmEventToControllers(controllersInArea);
		} else {
			logger.info("Cannot find controllers in area");
		}
	}

	private void sendStopFireAlarmEventToControllers(List<TControl> controllers) {
		for (TControl control : controllers) {
			logger.info("Processing controller:");
			logger.info(control.getId() + " " + control.getIp() + ":" + control.getPort() + " " + control.getAreaId());

			ControllerInfo ctrl = controllerService.findInH2DatabaseByVirtualPort(control);

			if (ctrl == null) {
				logger.info("Cannot find controller in h2 by virtual port => " + control.getPort());
				continue;
			}

			logger.info("Found controller in h2 database => " + ctrl.id + " " + ctrl.ip + ":" + ctrl.port + " "
					+ ctrl.portVirtual + " " + ctrl.isActive);

			Controller c = core.getController(ctrl.id);

			if (c == null) {
				logger.error("Cannot find controller in core");
				core.printControllers();
				continue;
			}

			logger.info("Found controller");
			logger.info(c.inf.id + " " + c.inf.ip + ":" + c.inf.port + ":" + c.inf.portVirtual);
			try {
				// stopFireAlarm also stores the stop time in the target's info.
				c.stopFireAlarm(1);
			} catch (IOException | DeviceNotConnectedException e) {
				logger.error("", e);
			}
		}
	}

	private void removeOriginalControllerFromSendingList(TControl controller, List<TControl> controllersInArea) {
		// Drops entries whose id equals the original controller's id; other entries are only
		// logged.
		for (int i = 0; i < controllersInArea.size(); i++) {
			TControl control = controllersInArea.get(i);

			if (control.getId().equals(controller.getId())) {
				controllersInArea.remove(i);
			} else {
				logger.info(control.getId() + " " + control.getIp() + ":" + control.getPort() + " AREA ID => "
						+ control.getAreaId());
			}
		}
	}
}
