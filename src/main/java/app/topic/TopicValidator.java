package app.topic;

import com.hivemq.spi.annotations.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * Checks MQTT topic filters as a client may subscribe to them.
 */
public class TopicValidator {

    private static final int MAX_LENGTH = 65535;

    /**
     * A valid filter is not empty, at most 65535 bytes in UTF-8, holds no null character, uses "+"
     * only as a whole level and "#" only as the whole last level.
     */
    public static boolean isValid(@Nullable final String topic) {
        if (topic == null || topic.isEmpty() || topic.indexOf('\u0000') >= 0 || topic.getBytes(StandardCharsets.UTF_8).length > MAX_LENGTH) {
            return false;
        }
        final String[] levels = topic.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            final String level = levels[i];
            if (level.contains("+") && !level.equals("+")) {
                return false;
            }
            if (level.contains("#") && (!level.equals("#") || i != levels.length - 1)) {
                return false;
            }
        }
        return true;
    }
}
