/*
 * A serializable bean holding one stored connection setting; MSAccessUpdatingTool builds its
 * UCanAccess URL from accessDBFilePath. equals and hashCode use the same eight connection fields,
 * so objects that differ only in id or selected are equal and hash alike. That keeps them
 * consistent in hash-based collections.
 */
package entity.configuratorDB;

import java.io.Serializable;
import java.util.Objects;

/**
 * Connection settings of the desktop application's database (one row of tb_databases per
 * database system, rdbmsName being an AvailableDatabases name). MS Access uses only
 * accessDBFilePath; MS SQL Server uses the server, database and credential fields.
 * sqlServerAuthenticationMethodId is 1 for Windows and 2 for SQL Server authentication.
 */
public class DesktopApplicationDB implements Serializable {

    /**
     * A fixed value for Java serialization; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String rdbmsName;
    private boolean selected;
    private String accessDBFilePath;
    private String dbServerIp;
    /**
     * An Integer so that it can be null, as for MS Access, which uses only the file path.
     */
    private Integer dbServerPort;
    /**
     * Nullable too; Access settings leave it unset.
     */
    private Integer sqlServerAuthenticationMethodId;
    private String databaseName;
    private String dbUserName;
    /**
     * Part of equals, so a changed password alone makes two settings unequal.
     */
    private String dbUserPassword;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRdbmsName() {
        return rdbmsName;
    }

    public void setRdbmsName(String rdbmsName) {
        this.rdbmsName = rdbmsName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAccessDBFilePath() {
        return accessDBFilePath;
    }

    public void setAccessDBFilePath(String accessDBFilePath) {
        this.accessDBFilePath = accessDBFilePath;
    }

    public String getDbServerIp() {
        return dbServerIp;
    }

    public void setDbServerIp(String dbServerIp) {
        this.dbServerIp = dbServerIp;
    }

    public Integer getDbServerPort() {
        return dbServerPort;
    }

    public void setDbServerPort(Integer dbServerPort) {
        this.dbServerPort = dbServerPort;
    }

    public Integer getSqlServerAuthenticationMethodId() {
        return sqlServerAuthenticationMethodId;
    }

    public void setSqlServerAuthenticationMethodId(Integer sqlServerAuthenticationMethodId) {
        this.sqlServerAuthenticationMethodId = sqlServerAuthenticationMethodId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDbUserName() {
        return dbUserName;
    }

    public void setDbUserName(String dbUserName) {
        this.dbUserName = dbUserName;
    }

    public String getDbUserPassword() {
        return dbUserPassword;
    }

    public void setDbUserPassword(String dbUserPassword) {
        this.dbUserPassword = dbUserPassword;
    }

    /**
     * Compares the connection settings only: id and selected are left out, so settings gathered
     * from a form equal the stored ones they were loaded from.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        DesktopApplicationDB that = (DesktopApplicationDB) o;

        // Objects.equals counts two nulls as equal. Two Access settings with every server field
        // null therefore compare by rdbmsName and file path alone.
        return Objects.equals(rdbmsName, that.rdbmsName)
                && Objects.equals(accessDBFilePath, that.accessDBFilePath)
                && Objects.equals(dbServerIp, that.dbServerIp)
                && Objects.equals(dbServerPort, that.dbServerPort)
                && Objects.equals(sqlServerAuthenticationMethodId, that.sqlServerAuthenticationMethodId)
                && Objects.equals(databaseName, that.databaseName)
                && Objects.equals(dbUserName, that.dbUserName)
                && Objects.equals(dbUserPassword, that.dbUserPassword);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, as the equals/hashCode contract needs;
        // Objects.hash accepts null elements.
        return Objects.hash(rdbmsName, accessDBFilePath, dbServerIp, dbServerPort,
                sqlServerAuthenticationMethodId, databaseName, dbUserName, dbUserPassword);
    }
}
