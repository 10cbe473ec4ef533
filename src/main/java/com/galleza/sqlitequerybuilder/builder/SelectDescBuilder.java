/*
 * Wraps an ORDER BY stage so the query ends in DESC, and can go on to a LIMIT stage.
 */
package com.galleza.sqlitequerybuilder.builder;

import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * Appends "DESC" to an ORDER BY clause.
 */
public class SelectDescBuilder extends SegmentBuilder {
  private final SelectOrderByBuilder prefix;

  public SelectDescBuilder(SelectOrderByBuilder prefix) {
    this.prefix = prefix;
  }

  public SelectLimitBuilder limit(int limit) {
    return new SelectLimitBuilder(this, limit);
  }

  @Override
  public String build() {
    // The prefix is rebuilt on each call, so the whole chain renders again.
    return StringUtils.join(" ", prefix.build(), "DESC");
  }
}
