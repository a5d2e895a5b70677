package kd.sihc.soehrr.common.check;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates rule expressions once their cell references are replaced by numbers, and replaces or
 * finds whole references in an expression (see ExpressionSplitor for the reference forms).
 */
public class ExpressionEvaluator {

    private ExpressionEvaluator() {
    }

    /**
     * Computes an arithmetic expression of numbers, + - * /, brackets and signs, e.g.
     * "(0-5)+3*2" gives 1.0. The arithmetic is done in BigDecimal; division keeps 34 digits.
     *
     * @throws IllegalArgumentException when the text is empty or not such an expression
     * @throws ArithmeticException      on a division by zero
     */
    public static double executeExpression(String expression) {
        if (expression == null) {
            throw new IllegalArgumentException("expression is null");
        }
        Parser parser = new Parser(expression);
        BigDecimal value = parser.expression();
        parser.skipSpaces();
        if (parser.pos < expression.length()) {
            throw new IllegalArgumentException("unexpected '" + expression.charAt(parser.pos) + "' at " + parser.pos
                    + " in " + expression);
        }
        return value.doubleValue();
    }

    /**
     * Tells whether the expression references the given cell, e.g. "T01!3:5" is referenced by
     * "T01!3:5>T01!3:6" but not by "T01!3:55>0". White space is ignored.
     */
    public static boolean matchOfExpression(String expression, String item) {
        if (expression == null || item == null) {
            return false;
        }
        String target = item.replaceAll("\\s", "");
        for (String reference : ExpressionSplitor.splitItem(expression)) {
            if (reference.replaceAll("\\s", "").equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every whole occurrence of item by replacement. An occurrence counts only when it
     * is bounded by the text ends, white space or an operator, bracket or comparator, so
     * replacing "T01!3:5" leaves "T01!3:55" and "XT01!3:5" alone.
     */
    public static String replaceAllForExpression(String expression, String item, String replacement) {
        if (expression == null || item == null || item.isEmpty()) {
            return expression;
        }
        String value = replacement == null ? "" : replacement;
        StringBuilder result = new StringBuilder(expression.length() + 16);
        int from = 0;
        int found = expression.indexOf(item);
        while (found >= 0) {
            int end = found + item.length();
            if (isBoundary(expression, found - 1) && isBoundary(expression, end)) {
                result.append(expression, from, found).append(value);
                from = end;
                found = expression.indexOf(item, end);
            } else {
                found = expression.indexOf(item, found + 1);
            }
        }
        result.append(expression.substring(from));
        return result.toString();
    }

    private static boolean isBoundary(String text, int index) {
        if (index < 0 || index >= text.length()) {
            return true;
        }
        char ch = text.charAt(index);
        return Character.isWhitespace(ch) || ExpressionSplitor.DELIMITERS.indexOf(ch) >= 0;
    }

    /**
     * Recursive descent: expression = term {(+|-) term}; term = factor {(*|/) factor};
     * factor = (+|-) factor | number | "(" expression ")".
     */
    private static class Parser {

        private final String text;

        private int pos;

        Parser(String text) {
            this.text = text;
        }

        BigDecimal expression() {
            BigDecimal value = term();
            while (true) {
                skipSpaces();
                if (eat('+')) {
                    value = value.add(term());
                } else if (eat('-')) {
                    value = value.subtract(term());
                } else {
                    return value;
                }
            }
        }

        private BigDecimal term() {
            BigDecimal value = factor();
            while (true) {
                skipSpaces();
                if (eat('*')) {
                    value = value.multiply(factor());
                } else if (eat('/')) {
                    BigDecimal divisor = factor();
                    if (divisor.signum() == 0) {
                        throw new ArithmeticException("division by zero in " + text);
                    }
                    value = value.divide(divisor, MathContext.DECIMAL128);
                } else {
                    return value;
                }
            }
        }

        private BigDecimal factor() {
            skipSpaces();
            if (eat('+')) {
                return factor();
            }
            if (eat('-')) {
                return factor().negate();
            }
            if (eat('(')) {
                BigDecimal value = expression();
                skipSpaces();
                if (!eat(')')) {
                    throw new IllegalArgumentException("missing ')' in " + text);
                }
                return value;
            }
            return number();
        }

        private BigDecimal number() {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            // exponent as written by Double.toString, e.g. 1.0E10 or 2.5E-4
            if (pos > start && pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
                int mark = pos;
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                    pos++;
                }
                int digits = pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
                if (pos == digits) {
                    pos = mark;
                }
            }
            if (pos == start) {
                throw new IllegalArgumentException("number expected at " + start + " in " + text);
            }
            try {
                return new BigDecimal(text.substring(start, pos));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("bad number '" + text.substring(start, pos) + "' in " + text, ex);
            }
        }

        private boolean eat(char ch) {
            if (pos < text.length() && text.charAt(pos) == ch) {
                pos++;
                return true;
            }
            return false;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
