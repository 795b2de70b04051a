/*
 * Maps an employee row of the desktop application's database, mostly scalar columns exposed
 * through getter and setter pairs. DeptID is mapped twice, as the writable departmentId and as a
 * read-only department reference, so changing one in memory never changes the other. The
 * notification settings list is the inverse of TNotificationSettings.employee. Rows are therefore
 * added or removed by saving TNotificationSettings, not by editing this list. The key has no
 * generator, so a new employee needs its id set before it is persisted.
 */
package entity.desktopApplicationDB;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * An employee (a student) of the desktop application. Note1 and Note2 hold the parents' e-mail
 * addresses and phone numbers, comma-separated. Fields are wrappers so that an employee sent from
 * the web with only a few fields set leaves the others null (EmployeeDAO.update copies non-null
 * fields only).
 * <p>
 * DeptID is written through departmentId; the department itself is read-only and is null for
 * DeptID 0, which stands for "no department". Department and notification settings load eagerly,
 * since they are read after the entity manager is closed.
 */
@Entity
@Table(name = "TEmployee")
public class TEmployee implements GenericEntity {

    /**
     * Fixed serialization version, so an employee serialized on one end of RMI deserializes on the
     * other as long as both keep this value.
     */
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "EmployeeID")
    private Long id;

    @Column(name = "EmployeeCode")
    private String employeeCode;

    @Column(name = "EmployeeName")
    private String name;

    @Column(name = "EnglishName")
    private String surname;

    @Column(name = "CardNo")
    private String cardNumber;

    @Column(name = "Pin")
    private String pin;

    /**
     * TIMESTAMP keeps the time of day as well as the date when the Date is written and read back;
     * the other Date columns here are mapped the same way.
     */
    @Column(name = "Birthday")
    @Temporal(TemporalType.TIMESTAMP)
    private Date birthday;

    @Column(name = "Certificate")
    private String certificate;

    @Column(name = "Home")
    private String home;

    @Column(name = "Phone")
    private String phone;

    @Column(name = "Email")
    private String email;

    @Column(name = "Car")
    private String car;

    @Column(name = "JobID")
    private Long jobId;

    /**
     * The only writable mapping of DeptID. The department field below reads the same column with
     * insertable and updatable turned off, because JPA allows just one writable mapping per
     * column. A value of 0 means no department.
     */
    @Column(name = "DeptID")
    private Long departmentId;

    @Column(name = "RegDate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date regDate;

    @Column(name = "EndDate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    @Column(name = "AccessID")
    private Long accessid;

    @Column(name = "LeaveDate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date leaveDate;

    @Column(name = "Password")
    private String password;

    @Column(name = "MapID")
    private Long mapId;

    @Column(name = "XPoint")
    private Integer xPoint;

    @Column(name = "YPoint")
    private Integer yPoint;

    @Column(name = "OwnerDoor")
    private Long ownerDoor;

    @Column(name = "LastEventID")
    private Long lastEventId;

    @Column(name = "Event2EmpID")
    private Long event2EmpId;

    @Column(name = "TimeStampx")
    @Temporal(TemporalType.TIMESTAMP)
    private Date timeStampx;

    @Column(name = "TimeStamp")
    @Temporal(TemporalType.TIMESTAMP)
    private Date timeStamp;

    @Column(name = "Note1")
    private String parentEmailAddresses;

    @Column(name = "Note2")
    private String parentPhoneNumbers;

    /**
     * A Boolean wrapper, so null can mean "not given"; TDoor's primitive flag always has a value.
     */
    @Column(name = "NotificationsEnabled")
    private Boolean notificationsEnabled;

    /**
     * Primitive with a getter only, so a new instance reads false and no method in this class can
     * change it.
     */
    @Column(name = "Deleted")
    private boolean deleted;

    /**
     * Eager with NotFound IGNORE: when no TDeptA row matches this DeptID, as for DeptID 0,
     * Hibernate leaves department null instead of throwing an EntityNotFoundException.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "DeptID", insertable = false, updatable = false)
    private TDeptA department;

    /**
     * Inverse side of TNotificationSettings.employee, which owns the EmployeeID column. SUBSELECT
     * fetches the settings of all loaded employees with one extra query.
     */
    @OneToMany(mappedBy = "employee", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<TNotificationSettings> notificationSettings;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    /**
     * There is no matching setter, so within this class DeptID changes only through the field
     * itself, as when JPA loads the row.
     */
    public Long getDepartmentId() {
        return departmentId;
    }

    public Date getRegDate() {
        return regDate;
    }

    public void setRegDate(Date regDate) {
        this.regDate = regDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getAccessid() {
        return accessid;
    }

    public void setAccessid(Long accessid) {
        this.accessid = accessid;
    }

    public Date getLeaveDate() {
        return leaveDate;
    }

    public void setLeaveDate(Date leaveDate) {
        this.leaveDate = leaveDate;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getMapId() {
        return mapId;
    }

    public void setMapId(Long mapId) {
        this.mapId = mapId;
    }

    /**
     * Spelled getxPoint, not getXPoint, because the JavaBeans decapitalize rule would turn
     * getXPoint into a property named XPoint. This spelling keeps the property name xPoint.
     */
    public Integer getxPoint() {
        return xPoint;
    }

    public void setxPoint(Integer xPoint) {
        this.xPoint = xPoint;
    }

    /**
     * Same spelling as getxPoint, so the bean property is named yPoint.
     */
    public Integer getyPoint() {
        return yPoint;
    }

    public void setyPoint(Integer yPoint) {
        this.yPoint = yPoint;
    }

    public Long getOwnerDoor() {
        return ownerDoor;
    }

    public void setOwnerDoor(Long ownerDoor) {
        this.ownerDoor = ownerDoor;
    }

    public Long getLastEventId() {
        return lastEventId;
    }

    public void setLastEventId(Long lastEventId) {
        this.lastEventId = lastEventId;
    }

    public Long getEvent2EmpId() {
        return event2EmpId;
    }

    public void setEvent2EmpId(Long event2EmpId) {
        this.event2EmpId = event2EmpId;
    }

    public Date getTimeStampx() {
        return timeStampx;
    }

    public void setTimeStampx(Date timeStampx) {
        this.timeStampx = timeStampx;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getParentEmailAddresses() {
        return parentEmailAddresses;
    }

    public void setParentEmailAddresses(String parentEmailAddresses) {
        this.parentEmailAddresses = parentEmailAddresses;
    }

    public String getParentPhoneNumbers() {
        return parentPhoneNumbers;
    }

    public void setParentPhoneNumbers(String parentPhoneNumbers) {
        this.parentPhoneNumbers = parentPhoneNumbers;
    }

    /**
     * Returns the wrapper unchanged, so it can be null, and unboxing it into a boolean then throws
     * a NullPointerException.
     */
    public Boolean getNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(Boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public TDeptA getDepartment() {
        return department;
    }

    /**
     * Changes only the in-memory reference. The join column is neither insertable nor updatable,
     * so saving the employee afterwards keeps the old DeptID unless departmentId changes too.
     */
    public void setDepartment(TDeptA department) {
        this.department = department;
    }

    /**
     * Returns the list JPA loaded. Adding a TNotificationSettings here inserts no row unless that
     * setting is saved itself, because this side does not own the relation.
     */
    public List<TNotificationSettings> getNotificationSettings() {
        return notificationSettings;
    }
}
