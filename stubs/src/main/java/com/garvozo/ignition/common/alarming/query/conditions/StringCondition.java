// Stand-in for the platform's string filter condition: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.query.conditions;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.alarming.query.Condition;

/** Equal compares exactly; Like matches case-insensitively with '*' and '%' as wildcards. */
public class StringCondition implements Condition<String> {
    private final String operand;
    private final ComparisonOperator operator;

    public StringCondition(String operand, ComparisonOperator operator) {
        this.operand = operand;
        this.operator = operator;
    }

    @Override
    public boolean accepts(String value) {
        if (value == null || operand == null) {
            return value == null && operand == null;
        }
        if (operator == ComparisonOperator.Equal) {
            return value.equals(operand);
        }
        if (operator == ComparisonOperator.Like) {
            String regex = Arrays.stream(operand.split("[*%]", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
        }
        throw new IllegalArgumentException("Unsupported string comparison: " + operator);
    }
}
