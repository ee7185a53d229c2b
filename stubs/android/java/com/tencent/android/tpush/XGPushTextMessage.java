// Stand-in for com.tencent.android.tpush.XGPushTextMessage (Tencent XG push SDK), not the real
// SDK: a delivered text message's title and content.
package com.tencent.android.tpush;

public class XGPushTextMessage {
    private final String title;
    private final String content;

    public XGPushTextMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
