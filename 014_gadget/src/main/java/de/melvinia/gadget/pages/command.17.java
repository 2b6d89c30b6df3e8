package de.melvinia.gadget.pages;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Each public method handles one gadget command and reads its inputs from request parameters.
 * Every method drives collector engine "1" using the DACSession stored under "dacsession" in the
 * gadget session.
 */
public class command implements GadgetPage {

/**
 * Renames node nodeid to name. The response gets a success or error key depending on the engine's
 * boolean result.
 */
public void modifyNode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;

dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String name = "";
String nodeid = "";
    
name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);

nodeid = gdRequest.getParameter("nodeid");
gdRequest.log.info("...nodeid: "+nodeid);
 
// The inner catch rethrows a DACException as a plain Exception carrying only its localized
// message. The outer catch then writes that text, for example ERROR_CE_NOTREADY, as the response
// error.
try {
try {

// A null "dacsession" entry is passed to the engine constructor unchanged. An entry of another
// type fails this method's cast with a ClassCastException before any try block.
DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);
    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

success = daccollectorengine.modifyNode(nodeid, name);
if (success) {
    gdResponse.setSuccess("SUCCESS_NODE_MODIFY");
} else {
    gdResponse.setError("ERROR_NODE_MODIFY");
}
    
    
    
    } catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
    }
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
// This runs after both the success and error paths, so every response gets the same log filter.
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Appends the engine's XML for propertyid to the response. A null result appends nothing and sets
 * no error, so the response carries neither data nor an error key.
 */
public void getProperty(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
DACSession dacsession;
dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
String collectorengineid = "1";
    
try {
try {
String propertyid = "";

propertyid = gdRequest.getParameter("propertyid");
gdRequest.log.info("...propertyid: "+propertyid);

DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);        
    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

XML response = daccollectorengine.getProperty(propertyid);
    if (response != null) {
        gdResponse.appendXML(response);
    }
    } catch (DACException e) { 
    throw new Exception(e.getLocalizedMessage());
    }
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Creates a property under id. The new property id is not taken from the request; it comes from
 * the engine's getNextPropertyid(id, type).
 */
public void addProperty(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;

dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String id = "";
String propertyid = "";
String name = "";
String type = "";
String sourcename = "";
String converting = "";
String convertingcode = "";
    
id = gdRequest.getParameter("id");
gdRequest.log.info("...id: "+id);

name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);

type = gdRequest.getParameter("type");
gdRequest.log.info("...type: "+type);

sourcename = gdRequest.getParameter("sourcename");
gdRequest.log.info("...sourcename: "+sourcename);

converting = gdRequest.getParameter("converting");
gdRequest.log.info("...converting: "+converting);

// The plain "convertingcode" parameter is used unless converting is "convertingscript". In that
// case it is replaced by the UTF-8 text of the Base64-decoded "encodedconvertingcode".
convertingcode = gdRequest.getParameter("convertingcode");
// The "converting" parameter must be present. A null value throws a NullPointerException here,
// outside the try block, so it is not turned into a response error.
if (converting.equals("convertingscript")) {
    // Malformed Base64 throws IllegalArgumentException here, also before the try block, and it
    // leaves the method.
    convertingcode = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedconvertingcode")), StandardCharsets.UTF_8);
}
gdRequest.log.info("...convertingcode: "+convertingcode);


try {
try {
    
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);

    /* get next propertyid */
    Integer iNextid = daccollectorengine.getNextPropertyid(id, type);
    // For example, a returned 7 becomes the string "7" and is passed to addProperty as propertyid.
    propertyid = String.valueOf(iNextid);
    gdRequest.log.info("...propertyid: "+propertyid);

    // The next id is requested before this readiness check. If the engine is not ready, the lookup
    // has already run and no property is added.
    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

    success = daccollectorengine.addProperty(id, propertyid, name, sourcename, converting, convertingcode, type);
    if (success) {
        gdResponse.setSuccess("SUCCESS_PROPERTY_ADD");
    } else {
        gdResponse.setError("ERROR_PROPERTY_ADD");
    }
    
    } catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
    }
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Updates name, source and conversion of an existing property. The same rules for converting and
 * convertingcode apply as in addProperty.
 */
public void modifyProperty(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;

dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String name = "";
String sourcename = "";
String propertyid = "";
String converting = "";
String convertingcode = "";
    
name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);


sourcename = gdRequest.getParameter("sourcename");
gdRequest.log.info("...sourcename: "+sourcename);


propertyid = gdRequest.getParameter("propertyid");
gdRequest.log.info("...propertyid: "+propertyid);

converting = gdRequest.getParameter("converting");
gdRequest.log.info("...converting: "+converting);

convertingcode = gdRequest.getParameter("convertingcode");
// The same precondition applies: a missing "converting" parameter or invalid Base64 escapes the
// method instead of producing an error key.
if (converting.equals("convertingscript")) {
    convertingcode = new String(Base64.getDecoder().decode(gdRequest.getParameter("encodedconvertingcode")), StandardCharsets.UTF_8);
}
gdRequest.log.info("...convertingcode: "+convertingcode);


try {
try {
DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);
    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

success = daccollectorengine.modifyProperty(propertyid, name, sourcename, converting, convertingcode);
if (success) {
    gdResponse.setSuccess("SUCCESS_PROPERTY_MODIFY");
} else {
    gdResponse.setError("ERROR_PROPERTY_MODIFY");
}

} catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
}
    
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Deletes propertyid. Collectionid and type are passed through to the engine without checks.
 */
public void deleteProperty(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;

dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String propertyid = "";
String collectionid = "";
String type = "";
    
propertyid = gdRequest.getParameter("propertyid");
gdRequest.log.info("...propertyid: "+propertyid);

collectionid = gdRequest.getParameter("collectionid");
gdRequest.log.info("...collectionid: "+collectionid);

type = gdRequest.getParameter("type");
gdRequest.log.info("...type: "+type);

try {
try {
DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);
        if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

success = daccollectorengine.deleteProperty(propertyid, collectionid, type);
if (success) {
    gdResponse.setSuccess("SUCCESS_PROPERTY_DELETE");
} else {
    gdResponse.setError("ERROR_PROPERTY_DELETE");
}
    
} catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
}
    
    
    
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Updates a CSV relation collection. The CSV settings travel as child nodes of a "parameters" XML
 * element rather than as separate arguments.
 */
public void modifyCSVRelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;
dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";
String collectorengineid = "1";
String relationcollectionid = "";
String collectorid = "";
String name = "";
String description = "";
String status = "";
String processingmode = "";
String threshold = "";

String csvfileencoding = "";
String csvdelimiter = "";
String csvfirstcolumnnames = "";
String csvcolumnnamesstring = "";
String existcsvfile = "";
String existscriptfile = "";

relationcollectionid = gdRequest.getParameter("relationcollectionid");
gdRequest.log.info("...relationcollectionid: "+relationcollectionid);

collectorid = gdRequest.getParameter("collectorid");
gdRequest.log.info("...collectorid: "+collectorid);

name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);

description = gdRequest.getParameter("description");
gdRequest.log.info("...description: "+description);

status = gdRequest.getParameter("status");
gdRequest.log.info("...status: "+status);

processingmode = gdRequest.getParameter("processingmode");
gdRequest.log.info("...processingmode: "+processingmode);

threshold = gdRequest.getParameter("threshold");
gdRequest.log.info("...threshold: "+threshold);

csvfileencoding = gdRequest.getParameter("csvfileencoding");
gdRequest.log.info("...csvfileencoding: "+csvfileencoding);

csvdelimiter = gdRequest.getParameter("csvdelimiter");
gdRequest.log.info("...csvdelimiter: "+csvdelimiter);

csvfirstcolumnnames = gdRequest.getParameter("csvfirstcolumnnames");
gdRequest.log.info("...csvfirstcolumnnames: "+csvfirstcolumnnames);

csvcolumnnamesstring = gdRequest.getParameter("csvcolumnnamesstring");
gdRequest.log.info("...csvcolumnnamesstring: "+csvcolumnnamesstring);

existcsvfile = gdRequest.getParameter("existcsvfile");
gdRequest.log.info("...existcsvfile: "+existcsvfile);

existscriptfile = gdRequest.getParameter("existscriptfile");
gdRequest.log.info("...existscriptfile: "+existscriptfile);

   try {
try {

DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);
String resourcepath = "";
// resourcepath is always empty here, so this always logs an empty value.
gdRequest.log.info("...resourcepath: "+resourcepath);
XML xmlParameters = new XML("parameters");
xmlParameters.appendNode("file", existcsvfile);
xmlParameters.appendNode("format", csvfileencoding);
xmlParameters.appendNode("delimiter", csvdelimiter);
xmlParameters.appendNode("firstcolumnnames", csvfirstcolumnnames);
xmlParameters.appendNode("columnnames", csvcolumnnamesstring);
xmlParameters.appendNode("scriptfile", existscriptfile);
// The duplicate check is always sent as "false". No request parameter can switch it on.
xmlParameters.appendNode("duplicatecheck", "false");

    if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

// message is set just before the call so that a false result is raised as
// ERROR_RELATIONCOLLECTION_MODIFY through the same catch chain as engine exceptions.
message = "ERROR_RELATIONCOLLECTION_MODIFY";
success = daccollectorengine.modifyRelationCollection(relationcollectionid, name, description, status, processingmode, threshold, xmlParameters);
    if (!success) throw new DACException(message);

    } catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
    }
// This line is reached only when the inner block finished without throwing, so success and error
// keys never both come from this method.
gdResponse.setSuccess("SUCCESS_RELATIONCOLLECTION_MODIFY");
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}


/**
 * Returns the collector's resource file list as XML. This method has no readiness check and no try
 * block, so any engine exception propagates to the caller.
 */
public void getCollectorResourceFileList(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

gdRequest.log.info("...getCollectorResourceFileList:...");

DACSession dacsession;
dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

XML xmlResponse;
String collectorengineid = "1";
String collectorid = "";
String whitelist = "";
String blacklist = "";

collectorid = gdRequest.getParameter("collectorid");
gdRequest.log.info("...collectorid: "+collectorid);

// The filter lists are not logged. Note the engine call takes blacklist before whitelist, the
// reverse of the order they are read here.
whitelist = gdRequest.getParameter("whitelist");
blacklist = gdRequest.getParameter("blacklist");

DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
xmlResponse = daccollectorengine.getCollectorResourceFileList(collectorid, blacklist, whitelist); 

gdRequest.log.info("...xmlResponse: "+xmlResponse);
 
// The result is appended unconditionally. Unlike getProperty, there is no null check here.
gdResponse.appendXML(xmlResponse);
}


/**
 * Updates an LDAP node collection, passing base DN, filter, scope and attributes as children of a
 * "parameters" XML element.
 */
public void modifyLDAPNodeCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {

DACSession dacsession;
dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

Boolean success = false;
String message = "";

String collectorengineid = "1";
String nodecollectionid = "";
String name = "";
String description = "";
String status = "";
String processingmode = "";
String threshold = "";
String ldapbasedn = "";
String ldapfilter = "";
String ldapscope = "";
String ldapattributes = "";

nodecollectionid = gdRequest.getParameter("nodecollectionid");
gdRequest.log.info("...nodecollectionid: "+nodecollectionid);

name = gdRequest.getParameter("name");
gdRequest.log.info("...name: "+name);

description = gdRequest.getParameter("description");
gdRequest.log.info("...description: "+description);

status = gdRequest.getParameter("status");
gdRequest.log.info("...status: "+status);

processingmode = gdRequest.getParameter("processingmode");
gdRequest.log.info("...processingmode: "+processingmode);

threshold = gdRequest.getParameter("threshold");
gdRequest.log.info("...threshold: "+threshold);

ldapbasedn = gdRequest.getParameter("ldapbasedn");
gdRequest.log.info("...ldapbasedn: "+ldapbasedn);

ldapfilter = gdRequest.getParameter("ldapfilter");
gdRequest.log.info("...ldapfilter: "+ldapfilter);

ldapscope = gdRequest.getParameter("ldapscope");
gdRequest.log.info("...ldapscope: "+ldapscope);

ldapattributes = gdRequest.getParameter("ldapattributes");
gdRequest.log.info("...ldapattributes: "+ldapattributes);

// The XML is built before the try block, so it is assembled even when the engine later turns out
// not to be ready.
XML xmlParameters = new XML("parameters");

xmlParameters.appendNode("ldapbasedn", ldapbasedn);
xmlParameters.appendNode("ldapfilter", ldapfilter);
xmlParameters.appendNode("ldapscope", ldapscope);
xmlParameters.appendNode("ldapattributes", ldapattributes);    
        
   try {
try {

    DACCollectorEngine daccollectorengine   = new DACCollectorEngine(dacsession, collectorengineid, null);


        if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

// A false result from modifyNodeCollection is turned into an ERROR_NODECOLLECTION_MODIFY
// exception. The success key below is therefore set only on a true result.
message = "ERROR_NODECOLLECTION_MODIFY";
success = daccollectorengine.modifyNodeCollection(nodecollectionid, name, description, status, processingmode, threshold, xmlParameters);
    if (!success) throw new DACException(message);

    } catch (DACException e) {
    throw new Exception(e.getLocalizedMessage());
    }
gdResponse.setSuccess("SUCCESS_NODECOLLECTION_MODIFY");
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters"); 
}

}
