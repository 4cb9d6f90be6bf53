package com.velvalix.frame.video.config;

/**
 * Key that VideoUrlLoader signs video addresses with; set it before the loader is used.
 */
public class VideoKeyConfig {

    /**
     * Read on every load call, so a new key applies to the next address signed.
     */
    public static String secretKey;
}
