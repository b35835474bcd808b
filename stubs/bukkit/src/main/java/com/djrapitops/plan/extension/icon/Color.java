// Stand-in for the Plan API: the colours of icons and tables.
package com.djrapitops.plan.extension.icon;

public enum Color {
    BLUE, CYAN, GREEN, ORANGE, TEAL, YELLOW
}
