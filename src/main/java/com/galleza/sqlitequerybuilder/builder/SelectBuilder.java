package com.galleza.sqlitequerybuilder.builder;

import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * Root of a SELECT chain: "SELECT a,b"; the fields go in as given.
 */
public class SelectBuilder extends SegmentBuilder {
  private final String[] fields;

  public SelectBuilder(String... fields) {
    this.fields = fields;
  }

  public SelectFromBuilder from(String tableName) {
    Preconditions.checkArgument(tableName != null, "Table name cannot be null");
    return new SelectFromBuilder(this, tableName);
  }

  @Override
  public String build() {
    return StringUtils.join(" ", "SELECT", StringUtils.join(",", fields));
  }
}
