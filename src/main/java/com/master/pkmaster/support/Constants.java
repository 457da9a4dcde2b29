/*
 * Repeats the sd-card list keys under a second class name. Each constant is a compile-time
 * constant copied from ApiUrls, so the two classes always agree and one schema serves both.
 */
package com.master.pkmaster.support;

public class Constants {

    /** The sd-card theme list keys, the same as ApiUrls.JsonKeys (one schema for that file). */
    public static class JsonKeys {
        public static final String NAME = ApiUrls.JsonKeys.NAME;
        public static final String DUR = ApiUrls.JsonKeys.DUR;
        public static final String AUTHOR = ApiUrls.JsonKeys.AUTHOR;
        public static final String SINGER = ApiUrls.JsonKeys.SINGER;
        public static final String COM_COUNT = ApiUrls.JsonKeys.COM_COUNT;
        public static final String SOURCE = ApiUrls.JsonKeys.SOURCE;
        public static final String SIZE = ApiUrls.JsonKeys.SIZE;
    }
}
