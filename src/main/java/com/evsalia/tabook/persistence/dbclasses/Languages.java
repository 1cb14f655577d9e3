package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A language of the catalogue, by its two-letter code.
 */
@DatabaseTable(tableName = "Languages")
public class Languages {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "two_digit_lang_code")
    private String twoDigitLangCode;
    @DatabaseField(columnName = "name")
    private String name;

    /** For ORMLite. */
    public Languages() {
    }

    public Languages(String twoDigitLangCode, String name) {
        this.twoDigitLangCode = twoDigitLangCode;
        this.name = name;
    }

    public String getTwoDigitLangCode() {
        return twoDigitLangCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Equal when the server id is equal: rows loaded anew are matched against kept ones. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Languages && twoDigitLangCode.equals(((Languages) o).twoDigitLangCode);
    }

    @Override
    public int hashCode() {
        return twoDigitLangCode.hashCode();
    }
}
