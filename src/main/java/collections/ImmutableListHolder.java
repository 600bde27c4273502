package collections;

import com.google.common.collect.ImmutableList;

/**
 * An immutable list sent between cluster nodes. ImmutableListHolderSerializer and
 * ImmutableListWrapperSerializer both write it as the plain list.
 */
public class ImmutableListHolder {

    private final ImmutableList<?> list;

    public ImmutableListHolder(final ImmutableList<?> list) {
        this.list = list;
    }

    public ImmutableList<?> getList() {
        return list;
    }
}
