/**
 * One piece of road, built by RallyCanvas.loadTrack. The loader swaps the sides and negates the
 * bend and heading change when a track is driven backwards, so each member here is read the same
 * way in both directions.
 */
public class RoadSegment
{
    public int length;
    public int height;
    public int angle;
    /**
     * Cosine and sine of angle, read from Track's sine table.
     */
    public int cosine;
    public int sine;
    public short curve;
    public short baseDelta;
    public int roadTile;
    public int leftTile;
    public int rightTile;
    public int shadowTile;
    public boolean flipLeft;
    public boolean flipRight;
    public byte leftKerb;
    public byte leftGrip;
    public byte rightGrip;
    public byte rightKerb;
    /**
     * Start of the segment along the track, the sum of the scaled lengths before it.
     */
    public short offset;

    public RoadSegment(int leftWidth, int rightWidth, int leftEdge, int rightEdge, int bend, int offsetY, int offsetX,
            int outerLeft, int innerLeft, int innerRight, int outerRight, boolean leftFlag, boolean rightFlag,
            int farLeft, int nearLeft, int nearRight, int farRight)
    {
        length = leftWidth + rightWidth;
        height = leftEdge;
        angle = offsetY;
        curve = (short)bend;
        baseDelta = (short)offsetX;
        roadTile = outerLeft;
        leftTile = innerLeft;
        rightTile = innerRight;
        shadowTile = outerRight;
        flipLeft = leftFlag;
        flipRight = rightFlag;
        leftKerb = (byte)farLeft;
        leftGrip = (byte)nearLeft;
        rightGrip = (byte)nearRight;
        rightKerb = (byte)farRight;

        int a = angle < 0 ? angle + Track.sineTableLen : angle;
        cosine = Track.cosine(a);
        sine = Track.sineTable[a];
    }

    /**
     * A length along this segment measured on the level, the depth it covers in the road view.
     */
    public int scaleLength(int units)
    {
        return units * cosine >> 15;
    }
}
