/*
 * Maps one access-control entry to and from JSON, with each of the four fields read and written
 * under its own snake_case key. Fields left null are omitted on output, so only the principal that
 * is set appears in the entry. The class is Serializable so it can be serialized with the request
 * objects that hold it. Equality and the hash code use all four fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * One entry of the access control list of a job: a user, group or service principal and its permission level.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessControlList implements Serializable {
    /**
     * The three name fields have independent setters, and nothing here checks how many of them are
     * set; the caller decides which principal the entry names.
     */
    private String userName;
    private String groupName;
    private String servicePrincipalName;
    /**
     * Kept as a plain string and passed through as given; no set of allowed levels is checked
     * here.
     */
    private String permissionLevel;

    @JsonProperty("user_name")
    public String getUserName() {
        return userName;
    }

    @JsonProperty("user_name")
    public void setUserName(String value) {
        this.userName = value;
    }

    @JsonProperty("group_name")
    public String getGroupName() {
        return groupName;
    }

    @JsonProperty("group_name")
    public void setGroupName(String value) {
        this.groupName = value;
    }

    @JsonProperty("service_principal_name")
    public String getServicePrincipalName() {
        return servicePrincipalName;
    }

    @JsonProperty("service_principal_name")
    public void setServicePrincipalName(String value) {
        this.servicePrincipalName = value;
    }

    @JsonProperty("permission_level")
    public String getPermissionLevel() {
        return permissionLevel;
    }

    @JsonProperty("permission_level")
    public void setPermissionLevel(String value) {
        this.permissionLevel = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AccessControlList)) return false;
        AccessControlList that = (AccessControlList) other;
        return Objects.equals(userName, that.userName)
            && Objects.equals(groupName, that.groupName)
            && Objects.equals(servicePrincipalName, that.servicePrincipalName)
            && Objects.equals(permissionLevel, that.permissionLevel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, groupName, servicePrincipalName, permissionLevel);
    }
}
