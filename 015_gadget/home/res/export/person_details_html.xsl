<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html><body><table>
      <tr><th>Surname</th><th>Given name</th><th>Mail</th><th>Manager</th></tr>
      <xsl:for-each select="//person">
        <tr><td><xsl:value-of select="surname"/></td><td><xsl:value-of select="givenname"/></td><td><xsl:value-of select="mail"/></td><td><xsl:value-of select="concat(managersurname, ', ', managergivenname)"/></td></tr>
      </xsl:for-each>
    </table></body></html>
  </xsl:template>
</xsl:stylesheet>
