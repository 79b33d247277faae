package com.valmerel.icdm2019d.Beacon;

// A place visit: its title is the promotion id of the place
public class GimbalEvent {
    private String title;
    private boolean background;

    public GimbalEvent(String title, boolean background) {
        this.title = title;
        this.background = background;
    }

    public String getTitle() {
        return title;
    }

    public boolean isBackground() {
        return background;
    }
}
