package mappers;

import com.google.common.base.Function;

/**
 * Maps a node's answer to a VoidRequest, which carries nothing.
 */
public class VoidResponseMapper implements Function<Void, Void> {

    @Override
    public Void apply(final Void answer) {
        return null;
    }
}
