/*
 * Holds one table row as an ordered list of name and value strings. The addValue overloads append
 * a pair, with boolean and int converted by String.valueOf, and return this so they can be
 * chained. addValue never checks for an existing name, so duplicates can occur; setValue and
 * optValue then work only on the first match.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class BGUTableRowData {
    private List<BGUTableRowValue> values = new ArrayList<>();

    public List<BGUTableRowValue> getValues() {
        return values;
    }

    public void setValues(List<BGUTableRowValue> values) {
        this.values = values;
    }

    public void setValue(String name, String value) {
        // Overwrites the first pair with this name, or appends a new pair when no name matches.
        values.stream().filter(rowValue -> rowValue.getName().equals(name)).findFirst().ifPresentOrElse(rowValue -> rowValue.setValue(value), () -> addValue(name, value));
    }

    public BGUTableRowData addValue(BGUTableRowValue tableRowValue) {
        this.values.add(tableRowValue);
        return this;
    }

    public BGUTableRowData addValue(String name, String value) {
        this.values.add(new BGUTableRowValue(name, value));
        return this;
    }

    public BGUTableRowData addValue(String name, boolean value) {
        this.values.add(new BGUTableRowValue(name, String.valueOf(value)));
        return this;
    }

    public BGUTableRowData addValue(String name, int value) {
        this.values.add(new BGUTableRowValue(name, String.valueOf(value)));
        return this;
    }

    public Optional<String> optValue(String key){
        // Empty both when no pair has this name and when the matching pair's value is null.
        return Optional.ofNullable(values.stream().filter(rowValue -> rowValue.getName().equals(key)).findFirst().map(rowValue -> rowValue.getValue()).orElse(null));
    }
}
