/*
 * Keeps the set of running controllers and drives their lifecycle from one background loop.
 * start() opens the H2 store and runs a thread that, every 100 ms, hands queued events to the
 * registered listeners and acts on status. A START request loads every stored controller and
 * starts each one on its own thread. A STOP request tells all controllers to finish and then waits
 * for each. Each Controller is given the shared eventQueue. Add, edit and remove write to the
 * database first and then change the running set.
 */
package pserver;

import dataType.ControllerConnectionStatusEnum;
import dataType.ControllerInfo;
import dataType.SrvStatusE;

import database.configuratorDB.ConnectH2;

import events.EListener;
import events.EnumEvents;
import events.EventForLog;

import exception.DuplicateControllerException;
import exception.VirtualPortDuplicateException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * Class for startup and stopping controller and server
 */

public class ServerControllers  {
    /**
     * This is core class. It controls the logic of the program. It holds the record of all controllers, starts, stops
     * and deletes them, and also collects the events which controllers generate and passes all of them to the listeners.
     */
	
	private Map<Integer,Controller> controllerList; //hash map of the controllers
	/**
	 * Ids in the order their controllers were started. It is kept in step with controllerList so
	 * the ids can be walked by index, as getAllControllersFromCore and numOfConnController do.
	 */
	private Vector<Integer> controllerIdList;
	/**
	 * Read by the loop in start(). START and STOP are requests, and STARTING/STARTED and
	 * STOPPING/STOPPED show that a request was taken up, so each request is acted on once.
	 */
	private SrvStatusE status ;

    /**
     * Volatile because finish() sets it from a caller's thread while the loop thread reads it.
     */
    private volatile boolean finish ;

	/**
	 * Created by the thread in start(). It stays null until that thread runs, or if the connection
	 * throws, so the add, edit, remove and start-all paths need start() to have run first.
	 */
	ConnectH2 db;
	/**
	 * Shared with every Controller created here. Events added to it reach listeners only when the
	 * loop thread drains it.
	 */
	private ConcurrentLinkedQueue<EventForLog> eventQueue;

    private WebCommandsHandler webCommandsHandler;

	private static final Logger logger  = Logger.getLogger(ServerControllers.class);
    /**
     * Set asynchronously by loadDefaultFireAlarmInitializationValue. It reads false until that
     * thread assigns it, and becomes true if the database read throws.
     */
    public volatile boolean mustInitializeFireAlarmInAllAreaControllers;
	public  ServerControllers(){
		controllerList = new HashMap<Integer,Controller>();
		controllerIdList = new Vector<Integer>();
		status = SrvStatusE.INIT;
		finish = false;
        webCommandsHandler = new WebCommandsHandler(this);
        eventQueue = new ConcurrentLinkedQueue<EventForLog>();
        db = null;
        loadDefaultFireAlarmInitializationValue();
	}
	
	/**
	 * Ends the loop in start() after its current pass, at most about 100 ms later. Events still
	 * queued at that point are not dispatched. The CORE_FINISH event goes to listeners at once, on
	 * the calling thread.
	 */
	public void finish(){
        finish = true;
        eventHappend(new EventForLog(0, EnumEvents.CORE_FINISH, 0, EnumEvents.CORE_FINISH.toString()));
	}
	
	/**
	 * Open the database and process events and start/stop requests in a thread
	 */
    public void start(){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                 try {
                     // If this throws, the error is logged, db stays null and the loop runs
                     // anyway.
                     db = new ConnectH2();
                 } catch (Exception e) {
                     logger.error("",e);
                 }
                 // Reset here so that a finish() from an earlier run does not stop this new loop
                 // at once.
                 finish = false;
                while (!finish) {
                    try {
                        /*
                         * Process all the events while the events queue isn't empty
                         */

                        while (!eventQueue.isEmpty()) {
                            // Queued events reach listeners here, in queue order, before any start
                            // or stop request is handled.
                            eventHappend(eventQueue.poll());
                        }
                        Thread.sleep(100);
                        // Each branch runs once per request because the called method first moves
                        // status to STARTING or STOPPING. The stop path blocks this loop, and so
                        // event delivery, until every controller has finished.
                        if (status == SrvStatusE.START) startAllControllers();
                        if (status == SrvStatusE.STOP)  stopAllContrWait();

                    } catch (InterruptedException e) {
                        logger.info(e.toString());
                    }
                }
            }
        }, "Server Controllers thread");
        t.start();
    }
	
	public boolean controllerInList(int id){
		if(controllerList.containsKey(id))
			return true;
		return false;
	}


    /**
     * The row is stored before the controller starts. If the database throws, nothing is started
     * and the exception is passed on to the caller.
     */
    public void addNewController(ControllerInfo c) throws DuplicateControllerException, VirtualPortDuplicateException, SQLException {
        try {
            db.addController(c);
        } catch (SQLException e) {
            logger.info(e.toString());
            throw e;
        }
        startController(c);
    }
	
	/**
	 * Deletes the stored row, then signals the running controller to finish without waiting and
	 * drops it from the running set.
	 */
	public void removeController(int id) throws SQLException{
		db.removeController(id);
		stopController(id, false);
	}
	
	/**
	 * The stored row is updated first. The running instance is then stopped without waiting and
	 * started again from c; the stop must come first because startController ignores an id that is
	 * still present.
	 */
	public void editController(ControllerInfo c) throws DuplicateControllerException, VirtualPortDuplicateException, SQLException{
		try {
			db.editController(c);
		} catch (SQLException e) {
			logger.error("",e);
			throw e;
		}
		stopController(c.id, false);
		startController(c);
	}

	
	public Controller getController(int id){
		if(controllerList.containsKey(id)){
			return controllerList.get(id);
		}
		return null;
	}

	
	/**
	 * Walks controllerIdList by index up to the map's size, so the controllers' info comes back in
	 * start order. This relies on both collections holding the same ids.
	 */
	public synchronized Vector<ControllerInfo> getAllControllersFromCore(){
		Vector<ControllerInfo> controllers = new Vector<ControllerInfo>();
		int size = controllerList.size();
		for(int i=0; i <size; i++){
			int id  = controllerIdList.get(i);
			Controller c = controllerList.get(id);
			controllers.add(c.inf);
		}
		return controllers;
	}
	
	/**
	 * Start one controller
	 */
	private synchronized void startController(ControllerInfo c){
		// A duplicate id is ignored, so the first ControllerInfo for an id stays in use until that
		// controller is stopped.
		if(controllerList.containsKey(c.id) == true) return;
		controllerList.put(c.id, new Controller(c, this, eventQueue));
		controllerIdList.add(c.id);
		// Each controller runs on its own thread, named after its id.
		new Thread(controllerList.get(c.id), "Controller " + c.id).start();
		eventQueue.add(new EventForLog(c.id, EnumEvents.CONTROLLER_START, 0, EnumEvents.CONTROLLER_START.toString()));
	}
	
	/**
	 * With waitStop true, the call polls every 100 ms while holding this object's lock until the
	 * controller reports FINISHED, so other synchronized methods wait meanwhile. With false, it
	 * only signals the controller and removes it.
	 */
	public synchronized void stopController(int id, boolean waitStop){
		if(!controllerList.containsKey(id)) return;
		getController(id).finish();
		if (waitStop == true) {
			while (getController(id).getStatus() != ControllerConnectionStatusEnum.FINISHED){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.info(e.toString());
				}
			}
		}
		//delete from list
        controllerList.remove(id);

		// Scans from the end for the id's position. The removal goes by index because
		// Vector.remove(int) takes an index, not the id value.
		int i = controllerIdList.size();
		while(i > 0){
			i--;
			if(controllerIdList.get(i) == id) break;
		}
		controllerIdList.remove(i);

		eventQueue.add(new EventForLog(id, EnumEvents.CONTROLLER_STOP, 0, EnumEvents.CONTROLLER_STOP.toString()));
	}
	
	/**
	 * Only records the request; the loop thread does the stopping. The STOP_ALL_CONTROLLER event
	 * goes straight to listeners on the calling thread.
	 */
	public void stopAllController(){
		status = SrvStatusE.STOP;
        eventHappend(new EventForLog(0,EnumEvents.STOP_ALL_CONTROLLER, 0,
                EnumEvents.STOP_ALL_CONTROLLER.toString()));
	}
	
	/**
	 * Works in two passes. First every controller is told to finish, so they all shut down
	 * together. Then each one is waited for in turn and removed from both collections. With no
	 * controllers, status goes straight to STOPPED.
	 */
	private synchronized void stopAllContrWait(){
		status = SrvStatusE.STOPPING;

		int i = controllerIdList.size();
		while(i > 0){
			i--;
			getController(controllerIdList.get(i)).finish();
            eventQueue.add(new EventForLog(controllerIdList.get(i), EnumEvents.CONTROLLER_STOPING, 0, EnumEvents.CONTROLLER_STOPING.toString()));
		}
		
		int id = 0;

		int j = controllerIdList.size();
		while(j > 0){
			j--;
			id  = controllerIdList.get(j);
			//wait for stopping controller
			while(getController(id).getStatus() != ControllerConnectionStatusEnum.FINISHED){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.error("",e);
				}
			}
			//delete from list
            controllerList.remove(id);
			// Same end-to-end search as in stopController, to turn the id into a list index before
			// removing it.
			i = controllerIdList.size();
			while(i > 0){
				i--;
				if(controllerIdList.get(i) == id) break;
			}
			controllerIdList.remove(i);
		}
		status = SrvStatusE.STOPPED;
        eventQueue.add(new EventForLog(0, EnumEvents.ALL_CONTROLLERS_STOPED, 0, EnumEvents.ALL_CONTROLLERS_STOPED.toString()));
	}
	
	/**
	 * Only records the request and queues its event. The loop picks it up within about 100 ms and
	 * calls startAllControllers.
	 */
	public void startAllController(){
		status = SrvStatusE.START;
        eventQueue.add(new EventForLog(0, EnumEvents.START_ALL_CONTROLLER, 0, EnumEvents.START_ALL_CONTROLLER.toString()));
	}
	
	private void startAllControllers(){
		status = SrvStatusE.STARTING;

		Vector<ControllerInfo> v = null;
		try {
			v = db.getAllControllers();
		} catch (SQLException e) {
			logger.info(e.toString());
		}
		// If the read threw, status stays STARTING, so the loop does not try again until a new
		// start request arrives.
		if (v == null) return;
		int size = v.size();
		int i = size;
		// Stored controllers are started from last to first. Ids already running are skipped by
		// startController.
		while(i > 0){
			i--;
			startController(v.get(i));
		}
		status = SrvStatusE.STARTED;

        eventQueue.add(new EventForLog(0, EnumEvents.ALL_CONTROLLERS_STARTED, 0, EnumEvents.ALL_CONTROLLERS_STARTED.toString()));
	}

	/**
	 * Counts statuses over the running controllers: index 0 is CONNECTED, 1 is ERRCONN and 2 is
	 * DISABLED. For example, two connected and one disabled controller give {2,0,1,0}.
	 */
	public synchronized Integer[] numOfConnController(){
		Integer[] n = {0,0,0,0};
		ControllerConnectionStatusEnum st = null;

		int j = controllerIdList.size();
		int id = 0;
		while(j > 0){
			j--;
			id  = controllerIdList.get(j);
			Controller c = getController(id);
			st = c.getStatus();
			if (st == ControllerConnectionStatusEnum.CONNECTED) n[0]++;
			if (st == ControllerConnectionStatusEnum.ERRCONN  ) n[1]++;
			if (st == ControllerConnectionStatusEnum.DISABLED)  n[2]++;
		}
		return n;
	}
	
	public synchronized int numOfController(){
		return controllerList.size();
	}
	
	public SrvStatusE getStatus(){
		return status;	
	}
	
	/******************get event from controllers and send it to listener********************************************/

    private ArrayList<EListener> listeners = new ArrayList<>();

    /**
     * Add listener to the list of listeners on events
     */
    public void addMyListener(EListener listener) {
        // Listeners are called by eventHappend in the order they were added; adding one twice
        // means it is called twice.
        listeners.add(listener);
    }

    /**
     * Get the list of current event listeners
     */
    public EListener[] getMyListeners(){
        return listeners.toArray(new EListener[listeners.size()]);
    }

    /**
     * Remove the listener from the list
     */
    public void removeMyListener(EListener listener) {
        listeners.remove(listener);
    }

    /**
     * Method alerts all listeners that a custom event has happened and passes
     * along a message.
     */
    protected void eventHappend(EventForLog message) {
       /* Dispatches the event to all listeners */
        for(EListener l : listeners)
            l.eventHappend(message);
    }

    /**
     * Logs each running controller as id : ip:port:virtual port. WebCommandsHandler calls it when
     * a controller cannot be found in the core.
     */
    public void printControllers () {
        for (Map.Entry<Integer, Controller> integerControllerEntry : controllerList.entrySet()) {
            logger.info(integerControllerEntry.getKey() + " : " + integerControllerEntry.getValue().inf.ip + ":"
                    + integerControllerEntry.getValue().inf.port + ":"
                    + integerControllerEntry.getValue().inf.portVirtual);
        }
    }

    /**
     * Delegates to WebCommandsHandler, which walks the area tree and sends a stop command to each
     * running controller it finds.
     */
    public void closeFireAlarmInArea(Long areaId) {
        webCommandsHandler.closeFireAlarmInArea(areaId);
    }

    /**
     * Reads the flag on a separate thread with its own ConnectH2, so the constructor does not wait
     * for the database and does not need the db field.
     */
    private void loadDefaultFireAlarmInitializationValue() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectH2 db = new ConnectH2();
                try {
                    mustInitializeFireAlarmInAllAreaControllers = db.getMustInitializeFireAlarmInAllAreaControllers();
                } catch (SQLException e) {
                    // On a database error the flag is set to true.
                    mustInitializeFireAlarmInAllAreaControllers = true;
                }
            }
        }).start();
    }

    /**
     * Logs the flag every 5 s on a thread that never ends. An interrupt is printed and the loop
     * goes on.
     */
    private void startLogThread () {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    logger.info("Must initialize fire alarm in all controllers => " + mustInitializeFireAlarmInAllAreaControllers);
                }

            }
        });
        t.start();
    }
}
