package app.persistence;

import com.hivemq.spi.config.SystemInformation;

import config.ConfigReader;

import java.io.File;

import javax.inject.Inject;

import jetbrains.exodus.env.EnvironmentConfig;

/**
 * The client list's snapshot store as the webinterface.clients.persistence.* settings describe
 * it: a folder of that name in the broker's data folder and the settings of its environment.
 */
public class PersistenceConfig {

    private static final String PREFIX = "webinterface.clients.persistence.";

    private final ConfigReader config;
    private final SystemInformation systemInformation;

    @Inject
    public PersistenceConfig(final ConfigReader config, final SystemInformation systemInformation) {
        this.config = config;
        this.systemInformation = systemInformation;
    }

    public File getFolder() {
        return new File(systemInformation.getDataFolder(), config.getString(PREFIX + "name"));
    }

    public EnvironmentConfig getEnvironmentConfig() {
        return new EnvironmentConfig()
                .setManagementEnabled(config.getBoolean(PREFIX + "environment.jmx"))
                .setGcRenameFiles(!"delete".equals(config.getString(PREFIX + "environment.gc.type")))
                .setGcFilesDeletionDelay(config.getInt(PREFIX + "environment.gc.deletion.delay"))
                .setGcRunPeriod(config.getInt(PREFIX + "environment.gc.run.period"))
                .setGcFilesInterval(config.getInt(PREFIX + "environment.gc.files.interval"))
                .setGcFileMinAge(config.getInt(PREFIX + "environment.gc.min.age"))
                .setLogSyncPeriod(config.getLong(PREFIX + "environment.sync.period"))
                .setLogDurableWrite(config.getBoolean(PREFIX + "environment.durable.writes"));
    }

    /**
     * True while the data folder has more usable space than webinterface.clients.persistence.min.disk.space.
     */
    public boolean hasEnoughDiskSpace() {
        return systemInformation.getDataFolder().getUsableSpace() > config.getLong(PREFIX + "min.disk.space");
    }
}
