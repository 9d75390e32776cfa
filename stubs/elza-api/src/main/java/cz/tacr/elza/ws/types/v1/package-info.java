// Stands in for ELZA's SOAP client types, which no registry serves: only the members this project calls.
@XmlSchema(namespace = "http://elza.tacr.cz/ws/types/v1", elementFormDefault = XmlNsForm.QUALIFIED)
package cz.tacr.elza.ws.types.v1;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
