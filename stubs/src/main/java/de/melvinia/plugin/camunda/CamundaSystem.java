// Stands in for the Camunda plugin's CamundaSystem (a Camunda 7 server reached through its URL). Here the URL names a
// Camunda 7 engine (org.camunda.bpm:camunda-engine) run in this process on an H2 file database: one engine and one
// database per URL, so every gadget given the same URL works on the same processes. The database lies in the folder
// of the system property camunda.h2.dir (else env CAMUNDA_H2_DIR, else <java.io.tmpdir>/camunda-h2); H2 runs with
// AUTO_SERVER so the engines of several gadgets (own class loaders) share it.
package de.melvinia.plugin.camunda;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.impl.cfg.StandaloneProcessEngineConfiguration;

public class CamundaSystem {

	private static final Map<String, ProcessEngine> engines = new HashMap<>();

	private final String url;

	public CamundaSystem(String url) {
		this.url = url;
	}

	/** the engine behind the URL, started on first use */
	ProcessEngine engine() throws CamundaException {
		if (url == null || url.isBlank()) throw new CamundaException("ERROR_CAMUNDA_URL_MISSING");
		String key = url.trim().toLowerCase().replaceAll("/+$", "").replaceAll("[^a-z0-9]+", "_");
		synchronized (engines) {
			ProcessEngine engine = engines.get(key);
			if (engine != null) return engine;
			try {
				String dir = System.getProperty("camunda.h2.dir", System.getenv("CAMUNDA_H2_DIR"));
				if (dir == null || dir.isBlank()) dir = new File(System.getProperty("java.io.tmpdir"), "camunda-h2").getPath();
				File db = new File(dir, key);
				StandaloneProcessEngineConfiguration configuration = new StandaloneProcessEngineConfiguration();
				// the default of Camunda's own server distribution, so processes without a TTL deploy
				configuration.setHistoryTimeToLive("P180D");
				engine = configuration
						.setProcessEngineName("camunda_" + key)
						.setJdbcDriver("org.h2.Driver")
						.setJdbcUrl("jdbc:h2:file:" + db.getAbsolutePath() + ";AUTO_SERVER=TRUE")
						.setJdbcUsername("sa")
						.setJdbcPassword("")
						.setDatabaseSchemaUpdate(ProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE)
						.setJobExecutorActivate(false)
						.buildProcessEngine();
			} catch (Exception e) {
				throw new CamundaException("ERROR_CAMUNDA_ENGINE_START: " + url, e);
			}
			engines.put(key, engine);
			return engine;
		}
	}
}
