/*
 * Unchecked error raised when a UI-scoped lookup has no usable instance key.
 */
package app.webinterface.scope;

public class ScopeException extends RuntimeException {

    protected ScopeException(String message) {
        super(message);
    }
}
