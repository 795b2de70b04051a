package entity.configuratorDB;

import java.io.Serializable;

/**
 * MS SQL Server authentication method (tb_authentication_methods): 1 Windows, 2 SQL Server.
 * Equal when id and name are equal, so a combo box finds a stored method among its items.
 */
public class SQLServerAuthenticationMethod implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SQLServerAuthenticationMethod that = (SQLServerAuthenticationMethod) o;

        if (id != that.id) return false;
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
