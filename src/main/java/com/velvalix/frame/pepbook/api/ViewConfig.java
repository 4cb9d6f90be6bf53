package com.velvalix.frame.pepbook.api;

/**
 * Reader UI options, handed to PepViewControl.setViewConfig (AppConfig.readerInitOption).
 */
public class ViewConfig {
}
