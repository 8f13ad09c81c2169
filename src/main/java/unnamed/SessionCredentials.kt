/*
 * Pairs a renewal identity with its access token as characters.
 */
package unnamed

class SessionCredentials(val identity: RenewalInfo, val accessToken: CharArray)
