package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACParameters;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystemDataHelper;
import de.melvinia.plugin.daccord.Datafile;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Gadget page handlers. Each public method takes the request, the session and the response, reads
 * the DACSession stored under "dacsession", and writes its result or error into the response.
 */
public class command
implements GadgetPage {

 /**
  * getAccountAppBusinessRespSummaryForDashboard
  *
  * <PRE>
  * Usage:  getAccountAppBusinessRespSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getAccountAppBusinessRespSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession            = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction        = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    String             personglobaluniqueid = dacsession.personglobaluniqueid();
    // The summary is limited to the logged-in person's globaluniqueid.
    XML                xmlAccountSummaryForDashboard = dacaction.getAccountsAccountDataHelper().getAccountAppBusinessRespSummaryForDashboard(personglobaluniqueid);
    gdResponse.appendXML(xmlAccountSummaryForDashboard);
  }

 /**
  * getPermissionSummaryForDashboard
  *
  * <PRE>
  * Usage:  getPermissionSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getPermissionSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession             = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction        = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    // Unlike the other dashboard summaries, this one takes no person id.
    XML                xmlPermissionSummaryForDashboard = dacaction.getAccountsSecurityObjectDataHelper().getPermissionSummaryForDashboard();
    gdResponse.appendXML(xmlPermissionSummaryForDashboard);
  }

 /**
  * getPermissionResponsibleSummaryForDashboard
  *
  * <PRE>
  * Usage:  getPermissionResponsibleSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getPermissionResponsibleSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession             = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction        = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    String             personglobaluniqueid   = dacsession.personglobaluniqueid();
    XML                xmlPermissionSummaryForDashboard = dacaction.getAccountsSecurityObjectDataHelper().getPermissionResponsibleSummaryForDashboard(personglobaluniqueid);
    gdResponse.appendXML(xmlPermissionSummaryForDashboard);
  }

 /**
  * getPermissionAppRespSummaryForDashboard
  *
  * <PRE>
  * Usage:  getPermissionAppRespSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getPermissionAppRespSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession             = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction              = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    String             personglobaluniqueid   = dacsession.personglobaluniqueid();
    XML                xmlPermissionSummaryForDashboard = dacaction.getAccountsSecurityObjectDataHelper().getPermissionAppRespSummaryForDashboard(personglobaluniqueid);
    gdResponse.appendXML(xmlPermissionSummaryForDashboard);
  }

 /**
  * getPermissionAppBusinessRespSummaryForDashboard
  *
  * <PRE>
  * Usage:  getPermissionAppBusinessRespSummaryForDashboard()
  * </PRE>
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  * @throws DACException if an error occurs
  */
  public void getPermissionAppBusinessRespSummaryForDashboard(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
  throws DACException {
    DACSession         dacsession             = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionAccounts  dacaction        = new DACActionAccounts(dacsession);
    gdRequest.log.info("...[running]");
    String             personglobaluniqueid   = dacsession.personglobaluniqueid();
    XML                xmlPermissionSummaryForDashboard = dacaction.getAccountsSecurityObjectDataHelper().getPermissionAppBusinessRespSummaryForDashboard(personglobaluniqueid);
    gdResponse.appendXML(xmlPermissionSummaryForDashboard);
  }

 /**
  * getConnector
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getConnector(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    // The common defaults come first, then loglevel and workpath are appended.
    defaultmethod(gdRequest, gdSession, gdResponse);
    gdResponse.appendNode("loglevel", "INFO");        // default loglevel: INFO
    String platform = gdRequest.getParameter("platform");
    // The platform match ignores case. A missing or unknown platform gets the Windows working
    // directory.
    if (platform != null && (platform.equalsIgnoreCase("linux") || platform.equalsIgnoreCase("container"))) {
      gdResponse.appendNode("workpath", "/var/opt/GuH");   // default working directory for linux/container
    } else {
      gdResponse.appendNode("workpath", "C:\\");        // default working directory for windows
    }
  }

 /**
  * getConnectors
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getConnectors(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession dacsession =(DACSession) gdSession.getParameterFromSession("dacsession");
    String connectorname = gdRequest.getParameter("connectorname");
    XML xml = null;
    try {
      xml = DACConnector.getConnectors(dacsession,connectorname);
    } catch (DACSessionException e) {
      e.printStackTrace();
    }
    gdResponse.appendXML(xml);
  }

 /**
  * createSystem
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void createSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String actioninitiatoruniqueid  = "";
    String actioninitiatorname      = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype= "";
    // The initiator is the logged-in person if the session has a person id, otherwise the user
    // account. If neither is present, all four initiator values stay empty.
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname      = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Person";
    }
    else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname      = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Account";
    }
    else {
      actioninitiatorname = "";
    }
    // A name that is only "," or ", " counts as no name and is blanked.
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    gdRequest.log.info("actioninitiatoruniqueid: "+ actioninitiatoruniqueid) ;
    gdRequest.log.info("actioninitiatorname: "+ actioninitiatorname) ;
    Boolean            success           = false;
    String             message           = "";
    String             systemname        = gdRequest.getParameter("systemname");
    gdRequest.log.info("...systemname: "+ systemname);
    String             description       = gdRequest.getParameter("description");
    gdRequest.log.info("...description: "+ description);
    try {
      DACAction  action             = new DACAction(dacsession);
      XML xmlSystem = action.getSystem(null, null, systemname);
      // A system with the same name already present stops creation with ERROR_SYSTEM_EXISTS, and
      // nothing is written.
      if (xmlSystem != null && xmlSystem.hasNodes()) {
        message = "ERROR_SYSTEM_EXISTS";
      }
      else {
        gdRequest.log.info("...creating new System with name: "+ systemname);
        DACParameters dacparameters  = new DACParameters("");
        dacparameters.add("systemname", systemname);
        // The system type is always "accounts" here. The template variant takes the type from the
        // request instead.
        xmlSystem = action.createSystem(null, "System:Application", systemname, description, "accounts", "", dacparameters, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
        success = true;
      }
    }
    catch (Exception e) {
      // Any exception from the lookup or the create is reported only as ERROR_SYSTEM_CREATE.
      message = "ERROR_SYSTEM_CREATE";
    }
    if (success) {
      // ... response for success
      gdResponse.setSuccess("SUCCESS_SYSTEM_CREATE");
    }
    else {
      // ... response for error
      gdResponse.setError(message);
    }
  }

 /**
  * createSystemFromTemplate
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void createSystemFromTemplate(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String actioninitiatoruniqueid  = "";
    String actioninitiatorname      = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype= "";
    // The initiator is resolved the same way as in createSystem: the person is preferred over the
    // account.
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname      = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Person";
    }
    else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname      = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Account";
    }
    else {
      actioninitiatorname = "";
    }
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    gdRequest.log.info("actioninitiatoruniqueid: "+ actioninitiatoruniqueid) ;
    gdRequest.log.info("actioninitiatorname: "+ actioninitiatorname) ;
    Boolean            success           = false;
    String             message           = "";
    String             systemname        = gdRequest.getParameter("systemname");
    gdRequest.log.info("...systemname: "+ systemname);
    String             description       = gdRequest.getParameter("description");
    gdRequest.log.info("...description: "+ description);
    String             templateid        = gdRequest.getParameter("templateid");
    gdRequest.log.info("...templateid: "+ templateid);
    String             systemtypeid      = gdRequest.getParameter("systemtypeid");
    gdRequest.log.info("...systemtypeid: "+ systemtypeid);
    String             collectorengineid = gdRequest.getParameter("collectorengineid");
    gdRequest.log.info("...collectorengineid: "+ collectorengineid);
    String             connectorid       = gdRequest.getParameter("connectorid");
    gdRequest.log.info("...connectorid: "+ connectorid);
    String             schedule          = gdRequest.getParameter("schedule");
    gdRequest.log.info("...schedule: "+ schedule);
    // A schedule of five zeros is stored as an empty schedule, both in the system parameters and
    // in the collector parameters.
    if (schedule.equalsIgnoreCase("0 0 0 0 0")) {
      schedule = "";
    }
    String             systemid          = "";
    try {
      DACAction  action      = new DACAction(dacsession);
      XML xmlSystem = action.getSystem(null, null, systemname);
      if (xmlSystem != null && xmlSystem.hasNodes()) {
        message = "ERROR_SYSTEM_EXISTS";
      }
      else {
        DACParameters dacparameters  = new DACParameters("");
        dacparameters.add("systemname", systemname);
        dacparameters.add("schedule",   schedule);
        gdRequest.log.info("...creating new System with name: "+ systemname);
        xmlSystem = action.createSystem(null, "System:Application", systemname, description, systemtypeid, "", dacparameters, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
        gdRequest.log.info("...created System: "+ xmlSystem.getFirstChild());
        // The new systemid is read from the first child of the create result. Every later step,
        // and the rollback, depends on this value.
        systemid = xmlSystem.getFirstChild().getValue("systemid");
        gdRequest.log.info("...created systemid: "+ systemid);
        Map<String, Object> mParameters = new HashMap<String, Object>();
        mParameters.put("collectorengineid", collectorengineid);
        mParameters.put("connectorid",       connectorid);
        mParameters.put("systemid",          systemid);
        mParameters.put("systemname",        systemname);
        mParameters.put("schedule",          schedule);
        // The two template names differ: templateid "ad" reads "CREATE_adV210.parameter" here and
        // "CREATE_ad_systemV210.neo4j" for the collector import below. A templateid that leads
        // outside the database folder fails here as an IOException and takes the rollback path.
        try (InputStream input = new FileInputStream(templateFile("CREATE_" + templateid + "V210.parameter"))) {
          Properties prop = new Properties();
          //   load a properties file
          prop.load(input);
          // Template properties go in after the request values, so a key that appears in both
          // keeps the template's value.
          prop.forEach((key, value) -> {
            String skey = (String) key;
            mParameters.put(skey, value);
          });
        } 
        catch (IOException ex) {
          // The System node has already been created by this point, so it is deleted again. DETACH
          // DELETE also removes its relationships, which a plain DELETE would refuse to do.
          gdRequest.log.error("...error importing via template ... deleting system with systemid: "+ systemid);
          List<String>         lStatements      = new ArrayList<String>();
          Map<String, Object>  mParametersDelete= new HashMap<String, Object>();
          mParametersDelete.put("systemid", systemid);
          String statement = "MATCH (s:System {systemid:$systemid}) DETACH DELETE s;";
          lStatements.add(statement);
          try {
            Accounts.dacconnection.dacsystemdb().db().execute(lStatements, mParametersDelete);
          }
          catch (GraphException e) {
            gdRequest.log.error("GraphException: "+ e);
          }
          // The exception passes to the outer handler, which sets ERROR_SYSTEM_CREATE and runs the
          // same delete again. That second delete matches no node and has no effect.
          throw new Exception(message);
        }
        // The collector import runs only once the System exists and the template parameters have
        // loaded. It receives collectorengineid, connectorid, systemid, systemname, schedule and
        // every template key.
        DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
        XML xmlCollector = daccollectorengine.importCollectorFromFile(null, templateFile("CREATE_" + templateid + "_systemV210.neo4j"), mParameters);
        gdRequest.log.info("...created Collector: "+ xmlCollector.getFirstChild());
        success = true;
      }
    }
    catch (Exception e) {
      // Any failure after the name check ends here, including a failed collector import. The
      // response then always carries ERROR_SYSTEM_CREATE, and the new System node is deleted by
      // its systemid, so a failed run leaves no half-built system behind.
      message = "ERROR_SYSTEM_CREATE";
      List<String>         lStatements      = new ArrayList<String>();
      Map<String, Object>  mParametersDelete= new HashMap<String, Object>();
      mParametersDelete.put("systemid", systemid);
      String statement = "MATCH (s:System {systemid:$systemid}) DETACH DELETE s;";
      lStatements.add(statement);
      try {
        Accounts.dacconnection.dacsystemdb().db().execute(lStatements, mParametersDelete);
      }
      catch (GraphException ex) {
        gdRequest.log.error("GraphException: "+ ex);
      }
    }
    if (success) {
      // ... response for success
      gdResponse.setSuccess("SUCCESS_SYSTEM_CREATE");
    }
    else {
      // ... response for error
      gdResponse.setError(message);
    }
    // The log filter is set after success or error is decided, so it applies in both cases.
    gdResponse.setXMLLogFilter("//parameters");
  }

 /**
  * templateFile
  *
  * @param filename     name of a template file in the database folder
  * @return path of the template file
  * @throws IOException if the file does not lie inside the database folder
  */
  private static String templateFile(String filename) throws IOException {
    // Template files must lie inside "<resourcepath>database". Both paths are made canonical
    // before comparing, so "..", "." and symbolic links are resolved first. With resourcepath
    // "/opt/app/" the base is "/opt/app/database", and a templateid of "../../x" yields a
    // canonical file outside it, which raises IOException. The check compares whole path segments,
    // so a sibling folder such as "/opt/app/database2" does not count as inside.
    String basepath = Accounts.resourcepath + "database";
    String filepath = basepath + File.separator + filename;
    File   base     = new File(basepath).getCanonicalFile();
    File   file     = new File(filepath).getCanonicalFile();
    if (!file.toPath().startsWith(base.toPath())) {
      throw new IOException("template file outside of database folder: " + filename);
    }
    // The uncanonical path is returned, so callers open the file by the name they built.
    return filepath;
  }

 /**
  * createSystemFromExport
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void createSystemFromExport(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String actioninitiatoruniqueid  = "";
    String actioninitiatorname      = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype= "";
    // The initiator is resolved the same way as in createSystem: the person is preferred over the
    // account.
    if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname      = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Person";
    }
    else if (dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname      = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype= "Account";
    }
    else {
      actioninitiatorname = "";
    }
    if (actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
      actioninitiatorname = "";
    }
    gdRequest.log.info("actioninitiatoruniqueid: "+ actioninitiatoruniqueid) ;
    gdRequest.log.info("actioninitiatorname: "+ actioninitiatorname) ;
    Boolean            success           = false;
    String             message           = "";
    String             systemname        = gdRequest.getParameter("systemname");
    gdRequest.log.info("...systemname: "+ systemname);
    try {
      DACAction  action             = new DACAction(dacsession);
      XML xmlSystem = action.getSystem(null, null, systemname);
      if (xmlSystem != null && xmlSystem.hasNodes()) {
        // Throwing here carries the code through the catch below, which makes the exception
        // message the response error.
        throw new Exception("ERROR_SYSTEM_EXISTS");
      }
      else {
        byte[]         bData      = null;
        List<String>   lFiles     = gdRequest.getFilenamesFromRequest();
        if (lFiles.size() > 0) {
          gdRequest.log.debug("...attachments found.");
          // Each attachment replaces bData, so only the last file in the list is imported. With no
          // attachments, bData stays null.
          for (String filename : lFiles) {
            bData = gdRequest.getFileFromRequest(filename);
          }
        }
        DACSystemDataHelper systemdatahelper = action.getDACSystemDataHelper();
        success = systemdatahelper.importFromExport(systemname, bData, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
      }
    }
    catch (Exception e) {
      // The response error is the exception's own message, such as ERROR_SYSTEM_EXISTS.
      message = e.getMessage();
    }
    if (success) {
      // ... response for success
      gdResponse.setSuccess("SUCCESS_SYSTEM_IMPORT");
    }
    else {
      // ... response for error
      gdResponse.setError(message);
    }
    gdResponse.setXMLLogFilter("//parameters");
  }

 /**
  * exportSystem
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void exportSystem(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    gdRequest.log.info("...running()");
    DACSession            dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACAction             action     = new DACAction(dacsession);
    String                systemid   = gdRequest.getParameter("systemid");
    gdRequest.log.info("...exporting system with id: "+ systemid);
    try {
      Datafile            datafile   = action.exportSystem(systemid);
      // A null export is reported as ERROR_SYSTEM_EXPORT, not as an empty attachment.
      if (datafile != null) {
        gdResponse.setFile(datafile.getName(), datafile.getBytes());
        gdRequest.log.debug("...gdResponse FileName: "+ datafile.getName());
        // The response type is set to ATTACHMENT after the file, so the client receives the bytes
        // as a download.
        gdResponse.setType("ATTACHMENT");
        gdRequest.log.debug("...gdResponse type_FILE: "+ gdResponse.getType());
      }
      else {
        gdResponse.setError("ERROR_SYSTEM_EXPORT");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      gdResponse.setError("ERROR_SYSTEM_EXPORT");
    }
  }

 /**
  * getCollectors
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getCollectors(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String systemid = gdRequest.getParameter("systemid");
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
    XML xml = daccollectorengine.getCollector(null,null, null, systemid);
    gdResponse.appendXML(xml);
  }

 /**
  * getPreviousCollectorid
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getPreviousCollectorid(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession            dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String                collectorid = gdRequest.getParameter("collectorid");
    DACAction             action      = new DACAction(dacsession);
    DACSystemDataHelper   systemhelper= action.getDACSystemDataHelper();
    String                previouscollectorid = systemhelper.getPreviousCollectorid(collectorid);
    gdResponse.appendNode("previouscollectorid", previouscollectorid);
  }

 /**
  * getCollectorsForPreviousCollectorAssignment
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getCollectorsForPreviousCollectorAssignment(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession            dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String                systemid    = gdRequest.getParameter("systemid");
    String                collectorid = gdRequest.getParameter("collectorid");
    DACAction             action      = new DACAction(dacsession);
    DACSystemDataHelper   systemhelper= action.getDACSystemDataHelper();
    XML xml = systemhelper.getCollectorsForPreviousCollectorAssignment(systemid, collectorid);
    // The requested collector is removed from its own candidate list, so it is never offered as
    // its own previous collector.
    xml.removeElement("//collectors/collector[collectorid='" + collectorid + "']");
    gdResponse.appendXML(xml);
  }

 /**
  * getNodeCollections
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getNodeCollections(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String collectorid = gdRequest.getParameter("collectorid");
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
    XML xml = daccollectorengine.getNodeCollections(collectorid);
    gdResponse.appendXML(xml);
  }

 /**
  * getNodeCollection
  *
  * @param gdRequest    GadgetRequest
  * @param gdSession    GadgetSession
  * @param gdResponse   GadgetResponse
  */
  public void getNodeCollection(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession  = (DACSession) gdSession.getParameterFromSession("dacsession");
    String collectorid = gdRequest.getParameter("collectorid");
    String nodecollectionid = gdRequest.getParameter("nodecollectionid");
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
    XML xml = daccollectorengine.getNodeCollection(collectorid, nodecollectionid);
    gdResponse.appendXML(xml);
  }

 /**
  * getNodeCollectionTargetMatchings
  *
  * @param gdRequest  GadgetRequest
  * @param gdSession  GadgetSession
  * @param gdResponse GadgetResponse
  */
  public void getNodeCollectionTargetMatchings(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    DACSession         dacsession      = (DACSession) gdSession.getParameterFromSession("dacsession");
    String collectorid       = gdRequest.getParameter("collectorid");
    String nodecollectionid  = gdRequest.getParameter("nodecollectionid");
    DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, "1", null);
    XML xml = daccollectorengine.getNodeCollectionTargetMatchings(collectorid, nodecollectionid);
    gdResponse.appendXML(xml);
  }

}
