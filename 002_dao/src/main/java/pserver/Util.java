package pserver;

public class Util {
    public static int calculateCheckSum (byte [] data, int n) {
		int cs = data[0];
		for(int i=1; i<n; i++){
			cs ^= data[i];
		}
		return cs;
	}
}
