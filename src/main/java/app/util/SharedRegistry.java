/*
 * Eagerly created, stateless singleton; getInstance always returns the same object.
 */
package app.util;

public class SharedRegistry {

    private static final SharedRegistry INSTANCE = new SharedRegistry();

    public static SharedRegistry getInstance() {
        return INSTANCE;
    }

    private SharedRegistry() {
    }

}
