// Replacement for Fast Android Networking's request priority: higher ones leave the queue first.
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
