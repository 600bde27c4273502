/*
 * Guice module that wires the web interface: it eagerly starts persistence, binds three executors
 * told apart by binding annotation and bound type, and binds several services to their providers.
 * The executors and the dashboard metrics service use the Component scope. The persistence starter
 * and the application, managed and attention services are eager singletons, so they are built as
 * soon as the injector is created.
 */
package app.webinterface.executor;

import dropped.ApplicationService;
import dropped.ApplicationServiceProvider;

import app.persistence.PersistenceStarter;

import dashboard2.DashboardMetricsService;
import dashboard2.ServiceBindingProvider;

import dashboard.attention.AttentionStore;
import dashboard.attention.AttentionStoreProvider;

import managed.ManagedService;
import managed.ManagedServiceProvider;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.inject.AbstractModule;

import component.Component;

public class WebinterfaceModule extends AbstractModule {

    @Override
    protected void configure() {
        // Eager, so persistence starts when the injector is built, even if nothing ever asks for
        // it.
        bind(PersistenceStarter.class).asEagerSingleton();
        //<editor-fold desc="Executors">
        bind(ListeningExecutorService.class).annotatedWith(WebinterfaceExecutor.class).toProvider(WebinterfaceExecutorProvider.class).in(Component.class);
        // This shares the WebinterfaceExecutor annotation with the binding above, but the bound
        // type differs, so the two keys stay distinct.
        bind(ListeningScheduledExecutorService.class).annotatedWith(WebinterfaceExecutor.class).toProvider(ScheduledExecutorProvider.class).in(Component.class);
        // Same type as the general pool, so only the FrontendExecutor annotation keeps the
        // frontend pool a separate binding.
        bind(ListeningExecutorService.class).annotatedWith(FrontendExecutor.class).toProvider(FrontendExecutorProvider.class).in(Component.class);
        //</editor-fold>

        //<editor-fold desc="Services">
        bind(ApplicationService.class).toProvider(ApplicationServiceProvider.class).asEagerSingleton();
        bind(DashboardMetricsService.class).toProvider(ServiceBindingProvider.class).in(Component.class);
        //</editor-fold>

        bind(ManagedService.class).toProvider(ManagedServiceProvider.class).asEagerSingleton();
        bind(AttentionStore.class).toProvider(AttentionStoreProvider.class).asEagerSingleton();

    }
}
