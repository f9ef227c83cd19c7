/*
 * Compiles a small arithmetic language over the single variable L into an immutable tree of nodes,
 * which can then be evaluated for any double. compile runs the recursive-descent Parser once and
 * requires it to consume the whole string; the returned Formula can then be evaluated as many
 * times as needed. The language has + - * / ^, unary signs, parentheses, decimal literals and
 * implicit multiplication. Every syntax error surfaces as an IllegalArgumentException built by
 * fail.
 */
package com.dalbenia.edenpower.codex.util;

public final class Formula {
    public static final String VARIABLE_NAME = "L";

    private final Node root;

    private Formula(Node root) {
        this.root = root;
    }

    public static Formula compile(String source) {
        // Input that is null or only whitespace, such as "   ", is rejected before parsing.
        if (source == null || source.isBlank()) {
            throw fail("公式为空");
        }
        Parser parser = new Parser(source);
        Node root = parser.parseExpression();
        // Trailing spaces are skipped so that "L+1  " passes. In "L+1)", parseExpression stops at
        // ')' and the error quotes ")" as leftover content.
        parser.skipSpaces();
        if (!parser.atEnd()) {
            throw fail("公式末尾有多余内容：'" + source.substring(parser.position()) + "'");
        }
        return new Formula(root);
    }

    public static double evaluate(String source, double l) {
        // This recompiles the source on every call; to evaluate many levels, keep the Formula
        // returned by compile.
        return compile(source).evaluate(l);
    }

    public double evaluate(double l) {
        // No checks are made here, so ordinary double rules apply: "1/(L-1)" at L=1 gives
        // Infinity, and "(L-2)^0.5" at L=1 gives NaN.
        return root.evaluate(l);
    }

    private static IllegalArgumentException fail(String reason) {
        return new IllegalArgumentException("升级公式解析失败：" + reason);
    }

    /**
     * Sealed, so the only implementations are the four nested records in this class.
     */
    private sealed interface Node {
        double evaluate(double l);
    }

    private record Constant(double value) implements Node {
        @Override
        public double evaluate(double l) {
            return this.value;
        }
    }

    private record Variable() implements Node {
        @Override
        public double evaluate(double l) {
            return l;
        }
    }

    private record Negate(Node inner) implements Node {
        @Override
        public double evaluate(double l) {
            return -this.inner.evaluate(l);
        }
    }

    private enum BinaryOperator {
        ADD,
        SUBTRACT,
        MULTIPLY,
        DIVIDE,
        POWER
    }

    private record Binary(BinaryOperator operator, Node left, Node right) implements Node {
        @Override
        public double evaluate(double l) {
            // Both operands are always evaluated before the operator is chosen; no operator
            // short-circuits.
            double lhs = this.left.evaluate(l);
            double rhs = this.right.evaluate(l);
            return switch (this.operator) {
                case ADD -> lhs + rhs;
                case SUBTRACT -> lhs - rhs;
                case MULTIPLY -> lhs * rhs;
                case DIVIDE -> lhs / rhs;
                case POWER -> Math.pow(lhs, rhs);
            };
        }
    }

    /**
     * 自顶向下的递归下降解析器。按优先级从低到高逐层进入，先读完右侧更高优先级的部分，
     * 再在本层把它和下一个运算符接起来——这就是"先乘除后加减、^ 比前面的负号结合得更紧"
     * 这些规则的全部由来。
     */
    private static final class Parser {
        private final String text;
        /**
         * The cursor is the parser's only mutable state. Each parse method reads via peek, which
         * skips whitespace, and advances the cursor past exactly what it consumed.
         */
        private int cursor;

        private Parser(String text) {
            this.text = text;
        }

        private int position() {
            return this.cursor;
        }

        private boolean atEnd() {
            return this.cursor >= this.text.length();
        }

        private void skipSpaces() {
            while (this.cursor < this.text.length() && Character.isWhitespace(this.text.charAt(this.cursor))) {
                this.cursor++;
            }
        }

        /** 跳过空白后看下一个字符而不读它；到头返回 \0。 */
        private char peek() {
            skipSpaces();
            // The '\0' returned at the end matches no operator, digit or 'L', so every parse loop
            // stops there.
            return this.cursor < this.text.length() ? this.text.charAt(this.cursor) : '\0';
        }

        private void expect(char expected) {
            char actual = peek();
            if (actual != expected) {
                throw fail("期待 '" + expected + "'，实际读到 '" + (atEnd() ? "结尾" : actual) + "'");
            }
            // peek has already skipped spaces, so the increment consumes exactly the expected
            // character.
            this.cursor++;
        }

        /** expression := term (('+' | '-') term)* —— 最低优先级，也是整条公式的入口。 */
        private Node parseExpression() {
            // The loop makes chains left-associative: "L-2-3" builds (L-2)-3, not L-(2-3).
            Node node = parseTerm();
            while (true) {
                char op = peek();
                if (op == '+') {
                    this.cursor++;
                    node = new Binary(BinaryOperator.ADD, node, parseTerm());
                } else if (op == '-') {
                    this.cursor++;
                    node = new Binary(BinaryOperator.SUBTRACT, node, parseTerm());
                } else {
                    return node;
                }
            }
        }

        /**
         * term := unary (('*' | '/') unary | juxtapose unary)* —— "0.5L^2" 要按 0.5*(L^2)
         * 算：一个因子正好接在另一个因子头上时，也按乘法处理。
         */
        private Node parseTerm() {
            Node node = parseUnary();
            while (true) {
                char next = peek();
                if (next == '*') {
                    this.cursor++;
                    node = new Binary(BinaryOperator.MULTIPLY, node, parseUnary());
                } else if (next == '/') {
                    this.cursor++;
                    node = new Binary(BinaryOperator.DIVIDE, node, parseUnary());
                } else if (next == '(' || next == 'L' || Character.isDigit(next)) {
                    node = new Binary(BinaryOperator.MULTIPLY, node, parseUnary());
                } else {
                    return node;
                }
            }
        }

        /** unary := ('-' | '+') unary | power —— 负号叠着写也能处理，"--3" 就是 3。 */
        private Node parseUnary() {
            char next = peek();
            if (next == '-') {
                this.cursor++;
                return new Negate(parseUnary());
            }
            if (next == '+') {
                this.cursor++;
                return parseUnary();
            }
            return parsePower();
        }

        /**
         * power := atom ('^' unary)? —— 右侧递归调 unary，"2^-1" 因此算得出 0.5，
         * 而负号本身结合得比幂运算松，"-L^2" 是 -(L^2)。
         */
        private Node parsePower() {
            Node base = parseAtom();
            if (peek() == '^') {
                this.cursor++;
                // The exponent is parsed through parseUnary and back into parsePower, so ^ is
                // right-associative: "2^3^2" is 2^(3^2) = 512.
                return new Binary(BinaryOperator.POWER, base, parseUnary());
            }
            return base;
        }

        /** atom := number | 'L' | '(' expression ')' —— 全部规则的叶子，变量名区分大小写。 */
        private Node parseAtom() {
            char next = peek();
            if (next == '(') {
                this.cursor++;
                // The contents of the parentheses restart at the lowest precedence, so "(L+1)^2"
                // squares the whole sum.
                Node inner = parseExpression();
                expect(')');
                return inner;
            }
            if (next == 'L') {
                this.cursor++;
                return new Variable();
            }
            // A leading dot is accepted here, so ".5" reads as 0.5.
            if (Character.isDigit(next) || next == '.') {
                return new Constant(readNumber());
            }
            // This is reached for any other character, including a lowercase "l" or "x", and for
            // input that ends too early, such as "L+".
            throw fail("无法识别的字符 '" + (atEnd() ? "结尾" : next) + "'");
        }

        /** 读一段数字字面量；至多一个小数点。 */
        private double readNumber() {
            int start = this.cursor;
            boolean seenDot = false;
            while (this.cursor < this.text.length()) {
                char c = this.text.charAt(this.cursor);
                if (Character.isDigit(c)) {
                    this.cursor++;
                } else if (c == '.' && !seenDot) {
                    seenDot = true;
                    this.cursor++;
                } else {
                    break;
                }
            }
            String literal = this.text.substring(start, this.cursor);
            try {
                return Double.parseDouble(literal);
            } catch (NumberFormatException e) {
                throw fail("数字 '" + literal + "' 写得不对");
            }
        }
    }
}
