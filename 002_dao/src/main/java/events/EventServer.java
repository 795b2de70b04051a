package events;

import java.sql.Timestamp;
import java.util.Calendar;

public class EventServer {
    public int id;                  //id events
    public int type;                //type events
    public int user;                //number of the user who generated the event
    public String message;
    public Timestamp time;      //time this event occured
    static Calendar calendar = null;

    public EventServer(int id, String message) {
        this.id = id;
        this.message = message;
        time = new Timestamp(Calendar.getInstance().getTimeInMillis());
    }
}
