// Stands in for ELZA's Java REST client, which no registry serves: only the members this project calls.
package cz.tacr.elza.controller.vo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FieldValueFilter {

    private FilterType filterType;

    private FondsField field;

    private String value;

    private OperationCompareType operation;

    public FieldValueFilter filterType(FilterType filterType) {
        this.filterType = filterType;
        return this;
    }

    public FieldValueFilter field(FondsField field) {
        this.field = field;
        return this;
    }

    public FieldValueFilter value(String value) {
        this.value = value;
        return this;
    }

    public FieldValueFilter operation(OperationCompareType operation) {
        this.operation = operation;
        return this;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public FondsField getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public OperationCompareType getOperation() {
        return operation;
    }
}
