/*
 * Converts single attribute values read from directory and identity sources into the normalised
 * strings the rest of the program stores. The conversions cover date slicing, case and flag
 * normalisation, size and percentage text, group and account status codes, bit-flag decoding,
 * tick-count dates, and display names for licence and service plan identifiers. Every conversion
 * is a public instance method that takes one String and returns one String. The class keeps no
 * fields, so calls share no state and may come in any order. Most methods wrap their work in
 * try/catch, print the stack trace of any failure and return an empty string, so null or malformed
 * input yields "" rather than an exception.
 */
package de.melvinia.gadget.convertinghelper;

import de.melvinia.gadget.ConvertingHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements ConvertingHelper with stateless methods. An instance can be shared freely between
 * callers, because no method reads or writes anything but its argument and local variables;
 * adslogondate even builds its own formatter on each call. Callers cannot tell a failed conversion
 * from a genuinely empty result: both come back as "", and the only trace of the failure is the
 * stack trace printed to standard error. Several methods come in pairs, one named for azuread and
 * one for entraid, whose bodies are identical but separate copies. A change to one does not reach
 * its twin.
 */
public class StandardConvertingHelper implements ConvertingHelper {
    /**
     * Lower-cases the value with String.toLowerCase(), which uses the JVM default locale, so the
     * result can depend on where the program runs. Under a Turkish locale, for example, "ID"
     * becomes a dotless-i form instead of "id". Normally "ABC" gives "abc". An empty string passes
     * through as "". A null argument throws NullPointerException inside the try and yields "".
     */
    public String tolower(String value){
        try{
            // Only the local copy of the parameter is reassigned. The caller's string is
            // untouched, because Java strings are immutable and the reference is passed by value.
            value = value.toLowerCase();
            return value;
        }
        catch(Exception e){
            // Reached for a null argument, since nothing else in the try can fail on ordinary
            // input. The trace goes to standard error, and the caller receives the same "" it
            // would get for empty input.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Turns a compact date string, whose first eight characters are year, month and day, into a
     * dashed form by slicing fixed positions. Nothing is parsed or validated, so "12345678"
     * becomes "1234-56-78" even though that is no calendar date. Characters after the eighth, such
     * as a time part or zone letter, are dropped. Empty input returns "". Null input, or any
     * string shorter than eight characters, throws inside the try and also returns "".
     */
    public String ldapdate(String value){
        try{
            String returnvalue = "";
            // The empty check comes before slicing so that an absent value maps to "" quietly.
            // Without it, substring(0,4) on "" would throw and print a stack trace for a normal
            // empty attribute. The check calls equals on the argument itself, so null is not
            // handled here but by the catch below.
            if(!value.equals("")){
                // Positions 0-4, 4-6 and 6-8 hold year, month and day. Substring end indices are
                // exclusive, so "abcdefgh" gives "abcd" + "-" + "ef" + "-" + "gh". A
                // seven-character input fails on the last slice with
                // StringIndexOutOfBoundsException.
                returnvalue = value.substring(0,4)+"-"+value.substring(4,6)+"-"+value.substring(6,8);
            }
            // No path through this method returns null. The result is "" for empty input and the
            // ten-character dashed text otherwise.
            return returnvalue;
        }
        catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reorders a month-first date of at least ten characters, laid out as MM?dd?yyyy, into
     * yyyy-MM-dd. The characters at positions 2 and 5 are never read, so any separator works:
     * "ab/cd/efgh" gives "efgh-ab-cd", and so does "ab.cd.efgh". Values without zero padding shift
     * every position, so a short form like "1/2/yyyy" has only eight characters and throws. The
     * catch then turns that into "".
     */
    public String convertexchangedate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                // The year comes from positions 6-10, the month from 0-2 and the day from 3-5. The
                // output order is therefore the reverse of the reading order in the source string.
                // Anything after position 10, such as a time of day, is discarded.
                returnvalue = value.substring(6,10)+"-"+value.substring(0,2)+"-"+value.substring(3,5);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Keeps only the first ten characters, which for an ISO-8601 timestamp of the shape
     * yyyy-MM-ddTHH:mm:ssZ is the yyyy-MM-dd date part. The text is not parsed, so no time zone
     * shift is applied: the day is whatever the source wrote, in the zone the source used. Input
     * of one to nine characters throws StringIndexOutOfBoundsException and returns "". Input of
     * exactly ten characters comes back unchanged.
     */
    public String convertazureaddate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                // substring(0,10) drops everything from index 10 on, starting with the "T" that
                // begins the time part in an ISO timestamp. A ten-character string is returned
                // whole.
                returnvalue = value.substring(0,10);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Uses the same first-ten-characters slice as convertazureaddate, kept as a separate body.
     * Empty input gives "". Input shorter than ten characters, or null, gives "" after a printed
     * stack trace.
     */
    public String convertentraiddate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(0,10);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Uses the same month-first slicing as convertexchangedate, so "ab/cd/efgh" again becomes
     * "efgh-ab-cd". The two bodies are separate copies and have to be edited together if both
     * inputs are to stay in step.
     */
    public String convertsharepointdate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(6,10)+"-"+value.substring(0,2)+"-"+value.substring(3,5);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads a fraction as a double, multiplies it by 100 and prints the result without scientific
     * notation. BigDecimal.valueOf goes through Double.toString, so binary rounding shows up in
     * the text: "0.25" gives "25.0", but "0.07" gives "7.000000000000001". toPlainString matters
     * for large values: "1e8" becomes 1.0E10 as a double, which toPlainString writes as
     * "10000000000". Non-numeric text throws NumberFormatException and returns "", and so does
     * null.
     */
    public String convertsharepointpercentage(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                // Double.parseDouble accepts leading and trailing whitespace, and also the words
                // "NaN" and "Infinity". Those last two parse, but BigDecimal.valueOf then throws
                // NumberFormatException, which the catch turns into "".
                returnvalue = BigDecimal.valueOf(Double.parseDouble(value)*100).toPlainString();
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Keeps the text before the first occurrence of " (" and drops the rest, so "1.5 GB
     * (1,610,612,736 bytes)" becomes "1.5 GB". Values without that marker are returned whole, and
     * empty input gives "". Only the exact two-character sequence of a space followed by an
     * opening parenthesis counts. "1.5 GB(x)" has no space before the parenthesis and is returned
     * unchanged.
     */
    public String convertbytesize(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                // The contains test uses the literal " (" and lets plain values skip the split.
                // split below takes a regular expression, which is why the parenthesis there has
                // to be escaped.
                if(!value.contains(" (")){
                    returnvalue = value;
                }
                else{
                    // split drops trailing empty strings. If the input is exactly " (", every
                    // piece is empty, the array has no elements, and index 0 throws
                    // ArrayIndexOutOfBoundsException, giving "". When the input starts with " ("
                    // followed by more text, element 0 is the empty leading piece and the result
                    // is "".
                    returnvalue = value.split(" \\(")[0];
                }
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Extracts the exact byte count from a size text such as "1.5 GB (1,610,612,736 bytes)".
     * Splitting on single spaces with limit 4 gives "1.5", "GB", "(1,610,612,736" and "bytes)".
     * The third piece, stripped of every non-digit, yields "1610612736". A value without " (" is
     * returned as it is, even if it is not a plain number. Empty input gives "".
     */
    public String convertbytesizeasbyte(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                // The marker test matches the one in convertbytesize, so both methods treat the
                // same inputs as carrying a parenthesised part.
                if(!value.contains(" (")){
                    returnvalue = value;
                }
                else{
                    // The count is located by counting spaces, not by finding the parenthesis. A
                    // doubled space before it shifts the pieces: "1.5  GB (1,610,612,736 bytes)"
                    // picks "GB", and digit stripping then leaves "". "12 (x)" has only two pieces
                    // and throws ArrayIndexOutOfBoundsException, which also ends in "". The limit
                    // of 4 keeps any further spaces inside the last piece, which is never read.
                    returnvalue = value.split(" ",4)[2];
                    // The [^0-9] pattern removes grouping separators of any kind, commas and dots
                    // alike, along with the parenthesis. A decimal point is removed too, so "(1.5"
                    // would give "15". Only ASCII digits survive, and a piece with no digits gives
                    // "".
                    returnvalue = returnvalue.replaceAll("[^0-9]", "");
                }
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Another copy of the first-ten-characters slice used by convertazureaddate and
     * convertentraiddate. It behaves the same on empty, short and null input.
     */
    public String azuredate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(0,10);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Maps a group-type value to one of two labels. "Unified" in any letter case gives "o365".
     * Every other value, including an empty string, gives "security". Only a null argument reaches
     * the catch and returns "". azureadgroupcategory further down reads a comma-separated triple
     * and returns a different label set ("m365", "msg", "sg", "vg"), so the two methods are not
     * interchangeable.
     */
    public String convertazureadgroupcategory(String value) {
        try{
            String returnvalue = "";
            // equalsIgnoreCase needs the whole string to match. A multi-valued text such as
            // "Unified,DynamicMembership" does not equal "Unified" and falls into the "security"
            // branch.
            if(value.equalsIgnoreCase("Unified")){
                // The label is a fixed lower-case text, not taken from the input, so "UNIFIED" and
                // "unified" both give exactly "o365".
                returnvalue = "o365";
            }
            else{
                returnvalue = "security";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Applies the same mapping as convertazureadgroupcategory. "unified" in any case yields
     * "o365", everything else yields "security", and null yields "" after a printed stack trace.
     */
    public String convertentraidgroupcategory(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("Unified")){
                returnvalue = "o365";
            }
            else{
                returnvalue = "security";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Turns an on/off state into a membership label. "On" in any case gives "dynamic". Anything
     * else, including "Off" or "", gives "static". Both branches overwrite the initial "" in
     * returnvalue, so only null input can produce "" from this method.
     */
    public String convertazureadmembershiptype(String value) {
        try{
            String returnvalue = "";
            // Whitespace is not trimmed, so " On" with a leading space does not match and counts
            // as "static".
            if(value.equalsIgnoreCase("On")){
                returnvalue = "dynamic";
            }
            else{
                returnvalue = "static";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Applies the same rule as convertazureadmembershiptype in a separate copy. A change to the
     * accepted value has to be made in both.
     */
    public String convertentraidmembershiptype(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("On")){
                returnvalue = "dynamic";
            }
            else{
                returnvalue = "static";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Normalises a boolean-like text to lower-case "true" or "false". "TRUE" or "True" gives
     * "true". Every other value, including "1", "yes" and "", gives "false". The input is never
     * returned as such, so unexpected values are silently read as false.
     */
    public String convertazureadisconnected(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("true")){
                returnvalue = "true";
            }
            else{
                returnvalue = "false";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Applies the same normalisation as convertazureadisconnected. Null is the only input that
     * produces "", via the catch.
     */
    public String convertentraidisconnected(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("true")){
                returnvalue = "true";
            }
            else{
                returnvalue = "false";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reports whether a capability state is on. Exactly "Enabled", in any case, gives "true".
     * "Disabled", an empty value or any other text gives "false". The result is a boolean text,
     * not the original state.
     */
    public String convertazureadcapabilitystatus(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("Enabled")){
                returnvalue = "true";
            }
            else{
                returnvalue = "false";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Uses the same comparison as convertazureadcapabilitystatus. Surrounding whitespace is not
     * trimmed, so "Enabled " with a trailing space yields "false" in both methods.
     */
    public String convertentraidcapabilitystatus(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("Enabled")){
                returnvalue = "true";
            }
            else{
                returnvalue = "false";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Looks up a readable name for a service plan identifier by walking a long sequence of
     * independent if statements. Each one compares the whole argument, ignoring case, with one key
     * and returns that key's text at once. The first matching key therefore decides the result;
     * later keys are reached only when nothing earlier matched. An identifier with no entry is
     * returned unchanged. "" falls through every check and comes back as "". Null throws on the
     * first comparison and ends as "". An unknown key costs several hundred comparisons.
     */
    public String convertserviceplan(String servnam) {
        try {

            // equalsIgnoreCase folds case character by character without using the default locale.
            // "aad_basic", "Aad_Basic" and "AAD_BASIC" all match here wherever the JVM runs,
            // unlike tolower above. Leading or trailing spaces are not ignored.
            if (servnam.equalsIgnoreCase("AAD_BASIC")) {
                return "Azure Active Directory Basic";
            }

            // Keys that join two identifiers with an underscore return a text of the form "suite -
            // component". Nothing splits the argument at underscores, so every such pair needs its
            // own entry. An unlisted pair is returned raw even when both of its halves have
            // entries of their own.
            if (servnam.equalsIgnoreCase("AAD_BASIC_AAD_BASIC")) {
                return "Azure AD Basic - Azure Active Directory Basic";
            }

            if (servnam.equalsIgnoreCase("AAD_BASIC_EDU")) {
                return "Azure Active Directory Basic for EDU";
            }

            if (servnam.equalsIgnoreCase("AAD_EDU")) {
                return "Microsoft Entra ID for Education";
            }

            if (servnam.equalsIgnoreCase("AAD_PREMIUM")) {
                return "Microsoft Entra ID Premium P1";
            }

            // Matching is on the whole string, so this key and the bare "AAD_PREMIUM" above do not
            // interfere with each other, even though one is a prefix of the other. The same holds
            // for every prefix family in this chain.
            if (servnam.equalsIgnoreCase("AAD_PREMIUM_AAD_PREMIUM")) {
                return "Azure AD Premium P1 - Azure AD Premium P1";
            }

            if (servnam.equalsIgnoreCase("AAD_PREMIUM_MFA_PREMIUM")) {
                return "Azure AD Premium P1 - Azure Multi-Factor Authentication";
            }

            if (servnam.equalsIgnoreCase("AAD_PREMIUM_P2")) {
                return "Microsoft Entra ID Premium P2";
            }

            if (servnam.equalsIgnoreCase("AAD_PREMIUM_P2_AAD_PREMIUM")) {
                return "Azure AD Premium P2 - Azure AD Premium P1";
            }

            if (servnam.equalsIgnoreCase("AAD_PREMIUM_P2_AAD_PREMIUM_P2")) {
                return "Azure AD Premium P2 - Azure AD Premium P2";
            }

            if (servnam.equalsIgnoreCase("AAD_PREMIUM_P2_ADALLOM_S_DISCOVERY")) {
                return "Azure AD Premium P2 - Cloud App Security Discovery";
            }

            if (servnam.equalsIgnoreCase("AAD_PREMIUM_P2_MFA_PREMIUM")) {
                return "Azure AD Premium P2 - Azure Multi-Factor Authentication";
            }

            if (servnam.equalsIgnoreCase("AAD_SMB")) {
                return "Azure Active Directory";
            }

            if (servnam.equalsIgnoreCase("ADALLOM_S_DISCOVERY")) {
                return "Cloud App Security Discovery";
            }

            if (servnam.equalsIgnoreCase("ADALLOM_S_O365")) {
                return "Office 365 Advanced Security Management";
            }

            if (servnam.equalsIgnoreCase("ADALLOM_S_STANDALONE")) {
                return "Microsoft Cloud App Security";
            }

            // Different keys can return the same text, as "ADALLOM_S_STANDALONE" above and
            // "ADALLOM_STANDALONE" here do. The returned name therefore cannot be mapped back to a
            // single identifier, and any code that groups by the result merges both keys.
            if (servnam.equalsIgnoreCase("ADALLOM_STANDALONE")) {
                return "Microsoft Cloud App Security";
            }

            if (servnam.equalsIgnoreCase("ADV_COMMS")) {
                return "Advanced Communications add-on for Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("ATA")) {
                return "Azure Advanced Threat Protection";
            }

            if (servnam.equalsIgnoreCase("ATP_ENTERPRISE")) {
                return "Office 365 Advanced Threat Protection (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("ATP_ENTERPRISE_FACULTY")) {
                return "Exchange Online Advanced Threat Protection";
            }

            if (servnam.equalsIgnoreCase("AX_ENTERPRISE_USER")) {
                return "Microsoft Dynamics AX Enterprise";
            }

            if (servnam.equalsIgnoreCase("AX_SELF-SERVE_USER")) {
                return "Microsoft Dynamics AX Self-Serve";
            }

            if (servnam.equalsIgnoreCase("AX7_USER_TRIAL")) {
                return "Microsoft Dynamics AX7 User Trial";
            }

            // This key returns the same text as "POWER_BI_STANDARD" and
            // "POWER_BI_STANDARD_BI_AZURE_P0" much further down. The display names are not unique
            // keys.
            if (servnam.equalsIgnoreCase("BI_AZURE_P0")) {
                return "Power BI (free)";
            }

            if (servnam.equalsIgnoreCase("BI_AZURE_P1")) {
                return "Microsoft Power BI Reporting And Analytics Plan 1";
            }

            if (servnam.equalsIgnoreCase("BI_AZURE_P2")) {
                return "Power BI Pro";
            }

            // Numbered variants such as "BPOS_S_TODO_1", "_2" and "_3" are separate literal
            // entries. There is no pattern rule, so a new number needs a new check.
            if (servnam.equalsIgnoreCase("BPOS_S_TODO_1")) {
                return "To-do (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("BPOS_S_TODO_2")) {
                return "To-do (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("BPOS_S_TODO_3")) {
                return "To-do (Plan 3)";
            }

            if (servnam.equalsIgnoreCase("BPOS_S_TODO_FIRSTLINE")) {
                return "To-do (Firstline)";
            }

            // The three keys after this one share its prefix and add a component name. Each
            // comparison is on the full string, so the order among them does not affect which one
            // matches.
            if (servnam.equalsIgnoreCase("CCIBOTS_PRIVPREV_VIRAL")) {
                return "Power Virtual Agents Viral Trial";
            }

            if (servnam.equalsIgnoreCase("CCIBOTS_PRIVPREV_VIRAL_CCIBOTS_PRIVPREV_VIRAL")) {
                return "Dynamics Bots Trial";
            }

            if (servnam.equalsIgnoreCase("CCIBOTS_PRIVPREV_VIRAL_DYN365_CDS_CCI_BOTS")) {
                return "Dynamics Bots Trial - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("CCIBOTS_PRIVPREV_VIRAL_FLOW_CCI_BOTS")) {
                return "Dynamics Bots Trial - Microsoft Flow";
            }

            if (servnam.equalsIgnoreCase("CDS_DB_CAPACITY")) {
                return "CDS DB Capacity";
            }

            if (servnam.equalsIgnoreCase("COMMUNICATIONS_COMPLIANCE")) {
                return "Microsoft Communications Compliance";
            }

            if (servnam.equalsIgnoreCase("COMMUNICATIONS_DLP")) {
                return "Microsoft Communications Dlp";
            }

            if (servnam.equalsIgnoreCase("CRM_HYBRIDCONNECTOR")) {
                return "CRM Hybrid Connector";
            }

            if (servnam.equalsIgnoreCase("CRMENTERPRISE")) {
                return "Microsoft Dynamics CRM Online Enterprise";
            }

            if (servnam.equalsIgnoreCase("CRMIUR")) {
                return "CRM for Partners";
            }

            if (servnam.equalsIgnoreCase("CRMPLAN2")) {
                return "Microsoft Dynamics CRM Online Basic";
            }

            // An identifier repeated around an underscore is just another literal key. This one
            // returns the same text as "CRMPLAN2" alone, although that is not true for every such
            // doubled key.
            if (servnam.equalsIgnoreCase("CRMPLAN2_CRMPLAN2")) {
                return "Microsoft Dynamics CRM Online Basic";
            }

            if (servnam.equalsIgnoreCase("CRMPLAN2_FLOW_DYN_APPS")) {
                return "MS Dynamics CRM Online Basic  - Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("CRMPLAN2_POWERAPPS_DYN_APPS")) {
                return "MS Dynamics CRM Online Basic  - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("CRMSTANDARD")) {
                return "Microsoft Dynamics CRM Online";
            }

            if (servnam.equalsIgnoreCase("CRMSTANDARD_CRMSTANDARD")) {
                return "Microsoft Dynamics CRM Online";
            }

            if (servnam.equalsIgnoreCase("CRMSTANDARD_FLOW_DYN_APPS")) {
                return "MS Dynamics CRM Online - Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("CRMSTANDARD_GCC")) {
                return "Microsoft Dynamics CRM Online Government Professional";
            }

            if (servnam.equalsIgnoreCase("CRMSTANDARD_MDM_SALES_COLLABORATION")) {
                return "MS Dynamics CRM Online - MS Dynamics Marketing Sales Collaboration";
            }

            if (servnam.equalsIgnoreCase("CRMSTANDARD_NBPROFESSIONALFORCRM")) {
                return "MS Dynamics CRM Online - MS Social Engagement Professional";
            }

            if (servnam.equalsIgnoreCase("CRMSTANDARD_POWERAPPS_DYN_APPS")) {
                return "MS Dynamics CRM Online - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("CRMSTORAGE")) {
                return "Microsoft Dynamics CRM Storage";
            }

            if (servnam.equalsIgnoreCase("CRMTESTINSTANCE")) {
                return "Microsoft Dynamics CRM Test Instance";
            }

            if (servnam.equalsIgnoreCase("CUSTOMER_KEY")) {
                return "Microsoft Customer Key";
            }

            if (servnam.equalsIgnoreCase("DATA_INVESTIGATIONS")) {
                return "Microsoft Data Investigations";
            }

            if (servnam.equalsIgnoreCase("DDYN365_CDS_DYN_P2")) {
                return "Common Data Service";
            }

            // Keys in this chain are written in mixed case in places, such as "Deskless" here.
            // That has no effect on matching, because every comparison ignores case: only the
            // letters of a key matter, not their case.
            if (servnam.equalsIgnoreCase("Deskless")) {
                return "Microsoft Staffhub";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK")) {
                return "Office 365 F1";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_BPOS_S_TODO_FIRSTLINE")) {
                return "O365 F1 - To-do (Firstline)";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_DESKLESS")) {
                return "O365 F1 - Microsoft StaffHub";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_DYN365_CDS_O365_F1")) {
                return "O365 F1 - Common Data Service";
            }

            // Entries are grouped roughly by prefix but not kept in strict order; this key and
            // "CDS_O365_F1" below sit among the "DESKLESSPACK" entries. Before adding or changing
            // an identifier, search the whole method for it, because an earlier entry with the
            // same key would decide the result.
            if (servnam.equalsIgnoreCase("DYN365_CDS_O365_F1")) {
                return "COMMON DATA SERVICE - O365 F1";
            }

            if (servnam.equalsIgnoreCase("CDS_O365_F1")) {
                return "COMMON DATA SERVICE FOR TEAMS_F1";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_EXCHANGE_S_DESKLESS")) {
                return "O365 F1 - Exchange Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_FLOW_O365_S1")) {
                return "O365 F1 - Flow for Office 365 K1";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_FORMS_PLAN_K")) {
                return "O365 F1 - Microsoft Forms (Plan F1)";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_GOV")) {
                return "Office 365 F1 for Government";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_KAIZALA_O365_P1")) {
                return "O365 F1 - Microsoft Kaizala Pro";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_MCOIMP")) {
                return "O365 F1 - Skype for Business Online (P1)";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_OFFICEMOBILE_SUBSCRIPTION")) {
                return "O365 F1 - Mobile Apps for Office 365";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_POWERAPPS_O365_S1")) {
                return "O365 F1 - Powerapps for Office 365 K1";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_PROJECTWORKMANAGEMENT")) {
                return "O365 F1 - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_SHAREPOINTDESKLESS")) {
                return "O365 F1 - SharePoint Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_SHAREPOINTWAC")) {
                return "O365 F1 - Office for web";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_STREAM_O365_K")) {
                return "O365 F1 - Microsoft Stream for O365 K SKU";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_SWAY")) {
                return "O365 F1 - Sway";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_TEAMS1")) {
                return "O365 F1 - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_WHITEBOARD_FIRSTLINE1")) {
                return "O365 F1 - Whiteboard (Firstline)";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_YAMMER")) {
                return "Office 365 F1 with Yammer";
            }

            if (servnam.equalsIgnoreCase("DESKLESSPACK_YAMMER_ENTERPRISE")) {
                return "O365 F1 - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("DESKLESSWOFFPACK")) {
                return "Office 365 Kiosk P2";
            }

            if (servnam.equalsIgnoreCase("DESKLESSWOFFPACK_GOV")) {
                return "Office 365 Kiosk P2 for Government";
            }

            // The "DEVELOPERPACK" group follows the pattern of the other suites. The bare key
            // gives the suite name, and each "DEVELOPERPACK_<component>" key gives the suite's
            // short name, a dash, and the component name.
            if (servnam.equalsIgnoreCase("DEVELOPERPACK")) {
                return "Office 365 E3 Developer";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_EXCHANGE_S_ENTERPRISE")) {
                return "O365 E3 Developer - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_FLOW_O365_P2")) {
                return "O365 E3 Developer - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_FORMS_PLAN_E5")) {
                return "O365 E3 Developer - Microsft Forms (Plan E5)";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_GOV")) {
                return "Office 365 Developer for Government";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_MCOSTANDARD")) {
                return "O365 E3 Developer - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_OFFICESUBSCRIPTION")) {
                return "O365 E3 Developer - Office 365 ProPlus";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_POWERAPPS_O365_P2")) {
                return "O365 E3 Developer - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_PROJECTWORKMANAGEMENT")) {
                return "O365 E3 Developer - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_SHAREPOINT_S_DEVELOPER")) {
                return "O365 E3 Developer - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_SHAREPOINTWAC_DEVELOPER")) {
                return "O365 E3 Developer - Office for web";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_STREAM_O365_E5")) {
                return "O365 E3 Developer - Stream for Office 365";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_SWAY")) {
                return "O365 E3 Developer - Sway";
            }

            if (servnam.equalsIgnoreCase("DEVELOPERPACK_TEAMS1")) {
                return "O365 E3 Developer - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("DMENTERPRISE")) {
                return "Microsoft Dynamics Marketing Online Enterprise";
            }

            if (servnam.equalsIgnoreCase("DYN365_AI_SERVICE_INSIGHTS_DYN365_AI_SERVICE_INSIGHTS")) {
                return "Dynamics 365 Customer Service Insights";
            }

            if (servnam.equalsIgnoreCase("DYN365_BUSINESS_MARKETING")) {
                return "Dynamics 365 for Marketing";
            }

            if (servnam.equalsIgnoreCase("DYN365_CDS_DYN_APPS")) {
                return "Common Data Service";
            }

            if (servnam.equalsIgnoreCase("DYN365_CDS_SUPPLYCHAINMANAGEMENT")) {
                return "COMMON DATA SERVICE FOR DYNAMICS 365 SUPPLY CHAIN MANAGEMENT";
            }

            if (servnam.equalsIgnoreCase("DYN365_CDS_PROJECT")) {
                return "Common Data Service for Project";
            }

            // Three keys return the same common-data text: "DDYN365_CDS_DYN_P2",
            // "DYN365_CDS_DYN_APPS" and this one. Callers that need to tell them apart have to
            // keep the original identifier.
            if (servnam.equalsIgnoreCase("DYN365_CDS_VIRAL")) {
                return "Common Data Service";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_CUSTOMER_SERVICE")) {
                return "Dynamics 365 for Customer Service Enterprise Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_P1")) {
                return "Dynamics 365 Customer Engagement Plan";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_P1_IW")) {
                return "Dynamics 365 P1 Trial for Information Workers";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_P1_IW_DYN365_ENTERPRISE_P1_IW")) {
                return "Dynamics 365 P1 Trial for Information Workers";
            }

            // "DYN365_ENTERPRISE_P1" above and "DYN365_ENTERPRISE_PLAN1" here are distinct keys
            // with distinct texts. A caller passing one spelling gets that spelling's name; a
            // spelling with no entry at all gets the raw key back.
            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1")) {
                return "Dynamics 365 Customer Engagement Plan Enterprise Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1_DYN365_ENTERPRISE_P1")) {
                return "D365 Customer Engagement Plan Ent Edition - Dynamics 365 Customer Engagement Plan";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1_FLOW_DYN_P2")) {
                return "D365 Customer Engagement Plan Ent Edition - Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1_NBENTERPRISE")) {
                return "D365 Customer Engagement Plan Ent Edition - MS Social Engagement - Service Discontinuation";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1_POWERAPPS_DYN_P2")) {
                return "D365 Customer Engagement Plan Ent Edition - Powerapps for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1_PROJECT_CLIENT_SUBSCRIPTION")) {
                return "D365 Customer Engagement Plan Ent Edition - Project Online Desktop Client";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1_SHAREPOINT_PROJECT")) {
                return "D365 Customer Engagement Plan Ent Edition - Project Online Service";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1_SHAREPOINTENTERPRISE")) {
                return "D365 Customer Engagement Plan Ent Edition - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_PLAN1_SHAREPOINTWAC")) {
                return "D365 Customer Engagement Plan Ent Edition - Office for web";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES")) {
                return "Dynamics 365 for Sales Enterprise Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES_CUSTOMERSERVICE")) {
                return "Dynamics 365 for Sales And Customer Service Enterprise Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES_DYN365_ENTERPRISE_SALES")) {
                return "D365 for Sales Enterprise Edition - Dynamics 365 for Sales Enterprise Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES_FLOW_DYN_APPS")) {
                return "D365 for Sales Enterprise Edition - Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES_NBENTERPRISE")) {
                return "D365 for Sales Enterprise Edition - MS Social Engagement - Service Discontinuation";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES_POWERAPPS_DYN_APPS")) {
                return "D365 for Sales Enterprise Edition - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES_PROJECT_ESSENTIALS")) {
                return "D365 for Sales Enterprise Edition - Project Online Essential";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES_SHAREPOINTENTERPRISE")) {
                return "D365 for Sales Enterprise Edition - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_SALES_SHAREPOINTWAC")) {
                return "D365 for Sales Enterprise Edition - Office for web";
            }

            // This mixed-case key matches the same identifier written fully in upper case,
            // "DYN365_ENTERPRISE_TALENT_ATTRACT_TEAMMEMBER".
            if (servnam.equalsIgnoreCase("DYN365_Enterprise_Talent_Attract_TeamMember")) {
                return "Dynamics 365 for Talent - Attract Experience Team Member";
            }

            if (servnam.equalsIgnoreCase("DYN365_Enterprise_Talent_Onboard_TeamMember")) {
                return "Dynamics 365 for Talent - Onboard Experience";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS")) {
                return "Dynamics 365 for Team Members Enterprise Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_DYN365_ENTERPRISE_TALENT_ATTRACT_TEAMMEMBER")) {
                return "D365 for Team Members Ent Edition - D365 for Talent - Attract Experience Team Member";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_DYN365_ENTERPRISE_TALENT_ONBOARD_TEAMMEMBER")) {
                return "D365 for Team Members Ent Edition - D365 for Talent - Onboard Experience";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_DYN365_ENTERPRISE_TEAM_MEMBERS")) {
                return "Dynamics 365 for Team Members Enterprise Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_DYNAMICS_365_FOR_OPERATIONS_TEAM_MEMBERS")) {
                return "D365 for Team Members Ent Edition - Dynamics 365 for Operations Member";
            }

            if (servnam.equalsIgnoreCase("DYNAMICS_365_FOR_OPERATIONS_TEAM_MEMBERS")) {
                return "DYNAMICS 365 FOR OPERATIONS TEAM MEMBERS";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_DYNAMICS_365_FOR_RETAIL_TEAM_MEMBERS")) {
                return "D365 for Team Members Ent Edition - Dynamics 365 for Retail Member";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_DYNAMICS_365_FOR_TALENT_TEAM_MEMBERS")) {
                return "D365 for Team Members Ent Edition - Dynamics 365 for Talent Member";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_FLOW_DYN_TEAM")) {
                return "D365 for Team Members Ent Edition - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_POWERAPPS_DYN_TEAM")) {
                return "D365 for Team Members Ent Edition - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_PROJECT_ESSENTIALS")) {
                return "D365 for Team Members Ent Edition - Project Online Essential";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_SHAREPOINTENTERPRISE")) {
                return "D365 for Team Members Ent Edition - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("DYN365_ENTERPRISE_TEAM_MEMBERS_SHAREPOINTWAC")) {
                return "D365 for Team Members Ent Edition - Office for web";
            }

            if (servnam.equalsIgnoreCase("DYN365_FINANCE")) {
                return "Dynamics 365 Finance";
            }

            if (servnam.equalsIgnoreCase("DYN365_FINANCIALS_BUSINESS")) {
                return "Dynamics 365 for Financials";
            }

            if (servnam.equalsIgnoreCase("DYN365_REGULATORY_SERVICE")) {
                return "DYNAMICS 365 FOR FINANCE AND OPERATIONS, ENTERPRISE EDITION - REGULATORY SERVICE";
            }

            if (servnam.equalsIgnoreCase("DYN365_FINANCIALS_BUSINESS_SKU")) {
                return "Dynamics 365 for Financials Business Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_FINANCIALS_BUSINESS_SKU_DYN365_FINANCIALS_BUSINESS")) {
                return "Dynamics 365 for Financials Business Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_FINANCIALS_BUSINESS_SKU_FLOW_DYN_APPS")) {
                return "D365 for Financials Business Edition - Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("DYN365_FINANCIALS_BUSINESS_SKU_POWERAPPS_DYN_APPS")) {
                return "D365 for Financials Business Edition - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("DYN365_FINANCIALS_TEAM_MEMBERS_SKU")) {
                return "Dynamics 365 for Team Members Business Edition";
            }

            if (servnam.equalsIgnoreCase("DYN365_RETAIL_TRIAL")) {
                return "Dynamics 365 for Retail Trial";
            }

            if (servnam.equalsIgnoreCase("DYN365_SCM_ATTACH")) {
                return "Dynamics 365 Supply Chain Management Attach to Qualifying Dynamics 365 Base Offer";
            }

            if (servnam.equalsIgnoreCase("DYN365_TALENT_ENTERPRISE")) {
                return "Dynamics 365 for Talent";
            }

            if (servnam.equalsIgnoreCase("DYN365_TEAM_MEMBERS")) {
                return "Dynamics 365 Team Members";
            }

            if (servnam.equalsIgnoreCase("Dyn365_Operations_Activity")) {
                return "Dyn365 f\u00fcr Operations Activity Enterprise Edition";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_for_Operations")) {
                return "Dynamics 365 Unf Ops Plan Ent Edition";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_for_Retail")) {
                return "Dynamics 365 for Retail";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_for_Retail_Team_members")) {
                return "Dynamics 365 for Retail Team Members";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_for_Talent_Team_members")) {
                return "Dynamics 365 for Talent Team Members";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_Onboarding_Free_PLAN")) {
                return "Dynamics 365 for Talent: Onboard";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_Onboarding_SKU")) {
                return "Dynamics 365 for Talent: Onboard";
            }

            if (servnam.equalsIgnoreCase("DYNAMICS_365_ONBOARDING_SKU_DYN365_CDS_DYN_APPS")) {
                return "Dynamics 365 for Talent: Onboard - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("DYNAMICS_365_ONBOARDING_SKU_DYNAMICS_365_ONBOARDING_FREE_PLAN")) {
                return "Dynamics 365 for Talent: Onboard";
            }

            if (servnam.equalsIgnoreCase("DYNAMICS_365_ONBOARDING_SKU_DYNAMICS_365_TALENT_ONBOARD")) {
                return "Dynamics 365 for Talent: Onboard - Dynamics 365 for Talent: Onboard";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_Talent_Onboard")) {
                return "DYNAMICS 365 FOR TALENT: ONBOARD";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_for_Operations_Sandbox_Tier2_SKU")) {
                return "Dynamics 365 Operations \u2013 Sandbox Tier 2:Standard Acceptance Testing";
            }

            // Parentheses and commas inside a returned text are plain characters and reach callers
            // verbatim.
            if (servnam.equalsIgnoreCase("ECAL_SERVICES")) {
                return "ECAL Services (EOA, EOP, DLP)";
            }

            if (servnam.equalsIgnoreCase("EducationAnalyticsP1")) {
                return "Education Analytics";
            }

            if (servnam.equalsIgnoreCase("EDUPACK_FACULTY")) {
                return "Office 365 Education E3 for Faculty";
            }

            if (servnam.equalsIgnoreCase("EDUPACK_STUDENT")) {
                return "Office 365 Education for Students";
            }

            // The "EMS" and "EMSPREMIUM" groups follow. Each key is compared in full, so "EMS"
            // does not capture "EMS_AAD_PREMIUM" or "EMSPREMIUM", which come after it.
            if (servnam.equalsIgnoreCase("EMS")) {
                return "Enterprise Mobility + Security E3";
            }

            if (servnam.equalsIgnoreCase("EMS_AAD_PREMIUM")) {
                return "Ent Mobility + Security E3 - Azure AD Premium P1";
            }

            if (servnam.equalsIgnoreCase("EMS_ADALLOM_S_DISCOVERY")) {
                return "Ent Mobility + Security E3 - Cloud App Security Discovery";
            }

            if (servnam.equalsIgnoreCase("EMS_EDU_STUUSBNFT")) {
                return "Enterprise Mobility + Security A3";
            }

            if (servnam.equalsIgnoreCase("EMS_INTUNE_A")) {
                return "Ent Mobility + Security E3 - Microsoft Intune";
            }

            if (servnam.equalsIgnoreCase("EMS_MFA_PREMIUM")) {
                return "Ent Mobility + Security E3 - Azure Multi-Factor Authentication";
            }

            if (servnam.equalsIgnoreCase("EMS_RMS_S_ENTERPRISE")) {
                return "Ent Mobility + Security E3 - Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("EMS_RMS_S_PREMIUM")) {
                return "Ent Mobility + Security E3 - Azure Information Protection P1";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM")) {
                return "Enterprise Mobility + Security E5";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_AAD_PREMIUM")) {
                return "Ent Mobility + Security E5 - Azure AD Premium P1";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_AAD_PREMIUM_P2")) {
                return "Ent Mobility + Security E5 - Azure AD Premium P2";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_ADALLOM_S_STANDALONE")) {
                return "Ent Mobility + Security E5 - Microsoft Cloud App Security";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_ATA")) {
                return "Ent Mobility + Security E5 - Azure Advanced Threat Protection";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_INTUNE_A")) {
                return "Ent Mobility + Security E5 - Microsoft Intune";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_MFA_PREMIUM")) {
                return "Ent Mobility + Security E5 - Azure Multi-Factor Authentication";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_RMS_S_ENTERPRISE")) {
                return "Ent Mobility + Security E5 - Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_RMS_S_PREMIUM")) {
                return "Ent Mobility + Security E5 - Azure Information Protection P1";
            }

            if (servnam.equalsIgnoreCase("EMSPREMIUM_RMS_S_PREMIUM2")) {
                return "Ent Mobility + Security E5 - Azure Information Protection P2";
            }

            // Only whole-string matches count. This key, "ENTERPRISEPACKLRG" and
            // "ENTERPRISEPACKWSCAL" further down each need the caller to pass exactly that
            // identifier.
            if (servnam.equalsIgnoreCase("ENTERPRISEPACK")) {
                return "Office 365 E3";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_BPOS_S_TODO_2")) {
                return "O365 E3 - To-do (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_DESKLESS")) {
                return "O365 E3 - Microsoft StaffHub";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_EXCHANGE_S_ENTERPRISE")) {
                return "O365 E3 - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_FACULTY")) {
                return "Office 365 Education E3 for Faculty";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_FLOW_O365_P2")) {
                return "O365 E3 - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_FORMS_PLAN_E3")) {
                return "O365 E3 - Microsft Forms (Plan E3)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_GOV")) {
                return "Office 365 Enterprise E3 for Government";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_KAIZALA_O365_P3")) {
                return "O365 E3 - Microsoft Kaizala Pro";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_MCOSTANDARD")) {
                return "O365 E3 - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_MIP_S_CLP1")) {
                return "O365 E3 - Information Protection for Office 365 - Standard";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_MYANALYTICS_P2")) {
                return "O365 E3 - Insights by MyAnalytics";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_OFFICESUBSCRIPTION")) {
                return "O365 E3 - Office 365 ProPlus";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_POWERAPPS_O365_P2")) {
                return "O365 E3 - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_PROJECTWORKMANAGEMENT")) {
                return "O365 E3 - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_RMS_S_ENTERPRISE")) {
                return "O365 E3 - Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_SHAREPOINTENTERPRISE")) {
                return "O365 E3 - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_SHAREPOINTWAC")) {
                return "O365 E3 - Office for web";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_STREAM_O365_E3")) {
                return "O365 E3 - Stream for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_STUDENT")) {
                return "Office 365 Education E3 for Students";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_SWAY")) {
                return "O365 E3 - Sway";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_TEAMS1")) {
                return "O365 E3 - Microsoft Teams";
            }

            // This key ends with a space, and equalsIgnoreCase does not trim. It matches only an
            // argument that carries the same trailing space; "ENTERPRISEPACK_USGOV_DOD" without it
            // finds no entry in this chain and is returned unchanged.
            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_USGOV_DOD ")) {
                return "Office 365 E3 US GOV DoD";
            }

            // The same trailing-space rule applies here: only "ENTERPRISEPACK_USGOV_GCCHIGH " with
            // its space matches.
            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_USGOV_GCCHIGH ")) {
                return "Office 365 E3 US GOV GCC High";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_WHITEBOARD_PLAN2")) {
                return "O365 E3 - Whiteboard (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACK_YAMMER_ENTERPRISE")) {
                return "O365 E3 - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACKLRG")) {
                return "Office 365 (Plan E3)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACKPLUS_FACULTY")) {
                return "Office 365 A3 for faculty";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACKWITHOUTPROPLUS")) {
                return "Office 365 Enterprise E3 without ProPlus Add-on";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPACKWSCAL")) {
                return "Office 365 Enterprise E4";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM")) {
                return "Office 365 E5";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_ADALLOM_S_O365")) {
                return "O365 E5 - Office 365 Advanced Security Management";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_ATP_ENTERPRISE")) {
                return "O365 E5 - Office 365 Advanced Threat Protection (P1)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_BI_AZURE_P2")) {
                return "O365 E5 - Power BI Pro";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_BPOS_S_TODO_3")) {
                return "O365 E5 - To-do (P3)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_COMMUNICATIONS_COMPLIANCE")) {
                return "O365 E5 - Microsoft Communications Compliance";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_COMMUNICATIONS_DLP")) {
                return "O365 E5 - Microsoft Communications Dlp";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_CUSTOMER_KEY")) {
                return "O365 E5 - Microsoft Customer Key";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_DATA_INVESTIGATIONS")) {
                return "O365 E5 - Microsoft Data Investigations";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_DESKLESS")) {
                return "O365 E5 - Microsoft StaffHub";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_DYN365_CDS_O365_P3")) {
                return "O365 E5 - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("DYN365_CDS_O365_P3")) {
                return "COMMON DATA SERVICE - O365 P3";
            }

            if (servnam.equalsIgnoreCase("CDS_O365_P3")) {
                return "COMMON DATA SERVICE FOR TEAMS_P3";
            }

            if (servnam.equalsIgnoreCase("FLOW_O365_P2_GOV")) {
                return "POWER AUTOMATE FOR OFFICE 365 FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_EQUIVIO_ANALYTICS")) {
                return "O365 E5 - Office 365 Advanced eDiscovery";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_EXCHANGE_ANALYTICS")) {
                return "O365 E5 - Delve Analytics";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_EXCHANGE_S_ENTERPRISE")) {
                return "O365 E5 - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_FACULTY")) {
                return "Office 365 A5 for Faculty";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_FLOW_O365_P3")) {
                return "O365 E5 - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_FORMS_PLAN_E5")) {
                return "O365 E5 - Microsoft Forms (Plan E5)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_INFO_GOVERNANCE")) {
                return "O365 E5 - Microsoft Information Governance";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_INFORMATION_BARRIERS")) {
                return "O365 E5 - Information Barriers";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_INTUNE_O365")) {
                return "O365 E5 - Microsoft Intune";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_KAIZALA_STANDALONE")) {
                return "O365 E5 - Microsoft Kaizala Pro";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_LOCKBOX_ENTERPRISE")) {
                return "O365 E5 - Customer Lockbox";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_M365_ADVANCED_AUDITING")) {
                return "O365 E5 - Microsoft 365 Advanced Auditing";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_MCOEV")) {
                return "O365 E5 - Microsoft Phone System";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_MCOMEETADV")) {
                return "O365 E5 - Audio Conferencing";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_MCOSTANDARD")) {
                return "O365 E5 - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_MICROSOFTBOOKINGS")) {
                return "O365 E5 - Microsoft Bookings";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_MIP_S_CLP1")) {
                return "O365 E5 - Information Protection for Office 365 - Standard";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_MIP_S_CLP2")) {
                return "O365 E5 - Information Protection for Office 365 - Premium";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_MTP")) {
                return "O365 E5 - Microsoft Threat Protection";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_MYANALYTICS_P2")) {
                return "O365 E5 - Insights by MyAnalytics";
            }

            // The "ENTERPRISEPREMIUM_NOPSTNCONF" family shares its prefix with the plain
            // "ENTERPRISEPREMIUM_" keys, but whole-string matching keeps them apart.
            // "ENTERPRISEPREMIUM_NOPSTNCONF_TEAMS1" can only hit its own entry, never
            // "ENTERPRISEPREMIUM_TEAMS1".
            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF")) {
                return "Office 365 E5 Without Audio Conferencing";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_ADALLOM_S_O365")) {
                return "O365 E5 Without Audio Conferencing - Office 365 Advanced Security Management";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_BI_AZURE_P2")) {
                return "O365 E5 Without Audio Conferencing - Power BI Pro";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_DESKLESS")) {
                return "O365 E5 Without Audio Conferencing - Microsoft StaffHub";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_EQUIVIO_ANALYTICS")) {
                return "O365 E5 Without Audio Conferencing - Office 365 Advanced eDiscovery";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_EXCHANGE_ANALYTICS")) {
                return "O365 E5 Without Audio Conferencing - Delve Analytics";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_EXCHANGE_S_ENTERPRISE")) {
                return "O365 E5 Without Audio Conferencing - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_FLOW_O365_P3")) {
                return "O365 E5 Without Audio Conferencing - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_FORMS_PLAN_E5")) {
                return "O365 E5 Without Audio Conferencing - Microsft Forms (Plan E5)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_LOCKBOX_ENTERPRISE")) {
                return "O365 E5 Without Audio Conferencing - Customer Lockbox";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_MCOEV")) {
                return "O365 E5 Without Audio Conferencing - Microsoft Phone System";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_MCOSTANDARD")) {
                return "O365 E5 Without Audio Conferencing - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_OFFICESUBSCRIPTION")) {
                return "O365 E5 Without Audio Conferencing - Office 365 ProPlus";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_POWERAPPS_O365_P3")) {
                return "O365 E5 Without Audio Conferencing - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_PROJECTWORKMANAGEMENT")) {
                return "O365 E5 Without Audio Conferencing - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_RMS_S_ENTERPRISE")) {
                return "O365 E5 Without Audio Conferencing - Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_SHAREPOINTENTERPRISE")) {
                return "O365 E5 Without Audio Conferencing - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_SHAREPOINTWAC")) {
                return "O365 E5 Without Audio Conferencing - Office for web";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_STREAM_O365_E5")) {
                return "O365 E5 Without Audio Conferencing - Stream for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_SWAY")) {
                return "O365 E5 Without Audio Conferencing - Sway";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_TEAMS1")) {
                return "O365 E5 Without Audio Conferencing - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_THREAT_INTELLIGENCE")) {
                return "O365 E5 Without Audio Conferencing - Office 365 Threat Intelligence";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_NOPSTNCONF_YAMMER_ENTERPRISE")) {
                return "O365 E5 Without Audio Conferencing - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_OFFICESUBSCRIPTION")) {
                return "O365 E5 - Office 365 ProPlus";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_PAM_ENTERPRISE")) {
                return "O365 E5 - Office 365 Privileged Access Management";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_POWERAPPS_O365_P3")) {
                return "O365 E5 - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_PREMIUM_ENCRYPTION")) {
                return "O365 E5 - Premium Encryption in Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_PROJECTWORKMANAGEMENT")) {
                return "O365 E5 - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_RECORDS_MANAGEMENT")) {
                return "O365 E5 - Microsoft Records Management";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_RMS_S_ENTERPRISE")) {
                return "O365 E5 - Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_SHAREPOINTWAC")) {
                return "O365 E5 - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_STREAM_O365_E5")) {
                return "O365 E5 - Stream for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_STUDENT")) {
                return "Office 365 A5 for Students";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_SWAY")) {
                return "O365 E5 - Sway";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_TEAMS1")) {
                return "O365 E5 - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_THREAT_INTELLIGENCE")) {
                return "O365 E5 - Office 365 Threat Intelligence";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_WHITEBOARD_PLAN3")) {
                return "O365 E5 - Whiteboard (P3)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEPREMIUM_YAMMER_ENTERPRISE")) {
                return "O365 E5 - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL")) {
                return "Office 365 E4";
            }

            // This key differs from the previous one only by a trailing space, and the two return
            // different texts; the spaced form adds a word. Which one a caller sees depends on
            // whether its value was trimmed before the call.
            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL ")) {
                return "Office 365 Enterprise E4";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_DESKLESS")) {
                return "O365 E4 - Microsoft StaffHub";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_EXCHANGE_S_ENTERPRISE")) {
                return "O365 E4 - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_FACULTY")) {
                return "Office 365 Education E4 for Faculty";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_FLOW_O365_P2")) {
                return "O365 E4 - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_FORMS_PLAN_E3")) {
                return "O365 E4 - Microsft Forms (Plan E3)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_GOV")) {
                return "Office 365 Enterprise E4 for Government";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_MCOSTANDARD")) {
                return "O365 E4 - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_MCOVOICECONF")) {
                return "O365 E4 - Audio Conferencing";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_OFFICESUBSCRIPTION")) {
                return "O365 E4 - Office 365 ProPlus";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_POWERAPPS_O365_P2")) {
                return "O365 E4 - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_PROJECTWORKMANAGEMENT")) {
                return "O365 E4 - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_RMS_S_ENTERPRISE")) {
                return "O365 E4 - Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_SHAREPOINTENTERPRISE")) {
                return "O365 E4 - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_SHAREPOINTWAC")) {
                return "O365 E4 - Office for web";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_STREAM_O365_E3")) {
                return "O365 E4 - Stream for Office 365";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_STUDENT")) {
                return "Office 365 Education E4 for Students";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_SWAY")) {
                return "O365 E4 - Sway";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_TEAMS1")) {
                return "O365 E4 - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("ENTERPRISEWITHSCAL_YAMMER_ENTERPRISE")) {
                return "O365 E4 - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("EOP_ENTERPRISE")) {
                return "Exchange Online Protection";
            }

            if (servnam.equalsIgnoreCase("EOP_ENTERPRISE_FACULTY")) {
                return "Exchange Online Protection for Faculty";
            }

            if (servnam.equalsIgnoreCase("EOP_ENTERPRISE_GOV")) {
                return "Exchange Protection for Government";
            }

            if (servnam.equalsIgnoreCase("EOP_ENTERPRISE_PREMIUM")) {
                return "Exchange Enterprise CAL Services (EOP, DLP)";
            }

            if (servnam.equalsIgnoreCase("EOP_ENTERPRISE_STUDENT")) {
                return "Exchange Protection for Student";
            }

            if (servnam.equalsIgnoreCase("EQUIVIO_ANALYTICS")) {
                return "Office 365 Advanced Compliance";
            }

            if (servnam.equalsIgnoreCase("EQUIVIO_ANALYTICS_FACULTY")) {
                return "Office 365 Advanced Compliance for Faculty";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_ANALYTICS")) {
                return "Microsoft Myanalytics (full)";
            }

            if (servnam.equalsIgnoreCase("ECHANGE_FOUNDATION_GOV")) {
                return "EXCHANGE FOUNDATION FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_FOUNDATION_GOV")) {
                return "EXCHANGE FOUNDATION FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("ONEDRIVE_BASIC_GOV")) {
                return "ONEDRIVE FOR BUSINESS BASIC FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("VISIO_CLIENT_SUBSCRIPTION_GOV")) {
                return "VISIO DESKTOP APP FOR Government";
            }

            if (servnam.equalsIgnoreCase("VISIOONLINE_GOV")) {
                return "VISIO WEB APP FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_B_STANDARD")) {
                return "Exchange Online Pop";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_L_STANDARD")) {
                return "Exchange Online (P1)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_ONLINE_WITH_ONEDRIVE_LITE")) {
                return "Exchange with OneDrive for Business";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_ARCHIVE")) {
                return "Exchange Online Archiving for Exchange Server";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_ARCHIVE_ADDON")) {
                return "Exchange Online Archiving for Exchange Online";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_ARCHIVE_ADDON_GOV")) {
                return "Exchange Online Archiving";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_DESKLESS")) {
                return "Exchange Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_DESKLESS_GOV")) {
                return "Exchange Online Kiosk for Government";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_ENTERPRISE")) {
                return "Exchange Online (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_ENTERPRISE_GOV")) {
                return "Exchange Online P2 for Government";
            }

            if (servnam.equalsIgnoreCase("FORMS_GOV_E3")) {
                return "FORMS FOR GOVERNMENT (PLAN E3)";
            }

            if (servnam.equalsIgnoreCase("CONTENT_EXPLORER")) {
                return "GOVERNANCE ANALYTICS \u2013 PREMIUM";
            }

            if (servnam.equalsIgnoreCase("CONTENTEXPLORER_STANDARD")) {
                return "GOVERNANCE ANALYTICS \u2013 STANDARD";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_ESSENTIALS")) {
                return "Exchange Online Essentials";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_ESSENTIALS_EXCHANGE_S_ESSENTIALS")) {
                return "Exchange Online Essentials";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_FOUNDATION")) {
                return "Exchange Foundation";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_STANDARD")) {
                return "Exchange Online (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_S_STANDARD_MIDMARKET")) {
                return "Exchange Online Plan 1";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_STANDARD_ALUMNI")) {
                return "Exchange Online (Plan 1) for alumni";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEARCHIVE")) {
                return "Exchange Online Archiving for Exchange Server";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEARCHIVE_ADDON")) {
                return "Exchange Online Archiving for Exchange Online";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEARCHIVE_ADDON_EXCHANGE_S_ARCHIVE_ADDON")) {
                return "Exchange Online Archiving for Exchange Online";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEARCHIVE_EXCHANGE_S_ARCHIVE")) {
                return "Exchange Online Archiving for Exchange Server";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEARCHIVE_FACULTY")) {
                return "Exchange Archiving for Faculty";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEARCHIVE_GOV")) {
                return "Exchange Archiving for Government";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEARCHIVE_STUDENT")) {
                return "Exchange Archiving for Students";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEDESKLESS")) {
                return "Exchange Online Kiosk";
            }

            // This entry matches only "EXCHANGEDESKLESS " with its space. Its text equals that of
            // the unspaced key, so a trimmed and an untrimmed value give the same name.
            if (servnam.equalsIgnoreCase("EXCHANGEDESKLESS ")) {
                return "Exchange Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEDESKLESS_EXCHANGE_S_DESKLESS")) {
                return "Exchange Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEDESKLESS_GOV")) {
                return "Exchange Kiosk for Government";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE")) {
                return "Exchange Online (Plan 2)";
            }

            // Unlike the kiosk pair above, the spaced and unspaced forms of this key return
            // slightly different texts; only the parentheses around the plan number differ.
            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE ")) {
                return "Exchange Online Plan 2";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE_BPOS_S_TODO_1")) {
                return "Exchange Online (P2) - To-do (P1)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE_EXCHANGE_S_ENTERPRISE")) {
                return "Exchange Online (P2) - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE_FACULTY")) {
                return "Exchange Online (Plan 2) for Faculty";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE_GOV")) {
                return "Exchange Online Plan 2 for Government";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE_STUDENT")) {
                return "Exchange Online (Plan 2) for Student";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEESSENTIALS")) {
                return "Exchange Online Essentials";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEESSENTIALS_EXCHANGE_S_STANDARD")) {
                return "Exchange Online Essentials";
            }

            if (servnam.equalsIgnoreCase("EXCHANGESTANDARD")) {
                return "Exchange Online (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGESTANDARD_EXCHANGE_S_STANDARD")) {
                return "Exchange Online (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGESTANDARD_FACULTY")) {
                return "Exchange (Plan 1 for Faculty)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGESTANDARD_GOV")) {
                return "Exchange Online P1 for Government";
            }

            if (servnam.equalsIgnoreCase("EXCHANGESTANDARD_STUDENT")) {
                return "Exchange Online P1 for Students";
            }

            // "EXCHANGETELCO" returns the same text as "EXCHANGE_B_STANDARD". Entries that share a
            // text need not be neighbours in the chain.
            if (servnam.equalsIgnoreCase("EXCHANGETELCO")) {
                return "Exchange Online Pop";
            }

            if (servnam.equalsIgnoreCase("FLOW_DYN_APPS")) {
                return "Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("FLOW_DYN_P2")) {
                return "Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("FLOW_DYN_TEAM")) {
                return "Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("FLOW_FOR_PROJECT")) {
                return "Flow for Project Online";
            }

            if (servnam.equalsIgnoreCase("FLOW_FREE")) {
                return "Microsoft Power Automate Free";
            }

            if (servnam.equalsIgnoreCase("FLOW_FREE_DYN365_CDS_VIRAL")) {
                return "Flow Free - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("FLOW_FREE_FLOW_P2_VIRAL")) {
                return " Flow Free - Flow Free";
            }

            if (servnam.equalsIgnoreCase("FLOW_O365_P1")) {
                return "Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("FLOW_O365_P2")) {
                return "Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("FLOW_O365_P3")) {
                return "Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("FLOW_O365_S1")) {
                return "Flow for Office 365 K1";
            }

            if (servnam.equalsIgnoreCase("D365_SCM")) {
                return "DYNAMICS 365 FOR SUPPLY CHAIN MANAGEMENT";
            }

            if (servnam.equalsIgnoreCase("FLOW_P1")) {
                return "Microsoft Flow Plan 1";
            }

            if (servnam.equalsIgnoreCase("FLOW_P2")) {
                return "Microsoft Flow Plan 2";
            }

            if (servnam.equalsIgnoreCase("FLOW_P2_DYN365_CDS_P2")) {
                return " Microsoft Flow Plan 2 - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("FLOW_P2_FLOW_P2")) {
                return "Microsoft Flow Plan 2";
            }

            if (servnam.equalsIgnoreCase("FLOW_P2_VIRAL")) {
                return "Flow Free";
            }

            // This key extends "FLOW_P2_VIRAL" with a suffix. No startsWith or contains test is
            // used anywhere in the chain, so the shorter key cannot capture it.
            if (servnam.equalsIgnoreCase("FLOW_P2_VIRAL_REAL")) {
                return "Flow P2 Viral";
            }

            if (servnam.equalsIgnoreCase("FLOW_PER_USER")) {
                return "Power Automate per user plan";
            }

            if (servnam.equalsIgnoreCase("FORMS_PLAN_E1")) {
                return "Microsoft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("FORMS_PLAN_E3")) {
                return "Microsoft Forms (Plan E3)";
            }

            if (servnam.equalsIgnoreCase("FORMS_PLAN_E5")) {
                return "Microsoft Forms (Plan E5)";
            }

            if (servnam.equalsIgnoreCase("FORMS_PLAN_K")) {
                return "Microsoft Forms (Plan F1)";
            }

            if (servnam.equalsIgnoreCase("FORMS_PRO")) {
                return "Forms Pro Trial";
            }

            if (servnam.equalsIgnoreCase("FORMS_PRO_DYN365_CDS_FORMS_PRO")) {
                return "Forms Pro Trial - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("FORMS_PRO_FLOW_FORMS_PRO")) {
                return "Forms Pro Trial- Microsoft Flow";
            }

            if (servnam.equalsIgnoreCase("FORMS_PRO_FORMS_PLAN_E5")) {
                return "Forms Pro Trial - Microsoft Forms (Plan E5)";
            }

            if (servnam.equalsIgnoreCase("FORMS_PRO_FORMS_PRO")) {
                return "Forms Pro Trial";
            }

            if (servnam.equalsIgnoreCase("Forms_Pro_USL")) {
                return "Microsoft Forms Pro (USL)";
            }

            if (servnam.equalsIgnoreCase("GLOBAL_SERVICE_MONITOR")) {
                return "Global Service Monitor Online Service";
            }

            if (servnam.equalsIgnoreCase("GUIDES_USER_DYN365_CDS_GUIDES")) {
                return "User Guides - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("GUIDES_USER_GUIDES")) {
                return "User Guides";
            }

            if (servnam.equalsIgnoreCase("GUIDES_USER_POWERAPPS_GUIDES")) {
                return "User Guides - PowerApps";
            }

            if (servnam.equalsIgnoreCase("IDENTITY_THREAT_PROTECTION")) {
                return "Microsoft 365 E5 Security";
            }

            if (servnam.equalsIgnoreCase("IDENTITY_THREAT_PROTECTION_FOR_EMS_E5")) {
                return "Microsoft 365 E5 Security for EMS E5";
            }

            if (servnam.equalsIgnoreCase("INFO_GOVERNANCE")) {
                return "Microsoft Information Governance";
            }

            if (servnam.equalsIgnoreCase("INFOPROTECTION_P2")) {
                return "Azure Information Protection Premium P2";
            }

            if (servnam.equalsIgnoreCase("INFORMATION_BARRIERS")) {
                return "Information Barriers";
            }

            if (servnam.equalsIgnoreCase("INFORMATION_PROTECTION_COMPLIANCE")) {
                return "Microsoft 365 E5 Compliance";
            }

            if (servnam.equalsIgnoreCase("INTUNE_A")) {
                return "Intune";
            }

            if (servnam.equalsIgnoreCase("INTUNE_A_INTUNE_A")) {
                return "Microsoft Intune";
            }

            if (servnam.equalsIgnoreCase("INTUNE_A_VL")) {
                return "Intune VL";
            }

            if (servnam.equalsIgnoreCase("INTUNE_A_VL_INTUNE_A_VL")) {
                return "Microsoft Intune VL";
            }

            if (servnam.equalsIgnoreCase("INTUNE_EDU")) {
                return "Intune for Education";
            }

            if (servnam.equalsIgnoreCase("INTUNE_O365")) {
                return "Mobile Device Management for Office 365";
            }

            if (servnam.equalsIgnoreCase("INTUNE_O365_STANDALONE")) {
                return "Mobile Device Management for Office 365";
            }

            // This entry returns a fixed upper-case text equal to its own key. "intune_smbiz" in
            // lower case therefore comes back upper-cased, whereas an identifier with no entry is
            // returned exactly as passed.
            if (servnam.equalsIgnoreCase("INTUNE_SMBIZ")) {
                return "INTUNE_SMBIZ";
            }

            if (servnam.equalsIgnoreCase("MICROSOFTSTREAM")) {
                return "MICROSOFT STREAM";
            }

            if (servnam.equalsIgnoreCase("MCOFREE")) {
                return "MCO FREE FOR MICROSOFT TEAMS (FREE)";
            }

            if (servnam.equalsIgnoreCase("IT_ACADEMY_AD")) {
                return "Ms Imagine Academy";
            }

            if (servnam.equalsIgnoreCase("IT_ACADEMY_AD_IT_ACADEMY_AD")) {
                return "Ms Imagine Academy";
            }

            // A key may contain a space in its middle. The argument must carry the same space,
            // because the comparison does no tokenising.
            if (servnam.equalsIgnoreCase("IWs PROJECT_MADEIRA_PREVIEW_IW_SKU")) {
                return "Dynamics 365 Business Central for";
            }

            if (servnam.equalsIgnoreCase("KAIZALA_O365_P1")) {
                return "Microsoft Kaizala Pro Plan 1";
            }

            if (servnam.equalsIgnoreCase("KAIZALA_O365_P3")) {
                return "Microsoft Kaizala Pro Plan 3";
            }

            if (servnam.equalsIgnoreCase("KAIZALA_STANDALONE")) {
                return "Microsoft Kaizala";
            }

            if (servnam.equalsIgnoreCase("KAIZALA_STUDENT")) {
                return "Microsoft Kaizala Pro for students";
            }

            if (servnam.equalsIgnoreCase("LITEPACK")) {
                return "Office 365 Small Business";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_EXCHANGE_L_STANDARD")) {
                return "O365 Small Business - Exchange Online (P1)";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_MCOLITE")) {
                return "O365 Small Business - Skype for Business Online (P1)";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_P2")) {
                return "Office 365 Small Business Premium";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_P2_EXCHANGE_L_STANDARD")) {
                return "Office 365 Small Business Premium - Exchange Online (P1)";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_P3_MCOLITE")) {
                return "Office 365 Small Business Premium - Skype for Business Online (P1)";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_P4_OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ")) {
                return "Office 365 Small Business Premium - Office 365 ProPlus";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_P5_SHAREPOINTLITE")) {
                return "Office 365 Small Business Premium - Sharepointlite";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_P6_SWAY")) {
                return "Office 365 Small Business Premium - Sway";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_SHAREPOINTLITE")) {
                return "O365 Small Business - Sharepointlite";
            }

            if (servnam.equalsIgnoreCase("LITEPACK_SWAY")) {
                return "O365 Small Business - Sway";
            }

            if (servnam.equalsIgnoreCase("LOCKBOX")) {
                return "Customer Lockbox";
            }

            if (servnam.equalsIgnoreCase("LOCKBOX_ENTERPRISE")) {
                return "Customer Lockbox";
            }

            if (servnam.equalsIgnoreCase("MIP_S_Exchange")) {
                return "DATA CLASSIFICATION IN MICROSOFT 365";
            }

            if (servnam.equalsIgnoreCase("M365EDU_A3_STUUSEBNFT")) {
                return "Microsoft 365 A3 for students use benefit";
            }

            if (servnam.equalsIgnoreCase("BPOS_S_DlpAddOn")) {
                return "DATA LOSS PREVENTION";
            }

            if (servnam.equalsIgnoreCase("GRAPH_CONNECTORS_SEARCH_INDEX")) {
                return "GRAPH CONNECTORS SEARCH WITH INDEX";
            }

            if (servnam.equalsIgnoreCase("MICROSOFT_COMMUNICATION_COMPLIANCE")) {
                return "M365 COMMUNICATION COMPLIANCE";
            }

            if (servnam.equalsIgnoreCase("M365EDU_A5_NOPSTNCONF_FACULTY")) {
                return "Microsoft 365 A5 without Audio Conferencing for faculty";
            }

            if (servnam.equalsIgnoreCase("M365_ADVANCED_AUDITING")) {
                return "Microsoft 365 Advanced Auditing";
            }

            if (servnam.equalsIgnoreCase("M365_E5_SUITE_COMPONENTS")) {
                return "Microsoft 365 E5 Suite features";
            }

            if (servnam.equalsIgnoreCase("M365_F1")) {
                return "Microsoft 365 F1";
            }

            if (servnam.equalsIgnoreCase("M365_F1_AAD_PREMIUM")) {
                return "M365 F1 - Azure AD Premium P1";
            }

            if (servnam.equalsIgnoreCase("M365_F1_ADALLOM_S_DISCOVERY")) {
                return "M365 F1 - Cloud App Security Discovery";
            }

            if (servnam.equalsIgnoreCase("M365_F1_DYN365_CDS_O365_F1")) {
                return "M365 F1 - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("M365_F1_EXCHANGE_S_DESKLESS")) {
                return "M365 F1 - Exchange Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("M365_F1_INTUNE_A")) {
                return "M365 F1 - Microsoft Intune";
            }

            if (servnam.equalsIgnoreCase("M365_F1_MCOIMP")) {
                return "M365 F1 - Skype for Business Online (P1)";
            }

            if (servnam.equalsIgnoreCase("M365_F1_MFA_PREMIUM")) {
                return "M365 F1 - Azure Multi-factor Authentication";
            }

            if (servnam.equalsIgnoreCase("M365_F1_PROJECTWORKMANAGEMENT")) {
                return "M365 F1 - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("M365_F1_RMS_S_ENTERPRISE_GOV")) {
                return "M365 F1 - Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("M365_F1_RMS_S_PREMIUM")) {
                return "M365 F1 - Azure Information Protection P1";
            }

            if (servnam.equalsIgnoreCase("M365_F1_SHAREPOINTDESKLESS")) {
                return "M365 F1 - Sharepoint Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("M365_F1_STREAM_O365_K")) {
                return "M365 F1 - Microsoft Stream for O365 K SKU";
            }

            if (servnam.equalsIgnoreCase("M365_F1_TEAMS1")) {
                return "M365 F1 - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("M365_F1_YAMMER_ENTERPRISE")) {
                return "M365 F1 - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("M365EDU_A1")) {
                return "Microsoft 365 A1";
            }

            if (servnam.equalsIgnoreCase("M365EDU_A3_FACULTY")) {
                return "Microsoft 365 A3 for Faculty";
            }

            if (servnam.equalsIgnoreCase("M365EDU_A3_STUDENT")) {
                return "Microsoft 365 A3 for Students";
            }

            if (servnam.equalsIgnoreCase("M365EDU_A5_FACULTY")) {
                return "Microsoft 365 A5 for Faculty";
            }

            if (servnam.equalsIgnoreCase("M365EDU_A5_STUDENT")) {
                return "Microsoft 365 A5 for Students";
            }

            if (servnam.equalsIgnoreCase("MCO_TEAMS_IW")) {
                return "Microsoft Teams (Conferencing)";
            }

            if (servnam.equalsIgnoreCase("MCOCAP_MCOEV")) {
                return "Common Area Phone - Microsoft Phone System";
            }

            if (servnam.equalsIgnoreCase("MCOCAP_MCOSTANDARD")) {
                return "Common Area Phone - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("MCOCAP_TEAMS1")) {
                return "Common Area Phone - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("MCOEV")) {
                return "Skype for Business Cloud Pbx";
            }

            if (servnam.equalsIgnoreCase("MCOMEETADV_GOV")) {
                return "MICROSOFT 365 AUDIO CONFERENCING FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("MCOEV_DOD")) {
                return "Microsoft 365 Phone System for DoD";
            }

            if (servnam.equalsIgnoreCase("MCOEV_FACULTY")) {
                return "Microsoft 365 Phone System for Faculty";
            }

            if (servnam.equalsIgnoreCase("MCOEV_GCCHIGH")) {
                return "Microsoft Phone System";
            }

            if (servnam.equalsIgnoreCase("MCOEV_GOV")) {
                return "Microsoft 365 Phone System for GCC";
            }

            // A doubled key does not always share the text of its single form: "MCOEV" above and
            // "MCOEV_MCOEV" here return different names.
            if (servnam.equalsIgnoreCase("MCOEV_MCOEV")) {
                return "Microsoft Phone System";
            }

            if (servnam.equalsIgnoreCase("MCOEV_STUDENT")) {
                return "Microsoft 365 Phone System for Students";
            }

            if (servnam.equalsIgnoreCase("MCOEV_TELSTRA")) {
                return "Microsoft 365 Phone System for TELSTRA";
            }

            if (servnam.equalsIgnoreCase("MCOEV_USGOV_DOD")) {
                return "Microsoft 365 Phone System for US GOV DoD";
            }

            if (servnam.equalsIgnoreCase("MCOEV_USGOV_GCCHIGH")) {
                return "Microsoft 365 Phone System for  US GOV GCC High";
            }

            if (servnam.equalsIgnoreCase("MCOEVSMB_1")) {
                return "Microsoft 365 Phone System for Small and Medium Business";
            }

            if (servnam.equalsIgnoreCase("MCOEVSMB")) {
                return "SKYPE FOR BUSINESS CLOUD PBX FOR SMALL AND MEDIUM BUSINESS";
            }

            if (servnam.equalsIgnoreCase("MCOIMP")) {
                return "Skype for Business Online (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("MCOIMP_FACULTY")) {
                return "Lync (Plan 1 for Faculty)";
            }

            if (servnam.equalsIgnoreCase("MCOIMP_GOV")) {
                return "Lync for Government (Plan 1G)";
            }

            if (servnam.equalsIgnoreCase("MCOIMP_MCOIMP")) {
                return "Skype for Business Online (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("MCOIMP_STUDENT")) {
                return "Lync (Plan 1 for Students)";
            }

            if (servnam.equalsIgnoreCase("MCOINTERNAL")) {
                return "Lync Internal Incubation and Corp to Cloud";
            }

            if (servnam.equalsIgnoreCase("MCOLITE")) {
                return "Skype for Business Online (Plan P1)";
            }

            if (servnam.equalsIgnoreCase("MCOMEETACPEA")) {
                return "Audio Conferencing Pay Per Minute";
            }

            if (servnam.equalsIgnoreCase("MCOMEETADV")) {
                return "Audio Conferencing";
            }

            if (servnam.equalsIgnoreCase("MCOMEETADV_MCOMEETADV")) {
                return "Audio Conferencing";
            }

            if (servnam.equalsIgnoreCase("MCOPSTN_5_MCOPSTN5")) {
                return "Domestic Calling Plan (120 min)";
            }

            if (servnam.equalsIgnoreCase("MCOPSTN1")) {
                return "Skype for Business PSTN Domestic Calling";
            }

            if (servnam.equalsIgnoreCase("MCOPSTN1_MCOPSTN1")) {
                return "Domestic Calling Plan";
            }

            if (servnam.equalsIgnoreCase("MCOPSTN2")) {
                return "Skype for Business PSTN Domestic And International Calling";
            }

            if (servnam.equalsIgnoreCase("MCOPSTN2_MCOPSTN2")) {
                return "Domestic and International Calling Plan";
            }

            if (servnam.equalsIgnoreCase("MCOPSTN5")) {
                return "Skype for Business PSTN Domestic Calling";
            }

            if (servnam.equalsIgnoreCase("GRAPH_CONNECTORS_SEARCH_INDEX_TOPICEXP")) {
                return "GRAPH CONNECTORS SEARCH WITH INDEX";
            }

            if (servnam.equalsIgnoreCase("CORTEX")) {
                return "TOPIC EXPERIENCES";
            }

            if (servnam.equalsIgnoreCase("MCOPSTNEAU")) {
                return "AUSTRALIA CALLING PLAN";
            }

            if (servnam.equalsIgnoreCase("MCOPSTNC")) {
                return "Communication Credits";
            }

            if (servnam.equalsIgnoreCase("MCOPSTNC_MCOPSTNC")) {
                return "Skype for Business Communications Credits";
            }

            if (servnam.equalsIgnoreCase("MCOPSTNPP")) {
                return "Skype for Business Communication Credits - Paid";
            }

            if (servnam.equalsIgnoreCase("MCOSTANDARD")) {
                return "Skype for Business Online (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("MCOSTANDARD_FACULTY")) {
                return "Lync (Plan 2 for Faculty)";
            }

            if (servnam.equalsIgnoreCase("MCOSTANDARD_GOV")) {
                return "Skype for Business Online P2 for Government";
            }

            if (servnam.equalsIgnoreCase("POWER_VIRTUAL_AGENTS_O365_P2")) {
                return "POWER VIRTUAL AGENTS FOR OFFICE 365 P2";
            }

            if (servnam.equalsIgnoreCase("PROJECT_O365_P2")) {
                return "PROJECT FOR OFFICE (PLAN E3)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTENTERPRISE_MIDMARKET")) {
                return "SHAREPOINT PLAN 1";
            }

            if (servnam.equalsIgnoreCase("MCOSTANDARD_MCOSTANDARD")) {
                return "Skype for Business Online (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("MCOSTANDARD_MIDMARKET")) {
                return "Skype for Business Online (Plan 2) for Midsize";
            }

            if (servnam.equalsIgnoreCase("MCOSTANDARD_STUDENT")) {
                return "Lync (Plan 2 for Students)";
            }

            if (servnam.equalsIgnoreCase("MCOVOICECONF")) {
                return "Skype for Business Online (Plan 3)";
            }

            if (servnam.equalsIgnoreCase("MCOVOICECONF_FACULTY")) {
                return "Lync Plan 3 for Faculty";
            }

            if (servnam.equalsIgnoreCase("MCOVOICECONF_GOV")) {
                return "Lync for Government (Plan 3G)";
            }

            if (servnam.equalsIgnoreCase("MCOVOICECONF_STUDENT")) {
                return "Lync Plan 3 for Students";
            }

            if (servnam.equalsIgnoreCase("MCVOICECONF")) {
                return "Lync/Skype for Business Online P3";
            }

            if (servnam.equalsIgnoreCase("MDATP_XPLAT")) {
                return "Microsoft Defender For Endpoint";
            }

            if (servnam.equalsIgnoreCase("MDM_SALES_COLLABORATION")) {
                return "Microsoft Dynamics Marketing Sales Collaboration";
            }

            if (servnam.equalsIgnoreCase("MEE_FACULTY")) {
                return "Minecraft Education Edition Faculty";
            }

            if (servnam.equalsIgnoreCase("MEE_STUDENT")) {
                return "Minecraft Education Edition Student";
            }

            if (servnam.equalsIgnoreCase("MEETING_ROOM_INTUNE_A")) {
                return "Meeting Room - Microsoft Intune";
            }

            if (servnam.equalsIgnoreCase("MEETING_ROOM_MCOEV")) {
                return "Meeting Room - Microsoft Phone System";
            }

            if (servnam.equalsIgnoreCase("MEETING_ROOM_MCOMEETADV")) {
                return "Meeting Room - Audio Conferencing";
            }

            if (servnam.equalsIgnoreCase("MEETING_ROOM_MCOSTANDARD")) {
                return "Meeting Room - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("MEETING_ROOM_TEAMS1")) {
                return "Meeting Room - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("MFA_PREMIUM")) {
                return "Microsoft Azure Multi-factor Authentication";
            }

            if (servnam.equalsIgnoreCase("STREAM_O365_E3_GOV")) {
                return "MICROSOFT STREAM FOR O365 FOR GOVERNMENT (E3)";
            }

            if (servnam.equalsIgnoreCase("TEAMS_GOV")) {
                return "MICROSOFT TEAMS FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("PROJECTWORKMANAGEMENT_GOV")) {
                return "OFFICE 365 PLANNER FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("MYANALYTICS_P2_GOV")) {
                return "INSIGHTS BY MYANALYTICS FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("PROJECT_O365_P3")) {
                return "PROJECT FOR OFFICE (PLAN E5)";
            }

            if (servnam.equalsIgnoreCase("MFA_STANDALONE")) {
                return "Azure Multi-Factor Authentication Premium Standalone";
            }

            if (servnam.equalsIgnoreCase("MICROSOFT_BUSINESS_CENTER")) {
                return "Microsoft Business Center";
            }

            if (servnam.equalsIgnoreCase("MICROSOFT_REMOTE_ASSIST_CDS_REMOTE_ASSIST")) {
                return "Microsoft Remote Assistant - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("MICROSOFT_REMOTE_ASSIST_MICROSOFT_REMOTE_ASSIST")) {
                return "Microsoft Remote Assistant";
            }

            if (servnam.equalsIgnoreCase("MICROSOFT_REMOTE_ASSIST_TEAMS1")) {
                return "Microsoft Remote Assistant - Microsft Teams";
            }

            if (servnam.equalsIgnoreCase("MICROSOFT_SEARCH")) {
                return "Microsoft Search";
            }

            if (servnam.equalsIgnoreCase("MICROSOFTBOOKINGS")) {
                return "Microsoft Bookings";
            }

            if (servnam.equalsIgnoreCase("MIDSIZEPACK")) {
                return "Office 365 Midsize Business";
            }

            if (servnam.equalsIgnoreCase("MIDSIZEPACK_EXCHANGE_S_STANDARD_MIDMARKET")) {
                return "O365 Midsize Business - Exchange Online (P1)";
            }

            if (servnam.equalsIgnoreCase("MIDSIZEPACK_MCOSTANDARD_MIDMARKET")) {
                return "O365 Midsize Business - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("MIDSIZEPACK_OFFICESUBSCRIPTION")) {
                return "O365 Midsize Business - Office 365 ProPlus";
            }

            if (servnam.equalsIgnoreCase("MIDSIZEPACK_SHAREPOINTENTERPRISE_MIDMARKET")) {
                return "O365 Midsize Business - SharePoint Online (P1)";
            }

            if (servnam.equalsIgnoreCase("MIDSIZEPACK_SHAREPOINTWAC")) {
                return "O365 Midsize Business - Office for web";
            }

            if (servnam.equalsIgnoreCase("MIDSIZEPACK_SWAY")) {
                return "O365 Midsize Business - Sway";
            }

            if (servnam.equalsIgnoreCase("MIDSIZEPACK_YAMMER_MIDSIZE")) {
                return "O365 Midsize Business - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("MINECRAFT_EDUCATION_EDITION")) {
                return "Minecraft Education Edition";
            }

            if (servnam.equalsIgnoreCase("MIP_S_CLP1")) {
                return "Information Protection for Office 365 - Standard";
            }

            if (servnam.equalsIgnoreCase("MIP_S_CLP2")) {
                return "Information Protection for Office 365 - Premium";
            }

            if (servnam.equalsIgnoreCase("MS_TEAMS_IW")) {
                return "Microsoft Team Trial";
            }

            if (servnam.equalsIgnoreCase("MTR_PREM_NOAUDIOCONF_FACULTY")) {
                return "Teams Rooms Premium without Audio Conferencing for faculty Trial";
            }

            if (servnam.equalsIgnoreCase("MYANALYTICS_P2")) {
                return "Insights By Myanalytics";
            }

            if (servnam.equalsIgnoreCase("NBENTERPRISE")) {
                return "Microsoft Social Engagement - Service Discontinuation";
            }

            if (servnam.equalsIgnoreCase("NBPROFESSIONALFORCRM")) {
                return "Microsoft Social Engagement Professional";
            }

            if (servnam.equalsIgnoreCase("NONPROFIT_PORTAL")) {
                return "Nonprofit Portal";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS")) {
                return "Microsoft 365 Apps for Business";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS")) {
                return "Microsoft 365 Business Basic";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_EXCHANGE_S_STANDARD")) {
                return "M365 Business Basic - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_FLOW_O365_P1")) {
                return "M365 Business Basic - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_FORMS_PLAN_E1")) {
                return "M365 Business Basic - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_MCOSTANDARD")) {
                return "M365 Business Basic - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_POWERAPPS_O365_P1")) {
                return "M365 Business Basic - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_PROJECTWORKMANAGEMENT")) {
                return "M365 Business Basic - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_SHAREPOINTSTANDARD")) {
                return "M365 Business Basic - SharePoint (P1)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_SHAREPOINTWAC")) {
                return "M365 Business Basic - Office for web";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_SWAY")) {
                return "M365 Business Basic - Sway";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_TEAMS1")) {
                return "M365 Business Basic - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ESSENTIALS_YAMMER_ENTERPRISE")) {
                return "M365 Business Basic - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_FORMS_PLAN_E1")) {
                return "M365 Apps for Business - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_OFFICE_BUSINESS")) {
                return "M365 Apps for Business - Office 365 Business";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_ONEDRIVESTANDARD")) {
                return "M365 Apps for Business - OneDrive for Business";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM")) {
                return "Microsoft 365 Business Standard";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_BPOS_S_TODO_1")) {
                return "M365 Business Standard - To-do (P1)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_DESKLESS")) {
                return "M365 Business Standard - Microsoft StaffHub";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_DYN365_CDS_O365_P2")) {
                return "M365 Business Standard - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_DYN365BC_MS_INVOICING")) {
                return "M365 Business Standard - Microsoft Invoicing";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_EXCHANGE_S_STANDARD")) {
                return "M365 Business Standard - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_FLOW_O365_P1")) {
                return "M365 Business Standard - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_FORMS_PLAN_E1")) {
                return "M365 Business Standard - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_KAIZALA_O365_P2")) {
                return "M365 Business Standard - Microsoft Kaizala Pro";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_MCOSTANDARD")) {
                return "M365 Business Standard - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_MICROSOFTBOOKINGS")) {
                return "M365 Business Standard - Microsoft Bookings";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_MYANALYTICS_P2")) {
                return "M365 Business Standard - Insights by MyAnalytics";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_O365_SB_RELATIONSHIP_MANAGEMENT")) {
                return "M365 Business Standard - Outlook Customer Manager";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_OFFICE_BUSINESS")) {
                return "M365 Business Standard - Office 365 Business";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_POWERAPPS_O365_P1")) {
                return "M365 Business Standard - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_PROJECTWORKMANAGEMENT")) {
                return "M365 Business Standard - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_SHAREPOINTSTANDARD")) {
                return "M365 Business Standard - SharePoint (P1)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_SHAREPOINTWAC")) {
                return "M365 Business Standard - Office for web";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_STREAM_O365_SMB")) {
                return "M365 Business Standard - Stream for Office 365";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_SWAY")) {
                return "M365 Business Standard - Sway";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_TEAMS1")) {
                return "M365 Business Standard - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_WHITEBOARD_PLAN1")) {
                return "M365 Business Standard - Whiteboard (P1)";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_PREMIUM_YAMMER_ENTERPRISE")) {
                return "M365 Business Standard - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_SHAREPOINTWAC")) {
                return "M365 Apps for Business - Office for web";
            }

            if (servnam.equalsIgnoreCase("O365_BUSINESS_SWAY")) {
                return "M365 Apps for Business - Sway";
            }

            if (servnam.equalsIgnoreCase("O365_SB_Relationship_Management")) {
                return "Outlook Customer Manager";
            }

            if (servnam.equalsIgnoreCase("OFFICE_BASIC")) {
                return "Office 365 Basic";
            }

            if (servnam.equalsIgnoreCase("OFFICE_BUSINESS")) {
                return "Office 365 Business";
            }

            if (servnam.equalsIgnoreCase("OFFICE_FORMS_PLAN_2")) {
                return "Microsoft Forms (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("OFFICE_FORMS_PLAN_3")) {
                return "Microsoft Forms (Plan 3)";
            }

            if (servnam.equalsIgnoreCase("OFFICE365_MULTIGEO")) {
                return "Multi-Geo Capabilities in Office 365";
            }

            if (servnam.equalsIgnoreCase("OFFICEMOBILE_SUBSCRIPTION")) {
                return "OFFICEMOBILE_SUBSCRIPTION";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION")) {
                return "Microsoft 365 Apps for Enterprise";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_FACULTY")) {
                return "Office 365 ProPlus for Faculty";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_FORMS_PLAN_E1")) {
                return "M365 Apps for Enterprise - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_GOV")) {
                return "Office 365 ProPlus for Government";
            }

            if (servnam.equalsIgnoreCase("MTP")) {
                return "MICROSOFT 365 DEFENDER";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_OFFICESUBSCRIPTION")) {
                return "M365 Apps for Enterprise - Office 365 ProPlus";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_ONEDRIVESTANDARD")) {
                return "M365 Apps for Enterprise - OneDrive for Business";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_SHAREPOINTWAC")) {
                return "M365 Apps for Enterprise - Office for web";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_STUDENT")) {
                return "Microsoft 365 Apps for Students";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_SWAY")) {
                return "M365 Apps for Enterprise - Sway";
            }

            if (servnam.equalsIgnoreCase("ONEDRIVE_BASIC")) {
                return "OneDrive Basic";
            }

            if (servnam.equalsIgnoreCase("ONEDRIVEBASIC")) {
                return "OneDrive Basic";
            }

            if (servnam.equalsIgnoreCase("ONEDRIVEENTERPRISE")) {
                return "Onedriveenterprise";
            }

            if (servnam.equalsIgnoreCase("ONEDRIVESTANDARD")) {
                return "Onedrivestandard";
            }

            if (servnam.equalsIgnoreCase("ONEDRIVESTANDARD_GOV")) {
                return "OneDrive for Business for Government (Plan 1G)";
            }

            if (servnam.equalsIgnoreCase("PAM_ENTERPRISE")) {
                return "Office 365 Privileged Access Management";
            }

            if (servnam.equalsIgnoreCase("PARATURE_ENTERPRISE")) {
                return "Parature Enterprise";
            }

            if (servnam.equalsIgnoreCase("PARATURE_ENTERPRISE_GOV")) {
                return "Parature Enterprise for Government";
            }

            if (servnam.equalsIgnoreCase("PHONESYSTEM_VIRTUALUSER")) {
                return "Phone System \u2013 Virtual User";
            }

            if (servnam.equalsIgnoreCase("PHONESYSTEM_VIRTUALUSER_MCOEV_VIRTUALUSER")) {
                return "Microsoft 365 Phone System - Virtual User";
            }

            if (servnam.equalsIgnoreCase("MCOEV_VIRTUALUSER")) {
                return "MICROSOFT 365 PHONE SYSTEM VIRTUAL USER";
            }

            if (servnam.equalsIgnoreCase("PLANNERSTANDALONE")) {
                return "Planner Standalone";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_ADDON")) {
                return "Power BI for Office 365 Add-on";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_ADDON_BI_AZURE_P1")) {
                return "Power BI for O365 Add-on - Microsoft Power BI Reporting And Analytics Plan 1";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_ADDON_SQL_IS_SSIM")) {
                return "Power BI for O365 Add-on - Microsoft Power BI Information Services Plan 1";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_INDIVIDUAL_USE")) {
                return "Power BI Individual User";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_INDIVIDUAL_USER")) {
                return "Power BI for Office 365 Individual";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_PRO")) {
                return "Power BI Pro";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_PRO_BI_AZURE_P2")) {
                return "POWER BI PRO - Power BI Pro";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_PRO_FACULTY")) {
                return "Power BI Pro for faculty";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_PRO_STUDENT")) {
                return "Power BI Pro for students";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDALONE")) {
                return "Power BI for Office 365 Standalone";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDALONE_FACULTY")) {
                return "Power BI for Office 365 for Faculty";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDALONE_STUDENT")) {
                return "Power BI for Office 365 for Students";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDARD")) {
                return "Power BI (free)";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDARD_BI_AZURE_P0")) {
                return "Power BI (free)";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDARD_FACULTY")) {
                return "Power BI (free) for Faculty";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDARD_STUDENT")) {
                return "Power BI (free) for Students";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_DYN_APPS")) {
                return "Powerapps for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_DYN_P2")) {
                return "Powerapps for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_DYN_TEAM")) {
                return "Powerapps for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_INDIVIDUAL_USER")) {
                return "Microsoft PowerApps and Logic Flows";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_INDIVIDUAL_USER_POWERAPPSFREE")) {
                return "Microsoft PowerApps and Logic Flows - Microsoft PowerApps";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_INDIVIDUAL_USER_POWERFLOWSFREE")) {
                return "Microsoft PowerApps and Logic Flows - Logic Flows";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_INDIVIDUAL_USER_POWERVIDEOSFREE")) {
                return "Microsoft PowerApps and Logic Flows - Microsoft Power Videos Basic";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_O365_P1")) {
                return "Powerapps for Office 365";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_O365_P2")) {
                return "Powerapps for Office 365";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_O365_P3")) {
                return "Powerapps for Office 365 Plan 3";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_O365_S1")) {
                return "Powerapps for Office 365 K1";
            }

            if (servnam.equalsIgnoreCase("POWER_VIRTUAL_AGENTS_O365_F1")) {
                return "POWER VIRTUAL AGENTS FOR OFFICE 365 F1";
            }

            if (servnam.equalsIgnoreCase("PROJECT_O365_F3")) {
                return "PROJECT FOR OFFICE (PLAN F)";
            }

            if (servnam.equalsIgnoreCase("RMS_S_BASIC")) {
                return "MICROSOFT AZURE RIGHTS MANAGEMENT SERVICE";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_P2_VIRAL")) {
                return "PowerApps Trial";
            }

            if (servnam.equalsIgnoreCase("POWER_VIRTUAL_AGENTS_O365_P1")) {
                return "POWER VIRTUAL AGENTS FOR OFFICE 365 P1";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_PER_USER")) {
                return "PowerApps Per User Plan";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_PER_APP")) {
                return "PowerApps Per App Plan";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_PER_APP_IW")) {
                return "PowerApps per app baseline access";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_VIRAL")) {
                return "Microsoft PowerApps Plan 2 Trial";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_VIRAL_DYN365_CDS_VIRAL")) {
                return "MS PowerApps Plan 2 Trial - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_VIRAL_FLOW_P2_VIRAL")) {
                return "MS PowerApps Plan 2 Trial - Flow Free";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_VIRAL_FLOW_P2_VIRAL_REAL")) {
                return "MS PowerApps Plan 2 Trial - Flow P2 Viral";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_VIRAL_POWERAPPS_P2_VIRAL")) {
                return "MS PowerApps Plan 2 Trial - PowerApps Trial";
            }

            if (servnam.equalsIgnoreCase("POWERAPPSFREE")) {
                return "Microsoft PowerApps";
            }

            if (servnam.equalsIgnoreCase("POWERAUTOMATE_ATTENDED_RPA")) {
                return "Power Automate per user plan with attended RPA";
            }

            if (servnam.equalsIgnoreCase("POWERFLOW_P2")) {
                return "Microsoft PowerApps Plan 2 Trial";
            }

            if (servnam.equalsIgnoreCase("POWERFLOW_P2_DYN365_CDS_P2")) {
                return "Microsoft PowerApps P2 Trial - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("POWERFLOW_P2_FLOW_P2")) {
                return "Microsoft PowerApps P2 Trial";
            }

            if (servnam.equalsIgnoreCase("POWERFLOW_P2_POWERAPPS_P2")) {
                return "Microsoft PowerApps P2 Trial - PowerApps";
            }

            if (servnam.equalsIgnoreCase("POWERFLOWSFREE")) {
                return "Logic flows";
            }

            if (servnam.equalsIgnoreCase("POWERVIDEOSFREE")) {
                return "Microsoft Power Videos Basic";
            }

            if (servnam.equalsIgnoreCase("PREMIUM_ENCRYPTION")) {
                return "Premium Encryption In Office 365";
            }

            if (servnam.equalsIgnoreCase("PROJECT_CLIENT_SUBSCRIPTION")) {
                return "Project Online Desktop Client";
            }

            if (servnam.equalsIgnoreCase("DYN365_CDS_FOR_PROJECT_P1")) {
                return "COMMON DATA SERVICE FOR PROJECT P1";
            }

            if (servnam.equalsIgnoreCase("Power_Automate_For_Project_P1")) {
                return "POWER AUTOMATE FOR PROJECT P1";
            }

            if (servnam.equalsIgnoreCase("PROJECT_P1")) {
                return "PROJECT P1";
            }

            if (servnam.equalsIgnoreCase("PROJECT_ESSENTIALS")) {
                return "Project Online Essentials";
            }

            if (servnam.equalsIgnoreCase("PROJECT_MADEIRA_PREVIEW_IW_SKU")) {
                return "Dynamics 365 for Financials for IWs";
            }

            if (servnam.equalsIgnoreCase("PROJECT_MADEIRA_PREVIEW_IW_SKU_PROJECT_MADEIRA_PREVIEW_IW")) {
                return "Microsoft Dynamics 365 Business Preview Iw (deprecated)";
            }

            if (servnam.equalsIgnoreCase("PROJECT_PROFESSIONAL")) {
                return "Project Online Professional";
            }

            if (servnam.equalsIgnoreCase("PROJECTCLIENT")) {
                return "Project for Office 365";
            }

            if (servnam.equalsIgnoreCase("PROJECTCLIENT_FACULTY")) {
                return "Project Pro for Office 365 for Faculty";
            }

            if (servnam.equalsIgnoreCase("PROJECTCLIENT_GOV")) {
                return "Project Pro for Office 365 for Government";
            }

            if (servnam.equalsIgnoreCase("PROJECTCLIENT_PROJECT_CLIENT_SUBSCRIPTION")) {
                return "Project for O365 - Project Online Desktop Client";
            }

            if (servnam.equalsIgnoreCase("PROJECTCLIENT_STUDENT")) {
                return "Project Pro for Office 365 for Students";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS")) {
                return "Project Online Essentials";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_FACULTY")) {
                return "Project Online Essentials for Faculty";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_FORMS_PLAN_E1")) {
                return "Project Online Essentials - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_GOV")) {
                return "Project Essentials for Government";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_PROJECT_ESSENTIALS")) {
                return "Project Online Essentials - Project Online Essential";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_SHAREPOINTENTERPRISE")) {
                return "Project Online Essentials - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_SHAREPOINTWAC")) {
                return "Project Online Essentials - Office for web";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_STUDENT")) {
                return "Project Online Essentials for Students";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_SWAY")) {
                return "Project Online Essentials - Sway";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1")) {
                return "Project Online Premium Without Project Client";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1_FACULTY")) {
                return "Project Online for Faculty Plan 1";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1_FORMS_PLAN_E1")) {
                return "Project Online Premium Without Project Client - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1_GOV")) {
                return "Project Plan 1for Government";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1_SHAREPOINT_PROJECT")) {
                return "Project Online Premium Without Project Client - Project Online Service";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1_SHAREPOINTENTERPRISE")) {
                return "Project Online Premium Without Project Client - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1_SHAREPOINTWAC")) {
                return "Project Online Premium Without Project Client - Office for web";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1_STUDENT")) {
                return "Project Online for Students Plan 1";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_1_SWAY")) {
                return "Project Online Premium Without Project Client - Sway";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_2")) {
                return "Project Online With Project for Office 365";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_2_FACULTY")) {
                return "Project Online for Faculty Plan 2";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_2_FORMS_PLAN_E1")) {
                return "Project Online With Project for O365 - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_2_GOV")) {
                return "Project Plan 2 for Government";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_2_SHAREPOINT_PROJECT")) {
                return "Project Online With Project for O365 - Project Online Service";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_2_STUDENT")) {
                return "Project Online for Students Plan 2";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_3_PROJECT_CLIENT_SUBSCRIPTION")) {
                return "Project Online With Project for O365 - Project Online Desktop Client";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_3_SHAREPOINTENTERPRISE")) {
                return "Project Online Premium Without Project Client - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_4_SHAREPOINT_PROJECT")) {
                return "Project Online With Project for O365 - Project Online Service";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_4_SHAREPOINTWAC")) {
                return "Project Online Premium Without Project Client - Office for web";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_5_SHAREPOINTENTERPRISE")) {
                return "Project Online With Project for O365 - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_5_SWAY")) {
                return "Project Online Premium Without Project Client - Sway";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_6_SHAREPOINTWAC")) {
                return "PProject Online With Project for O365 - Office for web";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN_7_SWAY")) {
                return "Project Online With Project for O365 - Sway";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN1_FACULTY")) {
                return "Project Online Professional P1 for Faculty";
            }

            if (servnam.equalsIgnoreCase("PROJECTONLINE_PLAN1_STUDENT")) {
                return "Project Online Professional P1 for Students";
            }

            if (servnam.equalsIgnoreCase("PROJECTPREMIUM")) {
                return "Project Online Premium";
            }

            if (servnam.equalsIgnoreCase("PROJECTPREMIUM_PROJECT_CLIENT_SUBSCRIPTION")) {
                return "Project Online Premium - Project Online Desktop Client";
            }

            if (servnam.equalsIgnoreCase("PROJECTPREMIUM_SHAREPOINT_PROJECT")) {
                return "Project Online Premium - Project Online Service";
            }

            if (servnam.equalsIgnoreCase("PROJECTPREMIUM_SHAREPOINTENTERPRISE")) {
                return "Project Online Premium - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("PROJECTPREMIUM_SHAREPOINTWAC")) {
                return "Project Online Premium - Office for web";
            }

            if (servnam.equalsIgnoreCase("PROJECTPROFESSIONAL")) {
                return "Project Online Professional";
            }

            if (servnam.equalsIgnoreCase("PROJECTPROFESSIONAL_DYN365_CDS_PROJECT")) {
                return "Project Online Professional - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("PROJECTPROFESSIONAL_FLOW_FOR_PROJECT")) {
                return "Project Online Professional - Flow for Project Online";
            }

            if (servnam.equalsIgnoreCase("PROJECTPROFESSIONAL_PROJECT_CLIENT_SUBSCRIPTION")) {
                return "Project Online Professional - Project Online Desktop Client";
            }

            if (servnam.equalsIgnoreCase("PROJECTPROFESSIONAL_PROJECT_PROFESSIONAL")) {
                return "Project Online Professional - Project Professional";
            }

            if (servnam.equalsIgnoreCase("PROJECTPROFESSIONAL_SHAREPOINT_PROJECT")) {
                return "Project Online Professional - Project Online Service";
            }

            if (servnam.equalsIgnoreCase("PROJECTPROFESSIONAL_SHAREPOINTENTERPRISE")) {
                return "Project Online Professional - SharePoint (P2)";
            }

            if (servnam.equalsIgnoreCase("PROJECTPROFESSIONAL_SHAREPOINTWAC")) {
                return "Project Online Professional - Office for web";
            }

            if (servnam.equalsIgnoreCase("PROJECTWORKMANAGEMENT")) {
                return "Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("RECORDS_MANAGEMENT")) {
                return "Microsoft Records Management";
            }

            if (servnam.equalsIgnoreCase("POWER_VIRTUAL_AGENTS_O365_P3")) {
                return "POWER VIRTUAL AGENTS FOR OFFICE 365 P3";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT")) {
                return "Azure Information Protection Plan 1";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_ADHOC")) {
                return "Rights Management Adhoc";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_ADHOC_RMS_S_ADHOC")) {
                return "Rights Management Adhoc";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_FACULTY")) {
                return "Microsoft Entra ID Rights for Faculty";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_GOV")) {
                return "Microsoft Entra ID Rights for Government";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_RMS_S_ENTERPRISE")) {
                return "Azure Information Protection Plan 1 - Microsoft Azure AD Rights";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_RMS_S_PREMIUM")) {
                return "Azure Information Protection Plan 1 - Azure Information Protection Premium P1";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_RMS_S_PREMIUM2")) {
                return "Azure Information Protection Plan 1 - Azure Information Protection Premium P2";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_STANDARD_FACULTY")) {
                return "Azure Rights Management for faculty";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_STANDARD_STUDENT")) {
                return "Azure Rights Management for students";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_STUDENT")) {
                return "Microsoft Entra ID Rights for Students";
            }

            if (servnam.equalsIgnoreCase("RMS_S_ADHOC")) {
                return "Rights Management Adhoc";
            }

            if (servnam.equalsIgnoreCase("RMS_S_ENTERPRISE")) {
                return "Microsoft Azure Active Directory Rights";
            }

            if (servnam.equalsIgnoreCase("RMS_S_ENTERPRISE_GOV")) {
                return "Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("RMS_S_PREMIUM_GOV")) {
                return "AZURE RIGHTS MANAGEMENT PREMIUM FOR GOVERNMENT";
            }

            if (servnam.equalsIgnoreCase("DYN365_CDS_O365_P2_GCC")) {
                return "COMMON DATA SERVICE - O365 P2 GCC";
            }

            if (servnam.equalsIgnoreCase("DYN365_CDS_O365_P2")) {
                return "COMMON DATA SERVICE - O365 P2";
            }

            if (servnam.equalsIgnoreCase("CDS_O365_P2_GCC")) {
                return "COMMON DATA SERVICE - O365 P2 GCC";
            }

            if (servnam.equalsIgnoreCase("CDS_O365_P2")) {
                return "COMMON DATA SERVICE FOR TEAMS_P2";
            }

            if (servnam.equalsIgnoreCase("RMS_S_PREMIUM")) {
                return "Azure Information Protection Premium P1";
            }

            if (servnam.equalsIgnoreCase("RMS_S_PREMIUM2")) {
                return "Azure Information Protection Premium P2";
            }

            if (servnam.equalsIgnoreCase("RMSBASIC")) {
                return "Rights Management Basic";
            }

            if (servnam.equalsIgnoreCase("SAFEDOCS")) {
                return "Office 365 Safedocs";
            }

            if (servnam.equalsIgnoreCase("SCHOOL_DATA_SYNC_P1")) {
                return "School Data Sync (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("SCHOOL_DATA_SYNC_P2")) {
                return "School Data Sync (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINT_PROJECT")) {
                return "Project Online Service";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINT_PROJECT_EDU")) {
                return "Project Online for Education";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINT_S_DEVELOPER")) {
                return "SHAREPOINT_S_DEVELOPER";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTDESKLESS")) {
                return "Sharepoint Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("TEAMS_FREE_SERVICE")) {
                return "TEAMS FREE SERVICE";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTDESKLESS_GOV")) {
                return "SharePoint Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTDESKLESS_SHAREPOINTDESKLESS")) {
                return "Sharepoint Online Kiosk - Sharepoint Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTENTERPRISE")) {
                return "Sharepoint Online (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTENTERPRISE_EDU")) {
                return "Sharepoint Plan 2 for EDU";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTENTERPRISE_FACULTY")) {
                return "SharePoint (Plan 2 for Faculty)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTENTERPRISE_GOV")) {
                return "SharePoint P2 for Government";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTENTERPRISE_SHAREPOINTENTERPRISE")) {
                return "Sharepoint Online (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTENTERPRISE_STUDENT")) {
                return "SharePoint (Plan 2 for Students)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTENTERPRISE_YAMMER")) {
                return "SharePoint (Plan 2 with Yammer)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTLITE")) {
                return "Sharepointlite";
            }

            if (servnam.equalsIgnoreCase("OFFICE_PRO_PLUS_SUBSCRIPTION_SMBIZ")) {
                return "OFFICE 365 SMALL BUSINESS SUBSCRIPTION";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTPARTNER")) {
                return "SharePoint Online Partner Access";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTSTANDARD")) {
                return "Sharepoint Online (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTSTANDARD_EDU")) {
                return "SharePoint Plan 1 for EDU";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTSTANDARD_FACULTY")) {
                return "SharePoint (Plan 1 for Faculty)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTSTANDARD_GOV")) {
                return "SharePoint for Government (Plan 1G)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTSTANDARD_SHAREPOINTSTANDARD")) {
                return "Sharepoint Online (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTSTANDARD_STUDENT")) {
                return "SharePoint (Plan 1 for Students)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTSTANDARD_YAMMER")) {
                return "SharePoint (Plan 1 with Yammer)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTSTORAGE")) {
                return "SharePoint Online Storage";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTWAC")) {
                return "Office Online";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTWAC_DEVELOPER")) {
                return "Office Online for Developer";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTWAC_EDU")) {
                return "Office for The Web (Education)";
            }

            if (servnam.equalsIgnoreCase("SHAREPOINTWAC_GOV")) {
                return "Office Online for Government";
            }

            if (servnam.equalsIgnoreCase("POWERAPPS_O365_P2_GOV")) {
                return "POWER APPS FOR OFFICE 365 FOR GOVERNMENT";
            }

            // The literal "SKU ID" is treated like any identifier. It and "sku id" both return the
            // text on the next line.
            if (servnam.equalsIgnoreCase("SKU ID")) {
                return "Product Name";
            }

            if (servnam.equalsIgnoreCase("SKU_Dynamics_365_for_HCM_Trial")) {
                return "Dynamics 365 for Talents";
            }

            if (servnam.equalsIgnoreCase("SKU_DYNAMICS_365_FOR_HCM_TRIAL_DYN365_CDS_DYN_APPS")) {
                return "Dynamics 365 for Talents";
            }

            if (servnam.equalsIgnoreCase("SKU_DYNAMICS_365_FOR_HCM_TRIAL_DYNAMICS_365_FOR_HCM_TRIAL")) {
                return "Dynamics 365 for Talents";
            }

            if (servnam.equalsIgnoreCase("SKU_DYNAMICS_365_FOR_HCM_TRIAL_DYNAMICS_365_HIRING_FREE_PLAN")) {
                return "Dynamics 365 for Talents";
            }

            if (servnam.equalsIgnoreCase("DYNAMICS_365_HIRING_FREE_PLAN")) {
                return "DYNAMICS 365 HIRING FREE PLAN";
            }

            if (servnam.equalsIgnoreCase("SKU_DYNAMICS_365_FOR_HCM_TRIAL_DYNAMICS_365_ONBOARDING_FREE_PLAN")) {
                return "Dynamics 365 for Talents";
            }

            if (servnam.equalsIgnoreCase("SKU_DYNAMICS_365_FOR_HCM_TRIAL_FLOW_DYN_APPS")) {
                return "Dynamics 365 for Talents - Flow for Dynamics 365";
            }

            if (servnam.equalsIgnoreCase("SKU_DYNAMICS_365_FOR_HCM_TRIAL_POWERAPPS_DYN_APPS")) {
                return "Dynamics 365 for Talents";
            }

            if (servnam.equalsIgnoreCase("SMB_APPS")) {
                return "Microsoft Business Apps";
            }

            if (servnam.equalsIgnoreCase("SMB_APPS_DYN365BC_MS_INVOICING")) {
                return "Microsoft Business Apps - Microsoft Invoicing";
            }

            if (servnam.equalsIgnoreCase("SMB_APPS_MICROSOFTBOOKINGS")) {
                return "Microsoft Business Apps - Microsoft Bookings";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS")) {
                return "Microsoft 365 Apps for Business";
            }

            // The "SMB_BUSINESS" family mirrors the "O365_BUSINESS" family.
            // "SMB_BUSINESS_ESSENTIALS" and "O365_BUSINESS_ESSENTIALS", for example, return the
            // same name.
            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS")) {
                return "Microsoft 365 Business Basic";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_EXCHANGE_S_STANDARD")) {
                return "M365 Business Basic - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_FLOW_O365_P1")) {
                return "M365 Business Basic - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_FORMS_PLAN_E1")) {
                return "M365 Business Basic - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_MCOSTANDARD")) {
                return "M365 Business Basic - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_POWERAPPS_O365_P1")) {
                return "M365 Business Basic - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_PROJECTWORKMANAGEMENT")) {
                return "M365 Business Basic - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_SHAREPOINTSTANDARD")) {
                return "M365 Business Basic - SharePoint (P1)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_SHAREPOINTWAC")) {
                return "M365 Business Basic - Office for web";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_SWAY")) {
                return "M365 Business Basic - Sway";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_TEAMS1")) {
                return "M365 Business Basic - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ESSENTIALS_YAMMER_MIDSIZE")) {
                return "M365 Business Basic - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_FORMS_PLAN_E1")) {
                return "M365 Apps for Business - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_OFFICE_BUSINESS")) {
                return "M365 Apps for Business - Office 365 Business";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_ONEDRIVESTANDARD")) {
                return "M365 Apps for Business - OneDrive for Business";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM")) {
                return "Microsoft 365 Business Standard";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_EXCHANGE_S_STANDARD")) {
                return "M365 Business Standard - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_FLOW_O365_P1")) {
                return "M365 Business Standard - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_FORMS_PLAN_E1")) {
                return "M365 Business Standard - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_MCOSTANDARD")) {
                return "M365 Business Standard - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_MICROSOFTBOOKINGS")) {
                return "M365 Business Standard - Microsoft Bookings";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_O365_SB_RELATIONSHIP_MANAGEMENT")) {
                return "M365 Business Standard -";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_OFFICE_BUSINESS")) {
                return "M365 Business Standard - Office 365 Business";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_POWERAPPS_O365_P1")) {
                return "M365 Business Standard - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_PROJECTWORKMANAGEMENT")) {
                return "M365 Business Standard - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_SHAREPOINTSTANDARD")) {
                return "M365 Business Standard - SharePoint (P1)";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_SHAREPOINTWAC")) {
                return "M365 Business Standard - Office for web";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_SWAY")) {
                return "M365 Business Standard - Sway";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_TEAMS1")) {
                return "M365 Business Standard - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_PREMIUM_YAMMER_MIDSIZE")) {
                return "M365 Business Standard - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_SHAREPOINTWAC")) {
                return "M365 Apps for Business - Office for web";
            }

            if (servnam.equalsIgnoreCase("SMB_BUSINESS_SWAY")) {
                return "M365 Apps for Business - Sway";
            }

            if (servnam.equalsIgnoreCase("SOCIAL_ENGAGEMENT_APP_USER")) {
                return "Dynamics 365 AI for Market Insights";
            }

            // Short keys such as "SPB" are still matched in full, so they never match part of a
            // longer identifier.
            if (servnam.equalsIgnoreCase("SPB")) {
                return "Microsoft 365 Business Premium";
            }

            if (servnam.equalsIgnoreCase("SPE_E3")) {
                return "Microsoft 365 E3";
            }

            if (servnam.equalsIgnoreCase("SPE_E3_USGOV_DOD")) {
                return "Microsoft 365 E3_USGOV_DOD";
            }

            if (servnam.equalsIgnoreCase("SPE_E3_USGOV_GCCHIGH")) {
                return "Microsoft 365 E3_USGOV_GCCHIGH";
            }

            if (servnam.equalsIgnoreCase("SPE_E5")) {
                return "Microsoft 365 E5";
            }

            if (servnam.equalsIgnoreCase("SPE_F1")) {
                return "Microsoft 365 F3";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_AAD_PREMIUM")) {
                return "M365 F1 - Azure AD Premium P1";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_ADALLOM_S_DISCOVERY")) {
                return "M365 F1 - Cloud App Security Discovery";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_BPOS_S_TODO_FIRSTLINE")) {
                return "M365 F1 - To-do (Firstline)";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_DESKLESS")) {
                return "M365 F1 - Microsoft Staffhub";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_DYN365_CDS_O365_F1")) {
                return "M365 F1 - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_EXCHANGE_S_DESKLESS")) {
                return "M365 F1 - Exchange Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_FLOW_O365_S1")) {
                return "M365 F1 - Flow for Office 365 K1";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_FORMS_PLAN_K")) {
                return "M365 F1 - Microsoft Forms (Plan F1)";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_INTUNE_A")) {
                return "M365 F1 - Microsoft Intune";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_KAIZALA_O365_P1")) {
                return "M365 F1 - Microsoft Kaizala";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_MCOIMP")) {
                return "M365 F1 - Skype for Business Online (P1)";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_MFA_PREMIUM")) {
                return "M365 F1 - Azure Multi-factor Authentication";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_OFFICEMOBILE_SUBSCRIPTION")) {
                return "M365 F1 - Office Mobile Apps for Office 365";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_POWERAPPS_O365_S1")) {
                return "M365 F1 - Powerapps for Office 365 K1";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_PROJECTWORKMANAGEMENT")) {
                return "M365 F1 - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_RMS_S_ENTERPRISE")) {
                return "M365 F1 - Azure Rights Management";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_RMS_S_PREMIUM")) {
                return "M365 F1 - Azure Information Protection P1";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_SHAREPOINTDESKLESS")) {
                return "M365 F1 - Sharepoint Online Kiosk";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_SHAREPOINTWAC")) {
                return "M365 F1 - Office for web";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_STREAM_O365_K")) {
                return "M365 F1 - Microsoft Stream for O365 K SKU";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_SWAY")) {
                return "M365 F1 - Sway";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_TEAMS1")) {
                return "M365 F1 - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_WHITEBOARD_FIRSTLINE1")) {
                return "M365 F1 - Whiteboard (Firstline)";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_WIN10_ENT_LOC_F1")) {
                return "M365 F1 - Windows 10 Enterprise E3 (local Only)";
            }

            if (servnam.equalsIgnoreCase("SPE_F1_YAMMER_ENTERPRISE")) {
                return "M365 F1 - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("SPZA")) {
                return "App Connect";
            }

            if (servnam.equalsIgnoreCase("SPZA_IW")) {
                return "App Connect";
            }

            if (servnam.equalsIgnoreCase("SPZA_IW_SPZA")) {
                return "App Connect Iw";
            }

            if (servnam.equalsIgnoreCase("SQL_IS_SSIM")) {
                return "Microsoft Power BI Information Services Plan 1";
            }

            if (servnam.equalsIgnoreCase("STANDARD_B_PILOT")) {
                return "Office 365 (Small Business Preview)";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK")) {
                return "Office 365 E1";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_BPOS_S_TODO_1")) {
                return "O365 E1 - To-do (P1)";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_DESKLESS")) {
                return "O365 E1 - Microsoft StaffHub";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_DYN365_CDS_O365_P1")) {
                return "O365 E1 - Common Data Service";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_EXCHANGE_S_STANDARD")) {
                return "O365 E1 - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_FACULTY")) {
                return "Office 365 Education E1 for Faculty";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_FLOW_O365_P1")) {
                return "O365 E1 - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_FORMS_PLAN_E1")) {
                return "O365 E1 - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_GOV")) {
                return "Office 365 Enterprise E1 for Government";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_KAIZALA_O365_P2")) {
                return "O365 E1 - Microsoft Kaizala Pro";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_MCOSTANDARD")) {
                return "O365 E1 - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_MYANALYTICS_P2")) {
                return "O365 E1 - Insights by MyAnalytics";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_OFFICEMOBILE_SUBSCRIPTION")) {
                return "O365 E1 - Office Mobile Apps for Office 365";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_POWERAPPS_O365_P1")) {
                return "O365 E1 - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_PROJECTWORKMANAGEMENT")) {
                return "O365 E1 - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_SHAREPOINTSTANDARD")) {
                return "O365 E1 - SharePoint (P1)";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_SHAREPOINTWAC")) {
                return "O365 E1 - Office for web";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_STREAM_O365_E1")) {
                return "O365 E1 - Microsoft Stream for O365 E1 SKU";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_STUDENT")) {
                return "Office 365 Education E1 for Students";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_SWAY")) {
                return "O365 E1 - Sway";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_TEAMS1")) {
                return "O365 E1 - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_WHITEBOARD_PLAN1")) {
                return "O365 E1 - Whiteboard (P1)";
            }

            if (servnam.equalsIgnoreCase("STANDARDPACK_YAMMER_ENTERPRISE")) {
                return "O365 E1 - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK")) {
                return "Office 365 E2";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_DESKLESS")) {
                return "O365 E2 - Microsoft StaffHub";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_EXCHANGE_S_STANDARD")) {
                return "O365 E2 - Exchange Online (P2)";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_FACULTY")) {
                return "Office 365 A1 for faculty";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_FLOW_O365_P1")) {
                return "O365 E2 - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_FORMS_PLAN_E1")) {
                return "O365 E2 - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_GOV")) {
                return "Office 365 Enterprise E2 for Government";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_IW_FACULTY")) {
                return "Office 365 Education E2 for Faculty";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_IW_STUDENT")) {
                return "Office 365 Education E2 for Students";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_MCOSTANDARD")) {
                return "O365 E2 - Skype for Business Online (P2)";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_POWERAPPS_O365_P1")) {
                return "O365 E2 - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_PROJECTWORKMANAGEMENT")) {
                return "O365 E2 - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_SHAREPOINTSTANDARD")) {
                return "O365 E2 - SharePoint (P1)";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_SHAREPOINTWAC")) {
                return "O365 E2 - Office for web";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_STREAM_O365_E1")) {
                return "O365 E2 - Stream for Office 365";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_STUDENT")) {
                return "Office 365 A1 for students";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_SWAY")) {
                return "O365 E2 - Sway";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_TEAMS1")) {
                return "O365 E2 - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACK_YAMMER_ENTERPRISE")) {
                return "O365 E2 - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACKPACK_FACULTY")) {
                return "Office 365 Plan A2 for Faculty";
            }

            if (servnam.equalsIgnoreCase("STANDARDWOFFPACKPACK_STUDENT")) {
                return "Office 365 Plan A2 for Students";
            }

            if (servnam.equalsIgnoreCase("STREAM")) {
                return "Microsoft Stream Trial";
            }

            if (servnam.equalsIgnoreCase("STREAM_MICROSOFT STREAM")) {
                return "Microsoft Stream Trial";
            }

            if (servnam.equalsIgnoreCase("STREAM_O365_E1")) {
                return "Microsoft Stream for O365 E1 SKU";
            }

            if (servnam.equalsIgnoreCase("STREAM_O365_E3")) {
                return "Microsoft Stream for O365 E3 SKU";
            }

            if (servnam.equalsIgnoreCase("STREAM_O365_E5")) {
                return "Microsoft Stream for O365 E5 SKU";
            }

            if (servnam.equalsIgnoreCase("STREAM_O365_K")) {
                return "Microsoft Stream for O365 K SKU";
            }

            if (servnam.equalsIgnoreCase("SWAY")) {
                return "Sway";
            }

            if (servnam.equalsIgnoreCase("TEAMS_AR_DOD")) {
                return "Microsoft Teams for DoD (ar)";
            }

            if (servnam.equalsIgnoreCase("TEAMS_AR_GCCHIGH")) {
                return "Microsoft Teams for GCC High (ar)";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_FLOW_O365_P1")) {
                return "Microsoft Teams Commercial Cloud - Flow for Office 365";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_FORMS_PLAN_E1")) {
                return "Microsoft Teams Commercial Cloud - Microsoft Forms (P1)";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_MCO_TEAMS_IW")) {
                return "Microsoft Teams Commercial Cloud - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_POWERAPPS_O365_P1")) {
                return "Microsoft Teams Commercial Cloud - PowerApps for Office 365";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_PROJECTWORKMANAGEMENT")) {
                return "Microsoft Teams Commercial Cloud - Microsoft Planner";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_SHAREPOINTDESKLESS")) {
                return "Microsoft Teams Commercial Cloud - SharePoint Kiosk";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_SHAREPOINTWAC")) {
                return "Microsoft Teams Commercial Cloud - Office for the web";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_STREAM_O365_E1")) {
                return "Microsoft Teams Commercial Cloud - Microsoft Stream for O365 E1 SKU";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_SWAY")) {
                return "Microsoft Teams Commercial Cloud - Sway";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_TEAMS1")) {
                return "Microsoft Teams Commercial Cloud - Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_WHITEBOARD_PLAN1")) {
                return "Microsoft Teams Commercial Cloud - Whiteboard (P1)";
            }

            if (servnam.equalsIgnoreCase("TEAMS_COMMERCIAL_TRIAL_YAMMER_ENTERPRISE")) {
                return "Microsoft Teams Commercial Cloud - Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("TEAMS_EXPLORATORY")) {
                return "Teams Exploratory Trial";
            }

            if (servnam.equalsIgnoreCase("TEAMS_FREE")) {
                return "Microsoft Teams (Free)";
            }

            // "TEAMS1" also appears as the tail of many combined keys, such as
            // "ENTERPRISEPACK_TEAMS1" and "SPE_F1_TEAMS1". An argument that carries just the
            // component gets this generic name.
            if (servnam.equalsIgnoreCase("TEAMS1")) {
                return "Microsoft Teams";
            }

            if (servnam.equalsIgnoreCase("EXCEL_PREMIUM")) {
                return "MICROSOFT EXCEL ADVANCED ANALYTICS";
            }

            if (servnam.equalsIgnoreCase("WINDOWSUPDATEFORBUSINESS_DEPLOYMENTSERVICE")) {
                return "WINDOWS UPDATE FOR BUSINESS DEPLOYMENT SERVICE";
            }

            if (servnam.equalsIgnoreCase("THREAT_INTELLIGENCE")) {
                return "Office 365 Advanced Threat Protection (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("UNIVERSAL_PRINT_M365")) {
                return "Universal Print";
            }

            if (servnam.equalsIgnoreCase("UNIVERSAL_PRINT_EDU_M365")) {
                return "Universal Print for Education Trial";
            }

            if (servnam.equalsIgnoreCase("Trial DYN365_AI_SERVICE_INSIGHTS")) {
                return "Dynamics 365 Customer Service Insights";
            }

            if (servnam.equalsIgnoreCase("VIDEO_INTEROP")) {
                return "Polycom Skype Meeting Video Interop for Skype for Business";
            }

            if (servnam.equalsIgnoreCase("VIDEO_INTEROP_VIDEO_INTEROP")) {
                return "Polycom Skype Meeting Video Interop for Skype for Business";
            }

            // equalsIgnoreCase compares characters literally. The parentheses, slash and plus sign
            // in this key need no escaping and match only themselves, unlike the split and
            // replaceAll patterns elsewhere in the class, which are regular expressions.
            if (servnam.equalsIgnoreCase("Virtualization Rights for Windows 10 (E3/E5+VDA)")) {
                return "Windows 10 Enterprise (new)";
            }

            if (servnam.equalsIgnoreCase("VISIO_CLIENT_SUBSCRIPTION")) {
                return "Visio Online";
            }

            if (servnam.equalsIgnoreCase("VISIOCLIENT")) {
                return "Visio Online Plan 2";
            }

            if (servnam.equalsIgnoreCase("VISIOCLIENT_FACULTY")) {
                return "Visio Pro for Office 365 for Faculty";
            }

            if (servnam.equalsIgnoreCase("VISIOCLIENT_GOV")) {
                return "Visio Pro for Office 365 for Government";
            }

            if (servnam.equalsIgnoreCase("VISIOCLIENT_ONEDRIVE_BASIC")) {
                return "Visio Online P2 - OneDrive Basic";
            }

            if (servnam.equalsIgnoreCase("VISIOCLIENT_STUDENT")) {
                return "Visio Pro for Office 365 for Students";
            }

            if (servnam.equalsIgnoreCase("VISIOCLIENT_VISIO_CLIENT_SUBSCRIPTION")) {
                return "Visio Online P2 - Visio Online Desktop Client";
            }

            if (servnam.equalsIgnoreCase("VISIOCLIENT_VISIOONLINE")) {
                return "Visio Online P2 - Vision Online";
            }

            if (servnam.equalsIgnoreCase("VISIOONLINE")) {
                return "Visioonline";
            }

            if (servnam.equalsIgnoreCase("VISIOONLINE_PLAN1")) {
                return "Visio Online Plan 1";
            }

            if (servnam.equalsIgnoreCase("VISIOONLINE_PLAN1_ONEDRIVE_BASIC")) {
                return "Visio Online P1 - OneDrive Basic";
            }

            if (servnam.equalsIgnoreCase("VISIOONLINE_PLAN1_VISIOONLINE")) {
                return "Visio Online P1 - Visio Online";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVEENTERPRISE")) {
                return "Onedrive for Business (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVEENTERPRISE_ONEDRIVEENTERPRISE")) {
                return "Onedrive for Business (P2) - OneDrive for Business P2";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVEENTERPRISE_SHAREPOINTWAC")) {
                return "Onedrive for Business (P2) - Office for web";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVESTANDARD")) {
                return "Onedrive for Business (Plan 1)";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVESTANDARD_FORMS_PLAN_E1")) {
                return "Onedrive for Business (P1) - Microsft Forms (Plan E1)";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVESTANDARD_GOV")) {
                return "OneDrive for Business with Office Web Apps for Government";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVESTANDARD_ONEDRIVESTANDARD")) {
                return "Onedrive for Business (P1) - OneDrive for Business";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVESTANDARD_SHAREPOINTWAC")) {
                return "Onedrive for Business (P1) - Office for web";
            }

            if (servnam.equalsIgnoreCase("WACONEDRIVESTANDARD_SWAY")) {
                return "Onedrive for Business (P1) - Sway";
            }

            if (servnam.equalsIgnoreCase("WACSHAREPOINTENT")) {
                return "Office Web Apps with SharePoint Plan 2";
            }

            if (servnam.equalsIgnoreCase("WACSHAREPOINTENT_FACULTY")) {
                return "Office Web Apps (Plan 2 For Faculty)";
            }

            if (servnam.equalsIgnoreCase("WACSHAREPOINTENT_GOV")) {
                return "Office Web Apps (Plan 2G for Government)";
            }

            if (servnam.equalsIgnoreCase("WACSHAREPOINTENT_STUDENT")) {
                return "Office Web Apps (Plan 2 For Students)";
            }

            if (servnam.equalsIgnoreCase("WACSHAREPOINTSTD")) {
                return "Office Online";
            }

            if (servnam.equalsIgnoreCase("WACSHAREPOINTSTD_FACULTY")) {
                return "Office Web Apps (Plan 1 For Faculty)";
            }

            if (servnam.equalsIgnoreCase("WACSHAREPOINTSTD_GOV")) {
                return "Office Web Apps (Plan 1G for Government)";
            }

            if (servnam.equalsIgnoreCase("WACSHAREPOINTSTD_STUDENT")) {
                return "Office Web Apps (Plan 1 For Students)";
            }

            if (servnam.equalsIgnoreCase("WHITEBOARD_FIRSTLINE1")) {
                return "Whiteboard (Firstline)";
            }

            if (servnam.equalsIgnoreCase("CDS_O365_P1")) {
                return "COMMON DATA SERVICE FOR TEAMS_P1";
            }

            if (servnam.equalsIgnoreCase("WHITEBOARD_PLAN2")) {
                return "Whiteboard (Plan 2)";
            }

            if (servnam.equalsIgnoreCase("WHITEBOARD_PLAN3")) {
                return "Whiteboard (Plan 3)";
            }

            if (servnam.equalsIgnoreCase("WIN_DEF_ATP")) {
                return "Microsoft Defender Advanced Threat Protection";
            }

            if (servnam.equalsIgnoreCase("WIN_DEF_ATP_WINDEFATP")) {
                return "Microsoft Defender Advanced Threat Protection";
            }

            if (servnam.equalsIgnoreCase("WIN10_ENT_LOC_F1")) {
                return "Windows 10 Enterprise E3 (local Only)";
            }

            if (servnam.equalsIgnoreCase("UNIVERSAL_PRINT_01")) {
                return "UNIVERSAL PRINT";
            }

            if (servnam.equalsIgnoreCase("WIN10_PRO_ENT_SUB")) {
                return "Windows 10 Enterprise E3";
            }

            if (servnam.equalsIgnoreCase("WIN10_PRO_ENT_SUB_WIN10_PRO_ENT_SUB")) {
                return "Windows 10 Enterprise E3";
            }

            if (servnam.equalsIgnoreCase("WIN10_VDA_E3")) {
                return "Windows 10 Enterprise E3";
            }

            if (servnam.equalsIgnoreCase("WIN10_VDA_E3_VIRTUALIZATION RIGHTS FOR WINDOWS 10 (E3/E5+VDA)")) {
                return "Windows 10 Enterprise E3 - Windows 10 Enterprise";
            }

            if (servnam.equalsIgnoreCase("WIN10_VDA_E5")) {
                return "Windows 10 Enterprise E5";
            }

            if (servnam.equalsIgnoreCase("WIN10_VDA_E5_VIRTUALIZATION RIGHTS FOR WINDOWS 10 (E3/E5+VDA)")) {
                return "Windows 10 Enterprise E5 - Windows 10 Enterprise";
            }

            if (servnam.equalsIgnoreCase("WIN10_VDA_E5_WINDEFATP")) {
                return "Windows 10 Enterprise E5 - Microsoft Defender Advanced Threat Protection";
            }

            if (servnam.equalsIgnoreCase("WINBIZ")) {
                return "Windows 10 Business";
            }

            if (servnam.equalsIgnoreCase("WINDEFATP")) {
                return "Microsoft Defender Advanced Threat Protection";
            }

            if (servnam.equalsIgnoreCase("WINDOWS_STORE")) {
                return "Windows Store Service";
            }

            if (servnam.equalsIgnoreCase("WORKPLACE_ANALYTICS")) {
                return "Microsoft Workplace Analytics";
            }

            if (servnam.equalsIgnoreCase("WORKPLACE_ANALYTICS_WORKPLACE_ANALYTICS")) {
                return "Microsoft Workplace Analytics";
            }

            if (servnam.equalsIgnoreCase("WSfB_EDU_Faculty")) {
                return "Windows Store for Business EDU Faculty";
            }

            if (servnam.equalsIgnoreCase("YAMMER_EDU")) {
                return "Yammer for Academic";
            }

            if (servnam.equalsIgnoreCase("YAMMER_ENTERPRISE")) {
                return "Yammer Enterprise";
            }

            if (servnam.equalsIgnoreCase("YAMMER_ENTERPRISE_STANDALONE")) {
                return "Yammer Enterprise Standalone";
            }

            if (servnam.equalsIgnoreCase("YAMMER_MIDSIZE")) {
                return "Yammer Midsize";
            }

            if (servnam.equalsIgnoreCase("DYN365_FINANCE")) {
                return "Dynamics 365 Finance";
            }

            if (servnam.equalsIgnoreCase("Dyn365_Operations_Activity")) {
                return "DYN365_RETAIL_TRIAL";
            }

            if (servnam.equalsIgnoreCase("DYN365_SCM_ATTACH")) {
                return "Dynamics 365 Supply Chain Management Attach to Qualifying Dynamics 365 Base Offer";
            }

            if (servnam.equalsIgnoreCase("Dynamics_365_for_Operations_Sandbox_Tier2_SKU")) {
                return "Dynamics 365 Operations \u2013 Sandbox Tier 2:Standard Acceptance Testing";
            }

            if (servnam.equalsIgnoreCase("EXCHANGE_STANDARD_ALUMNI")) {
                return "Exchange Online (Plan 1) for alumni";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE_FACULTY")) {
                return "Exchange Online (Plan 2) for Faculty (update required)";
            }

            if (servnam.equalsIgnoreCase("EXCHANGEENTERPRISE_STUDENT")) {
                return "Exchange Online (Plan 2) for Student (update required)";
            }

            if (servnam.equalsIgnoreCase("Forms_Pro_USL")) {
                return "Microsoft Forms Pro (USL)";
            }

            if (servnam.equalsIgnoreCase("KAIZALA_STUDENT")) {
                return "Microsoft Kaizala Pro for students";
            }

            if (servnam.equalsIgnoreCase("M365EDU_A5_NOPSTNCONF_FACULTY")) {
                return "Microsoft 365 A5 without Audio Conferencing for faculty";
            }

            if (servnam.equalsIgnoreCase("MTR_PREM_NOAUDIOCONF_FACULTY")) {
                return "Teams Rooms Premium without Audio Conferencing for faculty Trial";
            }

            if (servnam.equalsIgnoreCase("OFFICESUBSCRIPTION_STUDENT")) {
                return "Microsoft 365 Apps for Students (update required)";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDARD_FACULTY")) {
                return "Power BI (free) for Faculty";
            }

            if (servnam.equalsIgnoreCase("POWER_BI_STANDARD_STUDENT")) {
                return "Power BI (free) for Students";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_FACULTY")) {
                return "Project Online Essentials for Faculty";
            }

            if (servnam.equalsIgnoreCase("PROJECTESSENTIALS_STUDENT")) {
                return "Project Online Essentials for Students";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_STANDARD_FACULTY")) {
                return "Azure Rights Management for faculty (update required)";
            }

            if (servnam.equalsIgnoreCase("RIGHTSMANAGEMENT_STANDARD_STUDENT")) {
                return "Azure Rights Management for students (update required)";
            }

            if (servnam.equalsIgnoreCase("UNIVERSAL_PRINT_EDU_M365")) {
                return "Universal Print for Education Trial";
            }

            if (servnam.equalsIgnoreCase("WSfB_EDU_Faculty")) {
                return "Windows Store for Business EDU Faculty";
            }

            // This is the fallback for identifiers without an entry: the argument itself is
            // returned, so callers can show the raw identifier instead of an empty name. It also
            // covers "", which matches no key and comes back as "".
            return servnam;
        } catch (Exception e) {
            // Reached when the argument is null, because the first comparison dereferences it.
            // After the trace is printed, control leaves the catch and the return below gives "".
            // The other converters return directly from their catch blocks instead.
            e.printStackTrace();
        }
        // Only the catch path reaches this line, because every path through the try ends in a
        // return.
        return "";
    }

    /**
     * Maps internal license plan identifiers to their German display names.
     * Unknown identifiers are returned unchanged; on error an empty string is returned.
     */
    public String convertlicenseplan_de(String value) {
        // Walks one if/else-if chain in which the first matching branch wins, then returns the
        // single value that was assigned. The table is independent of convertserviceplan: it has
        // its own, smaller set of keys, many texts are upper case, and several stay in English.
        // For example, "SMB_BUSINESS" keeps an English wording while "O365_BUSINESS" gets a German
        // one. A change to a name in one table does not reach the other.
        try {
            // The starting "" is never returned as such. Every branch, including the final else,
            // assigns returnvalue, so a non-null argument always yields either a table text or the
            // argument itself.
            String returnvalue = "";
            // Texts further down contain literal non-ASCII letters such as Ü and Ä. The source
            // must be compiled with the same encoding it is saved in, or the returned names come
            // out garbled. Comparisons ignore case, so "spza_iw" matches this first entry.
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
            // This is the single exit point for the table: the text chosen by the first matching
            // branch, or the unchanged argument from the final else.
            return returnvalue;
         } catch (Exception e) {
            // Only null input gets here, from the first equalsIgnoreCase call. The caller then
            // receives "".
            e.printStackTrace();
            return "";
        }
    }


	/**
	 * Derives a group category code from a comma-separated triple
	 * "mailEnabled,securityEnabled,groupTypes". A groupTypes value of "Unified", in any case,
	 * gives "m365" whatever the two flags say. Otherwise true/true gives "msg", false/true gives
	 * "sg" and true/false gives "vg", all compared ignoring case. Every other combination, such as
	 * "false,false,", gives "". Input with fewer than three fields, or null, throws inside the try
	 * and returns "".
	 */
	public String azureadgroupcategory(String value)
	{
		try
		{
			// String.split drops trailing empty strings, so "true,true," would split into only two
			// elements and reading index 2 would throw. Appending "dummy" turns the empty third
			// field into a placeholder that is not "Unified", so the call falls through to the
			// flag rules: "true,true," becomes "true,true,dummy" and yields "msg".
			if (value.endsWith(",")) {value = value + "dummy";}

			// The pattern is a plain comma, so a groupTypes list that itself contains commas
			// spreads over several elements, and only the first of them is read.
			// "false,true,Unified,DynamicMembership" therefore gives "m365", while
			// "false,true,DynamicMembership,Unified" gives "sg".
			String[] valuearr = value.split (",");

			String mailEnabled = "";
			String securityEnabled = "";
			String groupTypes = "";
			// category stays "" when the flags form none of the three listed pairs. The caller
			// then gets "", the same value it gets after a failure.
			String category = "";

			// A two-field input such as "true,true" throws ArrayIndexOutOfBoundsException on the
			// third read and returns "" via the catch. An empty string splits into one element and
			// already fails at the second read.
			if (valuearr[0] != null) {mailEnabled = valuearr[0];}
			if (valuearr[1] != null) {securityEnabled = valuearr[1];}
			if (valuearr[2] != null) {groupTypes = valuearr[2];}
			
			// The group type is tested first, so a "Unified" group gets "m365" even when its flags
			// are "false,false", which the flag rules alone would map to "".
			if (groupTypes.equalsIgnoreCase("Unified"))
			{
				category = "m365";		
			} else
			{
				// Flags are compared as text. "TRUE" works, but "1", "yes" and padded values match
				// no rule: "true, true,x" has " true" as its second field and gives "".
				if ((mailEnabled.equalsIgnoreCase("true") && (securityEnabled.equalsIgnoreCase("true"))))
				{
					category = "msg";
				} else if ((mailEnabled.equalsIgnoreCase("false") && (securityEnabled.equalsIgnoreCase("true"))))
				{
						category = "sg";
				} else if ((mailEnabled.equalsIgnoreCase("true") && (securityEnabled.equalsIgnoreCase("false"))))
				{
						category = "vg";
				}
			}

			// The result is one of "m365", "msg", "sg", "vg" or "".
			return category;

		} catch (Exception e)
		{
			// Reached for null input or for fewer than three fields. The trace is printed and
			// execution continues to the final return of "".
			e.printStackTrace();
		}

		return "";
}

	/**
	 * Applies the same parsing and category rules as azureadgroupcategory in a separate copy.
	 * "false,true,x" gives "sg", "true,false," gives "vg" after the "dummy" padding, and anything
	 * with fewer than three fields gives "" through the catch. It returns codes from a different
	 * set than convertentraidgroupcategory, which reads only the group type and answers "o365" or
	 * "security".
	 */
	public String entraidgroupcategory(String value)
{
	try
	{
		// Padding a trailing comma keeps index 2 present after the split. Without it, "true,true,"
		// would split into two elements.
		if (value.endsWith(",")) {value = value + "dummy";}

		String[] valuearr = value.split (",");
		
		String mailEnabled = "";
		String securityEnabled = "";
		String groupTypes = "";
		String category = "";
		if (valuearr[0] != null) {mailEnabled = valuearr[0];}
		if (valuearr[1] != null) {securityEnabled = valuearr[1];}
		if (valuearr[2] != null) {groupTypes = valuearr[2];}

		// As in the twin method, the group type check wins over the two flags.
		if (groupTypes.equalsIgnoreCase("Unified"))
		{
			category = "m365";		
		} else
		{
			if ((mailEnabled.equalsIgnoreCase("true") && (securityEnabled.equalsIgnoreCase("true"))))
			{
				category = "msg";
			} else if ((mailEnabled.equalsIgnoreCase("false") && (securityEnabled.equalsIgnoreCase("true"))))
			{
					category = "sg";
			} else if ((mailEnabled.equalsIgnoreCase("true") && (securityEnabled.equalsIgnoreCase("false"))))
			{
					category = "vg";
			}
		}
		return category;
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	public String getDomainFromAzureADUser(String value)
{
	try
	{
		// The early return keeps names without a domain away from valuearr[1], which would throw
		// on a single-element array and print a stack trace.
		if (!value.contains("@")) {return "";}

		// split takes a regular expression, but "@" has no special meaning in one, so the string
		// is split at each literal at-sign.
		String[] valuearr = value.split ("@");	
		String domain = valuearr[1];
		return domain;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	/**
	 * Twin of getDomainFromAzureADUser with the same rules. "x@y" gives "y", a value without "@"
	 * gives "", and null gives "" after the contains call throws and the trace is printed.
	 */
	public String getDomainFromEntraIDUser(String value)
{
	try
	{
		if (!value.contains("@")) {return "";}

		String[] valuearr = value.split ("@");	
		String domain = valuearr[1];
		return domain;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	/**
	 * Reads a flag whose true value means disabled. "false" in any case gives "active"; everything
	 * else, including "true", "" and "0", gives "disabled". The polarity is the reverse of
	 * azureadstatus, where "true" means active, so the two methods cannot be swapped.
	 */
	public String localuserstatus(String value)
{
	try
	{
		String returnvalue = "";	
		if (value.equalsIgnoreCase("false"))
		{
			returnvalue = "active";
		} else
		{
			returnvalue = "disabled";
		}
		return returnvalue;
		
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	/**
	 * Reads an enabled flag. "true" in any case gives "active"; "false", "" and any other text
	 * give "disabled". A missing attribute delivered as "" therefore counts as disabled. Null
	 * reaches the catch and returns "".
	 */
	public String azureadstatus(String value)
{
	try
	{
		String returnvalue = "";	
		if (value.equalsIgnoreCase("true"))
		{
			returnvalue = "active";
		} else
		{
			returnvalue = "disabled";
		}
		return returnvalue;
		
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	/**
	 * Applies the same rule as azureadstatus in a separate copy. "TRUE" gives "active", and "no"
	 * gives "disabled".
	 */
	public String entraidstatus(String value)
{
	try
	{
		String returnvalue = "";	
		if (value.equalsIgnoreCase("true"))
		{
			returnvalue = "active";
		} else
		{
			returnvalue = "disabled";
		}
		return returnvalue;
		
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	/**
	 * Returns the fixed label "security" whatever is passed, null included. The argument is never
	 * read, so the method cannot throw and has no try block.
	 */
	public String adgrouptypesecurity(String value)
{
	String returnvalue = "security";
	return returnvalue;
}

	/**
	 * Always returns "special" without reading the argument, so it cannot fail.
	 */
	public String adgrouptypespecial(String value)
{
	String returnvalue = "special";
	return returnvalue;
}

	/**
	 * Always returns "standard". The argument is ignored, so every account passed through here
	 * gets the same type.
	 */
	public String adusertype(String value)
{
	String returnvalue = "standard";
	return returnvalue;
}
	
	
	/**
	 * Reads a decimal account-control number and reports "disabled" when bit value 2 is set,
	 * "active" otherwise. "514" is 512 + 2 and gives "disabled". "512" gives "active". "66050" is
	 * 65536 + 512 + 2 and gives "disabled". Empty input gives "" without parsing. Non-numeric
	 * text, or a number outside the int range, throws NumberFormatException and returns "".
	 */
	public String adsisactive(String value)
{
	try
	{
		
		String returnvalue = "";
		if (!value.equals(""))
		{
			// bit 2 of the account control flags marks a disabled account
			int disabled = 2;
			// Integer.valueOf accepts an optional sign, so negative values parse and are tested
			// bitwise like any other; "-2" has bit value 2 set and gives "disabled". Leading or
			// trailing spaces make the parse throw.
			int valuebyte = Integer.valueOf(value);
			// Masking with 2 isolates that single bit and ignores every other bit in the number,
			// so "2" on its own also gives "disabled".
			if ((valuebyte & disabled) == disabled)
			{
				returnvalue = "disabled";
			} else
			{
				returnvalue = "active";
			}
		}
		
		// The result is "" only for empty input. Any number that parses yields "active" or
		// "disabled".
		return returnvalue;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	/**
	 * Reads a flag whose true value means the account is off. "true" in any case gives "disabled";
	 * "false", "" and everything else give "active". An absent value is therefore treated as
	 * active, the opposite default from azureadstatus.
	 */
	public String ldapactive(String value)
{
	try
	{
		String returnvalue = "";	
		if (value.equalsIgnoreCase("true"))
		{
			returnvalue = "disabled";
		} else
		{
			returnvalue = "active";
		}
		return returnvalue;
		
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	
	/**
	 * Reads a decimal group-type number and names the scope from its low bits. The bits are tested
	 * in the order 2, 4, 8, so the first set bit wins: "2" gives "global", "4" "domain local", "8"
	 * "universal", and "6" (2 + 4) "global". A number with none of these bits, such as "1" or
	 * "16", gives "". The value may be negative: "-2147483646" is the sign bit plus 2 and gives
	 * "global".
	 */
	public String adgroupscope(String value)
{
	try
	{
		String returnvalue = "";
		
		// Empty text is answered with "" before any parse. Non-numeric text, or a value outside
		// the int range, throws NumberFormatException in the first parse and returns "" via the
		// catch.
		if (!value.equals(""))
		{
			// group type flags: 2 = global, 4 = domain local, 8 = universal
			if ((Integer.parseInt(value) & 2) == 2)
			{
				returnvalue = "global";
			} else if ((Integer.parseInt(value) & 4) == 4)
			{
				// This branch is reached only when bit value 2 is clear, so "12" (4 + 8) yields
				// "domain local", not "universal".
				returnvalue = "domain local";
			} else if ((Integer.parseInt(value) & 8) == 8)
			{
				// This branch is reached only when bit values 2 and 4 are both clear, as with "8"
				// or "-2147483640" (the sign bit plus 8).
				returnvalue = "universal";
			}
		}
		
		// returnvalue stays "" when the number has none of the three tested bits set.
		return returnvalue;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	
	/**
	 * Converts a tick count given as decimal text into a yyyy-MM-dd day. Dividing by 10000
	 * truncates toward zero and drops sub-millisecond ticks; subtracting the epoch gap then gives
	 * Java milliseconds, so "116444736000000000" gives 0, the Java epoch. The day is formatted in
	 * the JVM default time zone, so one value can print as different days on machines in different
	 * zones. Empty input returns "", and non-numeric or out-of-range text returns "" via the
	 * catch.
	 */
	public String adslogondate(String value)
{
	try
	{
		// Empty text returns early, while null fails on equals and reaches the catch. A value of
		// "0" passes this check and produces a negative millisecond count, which gives a day far
		// before the Java epoch rather than an empty result.
		if (value.equals("")) {return "";}
		
		// 100-ns ticks since 1601-01-01 to milliseconds since 1970-01-01
		long time = (Long.parseLong(value) / 10000) - Long.parseLong("11644473600000");
		
		// The Date starts at the current time and is overwritten at once by setTime, so only the
		// computed millisecond value matters.
		Date date = new Date();
		date.setTime(time);

		// A new SimpleDateFormat on each call keeps this method free of shared formatter state;
		// SimpleDateFormat instances are not safe to share between threads. The pattern gives the
		// same yyyy-MM-dd shape as the string-slicing date converters above.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String format = formatter.format(date);
		
		return format;

	} catch (Exception e)
	{
		// Reached for null input, or for text that Long.parseLong rejects, such as values with
		// spaces, a decimal point, or more digits than a long can hold.
		e.printStackTrace();
	}

	return "";
}

}
