<xsl:template name="content"><p>Dear <xsl:value-of select="data/Person/givenname"/>, request <xsl:value-of select="data/ProcessInstance/processinstanceid"/> waits for you.</p><xsl:apply-templates select="data/decryptedproperties/*"/></xsl:template>
<xsl:template match="decryptedproperties/*"><p><xsl:value-of select="local-name()"/>: <xsl:value-of select="."/></p></xsl:template>
