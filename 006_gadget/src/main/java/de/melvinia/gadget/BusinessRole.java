/*
 * Holds one business role as a generated id and name, plus sets of assigned person ids and
 * sub-role ids, and renders it as text. Callers fill the sets through the add methods or by
 * mutating the sets returned by the getters, then read the role back through forPrompt or
 * toString. Equality and hashing use only the role id, so two roles built from the same counter
 * are equal whatever their members.
 */
package de.melvinia.gadget;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class BusinessRole
{

    private String roleid;
    private String name;
    private String generatedname;
    private String generatedrule;
    private HashSet<String> hsPersons;
    private HashSet<String> hsSubroles;

    public BusinessRole(int counter)
    {
        // The id is "br" plus the counter, for example counter 7 gives roleid "br7" and default
        // name "BusinessRole_br7".
        this.roleid = "br" + String.valueOf(counter);
        this.name = "BusinessRole_" + this.roleid;
        this.hsPersons = new HashSet<String>();
        this.hsSubroles = new HashSet<String>();
    }

    public String getId()
    {
        return this.roleid;
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getGeneratedName()
    {
        return this.generatedname;
    }

    public void setGeneratedName(String generatedname)
    {
        this.generatedname = generatedname;
    }

    public String getGeneratedRule()
    {
        return this.generatedrule;
    }

    public void setGeneratedRule(String generatedrule)
    {
        this.generatedrule = generatedrule;
    }

    /**
     * Returns the internal set itself, so changes made by the caller change this role.
     */
    public HashSet<String> getPersons()
    {
        return this.hsPersons;
    }

    public void addPerson(String personglobaluniqueid)
    {
        this.hsPersons.add(personglobaluniqueid);
    }

    public void addAllPersons(Set<String> sPersons)
    {
        this.hsPersons.addAll(sPersons);
    }

    public HashSet<String> getSubroles()
    {
        return this.hsSubroles;
    }

    public void addSubRole(String roleglobaluniqueid)
    {
        this.hsSubroles.add(roleglobaluniqueid);
    }

    public void addAllSubroles(Set<String> sSubroles)
    {
        this.hsSubroles.addAll(sSubroles);
    }

    /**
     * Any language value other than "de", compared ignoring case, falls through to the English
     * text; empty sets render as empty strings between the labels.
     */
    public String forPrompt(String language)
    {
        if (language.equalsIgnoreCase("de"))
        {
            return "Die Business Rolle mit dem Namen: " + this.name + " and roleid: " + this.roleid + " ist den Personen mit den folgenden globaluniqueids: " + this.hsPersons.stream().collect(Collectors.joining(",")) + " zugewiesen und hat Subrollen mit den folgenden roleids zugewiesen: " + this.hsSubroles.stream().collect(Collectors.joining(",")) + "; ";
        }
        else
        {
            return "The businessrole with name: " + this.name + " and roleid: " + this.roleid + " is assigned to persons with the following globaluniqueids: " + this.hsPersons.stream().collect(Collectors.joining(",")) + " and the subroles with the following roleids assigned to it: " + this.hsSubroles.stream().collect(Collectors.joining(",")) + "; ";
        }
    }

    /**
     * Compact pipe-separated form: id, name, persons, sub-roles, for example "br7 |
     * BusinessRole_br7 | p1,p2 | br3".
     */
    public String forPrompt()
    {
        return this.roleid + " | " + this.name + " | " + this.hsPersons.stream().collect(Collectors.joining(",")) + " | " + this.hsSubroles.stream().collect(Collectors.joining(","));
    }
    
    /**
     * Unlike forPrompt, this uses the generated name and appends the generated rule, so both print
     * as "null" until their setters have been called.
     */
    public String toString(String language)
    {
        if (language.equalsIgnoreCase("de"))
        {
            return "Die Business Rolle mit dem Namen: " + this.generatedname + " und roleid: " + this.roleid + " ist den Personen mit den folgenden globaluniqueids: " + this.hsPersons.stream().collect(Collectors.joining(",")) + " zugewiesen und hat Subrollen mit den folgenden roleids zugewiesen: " + this.hsSubroles.stream().collect(Collectors.joining(",")) + "; rule: " + this.generatedrule;
        }
        else
        {
            return "The businessrole with name: " + this.generatedname + " and roleid: " + this.roleid + " is assigned to persons with the following globaluniqueids: " + this.hsPersons.stream().collect(Collectors.joining(",")) + " and the subroles with the following roleids assigned to it: " + this.hsSubroles.stream().collect(Collectors.joining(",")) + "; rule: " + this.generatedrule;
        }

    }
    
    /**
     * Only roleid is compared, matching hashCode, so HashSet and HashMap treat roles with the same
     * id as one entry.
     */
    public boolean equals(Object object)
    {
        return (object instanceof BusinessRole && ((BusinessRole)object).getId().equals(this.roleid));
    }
    public int hashCode()
    {
        return roleid.hashCode();
    }
}
