/*
 * Holds one mapped property: its name, the source field it is fed from, an optional converting
 * code, and the events for which history is skipped. The skip events arrive as one comma-separated
 * string and are split once here, so each lookup only checks whether the list contains the event.
 */
package de.melvinia.gadget;

import java.util.Arrays;
import java.util.List;

public class Property {
  
    private String name = null;
    private String sourcename = null;
    private String convertingcode = null;
    private List<String> skiphistoryevent = null;

    public Property(String name, String sourcename, String convertingcode, String sSkiphistoryevent) {
        
        this.name = name;
        this.sourcename = sourcename;
        this.convertingcode = convertingcode;
        // Null, empty or "null" text leaves the list null, which counts as no skip events.
        // Example: "delete,modify" gives [delete, modify]; split does not trim, so "delete,
        // modify" stores " modify" with a leading space.
        if (sSkiphistoryevent != null && !sSkiphistoryevent.equalsIgnoreCase("") && !sSkiphistoryevent.equalsIgnoreCase("null")) {
            this.skiphistoryevent = Arrays.asList(sSkiphistoryevent.split(","));
        }
  
        return;
    }

    public String name() {
        return name;
    }

    public String sourcename() {
        return sourcename;
    }
    public String convertingcode() {
        return convertingcode;
    }
    public List<String> skiphistoryevent() {
        return skiphistoryevent;
    }

    /**
     * Only the argument is lowercased, so a stored entry matches only when it is already
     * lowercase: Delete matches a stored delete but not a stored Delete.
     */
    public Boolean hastoskiphistoryevent(String event) {
        if (skiphistoryevent != null && skiphistoryevent.contains(event.toLowerCase())) {
            return true;
        } else {
            return false;
        }   
    }

    


}
