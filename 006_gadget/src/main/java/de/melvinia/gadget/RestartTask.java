/*
 * Timer job that logs a line and calls Roles.restartGadget, printing and swallowing any exception
 * it throws.
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class RestartTask extends TimerTask
{

    public RestartTask()
    {
    }

    public void run()
    {
        Gadget.log.info("RestartTask...[running].");

        try 
        {
            Roles.restartGadget();            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}
