package serializers;

import cache.NamedMapSerializer;

import collections.ImmutableListHolder;

import records.RecordSerializer;

import storage.NamedMap;

import trace.TraceRecording;

import transport.KryoSerialization;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Registers the project's serializers with the Kryo of the cluster transport. Created with the
 * injector, so before the cluster starts.
 */
@Singleton
public class SerializerRegistration {

    @Inject
    SerializerRegistration(final KryoSerialization serialization, final RecordSerializer recordSerializer) {
        serialization.register(TraceRecording.class, recordSerializer);
        serialization.register(ImmutableListHolder.class, new ImmutableListHolderSerializer());
        serialization.register(NamedMap.class, new NamedMapSerializer());
    }
}
