package de.melvinia.gadget.pages;

import de.melvinia.gadget.Authorization;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSecurity;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Portal;
import de.melvinia.gadget.PortalContentVariation;
import de.melvinia.gadget.PortalContentcontainer;
import de.melvinia.gadget.PortalNavigationContainer;
import de.melvinia.gadget.PortalNavigationItem;
import de.melvinia.gadget.PortalPage;
import de.melvinia.gadget.ProxyDataHandler;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Command actions which append XML results or success and error messages to the response.
 */
public class Command implements GadgetPage {

	public void defaultmethod(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// Nothing to do
	}

	public void getDefaultData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// Delegates to defaultmethod, which does nothing.
		this.defaultmethod(gdRequest, gdSession, gdResponse);
	}

	/**
	 * Returns the Contentvariations of the ContentContainer
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getContent(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
		
		String contentcontainerid = gdRequest.getParameter("contentcontainerid");

		PortalContentcontainer thiscontainer = ProxyDataHandler.getContentContainerById(gdRequest, gdSession, gdResponse, Portal.portalid, contentcontainerid);
		XML xmlContentvariations = thiscontainer.getContentvariationsXML();

		// Return result
		gdResponse.appendXML(xmlContentvariations);
	}
	
	/**
	 * Returns a list of Contentvariations which can be contained by the ContentContainer
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getContainableContent(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
		
		String contentcontainerid = gdRequest.getParameter("contentcontainerid");

		PortalContentcontainer thiscontainer = ProxyDataHandler.getContentContainerById(gdRequest, gdSession, gdResponse, Portal.portalid, contentcontainerid);
		XML xmlContentvariations = thiscontainer.getContainableContentvariationsXML();
		gdResponse.appendXML(xmlContentvariations);
	}

	/**
	 * Get the NavigationContainer, containing the Navigationitems the user is authorized for. The XML is returned.
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void getNavigationcontainer(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...[running].");
		
		String navigationcontainerid = gdRequest.getParameter("navigationcontainerid");   // container with NavigationItem WITHIN the container
		String navigationitemid = gdRequest.getParameter("navigationitemid");  // child_container of the navigationitem

		PortalNavigationContainer thisnavigationcontainer = null;
		// When both ids are given, navigationcontainerid wins and navigationitemid is ignored.
		if (navigationcontainerid != null && !navigationcontainerid.equalsIgnoreCase("")) {

			thisnavigationcontainer = ProxyDataHandler.getNavigationContainerById(gdRequest, gdSession, Portal.portalid, navigationcontainerid);
		
		} else if (navigationitemid != null && !navigationitemid.equalsIgnoreCase("") ) {
			// If the task provides the navigationitemid, get the child navigationcontainer of this navigationitem
			thisnavigationcontainer = ProxyDataHandler.getChildNavigationContainerByNavigationItemId(gdRequest, gdSession, Portal.portalid, navigationitemid);
			// In this branch navigationcontainerid was null or empty, so it is replaced with the
			// child container's id; the item lookup below needs it.
			navigationcontainerid = thisnavigationcontainer.getNavigationcontainerid();
		} else {
			// This is thrown when neither id is given or both are empty.
			throw new java.lang.Exception("ERROR_PARAMETER_MISSING");
		}
			
		// The container XML is fetched first. The filtered item list is appended to it at the end.
		XML xmlNavigationcontainer = thisnavigationcontainer.getXML();

		ArrayList<PortalNavigationItem> portalnavigationitems = ProxyDataHandler.getNavigationItemsByNavigationContainerid(gdRequest, gdSession, Portal.portalid, navigationcontainerid);
		XML xmlNavigationitems= new XML("navigationitems");

		ArrayList<Authorization> lGrantedAuthorizations = gdSession.getGrantedAuthorizations();     // Authorizations that are granted to this user
		for (int i=0; i<portalnavigationitems.size(); i++) {
			PortalNavigationItem navigationitem = portalnavigationitems.get(i);
			String thisitemtype = navigationitem.getType();

			String thisrelatedobjectid = navigationitem.getRelatedobjectid();
			ArrayList<Authorization> lItemRequiredAuthorizations = navigationitem.getRequiredAuthorizations();    // Authorizations that are required for this item
			XML xmlNavigationitem = navigationitem.getXML();

			// This is read from the session on each item. Without a current page id, no item is
			// marked active.
			String currentportalpageid = (String)gdSession.getParameterFromSession("currentportalpageid");
			
			// For each type of navigationitem, add special XML
			switch (thisitemtype) {
			
				case "container":
					String childnavigationcontainerid = navigationitem.getChildnavigationcontainerid();
					PortalNavigationContainer childnavigationcontainer = ProxyDataHandler.getNavigationContainerById(gdRequest, gdSession, Portal.portalid, childnavigationcontainerid);
					
					// The current page is a sub-page of this container, then this navigationitem gets "activated"
					if (currentportalpageid != null &&
						childnavigationcontainer.hasSubPage(currentportalpageid))
					{
						// For containers the flag goes on the navigation item itself. For pages it
						// goes on the nested page XML.
						xmlNavigationitem.appendNode("activeitem", "true");
					}
					break;
					
				case "page":
					PortalPage page = ProxyDataHandler.getPortalPageById(thisrelatedobjectid);
					XML xmlPage = page.getXML();
					
					// The page is the current page, then it gets "activated"
					if (currentportalpageid != null &&
						page.getPageid().equalsIgnoreCase(currentportalpageid))
					{
						xmlPage.appendNode("activeitem", "true");
					}

					// The page XML, including its activeitem flag, is nested inside the navigation
					// item.
					xmlNavigationitem.appendXML(xmlPage);
					break;
			}
			
			// Only authorized navigationitems will be shown in this navigationcontainer
			if (GadgetSecurity.isAuthorized(lGrantedAuthorizations, lItemRequiredAuthorizations)) {
				xmlNavigationitems.appendXML(xmlNavigationitem);
			}
			
		}
		xmlNavigationcontainer.appendXML(xmlNavigationitems);

		// Appending to gdResponse
		gdResponse.appendXML(xmlNavigationcontainer);
	}



	/**
	 * Set the language manually
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void setLanguage(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
				
		String languagecode = gdRequest.getParameter("languagecode");
		
		// The code is passed on as received, including null when the parameter is absent.
		gdSession.setLanguage(languagecode);
	}

	public void setPortalContentParameterForCurrentUser(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
		
		// Parameters
		String portalcontentid = gdRequest.getParameter("portalcontentid");
		String name = gdRequest.getParameter("name");
		String value = gdRequest.getParameter("value");
	}

	/**
	 * Receives content-container-id, content-variation-id, HM parameters and attributes
	 * Result: the Content Attributes and Content parameters are changed
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void setPortalContentvariationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
		
		// Parameters
		String contentcontainerid = gdRequest.getParameter("contentcontainerid");
		String contentvariationid = gdRequest.getParameter("contentvariationid");
		HashMap<String, String> hmContentvariationParameters = gdRequest.getParametersWithPrefix("parameter-");
		HashMap<String, String> hmContentvariationAttributes = gdRequest.getParametersWithPrefix("attribute-");
		
		Boolean success = false;
		
		PortalContentcontainer thiscontainer = ProxyDataHandler.getContentContainerById(gdRequest, gdSession, gdResponse, Portal.portalid, contentcontainerid);
		// The container is customized for the user before any variation is changed. This way the
		// remove and add calls act on the user's copy.
		if (!thiscontainer.isCustomizedByCurrentUser()) {
			success = thiscontainer.customizeForCurrentUser();
		} 
		
		PortalContentVariation contentvariation = ProxyDataHandler.getContentVariationById(gdRequest, gdSession, gdResponse, Portal.portalid, contentvariationid);
		// A variation the user has not customized in this container is replaced by a new
		// user-specific one. The user's settings are then written to that new variation, not to
		// the shared one.
		Boolean isCustomizedByUser = contentvariation.isCustomizedByUser(contentcontainerid);
		if (!isCustomizedByUser) {
			// The variation will be removed and a new variation will be added
			success = thiscontainer.removeContentVariationFromContainerForUser(gdRequest, gdSession, gdResponse, Portal.portalid, contentvariationid);
			String newcontentvariationid = thiscontainer.addNewContentVariationToContainerForUser(gdRequest, gdSession, gdResponse, Portal.portalid, contentvariationid);

			PortalContentVariation newcontentvariation = ProxyDataHandler.getContentVariationById(gdRequest, gdSession, gdResponse, Portal.portalid, newcontentvariationid);

			// The id attribute is the Content Variation id prefixed with "g"
			hmContentvariationAttributes.put("id", "g"+newcontentvariationid);
			
			success = newcontentvariation.createContentAttributes(hmContentvariationAttributes);
			success = newcontentvariation.createContentParameters(hmContentvariationParameters);
			
		} else {
			// The id attribute is the Content Variation id prefixed with "g"
			hmContentvariationAttributes.put("id", "g"+contentvariationid);
			success = contentvariation.updateContentAttributes(hmContentvariationAttributes);
			success = contentvariation.updateContentParameters(hmContentvariationParameters);
		}
		
		// Only the last assigned result decides the message, which is the parameters create or
		// update.
		if (success) {
			gdResponse.setSuccess("MODIFY_CONTENTVARIATION_SUCCESS");
		} else {
			gdResponse.setError("MODIFY_CONTENTVARIATION_ERROR");
		}
	}
	
	/**
	 * containerid, contentids, xpositions, ypositions are given
	 * If the container has not been customized yet for the user, it is done now.
	 * The content variation positions are changed per user. Content variations not customized by the user
	 * are replaced by new user-specific content variations.
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void savePortalContentvariationOrder(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
		
		// Parameters
		String contentcontainerid = gdRequest.getParameter("contentcontainerid");
		String contentvariationids = gdRequest.getParameter("contentvariationids");
		String contentvariationxpositions = gdRequest.getParameter("contentvariationxpositions");
		String contentvariationypositions = gdRequest.getParameter("contentvariationypositions");
				
		PortalContentcontainer thiscontainer = ProxyDataHandler.getContentContainerById(gdRequest, gdSession, gdResponse, Portal.portalid, contentcontainerid);
		Boolean success = false;
		// The success value from customizing is later overwritten by the per-variation calls.
		if (!thiscontainer.isCustomizedByCurrentUser()) {
			success = thiscontainer.customizeForCurrentUser();
		}
		
		// Without ids nothing is repositioned and no change list is appended. The success message
		// below is still set.
		if (contentvariationids != null) {
			// The three lists are matched by index: id i goes with x i and y i. For example, ids
			// "a;b", x "0;4" and y "2;0" put a at 0,2 and b at 4,0. The x and y lists need at
			// least as many entries as ids, or indexing throws. They must not be null once ids are
			// given.
			String[] variationid = contentvariationids.split(";");
			String[] variationxpositions = contentvariationxpositions.split(";");
			String[] variationypositions = contentvariationypositions.split(";");

			XML xmlContentvariationChanges = new XML("contentvariationchanges");
			for (int i = 0; i < variationid.length; i++) {
				String contentvariationid = variationid[i];
	
				String thisportalcontentvariationpositionx = variationxpositions[i];
				String thisportalcontentvariationpositiony = variationypositions[i];
	
				XML xmlContentvariationChange = new XML("contentvariationchange");
	
				// Load the content variation
				PortalContentVariation contentvariation = ProxyDataHandler.getContentVariationById(gdRequest, gdSession, gdResponse, Portal.portalid, contentvariationid);
				
				// Clone the attributes and parameters of the variation
				HashMap<String, String> hmContentvariationAttributes = new HashMap<String, String>();
				hmContentvariationAttributes.putAll(contentvariation.getContentAttributes());
				HashMap<String, String> hmContentvariationParameters = new HashMap<String, String>();
				hmContentvariationParameters.putAll(contentvariation.getContentParameters());
				
				// Set the gridstack-attributes to the cloned attributes
				hmContentvariationAttributes.put("gs-x",  thisportalcontentvariationpositionx);
				hmContentvariationAttributes.put("gs-y",  thisportalcontentvariationpositiony);
				
				// If the content variation is not customized by the user, create a new content variation with the position
				Boolean isCustomizedByUser = contentvariation.isCustomizedByUser(contentcontainerid);
				if (!isCustomizedByUser) {
					// The variation will be removed and a new variation will be added
					success = thiscontainer.removeContentVariationFromContainerForUser(gdRequest, gdSession, gdResponse, Portal.portalid, contentvariationid);
					// The new variation receives the cloned attributes with the submitted
					// position, so the position is not lost with the old id.
					String newcontentvariationid = thiscontainer.addNewContentVariationToContainerForUser(gdRequest, gdSession, gdResponse, Portal.portalid, contentvariationid);
	
					PortalContentVariation newcontentvariation = ProxyDataHandler.getContentVariationById(gdRequest, gdSession, gdResponse, Portal.portalid, newcontentvariationid);
	
					// The id attribute is the Content Variation id prefixed with "g"
					hmContentvariationAttributes.put("id", "g"+newcontentvariationid);

					success = newcontentvariation.createContentAttributes(hmContentvariationAttributes);
					success = newcontentvariation.createContentParameters(hmContentvariationParameters);

					// Show this change in the result to inform the frontend about the change of ids
					xmlContentvariationChange.appendNode("id_old", contentvariationid);
					xmlContentvariationChange.appendNode("id_new", newcontentvariationid);
					xmlContentvariationChanges.appendXML(xmlContentvariationChange);
				} else {
					success = contentvariation.updateContentAttributes(hmContentvariationAttributes);
					success = contentvariation.updateContentParameters(hmContentvariationParameters);
				}
				
			}
			gdResponse.appendXML(xmlContentvariationChanges);
		}
		// This success message is set no matter what the calls above returned.
		gdResponse.setSuccess("CONTENTVARIATION_REORDER_SUCCESS");
		gdRequest.log.info("...[finished].");
	}
	

	/**
	 * Add a copy of the given content variation to the user-specific contentcontainer
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void addContentvariationToContentcontainer(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
		
		Boolean success = false;
		String contentcontainerid = gdRequest.getParameter("contentcontainerid");
		String contentvariationid = gdRequest.getParameter("contentvariationid");

		HashMap<String, String> hmContentvariationParameters = gdRequest.getParametersWithPrefix("parameter-");
		HashMap<String, String> hmContentvariationAttributes = gdRequest.getParametersWithPrefix("attribute-");

		PortalContentcontainer thiscontainer = ProxyDataHandler.getContentContainerById(gdRequest, gdSession, gdResponse, Portal.portalid, contentcontainerid);
		if (!thiscontainer.isCustomizedByCurrentUser()) {
			success = thiscontainer.customizeForCurrentUser();
		}

		// A copy of the given content variation will be created and added to the container
		String newcontentvariationid = thiscontainer.addNewContentVariationToContainerForUser(gdRequest, gdSession, gdResponse, Portal.portalid, contentvariationid);
		// The id returned by the add call is used from here on. The requested contentvariationid
		// only identifies what is copied.
		PortalContentVariation newcontentvariation = ProxyDataHandler.getContentVariationById(gdRequest, gdSession, gdResponse, Portal.portalid, newcontentvariationid);

		// The id attribute is the Content Variation id prefixed with "g"
		hmContentvariationAttributes.put("id", "g"+newcontentvariationid);
		
		// The positions are default-set to 0
		hmContentvariationAttributes.put("gs-x",  "0");
		hmContentvariationAttributes.put("gs-y",  "0");
		
		// Create the content attributes for the new Content Variation
		success = newcontentvariation.createContentAttributes(hmContentvariationAttributes);
		success = newcontentvariation.createContentParameters(hmContentvariationParameters);
		
		if (success) {
			gdResponse.setSuccess("ADD_CONTENTVARIATION_SUCCESS");
		} else {
			gdResponse.setError("ADD_CONTENTVARIATION_ERROR");
		}
		gdRequest.log.info("...[finished].");
	}


	/**
	 * Removes the content variation from the user-specific contentcontainer. The variation itself is not deleted.
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void removeContentvariationToContentcontainer(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
				
		Boolean success = false;
		String contentcontainerid = gdRequest.getParameter("contentcontainerid");
		String contentvariationid = gdRequest.getParameter("contentvariationid");

		PortalContentcontainer thiscontainer = ProxyDataHandler.getContentContainerById(gdRequest, gdSession, gdResponse, Portal.portalid, contentcontainerid);
		if (!thiscontainer.isCustomizedByCurrentUser()) {
			// The container is customized first, so the removal applies to the user's copy and not
			// to the shared container.
			success = thiscontainer.customizeForCurrentUser();
		}
		
		// Remove the variation from the user's container
		success = thiscontainer.removeContentVariationFromContainerForUser(gdRequest, gdSession, gdResponse, Portal.portalid, contentvariationid);
		
		// Create and return message
		if (success) {
			gdResponse.setSuccess("REMOVE_CONTENTVARIATION_SUCCESS");
		} else {
			gdResponse.setError("REMOVE_CONTENTVARIATION_ERROR");
		}
		gdRequest.log.info("...[finished].");
	}
	
	/**
	 * Removes all customizations a user has applied to a container.
	 * @param gdRequest
	 * @param gdSession
	 * @param gdResponse
	 */
	public void removeContentvariationsFromContentcontainer(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		gdRequest.log.info("...[running].");
		
		Boolean success = false;
		String contentcontainerid = gdRequest.getParameter("contentcontainerid");

		PortalContentcontainer thiscontainer = ProxyDataHandler.getContentContainerById(gdRequest, gdSession, gdResponse, Portal.portalid, contentcontainerid);
		// Only an existing customization is removed. An uncustomized container counts as success
		// because there is nothing to undo.
		if (thiscontainer.isCustomizedByCurrentUser()) {
			success = thiscontainer.removeCustomizationForCurrentUser();
		} else {
			// Nothing to remove
			success = true;
		}

		// Result message
		if (success) {
			gdResponse.setSuccess("REMOVE_CUSTOMIZATION_SUCCESS");
		} else {
			gdResponse.setError("REMOVE_CUSTOMIZATION_ERROR");
		}
		gdRequest.log.info("...[finished].");
	}
}
