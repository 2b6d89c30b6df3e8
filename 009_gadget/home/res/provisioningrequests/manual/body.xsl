<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">Please carry out <xsl:value-of select="/mail/mailaction"/> for the account <xsl:value-of select="//account/name"/> in <xsl:value-of select="//s/name"/>.<xsl:for-each select="//permissionname">
Permission: <xsl:value-of select="."/></xsl:for-each>
</xsl:template>
</xsl:stylesheet>
