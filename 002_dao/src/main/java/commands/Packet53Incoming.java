package commands;

/**
 * Entrance or exit event sent by the controller. Frame layout (byte index: content):
 * <ul>
 * <li>0: 2 (start), 1: counter, 2: 0x53, 3: controller address, 4: door number</li>
 * <li>5, 6: data length 12, byte 5 high (0) and byte 6 low, as Controller reads it</li>
 * <li>7 to 12: timestamp as in Packet54Incoming (second, minute, hour, day, month, two-digit
 * year); not read here</li>
 * <li>13: event type id (11 entrance, 10 exit)</li>
 * <li>14: door, one-based (door 1 is door address 0)</li>
 * <li>15 to 18: card number, low byte first</li>
 * <li>19: XOR checksum of bytes 0 to 18, 20: 3 (stop)</li>
 * </ul>
 */
public class Packet53Incoming {
	private int eventTypeId;
	private int door;
	private int cardNumber;

	public Packet53Incoming(byte[] buff) {
		if (buff[2] != 0x53) {
			throw new IllegalArgumentException("Command number must be 0x53!");
		}

		eventTypeId = buff[13];
		door = buff[14];
		cardNumber = (buff[15] & 0xFF) | (buff[16] & 0xFF) << 8 | (buff[17] & 0xFF) << 16 | (buff[18] & 0xFF) << 24;
	}

	public int getEventTypeId() {
		return eventTypeId;
	}

	public int getDoor() {
		return door;
	}

	public int getCardNumber() {
		return cardNumber;
	}
}
