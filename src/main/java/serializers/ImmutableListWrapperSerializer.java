package serializers;

import collections.ImmutableListWrapper;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import serialization.CollectionTypes;

/**
 * Writes only the wrapped list, with no class tag, so the bytes carry no type information and the
 * reader must already know the list type.
 */
public class ImmutableListWrapperSerializer extends Serializer<ImmutableListWrapper> {

    public void writeWrapper( Kryo kryo, Output output, ImmutableListWrapper i ) {
        kryo.writeObject( output, i.getList() );
    }

    public ImmutableListWrapper readWrapper( Kryo kryo, Input input, Class<ImmutableListWrapper> aClass ) {
        // Reads back as CollectionTypes.immutableListType() because no class was written; this
        // type must match what writeWrapper wrote.
        ImmutableList list = kryo.readObject( input, CollectionTypes.immutableListType() );
        return new ImmutableListWrapper( list );
    }

    @Override
    public ImmutableListWrapper read( Kryo kryo, Input input, Class<ImmutableListWrapper> aClass ) {
        return readWrapper( kryo, input, aClass );
    }

    @Override
    public void write( Kryo kryo, Output output, ImmutableListWrapper i ) {
        writeWrapper( kryo, output, i );
    }
}
