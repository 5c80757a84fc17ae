/*
 * Carries a user id, a full name and a password. The id is fixed when the object is built.
 */
package com.quickblox.module.users.model;

public class QBUser {

    /**
     * Boxed from the int constructor, so getId is never null for a user built here.
     */
    private Integer id;
    private String fullName;
    /**
     * Null until set. Chat login passes it on as the password.
     */
    private String password;

    public QBUser(int id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
