/*
 * Holds one sub-note for a section: its time stamp and its text, which is kept as HTML in
 * NoteContent. setContentRaw turns plain newlines into <br /> tags when text comes in, and
 * getContent does the same again when rendering, then parses the HTML into a Spanned for display.
 * isDirty compares an editor's text with that rendered form. The item moves between components as
 * a Parcelable of three strings.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;

import com.galleza.utils.HtmlUtils;

public class SubNoteListItem implements Parcelable {
    public String SecTime;
    private String NoteContent = "";
    public String tempContent = "";

    public boolean SERVER_RESPONSE_STATE;

    public String getContentRaw() {
        // Returns the stored HTML escaped. Example: "a<br />b" becomes "a&lt;br /&gt;b".
        return TextUtils.htmlEncode(NoteContent);
    }

    /**
     * content must be non-null. Example: "a\nb" is stored as "a<br />b".
     */
    public void setContentRaw(final String content) {
        NoteContent = content.replaceAll("\\n", "<br />");
    }

    public Spanned getContent() {
        return HtmlUtils.fromHtml(NoteContent.replaceAll("\\n", "<br />"));
    }

    private void setNoteContent(final String str) {
        NoteContent = str;
    }

    public void setNoteContent(final Editable e) {
        NoteContent = e.toString();
    }

    public boolean subnoteAvailable() {
        return SecTime != null && SecTime.length() > 0;
    }

    /**
     * Both sides are trimmed, so differences only in leading or trailing whitespace do not count
     * as changes. Span formatting is not compared, only plain text.
     */
    public final boolean isDirty(final Editable e) {
        return !(e.toString().trim().equals(getContent().toString().trim()));
    }

    public SubNoteListItem() {
    }

    public SubNoteListItem(final String secNo, final String secName, final String secTime, final String subNoteContent) {
        SecTime = secTime;
        NoteContent = subNoteContent;
    }

    public SubNoteListItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * SERVER_RESPONSE_STATE is not written, so an unparceled item always has it false. The write
     * order must match readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(SecTime);
        dest.writeString(NoteContent);
        dest.writeString(tempContent);
    }

    private void readFromParcel(Parcel in) {
        SecTime = in.readString();
        NoteContent = in.readString();
        tempContent = in.readString();
    }

    public static final Creator<SubNoteListItem> CREATOR = new Creator<SubNoteListItem>() {
        @Override
        public SubNoteListItem createFromParcel(Parcel in) {
            return new SubNoteListItem(in);
        }

        @Override
        public SubNoteListItem[] newArray(int size) {
            return new SubNoteListItem[size];
        }
    };
}
