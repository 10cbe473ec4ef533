package com.galleza.sqlitequerybuilder.api;

/**
 * Anything that renders a piece of SQL.
 */
public interface Builder {
  String build();
}
