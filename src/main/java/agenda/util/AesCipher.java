/*
 * Encrypts and decrypts text with AES in CBC mode using a key made from the UTF-8 bytes of a
 * secret string and a fixed IV. Since the cipher adds no padding of its own, encrypt right-pads
 * the text with spaces to a whole number of 16-byte blocks, and decrypt returns those spaces along
 * with the text.
 */
package agenda.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

  /**
   * The secret must encode to 16, 24 or 32 UTF-8 bytes, or init throws InvalidKeyException.
   */
  public static String decrypt(byte[] data, int length, String secret)
      throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
          NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
          NoSuchPaddingException {

    // Only the first length bytes are decrypted, so length must not exceed data.length and must be
    // a multiple of 16, or doFinal throws IllegalBlockSizeException.
    byte[] bytes = new byte[length];
    for (int i = 0; i < bytes.length; ++i) bytes[i] = data[i];

    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    SecretKeySpec key = new SecretKeySpec(secret.getBytes("UTF-8"), "AES");
    // The IV has to match the one in encrypt, or the first block decrypts to different bytes.
    cipher.init(
        Cipher.DECRYPT_MODE,
        key,
        new IvParameterSpec("5CQY9KWKPC76M123".getBytes("UTF-8")));

    return new String(cipher.doFinal(bytes), "UTF-8");
  }

  public static byte[] encrypt(String data, String secret)
      throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
          NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
          NoSuchPaddingException {

    // pads the UTF-8 bytes, not the chars, so that text beyond ASCII fills whole blocks too
    int bytes = data.getBytes("UTF-8").length;
    // The width is the char count plus the spaces needed, and each space is one UTF-8 byte. For
    // example, "héllo" is 5 chars and 6 bytes, so the width is 5 + 16 - 6 = 15, which gives 16
    // bytes.
    String paddedData = String.format("%-" + (data.length() + padLength(bytes) - bytes) + "s", data);

    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    SecretKeySpec key = new SecretKeySpec(secret.getBytes("UTF-8"), "AES");

    cipher.init(
        Cipher.ENCRYPT_MODE,
        key,
        new IvParameterSpec("5CQY9KWKPC76M123".getBytes("UTF-8")));

    return cipher.doFinal(paddedData.getBytes("UTF-8"));
  }

  // rounds up to the next multiple of the AES block size
  private static int padLength(int length) {
    // For 20 the result is 20 + 15 - 3 = 32, and for 16 it is 16. For 0, Java's remainder of -1 is
    // -1, so an empty string becomes one block of 16 spaces.
    return length + 16 - 1 - (length - 1) % 16;
  }
}
