/*
 * Builds a DELETE statement: the prefix renders first, then FROM and the table name, and where()
 * continues the chain with a DeleteWhereBuilder that wraps this builder.
 */
package com.galleza.sqlitequerybuilder.builder.delete;

import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * "DELETE FROM table"; built alone it deletes every row, where() narrows it.
 */
public class DeleteFromBuilder extends SegmentBuilder {
  private final String table;
  private final DeleteBuilder prefix;

  public DeleteFromBuilder(DeleteBuilder prefix, String tableName) {
    this.prefix = prefix;
    this.table = tableName;
  }

  public DeleteWhereBuilder where(String condition) {
    // The null check runs before the next builder is made, so a null condition fails here with
    // IllegalArgumentException.
    Preconditions.checkArgument(condition != null, "Condition cannot be null");
    return new DeleteWhereBuilder(this, condition);
  }

  @Override
  public String build() {
    // The table name goes in as given, with no quoting.
    return StringUtils.join(" ", prefix.build(), "FROM", table);
  }
}
