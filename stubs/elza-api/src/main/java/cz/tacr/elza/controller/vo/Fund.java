// Stands in for ELZA's Java REST client, which no registry serves: only the members this project calls.
package cz.tacr.elza.controller.vo;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Fund {

    private Integer id;

    private String uuid;

    public Fund id(Integer id) {
        this.id = id;
        return this;
    }

    public Fund uuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public Integer getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }
}
