// Stands in for the ELZA server, which can't be had here: a form login, the fund search and the SOAP
// FundService, with funds kept in memory.
package com.evnovex.elzastub;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.ws.Endpoint;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

// No data source: in the service's tests the service's own JPA starter is on the class path too.
@SpringBootApplication(excludeName = "org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration")
public class ElzaServerApplication {

    /**
     * Starts the stand-in on port 8081 unless the arguments say otherwise; it reads only its own
     * settings (elza-server.*), never the service's.
     */
    public static ConfigurableApplicationContext start(String... args) {
        return new SpringApplicationBuilder(ElzaServerApplication.class)
                .properties("spring.config.name=elza-server", "server.port=8081")
                .run(args);
    }

    public static void main(String[] args) {
        start(args);
    }

    @Bean
    Bus cxfBus() {
        return BusFactory.newInstance().createBus();
    }

    @Bean
    ServletRegistrationBean<CXFNonSpringServlet> cxfServlet(Bus bus) {
        CXFNonSpringServlet servlet = new CXFNonSpringServlet();
        servlet.setBus(bus);
        return new ServletRegistrationBean<>(servlet, "/services/*");
    }

    @Bean
    Endpoint fundServiceEndpoint(Bus bus, FundServiceImpl fundService) {
        EndpointImpl endpoint = new EndpointImpl(bus, fundService);
        endpoint.publish("/FundService");
        return endpoint;
    }

    // HTTP Basic with the stand-in's one user guards the SOAP services.
    @Bean
    FilterRegistrationBean<Filter> basicAuth(@Value("${elza-server.username:admin}") String username,
            @Value("${elza-server.password:admin}") String password) {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((request, response, chain) -> {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            if (expected.equals(header)) {
                chain.doFilter(request, response);
            } else {
                ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"elza\"");
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        });
        registration.addUrlPatterns("/services/*");
        return registration;
    }
}
