package pserver;

public class Util {
    public static int calculateCheckSum (byte [] data, int n) {
		int cs,tmp;
		cs = data[0];
		tmp = 0;
		for(int i=1; i<n; i++){
			tmp = data[i];
			cs ^=  tmp;
		}
		return cs;
	}
}
