package rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Callback of a web client: the server calls it with each event it publishes.
 */
public interface RemoteObserver extends Remote {

	void update(Object observable, Object arg) throws RemoteException;
}
