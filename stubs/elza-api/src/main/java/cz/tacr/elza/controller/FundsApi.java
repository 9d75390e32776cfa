// Stands in for ELZA's Java REST client, which no registry serves: only the members this project calls.
package cz.tacr.elza.controller;

import cz.tacr.elza.ApiClient;
import cz.tacr.elza.controller.vo.FindFundsResult;
import cz.tacr.elza.controller.vo.SearchParams;

public class FundsApi {

    private final ApiClient apiClient;

    public FundsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public FindFundsResult fundSearchFunds(SearchParams searchParams) {
        return apiClient.post("/fund/search", searchParams, FindFundsResult.class);
    }
}
