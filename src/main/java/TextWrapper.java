import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Helper class designed for wrapping given text to fit the specified
 * width in the specified font.
 */
public final class TextWrapper
{
    private String[] lines;

    private TextWrapper(String[] lines, int maxLineWidth)
    {
        this.lines = lines;
    }

    public final String[] getLines()
    {
        return lines;
    }

    /**
    * Creates wrapped text from specified data.
    * @param text the input text
    * @param maxWidth the maximum number of pixels to occupy
    * @param font the font to use for calculating sizes
    * @return wrapped text
    */
    public static TextWrapper wrap(String text, int maxWidth, Font font)
    {
        // CRLF is turned into CR and any lone LF is dropped, so only '\r' breaks a line.
        String cooked = ChatClient.replaceAll(text, "\r\n", "\r");
        cooked = ChatClient.replaceAll(cooked, "\n", "");

        // lastStart is the index of the character before the current line; -1 means the line
        // starts at 0.
        int lastStart = -1;
        int lastWhitespace = -1;

        int currentWidth = 0;
        int maxComputedWidth = 0;

        Vector lines = new Vector();
        for (int n = 0; n < cooked.length(); n++)
        {
            char ch = cooked.charAt(n);
            int charWidth = font.charWidth(ch);

            switch (ch)
            {
            case '\r':
                lines.addElement(cooked.substring(lastStart + 1, n));

                lastWhitespace = -1;
                lastStart = n;
                currentWidth = 0;
                continue;
            case ' ':
                lastWhitespace = n;
                break;
            default:
                // When the next character would overflow, break at the last space if one exists
                // and rescan from just after it; otherwise break hard before this character.
                if ((currentWidth + charWidth) > maxWidth)
                {
                    if (lastWhitespace == -1)
                    {
                        lines.addElement(cooked.substring(lastStart + 1, n));
                        // The character that overflowed starts the new line.
                        lastStart = n - 1;
                    }
                    else
                    {
                        lines.addElement(cooked.substring(lastStart + 1, lastWhitespace));
                        // n is set back to the space, and the loop's n++ moves to the character
                        // after it, so the characters after the space are measured again on the
                        // new line.
                        n = lastWhitespace;
                        lastStart = n;
                        // The overflowing character is among them, so it isn't added below.
                        charWidth = 0;
                    }

                    lastWhitespace = -1;

                    //store max width
                    if (currentWidth > maxComputedWidth)
                    {
                        maxComputedWidth = currentWidth;
                    }

                    currentWidth = 0;
                }

                break;
            }

            // Spaces, and the overflowing character of a hard break, are added to the width of the
            // new line.
            currentWidth += charWidth;
        }

        //last line
        if (lastStart != cooked.length() - 1)
        {
            lines.addElement(cooked.substring(lastStart + 1, cooked.length()));
        }

        //store max width
        if (currentWidth > maxComputedWidth)
        {
            maxComputedWidth = currentWidth;
        }

        //return array
        String[] retval = new String[lines.size()];
        for (int n = 0; n < retval.length; n++)
        {
            String s = (String) lines.elementAt(n);
            retval[n] = s;
        }

        return new TextWrapper(retval, maxComputedWidth);
    }
}
