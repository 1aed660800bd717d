/*
 * Holds a name and its value, both set once at construction; neither is checked for null.
 */
package cl.mivavel.webser.config;

/**
 * A name and its value.
 */
final class KeyValue
{
  private final String name;
  private final String value;
  
  KeyValue(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
  
  final String getName()
  {
    return name;
  }
  
  final String getValue()
  {
    return value;
  }
}
