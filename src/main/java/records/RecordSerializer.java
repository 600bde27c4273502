/*
 * Kryo serializer for TraceRecording. It writes the recording's id, its two timestamps, its
 * tracing flags and three filter sets. On read it rebuilds a TraceRecordings value and gets the
 * TraceRecording from the injected store's create method instead of constructing it directly.
 * readRecord must read the fields in exactly the order writeRecord writes them.
 */
package records;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import trace.TraceRecording;
import trace.TraceRecordingStore;

import tracing.TraceRecordings;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class RecordSerializer extends Serializer<TraceRecording> {

    private final TraceRecordingStore recordStore;

    @Inject
    RecordSerializer( TraceRecordingStore recordStore ) {
        this.recordStore = recordStore;
    }

    public void writeRecord( Kryo kryo, Output output, TraceRecording traceRecording ) {
        output.writeString( traceRecording.getRecordings().getId() );
        // Only the epoch milliseconds are written, so the time zone is lost; Joda's DateTime(long)
        // on read uses the default zone.
        output.writeLong( traceRecording.getRecordings().getCreatedAt().getMillis() );
        output.writeLong( traceRecording.getRecordings().getUpdatedAt().getMillis() );
        output.writeBoolean( traceRecording.isClientTracingEnabled() );
        output.writeBoolean( traceRecording.isTopicTracingEnabled() );
        // Each set is written with its class tag, so the reader needs no type; the reader casts to
        // ImmutableSet and throws ClassCastException for any other set type.
        kryo.writeClassAndObject( output, traceRecording.getRecordings().getTopicFilters() );
        kryo.writeClassAndObject( output, traceRecording.getRecordings().getClientIds() );
        kryo.writeClassAndObject( output, traceRecording.getRecordings().getSubscriberFilters() );
    }

    public TraceRecording readRecord( Kryo kryo, Input input, Class<TraceRecording> aClass ) {
        // Same order as writeRecord: id, created time, updated time, client flag, topic flag,
        // topic filters, client ids, subscriber filters.
        String id = input.readString();
        DateTime createdAt = new DateTime( input.readLong() );
        DateTime updatedAt = new DateTime( input.readLong() );
        boolean clientTracingEnabled = input.readBoolean();
        boolean topicTracingEnabled = input.readBoolean();
        ImmutableSet topicFilters = (ImmutableSet) kryo.readClassAndObject( input );
        ImmutableSet clients = (ImmutableSet) kryo.readClassAndObject( input );
        ImmutableSet subscriberFilters = (ImmutableSet) kryo.readClassAndObject( input );

        TraceRecordings traceRecordings = new TraceRecordings.Builder()
                .id( id )
                .createdAt( createdAt )
                .updatedAt( updatedAt )
                .clientIds( clients )
                .topicFilters( topicFilters )
                .subscriberFilters( subscriberFilters )
                .build();

        // The two flags are not part of TraceRecordings, so they are passed to the store alongside
        // it.
        return recordStore.create(
                traceRecordings,
                clientTracingEnabled,
                topicTracingEnabled
                                          );
    }

    @Override
    public TraceRecording read( Kryo kryo, Input input, Class<TraceRecording> aClass ) {
        return readRecord( kryo, input, aClass );
    }

    @Override
    public void write( Kryo kryo, Output output, TraceRecording traceRecording ) {
        writeRecord( kryo, output, traceRecording );
    }
}
