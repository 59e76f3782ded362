/*
 * Stand-in SQL Server (stubs.mssql): the T-SQL text handling of the stand-in driver. It splits a
 * batch into statements and rewrites the T-SQL forms that H2's MSSQLServer mode does not parse
 * into equivalent H2 SQL over the same tables. It works on tokens, so string literals and quoted
 * names are never rewritten.
 */
package stubs.mssql;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Tsql {

	enum Kind { SPACE, COMMENT, STRING, NAME, QUOTED_NAME, VARIABLE, NUMBER, SYMBOL }

	static final class Token {
		final Kind kind;
		String text;

		Token(Kind kind, String text) {
			this.kind = kind;
			this.text = text;
		}

		boolean isName() {
			return kind == Kind.NAME || kind == Kind.QUOTED_NAME;
		}

		boolean is(String word) {
			return kind == Kind.NAME && text.equalsIgnoreCase(word) || kind == Kind.SYMBOL && text.equals(word);
		}

		/** The name without its brackets or quotes. */
		String name() {
			if (kind == Kind.QUOTED_NAME) {
				char close = text.charAt(0) == '[' ? ']' : '"';
				return text.substring(1, text.length() - 1).replace("" + close + close, "" + close);
			}
			return text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private Tsql() {
	}

	static List<Token> lex(String sql) {
		List<Token> tokens = new ArrayList<>();
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			int start = i;
			Kind kind;
			if (Character.isWhitespace(c)) {
				while (i < n && Character.isWhitespace(sql.charAt(i))) {
					i++;
				}
				kind = Kind.SPACE;
			} else if (c == '-' && sql.startsWith("--", i)) {
				while (i < n && sql.charAt(i) != '\n') {
					i++;
				}
				kind = Kind.COMMENT;
			} else if (c == '/' && sql.startsWith("/*", i)) {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
				kind = Kind.COMMENT;
			} else if (c == '\'' || (c == 'N' || c == 'n') && i + 1 < n && sql.charAt(i + 1) == '\'') {
				i = closing(sql, sql.indexOf('\'', i), '\'');
				kind = Kind.STRING;
			} else if (c == '[' || c == '"') {
				i = closing(sql, i, c == '[' ? ']' : '"');
				kind = Kind.QUOTED_NAME;
			} else if (c == '@') {
				i++;
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@#$".indexOf(sql.charAt(i)) >= 0)) {
					i++;
				}
				kind = Kind.VARIABLE;
			} else if (Character.isDigit(c)) {
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
					i++;
				}
				kind = Kind.NUMBER;
			} else if (Character.isLetter(c) || c == '_' || c == '#') {
				while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_#$@".indexOf(sql.charAt(i)) >= 0)) {
					i++;
				}
				kind = Kind.NAME;
			} else {
				i++;
				if (i < n && ("<>".equals(sql.substring(start, i + 1)) || "<=".equals(sql.substring(start, i + 1))
						|| ">=".equals(sql.substring(start, i + 1)) || "!=".equals(sql.substring(start, i + 1)))) {
					i++;
				}
				kind = Kind.SYMBOL;
			}
			tokens.add(new Token(kind, sql.substring(start, i)));
		}
		return tokens;
	}

	/** The index after the closing quote of the quoted text opening at open; a doubled quote is escaped. */
	private static int closing(String sql, int open, char close) {
		int i = open + 1;
		while (i < sql.length()) {
			if (sql.charAt(i) == close) {
				if (i + 1 < sql.length() && sql.charAt(i + 1) == close) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		return sql.length();
	}

	/** The statements of a batch: split at top-level semicolons, without empty ones. */
	static List<List<Token>> split(String batch) {
		List<List<Token>> statements = new ArrayList<>();
		List<Token> current = new ArrayList<>();
		for (Token t : lex(batch)) {
			// Every semicolon outside strings, quoted names and comments ends a statement, even
			// one inside BEGIN ... END, which SQL Server would keep in one batch. GO lines are not
			// treated as batch separators.
			if (t.is(";")) {
				add(statements, current);
				current = new ArrayList<>();
			} else {
				current.add(t);
			}
		}
		add(statements, current);
		return statements;
	}

	private static void add(List<List<Token>> statements, List<Token> statement) {
		while (!statement.isEmpty() && (statement.get(0).kind == Kind.SPACE || statement.get(0).kind == Kind.COMMENT)) {
			statement.remove(0);
		}
		while (!statement.isEmpty() && (last(statement).kind == Kind.SPACE || last(statement).kind == Kind.COMMENT)) {
			statement.remove(statement.size() - 1);
		}
		if (!statement.isEmpty()) {
			statements.add(statement);
		}
	}

	private static Token last(List<Token> tokens) {
		return tokens.get(tokens.size() - 1);
	}

	static String text(List<Token> tokens) {
		StringBuilder sb = new StringBuilder();
		for (Token t : tokens) {
			sb.append(t.text);
		}
		return sb.toString();
	}

	/** The tokens without spaces and comments. */
	static List<Token> words(List<Token> tokens) {
		List<Token> words = new ArrayList<>();
		for (Token t : tokens) {
			if (t.kind != Kind.SPACE && t.kind != Kind.COMMENT) {
				words.add(t);
			}
		}
		return words;
	}

	/** The index of the next token that is no space or comment, from i on; size() when none. */
	static int next(List<Token> tokens, int i) {
		while (i < tokens.size() && (tokens.get(i).kind == Kind.SPACE || tokens.get(i).kind == Kind.COMMENT)) {
			i++;
		}
		return i;
	}

	/** The index of the parenthesis closing the one at open. */
	static int matching(List<Token> tokens, int open) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			if (tokens.get(i).is("(")) {
				depth++;
			} else if (tokens.get(i).is(")") && --depth == 0) {
				return i;
			}
		}
		return tokens.size() - 1;
	}

	/**
	 * A multi-part name starting at i (db.schema.object, db..object, schema.object ...): the parts,
	 * with "" for an omitted one, and the index after it in end[0].
	 */
	static List<String> nameParts(List<Token> tokens, int i, int[] end) {
		List<String> parts = new ArrayList<>();
		parts.add(tokens.get(i).name());
		int j = i + 1;
		while (j < tokens.size() && tokens.get(j).is(".")) {
			if (j + 1 < tokens.size() && tokens.get(j + 1).isName()) {
				parts.add(tokens.get(j + 1).name());
				j += 2;
			} else if (j + 1 < tokens.size() && tokens.get(j + 1).is(".")) {
				parts.add("");
				j += 1;
			} else {
				break;
			}
		}
		end[0] = j;
		return parts;
	}

	static String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}

	static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}
}
