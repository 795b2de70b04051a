package entity.desktopApplicationDB;

import java.util.ArrayList;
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
 * An area of the desktop application. An upper area id of 0 puts it under the root area "All"
 * that AreaService adds. The tree links are not columns: AreaService builds them from the upper
 * area ids. The controllers (TControl.AreaID) load eagerly and are read-only.
 */
@Entity
@Table(name = "TArea")
public class TArea implements GenericEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "AreaID")
    private Long id;

    @Column(name = "AreaName")
    private String name;

    @Column(name = "UpperAreaID")
    private Long upperAreaId;

    @OneToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @JoinColumn(name = "AreaID", insertable = false, updatable = false)
    private List<TControl> controllers;

    @Transient
    private TArea upperLevelArea;

    @Transient
    private List<TArea> lowerLevelAreas = new ArrayList<>();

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

    public Long getUpperAreaId() {
        return upperAreaId;
    }

    public void setUpperAreaId(Long upperAreaId) {
        this.upperAreaId = upperAreaId;
    }

    public List<TControl> getControllers() {
        return controllers;
    }

    public void setControllers(List<TControl> controllers) {
        this.controllers = controllers;
    }

    public void setUpperLevelArea(TArea upperLevelArea) {
        this.upperLevelArea = upperLevelArea;
    }

    public List<TArea> getLowerLevelAreas() {
        return lowerLevelAreas;
    }
}
