/*
 * Turns provisioning tasks into notifications for a person who carries them out by hand, instead
 * of changing a target system directly. addAccount, removeAccount and the account-modifying
 * entries collect account properties from the task's "object_" entries, and for adds also from the
 * person. They then hand those properties to executeAssigneeNotification. That method finds the
 * assignee and links it to the task. It packs assignee, task, system and account data into one XML
 * document, then mails it at once or schedules it on a Timer for grouped sending. An account
 * response is marked successful only when that step returns true. Each overridden entry calls
 * initLog first, directly or through the private modifyAccount.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACMailHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningDataHelper;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACProvisioningTaskHandler;
import de.melvinia.plugin.daccord.extensions.provisioning.base.DACTaskResponse;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/**
 * Implements the provisioning task handler contract. Account changes go through the notification
 * path. addSecurityObject and addPermission report success without contacting anyone. The
 * remaining security-object and permission entries only log and return a fresh response.
 */
public class ManualProvisioningTaskHandler_OLD implements DACProvisioningTaskHandler
{
    /**
     * Per-instance copy of Gadget.log, null until initLog runs, so a call that skips initLog would
     * fail on its first log.debug.
     */
    Logger log = null;

    /**
     * Starts from an error response and switches it to success only if the assignee notification
     * succeeds, so any early failure leaves setError in effect.
     */
    @Override
    public DACTaskResponse addAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);        
        DACTaskResponse trResponse = new DACTaskResponse();
        trResponse.setError();
        
        Gadget.log.debug("ManualProvisioningEventHandler()... addAccount()...[running]");
        
        DACConnection dacconnection = (DACConnection) hmData.get("dacconnection");
        
        HashMap<String, String> accountProperties = new HashMap<>();

        // Task values override person values: every field below is filled from hmPerson only while
        // it is still blank.
        HashMap<String, String> objectProperties = getObjectHashMap(hmTask);
        
        String surname = objectProperties.getOrDefault("surname", "");
        String givenname = objectProperties.getOrDefault("givenname", "");
        // Accepts either "object_name" or "object_username" as the account name, preferring
        // "name".
        String username = objectProperties.getOrDefault("name", "");
        if(username.isBlank())
            username = objectProperties.getOrDefault("username", "");
        String jobtitle = objectProperties.getOrDefault("jobtitle", "");
        // Kept as null rather than defaulted to "", so the null checks further down can tell a
        // missing password from an empty one.
        String password = objectProperties.get("password"); 
        String department = objectProperties.getOrDefault("department", "");
        String fullname = objectProperties.getOrDefault("fullname", "");
        String employeeid = objectProperties.getOrDefault("employeeid", "");
        String managername = objectProperties.getOrDefault("managername", "");
        
        // With a null or empty person the task values are used as they are, and password may stay
        // null.
        if(hmPerson != null && !hmPerson.isEmpty())
        {
            if(surname.isBlank())
                surname = hmPerson.getOrDefault("surname", "");
            if(givenname.isBlank())
                givenname = hmPerson.getOrDefault("givenname", "");
            if(fullname.isBlank())
                fullname = surname + " " + givenname;
            if(username.isBlank())
                username = hmPerson.getOrDefault("accountname", "");
            // Last fallback for the name: first letter of the given name plus surname, so "Anna"
            // and "Meier" give "AMeier". The givenname check keeps charAt(0) from failing on an
            // empty string.
            if(username.isBlank() && !givenname.isBlank())
                username = givenname.charAt(0) + surname;
            if(jobtitle.isBlank())
                jobtitle = hmPerson.getOrDefault("jobtitle", "");
            if(department.isBlank())
                department = hmPerson.getOrDefault("orgunit3name", "");
            if(employeeid.isBlank())
                employeeid = hmPerson.getOrDefault("employeeid", "");
            // Queries the graph for the person's manager; getManagerName returns "" if the query
            // throws a GraphException.
            if(managername.isBlank())
                managername = getManagerName(dacconnection, hmPerson.get("globaluniqueid"));
            if(password == null)
                password = hmPerson.get("initialpassword");
            // A random UUID string is used only when neither the task nor the person supplies a
            // password.
            if(password == null)
                password = UUID.randomUUID().toString();
        }
        
        accountProperties.put("surname", surname);
        accountProperties.put("givenname", givenname);
        accountProperties.put("fullname", fullname);
        accountProperties.put("username", username);
        accountProperties.put("jobtitle", jobtitle);
        accountProperties.put("department", department);
        accountProperties.put("employeeid", employeeid);
        accountProperties.put("managername", managername);
        accountProperties.put("password", password);
        

        // hashMapToFormattedString masks the password value, so the clear password does not reach
        // the log.
        log.debug("ManualProvisioningEventHandler()...addAccount()...add Account with properties: {}", hashMapToFormattedString(accountProperties));
        
        // The action is passed already ending in "()", so executeAssigneeNotification leaves it
        // unchanged.
        boolean success = executeAssigneeNotification(hmData, hmTask, hmSystem, hmProvisioningConfiguration, accountProperties, "addAccount()");

        if(success)
        {
            trResponse.setSuccess();
            // On success the computed username becomes object name, display name and the "name"
            // property of the response.
            trResponse.setObjectName(username);
            trResponse.setDisplayname(username);
            trResponse.addProperty("name", username);
        }
        
        return trResponse;
    }

    /**
     * The public modify variants all delegate to the private modifyAccount. The action string
     * passed there selects which properties go into the notification and names the mail sent.
     */
    @Override
    public DACTaskResponse modifyAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration)
    {
        return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifyAccount");
    }
    
    @Override
    public DACTaskResponse modifyAccountPassword(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifyAccountPassword");
    }

    @Override
    public DACTaskResponse modifyAccountStatus(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifyAccountStatus");
    }

    @Override
    public DACTaskResponse modifyAccountType(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "modifyAccountType");
    }

    @Override
    public DACTaskResponse renameAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        return modifyAccount(hmData, hmTask, hmPerson, hmSystem, hmProvisioningConfiguration, "renameAccount");
    }
    
    /**
     * Only logs and returns a fresh response with neither setSuccess nor setError called, so the
     * outcome is whatever DACTaskResponse holds by default.
     */
    @Override
    public DACTaskResponse reconcileAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... reconcileAccount()...[running]");
        
        return new DACTaskResponse();
    }
    
    @Override
    public DACTaskResponse moveAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... moveAccount()...[running]");
        
        return new DACTaskResponse();
    }
    
    @Override
    public DACTaskResponse removeAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... removeAccount()...[running]");
        
        DACTaskResponse arResponse = new DACTaskResponse();
        arResponse.setError();
        
        // Prefers "object_globaluniqueid" and falls back to "object_accountglobaluniqueid"; with
        // neither key present the result is null.
        String accountglobaluniqueid = hmTask.getOrDefault("object_globaluniqueid", hmTask.getOrDefault("object_accountglobaluniqueid", null));

        log.debug("ManualProvisioningEventHandler()...removeAccount()...remove Account with GUID: {}", accountglobaluniqueid);
       
        // Without a GUID no notification is sent and the response stays an error.
        if(accountglobaluniqueid == null || accountglobaluniqueid.isBlank())
        {
            log.error("ManualProvisioningEventHandler()...removeAccount()...Account-GUID is missing");
            return arResponse;
        }
        
        // Removal sends an empty account-properties map, so the XML "account" section has no child
        // nodes.
        boolean success = executeAssigneeNotification(hmData, hmTask, hmSystem, hmProvisioningConfiguration, new HashMap<>(), "removeAccount");
        
        if(success)
        {
            HashMap<String, String> accountProperties = getObjectHashMap(hmTask);

            // Prefers "username" over "name", reading the task's object entries since no account
            // properties were built for removal.
            String username = accountProperties.getOrDefault("username", accountProperties.getOrDefault("name", ""));
            String accountuniqueid = "";
            // Keeps everything after the first hyphen as the object unique id; for "sys-12-34"
            // that is "12-34". A GUID without a hyphen yields no unique id.
            if(!accountglobaluniqueid.isBlank() && accountglobaluniqueid.split("-",2).length == 2)
                accountuniqueid = accountglobaluniqueid.split("-",2)[1];

            arResponse.setSuccess();
            arResponse.setObjectName(username);
            arResponse.setDisplayname(username);
            if(!accountuniqueid.isBlank())
                arResponse.setObjectUniqueid(accountuniqueid);
            arResponse.addProperty("name", username);
        }
        return arResponse;
    }
    
    @Override
    public DACTaskResponse customAccountCommand(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... customAccountCommand()...[running]");

        return new DACTaskResponse();
    }

    /**
     * Reports success at once using hmTask's "name", read without the "object_" prefix, as object
     * name, display name and "name" property.
     */
    @Override
    public DACTaskResponse addSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration)throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... addSecurityObject()...[running]");
        
        String name = hmTask.get("name");
        String description = hmTask.get("description");

        Gadget.log.debug("ManualProvisioningEventHandler()... addSecurityObject()...name: {}", name);
        Gadget.log.debug("ManualProvisioningEventHandler()... addSecurityObject()...description: {}", description);
        
        DACTaskResponse arResponse = new DACTaskResponse();
        arResponse.setObjectName(name);
        arResponse.setDisplayname(name);
        arResponse.addProperty("name", name);
        arResponse.setSuccess();
        
        return arResponse;
    }

    @Override
    public DACTaskResponse modifySecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration)
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... modifySecurityObject()...[running]");
        
        return new DACTaskResponse();
    }

    @Override
    public DACTaskResponse reconcileSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... reconcileSecurityObject()...[running]");

        return new DACTaskResponse();
    }
    
    @Override
    public DACTaskResponse moveSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... moveSecurityObject()...[running]");

        return new DACTaskResponse();
    }
    
    @Override
    public DACTaskResponse renameSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... renameSecurityObject()...[running]");

        return new DACTaskResponse();
    }

    @Override
    public DACTaskResponse removeSecurityObject(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration)
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... removeSecurityObject()...[running]");

        return new DACTaskResponse();
    }
    
    @Override
    public DACTaskResponse customSecurityObjectCommand(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration)
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... customSecurityObjectCommand()...[running]");

        return new DACTaskResponse();
    }

    /**
     * Reports success without any notification or other work.
     */
    @Override
    public DACTaskResponse addPermission(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmAccount, HashMap<String, String> hmSecurityObject, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... addPermission()...[running]");
        
        DACTaskResponse arResponse = new DACTaskResponse();
        arResponse.setSuccess();
        
        return arResponse;
    }
    
    @Override
    public DACTaskResponse removePermission(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmAccount, HashMap<String, String> hmSecurityObject, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration) throws Exception
    {
        initLog(hmData);
        Gadget.log.debug("ManualProvisioningEventHandler()... removePermission()...[running]");
        
        return new DACTaskResponse();
    }
    
    /**
     * Shared body of the public modify entries. The action string picks the branch below, and with
     * "()" appended it is also what executeAssigneeNotification receives.
     */
    private DACTaskResponse modifyAccount(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmPerson, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration, String action)
    {
        initLog(hmData);
        
        DACTaskResponse arResponse = new DACTaskResponse();
        arResponse.setError();
        
        // Normalises "modifyAccount" to "modifyAccount()" so the equalsIgnoreCase comparisons
        // below match.
        if(!action.endsWith(")"))
            action += "()";

        log.debug("ManualProvisioningTaskHandler()...{}...[running]", action );
       
        // Same GUID lookup as removeAccount; a missing or blank GUID returns the error response
        // without logging an error.
        String accountglobaluniqueid = hmTask.getOrDefault("object_globaluniqueid", hmTask.getOrDefault("object_accountglobaluniqueid", null));

        if(accountglobaluniqueid == null || accountglobaluniqueid.isBlank())
            return arResponse;
        
        HashMap<String, String> accountProperties = getObjectHashMap(hmTask);

        
        // Status, type and rename each replace the properties with a single-entry map. For status
        // "disabled", only {status: disabled} is sent, and the response username below ends up "".
        if(action.equalsIgnoreCase("modifyAccountStatus()"))
        {
            String status = accountProperties.get("status"); 

            if(status == null || status.isBlank())
            {
                log.error("ManualProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {} - status is missing", action, accountglobaluniqueid);
                return arResponse;
            }
            
            accountProperties = new HashMap<>(Map.of("status",status));
        }
        else if(action.equalsIgnoreCase("modifyAccountType()"))
        {
            String type = accountProperties.get("type");
            
            if(type == null || type.isBlank())
            {
                log.error("ManualProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {} - type is missing", action, accountglobaluniqueid);
                return arResponse;
            }
            
            accountProperties = new HashMap<>(Map.of("type",type));
        }
        else if(action.equalsIgnoreCase("renameAccount()"))
        {
            String name = accountProperties.get("name");
            
            if(name == null || name.isBlank())
            {
                log.error("ManualProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {} - name is missing", action, accountglobaluniqueid);
                return arResponse;
            }
            
            accountProperties = new HashMap<>(Map.of("name",name));
        }
        else if(accountProperties.containsKey("password"))
        {
            String password = accountProperties.get("password"); 
            
            if(password == null)
            {
                log.error("ManualProvisioningTaskHandler()...{}...failed to modify Account with globaluniqueid: {} - password is missing", action, accountglobaluniqueid);
                return arResponse;
            }
            
            accountProperties.put("password", password);
        }
        

        log.debug("ManualProvisioningEventHandler()...modifyAccount()...modify Account with properties: {}", hashMapToFormattedString(accountProperties));
        
        // The response turns into success only if this returns true, which needs the assignee to
        // be found and linked to the task.
        boolean success = executeAssigneeNotification(hmData, hmTask, hmSystem, hmProvisioningConfiguration, accountProperties, action);

        if(success)
        {
            String username = accountProperties.getOrDefault("username", accountProperties.getOrDefault("name", ""));
            String accountuniqueid = "";
            
            // Derives the unique id the same way as removeAccount, from the text after the first
            // hyphen of the GUID.
            if(!accountglobaluniqueid.isBlank() && accountglobaluniqueid.split("-",2).length == 2)
                accountuniqueid = accountglobaluniqueid.split("-",2)[1];

            arResponse.setSuccess();
            arResponse.setObjectName(username);
            arResponse.setDisplayname(username);
            if(!accountuniqueid.isBlank())
                arResponse.setObjectUniqueid(accountuniqueid);
            arResponse.addProperty("name", username);
        }
        
        return arResponse;
    }
    
    /**
     * Returns the manager's given name and surname separated by a space, or "" if the query throws
     * a GraphException.
     */
    private String getManagerName(DACConnection dacconnection, String personglobaluniqueid)
    {
        String name = "";
        
        HashMap<String, Object> queryParameters = new HashMap<String, Object>();
        queryParameters.put("personglobaluniqueid", personglobaluniqueid);
        
        try
        {
            // Follows an IS_PERSONMANAGER relationship pointing at the person; coalesce gives ""
            // for a missing name part, so a manager with no names yields " ".
            String statement = "MATCH (p:Person {globaluniqueid: $personglobaluniqueid})<-[:IS_PERSONMANAGER]-(b:Person) RETURN coalesce(b.givenname, '') + ' ' + coalesce(b.surname, '') AS name";
            log.debug("ManualProvisioningTaskHandler...getManagerName...statement: {}", statement);

            name = dacconnection.dacsystemdb().db().getString(statement, "name", queryParameters);

            log.debug("ManualProvisioningTaskHandler...getManagerName...name: {}", name);
        } 
        catch (GraphException e)
        {
            log.error("ManualProvisioningTaskHandler...getManagerName...error: {}", e.getMessage());
        }

        return name;
    }

    /**
     * Returns false if the assignee type is not configured, if a custom assignee lacks its GUID,
     * if no assignee is found or if the task relation cannot be added. Once the relation exists it
     * returns true, whether the mail is sent now, scheduled, or fails inside sendMail.
     */
    private boolean executeAssigneeNotification(HashMap<String, Object> hmData, HashMap<String, String> hmTask, HashMap<String, String> hmSystem, HashMap<String, String> hmProvisioningConfiguration, HashMap<String, String> accountProperties, String action)
    {
        if(!action.endsWith("()"))
            action += "()";

        Gadget.log.debug("ManualProvisioningEventHandler()...{}...executeAssigneeNotification...", action);
        DACConnection dacconnection = (DACConnection) hmData.get("dacconnection");
        DACMailHelper mailhelper = (DACMailHelper) hmData.get("mailhelper");
        
        // Read here but only parsed in the manualgrouped branch, where it is treated as a number
        // of seconds.
        String consolidationdelay = hmProvisioningConfiguration.get("consolidationdelay");
        Gadget.log.debug("ManualProvisioningEventHandler()...{}...consolidationdelay: {}", action, consolidationdelay);
        
        String provisioningtype = hmProvisioningConfiguration.get("type");
        Gadget.log.debug("ManualProvisioningEventHandler()...{}...provisioningtype: {}", action, provisioningtype);
        
        String ressourcefolder = hmProvisioningConfiguration.get("ressourcefolder");
        Gadget.log.debug("ManualProvisioningEventHandler()...{}...ressourcefolder: {}", action, ressourcefolder);

        String assigneeType = hmProvisioningConfiguration.get("assignee");
        Gadget.log.debug("ManualProvisioningEventHandler()...{}...assignee: {}", action, assigneeType);
        
        String assigneeglobaluniqueid = null;

        if(assigneeType == null)
        {
            Gadget.log.error("ManualProvisioningEventHandler()...{}...assignee type is not configured! Assignee Notification cancelled!", action);
            return false;
        }

        // For type "custom" the assignee is looked up by the configured GUID; for any other type
        // the system's "systemid" is passed to getAssignee together with the type.
        if(assigneeType.equalsIgnoreCase("custom"))
        {
            assigneeglobaluniqueid = hmProvisioningConfiguration.get("assigneeglobaluniqueid");

            if(assigneeglobaluniqueid == null || assigneeglobaluniqueid.isBlank())
            {
                Gadget.log.error("ManualProvisioningEventHandler()...{}...assigneeglobaluniqueid is missing! Assignee Notification cancelled!", action);
                return false;
            }

            Gadget.log.debug("ManualProvisioningEventHandler()...{}...assigneeglobaluniqueid: {}", action, assigneeglobaluniqueid);
        }

        String relevantId = hmSystem.get("systemid");

        if(assigneeglobaluniqueid != null)
            relevantId = assigneeglobaluniqueid;

        HashMap<String, String> hmAssignee = DACProvisioningDataHelper.getAssignee(dacconnection, relevantId, assigneeType);

        if(hmAssignee == null || hmAssignee.isEmpty())
        {
            Gadget.log.error("ManualProvisioningEventHandler()...{}...assignee could not be found!", action);
            return false;
        }

        // Links the task, by its own "globaluniqueid", to the assignee's GUID; this happens before
        // any mail is sent or scheduled.
        boolean success = DACProvisioningDataHelper.addAssigneeRelationToRequestedAccountTask(dacconnection, hmTask.get("globaluniqueid"), hmAssignee.get("globaluniqueid"));

        if(!success)
            return false;
        

        // The XML root "objects" gets four children in order: assignee, requestedaccounttask,
        // system and account. Each map entry becomes one child node named by its key.
        XML xmlData = new XML("objects");

        String assigneeEmail = hmAssignee.get("mail");

        XML assigneeData = new XML("assignee");
        for(Map.Entry<String, String> assigneeProperty : hmAssignee.entrySet())
            assigneeData.appendNode(assigneeProperty.getKey(), assigneeProperty.getValue());
        xmlData.appendXML(assigneeData);

        XML taskData = new XML("requestedaccounttask");
        for(Map.Entry<String, String> taskProperty : hmTask.entrySet())
            taskData.appendNode(taskProperty.getKey(), taskProperty.getValue());
        xmlData.appendXML(taskData);

        XML systemData = new XML("system");
        for(Map.Entry<String, String> systemProperty : hmSystem.entrySet())
            systemData.appendNode(systemProperty.getKey(), systemProperty.getValue());
        xmlData.appendXML(systemData);

        XML accountData = new XML("account");
        for(Map.Entry<String, String> accountProperty : accountProperties.entrySet())
            accountData.appendNode(accountProperty.getKey(), accountProperty.getValue());
        xmlData.appendXML(accountData);

        
        // Grouped provisioning defers sending. hmInfo copies the account properties and adds
        // systemname, systemid and action for the scheduled task.
        if(provisioningtype != null && provisioningtype.equalsIgnoreCase("manualgrouped"))
        {
            HashMap<String, String> hmInfo = new HashMap<String, String>(accountProperties);
            hmInfo.put("systemname", hmSystem.get("name"));
            hmInfo.put("systemid", hmSystem.get("systemid"));
            hmInfo.put("action", action);
            
            Gadget.log.debug("ManualProvisioningEventHandler()... consolidation required!! -> We will schedule the notification!");
            
            TimerTask scheduledprovisioningtask = new ScheduledProvisioningTask(hmData, hmInfo, hmProvisioningConfiguration, hmTask, hmAssignee, xmlData);
            // A new Timer is created for every grouped notification.
            Timer scheduledprovisioningtimer = new Timer();
    
            // Delay in milliseconds is consolidationdelay seconds times 1000, so "30" waits 30000
            // ms. A missing or non-numeric value makes Integer.parseInt throw
            // NumberFormatException, which leaves this method uncaught after the task relation was
            // already added.
            scheduledprovisioningtimer.schedule(scheduledprovisioningtask, Integer.parseInt(consolidationdelay)*1000L);
        }
        else // default = manual
        {
            Gadget.log.debug("ManualProvisioningEventHandler()... we will notify NOW!!");
            
            // Any other provisioning type, including a null one, mails immediately; sendMail logs
            // rather than throws on failure.
            sendMail(mailhelper, ressourcefolder, assigneeEmail, xmlData, action);
        }
        
        
        return true;
    }

    
    /**
     * Handlers log through Gadget.log; when it is not set, it is taken from the logger passed in
     * hmData as "gadgetlog". Every public entry calls this first, because log stays null until
     * then.
     */
    private void initLog(HashMap<String, Object> hmData)
    {
        // An already set Gadget.log is kept, so the logger in hmData is only read by the first
        // call that finds it unset.
        if(Gadget.log == null)
            Gadget.log = (Logger) hmData.get("gadgetlog");
        log = Gadget.log;
    }
    
    // collects the task's "object_" entries with the prefix stripped
    private HashMap<String, String> getObjectHashMap(HashMap<String, String> task)
    {
        HashMap<String, String> objectMap = new HashMap<>();

        for(Map.Entry<String, String> entry : task.entrySet())
            if(entry.getKey().startsWith("object_") && !entry.getKey().equalsIgnoreCase("object_uniqueid"))
                objectMap.put(entry.getKey().substring(7), entry.getValue());

        return objectMap;
    }
    
    /**
     * Renders a map as "{key: value, ...}" in HashMap iteration order, so the entry order in the
     * log is not fixed.
     */
    private String hashMapToFormattedString(HashMap<String, String> hmProperties)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        
        boolean first = true;
        for (Map.Entry<String, String> entry : hmProperties.entrySet()) 
        {
            if(!first)
                sb.append(", ");
            else
                first = false;

            sb.append(entry.getKey()).append(": ");

            // Any key containing "password" (case-sensitive) shows only "empty" or "successfully
            // set" instead of its value.
            if(entry.getKey().contains("password"))
            {
                if(entry.getValue() == null || entry.getValue().isBlank())
                    sb.append("empty");
                else
                    sb.append("successfully set");
            }
            else
                sb.append(entry.getValue());
        }
        
        sb.append("}");
        
        return sb.toString();
    }


    /**
     * Static, so it needs Gadget.log to be set already and uses no instance state. Failures are
     * logged and never thrown to the caller.
     */
    public static void sendMail(DACMailHelper mailhelper, String ressourcefolder, String assigneeEmail, XML mailData, String action)
    {
        Gadget.log.debug("ManualProvisioningTaskHandler()...{}...send mail data to: {}", action, assigneeEmail);
        
        // The mail action passed to the helper is the lower-cased action without "()", so
        // "addAccount()" becomes "addaccount".
        String mailAction = action.toLowerCase();
        
        if(mailAction.endsWith("()"))
            mailAction = mailAction.substring(0, action.length()-2);

        // A null or empty address skips sending and only logs an error.
        if(assigneeEmail != null && !assigneeEmail.isEmpty())
        {
            try
            {
                Gadget.log.info("ScheduleProvisioningtTask...send mail to: {}", assigneeEmail);

                // A null result would fail on unboxing in the if below; the catch block logs that
                // like any other exception.
                Boolean success = mailhelper.sendMail(ressourcefolder, mailAction, assigneeEmail, "", "", "de", mailData);
                
                if(success)
                    Gadget.log.debug("ManualProvisioningTaskHandler()...{}...mail sent to: {}",action, assigneeEmail);
                else
                    Gadget.log.error("ManualProvisioningTaskHandler()...{}...error while sending mail to: {}", action, assigneeEmail);
            }
            catch (Exception e1)
            {
                Gadget.log.error("ManualProvisioningTaskHandler()...{}...error '{}' while sending mail to: {}",action, e1.getMessage(), assigneeEmail);
            }
        }
        else
        {
            Gadget.log.error("ManualProvisioningTaskHandler()...{}...assignee mail is missing!", action);
        }
    }
}
