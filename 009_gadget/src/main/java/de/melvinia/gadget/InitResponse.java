/*
 * Holds the outcome of one startup step as a status string, one of error, success or warning, plus
 * a message key. DaccordSystem uses the checks to decide whether the next step runs, and
 * getStatusXML() to report each component.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

public class InitResponse {

    private String status = "";
    public static final String status_ERROR = "error";
    public static final String status_SUCCESS = "success";
    public static final String status_WARNING = "warning";

    private String statusmessage = "";


    public InitResponse(String status, String statusmessage) {
        this.status = status;
        this.statusmessage = statusmessage;
    }


    /**
     * Comparisons ignore letter case. A status that matches none of the three constants makes all
     * three checks false.
     */
    public boolean isSuccess() {
        if (status.equalsIgnoreCase(status_SUCCESS)) return true;
        return false;
    }


    public boolean isError() {
        if (status.equalsIgnoreCase(status_ERROR)) return true;
        return false;
    }


    public boolean isWarning() {
        if (status.equalsIgnoreCase(status_WARNING)) return true;
        return false;
    }


    public String getStatus() {
        return status;
    }


    public String getStatusmessage() {
        return statusmessage;
    }


    /**
     * Yields a component element with name, status and statusmessage children.
     */
    public XML getStatusXML(String name) {
        XML xmlComponent = new XML("component");
        xmlComponent.appendNode("name", name);
        xmlComponent.appendNode("status", status);
        xmlComponent.appendNode("statusmessage", statusmessage);
        return xmlComponent;
    }

}
