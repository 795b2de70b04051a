/*
 * Turns controller events into e-mail and SMS notifications and web-log entries. Alarm packets
 * (event types 41 and 72) go to the alarm recipients stored in the configurator database. Entrance
 * and exit packets (10 and 11) go to the card owner's stored parent addresses, after employee,
 * door and per-type settings are checked. Each handler builds the text from a stored template or a
 * fixed fallback, validates each address and puts NotificationMessage entries on a shared queue. A
 * listener thread started in the constructor takes entries off that queue and sends them through
 * EmailSender or SMSSender, and shutdown sets a flag and waits for the queue to empty.
 */
package service;

import com.sun.mail.util.MailConnectException;

import commands.Packet53Incoming;
import commands.Packet54Incoming;

import dataType.ControllerInfo;
import dataType.SMSStatusCode;

import database.configuratorDB.ConnectH2;
import database.desktopApplicationDB.DBConnection;

import entity.configuratorDB.NotificationBroadcastParameters;
import entity.desktopApplicationDB.TArea;
import entity.desktopApplicationDB.TControl;
import entity.desktopApplicationDB.TDoor;
import entity.desktopApplicationDB.TEmployee;
import entity.desktopApplicationDB.TEventType;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;
import rmi.events.WebLogEvent;

import senders.EmailSender;
import senders.SMSSender;

/**
 * Enum singleton: the first use of INSTANCE runs the constructor, which picks up the other service
 * singletons and starts the queue listener thread.
 */
public enum NotificationService {
	INSTANCE;
	private static final Logger logger = Logger.getLogger(NotificationService.class);
	private EmployeeService employeeService;
	private EventTypeService eventTypeService;
	private ControllerService controllerService;
	private AreaService areaService;
	private NotificationSettingsService notificationSettingsService;
	private EmailSender emailSender;
	private SMSSender smsSender;
	/**
	 * Event handlers add to this queue and the listener thread takes from it. It is an unbounded
	 * LinkedBlockingQueue, so adding never blocks a handler.
	 */
	private BlockingQueue<NotificationMessage> messageQueue;
	/**
	 * Read by both event handlers and the listener thread. Once set, new events are dropped and
	 * the listener loop ends once the queue is empty.
	 */
	private volatile boolean shutdownFlag = false;
	private RmiEventTransmitter rmiEventTransmitter;
	/**
	 * Loaded once with the admin user's locale; every web-log text produced below comes from it.
	 */
	private ResourceBundle bundle;

	/**
	 * The queue and bundle are assigned before the listener thread starts, because the thread
	 * reads the queue at once and uses the bundle when a send fails.
	 */
	NotificationService() {
		areaService = AreaService.INSTANCE;
		employeeService = EmployeeService.INSTANCE;
		eventTypeService = EventTypeService.INSTANCE;
		controllerService = ControllerService.INSTANCE;
		notificationSettingsService = NotificationSettingsService.INSTANCE;

		emailSender = EmailSender.constructEmailSender();
		smsSender = SMSSender.constructSMSSender();

		messageQueue = new LinkedBlockingQueue<>();
		rmiEventTransmitter = RmiEventTransmitter.getInstance();
		bundle = loadResourceBundle();
		new Thread(new NotificationQueueListener(messageQueue)).start();
	}

	/**
	 * A null locale, which includes any database error in getLocale, falls back to en_US.
	 */
	private ResourceBundle loadResourceBundle() {
		Locale locale = getLocale("admin");
		if (locale == null) {
			locale = new Locale("en", "US");
		}
		return ResourceBundle.getBundle("bundle", locale);
	}

	private Locale getLocale(String userName) {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			return db.getLocale(userName);
		} catch (Exception e) {
			// Runs in the constructor, before the static logger is set.
			Logger.getLogger(NotificationService.class).error("", e);
			return null;
		}
	}

	/**
	 * Rebuilds both senders so changed mail or SMS settings apply from now on. Messages already
	 * queued are sent with whichever sender is current when the listener takes them.
	 */
	public void updateNotificationParameters() {
		emailSender = EmailSender.constructEmailSender();
		smsSender = SMSSender.constructSMSSender();
	}

	/**
	 * Steps run in order, and each failed check logs and returns: database connection, shutdown
	 * flag, known event type, type 41 or 72, controller found by real IP and port, then the
	 * redundancy check. Only then are the web-log entry and the notifications produced.
	 */
	public void handleAlarmEvent(Packet54Incoming packet, ControllerInfo info) {
		logger.info("handleAlarmEvent => start");
		String ip = info.ip;
		int port = info.port;
		if (!DBConnection.entityManagerFactoryCreated()) {
			logger.error("There is no connection to the database. Cannot handle event");
			return;
		}
		if (shutdownFlag) {
			logger.warn("Notification service is in the shutdown state. Message will not be handled");
			return;
		}

		int eventTypeID = packet.getEventTypeId();
		// Logs the id and its low byte in hex, so id 72 also shows as "48".
		logger.info("EventTypeId from packet => " + eventTypeID + " " + Integer.toHexString(packet.getEventTypeId() & 0xff));

		TEventType eventType = eventTypeService.find(eventTypeID);
		if (eventType == null) {
			logger.error("Unknown event type");
			return;
		}
		if ((eventType.getId() != 72) && (eventType.getId() != 41)) {
			logger.error("Event type is not alarm event nor fire alarm event");
			return;
		}
		logger.info("Event type id => " + eventType.getId());

		String emailSubject = defineEmailSubject(eventType);

		TControl controller = controllerService.findControllerByRealIp(ip, port);
		if (controller == null) {
			logger.error("Cannot find controller => " + ip + ":" + port);
			return;
		}
		String areaName = loadAreaName(controller);

		logger.info(controller.getPort());
		if (alarmIsRedundant(info, eventType.getId())) {
			logger.info("Redundant alarm. Will not notify");
			return;
		}

		String webLogMessage = "";
		// The packet id equals eventType's id here, because the type was looked up by that id and
		// passed the 41/72 check.
		if (packet.getEventTypeId() == 41L) { // alarm
			webLogMessage = bundle.getString("WebLog.alarmTemplate");
		} else if (packet.getEventTypeId() == 72L) { // fire alarm
			webLogMessage = bundle.getString("WebLog.fireAlarmTemplate");
		}
		webLogMessage = webLogMessage.replace("<area>", areaName);
		webLogMessage = webLogMessage.replace("<controllerName>", controller.getName());

		rmiEventTransmitter.addEvent(new WebLogEvent(packet.getDate(), webLogMessage));

		// The same text is used for both e-mail and SMS.
		String message = loadMessage(eventTypeID, areaName); // alarm/fire alarm message
		if (emailNotificationsEnabled(eventType.getId())) { // email notifications
			List<String> alarmEventEmails = loadAlarmEmails(eventTypeID);
			// A null list means the database lookup failed. An empty list still goes through and
			// ends with a "no valid addresses" log.
			if (alarmEventEmails != null) {
				sendEmailMessages(message, alarmEventEmails, emailSubject);
			}
		} else {
			logger.info("Email notifications disabled for event => " + eventType.getEvent());
		}

		if (smsNotificationsEnabled(eventType.getId())) { // sms notifications
			List<String> alarmPhoneNumbers = loadAlarmPhoneNumbers(eventTypeID);
			// A null list from a failed lookup is handled inside sendSMSMessages.
			sendSMSMessages(alarmPhoneNumbers, message);
		} else {
			logger.info("Sms notifications disabled for event => " + eventType.getEvent());
		}
	}

	/**
	 * Only a plain alarm (41) can be redundant. For example, if the last fire-alarm close was at
	 * time t, an alarm at t+10 s gives 10000 < 15000 and is dropped, while one at t+20 s is kept.
	 */
	private boolean alarmIsRedundant(ControllerInfo inf, long eventTypeId) {
		if (eventTypeId == 41) { // alarm event
			// checking whether it is a redundacy after fire alarm event (when fire alarm is set closed after fire alarm open).
			long currentTime = new Date().getTime();
			long timeSinceLastFireAlarmClosingEvent = currentTime - inf.getLastCloseFireAlarmEventTime();
			long acceptableIntervalInMillis = 15 * 1000L;
			if (timeSinceLastFireAlarmClosingEvent < acceptableIntervalInMillis) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Area id 0 gives an empty area name, and an id with no stored area gives "root area". The id
	 * is compared and looked up as its byte value.
	 */
	private String loadAreaName(TControl controller) {
		logger.info("loadAreaName => start");
		if (controller.getAreaId().byteValue() == 0) {
			return "";
		}
		TArea area = areaService.find(controller.getAreaId().byteValue());
		if (area != null) {
			return area.getName();
		} else {
			return "root area";
		}
	}

	/**
	 * Any exception is logged and gives null, which the alarm handler treats as "send no e-mail".
	 */
	private List<String> loadAlarmEmails(int eventTypeID) {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			return db.getAlarmEmails(eventTypeID);
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
	}

	/**
	 * Same lookup as loadAlarmEmails, but returns the addresses as the single string the database
	 * gives; null on any failure.
	 */
	private String loadAlarmEmailsString(int eventTypeID) {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			return db.getAlarmEmailsString(eventTypeID);
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
	}

	/**
	 * Null on any failure; sendSMSMessages then logs and sends nothing.
	 */
	private List<String> loadAlarmPhoneNumbers(int eventTypeID) {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			return db.getAlarmPhoneNumbers(eventTypeID);
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
	}

	/**
	 * If the setting cannot be read, this returns true, so the alarm is e-mailed rather than
	 * skipped.
	 */
	private boolean emailNotificationsEnabled(long eventTypeId) {
		ConnectH2 db = new ConnectH2();
		try {
			return db.emailNotificationsEnabled(eventTypeId);
		} catch (SQLException e) {
			logger.error("Cannot load notification parameters. Alarm message will be sent");
			return true;
		}
	}

	/**
	 * As with e-mail, an unreadable setting means the SMS is sent.
	 */
	private boolean smsNotificationsEnabled(long eventTypeId) {
		ConnectH2 db = new ConnectH2();
		try {
			return db.smsNotificationsEnabled(eventTypeId);
		} catch (SQLException e) {
			logger.error("Cannot load notification parameters. Alarm message will be sent");
			return true;
		}
	}

	/**
	 * Null on any failure.
	 */
	private NotificationBroadcastParameters getNotificationInfo() {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			return db.getNotificationBroadcastParameters();
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
	}

	/**
	 * Checks in order: database connection, shutdown flag, type 10 or 11, employee found by card
	 * number, employee notifications on, real controller found in H2 by IP and port, virtual
	 * controller found by its virtual port, door found, door notifications on. The first failure
	 * logs and returns. Then e-mail and SMS are queued according to the owner's per-type settings,
	 * and the web-log entry is written last.
	 */
	public void handleEnterAndExitEvent(Packet53Incoming packet, String controllerIp, int controllerPort) {
		logger.info("handleEnterAndExitEvent => start");
		if (!DBConnection.entityManagerFactoryCreated()) {
			logger.error("There is no connection to the database. Cannot handle event");
			return;
		}
		if (shutdownFlag) {
			logger.warn("Notification service is in the shutdown state. Message will not be handled");
			return;
		}

		int eventTypeID = packet.getEventTypeId();
		logger.info("EventTypeId from packet => " + eventTypeID);

		TEventType eventType = eventTypeService.find(eventTypeID);
		if (eventType == null) {
			logger.error("Unknown event type");
			return;
		}
		if ((eventType.getId() != 10) && (eventType.getId() != 11)) {
			logger.error("Event type is not entrance event nor exit event");
			return;
		}

		String emailSubject = defineEmailSubject(eventType);

		int cardNumber = packet.getCardNumber();
		logger.info("Card number from packet => " + cardNumber);

		TEmployee cardOwner = employeeService.findByCardNumber(cardNumber);
		if (cardOwner == null) {
			logger.info("No employee found by card number");
			return;
		} else {
			logger.info("Found employee. ID => " + cardOwner.getId());
			if (cardOwner.getNotificationsEnabled().equals(Boolean.FALSE)) {
				logger.info("Notifications disabled");
				return;
			} else {
				logger.info("Notifications enabled");
			}
		}

		// A lookup exception is only logged; the null check below ends the handling.
		TControl realController = null;
		try {
			ConnectH2 db = new ConnectH2();
			realController = db.getControllerByIpAndPort(controllerIp, controllerPort);
		} catch (Exception e) {
			logger.error("Cannot find controller in h2-database", e);
		}

		if (realController == null) {
			logger.error("Controller is null");
			return;
		} else {
			logger.info("Controller socket => " + controllerIp + ":" + controllerPort);
		}
		// The doors and area used from here on belong to this virtual controller, not the real
		// one.
		TControl virtualController = controllerService.findByServerIpAndVirtualPort(realController.getVirtualPort());
		if (virtualController == null) {
			logger.error("Device not exist in the database. IP => " + controllerIp + " port => " + controllerPort);
			return;
		} else {
			logger.info("Device exists in the database. Device id => " + virtualController.getId());
		}

		// The packet's door number is one higher than the stored address: packet door 1 matches
		// door address 0.
		TDoor door = findDoor(virtualController, packet);
		if (door == null) {
			logger.error("Cannot find door with address => " + (packet.getDoor() - 1));
			return;
		} else {
			logger.info("Found the door. Door id => " + door.getId());
		}

		if (!door.isNotificationsEnabled()) {
			logger.info("Notifications disabled on controller => " + virtualController.getId() + " - " + controllerIp + ":" + controllerPort + " - " + door.getDoorName() + ". Notifications will not be sent");
			return;
		} else {
			logger.info("Notifications enabled for door => " + door.getId());
		}

		String areaName = loadAreaName(virtualController);
		String message = loadMessage(eventTypeID, cardOwner, areaName);

		logger.info("Message is " + message);
		// Unlike alarms, these settings are per employee and event type, from
		// NotificationSettingsService.
		if (notificationSettingsService.emailNotificationsEnabled(cardOwner, eventType)) {
			logger.info("Notifications enabled => " + cardOwner.getId() + " EMAIL " + eventType.getId());
			sendEmailMessages(message, cardOwner, emailSubject);
		} else {
			logger.info("Notifications disabled => " + cardOwner.getId() + " EMAIL " + eventType.getId());
		}

		if (notificationSettingsService.smsNotificationsEnabled(cardOwner, eventType)) {
			logger.info("Notifications enabled => " + cardOwner.getId() + " SMS" + " " + eventType.getId());
			sendSMSMessages(cardOwner, message);
		} else {
			logger.info("Notifications disabled => " + cardOwner.getId() + " SMS " + eventType.getId());
		}

		String webLogMessage = "";
		// Here 11 is entrance and 10 is exit. The card number is appended to the entry, and its
		// time is the current time rather than the packet date.
		if (packet.getEventTypeId() == 11L) { // entrance event
			webLogMessage = bundle.getString("WebLog.entranceMessage");
		} else if (packet.getEventTypeId() == 10L) { // exit event
			webLogMessage = bundle.getString("WebLog.exitMessage");
		}
		webLogMessage = webLogMessage.replace("<name>", cardOwner.getName());
		webLogMessage = webLogMessage.replace("<surname>", cardOwner.getSurname());
		webLogMessage = webLogMessage.replace("<area>", areaName);
		webLogMessage = webLogMessage + " Card No. => " + packet.getCardNumber();
		rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), webLogMessage));
	}

	/**
	 * A subject stored for the type wins; otherwise a fixed subject is chosen. The exception
	 * cannot be reached from either handler, since both accept only types 10, 11, 41 and 72 before
	 * calling this.
	 */
	private String defineEmailSubject(TEventType eventType) {
		String emailSubject = loadEmailSubjectFromDatabase(eventType.getId().intValue());
		if (emailSubject != null) {
			return emailSubject;
		}

		if (eventType.getId() == 10L) {
			return "Exit event";
		} else if (eventType.getId() == 11L) {
			return "Entrance event";
		} else if (eventType.getId() == 72L) { //fire alarm event
			return "Fire alarm event";
		} else if (eventType.getId() == 41L) { //alarm event
			return "Alarm event";
		} else {
			throw new IllegalArgumentException("Unknown event type");
		}
	}

	/**
	 * Any exception is logged and gives null, which makes defineEmailSubject use its fixed
	 * subject.
	 */
	private String loadEmailSubjectFromDatabase(int id) {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			return db.getEmailSubject(id);
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
	}

	/**
	 * Returns the first door whose address equals packet door minus one. A controller with no
	 * doors, or with no match, gives null.
	 */
	private TDoor findDoor(TControl controller, Packet53Incoming packet) {
		logger.info("Door from packet => " + (packet.getDoor() - 1));
		List<TDoor> doors = controller.getDoors();
		if ((doors == null) || (doors.isEmpty())) {
			logger.error("Cannot find doors");
			return null;
		}
		for (TDoor d : doors) {
			int doorAddress = d.getDoorAddress().intValue();
			if (doorAddress == (packet.getDoor() - 1)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Fallback templates cover only 72 and 41, the only types handleAlarmEvent lets through.
	 */
	private String loadMessage(int eventTypeID, String area) {
		String messageTemplate = loadMessageTemplate(eventTypeID);
		if (messageTemplate == null) {
			if (eventTypeID == 72) {
				messageTemplate = "Fire alarm at <area>";
			} else if (eventTypeID == 41) {
				messageTemplate = "Alarm at <area>";
			}
		}

		return messageTemplate.replace("<area>", area);
	}

	/**
	 * Without a stored template, type 10 gets exit wording and any other id gets entrance wording.
	 * Placeholders are filled in the order area, name, surname.
	 */
	private String loadMessage(int eventTypeID, TEmployee cardOwner, String area) {
		String messageTemplate = loadMessageTemplate(eventTypeID);
		if (messageTemplate == null) {
			if (eventTypeID == 10) {// exit event
				messageTemplate = "<name> <surname> has left the <area>";
			} else {// entrance event
				messageTemplate = "<name> <surname> have entered the <area>";
			}
		}

		messageTemplate = messageTemplate.replace("<area>", area);
		messageTemplate = messageTemplate.replace("<name>", cardOwner.getName());
		messageTemplate = messageTemplate.replace("<surname>", cardOwner.getSurname());
		return messageTemplate;
	}

	private String loadMessageTemplate(int eventTypeID) {
		ConnectH2 db = null;
		try {
			db = new ConnectH2();
			String messageTemplate = db.getMessageTemplate(eventTypeID);
			return messageTemplate;
		} catch (Exception e) {
			logger.error("", e);
			return null;
		}
	}

	private void sendEmailMessages(String message, List<String> addressList, String emailSubject) {
		StringBuilder validEmailAddresses = new StringBuilder("");
		for (String s : addressList) {
			s = s.trim();
			if (emailIsValid(s)) {
				validEmailAddresses.append(s);
				validEmailAddresses.append(',');
			} else {
				String errorMessage = "Found invalid email while sending alarm notifications => " + s;
				logger.info(errorMessage);
				rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), errorMessage));
			}
		}
		String validEmailAddressesString = validEmailAddresses.toString();
		if (validEmailAddressesString.length() > 0) {
			logger.info("Valid email addresses => " + validEmailAddressesString);
			// Drops the trailing comma added after the last valid address.
			validEmailAddressesString = validEmailAddressesString.substring(0, validEmailAddressesString.length() - 1);
			logger.info("Valid email addresses => " + validEmailAddressesString);
			addEmailMessageToQueue(message, validEmailAddressesString, emailSubject);
		} else {
			logger.info("There are no valid email addresses");
		}
	}

	/**
	 * Parent addresses are stored as one comma-separated string and are split, trimmed and
	 * validated the same way as alarm addresses.
	 */
	private void sendEmailMessages(String message, TEmployee cardOwner, String emailSubject) {
		String emailAddresses = cardOwner.getParentEmailAddresses();
		StringBuilder validEmailAddresses = new StringBuilder("");
		// No stored addresses (null) means no e-mail, as for the phone numbers.
		List<String> addressList = emailAddresses == null ? Arrays.asList() : Arrays.asList(emailAddresses.split(","));
		for (String s : addressList) {
			s = s.trim();
			if (emailIsValid(s)) {
				validEmailAddresses.append(s);
				validEmailAddresses.append(',');
			} else {
				String errorMessage = "Found invalid email while sending notifications to " + cardOwner.getName() + " " + cardOwner.getSurname() + "'s parents " + " => " + s;
				logger.info(errorMessage);
				rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), errorMessage));
			}
		}

		String validEmailAddressesString = validEmailAddresses.toString();
		if (validEmailAddressesString.length() > 0) {
			logger.info("Valid email addresses => " + validEmailAddressesString);
			validEmailAddressesString = validEmailAddressesString.substring(0, validEmailAddressesString.length() - 1);
			logger.info("Valid email addresses => " + validEmailAddressesString);
			addEmailMessageToQueue(message, validEmailAddressesString, emailSubject);
		} else {
			logger.info("There are no valid email addresses");
		}
	}

	/**
	 * Each valid number becomes a separate queue entry, so one event can produce several SMS
	 * messages.
	 */
	private void sendSMSMessages(TEmployee cardOwner, String message) {
		String parentPhoneNumbers = cardOwner.getParentPhoneNumbers();
		logger.info("Checking phone numbers => " + parentPhoneNumbers);
		if (parentPhoneNumbers != null) {
			List<String> phoneNumbers = Arrays.asList(parentPhoneNumbers.split(","));
			for (String phoneNumber : phoneNumbers) {
				phoneNumber = phoneNumber.trim();
				if (phoneNumberIsValid(phoneNumber)) {
					addMessageToQueue(new NotificationService.NotificationMessage(message, phoneNumber));
				} else {
					String errorMessage = "Found invalid phone number while sending notifications to " + cardOwner.getName() + " " + cardOwner.getSurname() + "'s parents " + " => " + phoneNumber;
					logger.info(errorMessage);
					rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), errorMessage));
				}
			}
		} else {
			logger.info("Phone numbers are null");
		}
	}

	/**
	 * Alarm form: numbers come from the configurator database, and a null list means the lookup
	 * failed.
	 */
	private void sendSMSMessages(List<String> phoneNumbers, String message) {
		logger.info("Checking phone numbers => ");
		if (phoneNumbers != null) {
			for (String phoneNumber : phoneNumbers) {
				phoneNumber = phoneNumber.trim();
				if (phoneNumberIsValid(phoneNumber)) {
					addMessageToQueue(new NotificationService.NotificationMessage(message, phoneNumber));
				} else {
					String errorMessage = "Found invalid phone number while sending alarm notifications => " + phoneNumber;
					logger.info(errorMessage);
					rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), errorMessage));
				}
			}
		} else {
			logger.info("Phone numbers are null");
		}
	}

	/**
	 * Setting the flag first makes both handlers reject new events. The queue size is then polled
	 * every 100 ms. The size reaches zero as soon as the listener takes the last message, which it
	 * may still be sending; the final one-second sleep follows that. An interrupt during either
	 * sleep is passed to the caller.
	 */
	public void shutdown() throws InterruptedException {
		shutdownFlag = true;
		logger.info("NotificationService shutdown start");
		while (true) {
			int currentMessageQueueSize = messageQueue.size();
			if (currentMessageQueueSize > 0) {
				Thread.sleep(100);
				logger.info("message queue size => " + messageQueue.size());
			} else {
				break;
			}
		}
		logger.info("message queue size => " + messageQueue.size() + ". Shutting down notification service");
		Thread.sleep(1000);
	}

	/**
	 * For e-mail, this argument is the comma-joined recipient string, not a single address.
	 */
	private void addEmailMessageToQueue(String message, String email, String emailSubject) {
		if (email != null) {
			logger.info("Adding email to queue");
			addMessageToQueue(new NotificationService.NotificationMessage(message, email, emailSubject));
		} else {
			logger.info("email is null");
		}
	}

	/**
	 * Builds the same SMS entry that sendSMSMessages queues directly.
	 */
	private void addSmsMessageToQueue(String message, String phoneNumber) {
		addMessageToQueue(new NotificationService.NotificationMessage(message, phoneNumber));
	}

	/**
	 * The shutdown flag is not checked here; the handlers check it before reaching this point.
	 */
	private void addMessageToQueue(NotificationMessage message) {
		messageQueue.add(message);
	}

	private boolean emailIsValid(String email) {
		String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		return email.matches(emailPattern);
	}

	private boolean phoneNumberIsValid(String parentPhoneNumber) {
		// A leading + followed by 7 to 17 digits, with at most one space after each digit and none
		// at the end. "+370 600 12345" (11 digits) matches, while "+12345" (5 digits) and "+
		// 370600" fail.
		String phoneNumberPattern = "^\\+(?:[0-9] ?){6,16}[0-9]$";
		return parentPhoneNumber.matches(phoneNumberPattern);
	}

	/**
	 * Runs on the listener thread. With no sender address configured, only a web-log entry is
	 * made. The two specific catches must come before MessagingException because both extend it.
	 * Each failure maps to its own web-log text, and the message is not retried.
	 */
	private void sendEmailToParent(String emailAddress, String message, String emailSubject) {
		if (emailSender.senderEmailIsEmpty()) {
			String webLogMessage = bundle.getString("WebLog.email.cannotSendEmail");
			rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), webLogMessage));
			return;
		}
		try {
			emailSender.sendEmail(emailAddress, message, emailSubject);
			logger.info("Email has been sent. Email address => " + emailAddress + ".\nMessage:\n" + message);
		} catch (MailConnectException e) {
			logger.error("", e);
			String webLogMessage = bundle.getString("WebLog.email.invalidSmtpServerSettings");
			rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), webLogMessage));
		} catch (AuthenticationFailedException e) {
			logger.error("", e);
			String webLogMessage = bundle.getString("WebLog.email.invalidSenderCredentials");
			rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), webLogMessage));
		} catch (MessagingException e) {
			logger.error("", e);
			String webLogMessage = bundle.getString("WebLog.email.cannotSendEmail");
			rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), webLogMessage));
		}
	}

	/**
	 * The returned status decides whether anything is reported to the web log.
	 */
	private void sendSMSToParent(String parentPhoneNumber, String message) {
		logger.info("Sending sms");
		SMSStatusCode smsStatusCode = smsSender.sendSMS(parentPhoneNumber, message);
		addSmsStatusToWebLog(smsStatusCode);
	}

	/**
	 * Only insufficient funds and an invalid token reach the web log; every other status adds
	 * nothing.
	 */
	private void addSmsStatusToWebLog(SMSStatusCode smsStatusCode) {
		String webLogMessage;
		switch (smsStatusCode) {
		case INSUFFICIENT_FUNDS:
			webLogMessage = bundle.getString("WebLog.sms.insufficientFunds");
			rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), webLogMessage));
			break;
		case INVALID_TOKEN:
			webLogMessage = bundle.getString("WebLog.sms.invalidToken");
			rmiEventTransmitter.addEvent(new WebLogEvent(new Date(), webLogMessage));
			break;
		default:
			break;
		}
	}

	/**
	 * A single consumer thread sends messages one at a time, in queue order. The flag is checked
	 * between messages, and each second while the queue is empty.
	 */
	private class NotificationQueueListener implements Runnable {
		/**
		 * This is the service's messageQueue, passed in by the constructor.
		 */
		private BlockingQueue<NotificationMessage> notificationQueue;

		public NotificationQueueListener(BlockingQueue<NotificationMessage> notificationQueue) {
			this.notificationQueue = notificationQueue;
		}

		@Override
		public void run() {
			logger.info("Reading thread started");
			// After shutdown() the messages already queued are still sent.
			while (!shutdownFlag || !notificationQueue.isEmpty()) {
				try {
					// The timed poll returns null when idle, so the loop condition is rechecked at
					// least once a second.
					NotificationMessage message = notificationQueue.poll(1, TimeUnit.SECONDS);
					if (message == null) {
						continue;
					}
					// Each entry carries one of the two types set by its constructor, which
					// decides which fields are read.
					if (message.messageType == NotificationMessage.SMS_MESSAGE) {
						logger.info("GOT SMS MESSAGE FROM THE QUEUE");
						sendSMSToParent(message.phoneNumber, message.text);
					} else if (message.messageType == NotificationMessage.EMAIL_MESSAGE) {
						logger.info("GOT EMAIL MESSAGE FROM THE QUEUE");
						sendEmailToParent(message.emailAddress, message.text, message.emailSubject);
					}
				} catch (InterruptedException e) {
					logger.error("", e);
				}
			}
		}
	}

	/**
	 * One queued notification. SMS entries fill phoneNumber; e-mail entries fill emailAddress,
	 * which may list several comma-separated recipients, and emailSubject. Fields not used by the
	 * type stay null.
	 */
	private class NotificationMessage {
		/**
		 * Values for messageType, which the listener compares to choose the sender.
		 */
		public static final int EMAIL_MESSAGE = 1;
		public static final int SMS_MESSAGE = 2;
		private int messageType;
		private String emailAddress;
		private String text;
		private String emailSubject;
		private String phoneNumber;

		public NotificationMessage(String text, String phoneNumber) {
			this.messageType = NotificationMessage.SMS_MESSAGE;
			this.text = text;
			this.phoneNumber = phoneNumber;
		}

		public NotificationMessage(String text, String emailAddress, String emailSubject) {
			this.messageType = NotificationMessage.EMAIL_MESSAGE;
			this.text = text;
			this.emailAddress = emailAddress;
			this.emailSubject = emailSubject;
		}
	}

}
