/*
 * Holds one profile row for ProfilesAdapter: a name, a picture key, a uuid and an optional date,
 * all strings with plain getters and setters.
 */
package com.privavia.matecon;

public class ProfileList {
	private String name;
    /**
     * Holds only a name part, not a full URL: the adapter adds the public host before it and
     * "_350.jpg" after it, and treats the text "null" as no picture.
     */
    private String picture;
    private String uuid;
    private String date;
 
    public ProfileList(String name, String picture, String uuid) {
        this.name = name;
        this.picture = picture;
        this.uuid = uuid;
        // The date stays null with this constructor, and the adapter passes that null to Globals'
        // date formatter unchanged.
        this.date = null;
    }

    public ProfileList(String name, String picture, String uuid, String date) {
        this.name = name;
        this.picture = picture;
        this.uuid = uuid;
        this.date = date;
    }
 
    public String getName() {
        return name;
    }
 
    public String getPicture() {
        return picture;
    }
 
    public String getUuid() { return uuid; }
    
    public String getDate() { return date; }
    
    public void setName(String name) {
        this.name = name;
    }
 
    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setUuid(String uuid) { this.uuid = uuid; }

    public void setDate(String date) { this.date = date; }
}
