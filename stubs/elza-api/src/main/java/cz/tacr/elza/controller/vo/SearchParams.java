// Stands in for ELZA's Java REST client, which no registry serves: only the members this project calls.
package cz.tacr.elza.controller.vo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class SearchParams {

    private List<FieldValueFilter> filters = new ArrayList<>();

    private Integer offset;

    private Integer size;

    public SearchParams addFiltersItem(FieldValueFilter filter) {
        filters.add(filter);
        return this;
    }

    public SearchParams offset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public SearchParams size(Integer size) {
        this.size = size;
        return this;
    }

    public List<FieldValueFilter> getFilters() {
        return filters;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getSize() {
        return size;
    }
}
