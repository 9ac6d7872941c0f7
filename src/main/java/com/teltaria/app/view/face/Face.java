/*
 * Holds one face: a display name in key and an image file name in value.
 */
package com.teltaria.app.view.face;

public class Face {
    public String key;
    public String value;
}
