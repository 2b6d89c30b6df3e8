/*
 * Collects node data by running an external script as a child process, usually powershell.exe, and
 * turns a failed run into an exception whose message is an error code. phase_getnodedata checks
 * the scriptfile request parameter with isInResourcepath, then builds arguments from the work
 * path, the static NTFSConnector resourcepath and logpath, a temp CSV path and every other request
 * parameter. Stdout is only logged. The outcome comes from the exit code, and stderr is searched
 * for an error code when that code is not zero.
 */
package de.melvinia.gadget;

import de.melvinia.connector.core.ConnectorRequest;
import de.melvinia.connector.core.ConnectorResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Logger;

/**
 * This class extends connector.core.NodeCollection and gets the node data by running a script
 * You should define "scriptfile" as parameter - this tells the connector which script to call.
 *
 */
public class NodeCollection extends de.melvinia.connector.core.NodeCollection {

    /**
     * Passes null to the parent for the three arguments between nodename and callbackurl and
     * forwards the rest unchanged.
     */
    public NodeCollection(String uniqueid, String collectorname, String logpath, String loglevel, String decryptionhash,
                          String nodename, String callbackurl, String xmlstring, String workpath) {

        super(uniqueid, collectorname, logpath, loglevel, decryptionhash,
                nodename, null, null, null, callbackurl,
                xmlstring, workpath);
    }

    public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
                                  ConnectorResponse coResponse) throws Exception {

        thislog.info("----------------------------------------------------------------------");
        thislog.info("phase_getnodedata()...[running]");
        coResponse.setCurrentphase(coRequest.getNodename().toUpperCase() + "_GETDATA");
        coResponse.setRawDataMode();

        String scriptfile = coRequest.getParameter("scriptfile");
        thislog.debug("phase_getnodedata()...scriptfile: " + scriptfile);
        try {
            String osName = System.getProperty("os.name");
            thislog.debug("phase_getnodedata()...running on OS: " + osName);
            Vector veccommand = new Vector();

            // Only an exact os.name of "Windows 95" or "Windows XP" picks command.com or cmd.exe
            // with /C. Any other value launches powershell.exe directly, and the same -file
            // arguments follow in all three cases.
            if (osName.equals("Windows 95")) {
                thislog.debug("phase_getnodedata()...adding command.com /C");
                veccommand.add("command.com");
                veccommand.add("/C");
            } else if (osName.equals("Windows XP")) {
                thislog.debug("phase_getnodedata()...adding cmd.exe /C");
                veccommand.add("cmd.exe");
                veccommand.add("/C");
            } else {
                thislog.debug("phase_getnodedata()...powershell.exe");
                veccommand.add("powershell.exe");
            }

            // Checked before any script argument is added, so a rejected path throws
            // ERROR_SCRIPTFILE_INVALID without starting a process.
            if (!isInResourcepath(scriptfile)) {
                throw new Exception("ERROR_SCRIPTFILE_INVALID");
            }
            veccommand.add("-file");
            veccommand.add(scriptfile);
            veccommand.add("-workpath");
            // A value ending in a backslash gets a second one before the closing quote, so
            // C:\work\ becomes "C:\work\\" and Windows argument parsing does not read the trailing
            // backslash as escaping the quote.
            if (collectorworkpath.endsWith("\\"))
                veccommand.add("\"" + collectorworkpath + "\\\"");
            else veccommand.add("\"" + collectorworkpath + "\"");
            veccommand.add("-resourcepath");
            if (NTFSConnector.resourcepath.endsWith("\\"))
                veccommand.add("\"" + NTFSConnector.resourcepath + "\\\"");
            else veccommand.add("\"" + NTFSConnector.resourcepath + "\"");

            veccommand.add("-logpath");
            if (NTFSConnector.logpath.endsWith("\\"))
                veccommand.add("\"" + NTFSConnector.logpath + "\\\"");
            else veccommand.add("\"" + NTFSConnector.logpath + "\"");

            // The file name is joined to the work path with no separator, so collectorworkpath
            // must end with one. With C:\w\, node hosts and id 42 the result is
            // "C:\w\tmp_hosts_42_tempdata.csv".
            veccommand.add("-datafile");
            veccommand.add("\"" + collectorworkpath + "tmp_" + coRequest.getNodename() + "_"
                    + coRequest.getUniqueid() + "_tempdata.csv\"");


            String sxpath = "//data/parameters/parameter";
            try {
                HashMap<String, String> paramtermap = coRequest.getParameters();
                for (Map.Entry<String, String> e : paramtermap.entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();

                    // Each other parameter becomes "-key" followed by its quoted value. HashMap
                    // iteration order is unspecified, so these pairs reach the command line in no
                    // fixed order.
                    if (!key.equalsIgnoreCase("scriptfile")) {
                        if (!key.equalsIgnoreCase("scriptfile")) {
                            veccommand.add("-" + key);
                            if (value.endsWith("\\"))
                                veccommand.add("\"" + value + "\\\"");
                            else veccommand.add("\"" + value + "\"");
                        }
                    }

                }
            } catch (Exception e) {
                // A failure here, such as a null value reaching endsWith, is only printed. The
                // command keeps the arguments added so far and still runs.
                e.printStackTrace();
            }

            String[] command = new String[veccommand.size()];
            veccommand.copyInto(command);

            String cmdString = "";
            for (int i = 0; i < command.length; i++) {
                cmdString += command[i] + " ";
            }
          
            // Generate and run the powershell
            ProcessBuilder pb = new ProcessBuilder(command);
            // Uses the same base that isInResourcepath resolves against, so a relative scriptfile
            // names the same file for the check and for the script host.
            pb.directory(new File(NTFSConnector.resourcepath));
            thislog.debug("phase_getnodedata()...powershell workdirectory: " + pb.directory());
            Process p = pb.start();
            // Stderr is drained on another thread while stdout is read here, so a script that
            // writes many errors cannot stall on a full pipe.
            CompletableFuture<String> erroroutput = CompletableFuture.supplyAsync(() -> {
                try {
                    return IOUtils.toString(p.getErrorStream(), "UTF-8");
                } catch (IOException e) {
                    return "";
                }
            });

            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String AllLines = "";
            String line = null;
            while ((line = in.readLine()) != null) {
                thislog.debug("[POWERSHELL]..." + line);
                AllLines = AllLines + line;
            }
            p.waitFor();

            thislog.debug("[POWERSHELL]...script exit value: " + p.exitValue());
            if (p.exitValue() == 0) {
                thislog.debug("[POWERSHELL]...successfully executed script.");
                return;
            } else {
                String errormessage = erroroutput.get();
                thislog.info("[POWERSHELL]...script ERROR: " + errormessage);
                // Parse the error to get the error code (last quoted text)
                Pattern pattern = Pattern.compile("\"([^\"]*)\"");
                // Every double-quoted substring of stderr is matched and the last non-empty one
                // wins. With stderr containing "ERR_A" and later "ERR_NODATA", the code is
                // ERR_NODATA; with no quotes it stays POWERSHELL_ERROR.
                Matcher matcher = pattern.matcher(errormessage);
                String errorcode = "POWERSHELL_ERROR";
                while (matcher.find()) {
                    String errorcodeps = matcher.group(1);
                    if (errorcodeps != null && ! errorcodeps.equals("")) {
                        errorcode = errorcodeps;
                    }
                }
                thislog.info("[POWERSHELL]...script ERROR code: " + errorcode);
                throw new Exception(errorcode);
            }
        } catch (Exception e) {
            // Rewraps every failure, including ERROR_SCRIPTFILE_INVALID and the script's code, as
            // a plain Exception with only the message, so callers get the code but not the
            // original cause.
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Resolves scriptfile against the canonical resource path and canonicalizes the result, which
     * removes ".." segments; an absolute scriptfile replaces the base. Path.startsWith compares
     * whole name elements, so with base C:\res the path scripts\a.ps1 passes, while ..\a.ps1 and
     * C:\res2\a.ps1 fail.
     */
    private static boolean isInResourcepath(String scriptfile) throws IOException {
        File base = new File(NTFSConnector.resourcepath).getCanonicalFile();
        File script = base.toPath().resolve(scriptfile).toFile().getCanonicalFile();
        return script.toPath().startsWith(base.toPath());
    }


}
