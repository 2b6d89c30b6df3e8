<?xml version="1.0" encoding="UTF-8"?>
<!-- Form of a manual account task: the task's object_ properties as fields; sending it confirms the execution. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<form method="post" action="/<!--GADGET:PATH-->/command.html">
<input type="hidden" name="method" value="completeManualProvisioningTask"/>
<input type="hidden" name="globaluniqueid" value="{//ProvisioningRequest/globaluniqueid}"/>
<xsl:for-each select="//ProvisioningRequest/*[starts-with(name(), 'object_')]">
<label><xsl:value-of select="substring-after(name(), 'object_')"/></label>
<input type="text" name="pr-{substring-after(name(), 'object_')}" value="{.}"/>
</xsl:for-each>
<button type="submit">Done</button>
</form>
</xsl:template>
</xsl:stylesheet>
