/*
 * Maps HTTP status codes to enrollment error codes, and holds a pattern that accepts only 1 to 19
 * digits.
 */
package unnamed;

import java.util.Map;

public final class EnrollmentErrors {
    public static final Map<Integer, String> CODES_BY_STATUS = Map.of(400, "INVALID_REQUEST", 403, "SECURE_TRANSPORT_REJECTED",
            409, "INSTALLATION_MISMATCH", 429, "RATE_LIMITED", 503, "SERVICE_UNAVAILABLE");
    public static final TextPattern RETRY_AFTER_PATTERN = new TextPattern("^[0-9]{1,19}$");
}
