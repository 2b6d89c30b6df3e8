/*
 * Creates a cron4j scheduler and registers two recurring jobs on it for the given session:
 * RolesHandler and RoleRequestMaintenanceTask. Each job receives the id the scheduler returns for
 * it. Each registration has its own try block, so a failure creating or scheduling one job is
 * printed and does not stop the other from being registered.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;

import it.sauronsoftware.cron4j.Scheduler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaintenanceScheduler
{

    protected Scheduler scheduler;
    
    private static Logger log = LogManager.getLogger(Gadget.NAME);
    
    public MaintenanceScheduler(DACSession dacsession)
    {
        this.scheduler = new Scheduler();

        // RolesHandler at startup
        log.info("startup()...Starting Thread for RolesHandler");
        
        try
        {
            RolesHandler roleshandler = new RolesHandler(dacsession);
            // Cron pattern for every tenth minute of every hour: :00, :10, :20 and so on.
            String schedulerid = this.scheduler.schedule("*/10 * * * *", roleshandler); // alle 10 Minuten
            roleshandler.setSchedulerid(schedulerid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // RoleRequestMaintenanceTask at startup
        log.info("startup()...Starting Thread for RoleRequestMaintenanceTask");

        try
        {
            RoleRequestMaintenanceTask roleRequestMaintenanceTask = new RoleRequestMaintenanceTask(dacsession);
            // Minute 20 of every fourth hour: 00:20, 04:20, 08:20, 12:20, 16:20 and 20:20.
            String schedulerid = this.scheduler.schedule("20 */4 * * *", roleRequestMaintenanceTask); // jede 4. Stunde um 20 nach der vollen Stunde
            roleRequestMaintenanceTask.setSchedulerid(schedulerid);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
