// Stand-in for the Plan API: an object whose provider methods Plan calls for data.
package com.djrapitops.plan.extension;

public interface DataExtension {
    default CallEvents[] callExtensionMethodsOn() {
        return new CallEvents[] {CallEvents.SERVER_PERIODICAL};
    }
}
