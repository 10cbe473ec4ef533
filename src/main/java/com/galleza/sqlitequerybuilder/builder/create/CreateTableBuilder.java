/*
 * Builds a CREATE TABLE statement from a CreateBuilder prefix, a table name and a growing list of
 * columns. Columns are added one at a time on the same builder, and build() renders all columns
 * added so far.
 */
package com.galleza.sqlitequerybuilder.builder.create;

import com.galleza.sqlitequerybuilder.api.Column;
import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * "CREATE TABLE table(col1,col2,...)" with the columns in the order added; column() returns this
 * builder so calls can be chained.
 */
public class CreateTableBuilder extends SegmentBuilder {
  /**
   * Insertion order is the column order in the statement; the same column may be added twice.
   */
  private final List<Column> columns = new ArrayList<>();
  private final String table;
  private final CreateBuilder prefix;

  public CreateTableBuilder(CreateBuilder prefix, String tableName) {
    this.prefix = prefix;
    this.table = tableName;
  }

  /**
   * Mutates this builder instead of returning a copy, so each build() after more column() calls
   * includes those columns too.
   */
  public CreateTableBuilder column(Column column) {
    Preconditions.checkArgument(column != null, "Column cannot be null");
    columns.add(column);
    return this;
  }

  @Override
  public String build() {
    // No space is put between the table name and "(", and the columns are joined with commas and
    // no spaces; with no columns added the text ends in "()".
    return StringUtils.join(" ", prefix.build(), "TABLE", table)
        + "(" + StringUtils.join(",", columns.toArray()) + ")";
  }
}
