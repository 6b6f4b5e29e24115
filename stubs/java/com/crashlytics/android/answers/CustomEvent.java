package com.crashlytics.android.answers;

/**
 * Stand-in for Crashlytics Answers' event (not served by a registry): it holds the event's name.
 */
public class CustomEvent {

    final String name;

    public CustomEvent(String name) {
        this.name = name;
    }
}
