/*
 * Binds peva.*: the root institution's own settings, a list of further institutions, and fund
 * defaults. The tests show admins resolved from a matching department, then from its institution,
 * then from the defaults under fund. The root level has no admin lists of its own, and a fund of
 * an unknown institution gets the defaults. Fields that are not configured stay null.
 */
package com.evnovex.pevaconnector.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "peva")
public class ConfigPeva {

    private String username;

    /**
     * Institution identifier of the funds handled by these root-level settings; the tests use
     * ROOT.
     */
    private String institutionId;

    /**
     * A template, not a literal: the test sets ROOT-#{#fundNumber}, and fund number 300 becomes
     * internal code ROOT-300 in ELZA.
     */
    private String internalCode;

    private List<ConfigPevaDepartment> departments;

    private List<ConfigPevaInstitution> institutions;

    /**
     * No initializer, unlike ConfigElza.send, so this is null unless some peva.fund.* property is
     * set. The tests show its scopes become a new fund's scopes, not the queue row's scope.
     */
    private Fund fund;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }

    public List<ConfigPevaDepartment> getDepartments() {
        return departments;
    }

    public void setDepartments(List<ConfigPevaDepartment> departments) {
        this.departments = departments;
    }

    public List<ConfigPevaInstitution> getInstitutions() {
        return institutions;
    }

    public void setInstitutions(List<ConfigPevaInstitution> institutions) {
        this.institutions = institutions;
    }

    public Fund getFund() {
        return fund;
    }

    public void setFund(Fund fund) {
        this.fund = fund;
    }

    public static class Fund {

        private List<String> defaultScopes;

        private List<String> defaultAdminUsers;

        private List<String> defaultAdminGroups;

        public List<String> getDefaultScopes() {
            return defaultScopes;
        }

        public void setDefaultScopes(List<String> defaultScopes) {
            this.defaultScopes = defaultScopes;
        }

        public List<String> getDefaultAdminUsers() {
            return defaultAdminUsers;
        }

        public void setDefaultAdminUsers(List<String> defaultAdminUsers) {
            this.defaultAdminUsers = defaultAdminUsers;
        }

        public List<String> getDefaultAdminGroups() {
            return defaultAdminGroups;
        }

        public void setDefaultAdminGroups(List<String> defaultAdminGroups) {
            this.defaultAdminGroups = defaultAdminGroups;
        }
    }
}
