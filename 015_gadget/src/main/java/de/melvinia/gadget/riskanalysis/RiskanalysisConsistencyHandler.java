package de.melvinia.gadget.riskanalysis;

import de.melvinia.gadget.Gadget;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.neo4j.Graph;
import de.melvinia.plugin.neo4j.exception.GraphException;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.neo4j.driver.Record;

/**
 * Scheduled task that recomputes stored criticality and riskscore values and corrects any that
 * have drifted, in a fixed order of stages.
 */
public class RiskanalysisConsistencyHandler extends Task {

	/********************************************************
	 * Variables
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	
	// Page size for streaming updates (avoids OOM on large datasets)
	private static final int PAGE_SIZE = 5000;

	// If mismatches exceed this, warn
	private static final int MAX_EXPECTED_MISMATCHES = 500;

	private DACSession dacsession = null;
	// the DACscheduler ID
	private String schedulerid = null;
	
	public String getSchedulerid() {
		return schedulerid;
	}

	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return true;
	}


	/********************************************************
	 * Constructors
	 */
	public RiskanalysisConsistencyHandler(DACSession dacsession) throws Exception {
		this.dacsession = dacsession;
	}
	
	private interface PageProcessor {
		void process(Set<String> pageGUIDs);
	}

	/**
	 * Accumulates per-page correction results while keeping only a bounded sample.
	 * Storing and logging all corrections would defeat the streaming memory bounds,
	 * so callers pass each page's results to {@link #addCriticalityCorrections} or
	 * {@link #addRiskscoreCorrections}, which update {@link #count} with the full
	 * size but only retain up to {@link #MAX_LOGGED_DETAILS} entries for diagnostics.
	 *
	 * @see #forEachEntityPage where pages are streamed and corrections are
	 * fed into CorrectionLog instances before the page is discarded.
	 */
	private static class CorrectionLog {
		/** Maximum sample entries logged in diagnostic output (rest only counted). */
		private static final int MAX_LOGGED_DETAILS = 50;
		
		/** Total number of mismatches found across all pages (full count). */
		private int count = 0;
		/** Bounded sample for logging (max 50 entries). */
		private final List<String> sample = new ArrayList<>(MAX_LOGGED_DETAILS);

		/**
		 * Adds criticality corrections from a page, keeping only up to MAX_LOGGED_DETAILS in the sample.
		 * Count is updated with the full correction size.
		 */
		void addCriticalityCorrections(List<Map<String, Object>> corrections, String idKey) {
			// count takes the full page size even when the sample is already full, so the totals
			// logged stay exact.
			count += corrections.size();
			for (Map<String, Object> c : corrections) {
				if (sample.size() >= MAX_LOGGED_DETAILS) {
					break;
				}
				sample.add(c.get(idKey) + " (stored=" + c.get("oldCriticality") + ", expected=" + c.get("newCriticality") + ")");
			}
		}

		/**
		 * Adds riskscore corrections from a page, keeping only up to MAX_LOGGED_DETAILS in the sample.
		 * Count is updated with the full correction size.
		 */
		void addRiskscoreCorrections(Set<String> changedGUIDs) {
			count += changedGUIDs.size();
			// Add only up to the limit to avoid unbounded growth
			for (String guid : changedGUIDs) {
				if (sample.size() >= MAX_LOGGED_DETAILS) break;
				sample.add(guid);
			}
		}
	}

	/********************************************************
	 * Interface Methods (Task)
	 */
	@Override
	public void execute(TaskExecutionContext taskexecutioncontext) throws RuntimeException {

		log.info("run()...Running RiskanalysisConsistencyHandler (checks and corrects Criticality/Riskscore drift).");

		try {
			Graph database = dacsession.dacconnection().dacsystemdb().db();

			// Stage 1 - stream SecurityObjects page by page,
			// so only one page is buffered in memory at a time
			CorrectionLog soLog = new CorrectionLog();
			Set<String> roleGUIDsFromSOCascade = new HashSet<>();
			forEachEntityPage(database, "SecurityObject", pageGUIDs -> {
				CriticalityHelper.CriticalityChangeResult r = CriticalityHelper.recomputeSecurityObjectCriticality(database, pageGUIDs);
				soLog.addCriticalityCorrections(r.changedSecurityObjects, "soGUID");
				roleGUIDsFromSOCascade.addAll(r.roleGUIDs);
			});
			logAndWarn("SecurityObject.criticality", soLog);

			// Propagate cascade-affected roles upward
			CriticalityHelper.propagateRoleCriticalityUpward(database, roleGUIDsFromSOCascade);

			// Stage 2 - stream Accounts: criticality then riskscore per page,
			// so only one page is buffered in memory at a time
			CorrectionLog accountCriticalityLog = new CorrectionLog();
			// Criticality is corrected before riskscore for each account page, so the riskscore is
			// computed from the corrected criticality.
			CorrectionLog accountRiskscoreLog = new CorrectionLog();
			forEachEntityPage(database, "Account", pageGUIDs -> {
				accountCriticalityLog.addCriticalityCorrections(CriticalityHelper.recomputeAccountCriticalityDirect(database, pageGUIDs), "globaluniqueid");
				accountRiskscoreLog.addRiskscoreCorrections(RiskscoreHelper.updateAccountRiskscore(database, pageGUIDs));
			});
			logAndWarn("Account.criticality", accountCriticalityLog);
			logAndWarn("Account.riskscore", accountRiskscoreLog);

			// Stage 3 - stream Roles page by page, propagate upward,
			// so only one page is buffered in memory at a time
			CorrectionLog roleCriticalityLog = new CorrectionLog();
			Set<String> independentlyChangedRoleGUIDs = new HashSet<>();
			forEachEntityPage(database, "Role", pageGUIDs -> {
				List<Map<String, Object>> changed = CriticalityHelper.recomputeRoleCriticalityDirect(database, pageGUIDs);
				roleCriticalityLog.addCriticalityCorrections(changed, "globaluniqueid");
				for (Map<String, Object> c : changed) {
					independentlyChangedRoleGUIDs.add((String) c.get("globaluniqueid"));
				}
			});
			logAndWarn("Role.criticality", roleCriticalityLog);
			// Runs once after all role pages, so every directly changed role is propagated in a
			// single call.
			CriticalityHelper.propagateRoleCriticalityUpward(database, independentlyChangedRoleGUIDs);

			// Stage 4 - stream Persons: riskscore per page,
			// so only one page is buffered in memory at a time
			CorrectionLog personRiskscoreLog = new CorrectionLog();
			// Persons come last so their riskscores build on the account and role values corrected
			// in the earlier stages.
			forEachEntityPage(database, "Person", pageGUIDs -> personRiskscoreLog.addRiskscoreCorrections(RiskscoreHelper.updatePersonRiskscore(database, pageGUIDs)));
			logAndWarn("Person.riskscore", personRiskscoreLog);

		} catch (Exception e) {
			log.error("run()...error while running RiskanalysisConsistencyHandler", e);
		}
	}

	/********************************************************
	 * Private Methods
	 */
	private void forEachEntityPage(Graph database, String label, PageProcessor processor) {
		// Empty string sorts before every non-empty id, so the first page starts at the smallest
		// globaluniqueid.
		String lastId = "";
		
		try {
			while (true) {
				Map<String, Object> params = new HashMap<>();
				params.put("lastId", lastId);
				params.put("pageSize", PAGE_SIZE);
				
				// Keyset paging on globaluniqueid: each page takes ids strictly greater than the
				// last one seen, in order, so no id is read twice even while earlier pages are
				// being updated.
				String statement =
					"MATCH (n:" + label + ") " +
					"WHERE n.globaluniqueid > $lastId " +
					"WITH n.globaluniqueid AS id ORDER BY id LIMIT $pageSize " +
					"RETURN id";
				
				List<Record> rows = database.execute(statement, params);
				if (rows.isEmpty()) break;
				
				Set<String> pageGUIDs = new HashSet<>();
				for (Record row : rows) {
					String id = row.get("id").asString();
					pageGUIDs.add(id);
					// Rows come back in ascending order, so the last row holds the highest id and
					// becomes the start of the next page.
					lastId = id;
				}
				
				// Process current page immediately
				processor.process(pageGUIDs);
				
				// If fewer records than page size, we reached the end
				if (rows.size() < PAGE_SIZE) break;
			}
		} catch (GraphException e) {
			// A graph error ends only this label's stage; the stages that follow still run.
			log.error("forEachEntityPage()...error paging {} after globaluniqueid '{}' - stopping this stage early, remaining entities are skipped until the next run", label, lastId, e);
		}
	}

	private void logAndWarn(String levelName, CorrectionLog corrections) {
		// When more corrections were found than sampled, the log states how many of the total are
		// shown, for example 50 of 1200.
		if (corrections.count > corrections.sample.size()) {
			log.info("RiskanalysisConsistencyHandler...{}...{} mismatches found and corrected (showing first {} of {}): {}",
					levelName, corrections.count, corrections.sample.size(), corrections.count, corrections.sample);
		} else {
			log.info("RiskanalysisConsistencyHandler...{}...{} mismatches found and corrected: {}", levelName, corrections.count, corrections.sample);
		}
		// Reaching this limit only adds a warning; the corrections have already been written.
		if (corrections.count > MAX_EXPECTED_MISMATCHES) {
			log.warn("RiskanalysisConsistencyHandler...{}...{} mismatches have been corrected. This may be due to a bug in the Event System, check if all Streams are running.", levelName, corrections.count);
		}
	}
}
