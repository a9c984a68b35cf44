package com.valrevex.members;

/**
 * Lifecycle phases that ApplicationStateMonitor assigns from its counts of created and started
 * activities.
 */
public enum ApplicationState {
    NO_ACTIVITY,             // NoActivity
    BACKGROUND,              // バック状態
    RETURNED_TO_FOREGROUND,  // バック状態からフォアグランド状態
    FOREGROUND               // フォアグランド状態
}
