<?xml version="1.0" encoding="UTF-8"?>
<!-- ETL rules for one group: keeps the objects whose Kind is A -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/FFGroup">
    <FFGroup TYPE="OBJ" NAME="{@NAME}">
      <STAT CODE="0"/>
      <xsl:copy-of select="FFObject[FFAtt[@NAME = 'Kind']/FFValue = 'A']"/>
    </FFGroup>
  </xsl:template>
</xsl:stylesheet>
