/*
 * Read-only JPA entity of pv_fund: a fund's identity and the metadata sent to ELZA, found by uuid.
 * The tests show institutionIdentifier choosing the institution, departmentName or
 * departmentNumber choosing the department, and fundNumber filling the internal-code template.
 * There are no setters; the tests insert rows by plain SQL.
 */
package com.evnovex.pevaconnector.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

@Entity
@Table(name = "pv_fund")
public class PvFund {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lookup key of findByUuid, which gives null for an unknown value.
     */
    private UUID uuid;

    private String fundName;

    private String fundNumber;

    private String dateRange;

    private String institutionIdentifier;

    private String rulesetCode;

    private String mark;

    private String departmentName;

    private String departmentNumber;

    public UUID getUuid() {
        return uuid;
    }

    public String getFundName() {
        return fundName;
    }

    public String getFundNumber() {
        return fundNumber;
    }

    public String getDateRange() {
        return dateRange;
    }

    public String getInstitutionIdentifier() {
        return institutionIdentifier;
    }

    public String getRulesetCode() {
        return rulesetCode;
    }

    public String getMark() {
        return mark;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getDepartmentNumber() {
        return departmentNumber;
    }
}
