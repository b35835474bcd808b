// Stand-in for the Plan API: when Plan calls an extension's methods.
package com.djrapitops.plan.extension;

public enum CallEvents {
    SERVER_PERIODICAL
}
