package com.master.pkmaster.support;

public class Constants {

    /** The sd-card theme list keys, the same as ApiUrls.JsonKeys (one schema for that file). */
    public static class JsonKeys {
        public static final String keyA = ApiUrls.JsonKeys.NAME;
        public static final String keyB = ApiUrls.JsonKeys.DUR;
        public static final String keyC = ApiUrls.JsonKeys.AUTHOR;
        public static final String keyD = ApiUrls.JsonKeys.SINGER;
        public static final String keyE = ApiUrls.JsonKeys.COM_COUNT;
        public static final String keyF = ApiUrls.JsonKeys.SOURCE;
        public static final String keyG = ApiUrls.JsonKeys.SIZE;
    }
}
