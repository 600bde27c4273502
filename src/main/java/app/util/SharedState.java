/*
 * Eagerly created stateless singleton; getInstance always returns the same object.
 */
package app.util;

public class SharedState {

    private static final SharedState INSTANCE = new SharedState();

    public static SharedState getInstance() {
        return INSTANCE;
    }

    private SharedState() {
    }

}
