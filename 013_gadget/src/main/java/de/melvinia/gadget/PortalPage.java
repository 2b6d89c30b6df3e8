/*
 * Describes one portal page: its id, name, request file, render stylesheet, and the authorizations
 * and authentications a visitor must have. A page built from XML fills those two lists from
 * semicolon-separated ids, resolving known ids to the shared objects on Portal.gdSecurity.
 * isProtected then reports whether either list has entries, and isCurrentPage matches a requested
 * path against the page's request file.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;

public class PortalPage {
  String pageid;
  String name;
  String requestfilename;
  String renderstylesheet;

  private ArrayList<Authorization> requiredauthorizations = null;
  private ArrayList<Authentication> requiredauthentications = null;

  /**
   * renderstylesheet stays null until setRenderstylesheet is called, and both requirement lists
   * start empty.
   */
  public PortalPage( String pageid, String name, String requestfilename ) {
    super();

    this.requiredauthorizations = new ArrayList<Authorization>();
    this.requiredauthentications = new ArrayList<Authentication>();

    this.pageid = pageid;
    this.name = name;
    this.requestfilename = requestfilename;
  }

  /**
   * Both required lists are split on ';'. A missing element makes split fail on null. An empty
   * value adds no entry, since empty ids are skipped.
   */
  public PortalPage( final XML xml ) {
    super();

    this.requiredauthorizations = new ArrayList<Authorization>();
    this.requiredauthentications = new ArrayList<Authentication>();

    this.pageid = xml.getValue( "pageid" );
    this.name = xml.getValue( "name" );
    this.requestfilename = xml.getValue( "requestfilename" );
    this.renderstylesheet = xml.getValue( "renderstylesheet" );

    // For a value such as "authenticated;;admin", split yields three pieces; the empty middle
    // piece is skipped, so two authorizations are added.
    final String requiredauthorizations = xml.getValue( "requiredauthorizations" );
    for ( final String s : requiredauthorizations.split( ";" ) ) {
      if ( !s.isEmpty() ) addRequiredAuthorizationById( s );
    }

    final String requiredauthentications = xml.getValue( "requiredauthentications" );
    for ( final String s : requiredauthentications.split( ";" ) ) {
      if ( !s.isEmpty() ) addRequiredAuthenticationById( s );
    }
  }

  public void setRenderstylesheet( final String renderstylesheet ) {
    this.renderstylesheet = renderstylesheet;
  }

  public String getRenderstylesheet() {
    return renderstylesheet;
  }

  public String getPageid() {
    return pageid;
  }

  public String getRequestfilename() {
    return requestfilename;
  }

  /**
   * Writes only name and requestfilename; pageid, renderstylesheet and the requirement lists are
   * left out, so this output does not carry everything the XML constructor reads.
   */
  public XML getXML() {
    final XML xml = new XML( "page" );
    xml.appendNode( "name", name );
    xml.appendNode( "requestfilename", requestfilename );

    return xml;
  }

  public void addRequiredAuthorization( final Authorization requiredauthorization ) {
    requiredauthorizations.add( requiredauthorization );
  }

  /**
   * The two known ids reuse the shared instances from Portal.gdSecurity, so every page requiring
   * "authenticated" holds the same object; any other id, for example "admin", gets a fresh
   * Authorization. A null id makes the string switch throw NullPointerException.
   */
  public void addRequiredAuthorizationById( final String authorizationid ) {
    Authorization authorization = null;
    switch ( authorizationid ) {
      case "authenticated":
        authorization = Portal.gdSecurity.authorization_AUTHENTICATED;
      break;

      case "validated_host":
        authorization = Portal.gdSecurity.authorization_VALIDATED_HOST;
      break;

      default:
        authorization = new Authorization( authorizationid );
      break;

    }
    requiredauthorizations.add( authorization );
  }

  public Boolean isProtected() {

    // A page counts as protected as soon as either list holds one entry, and null entries count
    // too.
    if ( requiredauthorizations.size() <= 0 && requiredauthentications.size() <= 0 ) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Returns the page's own list, not a copy, so adding to it changes this page's requirements.
   */
  public ArrayList<Authorization> getRequiredAuthorizations() {
    return requiredauthorizations;
  }

  public void addRequiredAuthentication( final Authentication requiredauthentication ) {
    requiredauthentications.add( requiredauthentication );
  }

  /**
   * An unknown id such as "DIGEST" falls to default and adds null, so callers reading
   * getRequiredAuthentications can receive null entries.
   */
  public void addRequiredAuthenticationById( final String authenticationid ) {
    Authentication authentication = null;
    switch ( authenticationid ) {
      case "FORM":
        authentication = Portal.gdSecurity.authentication_FORM;
      break;

      case "BASIC":
        authentication = Portal.gdSecurity.authentication_BASIC;
      break;

      case "HOST":
        authentication = Portal.gdSecurity.authentication_HOST;
      break;

      default:
        authentication = null;
      break;

    }
    requiredauthentications.add( authentication );
  }

  public ArrayList<Authentication> getRequiredAuthentications() {
    return requiredauthentications;
  }

  public boolean isCurrentPage( final String page ) {

    // This is a suffix match: with requestfilename "/portal/home.html", both "home.html" and
    // "/portal/home.html" return true.
    if ( requestfilename.endsWith( page ) ) return true;

    return false;
  }

}
