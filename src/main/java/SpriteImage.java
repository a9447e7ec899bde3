import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image kept as ARGB pixels, with an lcdui image built from them when it is first drawn.
 * Images decoded without keeping their pixels hold only the lcdui image.
 */
public class SpriteImage
{
    public int[] pixels;
    public int width;
    public int height;
    /**
     * Cached image of pixels; set it to null after changing pixels.
     */
    public Image image;

    public SpriteImage(int width, int height)
    {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    /**
     * Decodes a PNG from the archive. The pixels are kept when keepPixels is set, so the image
     * can be copied, scaled, recoloured and released.
     */
    public SpriteImage(byte[] data, boolean keepPixels)
    {
        image = Image.createImage(data, 0, data.length);
        width = image.getWidth();
        height = image.getHeight();

        if (keepPixels)
        {
            pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        }
    }

    /**
     * Copies the region of source at (x, y).
     */
    public SpriteImage(SpriteImage source, int width, int height, int x, int y)
    {
        this(width, height);

        for (int row = 0; row < height; row++)
        {
            System.arraycopy(source.pixels, (y + row) * source.width + x, pixels, row * width, width);
        }
    }

    /**
     * Scales source to the given size.
     */
    public SpriteImage(SpriteImage source, int width, int height)
    {
        this(width, height);

        for (int row = 0; row < height; row++)
        {
            int sourceRow = row * source.height / height * source.width;

            for (int column = 0; column < width; column++)
            {
                pixels[row * width + column] = source.pixels[sourceRow + column * source.width / width];
            }
        }
    }

    /**
     * Draws the region (sx, sy, w, h) at (dx, dy) with an lcdui.game.Sprite transform.
     */
    public void draw(Graphics g, int sx, int sy, int dx, int dy, int w, int h, int transform)
    {
        if (image == null)
        {
            image = Image.createRGBImage(pixels, width, height, true);
        }

        g.drawRegion(image, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scales each colour channel so that the colour (fromRed, fromGreen, fromBlue) becomes
     * (red, green, blue); alpha is kept.
     */
    public void recolor(int red, int green, int blue, int fromRed, int fromGreen, int fromBlue)
    {
        for (int i = 0; i < pixels.length; i++)
        {
            int p = pixels[i];
            pixels[i] = p & 0xFF000000 | scale(p >> 16 & 255, red, fromRed) << 16 | scale(p >> 8 & 255, green, fromGreen) << 8 | scale(p & 255, blue, fromBlue);
        }

        image = null;
    }

    private static int scale(int value, int to, int from)
    {
        value = from == 0 ? to : value * to / from;
        return value > 255 ? 255 : value;
    }

    /**
     * Frees the cached image; it is built again from the pixels on the next draw.
     */
    public void release()
    {
        if (pixels != null)
        {
            image = null;
        }
    }
}
