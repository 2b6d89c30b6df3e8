/*
 * Declares the data access contract the portal code uses to reach its stored model: opening and
 * closing a connection, loading portal, page, user and navigation records, and reading and
 * changing content containers, variations, parameters and attributes. Most lookups take a portal
 * id plus the id of the item to load. The request and session objects go to most content and
 * navigation methods but not to the portal, page and user lookups. Every method declares throws
 * Exception, so each caller has to catch or rethrow it.
 */
package de.melvinia.gadget;

import java.util.ArrayList;
import java.util.HashMap;

public interface PortalDatahandler {

  /**
   * connect hands back its connection as a plain Object, and isConnected and destroy take one, so
   * the concrete handle type is left to each implementation.
   */
  public boolean isConnected(Object connection) throws Exception;

  public Object connect(String connectionstring, String username, String userpassword, String database) throws Exception;

  /**
   * destroy returns a boxed Boolean, as do the clone, remove, add, create and set methods further
   * down; unboxing a null result throws NullPointerException, so callers should not assume a value
   * is present.
   */
  public Boolean destroy(Object connection) throws Exception;

  /**
   * getPortalById, createPortal and updatePortal all return the IPortal interface type rather than
   * a concrete class.
   */
  public IPortal getPortalById(String portalid) throws Exception;

  /**
   * Takes the same arguments as updatePortal, but only updatePortal returns the resulting IPortal.
   */
  public void setPortalVersion(String portalid, String version) throws Exception;

  public ArrayList<PortalPage> getPortalPages(String portalid) throws Exception;

  /**
   * This and getContentVariationById are the only methods that are also given the GadgetResponse.
   */
  public PortalContentcontainer getContentContainerById(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String portalid,
      String contentcontainerid) throws Exception;

  /**
   * Takes an explicit userid, unlike isContentVariationCustomizedByUser, which gets the request
   * and session instead.
   */
  public boolean isContentContainerCustomizedByUser(String portalid, String contentcontainerid, String userid) throws Exception;

  /**
   * Three lists of variations can be asked for on one container: all of them, the containable
   * ones, and those for the user; all three share the same element type.
   */
  public ArrayList<PortalContentVariation> getContentVariationsByContentContainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid,
      String contentcontainerid) throws Exception;

  public ArrayList<PortalContentVariation> getContainableContentVariationsByContentContainerid(GadgetRequest gdRequest, GadgetSession gdSession,
      String portalid, String contentcontainerid) throws Exception;

  public ArrayList<PortalContentVariation> getContentVariationsByContentContaineridForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid,
      String contentcontainerid) throws Exception;

  public PortalContent getContentByContentVariationid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid)
      throws Exception;

  public PortalUser getUserByCredentials(String portalid, String username, String userpassword) throws Exception;

  public PortalUser getUserByUsername(String portalid, String username) throws Exception;

  /**
   * Parameters and attributes come in two shapes: a HashMap from name to value, keyed by content
   * id here or by content variation id further down, and an ArrayList of typed objects for the
   * ForUser variants. In the HashMap form, two entries with the same name collapse to one value.
   */
  public HashMap<String, String> getContentParametersByContentid(GadgetRequest gdRequest, GadgetSession gdSession, String contentid) throws Exception;

  public ArrayList<PortalContentParameter> getContentParametersByContentidForUser(GadgetRequest gdRequest, GadgetSession gdSession, String contentid)
      throws Exception;

  public HashMap<String, String> getContentAttributesByContentid(GadgetRequest gdRequest, GadgetSession gdSession, String contentid) throws Exception;

  public ArrayList<PortalContentAttribute> getContentAttributesByContentidForUser(GadgetRequest gdRequest, GadgetSession gdSession, String contentid)
      throws Exception;

  public IPortal createPortal(String portalid) throws Exception;

  public IPortal updatePortal(String portalid, String version) throws Exception;

  public PortalNavigationContainer getNavigationContainerById(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid)
      throws Exception;

  public PortalNavigationContainer getChildNavigationContainerByNavigationItemId(GadgetRequest gdRequest, GadgetSession gdSession, String portalid,
      String navigationitemid) throws Exception;

  public ArrayList<PortalNavigationItem> getNavigationItemsByNavigationContainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid,
      String navigationcontainerid) throws Exception;

  /**
   * None of the ForUser customization methods takes a user id, so any user they act on has to be
   * derived from the request or session.
   */
  public Boolean cloneContentVariationsForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid)
      throws Exception;

  public Boolean removeContentVariationsFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid)
      throws Exception;

  public Boolean removeCustomizationFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid)
      throws Exception;

  public Boolean addCustomizationToContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid)
      throws Exception;

  /**
   * Returns a String rather than a Boolean, and takes the id of a source variation as well as the
   * container.
   */
  public String addNewContentVariationToContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid,
      String sourcecontentvariationid) throws Exception;

  public PortalContentVariation getContentVariationById(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String portalid,
      String contentvariationid) throws Exception;

  /**
   * Has the same parameter list as setPortalContentAttribute; the create and set methods for
   * parameters pair up the same way.
   */
  public Boolean createPortalContentAttribute(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentid, String name, String value)
      throws Exception;

  public Boolean createPortalContentParameter(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentid, String name, String value)
      throws Exception;

  public Boolean removeContentVariationFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid,
      String contentvariationid) throws Exception;

  public Boolean isContentVariationCustomizedByUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid,
      String contentvariationid) throws Exception;

  public Boolean setPortalContentAttribute(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentid, String name, String value)
      throws Exception;

  public Boolean setPortalContentParameter(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentid, String name, String value)
      throws Exception;

  public HashMap<String, String> getContentAttributesByContentvariationidAsHashMap(GadgetRequest gdRequest, GadgetSession gdSession,
      String contentvariationid) throws Exception;

  public HashMap<String, String> getContentParametersByContentvariationidAsHashMap(GadgetRequest gdRequest, GadgetSession gdSession,
      String contentvariationid) throws Exception;

  /**
   * PortalNavigationContainer.hasSubPage passes the same five arguments, in this order, to
   * ProxyDataHandler.hasSubPage.
   */
  public boolean hasSubPage(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid, String pageid)
      throws Exception;

}
