/*
 * Timer job that logs a line and calls Roles.configureGadget; any exception is printed and
 * swallowed so that it does not propagate out of run.
 */
package de.melvinia.gadget;

import java.util.TimerTask;

public class ConfigurationTask extends TimerTask
{
    private String id;

    public ConfigurationTask(String id)
    {
        this.id = id;
    }

    public void run()
    {
        Gadget.log.info("ConfigurationTask...[running].");

        try 
        {
            Roles.configureGadget();            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
}
