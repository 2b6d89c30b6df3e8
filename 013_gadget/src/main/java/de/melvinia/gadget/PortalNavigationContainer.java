/*
 * Holds one navigation container's id and name, built either from plain values or from an XML
 * element, and turns them back into XML. It keeps the request and session it was created with, so
 * that hasSubPage can forward them to ProxyDataHandler together with the static Portal.portalid.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

public class PortalNavigationContainer {
    String            navigationcontainerid;
    String            name;
    GadgetRequest   gdRequest = null;
    GadgetSession   gdSession = null;

    public PortalNavigationContainer( GadgetRequest gdRequest, GadgetSession gdSession, String navigationcontainerid, String name ) {
        super( );
        
        this.gdRequest = gdRequest;
        this.gdSession = gdSession;
        this.navigationcontainerid  = navigationcontainerid;
        this.name                   = name;
    }

    /**
     * Reads the navigationcontainerid and name elements that getXML writes, so the two round-trip.
     */
    public PortalNavigationContainer( final GadgetRequest gdRequest, final GadgetSession gdSession, final XML xml ) {
        super( );
        
        this.gdRequest = gdRequest;
        this.gdSession = gdSession;
        this.navigationcontainerid  = xml.getValue( "navigationcontainerid" );
        this.name                   = xml.getValue( "name" );
    }

    public XML getXML( ) {
        XML xml = new XML( "navigationcontainer" );
        xml.appendNode( "navigationcontainerid", navigationcontainerid );
        xml.appendNode( "name", name );
        
        return xml;
    }

    public String getNavigationcontainerid() {
        return navigationcontainerid;
    }
    
    public boolean hasSubPage( String pageid ) {
        // Uses the shared static Portal.portalid, not a portal id stored on this object.
        return (ProxyDataHandler.hasSubPage( gdRequest, gdSession, Portal.portalid, navigationcontainerid, pageid ));
    }
}
