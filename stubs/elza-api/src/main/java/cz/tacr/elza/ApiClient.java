// Stands in for ELZA's Java REST client, which no registry serves: only the members this project calls.
package cz.tacr.elza;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class ApiClient {

    private final HttpClient httpClient = HttpClient.newHttpClient();

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Map<String, String> defaultCookies = new LinkedHashMap<>();

    private String basePath;

    private long waitTimeMillis;

    private int maxAttemptsForRetry = 1;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWaitTimeMillis(long waitTimeMillis) {
        this.waitTimeMillis = waitTimeMillis;
    }

    public void setMaxAttemptsForRetry(int maxAttemptsForRetry) {
        this.maxAttemptsForRetry = maxAttemptsForRetry;
    }

    public void addDefaultCookie(String name, String value) {
        defaultCookies.put(name, value);
    }

    /**
     * Posts the body as JSON to basePath + path with the default cookies and reads the answer as
     * the given type. A 5xx or 429 answer is tried again, up to the maximum number of attempts.
     */
    public <T> T post(String path, Object body, Class<T> returnType) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(basePath + path))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
            if (!defaultCookies.isEmpty()) {
                builder.header("Cookie", defaultCookies.entrySet().stream()
                        .map(c -> c.getKey() + "=" + c.getValue()).collect(Collectors.joining("; ")));
            }
            HttpRequest request = builder.build();
            for (int attempt = 1; ; attempt++) {
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                int code = response.statusCode();
                if (code >= 200 && code < 300) {
                    return mapper.readValue(response.body(), returnType);
                }
                if ((code < 500 && code != 429) || attempt >= maxAttemptsForRetry) {
                    throw new RuntimeException("ELZA answered " + code + " to " + path + ": " + response.body());
                }
                Thread.sleep(waitTimeMillis);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }
}
