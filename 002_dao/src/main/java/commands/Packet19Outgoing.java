/*
 * Decodes a raw command frame with code 0x19 into mutable fields: controller address, door number,
 * alarm action and a long-open flag, each read from a fixed byte offset.
 */
package commands;

public class Packet19Outgoing {
	private int controllerAddress;
	private int doorNumber;
	private FireAlarmAction action;
	private boolean longOpen;

	public Packet19Outgoing(byte[] buff) {
		if (buff[2] != 0x19) {
			throw new IllegalArgumentException("Command number must be 0x19!");
		}

		// Java bytes are signed, so an address byte of 0xC8 is stored here as -56.
		controllerAddress = buff[3];
		doorNumber = buff[4];
		// Only a zero byte at offset 7 gives START_ALARM; any other value, such as 1 or 0xFF,
		// gives STOP_ALARM.
		action = buff[7] == 0 ? FireAlarmAction.START_ALARM : FireAlarmAction.STOP_ALARM;
		longOpen = (buff[8] != 0);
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

	public FireAlarmAction getAction() {
		return action;
	}

	public void setAction(FireAlarmAction action) {
		this.action = action;
	}

	public boolean isLongOpen() {
		return longOpen;
	}

	public void setLongOpen(boolean longOpen) {
		this.longOpen = longOpen;
	}

	public enum FireAlarmAction {
		START_ALARM, STOP_ALARM;
	}
}
