/*
 * Holds one integer flag, has_password, with a getter and setter. It defaults to 0.
 */
package com.teltaria.app.bean;

public class CheckPasswordBean {
    private int has_password;

    public int getHas_password() {
        return has_password;
    }

    public void setHas_password(int has_password) {
        this.has_password = has_password;
    }
}
