/*
 * Routes portal data operations to a pluggable backend whose fully qualified class name is held in
 * the static field Portal.portaldatahandlerclass. Each delegating method loads that class by name,
 * creates a new instance through its public no-argument constructor, casts it to PortalDatahandler
 * and passes its arguments on unchanged. No backend instance is kept between calls, so a change to
 * the configured name takes effect on the next call. Most methods catch every failure, log it at
 * debug level and return a fallback, while createPortal, updatePortal and setPortalVersion let
 * exceptions reach the caller. The two page lookups scan the in-memory list Portal.PortalPages and
 * do not use the backend at all.
 */
package de.melvinia.gadget;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProxyDataHandler {
	
	/**
	 * Logger named after Gadget.NAME. Every catch block here uses it except those of
	 * getContentContainerById and getContentVariationById, which log through the request object
	 * instead.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);

	
	/**
	 * Calls the backend's getPortalById. Any failure is caught and turned into a null return: a
	 * missing backend class, no public no-argument constructor, a failed cast to
	 * PortalDatahandler, or an exception from the backend method itself. The log line names only
	 * the backend class, not the exception, so a null result can mean either "not found" or
	 * "backend error".
	 */
	public static IPortal getPortalById(String portalid){
		
		// The class name is held in a local so that the catch block can report which backend was
		// tried.
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			// A new backend instance is built on every call. The configured class must therefore
			// have a public no-argument constructor and implement PortalDatahandler, and it cannot
			// rely on instance fields surviving from one call to the next.
			Class c = Class.forName(Portal.portaldatahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			
			return thisdatahandler.getPortalById(portalid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getPortalById in: " + datahandlerclass); }
		// Reached only after the try block threw, because every successful path returns inside the
		// try.
		return null;
	}
	
	/**
	 * Asks the backend for the page list of one portal. The result is null on any failure, which
	 * callers can tell apart from an empty list that the backend might return.
	 */
	public static ArrayList<PortalPage> getPortalPages(String portalid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			
			return thisdatahandler.getPortalPages(portalid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getPortalPages in :" + datahandlerclass); }
		return null;
	}
	
	/**
	 * Returns the first page in Portal.PortalPages, in list order, whose request file name equals
	 * the argument while ignoring case. For example, "Start.HTML" matches a page stored with
	 * "start.html". The result is null when nothing matches, when the list is empty, or when the
	 * argument is null.
	 */
	public static PortalPage getPortalPageByRequestfilename(String requestfilename){

		// Reads the shared static list by reference, so the scan sees whatever pages are stored
		// there at the time of the call.
		ArrayList<PortalPage> thisportalpages = Portal.PortalPages;
		for (int i=0; i< thisportalpages.size(); i++) {
			PortalPage thisportalpage = thisportalpages.get(i);
			String thisrequestfilename = thisportalpage.getRequestfilename();
			// The argument is checked for null first, because calling equalsIgnoreCase on null
			// would throw. A page whose own request file name is null never matches, since
			// equalsIgnoreCase(null) returns false.
			if (requestfilename!=null && requestfilename.equalsIgnoreCase(thisrequestfilename)) {
				return thisportalpage;
			}
		}
		return null;
	}
	
	/**
	 * Uses the same linear, case-insensitive, first-match scan over Portal.PortalPages as the
	 * request file name lookup, but keyed on page id.
	 */
	public static PortalPage getPortalPageById(String pageid) {
		ArrayList<PortalPage> thisportalpages = Portal.PortalPages;
		for (int i=0; i< thisportalpages.size(); i++) {
			PortalPage thisportalpage = thisportalpages.get(i);
			String thispageid = thisportalpage.getPageid();
			// Here the null check guards the stored page id, not the argument. Pages with a null
			// id are skipped. A null pageid reaches equalsIgnoreCase, returns false for every
			// page, and so the method returns null.
			if (thispageid!=null && thispageid.equalsIgnoreCase(pageid)) {
				return thisportalpage;
			}
		}
		return null;
	}
	
	/**
	 * Passes the request, session and response objects, together with the portal and container
	 * ids, to the backend and returns its container. The result is null on failure.
	 */
	public static PortalContentcontainer getContentContainerById(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String portalid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			// The catch block that follows logs through gdRequest.log rather than the class
			// logger, so failures here appear in the request's log.
			return thisdatahandler.getContentContainerById(gdRequest, gdSession, gdResponse, portalid, contentcontainerid);
		} catch (Exception e) { gdRequest.log.debug("...[ERROR]...calling getContentContainerById in: " + datahandlerclass); }
		return null;
	}

	/**
	 * Looks up one content variation by id through the backend. Like the container lookup, it also
	 * passes gdResponse and logs failures through gdRequest.log.
	 */
	public static PortalContentVariation getContentVariationById(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String portalid, String contentvariationid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getContentVariationById(gdRequest, gdSession, gdResponse, portalid, contentvariationid);
		} catch (Exception e) { gdRequest.log.debug("...[ERROR]...calling getContentVariationById in: " + datahandlerclass); }
		return null;
	}

	/**
	 * This method and the two after it have the same parameters. They differ only in which backend
	 * list query they call, and each returns null on failure.
	 */
	public static ArrayList<PortalContentVariation> getContentVariationsByContentContainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getContentVariationsByContentContainerid(gdRequest, gdSession, portalid, contentcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getContentVariationsByContentContainerid in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Passes the same request, session, portal id and container id to the backend's ForUser
	 * variant of the container's variation list.
	 */
	public static ArrayList<PortalContentVariation> getContentVariationsByContentContaineridForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getContentVariationsByContentContaineridForUser(gdRequest, gdSession, portalid, contentcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getContentVariationsByContentContaineridForUser in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Calls the backend's query for containable variations of a container and returns its list, or
	 * null on failure.
	 */
	public static ArrayList<PortalContentVariation> getContainableContentVariationsByContentContainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getContainableContentVariationsByContentContainerid(gdRequest, gdSession, portalid, contentcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getContainableContentVariationsByContentContainerid in: " + datahandlerclass); }
		return null;
	}
		
	/**
	 * Passes the password string to the backend exactly as received; no encoding happens here. The
	 * result is null both when the backend finds no match and when the call fails.
	 */
	public static PortalUser getUserByCredentials(String portalid, String username, String encryptedpassword){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getUserByCredentials(portalid, username, encryptedpassword);
		} catch (Exception e) { log.debug("...[ERROR]...calling getUserByCredentials in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * There is no try block here. Reflection failures and exceptions thrown by the backend's
	 * createPortal reach the caller, so a failed creation is never reported as a plain null.
	 */
	public static IPortal createPortal(String portalid) throws Exception{
		
		Class c = Class.forName(Portal.portaldatahandlerclass);
		PortalDatahandler thisdatahandler = (PortalDatahandler) c
				.getConstructor()
				.newInstance();
		return thisdatahandler.createPortal(portalid);
		
	}
	
	/**
	 * Exceptions reach the caller, as in createPortal. portalid and sourceversion are passed on
	 * unchanged for the backend to interpret.
	 */
	public static IPortal updatePortal(String portalid, String sourceversion) throws Exception{
		
		Class c = Class.forName(Portal.portaldatahandlerclass);
		PortalDatahandler thisdatahandler = (PortalDatahandler) c
				.getConstructor()
				.newInstance();
		return thisdatahandler.updatePortal(portalid, sourceversion);
		
	}

	/**
	 * Returns the backend's navigation container for the given id, or null on failure.
	 */
	public static PortalNavigationContainer getNavigationContainerById(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getNavigationContainerById(gdRequest, gdSession, portalid, navigationid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getNavigationContainerById in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Passes a navigation item id to the backend's child container lookup. The result is null both
	 * when the backend returns none and when the call fails.
	 */
	public static PortalNavigationContainer getChildNavigationContainerByNavigationItemId(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationitemid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
				    .getConstructor()
				    .newInstance();
			return thisdatahandler.getChildNavigationContainerByNavigationItemId(gdRequest, gdSession, portalid, navigationitemid);
		  } catch (Exception e) { log.debug("...[ERROR]...calling getChildNavigationContainerByNavigationItemId in: " + datahandlerclass); }
		return null;
	}

	/**
	 * Returns the backend's list of items for a navigation container, or null on failure.
	 */
	public static ArrayList<PortalNavigationItem> getNavigationItemsByNavigationContainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getNavigationItemsByNavigationContainerid(gdRequest, gdSession, portalid, navigationcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getNavigationItemsByNavigationContainerid in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Resolves the content for a content variation id through the backend, or returns null on
	 * failure.
	 */
	public static PortalContent getContentByContentVariationid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
		Class c = Class.forName(datahandlerclass);
		PortalDatahandler thisdatahandler = (PortalDatahandler) c
				.getConstructor()
				.newInstance();
		return thisdatahandler.getContentByContentVariationid(gdRequest, gdSession, portalid, contentvariationid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getContentByContentVariationid in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Returns the primitive false on failure, so a backend error looks the same to callers as "not
	 * customized".
	 */
	public static boolean isContentContainerCustomizedByUser(String portalid, String userid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.isContentContainerCustomizedByUser(portalid, userid, contentcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling isContentContainerCustomizedByUser in: " + datahandlerclass); }
		return false;
	}
	
	/**
	 * The return type is the wrapper Boolean, but the failure fallback is false rather than null.
	 * The two remove methods and addCustomizationToContainerForUser below follow the same rule.
	 */
	public static Boolean cloneContentVariationsForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.cloneContentVariationsForUser(gdRequest, gdSession, portalid, contentcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling cloneContentVariationsForUser in: " + datahandlerclass); }
		return false;
	}
	
	/**
	 * Asks the backend to remove a user's variations from a whole container, identified only by
	 * the container id. The result is false on failure.
	 */
	public static Boolean removeContentVariationsFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.removeContentVariationsFromContainerForUser(gdRequest, gdSession, portalid, contentcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling removeContentVariationsForUser in: " + datahandlerclass); }
		return false;
	}
	
	/**
	 * Removes a user's customization of a container through the backend. The result is false on
	 * failure.
	 */
	public static Boolean removeCustomizationFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.removeCustomizationFromContainerForUser(gdRequest, gdSession, portalid, contentcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling removeCustomizationFromContainerForUser in: " + datahandlerclass); }
		return false;
	}
	
	/**
	 * Adds a customization of a container for the user in the session through the backend. The
	 * result is false on failure.
	 */
	public static Boolean addCustomizationToContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.addCustomizationToContainerForUser(gdRequest, gdSession, portalid, contentcontainerid);
		} catch (Exception e) { log.debug("...[ERROR]...calling addCustomizationToContainerForUser in: " + datahandlerclass); }
		return false;
	}
			
	/**
	 * Returns the String the backend produces when it adds the given variation to the user's
	 * container, or null on failure.
	 */
	public static String addNewContentVariationToContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid, String contentvariationid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.addNewContentVariationToContainerForUser(gdRequest, gdSession, portalid, contentcontainerid, contentvariationid);
		} catch (Exception e) { log.debug("...[ERROR]...calling addNewContentVariationToContainerForUser in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Unlike the clone and customization methods, this Boolean method and every Boolean method
	 * after it through setPortalContentParameter fall back to null. Callers must check for null
	 * before unboxing the result.
	 */
	public static Boolean createPortalContentAttribute(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String name, String value){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.createPortalContentAttribute(gdRequest, gdSession, portalid, contentvariationid, name, value);
		} catch (Exception e) { log.debug("...[ERROR]...calling createPortalContentAttribute in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Does the same as createPortalContentAttribute, but calls the backend's parameter method with
	 * the same name and value arguments.
	 */
	public static Boolean createPortalContentParameter(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String name, String value){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.createPortalContentParameter(gdRequest, gdSession, portalid, contentvariationid, name, value);
		} catch (Exception e) { log.debug("...[ERROR]...calling createPortalContentParameter in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Removes a single variation, named by contentvariationid, from a user's container. The result
	 * is null on failure.
	 */
	public static Boolean removeContentVariationFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid, String contentvariationid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.removeContentVariationFromContainerForUser(gdRequest, gdSession, portalid, contentcontainerid, contentvariationid);
		} catch (Exception e) { log.debug("...[ERROR]...calling removeContentVariationFromContainerForUser in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * A yes/no answer returned as Boolean with a null fallback, so callers see three outcomes:
	 * true, false, or null for a failed call.
	 */
	public static Boolean isContentVariationCustomizedByUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid, String contentvariationid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.isContentVariationCustomizedByUser(gdRequest, gdSession, portalid, contentcontainerid, contentvariationid);
		} catch (Exception e) { log.debug("...[ERROR]...calling isContentVariationCustomizedByUser in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Passes key and value to the backend's setPortalContentAttribute and returns its Boolean, or
	 * null on failure.
	 */
	public static Boolean setPortalContentAttribute(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String key, String value){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.setPortalContentAttribute(gdRequest, gdSession, portalid, contentvariationid, key, value);
		} catch (Exception e) { log.debug("...[ERROR]...calling setPortalContentAttribute in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Does the same as setPortalContentAttribute, but calls the backend's parameter setter.
	 */
	public static Boolean setPortalContentParameter(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String key, String value){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.setPortalContentParameter(gdRequest, gdSession, portalid, contentvariationid, key, value);
		} catch (Exception e) { log.debug("...[ERROR]...calling setPortalContentParameter in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Returns the backend's attribute map for one variation. Unlike most methods here, it takes no
	 * portal id. The result is null on failure.
	 */
	public static HashMap<String, String> getContentAttributesByContentvariationidAsHashMap(GadgetRequest gdRequest, GadgetSession gdSession, String contentvariationid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getContentAttributesByContentvariationidAsHashMap(gdRequest, gdSession, contentvariationid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getContentAttributesByContentvariationidAsHashMap in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Does the same as the attribute map method, but calls the backend's parameter query.
	 */
	public static HashMap<String, String> getContentParametersByContentvariationidAsHashMap(GadgetRequest gdRequest, GadgetSession gdSession, String contentvariationid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.getContentParametersByContentvariationidAsHashMap(gdRequest, gdSession, contentvariationid);
		} catch (Exception e) { log.debug("...[ERROR]...calling getContentParametersByContentvariationidAsHashMap in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * The handle is typed as a plain Object, the same type connect returns, and only the backend
	 * interprets it. A failed call returns false, exactly as a disconnected handle would.
	 */
	public static boolean isConnected(Object systemdb){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.isConnected(systemdb);
		} catch (Exception e) { log.debug("...[ERROR]...calling isConnected in: " + datahandlerclass); }
		return false;
	}
	
	/**
	 * Passes host, port, user and password as strings to the backend and returns its handle.
	 * isConnected and destroy accept that handle as Object. The result is null on failure.
	 */
	public static Object connect(String systemdbhost, String systemdbport, String systemdbuser, String systemdbpassword){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.connect(systemdbhost, systemdbport, systemdbuser, systemdbpassword);
		} catch (Exception e) { log.debug("...[ERROR]...calling connect in: " + datahandlerclass); }
		return null;
	}
	
	/**
	 * Passes the handle from connect to the backend's destroy. The Boolean result falls back to
	 * false, not null, on failure.
	 */
	public static Boolean destroy(Object systemdb){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.destroy(systemdb);
		} catch (Exception e) { log.debug("...[ERROR]...calling destroy in: " + datahandlerclass); }
		return false;
	}
	
	/**
	 * Calls the backend's sub-page check for a page within a navigation container. The primitive
	 * false on failure looks the same as "no sub-page".
	 */
	public static boolean hasSubPage(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid, String pageid){
		
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			return thisdatahandler.hasSubPage(gdRequest, gdSession, portalid, navigationcontainerid, pageid);
		} catch (Exception e) { log.debug("...[ERROR]...calling hasSubPage in: " + datahandlerclass); }
		return false;
	}
	
	/**
	 * Has no return value; every error is logged and passed on to the caller, like updatePortal.
	 */
	public static void setPortalVersion(String portalid, String version) throws Exception{
		
		// Unlike the other catch-and-return methods, the catch block rethrows the same exception
		// after logging it.
		String datahandlerclass = Portal.portaldatahandlerclass;
		try {
			Class c = Class.forName(datahandlerclass);
			PortalDatahandler thisdatahandler = (PortalDatahandler) c
					.getConstructor()
					.newInstance();
			// No result is used here, so success is shown only by the absence of an exception.
			thisdatahandler.setPortalVersion(portalid, version);
		} catch (Exception e) { log.debug("...[ERROR]...calling setPortalVersion in: " + datahandlerclass); throw e; }
	}

	
}
