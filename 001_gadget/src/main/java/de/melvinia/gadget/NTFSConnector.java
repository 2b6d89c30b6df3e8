/*
 * Connects a service to external scripts: it checks the configuration, prepares a directory
 * layout, then runs a script as a child process and reads back the XML file that the script
 * writes. The initialize method checks that a connector id is set, then builds the work, log,
 * resource and connector folders and stores their paths in static fields. It writes an init marker
 * file only after both steps pass, and destroy deletes that marker again. The static executeScript
 * reads those static paths, so it only works after initialize has filled them.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * <h1>NTFSConnector</h1>
 * Its a implementation of a connector which works with 3rd party scripts with parameters to get specific nodedata.
 * The parameters handed to the script are like following:
 * workpath: The executing working path
 * resourcepath: The resource path of the connector (res subdirectory)
 * logpath: The log path (workpath --> logs subdirectory)
 */
public class NTFSConnector extends Gadget {

    private static final long serialVersionUID = 1L;
    private static String initstate = "0";
    public static final String SUPPORTEDDACCORDVERSION = "213";
    public static final String CONNECTORVERSION = "213";
    /**
     * These four static paths are set in initstate2 and read by executeScript; workpath ends up
     * equal to connectorpath, not to the configured work path.
     */
    public static String workpath;
    public static String resourcepath;
    public static String connectorpath;
    public static String logpath;

    /**
     * Assigns static metadata on Gadget, shared by every instance; NAME is used in log lines and
     * as the last folder name of connectorpath.
     */
    public void prepare() {


        Gadget.PROJECTNAME = "daccord-ntfs-connector";
        Gadget.VERSION = "2.1.3";
        Gadget.NAME = "NTFSConnector";
        Gadget.DESCRIPTION = "the daccord ntfs connector";
        Gadget.PATH = "ntfsconnector";
        Gadget.ENVNAME = "DAC_NTFSCONNECTOR_HOME";


    }


    /**
     * Fails by throwing ERROR_INIT_CONFIGURATION; the marker file exists only after a fully
     * successful run.
     */
    public void initialize() throws Exception {


        log.info("initialize()...[running]");

        String initfilepath = gdConfig.getResourcepath() + "bin" + File.separator + "init";
        File fInit = new File(initfilepath);
        // Removing the marker before any checks means a marker left by an earlier run cannot
        // outlast a failed start.
        fInit.delete();

        // Starting
        log = prepareFileLogger(gdConfig.getParameter("loglevel"), gdConfig.getParameter("logpath"), gdConfig.getParameter("logfile"), gdConfig.getParameter("logfilesizemax"), gdConfig.getParameter("logfilebackupindexmax"), null);

        log.info(Gadget.seperator);
        log.info("startup()...Starting " + Gadget.NAME + " (Version " + Gadget.VERSION + ").");

        // Step 2 runs only if step 1 passed, so no directories are created while the connector id
        // is missing.
        boolean initsuccess = initstate1();
        if (initsuccess) {
            initsuccess = initstate2();
        }

        if (initsuccess) {

            initstate = "SUCCESS";
            // The marker is an XML document with root init and one initsuccess node, which is
            // always true here.
            XML xmlInit = new XML("init");
            xmlInit.appendNode("initsuccess", String.valueOf(initsuccess));
            xmlInit.toFile(fInit);

            log.info("**********************************************************");
            log.info("**                                                      **");
            log.info("**                     S U C C E S S                    **");
            log.info("**                                                      **");
            log.info("**********************************************************");
            long freemem = getFreeMemory();
            // The byte count is divided by 1024, so 2,097,152 bytes are logged as 2048 kbytes.
            log.info("startup()...Free Memory: " + freemem / 1024 + " kbytes.");
        } else {
            log.info("**********************************************************");
            log.info("**                                                      **");
            log.info("**                     E R R O R                        **");
            log.info("**                                                      **");
            log.info("**********************************************************");

            throw new Exception("ERROR_INIT_CONFIGURATION");

        }
    }


    @Override
    public void destroy() {
        log.info("destroy()...[running]");
        log.info("shutdown()...Stopping " + Gadget.NAME + ".");

        String initfilepath = gdConfig.getResourcepath() + "bin" + File.separator + "init";
        File fInit = new File(initfilepath);
        // The marker is removed before super.destroy runs, so it is already gone while the parent
        // shuts down.
        fInit.delete();

        log.info("shutdown()..." + Gadget.NAME + " successfully stopped.");
        log.info(Gadget.seperator);

        super.destroy();

    }

    /**
     * Reads connectorid from the connector section; null or empty raises a keyed exception, and
     * the switch maps that key to a clearer log message while any other error prints its stack
     * trace.
     */
    private boolean initstate1() {

        log.info("startup()...processing initialization step 1.");

        initstate = "2";
        Boolean success = false;
        try {
            // connectorid
            String connectorid = gdConfig.getParameter("connectorid", "connector");
            if (connectorid == null || connectorid.equalsIgnoreCase("")) {
                throw new Exception("ERROR_CONNECTORID_MISSING");
            }
            log.info("startup()...connectorid: " + connectorid);

            success = true;
        } catch (Exception e) {
            String message = "[ERROR]...error initializing.";
            switch (e.getLocalizedMessage()) {
                case "ERROR_CONNECTORID_MISSING":
                    message = "[ERROR]...the connector is not configured.";
                    break;
                default:
                    e.printStackTrace();
            }

            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step 1.");
        } else {
            log.error("startup()...failed to process initalization step 1.");
            log.error("startup()...please (re)configure the connector url: http://{host:port}/" + Gadget.PATH + "/index.html");

        }
        return success;

    }

    /**
     * Builds the folders in parent-first order because File.mkdir creates only one level. For
     * example, workpath C:\work becomes C:\work\, then C:\work\logs\, then C:\work\Connector\ and
     * finally C:\work\Connector\NTFSConnector\ when NAME is NTFSConnector. The local variables
     * shadow the static fields, so the statics are assigned through the class name.
     */
    private boolean initstate2() {

        log.info("startup()...processing initialization step 2.");

        initstate = "2";
        Boolean success = false;
        try {
            // workpath
            String workpath = gdConfig.getParameter("workpath", "connector");
            if (workpath == null || workpath.equalsIgnoreCase("")) {
                throw new Exception("ERROR_WORKPATH_MISSING");
            }
            // A trailing separator is added so the later string joins such as workpath + "logs"
            // form valid child paths.
            if (!workpath.endsWith(File.separator)) {
                workpath = workpath + File.separator;
            }
            log.info("startup()...working path: " + workpath);

            File fWorkpath = new File(workpath);
            if (!fWorkpath.exists()) {
                log.info("startup()...workpath does not exists, we will create it now.");
                fWorkpath.mkdir();
            }

            // logpath
            logpath = workpath + "logs" + File.separator;
            log.info("startup()...logging path: " + logpath);

            File fLogpath = new File(logpath);
            if (!fLogpath.exists()) {
                log.info("startup()...logpath does not exists, we will create it now.");
                fLogpath.mkdir();
            }

            // resourcepath
            String resourcepath = gdConfig.getResourcepath();
            if (!resourcepath.endsWith(File.separator)) {
                resourcepath = resourcepath + File.separator;
            }
            // Scripts are looked up in the res subfolder of the configured resource path, not in
            // the resource path itself.
            NTFSConnector.resourcepath = resourcepath + "res" + File.separator;
            log.info("startup()...resource path: " + NTFSConnector.resourcepath);

            File fResourcepath = new File(NTFSConnector.resourcepath);
            if (!fResourcepath.exists()) {
                log.info("startup()...resourepath does not exists, we will create it now.");
                fResourcepath.mkdir();
            }

            String connectorpath = workpath + "Connector" + File.separator;
            File fConnectorpath = new File(connectorpath);
            if (!fConnectorpath.exists()) {
                log.info("startup()...connectorpath does not exists, we will create it now.");
                fConnectorpath.mkdir();
            }

            NTFSConnector.connectorpath = connectorpath + Gadget.NAME + File.separator;

            log.info("startup()...connector path: " + NTFSConnector.connectorpath);
            File fThisconnectorpath = new File(NTFSConnector.connectorpath);
            if (!fThisconnectorpath.exists()) {
                log.info("startup()...this connectorpath: " + NTFSConnector.connectorpath + " does not exists, we will create it now.");
                fThisconnectorpath.mkdir();
            }

            NTFSConnector.workpath = NTFSConnector.connectorpath;
            success = true;
        } catch (Exception e) {
            String message = "[ERROR]...error initializing.";
            switch (e.getLocalizedMessage()) {
                case "ERROR_WORKPATH_MISSING":
                    message = "[ERROR]...the workpath is not configured.";
                    break;
                default:
                    e.printStackTrace();
            }

            log.error(message);
            success = false;
        }

        if (success) {
            log.info("startup()...successfully processed initialization step 2.");
        } else {
            log.error("startup()...failed to process initalization step 2.");
            log.error("startup()...please (re)configure the connector url: http://{host:port}/" + Gadget.PATH + "/index.html");

        }
        return success;

    }

    /**
     * This method tells you how much free memory we got
     *
     * @return the free memory in bytes
     */
    public static Long getFreeMemory() {
        // Adds unallocated heap to the free part of the allocated heap; with max 1024 MB, total
        // 256 MB and free 100 MB the result is 868 MB.
        return 0 + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());
    }

    /**
     * Returns the parsed response XML, or null if the script fails, exits with a non-zero code,
     * writes no response file, or any step throws; callers must handle null.
     */
    public static XML executeScript(String scriptfile, HashMap<String, String> paramtermap) {

        log.debug("executeScript()...scriptfile: " + scriptfile);
        // A random UUID in the response file name gives each call its own file, so calls running
        // at the same time do not read each other's output.
        String uuid = UUID.randomUUID().toString();
        String responsefile = connectorpath + "tmp_" + uuid + "_response.xml";
        try {



            String osName = System.getProperty("os.name");
            log.debug("executeScript()...running on OS: " + osName);
            Vector veccommand = new Vector();



            // The os.name value chooses the launcher: Windows 95 gets command.com /C, Windows XP
            // gets cmd.exe /C, and every other value gets powershell.exe.
            if(osName.equals("Windows 95"))	{
                log.debug("executeScript()...adding command.com /C");
                veccommand.add("command.com");
                veccommand.add("/C");
            }
            else if(osName.equals("Windows XP"))	{
                log.debug("executeScript()...adding cmd.exe /C");
                veccommand.add("cmd.exe");
                veccommand.add("/C");
            } else {
                log.debug("executeScript()...powershell.exe");
                veccommand.add("powershell.exe");
            }
            // An exception is thrown when the script path resolves outside the res folder, which
            // stops the call before any process starts.
            if (!isInResourcepath(resourcepath + scriptfile)) {
                throw new Exception("ERROR_SCRIPTFILE_INVALID");
            }
            veccommand.add("-file");
            veccommand.add("\"" + resourcepath + scriptfile  + "\"");
            veccommand.add("-workpath");
            // A trailing backslash is doubled because, under Windows command-line parsing, a
            // backslash right before the closing quote would escape that quote; for example, C:\w\
            // is passed as "C:\w\\".
            if (connectorpath.endsWith("\\"))
                veccommand.add("\"" + connectorpath + "\\\"");
            else veccommand.add("\"" + connectorpath + "\"");
            veccommand.add("-resourcepath");
            if (resourcepath.endsWith("\\"))
                veccommand.add( "\"" + resourcepath + "\\\"");
            else veccommand.add( "\"" + resourcepath + "\"");

            veccommand.add("-logpath");
            if	(logpath.endsWith("\\"))
                veccommand.add("\"" + logpath + "\\\"");
            else veccommand.add("\"" + logpath + "\"");


            veccommand.add("-responsefile");
            veccommand.add("\"" + responsefile + "\"");

            try	{
                // Each map entry except scriptfile, which is matched case-insensitively, becomes a
                // -key "value" pair. If an entry throws, the error is only printed and the script
                // still runs with the pairs added before it.
                for (Map.Entry<String, String> e : paramtermap.entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();
                    if (!key.equalsIgnoreCase("scriptfile")) {
                        veccommand.add("-" + key);
                        if	(value.endsWith("\\"))
                            veccommand.add("\"" + value + "\\\"");
                        else veccommand.add("\"" + value + "\"");
                    }
                }
            }
            catch(Exception e1)	{
                e1.printStackTrace();
            }

            String[] command = new String[veccommand.size()];
            veccommand.copyInto(command);

            String cmdString = "";
            for (int i = 0; i < command.length; i++) {
                cmdString += command[i] + " ";
            }

            ProcessBuilder pb  = new ProcessBuilder(command);
            // The script runs with res as its working directory, so relative paths inside it
            // resolve there.
            pb.directory(new File(resourcepath));
            log.debug("executeScript()...powershell workdirectory: " + pb.directory());

            // Merging stderr into stdout lets the one reader below drain both streams, so the
            // child cannot block on a full error pipe.
            pb.redirectErrorStream(true);
            Process p = pb.start();

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String AllLines = "";
            String line = null;
            // Output is read to the end before waitFor, so the child never stalls on a full pipe
            // while this thread waits for it to exit.
            while ((line = in.readLine()) != null) {
                log.debug("[POWERSHELL]..." + line);
                AllLines = AllLines + line;
            }
            p.getInputStream().close();
            p.waitFor();

            log.debug("[POWERSHELL]...script exit value: " + p.exitValue());
            // Only exit code 0 counts as success; any other code is thrown with the code as its
            // message and ends in the catch below.
            if (p.exitValue() == 0) {
                log.debug("[POWERSHELL]...successfully executed script.");
                log.debug("executeScript()...reading responsefile: " + responsefile);

                File fResponse = new File(responsefile);
                if (fResponse.exists()) {

                    XML xmlResponse = new XML("dummy");
                    xmlResponse = XML.fromFile(fResponse);
                    // The response file is deleted after parsing, so each tmp_ file lasts only for
                    // one call.
                    fResponse.delete();

                    return xmlResponse;

                } else {
                    log.error("executeScript()...[ERROR] no responsefile found.");

                    return null;
                }
            } else {
                throw new Exception(String.valueOf(p.exitValue()));
            }
        } catch (Exception e) {
            log.error("executeScript()...[ERROR] in phase " + e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Canonical paths resolve .. parts and symbolic links before the comparison. Path.startsWith
     * compares whole name elements, so res2 does not count as inside res, and a scriptfile such as
     * ..\x.ps1 that leaves res returns false.
     */
    private static boolean isInResourcepath(String scriptpath) throws IOException {
        File base = new File(resourcepath).getCanonicalFile();
        File script = new File(scriptpath).getCanonicalFile();
        return script.toPath().startsWith(base.toPath());
    }
}
