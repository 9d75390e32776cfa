/*
 * Queue row action; the batch query skips rows whose action is DISABLED.
 */
package com.evnovex.pevaconnector.domain;

public enum ActionEnum {
    DISABLED
}
