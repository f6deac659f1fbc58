package com.zalberio.util;

/**
 * Splits a MapBasic or PRJ coordinate system string into tokens: numbers (type 1), quoted
 * strings (type 2), separators (type 13, a comma) and words (any other text). Words are matched
 * without regard to case. A match that does not find what it expects throws an Exception saying
 * what was expected and what was found.
 */
public class Tokenizer
{
    public static final int END = 0;
    public static final int NUMBER = 1;
    public static final int STRING = 2;
    public static final int WORD = 3;
    public static final int SEPARATOR = 13;

    private final String text;
    private int position;
    private int type;
    private String token;

    public Tokenizer(String text)
    {
        this.text = text;
        next();
    }

    /** Returns true if the current token is the word given. */
    public boolean looktok(String word)
    {
        return type == WORD && token.equalsIgnoreCase(word);
    }

    /** Returns true if the current token is of the type given. */
    public boolean looktok(int tokenType)
    {
        return type == tokenType;
    }

    /** Consumes the word given. */
    public void matchtok(String word) throws Exception
    {
        if (!looktok(word))
        {
            throw mismatch("\"" + word + "\"");
        }
        next();
    }

    /** Consumes a token of the type given. */
    public void matchtok(int tokenType) throws Exception
    {
        if (!looktok(tokenType))
        {
            throw mismatch("token of type " + tokenType);
        }
        next();
    }

    /** Consumes the current token, whatever it is, and returns its text. */
    public String gettok()
    {
        String current = token;
        next();
        return current;
    }

    /** Consumes a quoted string and returns its text without the quotes. */
    public String matchstring() throws Exception
    {
        if (type != STRING)
        {
            throw mismatch("a quoted string");
        }
        return gettok();
    }

    /** Consumes a number and returns its value. */
    public double matchnum() throws Exception
    {
        if (type != NUMBER)
        {
            throw mismatch("a number");
        }
        return Double.parseDouble(gettok());
    }

    private Exception mismatch(String expected)
    {
        return new Exception("Expected " + expected + " but found "
            + (type == END ? "the end of the string" : "\"" + token + "\"") + " in: " + text);
    }

    private void next()
    {
        int length = text.length();
        while (position < length && Character.isWhitespace(text.charAt(position)))
        {
            position++;
        }
        if (position >= length)
        {
            type = END;
            token = "";
            return;
        }
        int start = position;
        char c = text.charAt(position);
        if (c == ',')
        {
            position++;
            type = SEPARATOR;
        }
        else if (c == '"')
        {
            int close = text.indexOf('"', position + 1);
            position = (close < 0) ? length : close + 1;
            type = STRING;
            token = text.substring(start + 1, (close < 0) ? length : close);
            return;
        }
        else if (isNumberStart(position))
        {
            if (c == '+' || c == '-')
            {
                position++;
            }
            skipDigits();
            if (position < length && text.charAt(position) == '.')
            {
                position++;
                skipDigits();
            }
            if (position + 1 < length && (text.charAt(position) == 'e' || text.charAt(position) == 'E'))
            {
                int mark = position;
                position++;
                if (text.charAt(position) == '+' || text.charAt(position) == '-')
                {
                    position++;
                }
                if (position < length && Character.isDigit(text.charAt(position)))
                {
                    skipDigits();
                }
                else
                {
                    position = mark;
                }
            }
            type = NUMBER;
        }
        else if (Character.isLetter(c) || c == '_')
        {
            while (position < length && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_'))
            {
                position++;
            }
            type = WORD;
        }
        else
        {
            position++;
            type = WORD;
        }
        token = text.substring(start, position);
    }

    private boolean isNumberStart(int at)
    {
        char c = text.charAt(at);
        if (c == '+' || c == '-')
        {
            at++;
            if (at >= text.length())
            {
                return false;
            }
            c = text.charAt(at);
        }
        return Character.isDigit(c)
            || (c == '.' && at + 1 < text.length() && Character.isDigit(text.charAt(at + 1)));
    }

    private void skipDigits()
    {
        while (position < text.length() && Character.isDigit(text.charAt(position)))
        {
            position++;
        }
    }
}
