/*
 * Exercises GenericConfig against .Test.properties in a temporary home: each test gets the
 * instance for "Test", reads values with defaults, changes and saves them, then gets the instance
 * again to check what survived.
 */
package de.zalveto.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericConfigTest
{
    @TempDir
    Path myHome;

    @BeforeEach
    void pointHome()
    {
        // Set before any getInstance call, so each test's properties file lies in its own
        // temporary folder.
        System.setProperty("user.home", myHome.toString());
    }

    @Test
    void valuesSurviveARestartInRegistrationOrder()
    {
        GenericConfig config = GenericConfig.getInstance("Test");
        assertEquals("host", config.getValue("B", "host", "b", "the b"));
        assertEquals(5, config.getIntValue("A", 5, "a", "the a"));
        config.setValue("B", "other");
        config.setIntValue("A", 7);
        config.saveConfig();

        config = GenericConfig.getInstance("Test");
        assertEquals("other", config.getValue("B", "host", "b", "the b"));
        assertEquals(7, config.getIntValue("A", 5, "a", "the a"));
        // B comes before A although A sorts first, because B was registered first.
        assertEquals(Arrays.asList("B", "A"), config.getItems());
        assertEquals("the a", config.getGenericValue("A").getDescription());
    }

    @Test
    void encryptedValuesAreStoredOnlyEncrypted() throws Exception
    {
        GenericConfig config = GenericConfig.getInstance("Test");
        assertEquals("secret", config.getCipherValue("PW", "secret", "pw", "the pw"));
        config.setCipherValue("PW", "changed");
        assertEquals("changed", config.getValue("PW"));
        config.saveConfig();
        // The raw file text must not hold the plain value, although getValue above returned it
        // decrypted.
        assertFalse(Files.readString(myHome.resolve(".Test.properties")).contains("changed"));

        config = GenericConfig.getInstance("Test");
        assertEquals("changed", config.getCipherValue("PW", "secret", "pw", "the pw"));
        assertEquals(GenericConfigItem.Type.ENCRYPT, config.getGenericValue("PW").getType());
    }

    @Test
    void anIntegerThatIsNoNumberGivesTheDefaultAndFailsTheCheck() throws Exception
    {
        // Written before getInstance so that "abc" is what gets loaded; getIntValue then falls
        // back to 5, and check reports the stored text as no integer.
        Files.writeString(myHome.resolve(".Test.properties"), "A=abc\n");
        GenericConfig config = GenericConfig.getInstance("Test");
        assertEquals(5, config.getIntValue("A", 5, "a", "the a"));
        assertFalse(config.getGenericValue("A").check());
    }
}
