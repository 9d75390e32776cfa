/*
 * Starts the application with credentials but no elza.url and expects startup to fail, with the
 * missing parameter named in the innermost cause.
 */
package com.evnovex.pevaconnector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.core.NestedExceptionUtils;

class PevaConnectorApplicationTest {

    @Test
    void startWithoutElzaUrlStops() {
        // Port 0 picks a free port, so this run cannot clash with another server.
        Exception e = assertThrows(Exception.class, () -> new SpringApplicationBuilder(PevaConnectorApplication.class)
                .run("--server.port=0", "--elza.username=admin", "--elza.password=admin"));
        // Spring wraps startup failures in bean-creation exceptions, so only the innermost cause
        // carries the message.
        assertThat(NestedExceptionUtils.getMostSpecificCause(e))
                .hasMessage("Not defined parameter `elza.url` in config.");
    }
}
