// Stand-in for the Plan API: describes a tab of a data extension.
package com.djrapitops.plan.extension.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.djrapitops.plan.extension.ElementOrder;
import com.djrapitops.plan.extension.icon.Family;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TabInfo {
    String tab();

    String iconName();

    Family iconFamily();

    ElementOrder[] elementOrder();
}
