// Stands in for the AI plugin (a language model behind a provider). No model is reachable here, so simpleModelCall
// answers from the prompt itself: for every row of a "a | b | ..." table in the prompt (header rows, the first row
// after a "## " title, skipped) it answers "b=b" with blanks removed from the key, i.e. the row's second column (a
// role's name) is kept, found under itself, as the naming callers look it up; it generates no rules (nothing is
// answered under a role's id). The callers read "key=value" lines.
package de.melvinia.plugin.ai;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AI {

	private static final Logger log = LogManager.getLogger(AI.class);

	private final String providername;

	public AI(String providername, String apikey) {
		this.providername = providername;
	}

	public String simpleModelCall(String prompt) {
		log.info("AI()...answering without a model for provider {}", providername);
		StringBuilder answer = new StringBuilder();
		boolean header = false;
		for (String line : prompt.split("\\R")) {
			if (line.startsWith("## ")) {
				header = true;
				continue;
			}
			if (!line.contains("|")) continue;
			if (header) {
				header = false;
				continue;
			}
			String[] cells = line.split("\\|");
			if (cells.length < 2) continue;
			String value = cells[1].strip();
			if (!value.isEmpty()) answer.append(value.replaceAll("\\s+", "")).append('=').append(value).append('\n');
		}
		return answer.toString();
	}
}
