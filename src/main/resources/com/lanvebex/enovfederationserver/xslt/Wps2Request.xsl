<?xml version="1.0" encoding="UTF-8"?>
<!--
  A SOAP envelope whose Body holds one element prefix:Action-Target (or prefix:Action, which
  gives TYPE FED and TARGET What?) to the FFRequest that SoapRequest.toFederation builds: one
  input FFAtt of TYPE STR per child name, holding the text of each child of that name; for
  Describe each child an input FFParam instead, only the last one kept, and the last one the
  TARGET.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:variable name="lower" select="'abcdefghijklmnopqrstuvwxyz'"/>
  <xsl:variable name="upper" select="'ABCDEFGHIJKLMNOPQRSTUVWXYZ'"/>

  <xsl:template match="/">
    <xsl:apply-templates select="(/*/*/*)[1]"/>
  </xsl:template>

  <xsl:template match="*">
    <xsl:variable name="tag" select="name()"/>
    <xsl:variable name="name">
      <xsl:choose>
        <xsl:when test="contains($tag, ':')">
          <xsl:value-of select="substring-after($tag, ':')"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:value-of select="$tag"/>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="dash" select="contains($tag, '-') and not(starts-with($tag, '-'))"/>
    <xsl:variable name="action">
      <xsl:call-template name="mixed-case">
        <xsl:with-param name="name">
          <xsl:choose>
            <xsl:when test="$dash">
              <xsl:value-of select="substring-before($name, '-')"/>
            </xsl:when>
            <xsl:otherwise>
              <xsl:value-of select="$name"/>
            </xsl:otherwise>
          </xsl:choose>
        </xsl:with-param>
      </xsl:call-template>
    </xsl:variable>
    <xsl:variable name="target">
      <xsl:choose>
        <xsl:when test="$dash">
          <xsl:value-of select="substring-after($tag, '-')"/>
        </xsl:when>
        <xsl:otherwise>What?</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:variable name="describe" select="$action = 'Describe' and *"/>
    <FFRequest ACTION="{$action}">
      <xsl:attribute name="TARGET">
        <xsl:choose>
          <xsl:when test="$describe">
            <xsl:value-of select="name(*[last()])"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:value-of select="$target"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:attribute name="TYPE">
        <xsl:choose>
          <xsl:when test="$dash">APP</xsl:when>
          <xsl:otherwise>FED</xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:attribute name="VERSION">1.0</xsl:attribute>
      <INPUT>
        <AUTH/>
        <xsl:choose>
          <xsl:when test="$describe">
            <FFParam>
              <xsl:attribute name="NAME">
                <xsl:call-template name="mixed-case">
                  <xsl:with-param name="name" select="name(*[last()])"/>
                </xsl:call-template>
              </xsl:attribute>
              <xsl:if test="*[last()]/node()">
                <xsl:attribute name="VALUE">
                  <xsl:value-of select="*[last()]/node()[1]"/>
                </xsl:attribute>
              </xsl:if>
            </FFParam>
          </xsl:when>
          <xsl:otherwise>
            <xsl:for-each select="*">
              <xsl:variable name="att" select="name()"/>
              <xsl:if test="not(preceding-sibling::*[name() = $att])">
                <FFAtt INT="F" KEY="F" NAME="{$att}" TYPE="STR">
                  <xsl:for-each select="../*[name() = $att][node()]">
                    <FFValue><xsl:value-of select="node()[1]"/></FFValue>
                  </xsl:for-each>
                </FFAtt>
              </xsl:if>
            </xsl:for-each>
          </xsl:otherwise>
        </xsl:choose>
      </INPUT>
      <OUTPUT CLASS="{$target}"/>
    </FFRequest>
  </xsl:template>

  <!-- a name with no lower-case letter as capital first letter and the rest small -->
  <xsl:template name="mixed-case">
    <xsl:param name="name"/>
    <xsl:choose>
      <xsl:when test="translate($name, $lower, '') = $name">
        <xsl:value-of select="concat(substring($name, 1, 1), translate(substring($name, 2), $upper, $lower))"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$name"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
