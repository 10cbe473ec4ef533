/*
 * Renders the text of its InsertBuilder prefix followed by the table name, joined by a space. No
 * further method continues the chain from here.
 */
package com.galleza.sqlitequerybuilder.builder.insert;

import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * "INSERT INTO table"; nothing continues the chain yet.
 */
public class InsertIntoBuilder extends SegmentBuilder {
  private final String table;
  private final InsertBuilder prefix;

  public InsertIntoBuilder(InsertBuilder prefix, String tableName) {
    this.prefix = prefix;
    this.table = tableName;
  }

  @Override
  public String build() {
    return StringUtils.join(" ", prefix.build(), table);
  }
}
