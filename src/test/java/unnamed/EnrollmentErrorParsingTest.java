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

    static HttpResponse response(int status, String code, String id, boolean retryable, String... retryAfter) {
        LinkedHashMap<String, List<String>> headers = new LinkedHashMap<>();
        if (retryAfter.length > 0) {
            headers.put("retry-after", Arrays.asList(retryAfter));
        }
        String body = "{\"code\":\"" + code + "\",\"requestId\":\"" + id + "\",\"retryable\":" + retryable + "}";
        return new HttpResponse(status, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    static void refused(Class<? extends Throwable> type, String message, ThrowingRunnable call) {
        Throwable error = assertThrows(type, call);
        if (message != null) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test
    public void enrollErrorMatchesStatusCodeAndRetryPolicy() throws Exception {
        EnrollmentRejectedException rejected = EnrollmentClient.parseEnrollError(response(429, "RATE_LIMITED", ID, true, "30"));
        assertEquals("RATE_LIMITED", rejected.code);
        assertEquals(ID, rejected.requestId);
        assertEquals("INVALID_REQUEST", EnrollmentClient.parseEnrollError(response(400, "INVALID_REQUEST", ID, false)).code);

        refused(ProtocolViolationException.class, "Plain enrollment error is not permitted for this status",
                () -> EnrollmentClient.parseEnrollError(response(500, "INVALID_REQUEST", ID, false)));
        refused(ProtocolViolationException.class, "Bootstrap enrollment error code/status mismatch",
                () -> EnrollmentClient.parseEnrollError(response(400, "RATE_LIMITED", ID, false)));
        refused(ProtocolViolationException.class, "Bootstrap enrollment retry policy mismatch",
                () -> EnrollmentClient.parseEnrollError(response(400, "INVALID_REQUEST", ID, true)));
        refused(ProtocolViolationException.class, "Bootstrap enrollment retry policy mismatch",
                () -> EnrollmentClient.parseEnrollError(response(503, "SERVICE_UNAVAILABLE", ID, false)));
        refused(IllegalArgumentException.class, null, () -> EnrollmentClient.parseEnrollError(response(400, "INVALID_REQUEST", "42", false)));
        HttpResponse extraKey = new HttpResponse(400, new LinkedHashMap<>(),
                ("{\"code\":\"INVALID_REQUEST\",\"requestId\":\"" + ID + "\",\"retryable\":false,\"x\":1}").getBytes(StandardCharsets.UTF_8));
        refused(IllegalArgumentException.class, "JSON fields are invalid", () -> EnrollmentClient.parseEnrollError(extraKey));
    }

    @Test
    public void retryAfterIsBoundedAndOnlyOnRetryableStatuses() {
        refused(ProtocolViolationException.class, "Enrollment Retry-After is invalid",
                () -> EnrollmentClient.parseEnrollError(response(400, "INVALID_REQUEST", ID, false, "30")));
        refused(ProtocolViolationException.class, "Enrollment Retry-After is invalid",
                () -> EnrollmentClient.parseEnrollError(response(429, "RATE_LIMITED", ID, true, "soon")));
        refused(ProtocolViolationException.class, "Enrollment Retry-After exceeds client limit",
                () -> EnrollmentClient.parseEnrollError(response(429, "RATE_LIMITED", ID, true, "0")));
        refused(ProtocolViolationException.class, "Enrollment Retry-After exceeds client limit",
                () -> EnrollmentClient.parseEnrollError(response(503, "SERVICE_UNAVAILABLE", ID, true, "86401")));
        refused(ProtocolViolationException.class, "Retry-After is out of range",
                () -> EnrollmentClient.parseEnrollError(response(429, "RATE_LIMITED", ID, true, "9999999999999999999")));
        refused(ProtocolViolationException.class, "Duplicate response header",
                () -> EnrollmentClient.parseEnrollError(response(429, "RATE_LIMITED", ID, true, "1", "2")));
    }

    static byte[] json(String text) {
        return text.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void protectedErrorShapeCodeAndRequestId() throws Exception {
        ProtectedErrorException error = EnrollmentClient.parseProtectedError(409, json("{'code':'INSTALLATION_MISMATCH','message':'m','requestId':'" + ID + "'}"));
        assertEquals(409, error.statusCode);
        assertEquals("INSTALLATION_MISMATCH", error.code);
        assertEquals("A", EnrollmentClient.parseProtectedError(503, json("{'code':'A','message':'m','requestId':'" + ID + "','retryable':true}")).code);

        refused(ProtocolViolationException.class, "Protected error shape is invalid",
                () -> EnrollmentClient.parseProtectedError(400, json("{'code':'A','requestId':'" + ID + "'}")));
        refused(ProtocolViolationException.class, "Protected error shape is invalid",
                () -> EnrollmentClient.parseProtectedError(400, json("{'code':'A','message':'m','requestId':'" + ID + "','extra':1}")));
        refused(ProtocolViolationException.class, "Protected error code is invalid",
                () -> EnrollmentClient.parseProtectedError(400, json("{'code':'bad-code','message':'m','requestId':'" + ID + "'}")));
        refused(IllegalArgumentException.class, null,
                () -> EnrollmentClient.parseProtectedError(400, json("{'code':'A','message':'m','requestId':'nope'}")));
        refused(IllegalArgumentException.class, null,
                () -> EnrollmentClient.parseProtectedError(400, json("{'code':'A','message':'m','requestId':'" + ID + "','retryable':'yes'}")));
    }
}
