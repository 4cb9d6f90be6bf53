/*
 * Empty class with no fields or methods, so an instance carries only its type.
 */
package com.velvalix.frame.diandu.bean;

public class VideoEvent {
}
