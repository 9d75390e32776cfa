// Stands in for ELZA's Java REST client, which no registry serves: only the members this project calls.
package cz.tacr.elza.controller.vo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FindFundsResult {

    private List<Fund> funds;

    private Integer totalCount;

    public FindFundsResult funds(List<Fund> funds) {
        this.funds = funds;
        return this;
    }

    public FindFundsResult totalCount(Integer totalCount) {
        this.totalCount = totalCount;
        return this;
    }

    public List<Fund> getFunds() {
        return funds;
    }

    public Integer getTotalCount() {
        return totalCount;
    }
}
