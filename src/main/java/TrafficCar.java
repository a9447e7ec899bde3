import javax.microedition.lcdui.Graphics;

/**
 * A rival car. It starts beside the player, waits out the countdown, then drives its lane along
 * the segments at its own speed. Each update works out how deep in the road view it stands.
 */
public class TrafficCar
{
    /**
     * The two dust clouds behind the car, in the six scales of frames.
     */
    public static SpriteImage[][] markerFrames;

    /**
     * The car in six scales, slot 0 full size.
     */
    public SpriteImage[] frames;

    public int segIndex;
    public int segOffset;
    public int segRemainder;
    public int lateralOffset;
    /**
     * Length units per second with 8 fraction bits, as Racer.speed.
     */
    public int speed;
    /**
     * Depth in the road view: 30 beside the player, larger ahead, smaller behind.
     */
    public int distance;
    /**
     * Set once the car is drawn, so Track draws it on one row only; update clears it.
     */
    public boolean hidden;
    public int dustFrame;

    public TrafficCar(int segment, int speed, int lateralOffset)
    {
        segIndex = segment;
        segOffset = RallyCanvas.playerCar.segOffset;
        segRemainder = segOffset << 8;
        this.speed = speed << 8;
        this.lateralOffset = lateralOffset;
    }

    public void update(int dt)
    {
        Racer player = RallyCanvas.playerCar;
        RoadSegment[] segments = RallyCanvas.track.segments;

        if (player.state != 0)
        {
            segRemainder += speed * dt / 1024;
            segOffset = segRemainder / 256;

            while (segOffset >= segments[segIndex].length)
            {
                segRemainder -= segments[segIndex].length * 256;
                segOffset = segRemainder / 256;
                segIndex++;

                if (segIndex >= segments.length)
                {
                    segIndex = 0;
                }
            }

            dustFrame ^= 1;
        }

        RoadSegment last = segments[segments.length - 1];
        int lapLength = last.offset + last.scaleLength(last.length);
        int ahead = segments[segIndex].offset + segments[segIndex].scaleLength(segOffset)
                - segments[player.segIndex].offset - segments[player.segIndex].scaleLength(player.segOffset);

        // The shorter way round the circuit decides whether the car is ahead or behind.
        if (ahead > lapLength / 2)
        {
            ahead -= lapLength;
        }
        else if (ahead < -lapLength / 2)
        {
            ahead += lapLength;
        }

        distance = 30 + ahead;
        hidden = false;
    }

    /**
     * Draws the car standing on the row whose road centre is (x, y), scaled with the road.
     */
    public void draw(Graphics g, int x, int y)
    {
        Track track = RallyCanvas.track;
        int slot = (distance - 30) * 6 / 100;

        if (slot < 0)
        {
            slot = 0;
        }
        else if (slot > 5)
        {
            slot = 5;
        }

        int roadWidth = track.scrollWidth + (track.scrollStep * distance >> 7);
        int centre = x + lateralOffset * roadWidth / track.scrollWidth;

        SpriteImage car = frames[slot];
        car.draw(g, 0, 0, centre - (car.width >> 1), y - car.height, car.width, car.height, 0);
        SpriteImage dust = markerFrames[dustFrame][slot];
        dust.draw(g, 0, 0, centre - (dust.width >> 1), y - dust.height, dust.width, dust.height, 0);

        hidden = true;
    }

    public void release()
    {
        for (int i = 0; i < frames.length; i++)
        {
            frames[i].release();
            frames[i] = null;
        }

        frames = null;
    }
}
