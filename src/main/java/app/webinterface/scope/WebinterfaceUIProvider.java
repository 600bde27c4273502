/*
 * Vaadin UI provider that always builds MainUI and gives each new UI a fresh instance key. Before
 * asking Guice for the UI, it puts the key on the current thread and opens a scope map for it.
 * That way, UI-scoped dependencies made while the UI is built resolve against the new key.
 */
package app.webinterface.scope;

import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import component.Component;

import webui.MainUI;

/**
 * Vaadin UI provider which sets the current instance key upon creation.
 *
 */
@Component
public class WebinterfaceUIProvider extends UIProvider {

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private InstanceKeySequence instanceKeySequence;

    @SuppressWarnings("UnusedDeclaration")
    private Provider<MainUI> uiProvider;

    private static final Logger logger = LoggerFactory.getLogger(WebinterfaceUIProvider.class);

    @SuppressWarnings("UnusedDeclaration")
    @Inject
    protected void inject(Provider<MainUI> uiProvider, InstanceKeySequence instanceKeySequence) {
        this.uiProvider = uiProvider;
        this.instanceKeySequence = instanceKeySequence;
    }

    @Override
    public Class<? extends UI> getUIClass(UIClassSelectionEvent event) {
        return MainUI.class;
    }

    @Override
    public UI createInstance(UICreateEvent event) {
        // Taken from the shared sequence, so every UI gets a key of its own, starting at 1.
        Long instanceKey = instanceKeySequence.nextKey();
        // This must come before uiProvider.get: UiScopedProvider reads the thread key first and
        // would otherwise need a current UI carrying a key.
        CurrentInstance.set(Long.class, instanceKey);

        UiScope uiScope = UiScope.getInstance();

        // Opening the map early lets the first scoped lookup find it ready.
        uiScope.enterScope(instanceKey);

        // Scoped dependencies built here resolve under the key from the thread.
        MainUI mainUi = uiProvider.get();

        // make instance key available
        mainUi.setInstanceKey(instanceKey);

        // make ui scope available
        mainUi.bindUiScope(uiScope);

        logger.debug("Returning instance of WebinterfaceUI with id {}", instanceKey);

        return mainUi;
    }
}
