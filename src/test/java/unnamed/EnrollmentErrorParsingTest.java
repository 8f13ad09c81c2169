/*
 * Feeds hand-built error responses to EnrollmentClient.parseEnrollError and parseProtectedError,
 * and pins both the accepted results and the exact refusal messages. Bodies are written with
 * single quotes and turned into JSON by json. response sets retry-after only when values are
 * given, with each value as one list entry so duplicates can be tested. refused checks the
 * exception type and message, and violation narrows that to ProtocolViolationException from
 * parseEnrollError.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class EnrollmentErrorParsingTest {
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    /**
     * retryable is spliced in unquoted, so a caller can pass a JSON literal or append extra fields
     * after it.
     */
    static HttpResponse response(int status, String code, String id, String retryable, String... retryAfter) {
        final LinkedHashMap<String, List<String>> headers = new LinkedHashMap<>();
        if (retryAfter.length > 0) {
            // Lower-case key, with all values in one list; two values produce the duplicate-header
            // case.
            headers.put("retry-after", Arrays.asList(retryAfter));
        }
        return new HttpResponse(status, headers, json("{'code':'" + code + "','requestId':'" + id + "','retryable':" + retryable + "}"));
    }

    static byte[] json(String text) {
        return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    static void refused(Class<? extends Throwable> type, String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(type, call).getMessage());
    }

    static void violation(String message, HttpResponse response) {
        refused(ProtocolViolationException.class, message, () -> EnrollmentClient.parseEnrollError(response));
    }

    @Test
    public void enrollErrorMatchesStatusCodeRetryPolicyAndRetryAfter() throws Exception {
        // A 429 with RATE_LIMITED, retryable true and a 30-second Retry-After is accepted, as is a
        // 400 with INVALID_REQUEST, no retry and no header.
        final EnrollmentRejectedException rejected = EnrollmentClient.parseEnrollError(response(429, "RATE_LIMITED", ID, "true", "30"));
        assertEquals("RATE_LIMITED", rejected.code);
        assertEquals(ID, rejected.requestId);
        assertEquals("INVALID_REQUEST", EnrollmentClient.parseEnrollError(response(400, "INVALID_REQUEST", ID, "false")).code);

        // Each refusal changes one thing from an accepted case: the status, the code for that
        // status, the retryable flag, a Retry-After where the status takes none, 86401 seconds
        // (one more than the seconds in a day), a value beyond the long range, or two header
        // values.
        violation("Plain enrollment error is not permitted for this status", response(500, "INVALID_REQUEST", ID, "false"));
        violation("Bootstrap enrollment error code/status mismatch", response(400, "RATE_LIMITED", ID, "false"));
        violation("Bootstrap enrollment retry policy mismatch", response(400, "INVALID_REQUEST", ID, "true"));
        violation("Enrollment Retry-After is invalid", response(400, "INVALID_REQUEST", ID, "false", "30"));
        violation("Enrollment Retry-After exceeds client limit", response(503, "SERVICE_UNAVAILABLE", ID, "true", "86401"));
        violation("Retry-After is out of range", response(429, "RATE_LIMITED", ID, "true", "9999999999999999999"));
        violation("Duplicate response header", response(429, "RATE_LIMITED", ID, "true", "1", "2"));
        // An extra field x fails the JSON field check with IllegalArgumentException rather than a
        // protocol violation; a requestId that is not a UUID surfaces the message from
        // UUID.fromString.
        refused(IllegalArgumentException.class, "JSON fields are invalid",
                () -> EnrollmentClient.parseEnrollError(response(400, "INVALID_REQUEST", ID, "false,'x':1")));
        refused(IllegalArgumentException.class, "Invalid UUID string: 42", () -> EnrollmentClient.parseEnrollError(response(400, "INVALID_REQUEST", "42", "false")));
    }

    @Test
    public void protectedErrorShapeCodeAndRequestId() throws Exception {
        // A protected error keeps the status passed in; an optional retryable field is allowed, as
        // in the 503 case, but an unknown field is not.
        final ProtectedErrorException error = EnrollmentClient.parseProtectedError(409, json("{'code':'INSTALLATION_MISMATCH','message':'m','requestId':'" + ID + "'}"));
        assertEquals(409, error.statusCode);
        assertEquals("INSTALLATION_MISMATCH", error.code);
        assertEquals("A", EnrollmentClient.parseProtectedError(503, json("{'code':'A','message':'m','requestId':'" + ID + "','retryable':true}")).code);

        refused(ProtocolViolationException.class, "Protected error shape is invalid",
                () -> EnrollmentClient.parseProtectedError(400, json("{'code':'A','message':'m','requestId':'" + ID + "','extra':1}")));
        // A lower-case, hyphenated code is refused, while the single upper-case A passes.
        refused(ProtocolViolationException.class, "Protected error code is invalid",
                () -> EnrollmentClient.parseProtectedError(400, json("{'code':'bad-code','message':'m','requestId':'" + ID + "'}")));
        refused(IllegalArgumentException.class, "Invalid UUID string: nope",
                () -> EnrollmentClient.parseProtectedError(400, json("{'code':'A','message':'m','requestId':'nope'}")));
    }
}
