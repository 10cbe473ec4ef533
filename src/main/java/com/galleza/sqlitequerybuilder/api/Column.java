package com.galleza.sqlitequerybuilder.api;

import com.galleza.sqlitequerybuilder.utils.Preconditions;
import com.galleza.sqlitequerybuilder.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One column definition of a CREATE TABLE, e.g. "name TEXT NOT NULL" or "file_id INTEGER DEFAULT
 * 0". The constraint may be null; the default value goes in as given, so it must be an SQL literal.
 */
public class Column implements Builder {
  private final String name;
  private final ColumnType type;
  private final ColumnConstraint constraint;
  private final String defaultValue;

  public Column(String name, ColumnType type) {
    this(name, type, null, null);
  }

  public Column(String name, ColumnType type, ColumnConstraint constraint) {
    this(name, type, constraint, null);
  }

  public Column(String name, ColumnType type, ColumnConstraint constraint, String defaultValue) {
    this.name = Preconditions.checkNotEmpty(name, "Column name cannot be empty");
    this.type = Preconditions.checkNotNull(type, "Column type cannot be null");
    this.constraint = constraint;
    this.defaultValue = defaultValue;
  }

  @Override
  public String build() {
    List<Object> parts = new ArrayList<>();
    parts.add(name);
    parts.add(type);
    if (constraint != null) {
      parts.add(constraint);
    }
    if (defaultValue != null) {
      parts.add("DEFAULT " + defaultValue);
    }
    return StringUtils.join(" ", parts.toArray());
  }

  @Override
  public String toString() {
    return build();
  }
}
