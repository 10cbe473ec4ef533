/*
 * Adds a WHERE clause to an UPDATE chain. build() renders the prefix's SQL, then WHERE and the
 * condition, separated by single spaces. and() returns a SelectAndBuilder around this builder for
 * a further condition.
 */
package com.galleza.sqlitequerybuilder.builder.update;

import com.galleza.sqlitequerybuilder.api.Builder;
import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.builder.SelectAndBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

public class UpdateWhereBuilder extends SegmentBuilder {
  private String condition;
  private Builder prefix;

  /**
   * Arguments are stored unchecked; UpdateColumnsBuilder.where() rejects a null condition before
   * constructing this.
   */
  public UpdateWhereBuilder(Builder prefix, String condition) {
    this.condition = condition;
    this.prefix = prefix;
  }

  public SelectAndBuilder and(String condition) {
    Preconditions.checkArgument(condition != null, "Condition cannot be null");
    return new SelectAndBuilder(this, condition);
  }

  @Override
  public String build() {
    return StringUtils.join(" ", prefix.build(), "WHERE", condition);
  }
}
