<?xml version="1.0" encoding="UTF-8"?>
<!--
  Run on a SCHEMA_MAP, writes the stylesheet that SchemaMap.toLocals runs on a global FFRequest.
  That stylesheet writes one local FFRequest per application the target FBO maps to (each
  distinct MA APP in map order; an FBO without MA: one, for its own APP, names as they are):
  APP is that application, TARGET and OUTPUT CLASS its local object name, and the INPUT, OUTPUT
  and FFCond FFAtts renamed to its ATT, those it doesn't map left out. A TARGET the map doesn't
  name gives the request back unchanged.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:out="urn:FanOut2Locals:output">
  <xsl:namespace-alias stylesheet-prefix="out" result-prefix="xsl"/>
  <xsl:output method="xml" encoding="UTF-8"/>

  <!-- the MAs of one FBO by APP, to take each application once -->
  <xsl:key name="app" match="MA" use="concat(generate-id(ancestor::FBO[1]), '|', @APP)"/>

  <xsl:template match="/">
    <out:stylesheet version="1.0">
      <out:output method="xml" encoding="UTF-8"/>

      <xsl:apply-templates select="SCHEMA_MAP/FBO"/>

      <out:template match="FFRequest">
        <out:copy-of select="."/>
      </out:template>

      <out:template name="local-att">
        <out:param name="fbo"/>
        <out:param name="app"/>
        <out:param name="name"/>
        <out:choose>
          <xsl:for-each select="SCHEMA_MAP/FBO">
            <xsl:variable name="fbo" select="@NAME"/>
            <xsl:choose>
              <xsl:when test=".//MA">
                <xsl:for-each select="FBK/MA | FBA/MA">
                  <out:when test="$fbo = '{$fbo}' and $app = '{@APP}' and $name = '{../@NAME}'">
                    <xsl:value-of select="@ATT"/>
                  </out:when>
                </xsl:for-each>
              </xsl:when>
              <xsl:otherwise>
                <out:when test="$fbo = '{$fbo}'">
                  <out:value-of select="$name"/>
                </out:when>
              </xsl:otherwise>
            </xsl:choose>
          </xsl:for-each>
          <out:otherwise/>
        </out:choose>
      </out:template>

      <out:template name="local">
        <out:param name="fbo"/>
        <out:param name="app"/>
        <out:param name="object"/>
        <out:copy>
          <out:copy-of select="@*"/>
          <out:attribute name="APP"><out:value-of select="$app"/></out:attribute>
          <out:attribute name="TARGET"><out:value-of select="$object"/></out:attribute>
          <out:apply-templates select="node()" mode="local">
            <out:with-param name="fbo" select="$fbo"/>
            <out:with-param name="app" select="$app"/>
            <out:with-param name="object" select="$object"/>
          </out:apply-templates>
        </out:copy>
      </out:template>

      <out:template match="INPUT | OUTPUT | FFCond" mode="local">
        <out:param name="fbo"/>
        <out:param name="app"/>
        <out:param name="object"/>
        <out:copy>
          <out:copy-of select="@*"/>
          <out:if test="self::OUTPUT">
            <out:attribute name="CLASS"><out:value-of select="$object"/></out:attribute>
          </out:if>
          <out:apply-templates select="node()" mode="local">
            <out:with-param name="fbo" select="$fbo"/>
            <out:with-param name="app" select="$app"/>
            <out:with-param name="object" select="$object"/>
          </out:apply-templates>
        </out:copy>
      </out:template>

      <out:template match="FFAtt" mode="local">
        <out:param name="fbo"/>
        <out:param name="app"/>
        <out:variable name="local">
          <out:call-template name="local-att">
            <out:with-param name="fbo" select="$fbo"/>
            <out:with-param name="app" select="$app"/>
            <out:with-param name="name" select="@NAME"/>
          </out:call-template>
        </out:variable>
        <out:if test="string($local)">
          <out:copy>
            <out:copy-of select="@*"/>
            <out:attribute name="NAME"><out:value-of select="$local"/></out:attribute>
            <out:copy-of select="node()"/>
          </out:copy>
        </out:if>
      </out:template>

      <out:template match="node()" mode="local">
        <out:copy-of select="."/>
      </out:template>
    </out:stylesheet>
  </xsl:template>

  <!-- one template per global object: a local request per application -->
  <xsl:template match="FBO">
    <out:template match="FFRequest[@TARGET = '{@NAME}']">
      <xsl:choose>
        <xsl:when test=".//MA">
          <xsl:for-each select=".//MA[generate-id() = generate-id(key('app', concat(generate-id(ancestor::FBO[1]), '|', @APP))[1])]">
            <xsl:call-template name="request">
              <xsl:with-param name="fbo" select="ancestor::FBO[1]/@NAME"/>
              <xsl:with-param name="app" select="@APP"/>
              <xsl:with-param name="object" select="@NAME"/>
            </xsl:call-template>
          </xsl:for-each>
        </xsl:when>
        <xsl:otherwise>
          <xsl:call-template name="request">
            <xsl:with-param name="fbo" select="@NAME"/>
            <xsl:with-param name="app" select="@APP"/>
            <xsl:with-param name="object" select="@NAME"/>
          </xsl:call-template>
        </xsl:otherwise>
      </xsl:choose>
    </out:template>
  </xsl:template>

  <xsl:template name="request">
    <xsl:param name="fbo"/>
    <xsl:param name="app"/>
    <xsl:param name="object"/>
    <out:call-template name="local">
      <out:with-param name="fbo" select="'{$fbo}'"/>
      <out:with-param name="app" select="'{$app}'"/>
      <out:with-param name="object" select="'{$object}'"/>
    </out:call-template>
  </xsl:template>
</xsl:stylesheet>
