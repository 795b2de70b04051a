/*
 * Maps a department row of the desktop application's database. It also gives an eager, read-only
 * view of the department's employees and holds two transient links that form the department tree
 * in memory. JPA neither reads nor writes the transient links; they stay at their defaults until
 * set.
 */
package entity.desktopApplicationDB;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A department. An upper department id of 0 marks a top-level department. The tree links are not
 * columns: DepartmentService builds them from the upper ids. The employees load eagerly, since the
 * web reads them detached.
 */
@Entity
@Table(name = "TDeptA")
public class TDeptA implements GenericEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "DeptID")
    private Long id;

    @Column(name = "DeptName")
    private String deptName;

    @Column(name = "UpperDeptID")
    private Long upperDepartmentID;

    /**
     * mappedBy names TEmployee.department, so this side owns no column and saving a changed list
     * writes nothing. SUBSELECT loads the employees of every department from one query with one
     * extra query, not one query per department.
     */
    @OneToMany(mappedBy = "department", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    private List<TEmployee> employees;

    @Transient
    private TDeptA upperLevelDepartment;

    /**
     * Starts as an empty list, so a leaf department reports no children instead of null, and the
     * getter hands out this same list for callers to add to.
     */
    @Transient
    private List<TDeptA> lowerLevelDepartments = new ArrayList<>();

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public Long getUpperDepartmentID() {
        return upperDepartmentID;
    }

    public List<TEmployee> getEmployees() {
        return employees;
    }

    public void setEmployees(List<TEmployee> employees) {
        this.employees = employees;
    }

    public TDeptA getUpperLevelDepartment() {
        return upperLevelDepartment;
    }

    public void setUpperLevelDepartment(TDeptA upperLevelDepartment) {
        this.upperLevelDepartment = upperLevelDepartment;
    }

    public List<TDeptA> getLowerLevelDepartments() {
        return lowerLevelDepartments;
    }
}
