package events;

public enum EnumEvents {
    CORE_FINISH,//двигло завершило работу

    CONTROLLER_STOP,// коннфоллер остановился
    CONTROLLER_STOPING, // коонтроллер в процессе остановки
    CONTROLLER_START, //конотроллер начал работу

    STOP_ALL_CONTROLLER,
    START_ALL_CONTROLLER,
    ALL_CONTROLLERS_STOPED,
    ALL_CONTROLLERS_STARTED
    
}
