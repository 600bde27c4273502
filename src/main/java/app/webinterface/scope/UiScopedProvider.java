package app.webinterface.scope;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import webui.MainUI;

/**
 * Delegates to a scope.
 */
class UiScopedProvider<T> implements Provider<T> {

    private final UiScope scope;
    private final Key<T> key;
    private final Provider<T> provider;

    UiScopedProvider(UiScope scope, Key<T> key, Provider<T> provider) {
        this.scope = scope;
        this.key = key;
        this.provider = provider;
    }


    /**
     * The thread key is read first because it is set while a UI is being built, before the UI
     * itself carries a key.
     */
    @Override
    public T get() {
        // A key set on the current thread takes precedence. Otherwise, the current UI's instance key
        // is used.
        Long instanceKey = (Long) CurrentInstance.get(Long.class);
        // This is Vaadin's UI for the current thread, and it is null outside a UI request.
        MainUI ui = (MainUI) UI.getCurrent();

        if (instanceKey == null) {
            if (ui == null) {
                throw new ScopeException("UI and instanceKey are null.");
            }
            else {
                instanceKey = ui.getInstanceKey();
                if (instanceKey == null) {
                    throw new ScopeException("instanceKey is null and cannot be obtained from the UI.");
                }
            }
        }

        // When a current UI exists, the key used must match it. A thread key of 3 with a UI key of
        // 5 throws.
        if (ui != null && !instanceKey.equals(ui.getInstanceKey())) {
            throw new ScopeException("The UI and its instanceKey have got out of sync.");
        }

        // The scope creates the object on first request per key and returns the stored one after
        // that.
        return (T) scope.getOrCreate(provider, key, instanceKey);
    }
}
