package cl.mivavel.webser.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodings used by the web server: instance name suffixes, and the passwords of the settings,
 * which are written Base64-encoded.
 */
final class Codec
{
  private Codec()
  {
  }
  
  /**
   * Returns the number in base 36, in upper case. For example, 35 gives "Z".
   */
  static String encodeBase36(int n)
  {
    return Integer.toString(n, 36).toUpperCase();
  }
  
  /**
   * Returns the UTF-8 text of a Base64-encoded setting, and fails naming the property when the
   * value is not Base64.
   */
  static String decrypt(String value, String propertyName)
  {
    try
    {
      return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      throw new IllegalArgumentException("Property '" + propertyName + "' is not Base64-encoded", e);
    }
  }
}
