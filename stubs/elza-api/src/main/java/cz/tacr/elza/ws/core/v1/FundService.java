// Stands in for ELZA's SOAP client types, which no registry serves: only the members this project calls.
package cz.tacr.elza.ws.core.v1;

import cz.tacr.elza.ws.types.v1.Fund;
import cz.tacr.elza.ws.types.v1.FundIdentifiers;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

@WebService(name = "FundService", targetNamespace = FundService.NAMESPACE)
public interface FundService {

    String NAMESPACE = "http://elza.tacr.cz/ws/core/v1";

    @WebMethod(operationName = "CreateFund")
    @WebResult(name = "fundIdentifiers", targetNamespace = NAMESPACE)
    FundIdentifiers createFund(@WebParam(name = "fund", targetNamespace = NAMESPACE) Fund fund)
            throws CoreServiceException;

    @WebMethod(operationName = "UpdateFund")
    void updateFund(@WebParam(name = "fund", targetNamespace = NAMESPACE) Fund fund) throws CoreServiceException;
}
