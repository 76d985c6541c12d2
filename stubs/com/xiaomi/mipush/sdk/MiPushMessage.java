// Stand-in for the Xiaomi push SDK's MiPushMessage, written for this project: a Serializable
// message (title, description, content) carried in the "key_message" extra to PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Only three fields; the SDK's class also has a message id and extras.
 */
public class MiPushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private String content;

    public MiPushMessage() {
    }

    public MiPushMessage(String title, String description, String content) {
        this.title = title;
        this.description = description;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
