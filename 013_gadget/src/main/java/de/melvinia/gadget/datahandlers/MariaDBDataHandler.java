/*
 * Reads and writes portal configuration in a relational system database and turns the rows into
 * the portal's page, container, content, variation, user and navigation objects. Almost every
 * method takes the Database object from Portal.portaldatabase.getSystemdb(), builds a
 * DatabaseAction from tables, joins, filters and sorts, and then reads the result as XML, a string
 * array, a single string or a success flag. The three variation-list loaders fill each variation's
 * attributes and parameters from its parent content wherever the variation has no value of its
 * own. The per-user write methods keep relation rows typed USES or CREATED and
 * container-customization rows, and they read the current user from the session key "portaluser".
 * hasSubPage walks the navigation tree upward, alternating between the item-to-container relation
 * and the container's owning item.
 */
package de.melvinia.gadget.datahandlers;

import de.melvinia.gadget.Gadget;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.IPortal;
import de.melvinia.gadget.Portal;
import de.melvinia.gadget.PortalContent;
import de.melvinia.gadget.PortalContentAttribute;
import de.melvinia.gadget.PortalContentParameter;
import de.melvinia.gadget.PortalContentVariation;
import de.melvinia.gadget.PortalContentcontainer;
import de.melvinia.gadget.PortalDatahandler;
import de.melvinia.gadget.PortalNavigationContainer;
import de.melvinia.gadget.PortalNavigationItem;
import de.melvinia.gadget.PortalPage;
import de.melvinia.gadget.PortalUser;
import de.melvinia.gadget.datadefinitions.DBResponse;
import de.melvinia.gadget.datadefinitions.portalcontentattributes;
import de.melvinia.gadget.datadefinitions.portalcontentcontainer_contentvariation_relations;
import de.melvinia.gadget.datadefinitions.portalcontentcontainers;
import de.melvinia.gadget.datadefinitions.portalcontentparameters;
import de.melvinia.gadget.datadefinitions.portalcontents;
import de.melvinia.gadget.datadefinitions.portalcontentvariations;
import de.melvinia.gadget.datadefinitions.portalnavigationcontainer_navigationitem_relations;
import de.melvinia.gadget.datadefinitions.portalnavigationcontainers;
import de.melvinia.gadget.datadefinitions.portalnavigationitems;
import de.melvinia.gadget.datadefinitions.portalpages;
import de.melvinia.gadget.datadefinitions.portals;
import de.melvinia.gadget.datadefinitions.portaluser_contentcontainer_relations;
import de.melvinia.gadget.datadefinitions.portaluser_contentvariation_relations;
import de.melvinia.gadget.datadefinitions.portalusers;
import de.melvinia.plugin.database.Database;
import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Record;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements PortalDatahandler. The class holds no per-instance state: each call builds fresh
 * DatabaseAction objects, and only the static logger is shared. Any Database a method uses comes
 * from the portal's static holder, not from the object that connect returns.
 */
public class MariaDBDataHandler implements PortalDatahandler {

    /**
     * The logger is looked up by the application name rather than by this class, so its messages
     * go to the shared application log. It is used only when merging content values into a
     * variation fails.
     */
    private static Logger log = LogManager.getLogger(Gadget.NAME);

    /**
     * Builds a MySQL-type Database for the given host, port and credentials, with a fixed schema
     * name. It is returned as a plain Object, and callers must hand that same object back to
     * isConnected and destroy, because both cast it to Database. Passing any other type makes that
     * cast throw ClassCastException.
     */
    @Override
    public Object connect(String systemdbhost, String systemdbport, String systemdbuser, String systemdbpassword) throws Exception {
        Database systemdb = new Database(Database.type_MYSQL, systemdbhost, systemdbport, "inchorus_30", systemdbuser, systemdbpassword);
        return systemdb;
    }

    @Override
    public boolean isConnected(Object systemdb) throws Exception {
        Database test = (Database) systemdb;
        // The handle counts as connected exactly when the Database reports a non-null connection.
        // No query is run to test it.
        if(test.getConnection()!=null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Releases the Database through its own destroy method. The method returns true whenever
     * destroy does not throw; an exception from destroy propagates to the caller instead.
     */
    @Override
    public Boolean destroy(Object systemdb) throws Exception {
        Database test = (Database) systemdb;
        test.destroy();
        return true;
    }

    @Override
    public IPortal getPortalById(String portalid) {
        // The same lookup-and-cast step begins nearly every query method below, so each of them
        // needs the holder to return a Database instance.
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portals.all());
        search.addFilter(portals.filter_portalid_equal(portalid));
        // The search result is wrapped under a "portals" root with one "portal" element per row.
        // Only the first element is passed on, so if several rows share the portal id, the first
        // row returned decides the portal.
        XML xml = search.getSearchRecordsXML("portals", "portal");
        IPortal portal = new IPortal(xml.getFirstChild());
        return portal;
    }

    /**
     * Returns every page row stored under the portal id, one PortalPage per row, in the order the
     * query returns them. No sort is added, so that order is not fixed here. No match gives an
     * empty list.
     */
    @Override
    public ArrayList<PortalPage> getPortalPages(String portalid) {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalpages.all());
        search.addFilter(portalpages.filter_portalid_equal(portalid));
        XML xml = search.getSearchRecordsXML("portalpages", "portalpage");
        ArrayList<PortalPage> portalpages = new ArrayList<PortalPage>();
        // Each element of the result stream is wrapped in its own XML object so that PortalPage
        // receives a single row.
        xml.getElementStream().forEach(p -> {
            XML portalpage = new XML(p);
            PortalPage thisportalpage = new PortalPage(portalpage);
            portalpages.add(thisportalpage);
        });
        return portalpages;
    }

    /**
     * Both the portal id and the container id must match. Only the first matching row becomes the
     * container, built with the request and the session. The response argument is not passed into
     * the container.
     */
    @Override
    public PortalContentcontainer getContentContainerById(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse ptResponse, String portalid, String contentcontainerid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentcontainers.all());
        search.addFilter(portalcontentcontainers.filter_portalid_equal(portalid));
        search.addFilter(portalcontentcontainers.filter_contentcontainerid_equal(contentcontainerid));
        XML xml = search.getSearchRecordsXML("portalcontentcontainers", "portalcontentcontainer");
        PortalContentcontainer contentcontainer = new PortalContentcontainer(gdRequest, gdSession,xml.getFirstChild());
        return contentcontainer;
    }

    @Override
    public PortalUser getUserByCredentials(String portalid, String username, String encryptedpassword) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalusers.all());
        search.addFilter(portalusers.filter_portalid_equal(portalid));
        search.addFilter(portalusers.filter_username_equal(username));
        // The user must match the portal, the user name and the stored password value as given. No
        // hashing happens here, so the caller supplies the value in the same form it is stored in.
        // Only the first matching row is used.
        search.addFilter(portalusers.filter_userpassword_equal(encryptedpassword));
        XML xml = search.getSearchRecordsXML("portalusers", "portaluser");
        PortalUser user = new PortalUser(xml.getFirstChild());
        return user;
    }

    @Override
    public PortalUser getUserByUsername(String portalid, String username) throws Exception {
        return null;
    }

    @Override
    public IPortal createPortal(String portalid) throws Exception {
        return null;
    }

    @Override
    public IPortal updatePortal(String portalid, String sourceversion) throws Exception {
        return null;
    }

    /**
     * Lists the variations that the container holds (relation type CONTAINS). Each one is then
     * completed from its original content, as in the steps below. The same merge block appears in
     * getContainableContentVariationsByContentContainerid and
     * getContentVariationsByContentContaineridForUser, so a change to the rules here must be made
     * in all three places.
     */
    @Override
    public ArrayList<PortalContentVariation> getContentVariationsByContentContainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentvariations.all());
        // The join to the container-variation relation table is what allows filters on that
        // table's columns, the container id and the relation type, inside a search whose result
        // rows are variations.
        search.addJoin(portalcontentvariations.join_portalcontentcontainer_contentvariation_relations());
        search.addFilter(portalcontentvariations.filter_portalid_equal(portalid));
        search.addFilter(portalcontentcontainer_contentvariation_relations.filter_contentcontainerid_equal(contentcontainerid));
        // CONTAINS selects the variations already placed in the container. CANCONTAIN, used
        // further down, selects the variations that may be placed there.
        search.addFilter(portalcontentcontainer_contentvariation_relations.filter_type_equal("CONTAINS"));
        XML xml = search.getSearchRecordsXML("portalcontentvariations", "portalcontentvariation");
        ArrayList<PortalContentVariation> portalcontentvariations = new ArrayList<PortalContentVariation>();
        // The list is filled inside a lambda, which works because the list variable is effectively
        // final and only its contents change. The checked exceptions thrown by the helper calls
        // must be caught inside the lambda body.
        xml.getElementStream().forEach(p -> {
            XML portalcontentvariation = new XML(p);
            PortalContentVariation thisportalcontentvariation = new PortalContentVariation(gdRequest, gdSession,portalcontentvariation);
            // The parent content is taken from the variation object itself. If it is null, the
            // first use in the try block throws, the catch logs it, and the variation is still
            // added to the list without merged values.
            PortalContent thisportalcontent = thisportalcontentvariation.getOriginalPortalContent();
            try {

                // Starts from the variation's own attributes, which are rows with related object
                // type CONTENTVARIATION. These always take precedence over values from the
                // content.
                HashMap<String,String> hmContentvariationattributes = getContentAttributesByContentvariationidAsHashMap(gdRequest, gdSession, thisportalcontentvariation.getContentvariationid());
                HashMap<String,String> hmContentattributes = thisportalcontent.getContentAttributes();
                // Fills gaps from the content. Example: content {color=red, size="", font=serif}
                // and variation {color=blue} merge to {color=blue, font=serif}. color keeps the
                // variation's value, size is skipped because it is empty, and font is inherited.
                for(Map.Entry<String, String> entry : hmContentattributes.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Null or empty keys are ignored. equalsIgnoreCase("") is simply an emptiness
                    // test.
                    if(key!=null&&!key.equalsIgnoreCase("")) {
                        if(hmContentvariationattributes.containsKey(key)) {
                            //do nothing as we take the value from the variation

                        }else {
                            //we take the value from the variation parent content
                            if(value!=null&&!value.equalsIgnoreCase("")) {
                                // Session tokens are replaced only in values inherited from the
                                // content. Values the variation already had are stored unchanged.
                                value = IPortal.replaceToken(gdSession, value);
                                hmContentvariationattributes.put(key, value);
                            }
                        }
                    }
                }

                // The merged map is handed to the variation only after all the content entries
                // have been considered.
                thisportalcontentvariation.addContentAttributes(hmContentvariationattributes);


                // Parameters go through the same rule as attributes: the variation's own keys win,
                // and only non-empty content values, with their tokens replaced, fill in missing
                // keys. Example: content {limit=10} and variation {} give {limit=10}.
                HashMap<String,String> hmContentvariationparameters = getContentParametersByContentvariationidAsHashMap(gdRequest, gdSession, thisportalcontentvariation.getContentvariationid());
                HashMap<String,String> hmContentparameters = thisportalcontent.getContentParameters();
                for(Map.Entry<String, String> entry : hmContentparameters.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(key!=null&&!key.equalsIgnoreCase("")) {
                        if(hmContentvariationparameters.containsKey(key)) {
                            //we take the value from the variation

                        }else {
                            //we take the value from the parent content
                            if(value!=null&&!value.equalsIgnoreCase("")) {
                                value = IPortal.replaceToken(gdSession, value);
                                hmContentvariationparameters.put(key, value);
                            }
                        }
                    }
                }

                // This step is skipped if anything in the attribute merge threw, because both
                // merges share one try block.
                thisportalcontentvariation.addContentParameters(hmContentvariationparameters);

            }catch (Exception f) {
                // A failure is logged with the variation id, and the loop continues with the next
                // row, so one broken variation does not stop the list from loading.
                log.error("Merging content values into variation " + thisportalcontentvariation.getContentvariationid() + " failed", f);
            }

            // Authorization is inherited only when the variation defines none and its content
            // defines some. A variation's own requirements are never replaced. The null check
            // keeps this step safe when the merge above failed on a missing content.
            if(thisportalcontent!=null&&!thisportalcontentvariation.hasRequiredAuthorizations()&&thisportalcontent.hasRequiredAuthorizations()) {
                thisportalcontentvariation.setRequiredAuthorizations(thisportalcontent.getRequiredAuthorizations());
            }

            // Every variation row ends up in the list, whether or not the merge succeeded.
            portalcontentvariations.add(thisportalcontentvariation);
        });
        return portalcontentvariations;
    }

    /**
     * Finds the content behind a variation by joining contents to variations and filtering on the
     * portal and the variation id. Only the first matching row is used.
     */
    @Override
    public PortalContent getContentByContentVariationid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontents.all());
        search.addJoin(portalcontents.join_portalcontentvariations());
        search.addFilter(portalcontents.filter_portalid_equal(portalid));
        search.addFilter(portalcontentvariations.filter_contentvariationid_equal(contentvariationid));
        XML xml = search.getSearchRecordsXML("portalcontents", "portalcontent");
        PortalContent thisportalcontent = new PortalContent(gdRequest,gdSession, xml.getFirstChild());
        // Content-level attributes and parameters are attached next. Each lookup sits in its own
        // try block, so a failure in one does not stop the other or the return of the content.
        try {
            thisportalcontent.addContentAttributes(getContentAttributesByContentid(gdRequest, gdSession, thisportalcontent.getContentid()));
        }catch (Exception f) { }


        try {
            thisportalcontent.addContentParameters(getContentParametersByContentid(gdRequest, gdSession, thisportalcontent.getContentid()));
        }catch (Exception f) { }

        return thisportalcontent;
    }

    /**
     * Reads the parameters attached to a content, meaning rows whose related object type is
     * CONTENT and whose related id is the content id. They are returned as a name-to-value map; an
     * empty map means the content has none.
     */
    @Override
    public HashMap<String, String> getContentParametersByContentid(GadgetRequest gdRequest, GadgetSession gdSession, String contentid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentparameters.all());
        search.addFilter(portalcontentparameters.filter_relatedobjecttype_equal("CONTENT"));
        search.addFilter(portalcontentparameters.filter_relatedobjectidid_equal(contentid));
        XML xml = search.getSearchRecordsXML("portalcontentparameters", "portalcontentparameter");
        HashMap<String, String> hmContentParameters = new HashMap<String, String>();
        xml.getElementStream().forEach(p -> {
            XML portalcontentparameter = new XML(p);
            // Rows are keyed by name, so if two rows share a name, the later row in the result
            // overwrites the earlier one in the map.
            hmContentParameters.put(portalcontentparameter.getValue("name"), portalcontentparameter.getValue("value"));
        });

        return hmContentParameters;
    }

    @Override
    public ArrayList<PortalContentParameter> getContentParametersByContentidForUser(GadgetRequest gdRequest, GadgetSession gdSession, String contentid) throws Exception {
        return null;
    }

    /**
     * This mirrors getContentParametersByContentid but reads the attributes table, again limited
     * to related object type CONTENT.
     */
    @Override
    public HashMap<String, String> getContentAttributesByContentid(GadgetRequest gdRequest, GadgetSession gdSession, String contentid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentattributes.all());
        search.addFilter(portalcontentattributes.filter_relatedobjecttype_equal("CONTENT"));
        search.addFilter(portalcontentattributes.filter_relatedobjectidid_equal(contentid));
        XML xml = search.getSearchRecordsXML("portalcontentattributes", "portalcontentattribute");
        HashMap<String, String> hmContentAttributes = new HashMap<String, String>();
        xml.getElementStream().forEach(p -> {
            XML portalcontentattribute = new XML(p);
            // As with parameters, a repeated name keeps only the value of the last row read.
            hmContentAttributes.put(portalcontentattribute.getValue("name"), portalcontentattribute.getValue("value"));
        });

        return hmContentAttributes;
    }

    @Override
    public ArrayList<PortalContentAttribute> getContentAttributesByContentidForUser(GadgetRequest gdRequest, GadgetSession gdSession, String contentid) throws Exception {
        return null;
    }

    /**
     * Lists the items of a navigation container in the relation's sort order. Each item is given
     * an extra "childitemcount" node before it is turned into a PortalNavigationItem.
     */
    @Override
    public ArrayList<PortalNavigationItem> getNavigationItemsByNavigationContainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid) throws Exception {

        String languagesuffix = "";

        if(gdSession.getLanguage()!=null&&!gdSession.getLanguage().equalsIgnoreCase("en")) {
            languagesuffix = "_"+gdSession.getLanguage().toUpperCase();
        }else {
            languagesuffix = "";
        }
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalnavigationitems.all());
        // Joining the container-item relation table lets the search filter on the container id and
        // sort by the relation's order column.
        search.addJoin(portalnavigationitems.join_portalnavigationcontainer_navigationitem_relations());
        search.addFilter(portalnavigationitems.filter_portalid_equal(portalid));
        search.addFilter(portalnavigationcontainer_navigationitem_relations.filter_navigationcontainerid_equal(navigationcontainerid));
        // The ascending order comes from the relation row, not from the item itself, so one item
        // can sit at different positions in different containers.
        search.addSort(portalnavigationcontainer_navigationitem_relations.sort_order_asc());
        XML xml = search.getSearchRecordsXML("navigationitems", "navigationitem");
        ArrayList<PortalNavigationItem> navigationsitems = new ArrayList<PortalNavigationItem>();
        xml.getElementStream().forEach(p -> {
            XML navigationsitem = new XML(p);
            String navigationitemid = navigationsitem.getValue("navigationitemid");
            // This runs one extra count query per item. A container with 20 items therefore costs
            // 21 queries.
            String childitemcount = getChildNavigationcontainerCount(gdRequest, gdSession,navigationitemid);
            // The count is added as a child node of the item's XML so that the item object can
            // read it like any other column.
            navigationsitem.appendNode("childitemcount",childitemcount);


            PortalNavigationItem thisnavigationsitem = new PortalNavigationItem(gdRequest, gdSession, navigationsitem);
            navigationsitems.add(thisnavigationsitem);
        });
        return navigationsitems;
    }

    /**
     * Counts the navigation containers joined to the given item and returns the count as text,
     * exactly as the search yields it.
     */
    private String getChildNavigationcontainerCount(GadgetRequest gdRequest, GadgetSession gdSession, String navigationitemid) {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        // count() takes the place of the usual all() column list, so the search yields a single
        // aggregate instead of rows.
        search.addTable(portalnavigationitems.count());
        search.addJoin(portalnavigationitems.join_portalnavigationcontainers());
        search.addFilter(portalnavigationitems.filter_navigationitemid_equal(navigationitemid));
        // The first argument names the result field; the second is passed to
        // getSearchRecordsString with the query.
        String count = search.getSearchRecordsString("childitemcount","");
        return count;
    }

    /**
     * Both the portal id and the container id must match. The first matching row becomes the
     * container.
     */
    @Override
    public PortalNavigationContainer getNavigationContainerById(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalnavigationcontainers.all());
        search.addFilter(portalnavigationcontainers.filter_portalid_equal(portalid));
        search.addFilter(portalnavigationcontainers.filter_navigationcontainerid_equal(navigationcontainerid));
        XML xml = search.getSearchRecordsXML("navigationcontainers", "navigationcontainer");
        return new PortalNavigationContainer(gdRequest, gdSession, xml.getFirstChild());
    }

    /**
     * Finds the container an item opens by joining containers to items and filtering on the item
     * id within the portal. If several containers match, only the first is used.
     */
    @Override
    public PortalNavigationContainer getChildNavigationContainerByNavigationItemId(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationitemid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalnavigationcontainers.all());
        search.addJoin(portalnavigationcontainers.join_portalnavigationitems());
        search.addFilter(portalnavigationcontainers.filter_portalid_equal(portalid));
        search.addFilter(portalnavigationitems.filter_navigationitemid_equal(navigationitemid));
        XML xml = search.getSearchRecordsXML("navigationcontainers", "navigationcontainer");
        return new PortalNavigationContainer(gdRequest, gdSession, xml.getFirstChild());
    }

    /**
     * Returns true when any row links this user to this container, that is, when the user has a
     * customized copy of the container. These rows are written by
     * addCustomizationToContainerForUser and removed by removeCustomizationFromContainerForUser.
     */
    @Override
    public boolean isContentContainerCustomizedByUser(String portalid, String userid, String contentcontainerid) throws Exception {

        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portaluser_contentcontainer_relations.all());
        search.addFilter(portaluser_contentcontainer_relations.filter_userid_equal(userid));
        search.addFilter(portaluser_contentcontainer_relations.filter_contentcontainerid_equal(contentcontainerid));
        XML xml = search.getSearchRecordsXML("contentcontainers", "contentcontainer");
        // An empty search result, with no nodes, means the container has not been customized. A
        // null result is treated the same way.
        if(xml!=null&&xml.hasNodes()){
            return true;
        }else {
            return false;
        }

    }

    /**
     * Same search and merge as getContentVariationsByContentContainerid, but with relation type
     * CANCONTAIN. It therefore lists the variations that may be added to the container, not those
     * it holds now.
     */
    @Override
    public ArrayList<PortalContentVariation> getContainableContentVariationsByContentContainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentvariations.all());
        search.addJoin(portalcontentvariations.join_portalcontentcontainer_contentvariation_relations());
        search.addFilter(portalcontentvariations.filter_portalid_equal(portalid));
        search.addFilter(portalcontentcontainer_contentvariation_relations.filter_contentcontainerid_equal(contentcontainerid));
        search.addFilter(portalcontentcontainer_contentvariation_relations.filter_type_equal("CANCONTAIN"));
        XML xml = search.getSearchRecordsXML("portalcontentvariations", "portalcontentvariation");
        ArrayList<PortalContentVariation> portalcontentvariations = new ArrayList<PortalContentVariation>();
        // The merge rules are the same as in the CONTAINS loader: variation values win, non-empty
        // content values with tokens replaced fill the gaps, and authorization is inherited only
        // when the variation has none.
        xml.getElementStream().forEach(p -> {
            XML portalcontentvariation = new XML(p);
            PortalContentVariation thisportalcontentvariation = new PortalContentVariation(gdRequest, gdSession,portalcontentvariation);
            PortalContent thisportalcontent = thisportalcontentvariation.getOriginalPortalContent();
            try {

                HashMap<String,String> hmContentvariationattributes = getContentAttributesByContentvariationidAsHashMap(gdRequest, gdSession, thisportalcontentvariation.getContentvariationid());
                HashMap<String,String> hmContentattributes = thisportalcontent.getContentAttributes();
                for(Map.Entry<String, String> entry : hmContentattributes.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(key!=null&&!key.equalsIgnoreCase("")) {
                        if(hmContentvariationattributes.containsKey(key)) {
                            //do nothing as we take the value from the variation

                        }else {
                            //we take the value from the variation parent content
                            if(value!=null&&!value.equalsIgnoreCase("")) {
                                value = IPortal.replaceToken(gdSession, value);
                                hmContentvariationattributes.put(key, value);
                            }
                        }
                    }
                }

                thisportalcontentvariation.addContentAttributes(hmContentvariationattributes);


                HashMap<String,String> hmContentvariationparameters = getContentParametersByContentvariationidAsHashMap(gdRequest, gdSession, thisportalcontentvariation.getContentvariationid());
                HashMap<String,String> hmContentparameters = thisportalcontent.getContentParameters();
                for(Map.Entry<String, String> entry : hmContentparameters.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(key!=null&&!key.equalsIgnoreCase("")) {
                        if(hmContentvariationparameters.containsKey(key)) {
                            //we take the value from the variation

                        }else {
                            //we take the value from the parent content
                            if(value!=null&&!value.equalsIgnoreCase("")) {
                                value = IPortal.replaceToken(gdSession, value);
                                hmContentvariationparameters.put(key, value);
                            }
                        }
                    }
                }
                thisportalcontentvariation.addContentParameters(hmContentvariationparameters);

            }catch (Exception f) {
                log.error("Merging content values into variation " + thisportalcontentvariation.getContentvariationid() + " failed", f);
            }

            if(thisportalcontent!=null&&!thisportalcontentvariation.hasRequiredAuthorizations()&&thisportalcontent.hasRequiredAuthorizations()) {
                thisportalcontentvariation.setRequiredAuthorizations(thisportalcontent.getRequiredAuthorizations());
            }

            portalcontentvariations.add(thisportalcontentvariation);
        });
        return portalcontentvariations;
    }

    /**
     * Gives the current user their own references to everything the container currently holds. For
     * each CONTAINS variation, a USES relation is written that links the user, the variation and
     * the container.
     */
    @Override
    public Boolean cloneContentVariationsForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {

        // The session must hold a PortalUser under "portaluser". A missing entry leads to a
        // NullPointerException on the next line, and a value of another type fails the cast.
        PortalUser currentportaluser = (PortalUser) gdSession.getParameterFromSession("portaluser");
        String userid = currentportaluser.getUserid();

        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentvariations.all());
        search.addJoin(portalcontentvariations.join_portalcontentcontainer_contentvariation_relations());
        search.addFilter(portalcontentvariations.filter_portalid_equal(portalid));
        search.addFilter(portalcontentcontainer_contentvariation_relations.filter_contentcontainerid_equal(contentcontainerid));
        // The source set is the shared CONTAINS list for the container, not anything the user
        // already has, so calling this twice writes the relations twice unless the table prevents
        // it.
        search.addFilter(portalcontentcontainer_contentvariation_relations.filter_type_equal("CONTAINS"));
        XML xml = search.getSearchRecordsXML("portalcontentvariations", "portalcontentvariation");
        xml.getElementStream().forEach(p -> {
            XML portalcontentvariation = new XML(p);
            String contentvariationid = portalcontentvariation.getValue("contentvariationid");
            String contentcontainerorder = portalcontentvariation.getValue("order");

            DatabaseAction create = new DatabaseAction(systemdb);
            // Each insert uses a fresh DatabaseAction on the same Database, so the insert does not
            // disturb the search action that is still being streamed.
            DBResponse dbresponse = portaluser_contentvariation_relations.insert(create, userid, contentvariationid, contentcontainerid, "USES");
            if (dbresponse.wasSuccess()) {
            }

        });
        return true;
    }

    /**
     * Undoes a user's customization of a container in a fixed order. First all USES relations for
     * the user and container are deleted. Then each variation the user CREATED there is deleted
     * together with its attributes and parameters. Last, the CREATED relations themselves are
     * deleted.
     */
    @Override
    public Boolean removeContentVariationsFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {
        PortalUser currentportaluser = (PortalUser) gdSession.getParameterFromSession("portaluser");
        String userid = currentportaluser.getUserid();

        //first: remove the relations to all contentvariations for the user (type USES)
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        // The USES rows only point at shared variations, so deleting them removes nothing but the
        // user's reference.
        DatabaseAction deleteUses = new DatabaseAction(systemdb);
        deleteUses.addTable(portaluser_contentvariation_relations.all());
        deleteUses.addFilter(portaluser_contentvariation_relations.filter_userid_equal(userid));
        deleteUses.addFilter(portaluser_contentvariation_relations.filter_contentcontainerid_equal(contentcontainerid));
        deleteUses.addFilter(portaluser_contentvariation_relations.filter_type_equal("USES"));
        // The result of this delete is not checked; only the final delete decides the return
        // value.
        deleteUses.deleteRecord();

        //now search for variations created by the user
        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portaluser_contentvariation_relations.all());
        search.addFilter(portaluser_contentvariation_relations.filter_userid_equal(userid));
        search.addFilter(portaluser_contentvariation_relations.filter_contentcontainerid_equal(contentcontainerid));
        search.addFilter(portaluser_contentvariation_relations.filter_type_equal("CREATED"));
        // The CREATED relations are read before anything is deleted, because they are the only
        // source of the ids of the user's own variations.
        XML xml = search.getSearchRecordsXML("relations", "relation");
        xml.getElementStream().forEach(p -> {
            XML relation = new XML(p);
            String contentvariationid = relation.getValue("contentvariationid");

            //now delete all other stuff about that contentvariation
            DatabaseAction delete2 = new DatabaseAction(systemdb);
            delete2.addTable(portalcontentattributes.all());
            delete2.addFilter(portalcontentattributes.filter_relatedobjectidid_equal(contentvariationid));
            delete2.addFilter(portalcontentattributes.filter_relatedobjecttype_equal("CONTENTVARIATION"));
            delete2.deleteRecord();

            DatabaseAction delete3 = new DatabaseAction(systemdb);
            delete3.addTable(portalcontentparameters.all());
            delete3.addFilter(portalcontentparameters.filter_relatedobjectidid_equal(contentvariationid));
            delete3.addFilter(portalcontentparameters.filter_relatedobjecttype_equal("CONTENTVARIATION"));
            delete3.deleteRecord();

            //finally delete the variation itself
            DatabaseAction delete4 = new DatabaseAction(systemdb);
            // The variation row is deleted last within each iteration, once nothing else points at
            // it by id.
            delete4.addTable(portalcontentvariations.all());
            delete4.addFilter(portalcontentvariations.filter_contentvariationid_equal(contentvariationid));
            delete4.deleteRecord();

        });

        // Reuses the search action's filters (this user, this container, type CREATED) to delete
        // the relation rows. This happens only after the loop has used them, and its result
        // becomes the method's return value.
        Boolean success = search.deleteRecord();
        return success;
    }

    /**
     * Deletes every customization row for this user and container. Afterwards
     * isContentContainerCustomizedByUser returns false for them.
     */
    @Override
    public Boolean removeCustomizationFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {
        PortalUser currentportaluser = (PortalUser) gdSession.getParameterFromSession("portaluser");
        String userid = currentportaluser.getUserid();
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        // The portal id is not among the filters; the container id and the user id alone select
        // the rows to delete.
        DatabaseAction delete = new DatabaseAction(systemdb);
        delete.addTable(portaluser_contentcontainer_relations.all());
        delete.addFilter(portaluser_contentcontainer_relations.filter_contentcontainerid_equal(contentcontainerid));
        delete.addFilter(portaluser_contentcontainer_relations.filter_userid_equal(userid));
        Boolean success = delete.deleteRecord();
        return  success;
    }

    /**
     * Marks the container as customized for the current user by inserting a user-container
     * relation row.
     */
    @Override
    public Boolean addCustomizationToContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {
        PortalUser currentportaluser = (PortalUser) gdSession.getParameterFromSession("portaluser");
        String userid = currentportaluser.getUserid();

        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction create = new DatabaseAction(systemdb);
        // The insert response is checked, but it does not change the result; the method returns
        // true whenever the insert call does not throw.
        DBResponse dbresponse = portaluser_contentcontainer_relations.insert(create, userid, contentcontainerid);
        if (dbresponse.wasSuccess()) {
        }
        return true;
    }

    /**
     * Lists the variations linked to the current user through the user-variation relation table,
     * completed with the same content merge as the container loaders.
     */
    @Override
    public ArrayList<PortalContentVariation> getContentVariationsByContentContaineridForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid) throws Exception {

        PortalUser currentportaluser = (PortalUser) gdSession.getParameterFromSession("portaluser");
        String userid = currentportaluser.getUserid();

        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentvariations.all());
        // Here the join goes to the user-variation relation table instead of the container
        // relation, so the user's rows decide which variations are returned.
        search.addJoin(portalcontentvariations.join_portaluser_contentvariation_relations());
        search.addFilter(portalcontentvariations.filter_portalid_equal(portalid));
        // The rows are narrowed by the portal id and the user id.
        search.addFilter(portaluser_contentvariation_relations.filter_userid_equal(userid));
        XML xml = search.getSearchRecordsXML("portalcontentvariations", "portalcontentvariation");
        ArrayList<PortalContentVariation> portalcontentvariations = new ArrayList<PortalContentVariation>();
        xml.getElementStream().forEach(p -> {
            XML portalcontentvariation = new XML(p);
            PortalContentVariation thisportalcontentvariation = new PortalContentVariation(gdRequest, gdSession,portalcontentvariation);
            // From this point the merge matches the other two loaders: the variation's own
            // attributes and parameters win, and empty content values are never copied.
            PortalContent thisportalcontent = thisportalcontentvariation.getOriginalPortalContent();
            try {

                HashMap<String,String> hmContentvariationattributes = getContentAttributesByContentvariationidAsHashMap(gdRequest, gdSession, thisportalcontentvariation.getContentvariationid());
                HashMap<String,String> hmContentattributes = thisportalcontent.getContentAttributes();
                for(Map.Entry<String, String> entry : hmContentattributes.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(key!=null&&!key.equalsIgnoreCase("")) {
                        if(hmContentvariationattributes.containsKey(key)) {
                            //do nothing as we take the value from the variation

                        }else {
                            //we take the value from the variation parent content
                            if(value!=null&&!value.equalsIgnoreCase("")) {
                                value = IPortal.replaceToken(gdSession, value);
                                hmContentvariationattributes.put(key, value);
                            }
                        }
                    }
                }

                thisportalcontentvariation.addContentAttributes(hmContentvariationattributes);


                HashMap<String,String> hmContentvariationparameters = getContentParametersByContentvariationidAsHashMap(gdRequest, gdSession, thisportalcontentvariation.getContentvariationid());
                HashMap<String,String> hmContentparameters = thisportalcontent.getContentParameters();
                for(Map.Entry<String, String> entry : hmContentparameters.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(key!=null&&!key.equalsIgnoreCase("")) {
                        if(hmContentvariationparameters.containsKey(key)) {
                            //we take the value from the variation

                        }else {
                            //we take the value from the parent content
                            if(value!=null&&!value.equalsIgnoreCase("")) {
                                value = IPortal.replaceToken(gdSession, value);
                                hmContentvariationparameters.put(key, value);
                            }
                        }
                    }
                }
                thisportalcontentvariation.addContentParameters(hmContentvariationparameters);

            }catch (Exception f) {
                log.error("Merging content values into variation " + thisportalcontentvariation.getContentvariationid() + " failed", f);
            }

            if(thisportalcontent!=null&&!thisportalcontentvariation.hasRequiredAuthorizations()&&thisportalcontent.hasRequiredAuthorizations()) {
                thisportalcontentvariation.setRequiredAuthorizations(thisportalcontent.getRequiredAuthorizations());
            }

            portalcontentvariations.add(thisportalcontentvariation);
        });
        return portalcontentvariations;

    }

    /**
     * Creates a user-owned copy of an existing variation. The source's content id and name are
     * read, a new variation row is inserted with them, and a CREATED relation is written that ties
     * the new id to the user and the container. The new id is returned, or null if the variation
     * insert fails.
     */
    @Override
    public String addNewContentVariationToContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid, String contentvariationid) throws Exception {
        PortalUser currentportaluser = (PortalUser) gdSession.getParameterFromSession("portaluser");
        String userid = currentportaluser.getUserid();

        //check what the content of the variation is
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentvariations.all());
        search.addFilter(portalcontentvariations.filter_contentvariationid_equal(contentvariationid));
        XML xml = search.getSearchRecordsXML("portalcontentvariations", "portalcontentvariation");
        // The source variation is looked up by id alone, without the portal filter, and only its
        // first row is read.
        XML xmlContentVariation = xml.getFirstChild();
        String contentid = xmlContentVariation.getValue("contentid");
        String name = xmlContentVariation.getValue("name");

        DatabaseAction save = new DatabaseAction(systemdb);
        // The new row carries only the portal, content and name. The source's attributes and
        // parameters are not copied here; createPortalContentAttribute and
        // createPortalContentParameter add values one key at a time for a variation id.
        DBResponse dbresponse = portalcontentvariations.insert(save,portalid,contentid,name);
        if(dbresponse.wasSuccess()) {
            // The generated id comes from the insert response, so the relation below can only be
            // written after a successful insert.
            String newcontentvariationid = dbresponse.getId();

            DatabaseAction save2 = new DatabaseAction(systemdb);
            // The CREATED type is what removeContentVariationFromContainerForUser and
            // removeContentVariationsFromContainerForUser look for to decide that the variation
            // row itself may be deleted. The outcome of this insert does not change the returned
            // id.
            dbresponse = portaluser_contentvariation_relations.insert(save2,userid, newcontentvariationid, contentcontainerid, "CREATED");
            return newcontentvariationid;
        }else {
            return null;
        }
    }

    /**
     * Looks up a single variation by portal and id. Unlike most lookups here, it returns null when
     * nothing matches, instead of building an object from the first child.
     */
    @Override
    public PortalContentVariation getContentVariationById(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse, String portalid, String contentvariationid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentvariations.all());
        search.addFilter(portalcontentvariations.filter_portalid_equal(portalid));
        search.addFilter(portalcontentvariations.filter_contentvariationid_equal(contentvariationid));
        XML xml = search.getSearchRecordsXML("portalcontentvariations", "portalcontentvariation");
        // The object is built only when the result has nodes. A null result or an empty one both
        // lead to null.
        if(xml!=null&&xml.hasNodes()) {
            PortalContentVariation thisportalcontentvariation = new PortalContentVariation(gdRequest,gdSession, xml.getFirstChild());
            return thisportalcontentvariation;
        }else {
            return null;
        }
    }

    /**
     * Adds one attribute row for a variation, with related object type CONTENTVARIATION. This is
     * the same type that getContentAttributesByContentvariationidAsHashMap and the merge read.
     */
    @Override
    public Boolean createPortalContentAttribute(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String name, String value) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction save = new DatabaseAction(systemdb);
        // The result is the insert response's success flag, so a failed insert shows up as false
        // rather than as an exception.
        DBResponse dbresponse = portalcontentattributes.insert(save,name,value,"CONTENTVARIATION",contentvariationid);
        return dbresponse.wasSuccess();
    }

    /**
     * This works like createPortalContentAttribute but writes to the parameters table, so the row
     * appears in getContentParametersByContentvariationidAsHashMap.
     */
    @Override
    public Boolean createPortalContentParameter(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String name, String value) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction save = new DatabaseAction(systemdb);
        DBResponse dbresponse = portalcontentparameters.insert(save,name,value,"CONTENTVARIATION",contentvariationid);
        return dbresponse.wasSuccess();
    }

    /**
     * Removes one variation from the user's view of a container. The USES relation is always
     * deleted. If the user CREATED that variation in that container, the variation's attributes
     * and parameters, the variation row and the CREATED relation are deleted as well.
     */
    @Override
    public Boolean removeContentVariationFromContainerForUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid, String contentvariationid) throws Exception {

        PortalUser currentportaluser = (PortalUser) gdSession.getParameterFromSession("portaluser");
        String userid = currentportaluser.getUserid();
        // Example: for a variation the user only uses, the method returns the result of the USES
        // delete. For one the user created, that result is overwritten by the result of the final
        // relation delete.
        Boolean success = true;

        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction delete = new DatabaseAction(systemdb);
        delete.addTable(portaluser_contentvariation_relations.all());
        delete.addFilter(portaluser_contentvariation_relations.filter_contentvariationid_equal(contentvariationid));
        delete.addFilter(portaluser_contentvariation_relations.filter_userid_equal(userid));
        delete.addFilter(portaluser_contentvariation_relations.filter_contentcontainerid_equal(contentcontainerid));
        delete.addFilter(portaluser_contentvariation_relations.filter_type_equal("USES"));
        // A USES row and a CREATED row can both exist for the same user, variation and container,
        // so deleting the USES row says nothing about ownership. Ownership is checked separately
        // below.
        success = delete.deleteRecord();

        //check if user has created that variation and delete it if that's the case
        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portaluser_contentvariation_relations.all());
        search.addFilter(portaluser_contentvariation_relations.filter_contentvariationid_equal(contentvariationid));
        search.addFilter(portaluser_contentvariation_relations.filter_userid_equal(userid));
        search.addFilter(portaluser_contentvariation_relations.filter_contentcontainerid_equal(contentcontainerid));
        search.addFilter(portaluser_contentvariation_relations.filter_type_equal("CREATED"));
        XML xml = search.getSearchRecordsXML("relations", "relation");
        // The deletes below run only when the search returned a relation and its first element has
        // child nodes.
        if(xml!=null&&xml.getFirstChild().hasNodes()) {
            //delete the contettvariationattribues
            DatabaseAction delete2 = new DatabaseAction(systemdb);
            // Attributes and parameters are deleted before the variation, matching the order in
            // removeContentVariationsFromContainerForUser.
            delete2.addTable(portalcontentattributes.all());
            delete2.addFilter(portalcontentattributes.filter_relatedobjectidid_equal(contentvariationid));
            delete2.addFilter(portalcontentattributes.filter_relatedobjecttype_equal("CONTENTVARIATION"));
            delete2.deleteRecord();

            //delete the contentvariationparameters
            DatabaseAction delete3 = new DatabaseAction(systemdb);
            delete3.addTable(portalcontentparameters.all());
            delete3.addFilter(portalcontentparameters.filter_relatedobjectidid_equal(contentvariationid));
            delete3.addFilter(portalcontentparameters.filter_relatedobjecttype_equal("CONTENTVARIATION"));
            delete3.deleteRecord();

            //delete the contentvariation itself
            DatabaseAction delete4 = new DatabaseAction(systemdb);
            // After the variation row is deleted, the search action's own filters are reused to
            // delete the CREATED relation, whose result becomes the return value.
            delete4.addTable(portalcontentvariations.all());
            delete4.addFilter(portalcontentvariations.filter_contentvariationid_equal(contentvariationid));
            delete4.deleteRecord();

            //now delete the realation between this contentvariation and the user (yes we need to have it separately)
            success = search.deleteRecord();

        }


        // Returns the result of the last delete that ran.
        return success;
    }

    /**
     * Returns true when the current user has a CREATED relation to the variation within the
     * portal, that is, when the variation is the user's own copy rather than a shared one.
     */
    @Override
    public Boolean isContentVariationCustomizedByUser(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentcontainerid, String contentvariationid) throws Exception {
        PortalUser currentportaluser = (PortalUser) gdSession.getParameterFromSession("portaluser");
        String userid = currentportaluser.getUserid();

        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();

        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentvariations.all());
        search.addJoin(portalcontentvariations.join_portaluser_contentvariation_relations());
        search.addFilter(portalcontentvariations.filter_portalid_equal(portalid));
        search.addFilter(portaluser_contentvariation_relations.filter_contentvariationid_equal(contentvariationid));
        search.addFilter(portaluser_contentvariation_relations.filter_userid_equal(userid));
        // Only CREATED rows count. A variation the user merely USES is reported as not customized.
        search.addFilter(portaluser_contentvariation_relations.filter_type_equal("CREATED"));
        XML xml = search.getSearchRecordsXML("relations", "relation");
        // Any node in the result means true; a null or empty result means false.
        if(xml!=null&&xml.hasNodes()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Updates the value of an existing attribute of a variation, matched by related object type
     * CONTENTVARIATION, the variation id and the attribute name. The result is whatever
     * modifyRecord reports.
     */
    @Override
    public Boolean setPortalContentAttribute(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String key, String value) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction modify = new DatabaseAction(systemdb);
        modify.addTable(portalcontentattributes.all());
        modify.addFilter(portalcontentattributes.filter_relatedobjecttype_equal("CONTENTVARIATION"));
        modify.addFilter(portalcontentattributes.filter_relatedobjectidid_equal(contentvariationid));
        // Filtering on the name as well as the variation id limits the update to the one key.
        // Without that filter, every attribute of the variation would get the same value.
        modify.addFilter(portalcontentattributes.filter_name_equal(key));
        Record record = new Record();
        record.addData(portalcontentattributes.field_value, value);
        // Only matching rows are updated. A key with no row is not created here;
        // createPortalContentAttribute adds it.
        Boolean success = modify.modifyRecord(record);
        return success;
    }

    /**
     * This is the parameter counterpart of setPortalContentAttribute, with the same filters on
     * related object type, variation id and name, applied to the parameters table.
     */
    @Override
    public Boolean setPortalContentParameter(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String contentvariationid, String key, String value) throws Exception {

        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction modify = new DatabaseAction(systemdb);
        modify.addTable(portalcontentparameters.all());
        modify.addFilter(portalcontentparameters.filter_relatedobjecttype_equal("CONTENTVARIATION"));
        modify.addFilter(portalcontentparameters.filter_relatedobjectidid_equal(contentvariationid));
        modify.addFilter(portalcontentparameters.filter_name_equal(key));
        Record record = new Record();
        record.addData(portalcontentparameters.field_value, value);
        Boolean success = modify.modifyRecord(record);
        return success;

    }

    /**
     * Reads a variation's own attributes, with related object type CONTENTVARIATION, into a
     * name-to-value map. The three variation loaders use this map as the base that content values
     * may only add to.
     */
    @Override
    public HashMap<String, String> getContentAttributesByContentvariationidAsHashMap(GadgetRequest gdRequest, GadgetSession gdSession, String contentvariationid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentattributes.all());
        search.addFilter(portalcontentattributes.filter_relatedobjecttype_equal("CONTENTVARIATION"));
        search.addFilter(portalcontentattributes.filter_relatedobjectidid_equal(contentvariationid));
        XML xml = search.getSearchRecordsXML("portalcontentattributes", "portalcontentattribute");
        HashMap<String, String> hmContentAttributes = new HashMap<String, String>();
        xml.getElementStream().forEach(p -> {
            XML portalcontentattribute = new XML(p);
            // A repeated name keeps the value of the last row read. A variation with no attributes
            // gives an empty map, so every non-empty content attribute is then inherited.
            hmContentAttributes.put(portalcontentattribute.getValue("name"), portalcontentattribute.getValue("value"));
        });
        return hmContentAttributes;
    }

    /**
     * This is the parameter counterpart of the attribute map: it reads rows with related object
     * type CONTENTVARIATION for the variation id into a map keyed by parameter name.
     */
    @Override
    public HashMap<String, String> getContentParametersByContentvariationidAsHashMap(GadgetRequest gdRequest, GadgetSession gdSession, String contentvariationid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalcontentparameters.all());
        search.addFilter(portalcontentparameters.filter_relatedobjecttype_equal("CONTENTVARIATION"));
        search.addFilter(portalcontentparameters.filter_relatedobjectidid_equal(contentvariationid));
        XML xml = search.getSearchRecordsXML("portalcontentparameters", "portalcontentparameter");
        HashMap<String, String> hmContentParameters = new HashMap<String, String>();
        xml.getElementStream().forEach(p -> {
            XML portalcontentparameter = new XML(p);
            hmContentParameters.put(portalcontentparameter.getValue("name"), portalcontentparameter.getValue("value"));
        });
        return hmContentParameters;
    }

    /**
     * Finds every item of a "page" type that points at the page, then climbs from each item: item
     * to its first parent container, container to the "container"-type item that opens it, and so
     * on. The method returns true as soon as a visited container equals the given one. Example:
     * page P sits in item I1, whose parent is container C2. C2 is opened by item I2, whose parent
     * is C1. For navigationcontainerid C1 the result is true after two steps.
     */
    @Override
    public boolean hasSubPage(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid, String pageid) throws Exception {

        //checks whether the page is placed somewhere below the given navigation container
        //this method does not return all subpages under a certain containerid

        Boolean found = false;
        //search all possible parent navigationitems for a pageid
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        // The type filter is a prefix match, so any type starting with "page" counts as a page
        // placement.
        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalnavigationitems.all());
        search.addFilter(portalnavigationitems.filter_portalid_equal(portalid));
        search.addFilter(portalnavigationitems.filter_type_startswith("page"));
        search.addFilter(portalnavigationitems.filter_relatedobjectid_equal(pageid));
        // A page can be placed under several items, and each one starts its own upward walk.
        String[] pageparentitems = search.getSearchRecordsArray("navigationitemid");

        // Once found is true, the while condition stops any further climbing, so the remaining
        // items are passed over without queries.
        for (int i = 0; i < pageparentitems.length; i++) {
            String itemid = pageparentitems[i];
            Boolean ontop = false;

            //for each descendant item search his parent containers
            while (ontop == false && found == false) {
                // Example: if item I1 sits in containers C2 and C5, only C2, the first id
                // returned, is followed.
                String[] parentnavigationcontainerids = getParentNavigationContainerByNavigationItemId(gdRequest, gdSession, portalid, itemid);
                // An item with no parent container is at the top of the tree, and the walk for
                // this item ends without a match.
                if (parentnavigationcontainerids.length == 0) {
                    //we have reached the top of the tree so let's stop
                    ontop = true;
                    break;
                }
                // The container id is compared without regard to case.
                String parentnavigationcontainerid = parentnavigationcontainerids[0];
                //if we find that the navigationcontainerid is one of our parents, we have found
                if (parentnavigationcontainerid.equalsIgnoreCase(navigationcontainerid)) {
                    // The break leaves the while loop. The for loop still steps through its
                    // remaining items, but does no work for them.
                    found = true;
                    break;
                }
                //now search upwards to the parent navigation item
                String parentnavigationitem = getParentNavigationitemByNavigationcontainerid(gdRequest, gdSession, portalid, parentnavigationcontainerid);
                // A container that no "container"-type item opens is a root, so the walk ends.
                // Otherwise the walk continues with that item as the new starting point.
                if (parentnavigationitem == null || parentnavigationitem.equalsIgnoreCase("")) {
                    //we have reached the top of the tree so let's stop
                    break;
                } else {
                    //and repeat all search steps from the beginning
                    itemid = parentnavigationitem;
                }

            }
        }
        // false means that no walk from any placement of the page reached the given container.
        return found;
    }

    /**
     * Returns the ids of all containers that hold the item, taken from the container-item relation
     * joined to containers. An item in no container gives an empty array. hasSubPage only checks
     * the length of this array and uses its first element.
     */
    public String[] getParentNavigationContainerByNavigationItemId(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationitemid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalnavigationcontainer_navigationitem_relations.all());
        search.addJoin(portalnavigationcontainer_navigationitem_relations.join_portalnavigationcontainers());
        search.addFilter(portalnavigationcontainer_navigationitem_relations.filter_navigationitemid_equal(navigationitemid));
        // Only the navigationcontainerid column is returned, one array entry per relation row.
        String[] items = search.getSearchRecordsArray("navigationcontainerid");
        return items;
    }

    /**
     * Returns the id of the first "container"-type item in the portal whose child container is the
     * given one, or null if there is none. hasSubPage treats null as the top of the tree.
     */
    public String getParentNavigationitemByNavigationcontainerid(GadgetRequest gdRequest, GadgetSession gdSession, String portalid, String navigationcontainerid) throws Exception {
        Database systemdb = (Database) Portal.portaldatabase.getSystemdb();
        DatabaseAction search = new DatabaseAction(systemdb);
        search.addTable(portalnavigationitems.all());
        search.addFilter(portalnavigationitems.filter_portalid_equal(portalid));
        search.addFilter(portalnavigationitems.filter_childnavigationcontainerid_equal(navigationcontainerid));
        // The prefix match on "container" keeps page items out, because only container items open
        // a child container.
        search.addFilter(portalnavigationitems.filter_type_startswith("container"));
        String[] items = search.getSearchRecordsArray("navigationitemid");
        // A null array and an empty array are treated alike and both give null, so callers need
        // only one check.
        if (items != null && items.length > 0) {
            return items[0];
        } else {
            return null;
        }
    }

    @Override
    public void setPortalVersion(String portalid, String version) throws Exception {

    }


}
