/*
 * Connects to the system database in its constructor through ProxyDataHandler.connect and keeps
 * the returned handle. isConnected, getSystemdb and destroy pass that same handle back to
 * ProxyDataHandler. The credentials stay in fields after connecting.
 */
package de.melvinia.gadget;

public class PortalDatabase {

	private Object systemdb = null;

	private String systemdbhost = null;
	private String systemdbport = null;
	private String systemdbuser = null;
	private String systemdbpassword = null;

	public PortalDatabase(String systemdbhost, String systemdbport, String systemdbuser,
			String systemdbpassword) {
		this.systemdbhost = systemdbhost;
		this.systemdbport = systemdbport;
		this.systemdbuser = systemdbuser;
		this.systemdbpassword = systemdbpassword;

		systemdb = ProxyDataHandler.connect(this.systemdbhost, this.systemdbport,
				this.systemdbuser, this.systemdbpassword);
	}

	public boolean isConnected() {
		return ProxyDataHandler.isConnected(systemdb);
	}

	public Object getSystemdb() {
		return systemdb;
	}

	public Boolean destroy() {
		return ProxyDataHandler.destroy(systemdb);
	}

}
