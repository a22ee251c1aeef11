package studios.crown.allinone.license;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Asks the licence server whether a key is valid.
 *
 * <p>The server's address is the system property {@value #URL_PROPERTY}. The key and the edition
 * are sent as a form POST; the server answers with JSON such as
 * {@code {"valid":true}} or {@code {"valid":false,"reason":"..."}}.
 *
 * <p>Only an explicit yes from the server activates the licence. A missing key, a missing server
 * address, an unreachable server, a non-2xx answer or any answer that does not say
 * {@code "valid":true} all give a blocked status. Nothing is remembered between starts, so every
 * start asks again.
 */
public final class LicenseClient {

    /** System property holding the licence server URL. */
    private static final String URL_PROPERTY = "crownstudios.license.url";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private static final Pattern VALID_TRUE = Pattern.compile("\"valid\"\\s*:\\s*true\\b");
    private static final Pattern VALID_FALSE = Pattern.compile("\"valid\"\\s*:\\s*false\\b");
    private static final Pattern REASON = Pattern.compile("\"(?:reason|message)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private LicenseClient() {
        throw new AssertionError("Utility class");
    }

    /**
     * Checks {@code key} with the licence server. Blocks for at most the connect and request
     * timeouts, and never throws.
     *
     * @param dataPath the plugin's data folder; not read, since no licence state is kept on disk
     * @param channel  the edition, sent along so the server can tell a free key from a premium one
     * @param key      the configured licence key
     * @param log      where the progress of the check is logged
     * @return the status; {@link LicenseStatus#blocked()} unless the server accepted the key
     */
    public static LicenseStatus validate(Path dataPath, String channel, String key, Logger log) {
        if (key.isBlank()) {
            return LicenseStatus.refused(channel, key, "No licence key is set (license.key in config.yml).");
        }
        String url = System.getProperty(URL_PROPERTY, "").trim();
        if (url.isEmpty()) {
            return LicenseStatus.refused(channel, key,
                    "No licence server configured (system property " + URL_PROPERTY + ").");
        }

        log.info("Checking the licence key {} with the licence server...", LicenseStatus.mask(key));
        String form = "key=" + URLEncoder.encode(key.trim(), StandardCharsets.UTF_8)
                + "&channel=" + URLEncoder.encode(channel, StandardCharsets.UTF_8);
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build()) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return interpret(channel, key, response.statusCode(), response.body());
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: the configured URL is not a usable http(s) address.
            return LicenseStatus.refused(channel, key, "The licence server could not be reached: " + describe(e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return LicenseStatus.refused(channel, key, "The licence check was interrupted.");
        }
    }

    /** Turns the server's answer into a status; anything but a 2xx saying valid is a refusal. */
    private static LicenseStatus interpret(String channel, String key, int statusCode, String body) {
        String reason = reason(body);
        if (statusCode < 200 || statusCode > 299) {
            return LicenseStatus.refused(channel, key, "The licence server refused the key (HTTP " + statusCode + ")"
                    + (reason == null ? "." : ": " + reason));
        }
        // A contradictory answer (both a true and a false) counts as a refusal.
        if (!VALID_TRUE.matcher(body).find() || VALID_FALSE.matcher(body).find()) {
            return LicenseStatus.refused(channel, key, "The licence server did not accept the key"
                    + (reason == null ? "." : ": " + reason));
        }
        return LicenseStatus.active(channel, key, reason == null ? "The licence server accepted the key." : reason);
    }

    /** The {@code reason} (or {@code message}) string of a JSON answer, if it has one. */
    private static String reason(String body) {
        Matcher matcher = REASON.matcher(body);
        if (!matcher.find()) {
            return null;
        }
        String value = matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\").trim();
        return value.isEmpty() ? null : value;
    }

    private static String describe(Exception e) {
        String detail = e.getMessage();
        return detail == null || detail.isBlank() ? e.getClass().getSimpleName() : detail;
    }
}
