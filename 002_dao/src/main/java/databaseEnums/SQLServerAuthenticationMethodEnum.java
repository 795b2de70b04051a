package databaseEnums;

/**
 * MS SQL Server authentication methods, by the names stored in the configurator database
 * (ids 1 and 2 there).
 */
public enum SQLServerAuthenticationMethodEnum {
    WINDOWS_AUTHENTICATION("Windows Authentication"),
    SQL_SERVER_AUTHENTICATION("SQL Server Authentication");

    private String name;

    SQLServerAuthenticationMethodEnum(String name) {
        this.name = name;
    }

    /**
     * @return the method with this name, or null if there is none.
     */
    public static SQLServerAuthenticationMethodEnum getByName(String name) {
        for (SQLServerAuthenticationMethodEnum method : values()) {
            if (method.name.equals(name)) {
                return method;
            }
        }
        return null;
    }
}
