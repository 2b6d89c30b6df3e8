/*
 * Consumes daccord event collections from Kafka and only writes them to the debug log. For each
 * event it logs the type, labels, time and identifiers, followed by every property change with its
 * old and new value. It triggers no further action, so it has no effect beyond logging.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccordevent.EventCollectionDTO;
import de.melvinia.plugin.daccordevent.EventDTO;
import de.melvinia.plugin.daccordevent.PropertyEventDTO;
import de.melvinia.plugin.kafka.KafkaConsumerTask;

import java.util.Map;
import java.util.Set;

public class PolicyStatisticsConsumerTask extends KafkaConsumerTask
{

  public PolicyStatisticsConsumerTask()
  {
    super();
  }

  @Override
  public void execute(Object events)
  {
    // Compares the exact runtime class name, so any other payload, including a subclass of
    // EventCollectionDTO, is ignored without a log line.
    if (!events.getClass().getName().equalsIgnoreCase("de.melvinia.plugin.daccordevent.EventCollectionDTO")) return;
    
    EventCollectionDTO ecEvents = (EventCollectionDTO)events;
    // Every event of every set in the map is logged; the map keys themselves are never printed.
    for (Map.Entry<String, Set<EventDTO>> eventMap : ecEvents.getEventMap().entrySet())
    {
      for (EventDTO event : eventMap.getValue())
      {
        Gadget.log.debug("PolicyStatisticsConsumerTask()...received event: ######################################");
        Gadget.log.debug("PolicyStatisticsConsumerTask()...type: " + String.valueOf(event.getType()));
        Gadget.log.debug("PolicyStatisticsConsumerTask()...labels: " + String.valueOf(event.getLabels()));
        Gadget.log.debug("PolicyStatisticsConsumerTask()...datetime: " + String.valueOf(event.getDatetime()));
        Gadget.log.debug("PolicyStatisticsConsumerTask()...eventuniqueid: " + event.getEventUniqueid());
        Gadget.log.debug("PolicyStatisticsConsumerTask()...sourcenodeuniqueid: " + event.getSourcenodeUniqueid());
        
        for (PropertyEventDTO property : event.getPropertyEvents())
        {
          Gadget.log.debug("PolicyStatisticsConsumerTask()...----------------------------------");
          Gadget.log.debug("PolicyStatisticsConsumerTask()...type: " + String.valueOf(property.getType()));
          Gadget.log.debug("PolicyStatisticsConsumerTask()...propertyname: " + property.getPropertyname());
          Gadget.log.debug("PolicyStatisticsConsumerTask()...oldvalue: " + property.getOldvalue());
          Gadget.log.debug("PolicyStatisticsConsumerTask()...newvalue: " + property.getNewvalue());
        }
      }
    }
  }
  
}
