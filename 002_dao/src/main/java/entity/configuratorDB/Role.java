package entity.configuratorDB;

import java.io.Serializable;

/**
 * Role of a web configurator user (tb_roles). readableName is the translated caption the web
 * screens show; it is not stored.
 */
public class Role implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String readableName;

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

    public String getReadableName() {
        return readableName;
    }

    public void setReadableName(String readableName) {
        this.readableName = readableName;
    }
}
