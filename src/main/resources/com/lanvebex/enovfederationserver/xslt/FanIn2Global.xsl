<?xml version="1.0" encoding="UTF-8"?>
<!--
  Merges the global groups that SchemaMap.toComposite puts inside one FFResponse into one
  FFResponse with one OBJ group (NAME of the first group, STAT CODE 0, a Size meta). Objects of
  one TYPE whose key FFAtts (KEY="T") hold the same values are one object with the union of their
  FFAtts, the first occurrence winning a name both hold; objects without keys stay apart.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:exsl="http://exslt.org/common" exclude-result-prefixes="exsl">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:variable name="objects" select="/FFResponse/FFGroup/FFObject"/>

  <!-- per object its id and its key: TYPE and each key FFAtt's name and values, by name -->
  <xsl:variable name="keys-tree">
    <xsl:for-each select="$objects">
      <key id="{generate-id()}">
        <xsl:if test="FFAtt[@KEY = 'T']">
          <xsl:value-of select="@TYPE"/>
          <xsl:for-each select="FFAtt[@KEY = 'T']">
            <xsl:sort select="@NAME"/>
            <xsl:value-of select="concat('|', @NAME, '=')"/>
            <xsl:for-each select="FFValue">
              <xsl:value-of select="concat(., ';')"/>
            </xsl:for-each>
          </xsl:for-each>
        </xsl:if>
      </key>
    </xsl:for-each>
  </xsl:variable>
  <xsl:variable name="keys" select="exsl:node-set($keys-tree)/key"/>
  <xsl:variable name="firsts" select="$keys[. = '' or not(. = preceding-sibling::key)]"/>

  <xsl:template match="/">
    <FFResponse>
      <FFGroup TYPE="OBJ" NAME="{/FFResponse/FFGroup[1]/@NAME}">
        <STAT CODE="0"/>
        <FFMeta NAME="Size"><xsl:value-of select="count($firsts)"/></FFMeta>
        <xsl:for-each select="$firsts">
          <xsl:variable name="id" select="@id"/>
          <xsl:variable name="key" select="string(.)"/>
          <xsl:variable name="same" select="$objects[$key != '' and generate-id() = $keys[. = $key]/@id]
                                            | $objects[generate-id() = $id]"/>
          <xsl:for-each select="$same[1]">
            <xsl:copy>
              <xsl:copy-of select="@*"/>
              <xsl:for-each select="$same/FFAtt">
                <xsl:variable name="name" select="@NAME"/>
                <xsl:if test="generate-id() = generate-id($same/FFAtt[@NAME = $name][1])">
                  <xsl:copy-of select="."/>
                </xsl:if>
              </xsl:for-each>
              <xsl:copy-of select="$same/FFMeta | $same/FFObject"/>
            </xsl:copy>
          </xsl:for-each>
        </xsl:for-each>
      </FFGroup>
    </FFResponse>
  </xsl:template>
</xsl:stylesheet>
