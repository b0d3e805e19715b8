/*
 * Produces random string tokens from one shared SecureRandom.
 */
package ipc.binder;

import android.util.Base64;

import java.security.SecureRandom;

public abstract class TokenGenerator {
  private static final SecureRandom random = new SecureRandom();

  public static String generateToken() {
    // 16 bytes give a 22-character token, since no padding is added.
    byte[] bytes = new byte[16];
    random.nextBytes(bytes);
    // 11 = NO_PADDING | NO_WRAP | URL_SAFE
    return Base64.encodeToString(bytes, 11);
  }
}
