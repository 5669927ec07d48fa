/*
 * Callback base class: after Save in GenericConfigWidget stores and writes the config, each
 * listener registered there gets changed() called once, in the order it was added.
 */
package de.zalveto.utils.config;

public abstract class GenericConfigChangedListener {
  abstract public void changed();
}
