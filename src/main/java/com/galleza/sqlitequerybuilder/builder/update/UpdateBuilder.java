/*
 * Starts an UPDATE statement: into() rejects a null table name and returns an UpdateSetBuilder,
 * whose output begins with this builder's UPDATE.
 */
package com.galleza.sqlitequerybuilder.builder.update;

import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;

public class UpdateBuilder extends SegmentBuilder {
  public UpdateSetBuilder into(String tableName) {
    Preconditions.checkArgument(tableName != null, "Table name cannot be null");
    return new UpdateSetBuilder(this, tableName);
  }

  @Override
  public String build() {
    return "UPDATE";
  }
}
