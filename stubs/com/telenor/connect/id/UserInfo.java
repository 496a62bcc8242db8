/*
 * Stand-in for the operator login SDK: the user-info answer.
 */
package com.telenor.connect.id;

public class UserInfo {

    private final String sub;

    public UserInfo(String sub) {
        this.sub = sub;
    }

    public String getSub() {
        return sub;
    }
}
