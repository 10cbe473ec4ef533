/*
 * Starts a DELETE statement: from() rejects a null table name and passes this builder on as the
 * prefix of a DeleteFromBuilder.
 */
package com.galleza.sqlitequerybuilder.builder.delete;

import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

public class DeleteBuilder extends SegmentBuilder {
  public DeleteFromBuilder from(String tableName) {
    Preconditions.checkArgument(tableName != null, "Table name cannot be null");
    return new DeleteFromBuilder(this, tableName);
  }

  @Override
  public String build() {
    // Joining a single part adds no separator, so the result is exactly DELETE.
    return StringUtils.join(" ", "DELETE");
  }
}
