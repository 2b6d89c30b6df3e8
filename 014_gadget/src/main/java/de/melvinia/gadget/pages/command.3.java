package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACPolicy;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.extensions.accounts.base.DACActionAccounts;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportException;
import de.melvinia.plugin.xml.XML;

import java.io.File;

public class command implements GadgetPage
{
    public void getPersonsQuickfilterForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACActionAccounts dacaction = new DACActionAccounts( dacsession );

        gdRequest.log.info( "...[running]" );

        gdResponse.appendXML( dacaction.getAccountsAccountDataHelper().getPersonsQuickfilterCount() );
    }


    public void getPersonsManagerQuickfilterForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACActionAccounts dacaction = new DACActionAccounts( dacsession );
        String managerglobaluniqueid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "...[running]" );

        gdResponse.appendXML( dacaction.getAccountsAccountDataHelper().getPersonsManagerQuickfilterForAccounts(managerglobaluniqueid) );
    }


    public void getPersonsBWRolesQuickfilterForAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACActionAccounts dacaction = new DACActionAccounts( dacsession );

        gdRequest.log.info( "...[running]" );

        XML xml = DataHelper.getPersonsBWRolesQuickfilterForAccounts( gdRequest.log );
        gdResponse.appendXML( xml );
    }


    public void filterPersonsForAccountsView( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    {
        // Filter
        String surname = gdRequest.getParameter( "ftSurname" );  if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter( "ftGivenname" ); if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
        String type = gdRequest.getParameter( "ftType" );
        String status = gdRequest.getParameter( "ftStatus" );
        String responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
        String accountassignment = gdRequest.getParameter( "ftAccountassignment" );
        String customproperties = gdRequest.getParameter( "ftCustomproperties" );

        // Sorting
        String sortfield = gdRequest.getParameter( "sortfield" );
        String sorttype = gdRequest.getParameter( "sorttype" );
        String sortdirection = gdRequest.getParameter( "sortdirection" );

        // Pagination
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page")!=null && !gdRequest.getParameter("page").equals("")) page = Integer.parseInt(gdRequest.getParameter("page"));
        if (gdRequest.getParameter("size")!=null && !gdRequest.getParameter("size").equals("")) pagesize = Integer.parseInt(gdRequest.getParameter("size"));

        // Fall back to default sorting
        if (sortfield==null || sortfield.equals("name") || sortfield.equals("")) sortfield = "surname";
        if (sortdirection==null || sortdirection.equals("")) sortdirection = "ASC";


        gdRequest.log.info( "surname: " + surname );
        gdRequest.log.info( "givenname: " + givenname );
        gdRequest.log.info( "type: " + type );
        gdRequest.log.info( "status: " + status );
        gdRequest.log.info( "responsiblefor: " + responsiblefor );
        gdRequest.log.info( "accountassignment: " + accountassignment );


        XML xml = DataHelper.filterPersonsForAccountsView(gdRequest.log, surname, givenname, type, status, responsiblefor, accountassignment, sortfield, sortdirection, pagesize, page, customproperties );
        gdResponse.appendXML( xml );
    }


    public void filterPersonsForManagerAccountsView( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        String managerglobaluniqueid = dacsession.personglobaluniqueid();

        // Filter
        String surname = gdRequest.getParameter( "ftSurname" );  if (surname!=null && !surname.equals("")) surname = surname.toLowerCase();
        String givenname = gdRequest.getParameter( "ftGivenname" ); if (givenname!=null && !givenname.equals("")) givenname = givenname.toLowerCase();
        String type = gdRequest.getParameter( "ftType" );
        String status = gdRequest.getParameter( "ftStatus" );
        String responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
        String accountassignment = gdRequest.getParameter( "ftAccountassignment" );
        String customproperties = gdRequest.getParameter( "ftCustomproperties" );

        // Sorting
        String sortfield = gdRequest.getParameter( "sortfield" );
        String sorttype = gdRequest.getParameter( "sorttype" );
        String sortdirection = gdRequest.getParameter( "sortdirection" );

        // Pagination
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page")!=null && !gdRequest.getParameter("page").equals("")) page = Integer.parseInt(gdRequest.getParameter("page"));
        if (gdRequest.getParameter("size")!=null && !gdRequest.getParameter("size").equals("")) pagesize = Integer.parseInt(gdRequest.getParameter("size"));

        // Fall back to default sorting
        if (sortfield==null || sortfield.equals("name") || sortfield.equals("")) sortfield = "surname";
        if (sortdirection==null || sortdirection.equals("")) sortdirection = "ASC";


        gdRequest.log.info( "managerglobaluniqueid: " + managerglobaluniqueid );
        gdRequest.log.info( "surname: " + surname );
        gdRequest.log.info( "givenname: " + givenname );
        gdRequest.log.info( "type: " + type );
        gdRequest.log.info( "status: " + status );
        gdRequest.log.info( "responsiblefor: " + responsiblefor );
        gdRequest.log.info( "accountassignment: " + accountassignment );


        XML xml = DataHelper.filterPersonsForManagerAccountsView(gdRequest.log, managerglobaluniqueid, surname, givenname, type, status, responsiblefor, accountassignment, sortfield, sortdirection, pagesize, page, customproperties );
        gdResponse.appendXML( xml );
    }


    public void filterPersonsForRolesView( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
    {
        // Filter
        String surname = gdRequest.getParameter( "ftSurname" );
        String givenname = gdRequest.getParameter( "ftGivenname" );
        String type = gdRequest.getParameter( "ftType" );
        String status = gdRequest.getParameter( "ftStatus" );
        String responsiblefor = gdRequest.getParameter( "ftResponsibilities" );
        String customproperties = gdRequest.getParameter( "ftCustomproperties" );

        // Sorting
        String sortfield = gdRequest.getParameter( "sortfield" );
        String sorttype = gdRequest.getParameter( "sorttype" );
        String sortdirection = gdRequest.getParameter( "sortdirection" );

        // Pagination
        int pagesize = 10;
        int page = 1;
        if (gdRequest.getParameter("page")!=null && !gdRequest.getParameter("page").equals("")) page = Integer.parseInt(gdRequest.getParameter("page"));
        if (gdRequest.getParameter("size")!=null && !gdRequest.getParameter("size").equals("")) pagesize = Integer.parseInt(gdRequest.getParameter("size"));

        // Fall back to default sorting
        if (sortfield==null || sortfield.equals("name") || sortfield.equals("")) sortfield = "surname";
        if (sortdirection==null || sortdirection.equals("")) sortdirection = "ASC";


        gdRequest.log.info( "surname: " + surname );
        gdRequest.log.info( "givenname: " + givenname );
        gdRequest.log.info( "type: " + type );
        gdRequest.log.info( "status: " + status );
        gdRequest.log.info( "responsiblefor: " + responsiblefor );


        XML xml = DataHelper.filterPersonsForRolesView(gdRequest.log, surname, givenname, type, status, responsiblefor, sortfield, sortdirection, pagesize, page, customproperties );
        gdResponse.appendXML( xml );
    }


    public void getAssignedFirstLevelRolesForPersonTooltip(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        String globaluniqueid = gdRequest.getParameter( "globaluniqueid" );

        gdRequest.log.info( "globaluniqueid: " + globaluniqueid );

        XML xml = DataHelper.getAssignedFirstLevelRolesForPersonTooltip( gdRequest.log, globaluniqueid );
        gdResponse.appendXML( xml );
    }


    public void getExcessiveRightsForPersonTooltip(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        String globaluniqueid = gdRequest.getParameter( "globaluniqueid" );

        gdRequest.log.info( "globaluniqueid: " + globaluniqueid );

        XML xml = DataHelper.getExcessiveRightsForPersonTooltip( gdRequest.log, globaluniqueid );
        gdResponse.appendXML(xml);
    }


    public void getMissingRightsForPersonTooltip(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
    {
        String globaluniqueid = gdRequest.getParameter( "globaluniqueid" );

        gdRequest.log.info( "globaluniqueid: " + globaluniqueid );

        XML xml = DataHelper.getMissingRightsForPersonTooltip( gdRequest.log, globaluniqueid );
        gdResponse.appendXML(xml);
    }





    
    public void getPoliciesSummary(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACAction dacaction = new DACAction( dacsession );
        String policypackage = gdRequest.getParameter("policypackage");
        String policycategory = gdRequest.getParameter("policycategory");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "...[running]" );
        gdRequest.log.info( "policypackage: " + policypackage );
        gdRequest.log.info( "policycategory: " + policycategory );
        gdRequest.log.info( "targetobjectid: " + targetobjectid );


        XML xmlPoliciesSummary = dacaction.getPoliciesSummary(targetobjectid, policypackage, policycategory);
        gdResponse.appendXML( xmlPoliciesSummary );
    }


    public void getPoliciesOverview(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );
        DACAction dacaction = new DACAction( dacsession );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String riskfilter = gdRequest.getParameter("riskfilter");
        String policypackage = gdRequest.getParameter("policypackage");
        String policycategory = gdRequest.getParameter("policycategory");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "riskfilter: " + riskfilter );
        gdRequest.log.info( "policypackage: " + policypackage );
        gdRequest.log.info( "policycategory: " + policycategory );
        gdRequest.log.info( "targetobjectid: " + targetobjectid );

        XML xmlPoliciesOverview = dacaction.getPoliciesOverview(targetobjectid, policypackage, policycategory, riskfilter, language );
        gdResponse.appendXML( xmlPoliciesOverview );
    }


    public void getPolicyDetails(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "policyid: " + policyid );
        gdRequest.log.info( "targetobjectid: " + targetobjectid );

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( targetobjectid, dacsession, policyid, language );
            thispolicy.run();
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }

        gdResponse.appendXML( thispolicy.getSummaryXML() );
    }


    public void getPolicyFirstData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");
        String targetobjectid = dacsession.personglobaluniqueid();

        gdRequest.log.info( "policyid: " + policyid );
        gdRequest.log.info( "targetobjectid: " + targetobjectid );

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( targetobjectid, dacsession, policyid, language );

            XML xmlPolicyFirstData = thispolicy.getFirstDataXML();
            gdRequest.log.debug( "...: " + xmlPolicyFirstData.toFormatedString() );
            gdResponse.appendXML(xmlPolicyFirstData);

            String xslPolicyFirstData =  thispolicy.getFirstDataXSL();
            gdRequest.log.debug( "...: " + xslPolicyFirstData );
            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
                gdResponse.setStylestring(xslPolicyFirstData);
            }
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
    }

    public void getPolicySecondData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String objectid = gdRequest.getParameter("objectid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( dacsession, policyid, language );

            XML xmlPolicySecondData = thispolicy.getSecondDataXML( objectid );
            gdRequest.log.debug( "...: " + xmlPolicySecondData.toFormatedString() );
            gdResponse.appendXML(xmlPolicySecondData);

            String xslPolicySecondData =  thispolicy.getSecondDataXSL();
            gdRequest.log.debug( "...: " + xslPolicySecondData );
            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
                gdResponse.setStylestring(xslPolicySecondData);
            }
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
    }

    public void getPolicyThirdData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String objectid = gdRequest.getParameter("objectid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( dacsession, policyid, language );

            XML xmlPolicyThirdData = thispolicy.getThirdDataXML( objectid );
            gdRequest.log.debug( "...: " + xmlPolicyThirdData.toFormatedString() );
            gdResponse.appendXML(xmlPolicyThirdData);

            String xslPolicyThirdData =  thispolicy.getThirdDataXSL();
            gdRequest.log.debug( "...: " + xslPolicyThirdData );
            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
                gdResponse.setStylestring(xslPolicyThirdData);
            }
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
    }

    public void getPolicyNote(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
       throws DACException
    {
       DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

       gdRequest.log.info( "...[running]" );

       String language = gdSession.getLanguage();
       String policyid = gdRequest.getParameter("policyid");
       String qualitylevel = gdRequest.getParameter("qualitylevel");

       DACPolicy thispolicy = null;
       try
       {
           thispolicy = new DACPolicy( dacsession, policyid, language );

           String xslNote =  thispolicy.getNoteXSL();
           gdRequest.log.debug( "...: " + xslNote );
           if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
           {
               gdResponse.setStylestring(xslNote);
           }
       }
       catch (DACSessionException e)
       {  e.printStackTrace();  }
    }


    public void getPolicyHistoryData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");
        String duration = gdRequest.getParameter("duration");
        String targetobjectid = dacsession.personglobaluniqueid();

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy(dacsession, policyid, language );
            gdResponse.appendXML( thispolicy.xml() );

            XML xmlHistoryData = thispolicy.getHistoryDataXML( duration, targetobjectid );
            gdRequest.log.debug( "...: " + xmlHistoryData.toFormatedString() );
            gdResponse.appendXML(xmlHistoryData);

            String xslHistory =  thispolicy.getHistoryXSL();
            gdRequest.log.debug( "...xslHistory: " + xslHistory);
            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
            }
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
    }

    public void getPolicyPrintData(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
        throws DACException
    {
        DACSession dacsession = (DACSession) gdSession.getParameterFromSession( "dacsession" );

        gdRequest.log.info( "...[running]" );

        String language = gdSession.getLanguage();
        String policyid = gdRequest.getParameter("policyid");
        String qualitylevel = gdRequest.getParameter("qualitylevel");

        DACPolicy thispolicy = null;
        try
        {
            thispolicy = new DACPolicy( dacsession, policyid, language );

            XML xmlPrintData = thispolicy.getPrintDataXML();

            XML xmlData = new XML( "data" );
            xmlData.appendXML( thispolicy.getSummaryXML() );
            xmlData.appendXML( xmlPrintData );

            ExportDocument.DocumentType documenttype = ExportDocument.DocumentType.DOCUMENTFORMAT_HTML;
            ExportDocument exportDocument = null;

            if (qualitylevel!=null && !qualitylevel.equalsIgnoreCase("development"))
            {
                String xslPrint =  thispolicy.getPrintXSL();
                gdRequest.log.debug( "...xslPrint: " + xslPrint );
                exportDocument = new ExportDocument( language, documenttype, xslPrint );

                gdResponse.setStylestring( xslPrint );

            }
            else
            {
                String stylefile = "policy_" + policyid + "_print.xsl";
                if (!new File(stylefile).getName().equals(stylefile))
                {
                    gdRequest.log.info( "...invalid policyid: " + policyid );
                    return;
                }
                exportDocument =
                    new ExportDocument( language, stylefile , documenttype );
            }


            byte[] data = Accounts.exportengine.render( exportDocument, xmlData);

            gdResponse.setType("ATTACHMENT");
            gdResponse.setFile("policy_" + thispolicy.getName() + ".pdf", data);
        }
        catch (DACSessionException e)
        {  e.printStackTrace();  }
        catch (ExportException e)
        {  e.printStackTrace();  }
    }

    
    
}
