/*
 * Renders one column assignment of an UPDATE's SET list as text, fixed at construction and
 * returned by toString().
 */
package com.galleza.sqlitequerybuilder.builder.update;

import java.util.Locale;

public class UpdateColumn {

    private final String columnValue;

    public UpdateColumn(String columnName) {
        // Writes lowercase null, while the other constructors write NULL; SQL keywords are
        // case-insensitive.
        columnValue = String.format("%s = %s", columnName, "null");
    }

    public UpdateColumn(String columnName, String value) {
        // Both null and the empty string become NULL, so an empty text value cannot be written
        // through this constructor.
        if (value != null && value.length() > 0) {
            // replace single ' with ''
            value = value.replace("'", "''");
            // Example: name and O'Neil give name = 'O''Neil'.
            columnValue = String.format("%s = '%s'", columnName, value);
        } else {
            columnValue = String.format("%s = NULL", columnName);
        }
    }

    public UpdateColumn(String columnName, Number value) {
        if (value != null) {
            columnValue = String.format("%s = %s", columnName, String.valueOf(value));
        } else {
            columnValue = String.format("%s = NULL", columnName);
        }
    }

    public UpdateColumn(String columnName, int value) {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        columnValue = String.format(Locale.ENGLISH, "%s = %d", columnName, value);
    }

    public UpdateColumn(String columnName, long value) {
        columnValue = String.format(Locale.ENGLISH, "%s = %d", columnName, value);
    }

    public UpdateColumn(String columnName, float value) {
        // %f prints six decimal places, so 1.5f becomes 1.500000.
        columnValue = String.format(Locale.ENGLISH, "%s = %f", columnName, value);
    }

    @Override
    public String toString() {
        return columnValue;
    }
}
