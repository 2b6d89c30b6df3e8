/*
 * Holds one content variation of the portal. The constructor reads the variation's id and name
 * from XML, then loads its attributes, parameters and original content through ProxyDataHandler
 * for the current Portal.portalid. The attribute and parameter maps are cached here, rendered to
 * XML on request, and written to the database by the create and update methods. Required
 * authorizations start empty and are added by id. Containers compare them against a session's
 * granted authorizations.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PortalContentVariation {
	
	GadgetRequest gdRequest = null;
	GadgetSession gdSession = null;

	String contentvariationid;
	String name;
	HashMap<String, String> hmContentAttributes = null;
	HashMap<String, String> hmContentParameters = null;
	/**
	 * Starts empty, so the variation requires no authorization until addRequiredAuthorizationById
	 * is called.
	 */
	private ArrayList<Authorization> requiredauthorizations = null;
	PortalContent originalportalcontent = null;
	
	public String getContentvariationid() {
		return contentvariationid;
	}

	public PortalContentVariation(GadgetRequest gdRequest,
			GadgetSession gdSession, XML xml) {
		this.gdRequest = gdRequest;
		this.gdSession = gdSession;

		requiredauthorizations = new ArrayList<Authorization>();
		contentvariationid = xml.getValue("contentvariationid");
		name = xml.getValue("name");
		hmContentAttributes = ProxyDataHandler
				.getContentAttributesByContentvariationidAsHashMap(gdRequest,
						gdSession, contentvariationid);
		
		hmContentParameters = ProxyDataHandler
				.getContentParametersByContentvariationidAsHashMap(gdRequest,
						gdSession, contentvariationid);
				
	
		// This reads Portal.portalid, so the portal must already be initialized when any variation
		// is built.
		originalportalcontent = ProxyDataHandler.getContentByContentVariationid(gdRequest, gdSession, Portal.portalid, contentvariationid);		
	}
	
	public PortalContent getOriginalPortalContent() {
		return originalportalcontent;
	}

	public void setRequiredAuthorizations(
			ArrayList<Authorization> requiredauthorizations) {
		this.requiredauthorizations = requiredauthorizations;
	}

	public ArrayList<Authorization> getRequiredAuthorizations() {
		return requiredauthorizations;
	}

	public boolean hasRequiredAuthorizations() {
		if (requiredauthorizations.size() > 0)
			return true;
		return false;
	}
	
	/**
	 * The original content's XML is nested under contentvariation, so originalportalcontent must
	 * be non-null here.
	 */
	public XML getXML() {
		XML xml = new XML("contentvariation");
		
		xml.appendNode("contentvariationid",contentvariationid);
		xml.appendNode("name",name);
		
		xml.appendXML(originalportalcontent.getXML());
		
		return xml;
	}


	/**
	 * Only "authenticated" and "validated_host" map to a shared gdSecurity authorization. A
	 * repeated id is appended again rather than ignored.
	 */
	public void addRequiredAuthorizationById(String authorizationid) {
		Authorization authorization = null;

		switch (authorizationid) {
		case "authenticated":
			authorization = Portal.gdSecurity.authorization_AUTHENTICATED;
			break;
		case "validated_host":
			authorization = Portal.gdSecurity.authorization_VALIDATED_HOST;
			break;
		default:
			authorization = null;
			break;
		}

		requiredauthorizations.add(authorization);
	}

	/**
	 * Replaces the cached map as a whole. Nothing is merged or written to the database.
	 */
	public void addContentAttributes(HashMap<String, String> hmContentAttributes) {
		this.hmContentAttributes = hmContentAttributes;
	}

	public HashMap<String, String> getContentAttributes() {
		return hmContentAttributes;
	}

	/**
	 * Emits one contentattribute element per entry, each with name and value children, in HashMap
	 * iteration order. An empty map gives an empty contentattributes element.
	 */
	public XML getContentAttributesAsXML() {
		XML xml = new XML("contentattributes");
		
		for(Map.Entry<String, String> entry : hmContentAttributes.entrySet()) {
			   XML xmlAttribute = new XML("contentattribute");

			   
			   String key = entry.getKey();
			   String value = entry.getValue();
			   xmlAttribute.appendNode("name",key);
			   xmlAttribute.appendNode("value",value);


				xml.appendXML(xmlAttribute);
			}		
		return xml;
	}
	
	public void addContentParameters(HashMap<String, String> hmContentParameters) {
		this.hmContentParameters = hmContentParameters;
	}

	public HashMap<String, String> getContentParameters() {
		return hmContentParameters;
	}

	/**
	 * Same shape as getContentAttributesAsXML, using contentparameter elements.
	 */
	public XML getContentParametersAsXML() {
		XML xml = new XML("contentparameters");
		
		for(Map.Entry<String, String> entry : hmContentParameters.entrySet()) {
			   XML xmlParameter = new XML("contentparameter");

			   
			   String key = entry.getKey();
			   String value = entry.getValue();
			   xmlParameter.appendNode("name",key);
			   xmlParameter.appendNode("value",value);


				xml.appendXML(xmlParameter);
			}		
		return xml;
	}



	/**
	 * Each key is created through ProxyDataHandler. success keeps only the last call's result, so
	 * an earlier false is overwritten, and an empty map returns true. Afterwards the passed map
	 * becomes the cached map.
	 */
	public Boolean createContentAttributes(HashMap<String, String> hmContentvariationAttributes) {
		Boolean success = true;
		
		 
		Iterator<String> iterator = hmContentvariationAttributes.keySet().iterator();  
 
		while (iterator.hasNext()) {  
		   String key = iterator.next();  
		   String value = hmContentvariationAttributes.get(key);
		   
		   success = ProxyDataHandler.createPortalContentAttribute(gdRequest,gdSession,Portal.portalid,contentvariationid,key,value);		   
		   gdRequest.log.info("...[running].");
		}
		
		hmContentAttributes = hmContentvariationAttributes;
		
		return success;
	}
	
	/**
	 * Same rules as createContentAttributes, applied to parameters.
	 */
	public Boolean createContentParameters(HashMap<String, String> hmContentvariationParameters) {
		Boolean success = true;
		
		Iterator<String> iterator = hmContentvariationParameters.keySet().iterator();  
		 
		while (iterator.hasNext()) {  
		   String key = iterator.next();  
		   String value = hmContentvariationParameters.get(key);
		   
		   success = ProxyDataHandler.createPortalContentParameter(gdRequest,gdSession,Portal.portalid,contentvariationid,key,value);		   
		   gdRequest.log.info("...[running].");
		}
		
		hmContentParameters = hmContentvariationParameters;
		
		return success;
	}
	
	public Boolean isCustomizedByUser(String contentcontainerid) {
		return ProxyDataHandler.isContentVariationCustomizedByUser(gdRequest, gdSession, Portal.portalid, contentcontainerid, contentvariationid);
	}

	/**
	 * Keys already in the cached map are set and new keys are created. Keys absent from the
	 * argument stay in the database as they are. success reflects only the last write, and the
	 * cached map is not changed here.
	 */
	public Boolean updateContentAttributes(HashMap<String, String> hmContentvariationAttributes) {
		Boolean success = true;
		
		Iterator<String> iterator = hmContentvariationAttributes.keySet().iterator();  
		 
		while (iterator.hasNext()) {  
		   String key = iterator.next();  
		   String value = hmContentvariationAttributes.get(key);
		   if (hmContentAttributes.containsKey(key))
			   success = ProxyDataHandler.setPortalContentAttribute(gdRequest,gdSession,Portal.portalid,contentvariationid,key,value);
		   else
			   success = ProxyDataHandler.createPortalContentAttribute(gdRequest,gdSession,Portal.portalid,contentvariationid,key,value);
		}		
		return success;
		 
	}
	
	/**
	 * Same rules as updateContentAttributes, checked against the cached parameter map.
	 */
	public Boolean updateContentParameters(HashMap<String, String> hmContentvariationParameters) {
		Boolean success = true;
		
		Iterator<String> iterator = hmContentvariationParameters.keySet().iterator();  
		 
		while (iterator.hasNext()) {  
		   String key = iterator.next();  
		   String value = hmContentvariationParameters.get(key);
		   if (hmContentParameters.containsKey(key))
			   success = ProxyDataHandler.setPortalContentParameter(gdRequest,gdSession,Portal.portalid,contentvariationid,key,value);
		   else
			   success = ProxyDataHandler.createPortalContentParameter(gdRequest,gdSession,Portal.portalid,contentvariationid,key,value);
		}		
		return success;
		 
	}

	
}
