/*
 * Value object describing a role on one system as a role id, two names and sets of permission and
 * person global unique ids, with text renderings of it. The constructor builds the id from the
 * system id and a counter, and that id alone defines equality and hash code, so a set of
 * SystemRole objects keeps one entry per id. The rendering methods join the sets with commas in
 * HashSet iteration order, which is not fixed.
 */
package de.melvinia.gadget;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class SystemRole {
    
    private String name;
    private String generatedname;
    private String roleid;
    private String systemid;
    private HashSet<String> hsPermissions;
    private HashSet<String> hsPersons;
    
    
    public SystemRole(String systemid, int counter) {
        this.systemid = systemid;
        // Example: systemid "S1" and counter 3 give roleid "S1sr3" and name "SystemRole_S1_3".
        // roleid is set only here, which keeps hashCode stable while the object sits in a hash
        // set.
        this.roleid = this.systemid + "sr" + String.valueOf(counter);
        this.name = "SystemRole_" + this.systemid + "_" + counter;
        this.hsPermissions = new HashSet<String>();
        this.hsPersons = new HashSet<String>();
    }
    
    @Override
    public boolean equals(final Object object) {
      // Two roles with the same id are equal even when their names, permissions or persons differ.
      return object instanceof SystemRole && ((SystemRole) object).getId().contentEquals(this.roleid);
    }

    @Override
    public int hashCode() {
      return this.roleid.hashCode();
    }

    public String getId() {
        return this.roleid;
    }

    public String getSystemid() {
        return this.systemid;
    }

    public void addPermission(String securityobjectglobaluniqueid) {
        this.hsPermissions.add(securityobjectglobaluniqueid);
    }

    public void addAllPermissions(final Set<String> sPermissions) {
        this.hsPermissions.addAll(sPermissions);
    }

    public void addPerson(String personglobaluniqueid) {
        this.hsPersons.add(personglobaluniqueid);
    }

    public void addAllPersons(final Set<String> sPersons) {
        this.hsPersons.addAll(sPersons);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {		
        this.name = name;
    }

    /**
     * Stays null until setGeneratedName is called; the renderings that use it then show the word
     * null.
     */
    public String getGeneratedName() {
        return this.generatedname;
    }

    public void setGeneratedName(String generatedname) {		
        this.generatedname = generatedname;
    }

    /**
     * Returns the internal set itself, so changes made through it alter this role.
     */
    public HashSet<String> getPersons() {
        return this.hsPersons;
    }
    
    public HashSet<String> getPermissions() {
        return this.hsPermissions;
    }

    /**
     * Any language other than "de", ignoring case, gets the English text. This form uses name,
     * while asString uses generatedname.
     */
    public String forPrompt(String language) {
        /*
        DE: Die Rolle mit dem namen: [Gruppenname] und der roleid: [rollenid] beinhaltet die Berechtigungen mit den folgenden globaluniqueids: [berechtigungsid1], [berechtigungsid2], [berechtigungsid3] und die Personen mit den folgenden globaluniqueids haben diese Rolle zugewiesen: [personenid1], [personenid2], [personenid3], [...]; 
        EN: The role with name: [groupname] and roleid: [roleid] includes the permissions with the following globaluniqueids: [permissionids1], [permissionids2], [permissionids3] and the persons with the following globaluniqueids have this role assigment: [personids1], [personids2], [personids3], [...]; 
        */
        if (language.equalsIgnoreCase("de")) {
            return "Die Rolle mit dem namen: " + this.name + " und der roleid: " + this.roleid + " beinhaltet die Berechtigungen mit den folgenden globaluniqueids: " + this.hsPermissions.stream().collect(Collectors.joining(",")) + " und die Personen mit den folgenden globaluniqueids haben diese Rolle zugewiesen: " + this.hsPersons.stream().collect(Collectors.joining(",")) + "; ";
        } else {
            return "The role with name: " + this.name + " and roleid: " + this.roleid + " includes the permissions with the following globaluniqueids: " + this.hsPermissions.stream().collect(Collectors.joining(",")) + " and the persons with the following globaluniqueids have this role assigment: " + this.hsPersons.stream().collect(Collectors.joining(",")) + "; ";
        }
    }

    /**
     * Example: "S1sr3 | null" before a generated name has been set.
     */
    public String forPrompt() {
        return this.roleid + " | " + this.generatedname;
    }

    /**
     * Person ids come before permission ids here, the reverse of the sentence forms.
     */
    public String forPromptDetails() {
        return this.roleid + " | " + this.name + " | " + this.hsPersons.stream().collect(Collectors.joining(",")) + " | " + this.hsPermissions.stream().collect(Collectors.joining(","));
    }

    /**
     * Same sentence pattern as forPrompt(language), but built with generatedname instead of name.
     */
    public String asString(String language) {
        if (language.equalsIgnoreCase("de")) {
            return "Die Rolle mit dem namen: " + this.generatedname + " und der roleid: " + this.roleid + " beinhaltet die Berechtigungen mit den folgenden globaluniqueids: " + this.hsPermissions.stream().collect(Collectors.joining(",")) + " und die Personen mit den folgenden globaluniqueids haben die Rolle zugewiesen: " + this.hsPersons.stream().collect(Collectors.joining(",")) + "; ";
        } else {
            return "The role with name: " + this.generatedname + " and roleid: " + this.roleid + " includes the permissions with the following globaluniqueids: " + this.hsPermissions.stream().collect(Collectors.joining(",")) + " and the persons with the following globaluniqueids have this role assigment: " + this.hsPersons.stream().collect(Collectors.joining(",")) + "; ";
        }
    }
}
