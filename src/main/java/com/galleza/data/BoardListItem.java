/*
 * Represents one board-list row, and its body text is converted between HTML, Spanned display text
 * and an editor's Editable. It travels between Android components as a Parcelable. Content always
 * holds HTML: setContent(String) keeps only what lies between the body tags, and
 * setContent(Editable) converts editor text through HtmlUtils. getContent renders Content back
 * into text for display and for isDirty.
 */
package com.galleza.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spanned;

import com.galleza.utils.HtmlUtils;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class BoardListItem  implements Parcelable {

    public String Id;
    public String VId;
    public String Title = "";
    private String Content = "";
    public int Depth;
    public String Writer;
    public String Date;
    public int ReadCnt;
    public int NoteCnt;
    public String Attach1;
    public String Attach2;
    public String DispNum;

    public String tempTitle = "";
    public String tempContent = "";

    /**
     * Not written to the parcel, so an item rebuilt from one has this false.
     */
    public boolean SERVER_RESPONSE_STATE;

    public BoardListItem() {
    }

    public BoardListItem(String id, String vid, String title, int depth, String writer, String date, int readCnt, int noteCnt, String attach1, String attach2, String dispNum) {
        Id = id;
        VId = vid;
        Title = title;
        Depth = depth;
        Writer = writer;
        Date = date;
        ReadCnt = readCnt;
        NoteCnt = noteCnt;
        Attach1 = attach1;
        Attach2 = attach2;
        DispNum = dispNum;
    }

    /**
     * Compares trimmed plain text, so added surrounding whitespace doesn't count as an edit;
     * content is compared as rendered text, not raw HTML.
     */
    public boolean isDirty(Editable newTitle, Editable newContent) {
        return !newContent.toString().trim().equals( getContent().toString().trim()) ||
                !Title.trim().equals(newTitle.toString().trim());
    }

    private String getContentFromHtml(String htmlStr) {
        if (StringUtil.isBlank(htmlStr)) return "";

        try {
            // For "<html><body>Hi</body></html>" the start is 6 + 6 = 12 and the end is 14, giving
            // "Hi". When "</body>" is absent the end is -1, substring throws, and the whole input
            // is kept.
            return htmlStr.substring(htmlStr.indexOf("<body>") + 6, htmlStr.indexOf("</body>"));
        } catch (Exception x) {
            return htmlStr;
        }
    }

    public String getContentRaw() { return Content; }
    public Spanned getContent() { return HtmlUtils.fromHtml( Content);  }
    public void setContent(String content) { Content = getContentFromHtml(content); }
    public void setContent(Editable content) { Content = getHtmlFromEditable(content); }

    private String getHtmlFromEditable(Editable content) {
        return HtmlUtils.toHtml(content);
    }


    //#region Parcelable
    public BoardListItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android uses this creator to rebuild single items or arrays from a parcel.
     */
    public static final Creator<BoardListItem> CREATOR = new Creator<BoardListItem>() {
        public BoardListItem[] newArray(int size) {
            return new BoardListItem[size];
        }

        public BoardListItem createFromParcel(Parcel in) {
            return new BoardListItem(in);
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match readFromParcel exactly, because a parcel is read back by
        // position.
        out.writeString(Id);
        out.writeString(VId);
        out.writeString(Title);
        out.writeInt(Depth);
        out.writeString(Writer);
        out.writeString(Date);
        out.writeInt(ReadCnt);
        out.writeInt(NoteCnt);
        out.writeString(Attach1);
        out.writeString(Attach2);
        out.writeString(DispNum);
        out.writeString(Content);
        out.writeString(tempTitle);
        out.writeString(tempContent);
    }

    private void readFromParcel(Parcel in) {
        Id = in.readString();
        VId= in.readString();
        Title = in.readString();
        Depth = in.readInt();
        Writer = in.readString();
        Date = in.readString();
        ReadCnt = in.readInt();
        NoteCnt = in.readInt();
        Attach1 = in.readString();
        Attach2 = in.readString();
        DispNum = in.readString();
        Content = in.readString();
        tempTitle = in.readString();
        tempContent = in.readString();
    }

    /**
     * A display number of "-" marks a row to skip, and dontSkip is its exact negation.
     */
    public boolean skip() { return DispNum.equals("-"); }
    public boolean dontSkip() { return !DispNum.equals("-"); }

}
