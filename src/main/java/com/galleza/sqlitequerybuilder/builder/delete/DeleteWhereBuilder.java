/*
 * Adds a WHERE clause to a delete chain. build() first asks the prefix builder for its SQL, then
 * appends WHERE and the condition, with single spaces between them, so a chain renders from its
 * root outward. and() wraps this builder in a SelectAndBuilder.
 */
package com.galleza.sqlitequerybuilder.builder.delete;

import com.galleza.sqlitequerybuilder.api.Builder;
import com.galleza.sqlitequerybuilder.builder.SegmentBuilder;
import com.galleza.sqlitequerybuilder.builder.SelectAndBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

public class DeleteWhereBuilder extends SegmentBuilder {
  private String condition;
  private Builder prefix;

  /**
   * Both arguments are stored unchecked; a null prefix fails only when build() runs.
   */
  public DeleteWhereBuilder(Builder prefix, String condition) {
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
