package events;

/**
 *  Данные события достаются из устройств на контроллерах.
 */
public interface EventListenerDevice {
    public void eventHappend(int idContoller, byte[] eventByte);
}
