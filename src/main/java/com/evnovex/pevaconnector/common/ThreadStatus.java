/*
 * Three lifecycle states; the enum itself enforces no order between them.
 */
package com.evnovex.pevaconnector.common;

public enum ThreadStatus {
    RUNNING, STOP_REQUEST, STOPPED
}
