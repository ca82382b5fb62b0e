/*
 * Holds the JQL keyword spellings, the search pattern for each keyword, and the clause keywords of
 * each statement kind. getRegex returns text that JQLParser.createSearchRegex compiles, where the
 * Java escape \b is a backspace character, not a regex word boundary, and stands for zero or more
 * spaces, while a space stands for one or more.
 */
package io.gitee.hawkfangyi.bluebird.jql.parser;

public final class Keyword {

    public static final String CREATE = "CREATE";

    public static final String AS = "AS";

    public static final String ALTER = "ALTER";

    public static final String INSERT = "INSERT";

    public static final String INSERT_INTO = "INSERT INTO";

    public static final String WHERE = "WHERE";

    public static final String VALUES = "VALUES";

    public static final String UPDATE = "UPDATE";

    public static final String SET = "SET";

    public static final String DELETE = "DELETE";

    public static final String FROM = "FROM";

    public static final String SELECT = "SELECT";

    public static final String DISTINCT = "DISTINCT";

    public static final String LIMIT = "LIMIT";

    public static final String ORDER_BY = "ORDER BY";

    public static final String RENAME = "RENAME";
    public static final String TO = "TO";

    public static final String DROP = "DROP";

    public static final String IN = "IN";

    public static final String SUB_SELECT = "(SELECT";

    public static final String BRACKET_L = "(";

    public static final String BRACKET_R = ")";

    public static final String COMMA = ",";

    public static final String EQUALS = "=";

    public static final String CASE = "CASE";
    public static final String WHEN = "WHEN";
    public static final String END = "END";

    /**
     * A leading \b makes spaces before statement keywords optional. Clause keywords need at least
     * one space on each side, as " FROM " in "SELECT a FROM t". VALUES and END also match at the
     * end of the text or before '('. Brackets, comma and '=' take in the spaces beside them.
     * INSERT has no case and gives null.
     */
    public static String getRegex(String keyword) {
        switch (keyword) {
            case SELECT:
                return "\b" + Keyword.SELECT + " ";
            case UPDATE:
                return "\b" + Keyword.UPDATE + " ";
            case INSERT_INTO:
                return "\b" + Keyword.INSERT_INTO + " ";
            case DELETE:
                return "\b" + Keyword.DELETE + " ";
            case CREATE:
                return "\b" + Keyword.CREATE + " ";
            case DROP:
                return "\b" + Keyword.DROP + " ";
            case RENAME:
                return "\b" + Keyword.RENAME + " ";
            case ALTER:
                return "\b" + Keyword.ALTER + " ";
            case WHERE:
                return " " + Keyword.WHERE + " ";
            case FROM:
                return " " + Keyword.FROM + " ";
            case DISTINCT:
                return " " + Keyword.DISTINCT + " ";
            case LIMIT:
                return " " + Keyword.LIMIT + " ";
            case ORDER_BY:
                return " " + Keyword.ORDER_BY + " ";
            case TO:
                return " " + Keyword.TO + " ";
            case AS:
                return " " + Keyword.AS + " ";
            case SET:
                return " " + Keyword.SET + " ";
            case VALUES:
                return " " + Keyword.VALUES + "\b";
            case IN:
                return " " + Keyword.IN + " ";
            case SUB_SELECT:
                // Matches '(' then SELECT with optional spaces before and between, as in "( select
                // x".
                return "\b" + Keyword.BRACKET_L + "\b" + Keyword.SELECT + " ";
            case BRACKET_L:
                return "\b" + Keyword.BRACKET_L + "\b";
            case BRACKET_R:
                return "\b" + Keyword.BRACKET_R + "\b";
            case COMMA:
                return "\b" + Keyword.COMMA + "\b";
            case EQUALS:
                return "\b" + Keyword.EQUALS + "\b";
            case CASE:
                return "\b" + Keyword.CASE + " ";
            case WHEN:
                return " " + Keyword.WHEN + " ";
            case END:
                return " " + Keyword.END + "\b";
            default:
                return null;
        }
    }

    public static final String[] CREATE_KG = new String[]{CREATE, FROM};
    public static final String[] ALTER_KG = new String[]{ALTER, TO};
    /**
     * Uses INSERT_INTO, since INSERT alone has no pattern.
     */
    public static final String[] INSERT_KG = new String[]{INSERT_INTO, WHERE, VALUES};

    public static final String[] UPDATE_KG = new String[]{UPDATE, SET, WHERE};
    public static final String[] DELETE_KG = new String[]{DELETE, FROM, WHERE};

    /**
     * In "SELECT DISTINCT a FROM t" the DISTINCT match starts at the space where SELECT's match
     * ends, so SELECT's text is empty, which parserClause allows only for SELECT and DELETE.
     */
    public static final String[] SELECT_KG = new String[]{SELECT, DISTINCT, FROM, LIMIT, WHERE, ORDER_BY};

    public static final String[] RENAME_KG = new String[]{RENAME, TO};

    public static final String[] DROP_KG = new String[]{DROP};

}
