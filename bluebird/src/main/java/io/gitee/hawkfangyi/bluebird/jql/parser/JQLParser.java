/*
 * Splits JQL text into clauses and fields using case-insensitive keyword patterns, skipping
 * matches inside single-quoted text. Every search goes through findPosition, which compiles a
 * keyword with createSearchRegex. Searches that must ignore nested content first run
 * maskTopClauses, which uses buildClauseTree to find the top-level bracket groups; the offsets
 * found are then used to cut the unmasked string. parserClause maps each clause keyword to the
 * text up to the next keyword, and the field parsers split a clause at top-level commas and then
 * at the first AS or '='. All methods are static and share no state.
 */
package io.gitee.hawkfangyi.bluebird.jql.parser;

import io.gitee.hawkfangyi.bluebird.jql.JQLException;
import io.gitee.hawkfangyi.bluebird.jql.JQLField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JQLParser {

    /**
     * Blank text is rejected for any found clause except DELETE and SELECT. A required keyword
     * that was not found at all, and so is null in the map, is rejected too; %S prints the query
     * and keyword upper-cased. For "DELETE FROM t" the DELETE text is empty, because the FROM
     * match starts at the space the DELETE match already took in.
     */
    public static Map<String, String> parserClause(String jql, String[] clauseKeywords, String[] requiredKeywords) {
        Map<String, String> clauseMap = parserClause(jql, clauseKeywords);
        Arrays.stream(clauseKeywords).forEach(name -> {
            String content = clauseMap.get(name);
            if (null != content && content.trim().isEmpty() && !Keyword.DELETE.equals(name) && !Keyword.SELECT.equals(name)) {
                throw new JQLException(String.format("The jql '%S' format is error,%S clause is miss!", jql, name));
            }
            if (null == content && contains(requiredKeywords, name)) {
                throw new JQLException(String.format("The jql '%S' format is error,%S clause is miss!", jql, name));
            }
        });
        return clauseMap;
    }

    /**
     * Searches the masked text for each keyword once; a keyword found twice throws, and an absent
     * one is left out. Sorting by start restores query order whatever order clauseKeywords has.
     */
    private static Map<String, String> parserClause(String jql, String[] clauseKeywords) {
        List<JQLClause> clauses = new ArrayList<>();
        String temp = maskTopClauses(jql);
        for (String clauseName : clauseKeywords) {
            List<Position> positions = findPosition(temp, Keyword.getRegex(clauseName));
            if (positions.size() > 1) {
                throw new JQLException("There is more than one '" + clauseName + "' in an JQL");
            }
            if (!positions.isEmpty()) {
                int start = positions.get(0).getStart();
                int end = positions.get(0).getEnd();
                JQLClause clause = new JQLClause(start, end);
                clauses.add(clause);
                clause.setName(clauseName);
            }
        }
        clauses.sort(Comparator.comparingInt(JQLClause::getStart));
        return createClausesMap(jql, clauses);
    }

    /**
     * A clause's text runs from the end of its keyword match to the start of the next match, or to
     * the end of the query, trimmed. For "SELECT a FROM t WHERE x=1" the matches are 0..7, 8..14
     * and 15..22, giving a, t and x=1. A match that ends after the next one starts gives an empty
     * string.
     */
    private static Map<String, String> createClausesMap(String jql, List<JQLClause> clauses) {
        Map<String, String> clauseMap = new HashMap<>();
        for (int i = 0; i < clauses.size(); i++) {
            JQLClause startClause = clauses.get(i);
            int start = startClause.getEnd();
            int end;
            if (i == clauses.size() - 1) {
                end = jql.length();
            } else {
                JQLClause endClause = clauses.get(i + 1);
                end = endClause.getStart();
            }
            startClause.setText(start < end ? jql.substring(start, end).trim() : "");
            clauseMap.put(startClause.getName(), startClause.getText());
        }
        return clauseMap;
    }

    /**
     * A null array holds nothing, and a null target matches a null element.
     */
    private static boolean contains(final Object[] array, final Object objToFind) {
        if (array == null) {
            return false;
        }
        if (null == objToFind) {
            for (Object s : array) {
                if (s == null) {
                    return true;
                }
            }
        } else {
            for (Object s : array) {
                if (objToFind.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<JQLField> parserSelectFields(String fieldClause) {
        List<JQLField> fieldList = new ArrayList<>();
        List<String> fields = splitByComma(fieldClause);
        for (String field : fields) {
            fieldList.add(parserSelectField(field));
        }
        return fieldList;
    }

    /**
     * Same split as parserSelectFields, but an item without '=' makes the whole call throw.
     */
    public static List<JQLField> parserUpdateFields(String fieldClause) {
        List<JQLField> fieldList = new ArrayList<>();
        List<String> fields = splitByComma(fieldClause);
        for (String field : fields) {
            fieldList.add(parserUpdateField(field));
        }
        return fieldList;
    }

    /**
     * Cuts at the first AS, which needs spaces on both sides: "price * 2 AS total" gives express
     * "price * 2" and name "total". Without AS, name and express are both the trimmed field.
     */
    private static JQLField parserSelectField(String field) {
        JQLField selectField = new JQLField();
        String temp = maskTopClauses(field);
        List<Position> positions = findPosition(temp, Keyword.getRegex(Keyword.AS));
        if (positions.isEmpty()) {
            selectField.setName(field.trim());
            selectField.setExpress(field.trim());
        } else {
            selectField.setExpress(field.substring(0, positions.get(0).getStart()).trim());
            selectField.setName(field.substring(positions.get(0).getEnd()).trim());
        }
        return selectField;
    }


    /**
     * The '=' match takes in the spaces around it, and a quoted '=' is skipped, so "a = 'x=y'"
     * gives name "a" and express "'x=y'".
     */
    private static JQLField parserUpdateField(String field) {
        JQLField updateField = new JQLField();
        String temp = maskTopClauses(field);
        List<Position> positions = findPosition(temp, Keyword.getRegex(Keyword.EQUALS));
        if (positions.isEmpty()) {
            throw new JQLException("The fields in update jql has no '='");
        } else {
            updateField.setName(field.substring(0, positions.get(0).getStart()).trim());
            updateField.setExpress(field.substring(positions.get(0).getEnd()).trim());
        }
        return updateField;
    }

    /**
     * n commas outside quotes give n+1 trimmed items: "a, 'x,y'" gives [a, 'x,y'] and "a," gives
     * [a, ""]. With no comma the trimmed input is the single item, even when empty.
     */
    public static List<String> splitByComma(String jql) {
        List<String> fieldList = new ArrayList<>();
        String temp = maskTopClauses(jql);
        List<Position> positions = findPosition(temp, Keyword.getRegex(Keyword.COMMA));
        if (positions.isEmpty()) {
            fieldList.add(jql.trim());
            return fieldList;
        }
        int start = 0;
        // The extra pass at i == size adds the tail after the last comma.
        for (int i = 0; i <= positions.size(); i++) {
            if (i < positions.size()) {
                fieldList.add(jql.substring(start, positions.get(i).getStart()).trim());
                start = positions.get(i).getEnd();
            } else {
                fieldList.add(jql.substring(start).trim());
            }
        }
        return fieldList;
    }

    /**
     * Callers search the returned text but cut the original string at the offsets they find there.
     */
    private static String maskTopClauses(String jql) {
        List<JQLClause> subSelectList = findTopBracket(jql);
        String temp = jql;
        for (JQLClause subSelect : subSelectList) {
            // Each group is masked at its own offsets, so a group whose text also stands inside a
            // later group leaves that group's text intact for its own turn.
            temp = temp.substring(0, subSelect.getStart()) + subSelect.getMask() + temp.substring(subSelect.getEnd());
        }
        return temp;
    }

    /**
     * @param jql source string
     * @return List of top '(Select'
     */
    public static List<JQLClause> findTopSelect(String jql) {
        // The root stands for the whole string and is never returned itself.
        JQLClause clause = buildClauseTree(jql);
        return findTopSelect(clause);
    }

    /**
     * @param jql source string
     * @return top '()'
     */
    public static List<JQLClause> findTopBracket(String jql) {
        // The root's children are the groups not enclosed by another bracket, in order of their
        // '('.
        JQLClause clause = buildClauseTree(jql);
        return clause.getChildren();
    }

    /**
     * A non-root group whose text starts with '(' then SELECT, spaces allowed, is returned without
     * looking inside, so selects nested in it are not listed separately. Any other node is
     * searched child by child, so in "(a, (SELECT x))" the inner group is found.
     */
    private static List<JQLClause> findTopSelect(JQLClause currentClause) {
        List<JQLClause> clauses = new ArrayList<>();
        String jql = currentClause.getText();
        List<Position> positions = findPosition(jql, Keyword.getRegex(Keyword.SUB_SELECT));
        if (currentClause.getParent() != null && !positions.isEmpty() && positions.get(0).getStart() == 0) {
            clauses.add(currentClause);
        } else {
            for (JQLClause child : currentClause.getChildren()) {
                clauses.addAll(findTopSelect(child));
            }
        }
        return clauses;
    }

    /**
     * @param clause source string
     * @return clause tree
     */
    public static JQLClause buildClauseTree(String clause) {
        // Quoted brackets are never found, so they do not affect nesting. Replayed in text order,
        // '(' opens a child of the top group and ')' closes the top group, storing its trimmed
        // text with both brackets.
        List<Position> positions = findPosition(clause, Keyword.BRACKET_L);
        List<Position> rightPositions = findPosition(clause, Keyword.BRACKET_R);
        positions.addAll(rightPositions);
        positions.sort(Comparator.comparingInt(Position::getStart));
        Stack<JQLClause> stack = new Stack<>();
        JQLClause root = new JQLClause(0, clause.length());
        root.setText(clause);
        stack.push(root);
        for (Position p : positions) {
            if (p.getTarget().equals(Keyword.BRACKET_L)) {
                if (!stack.isEmpty()) {
                    JQLClause newNode = new JQLClause(p.getStart(), -1);
                    JQLClause parentNode = stack.peek();
                    parentNode.getChildren().add(newNode);
                    newNode.setParent(parentNode);
                    stack.push(newNode);
                }
            } else {
                // A ')' with only the root on the stack pops the root; later brackets are then
                // ignored and the size check throws.
                if (!stack.isEmpty()) {
                    JQLClause currentNode = stack.pop();
                    currentNode.setEnd(p.getEnd());
                    currentNode.setText(clause.substring(currentNode.getStart(), currentNode.getEnd()).trim());
                }
            }
        }
        if (stack.size() != 1) {
            throw new JQLException("The '(' and ')' in JQL aren't symmetry to each other!");
        }
        return root;
    }

    /**
     * True only when none of the eight statement keywords, each followed by a space, occurs
     * outside quotes; nothing is masked, so a keyword inside brackets also counts.
     */
    public static boolean isAviatorScript(String clause) {
        List<Position> positions = findPosition(clause, Keyword.getRegex(Keyword.SELECT));
        positions.addAll(findPosition(clause, Keyword.getRegex(Keyword.UPDATE)));
        positions.addAll(findPosition(clause, Keyword.getRegex(Keyword.INSERT_INTO)));
        positions.addAll(findPosition(clause, Keyword.getRegex(Keyword.DELETE)));
        positions.addAll(findPosition(clause, Keyword.getRegex(Keyword.CREATE)));
        positions.addAll(findPosition(clause, Keyword.getRegex(Keyword.ALTER)));
        positions.addAll(findPosition(clause, Keyword.getRegex(Keyword.RENAME)));
        positions.addAll(findPosition(clause, Keyword.getRegex(Keyword.DROP)));
        return positions.isEmpty();
    }

    /**
     * regex is a keyword in createSearchRegex form, not a Java regex. Matches come ascending and
     * non-overlapping, so copying the gaps works: replace("a = 'b = c'", "=", "==") gives "a == 'b
     * = c'".
     */
    public static String replace(String jql, String regex, String replace) {
        List<Position> positions = findPosition(jql, regex);
        StringBuilder stringBuilder = new StringBuilder();
        int lastPos = 0;
        for (Position p : positions) {
            stringBuilder.append(jql, lastPos, p.getStart());
            stringBuilder.append(replace);
            lastPos = p.getEnd();
        }
        stringBuilder.append(jql.substring(lastPos));
        return stringBuilder.toString();
    }

    /**
     * @param clause source string
     * @param target search string
     * @return list of positions of the target outside quoted text
     */
    public static List<Position> findPosition(String clause, String target) {
        ArrayList<Position> ret = new ArrayList<>();
        // The lookahead keeps a match only when an even number of single quotes follow it, which
        // puts it outside quoted text when quotes are paired. In "n = 'a=b'" the first '=' has two
        // quotes after it and is kept; the quoted one has one and is dropped.
        String patternStr = createSearchRegex(target) + "(?=([^']*'[^']*')*[^']*$)";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(clause);

        while (matcher.find()) {
            Position position = new Position();
            position.setTarget(target);
            position.setStart(matcher.start());
            position.setEnd(matcher.end());
            ret.add(position);
        }
        return ret;
    }

    /**
     * Letters become a class such as [sS], the listed metacharacters are escaped, a backspace
     * character becomes [ ]*, a space becomes [ ]+, and anything else becomes a one-character
     * class. "\bORDER BY " gives [ ]*[oO][rR][dD][eE][rR][ ]+[bB][yY][ ]+.
     */
    private static String createSearchRegex(String target) {
        String lowerCase = target.toLowerCase();
        String upperCase = target.toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < target.length(); i++) {
            if (lowerCase.charAt(i) == '('
                    || lowerCase.charAt(i) == ')'
                    || lowerCase.charAt(i) == '='
                    || lowerCase.charAt(i) == '['
                    || lowerCase.charAt(i) == ']'
                    || lowerCase.charAt(i) == '.'
                    || lowerCase.charAt(i) == '*'
                    || lowerCase.charAt(i) == '+') {
                sb.append("\\").append(lowerCase.charAt(i));
            } else if (lowerCase.charAt(i) >= 'a' && lowerCase.charAt(i) <= 'z') {
                sb.append('[');
                sb.append(lowerCase.charAt(i));
                sb.append(upperCase.charAt(i));
                sb.append(']');
            } else if (lowerCase.charAt(i) == '\b') {
                sb.append('[');
                sb.append(' ');
                sb.append(']');
                sb.append('*');
            } else if (lowerCase.charAt(i) == ' ') {
                sb.append('[');
                sb.append(' ');
                sb.append(']');
                sb.append('+');
            } else {
                sb.append('[');
                sb.append(lowerCase.charAt(i));
                sb.append(']');
            }
        }
        return sb.toString();
    }

}
