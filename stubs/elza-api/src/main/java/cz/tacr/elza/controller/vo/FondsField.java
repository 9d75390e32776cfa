// Stands in for ELZA's Java REST client, which no registry serves: only the members this project calls.
package cz.tacr.elza.controller.vo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FondsField {

    private FondsFieldName fieldName;

    private FieldType fieldType;

    public FondsField fieldName(FondsFieldName fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public FondsField fieldType(FieldType fieldType) {
        this.fieldType = fieldType;
        return this;
    }

    public FondsFieldName getFieldName() {
        return fieldName;
    }
}
