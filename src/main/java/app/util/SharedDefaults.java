/*
 * Eagerly created, stateless singleton; getInstance always returns the same object.
 */
package app.util;

public class SharedDefaults {

    private static final SharedDefaults INSTANCE = new SharedDefaults();

    public static SharedDefaults getInstance() {
        return INSTANCE;
    }

    private SharedDefaults() {
    }

}
