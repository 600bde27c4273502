/*
 * Provides the ApplicationService binding. get() and getApplicationService() both return the
 * ApplicationServiceImpl injected at construction, the same object on every call.
 */
package dropped;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Hands out the one drop store of this node.
 */
@Singleton
public class ApplicationServiceProvider implements Provider<ApplicationService> {

    private final ApplicationService applicationService;

    @Inject
    public ApplicationServiceProvider(final ApplicationServiceImpl applicationService) {
        this.applicationService = applicationService;
    }

    public ApplicationService getApplicationService() {
        return applicationService;
    }

    @Override
    public ApplicationService get() {
        return getApplicationService();
    }
}
