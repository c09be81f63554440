/*
 * Holds one match's display data (name, picture, an identifier, city and a message count). Every
 * field can be read and replaced through plain getters and setters with no checks, so null strings
 * or negative counts pass through unchanged.
 */
package com.privavia.matecon;

public class MatchData {
    private String name;
    private String picture;
    private String uuid;
    private String city;
    private int messages;

    /**
     * Arguments are stored in the order name, picture, uuid, city, messages. The four strings
     * share one type, so swapped arguments still compile.
     */
    public MatchData(String name, String picture, String uuid, String city, int messages) {
        this.name = name;
        this.picture = picture;
        this.uuid = uuid;
        this.city = city;
        this.messages = messages;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCity() {
        return city;
    }

    public int getMessages() {
        return messages;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setPicture(String picture){
        this.picture = picture;
    }

    public void setUuid(String uuid){
        this.uuid=uuid;
    }

    public void setCity(String city){
        this.city=city;
    }

    public void setMessages(int messages){
        this.messages = messages;
    }
}
