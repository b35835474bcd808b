// Stand-in for the Plan API: the kinds of element a tab shows.
package com.djrapitops.plan.extension;

public enum ElementOrder {
    TABLE
}
