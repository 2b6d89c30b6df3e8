package de.melvinia.gadget;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger of a class, named "<gadget name>.<class name>", so its lines go to the gadget's log.
 */
public class StandardLogger {

  private final Logger log;

  public StandardLogger(String classname) {
    // Log4j returns one shared logger per name, so every StandardLogger made with the same
    // classname shares one logger and its level.
    log = LogManager.getLogger(Gadget.NAME + "." + classname);
  }

  public void debug(String message) {
    log.debug(message);
  }

  public void info(String message) {
    log.info(message);
  }

  public void error(String message) {
    log.error(message);
  }

  public void error(String message, Throwable t) {
    log.error(message, t);
  }
}
