/*
 * Second stage of a SELECT chain. It keeps its SelectBuilder and the table, and a WHERE or LIMIT
 * stage can follow.
 */
package com.galleza.sqlitequerybuilder.builder;

import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * Appends "FROM table" to the field list.
 */
public class SelectFromBuilder extends SegmentBuilder {
  private final String table;
  private final SelectBuilder prefix;

  public SelectFromBuilder(SelectBuilder prefix, String tableName) {
    this.prefix = prefix;
    this.table = tableName;
  }

  public SelectWhereBuilder where(String condition) {
    Preconditions.checkArgument(condition != null, "Condition cannot be null");
    return new SelectWhereBuilder(this, condition);
  }

  public SelectLimitBuilder limit(int limit) {
    return new SelectLimitBuilder(this, limit);
  }

  @Override
  public String build() {
    // For example, select("a","b").from("t") renders "SELECT a,b FROM t". The table name goes in
    // unquoted.
    return StringUtils.join(" ", prefix.build(), "FROM", table);
  }
}
