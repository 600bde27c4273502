/*
 * Presents a client-group store to the container as a GroupMembershipListener, with every
 * operation delegated to PersistentStoreBase. The container builds it through the injected
 * constructor, which hands every dependency to the base class. It then calls initialize, which
 * passes a fixed store name, version and logger to setupStore. The entry, lookup and group-change
 * methods each forward their arguments and bucket index unchanged to a matching base-class method
 * and return its result as is.
 */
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

    /**
     * Handed to setupStore in initialize; nothing in this class logs directly.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientGroupStore.class);
    /**
     * This is the only store name this class passes to setupStore, so every instance passes the
     * same name.
     */
    private static final String STORE_NAME = "client_group_store";
    /**
     * Kept as a string and passed unchanged to setupStore together with the store name.
     */
    private static final String VERSION = "030300";

    @Inject
    ClientGroupStore(final ConfigurationProvider configurationProvider,
                     final PersistenceService persistenceService,
                     final ConfigReader configReader, final MetricRegistry registry) {
        // Every dependency goes straight to the base constructor; this class keeps no state of its
        // own beyond the three constants.
        super(configurationProvider, persistenceService, configReader, registry);
    }

    @PostConstruct
    public void initialize() {
        // Runs after injection, so the base class already holds its configuration and persistence
        // services when setupStore is called.
        setupStore(STORE_NAME, VERSION, LOGGER);
    }


    /**
     * This and the methods below only forward their arguments, bucket included, to the matching
     * base-class method.
     */
    @Override
    public void putEntry(@NotNull final String clientGroupName, @NotNull final String clientId, long currentTime, int bucket) {
        putEntryInternal(clientGroupName, clientId, currentTime, bucket);
    }

    @Override
    public void updateEntry(@NotNull final String clientGroupName, @NotNull final String clientId, long currentTime, int bucket) {
        updateEntryInternal(clientGroupName, clientId, currentTime, bucket);
    }

    @Override
    public void deleteEntry(@NotNull final String clientGroupName, @NotNull final String clientId, long currentTime, int bucket) {
        deleteEntryInternal(clientGroupName, clientId, currentTime, bucket);
    }

    @Override
    public void replaceEntry(@NotNull final String clientGroupName, @NotNull final String clientId, long currentTime, int bucket) {
        replaceEntryInternal(clientGroupName, clientId, currentTime, bucket);
    }

    @NotNull
    @Override
    public ImmutableSet<String> findGroupMembers(@NotNull final String clientGroupName, final int bucket) {
        return findGroupMembersInternal(clientGroupName,bucket);
    }

    @NotNull
    @Override
    public ImmutableSet<String> listGroupNames(final int bucket) {
        return listGroupNamesInternal(bucket);
    }

    @Override
    public boolean applyChange(@NotNull final String clientGroupName, @NotNull final String clientId, final long lastUpdate, final boolean deleted, final int bucket) {
        // The super qualifier is required here: an unqualified call would invoke this override
        // again and recurse until the stack overflows.
        return super.applyChange(clientGroupName, clientId, lastUpdate, deleted, bucket);
    }

    @NotNull
    @Override
    public ImmutableSet<ClientGroup> findGroupsByClient(@NotNull final Client filter, final int bucket) {
        return findGroupsByClientInternal(filter, bucket);
    }

    @NotNull
    @Override
    public ImmutableSet<String> findGroupNamesByClient(@NotNull final Client filter, final int bucket) {
        return findGroupNamesByClientInternal(filter, bucket);
    }

    @Override
    public void putGroupChange(@NotNull final ClientGroup clientGroup, final int bucket){
        putGroupChangeInternal(clientGroup,bucket);
    }

    @Override
    public void removeGroupChange(@NotNull final ClientGroup clientGroup, final int bucket){
        removeGroupChangeInternal(clientGroup,bucket);
    }


}
