package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the full role model generation: mines system roles per system, derives business roles from
 * person-to-system-role assignments, optionally analyzes rules, then writes model, roles and
 * folders to the backend.
 */
public class RoleModelGenerationTask extends GadgetTask {

    private final GadgetLogger log;
    private final DACSession dacsession;
    private final String actioninitiatoruniqueid;
    private final String actioninitiatorname;
    private final String actioninitiatoruniqueidpropertyname;
    private final String actioninitiatorobjecttype;
    private final String name;
    private final String description;
    private final String status;
    private final String systemtypeid;
    private final String provisioningenabled;
    private final String[] aSystemids;
    private final String language;
    private final String technique;
    private final String companyglobaluniqueid;
    private final String orgunit1globaluniqueid;
    private final String orgunit2globaluniqueid;
    private final String orgunit3globaluniqueid;
    private final String generaterules;

    // Status messages
    private static final String STATUS_STEP1_GENERATE_SYSTEM_ROLES = "STATUS_STEP1_GENERATE_SYSTEM_ROLES";
    private static final String STATUS_STEP1_PROCESSING_SYSTEM = "STATUS_STEP1_PROCESSING_SYSTEM";
    private static final String STATUS_STEP2_LOAD_BUSINESS_ROLE_DATA = "STATUS_STEP2_LOAD_BUSINESS_ROLE_DATA";
    private static final String STATUS_STEP3_PERFORM_ROLE_ANALYSIS = "STATUS_STEP3_PERFORM_ROLE_ANALYSIS";
    private static final String STATUS_STEP4_GENERATE_BUSINESS_ROLES = "STATUS_STEP4_GENERATE_BUSINESS_ROLES";
    private static final String STATUS_STEP5_GENERATE_ROLE_NAMES_AI = "STATUS_STEP5_GENERATE_ROLE_NAMES_AI";
    private static final String STATUS_STEP6_ANALYZE_AUTOMATIC_RULES_AI = "STATUS_STEP6_ANALYZE_AUTOMATIC_RULES_AI";
    private static final String STATUS_STEP7_CREATE_ROLE_MODEL = "STATUS_STEP7_CREATE_ROLE_MODEL";
    private static final String STATUS_STEP8_CREATE_SYSTEM_ROLES = "STATUS_STEP8_CREATE_SYSTEM_ROLES";
    private static final String STATUS_STEP9_CREATE_BUSINESS_ROLES = "STATUS_STEP9_CREATE_BUSINESS_ROLES";
    private static final String STATUS_STEP10_CREATE_ROLE_FOLDERS = "STATUS_STEP10_CREATE_ROLE_FOLDERS";
    private static final String STATUS_COMPLETED = "STATUS_ROLEMODEL_GENERATION_COMPLETED";

    /**
     * Creates a new RoleModelGenerationTask with all required parameters.
     *
     * @param log Logger instance for tracking task execution
     * @param dacsession Session for interacting with the identity management system
     * @param actioninitiatoruniqueid UID of the user initiating the role model generation
     * @param actioninitiatorname Name of the user initiating the role model generation
     * @param actioninitiatoruniqueidpropertyname Name of the property containing the unique ID in the identity management system
     * @param actioninitiatorobjecttype Object type of the initiator in the identity management system
     * @param name Name of the role model to be generated
     * @param description Description of the role model to be generated
     * @param status Status of the role model to be generated
     * @param systemtypeid ID of the system type for the role model
     * @param provisioningenabled Whether provisioning should be enabled for the role model
     * @param aSystemids Array of system IDs to include in the role model
     * @param language Language code for role naming and descriptions
     * @param technique Technique to use for role mining (e.g. "ILP_MIN_ROLES" or "GREEDY"); unknown values fall back to "ILP_MIN_ROLES"
     * @param companyglobaluniqueid Global unique ID of the company organizational unit to filter persons by
     * @param orgunit1globaluniqueid Global unique ID of the first level organizational unit to filter persons by
     * @param orgunit2globaluniqueid Global unique ID of the second level organizational unit to filter persons by
     * @param orgunit3globaluniqueid Global unique ID of the third level organizational unit to filter persons by
     * @param generaterules Whether to generate rules for business roles ("true"/"false")
     */
    public RoleModelGenerationTask(GadgetLogger log, DACSession dacsession, String actioninitiatoruniqueid, String actioninitiatorname, String actioninitiatoruniqueidpropertyname, String actioninitiatorobjecttype, String name, String description, String status, String systemtypeid, String provisioningenabled, String[] aSystemids, String language, String technique, String companyglobaluniqueid, String orgunit1globaluniqueid, String orgunit2globaluniqueid, String orgunit3globaluniqueid, String generaterules) {
        this.log = log;
        this.dacsession = dacsession;
        this.actioninitiatoruniqueid = actioninitiatoruniqueid;
        this.actioninitiatorname = actioninitiatorname;
        this.actioninitiatoruniqueidpropertyname = actioninitiatoruniqueidpropertyname;
        this.actioninitiatorobjecttype = actioninitiatorobjecttype;
        this.name = name;
        this.description = description;
        this.status = status;
        this.systemtypeid = systemtypeid;
        this.provisioningenabled = provisioningenabled;
        this.aSystemids = aSystemids;
        this.language = language;
        this.technique = technique;
        this.companyglobaluniqueid = companyglobaluniqueid;
        this.orgunit1globaluniqueid = orgunit1globaluniqueid;
        this.orgunit2globaluniqueid = orgunit2globaluniqueid;
        this.orgunit3globaluniqueid = orgunit3globaluniqueid;
        this.generaterules = generaterules;
    }

    @Override
    protected void performTask() throws Exception {

        // Stays false only for "GREEDY"; every other technique string, including unknown ones,
        // selects an ILP mode and sets it true.
        Boolean isILP = false;

        // Parse technique to determine objective mode
        RoleMiningILP.Settings stSettings;
        // A null technique throws NullPointerException here, since switching on a null String is
        // not allowed, so the task fails before any progress update.
        switch (technique) {
            case "ILP_MIN_ROLES":
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.MIN_ROLES);
                isILP = true;
                break;
            case "ILP_MIN_ASSIGNMENTS":
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.MIN_ASSIGNMENTS);
                isILP = true;
                break;
            case "ILP_COMBINED":
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.COMBINED);
                isILP = true;
                break;
            case "ILP_PENALTY_ONLY_1":
                // The positional arguments after the mode are passed to RoleMiningILP.Settings
                // unchanged; their meaning is defined there, so keep the order when editing these
                // presets.
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.PENALTY_ONLY,
                        0, 1.0, 1.0, 2.0, null, 10, 1);
                isILP = true;
                break;
            case "ILP_MAX_ROLE_DENSITY":
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.MAX_ROLE_DENSITY_SIMPLE,
                        0, 1.0, 1.0, 0.5, null, 30, 1);
                isILP = true;
                break;
            case "ILP_PENALTY_ONLY_2":
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.PENALTY_ONLY,
                        0, 1.0, 1.0, 1.1, null, 10, 1);
                isILP = true;
                break;
            case "ILP_TOLERANCE_ONLY_2":
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.TOLERANCE_ONLY,
                        0, 1.0, 1.0, 0.0, 2, 10, 1);
                isILP = true;
                break;
            case "ILP_TOLERANCE_ONLY_4":
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.TOLERANCE_ONLY,
                        0, 1.0, 1.0, 0.0, 4, 10, 1);
                isILP = true;
                break;
            case "ILP_COMBINED_SLACK":
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.COMBINED_SLACK,
                        0, 1.0, 1.0, 1.5, 4, 10, 1);
                isILP = true;
                break;
            case "GREEDY":
                // stSettings stays null for the greedy path and is passed on as null to both role
                // generation calls together with isILP false.
                stSettings = null;
                break;
            // Unknown technique values fall back to the same settings as "ILP_MIN_ROLES".
            default:
                stSettings = new RoleMiningILP.Settings(RoleMiningILP.ObjectiveMode.MIN_ROLES);
                isILP = true;
                break;
        }

        // ============================================================
        // STEP 1: Generate system roles
        // ============================================================
        updateProgress(5, STATUS_STEP1_GENERATE_SYSTEM_ROLES);
        
        // Create role folder structure for system roles
        // Create generic folder for system roles
        Map<String, RoleFolder> hmRoleFolders = new HashMap<>();
        // The folder index is the map size at creation, so "Systemroles" gets 0 and
        // "Businessroles" gets 1; creating another folder in between shifts the business folder's
        // index.
        RoleFolder rfSystemRoles = new RoleFolder("Systemroles", hmRoleFolders.size());
        hmRoleFolders.put(rfSystemRoles.getName(), rfSystemRoles);

        // These collections are shared across all systems: each call appends roles, folders and
        // person text to them, and processedPersons carries over so a person seen for an earlier
        // system is tracked across systems.
        List<SystemRole> srSystemRoles = new ArrayList<>();
        StringBuilder structuredPersonData = new StringBuilder();
        Set<String> processedPersons = new HashSet<>();
        
        // Process each system and generate roles independently
        int count = 0;
        
        // Calculate progress range for system processing
        int startProgress = 10;
        int endProgress = 40;
        
        // An empty system array skips this loop entirely and leaves srSystemRoles empty; a null
        // array throws NullPointerException.
        for (String systemid : aSystemids) {
            count++;
            
            // Update progress for each system
            int progressRange = endProgress - startProgress;
            // Progress spreads over 10..40 and reaches 40 on the last system; with 3 systems the
            // values are 20, 30, 40. The first update is never 10.
            int currentProgress = startProgress + (int) ((count / (double) aSystemids.length) * progressRange);
            String message = STATUS_STEP1_PROCESSING_SYSTEM + " (" + count + "/" + aSystemids.length + ")";
            updateProgress(currentProgress, message);
            
            // Load person permission data for the current system
            XML xmlPersonPermissionDataForApplication = DataHelper.getPersonPermissionDataForApplication(dacsession, systemid, companyglobaluniqueid, orgunit1globaluniqueid, orgunit2globaluniqueid, orgunit3globaluniqueid);
            // Order matters: all systems must be processed before step 2, because business roles
            // are built from the complete srSystemRoles list.
            DataHelper.generateSystemRolesForApplication(isILP, srSystemRoles, hmRoleFolders, rfSystemRoles, structuredPersonData, processedPersons, xmlPersonPermissionDataForApplication, systemid, stSettings, language);
        }

        // ============================================================
        // STEP 2: Generate business roles
        // ============================================================
        updateProgress(50, STATUS_STEP2_LOAD_BUSINESS_ROLE_DATA);
        // Create M:N relations of identities-systemroles
        HashMap<String, Set<String>> hmPersonSystemRoleAssignments = DataHelper.getPersonSystemRoleAssignments(srSystemRoles);

        // Create a separate located folder 'business roles' to distinguish between system roles
        // and business roles later
        RoleFolder rfBusinessRoles = new RoleFolder("Businessroles", hmRoleFolders.size());
        // The business folder must be in hmRoleFolders before renaming and folder creation, which
        // both read the map.
        hmRoleFolders.put(rfBusinessRoles.getName(), rfBusinessRoles);

        // Step 3 only reports progress; the analysis itself runs inside generateBusinessRoles.
        updateProgress(55, STATUS_STEP3_PERFORM_ROLE_ANALYSIS);

        updateProgress(60, STATUS_STEP4_GENERATE_BUSINESS_ROLES);
        List<BusinessRole> srBusinessRoles = new ArrayList<>();
        Boolean success = false;
        // Only this result gates the backend writes below; renaming, optional rule analysis and
        // debug logging still run when it is false.
        success = DataHelper.generateBusinessRoles(isILP, rfBusinessRoles, srBusinessRoles, hmPersonSystemRoleAssignments, stSettings);
        
        // STEP 4 : Generate the business role names from the system roles
        // ----------------------------------------------
        updateProgress(70, STATUS_STEP5_GENERATE_ROLE_NAMES_AI);
        // structuredPersonData is built once in step 1 and passed as a single string to both the
        // renaming and the rule analysis.
        DataHelper.renameBusinessRoles(language, hmRoleFolders, rfBusinessRoles,
                                       srBusinessRoles, structuredPersonData.toString(),
                                       srSystemRoles);
        
        // Optional rules analysis step (only if generaterules is true)
        if (generaterules != null && generaterules.equalsIgnoreCase("true")) {
            updateProgress(75, STATUS_STEP6_ANALYZE_AUTOMATIC_RULES_AI);
            DataHelper.analyzeBusinessRolesForRules(language,
                                                   srBusinessRoles,
                                                   structuredPersonData.toString());
        }
        
        for (SystemRole srSystemRole : srSystemRoles) {
            log.debug(srSystemRole.asString(language));
        }

        for (BusinessRole brBusinessRole : srBusinessRoles) {
            log.debug(brBusinessRole.toString(language));
        }

        hmRoleFolders.forEach((rolefoldername, rfRoleFolder) -> {
            log.debug(rfRoleFolder.toString(language));
        });
        
        // When business role generation reports failure nothing is written to the backend and the
        // task ends with an exception.
        if (success) {

            // -----------------------------------------------------
            // STEP 5 : Creating roles and role folders in the System
            // ------------------------------------------------------

            // 1. Create the RoleModel
            updateProgress(80, STATUS_STEP7_CREATE_ROLE_MODEL);
            // The returned id links all later writes to this role model; null or empty aborts
            // before any roles are created.
            String rolemodelid = DataHelper.createRolemodel(log, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, name, description, status, systemtypeid, provisioningenabled);
            if (rolemodelid == null || rolemodelid.equalsIgnoreCase("")) {

                throw new Exception("ERROR_CREATING_ROLEMODELL");

            } else {

                // 2. Write the individual system roles according to the role model into backend
                updateProgress(85, STATUS_STEP8_CREATE_SYSTEM_ROLES);
                // Each result is checked right away; a failed write ends the task with an exception.
                success = DataHelper.createSystemRoles(log, dacsession, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, rolemodelid, srSystemRoles);
                if (!success) {
                    throw new Exception("ERROR_CREATING_ROLEMODELL");
                }

                // 3. Write the business roles according to the role model into backend
                updateProgress(90, STATUS_STEP9_CREATE_BUSINESS_ROLES);
                success = DataHelper.createBusinessRoles(log, dacsession, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, rolemodelid, srBusinessRoles);
                if (!success) {
                    throw new Exception("ERROR_CREATING_ROLEMODELL");
                }

                // 4. for each role folder create the folders them according to the role model into backend
                updateProgress(95, STATUS_STEP10_CREATE_ROLE_FOLDERS);
                success = DataHelper.createRoleFolders(log, dacsession, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, rolemodelid, hmRoleFolders);
                if (!success) {
                    throw new Exception("ERROR_CREATING_ROLEMODELL");
                }

                updateProgress(100, STATUS_COMPLETED);
                
            }

        } else {

            throw new Exception("ERROR_CREATING_ROLEMODELL");

        }
        
        // This result is set on every path that does not throw.
        setResult("SUCCESS_CREATING_ROLEMODEL");
        
    }
    
}
