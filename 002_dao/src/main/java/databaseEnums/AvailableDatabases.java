package databaseEnums;

/**
 * Database systems the desktop application can use. The name is the rdbms_name stored in the
 * configurator database.
 */
public enum AvailableDatabases {
    MS_ACCESS("MS Access"),
    MS_SQL_SERVER("MS SQL Server");

    private String name;

    AvailableDatabases(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the database with this name, or null if there is none.
     */
    public static AvailableDatabases getByName(String name) {
        for (AvailableDatabases database : values()) {
            if (database.name.equals(name)) {
                return database;
            }
        }
        return null;
    }
}
