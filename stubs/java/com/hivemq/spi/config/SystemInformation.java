/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.config;

import java.io.File;

public interface SystemInformation {

    String getHiveMQVersion();

    File getHiveMQHomeFolder();

    File getDataFolder();
}
