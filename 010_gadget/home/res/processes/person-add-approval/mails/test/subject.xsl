<xsl:template match="/"><xsl:value-of select="data/Person/givenname"/>, a request waits for you</xsl:template>
