/*
 * Holds a portal user's id, name, password, surname, given name and granted authorizations. A user
 * is built either from plain values or from an XML element, whose stored password is decrypted
 * with the configured key. isValid treats the user as usable whenever a userid is present.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortalUser {

  private static Logger log = LogManager.getLogger( Gadget.NAME );

  String userid;
  String username;
  String userpassword;
  String surname;
  String givenname;

  private ArrayList<Authorization> grantedauthorizations = null;

  /**
   * surname and givenname stay null for users built this way, and the granted list starts empty.
   */
  public PortalUser( final String userid, final String username, final String userpassword ) {
    super();

    this.grantedauthorizations = new ArrayList<Authorization>();

    this.userid = userid;
    this.username = username;
    this.userpassword = userpassword;
  }

  public PortalUser( final XML xml ) {
    super();

    this.grantedauthorizations = new ArrayList<Authorization>();

    this.userid = xml.getValue( "userid" );
    this.username = xml.getValue( "username" );
    // Decryption uses the config parameter "decryptionhash". If it throws, the failure is only
    // logged at debug level, userpassword stays null, and the rest of the user is still read.
    final String encryptedpassword = xml.getValue( "userpassword" );
    try {
      this.userpassword = Encryption.decrypt( encryptedpassword, Portal.gdConfig.getParameter( "decryptionhash" ) );
    }
    catch ( final Exception e ) {
      log.debug( "...PortalUser... problem decryption password." );
    }
    this.surname = xml.getValue( "surname" );
    this.givenname = xml.getValue( "givenname" );

    final String grantedauthorizations = xml.getValue( "grantedauthorizations" );
    // A null or empty value gives no authorizations. Unlike PortalPage, empty segments are kept:
    // "a;;b" yields three Authorizations, the middle one with an empty id, while a trailing ";"
    // adds nothing because split drops trailing empty strings.
    if ( grantedauthorizations != null && !grantedauthorizations.equalsIgnoreCase( "" ) ) for ( final String s : grantedauthorizations.split( ";" ) ) {
      this.grantedauthorizations.add( new Authorization( s ) );
    }

  }

  public String getUserid() {
    return userid;
  }

  public String getUsername() {
    return username;
  }

  public String getUserpassword() {
    return userpassword;
  }

  public String getSurname() {
    return surname;
  }

  public String getGivenname() {
    return givenname;
  }

  public ArrayList<Authorization> getGrantedAuthorizations() {
    return grantedauthorizations;
  }

  /**
   * Only userid is checked, so a user whose password failed to decrypt still counts as valid.
   */
  public Boolean isValid() {

    if ( userid != null ) {
      return true;
    }
    else {
      return false;
    }
  }

}
