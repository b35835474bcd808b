// Stand-in for the Plan API: a table of up to five named columns and its rows.
package com.djrapitops.plan.extension.table;

import java.util.ArrayList;
import java.util.List;

import com.djrapitops.plan.extension.icon.Icon;

public class Table {
    private final List<String> columns;
    private final List<Object[]> rows;

    private Table(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public static Factory builder() {
        return new Factory();
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public static class Factory {
        private final List<String> columns = new ArrayList<>();
        private final List<Object[]> rows = new ArrayList<>();

        /**
         * The icon is ignored and names are appended in call order. Plan's own factory stores each
         * name and icon at that column's fixed position.
         */
        public Factory columnOne(String name, Icon icon) {
            columns.add(name);
            return this;
        }

        public Factory columnTwo(String name, Icon icon) {
            return columnOne(name, icon);
        }

        public Factory columnThree(String name, Icon icon) {
            return columnOne(name, icon);
        }

        public Factory columnFour(String name, Icon icon) {
            return columnOne(name, icon);
        }

        public Factory columnFive(String name, Icon icon) {
            return columnOne(name, icon);
        }

        public Factory addRow(Object... values) {
            rows.add(values);
            return this;
        }

        public Table build() {
            return new Table(columns, rows);
        }
    }
}
