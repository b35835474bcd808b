// Stand-in for the Plan API: an icon by name, family and colour.
package com.djrapitops.plan.extension.icon;

/**
 * Builds icons holding a name, family and colour with no getters, unlike Plan's Icon, which has
 * them.
 */
public class Icon {
    private final String name;
    private final Family family;
    private final Color color;

    private Icon(String name, Family family, Color color) {
        this.name = name;
        this.family = family;
        this.color = color;
    }

    public static Builder called(String name) {
        return new Builder(name);
    }

    public static class Builder {
        private final String name;
        private Family family = Family.SOLID;
        private Color color = Color.GREEN;

        private Builder(String name) {
            this.name = name;
        }

        public Builder of(Family iconFamily) {
            this.family = iconFamily;
            return this;
        }

        public Builder of(Color iconColor) {
            this.color = iconColor;
            return this;
        }

        public Icon build() {
            return new Icon(name, family, color);
        }
    }
}
