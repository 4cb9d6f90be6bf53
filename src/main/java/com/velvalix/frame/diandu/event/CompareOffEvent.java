/*
 * An empty class with no fields or methods; only its type carries meaning.
 */
package com.velvalix.frame.diandu.event;

public class CompareOffEvent {
}
