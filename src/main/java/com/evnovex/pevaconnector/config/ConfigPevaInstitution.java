/*
 * One peva.institutions entry, with its own internal-code template, admin lists and departments.
 * The tests show that a fund belongs to it when the fund's institution identifier equals
 * institutionId or username. The institution's admins apply when none of its departments matches.
 */
package com.evnovex.pevaconnector.config;

import java.util.List;

public class ConfigPevaInstitution {

    private String institutionId;

    /**
     * The test fund whose institution identifier is inst-login gets inst-user, so this value works
     * as a second identifier.
     */
    private String username;

    private String internalCode;

    private List<String> adminUsers;

    private List<String> adminGroups;

    private List<ConfigPevaDepartment> departments;

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }

    public List<String> getAdminUsers() {
        return adminUsers;
    }

    public void setAdminUsers(List<String> adminUsers) {
        this.adminUsers = adminUsers;
    }

    public List<String> getAdminGroups() {
        return adminGroups;
    }

    public void setAdminGroups(List<String> adminGroups) {
        this.adminGroups = adminGroups;
    }

    public List<ConfigPevaDepartment> getDepartments() {
        return departments;
    }

    public void setDepartments(List<ConfigPevaDepartment> departments) {
        this.departments = departments;
    }
}
