package de.melvinia.gadget.convertinghelper;

import de.melvinia.gadget.ConvertingHelper;

public class StandardConvertingHelper implements ConvertingHelper {
    /**
     * Maps internal license plan identifiers to their German display names.
     * Unknown identifiers are returned unchanged; on error an empty string is returned.
     */
    public String convertlicenseplan_de(String value) {
        try {
            String returnvalue = "";
            if (value . equalsIgnoreCase ("SPZA_IW"))                             { returnvalue = "APP CONNECT IW";}
            else if (value . equalsIgnoreCase ("MCOMEETADV"))                     { returnvalue = "Audiokonferenz in Microsoft 365";}
            else if (value . equalsIgnoreCase ("AAD_BASIC"))                      { returnvalue = "MICROSOFT ENTRA ID BASIC";}
            else if (value . equalsIgnoreCase ("AAD_PREMIUM"))                    { returnvalue = "MICROSOFT ENTRA ID PREMIUM P1";}
            else if (value . equalsIgnoreCase ("AAD_PREMIUM_P2"))                 { returnvalue = "MICROSOFT ENTRA ID PREMIUM P2";}
            else if (value . equalsIgnoreCase ("RIGHTSMANAGEMENT"))               { returnvalue = "AZURE INFORMATION PROTECTION PLAN 1";}
            else if (value . equalsIgnoreCase ("MCOCAP"))                         { returnvalue = "COMMON AREA PHONE";}
            else if (value . equalsIgnoreCase ("MCOPSTNC"))                       { returnvalue = "COMMUNICATIONS CREDITS";}
            else if (value . equalsIgnoreCase ("DYN365_ENTERPRISE_PLAN1"))        { returnvalue = "DYNAMICS 365 CUSTOMER ENGAGEMENT PLAN ENTERPRISE EDITION";}
            else if (value . equalsIgnoreCase ("DYN365_ENTERPRISE_CUSTOMER_SERVICE")){ returnvalue="DYNAMICS 365 FOR CUSTOMER SERVICE ENTERPRISE EDITION";}
            else if (value . equalsIgnoreCase ("DYN365_FINANCIALS_BUSINESS_SKU")) { returnvalue = "DYNAMICS 365 FOR FINANCIALS BUSINESS EDITION";}
            else if (value . equalsIgnoreCase ("DYN365_ENTERPRISE_SALES_CUSTOMERSERVICE")) { returnvalue = "DYNAMICS 365 FOR SALES AND CUSTOMER SERVICE ENTERPRISE EDITION";}
            else if (value . equalsIgnoreCase ("DYN365_ENTERPRISE_SALES"))        { returnvalue = "DYNAMICS 365 FOR SALES ENTERPRISE EDITION";}
            else if (value . equalsIgnoreCase ("DYN365_SCM"))                     { returnvalue = "DYNAMICS 365 FOR SUPPLY CHAIN MANAGEMENT";}
            else if (value . equalsIgnoreCase ("DYN365_ENTERPRISE_TEAM_MEMBERS")) { returnvalue = "DYNAMICS 365 FOR TEAM MEMBERS ENTERPRISE EDITION";}
            else if (value . equalsIgnoreCase ("DYN365_TEAM_MEMBERS"))            { returnvalue = "DYNAMICS 365 TEAMMITGLIEDER";}
            else if (value . equalsIgnoreCase ("Dynamics_365_for_Operations"))    { returnvalue = "DYNAMICS 365 UNF OPS PLAN ENT EDITION";}
            else if (value . equalsIgnoreCase ("EMS"))                            { returnvalue = "ENTERPRISE MOBILITY + SECURITY E3";}
            else if (value . equalsIgnoreCase ("EMSPREMIUM"))                     { returnvalue = "ENTERPRISE MOBILITY + SECURITY E5";}
            else if (value . equalsIgnoreCase ("EXCHANGESTANDARD"))               { returnvalue = "EXCHANGE ONLINE (PLAN 1)";}
            else if (value . equalsIgnoreCase ("EXCHANGEENTERPRISE"))             { returnvalue = "EXCHANGE ONLINE (PLAN 2)";}
            else if (value . equalsIgnoreCase ("EXCHANGEARCHIVE_ADDON"))          { returnvalue = "EXCHANGE ONLINE ARCHIVING FOR EXCHANGE ONLINE";}
            else if (value . equalsIgnoreCase ("EXCHANGEARCHIVE"))                { returnvalue = "EXCHANGE ONLINE ARCHIVING FOR EXCHANGE SERVER";}
            else if (value . equalsIgnoreCase ("EXCHANGEESSENTIALS"))             { returnvalue = "EXCHANGE ONLINE ESSENTIALS";}
            else if (value . equalsIgnoreCase ("EXCHANGE_S_ESSENTIALS"))          { returnvalue = "EXCHANGE ONLINE ESSENTIALS";}
            else if (value . equalsIgnoreCase ("EXCHANGEDESKLESS"))               { returnvalue = "EXCHANGE ONLINE KIOSK";}
            else if (value . equalsIgnoreCase ("EXCHANGETELCO"))                  { returnvalue = "EXCHANGE ONLINE POP";}
            else if (value . equalsIgnoreCase ("INTUNE_A"))                       { returnvalue = "INTUNE";}
            else if (value . equalsIgnoreCase ("M365EDU_A1"))                     { returnvalue = "Microsoft 365 A1";}
            else if (value . equalsIgnoreCase ("M365EDU_A3_FACULTY"))             { returnvalue = "MICROSOFT 365 A3 FÜR LEHRPERSONAL";}
            else if (value . equalsIgnoreCase ("M365EDU_A3_STUDENT"))             { returnvalue = "MICROSOFT 365 A3 FÜR SCHÜLER UND STUDENTEN";}
            else if (value . equalsIgnoreCase ("M365EDU_A5_FACULTY"))             { returnvalue = "MICROSOFT 365 FÜR LEHRPERSONAL";}
            else if (value . equalsIgnoreCase ("M365EDU_A5_STUDENT"))             { returnvalue = "MICROSOFT365 A5 FÜR SCHÜLER UND STUDENTEN";}
            else if (value . equalsIgnoreCase ("O365_BUSINESS"))                  { returnvalue = "MICROSOFT 365-APPS FÜR UNTERNEHMEN";}
            else if (value . equalsIgnoreCase ("SMB_BUSINESS"))                   { returnvalue = "MICROSOFT 365-APPS FOR BUSINESS";}
            else if (value . equalsIgnoreCase ("OFFICESUBSCRIPTION"))             { returnvalue = "MICROSOFT 365-APPS FOR ENTERPRISE";}
            else if (value . equalsIgnoreCase ("MCOMEETADV_GOV"))                 { returnvalue = "MICROSOFT 365-AUDIOKONFERENZ FÜR GCC";}
            else if (value . equalsIgnoreCase ("O365_BUSINESS_ESSENTIALS"))       { returnvalue = "MICROSOFT 365 BUSINESS BASIC";}
            else if (value . equalsIgnoreCase ("SMB_BUSINESS_ESSENTIALS"))        { returnvalue = "MICROSOFT 365 BUSINESS BASIC";}
            else if (value . equalsIgnoreCase ("O365_BUSINESS_PREMIUM"))          { returnvalue = "MICROSOFT 365 BUSINESS STANDARD";}
            else if (value . equalsIgnoreCase ("SMB_BUSINESS_PREMIUM"))           { returnvalue = "MICROSOFT 365 BUSINESS STANDARD";}
            else if (value . equalsIgnoreCase ("SPB"))                            { returnvalue = "MICROSOFT 365 BUSINESS PREMIUM";}
            else if (value . equalsIgnoreCase ("MCOPSTN_5"))                      { returnvalue = "MICROSOFT 365 DOMESTIC CALLING PLAN (120 Minuten)";}
            else if (value . equalsIgnoreCase ("SPE_E3"))                         { returnvalue = "MICROSOFT 365 E3";}
            else if (value . equalsIgnoreCase ("SPE_E5"))                         { returnvalue = "Microsoft 365 E5";}
            else if (value . equalsIgnoreCase ("SPE_E3_USGOV_DOD"))               { returnvalue = "Microsoft 365 E3_USGOV_DOD";}
            else if (value . equalsIgnoreCase ("SPE_E3_USGOV_GCCHIGH"))           { returnvalue = "Microsoft 365 E3_USGOV_GCCHIGH";}
            else if (value . equalsIgnoreCase ("INFORMATION_PROTECTION_COMPLIANCE")) { returnvalue = "Microsoft 365 E5 Compliance";}
            else if (value . equalsIgnoreCase ("IDENTITY_THREAT_PROTECTION"))     { returnvalue = "Microsoft 365 E5 Security";}
            else if (value . equalsIgnoreCase ("IDENTITY_THREAT_PROTECTION_FOR_EMS_E5")){ returnvalue="Microsoft 365 E5 Security for EMS E5";}
            else if (value . equalsIgnoreCase ("M365_F1"))                        { returnvalue = "Microsoft 365 F1";}
            else if (value . equalsIgnoreCase ("SPE_F1"))                         { returnvalue = "Microsoft 365 F3";}
            else if (value . equalsIgnoreCase ("FLOW_FREE"))                      { returnvalue = "MICROSOFT FLOW FREE";}
            else if (value . equalsIgnoreCase ("M365_G3_GOV"))                    { returnvalue = "MICROSOFT 365 GCC G3";}
            else if (value . equalsIgnoreCase ("MCOEV"))                          { returnvalue = "MICROSOFT 365 PHONE SYSTEM";}
            else if (value . equalsIgnoreCase ("MCOEV_DOD"))                      { returnvalue = "MICROSOFT 365 PHONE-SYSTEM FÜR DOD";}
            else if (value . equalsIgnoreCase ("MCOEV_FACULTY"))                  { returnvalue = "MICROSOFT 365 PHONE-SYSTEM FÜR LEHRPERSONAL";}
            else if (value . equalsIgnoreCase ("MCOEV_GOV"))                      { returnvalue = "MICROSOFT 365 PHONE-SYSTEM FÜR GCC";}
            else if (value . equalsIgnoreCase ("MCOEV_GCCHIGH"))                  { returnvalue = "MICROSOFT 365 PHONE-SYSTEM FÜR GCCHIGH";}
            else if (value . equalsIgnoreCase ("MCOEVSMB_1"))                     { returnvalue = "MICROSOFT 365 PHONE SYSTEM FÜR KLEINE UND MITTELSTÄNDISCHE UNTERNEHMEN";}
            else if (value . equalsIgnoreCase ("MCOEV_STUDENT"))                  { returnvalue = "MICROSOFT 365 PHONE-SYSTEM FÜR SCHÜLER/STUDENTEN UND KURSTEILNEHMER";}
            else if (value . equalsIgnoreCase ("MCOEV_TELSTRA"))                  { returnvalue = "MICROSOFT 365 PHONE-SYSTEM FÜR TELSTRA";}
            else if (value . equalsIgnoreCase ("MCOEV_USGOV_DOD"))                { returnvalue = "MICROSOFT 365 PHONE SYSTEM_USGOV_DOD";}
            else if (value . equalsIgnoreCase ("MCOEV_USGOV_GCCHIGH"))            { returnvalue = "MICROSOFT 365 PHONE SYSTEM_USGOV_GCCHIGH";}
            else if (value . equalsIgnoreCase ("PHONESYSTEM_VIRTUALUSER"))        { returnvalue = "MICROSOFT 365 PHONE SYSTEM - VIRTUAL USER";}
            else if (value . equalsIgnoreCase ("M365_SECURITY_COMPLIANCE_FOR_FLW")){ returnvalue="MICROSOFT 365 SECURITY UND COMPLIANCE FÜR FLW";}
            else if (value . equalsIgnoreCase ("MICROSOFT_BUSINESS_CENTER"))      { returnvalue = "MICROSOFT BUSINESS CENTER";}
            else if (value . equalsIgnoreCase ("WIN_DEF_ATP"))                    { returnvalue = "Microsoft Defender Advanced Threat Protection";}
            else if (value . equalsIgnoreCase ("CRMPLAN2"))                       { returnvalue = "MICROSOFT DYNAMICS CRM ONLINE BASIC";}
            else if (value . equalsIgnoreCase ("CRMSTANDARD"))                    { returnvalue = "MICROSOFT DYNAMICS CRM ONLINE";}
            else if (value . equalsIgnoreCase ("IT_ACADEMY_AD"))                  { returnvalue = "MS IMAGINE ACADEMY";}
            else if (value . equalsIgnoreCase ("INTUNE_A_D_GOV"))                 { returnvalue = "MICROSOFT INTUNE-GERÄT FÜR BEHÖRDEN";}
            else if (value . equalsIgnoreCase ("POWERAPPS_VIRAL"))                { returnvalue = "MICROSOFT POWERAPPS PLAN 2 TESTVERSION";}
            else if (value . equalsIgnoreCase ("INTUNE_SMB"))                     { returnvalue = "MICROSOFT INTUNE SMB";}
            else if (value . equalsIgnoreCase ("STREAM"))                         { returnvalue = "MICROSOFT STREAM";}
            else if (value . equalsIgnoreCase ("TEAMS_FREE"))                     { returnvalue = "MICROSOFT TEAM (KOSTENLOS)";}
            else if (value . equalsIgnoreCase ("TEAMS_EXPLORATORY"))              { returnvalue = "MICROSOFT TEAMS EXPLORATORY";}
            else if (value . equalsIgnoreCase ("ENTERPRISEPREMIUM_FACULTY"))      { returnvalue = "Office 365 A5 für Lehrpersonal";}
            else if (value . equalsIgnoreCase ("ENTERPRISEPREMIUM_STUDENT"))      { returnvalue = "Office 365 A5 für Schüler und Studenten";}
            else if (value . equalsIgnoreCase ("EQUIVIO_ANALYTICS"))              { returnvalue = "Erweiterte Konformität von Office 365";}
            else if (value . equalsIgnoreCase ("ATP_ENTERPRISE"))                 { returnvalue = "Office 365 Advanced Threat Protection (Plan 1)";}
            else if (value . equalsIgnoreCase ("STANDARDPACK"))                   { returnvalue = "OFFICE 365 E1";}
            else if (value . equalsIgnoreCase ("STANDARDWOFFPACK"))               { returnvalue = "OFFICE 365 E2";}
            else if (value . equalsIgnoreCase ("ENTERPRISEPACK"))                 { returnvalue = "OFFICE 365 E3";}
            else if (value . equalsIgnoreCase ("DEVELOPERPACK"))                  { returnvalue = "OFFICE 365 E3 DEVELOPER";}
            else if (value . equalsIgnoreCase ("ENTERPRISEPACK_USGOV_DOD"))       { returnvalue = "Office 365 E3_USGOV_DOD";}
            else if (value . equalsIgnoreCase ("ENTERPRISEPACK_USGOV_GCCHIGH"))   { returnvalue = "Office 365 E3_USGOV_GCCHIGH";}
            else if (value . equalsIgnoreCase ("ENTERPRISEWITHSCAL"))             { returnvalue = "OFFICE 365 E4";}
            else if (value . equalsIgnoreCase ("ENTERPRISEPREMIUM"))              { returnvalue = "OFFICE 365 E5";}
            else if (value . equalsIgnoreCase ("ENTERPRISEPREMIUM_NOPSTNCONF"))   { returnvalue = "OFFICE 365 E5 WITHOUT AUDIO CONFERENCING";}
            else if (value . equalsIgnoreCase ("DESKLESSPACK"))                   { returnvalue = "OFFICE 365 F3";}
            else if (value . equalsIgnoreCase ("ENTERPRISEPACK_GOV"))             { returnvalue = "OFFICE 365 GCC G3";}
            else if (value . equalsIgnoreCase ("MIDSIZEPACK"))                    { returnvalue = "OFFICE 365 MIDSIZE BUSINESS";}
            else if (value . equalsIgnoreCase ("LITEPACK"))                       { returnvalue = "OFFICE 365 SMALL BUSINESS";}
            else if (value . equalsIgnoreCase ("LITEPACK_P2"))                    { returnvalue = "OFFICE 365 SMALL BUSINESS PREMIUM";}
            else if (value . equalsIgnoreCase ("WACONEDRIVESTANDARD"))            { returnvalue = "ONEDRIVE FOR BUSINESS (PLAN 1)";}
            else if (value . equalsIgnoreCase ("WACONEDRIVEENTERPRISE"))          { returnvalue = "ONEDRIVE FOR BUSINESS (PLAN 2)";}
            else if (value . equalsIgnoreCase ("POWERAPPS_INDIVIDUAL_USER"))      { returnvalue = "POWERAPPS AND LOGIC FLOWS";}
            else if (value . equalsIgnoreCase ("POWER_BI_STANDARD"))              { returnvalue = "POWER BI (KOSTENLOS)";}
            else if (value . equalsIgnoreCase ("POWER_BI_ADDON"))                 { returnvalue = "POWER BI FOR OFFICE 365 ADD-ON";}
            else if (value . equalsIgnoreCase ("POWER_BI_PRO"))                   { returnvalue = "POWER BI PRO";}
            else if (value . equalsIgnoreCase ("PROJECTCLIENT"))                  { returnvalue = "PROJECT FOR OFFICE 365";}
            else if (value . equalsIgnoreCase ("PROJECTESSENTIALS"))              { returnvalue = "PROJECT ONLINE ESSENTIALS";}
            else if (value . equalsIgnoreCase ("PROJECTPREMIUM"))                 { returnvalue = "PROJECT ONLINE PREMIUM";}
            else if (value . equalsIgnoreCase ("PROJECTONLINE_PLAN_1"))           { returnvalue = "PROJECT ONLINE PREMIUM WITHOUT PROJECT CLIENT";}
            else if (value . equalsIgnoreCase ("PROJECTPROFESSIONAL"))            { returnvalue = "PROJECT ONLINE PROFESSIONAL";}
            else if (value . equalsIgnoreCase ("PROJECTONLINE_PLAN_2"))           { returnvalue = "PROJECT ONLINE WITH PROJECT FOR OFFICE 365";}
            else if (value . equalsIgnoreCase ("PROJECT_P1"))                     { returnvalue = "PROJECT PLAN 1";}
            else if (value . equalsIgnoreCase ("SHAREPOINTSTANDARD"))             { returnvalue = "SHAREPOINT ONLINE (PLAN 1)";}
            else if (value . equalsIgnoreCase ("SHAREPOINTENTERPRISE"))           { returnvalue = "SHAREPOINT ONLINE (PLAN 2)";}
            else if (value . equalsIgnoreCase ("MCOIMP"))                         { returnvalue = "SKYPE FOR BUSINESS ONLINE (PLAN 1)";}
            else if (value . equalsIgnoreCase ("MCOSTANDARD"))                    { returnvalue = "SKYPE FOR BUSINESS ONLINE (PLAN 2)";}
            else if (value . equalsIgnoreCase ("MCOPSTN2"))                       { returnvalue = "SKYPE FOR BUSINESS PSTN DOMESTIC AND INTERNATIONAL CALLING";}
            else if (value . equalsIgnoreCase ("MCOPSTN1"))                       { returnvalue = "SKYPE FOR BUSINESS PSTN DOMESTIC CALLING";}
            else if (value . equalsIgnoreCase ("MCOPSTN5"))                       { returnvalue = "SKYPE FOR BUSINESS PSTN DOMESTIC CALLING (120 Minuten)";}
            else if (value . equalsIgnoreCase ("TOPIC_EXPERIENCES"))              { returnvalue = "THEMENERFAHRUNGEN";}
            else if (value . equalsIgnoreCase ("MCOPSTNEAU2"))                    { returnvalue = "TELSTRA CALLING FOR O365";}
            else if (value . equalsIgnoreCase ("VISIOONLINE_PLAN1"))              { returnvalue = "VISIO ONLINE PLAN 1";}
            else if (value . equalsIgnoreCase ("VISIOCLIENT"))                    { returnvalue = "VISIO Online Plan 2";}
            else if (value . equalsIgnoreCase ("VISIOCLIENT_GOV"))                { returnvalue = "VISIO PLAN 2 FÜR BEHÖRDEN";}
            else if (value . equalsIgnoreCase ("WIN10_PRO_ENT_SUB"))              { returnvalue = "WINDOWS 10 ENTERPRISE E3";}
            else if (value . equalsIgnoreCase ("WIN10_VDA_E3"))                   { returnvalue = "WINDOWS 10 ENTERPRISE E3";}
            else if (value . equalsIgnoreCase ("WIN10_VDA_E5"))                   { returnvalue = "Windows 10 Enterprise E5";}
            else if (value . equalsIgnoreCase ("WINDOWS_STORE"))                  { returnvalue = "WINDOWS STORE FÜR UNTERNEHMEN";}
            else                                                                  { returnvalue = value;}
            return returnvalue;
         } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
