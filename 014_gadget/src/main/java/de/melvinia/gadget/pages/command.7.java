package de.melvinia.gadget.pages;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * <p>
 * a command - w3 - gadget protocol end point
 * </p>
 */

public class command implements GadgetPage {

	/**
	 * Returns the target matching for one matching id, using collector engine "1". No readiness
	 * check is made here, so the engine call runs even when the engine is not ready.
	 */
	public void getNodeCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

		DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
		String 							matchingid							= gdRequest.getParameter("matchingid");
		gdRequest.log.info("matchingid: " + matchingid);
		DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																	   
		XML								xml									= daccollectorengine.getNodeCollectionTargetMatching(matchingid);
		gdResponse.appendXML(xml);
	}

	/**
	 * Adds a target matching to a node collection. Parameters are read and logged before the try
	 * block, so failures while parsing them are not turned into an error response.
	 */
	public void addNodeCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

		DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
		Boolean							success								= false;
		String							message								= "";
		String 							collectorengineid						= "1";
		String 							nodecollectionid						= gdRequest.getParameter("nodecollectionid");
		gdRequest.log.info("...nodecollectionid: " + nodecollectionid);
		String 							collectorid							= gdRequest.getParameter("collectorid");
		gdRequest.log.info("...collectorid: " + collectorid);
		String 							ruletype							= gdRequest.getParameter("ruletype");
		gdRequest.log.info("...ruletype: " + ruletype);
		String 							rule								= gdRequest.getParameter("rule");
		// The rule arrives Base64 encoded and is decoded as UTF-8. A missing parameter or invalid
		// Base64 throws here, before the try block. The raw value read on the line above is
		// overwritten.
		rule                          										= new String(Base64.getDecoder().decode(gdRequest.getParameter("rule")), StandardCharsets.UTF_8); 
		gdRequest.log.info("...rule: " + rule);
		String 							sourcenodelabel						= gdRequest.getParameter("sourcenodelabel");
		gdRequest.log.info("...sourcenodelabel: " + sourcenodelabel);
		String 							sourcepropertyname					= gdRequest.getParameter("sourcepropertyname");
		gdRequest.log.info("...sourcepropertyname: " + sourcepropertyname);
		String 							targetnodelabel						= gdRequest.getParameter("targetnodelabel");
		gdRequest.log.info("...targetnodelabel: " + targetnodelabel);
		String 							targetpropertyname					= gdRequest.getParameter("targetpropertyname");
		gdRequest.log.info("...targetpropertyname: " + targetpropertyname);
		String                 			relation     						= gdRequest.getParameter("relation");
		gdRequest.log.info("...relation: " + relation);
		// The relation parameter is "direction,label": direction first, label second. For example,
		// "OUT,KNOWS" gives relationdirection "OUT" and relationlabel "KNOWS". A value with no
		// comma throws on the index 1 access below, outside the try block.
		String[] 						relationtemp  						= relation.split(",");
		String                 			relationlabel  						= relationtemp[1];
		gdRequest.log.info("...relationlabel: " + relationlabel);
		String                 			relationdirection  					= relationtemp[0];
		gdRequest.log.info("...relationdirection: " + relationdirection);

		try {
		try {
			// Try to get collector engine
			DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
			// Get next matching id
			String matchingid = "";
			// The next matching id is fetched for this node collection before the readiness check.
			// The engine is therefore asked for an id even when it is not ready.
			Integer iNextid = daccollectorengine.getNextNodecollectionMatchingid(nodecollectionid);
			matchingid = String.valueOf(iNextid);
			gdRequest.log.info("...matchingid: " + matchingid);
			// Check if collectorengine is ready
			if(!daccollectorengine.isReady()) {
				// This is thrown as a DACException so the inner catch below handles it the same
				// way as engine failures.
				throw new DACException("ERROR_CE_NOTREADY");
			}

			// Add node collection matching
			success = daccollectorengine.addNodeCollectionTargetMatching(matchingid, nodecollectionid, ruletype,
					relationlabel, relationdirection, sourcenodelabel,
					sourcepropertyname, targetnodelabel,  targetpropertyname, rule); 

			if(success) {
				gdResponse.setSuccess("SUCCESS_MATCHING_ADD");
			} else {
				gdResponse.setError("ERROR_MATCHING_ADD");
			}
		} catch (DACException e) {
			// The DACException is rethrown as a plain Exception with the same message. The outer
			// catch then writes that message to the response as the error.
			throw new Exception(e.getLocalizedMessage());
		}
	} catch (Exception e) {
		// Every failure inside the try block, including ERROR_CE_NOTREADY, reaches the client as
		// the exception message.
		gdResponse.setError(e.getLocalizedMessage());
	}
	// This runs on both the success and the error path.
	gdResponse.setXMLLogFilter("//parameters");
}	

/**
 * Modifies an existing target matching, identified by the given matchingid. Unlike the add
 * handler, the nodecollectionid is only logged and is not passed to the engine.
 */
public void modifyNodeCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	Boolean							success								= false;
	String							message								= "";
	String 							collectorengineid						= "1";
	String 							nodecollectionid              		= gdRequest.getParameter("nodecollectionid");
	gdRequest.log.info("...nodecollectionid: " + nodecollectionid);
	String 							matchingid              			= gdRequest.getParameter("matchingid");
	gdRequest.log.info("...matchingid: " + matchingid);
	String 							ruletype        	    				= gdRequest.getParameter("ruletype");
	gdRequest.log.info("...ruletype: " + ruletype);
	String 							rule      	              			= gdRequest.getParameter("rule");
	// The same Base64 and UTF-8 decoding as in the add handler. Invalid input throws before the
	// try block.
	rule                           										= new String(Base64.getDecoder().decode(gdRequest.getParameter("rule")), StandardCharsets.UTF_8); 
	gdRequest.log.info("...rule: " + rule);
	String 							sourcenodelabel          			= gdRequest.getParameter("sourcenodelabel");
	gdRequest.log.info("...sourcenodelabel: " + sourcenodelabel);
	String 							sourcepropertyname          		= gdRequest.getParameter("sourcepropertyname");
	gdRequest.log.info("...sourcepropertyname: " + sourcepropertyname);
	String 							targetnodelabel          			= gdRequest.getParameter("targetnodelabel");
	gdRequest.log.info("...targetnodelabel: " + targetnodelabel);
	String 							targetpropertyname          		= gdRequest.getParameter("targetpropertyname");
	gdRequest.log.info("...targetpropertyname: " + targetpropertyname);
	String                 			relation     						= gdRequest.getParameter("relation");
	gdRequest.log.info("...relation: " + relation);
	// The relation is split as "direction,label". A value with no comma throws on the index 1
	// access below.
	String[] 						relationtemp  						= relation.split(",");
	String                 			relationlabel  						= relationtemp[1];
	gdRequest.log.info("...relationlabel: " + relationlabel);
	String                 			relationdirection  					= relationtemp[0];
	gdRequest.log.info("...relationdirection: " + relationdirection);

	try {
	try {
		// Try to get collector engine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		// Check if collectorengine is ready
		if(!daccollectorengine.isReady()) {
			throw new DACException("ERROR_CE_NOTREADY");
		}
		// Modify node collection matching
		success = daccollectorengine.modifyNodeCollectionTargetMatching(matchingid, ruletype, relationlabel, relationdirection,
				sourcenodelabel, sourcepropertyname, targetnodelabel, targetpropertyname, rule); 

		if(success) {
			gdResponse.setSuccess("SUCCESS_MATCHING_MODIFY");
		} else {
			gdResponse.setError("ERROR_MATCHING_MODIFY");
		}
	} catch (DACException e) {
		// The DACException is rewrapped so the outer catch reports its message as the response
		// error.
		throw new Exception(e.getLocalizedMessage());
	}
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters");
}	

/**
 * Deletes a matching by id after the engine readiness check.
 */
public void deleteMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	Boolean							success								= false;
	String							message								= "";
	String 							collectorengineid						= "1";
	String 							matchingid							= gdRequest.getParameter("matchingid");
	gdRequest.log.info("...matchingid: " + matchingid);

	try {
	try { 
		// Try to get collector engine
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		// Check if collectorengine is ready
		if(!daccollectorengine.isReady()) {
			throw new DACException("ERROR_CE_NOTREADY");
		}
		// Delete matching
		success = daccollectorengine.deleteMatching(matchingid); 
		if(success) {
			gdResponse.setSuccess("SUCCESS_MATCHING_DELETE");
		} else {
			gdResponse.setError("ERROR_MATCHING_DELETE");
		}
	} catch (DACException e) {
		// The DACException is rewrapped so the outer catch reports its message as the response
		// error.
		throw new Exception(e.getLocalizedMessage());
	}
} catch (Exception e) {
	gdResponse.setError(e.getLocalizedMessage());
}
gdResponse.setXMLLogFilter("//parameters");
}	

/**
 * Modifies the source side of a relation collection matching. The response keys are the
 * ..._MATCHING_ADD ones, so clients see add messages for this modify.
 */
public void modifyRelationCollectionSourceMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	Boolean							success								= false;
	String							message								= "";
	String 							collectorengineid						= "1";
	String 							sourcematchingid              		= gdRequest.getParameter("sourcematchingid");
	gdRequest.log.info("...sourcematchingid: " + sourcematchingid);
	String 							ruletype        	    				= gdRequest.getParameter("ruletype");
	gdRequest.log.info("...ruletype: " + ruletype);
	String 							sourcerule      	              		= gdRequest.getParameter("sourcerule");
	// The source rule is Base64 encoded UTF-8. A missing or invalid value throws before the try
	// block.
	sourcerule                                          = new String(Base64.getDecoder().decode(gdRequest.getParameter("sourcerule")), StandardCharsets.UTF_8); 
	gdRequest.log.info("...sourcerule: " + sourcerule);
	String 							sourcenodelabel          			= gdRequest.getParameter("sourcenodelabel");
	gdRequest.log.info("...sourcenodelabel: " + sourcenodelabel);
	// The sourcenodelabel parameter may carry "label,relation". For example, "Person,WORKS_AT"
	// gives label "Person" and relation "WORKS_AT". With no comma the whole value is the label and
	// the relation stays empty. A null parameter throws here.
	String[] 						sourcenodelabeltemp					= sourcenodelabel.split(",");
	sourcenodelabel                                     = sourcenodelabeltemp[0];
	gdRequest.log.info("...sourcenodelabel: " + sourcenodelabel);
	String 							sourcenoderelation          		= "";
	// String.split drops trailing empty strings, so "Person," yields length 1 and leaves the
	// relation empty.
	if(sourcenodelabeltemp.length > 1 && sourcenodelabeltemp[1] != null) {
		sourcenoderelation											= sourcenodelabeltemp[1];
	}
	gdRequest.log.info("...sourcenoderelation: " + sourcenoderelation);
	String 							sourcepropertyname          		= gdRequest.getParameter("sourcepropertyname");
	gdRequest.log.info("...sourcepropertyname: " + sourcepropertyname);

	try {
	try {

		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		// Check if collectorengine is ready
		if(!daccollectorengine.isReady()) {
			throw new DACException("ERROR_CE_NOTREADY");
		}
		// The relation part is passed on separately from the label, which is the first segment
		// only.
		success = daccollectorengine.modifyRelationCollectionSourceMatching(sourcematchingid, ruletype, sourcenodelabel, 
				sourcenoderelation, sourcepropertyname, sourcerule);
		if(success) {
			gdResponse.setSuccess("SUCCESS_MATCHING_ADD");
		} else {
			gdResponse.setError("ERROR_MATCHING_ADD");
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
 * Modifies the target side of a relation collection matching. Like the source variant, it answers
 * with the ..._MATCHING_ADD keys.
 */
public void modifyRelationCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	Boolean							success								= false;
	String							message								= "";
	String 							collectorengineid						= "1";
	String 							targetmatchingid              		= gdRequest.getParameter("targetmatchingid");
	gdRequest.log.info("...targetmatchingid: " + targetmatchingid);
	String 							ruletype        	    				= gdRequest.getParameter("ruletype");
	gdRequest.log.info("...ruletype: " + ruletype);
	String 							targetrule      	              		= gdRequest.getParameter("targetrule");
	// The target rule is Base64 encoded UTF-8. A missing or invalid value throws before the try
	// block.
	targetrule                                          = new String(Base64.getDecoder().decode(gdRequest.getParameter("targetrule")), StandardCharsets.UTF_8); 
	gdRequest.log.info("...targetrule: " + targetrule);
	String 							targetnodelabel          			= gdRequest.getParameter("targetnodelabel");
	gdRequest.log.info("...targetnodelabel: " + targetnodelabel);
	// The targetnodelabel parameter may carry "label,relation", for example "Company,OWNS". With
	// no comma the relation stays empty. A null parameter throws here.
	String[] 						targetnodelabeltemp					= targetnodelabel.split(",");
	targetnodelabel                                     = targetnodelabeltemp[0];
	gdRequest.log.info("...targetnodelabel: " + targetnodelabel);
	String 							targetnoderelation          		= "";
	// Trailing empty parts are dropped by split, so "Company," leaves the relation empty.
	if(targetnodelabeltemp.length > 1 && targetnodelabeltemp[1] != null) {
		targetnoderelation											= targetnodelabeltemp[1];
	}
	gdRequest.log.info("...targetnoderelation: " + targetnoderelation);
	String 							targetpropertyname          		= gdRequest.getParameter("targetpropertyname");
	gdRequest.log.info("...targetpropertyname: " + targetpropertyname);

	try {
	try {
		DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
		// Check if collectorengine is ready
		if(!daccollectorengine.isReady()) {
			throw new DACException("ERROR_CE_NOTREADY");
		}
		success = daccollectorengine.modifyRelationCollectionTargetMatching(targetmatchingid, ruletype, targetnodelabel, 
				targetnoderelation, targetpropertyname, targetrule);
		if(success) {
			gdResponse.setSuccess("SUCCESS_MATCHING_ADD");
		} else {
			gdResponse.setError("ERROR_MATCHING_ADD");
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
 * Returns the node of a node collection as XML, using engine "1" without a readiness check.
 */
public void getNodeCollectionNode(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							nodecollectionid					= gdRequest.getParameter("nodecollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																	   
	XML								xml									= daccollectorengine.getNodeCollectionNode(nodecollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Returns the properties of a node collection of the given collector.
 */
public void getNodeCollectionProperties(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							nodecollectionid					= gdRequest.getParameter("nodecollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);							
	XML								xml									= daccollectorengine.getNodeCollectionProperties(collectorid, nodecollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Lists the relation collections of a collector.
 */
public void getRelationCollections(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);
	XML								xml									= daccollectorengine.getRelationCollections(collectorid);							

	gdResponse.appendXML(xml);
}

/**
 * Returns one relation collection of a collector. Both ids are logged before the lookup.
 */
public void getRelationCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	gdRequest.log.info("collectorid: " + collectorid);
	gdRequest.log.info("relationcollectionid: " + relationcollectionid);
	
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																			
	XML								xml									= daccollectorengine.getRelationCollection(collectorid, relationcollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Wraps the source matching and then the target matching under one "relationcollectionmatchings"
 * element. The source part always comes first.
 */
public void getRelationCollectionMatchings(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);							
	XML								xml									= new XML("relationcollectionmatchings");

	xml.appendXML(daccollectorengine.getRelationCollectionSourceMatching(collectorid, relationcollectionid));
	xml.appendXML(daccollectorengine.getRelationCollectionTargetMatching(collectorid, relationcollectionid));

	gdResponse.appendXML(xml);
}

/**
 * Returns only the source matching of a relation collection.
 */
public void getRelationCollectionSourceMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																			
	XML								xml									= daccollectorengine.getRelationCollectionSourceMatching(collectorid, relationcollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Returns only the target matching of a relation collection.
 */
public void getRelationCollectionTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);
	XML								xml									= daccollectorengine.getRelationCollectionTargetMatching(collectorid, relationcollectionid);															

	gdResponse.appendXML(xml);
}

/**
 * This is the same combination as getRelationCollectionMatchings, but the root element is named
 * "relationcollectionmatching", in the singular.
 */
public void getRelationCollectionSourceTargetMatching(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);
	XML								xml									= new XML("relationcollectionmatching");
	xml.appendXML(daccollectorengine.getRelationCollectionSourceMatching(collectorid, relationcollectionid));
	xml.appendXML(daccollectorengine.getRelationCollectionTargetMatching(collectorid, relationcollectionid));

	gdResponse.appendXML(xml);
}

/**
 * Returns the properties of a relation collection.
 */
public void getRelationCollectionProperties(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	String 							relationcollectionid				= gdRequest.getParameter("relationcollectionid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);		
	XML                       	    xml                    				= daccollectorengine.getRelationCollectionProperties(collectorid, relationcollectionid);

	gdResponse.appendXML(xml);
}

/**
 * Lists all collector engines for the session. It is the only handler here that does not construct
 * engine "1".
 */
public void getCollectorEngines(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession		                dacsession	                        = (DACSession) gdSession.getParameterFromSession("dacsession");
	XML                				xml									= null;
	try {
		xml									= DACCollectorEngine.getCollectorEngines(dacsession);
	} catch (DACSessionException e) {
		// On a DACSessionException the trace is printed and xml stays null. That null is still
		// passed to appendXML.
		e.printStackTrace();
	}
	gdResponse.appendXML(xml);
}

/**
 * Fetches a collector by id. The last three arguments are always null here.
 */
public void getCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																	   
	XML								xml									= daccollectorengine.getCollector(collectorid, null, null, null);
	gdResponse.appendXML(xml);
}

/**
 * Deletes a collector's logs and then the collector itself, in that order.
 */
public void deleteCollector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectorid							= gdRequest.getParameter("collectorid");
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																				   
	Boolean  						success                             = daccollectorengine.deleteLogs(collectorid); 
	// The result of deleteLogs is overwritten, so the response reflects only whether
	// deleteCollector succeeded.
	success  						= daccollectorengine.deleteCollector(collectorid); 

	if(success) {
		gdResponse.setSuccess("SUCCESS_COLLECTOR_DELETE");
	} else {
		gdResponse.setError("ERROR_COLLECTOR_DELETE");  
	}
}	

/**
 * Deletes either a node collection or a relation collection, depending on collectiontype.
 */
public void deleteCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)  {

	DACSession						dacsession							= (DACSession) gdSession.getParameterFromSession("dacsession");
	String 							collectionid						= gdRequest.getParameter("collectionid");
	String 							collectiontype						= gdRequest.getParameter("collectiontype");
	gdRequest.log.info("collectionid: " + collectionid);
	gdRequest.log.info("collectiontype: " + collectiontype);
	DACCollectorEngine				daccollectorengine					= new DACCollectorEngine(dacsession, "1", null);																			   
	Boolean  						success                             = false;
	// Only "node" in any letter case selects a node collection. Every other value, including an
	// empty one, deletes a relation collection. A missing collectiontype throws here.
	if(collectiontype.equalsIgnoreCase("node")) {
		success = daccollectorengine.deleteNodeCollection(collectionid);
	} else {
		success = daccollectorengine.deleteRelationCollection(collectionid);
	}                     
	if(success) {
		gdResponse.setSuccess("SUCCESS_COLLECTION_DELETE");
	} else {
		gdResponse.setError("ERROR_COLLECTION_DELETE");  
	}
}	
}
