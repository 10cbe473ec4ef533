/*
 * Builds a SELECT string that ends in a LIMIT clause by rendering the prefix chain first and then
 * appending the keyword and the count.
 */
package com.galleza.sqlitequerybuilder.builder;

import com.galleza.sqlitequerybuilder.api.Builder;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * Appends "LIMIT n", the last clause of a SELECT.
 */
public class SelectLimitBuilder extends SegmentBuilder {
  private final int limit;
  private final Builder prefix;

  public SelectLimitBuilder(Builder prefix, int limit) {
    this.limit = limit;
    this.prefix = prefix;
  }

  @Override
  public String build() {
    // The count is written as a plain decimal, so a limit of 25 adds "LIMIT 25" after the prefix
    // text.
    return StringUtils.join(" ", prefix.build(), "LIMIT", String.valueOf(limit));
  }
}
