// Stands in for the servlet container that hosts the gadgets: Jetty on 127.0.0.1, every gadget module
// of the build (a folder with gadget.properties) in its own class loader, mounted at /<PATH>/, plus
// the embedded Neo4j server that holds the system database, a local Kafka broker when a config asks for one, and a
// local mail server (GreenMail, SMTP and IMAP) when the system's mail host is this machine.
package de.melvinia.gadget.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.melvinia.plugin.kafka.LocalKafkaBroker;
import de.melvinia.plugin.neo4j.Graph;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class GadgetHost {

	private static final Logger log = LogManager.getLogger(GadgetHost.class);

	private static final List<Callable<?>> restarts = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		File root = new File(System.getProperty("gadget.root", args.length > 0 ? args[0] : "."));
		Configurator.setLevel(GadgetHost.class.getName(), Level.INFO);
		String port = setting("gadget.port", "GADGET_PORT", "55080");
		int bolt = (Integer) Class.forName("de.melvinia.plugin.neo4j.EmbeddedNeo4j").getMethod("startDefault").invoke(null);
		String imapport = setting("gadget.imap.port", "GADGET_IMAP_PORT", "3143");
		startMail(bolt, Integer.parseInt(imapport));
		List<File> folders = new ArrayList<>();
		for (File folder : root.listFiles(folder -> new File(folder, "gadget.properties").isFile())) {
			if (new File(folder, "target/classpath.txt").isFile()) {
				folders.add(folder);
			} else {
				log.warn("not deployed: " + folder + " is not built (no target/classpath.txt)");
			}
		}
		folders.sort(null);
		// a gadget whose config asks for <kafka><localbroker>true</localbroker> gets the local broker on localhost:9092
		String kafka = null;
		for (File folder : folders) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(new File(folder, "gadget.properties"))) {
				properties.load(in);
			}
			for (String home : properties.getProperty("home", "home").split(",")) {
				File config = new File(folder, home.trim() + "/config.xml");
				if (config.isFile() && Files.readString(config.toPath()).contains("<localbroker>true</localbroker>")) {
					kafka = kafka != null ? kafka : LocalKafkaBroker.start(9092, new File(root, "target/kafka"));
				}
			}
		}
		if (kafka != null) {
			log.info("local Kafka broker at " + kafka);
		}
		Server server = start(Integer.parseInt(port), folders.toArray(new File[0]));
		// a gadget that waits for one deployed after it (the persons package) is started once more, as on a redeploy
		for (Callable<?> again : restarts) {
			again.call();
		}
		server.join();
	}

	/** the system property, else the environment variable, else the default */
	private static String setting(String property, String envname, String defaultvalue) {
		return System.getProperty(property, System.getenv(envname) != null ? System.getenv(envname) : defaultvalue);
	}

	/**
	 * starts a local mail server at the mail host and port of the system node (system database on this bolt port) when
	 * that host is this machine: GreenMail's SMTP there and its IMAP on imapport (0 = any free port), where a recipient's
	 * mails are read with the recipient's address as login and any password; null when the mail host is another machine
	 */
	public static GreenMail startMail(int bolt, int imapport) throws Exception {
		Graph graph = new Graph("127.0.0.1", String.valueOf(bolt), "neo4j", "neo4j");
		String mail;
		try {
			mail = graph.getString("MATCH (d:Daccord {daccordid: '1'}) RETURN d.mailhost + ' ' + d.mailport AS mail", "mail");
		} finally {
			graph.destroy();
		}
		if (mail == null) {
			return null;
		}
		String host = mail.split(" ")[0], smtpport = mail.split(" ")[1];
		try {
			InetAddress address = InetAddress.getByName(host);
			if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null) {
				return null;
			}
		} catch (UnknownHostException e) {
			return null;
		}
		GreenMail server = new GreenMail(new ServerSetup[] { new ServerSetup(Integer.parseInt(smtpport), host, ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(imapport, host, ServerSetup.PROTOCOL_IMAP) }).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		server.start();
		log.info("local mail server: SMTP at " + host + ":" + server.getSmtp().getPort() + ", IMAP at " + host + ":" + server.getImap().getPort());
		return server;
	}

	/** starts Jetty on 127.0.0.1:port (0 = any free port) with the gadgets of the given module folders */
	public static Server start(int port, File... modules) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		server.setHandler(contexts);
		server.setStopAtShutdown(true);
		server.start();
		String actualport = String.valueOf(port(server));

		// load every gadget and learn its ENVNAME first, so a gadget can read the config of another
		Map<File, Servlet> gadgets = new LinkedHashMap<>();
		Map<String, String> homes = new HashMap<>();
		for (File module : modules) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(new File(module, "gadget.properties"))) {
				properties.load(in);
			}
			// a module may hold several gadgets: class=A,B with home=homeA,homeB, each in its own class loader
			String[] classes = properties.getProperty("class").split(",");
			String[] modulehomes = properties.getProperty("home", "home").split(",");
			for (int i = 0; i < classes.length; i++) {
				ClassLoader loader = classLoader(module);
				Servlet gadget = (Servlet) loader.loadClass(classes[i].trim()).getDeclaredConstructor().newInstance();
				gadget.getClass().getMethod("prepare").invoke(gadget);
				String home = new File(module, modulehomes[i].trim()).getCanonicalPath();
				Object envname = gadget.getClass().getField("ENVNAME").get(null);
				if (envname != null) {
					homes.put(envname.toString(), home);
				}
				gadgets.put(new File(home), gadget);
			}
		}
		for (Map.Entry<File, Servlet> entry : gadgets.entrySet()) {
			Servlet gadget = entry.getValue();
			ClassLoader loader = gadget.getClass().getClassLoader();
			Callable<Object> startup = () -> {
				Thread.currentThread().setContextClassLoader(loader);
				return gadget.getClass().getMethod("startup", String.class, Map.class, String.class).invoke(gadget,
						entry.getKey().getPath(), homes, actualport);
			};
			startup.call();
			restarts.add(() -> "error".equals(gadget.getClass().getField("status").get(null)) ? startup.call() : null);
			String path = String.valueOf(gadget.getClass().getField("PATH").get(null));
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.setContextPath("/" + path);
			context.setClassLoader(loader);
			ServletHolder holder = new ServletHolder(gadget);
			holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
			context.addServlet(holder, "/*");
			contexts.addHandler(context);
			// managed by the started collection, so that stopping the host stops (destroys) every gadget
			contexts.manage(context);
			context.start();
			log.info("deployed " + gadget.getClass().getName() + " at http://127.0.0.1:" + actualport + "/" + path + "/");
		}
		Thread.currentThread().setContextClassLoader(GadgetHost.class.getClassLoader());
		return server;
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** target/classes of the module plus the jars in its target/classpath.txt; only javax.servlet is shared */
	private static ClassLoader classLoader(File module) throws Exception {
		List<URL> urls = new ArrayList<>();
		urls.add(new File(module, "target/classes").toURI().toURL());
		File classpath = new File(module, "target/classpath.txt");
		if (!classpath.isFile()) {
			throw new IllegalStateException(classpath + " missing: build the module first (mvn install)");
		}
		for (String entry : Files.readString(classpath.toPath(), StandardCharsets.UTF_8).trim().split(File.pathSeparator)) {
			if (!entry.isEmpty()) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		ClassLoader host = GadgetHost.class.getClassLoader();
		ClassLoader shared = new ClassLoader("gadget-shared", ClassLoader.getPlatformClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (name.startsWith("javax.servlet.")) {
					return host.loadClass(name);
				}
				throw new ClassNotFoundException(name);
			}
		};
		return new URLClassLoader("gadget:" + module.getName(), urls.toArray(new URL[0]), shared);
	}
}
