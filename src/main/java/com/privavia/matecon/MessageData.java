/*
 * Carries one chat entry as MessageAdapter reads it: the text, sender identifier, timestamp string
 * and image file name decide which row is chosen and how it is filled. status and load are only
 * stored and returned. Every field can be replaced through its setter, with no validation.
 */
package com.privavia.matecon;

public class MessageData {
    private String message;
    private int status;
    /**
     * Compared exactly against "unread", "txt", "img" and "txtimg" to choose a row layout.
     */
    private String type;
    private String from;
    private String datetime;
    /**
     * A file name, not a full address: it is appended to the local media directory and to the
     * server's uploads path.
     */
    private String url;
    private Boolean load;

    public MessageData(String message, int status, String type, String from, String datetime, String url, Boolean load) {
        this.message = message;
        this.status = status;
        this.type = type;
        this.from = from;
        this.datetime = datetime;
        this.url=url;
        this.load = load;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getDatetime() {
        return datetime;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getLoad() {
        return load;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public void setType(String type){
        this.type = type;
    }

    public void setFrom(String from){
        this.from = from;
    }

    public void setDatetime(String datetime){
        this.datetime = datetime;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public void setLoad(Boolean load){
        this.load = load;
    }
}
