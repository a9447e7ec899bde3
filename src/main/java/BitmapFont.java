import javax.microedition.lcdui.Graphics;

/**
 * A sheet of columns x rows equal frames cut from one image. It is drawn as a sprite, one frame at
 * (x, y), or as a font, where each character is the frame at its index in chars.
 */
public class BitmapFont
{
    public SpriteImage image;
    public String chars;
    public int columns;
    public int x;
    public int y;
    /**
     * Size of one frame.
     */
    public int width;
    public int height;
    public int charWidth;
    public int frame;
    /**
     * The lcdui.game.Sprite transform used when drawing.
     */
    public int animMode;

    public BitmapFont(SpriteImage image, String chars, int x, int y, int columns, int rows)
    {
        this.image = image;
        this.chars = chars;
        this.x = x;
        this.y = y;
        this.columns = columns;
        width = image.width / columns;
        height = image.height / rows;
        charWidth = width;
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    public void draw(Graphics g)
    {
        drawFrame(g, frame, x, y);
    }

    void drawFrame(Graphics g, int index, int dx, int dy)
    {
        image.draw(g, index % columns * width, index / columns * height, dx, dy, width, height, animMode);
    }

    public void drawText(Graphics g, String text, int dx, int dy)
    {
        for (int i = 0; i < text.length(); i++)
        {
            int index = chars.indexOf(text.charAt(i));

            if (index >= 0)
            {
                drawFrame(g, index, dx + i * charWidth, dy);
            }
        }
    }

    /**
     * Takes the sheet again from (sx, sy) of source, with its white turned into the given colour.
     */
    public void setFontImage(SpriteImage source, int sx, int sy, int red, int green, int blue)
    {
        image = new SpriteImage(source, image.width, image.height, sx, sy);
        image.recolor(red, green, blue, 255, 255, 255);
    }

    public void release()
    {
        image.release();
    }
}
