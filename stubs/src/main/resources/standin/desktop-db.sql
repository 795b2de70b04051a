-- The desktop application's database for the MS SQL Server stand-in, run by
-- standin.CreateDesktopDatabase. Only the columns the entities and the server's SQL use; the
-- notification tables and columns that SQLServerUpdatingTool adds are already here, so its checks
-- pass and it runs no DDL.
--
-- Sample controllers, to be added in the configurator in this order (the virtual ports are the
-- ones it offers one after another on a fresh server database: 28000, 28001, 28002):
--   ControlID 1  127.0.0.1:5001  virtual port 28000  area 1 Main building
--   ControlID 2  127.0.0.1:5002  virtual port 28001  area 2 First floor (under Main building)
--   ControlID 3  127.0.0.1:5003  virtual port 28002  area 0 (root "All")
-- TControl.Port is the virtual port. Door address 0 is door 1 of a controller frame.
-- Cards: 100001..100006 (100005 and 100006 have no department).

CREATE SCHEMA dbo;
SET SCHEMA dbo;

CREATE TABLE TDeptA (
    DeptID INT NOT NULL PRIMARY KEY,
    DeptName NVARCHAR(50),
    UpperDeptID INT NOT NULL DEFAULT 0
);

CREATE TABLE TArea (
    AreaID TINYINT NOT NULL PRIMARY KEY,
    AreaName NVARCHAR(50),
    UpperAreaID INT NOT NULL DEFAULT 0
);

CREATE TABLE TControl (
    ControlID INT NOT NULL PRIMARY KEY,
    Name NVARCHAR(50),
    IP NVARCHAR(50),
    Port INT,
    AreaID TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE TDoor (
    DoorID INT NOT NULL PRIMARY KEY,
    ControlID INT NOT NULL,
    DoorName NVARCHAR(50),
    DoorAddress INT,
    NotificationsEnabled BIT NOT NULL DEFAULT 0
);

CREATE TABLE TEventType (
    EventID SMALLINT NOT NULL PRIMARY KEY,
    Event NVARCHAR(50)
);

-- SQLServerUpdatingTool reads the length of column 36 (Note1); Spare1..Spare7 keep it there.
CREATE TABLE TEmployee (
    EmployeeID INT NOT NULL PRIMARY KEY,
    EmployeeCode NVARCHAR(50),
    EmployeeName NVARCHAR(50),
    EnglishName NVARCHAR(50),
    CardNo NVARCHAR(20),
    Pin NVARCHAR(20),
    Birthday DATETIME,
    Certificate NVARCHAR(50),
    Home NVARCHAR(100),
    Phone NVARCHAR(50),
    Email NVARCHAR(100),
    Car NVARCHAR(50),
    JobID INT,
    DeptID INT NOT NULL DEFAULT 0,
    RegDate DATETIME,
    EndDate DATETIME,
    AccessID INT,
    LeaveDate DATETIME,
    Password NVARCHAR(50),
    MapID INT,
    XPoint INT,
    YPoint INT,
    OwnerDoor INT,
    LastEventID INT,
    Event2EmpID INT,
    TimeStampx DATETIME,
    TimeStamp DATETIME,
    Deleted BIT NOT NULL DEFAULT 0,
    Spare1 NVARCHAR(50),
    Spare2 NVARCHAR(50),
    Spare3 NVARCHAR(50),
    Spare4 NVARCHAR(50),
    Spare5 NVARCHAR(50),
    Spare6 NVARCHAR(50),
    Spare7 NVARCHAR(50),
    Note1 NVARCHAR(256),
    Note2 NVARCHAR(256),
    NotificationsEnabled BIT NOT NULL DEFAULT 0
);

CREATE TABLE TNotificationMethods (
    NotificationMethodID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    Name NVARCHAR(50) NOT NULL
);

CREATE TABLE TNotificationSettings (
    NotificationSettingID INT IDENTITY(1,1) NOT NULL PRIMARY KEY,
    EmployeeID INT NOT NULL REFERENCES TEmployee (EmployeeID),
    NotificationMethodID INT NOT NULL REFERENCES TNotificationMethods (NotificationMethodID),
    EventTypeID SMALLINT NOT NULL REFERENCES TEventType (EventID)
);

INSERT INTO TNotificationMethods (Name) VALUES ('Email');
INSERT INTO TNotificationMethods (Name) VALUES ('SMS');

INSERT INTO TEventType (EventID, Event) VALUES (10, 'Exit'), (11, 'Entrance'), (41, 'Alarm'), (72, 'Fire alarm');

INSERT INTO TDeptA (DeptID, DeptName, UpperDeptID) VALUES
    (1, 'Primary school', 0),
    (2, 'Class 1A', 1),
    (3, 'Class 1B', 1),
    (4, 'Teachers', 0);

INSERT INTO TEmployee (EmployeeID, EmployeeCode, EmployeeName, EnglishName, CardNo, DeptID, Note1, Note2, NotificationsEnabled) VALUES
    (1, 'E001', 'Anna', 'Berzina', '100001', 2, 'anna.parent@example.com', '+37120000001', 1),
    (2, 'E002', 'Janis', 'Kalnins', '100002', 2, 'janis.parent@example.com,janis.mother@example.com', '+37120000002', 1),
    (3, 'E003', 'Liga', 'Ozola', '100003', 3, NULL, NULL, 0),
    (4, 'E004', 'Peteris', 'Liepa', '100004', 4, NULL, NULL, 0),
    (5, 'E005', 'Marta', 'Egle', '100005', 0, 'marta.parent@example.com', '+37120000005', 1),
    (6, 'E006', 'Karlis', 'Priede', '100006', 0, NULL, NULL, 0);

INSERT INTO TArea (AreaID, AreaName, UpperAreaID) VALUES
    (1, 'Main building', 0),
    (2, 'First floor', 1);

INSERT INTO TControl (ControlID, Name, IP, Port, AreaID) VALUES
    (1, 'Main entrance', '127.0.0.1', 28000, 1),
    (2, 'First floor', '127.0.0.1', 28001, 2),
    (3, 'Sports hall', '127.0.0.1', 28002, 0);

INSERT INTO TDoor (DoorID, ControlID, DoorName, DoorAddress, NotificationsEnabled) VALUES
    (1, 1, 'Main door', 0, 1),
    (2, 1, 'Back door', 1, 0),
    (3, 2, 'Corridor', 0, 1),
    (4, 2, 'Staff room', 1, 0),
    (5, 3, 'Sports hall door', 0, 0);
