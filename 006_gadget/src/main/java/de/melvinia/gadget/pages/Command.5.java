package de.melvinia.gadget.pages;

import de.melvinia.gadget.Condition;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Validation;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.xml.XML;

public class Command implements GadgetPage
{
    private Validation validationList = new Validation(',', new String[]
    { "INTEGER" });
    private Validation validationCompany = new Validation("NOTAGS_NOQUOTES");
    private Validation validationLevel = new Validation("NOTAGS_NOQUOTES");

    public void getRoleOrderConditions(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("getRoleOrderConditions()...[running].");
        String globaluniqueid = gdRequest.getParameter("globaluniqueid");

        gdResponse.appendXML(DataHelper.getRoleOrderConditions(gdRequest.log, globaluniqueid));
    }

    public void getRoleModel(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("getRoleModel()...[running].");
        String systemid = gdRequest.getParameter("systemid");
        gdResponse.appendXML(DataHelper.getRoleModel(gdRequest.log, systemid));
    }

    public void getRoleFoldersSubTree(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("getRoleFoldersSubTree()...[running].");

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        gdResponse.appendXML(DataHelper.getRoleFoldersSubTree(gdRequest.log, globaluniqueid));
    }

    public void getRoleSubTree(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        gdRequest.log.info("getRoleSubTree()...[running].");

        String globaluniqueid = gdRequest.getParameter("globaluniqueid");
        gdResponse.appendXML(DataHelper.getRolesSubTree(gdRequest.log, globaluniqueid));
    }

    public void getLevel1(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getLevel1()...[running].");
        String company = gdRequest.getParameter("company", validationCompany);

        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.getLevel1(gdRequest.log, company));
    }

    public void getLevel2(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getLevel2()...[running].");
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);

        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.getLevel2(gdRequest.log, level1, company));
    }

    public void getLevel3(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getLevel3()...[running].");
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String company = gdRequest.getParameter("company", validationCompany);

        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.getLevel3(gdRequest.log, level1, level2, company));
    }

    public void filterPersonsForMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterPersonsForMatrixView()...[running].");
        gdRequest.log.info("filterPersonsForMatrixView()...[company]. " + gdRequest.getParameter("company", validationCompany));
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String level3 = gdRequest.getParameter("level3", validationLevel);
        String usertype = gdRequest.getParameter("usertype", "LETTER_NOTAGS_LCHAR50");
        String status = gdRequest.getParameter("status", "ALPHANUMERIC_SPECIAL");
        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.filterPersonsForMatrixView(gdRequest.log, company, level1, level2, level3, usertype, status));
    }

    public void filterBusinessRolesForMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterBusinessRolesForMatrixView()...[running].");
        String systemids = gdRequest.getParameter("systemids", validationList);
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String level3 = gdRequest.getParameter("level3", validationLevel);
        String usertype = gdRequest.getParameter("usertype", "LETTER_NOTAGS_LCHAR50");
        String status = gdRequest.getParameter("status", "ALPHANUMERIC_SPECIAL");
        String rolemodelid = gdRequest.getParameter("rolemodelid", "DEFAULT");
        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.filterBusinessRolesForMatrixView(gdRequest.log, rolemodelid, company, level1, level2, level3, usertype, status, systemids));
    }

    public void filterPermissionsForMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterPermissionsForMatrixView()...[running].");
        String systemids = gdRequest.getParameter("systemids", validationList);
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String level3 = gdRequest.getParameter("level3", validationLevel);
        String usertype = gdRequest.getParameter("usertype", "LETTER_NOTAGS_LCHAR50");
        String status = gdRequest.getParameter("status", "ALPHANUMERIC_SPECIAL");
        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.filterPermissionsForMatrixView(gdRequest.log, company, level1, level2, level3, usertype, status, systemids));
    }

    public void filterPermissionsForPersonMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterPermissionsForPersonMatrixView()...[running].");
        String systemids = gdRequest.getParameter("systemids");
        String surname = gdRequest.getParameter("surname");
        if (surname != null && !(surname.equals("")))
            surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter("givenname");
        if (givenname != null && !(givenname.equals("")))
            givenname = givenname.toLowerCase();
        String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
        String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
        String hasroles = gdRequest.getParameter("hasroles");
        String type = gdRequest.getParameter("type");
        String status = gdRequest.getParameter("status");
        String rolemodelid = gdRequest.getParameter("rolemodelid");

        gdResponse.appendXML(DataHelper.filterPermissionsForPersonMatrixView(gdRequest.log, rolemodelid, surname, givenname, hasexcessivepermissions, hasmissingpermissions, hasroles, type, status, systemids));
    }

    public void filterPermissionsForPersonManagerMatrixView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("filterPermissionsForPersonMatrixView()...[running].");
        String systemids = gdRequest.getParameter("systemids");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");

        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String managerglobaluniqueid = dacsession.personglobaluniqueid();
        String surname = gdRequest.getParameter("surname");

        if (surname != null && !(surname.equals("")))
            surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter("givenname");
        if (givenname != null && !(givenname.equals("")))
            givenname = givenname.toLowerCase();
        String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
        String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
        String hasroles = gdRequest.getParameter("hasroles");
        String type = gdRequest.getParameter("type");
        String status = gdRequest.getParameter("status");
        String rolemodelid = gdRequest.getParameter("rolemodelid");

        gdResponse.appendXML(DataHelper.filterPermissionsForPersonManagerMatrixView(gdRequest.log, managerglobaluniqueid, rolemodelid, surname, givenname, hasexcessivepermissions, hasmissingpermissions, hasroles, type, status, systemids));
    }

    public void getPermissionColumnForPersonListByGlobaluniqueid(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getPermissionColumnForPersonListByGlobaluniqueid()...[running].");
        String rolemodelid = gdRequest.getParameter("rolemodelid", "DEFAULT");
        String right = gdRequest.getParameter("right", "DEFAULT");
        String company = gdRequest.getParameter("company", validationCompany);
        String level1 = gdRequest.getParameter("level1", validationLevel);
        String level2 = gdRequest.getParameter("level2", validationLevel);
        String level3 = gdRequest.getParameter("level3", validationLevel);
        String usertype = gdRequest.getParameter("usertype", "LETTER_NOTAGS_LCHAR50");
        String status = gdRequest.getParameter("status", "ALPHANUMERIC_SPECIAL");
        String pidlist = gdRequest.getParameter("pidlist", validationList);
        String switcher = gdRequest.getParameter("switcher", new Validation(new Condition("BOOLEAN")));
        checkValidationWithException(gdRequest);

        gdResponse.appendXML(DataHelper.getPermissionColumnForPersonListByGlobaluniqueid(gdRequest.log, rolemodelid, right, company, level1, level2, level3, usertype, status, pidlist, switcher));
    }

    public void getPMColForPersonMatrixListByGlobaluniqueid(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getPMColForPersonMatrixListByGlobaluniqueid()...[running].");
        String right = gdRequest.getParameter("right", "DEFAULT");
        String surname = gdRequest.getParameter("surname");
        if (surname != null && !(surname.equals("")))
            surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter("givenname");
        if (givenname != null && !(givenname.equals("")))
            givenname = givenname.toLowerCase();

        String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
        String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
        String hasroles = gdRequest.getParameter("hasroles");
        String type = gdRequest.getParameter("type");
        String status = gdRequest.getParameter("status");
        String rolemodelid = gdRequest.getParameter("rolemodelid");
        String pidlist = gdRequest.getParameter("pidlist", validationList);
        String switcher = gdRequest.getParameter("switcher", new Validation(new Condition("BOOLEAN")));
        String sortfield = gdRequest.getParameter("sortfield");
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");

        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page") != null && !(gdRequest.getParameter("page").equals("")))
        {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !(gdRequest.getParameter("size").equals("")))
        {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        if (sortfield == null || sortfield.equals("name") || sortfield.equals(""))
        {
            sortfield = "surname";
        }
        if (sortdirection == null || sortdirection.equals(""))
        {
            sortdirection = "ASC";
        }

        gdResponse.appendXML(DataHelper.getPMColForPersonMatrixListByGlobaluniqueid(gdRequest.log, rolemodelid, right, surname, givenname, hasexcessivepermissions, hasmissingpermissions, hasroles, type, status, pidlist, switcher, sortfield, sortdirection, pagesize, page));
    }

    public void getPMColForPersonManagerMatrixListByGlu(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("getPMColForPersonManagerMatrixListByGlu()...[running].");
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String right = gdRequest.getParameter("right", "DEFAULT");
        String managerglobaluniqueid = dacsession.personglobaluniqueid();

        String surname = gdRequest.getParameter("surname");
        if (surname != null && !(surname.equals("")))
            surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter("givenname");
        if (givenname != null && !(givenname.equals("")))
            givenname = givenname.toLowerCase();

        String hasexcessivepermissions = gdRequest.getParameter("hasexcessivepermissions");
        String hasmissingpermissions = gdRequest.getParameter("hasmissingpermissions");
        String hasroles = gdRequest.getParameter("hasroles");
        String type = gdRequest.getParameter("type");
        String status = gdRequest.getParameter("status");
        String rolemodelid = gdRequest.getParameter("rolemodelid");
        String switcher = "false";
        String sortfield = gdRequest.getParameter("sortfield");
        String sorttype = gdRequest.getParameter("sorttype");
        String sortdirection = gdRequest.getParameter("sortdirection");

        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page") != null && !(gdRequest.getParameter("page").equals("")))
        {
            page = Integer.parseInt(gdRequest.getParameter("page"));
        }
        if (gdRequest.getParameter("size") != null && !(gdRequest.getParameter("size").equals("")))
        {
            pagesize = Integer.parseInt(gdRequest.getParameter("size"));
        }
        if (sortfield == null || sortfield.equals("name") || sortfield.equals(""))
        {
            sortfield = "surname";
        }
        if (sortdirection == null || sortdirection.equals(""))
        {
            sortdirection = "ASC";
        }

        gdResponse.appendXML(DataHelper.getPMColForPersonManagerMatrixListByGlu(gdRequest.log, managerglobaluniqueid, rolemodelid, right, surname, givenname, hasexcessivepermissions, hasmissingpermissions, hasroles, type, status, switcher, sortfield, sortdirection, pagesize, page));
    }

    public void createRoleWithRolePersonRelation(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("createRoleWithRolePersonRelation()...[running].");

        String rolemodelid = "2";
        String parentroleid = "200001";

        String rolename = "Testrolle 2";
        String roledescription = "Testrolle 2";
        String rids = "{fd69f8d9-6632-c64e-934f-fd69f8d96632},{873998b3-668c-ba43-8c73-873998b3668c},{873998b3-668c-ba43-8c73-873998b3668c}";
        String pids = "{bf8b1936-00f6-6449-84ab-bf8b193600f6},uniqueid: {20dfab50-8a8c-2240-9c93-20dfab508a8c}";
        String subroleid = "";

        DataHelper.createRole(gdRequest.log, rolemodelid, parentroleid, rolename, roledescription, rids, pids, subroleid);
    }

    public void addRightToRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("addRightToRole()...[running].");

        String roleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String rids = gdRequest.getParameter("rids", validationList);
        checkValidationWithException(gdRequest);

        DataHelper.addRightToRole(gdRequest.log, roleid, rids);
    }

    public void addRoleToRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("addRoleToRole()...[running].");

        String parentroleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String subroleid = gdRequest.getParameter("subroleid", "INTEGER");
        gdRequest.log.info("addRoleToRole()...roleid:" + parentroleid);
        gdRequest.log.info("addRoleToRole()...rids:" + subroleid);
        checkValidationWithException(gdRequest);

        DataHelper.addRoleToRole(gdRequest.log, parentroleid, subroleid);
    }

    public void addPersonToRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("addPersonToRole()...[running].");

        String roleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String pids = gdRequest.getParameter("pids", validationList);
        gdRequest.log.info("addPersonToRole()...roleid:" + roleid);
        gdRequest.log.info("addPersonToRole()...pids:" + pids);
        checkValidationWithException(gdRequest);

        DataHelper.addPersonToRole(gdRequest.log, roleid, pids);
    }

    public void deleteRightFromRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("deleteRightFromRole()...[running].");
        String roleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String rids = gdRequest.getParameter("rids", validationList);
        checkValidationWithException(gdRequest);

        DataHelper.deleteRightFromRole(gdRequest.log, roleid, rids);
    }

    public void deleteRoleFromRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("deleteRoleFromRole()...[running].");

        String parentroleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String subroleid = gdRequest.getParameter("subroleid", "INTEGER");
        gdRequest.log.info("deleteRoleFromRole()...parentroleid:" + parentroleid);
        gdRequest.log.info("deleteRoleFromRole()...subroleid:" + subroleid);
        checkValidationWithException(gdRequest);

        DataHelper.deleteRoleFromRole(gdRequest.log, parentroleid, subroleid);
    }

    public void deletePersonFromRole(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
    {
        gdRequest.log.info("deletePersonFromRole()...[running].");

        String roleid = gdRequest.getParameter("parentroleid", "INTEGER");
        String pids = gdRequest.getParameter("pids", validationList);
        gdRequest.log.info("deletePersonFromRole()...roleid:" + roleid);
        gdRequest.log.info("deletePersonFromRole()...pids:" + pids);
        checkValidationWithException(gdRequest);

        DataHelper.deletePersonFromRole(gdRequest.log, roleid, pids);
    }

    private void checkValidationWithException(GadgetRequest gdRequest) throws Exception
    {
        if (!(gdRequest.isValidRequest()))
        {
            System.out.println("Invalid Request: " + gdRequest.getStatuscode() + "Invalid Value: " + gdRequest.getStatusvalue());
            gdRequest.log.error("...[" + gdRequest.getStatuscode() + "] invalid value: " + gdRequest.getStatusvalue());
            throw new Exception("ERROR_BAD_REQUEST");
        }
    }

    public void getPoliciesSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
    {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String policypackage = gdRequest.getParameter("policypackage");
        String policycategory = gdRequest.getParameter("policycategory");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info("...[running]");
        gdRequest.log.info("policypackage: " + policypackage);
        gdRequest.log.info("policycategory: " + policycategory);
        gdRequest.log.info("targetobjectid: " + targetobjectid);
        XML xmlPoliciesSummary = dacaction.getPoliciesSummary(targetobjectid, policypackage, policycategory);

        gdResponse.appendXML(xmlPoliciesSummary);
    }

    public void getReportsSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws DACException
    {
        DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
        DACActionAccounts dacaction = new DACActionAccounts(dacsession);

        String reportpackagecategory = gdRequest.getParameter("reportpackagecategory");
        String reportcategory = gdRequest.getParameter("reportcategory");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info("...[running]");
        gdRequest.log.info("reportpackagecategory: " + reportpackagecategory);
        gdRequest.log.info("reportcategory: " + reportcategory);
        gdRequest.log.info("targetobjectid: " + targetobjectid);
        XML xmlReportsSummary = dacaction.getReportsSummary(targetobjectid, reportpackagecategory, reportcategory);

        gdResponse.appendXML(xmlReportsSummary);
    }

}
