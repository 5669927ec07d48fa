/*
 * Keeps one program's settings. getInstance(appName) reads the properties file in the user's home
 * into myStoredValues. Each getter that takes a default, label and description then registers an
 * item holding the stored text, or the default when nothing is stored. Later reads and writes go
 * through the registered items. ENCRYPT items hold Base64 of a 12-byte IV followed by AES-GCM
 * output, under a key read or made lazily in a key file beside the settings. saveConfig copies
 * every item back into the properties and writes the file.
 */
package de.zalveto.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The persistent settings of one program. They are kept in &lt;user.home&gt;/.&lt;appName&gt;.properties,
 * encrypted items with the key in &lt;user.home&gt;/.&lt;appName&gt;.key.
 */
public class GenericConfig {
  private static final Logger ourLogger = Logger.getLogger(GenericConfig.class.getName());

  /**
   * Made once and then reloaded in place by each getInstance(appName), so references held
   * elsewhere see the newly loaded program.
   */
  private static GenericConfig ourInstance;

  private String myApplicationName;
  /**
   * Holds everything read from the file, also keys no item has registered; saveConfig writes those
   * back unchanged.
   */
  private final Properties myStoredValues = new Properties();
  // registered items in registration order
  private final Map<String, GenericConfigItem> myItems = new LinkedHashMap<String, GenericConfigItem>();
  /**
   * Null until getKey first runs after a load.
   */
  private SecretKey myKey;

  /**
   * Loads the settings of the given program into the one instance.
   */
  public static synchronized GenericConfig getInstance(String aAppName) {
    if (ourInstance == null)
      ourInstance = new GenericConfig();
    // Reloading drops all registered items and any setValue not yet saved, so callers must
    // register their items again after this call.
    ourInstance.load(aAppName);
    return ourInstance;
  }

  /**
   * @return the instance loaded by getInstance(appName)
   */
  public static GenericConfig getInstance() {
    // Null until getInstance(appName) has run once.
    return ourInstance;
  }

  private File getFile(String aSuffix) {
    // user.home is read on every call, so changing it before a load moves both files; for appName
    // Demo they are .Demo.properties and .Demo.key.
    return new File(System.getProperty("user.home"), "." + myApplicationName + aSuffix);
  }

  private void load(String aAppName) {
    myApplicationName = aAppName;
    myItems.clear();
    myStoredValues.clear();
    myKey = null;
    File file = getFile(".properties");
    // Without a file, every item gets its default when it is registered.
    if (!file.exists())
      return;
    try (InputStream in = new FileInputStream(file)) {
      myStoredValues.load(in);
    } catch (IOException e) {
      // A read failure is only logged, not thrown.
      ourLogger.log(Level.SEVERE, "cannot read config " + file, e);
    }
  }

  public String getApplicationName() {
    return myApplicationName;
  }

  public List<String> getItems() {
    // A copy of the keys in registration order; changing it leaves the registrations as they are.
    return new ArrayList<String>(myItems.keySet());
  }

  public GenericConfigItem getGenericValue(String aKey) {
    return myItems.get(aKey);
  }

  private GenericConfigItem register(String aKey, GenericConfigItem.Type aType, String aDefault, String aLabel,
      String aDescription) {
    // The value comes from the loaded file, not from the current item, so registering a key again
    // loses any unsaved setValue on it.
    GenericConfigItem item = new GenericConfigItem(aType, myStoredValues.getProperty(aKey, aDefault), aLabel,
        aDescription);
    myItems.put(aKey, item);
    return item;
  }

  public String getValue(String aKey, String aDefault, String aLabel, String aDescription) {
    register(aKey, GenericConfigItem.Type.STRING, aDefault, aLabel, aDescription);
    return getValue(aKey);
  }

  public int getIntValue(String aKey, int aDefault, String aLabel, String aDescription) {
    GenericConfigItem item = register(aKey, GenericConfigItem.Type.INTEGER, String.valueOf(aDefault), aLabel,
        aDescription);
    // A stored text that is no integer yields the default here, but the item keeps that text, and
    // saveConfig writes it back.
    return item.check() ? getIntValue(aKey) : aDefault;
  }

  public String getCipherValue(String aKey, String aDefault, String aLabel, String aDescription) {
    // A null default lets a missing stored value be told apart; the given default is then
    // encrypted into the item, and reaches the file only on saveConfig.
    GenericConfigItem item = register(aKey, GenericConfigItem.Type.ENCRYPT, null, aLabel, aDescription);
    if (item.getValue() == null)
      setCipherValue(aKey, aDefault);
    return getCipherValue(aKey);
  }

  /**
   * @return the value in clear text, also of an encrypted item
   */
  public String getValue(String aKey) {
    // Unregistered keys give null here, while the setters and getIntValue(aKey) need a key
    // registered since the last load.
    GenericConfigItem item = myItems.get(aKey);
    if (item == null)
      return null;
    if (item.getType() == GenericConfigItem.Type.ENCRYPT)
      return getCipherValue(aKey);
    return item.getValue();
  }

  public int getIntValue(String aKey) {
    // Blanks around the number are allowed, as in check(); a text that is no number throws
    // NumberFormatException.
    return Integer.parseInt(getValue(aKey).trim());
  }

  public String getCipherValue(String aKey) {
    try {
      // Layout: 12 IV bytes, then ciphertext plus the 16-byte tag; a 6-byte text gives 12 + 6 + 16
      // = 34 bytes, 48 Base64 characters.
      byte[] data = Base64.getDecoder().decode(myItems.get(aKey).getValue());
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The tag length is 128 bits, and the IV is the first 12 bytes of the data.
      cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, 12));
      return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException | IOException e) {
      ourLogger.log(Level.SEVERE, "cannot decrypt " + aKey, e);
      return null;
    }
  }

  public void setValue(String aKey, String aValue) {
    myItems.get(aKey).setValue(aValue);
  }

  public void setIntValue(String aKey, int aValue) {
    setValue(aKey, String.valueOf(aValue));
  }

  public void setCipherValue(String aKey, String aValue) {
    try {
      byte[] iv = new byte[12];
      // A fresh random IV on each call, so the same text is stored differently each time it is
      // set.
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
      byte[] encrypted = cipher.doFinal(aValue.getBytes(StandardCharsets.UTF_8));
      // The IV goes first, at the offsets getCipherValue(aKey) reads it from.
      setValue(aKey, Base64.getEncoder().encodeToString(
          ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array()));
    } catch (GeneralSecurityException | IOException e) {
      // On failure there is only a log entry, and the item keeps its previous value.
      ourLogger.log(Level.SEVERE, "cannot encrypt " + aKey, e);
    }
  }

  /**
   * The key of the encrypted items is made on first use and kept beside the settings.
   */
  private SecretKey getKey() throws IOException, GeneralSecurityException {
    if (myKey == null) {
      File keyFile = getFile(".key");
      if (keyFile.exists()) {
        // The key file holds the raw encoded key bytes, 16 for the 128-bit key made below.
        myKey = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
      } else {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        myKey = generator.generateKey();
        // Written at once, so later runs can decrypt what this run encrypts.
        Files.write(keyFile.toPath(), myKey.getEncoded());
      }
    }
    return myKey;
  }

  public void saveConfig() {
    // Registered items overwrite the loaded values; loaded keys nobody registered stay as read.
    for (Map.Entry<String, GenericConfigItem> entry : myItems.entrySet())
      myStoredValues.setProperty(entry.getKey(), entry.getValue().getValue());
    File file = getFile(".properties");
    try (OutputStream out = new FileOutputStream(file)) {
      // store also writes the application name and a timestamp as comment lines.
      myStoredValues.store(out, myApplicationName);
    } catch (IOException e) {
      ourLogger.log(Level.SEVERE, "cannot write config " + file, e);
    }
  }
}
