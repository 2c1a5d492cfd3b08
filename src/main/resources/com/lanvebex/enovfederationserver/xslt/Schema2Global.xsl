<?xml version="1.0" encoding="UTF-8"?>
<!--
  Run on a SCHEMA_MAP, writes the stylesheet that SchemaMap.toGlobal runs on a local FFResponse.
  That stylesheet turns each FFObject whose TYPE is a local object name (and whose APP, where it
  carries one, matches) into its FBO: TYPE is the FBO NAME, each FFAtt is renamed from its ATT to
  the field's NAME with the field's TYPE, and KEY="T" for FBK fields; FFAtts the map doesn't name
  are dropped. Everything else is copied as it is.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:out="urn:Schema2Global:output">
  <xsl:namespace-alias stylesheet-prefix="out" result-prefix="xsl"/>
  <xsl:output method="xml" encoding="UTF-8"/>

  <!-- the MAs of one FBO by local object, to take each one once -->
  <xsl:key name="object" match="MA" use="concat(generate-id(ancestor::FBO[1]), '|', @APP, '|', @NAME)"/>

  <xsl:template match="/">
    <out:stylesheet version="1.0">
      <out:output method="xml" encoding="UTF-8"/>

      <out:template match="@* | node()">
        <out:copy>
          <out:apply-templates select="@* | node()"/>
        </out:copy>
      </out:template>

      <xsl:apply-templates select="SCHEMA_MAP/FBO"/>
    </out:stylesheet>
  </xsl:template>

  <xsl:template match="FBO">
    <xsl:choose>
      <xsl:when test=".//MA">
        <xsl:for-each select=".//MA[generate-id() = generate-id(key('object', concat(generate-id(ancestor::FBO[1]), '|', @APP, '|', @NAME))[1])]">
          <xsl:call-template name="object">
            <xsl:with-param name="fbo" select="ancestor::FBO[1]"/>
            <xsl:with-param name="app" select="@APP"/>
            <xsl:with-param name="object" select="@NAME"/>
          </xsl:call-template>
        </xsl:for-each>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="object">
          <xsl:with-param name="fbo" select="."/>
          <xsl:with-param name="app" select="@APP"/>
          <xsl:with-param name="object" select="@NAME"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- a template for the local object, and a mode of its own for its attributes -->
  <xsl:template name="object">
    <xsl:param name="fbo"/>
    <xsl:param name="app"/>
    <xsl:param name="object"/>
    <xsl:variable name="mode" select="generate-id()"/>
    <out:template match="FFObject[@TYPE = '{$object}'][not(@APP) or @APP = '{$app}']">
      <out:copy>
        <out:copy-of select="@*"/>
        <out:attribute name="TYPE"><xsl:value-of select="$fbo/@NAME"/></out:attribute>
        <out:apply-templates select="node()" mode="{$mode}"/>
      </out:copy>
    </out:template>
    <xsl:for-each select="$fbo/FBK | $fbo/FBA">
      <xsl:variable name="ma" select="MA[@APP = $app and @NAME = $object][1]"/>
      <xsl:if test="$ma or not($fbo//MA)">
        <out:template match="FFAtt[@NAME = '{$ma/@ATT | self::node()[not($ma)]/@NAME}']" mode="{$mode}">
          <out:copy>
            <out:copy-of select="@*"/>
            <out:attribute name="NAME"><xsl:value-of select="@NAME"/></out:attribute>
            <out:attribute name="TYPE"><xsl:value-of select="@TYPE"/></out:attribute>
            <xsl:if test="self::FBK">
              <out:attribute name="KEY">T</out:attribute>
            </xsl:if>
            <out:copy-of select="node()"/>
          </out:copy>
        </out:template>
      </xsl:if>
    </xsl:for-each>
    <out:template match="FFAtt" mode="{$mode}"/>
    <out:template match="node()" mode="{$mode}">
      <out:apply-templates select="."/>
    </out:template>
  </xsl:template>
</xsl:stylesheet>
