/*
 * Configures the Guice injector. It makes Component and Component2 singleton scopes, installs a
 * type listener that runs @PostConstruct methods after injection, and binds each interface to its
 * implementation. Some bindings are eager singletons, built when the injector starts. The cluster
 * section binds two ListeningExecutorService instances that differ only by annotation, and it
 * points both ClientDataStore and ClientSessionInfoLayout at ClusterSessionPersistence.
 */
package app.webinterface;

import app.webinterface.config.WebInterfaceConfig;
import app.webinterface.config.WebInterfaceConfigImpl;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import component.Component;
import component.Component2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import persistence.clientgroup.ClientGroupStore;

import storage.GroupMembershipListener;

/**
 * The project's own bindings: its scopes, the @PostConstruct lifecycle and the implementations of
 * its interfaces.
 */
public class ProjectModule extends AbstractModule {

    @Override
    protected void configure() {
        // Both scope annotations map to Guice's singleton scope, so a class carrying either one
        // gets a single instance per injector.
        bindScope(Component.class, Scopes.SINGLETON);
        bindScope(Component2.class, Scopes.SINGLETON);
        // Matchers.any() makes the listener see every type the injector meets; types without
        // @PostConstruct methods register nothing.
        bindListener(Matchers.any(), new PostConstructListener());

        bind(WebInterfaceConfig.class).to(WebInterfaceConfigImpl.class);

        //<editor-fold desc="Clients">
        bind(app.persistence.ClientPersistence.class).toProvider(app.persistence.PersistenceProvider.class);
        // An eager singleton is built when the injector is created, even if nothing injects it.
        bind(handlers.ClientDetailRequestHandlers.class).asEagerSingleton();
        //</editor-fold>

        //<editor-fold desc="Dashboard, licence, plugins">
        //</editor-fold>

        //<editor-fold desc="Dropped messages">
        bind(handlers.DroppedMessageRequestHandlers.class).asEagerSingleton();
        //</editor-fold>

        //<editor-fold desc="Trace recordings">
        bind(app.trace.recording.TraceRecordingService.class).to(app.trace.recording.TraceRecordingManager.class);
        //</editor-fold>

        //<editor-fold desc="Cluster">
        bind(transport.ClusterRequestSender.class).to(transport.JGroupsRequestSender.class);
        bind(nodes.NodeRegistry.class).annotatedWith(qualifiers.ClusterNodeQualifier.class).to(nodes.LiveNodeRegistry.class);
        // This executor and the next one share a type and are told apart only by their annotation.
        // The singleton scope keeps one provided executor per key.
        bind(com.google.common.util.concurrent.ListeningExecutorService.class).annotatedWith(executors.ClusterExecutor.class)
                .toProvider(executors.ClusterExecutorProvider.class).in(Scopes.SINGLETON);
        bind(com.google.common.util.concurrent.ListeningExecutorService.class).annotatedWith(executors.CallbackExecutor.class)
                .toProvider(executors.ClusterExecutorProvider.Callbacks.class).in(Scopes.SINGLETON);
        // Two interfaces are linked to the same class. Unless ClusterSessionPersistence is scoped
        // as a singleton itself, each interface gets its own instance.
        bind(attributes.ClientDataStore.class).to(cluster.session.ClusterSessionPersistence.class);
        bind(cluster.session.ClientSessionInfoLayout.class).to(cluster.session.ClusterSessionPersistence.class);
        bind(cluster.session.SessionRequestHandlers.class).asEagerSingleton();
        bind(cluster.ClusterSync.class).asEagerSingleton();
        //</editor-fold>

        //<editor-fold desc="Backend services">
        bind(GroupMembershipListener.class).to(ClientGroupStore.class).asEagerSingleton();
        bind(serializers.SerializerRegistration.class).asEagerSingleton();
        bind(attributes.AttributeBackend.class).to(attributes.ClientAttributeService.class);
        //</editor-fold>
    }

    /**
     * Runs the @PostConstruct methods of every object the injector creates or injects, superclass
     * methods first.
     */
    static class PostConstructListener implements TypeListener {

        @Override
        public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
            final List<Method> methods = new ArrayList<>();
            // Walks from the concrete class up through its superclasses, stopping before Object.
            for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(PostConstruct.class)) {
                        // Needed so that private and package-private @PostConstruct methods can be
                        // invoked.
                        method.setAccessible(true);
                        // Inserting at the front while walking upward puts superclass methods
                        // before subclass ones. Within one class the order follows
                        // getDeclaredMethods, which does not promise any order.
                        methods.add(0, method);
                    }
                }
            }
            // Types without any @PostConstruct method get no injection listener at all.
            if (methods.isEmpty()) {
                return;
            }
            // Runs for each instance after Guice has injected it, calling the collected methods in
            // list order.
            encounter.register((InjectionListener<I>) injectee -> {
                for (final Method method : methods) {
                    try {
                        method.invoke(injectee);
                    } catch (final IllegalAccessException | InvocationTargetException e) {
                        // For an InvocationTargetException the cause is the method's own
                        // exception, so that cause is reported instead of the wrapper. Throwing
                        // here aborts the creation of that object.
                        throw new IllegalStateException("@PostConstruct " + method + " failed", e.getCause() != null ? e.getCause() : e);
                    }
                }
            });
        }
    }
}
