/*
 * An event type with no fields, so receivers can only tell it apart by its class.
 */
package com.selvitro.app;

public class InternetBackEvent {
}
