// Stand-in for the Plan API: keeps the listeners called when Plan is enabled again.
package com.djrapitops.plan.capability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class CapabilityService {
    private static final CapabilityService INSTANCE = new CapabilityService();
    private final List<Consumer<Boolean>> enableListeners = new CopyOnWriteArrayList<>();

    public static CapabilityService getInstance() {
        return INSTANCE;
    }

    public void registerEnableListener(Consumer<Boolean> listener) {
        enableListeners.add(listener);
    }

    public List<Consumer<Boolean>> getEnableListeners() {
        return enableListeners;
    }
}
