/*
 * No setters, so values come only from gson filling fields by name; type is an int code.
 */
package tech.caldania.model;

/**
 * The logged-in user, read by gson from the login reply saved as "userinfo".
 * type 1 answers readings.
 */
public class User {
    private int id;
    private String mobile;
    private String nickname;
    private int type;

    public int getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public int getType() {
        return type;
    }
}
