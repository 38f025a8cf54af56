/*
 * Pairs one controller through a one-time invitation. An invitation is issued, claim exchanges a
 * matching invitation for a new controller credential and consumes the invitation, then authorized
 * checks that credential; revoke clears both so pairing can start over. All state changes are
 * synchronized on the instance.
 */
package com.evvevel.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

final class RelayPairing {
  private static final int SECRET_BYTES = 32;
  private final SecureRandom random;
  private String invitation;
  private String controller;

  RelayPairing() {
    this(new SecureRandom());
  }

  RelayPairing(SecureRandom random) {
    if (random == null) throw new IllegalArgumentException("random required");
    this.random = random;
  }

  /**
   * A new invitation replaces any pending one, so the earlier value can no longer be claimed.
   */
  synchronized String issueInvitation() {
    // No new invitation once a controller is paired.
    if (controller != null) return null;
    invitation = secret();
    return invitation;
  }

  // Reuses the pending invitation if there is one.
  synchronized String invitationOrIssue() {
    if (controller != null) return null;
    if (invitation == null) invitation = secret();
    return invitation;
  }

  /**
   * Fails while a controller exists or when the candidate does not match the pending invitation.
   */
  synchronized String claim(String candidate) {
    if (controller != null || !sameSecret(invitation, candidate)) return null;
    // A successful claim consumes the invitation.
    invitation = null;
    controller = secret();
    return controller;
  }

  synchronized boolean authorized(String candidate) {
    return sameSecret(controller, candidate);
  }

  synchronized boolean hasController() {
    return controller != null;
  }

  synchronized boolean hasInvitation() {
    return invitation != null;
  }

  static boolean sameCredential(String left, String right) {
    return sameSecret(left, right);
  }

  synchronized boolean revokeIfAuthorized(String candidate) {
    if (!sameSecret(controller, candidate)) return false;
    revoke();
    return true;
  }

  synchronized void revoke() {
    invitation = null;
    controller = null;
  }

  /**
   * 32 random bytes rendered as 64 lowercase hex characters, two per byte, high nibble first.
   */
  private String secret() {
    byte[] bytes = new byte[SECRET_BYTES];
    random.nextBytes(bytes);
    char[] chars = new char[bytes.length * 2];
    char[] hex = "0123456789abcdef".toCharArray();
    for (int i = 0; i < bytes.length; i++) {
      int value = bytes[i] & 0xff;
      chars[i * 2] = hex[value >>> 4];
      chars[i * 2 + 1] = hex[value & 0x0f];
    }
    return new String(chars);
  }

  private static boolean sameSecret(String expected, String candidate) {
    // Anything other than exactly 64 lowercase hex characters fails before comparison, as does a
    // null expected value, so nothing matches while no secret is held.
    if (expected == null || candidate == null || !candidate.matches("[0-9a-f]{" + (SECRET_BYTES * 2) + "}")) return false;
    return MessageDigest.isEqual(
        expected.getBytes(StandardCharsets.US_ASCII),
        candidate.getBytes(StandardCharsets.US_ASCII));
  }
}
