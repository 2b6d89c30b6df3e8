package de.melvinia.gadget;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

public class DataHelper
{

  /**
   * Builds an XPath string literal for the given value.
   */
  private static String xpathLiteral(String value)
  {
    if (!value.contains("'"))
      return "'" + value + "'";
    if (!value.contains("\""))
      return "\"" + value + "\"";
    StringBuilder sb = new StringBuilder("concat(");
    String[] parts = value.split("'", -1);
    for (int i = 0; i < parts.length; i++)
    {
      if (i > 0)
        sb.append(", \"'\", ");
      sb.append("'").append(parts[i]).append("'");
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Filter for remaining applications of a functional area.
   *
   *
   */
  public static XML filterRemainingApplicationsForFunctionalarea(String functionalareaid, String name, String addedApps, String existingApps, String showall)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (app:Application) ";

    if (name != null && !name.equals(""))
      where_clause = " WHERE tolower(app.name) contains " + queryParameters.addParameter("name", name, "app") + "\r\n";

    if (addedApps != null && !addedApps.equals(""))
    {
      String appCollection = "";
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }

      String whereAddedApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereAddedApps;
    }

    if (existingApps != null && !existingApps.equals(""))
    {
      String appCollection = "";
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + systemid + "'";
      }

      String whereExistingApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereExistingApps;
    }

    statement += where_clause + "RETURN app.systemid as systemid, app.name as name ORDER BY name";

    if (showall == null || !showall.equalsIgnoreCase("true"))
      statement += " limit 10";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "applications", "application", queryParameters.getQueryParameters());
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Count of remaining applications of a functional area.
   *
   *
   */
  public static XML filterRemainingApplicationsForFunctionalareaCount(String functionalareaid, String addedApps, String existingApps)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (app:Application) ";

    if (addedApps != null && !addedApps.equals(""))
    {
      String appCollection = "";
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }

      String whereAddedApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereAddedApps;
    }

    if (existingApps != null && !existingApps.equals(""))
    {
      String appCollection = "";
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + systemid + "'";
      }

      String whereExistingApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereExistingApps;
    }

    statement += where_clause + "RETURN count(app) as applicationcount";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "applicationcounts", "applicationcount", queryParameters.getQueryParameters()).getFirstChild();
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Count of remaining applications of a functional area, filtered by name.
   *
   *
   */
  public static XML filterRemainingApplicationsForFunctionalareaCount(String functionalareaid, String name, String addedApps, String existingApps)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (app:Application) ";

    if (name != null && !name.equals(""))
      where_clause = " WHERE tolower(app.name) contains " + queryParameters.addParameter("name", name, "app") + "\r\n";

    if (addedApps != null && !addedApps.equals(""))
    {
      String appCollection = "";
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }

      String whereAddedApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereAddedApps;
    }

    if (existingApps != null && !existingApps.equals(""))
    {
      String appCollection = "";
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + systemid + "'";
      }

      String whereExistingApps = "NOT (app.systemid IN [" + appCollection + "]) ";

      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += whereExistingApps;
    }

    statement += where_clause + "RETURN count(app) as applicationcountfilter";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "applicationcounts", "applicationcount", queryParameters.getQueryParameters()).getFirstChild();
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Filter for permissions of a functional area.
   *
   *
   */
  public static XML filterPermissionsForFunctionalarea(String functionalareaid, String name, String application, String addedPermissions, String showall)
  {
    QueryParameters queryParameters = new QueryParameters();

    XML xml = new XML("permissionCollection");
    String statement;

    if (functionalareaid != null && !functionalareaid.isEmpty())
    {
      // Permissions assigned to the functional area, without the deleted or edited ones
      statement = "MATCH (d:Functionalarea{functionalareaid:" + queryParameters.addParameter("functionalareaid", functionalareaid, "d") + "})<-[r:ASSIGNED_TO]-(so:SecurityObject)"
              + "<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n";

      if (addedPermissions != null && !addedPermissions.isEmpty())
      {
        String whereClause = "";

        String[] permissions = addedPermissions.split(";");
        for (String s : permissions)
        {
          // Fields used: uniqueid (0), operation (3), application systemid (4)
          String[] permission = s.split(",");

          String operation = permission[3];
          String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
          String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

          if (operation != null && (operation.equalsIgnoreCase("delete") || operation.equalsIgnoreCase("edit")))
          {
            whereClause += (whereClause.equals("")) ? "WHERE " : " AND ";
            whereClause += "NOT (so.uniqueid = '" + uniqueid + "' AND app.systemid = '" + systemid + "') ";
          }
        }
        statement += whereClause;
      }
      statement += "RETURN so.uniqueid as uniqueid, so.name as name, app.systemid as application_systemid, app.name as application_systemname ORDER BY name";

      try
      {
        xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters()));
      }
      catch (GraphException e)
      {
        e.printStackTrace();
      }
    }

    // Get the added permissions that are not deleted
    if (addedPermissions != null && !addedPermissions.isEmpty())
    {
      boolean onlydelete = true;
      String whereClause = "";

      String[] permissions = addedPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), operation (3), application systemid (4)
        String[] permission = s.split(",");

        String operation = permission[3];
        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          onlydelete = false;
          whereClause += (whereClause.equals("")) ? "WHERE " : " OR ";
          whereClause += "(app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
        }
      }

      if (!onlydelete)
      {
        statement = "MATCH (so:SecurityObject)"
                + "<-[:OWNS_SECURITYOBJECT]-(app:Application) \r\n"
                + whereClause
                + "RETURN so.uniqueid as uniqueid, so.name as name, app.systemid as application_systemid, app.name as application_systemname ORDER BY name";
        try
        {
          xml.appendXML(Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters()));
        }
        catch (GraphException e)
        {
          e.printStackTrace();
        }
      }
    }

    String xpathFilter = "contains(lower-case(name), " + xpathLiteral(String.valueOf(name)) + ")";

    if (application != null && !application.isEmpty())
      xpathFilter += " and contains(lower-case(application_systemname), " + xpathLiteral(application) + ")";

    // Get the total permission count
    long countTotal = xml.countNodesByXpath("//permissions/permission");

    // Get the filtered permission count
    long countFilter = xml.countNodesByXpath("//permissions/permission[" + xpathFilter + "]");
    String limitPredicate = (showall != null && showall.equalsIgnoreCase("true")) ? "" : "[position() <= 10]";

    if (countFilter == 0)
    {
      XML xmlFiltered = new XML("permissions");
      xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
      xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));

      return xmlFiltered;
    }
    else
    {
      XML xmlFiltered = xml.findNodes("//permissions/permission[" + xpathFilter + "]" + limitPredicate, "permissions");

      xmlFiltered.appendNode("permissioncount", Long.toString(countTotal));
      xmlFiltered.appendNode("permissioncountfilter", Long.toString(countFilter));

      return xmlFiltered;
    }

  }

  /**
   * Filter for remaining permissions of a functional area.
   *
   *
   */
  public static XML filterRemainingPermissionsForFunctionalarea(String functionalareaid, String name, String application, String addedPermissions, String existingPermissions, 
                                                  String addedApps, String existingApps, String showall)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) ";

    if (name != null && !name.equals(""))
      where_clause = " WHERE (tolower(so.name) contains " + queryParameters.addParameter("name", name, "so") + ")\r\n";

    if (application != null && !application.equals(""))
    {
      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += "(tolower(app.name) contains " + queryParameters.addParameter("application", application, "app") + ")\r\n";
    }

    // Set if permissions need to be filtered by applications
    String appCollection = "";
    if (addedApps != null && !addedApps.equals(""))
    {
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }
    }
    if (existingApps != null && !existingApps.equals(""))
    {
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + app[0].replace("\\", "\\\\").replace("'", "\\'") + "'";
      }
    }

    // Set if permissions to filter are all permissions or just permissions of a functional area
    String whereAddedApps;
    if (!appCollection.equals(""))
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";
    else if (functionalareaid != null && !functionalareaid.equals(""))
      whereAddedApps = "(:Functionalarea {functionalareaid: '" + functionalareaid.replace("\\", "\\\\").replace("'", "\\'") + "'})-[:PART_OF]->(app) ";
    else
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";

    where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
    where_clause += whereAddedApps;

    if (addedPermissions != null && !addedPermissions.equals(""))
    {
      // Filter newly added permissions
      String[] permissions = addedPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), operation (3), application systemid (4)
        String[] permission = s.split(",");

        String operation = permission[3];
        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
          where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
        }
      }
    }

    if (existingPermissions != null && !existingPermissions.equals(""))
    {
      // Filter existing permissions of a functional area
      String[] permissions = existingPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), application systemid (4)
        String[] permission = s.split(",");

        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
        where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
      }
    }

    statement += where_clause + "RETURN so.uniqueid as uniqueid, so.name as name, app.systemid as application_systemid, app.name as application_name "
            + "ORDER BY application_name, name";

    if (showall == null || !showall.equalsIgnoreCase("true"))
      statement += " limit 10";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissions", "permission", queryParameters.getQueryParameters());
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Count for remaining permissions of a functional area.
   *
   *
   */
  public static XML filterRemainingPermissionsForFunctionalareaCount(String functionalareaid, String addedPermissions, String existingPermissions, String addedApps, String existingApps)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) ";

    // Set if permissions need to be filtered by applications
    String appCollection = "";
    if (addedApps != null && !addedApps.equals(""))
    {
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }
    }
    if (existingApps != null && !existingApps.equals(""))
    {
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + app[0].replace("\\", "\\\\").replace("'", "\\'") + "'";
      }
    }

    // Set if permissions to filter are all permissions or just permissions of a functional area
    String whereAddedApps;
    if (!appCollection.equals(""))
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";
    else if (functionalareaid != null && !functionalareaid.equals(""))
      whereAddedApps = "(:Functionalarea {functionalareaid: '" + functionalareaid.replace("\\", "\\\\").replace("'", "\\'") + "'})-[:PART_OF]->(app) ";
    else
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";

    where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
    where_clause += whereAddedApps;

    if (addedPermissions != null && !addedPermissions.equals(""))
    {
      // Filter newly added permissions
      String[] permissions = addedPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), operation (3), application systemid (4)
        String[] permission = s.split(",");

        String operation = permission[3];
        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
          where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
        }
      }
    }

    if (existingPermissions != null && !existingPermissions.equals(""))
    {
      // Filter existing permissions of a functional area
      String[] permissions = existingPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), application systemid (4)
        String[] permission = s.split(",");

        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
        where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
      }
    }

    statement += where_clause + "RETURN count(so) as permissioncount";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Count for filtered unassigned permissions of a functional area.
   *
   *
   */
  public static XML filterRemainingPermissionsForFunctionalareaCount(String functionalareaid, String name, String application, String addedPermissions, String existingPermissions, 
                                                   String addedApps, String existingApps)
  {
    QueryParameters queryParameters = new QueryParameters();

    String where_clause = "";

    String statement = "MATCH (so:SecurityObject)<-[:OWNS_SECURITYOBJECT]-(app:Application) ";

    if (name != null && !name.equals(""))
      where_clause = " WHERE (tolower(so.name) contains " + queryParameters.addParameter("name", name, "so") + ")\r\n";

    if (application != null && !application.equals(""))
    {
      where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
      where_clause += "(tolower(app.name) contains " + queryParameters.addParameter("application", application, "app") + ")\r\n";
    }

    // Set if permissions need to be filtered by applications
    String appCollection = "";
    if (addedApps != null && !addedApps.equals(""))
    {
      String[] apps = addedApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        String systemid = app[0].replace("\\", "\\\\").replace("'", "\\'");
        String operation = app[1];
        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          appCollection += (appCollection.equals("")) ? "" : ",";
          appCollection += "'" + systemid + "'";
        }
      }
    }
    if (existingApps != null && !existingApps.equals(""))
    {
      String[] apps = existingApps.split(";");
      for (String s : apps)
      {
        String[] app = s.split(",");
        appCollection += (appCollection.equals("")) ? "" : ",";
        appCollection += "'" + app[0].replace("\\", "\\\\").replace("'", "\\'") + "'";
      }
    }

    // Set if permissions to filter are all permissions or just permissions of a functional area
    String whereAddedApps;
    if (!appCollection.equals(""))
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";
    else if (functionalareaid != null && !functionalareaid.equals(""))
      whereAddedApps = "(:Functionalarea {functionalareaid: '" + functionalareaid.replace("\\", "\\\\").replace("'", "\\'") + "'})-[:PART_OF]->(app) ";
    else
      whereAddedApps = "(app.systemid IN [" + appCollection + "]) ";

    where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
    where_clause += whereAddedApps;

    if (addedPermissions != null && !addedPermissions.equals(""))
    {
      // Filter newly added permissions
      String[] permissions = addedPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), operation (3), application systemid (4)
        String[] permission = s.split(",");

        String operation = permission[3];
        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        if (operation != null && !operation.equalsIgnoreCase("delete"))
        {
          where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
          where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
        }
      }
    }

    if (existingPermissions != null && !existingPermissions.equals(""))
    {
      // Filter existing permissions of a functional area
      String[] permissions = existingPermissions.split(";");
      for (String s : permissions)
      {
        // Fields used: uniqueid (0), application systemid (4)
        String[] permission = s.split(",");

        String uniqueid = permission[0].replace("\\", "\\\\").replace("'", "\\'");
        String systemid = permission[4].replace("\\", "\\\\").replace("'", "\\'");

        where_clause += (where_clause.equals("")) ? "WHERE " : " AND ";
        where_clause += "NOT (app.systemid = '" + systemid + "' AND so.uniqueid = '" + uniqueid + "') ";
      }
    }

    statement += where_clause + "RETURN count(so) as permissioncountfilter";

    try
    {
      return Governance.dacconnection.dacsystemdb().db().getXML(statement, "permissioncounts", "permissioncount", queryParameters.getQueryParameters()).getFirstChild();
    }
    catch (GraphException e)
    {
      e.printStackTrace();
      return null;
    }
  }

}
