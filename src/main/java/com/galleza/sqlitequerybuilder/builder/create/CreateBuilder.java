package com.galleza.sqlitequerybuilder.builder.create;

import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;

/**
 * Root of a CREATE chain; table() rejects a null table name with IllegalArgumentException.
 */
public class CreateBuilder extends SegmentBuilder {
  public CreateTableBuilder table(String tableName) {
    Preconditions.checkArgument(tableName != null, "Table name cannot be null");
    return new CreateTableBuilder(this, tableName);
  }

  @Override
  public String build() {
    return "CREATE";
  }
}
