/*
 * Carries the outcome of one database write as four plain strings: the kind of write, the affected
 * id, a SUCCESS or ERROR status and a statuscode naming the result. Callers either pass all four
 * to the constructor or start empty and fill it through the setters, as the insert methods in this
 * package do, then read it back through the getters and was... checks.
 */
package de.melvinia.gadget.datadefinitions;

/**
 * Generic information output for database INSERT/UPDATE/DELETE operations
 */
public class DBResponse {

    // ADD or MODIFY
    public String type;

    // inserted, modified or deleted object id
    public String id;

    // SUCCESS or ERROR
    public String status;

    // Predefined statuscode describing the result
    public String statuscode;


    // empty constructor for programmatically setting the attributes
    public DBResponse () {

    }

    public DBResponse (String type, String id, String status, String statuscode) {
        this.type = type;
        this.id = id;
        this.status = status;
        this.statuscode = statuscode;
    }

    public String getType () {
        return type;
    }

    public void setTypeADD() {
        this.type = "ADD";
    }

    /**
     * Compares case-insensitively, so "add" also counts; type must be set first, because a null
     * type makes this throw NullPointerException.
     */
    public Boolean wasADD () {
        if (this.type.equalsIgnoreCase("ADD")) {
            return true;
        }
        return false;
    }

    public void setTypeMODIFY() {
        this.type = "MODIFY";
    }

    public Boolean wasMODIFY () {
        if (this.type.equalsIgnoreCase("MODIFY")) {
            return true;
        }
        return false;
    }

    public String getId () {
        return id;
    }

    public void setId (String id) {
        this.id = id;
    }

    /**
     * Any casing of SUCCESS returns true, and a null status throws NullPointerException just as in
     * wasADD.
     */
    public Boolean wasSuccess () {
        if (this.status.equalsIgnoreCase("SUCCESS")) {
            return true;
        }
        return false;
    }

    public void setStatusSUCCESS() {
        this.status = "SUCCESS";
    }

    public void setStatusERROR() {
        this.status = "ERROR";
    }

    public String getStatuscode () {
        return statuscode;
    }

    public void setStatuscode (String statuscode) {
        this.statuscode = statuscode;
    }
}
