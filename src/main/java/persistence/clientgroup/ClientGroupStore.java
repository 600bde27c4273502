package persistence.clientgroup;

import component.Component2;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.hivemq.spi.annotations.NotNull;

import configuration.ConfigurationProvider;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import model.ClientGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import config.ConfigReader;
import config.PersistenceService;

import storage.GroupMembershipListener;

import writer.Client;

/**
 * <p>
 * Persistent store for client groups.
 * </p>
 */
@Component2
public class ClientGroupStore extends PersistentStoreBase implements GroupMembershipListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientGroupStore.class);
    /**
     * Both values are passed unchanged to setupStore in initialize.
     */
    private static final String STORE_NAME = "client_group_store";
    private static final String VERSION = "030300";

    /**
     * All dependencies go straight to the base class. This class keeps no state of its own.
     */
    @Inject
    ClientGroupStore(final ConfigurationProvider configurationProvider,
                     final PersistenceService persistenceService,
                     final ConfigReader configReader, final MetricRegistry registry) {
        super(configurationProvider, persistenceService, configReader, registry);
    }

    /**
     * Runs once after injection, so the store is set up before any listener method touches it.
     */
    @PostConstruct
    public void initialize() {
        setupStore(STORE_NAME, VERSION, LOGGER);
    }


    /**
     * This and the methods below only forward their arguments, queueId included, to the matching
     * base-class method.
     */
    @Override
    public void putEntry(@NotNull final String clientGroupName, @NotNull final String clientId, long currentTime, int queueId) {
        putEntryInternal(clientGroupName, clientId, currentTime, queueId);
    }

    @Override
    public void updateEntry(@NotNull final String clientGroupName, @NotNull final String clientId, long currentTime, int queueId) {
        updateEntryInternal(clientGroupName, clientId, currentTime, queueId);
    }

    @Override
    public void deleteEntry(@NotNull final String clientGroupName, @NotNull final String clientId, long currentTime, int queueId) {
        deleteEntryInternal(clientGroupName, clientId, currentTime, queueId);
    }

    @Override
    public void replaceEntry(@NotNull final String clientGroupName, @NotNull final String clientId, long currentTime, int queueId) {
        replaceEntryInternal(clientGroupName, clientId, currentTime, queueId);
    }

    @NotNull
    @Override
    public ImmutableSet<String> findGroupMembers(@NotNull final String clientGroupName, final int queueId) {
        return findGroupMembersInternal(clientGroupName,queueId);
    }

    @NotNull
    @Override
    public ImmutableSet<String> listGroupNames(final int queueId) {
        return listGroupNamesInternal(queueId);
    }

    /**
     * Overridden only to call the base implementation. Its boolean result is returned unchanged.
     */
    @Override
    public boolean applyChange(@NotNull final String key, @NotNull final String value, final long lastUpdate, final boolean deleted, final int queueId) {
        return super.applyChange(key, value, lastUpdate, deleted, queueId);
    }

    @NotNull
    @Override
    public ImmutableSet<ClientGroup> findGroupsByClient(@NotNull final Client clientId, final int queueId) {
        return findGroupsByClientInternal(clientId, queueId);
    }

    @NotNull
    @Override
    public ImmutableSet<String> findGroupNamesByClient(@NotNull final Client clientId, final int queueId) {
        return findGroupNamesByClientInternal(clientId, queueId);
    }

    @Override
    public void putGroupChange(@NotNull final ClientGroup clientGroup, final int queueId){
        putGroupChangeInternal(clientGroup,queueId);
    }

    @Override
    public void removeGroupChange(@NotNull final ClientGroup clientGroup, final int queueId){
        removeGroupChangeInternal(clientGroup,queueId);
    }


}
