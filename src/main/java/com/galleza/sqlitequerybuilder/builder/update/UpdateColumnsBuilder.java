/*
 * Holds the assignments that follow SET. build() renders the prefix builder, then a space, then
 * the assignments joined by commas. where() wraps this builder in an UpdateWhereBuilder.
 */
package com.galleza.sqlitequerybuilder.builder.update;

import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateColumnsBuilder extends SegmentBuilder {
  private final List<UpdateColumn> columns = new ArrayList<>();

  private final SegmentBuilder predicate;

  public UpdateColumnsBuilder(SegmentBuilder predicate, UpdateColumn[] columnNames) {
    this.predicate = predicate;
    // The array's elements are copied into the list, so later changes to the array do not change
    // the output.
    Collections.addAll(columns, columnNames);
  }

  public UpdateWhereBuilder where(String condition) {
    Preconditions.checkArgument(condition != null, "Condition cannot be null");
    return new UpdateWhereBuilder(this, condition);
  }

  @Override
  public String build() {
    // Each UpdateColumn renders through toString(); example: a = 1 and b = 'x' give a = 1,b = 'x'
    // after the prefix.
    return predicate.build() + " " + StringUtils.join(",", columns.toArray());
  }
}
