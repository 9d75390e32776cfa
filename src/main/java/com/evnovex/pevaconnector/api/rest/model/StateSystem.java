/*
 * Response model that the status endpoint serializes through its getters, so the JSON keys are
 * name, lastCheck, count, state, errorAt and detail. The setter-style methods return this, so a
 * whole status can be built in one chained expression. The boxed Long fields stay null until a
 * value is set. The tests see name ELZA, state OK or ERROR, and an error message as detail.
 */
package com.evnovex.pevaconnector.api.rest.model;

/**
 * State of one sender, as the status endpoint reports it; ages are in seconds.
 */
public class StateSystem {

    private String name;

    private Long lastCheck;

    /**
     * The status test expects 3 here after a cycle that sent three queued funds.
     */
    private Long count;

    private String state;

    private Long errorAt;

    private String detail;

    public StateSystem name(String name) {
        this.name = name;
        return this;
    }

    public StateSystem lastCheck(Long lastCheck) {
        this.lastCheck = lastCheck;
        return this;
    }

    public StateSystem count(Long count) {
        this.count = count;
        return this;
    }

    public StateSystem state(String state) {
        this.state = state;
        return this;
    }

    public StateSystem errorAt(Long errorAt) {
        this.errorAt = errorAt;
        return this;
    }

    public StateSystem detail(String detail) {
        this.detail = detail;
        return this;
    }

    public String getName() {
        return name;
    }

    public Long getLastCheck() {
        return lastCheck;
    }

    public Long getCount() {
        return count;
    }

    public String getState() {
        return state;
    }

    public Long getErrorAt() {
        return errorAt;
    }

    public String getDetail() {
        return detail;
    }
}
