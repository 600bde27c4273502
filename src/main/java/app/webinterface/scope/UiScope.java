/*
 * Guice scope that keeps one map of objects per instance key, so each UI gets its own copies of
 * UI-scoped bindings. A single shared instance comes from getInstance, and scope wraps each
 * binding in a UiScopedProvider that finds the key and calls getOrCreate. Maps are made by
 * enterScope or on the first lookup, and dropped by exitScope or clearAll.
 */
package app.webinterface.scope;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.hivemq.spi.annotations.ThreadSafe;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webui.MainUI;

/**
 * A scope that keeps objects per Vaadin UI instance, keyed by the instance key of the UI.
 */
@ThreadSafe
public class UiScope<T> implements Scope {

    private static final Logger logger = LoggerFactory.getLogger(UiScope.class);

    private static final UiScope instance = new UiScope();

    private final ConcurrentHashMap<Long,ConcurrentHashMap<Key<?>,T>> scopedInstances = new ConcurrentHashMap<>();

    /**
     * An unseen key gets a fresh empty map, so a lookup still works for a key that was never
     * entered.
     */
    synchronized ConcurrentHashMap<Key<?>,T> getInstanceMap(Long key) {
        if (scopedInstances.containsKey(key)) {
            return scopedInstances.get(key);
        }
        else {
            return createInstanceMap(key);
        }
    }


    private ConcurrentHashMap<Key<?>,T> createInstanceMap(Long instanceKey) {
        ConcurrentHashMap<Key<?>,T> map = new ConcurrentHashMap<>();
        scopedInstances.put(instanceKey, map);
        return map;
    }


    public synchronized boolean isScopeActive(MainUI ui)
    {
        return scopeExists(ui.getInstanceKey());
    }

    synchronized void enterScope(Long instanceKey) {
        if (!scopeExists(instanceKey)) {
            createInstanceMap(instanceKey);
        }
    }

    private boolean scopeExists(Long instanceKey) {
        return scopedInstances.containsKey(instanceKey);
    }

    /**
     * Holding the scope's lock from the check through provider.get means two threads asking for
     * the same binding under key 7 get one shared object, not two.
     */
    public synchronized T getOrCreate(Provider<T> provider, Key key, Long instanceKey) {
        ConcurrentHashMap<Key<?>,T> instanceMap = getInstanceMap(instanceKey);
        T value = instanceMap.get(key);
        if (value == null) {
            value = provider.get();
            instanceMap.put(key, value);
        }
        return value;
    }

    /**
     * Drops every object held for that UI. A later lookup with the same key starts over with an
     * empty map.
     */
    public synchronized void exitScope(Long instanceKey) {
        scopedInstances.remove(instanceKey);
    }

    public static UiScope getInstance() {
        return instance;
    }

    public synchronized void clearAll() {
        scopedInstances.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> provider) {
        return new UiScopedProvider<T>(this, key, provider);
    }
}
