/*
 * A department of the root or of one institution, matched against a fund's department name or
 * number. In the tests a blank name matches no fund, and a department without admin groups lets
 * its institution's groups apply.
 */
package com.evnovex.pevaconnector.config;

import java.util.List;

public class ConfigPevaDepartment {

    private String name;

    private List<String> adminUsers;

    private List<String> adminGroups;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
