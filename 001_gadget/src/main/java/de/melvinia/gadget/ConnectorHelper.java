package de.melvinia.gadget;

import de.melvinia.connector.core.ConnectorRequest;
import de.melvinia.plugin.xml.XML;

import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * Runs the connection check and the preview of the script connector: the script named in the
 * "scriptfile" parameter of the collector (xmlstring, the same parameters a collection gets) is run
 * with the other parameters and "phase" set to "checkconnection" or "getpreviewdata"; its response
 * file is the answer. A check whose script can't run answers connected false, the reason as resultcode.
 */
public class ConnectorHelper {

    private final Logger log;
    private final HashMap<String, String> parameters;

    /**
     * The collector's parameters are read once here; each phase runs on a copy, so "phase" never
     * lands in this map.
     */
    public ConnectorHelper(Logger log, String xmlstring, String decryptionhash) {
        this.log = log;
        this.parameters = new ConnectorRequest(null, null, xmlstring).getParameters();
    }

    public XML phase_checkconnection() throws Exception {
        XML xmlScript = null;
        // Reported as resultcode and message when the script gives no response without throwing.
        String message = "ERROR_SCRIPT_EXECUTION";
        try {
            xmlScript = runScript("checkconnection");
        } catch (Exception e) {
            message = e.getMessage();
        }
        // resultcode and message carry the same text: SUCCESS, or the exception's message.
        String resultcode = xmlScript != null ? "SUCCESS" : message;
        XML xmlConnection = new XML("connection");
        xmlConnection.appendNode("connected", String.valueOf(xmlScript != null));
        xmlConnection.appendNode("resultcode", resultcode);
        xmlConnection.appendNode("message", resultcode);
        if (xmlScript != null) {
            xmlConnection.appendXML(xmlScript);
        }
        return xmlConnection;
    }

    /**
     * Unlike the check, a failing preview throws instead of answering.
     */
    public XML phase_getpreviewdata() throws Exception {
        XML xmlScript = runScript("getpreviewdata");
        if (xmlScript == null) {
            throw new Exception("ERROR_SCRIPT_EXECUTION");
        }
        return xmlScript;
    }

    private XML runScript(String phase) throws Exception {
        String scriptfile = parameters.get("scriptfile");
        if (scriptfile == null || scriptfile.isEmpty()) {
            throw new Exception("ERROR_SCRIPTFILE_MISSING");
        }
        // A copy, so the shared parameters keep no phase between calls.
        HashMap<String, String> scriptparameters = new HashMap<>(parameters);
        scriptparameters.put("phase", phase);
        log.info("ConnectorHelper." + phase + "()...running script: " + scriptfile);
        return NTFSConnector.executeScript(scriptfile, scriptparameters);
    }
}
