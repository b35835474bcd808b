// Stand-in for the Plan API: keeps the registered data extensions, one per class.
package com.djrapitops.plan.extension;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionService {
    private static final ExtensionService INSTANCE = new ExtensionService();
    private final Map<Class<?>, DataExtension> extensions = new ConcurrentHashMap<>();

    public static ExtensionService getInstance() {
        return INSTANCE;
    }

    public void register(DataExtension extension) {
        extensions.put(extension.getClass(), extension);
    }

    public Collection<DataExtension> getExtensions() {
        return extensions.values();
    }
}
