package de.zalveto.utils.config;

/**
 * One registered setting: its type, the texts the config dialog shows, and its value in the form
 * the settings file keeps (encrypted for ENCRYPT).
 */
public class GenericConfigItem {
  public enum Type {
    STRING, INTEGER, ENCRYPT
  }

  private final Type myType;
  private final String myLabel;
  private final String myDescription;
  private String myValue;

  GenericConfigItem(Type aType, String aValue, String aLabel, String aDescription) {
    myType = aType;
    myValue = aValue;
    myLabel = aLabel;
    myDescription = aDescription;
  }

  public Type getType() {
    return myType;
  }

  public String getLabel() {
    return myLabel;
  }

  public String getDescription() {
    return myDescription;
  }

  /**
   * @return the stored form of the value
   */
  public String getValue() {
    return myValue;
  }

  void setValue(String aValue) {
    myValue = aValue;
  }

  /**
   * @return false, if the stored value does not fit the type
   */
  public boolean check() {
    if (myValue == null)
      return false;
    if (myType == Type.INTEGER) {
      try {
        Integer.parseInt(myValue.trim());
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return myType + " " + myLabel + "=" + myValue;
  }
}
