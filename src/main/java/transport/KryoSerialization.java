/*
 * Turns objects into bytes and back for the cluster transport through one shared Kryo instance.
 * The constructor sets up instantiation and the serializers for Guava's immutable collections, and
 * register adds more serializers. serialize and deserialize write and read the class together with
 * the object, so the reader needs no expected type. The three public methods lock on this same
 * object.
 */
package transport;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.objenesis.strategy.StdInstantiatorStrategy;

import java.util.Collection;
import java.util.Map;

import javax.inject.Singleton;

/**
 * The Kryo configuration of the cluster transport. Classes without a no-arg constructor are
 * created through Objenesis; Guava's immutable lists, sets and maps have serializers of their own.
 * Other serializers are added with {@link #register} before the cluster starts; both ends of a
 * request must have registered the same ones. Kryo is not thread-safe, so every use is serialized.
 */
@Singleton
public class KryoSerialization {

    private final Kryo kryo = new Kryo();

    public KryoSerialization() {
        // Kryo first tries a no-arg constructor and falls back to Objenesis only when there is
        // none. Objenesis builds an instance without running any constructor.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        // A default serializer also covers subclasses, which is how these entries reach Guava's
        // concrete implementation classes.
        kryo.addDefaultSerializer(ImmutableList.class, new ImmutableCollectionSerializer(false));
        kryo.addDefaultSerializer(ImmutableSet.class, new ImmutableCollectionSerializer(true));
        kryo.addDefaultSerializer(ImmutableMap.class, new ImmutableMapSerializer());
    }

    /** Serializes the type and its subclasses with the serializer. */
    public synchronized <T> void register(final Class<T> type, final Serializer<? super T> serializer) {
        kryo.addDefaultSerializer(type, serializer);
    }

    public synchronized byte[] serialize(final Object object) {
        // Output starts with a 256-byte buffer that grows without limit, and toBytes returns only
        // the bytes written.
        final Output output = new Output(256, -1);
        kryo.writeClassAndObject(output, object);
        return output.toBytes();
    }

    public synchronized Object deserialize(final byte[] bytes) {
        return kryo.readClassAndObject(new Input(bytes));
    }

    private static class ImmutableCollectionSerializer extends Serializer<Collection<Object>> {

        private final boolean set;

        ImmutableCollectionSerializer(final boolean set) {
            // Kryo never passes null to this serializer, and it treats the result as immutable, so
            // it does not copy it.
            super(false, true);
            this.set = set;
        }

        @Override
        public void write(final Kryo kryo, final Output output, final Collection<Object> collection) {
            // The size is written first as a variable-length int. Each element carries its own
            // class, so mixed element types survive the round trip.
            output.writeInt(collection.size(), true);
            for (final Object element : collection) {
                kryo.writeClassAndObject(output, element);
            }
        }

        @Override
        public Collection<Object> read(final Kryo kryo, final Input input, final Class<Collection<Object>> type) {
            // A set read through ImmutableSet.builder keeps the order in which its elements were
            // written.
            final ImmutableCollection.Builder<Object> builder = set ? ImmutableSet.builder() : ImmutableList.builder();
            for (int size = input.readInt(true); size > 0; size--) {
                builder.add(kryo.readClassAndObject(input));
            }
            return builder.build();
        }
    }

    private static class ImmutableMapSerializer extends Serializer<Map<Object, Object>> {

        ImmutableMapSerializer() {
            super(false, true);
        }

        @Override
        public void write(final Kryo kryo, final Output output, final Map<Object, Object> map) {
            output.writeInt(map.size(), true);
            for (final Map.Entry<Object, Object> entry : map.entrySet()) {
                kryo.writeClassAndObject(output, entry.getKey());
                kryo.writeClassAndObject(output, entry.getValue());
            }
        }

        @Override
        public Map<Object, Object> read(final Kryo kryo, final Input input, final Class<Map<Object, Object>> type) {
            final ImmutableMap.Builder<Object, Object> builder = ImmutableMap.builder();
            for (int size = input.readInt(true); size > 0; size--) {
                // Each key is read before its value, in the order write put them.
                // ImmutableMap.builder throws at build if a key repeats.
                builder.put(kryo.readClassAndObject(input), kryo.readClassAndObject(input));
            }
            return builder.build();
        }
    }
}
