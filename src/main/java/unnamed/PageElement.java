/*
 * Panel record whose fields are set from outside and then rendered by draw. The constructor marks
 * every item, title and sprite id as unset with -1 and zeroes the offsets and flags, so draw skips
 * anything left unset.
 */
package unnamed;

/**
 * Holds one panel: mode 128 draws a title and up to five text items, otherwise an animation
 * frame.
 */
public final class PageElement implements UiLayout
{

    public PageElement()
    {
        pageNumber = -1;
        mode = -1;
        titleItem = -1;
        item1 = -1;
        item2 = -1;
        item3 = -1;
        item4 = -1;
        item5 = -1;
        spriteSet = -1;
        spriteFrame = -1;
        offsetX = 0;
        offsetY = 0;
        flags = 0;
        initialized = false;
    }

    public final void draw()
    {
        if(mode == 128)
        {
            if(titleItem != -1)
                GameScreen.drawCenteredText(titleItem, 8, GameScreen.drawables[5]);
            // Items stack downward from y = 50. Each one pushes the next down by its wrapped line
            // count times the line height plus a 15 pixel gap. For example, item1 wrapping to 2
            // lines with a line height of 12 puts item2 at 50 + 2 * 12 + 15 = 89. An unset item
            // adds no space, so later items move up.
            int itemOffsetY = 0;
            // Output buffer of 25 shorts reused for every wrap. Entry 0 is read as the number of
            // wrapped lines.
            short wrapResult[] = new short[25];
            // One buffer is shared by every Font.getText call below.
            TextBuffer textbuffer = new TextBuffer("");
            if(item1 != -1)
            {
                GameScreen.drawCenteredText(item1, 50, GameScreen.drawables[0]);
                wrapResult = Font.wrap(Font.getText(item1, textbuffer), wrapResult, 196, (short)124);
                itemOffsetY += Font.lineHeight() * wrapResult[0] + 15;
            }
            if(item2 != -1)
            {
                GameScreen.drawCenteredText(item2, 50 + itemOffsetY, GameScreen.drawables[0]);
                wrapResult = Font.wrap(Font.getText(item2, textbuffer), wrapResult, 196, (short)124);
                itemOffsetY += Font.lineHeight() * wrapResult[0] + 15;
            }
            if(item3 != -1)
            {
                GameScreen.drawCenteredText(item3, 50 + itemOffsetY, GameScreen.drawables[0]);
                wrapResult = Font.wrap(Font.getText(item3, textbuffer), wrapResult, 196, (short)124);
                itemOffsetY += Font.lineHeight() * wrapResult[0] + 15;
            }
            if(item4 != -1)
            {
                GameScreen.drawCenteredText(item4, 50 + itemOffsetY, GameScreen.drawables[0]);
                wrapResult = Font.wrap(Font.getText(item4, textbuffer), wrapResult, 196, (short)124);
                itemOffsetY += Font.lineHeight() * wrapResult[0] + 15;
            }
            if(item5 != -1)
            {
                GameScreen.drawCenteredText(item5, 50 + itemOffsetY, GameScreen.drawables[0]);
                Font.wrap(Font.getText(item5, textbuffer), wrapResult, 196, (short)124);
            }
        } else
        if(spriteSet != -1 && spriteFrame != -1)
            SpriteTable.entries[spriteSet].drawFrame(spriteFrame, offsetX, offsetY, flags & 7);
    }

    public int pageNumber;
    public int mode;
    public boolean initialized;
    public int titleItem;
    public int item1;
    public int item2;
    public int item3;
    public int item4;
    public int item5;
    public int spriteSet;
    public int spriteFrame;
    public int offsetX;
    public int offsetY;
    public int flags;
}
