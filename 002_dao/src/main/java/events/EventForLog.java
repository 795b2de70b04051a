package events;

import java.sql.Timestamp;
import java.util.Calendar;

public class EventForLog {
    public int id;                  //id events
    public int type;                //type events
    public int user;                //number of the user who generated the event
    public String message;
    public Timestamp time;      //time this event occured
    static Calendar calendar = null;

    public EventForLog(int id, EnumEvents type, int user, String message) {
        this.id = id;
        this.type = type.ordinal();
        this.user = user;
        this.message = message;
        time = new Timestamp(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public String toString(){
        return "Id - " + id + " Type " + type + " Time: " + time;
    }
}
