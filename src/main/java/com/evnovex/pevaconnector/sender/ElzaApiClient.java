/*
 * Wraps the ELZA REST client and opens a cookie session with it. After construction, init checks
 * that url, username and password are configured, then builds an ApiClient rooted at url plus
 * /api/v1 with a FundsApi on top. login posts the credentials as a form to url plus /login. On
 * HTTP 200 it copies the returned cookies into the ApiClient's default cookies, so FundsApi calls
 * made afterwards carry the session. createSearchParams builds an exact-match filter by
 * institution code and fund number for fund searches.
 */
package com.evnovex.pevaconnector.sender;

import com.evnovex.pevaconnector.config.ConfigElza;

import cz.tacr.elza.ApiClient;
import cz.tacr.elza.controller.FundsApi;
import cz.tacr.elza.controller.vo.FieldType;
import cz.tacr.elza.controller.vo.FieldValueFilter;
import cz.tacr.elza.controller.vo.FilterType;
import cz.tacr.elza.controller.vo.FondsField;
import cz.tacr.elza.controller.vo.FondsFieldName;
import cz.tacr.elza.controller.vo.OperationCompareType;
import cz.tacr.elza.controller.vo.SearchParams;

import io.restassured.RestAssured;
import io.restassured.config.EncoderConfig;
import io.restassured.config.RestAssuredConfig;
import io.restassured.http.Header;
import io.restassured.response.Response;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class ElzaApiClient {

    private static Logger log = LoggerFactory.getLogger(ElzaApiClient.class);

    private static final String REST_URL = "/api/v1";

    private static final String CONTENT_TYPE_HEADER = "content-type";

    private static final String WWW_FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private static final Header WWW_FORM_CT_HEADER = new Header(CONTENT_TYPE_HEADER, WWW_FORM_CONTENT_TYPE);

    /**
     * Encodes form parameters as UTF-8, so credentials with non-ASCII characters reach the login
     * endpoint in that charset.
     */
    private static final RestAssuredConfig UTF8_ENCODER_CONFIG = RestAssuredConfig.newConfig()
            .encoderConfig(EncoderConfig.encoderConfig().defaultContentCharset("UTF-8"));

    @Autowired
    ConfigElza configElza;

    private ApiClient elzaApiClient;

    private FundsApi fundsApi;

    private String username;

    private String password;

    /**
     * Static, so the cookies from the last successful login are shared by every instance of the
     * class.
     */
    private static Map<String, String> cookies;

    @PostConstruct
    public void init() {
        Validate.notNull(configElza.getUrl(), "Not defined parameter `elza.url` in config.");
        Validate.notNull(configElza.getUsername(), "Not defined parameter `elza.username` in config.");
        Validate.notNull(configElza.getPassword(), "Not defined parameter `elza.password` in config.");

        log.info("Initializing ElzaApiClient for URL: {}, username: {}", configElza.getUrl() + REST_URL, configElza.getUsername());

        elzaApiClient = new ApiClient();
        elzaApiClient.setBasePath(configElza.getUrl() + REST_URL);
        // 300000 ms is five minutes; this wait and the three retry attempts are handed to the
        // ApiClient unchanged.
        elzaApiClient.setWaitTimeMillis(300000);
        elzaApiClient.setMaxAttemptsForRetry(3);

        fundsApi = new FundsApi(elzaApiClient);

        this.username = configElza.getUsername();
        this.password = configElza.getPassword();
    }

    public void login() {

        log.debug("Sending login request to the URL: {}, username: {}", configElza.getUrl(), username);

        Response response;
        try {

            // Login targets the bare configured URL, not the /api/v1 base path used by FundsApi.
            response = RestAssured.given().baseUri(configElza.getUrl())
                    .config(UTF8_ENCODER_CONFIG)
                    .header(WWW_FORM_CT_HEADER)
                    .formParam("username", username)
                    .formParam("password", password)
                    .when()
                    .post("/login");

            if (response.getStatusCode() == HttpStatus.OK.value()) {
                cookies = response.getCookies();
            } else {
                // Writes the full response to the RestAssured log before the error is raised.
                response
                        .then()
                        .log()
                        .all();

                log.error("Failed to login, status code: {}, body: {}", response.getStatusCode(), response.getBody().asString());
                // The catch below catches this exception and rethrows it wrapped, so callers see
                // this login-failure message as the cause.
                throw new RuntimeException("Failed to login, status code: " + response.getStatusCode());
            }

            // Every cookie from the response becomes a default cookie of the ApiClient that
            // FundsApi uses, so later fund requests send the session cookies.
            cookies.forEach((name, value) -> {
                log.debug("Adding cookie name: {}", name);
                elzaApiClient.addDefaultCookie(name, value);
            });

        } catch (Exception e) {
            log.error("Error while sending login request to Elza (username: {}).", username, e);
            throw new RuntimeException("Failed to send login request to Elza.", e);
        }
    }

    /**
     * Builds an ELZA filter that compares one fonds field with a string value using the given
     * operator; fieldType and filterType are always FONDS_FIELD and FIELD_VALUE.
     */
    private FieldValueFilter createFieldValueFilter(FondsFieldName fieldName, String value,
                                                    OperationCompareType operation) {
        FondsField field = new FondsField()
                .fieldName(fieldName)
                .fieldType(FieldType.FONDS_FIELD);
        return new FieldValueFilter()
                .filterType(FilterType.FIELD_VALUE)
                .field(field)
                .value(value)
                .operation(operation);
    }

    /**
     * Create search parameters for filterSearch API.
     * Both filters match exact values of institution and fund number.
     *
     * @param institutionId - external id of institution which provide fund
     * @param fundNumber    - value of fund number
     * @return SearchParams object
     */
    public SearchParams createSearchParams(String institutionId, String fundNumber) {
        // Both filters go into one SearchParams, and the search asks for at most ten results
        // starting at offset 0.
        return new SearchParams()
                .addFiltersItem(createFieldValueFilter(FondsFieldName.INSTITUTION_CODE, institutionId, OperationCompareType.EQ))
                .addFiltersItem(createFieldValueFilter(FondsFieldName.FONDS_NUMBER, fundNumber, OperationCompareType.EQ))
                .offset(0)
                .size(10);
    }

    /**
     * Returns the FundsApi built in init; it is null before init runs, and its requests carry
     * cookies only after login has succeeded.
     */
    public FundsApi getFundsApi() {
        return fundsApi;
    }
}
