// Stand-in for the Plan API: the families of icons.
package com.djrapitops.plan.extension.icon;

public enum Family {
    SOLID
}
