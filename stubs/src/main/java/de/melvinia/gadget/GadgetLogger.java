// Stands in for the gadget host framework's GadgetLogger (gdRequest.log): the gadget's log4j logger
// as handed to pages, resources and helpers.
package de.melvinia.gadget;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

public class GadgetLogger extends ExtendedLoggerWrapper {

	private static final long serialVersionUID = 1L;

	public GadgetLogger(Logger logger) {
		super((ExtendedLogger) logger, logger.getName(), logger.getMessageFactory());
	}
}
