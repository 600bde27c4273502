/*
 * Kryo serializer that writes an ImmutableListHolder as its bare list, and on read decodes the
 * list and places it in a new holder.
 */
package serializers;

import collections.ImmutableListHolder;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import serialization.CollectionTypes;

public class ImmutableListWrapperSerializer extends Serializer<ImmutableListHolder> {

    public void writeWrapper( Kryo kryo, Output output, ImmutableListHolder i ) {
        // No class tag is written with the list, so readWrapper names the type explicitly when it
        // reads.
        kryo.writeObject( output, i.getList() );
    }

    public ImmutableListHolder readWrapper( Kryo kryo, Input input, Class<ImmutableListHolder> aClass ) {
        // CollectionTypes.immutableListType() must describe the same type that writeObject
        // handled, or the stream is decoded wrongly.
        ImmutableList list = kryo.readObject( input, CollectionTypes.immutableListType() );
        return new ImmutableListHolder( list );
    }

    @Override
    public ImmutableListHolder read( Kryo kryo, Input input, Class<ImmutableListHolder> aClass ) {
        return readWrapper( kryo, input, aClass );
    }

    @Override
    public void write( Kryo kryo, Output output, ImmutableListHolder i ) {
        writeWrapper( kryo, output, i );
    }
}
