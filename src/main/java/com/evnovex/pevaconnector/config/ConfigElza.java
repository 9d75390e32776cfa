/*
 * Binds the elza.* properties: the ELZA server url and login, the batch size, whether a failing
 * fund gets disabled, and elza.send.enabled. FundServiceClient reads the url and credentials on
 * each call. The tests change the password and disableIfError on this bean at run time, so it is
 * mutable state shared by the whole context. Primitives that are not set stay 0 or false.
 */
package com.evnovex.pevaconnector.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "elza")
public class ConfigElza {

    private String url;

    private String username;

    private String password;

    private int batchSize;

    private boolean disableIfError;

    /**
     * Final with no setter: Spring Boot binds elza.send.* into this existing instance through the
     * getter, so getSend never returns null.
     */
    private final Send send = new Send();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isDisableIfError() {
        return disableIfError;
    }

    public void setDisableIfError(boolean disableIfError) {
        this.disableIfError = disableIfError;
    }

    public Send getSend() {
        return send;
    }

    public static class Send {

        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
