// Stands in for ELZA's Java REST client, which no registry serves: only the members this project calls.
package cz.tacr.elza.controller.vo;

public enum FondsFieldName {
    INSTITUTION_CODE, FONDS_NUMBER
}
