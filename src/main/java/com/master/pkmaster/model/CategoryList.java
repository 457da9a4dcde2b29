/*
 * Holds one parsed category response: parallel lists of ids and names, the new-theme items and a
 * status string.
 */
package com.master.pkmaster.model;

import java.util.ArrayList;

/**
 * Theme categories from the server or the tab cache: ids and names at the same indexes, the
 * "What's New" themes, and the load status ("normal" or "#TIME_OUT#").
 */
public class CategoryList {
    public String status = "normal";
    public final ArrayList<String> ids = new ArrayList<String>();
    public final ArrayList<String> names = new ArrayList<String>();
    /** The same list as names. */
    public final ArrayList<String> titles = names;
    public ArrayList<ThemeItem> newThemes = new ArrayList<ThemeItem>();
}
