/*
 * Consumes daccord event collections from Kafka and sorts each node event about a person into an
 * entry, leaving, organizational unit change, name change or detail modification. For each event,
 * execute first logs the event and its property changes while reading the relevantforadd and
 * relevantfordelete flags. It then decides the action from the event type and the changed property
 * names. Finally it loads the node's Account properties from the daccord system database and
 * passes them, with the event, to one handler per detected action. Events are handled one at a
 * time and share no state.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PersonCandidateConsumerTask extends KafkaConsumerTask
{

  public PersonCandidateConsumerTask()
  {
    super();
  }

  @Override
  public void execute(Object events)
  {
    // only event collections are handled
    //
    if (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) return;
    
    EventCollectionDTO ecEvents = (EventCollectionDTO)events;
    // The map keys are not used; every event in every set is processed on its own.
    for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet())
    {
      for (EventDTO event : eventMap.getValue())
      {
        // Holds only the label for the debug line below; the boolean flags are what decide which
        // handlers run.
        String detectedaction = null;
        
        // flags for recognized changes
        //
        Boolean entry = false;
        Boolean modify = false;
        Boolean change_ou = false;
        Boolean change_name = false;
        Boolean leaving = false;

        Boolean relevantforadd = false;
        Boolean relevantfordelete = false;
        
        Gadget.log.debug("PersonCandidateConsumerTask()...received event: ######################################");
        Gadget.log.debug("PersonCandidateConsumerTask()...type: " + String.valueOf(event.getType()));
        Gadget.log.debug("PersonCandidateConsumerTask()...labels: " + String.valueOf(event.getLabels()));
        Gadget.log.debug("PersonCandidateConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
        Gadget.log.debug("PersonCandidateConsumerTask()...eventuniqueid: " + event.getEventUniqueid());
        Gadget.log.debug("PersonCandidateConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
        
        for (PropertyEventDTO property : event.getPropertyEvents())
        {
          Gadget.log.debug("PersonCandidateConsumerTask()...----------------------------------");
          Gadget.log.debug("PersonCandidateConsumerTask()...type: " + String.valueOf(property.getType()));
          Gadget.log.debug("PersonCandidateConsumerTask()...propertyname: " + property.getPropertyname());
          Gadget.log.debug("PersonCandidateConsumerTask()...oldvalue: " + property.getOldvalue());
          Gadget.log.debug("PersonCandidateConsumerTask()...newvalue: " + property.getNewvalue());
          
          // A flag is set only when its property is present with the new value "true" in any
          // letter case; otherwise it stays false.
          if (property.getPropertyname().equalsIgnoreCase("relevantforadd") && property.getNewvalue().equalsIgnoreCase("true")) relevantforadd = true;
          if (property.getPropertyname().equalsIgnoreCase("relevantfordelete") && "true".equalsIgnoreCase(property.getNewvalue())) relevantfordelete = true;
        }

        // DETECT CHANGES
        //
        if (event.getType().toString().equalsIgnoreCase("CREATE_NODE") && relevantforadd)
        {
          // entry detected!
          //
          entry = true;
          detectedaction = "ENTRY";
        }
        else if (event.getType().toString().equalsIgnoreCase("MODIFY_NODE"))
        {
          // On a modification, becoming relevant for add counts as an entry and takes precedence
          // over relevantfordelete and over any detail change.
          if (relevantforadd)
          {
            // entry detected!
            //
            entry = true;
            detectedaction = "ENTRY";
          }
          else
          {
          if (relevantfordelete)
          {
            // leaving detected!
            //
            leaving = true;
            detectedaction = "LEAVING";
          }
          else
          {
            // modify details detected
            //
            Set<String> propertynames = event.getPropertyNames();
            // The three checks below are not exclusive. For example, a change to surname and
            // gender sets both change_name and modify, and detectedaction ends as MODIFY because
            // the last match wins, but both handlers still run.
            if (propertynames.contains("companycode") || propertynames.contains("orgunit1code") || propertynames.contains("orgunit2code"))
            {
              // organizational unit change detected!
              //
              change_ou = true;
              detectedaction = "CHANGE_OU";
            }
            if (propertynames.contains("surname") || propertynames.contains("givenname"))
            {
              // name change detected!
              //
              change_name = true;
              detectedaction = "CHANGE_NAME";
            }
            if (propertynames.contains("employeeclass") || propertynames.contains("gender"))
            {
              // modify type change detected!
              //
              modify = true;
              detectedaction = "MODIFY";
            }
          }
          }
        }
        else if (event.getType().toString().equalsIgnoreCase("DELETE_NODE"))
        {
          // leaving detected!
          //
          leaving = true;
        }
        // A DELETE_NODE event sets leaving without a label, so no action line is logged for it
        // even though handleLeaving runs.
        if (detectedaction != null) Gadget.log.debug("PersonCandidateConsumerTask()...==>> Detected Action: " + detectedaction);

        // EXECUTE ACTIONS
        //
        if (entry || leaving || modify || change_ou || change_name)
        {
          // get account information
          //
          String uniqueid = event.getSourcenodeUniqueid();
          HashMap<String,String> hmAccount  = null;
          try
          {
            // The account is looked up by the event's source node uniqueid. If the lookup throws,
            // the error is logged, hmAccount stays null, and the handlers are still called with
            // null.
            hmAccount  = Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesStringHashMap("Account", "uniqueid", uniqueid);
          } catch (Exception e)
          {
            Gadget.log.error("PersonCandidateConsumerTask()...getAccountDetails...error while receiving filtered account data from daccord database",e);
          }
          
          // Handlers run in this fixed order. Several can run for one event only when the
          // detail-change branch sets more than one flag.
          if (entry) handleEntry(hmAccount, event);
          if (modify) handleModify(hmAccount, event);
          if (change_ou) handleChangeOU(hmAccount,event);
          if (change_name) handleChangeName(hmAccount, event);
          if (leaving) handleLeaving(hmAccount, event);
        }
        else
        {
          // Reached for CREATE_NODE without relevantforadd, for MODIFY_NODE touching none of the
          // watched properties, and for every other event type.
          Gadget.log.debug("PersonCandidateConsumerTask()...==>> IRRELEVANT EVENT ==> No Action to take.");
        }
      }
    }
  }
  
  private void handleEntry(HashMap<String, String> hmAccount, EventDTO event)
  {
    Gadget.log.debug("PersonCandidateConsumerTask()...handleEntry()...[running]");
    
    
  }
  
  private void handleModify(HashMap<String, String> hmAccount, EventDTO event)
  {
    Gadget.log.debug("PersonCandidateConsumerTask()...handleModify()...[running]");
    
    
  }
  
  private void handleChangeName(HashMap<String, String> hmAccount, EventDTO event)
  {
    Gadget.log.debug("PersonCandidateConsumerTask()...handleChangeName()...[running]");
    
    
  }
  
  private void handleChangeOU(HashMap<String, String> hmAccount, EventDTO event)
  {
    Gadget.log.debug("PersonCandidateConsumerTask()...handleChangeOU()...[running]");
    
    
  }
  
  private void handleLeaving(HashMap<String, String> hmAccount, EventDTO event)
  {
    Gadget.log.debug("PersonCandidateConsumerTask()...handleLeaving()...[running]");
    
    
  }
 
}
