package de.melvinia.gadget.pages;

import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;

/**
 * homepage
 */

public class Index implements GadgetPage
{
  /**
   * Default method is called by Gadget, if no method is mentioned (here just "default")
   * @param gdRequest {@code GadgetRequest}
   * @param gdSession {@code GadgetSession}
   * @param gdResponse {@code GadgetResponse}
   */
  public void defaultmethod( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
  {
  }
  
}
// end class Index
