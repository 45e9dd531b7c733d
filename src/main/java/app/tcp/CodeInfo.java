/*
 * Carries one detected code across a Parcel, together with the backend's answer once one is
 * attached. writeToParcel writes the four fixed fields and then the answer as nested counts, each
 * followed by its items: sections, then tables, then rows. CREATOR reads them back in exactly that
 * order, so any change to one side must be made on the other too. decodeResult is the only mutable
 * field, and it stays null until something assigns it.
 */
package app.tcp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A detected code and, once the backend answered, its decodeResult.
 */
public final class CodeInfo implements Parcelable {
    public final int type;
    public final int valueFormat;
    public final String content;
    public final String displayValue;
    /**
     * Null means no answer yet. It is written as a section count of -1, so after the round trip it
     * stays distinct from an answer that has zero sections.
     */
    public DecodeResult decodeResult = null;

    public CodeInfo(int type, int valueFormat, String content, String displayValue) {
        this.type = type;
        this.valueFormat = valueFormat;
        this.content = content;
        this.displayValue = displayValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeInt(valueFormat);
        out.writeString(content);
        out.writeString(displayValue);
        // -1 sections marks a code without an answer
        out.writeInt(decodeResult == null ? -1 : decodeResult.sections.length);
        if (decodeResult != null) {
            for (DecodeResult.Section section : decodeResult.sections) {
                out.writeString(section.title);
                out.writeInt(section.tables.length);
                for (DecodeResult.Table table : section.tables) {
                    out.writeInt(table.rows.length);
                    for (String[] row : table.rows) {
                        // Each row is written as a length-prefixed string array, so rows of
                        // different widths come back exactly as written.
                        out.writeStringArray(row);
                    }
                }
            }
        }
    }

    public static final Parcelable.Creator<CodeInfo> CREATOR = new Parcelable.Creator<CodeInfo>() {
        @Override
        public CodeInfo createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the four reads match the
            // write order: type, valueFormat, content, displayValue.
            CodeInfo info = new CodeInfo(in.readInt(), in.readInt(), in.readString(), in.readString());
            int sectionCount = in.readInt();
            // A count of zero gives an empty answer. Only a negative count leaves decodeResult
            // null.
            if (sectionCount >= 0) {
                DecodeResult.Section[] sections = new DecodeResult.Section[sectionCount];
                for (int i = 0; i < sectionCount; ++i) {
                    String title = in.readString();
                    DecodeResult.Table[] tables = new DecodeResult.Table[in.readInt()];
                    for (int j = 0; j < tables.length; ++j) {
                        // A table is written as its row count followed by the rows, so this count
                        // sizes the array before any row is read.
                        String[][] rows = new String[in.readInt()][];
                        for (int k = 0; k < rows.length; ++k) {
                            rows[k] = in.createStringArray();
                        }
                        tables[j] = new DecodeResult.Table(rows);
                    }
                    sections[i] = new DecodeResult.Section(title, tables);
                }
                info.decodeResult = new DecodeResult(sections);
            }
            return info;
        }

        @Override
        public CodeInfo[] newArray(int size) {
            return new CodeInfo[size];
        }
    };
}
