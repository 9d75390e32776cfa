// Stands in for the ELZA server, which can't be had here: its SOAP FundService over funds kept in memory.
package com.evnovex.elzastub;

import cz.tacr.elza.ws.core.v1.CoreServiceException;
import cz.tacr.elza.ws.core.v1.FundService;
import cz.tacr.elza.ws.types.v1.ErrorDescription;
import cz.tacr.elza.ws.types.v1.Fund;
import cz.tacr.elza.ws.types.v1.FundIdentifiers;
import cz.tacr.elza.ws.types.v1.IdentifierList;

import jakarta.jws.WebService;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@WebService(endpointInterface = "cz.tacr.elza.ws.core.v1.FundService", serviceName = "FundService",
        targetNamespace = FundService.NAMESPACE)
public class FundServiceImpl implements FundService {

    private static final Logger log = LoggerFactory.getLogger(FundServiceImpl.class);

    private final Map<Integer, Fund> funds = new ConcurrentHashMap<>();

    private final AtomicInteger lastId = new AtomicInteger();

    public Collection<Fund> getFunds() {
        return funds.values();
    }

    @Override
    public FundIdentifiers createFund(Fund fund) {
        if (isBlank(fund.getFundName())) {
            throw refuse("Fund has no name.", "fundNumber: " + fund.getFundNumber());
        }
        if (isBlank(fund.getInstitutionIdentifier())) {
            throw refuse("Fund has no institution.", "fundNumber: " + fund.getFundNumber());
        }
        int id = lastId.incrementAndGet();
        fund.setId(String.valueOf(id));
        if (isBlank(fund.getUuid())) {
            fund.setUuid(UUID.randomUUID().toString());
        }
        funds.put(id, fund);
        log.info("Created fund {}", describe(fund));
        FundIdentifiers identifiers = new FundIdentifiers();
        identifiers.setId(fund.getId());
        identifiers.setUuid(fund.getUuid());
        return identifiers;
    }

    @Override
    public void updateFund(Fund fund) {
        Fund stored = fund.getId() == null ? null : funds.get(Integer.valueOf(fund.getId()));
        if (stored == null) {
            stored = funds.values().stream().filter(f -> f.getUuid().equals(fund.getUuid())).findFirst()
                    .orElseThrow(() -> refuse("Fund not found.", "id: " + fund.getId() + ", uuid: " + fund.getUuid()));
        }
        fund.setId(stored.getId());
        fund.setUuid(stored.getUuid());
        funds.put(Integer.valueOf(stored.getId()), fund);
        log.info("Updated fund {}", describe(fund));
    }

    private static CoreServiceException refuse(String userMessage, String detail) {
        ErrorDescription description = new ErrorDescription();
        description.setUserMessage(userMessage);
        description.setDetail(detail);
        return new CoreServiceException(userMessage, description);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static String describe(Fund f) {
        return String.format("id: %s, uuid: %s, name: %s, number: %s, dateRange: %s, institution: %s, "
                        + "internalCode: %s, ruleset: %s, mark: %s, scopes: %s, adminUsers: %s, adminGroups: %s",
                f.getId(), f.getUuid(), f.getFundName(), f.getFundNumber(), f.getDateRange(),
                f.getInstitutionIdentifier(), f.getInternalCode(), f.getRulesetCode(), f.getMark(),
                identifiers(f.getScopes()), identifiers(f.getAdminUsers()), identifiers(f.getAdminGroups()));
    }

    private static Object identifiers(IdentifierList list) {
        return list == null ? null : list.getIdentifier();
    }
}
