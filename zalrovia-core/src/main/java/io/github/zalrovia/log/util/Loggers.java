/*
 * Holds one shared SLF4J logger, registered under a fixed name.
 */
package io.github.zalrovia.log.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Loggers {

    public static final Logger GLOBAL_LOGGER = LoggerFactory.getLogger("GlobalLogger");
}
