// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.persistence;

/** The type of a value stored in a PersistentDataContainer. */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
