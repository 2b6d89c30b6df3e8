/*
 * Handles update requests for a workflow process instance: the resource view names the action and
 * the resource id names the process instance. update reads the request variables and writes the
 * literal "NULL" into the request's variable map for each missing one. It may replace an
 * Account-by-name action initiator with a Person or Account globaluniqueid, and it cuts a CN=
 * style processid down to its first value. It then runs the DataHelper calls for the chosen
 * action, which create, update or delete the instance and its approver and candidate assignments,
 * and one action also sends mails through Requests.mailhelper. The response is success when the
 * last call of the branch returned true or when no error message was set.
 */
package de.melvinia.gadget.resources;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResource;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.gadget.Requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A GadgetResource whose only working method is update; get, create and delete have empty bodies.
 */
public class processinstance implements GadgetResource {

    public processinstance() {
    }

    public void get(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {
        //not used yet
    }

    public void create(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {
        //not used yet
    }

    /**
     * The outcome comes from two locals: success, overwritten by each DataHelper or mail call in
     * the chosen branch, and message, which only the create, remove and unknown-action paths set.
     * Both are read together at the end to choose between setSuccess and setError.
     */
    public void update(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {
        String action = gdRequest.getResourceview();
        String processinstanceid = gdRequest.getResourceid();
        // Starts false, so an unrecognised action that makes no call is left with success false
        // and its error message.
        Boolean success = false;
        String message = "";

        gdRequest.log.debug("...processinstanceid: "+processinstanceid);
        // A process instance id is required for every action; a null or empty id skips all
        // processing and goes straight to ERROR_PROCESSINSTANCEID_MISSING.
        if ((processinstanceid != null) && (!processinstanceid.equalsIgnoreCase("")))  {
            // Every default and rewrite below is written into this map, and the map is passed
            // whole to the create and update calls. The local String variables keep the raw
            // request values, so a missing field is null locally but "NULL" in the map.
            HashMap<String, String> hmVariables  = gdRequest.getVariableAsHashmap();
            String workflowengineid = gdRequest.getVariable("workflowengineid");
            gdRequest.log.debug("...workflowengineid: "+workflowengineid);
            String processid = gdRequest.getVariable("processid");
            gdRequest.log.debug("...processid: "+processid);
            String processinitiatorobjecttype = gdRequest.getVariable("processinitiatorobjecttype");
            gdRequest.log.debug("...processinitiatorobjecttype: "+processinitiatorobjecttype);
            String processinitiatoruniqueidpropertyname = gdRequest.getVariable("processinitiatoruniqueidpropertyname");
            gdRequest.log.debug("...processinitiatoruniqueidpropertyname: "+processinitiatoruniqueidpropertyname);
            String processinitiatoruniqueid = gdRequest.getVariable("processinitiatoruniqueid");
            gdRequest.log.debug("...processinitiatoruniqueid: "+processinitiatoruniqueid);
            String processtargetobjecttype = gdRequest.getVariable("processtargetobjecttype");
            gdRequest.log.debug("...processtargetobjecttype: "+processtargetobjecttype);
            String processtargetuniqueidpropertyname = gdRequest.getVariable("processtargetuniqueidpropertyname");
            gdRequest.log.debug("...processtargetuniqueidpropertyname: "+processtargetuniqueidpropertyname);
            String processtargetuniqueid = gdRequest.getVariable("processtargetuniqueid");
            gdRequest.log.debug("...processtargetuniqueid: "+processtargetuniqueid);
            String actionreason = gdRequest.getVariable("actionreason");
            gdRequest.log.debug("...actionreason: "+actionreason);
            // Same pattern for each optional field: a null or empty value is replaced in the map
            // by the four-letter string "NULL". The local variable is left unchanged, so later
            // tests on it still see null or empty.
            if ((actionreason == null) || actionreason.equalsIgnoreCase("")) {
                gdRequest.log.debug("actionreason Attribute not given. Attribute will be reset to default");
                hmVariables.put("actionreason", "NULL");
            }
            String actioninitiatorobjecttype = gdRequest.getVariable("actioninitiatorobjecttype");
            gdRequest.log.debug("...actioninitiatorobjecttype: "+actioninitiatorobjecttype);
            if ((actioninitiatorobjecttype == null) || actioninitiatorobjecttype.equalsIgnoreCase("")) {
                gdRequest.log.debug("actioninitiatorobjecttype Attribute not given. Attribute will be reset to default");
                hmVariables.put("actioninitiatorobjecttype", "NULL");
            }
            String actioninitiatoruniqueidpropertyname = gdRequest.getVariable("actioninitiatoruniqueidpropertyname");
            gdRequest.log.debug("...actioninitiatoruniqueidpropertyname: "+actioninitiatoruniqueidpropertyname);
            if ((actioninitiatoruniqueidpropertyname == null) || actioninitiatoruniqueidpropertyname.equalsIgnoreCase("")) {
                gdRequest.log.debug("actioninitiatoruniqueidpropertyname Attribute not given. Attribute will be reset to default");
                hmVariables.put("actioninitiatoruniqueidpropertyname", "NULL");
            }
            String actioninitiatoruniqueid = gdRequest.getVariable("actioninitiatoruniqueid");
            gdRequest.log.debug("...actioninitiatoruniqueid: "+actioninitiatoruniqueid);
            if ((actioninitiatoruniqueid == null) || actioninitiatoruniqueid.equalsIgnoreCase("")) {
                gdRequest.log.debug("actioninitiatoruniqueid Attribute not given. Attribute will be reset to default");
                hmVariables.put("actioninitiatoruniqueid", "NULL");
            }
            String actioninitiatorname = gdRequest.getVariable("actioninitiatorname");
            gdRequest.log.debug("...actioninitiatorname: "+actioninitiatorname);
            if ((actioninitiatorname == null) || actioninitiatorname.equalsIgnoreCase("")) {
                gdRequest.log.debug("actioninitiatorname Attribute not given. Attribute will be reset to default");
                hmVariables.put("actioninitiatorname", "NULL");
            }
            /*
            Checking if the actioninitiator is an Account that has a related Person. If a Person exists,
            we replace the actioninitiator with the Person information.
            */
            if (actioninitiatorobjecttype != null && actioninitiatoruniqueidpropertyname != null &&
                actioninitiatorobjecttype.equalsIgnoreCase("Account") && actioninitiatoruniqueidpropertyname.equalsIgnoreCase("name")) {
                // Reached only when the raw initiator type is "Account" and the id property is
                // "name", compared case-insensitively. Because the locals were never set to
                // "NULL", a missing type or property name skips this block.
                gdRequest.log.debug("...actioninitiator is Account identified by name, checking for related Person...");
                // The initiator's id here is an account name, and it is first used to look for a
                // linked Person.
                String personglobaluniqueid = DataHelper.getPersonGlobaluniqueidByAccount(actioninitiatoruniqueid);
                // Set only when one of the two lookups returns a non-empty id, so the map is
                // rewritten only on a successful lookup.
                Boolean updateVariables = false;
                if (personglobaluniqueid != null && !personglobaluniqueid.equalsIgnoreCase("")) {
                    gdRequest.log.debug("...Found Person for Account '" + actioninitiatoruniqueid + "' with globaluniqueid: " + personglobaluniqueid);
                    // Replace actioninitiator with Person info.
                    actioninitiatorobjecttype = "Person";
                    actioninitiatoruniqueidpropertyname = "globaluniqueid";
                    actioninitiatoruniqueid = personglobaluniqueid;
                    actioninitiatorname = DataHelper.getActionObjectName("Person", "globaluniqueid", personglobaluniqueid);
                    gdRequest.log.debug("actioninitiator updated to Person: name=" + actioninitiatorname);
                    updateVariables = true;
                } else {
                    gdRequest.log.debug("...No Person found for Account '" + actioninitiatoruniqueid + "', checking for Account globaluniqueid...");
                    // Fallback when no Person is found: the same account name is looked up again
                    // to get the Account's own globaluniqueid.
                    String accountglobaluniqueid = DataHelper.getAccountGlobaluniqueidByUsername(actioninitiatoruniqueid);
                    if (accountglobaluniqueid != null && !accountglobaluniqueid.equalsIgnoreCase("")) {
                        gdRequest.log.debug("Found Account with globaluniqueid: " + accountglobaluniqueid);
                        //Store Account globaluniqueid
                        actioninitiatorobjecttype = "Account";
                        // The type stays Account, but the identifying property switches from name
                        // to globaluniqueid, so later readers no longer depend on the account
                        // name.
                        actioninitiatoruniqueidpropertyname = "globaluniqueid";
                        actioninitiatoruniqueid = accountglobaluniqueid;
                        actioninitiatorname = DataHelper.getActionObjectName("Account", "globaluniqueid", accountglobaluniqueid);
                        gdRequest.log.debug("...actioninitiator updated to Account: name=" + actioninitiatorname);
                        updateVariables = true;
                    } else {
                        // Neither lookup matched, so the map keeps the request values or the
                        // "NULL" placeholders written above.
                        gdRequest.log.debug("...No Account found for name '" + actioninitiatoruniqueid + "'. actioninitiator not updated.");
                    }
                }
                // All four initiator keys are written together so the map never mixes a Person id
                // with an Account type or name.
                if (updateVariables) {
                    hmVariables.put("actioninitiatorobjecttype", actioninitiatorobjecttype);
                    hmVariables.put("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname);
                    hmVariables.put("actioninitiatoruniqueid", actioninitiatoruniqueid);
                    hmVariables.put("actioninitiatorname", actioninitiatorname);
                    gdRequest.log.debug("Updated hmVariables for actioninitiator: objecttype=" + actioninitiatorobjecttype + 
                                       ", uniqueidpropertyname=" + actioninitiatoruniqueidpropertyname + 
                                       ", uniqueid=" + actioninitiatoruniqueid + ", name=" + actioninitiatorname);
                }
            }
            // END of actioninitiator logic
            String actiontargetobjecttype = gdRequest.getVariable("actiontargetobjecttype");
            gdRequest.log.debug("...actiontargetobjecttype: "+actiontargetobjecttype);
            // Target fields get the same "NULL" default as the initiator fields.
            if ((actiontargetobjecttype == null) || actiontargetobjecttype.equalsIgnoreCase("")) {
                gdRequest.log.debug("actiontargetobjecttype Attribute not given. Attribute will be reset to default");
                hmVariables.put("actiontargetobjecttype", "NULL");
            }
            String actiontargetuniquepropertyname = gdRequest.getVariable("actiontargetuniquepropertyname");
            gdRequest.log.debug("...actiontargetuniquepropertyname: "+actiontargetuniquepropertyname);
            if ((actiontargetuniquepropertyname == null) || actiontargetuniquepropertyname.equalsIgnoreCase("")) {
                gdRequest.log.debug("actiontargetuniquepropertyname Attribute not given. Attribute will be reset to default");
                hmVariables.put("actiontargetuniquepropertyname", "NULL");
            }
            String actiontargetuniqueid = gdRequest.getVariable("actiontargetuniqueid");
            gdRequest.log.debug("...actiontargetuniqueid: "+actiontargetuniqueid);
            if ((actiontargetuniqueid == null) || actiontargetuniqueid.equalsIgnoreCase("")) {
                gdRequest.log.debug("actiontargetuniqueid Attribute not given. Attribute will be reset to default");
                hmVariables.put("actiontargetuniqueid", "NULL");
            }
            String actiontargetname = gdRequest.getVariable("actiontargetname");
            gdRequest.log.debug("...actiontargetname: "+actiontargetname);
            // Read before the test below because it is only used as a substitute for a missing
            // actiontargetname.
            String alternativetargetname = gdRequest.getVariable("alternativetargetname");
            gdRequest.log.debug("...alternativetargetname: "+alternativetargetname);
            // Unlike the other fields, a literal "NULL" (any case) also counts as missing here.
            // Example: actiontargetname "null" with alternativetargetname "Order 7" stores "Order
            // 7"; with both missing, "NULL" is stored. When actiontargetname is present, the map
            // is not written here.
            if ((actiontargetname == null) || actiontargetname.equalsIgnoreCase("") || actiontargetname.equalsIgnoreCase("NULL")) {
                gdRequest.log.debug("actiontargetname Attribute not given. Trying to use alternativetargetname");
                if (alternativetargetname != null && !alternativetargetname.equalsIgnoreCase("") && !alternativetargetname.equalsIgnoreCase("NULL")) {
                    hmVariables.put("actiontargetname", alternativetargetname);
                } else {
                    gdRequest.log.debug("alternativetargetname Attribute not given. Attribute actiontargetname will be reset to default");
                    hmVariables.put("actiontargetname", "NULL");
                }
            }
            String actioninitiatorproxyforuniqueid = gdRequest.getVariable("actioninitiatorproxyforuniqueid");
            gdRequest.log.debug("...actioninitiatorproxyforuniqueid: "+actioninitiatorproxyforuniqueid);
            if ((actioninitiatorproxyforuniqueid == null) || actioninitiatorproxyforuniqueid.equalsIgnoreCase("")) {
                gdRequest.log.debug("actioninitiatorproxyforuniqueid Attribute not given. Attribute will be reset to default");
                hmVariables.put("actioninitiatorproxyforuniqueid", "NULL");
            }
            // approvercandidateusers and approvercandidategroups are semicolon-separated lists
            // used by the approval actions. Their locals stay raw, which is why those branches
            // also test for "NULL".
            String approver_username = gdRequest.getVariable("approver_username");
            gdRequest.log.debug("...approver_username: "+approver_username);
            if ((approver_username == null) || approver_username.equalsIgnoreCase("")) {
                gdRequest.log.debug("approver_username Attribute not given. Attribute will be reset to default");
                hmVariables.put("approver_username", "NULL");
            }
            String approvercandidateusers = gdRequest.getVariable("approvercandidateusers");
            gdRequest.log.debug("...approvercandidateusers: "+approvercandidateusers);
            if ((approvercandidateusers == null) || approvercandidateusers.equalsIgnoreCase("")) {
                gdRequest.log.debug("approvercandidateusers Attribute not given. Attribute will be reset to default");
                hmVariables.put("approvercandidateusers", "NULL");
            }
            String approvercandidategroups = gdRequest.getVariable("approvercandidategroups");
            gdRequest.log.debug("...approvercandidategroups: "+approvercandidategroups);
            if ((approvercandidategroups == null) || approvercandidategroups.equalsIgnoreCase("")) {
                gdRequest.log.debug("approvercandidategroups Attribute not given. Attribute will be reset to default");
                hmVariables.put("approvercandidategroups", "NULL");
            }
            //if processid starts with CN= then extract the first part of CN until the first , character
            if (processid != null && processid.toLowerCase().startsWith("cn=")) {
                // Example: "CN=Approve,OU=Flows" loses "CN=" to give "Approve,OU=Flows", the comma
                // is found at index 7, and "Approve" is kept. Only the local processid passed to
                // DataHelper changes; hmVariables is not touched here.
                processid = processid.substring(3);
                int firstcolumn = processid.indexOf(",");
                // With no comma the whole remainder after "CN=" is kept. A comma at index 0, as in
                // "CN=,x", also leaves the remainder ",x" unchanged.
                if (firstcolumn > 0) {
                    processid = processid.substring(0, firstcolumn);
                }
            }
            gdRequest.log.debug("...processid: "+processid);
            String taskid = gdRequest.getVariable("taskid");
            gdRequest.log.debug("...taskid: "+taskid);
            if ((taskid == null) || taskid.equalsIgnoreCase("")) {
                gdRequest.log.debug("taskid Attribute not given. Attribute will be reset to default");
                hmVariables.put("taskid", "NULL");
                // Unlike the other defaults, the local is set too, so every DataHelper call
                // receives the string "NULL" rather than null or an empty taskid.
                taskid = "NULL";
            }
            String taskinstanceid = gdRequest.getVariable("taskinstanceid");
            gdRequest.log.debug("...taskinstanceid: "+taskinstanceid);
            if ((taskinstanceid == null) || taskinstanceid.equalsIgnoreCase("")) {
                gdRequest.log.debug("taskinstanceid Attribute not given. Attribute will be reset to default");
                hmVariables.put("taskinstanceid", "NULL");
            }
            // Actions are matched case-insensitively; a null action falls through every test to
            // the final else.
            if (action != null && action.equalsIgnoreCase("create")){
                // Only create passes the process initiator and target fields separately; every
                // other branch relies on hmVariables.
                success = DataHelper.createProcessInstance(workflowengineid, processid, processinstanceid, taskid, processinitiatorobjecttype, processinitiatoruniqueidpropertyname,
                        processinitiatoruniqueid, processtargetobjecttype, processtargetuniqueidpropertyname, processtargetuniqueid, hmVariables);
                // A failed create is the only failure in this branch that produces a specific
                // error message.
                if (!success) message = "ERROR_PROCESSINSTANCE_CREATE";
            } else if (action != null && action.equalsIgnoreCase("prepareapproval")){
                // The instance is updated first, then candidate users by name, then candidate
                // groups, then the approver. success is overwritten at each step, so it ends up
                // reflecting only the last call made.
                success = DataHelper.updateProcessInstance(workflowengineid, processid, processinstanceid, taskid, hmVariables);
                // Add candidates here.
                if ((approvercandidateusers != null) && !approvercandidateusers.equalsIgnoreCase("")  && !approvercandidateusers.equalsIgnoreCase("NULL") ) {
                    // split does not trim, so "a; b" passes " b". Trailing empty pieces are
                    // dropped by String.split, but an inner one, as in "a;;b", is passed on as an
                    // empty name.
                    String[] arUsers = approvercandidateusers.split(";");
                    for (String candidatename : arUsers) {
                        success = DataHelper.createProcessInstanceApproverCandidateSingleAssignment(workflowengineid, processid, processinstanceid, candidatename, null);
                    }
                }
                if ((approvercandidategroups != null) && !approvercandidategroups.equalsIgnoreCase("") && !approvercandidategroups.equalsIgnoreCase("NULL")) {
                    String[] arGroups = approvercandidategroups.split(";");
                    for (String candidategroupobjectid : arGroups) {
                        success = DataHelper.createProcessInstanceApproverCandidateMultipleAssignments(workflowengineid, processid, processinstanceid, candidategroupobjectid, false);
                    }
                }
                // Add approver here.
                String approver = gdRequest.getVariable("approver");
                gdRequest.log.debug("...approver: " + approver);
                if ((approver != null) && !approver.equalsIgnoreCase("")) {
                    gdRequest.log.debug("...approver is given, we have to ADD approverassignments.");
                    success = DataHelper.createProcessInstanceApproverSingleAssignment(workflowengineid, processinstanceid, approver);
                }
            } else if (action != null && action.equalsIgnoreCase("prepareapprovalwithmail")) {
                // Same order as prepareapproval except that the approver is handled first, because
                // whether an approver is given decides who gets mail.
                success = DataHelper.updateProcessInstance(workflowengineid, processid, processinstanceid, taskid, hmVariables);
                gdRequest.log.debug("...processid: " + processid);
                gdRequest.log.debug("...taskid: " + taskid);
                // Add approver here. If no approver is given, mail is sent directly to the candidates instead.
                String approver = gdRequest.getVariable("approver");
                // true means the approver is mailed directly and no candidate mail is sent; false
                // means candidates are collected for mailing.
                Boolean approverisset = false;
                gdRequest.log.debug("...approver: " + approver);
                if ((approver != null) && !approver.equalsIgnoreCase("")) {
                    approverisset = true;
                    gdRequest.log.debug("...approver is given, we have to ADD approverassignments.");
                    success = DataHelper.createProcessInstanceApproverSingleAssignment(workflowengineid, processinstanceid, approver);
                    // The mail result replaces the assignment result in success.
                    success = Requests.mailhelper.sendMailToApprover(processid, taskid, workflowengineid, processinstanceid, approver);
                }
                // Add candidates here.
                // In case no approver is defined, the group candidates are expanded to candidate account names
                // and collected together with the candidate users into a unique list of mail recipients.
                List<String> candidateAccountnames = new ArrayList<>();
                if ((approvercandidateusers != null) && !approvercandidateusers.equalsIgnoreCase("") && !approvercandidateusers.equalsIgnoreCase("NULL")) {
                    String[] arUsers = approvercandidateusers.split(";");
                    for (String candidatename : arUsers) {
                        success = DataHelper.createProcessInstanceApproverCandidateSingleAssignment(workflowengineid, processid, processinstanceid, candidatename, null);
                        if (!approverisset && !candidateAccountnames.contains(candidatename)) {
                            candidateAccountnames.add(candidatename);
                        }
                    }
                }
                if ((approvercandidategroups != null) && !approvercandidategroups.equalsIgnoreCase("") && !approvercandidategroups.equalsIgnoreCase("NULL")) {
                    String[] arGroups = approvercandidategroups.split(";");
                    for (String candidategroupobjectid : arGroups) {
                        // Unlike the other approval branches, the last argument follows
                        // !approverisset instead of being fixed to false.
                        success = DataHelper.createProcessInstanceApproverCandidateMultipleAssignments(workflowengineid, processid, processinstanceid, candidategroupobjectid, !approverisset);
                        if (!approverisset) {
                            // Group membership is expanded only when no approver was given, since
                            // only then are candidates mailed.
                            List<String> groupCandidates = DataHelper.getAccountnamesFromCandidategroup(candidategroupobjectid);
                            if (groupCandidates != null) {
                                for (String name : groupCandidates) {
                                    if (!candidateAccountnames.contains(name)) {
                                        candidateAccountnames.add(name);
                                    }
                                }
                            } else {
                                gdRequest.log.debug("...no candidate account names found for group: " + candidategroupobjectid);
                            }
                        }
                    }
                }
                // One mail per unique collected name; with an approver set the list stays empty
                // and nothing is sent here.
                if (!approverisset && candidateAccountnames != null && !candidateAccountnames.isEmpty()) {
                    for (String candidatename : candidateAccountnames) {
                        success = Requests.mailhelper.sendMailToApproverCandidate(processid, taskid, workflowengineid, processinstanceid, candidatename);
                    }
                }
            } else if (action != null && action.equalsIgnoreCase("niq-prepareapproval")) {
                // Same steps as prepareapproval, but candidate users and the approver are given as
                // object ids and use the ByObjectid variants.
                success = DataHelper.updateProcessInstance(workflowengineid, processid, processinstanceid, taskid, hmVariables);
                // Candidates are given by objectid here instead of name.
                if ((approvercandidateusers != null) && !approvercandidateusers.equalsIgnoreCase("") && !approvercandidateusers.equalsIgnoreCase("NULL")) {
                    String[] arUsers = approvercandidateusers.split(";");
                    for (String candidateobjectid : arUsers) {
                        success = DataHelper.createProcessInstanceApproverCandidateSingleAssignmentByObjectid(workflowengineid, processid, processinstanceid, candidateobjectid, null);
                    }
                }
                if ((approvercandidategroups != null) && !approvercandidategroups.equalsIgnoreCase("") && !approvercandidategroups.equalsIgnoreCase("NULL")) {
                    String[] arGroups = approvercandidategroups.split(";");
                    for (String candidategroupobjectid : arGroups) {
                        success = DataHelper.createProcessInstanceApproverCandidateMultipleAssignments(workflowengineid, processid, processinstanceid, candidategroupobjectid,false);
                    }
                }
                //niq-workflow sets approver
                String approver = gdRequest.getVariable("approver");
                gdRequest.log.debug("...approver: " + approver);
                if ((approver != null) && !approver.equalsIgnoreCase("")) {
                    gdRequest.log.debug("...approver is given, we have to ADD approverassignments.");
                    success = DataHelper.createProcessInstanceApproverSingleAssignmentByObjectid(workflowengineid, processinstanceid, approver);
                }
            } else if (action != null && action.equalsIgnoreCase("updateapprovalproperties")) {
                //Adds or removes candidategroup, candidateuser assignments
                //Simple flags for updating candidategroups and candidateusers
                Boolean isapprovercandidateusersgiven = (approvercandidateusers != null && !approvercandidateusers.equalsIgnoreCase("") && !approvercandidateusers.equalsIgnoreCase("NULL"));
                Boolean isapprovercandidategroupsgiven = (approvercandidategroups != null && !approvercandidategroups.equalsIgnoreCase("") && !approvercandidategroups.equalsIgnoreCase("NULL"));
                Boolean updateProcessInstance = false;
                String taskaction = "updateproperties";

                //Get current candidates without group association
                Set<String> currentCandidateUsersWithoutGroup = new HashSet<>(DataHelper.getCandidateNamesWhereGroupidIsEmpty(workflowengineid, processid, processinstanceid));

                //Parse requested users into a set
                Set<String> newCandidateUsers = new HashSet<>();
                // Without a user list the new set is empty, and every current ungrouped candidate
                // is removed below.
                if (isapprovercandidateusersgiven) {
                    for (String name : approvercandidateusers.split(";")) {
                        // Names are trimmed here, unlike in the other branches, so "a; b" compares
                        // as {a, b}.
                        newCandidateUsers.add(name.trim());
                    }
                }

                //Determine users to remove (current minus new)
                Set<String> usersToRemove = new HashSet<>(currentCandidateUsersWithoutGroup);
                // Two set differences produce the change list. Example: current {a, b} and
                // requested {b, c} give remove {a} and add {c}.
                usersToRemove.removeAll(newCandidateUsers);
                //Determine users to add (new minus current)
                Set<String> usersToAdd = new HashSet<>(newCandidateUsers);
                usersToAdd.removeAll(currentCandidateUsersWithoutGroup);

                //Remove users not present in the new list
                for (String user : usersToRemove) {
                    success = DataHelper.removeProcessInstanceApproverCandidateAssignment(workflowengineid, processid, processinstanceid, user, null);
                }
                // Add new users not already assigned
                for (String user : usersToAdd) {
                    success = DataHelper.createProcessInstanceApproverCandidateSingleAssignment(workflowengineid, processid, processinstanceid, user, null);
                    // Only additions mark the instance for update and change taskaction to
                    // "delegate"; removals alone never call updateProcessInstance.
                    updateProcessInstance = true;
                    taskaction = "delegate";
                }

                //Get current candidate groups
                Set<String> currentCandidateGroups = new HashSet<>(DataHelper.getCandidateAssignmentGroups(workflowengineid, processid, processinstanceid));

                //Parse requested groups into a set
                Set<String> newCandidateGroups = new HashSet<>();
                if (isapprovercandidategroupsgiven) {
                    for (String group : approvercandidategroups.split(";")) {
                        newCandidateGroups.add(group.trim());
                    }
                }

                //Determine groups to remove (current minus new)
                Set<String> groupsToRemove = new HashSet<>(currentCandidateGroups);
                groupsToRemove.removeAll(newCandidateGroups);
                //Determine groups to add (new minus current)
                Set<String> groupsToAdd = new HashSet<>(newCandidateGroups);
                groupsToAdd.removeAll(currentCandidateGroups);

                // Remove groups not present in the new list
                for (String group : groupsToRemove) {
                    // Removes all candidate assignments linked to that group in one call.
                    success = DataHelper.removeProcessInstanceApproverCandidateAssignmentsByGroup(workflowengineid, processid, processinstanceid, group);
                }
                // Add new groups not already assigned
                for (String group : groupsToAdd) {
                    success = DataHelper.createProcessInstanceApproverCandidateMultipleAssignments(workflowengineid, processid, processinstanceid, group, false);
                    updateProcessInstance = true;
                    taskaction = "delegate";
                }
                // Only when candidates were added, the process instance is updated with the taskaction
                if (updateProcessInstance) {
                    // taskaction is "delegate" whenever this block runs, because the flag is only
                    // set where taskaction is also changed.
                    hmVariables.put("taskaction", taskaction);
                    success = DataHelper.updateProcessInstance(workflowengineid, processid, processinstanceid, taskid, hmVariables);
                }
            } else if (action != null && action.equalsIgnoreCase("updateapproval")) {
                // A non-empty approver adds an approver assignment; a missing or empty one removes
                // the instance's approver assignments. approver has no "NULL" default, so a
                // literal "NULL" is treated as a given approver.
                String approver = gdRequest.getVariable("approver");
                gdRequest.log.debug("...approver: " + approver);
                if ((approver != null) && !approver.equalsIgnoreCase("")) {
                    gdRequest.log.debug("...approver is given, we have to ADD approverassignments.");
                    success = DataHelper.createProcessInstanceApproverSingleAssignment(workflowengineid, processinstanceid, approver);
                } else {
                    gdRequest.log.debug("...approver is empty, we have to REMOVE approverassignments.");
                    success = DataHelper.removeProcessInstanceApproverAssignments(workflowengineid, processinstanceid);
                }
            } else if (action != null && action.equalsIgnoreCase("niq-updateapproval")) {
                // Same add-or-remove rule as updateapproval, with the approver given as an object
                // id.
                String approver = gdRequest.getVariable("approver");
                gdRequest.log.debug("...approver: " + approver);
                if ((approver != null) && !approver.equalsIgnoreCase("")) {
                    gdRequest.log.debug("...approver is given, we have to ADD approverassignments.");
                    success = DataHelper.createProcessInstanceApproverSingleAssignmentByObjectid(workflowengineid, processinstanceid, approver);
                } else {
                    gdRequest.log.debug("...approver is empty, we have to REMOVE approverassignments.");
                    success = DataHelper.removeProcessInstanceApproverAssignments(workflowengineid, processinstanceid);
                }
            } else if (action != null && action.equalsIgnoreCase("update")){
                // A taskid of "end" (any case) adds taskaction=end to the map before the update.
                // All approver assignments are then removed, and success holds only that removal's
                // result.
                if ((taskid != null) && taskid.equalsIgnoreCase("end")) hmVariables.put("taskaction", "end");
                success = DataHelper.updateProcessInstance(workflowengineid, processid, processinstanceid, taskid, hmVariables);
                success = DataHelper.removeAllProcessInstanceApproverAssignments(workflowengineid, processid, processinstanceid);
            } else if (action != null && action.equalsIgnoreCase("remove")){
                if ((taskid != null) && taskid.equalsIgnoreCase("end")) hmVariables.put("taskaction", "end");
                // The instance is updated before deletion, and deletion is attempted only if the
                // update succeeded; the two messages show which step failed.
                success = DataHelper.updateProcessInstance(workflowengineid, processid, processinstanceid, taskid, hmVariables);
                if (success) {
                    success = DataHelper.deleteProcessInstance(workflowengineid, processid, processinstanceid, taskid);
                    if (!success) message = "ERROR_PROCESSINSTANCE_DELETE";
                } else {
                    message = "ERROR_PROCESSINSTANCE_UPDATE";
                }
            } else {
                // An unknown or missing action makes no DataHelper call, so success stays false
                // and this message becomes the error.
                message = "ERROR_ACTION_MISSINGORWRONG";
            }
            // A branch without a message always reports success. For example, prepareapproval
            // whose last call returns false still calls setSuccess, while a failed create has both
            // success false and a message and calls setError.
            if (success || message.isEmpty()) {
                gdResponse.setSuccess();
            } else {
                gdResponse.setError(message);
            }
        } else {
            gdResponse.setError("ERROR_PROCESSINSTANCEID_MISSING");
        }
    }

    public void delete(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse ) {
        //not used yet
    }

}
