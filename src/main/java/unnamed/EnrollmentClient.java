/*
 * Enrolls this installation for a client certificate in two requests. fetchBootstrapChallenge
 * posts the package name and a nonce, validates the JSON challenge and measures clock drift;
 * enroll then creates an attested key for it, signs a POST to the enroll path with server-adjusted
 * time, and passes the reply to parseEnrollResponse, which verifies it, checks the issued chain
 * against the body and installs it. The shared state is the cancelled flag under lock: cancel and
 * close set it, checkNotCancelled runs between stages, and installation re-checks it under that
 * lock.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EnrollmentClient implements Cancellable, AutoCloseable {
   /**
    * Key sets handed to requireKeys for the bootstrap challenge, plain error and enroll response
    * bodies.
    */
   public static final Set BOOTSTRAP_CHALLENGE_FIELDS = SetFactory.setOf(new String[]{"challengeId", "challengeBase64Url", "issuedAt", "expiresAt", "serverTimeMs"});
   public static final Set ERROR_FIELDS = SetFactory.setOf(new String[]{"code", "requestId", "retryable"});
   public static final Set ENROLL_RESPONSE_FIELDS = SetFactory.setOf(new String[]{"installationId", "clientCertificateChainPem", "certificateSerial", "notBefore", "expiresAt", "attestationLevel"});
   public static final Set PROTECTED_ERROR_FIELDS = SetFactory.setOf(new String[]{"code", "message", "requestId"});
   /**
    * parseProtectedError accepts a key set equal to PROTECTED_ERROR_FIELDS or to this one, that
    * is, with or without retryable.
    */
   public static final LinkedHashSet RETRYABLE_ERROR_FIELDS = SetFactory.plus(PROTECTED_ERROR_FIELDS, "retryable");
   /**
    * Accepts one or more hex digits in either case; used for the certificate serial.
    */
   public static final TextPattern HEX_PATTERN = new TextPattern("^[0-9A-Fa-f]+$");
   /**
    * Accepts 1 to 64 characters from A-Z, 0-9 and underscore; used for protected error codes.
    */
   public static final TextPattern CODE_PATTERN = new TextPattern("^[A-Z0-9_]{1,64}$");
   /**
    * Written by cancel and read by checkNotCancelled and the install step, each time only while
    * holding lock.
    */
   public boolean cancelled;
   public final SecureTransportConfig settings;
   public final InstallationKeyManager store;
   public final Clock clock;
   public final SecureRandom random;
   public final Context context;
   public final CertificateStore certificateStore;
   /**
    * Guards cancelled and, in parseEnrollResponse, the certificate installation, so a cancel is
    * ordered strictly before or after an install.
    */
   public final Object lock = new Object();
   public final SecureHttpClient httpClient;

   public EnrollmentClient(Context context, SecureTransportConfig settings, InstallationKeyManager store, Clock clock, int defaultsMask) {
      // Falls back to the UTC system clock when no clock was supplied.
      if ((defaultsMask & 8) != 0) {
         clock = Clock.systemUTC();
      }
      SecureRandom random = new SecureRandom();
      this.settings = settings;
      this.store = store;
      this.clock = clock;
      this.random = random;
      this.context = context.getApplicationContext();
      this.certificateStore = new CertificateStore(this.context, store);
      this.httpClient = new SecureHttpClient(settings, TransportFactory.create(settings, null), new OwnerCallback(4, this), 216);
   }

   /**
    * Builds an EnrollmentRejectedException from a plain JSON enroll error. The status must map to
    * an expected code in CODES_BY_STATUS, the body must pass requireKeys, its code must equal the
    * expected one, requestId must parse as a UUID and retryable must be true exactly for 429 and
    * 503; each mismatch goes to ProtocolErrors.
    */
   public static EnrollmentRejectedException parseEnrollError(HttpResponse response) throws CharacterCodingException, ProtocolViolationException {
      int statusCode = response.statusCode;
      String expectedCode = EnrollmentErrors.CODES_BY_STATUS.get(statusCode);
      if (expectedCode != null) {
         JsonObject root = JsonSupport.parseObject(16384, response.body);
         JsonFields.requireKeys(root, ERROR_FIELDS);
         String code = JsonFields.requireString(root, "code");
         if (code.equals(expectedCode)) {
            String requestId = JsonFields.requireString(root, "requestId");
            UUID.fromString(requestId);
            boolean retryable = JsonFields.requireBoolean(root, "retryable");
            boolean retryExpected;
            // Example: status 429 gives retryExpected true, so a body with retryable false fails
            // the policy check below.
            if (statusCode != 429 && statusCode != 503) {
               retryExpected = false;
            } else {
               retryExpected = true;
            }

            if (retryable == retryExpected) {
               try {
                  LinkedHashMap headers = response.headers;
                  String headerName = "Retry-After".toLowerCase(Locale.ROOT);
                  List values = (List) headers.get(headerName);
                  String retryAfter;
                  if (values != null) {
                     // Only a single value is used; an empty or multi-valued list goes to the
                     // duplicate-header failure.
                     if (values.size() == 1) {
                        retryAfter = (String) ListUtils.single(values);
                     } else {
                        ProtocolErrors.fail("Duplicate response header", null);
                        retryAfter = null;
                     }
                  } else {
                     retryAfter = null;
                  }

                  if (retryAfter != null) {
                     // Retry-After is allowed only for 429 and 503, must match RETRY_AFTER_PATTERN
                     // and must parse to a long from 1 to 86400 seconds. Example: 120 passes, 0
                     // and 86401 are rejected, and a string for which parseLongOrNull returns null
                     // is reported as out of range.
                     if (retryExpected && EnrollmentErrors.RETRY_AFTER_PATTERN.matches(retryAfter)) {
                        Long seconds = NumberParsing.parseLongOrNull(retryAfter);
                        if (seconds != null) {
                           long value = seconds;
                           if (1L > value || value >= 86401L) {
                              ProtocolErrors.reject("Enrollment Retry-After exceeds client limit");
                           }
                        } else {
                           ProtocolErrors.reject("Retry-After is out of range");
                        }
                     } else {
                        ProtocolErrors.reject("Enrollment Retry-After is invalid");
                     }
                  }
               } catch (IllegalArgumentException e) {
                  ProtocolErrors.fail("Enrollment Retry-After is invalid", e);
                  return null;
               }

               return new EnrollmentRejectedException(code, requestId);
            }

            ProtocolErrors.fail("Bootstrap enrollment retry policy mismatch", null);
            return null;
         }

         ProtocolErrors.fail("Bootstrap enrollment error code/status mismatch", null);
         return null;
      }

      ProtocolErrors.fail("Plain enrollment error is not permitted for this status", null);
      return null;
   }

   /**
    * Turns a verified, non-201 enroll body into a ProtectedErrorException carrying the status,
    * code and requestId. The key set must equal one of the two allowed sets exactly, code must
    * match CODE_PATTERN, message must be a string and requestId a UUID; retryable, when present,
    * is only type-checked, and the message is not kept.
    */
   public static ProtectedErrorException parseProtectedError(int statusCode, byte[] body) throws CharacterCodingException {
      JsonObject root = JsonSupport.parseObject(131072, body);
      LinkedHashMap entries = root.entries;
      if (!KotlinUtils.areEqual(entries.keySet(), PROTECTED_ERROR_FIELDS) && !KotlinUtils.areEqual(entries.keySet(), RETRYABLE_ERROR_FIELDS)) {
         ProtocolErrors.reject("Protected error shape is invalid");
         return null;
      }

      String code = JsonFields.requireString(root, "code");
      if (CODE_PATTERN.matches(code)) {
         JsonFields.requireString(root, "message");
         String requestId = JsonFields.requireString(root, "requestId");
         UUID.fromString(requestId);
         if (entries.containsKey("retryable")) {
            JsonFields.requireBoolean(root, "retryable");
         }

         return new ProtectedErrorException(statusCode, code, requestId);
      }

      ProtocolErrors.reject("Protected error code is invalid");
      return null;
   }

   @Override
   public final void cancel() {
      // The flag is set before the HTTP client is shut down, so any later checkNotCancelled or
      // install step throws.
      synchronized (this.lock) {
         this.cancelled = true;
      }
      this.httpClient.shutdown();
   }

   /**
    * Runs the full enrollment and returns its RequestEnvelope. The local clock stamps the
    * bootstrap request and the attested key, while the request timestamp and the receipt time in
    * the result come from the server-offset clock. Checked exceptions from any step leave through
    * sneakyThrow undeclared.
    */
   public final RequestEnvelope enroll() {
      try {
         SecureRandom random = this.random;
         this.checkNotCancelled();
         Clock clock = this.clock;
         BootstrapChallenge challenge = this.fetchBootstrapChallenge(clock.millis());
         RequestEnvelope result;
         try {
            this.checkNotCancelled();
            // Signed requests carry the server time estimated from the bootstrap challenge.
            Clock serverClock = Clock.offset(clock, Duration.ofMillis(challenge.clockOffsetMs));
            AttestedKey attestedKey = this.certificateStore.createAttestedKey(challenge, clock.millis());
            try {
               KeyMaterial keyMaterial = attestedKey.keyMaterial;
               this.checkNotCancelled();
               String payload = EnrollmentRequestEncoder.buildPayload(attestedKey.attestationData, this.settings.payloadConfig, random);
               // These exact US-ASCII bytes are both signed and sent as the request body.
               byte[] body = payload.getBytes(StandardCharsets.US_ASCII);
               long timestampMs = serverClock.millis();
               String nonce = this.generateNonce();
               // The JWS covers method, path, timestamp, nonce and body; the same timestamp and
               // nonce, plus the JWS, travel in the X-EMF headers.
               byte[] signingInput = SigningInput.build("POST", "/v1/installations/enroll", timestampMs, nonce, body);
               try {
                  SigningAlgorithm algorithm = keyMaterial.signingAlgorithm;
                  String jws = JwsSigner.sign(signingInput, keyMaterial.privateKey, algorithm.jwsName, algorithm, random);
                  Map headers = MapFactory.mapOf(new KeyValue("X-EMF-Timestamp", String.valueOf(timestampMs)), new KeyValue("X-EMF-Nonce", nonce), new KeyValue("X-EMF-JWS", jws));
                  HttpResponse response = (HttpResponse) this.httpClient.exchange("POST", "/v1/installations/enroll", "application/jose", body, headers, true, "application/jose, application/json", new ClientFunction(14, this.httpClient));
                  try {
                     response.validate();
                     String contentType = response.contentType();
                     // A JSON reply is a plain error and is thrown as parsed; only a JOSE reply
                     // goes on to verification, and any other type is a protocol violation.
                     if (contentType.equals("application/json")) {
                        throw parseEnrollError(response);
                     }

                     if (!contentType.equals("application/jose")) {
                        throw new ProtocolViolationException("Enrollment response content type is invalid", null);
                     }

                     // The request nonce, the attested client key and the server-offset clock are
                     // passed on for verification and for the receipt time.
                     result = this.parseEnrollResponse(response, nonce, keyMaterial.clientKey, serverClock);
                  } catch (Throwable e) {
                     // Response, attested key and challenge are each closed on success and on
                     // failure, innermost first, in the manner of try-with-resources.
                     CoreFunctions.closeFinally(response, e);
                     throw e;
                  }
                  CoreFunctions.closeFinally(response, null);
               } finally {
                  // Signing input and body are zeroed whether the exchange succeeds or throws.
                  Arrays.fill(signingInput, 0, signingInput.length, (byte) 0);
                  Arrays.fill(body, 0, body.length, (byte) 0);
               }
            } catch (Throwable e) {
               CoreFunctions.closeFinally(attestedKey, e);
               throw e;
            }
            CoreFunctions.closeFinally(attestedKey, null);
         } catch (Throwable e) {
            CoreFunctions.closeFinally(challenge, e);
            throw e;
         }
         CoreFunctions.closeFinally(challenge, null);
         return result;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Requests a bootstrap challenge and returns it with clock data; requestSentMs must be the
    * local time taken just before the call. The request body carries the package name, a fixed
    * appVersionCode and a fresh nonce, and the reply must be a 200 JSON object passing
    * requireKeys.
    */
   public final BootstrapChallenge fetchBootstrapChallenge(long requestSentMs) throws CharacterCodingException, ProtocolViolationException {
      try {
         this.checkNotCancelled();
         Context context = this.context;
         // Only one fixed package name may request a challenge; any other goes to
         // ProtocolErrors.reject.
         if (KotlinUtils.areEqual(context.getPackageName(), "com.example.client")) {
            KeyValue[] fields = new KeyValue[3];
            String nonce = this.generateNonce();
            String packageName = context.getPackageName();
            fields[0] = new KeyValue("packageName", new JsonString(packageName));
            fields[1] = new KeyValue("appVersionCode", JsonSupport.number(2L));
            fields[2] = new KeyValue("clientNonce", new JsonString(nonce));
            byte[] body = JsonSupport.serialize(JsonSupport.objectOf(fields));
            try {
               HttpResponse response = (HttpResponse) this.httpClient.exchange("POST", "/v1/bootstrap/challenge", "application/json", body, EmptyHeaderMap.EMPTY, false, "application/jose, application/json", new ClientFunction(14, this.httpClient));
               BootstrapChallenge challenge;
               try {
                  // The receive time is taken before parsing, so validation time is not counted in
                  // the round trip.
                  long responseReceivedMs = this.clock.millis();
                  response.validate();
                  if (response.statusCode != 200 || !response.contentType().equals("application/json")) {
                     throw new ProtocolViolationException("Bootstrap challenge request was rejected", null);
                  }

                  JsonObject root = JsonSupport.parseObject(16384, response.body);
                  JsonFields.requireKeys(root, BOOTSTRAP_CHALLENGE_FIELDS);
                  String challengeId = JsonFields.requireString(root, "challengeId");
                  UUID.fromString(challengeId);
                  String challengeBase64Url = JsonFields.requireString(root, "challengeBase64Url");
                  // The decoded challenge is used only to check that it is 32 bytes and is then
                  // zeroed; the Base64url string is what the challenge keeps.
                  byte[] challengeBytes = Base64Url.decode(challengeBase64Url, false);
                  try {
                     if (challengeBytes.length != 32) {
                        throw new IllegalArgumentException("Bootstrap challenge size is invalid");
                     }
                  } finally {
                     Arrays.fill(challengeBytes, 0, challengeBytes.length, (byte) 0);
                  }

                  Instant issuedAt = Instant.parse(JsonFields.requireString(root, "issuedAt"));
                  Instant expiresAt = Instant.parse(JsonFields.requireString(root, "expiresAt"));
                  long serverTimeMs = JsonFields.requireLong(root, "serverTimeMs");
                  // The server time must lie in the half-open window from issuedAt to expiresAt.
                  if (expiresAt.isBefore(issuedAt) || serverTimeMs < issuedAt.toEpochMilli() || serverTimeMs >= expiresAt.toEpochMilli()) {
                     throw new IllegalArgumentException("Bootstrap challenge validity window is invalid");
                  }

                  // Remaining lifetime must be 1 to 600000 ms. Example: serverTimeMs 1000 with
                  // expiresAt at 601000 ms passes, at 601001 ms it fails.
                  long lifetimeMs = expiresAt.toEpochMilli() - serverTimeMs;
                  if (1L > lifetimeMs || lifetimeMs >= 600001L) {
                     throw new IllegalArgumentException("Bootstrap challenge lifetime is invalid");
                  }

                  long expiresAtMs = expiresAt.toEpochMilli();
                  // A receive time earlier than the send time aborts, since the round trip would
                  // be negative.
                  if (responseReceivedMs < requestSentMs) {
                     throw new IllegalArgumentException("Bootstrap clock moved backwards");
                  }

                  if (expiresAtMs <= serverTimeMs) {
                     throw new IllegalArgumentException("Bootstrap challenge is expired");
                  }

                  // Server clock offset measured against the midpoint of the round trip.
                  long driftMs = Math.subtractExact(serverTimeMs, Math.addExact(requestSentMs, Math.subtractExact(responseReceivedMs, requestSentMs) / 2L));
                  // Local time at which the challenge runs out.
                  long localExpiresAtMs = Math.addExact(responseReceivedMs, Math.subtractExact(expiresAtMs, serverTimeMs));
                  // Worked example: sent at 1000, received at 1400, server time 5000 gives
                  // midpoint 1200 and drift 3800; with expiresAt 65000 the local expiry is 1400 +
                  // 60000 = 61400. The exact arithmetic throws ArithmeticException on overflow.
                  challenge = new BootstrapChallenge(challengeId, challengeBase64Url, serverTimeMs, driftMs, localExpiresAtMs);
               } catch (Throwable e) {
                  CoreFunctions.closeFinally(response, e);
                  throw e;
               }
               CoreFunctions.closeFinally(response, null);
               return challenge;
            } finally {
               // The request body is zeroed after the exchange, on success and on failure.
               Arrays.fill(body, 0, body.length, (byte) 0);
            }
         }

         ProtocolErrors.reject("Bootstrap package name is not allowed by the frozen contract");
         return null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public final void close() {
      this.cancel();
   }

   /**
    * Returns 16 fresh random bytes as Base64url text and zeroes the raw bytes afterwards.
    */
   public final String generateNonce() {
      byte[] rawNonce = new byte[16];
      this.random.nextBytes(rawNonce);
      try {
         return Base64Url.encodeToString(rawNonce);
      } finally {
         Arrays.fill(rawNonce, 0, 16, (byte) 0);
      }
   }

   /**
    * Verifies the enroll response, then checks and installs the issued certificate. The verifier
    * returns the body bytes; a status other than 201 is thrown as a protected error, otherwise the
    * fields are validated, the leaf is compared with the body and the chain is installed. The body
    * bytes are wiped on both paths.
    */
   public final RequestEnvelope parseEnrollResponse(HttpResponse response, String nonce, ClientKeyReference clientKeyPair, Clock clock) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, ProtectedErrorException {
      byte[] bodyBytes = new ResponseVerifier(this.settings, new VerificationMode(1), clock).verify(response, "/v1/installations/enroll", nonce, clientKeyPair);
      RequestEnvelope result;
      try {
         int statusCode = response.statusCode;
         if (statusCode != 201) {
            throw parseProtectedError(statusCode, bodyBytes);
         }

         JsonObject root = JsonSupport.parseObject(131072, bodyBytes);
         JsonFields.requireKeys(root, ENROLL_RESPONSE_FIELDS);
         String installationId = JsonFields.requireString(root, "installationId");
         UUID.fromString(installationId);
         ArrayList pemList = JsonFields.requireCertificateChainPem(root);
         int size = pemList.size();
         // Only chains of 2, 3 or 4 certificates pass.
         if (2 > size || size >= 5) {
            throw new IllegalArgumentException("Client certificate chain length is invalid");
         }

         ArrayList certificateChain = new ArrayList<>(IterableUtils.sizeHint(pemList));
         int count = pemList.size();
         int index = 0;
         while (index < count) {
            Object pem = pemList.get(index);
            index++;
            certificateChain.add(CertificateSupport.parsePem((String) pem));
         }

         String certificateSerial = JsonFields.requireString(root, "certificateSerial");
         if (!HEX_PATTERN.matches(certificateSerial)) {
            throw new IllegalArgumentException("Certificate serial is invalid");
         }

         Instant notBefore = Instant.parse(JsonFields.requireString(root, "notBefore"));
         Instant expiresAt = Instant.parse(JsonFields.requireString(root, "expiresAt"));
         if (!expiresAt.isAfter(notBefore)) {
            throw new IllegalArgumentException("Client certificate validity is invalid");
         }

         // The chain is leaf first, as the key manager installs it.
         X509Certificate leaf = (X509Certificate) ListUtils.first(certificateChain);
         // The hex serial is compared by value, so leading zeros do not matter. Example: 0A1F and
         // A1F both equal 2591.
         if (!new BigInteger(certificateSerial, 16).equals(leaf.getSerialNumber())) {
            throw new IllegalArgumentException("Certificate serial does not match the issued leaf");
         }

         if (!KotlinUtils.areEqual(notBefore, leaf.getNotBefore().toInstant()) || !expiresAt.equals(leaf.getNotAfter().toInstant())) {
            throw new IllegalArgumentException("Certificate validity does not match the issued leaf");
         }

         String attestationLevel = JsonFields.requireString(root, "attestationLevel");
         if (!attestationLevel.equals("tee") && !attestationLevel.equals("strongbox")) {
            throw new IllegalArgumentException("Attestation level is invalid");
         }

         // The receipt time comes from the clock passed in, which enroll sets to the server-offset
         // clock.
         Instant receivedAt = clock.instant();
         synchronized (this.lock) {
            // A cancel that took the lock first makes this throw before anything is installed; one
            // arriving later waits until the install finishes.
            if (this.cancelled) {
               throw new IllegalStateException("Enrollment was cancelled by a security transition");
            }

            SupportFunctions.checkState(CertificateSupport.securityStateOf(this.context));
            this.store.installClientCertificate(certificateChain, receivedAt);
         }

         result = new RequestEnvelope(installationId, certificateSerial, notBefore, expiresAt, attestationLevel, receivedAt);
      } catch (Throwable e) {
         SecureUtils.wipe(bodyBytes);
         throw e;
      }

      Arrays.fill(bodyBytes, 0, bodyBytes.length, (byte) 0);
      return result;
   }

   /**
    * Throws IllegalStateException once cancel or close has run; enroll calls it between stages and
    * fetchBootstrapChallenge at its start.
    */
   public final void checkNotCancelled() {
      synchronized (this.lock) {
         if (this.cancelled) {
            throw new IllegalStateException("Enrollment was cancelled by a security transition");
         }
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast is erased, so the original throwable leaves unchanged and callers can
      // write throw.
      throw (T) thrown;
   }
}
