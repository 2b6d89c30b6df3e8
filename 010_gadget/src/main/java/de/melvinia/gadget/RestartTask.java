/*
 * Timer task that restarts the integration package through Requests, catching any exception so the
 * timer thread is not terminated.
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class RestartTask extends TimerTask
{

  public RestartTask()
  {
  }

  @Override
  public void run()
  {
    Gadget.log.info("RestartTask...[running].");
    try
    {
      Requests.restartIntegrationpackage();
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
}
