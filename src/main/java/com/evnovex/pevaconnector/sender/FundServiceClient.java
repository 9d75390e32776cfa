/*
 * Builds a new CXF JAX-WS proxy of ELZA's SOAP FundService on each get call. The url and
 * credentials are read from ConfigElza at that moment, so a changed setting applies to the next
 * proxy.
 */
package com.evnovex.pevaconnector.sender;

import com.evnovex.pevaconnector.config.ConfigElza;

import cz.tacr.elza.ws.core.v1.FundService;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FundServiceClient {

    private static final String FUND_SERVICE_URL = "/services/FundService";

    @Autowired
    ConfigElza configElza;

    /**
     * A SOAP client of ELZA's FundService, authenticated with HTTP Basic as the configured user.
     */
    public FundService get() {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(FundService.class);
        factory.setAddress(configElza.getUrl() + FUND_SERVICE_URL);
        factory.setUsername(configElza.getUsername());
        factory.setPassword(configElza.getPassword());
        return factory.create(FundService.class);
    }
}
