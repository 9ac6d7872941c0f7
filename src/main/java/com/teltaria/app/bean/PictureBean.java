package com.teltaria.app.bean;

/**
 * One picture of a post: its URL, main color ("#rrggbb") and size in pixels.
 */
public class PictureBean {
    private String url;
    /**
     * Kept as text such as "#3a7bd5", so it must be parsed before use as a color int.
     */
    private String color;
    private int width;
    private int height;

    public String getUrl() {
        return url;
    }

    public String getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
