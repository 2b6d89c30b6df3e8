/*
 * Timer task that, each time its timer fires, logs a start line and runs Requests.housekeeping().
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class ProcessInstanceHousekeepingTask extends TimerTask
{
  private String id;

  public ProcessInstanceHousekeepingTask(String id)
  {
    this.id = id;
  }

  @Override
  public void run()
  {
    Gadget.log.info("ProcessInstanceHousekeepingTask...[running].");
    Requests.housekeeping();
  }
  
}
