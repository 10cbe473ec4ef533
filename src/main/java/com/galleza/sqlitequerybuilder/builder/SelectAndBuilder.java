package com.galleza.sqlitequerybuilder.builder;

import com.galleza.sqlitequerybuilder.api.Builder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

/**
 * Appends "AND condition" to a WHERE clause (or to a previous AND); shared by the SELECT, UPDATE and
 * DELETE chains. The condition text goes in unescaped.
 */
public class SelectAndBuilder extends SegmentBuilder {
  private final String condition;
  private final Builder prefix;

  public SelectAndBuilder(Builder prefix, String condition) {
    this.condition = condition;
    this.prefix = prefix;
  }

  public SelectAndBuilder and(String condition) {
    Preconditions.checkArgument(condition != null, "Condition cannot be null");
    return new SelectAndBuilder(this, condition);
  }

  public SelectOrderByBuilder orderBy(String column) {
    Preconditions.checkArgument(column != null, "Column cannot be null");
    return new SelectOrderByBuilder(this, column);
  }

  @Override
  public String build() {
    return StringUtils.join(" ", prefix.build(), "AND", condition);
  }
}
