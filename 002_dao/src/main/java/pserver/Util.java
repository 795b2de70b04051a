/*
 * Computes an XOR checksum over the first n bytes of a buffer.
 */
package pserver;

public class Util {
    public static int calculateCheckSum (byte [] data, int n) {
		// Seeded from data[0], so data must hold at least one byte.
		int cs = data[0];
		for(int i=1; i<n; i++){
			cs ^= data[i];
		}
		return cs;
	}
}
