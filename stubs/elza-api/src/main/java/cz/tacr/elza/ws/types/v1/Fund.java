// Stands in for ELZA's SOAP client types, which no registry serves: only the members this project calls.
package cz.tacr.elza.ws.types.v1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Fund {

    private String id;

    private String uuid;

    private String fundName;

    private String fundNumber;

    private String dateRange;

    private String institutionIdentifier;

    private String internalCode;

    private String rulesetCode;

    private String mark;

    private IdentifierList scopes;

    private IdentifierList adminUsers;

    private IdentifierList adminGroups;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFundName() {
        return fundName;
    }

    public void setFundName(String fundName) {
        this.fundName = fundName;
    }

    public String getFundNumber() {
        return fundNumber;
    }

    public void setFundNumber(String fundNumber) {
        this.fundNumber = fundNumber;
    }

    public String getDateRange() {
        return dateRange;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    public String getInstitutionIdentifier() {
        return institutionIdentifier;
    }

    public void setInstitutionIdentifier(String institutionIdentifier) {
        this.institutionIdentifier = institutionIdentifier;
    }

    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }

    public String getRulesetCode() {
        return rulesetCode;
    }

    public void setRulesetCode(String rulesetCode) {
        this.rulesetCode = rulesetCode;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public IdentifierList getScopes() {
        return scopes;
    }

    public void setScopes(IdentifierList scopes) {
        this.scopes = scopes;
    }

    public IdentifierList getAdminUsers() {
        return adminUsers;
    }

    public void setAdminUsers(IdentifierList adminUsers) {
        this.adminUsers = adminUsers;
    }

    public IdentifierList getAdminGroups() {
        return adminGroups;
    }

    public void setAdminGroups(IdentifierList adminGroups) {
        this.adminGroups = adminGroups;
    }
}
