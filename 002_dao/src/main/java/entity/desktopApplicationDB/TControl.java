package entity.desktopApplicationDB;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A controller as the desktop application knows it. Its port is the virtual port this server
 * opens for it. The doors are read after the entity manager is closed, so they load eagerly; the
 * list is read-only (TDoor.ControlID is never written from here).
 */
@Entity
@Table(name = "TControl")
public class TControl implements GenericEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "ControlID")
    private Long id;

    @Column(name = "Name")
    private String name;

    @Column(name = "IP")
    private String ip;

    @Column(name = "Port")
    private Integer port;

    @Column(name = "AreaID")
    private Byte areaId;

    @OneToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "ControlID", insertable = false, updatable = false)
    private List<TDoor> doors;

    /** Virtual port of a controller read from the server's own H2 database; not a column here. */
    @Transient
    private int virtualPort;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Byte getAreaId() {
        return areaId;
    }

    public List<TDoor> getDoors() {
        return doors;
    }

    public int getVirtualPort() {
        return virtualPort;
    }

    public void setVirtualPort(int virtualPort) {
        this.virtualPort = virtualPort;
    }
}
