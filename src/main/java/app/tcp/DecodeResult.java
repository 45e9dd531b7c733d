/*
 * Holds a parsed answer as plain arrays: sections, each with a title and tables, each table made
 * of rows of string cells. The arrays given to the constructors are stored as they are, not
 * copied, so callers should not change them afterwards.
 */
package app.tcp;

/**
 * The scan backend's answer about one code: titled sections of tables.
 */
public final class DecodeResult {
    public final Section[] sections;

    public DecodeResult(Section[] sections) {
        this.sections = sections;
    }

    public static final class Section {
        public final String title;
        public final Table[] tables;

        public Section(String title, Table[] tables) {
            this.title = title;
            this.tables = tables;
        }
    }

    public static final class Table {
        public final String[][] rows;

        public Table(String[][] rows) {
            this.rows = rows;
        }
    }
}
