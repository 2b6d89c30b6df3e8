/*
 * Holds one matching rule together with the relation and target node label it refers to. The
 * constructor keeps rule, relation and targetnodelabel, and the getters return them as given.
 */
package de.melvinia.gadget;

public class Matching {
	
	private static final String TYPE_HARD = "hard";
	private static final String TYPE_FLEXIBLE = "flexible";
	
	private String rule = null;
	private String relation = null;
	private String targetnodelabel = null;

	public Matching(String rule, String relation, String targetnodelabel, String propertyname) {
		this.rule = rule;
		this.relation = relation;
		this.targetnodelabel = targetnodelabel;
	}

	public String getRule() {
		return rule;
	}
	public String getRelation() {
		return relation;
	}
	public String getTargetnodelabel() {
		return targetnodelabel;
	}
	
}
