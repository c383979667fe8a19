package com.elrevio.sp.browsingapp;

/**
 * URLs of the contents server, all under R.string.widget_base_url.
 */
public class WidgettaConstants {
    public static final String WIDGET_BASE_URL = App.getStringResource(R.string.widget_base_url);

    // 背景画像リスト
    public static final String WIDGET_BACKGROUND_URL = WIDGET_BASE_URL + "background/";

    // 本画像リスト
    public static final String WIDGET_MAIN_IMG_URL = WIDGET_BASE_URL + "main/";

    // お知らせリスト
    public static final String WIDGET_NEWS_URL = WIDGET_BASE_URL + "news/";
}
