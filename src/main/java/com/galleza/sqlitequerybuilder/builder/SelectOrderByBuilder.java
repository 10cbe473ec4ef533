/*
 * Renders the prefix chain and then appends an ORDER BY clause for one column. Calling desc()
 * continues the chain with a SelectDescBuilder that wraps this builder.
 */
package com.galleza.sqlitequerybuilder.builder;

import com.galleza.sqlitequerybuilder.api.Builder;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * Appends "ORDER BY column" (ascending unless desc() follows).
 */
public class SelectOrderByBuilder extends SegmentBuilder {
  private final String column;
  private final Builder prefix;

  public SelectOrderByBuilder(Builder prefix, String column) {
    this.column = column;
    this.prefix = prefix;
  }

  /**
   * Passes this builder itself to the new SelectDescBuilder, so the ORDER BY text is rendered
   * before anything that builder adds.
   */
  public SelectDescBuilder desc() {
    return new SelectDescBuilder(this);
  }

  @Override
  public String build() {
    return StringUtils.join(" ", prefix.build(), "ORDER BY", column);
  }
}
