package kd.sihc.soehrr.common.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the rule expressions of report templates.
 *
 * An expression is made of cell references joined by + - * / and brackets, with one comparator
 * (= <> > >= < <=) between its left and right side, e.g. "T01!3:5=T01!4:5+T02!4:5*2". A cell
 * reference is "<template number>!<cell>", where the cell is written as "row:col" (0-based), as an
 * area point "row:col:rowCount:colCount", or in A1 form ("B4", "$B$4", "B4:E4"). Template numbers
 * therefore contain none of + - * / ( ) = < > !.
 */
public class ExpressionSplitor {

    /**
     * Characters that end a part of an expression: operators, brackets and comparator characters.
     */
    static final String DELIMITERS = "+-*/()=<>";

    private static final Pattern ROW_COL = Pattern.compile("(\\d+):(\\d+)");

    private static final Pattern AREA_POINT = Pattern.compile("(\\d+):(\\d+):(\\d+):(\\d+)");

    private static final Pattern A1_CELL = Pattern.compile("\\$?([A-Za-z]+)\\$?(\\d+)");

    private static final Pattern A1_AREA = Pattern.compile("\\$?([A-Za-z]+)\\$?(\\d+):\\$?([A-Za-z]+)\\$?(\\d+)");

    private ExpressionSplitor() {
    }

    /**
     * Returns the cell references of an expression in the order they appear, repeats kept and each
     * trimmed. Numbers and other parts without '!' are not references and are left out, so
     * "T01!3:5>=T01!4:5*2" gives ["T01!3:5", "T01!4:5"].
     */
    public static List<String> splitItem(String expression) {
        List<String> items = new ArrayList<>(10);
        if (expression == null) {
            return items;
        }
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < expression.length(); i++) {
            char ch = expression.charAt(i);
            if (DELIMITERS.indexOf(ch) >= 0) {
                addReference(items, part);
            } else {
                part.append(ch);
            }
        }
        addReference(items, part);
        return items;
    }

    /**
     * Turns a rule over an area into one rule per cell, each in "row:col" form.
     *
     * The first reference of the expression is the source area. A reference with as many cells
     * as the source moves along with it (cells are taken row by row), a single cell stays fixed.
     * For example "T01!B4:C4=T02!B4:C4+T02!A1" with comparator "=" gives
     * ["T01!3:1=T02!3:1+T02!0:0", "T01!3:2=T02!3:2+T02!0:0"]. White space is removed. An
     * expression without references is returned as it is.
     *
     * @throws IllegalArgumentException when a reference cannot be read or an area does not match
     *                                  the size of the source area
     */
    public static List<String> split(String expression, String comparator) {
        String compact = expression.replaceAll("\\s", "");
        List<String> items = splitItem(compact);
        if (items.isEmpty()) {
            return Collections.singletonList(compact);
        }
        int[] source = toArea(items.get(0));
        int cellCount = source[2] * source[3];
        List<String> result = new ArrayList<>(cellCount);
        for (int index = 0; index < cellCount; index++) {
            result.add(moveReferences(compact, cellCount, index));
        }
        if (comparator != null && !comparator.isEmpty()) {
            for (String rule : result) {
                if (!rule.contains(comparator)) {
                    throw new IllegalArgumentException("comparator " + comparator + " is not in " + rule);
                }
            }
        }
        return result;
    }

    /**
     * Rewrites every reference of the expression to the cell at the given index of its area.
     */
    private static String moveReferences(String expression, int cellCount, int index) {
        StringBuilder result = new StringBuilder(expression.length() + 16);
        StringBuilder part = new StringBuilder();
        for (int i = 0; i <= expression.length(); i++) {
            char ch = i < expression.length() ? expression.charAt(i) : 0;
            if (i == expression.length() || DELIMITERS.indexOf(ch) >= 0) {
                String text = part.toString();
                if (text.indexOf('!') > 0) {
                    result.append(cellOfArea(text, cellCount, index));
                } else {
                    result.append(text);
                }
                part.setLength(0);
                if (i < expression.length()) {
                    result.append(ch);
                }
            } else {
                part.append(ch);
            }
        }
        return result.toString();
    }

    private static String cellOfArea(String reference, int cellCount, int index) {
        int[] area = toArea(reference);
        int size = area[2] * area[3];
        int offset;
        if (size == cellCount) {
            offset = index;
        } else if (size == 1) {
            offset = 0;
        } else {
            throw new IllegalArgumentException("area " + reference + " has " + size + " cells, expected "
                    + cellCount + " or 1");
        }
        int row = area[0] + offset / area[3];
        int col = area[1] + offset % area[3];
        return sheetOf(reference) + "!" + row + ":" + col;
    }

    private static String sheetOf(String reference) {
        return reference.substring(0, reference.indexOf('!')).trim();
    }

    /**
     * Reads a reference as {startRow, startCol, rowCount, colCount}, all 0-based.
     */
    static int[] toArea(String reference) {
        String cell = reference.substring(reference.indexOf('!') + 1).trim();
        Matcher matcher = ROW_COL.matcher(cell);
        if (matcher.matches()) {
            return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), 1, 1};
        }
        matcher = AREA_POINT.matcher(cell);
        if (matcher.matches()) {
            int rowCount = Integer.parseInt(matcher.group(3));
            int colCount = Integer.parseInt(matcher.group(4));
            if (rowCount < 1 || colCount < 1) {
                throw new IllegalArgumentException("empty area in " + reference);
            }
            return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), rowCount, colCount};
        }
        matcher = A1_CELL.matcher(cell);
        if (matcher.matches()) {
            return new int[]{a1Row(matcher.group(2), reference), a1Col(matcher.group(1)), 1, 1};
        }
        matcher = A1_AREA.matcher(cell);
        if (matcher.matches()) {
            int row1 = a1Row(matcher.group(2), reference);
            int col1 = a1Col(matcher.group(1));
            int row2 = a1Row(matcher.group(4), reference);
            int col2 = a1Col(matcher.group(3));
            return new int[]{Math.min(row1, row2), Math.min(col1, col2), Math.abs(row2 - row1) + 1, Math.abs(col2 - col1) + 1};
        }
        throw new IllegalArgumentException("not a cell reference: " + reference);
    }

    /**
     * "A" is column 0, "Z" 25, "AA" 26.
     */
    private static int a1Col(String letters) {
        int col = 0;
        for (char ch : letters.toUpperCase().toCharArray()) {
            col = col * 26 + (ch - 'A' + 1);
        }
        return col - 1;
    }

    private static int a1Row(String digits, String reference) {
        int row = Integer.parseInt(digits) - 1;
        if (row < 0) {
            throw new IllegalArgumentException("row 0 in " + reference);
        }
        return row;
    }

    private static void addReference(List<String> items, StringBuilder part) {
        String item = part.toString().trim();
        if (item.indexOf('!') > 0) {
            items.add(item);
        }
        part.setLength(0);
    }
}
