/* Stand-in for the broker SPI (the broker host is not part of this project): only the members the project calls. */
package com.hivemq.spi.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NotNull {
}
