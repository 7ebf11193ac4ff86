package com.obtevia.enigma;

/**
 * The help page of a screen.
 */
public class HelpList {
    /**
     * Ties the page to the screen it helps with.
     */
    public String activityName;
    public String page;

    public HelpList(String activityName, String page) {
        this.activityName = activityName;
        this.page = page;
    }
}
