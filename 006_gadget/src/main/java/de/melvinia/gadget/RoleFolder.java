/*
 * Holds a role folder: an id made of "rf" and a counter, a name that can be changed, and two id
 * sets for subfolders and roles. Equality and hashing use only the id, so two folders built with
 * the same counter are equal whatever their names or contents.
 */
package de.melvinia.gadget;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class RoleFolder {

	private String rolefolderid; // zb rf1
	private String name;
	private HashSet<String> hsSubrolefolder;
	private HashSet<String> hsRoles;
	
	public RoleFolder(String name, int counter) {
		rolefolderid = "rf" + String.valueOf(counter);
		this.name = name;
		this.hsSubrolefolder = new HashSet<String>();
		this.hsRoles = new HashSet<String>();
	}
		
	
	public String getId() {
		return rolefolderid;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the field itself, so changes made through it change this folder.
	 */
	public HashSet<String> getSubrolefolder(){
		return hsSubrolefolder;
	}
	
	public void addSubRolefolder(String rolefolderglobaluniqueid){
		hsSubrolefolder.add(rolefolderglobaluniqueid);
	}
	
	public void addAllSubrolefolder(Set<String> sSubrolefolder){
		hsSubrolefolder.addAll(sSubrolefolder);
	}
	
	public HashSet<String> getRoles(){
		return hsRoles;
	}
	
	/**
	 * The argument goes into the role id set, whatever the parameter is named.
	 */
	public void addRole(String rolefolderid) {
		hsRoles.add(rolefolderid);
	}
	
	public void addAllRoles(Set<String> sRoles) {
		hsRoles.addAll(sRoles);
	}
	
	
	/**
	 * An overload, not Object.toString. "de" in any case selects German text and anything else
	 * gives English; a null language throws. The ids appear in HashSet iteration order.
	 */
	public String toString(String language){
		
		if(language.equalsIgnoreCase("de")){
			return "Der RoleFolder mit dem Namen: " + name 
					+ " und der rolefolderid: " + rolefolderid 
					+ " sind Folder mit den : " 
					+ this.hsSubrolefolder.stream().collect (Collectors.joining(",")) + " zugewiesen"
							+ " und hat Rollen mit den folgenden ids zugewiesen: "
							+ this.hsRoles.stream().collect(Collectors.joining(",")) + "; ";
			
		}
		else{
			return "The rolefolder with name: " + name 
					+ " and rolefolderid + " + rolefolderid
					+ " are folders with : " 
					+ this.hsSubrolefolder.stream().collect (Collectors.joining(",")) + " assigned"
							+ " and the roles with the following ids assigned to it: "
							+ this.hsRoles.stream().collect(Collectors.joining(",")) + "; ";
		}
		
	}
		

	@Override
	public boolean equals(Object object) {
 		
		return (object instanceof RoleFolder) 
					&& ((RoleFolder)object).getId().equals(this.rolefolderid);
	}
	
	@Override
	public int hashCode(){
		return this.rolefolderid.hashCode();
	}
	
}
