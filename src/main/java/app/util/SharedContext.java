/*
 * Eagerly created, stateless singleton; getInstance always returns the same object.
 */
package app.util;

public class SharedContext {

    private static final SharedContext INSTANCE = new SharedContext();

    public static SharedContext getInstance() {
        return INSTANCE;
    }

    private SharedContext() {
    }

}
