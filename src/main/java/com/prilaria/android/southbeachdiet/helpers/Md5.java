package com.prilaria.android.southbeachdiet.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
  private Md5() {}

  /**
   * Encode a string as a lowercase hex MD5 hash
   *
   * @param input The string to encode
   * @return The string following MD5 hash algorithm
   */
  public static String encode(final String input) {
    try {
      // Create MD5 Hash
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.reset();
      // getBytes() uses the platform default charset, so the same text can hash differently on
      // devices with different defaults.
      digest.update(input.getBytes());
      byte messageDigest[] = digest.digest();

      // Create Hex String
      StringBuffer hexString = new StringBuffer(32);
      int lastLength = 0;
      for (int i = 0; i < messageDigest.length; i++) {
        hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

        int length = hexString.length();
        // pad single-digit bytes with a leading zero
        if (length - lastLength < 2) {
          hexString.insert(lastLength, "0");
          length++;
        }
        lastLength = length;
      }
      return hexString.toString();

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Only reached if MD5 is unavailable; callers get an empty string rather than an exception.
    return "";
  }
}
