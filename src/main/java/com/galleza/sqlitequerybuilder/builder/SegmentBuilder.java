package com.galleza.sqlitequerybuilder.builder;

import com.galleza.sqlitequerybuilder.api.Builder;

/**
 * Base of every chain stage; toString() is the built SQL.
 */
public abstract class SegmentBuilder implements Builder {
  @Override
  public abstract String build();

  @Override
  public String toString() {
    return build();
  }
}
