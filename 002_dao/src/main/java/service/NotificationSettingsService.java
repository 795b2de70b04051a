/*
 * Reads and replaces an employee's notification settings, and answers whether a delivery method is
 * enabled for an event type. Each database-facing public method opens its own EntityManager from
 * DBConnection and closes it in a finally block. On PersistenceException, the read and save paths
 * log, send a database-disconnect event through RmiEventTransmitter and give up. Saving is
 * all-or-nothing: the existing settings are reset and the new ones created in one transaction. The
 * enabled checks walk the employee's own settings list instead of calling the DAO.
 */
package service;

import dao.NotificationSettingsDAO;

import database.desktopApplicationDB.DBConnection;

import entity.desktopApplicationDB.TEmployee;
import entity.desktopApplicationDB.TEventType;
import entity.desktopApplicationDB.TNotificationMethods;
import entity.desktopApplicationDB.TNotificationSettings;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

import rmi.RmiEventTransmitter;

public enum NotificationSettingsService {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(NotificationSettingsService.class);
    private NotificationSettingsDAO dao = new NotificationSettingsDAO();
    private EventTypeService eventTypeService = EventTypeService.INSTANCE;
    private EmployeeService employeeService = EmployeeService.INSTANCE;
    private NotificationMethodService notificationMethodService = NotificationMethodService.INSTANCE;


    /**
     * Returns null rather than an empty list when the database fails, so callers must check for
     * null before iterating.
     */
    public List<TNotificationSettings> getEmployeeNotificationSettings(long employeeID){
        try{
            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                List<TNotificationSettings> resultList = dao.findByEmployeeId(entityManager ,employeeID);
                return resultList;
            } finally {
                entityManager.close();
            }
        }catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
            return null;
        }
    }

    public void saveNotificationSettings(List<TNotificationSettings> notificationSettings){
        try {
            // Null or empty input returns before any EntityManager is opened, so nothing is reset.
            if(notificationSettings == null || notificationSettings.size()<1){
                return;
            }

            EntityManager entityManager = DBConnection.createEntityManager();
            try {
                entityManager.getTransaction().begin();
                // Only the first entry's employee is used, and every entry is saved against that
                // employee whatever its own employee field holds.
                TEmployee employeeFromWeb = notificationSettings.get(0).getEmployee();
                if(employeeFromWeb == null){
                    // This is not a PersistenceException, so it escapes the catch below after the
                    // finally block rolls back and closes.
                    throw new IllegalArgumentException("Notification method must have an employee associated with it");
                }

                TEmployee employee = employeeService.find(employeeFromWeb.getId());

                dao.resetEmployeeSettings(entityManager ,employee);
                // Flush writes the reset before any new rows are created. Both stay uncommitted
                // until commit, so a failure inside the loop restores the old settings.
                entityManager.flush();

                for (TNotificationSettings notificationSetting : notificationSettings) {
                    saveNotificationSetting(entityManager, employee ,notificationSetting);
                }
                entityManager.getTransaction().commit();
            } finally {
                // The transaction is still active here only if commit was not reached.
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                entityManager.close();
            }
        }catch (PersistenceException e){
            logger.info("Exception");
            RmiEventTransmitter.getInstance().sendDBDisconnectEvent();
        }
    }

    /**
     * Entries whose method or event type is null or has id -1 are skipped without error. For
     * example, an entry with method id 3 and event type id -1 looks up the method but creates
     * nothing.
     */
    private void saveNotificationSetting(EntityManager entityManager, TEmployee employee, TNotificationSettings notificationSetting) {
        TNotificationMethods notificationMethodFromWeb = notificationSetting.getNotificationMethod();
        if(notificationMethodFromWeb != null && notificationMethodFromWeb.getId() != -1 ){
            TNotificationMethods notificationMethod = notificationMethodService.find(notificationMethodFromWeb.getId());

            TEventType eventTypeFromWeb = notificationSetting.getEventType();
            if(eventTypeFromWeb != null && eventTypeFromWeb.getId() != -1 ){
                TEventType eventType = eventTypeService.find(eventTypeFromWeb.getId());
                TNotificationSettings setting =
                        new TNotificationSettings(
                                employee,
                                notificationMethod,
                                eventType);
                dao.create(entityManager ,setting);
            }
        }
    }


    public boolean emailNotificationsEnabled(TEmployee cardOwner, TEventType eventType) {
        TNotificationMethods email = notificationMethodService.find(1L);
        return notificationsEnabled(cardOwner, email, eventType);
    }

    public boolean smsNotificationsEnabled(TEmployee cardOwner, TEventType eventType){
        TNotificationMethods sms = notificationMethodService.find(2L);
        return notificationsEnabled(cardOwner, sms, eventType);
    }

    private boolean notificationsEnabled(
            TEmployee cardOwner,
            TNotificationMethods method,
            TEventType eventType) {
        // A setting counts only if its employee, method and event-type ids all equal the ones
        // passed in. The first match returns true, and an empty list yields false.
        List<TNotificationSettings> settingsList = cardOwner.getNotificationSettings();
        for (TNotificationSettings tNotificationSettings : settingsList) {
            if (tNotificationSettings.getEmployee().getId().equals(cardOwner.getId()) &&
                    tNotificationSettings.getNotificationMethod().getId().equals(method.getId()) &&
                    tNotificationSettings.getEventType().getId().equals(eventType.getId())) {
                return true;
            }
        }

        return false;
    }
}
