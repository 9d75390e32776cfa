// Stands in for ELZA's SOAP client types, which no registry serves: only the members this project calls.
package cz.tacr.elza.ws.core.v1;

import cz.tacr.elza.ws.types.v1.ErrorDescription;

import jakarta.xml.ws.WebFault;

/**
 * The SOAP fault of FundService; unchecked, and its detail is an ErrorDescription.
 */
@WebFault(name = "coreServiceException", targetNamespace = FundService.NAMESPACE)
public class CoreServiceException extends RuntimeException {

    private final ErrorDescription faultInfo;

    /**
     * Unchecked here, unlike a JAX-WS fault class, which extends Exception and so is checked.
     */
    public CoreServiceException(String message, ErrorDescription faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ErrorDescription getFaultInfo() {
        return faultInfo;
    }
}
