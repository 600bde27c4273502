/*
 * Holds one username string that cannot change after construction. A null argument makes the
 * constructor throw a NullPointerException.
 */
package app.util;

import com.google.common.base.Preconditions;
import com.hivemq.spi.annotations.NotNull;

public class UserName {

    private final String username;

    public UserName(@NotNull final String username) {
        Preconditions.checkNotNull(username, "An username must never be null");
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

}
