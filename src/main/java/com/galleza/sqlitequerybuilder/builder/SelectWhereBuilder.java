/*
 * Renders the prefix chain and appends a WHERE clause. Calling and() continues the chain with a
 * SelectAndBuilder that wraps this builder, so each further condition is built on top of this
 * text.
 */
package com.galleza.sqlitequerybuilder.builder;

import com.galleza.sqlitequerybuilder.api.Builder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * Appends "WHERE condition" to the FROM clause; the condition text goes in unescaped.
 */
public class SelectWhereBuilder extends SegmentBuilder {
  private final String condition;
  private final Builder prefix;

  public SelectWhereBuilder(Builder prefix, String condition) {
    this.condition = condition;
    this.prefix = prefix;
  }

  /**
   * Only conditions passed to and() are null-checked here; the condition given to this builder's
   * own constructor is stored without a check.
   */
  public SelectAndBuilder and(String condition) {
    Preconditions.checkArgument(condition != null, "Condition cannot be null");
    return new SelectAndBuilder(this, condition);
  }

  @Override
  public String build() {
    // The condition is placed after WHERE exactly as passed.
    return StringUtils.join(" ", prefix.build(), "WHERE", condition);
  }
}
