package serialization;

import com.google.common.collect.ImmutableList;

/**
 * The collection types that serializers read back without a class tag.
 */
public final class CollectionTypes {

    private CollectionTypes() {
    }

    public static Class<ImmutableList> immutableListType() {
        return ImmutableList.class;
    }
}
