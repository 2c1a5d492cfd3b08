<?xml version="1.0" encoding="UTF-8"?>
<!-- ETL rules for a host and a remote group: one group with the objects of both -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/FFResponse">
    <FFGroup TYPE="OBJ" NAME="{FFGroup[1]/@NAME}">
      <STAT CODE="0"/>
      <xsl:copy-of select="FFGroup/FFObject"/>
    </FFGroup>
  </xsl:template>
</xsl:stylesheet>
