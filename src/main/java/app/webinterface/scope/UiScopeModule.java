package app.webinterface.scope;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * A module that activates the UiScope and binds the scope instance and the UI provider.
 */
public class UiScopeModule extends AbstractModule
{
    private final UiScope uiScope = UiScope.getInstance();
    private final WebinterfaceUIProvider uiProvider = new WebinterfaceUIProvider();

    @Override
    public void configure()
    {
        // Bindings marked @UiScoped resolve through the shared UiScope instance.
        bindScope(UiScoped.class, uiScope);
        bind(UiScope.class).annotatedWith(Names.named("UIScope")).toInstance(uiScope);
        // Binding this instance makes the injector call its @Inject method, which supplies the key
        // sequence and MainUI provider.
        bind(WebinterfaceUIProvider.class).toInstance(uiProvider);
    }
}
