/*
 * Spring Boot entry point: main starts the context, scanning this package and its subpackages for
 * components and configuration.
 */
package com.evnovex.pevaconnector;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PevaConnectorApplication {

    public static void main(String[] args) {
        SpringApplication.run(PevaConnectorApplication.class, args);
    }
}
