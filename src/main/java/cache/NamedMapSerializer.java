/*
 * Kryo serializer for NamedMap that writes the name as a string and then the map with its class
 * tag, and reads both back in the same order to build a new NamedMap.
 */
package cache;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;

import storage.NamedMap;

public class NamedMapSerializer extends Serializer<NamedMap> {
    public void writeNamedMap( Kryo kryo, Output output, NamedMap namedMap ) {
        output.writeString( namedMap.getName() );
        kryo.writeClassAndObject( output, namedMap.getMap() );
    }

    public NamedMap readNamedMap( Kryo kryo, Input input, Class<NamedMap> aClass ) {
        String name = input.readString();
        // The class tag lets Kryo decode the map without being told its type, but the cast throws
        // ClassCastException if the written map was not an ImmutableMap.
        ImmutableMap map = (ImmutableMap) kryo.readClassAndObject( input );
        return new NamedMap( name, map );
    }

    @Override
    public NamedMap read( Kryo kryo, Input input, Class<NamedMap> aClass ) {
        return readNamedMap( kryo, input, aClass );
    }

    @Override
    public void write( Kryo kryo, Output output, NamedMap namedMap ) {
        writeNamedMap( kryo, output, namedMap );
    }
}
