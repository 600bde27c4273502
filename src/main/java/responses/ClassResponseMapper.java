package responses;

import com.google.common.base.Function;

/**
 * Maps a node's answer to the type the request expects; a null answer stays null.
 */
public class ClassResponseMapper<T> implements Function<Object, T> {

    private final Class<T> type;

    public ClassResponseMapper(final Class<T> type) {
        this.type = type;
    }

    @Override
    public T apply(final Object answer) {
        return type.cast(answer);
    }
}
