package de.melvinia.gadget.pages;

import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.xml.XML;
import java.util.Arrays;
import java.util.List;

public class command implements GadgetPage {
	
  public void saveDataareaGeneral(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("...saveDataareaGeneral...[running]");
    
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    new DACActionGovernance(dacsession);
    
    String name = gdRequest.getParameter("name");
    String description = gdRequest.getParameter("description");
    String responsible = gdRequest.getParameter("responsible");
    String confidentiality = gdRequest.getParameter("confidentiality");
    String integrity = gdRequest.getParameter("integrity");
    String availability = gdRequest.getParameter("availability");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("name: "+name);
    gdRequest.log.info("description: "+description);
    gdRequest.log.info("responsible: "+responsible);
    gdRequest.log.info("confidentiality: "+confidentiality);
    gdRequest.log.info("integrity: "+integrity);
    gdRequest.log.info("availability: "+availability);
    gdRequest.log.info("dataareaid: "+dataareaid);
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.saveDataareaGeneral(gdRequest.log, name, description, responsible, confidentiality, integrity, availability, dataareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_DATAAREA_EDIT");
    else
      gdResponse.setError("ERROR_DATAAREA_EDIT");
        
  }
  
  public void saveDataareaApplication(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("...saveDataareaApplication...[running]");
    
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    new DACActionGovernance(dacsession);
    
    String applications = gdRequest.getParameter("applications");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("applications: "+applications);
    gdRequest.log.info("dataareaid: "+dataareaid);
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.saveDataareaApplication(gdRequest.log, applications, dataareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_DATAAREA_EDIT");
    else
      gdResponse.setError("ERROR_DATAAREA_EDIT");
        
  }
  
  public void saveDataareaPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("...saveDataareaPermissions...[running]");
    
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    new DACActionGovernance(dacsession);
    
    String permissions = gdRequest.getParameter("permissions");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("permissions: "+permissions);
    gdRequest.log.info("dataareaid: "+dataareaid);
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.saveDataareaPermissions(gdRequest.log, permissions, dataareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_DATAAREA_EDIT");
    else
      gdResponse.setError("ERROR_DATAAREA_EDIT");
        
  }
  
  public void saveFunctionalareaPermissions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    gdRequest.log.info("...saveFunctionalareaPermissions...[running]");
    
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    new DACActionGovernance(dacsession);
    
    String permissions = gdRequest.getParameter("permissions");
    String functionalareaid = gdRequest.getParameter("functionalareaid");
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("permissions: "+permissions);
    gdRequest.log.info("functionalareaid: "+functionalareaid);
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.saveFunctionalareaPermissions(gdRequest.log, permissions, functionalareaid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_FUNCTIONALAREA_EDIT");
    else
      gdResponse.setError("ERROR_FUNCTIONALAREA_EDIT");
        
  }
  
  public void getPermissionsForExclusion(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    String selected = gdRequest.getParameter("selected");
    
    XML xml = de.melvinia.gadget.DataHelper.getPermissionsForExclusion(gdRequest.log,selected.split(","));
    gdResponse.appendXML(xml);
  }
  
  public void getFunctionalareasForExclusion(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    String selected = gdRequest.getParameter("selected");
    
    XML xml = de.melvinia.gadget.DataHelper.getFunctionalareasForExclusion(gdRequest.log,selected.split(","));
    gdResponse.appendXML(xml);
    
  }
  
  public void setPermissionsNoDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String selected = gdRequest.getParameter("selected");
    
    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.setPermissionsNoDataarea(gdRequest.log,selected.split(","),actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_PERMISSION_EXCLUDE");
    else
      gdResponse.setError("ERROR_PERMISSION_EXCLUDE");
        
  }
  
  public void setPermissionsNoFunctionalarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    String selected = gdRequest.getParameter("selected");

    String actioninitiatoruniqueid = "";
    String actioninitiatorname = "";
    String actioninitiatoruniqueidpropertyname = "";
    String actioninitiatorobjecttype = "";
    
    if(dacsession.personglobaluniqueid()!=null && !dacsession.personglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.personglobaluniqueid();
      actioninitiatorname = dacsession.personfullname();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Person";
    } else if (dacsession.userglobaluniqueid()!=null && !dacsession.userglobaluniqueid().equals("")) {
      actioninitiatoruniqueid = dacsession.userglobaluniqueid();
      actioninitiatorname = dacsession.username();
      actioninitiatoruniqueidpropertyname = "globaluniqueid";
      actioninitiatorobjecttype = "Account";
    } else {
      actioninitiatorname = "";
    }

    if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) actioninitiatorname="";
    
    gdRequest.log.info("actioninitiatoruniqueid: "+actioninitiatoruniqueid);
    gdRequest.log.info("actioninitiatorname: "+actioninitiatorname);
    gdRequest.log.info("actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
    gdRequest.log.info("actioninitiatorobjecttype: "+actioninitiatorobjecttype);
    
    boolean success = de.melvinia.gadget.DataHelper.setPermissionsNoFunctionalarea(gdRequest.log,selected.split(","),actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
    
    if(success)
      gdResponse.setSuccess("SUCCESS_PERMISSION_EXCLUDE");
    else
      gdResponse.setError("ERROR_PERMISSION_EXCLUDE");
        
  }
  
  public void loadSecurityObjects(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    String name = gdRequest.getParameter("name");
    String dataareaName = gdRequest.getParameter("dataareaName");
    String showEmpty = gdRequest.getParameter("showEmpty");
    String apps = gdRequest.getParameter("apps");
    
    // turn the comma separated names into a bracketed list of quoted names
    List<String> appList = Arrays.asList(apps.split(","));
    apps = "[";
    for (String app : appList) {
        apps += ",'"+app.toString()+"'"; 
    }
    apps+="]";
    
    XML xml = de.melvinia.gadget.DataHelper.loadSecurityObjects(gdRequest.log,name,apps,dataareaName,showEmpty);
    gdRequest.log.info("xml: "+xml);
    gdResponse.appendXML(xml);
  }
  
  public void loadApps(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
    de.melvinia.gadget.DataHelper.loadApps(gdRequest.log);
  }
  
  public void filterApplicationsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionGovernance dacaction = new DACActionGovernance(dacsession);
    
    gdRequest.log.info("...[running]");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String namelow = gdRequest.getParameter("name").toLowerCase();
    String addedApps = gdRequest.getParameter("addedApps");
    
    gdRequest.log.info("filterApplicationsForDataarea()...dataareaid:"+dataareaid);
    gdRequest.log.info("filterApplicationsForDataarea()...name:"+namelow);
    gdRequest.log.info("filterApplicationsForDataarea()...addedApps:"+addedApps);
    
    XML xmlApplicationcountDetails = dacaction.getGovernanceDataareaDataHelper().filterApplicationsForDataarea(dataareaid, namelow, addedApps);
    gdResponse.appendXML(xmlApplicationcountDetails);
  }
  
  public void filterRemainingApplicationsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionGovernance dacaction = new DACActionGovernance(dacsession);
    
    gdRequest.log.info("...[running]");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String namelow = gdRequest.getParameter("name").toLowerCase();
    String addedApps = gdRequest.getParameter("addedApps");
    String existingApps = gdRequest.getParameter("existingApps");
    String showall = gdRequest.getParameter("showall");
    
    gdRequest.log.info("filterRemainingApplicationsForDataarea()...dataareaid:"+dataareaid);
    gdRequest.log.info("filterRemainingApplicationsForDataarea()...name:"+namelow);
    gdRequest.log.info("filterRemainingApplicationsForDataarea()...addedApps:"+addedApps);
    gdRequest.log.info("filterRemainingApplicationsForDataarea()...existingApps:"+existingApps);
    
    XML xmlApplicationcount = dacaction.getGovernanceDataareaDataHelper().filterRemainingApplicationsForDataareaCount(dataareaid,addedApps,existingApps);
    if(xmlApplicationcount!=null) {
      XML xmlApplicationcountFilter = dacaction.getGovernanceDataareaDataHelper().filterRemainingApplicationsForDataareaCount(dataareaid,namelow,addedApps,existingApps);
      XML xmlApplicationcountDetails = dacaction.getGovernanceDataareaDataHelper().filterRemainingApplicationsForDataarea(dataareaid, namelow, addedApps, existingApps, showall);
      xmlApplicationcountDetails.appendXML(xmlApplicationcount.getFirstChild());
      xmlApplicationcountDetails.appendXML(xmlApplicationcountFilter.getFirstChild());
      gdResponse.appendXML(xmlApplicationcountDetails);
    }
  }
  
  public void filterPermissionsForDataarea(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException {
    DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
    DACActionGovernance dacaction = new DACActionGovernance(dacsession);
    
    gdRequest.log.info("...[running]");
    String dataareaid = gdRequest.getParameter("dataareaid");
    String namelow = gdRequest.getParameter("name").toLowerCase();
    String applicationname = gdRequest.getParameter("applicationname").toLowerCase();
    String addedPermissions = gdRequest.getParameter("addedPermissions");
    
    gdRequest.log.info("filterPermissionsForDataarea()...dataareaid:"+dataareaid);
    gdRequest.log.info("filterPermissionsForDataarea()...name:"+namelow);
    gdRequest.log.info("filterPermissionsForDataarea()...applicationname:"+applicationname);
    gdRequest.log.info("filterPermissionsForDataarea()...addedPermissions:"+addedPermissions);
    
    XML xmlApplicationcountDetails = dacaction.getGovernanceDataareaDataHelper().filterPermissionsForDataarea(dataareaid, namelow, applicationname, addedPermissions);
    gdResponse.appendXML(xmlApplicationcountDetails);
  }
}
