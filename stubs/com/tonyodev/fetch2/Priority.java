// Stand-in for the download library's priority enum (not served here): higher runs first.
package com.tonyodev.fetch2;

public enum Priority {
    LOW, NORMAL, HIGH
}
