/*
 * Every private field has a public getter and setter named by JavaBean rules, which reflective
 * mapping such as FieldUtils looks up by name.
 */
package tech.caldania.model;

/**
 * An article, kept by DBFarmer: every field has a getter and a setter, and id is the key.
 * content holds the article page's address, cover the picture's.
 */
public class Article {
    /**
     * Named id, so getPrimaryKeyField picks it as the key.
     */
    private int id;
    private String title;
    /**
     * Milliseconds since the epoch, as ArticleAdapter formats it.
     */
    private long time;
    private String content;
    private String receivers;
    private String cover;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReceivers() {
        return receivers;
    }

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }
}
