// Stands in for the gadget host framework's Gadget: the servlet every NNN gadget main class extends.
// Its start runs prepare(), reads <home>/config.xml (home from ENVNAME), prepareLog(), configure(),
// initialize() and the authorization handler; a request passes the protected resources, then goes to
// de.melvinia.gadget.resources.<name> (/api/...) or de.melvinia.gadget.pages.<page> (<page>.html|.xml)
// and its response goes out as XML (rendered with the page's style string when it sets one), HTML
// (HTML_RESPONSEHANDLER_CLASS), a custom handler or a file.
// The static fields are per gadget: the host loads each gadget in its own class loader.
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class Gadget extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static Logger log = LogManager.getLogger(Gadget.class);

	public static String NAME = "gadget";
	public static String PATH = null;
	public static String VERSION = null;
	public static String PROJECTNAME = null;
	public static String DESCRIPTION = null;
	public static String ENVNAME = null;
	public static String CONFIGPROJECTNAME = null;
	public static String CONFIGENVNAME = null;
	public static String PLATFORM = System.getProperty("os.name");
	public static String PROTOCOL = "http";
	public static String HOST = "127.0.0.1";
	public static String PORT = null;

	public static String seperator = "--------------------------------------------------------------------------------";
	public static String newline = System.lineSeparator();
	public static String encoding = "UTF-8";

	/** "starting", "success" or "error" */
	public static String status = "starting";
	/** "SUCCESS" after a good start, else the message of what stopped it */
	public static String statuscode = "STARTING";
	/** set by a request to make the host restart the gadget after the response */
	public static boolean restartrequired = false;

	public static GadgetConfiguration gdConfig = null;
	public static GadgetSecurity gdSecurity = new GadgetSecurity();
	public static GadgetVariables gdVariables = new GadgetVariables();

	public static String AUTHENTICATIONHANDLER_CLASS = "de.melvinia.gadget.authenticationhandlers.StandardAuthenticationhandler";
	public static String AUTHORIZATIONHANDLER_CLASS = "de.melvinia.gadget.authorizationhandlers.StandardAuthorizationhandler";
	public static String HTML_RESPONSEHANDLER_CLASS = null;

	private static GadgetAuthenticationhandler authenticationhandler = null;
	private static GadgetAuthorizationhandler authorizationhandler = null;
	private static String defaulthome = null;
	private static Map<String, String> homes = new HashMap<>();

	// lifecycle, overridden by the gadgets

	public void prepare() {
	}

	public void prepareLog() throws Exception {
	}

	public void configure() throws Exception {
	}

	public void initialize() throws Exception {
	}

	public void shutdown() {
	}

	@Override
	public void destroy() {
		shutdown();
	}

	/**
	 * Starts the gadget (called by the host before it is mounted at /PATH/).
	 *
	 * @param home  the home to use when neither a system property nor an env var ENVNAME names one
	 * @param known default homes of all deployed gadgets by their ENVNAME (for CONFIGENVNAME)
	 * @param port  the port the host listens on
	 */
	public synchronized void startup(String home, Map<String, String> known, String port) {
		defaulthome = home;
		homes = known;
		PORT = port;
		prepare();
		String ownhome = lookupHome(ENVNAME);
		String confighome = CONFIGENVNAME == null ? null : lookupHome(CONFIGENVNAME);
		gdConfig = new GadgetConfiguration(ownhome != null ? ownhome : defaulthome, confighome);
		gdSecurity = new GadgetSecurity();
		try {
			prepareLog();
			configure();
			initialize();
			status = "success";
			statuscode = "SUCCESS";
		} catch (Throwable e) {
			status = "error";
			statuscode = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			log.error("startup()...[ERROR] " + NAME + " did not start: " + statuscode, e);
		}
		authenticationhandler = (GadgetAuthenticationhandler) handler(AUTHENTICATIONHANDLER_CLASS, StandardHandlers.class);
		authorizationhandler = (GadgetAuthorizationhandler) handler(AUTHORIZATIONHANDLER_CLASS, StandardHandlers.class);
		authorizationhandler.initProtectedRessources(log);
		gdSecurity.protectedResourcesRefreshed();
		log.info("startup()..." + NAME + " (" + status + ") is served at /" + PATH + "/");
	}

	private static String lookupHome(String envname) {
		if (envname == null) {
			return null;
		}
		String home = System.getProperty(envname);
		if (home == null || home.isEmpty()) {
			home = System.getenv(envname);
		}
		if (home == null || home.isEmpty()) {
			home = homes.get(envname);
		}
		return home;
	}

	/** an instance of the named class of this gadget, or of the fallback when the gadget has none */
	private Object handler(String classname, Class<?> fallback) {
		try {
			if (classname != null) {
				return Class.forName(classname, true, getClass().getClassLoader()).getDeclaredConstructor().newInstance();
			}
		} catch (ClassNotFoundException e) {
			log.info("startup()...no class " + classname + ", using the standard handler.");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("handler " + classname + " not usable: " + e, e);
		}
		try {
			return fallback.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A rolling log file for the gadget's logger NAME (and the additional comma separated packages).
	 * A relative logpath is taken below the gadget home.
	 */
	public static Logger prepareFileLogger(String loglevel, String logpath, String logfile, String logfilesizemax,
			String logfilebackupindexmax, String logadditionalpackages) {
		String home = gdConfig != null ? gdConfig.getResourcepath() : new File(".").getAbsolutePath() + File.separator;
		File dir = logpath == null || logpath.isEmpty() ? new File(home, "logs") : new File(logpath);
		if (!dir.isAbsolute()) {
			dir = new File(home, logpath);
		}
		String file = new File(dir, logfile == null || logfile.isEmpty() ? NAME + ".log" : logfile).getAbsolutePath();
		String[] names = (NAME + (logadditionalpackages == null ? "" : "," + logadditionalpackages)).split(",");
		return fileLogger(NAME, names, loglevel, file, logfilesizemax, logfilebackupindexmax);
	}

	/** configures the loggers of the given names to write to a rolling file; returns the first one */
	public static synchronized Logger fileLogger(String appendername, String[] loggernames, String loglevel, String file,
			String sizemax, String backupmax) {
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
		LoggerContext context = (LoggerContext) LogManager.getContext(Gadget.class.getClassLoader(), false);
		Configuration configuration = context.getConfiguration();
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(configuration)
				.withPattern("%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %m%n").build();
		String max = backupmax == null || !backupmax.trim().matches("\\d+") ? "5" : backupmax.trim();
		RollingFileAppender appender = RollingFileAppender.newBuilder().setName(appendername + ":" + file)
				.withFileName(file).withFilePattern(file + ".%i").setLayout(layout).setConfiguration(configuration)
				.withPolicy(SizeBasedTriggeringPolicy.createPolicy(sizemax == null ? "10 MB" : sizemax.trim()))
				.withStrategy(DefaultRolloverStrategy.newBuilder().withMax(max).withConfig(configuration).build())
				.build();
		appender.start();
		configuration.addAppender(appender);
		Level level = Level.toLevel(loglevel == null ? "INFO" : loglevel.trim(), Level.INFO);
		for (String name : loggernames) {
			String loggername = name.trim();
			if (loggername.isEmpty()) {
				continue;
			}
			LoggerConfig old = configuration.getLoggers().get(loggername);
			if (old != null) {
				for (String appenderref : old.getAppenders().keySet()) {
					old.removeAppender(appenderref);
				}
				configuration.removeLogger(loggername);
			}
			LoggerConfig loggerconfig = new LoggerConfig(loggername, level, false);
			loggerconfig.addAppender(appender, null, null);
			configuration.addLogger(loggername, loggerconfig);
		}
		context.updateLoggers();
		return context.getLogger(loggernames[0].trim());
	}

	// request handling

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String path = request.getPathInfo() == null || request.getPathInfo().equals("/") ? "/index.html" : request.getPathInfo();
		String resource = null;
		String view = null;
		String id = null;
		if (path.startsWith("/api/")) {
			String[] segments = path.substring(5).split("/", -1);
			int first = segments.length > 1 && segments[0].equals("v1") ? 1 : 0;
			resource = segments[first];
			view = segments.length > first + 1 && !segments[first + 1].isEmpty() ? segments[first + 1] : null;
			id = segments.length > first + 2 && !segments[first + 2].isEmpty() ? segments[first + 2] : null;
		}
		GadgetSession gdSession = new GadgetSession(request);
		GadgetRequest gdRequest = new GadgetRequest(request, path, view, id);
		GadgetResponse gdResponse = new GadgetResponse(response);

		try {
			if (path.equals("/login")) {
				login(request, gdRequest, gdSession, gdResponse);
			} else if (path.equals("/logout")) {
				gdSession.invalidate();
				writeXML(gdResponse);
			} else if (!allowed(request, path, gdRequest, gdSession, gdResponse)) {
				refuse(response, path, gdResponse);
			} else if (resource != null) {
				callResource(request.getMethod(), resource, gdRequest, gdSession, gdResponse);
			} else {
				callPage(path, gdRequest, gdSession, gdResponse);
			}
		} catch (NotFound e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
		} catch (Exception e) {
			log.error("service()...[ERROR] " + path + ": " + e, e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
			}
		}
		if (restartrequired) {
			restartrequired = false;
			new Thread(() -> {
				destroy();
				startup(defaulthome, homes, PORT);
			}, NAME + "-restart").start();
		}
	}

	private static final class NotFound extends Exception {
		private static final long serialVersionUID = 1L;

		NotFound(String message) {
			super(message);
		}
	}

	private void callResource(String httpmethod, String resource, GadgetRequest gdRequest, GadgetSession gdSession,
			GadgetResponse gdResponse) throws Exception {
		GadgetResource instance;
		try {
			Class<?> resourceclass = Class.forName("de.melvinia.gadget.resources." + resource, true, getClass().getClassLoader());
			instance = (GadgetResource) resourceclass.getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new NotFound("no resource " + resource);
		}
		switch (httpmethod) {
			case "GET":
				instance.get(gdRequest, gdSession, gdResponse);
				break;
			case "POST":
				instance.create(gdRequest, gdSession, gdResponse);
				break;
			case "PUT":
				instance.update(gdRequest, gdSession, gdResponse);
				break;
			case "DELETE":
				instance.delete(gdRequest, gdSession, gdResponse);
				break;
			default:
				throw new NotFound("no method " + httpmethod);
		}
		send(gdRequest, gdSession, gdResponse);
	}

	private void callPage(String path, GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
			throws Exception {
		String name = path.substring(1);
		boolean html = name.endsWith(".html");
		if (html || name.endsWith(".xml")) {
			name = name.substring(0, name.lastIndexOf('.'));
		} else {
			// a page is asked for as <page>.html or <page>.xml, the paths that the gadgets protect
			throw new NotFound("no page " + path);
		}
		if (name.isEmpty() || name.contains("/") || name.contains(".")) {
			throw new NotFound("no page " + path);
		}
		Class<?> pageclass = null;
		for (String candidate : new String[] { name, Character.toUpperCase(name.charAt(0)) + name.substring(1) }) {
			try {
				pageclass = Class.forName("de.melvinia.gadget.pages." + candidate, true, getClass().getClassLoader());
				break;
			} catch (ClassNotFoundException e) {
				// try the next spelling
			}
		}
		if (pageclass == null || !GadgetPage.class.isAssignableFrom(pageclass)) {
			throw new NotFound("no page " + name);
		}
		String methodname = gdRequest.getParameter("method");
		if (methodname == null || methodname.isEmpty()) {
			methodname = "defaultmethod";
		}
		Method method;
		try {
			method = pageclass.getMethod(methodname, GadgetRequest.class, GadgetSession.class, GadgetResponse.class);
		} catch (NoSuchMethodException e) {
			throw new NotFound("no method " + methodname + " on page " + name);
		}
		gdResponse.setStyle(name);
		gdResponse.setType(html ? "HTML" : "XML");
		try {
			method.invoke(pageclass.getDeclaredConstructor().newInstance(), gdRequest, gdSession, gdResponse);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
		send(gdRequest, gdSession, gdResponse);
	}

	// security

	private boolean allowed(HttpServletRequest request, String path, GadgetRequest gdRequest, GadgetSession gdSession,
			GadgetResponse gdResponse) {
		if (gdSecurity.protectedResourcesExpired()) {
			authorizationhandler.refreshProtectedResources(log);
			gdSecurity.protectedResourcesRefreshed();
		}
		ProtectedResource protectedresource = gdSecurity.find(path);
		if (protectedresource == null) {
			return true;
		}
		if (gdSession.getGrantedAuthorizations().contains(gdSecurity.authorization_AUTHENTICATED)
				&& gdSecurity.grantedAuthorizationsExpired(gdSession.grantedAt())) {
			authorizationhandler.refreshGrantedAuthorizations(log, gdSession);
			gdSession.grantedRefreshed();
		}
		if (GadgetSecurity.isAuthorized(gdSession.getGrantedAuthorizations(), protectedresource.getRequiredAuthorizations())) {
			return true;
		}
		for (Authentication authentication : protectedresource.getRequiredAuthentications()) {
			if (authentication == null) {
				continue;
			}
			String header = request.getHeader("Authorization");
			if (authentication.getId().equals("BASIC") && header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
				String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = credentials.indexOf(':');
				if (colon > 0 && "SUCCESS_AUTHENTICATE_SESSION".equals(authenticationhandler.authenticate(gdRequest, gdSession,
						gdResponse, credentials.substring(0, colon), credentials.substring(colon + 1)))) {
					gdSession.addGrantedAuthorization(gdSecurity.authorization_AUTHENTICATED);
				}
			}
			if (authentication.getId().equals("HOST") && "SUCCESS_VALIDATE_SESSION"
					.equals(authenticationhandler.validate(gdRequest, gdSession, gdResponse, request.getRemoteAddr()))) {
				gdSession.addGrantedAuthorization(gdSecurity.authorization_VALIDATED_HOST);
			}
		}
		return GadgetSecurity.isAuthorized(gdSession.getGrantedAuthorizations(), protectedresource.getRequiredAuthorizations());
	}

	private void refuse(HttpServletResponse response, String path, GadgetResponse gdResponse) throws Exception {
		ProtectedResource protectedresource = gdSecurity.find(path);
		for (Authentication authentication : protectedresource.getRequiredAuthentications()) {
			if (authentication != null && authentication.getId().equals("BASIC")) {
				response.setHeader("WWW-Authenticate", "Basic realm=\"" + PATH + "\"");
			}
		}
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		gdResponse.setError("ERROR_AUTHENTICATE_SESSION");
		log.info("service()...refused " + path + ": not authenticated/authorized.");
		writeXML(gdResponse);
	}

	private void login(HttpServletRequest request, GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
			throws Exception {
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		if (request.getMethod().equals("POST") && username != null && password != null && "SUCCESS_AUTHENTICATE_SESSION"
				.equals(authenticationhandler.authenticate(gdRequest, gdSession, gdResponse, username, password))) {
			gdSession.addGrantedAuthorization(gdSecurity.authorization_AUTHENTICATED);
			gdResponse.setSuccess("SUCCESS_AUTHENTICATE_SESSION");
		} else {
			gdResponse.getHttpServletResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			gdResponse.setError("ERROR_AUTHENTICATE_SESSION");
		}
		writeXML(gdResponse);
	}

	// output

	private void send(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		HttpServletResponse response = gdResponse.getHttpServletResponse();
		String type = gdResponse.getType() == null ? "XML" : gdResponse.getType().toUpperCase();
		// an attachment given as bytes (setFile) instead of a file path goes out as those bytes
		if (type.equals("ATTACHMENT") && gdResponse.getAbsoluteResourcePath() == null && gdResponse.getFiledata() != null) type = "FILE";
		switch (type) {
			case "ATTACHMENT": {
				String path = gdResponse.getAbsoluteResourcePath();
				if (path == null || !new File(path).isFile()) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "no file");
					return;
				}
				String filename = gdResponse.getFilename() != null ? gdResponse.getFilename() : new File(path).getName();
				response.setContentType("application/octet-stream");
				response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				try (OutputStream out = response.getOutputStream()) {
					Files.copy(new File(path).toPath(), out);
				}
				return;
			}
			case "FILE": {
				byte[] data = gdResponse.getFiledata() == null ? new byte[0] : gdResponse.getFiledata();
				String filename = gdResponse.getFilename() == null ? "file" : gdResponse.getFilename();
				String contenttype = URLConnection.guessContentTypeFromName(filename);
				response.setContentType(contenttype == null ? "application/octet-stream" : contenttype);
				response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
				response.setContentLength(data.length);
				try (OutputStream out = response.getOutputStream()) {
					out.write(data);
				}
				return;
			}
			case "CUSTOM":
				responsehandler(gdResponse.getClassname()).send(gdRequest, gdSession, gdResponse);
				return;
			case "HTML":
				if (HTML_RESPONSEHANDLER_CLASS != null) {
					responsehandler(HTML_RESPONSEHANDLER_CLASS).send(gdRequest, gdSession, gdResponse);
					return;
				}
				writeXML(gdResponse);
				return;
			default:
				writeXML(gdResponse);
		}
	}

	private GadgetResponsehandler responsehandler(String classname) throws ReflectiveOperationException {
		return (GadgetResponsehandler) Class.forName(classname, true, getClass().getClassLoader()).getDeclaredConstructor()
				.newInstance();
	}

	/**
	 * the XML output: what the gadget appended plus <status><type/><code/></status>; when the page set a style
	 * string, that XML rendered by it, sent as its xsl:output (no method: html for an <html> result, else xml)
	 */
	private static void writeXML(GadgetResponse gdResponse) throws Exception {
		XML xml = new XML(gdResponse.getXML().getElement().createCopy());
		XML xmlStatus = new XML("status");
		xmlStatus.appendNode("type", gdResponse.isSuccess() ? "success" : "error");
		if (gdResponse.getStatuscode() != null) {
			xmlStatus.appendNode("code", gdResponse.getStatuscode());
		}
		if (gdResponse.getStatusvaluename() != null) {
			xmlStatus.appendNode(gdResponse.getStatusvaluename(), gdResponse.getStatusvalue());
		}
		xml.appendXML(xmlStatus);
		HttpServletResponse response = gdResponse.getHttpServletResponse();
		response.setHeader("Cache-Control", "no-cache");
		String style = gdResponse.getStylestring();
		String text = "<?xml version=\"1.0\" encoding=\"" + gdResponse.getEncoding() + "\"?>" + xml.toString();
		String type = "text/xml";
		if (style != null && !style.isEmpty()) {
			String includepath = gdResponse.getStylepath() != null ? gdResponse.getStylepath() : gdConfig.getResourcepath();
			Properties output = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(style), includepath)).getOutputProperties();
			text = xml.transform(style, includepath);
			type = output.get(OutputKeys.METHOD) == null && text.stripLeading().regionMatches(true, 0, "<html", 0, 5) ? "text/html"
					: output.getProperty(OutputKeys.MEDIA_TYPE);
		}
		response.setContentType(type + "; charset=" + gdResponse.getEncoding());
		byte[] data = text.getBytes(gdResponse.getEncoding());
		response.setContentLength(data.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(data);
		}
	}
}
