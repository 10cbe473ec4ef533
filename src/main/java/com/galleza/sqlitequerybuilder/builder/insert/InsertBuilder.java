/*
 * Starts an INSERT statement: into() rejects a null table name and hands this builder, whose
 * build() yields INSERT INTO, to an InsertIntoBuilder.
 */
package com.galleza.sqlitequerybuilder.builder.insert;

import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;

public class InsertBuilder extends SegmentBuilder {
  public InsertIntoBuilder into(String tableName) {
    Preconditions.checkArgument(tableName != null, "Table name cannot be null");
    return new InsertIntoBuilder(this, tableName);
  }

  @Override
  public String build() {
    return "INSERT INTO";
  }
}
