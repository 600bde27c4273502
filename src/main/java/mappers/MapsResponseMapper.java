package mappers;

import com.google.common.base.Function;

import dropped.DroppedMetricMaps;

/**
 * Maps a node's answer to a DroppedMetricMapsRequest to its maps.
 */
public class MapsResponseMapper implements Function<DroppedMetricMaps, DroppedMetricMaps> {

    @Override
    public DroppedMetricMaps apply(final DroppedMetricMaps maps) {
        return maps;
    }
}
