/*
 * Holds the table of an UPDATE. build() renders the UpdateBuilder prefix, the table name and SET,
 * and columns() passes this builder on as the prefix of the assignment list.
 */
package com.galleza.sqlitequerybuilder.builder.update;

import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

public class UpdateSetBuilder extends SegmentBuilder {
  private final String table;
  private final UpdateBuilder predicate;

  public UpdateSetBuilder(UpdateBuilder predicate, String tableName) {
    this.predicate = predicate;
    // The table name is stored as given; UpdateBuilder.into() has already rejected null.
    this.table = tableName;
  }

  public UpdateColumnsBuilder columns(UpdateColumn... columnNames) {
    Preconditions.checkArgument(columnNames != null, "Column names cannot be null");
    return new UpdateColumnsBuilder(this, columnNames);
  }

  @Override
  public String build() {
    return StringUtils.join(" ", predicate.build(), table, " SET");
  }
}
