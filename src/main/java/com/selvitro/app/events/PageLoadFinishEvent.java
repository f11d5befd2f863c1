package com.selvitro.app.events;

/**
 * Field-less event the web view client posts when a page finishes.
 */
public class PageLoadFinishEvent {
}
