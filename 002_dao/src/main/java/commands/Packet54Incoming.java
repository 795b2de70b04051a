/*
 * Decodes a 0x54 frame into an event record: controller address, door, event type, a more-records
 * flag, a serial byte and a timestamp built from six date bytes.
 */
package commands;

import java.util.Calendar;
import java.util.Date;

public class Packet54Incoming {
	private int controllerAddress;
	private int doorNumber;
	private int eventTypeId;
	private int door;
	private int controllerHasMoreRecords;
	private int serialN;
	private Date date;

	public Packet54Incoming(byte[] buff) {
		// Only byte 2 is checked; a buffer shorter than 17 bytes fails with
		// ArrayIndexOutOfBoundsException when a later offset is read.
		if (buff[2] != 0x54) {
			throw new IllegalArgumentException("Command number must be 0x54!");
		}

		controllerAddress = buff[3];
		doorNumber = buff[4];

		// The Calendar starts from the current time and only year through second are overwritten,
		// so milliseconds come from the moment of decoding. Bytes 7 to 12 run from seconds up to a
		// two-digit year: 30,15,9,5,3,24 gives 2024-03-05 09:15:30.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2000 + buff[12]);
		// Calendar months are zero-based, so byte value 3 becomes index 2, which is March.
		cal.set(Calendar.MONTH, buff[11] - 1);
		cal.set(Calendar.DAY_OF_MONTH, buff[10]);
		cal.set(Calendar.HOUR_OF_DAY, buff[9]);
		cal.set(Calendar.MINUTE, buff[8]);
		cal.set(Calendar.SECOND, buff[7]);

		date = cal.getTime();
		eventTypeId = buff[13];
		door = buff[14];
		controllerHasMoreRecords = buff[15];
		serialN = buff[16];
	}

	public int getControllerAddress() {
		return controllerAddress;
	}

	public void setControllerAddress(int controllerAddress) {
		this.controllerAddress = controllerAddress;
	}

	public int getDoorNumber() {
		return doorNumber;
	}

	public void setDoorNumber(int doorNumber) {
		this.doorNumber = doorNumber;
	}

	public int getDoor() {
		return door;
	}

	public void setDoor(int door) {
		this.door = door;
	}

	public int getControllerHasMoreRecords() {
		return controllerHasMoreRecords;
	}

	public void setControllerHasMoreRecords(int controllerHasMoreRecords) {
		this.controllerHasMoreRecords = controllerHasMoreRecords;
	}

	public int getSerialN() {
		return serialN;
	}

	public void setSerialN(int serialN) {
		this.serialN = serialN;
	}

	public int getEventTypeId() {
		return eventTypeId;
	}

	public void setEventTypeId(int eventTypeId) {
		this.eventTypeId = eventTypeId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
