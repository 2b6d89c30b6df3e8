// Stands in for the graph plugin's ActionInitiatorObject: the person or system that initiated a
// change (unique id, name, the property holding the unique id, object type).
package de.melvinia.plugin.neo4j.actionobject;

import java.util.HashMap;
import java.util.Map;

public class ActionInitiatorObject extends ActionObject {

	private final String uniqueid;
	private final String name;
	private final String uniqueidpropertyname;
	private final String objecttype;

	public ActionInitiatorObject(String uniqueid, String name, String uniqueidpropertyname, String objecttype) {
		this.uniqueid = uniqueid;
		this.name = name;
		this.uniqueidpropertyname = uniqueidpropertyname;
		this.objecttype = objecttype;
	}

	public String getUniqueid() {
		return uniqueid;
	}

	public String getName() {
		return name;
	}

	public String getUniqueidpropertyname() {
		return uniqueidpropertyname;
	}

	public String getObjecttype() {
		return objecttype;
	}

	@Override
	public String getType() {
		return "actioninitiator";
	}

	@Override
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("actioninitiatoruniqueid", uniqueid);
		map.put("actioninitiatorname", name);
		map.put("actioninitiatoruniqueidpropertyname", uniqueidpropertyname);
		map.put("actioninitiatorobjecttype", objecttype);
		return map;
	}
}
