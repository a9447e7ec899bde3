/*
 * Builds each frame of a pseudo-3D road view and the scenery around it. drawRoad starts at the
 * player's segment and calls advanceRoad once per screen row, from the bottom row upward. Each
 * call fills up to 50 rows of road, verge and background texture into the shared pixelBuffer and
 * records each row's road edge, width, depth and segment. computeSpriteRows then assigns roadside
 * tiles to those rows. render blits the buffer, draws the scrolling backdrop, shadows and smoke,
 * then draws roadside tiles and traffic cars from far to near, and finally weather particles or
 * wheel sprites. update moves the backdrop, drifting shadows, smoke and the static weather state,
 * and reads rowsDrawn from the last drawRoad.
 */
import javax.microedition.lcdui.Graphics;

public class Track
{
    /**
     * Maps a roadside depth bucket (depth >> 3, clamped to 15) to the scale slot in tileSprites.
     * Buckets 0 to 9 use slot 0 and deeper buckets use slots 1 to 3. For example, depth 100 gives
     * bucket 12 and slot 2.
     */
    public final byte[] levelLookup = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3};

    public int gravity = 10;

    public int lapCount = 4;

    /**
     * Road width in pixels at zero distance, set to three screen widths so the near road spills
     * well past both edges.
     */
    public int scrollWidth;
    /**
     * Computed as (scrollWidth << 3) >> 7, which is scrollWidth / 16. It is the road width at the
     * 0x400000 distance limit that drawRoad stops at.
     */
    public int halfScrollWidth;

    /**
     * Negative slope of road width over distance. drawRoad computes scrollWidth + (scrollStep *
     * distance >> 22), so the width falls linearly from scrollWidth toward halfScrollWidth. For
     * example, with screen width 176 the widths are 528 and 33, and the slope is -495.
     */
    public int scrollStep;
    public int cosStep;
    public int sinStep;

    /**
     * The four arrays are parallel, one entry per roadside object, and setSegment fills them. The
     * left group starts at sideBase and the right group at lastSideStart. A segmentDistance of -1
     * marks an entry that computeSpriteRows never matches.
     */
    public byte[] segmentTexture;

    public int[] segmentIndex;
    public int[] segmentOffset;
    public int[] segmentDistance;

    /**
     * computeSpriteRows reads entries at base + i. Both groups scan i below lastSideStart, so
     * lastSideStart also acts as the entry count of each group.
     */
    public int sideBase;
    public int lastSideStart;

    /**
     * Entry index where the last left scan (nearIndex) or right scan (farIndex) found the first
     * object ahead of the player. The next frame's search resumes from here.
     */
    public int nearIndex;
    public int farIndex;

    public RoadSegment[] segments;

    /**
     * Backdrop tile, repeated horizontally across the screen above the road. Its width is also the
     * wrap period for cameraPos, the drifting shadows and the smoke.
     */
    public SpriteImage roadSprite;
    public SpriteImage carSprite;
    public SpriteImage shadowSprite;
    /**
     * Textures picked by each RoadSegment's roadTile, leftTile, rightTile and shadowTile. drawRoad
     * masks texture rows with height - 1 and background columns with width - 1, so those sizes
     * need to be powers of two.
     */
    public SpriteImage spriteFrames[];
    /**
     * Indexed first by roadside tile type (the stored row value minus 1) and then by the scale
     * slot from levelLookup.
     */
    public SpriteImage tileSprites[][];

    public SpriteImage wheelSprites[];

    /**
     * screenWidth * 50 ints, created on first use by drawRoad. Row 49 holds the nearest road row
     * and rows fill upward from there, so render reads from row 50 - rowsDrawn.
     */
    public static int[] pixelBuffer;

    /**
     * Number of buffer rows filled by the last drawRoad. render draws nothing while it is 0, and
     * drawLightning also reads it.
     */
    public static int rowsDrawn;

    /**
     * Colour used to fill the screen above the backdrop.
     */
    public int fogRed;
    public int fogGreen;
    public int fogBlue;

    public int leftRed;
    public int leftGreen;
    public int leftBlue;
    public int rightRed;
    public int rightGreen;
    public int rightBlue;

    /**
     * Both drifting shadow x positions are in backdrop pixels with 8 fractional bits. update wraps
     * them at one backdrop width.
     */
    public int playerXFixed;
    public int opponentXFixed;
    /**
     * Backdrop scroll in pixels, kept in [0, roadSprite.width) by update.
     */
    public int cameraPos;
    /**
     * Screen row of the backdrop top, relative to screenY. It places the backdrop so its bottom
     * meets the farthest drawn road row.
     */
    public int playerY;

    /**
     * Vertical offset of the first shadow below playerY, with a random spread added.
     */
    public short carYOffset = (short)(RallyCanvas.screenY + 3 + GameData.randomInt() % 5);

    public short opponentYOffset;

    /**
     * Drift speeds of the two shadows, in 1/256 pixel per 1024 time units. For example, 7 * 256 =
     * 1792 with elapsed 1024 moves a shadow 7 pixels.
     */
    public short xSpeedScale;
    public short ySpeedScale;

    public byte[] checkpoints;

    /**
     * One full period of sine scaled so that 32767 is 1.0. Angles throughout this class are
     * indices into this table.
     */
    public static final short sineTable[] = {0, 1029, 2057, 3083, 4106, 5126, 6140, 7148, 8149, 9141, 10125, 11099, 12062,
            13013, 13951, 14876, 15786, 16680, 17557, 18418, 19260, 20083, 20887, 21669, 22431, 23170, 23886, 24579,
            25248, 25891, 26509, 27101, 27666, 28204, 28714, 29196, 29649, 30072, 30466, 30830, 31164, 31466, 31738,
            31978, 32187, 32364, 32509, 32622, 32703, 32751, 32767, 32751, 32703, 32622, 32509, 32364, 32187, 31978,
            31738, 31466, 31164, 30830, 30466, 30072, 29649, 29196, 28714, 28204, 27666, 27101, 26509, 25891, 25248,
            24579, 23886, 23170, 22431, 21669, 20887, 20083, 19260, 18418, 17557, 16680, 15786, 14876, 13951, 13013,
            12062, 11099, 10125, 9141, 8149, 7148, 6140, 5126, 4106, 3083, 2057, 1029, 0, -1029, -2057, -3083, -4106,
            -5126, -6140, -7148, -8149, -9141, -10125, -11099, -12062, -13013, -13951, -14876, -15786, -16680, -17557,
            -18418, -19260, -20083, -20887, -21669, -22431, -23170, -23886, -24579, -25248, -25891, -26509, -27101,
            -27666, -28204, -28714, -29196, -29649, -30072, -30466, -30830, -31164, -31466, -31738, -31978, -32187,
            -32364, -32509, -32622, -32703, -32751, -32767, -32751, -32703, -32622, -32509, -32364, -32187, -31978,
            -31738, -31466, -31164, -30830, -30466, -30072, -29649, -29196, -28714, -28204, -27666, -27101, -26509,
            -25891, -25248, -24579, -23886, -23170, -22431, -21669, -20887, -20083, -19260, -18418, -17557, -16680,
            -15786, -14876, -13951, -13013, -12062, -11099, -10125, -9141, -8149, -7148, -6140, -5126, -4106, -3083,
            -2057, -1029};

    /**
     * A full turn in table steps. The half and quarter values give half and quarter turns.
     */
    public static final int sineTableLen = (sineTable.length);
    public static final int halfSineLen = (sineTable.length / 2);
    public static final int quarterSineLen = (sineTable.length / 4);

    // Reads the table a quarter period ahead, i.e. the cosine of the angle.
    public static short cosine(int a) {
        a += quarterSineLen;
        // Wraps only upward, so callers must first add sineTableLen to any negative angle. The
        // loop covers inputs of any size.
        while (a >= (sineTableLen)) {
            a -= (sineTableLen);
        }

        return sineTable[a];
    }

    public byte baseDamp;

    public int cameraHeightPct;

    public int projScale;

    BitmapFont particle;

    /**
     * Smoke head position with 8 fractional bits. x is in backdrop pixels and wraps at one
     * backdrop width, so it scrolls with cameraPos.
     */
    int smokeX;

    int smokeY;

    int smokeVelX;

    int smokeVelY;

    int smokeSize;

    /**
     * Fixed-point step between successive head puffs, and below it the step for the tail puffs.
     * updateSmoke derives both by rotating the smoke velocity.
     */
    int smokeDX;

    int smokeDY;

    int smokeTailDX;

    int smokeTailDY;

    /**
     * Accumulates elapsed time. updateSmoke uses it to spawn new smoke, and drawSmoke uses it to
     * advance the animation frame every smokeInterval.
     */
    int smokeTimer;

    int smokeInterval;

    /**
     * Number of puffs in the head (drawn count + 1) and in the tail. Each is set to 2 or 3 at
     * spawn.
     */
    public byte smokeCountA;

    public byte smokeCountB;

    public byte smokeFrame;

    public boolean smokeActive;

    /**
     * 0 means no weather. Types 1 to 3 differ in particle colour, shape, spawn height and tilt
     * limit, and only type 1 draws lightning.
     */
    public static byte weatherType;

    public static byte lightningCount;

    public static byte lightningMax;

    public static short thunderTimer;

    public static short lightningTimer;

    /**
     * Delay before the next flash within a lightning burst, up to 1023 time units.
     */
    public static short nextFlash;

    /**
     * Rectangle in which particles live and lightning is drawn. Particle positions are relative to
     * its top-left corner.
     */
    public static short overlayX;

    public static short overlayY;

    public static short overlayWidth;

    public static short overlayHeight;

    /**
     * -1 makes drawLightning derive the bolt length from the undrawn height. Any other value is
     * divided by 3 to give the segment length.
     */
    public static short overlayTimer;

    /**
     * While set, spawnParticle creates dead particles, so the weather thins out. It ends once all
     * 30 particles are dead, or when a race rolls new weather.
     */
    public static boolean thunderWarning;

    public static boolean flashActive;

    /**
     * 30 particles stored as (x, y) pairs at even and odd slots, in overlay pixels with 8
     * fractional bits.
     */
    public static int particlePos[];

    public static int particleVel[];

    /**
     * Per-particle speed multiplier applied to the velocity in updateWeather.
     */
    public static byte particleWeight[];

    public static byte particleAlive[];

    /**
     * Threshold indexed by the track save byte. A random value 0..127 at or above it starts a
     * thunder wind-down instead of new weather.
     */
    public static byte thunderChances[] = new byte[]{13, 75, 45, 110, 13, 75, 45, 110};

    public int curSeg;
    public int nextSegIndex;

    /**
     * Fraction of the current segment already scanned, in Q15 where 0x8000 is one whole segment.
     */
    public int segProgress;
    /**
     * Depth accumulator for the row being scanned. It starts at 0xF0000, and drawRoad stops once
     * it reaches 0x400000.
     */
    public int distance;

    /**
     * Sum of the curves of segments already passed. It starts at the player's negated fracOffset
     * and bends far rows sideways.
     */
    public int speedOffset;

    /**
     * Lateral component of the player's trackId and trackLength vector in the segment's heading.
     * viewDepth holds the unshifted longitudinal component.
     */
    public int viewX;
    public int viewDepth;
    /**
     * Projection scale, (2^30 / viewDepth) * projScale >> 8, so viewDepth must never be zero.
     */
    public int scaleFactor;
    /**
     * Q15 progress for one length unit of the current segment. Multiplying by scaleFactor gives
     * the progress advanced per screen row.
     */
    public int stepPerSeg;
    public int deltaX;
    /**
     * Per-row caches written by drawRoad and read by render. They hold the road's left edge x
     * (screenY), the road width (screenWidth) and the depth as distance >> 15 (depthCache).
     */
    public short[] screenY;
    public short[] screenWidth;
    public short[] depthCache;

    /**
     * Segment index for each row, stored as a byte, so segment indices must stay below 128.
     */
    public byte[] segIndexByRow;
    /**
     * Per-row roadside tile type + 1 (0 means none) and the depth of the object on that row, one
     * pair for each side. computeSpriteRows rebuilds them every drawRoad.
     */
    public byte[] leftSpriteRows;
    public byte[] rightSpriteRows;
    public byte[] leftSpriteDepth;
    public byte[] rightSpriteDepth;

    public RoadSegment curSegment;

    /**
     * Sets random shadow heights and drift speeds, derives road width and projection constants
     * from the screen size, and allocates the per-row caches sized by the view height. Sprites,
     * segments and the roadside arrays are not created here.
     */
    public Track()
    {
        int i;

        opponentXFixed = RallyCanvas.centerX;
        opponentYOffset = (short)(RallyCanvas.screenY + 10 + GameData.randomInt() % 10);

        // Each drift speed is 5 plus a random remainder modulo 5, in whole pixels, converted to
        // 1/256 units.
        i = 5 + GameData.randomInt() % 5;
        xSpeedScale = (short)(i * 256);

        i = 5 + GameData.randomInt() % 5;
        ySpeedScale = (short)(i * 256);

        scrollWidth = RallyCanvas.screenWidth * 3;
        halfScrollWidth = (scrollWidth << 3) >> 7;
        scrollStep = halfScrollWidth - scrollWidth;
        cosStep = (32768 * 7168) / 7384;
        sinStep = (-32768 * 3072) / 7384;

        cameraHeightPct = 60;
        // Projection gain is screen width in 8-bit fixed point divided by 60% of the view height.
        // For example, width 176 and view height 100 give 45056 / 60 = 750.
        projScale = (RallyCanvas.screenWidth << 8) / ((cameraHeightPct * RallyCanvas.screenHeight) / 100);

        screenY = new short[RallyCanvas.screenHeight];
        screenWidth = new short[RallyCanvas.screenHeight];
        depthCache = new short[RallyCanvas.screenHeight];

        segIndexByRow = new byte[RallyCanvas.screenHeight];
        leftSpriteRows = new byte[RallyCanvas.screenHeight];
        rightSpriteRows = new byte[RallyCanvas.screenHeight];
        leftSpriteDepth = new byte[RallyCanvas.screenHeight];
        rightSpriteDepth = new byte[RallyCanvas.screenHeight];

        checkpoints = new byte[3];

        // Passing -1 as the overlay timer ties the lightning bolt length to rowsDrawn.
        initWeather(RallyCanvas.screenX, RallyCanvas.screenY, RallyCanvas.screenWidth, RallyCanvas.screenHeight, -1);
    }

    /**
     * Releases and drops every sprite and array this track holds. It expects all sprite arrays to
     * be filled and each tileSprites row to have four slots.
     */
    public void release()
    {
        int i;

        for(i = 0; i < spriteFrames.length; i++)
        {
            spriteFrames[i].release();
            spriteFrames[i] = null;
        }

        spriteFrames = null;

        for(i = 0; i < tileSprites.length; i++)
        {
            for(int _slot = 0; _slot < 4; _slot++)
            {
                tileSprites[i][_slot].release();
                tileSprites[i][_slot] = null;
            }

            tileSprites[i] = null;
        }

        tileSprites = null;

        for(i = 0; i < wheelSprites.length; i++)
        {
            wheelSprites[i].release();
            wheelSprites[i] = null;
        }

        wheelSprites = null;

        // The weather arrays are static, so this clears them for every Track.
        clearWeather();

        for(i = 0; i < segments.length; i++)
            segments[i] = null;

        segments = null;
        segmentTexture = null;
        segmentIndex = null;
        segmentOffset = null;
        segmentDistance = null;

        screenY = null;
        screenWidth = null;
        depthCache = null;

        segIndexByRow = null;
        leftSpriteRows = null;
        rightSpriteRows = null;
        leftSpriteDepth = null;
        rightSpriteDepth = null;

        // pixelBuffer is static, so clearing it here makes the next drawRoad allocate a fresh
        // buffer.
        pixelBuffer = null;

        roadSprite.release();
        roadSprite = null;

        carSprite.release();
        carSprite = null;

        shadowSprite.release();
        shadowSprite = null;

        particle.release();

        checkpoints = null;
    }

    /**
     * Creates scaled copies of frame src in every other slot. Slot i gets the source size times
     * (slots - i + src) / slots. With slots 4, src 0 and width 100, the widths are 100, 75, 50 and
     * 25. Slots before src come out larger than src.
     */
    public void fillSpriteFrames(SpriteImage spriteFrames[], int src, int slots)
    {
        for(int i = 0; i < slots; i++)
        {
            if(i == src)
                continue;

            int width = (spriteFrames[src].width * ((slots - i) + src)) / slots;

            // A source too small to scale still yields at least a 1-pixel frame.
            if(width == 0)
                width = 1;

            int height = (spriteFrames[src].height * ((slots - i) + src)) / slots;

            if(height == 0)
                height = 1;

            spriteFrames[i] = new SpriteImage(spriteFrames[src], width, height);
        }

    }

    /**
     * Stores a frame in one slot, then derives all other slots from it with fillSpriteFrames.
     */
    public void buildFrames(SpriteImage[] spriteFrames, SpriteImage sprite, int slot, int slots)
    {
        spriteFrames[slot] = sprite;
        fillSpriteFrames(spriteFrames, slot, slots);
    }

    /**
     * Writes each segment's start offset as the running sum of the scaled lengths before it. The
     * sum is stored as a short, so the track total must stay within its range.
     */
    public void updateSegmentOffsets()
    {
        int offset = 0;

        for(int i = 0; i < segments.length; i++)
        {
            segments[i].offset = (short)offset;
            offset += segments[i].scaleLength(segments[i].length);
        }

    }

    /**
     * Moves the scan point forward by one screen row. It advances segProgress and distance and
     * crosses into later segments as often as needed, recomputing the view projection on each
     * crossing.
     */
    public void advanceRoad()
    {
        // In the last quarter of a segment (progress above 0.75 * 0x8000), the heading eases
        // toward the next segment's angle.
        if(segProgress > 24576 && curSegment.angle != segments[nextSegIndex].angle)
        {
            // Blend factor (4 * progress - 0x18000) grows from 0 at three quarters to 0x8000 at
            // the segment end. For example, an angle difference of 8 at progress 28672 gives 8 *
            // 16384 >> 15 = 4.
            int _angle = ((curSegment.angle - segments[nextSegIndex].angle) * ((segProgress << 2) - 0x18000)) >> 15;

            if(_angle < 0)
                _angle += sineTableLen;

            // Rotates the segment's cosine and sine by the blend angle.
            int rotX = (curSegment.cosine * cosine(_angle) + curSegment.sine * sineTable[_angle]) >> 15;
            int rotY = (curSegment.sine * cosine(_angle) - curSegment.cosine * sineTable[_angle]) >> 15;
            // Projects the player's trackId and trackLength onto the blended heading to give the
            // lateral and depth components.
            viewX = (RallyCanvas.playerCar.trackId * rotX + RallyCanvas.playerCar.trackLength * rotY) >> 15;
            viewDepth = -RallyCanvas.playerCar.trackLength * rotX + RallyCanvas.playerCar.trackId * rotY;
            // Divides before multiplying so 2^30 stays within int range.
            scaleFactor = (0x40000000 / viewDepth * projScale) >> 8;
            deltaX = viewX * scaleFactor;
        }

        // Progress to cover this row. It may exceed several segments, and the loop below consumes
        // it across them.
        int step = scaleFactor * stepPerSeg;
        int _deltaX = deltaX;

        do
        {
            // The remaining step fits in this segment, so only progress and depth move and the
            // method returns.
            if(segProgress + step < 0x8000)
            {
                segProgress += step;
                distance += _deltaX;
                return;
            }

            // Uses up the rest of this segment and adds the depth it covers, measured in length
            // units of this segment.
            int rest = 0x8000 - segProgress;
            step -= rest;
            int advance = (curSegment.length * rest) >> 15;
            distance += viewX * advance;
            // Each passed segment adds its whole curve to the lateral drift of farther rows.
            speedOffset += curSegment.curve;
            segProgress = 0;
            curSeg = nextSegIndex;
            nextSegIndex = curSeg + 1;

            // The segment list is circular.
            if(nextSegIndex >= segments.length)
                nextSegIndex = 0;

            curSegment = segments[curSeg];
            stepPerSeg = 0x8000 / curSegment.length;
            viewX = (RallyCanvas.playerCar.trackId * curSegment.cosine + RallyCanvas.playerCar.trackLength * curSegment.sine) >> 15;
            viewDepth = -RallyCanvas.playerCar.trackLength * curSegment.cosine + RallyCanvas.playerCar.trackId * curSegment.sine;
            scaleFactor = (0x40000000 / viewDepth * projScale) >> 8;
            deltaX = viewX * scaleFactor;
            // The first depth step in the new segment is reduced by the part already consumed in
            // the old one.
            _deltaX = viewX * (scaleFactor - advance);
        }
        while(true);
    }

    /**
     * Draws one frame from the state left by drawRoad and update. It blits the road rows, draws
     * the backdrop, smoke and shadows, then walks rows from far to near so roadside tiles and cars
     * drawn later cover those behind. Weather or wheels are drawn last.
     */
    public void render(Graphics g)
    {
        int l;
        int i1;

        // Nothing is drawn until drawRoad has produced at least one row.
        if(rowsDrawn > 0)
        {
            // Skips the first clearance rows of the height so the bottom clearance rows are
            // dropped, and shifts the image down by clearance - heightOffset.
            if(rowsDrawn - RallyCanvas.playerCar.clearance > 0)
                g.drawRGB(pixelBuffer, RallyCanvas.screenWidth * (50 - rowsDrawn), RallyCanvas.screenWidth, RallyCanvas.screenX, (RallyCanvas.screenY + RallyCanvas.screenHeight - rowsDrawn + RallyCanvas.playerCar.clearance) - RallyCanvas.playerCar.heightOffset, RallyCanvas.screenWidth, rowsDrawn - RallyCanvas.playerCar.clearance, false);

            int _cameraPos = -cameraPos;
            int _playerY = playerY;
            // l is the right edge of the tile placed at -cameraPos, and i1 is the backdrop bottom.
            // Both are clipped to the view before drawing.
            l = _cameraPos + roadSprite.width;
            i1 = _playerY + roadSprite.height;

            if(_playerY < 0)
                _playerY = 0;

            if(i1 > RallyCanvas.screenHeight)
                i1 = RallyCanvas.screenHeight;

            // The backdrop is drawn only if part of it lies inside the view vertically.
            if(i1 + RallyCanvas.screenY >= 0 && _playerY < RallyCanvas.screenHeight)
            {
                if(_playerY + RallyCanvas.screenY > 0)
                {
                    g.setColor(fogRed, fogGreen, fogBlue);
                    // Fills from the top of the screen down to the backdrop top with the fog
                    // colour.
                    g.fillRect(RallyCanvas.screenX, 0, RallyCanvas.screenWidth, _playerY + RallyCanvas.screenY);
                }

                // Tiles leftward from -cameraPos until a tile's right edge passes 0. The source y
                // offset _playerY - playerY clips the backdrop top.
                for(; l >= 0; l -= roadSprite.width)
                {
                    roadSprite.draw(g, 0, _playerY - playerY, RallyCanvas.screenX + _cameraPos, RallyCanvas.screenY + _playerY, roadSprite.width, i1 - _playerY, 0);
                    _cameraPos -= roadSprite.width;
                }

                _cameraPos = -cameraPos;
                // Tiles rightward from -cameraPos until the screen's right edge.
                for(; _cameraPos < RallyCanvas.screenWidth; _cameraPos += roadSprite.width)
                    roadSprite.draw(g, 0, _playerY - playerY, RallyCanvas.screenX + _cameraPos, RallyCanvas.screenY + _playerY, roadSprite.width, i1 - _playerY, 0);

            }

            drawSmoke(g);

            // Maps a shadow's backdrop x to the screen so that one backdrop width spans two screen
            // widths, centred half a screen to the left. For example, a screen width of 176, a
            // tile width of 256 and an offset of 64 give 64 * 352 / 256 - 88 = 0.
            int __r = ((playerXFixed / 256 - cameraPos) * (RallyCanvas.screenWidth << 1)) / roadSprite.width - (RallyCanvas.screenWidth >> 1);

            // Wraps by one period (two screen widths) into the range from -width / 2 to 1.5 *
            // width.
            if(__r < -RallyCanvas.screenWidth >> 1)
                __r += RallyCanvas.screenWidth << 1;

            if(__r >= RallyCanvas.screenWidth + (RallyCanvas.screenWidth >> 1))
                __r -= RallyCanvas.screenWidth << 1;

            // Drawn only if some part of the shadow lies on screen.
            if(__r > -shadowSprite.width && __r < RallyCanvas.screenWidth)
                shadowSprite.draw(g, 0, 0, RallyCanvas.screenX + __r, carYOffset + playerY, shadowSprite.width, shadowSprite.height, 0);

            __r = ((opponentXFixed / 256 - cameraPos) * (RallyCanvas.screenWidth << 1)) / roadSprite.width - (RallyCanvas.screenWidth >> 1);

            if(__r < -RallyCanvas.screenWidth >> 1)
                __r += RallyCanvas.screenWidth << 1;

            if(__r >= RallyCanvas.screenWidth + (RallyCanvas.screenWidth >> 1))
                __r -= RallyCanvas.screenWidth << 1;

            if(__r > -shadowSprite.width && __r < RallyCanvas.screenWidth)
                shadowSprite.draw(g, 0, 0, RallyCanvas.screenX + __r, opponentYOffset + playerY, shadowSprite.width, shadowSprite.height, 0);

            // The topmost filled row is the farthest, so the walk starts there and moves toward
            // the bottom.
            int scanBottom = RallyCanvas.screenHeight - rowsDrawn;
            curSegment = segments[segIndexByRow[scanBottom]];

            int rightRow = scanBottom;
            int leftRow = scanBottom;

            i1 = scanBottom;

            do
            {
                // Stops at the last row or once the row, shifted by clearance and heightOffset,
                // falls below the view.
                if(i1 >= RallyCanvas.screenHeight)
                    break;

                int y = RallyCanvas.screenY + i1 + RallyCanvas.playerCar.clearance - RallyCanvas.playerCar.heightOffset;

                if(y >= RallyCanvas.screenY + RallyCanvas.screenHeight)
                    break;

                int roadLeft = screenY[i1];
                int roadWidth = screenWidth[i1];
                distance = depthCache[i1];
                curSeg = segIndexByRow[i1];
                curSegment = segments[curSeg];

                // Draws every pending left-side tile whose depth is at or beyond this row's depth,
                // anchored at this row's road edge. Empty rows are skipped on the way.
                for(; leftRow < RallyCanvas.screenHeight && (leftSpriteRows[leftRow] == 0 || (leftSpriteDepth[leftRow] & 0xff) >= distance); leftRow++)
                {
                    // Depth bucket for the scale slot. For example, depth 100 gives bucket 12.
                    int _i = (leftSpriteDepth[leftRow] & 0xff) >> 3;

                    if(_i > 15)
                        _i = 15;

                    // Left tiles hang to the left of the road edge and are skipped when that edge
                    // is off the left of the screen.
                    if(leftSpriteRows[leftRow] != 0 && roadLeft >= 0)
                    {
                        SpriteImage _tile = tileSprites[leftSpriteRows[leftRow] - 1][levelLookup[_i]];
                        _tile.draw(g, 0, 0, RallyCanvas.screenX + roadLeft - _tile.width, y - _tile.height, _tile.width, _tile.height, 0);
                    }
                }

                for(; rightRow < RallyCanvas.screenHeight && (rightSpriteRows[rightRow] == 0 || (rightSpriteDepth[rightRow] & 0xff) >= distance); rightRow++)
                {
                    int _i = (rightSpriteDepth[rightRow] & 0xff) >> 3;

                    if(_i > 15)
                        _i = 15;

                    // Right tiles start at the road's right edge and are skipped when that edge is
                    // past the screen's right bound.
                    if(rightSpriteRows[rightRow] != 0 && roadLeft + roadWidth < RallyCanvas.screenX + RallyCanvas.screenWidth)
                    {
                        SpriteImage _tile = tileSprites[rightSpriteRows[rightRow] - 1][levelLookup[_i]];
                        _tile.draw(g, 0, 0, RallyCanvas.screenX + roadLeft + roadWidth, y - _tile.height, _tile.width, _tile.height, 0);
                    }
                }

                // A visible car within 200 depth units is drawn at this row's road centre when it
                // is at least as deep as the row. On the bottom row, any car at depth 15 or more
                // is also drawn.
                for(int _carId = 0; _carId < RallyCanvas.trafficCars.length; _carId++)
                    if(!RallyCanvas.trafficCars[_carId].hidden && RallyCanvas.trafficCars[_carId].distance >= 0 && RallyCanvas.trafficCars[_carId].distance < 200 && (RallyCanvas.trafficCars[_carId].distance >= distance || RallyCanvas.trafficCars[_carId].distance >= 15 && i1 == RallyCanvas.screenHeight - 1))
                        RallyCanvas.trafficCars[_carId].draw(g, RallyCanvas.screenX + roadLeft + roadWidth / 2, y);

                i1++;
            }
            while(true);

            // Weather particles replace the wheel sprites whenever a weather type is active.
            if(weatherType != 0)
                drawParticles(g);
            else
                drawWheels(g);

        }
    }

    /**
     * Rasterises the road into pixelBuffer from the bottom screen row upward, at most 50 rows,
     * stopping early once distance reaches 0x400000. For each row it writes the left background,
     * two mirrored or plain road halves and the right background, then caches the row geometry for
     * render.
     */
    public void drawRoad()
    {
        // Allocated lazily because the buffer is static and release clears it.
        if(pixelBuffer == null)
            pixelBuffer = new int[RallyCanvas.screenWidth * 50];

        curSeg = RallyCanvas.playerCar.segIndex;
        nextSegIndex = curSeg + 1;

        if(nextSegIndex >= segments.length)
            nextSegIndex = 0;

        curSegment = segments[curSeg];
        // Starting depth, so the bottom row is already slightly into the distance.
        distance = 0xF0000;
        speedOffset = -RallyCanvas.playerCar.fracOffset;
        stepPerSeg = 0x8000 / curSegment.length;
        // Converts the player's offset within the segment into Q15 progress.
        segProgress = RallyCanvas.playerCar.segOffset * stepPerSeg;
        viewX = (RallyCanvas.playerCar.trackId * curSegment.cosine + RallyCanvas.playerCar.trackLength * curSegment.sine) >> 15;
        viewDepth = -RallyCanvas.playerCar.trackLength * curSegment.cosine + RallyCanvas.playerCar.trackId * curSegment.sine;
        scaleFactor = (0x40000000 / viewDepth * projScale) >> 8;
        deltaX = viewX * scaleFactor;

        int dst = RallyCanvas.screenWidth * 49;
        rowsDrawn = 0;

        int i = RallyCanvas.screenHeight - 1;

        // Row i counts down from the bottom screen row, covering at most 50 rows to match the
        // buffer height.
        while(i >= (RallyCanvas.screenHeight - 50))
        {
            advanceRoad();

            // Beyond this depth the road would be narrower than halfScrollWidth, so the scan ends.
            if(distance >= 0x400000)
                break;

            // Because distance stays below 0x400000, roadWidth stays above halfScrollWidth. This
            // keeps both halves nonzero for the divisions below.
            int roadWidth = scrollWidth + ((scrollStep * distance) >> 22);
            // Curve drift grows with depth: the passed curves plus the current curve times
            // progress, scaled by distance.
            int curveOffset = (speedOffset + ((curSegment.curve * segProgress) >> 15)) * distance;
            int _i = curveOffset >> 22;
            // Road left edge is the screen centre plus the curve shift, minus half the width,
            // minus a steer term. The steer term is weighted by 128 - (distance >> 16), so near
            // rows shift more. At distance 0xF0000 the weight is 113 / 128.
            screenY[i] = (short)((RallyCanvas.centerX - RallyCanvas.screenX + _i - (roadWidth >> 1)) - ((RallyCanvas.playerCar.centerOffset * (128 - (distance >> 16))) >> 7));
            screenWidth[i] = (short)roadWidth;
            // Depth in the units render compares against roadside and car depths.
            depthCache[i] = (short)(distance >> 15);
            segIndexByRow[i] = (byte)curSeg;

            // Texture row advances with progress through the segment, at half a texel per length
            // unit. The masks below wrap it to each texture's height.
            _i = (segProgress * curSegment.length) >> 16;

            int leftTexRow = _i & (spriteFrames[curSegment.leftTile].height - 1);
            int rightTexRow = _i & (spriteFrames[curSegment.rightTile].height - 1);

            int _slot;

            // When the road starts right of column 0, the gap is filled with the road tile, drawn
            // right to left from the road edge. This keeps the pattern anchored to the road edge.
            if((_slot = screenY[i]) > 0)
            {
                int[] pixelArray = spriteFrames[curSegment.roadTile].pixels;

                int texOff = spriteFrames[curSegment.roadTile].width * (leftTexRow & (spriteFrames[curSegment.roadTile].height - 1));
                // A road edge past the right of the screen still fills exactly one row width.
                int left = _slot > RallyCanvas.screenWidth ? RallyCanvas.screenWidth : _slot;
                int skip = _slot - left;

                // Points at the last pixel of the gap, because the reversed strip writes
                // backwards.
                dst += left - 1;

                drawTexturedStrip(pixelArray, dst, left, skip, texOff, spriteFrames[curSegment.roadTile].width - 1, true);
                // Moves dst to the column where the road starts.
                dst++;
            }

            int segLength = roadWidth;

            // Each half maps the whole texture width across half the road width, with a 16.16
            // step. For example, a 32-texel texture over 100 pixels gives a step of 20971.
            int leftWidth = roadWidth / 2;
            int rightWidth = segLength - leftWidth;
            int leftTexWidth = spriteFrames[curSegment.leftTile].width << 16;
            int rightTexWidth = spriteFrames[curSegment.rightTile].width << 16;
            int leftStep = leftTexWidth / leftWidth;
            int rightStep = rightTexWidth / rightWidth;
            int leftBase = leftTexWidth * leftTexRow;
            int rightBase = rightTexWidth * rightTexRow;
            int leftPixels = leftWidth;
            int rightPixels = rightWidth;
            int leftStart = 0;
            int rightStart = 0;
            _i = _slot;

            // A road starting left of the screen skips texels equal to the hidden pixels. If the
            // whole left half is hidden, the rest of the skip carries into the right half.
            if(_i < 0)
            {
                leftStart = -(leftStep * _i);
                leftPixels += _i;

                if(leftPixels < 0)
                {
                    rightStart = -(rightStep * leftPixels);
                    rightPixels += leftPixels;
                    leftPixels = 0;
                }

                // Drawing now starts at column 0.
                _i = 0;
            }

            int drawn = 0;

            // Each branch below writes only up to the right edge, so every row adds exactly
            // screenWidth pixels to dst.
            if(_i < RallyCanvas.screenWidth)
            {
                if(leftPixels > 0)
                {
                    int[] pixels = spriteFrames[curSegment.leftTile].pixels;
                    int pixelsToDraw = leftPixels;

                    // If the left half reaches the right edge, the right half is not drawn at all.
                    if(_i + pixelsToDraw > RallyCanvas.screenWidth)
                    {
                        pixelsToDraw = RallyCanvas.screenWidth - _i;
                        rightPixels = 0;
                    }

                    drawStrip(pixels, dst, pixelsToDraw, leftWidth, leftStep, leftBase, leftStart, curSegment.flipLeft);
                    dst += pixelsToDraw;
                    drawn = pixelsToDraw;
                }

                // Pixels of the right half hidden off the left edge shift the start of the verge texture.
                int shadowStart = 0;

                if(rightPixels > 0)
                {
                    int[] pixels = spriteFrames[curSegment.rightTile].pixels;
                    int pixelsToDraw = rightPixels;
                    if(_i + drawn + rightPixels > RallyCanvas.screenWidth)
                        pixelsToDraw = RallyCanvas.screenWidth - (_i + drawn);
                    drawStrip(pixels, dst, pixelsToDraw, rightWidth, rightStep, rightBase, rightStart, curSegment.flipRight);
                    dst += pixelsToDraw;
                    drawn += pixelsToDraw;
                } else
                {
                    shadowStart = -rightPixels;
                }

                // Any width left after the road is filled with the background tile.
                if(_i + drawn < RallyCanvas.screenWidth)
                {
                    int[] pixels = spriteFrames[curSegment.shadowTile].pixels;
                    int xStart = spriteFrames[curSegment.shadowTile].width * (rightTexRow & (spriteFrames[curSegment.shadowTile].height - 1));
                    int pixelsToEnd = RallyCanvas.screenWidth - (_i + drawn);

                    drawTexturedStrip(pixels, dst, pixelsToEnd, shadowStart, xStart, spriteFrames[curSegment.shadowTile].width - 1, false);
                    dst += pixelsToEnd;
                }
            }

            // dst now points at the start of the next row, so subtracting two rows moves it to the
            // start of the row above.
            dst -= RallyCanvas.screenWidth << 1;

            i--;
            rowsDrawn++;
        }


        // i + 1 is the topmost drawn row, which bounds where roadside tiles may be placed.
        computeSpriteRows(i + 1);
    }

    /**
     * Moves the active smoke, or starts a new smoke once the timer passes smokeInterval while none
     * is active.
     */
    public void updateSmoke(int elapsed)
    {
        smokeTimer += elapsed;

        if(smokeActive)
        {
            // Distance moved this tick scales with smokeSize and elapsed time over 1024. It is
            // applied through the 1/256 velocity.
            int travel = (smokeSize * elapsed) >> 10;
            smokeX += (travel * smokeVelX) >> 8;

            // Smoke x wraps at one backdrop width so it scrolls with the backdrop.
            if((smokeX >> 8) >= roadSprite.width)
                smokeX -= roadSprite.width << 8;

            smokeY += (travel * smokeVelY) >> 8;
        } else
        if(smokeTimer > smokeInterval)
        {
            int x, dx, dy;

            // A fixed direction, flipped in x when the smoke starts at the right edge.
            int velX = 243;
            int velY = -81;

            switch(GameData.randomInt() & 1)
            {
            case 0:
                x = 0;
                break;

            default:
                x = (roadSprite.width - 1) << 8;
                velX = -velX;
                break;
            }

            // Starts within the top quarter of the view height.
            int startY = RallyCanvas.screenY + (GameData.randomInt() % (RallyCanvas.screenHeight / 4));
            smokeX = x;
            smokeY = startY << 8;
            smokeVelX = velX;
            smokeVelY = velY;
            smokeSize = 128;

            // Head puffs step back along the velocity, rotated by 5 table steps and spaced five
            // times the rotated vector.
            x = 5;
            dx = -((smokeVelX * cosine(x) + smokeVelY * sineTable[x]) >> 15);
            dy = -((smokeVelY * cosine(x) - smokeVelX * sineTable[x]) >> 15);
            smokeDX = dx * 5;
            smokeDY = dy * 5;

            // Tail puffs step back along the velocity rotated the other way by 7 steps.
            velX = sineTableLen - 7;
            dx = -((smokeVelX * cosine(velX) + smokeVelY * sineTable[velX]) >> 15);
            dy = -((smokeVelY * cosine(velX) - smokeVelX * sineTable[velX]) >> 15);
            smokeTailDX = dx * 5;
            smokeTailDY = dy * 5;
            smokeTimer = 0;
            // After the first spawn, the interval sets the animation frame period in drawSmoke.
            smokeInterval = 1024;
            smokeCountA = (byte)(2 + (GameData.randomInt() & 1));
            smokeCountB = (byte)(2 + (GameData.randomInt() & 1));
            smokeActive = true;
            smokeFrame = 0;
        }
    }

    /**
     * Rebuilds the per-row roadside tiles from the two object groups. For each group it finds the
     * first object ahead of the player, then walks the segments forward, accumulating depth and a
     * projected screen row. When a walk reaches an object's segment it stamps that object on the
     * current row. Parameter i is the topmost row drawn.
     */
    public void computeSpriteRows(int i)
    {
        // Rows without an object read as 0.
        for(int j = 0; j < RallyCanvas.screenHeight; j++)
        {
            leftSpriteRows[j] = 0;
            rightSpriteRows[j] = 0;
        }

        // k is 0 and 2 for the left group and 1 for the right group.
        for(int k = 0; k < 3; k++)
        {
            int m = 0;
            int n = 0;
            int i1 = 0;
            byte rows[] = null;
            byte depths[] = null;

            switch(k)
            {
            default:
                m = sideBase;
                n = lastSideStart;
                i1 = nearIndex;
                rows = leftSpriteRows;
                depths = leftSpriteDepth;
                break;

            case 1:
                m = lastSideStart;
                n = lastSideStart;
                i1 = farIndex;
                rows = rightSpriteRows;
                depths = rightSpriteDepth;
                break;
            }

            int j1 = RallyCanvas.playerCar.segIndex;
            int k1 = RallyCanvas.playerCar.segOffset;
            int l1 = RallyCanvas.screenHeight - 1;
            int i2 = m + i1;
            boolean reached = false;
            boolean startApplied = false;

            // Finds the first valid entry past the player's segment, or in the same segment at a
            // larger offset, starting from the saved index.
            while(i1 < n) 
            {
                i2 = m + i1;

                if(segmentDistance[i2] != -1 && (segmentIndex[i2] > j1 || segmentIndex[i2] == j1 && segmentOffset[i2] > k1))
                    break;

                i1++;
            }

            // With no such entry, the scan wraps to the group's first entry.
            if(i1 >= n)
            {
                i1 = 0;
                i2 = m + i1;
            }

            int j2 = j1;
            // Depth starts at 30, and the walk ends once it reaches 150.
            int segDepth = 60 / 2;
            int k2 = i1;

            do
            {
                RoadSegment segment = segments[j2];
                int l2 = 0;

                // Only the first visit to the start segment subtracts the player's offset, or the
                // previous object's offset after a match.
                if(j2 == j1 && !startApplied)
                {
                    l2 -= k1;
                    startApplied = true;
                }

                // A -1 entry never matches, so the walk moves on through segments, counting half
                // of each length until the depth limit ends it.
                if(segmentDistance[i2] == -1)
                    l2 += segment.length >> 1;
                else
                if(j2 == segmentIndex[i2])
                {
                    l2 += segmentOffset[i2];
                    reached = true;
                } else
                {
                    l2 += segment.length;
                }

                int sideX = (RallyCanvas.playerCar.trackId * segment.cosine + RallyCanvas.playerCar.trackLength * segment.sine) >> 15;

                // The depth limit ends the walk.
                if((segDepth += l2) >= 150)
                    break;

                int i4 = (-RallyCanvas.playerCar.trackLength * segment.cosine + RallyCanvas.playerCar.trackId * segment.sine) >> 15;
                // Projects this step onto the view direction and moves the screen row up by it.
                l1 -= (l2 * i4) >> 15;

                if(reached)
                {
                    // Keeps objects from landing above the top of the drawn road.
                    if(l1 < i)
                        l1 = i;

                    // A negative projection can push the row below the bottom, and such rows are
                    // skipped.
                    if(l1 < RallyCanvas.screenHeight)
                    {
                        // Stores the tile type plus 1 so that 0 still means empty, and stores the
                        // depth as a byte.
                        rows[l1] = (byte)(segmentTexture[i2] + 1);
                        depths[l1] = (byte)segDepth;
                    }

                    // The next object is measured from this object's segment and offset, wrapping
                    // within the group.
                    j1 = j2;
                    k1 = segmentOffset[i2];
                    k2++;
                    if(k2 >= n)
                        k2 = 0;
                    i2 = m + k2;
                    startApplied = false;
                    reached = false;
                } else
                {
                    // Moves on to the next segment, wrapping at the end of the list.
                    j2++;
                    if(j2 >= segments.length)
                        j2 = 0;
                }
            } while(true);

            // Saves where this group's search began so the next frame starts there.
            switch(k)
            {
            default:
                nearIndex = i1;
                break;

            case 1:
                farIndex = i1;
                break;
            }
        }

    }

    /**
     * Stores one roadside object: k 0 selects the left group and any other value the right. i is
     * the entry, j the tile type, l the segment and i1 the offset within it.
     */
    public void setSegment(int k, int i, int j, int l, int i1)
    {
        int j1 = 0;
        switch(k)
        {
        case 0:
            j1 = sideBase;
            break;

        default:
            j1 = lastSideStart;
            break;
        }
        segmentTexture[j1 + i] = (byte)j;
        segmentIndex[j1 + i] = l;
        segmentOffset[j1 + i] = i1;
        // Offset as a Q15 fraction of the segment length. For example, offset 50 in a length of
        // 200 gives 8192.
        segmentDistance[j1 + i] = (i1 << 15) / segments[l].length;
    }

    // Copies a scaled texture row into the pixel buffer, read backwards when swap is set.
    public void drawStrip(int[] src, int dst, int byteCount, int width, int stride, int srcPos,
            int start, boolean swap)
    {
        int step, i;

        if(!swap)
        {
            // srcPos is a 16.16 texel index. Adding start skips the texels hidden off the left
            // edge.
            srcPos += start;

            // Copies eight pixels per pass, then covers the remaining count mod 8 with the 4, 2
            // and 1 bits. For example, 13 = 8 + 4 + 1.
            for(step = 0; step + 7 < byteCount; step += 8)
            {
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
            }

            if((byteCount & 4) != 0)
            {
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
            }

            if((byteCount & 2) != 0)
            {
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos += stride;
            }

            if((byteCount & 1) != 0)
                pixelBuffer[dst++] = src[srcPos >> 16];
        } else
        {
            // The mirrored half starts at its last texel minus the skip and steps backwards.
            srcPos += stride * (width - 1) - start;

            for(i = 0; i + 7 < byteCount; i += 8)
            {
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
            }

            if((byteCount & 4) != 0)
            {
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
            }

            if((byteCount & 2) != 0)
            {
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
                pixelBuffer[dst++] = src[srcPos >> 16];
                srcPos -= stride;
            }

            if((byteCount & 1) != 0)
                pixelBuffer[dst++] = src[srcPos >> 16];
        }
    }

    // Copies a wrapping texture row; when swap is set the buffer is filled right to left.
    public void drawTexturedStrip(int[] src, int dst, int byteCount, int srcPos, int stride, int mask, 
            boolean swap)
    {
        int i, j;

        if(!swap)
        {
            // Each pixel reads src[stride + (srcPos & mask)]. stride is the texture row base and
            // mask is width - 1, so the row wraps horizontally.
            for(i = 0; i + 7 < byteCount; i += 8)
            {
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
            }

            if((byteCount & 4) != 0)
            {
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
            }

            if((byteCount & 2) != 0)
            {
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
                srcPos++;
            }

            if((byteCount & 1) != 0)
                pixelBuffer[dst++] = src[stride + (srcPos & mask)];
        } else
        {
            // Same texel order, but pixels are written from dst leftward.
            for(j = 0; j + 7 < byteCount; j += 8)
            {
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
            }

            if((byteCount & 4) != 0)
            {
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
            }

            if((byteCount & 2) != 0)
            {
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
                pixelBuffer[dst--] = src[stride + (srcPos & mask)];
                srcPos++;
            }

            if((byteCount & 1) != 0)
                pixelBuffer[dst] = src[stride + (srcPos & mask)];
        }
    }

    /**
     * Draws the active smoke as a head chain and a tail chain of randomly varied puffs. Their
     * screen position comes from the smoke's backdrop x, and the animation frame advances every
     * smokeInterval.
     */
    public void drawSmoke(Graphics g)
    {
        if(!smokeActive)
            return;

        int _sx = 3;
        int _sxt = smokeX - (cameraPos << 8);
        // Relative to cameraPos, one backdrop width maps to three screen widths, with the screen in the middle one.
        _sxt = (_sxt * (RallyCanvas.screenWidth * _sx)) / roadSprite.width - (RallyCanvas.screenWidth << 8);

        // Wraps by one span of three screen widths.
        if((_sxt >> 8) < -RallyCanvas.screenWidth)
            _sxt += (RallyCanvas.screenWidth * _sx) << 8;

        if((_sxt >> 8) >= RallyCanvas.screenWidth * _sx)
            _sxt -= (RallyCanvas.screenWidth * _sx) << 8;

        int x = _sxt + (RallyCanvas.screenX << 8);
        int y = smokeY + (playerY << 8);
        int startX = x;
        int startY = y;

        // Cycles the animation frame through 0, 1 and 2.
        if(smokeTimer >= smokeInterval)
        {
            smokeTimer = 0;
            smokeFrame++;

            if(smokeFrame > 2)
                smokeFrame = 0;
        }

        g.setColor(0, 0, 0);

        // Chooses one transform for rightward drift and another for leftward.
        if(smokeVelX >= 0)
            particle.animMode = 0;
        else
            particle.animMode = 2;

        int i, j;

        // The head draws smokeCountA + 1 puffs starting at the smoke position. Each uses one of
        // three variants of the current frame.
        for(i = 0; i <= smokeCountA; i++)
        {
            particle.x = x >> 8;
            particle.y = y >> 8;
            particle.setFrame(smokeFrame * 3 + GameData.randomInt() % 3);
            particle.draw(g);
            x += smokeDX;
            y += smokeDY;
        }

        x = startX;
        y = startY;

        // The tail starts one step out from the head, so it does not redraw the first puff.
        for(j = 0; j < smokeCountB; j++)
        {
            x += smokeTailDX;
            y += smokeTailDY;
            particle.x = x >> 8;
            particle.y = y >> 8;
            particle.setFrame(smokeFrame * 3 + GameData.randomInt() % 3);
            particle.draw(g);
        }

    }

    /**
     * While cameraPos is within the middle half of the backdrop period, draws three wheel sprites
     * along a line from the screen centre toward a point that slides from the right edge to the
     * left.
     */
    public void drawWheels(Graphics g)
    {
        int startX = RallyCanvas.centerX;
        int startY = RallyCanvas.centerY;

        // The bounds are a quarter and three quarters of the backdrop width. For example, a width
        // of 256 gives 64 and 192.
        int d1 = (roadSprite.width >> 1) - (roadSprite.width >> 2);
        int d2 = (roadSprite.width >> 1) + (roadSprite.width >> 2);

        int f1 = 0;
        int f2 = RallyCanvas.screenWidth;

        if(cameraPos >= d1 && cameraPos <= d2)
        {
            // The target x falls linearly from the screen's right edge to 0. For example,
            // cameraPos 128 with width 256 lands at half the screen width.
            int wheelX = f2 - ((cameraPos - d1) * (f2 - f1)) / (d2 - d1);
            int wheelY = RallyCanvas.screenY + playerY - 5;

            int dx = (wheelX - startX) << 15;
            int dy = (wheelY - startY) << 15;

            // The sprites sit at the full offset, 3/8 of it and 1/16 of it from the centre.
            drawSprite(g, wheelSprites[0], startX + (dx >> 15), startY + (dy >> 15));
            drawSprite(g, wheelSprites[1], startX + ((3 * dx) >> 3 >> 15), startY + ((3 * dy) >> 3 >> 15));
            drawSprite(g, wheelSprites[2], startX + (dx >> 4 >> 15), startY + (dy >> 4 >> 15));
        }
    }

    /**
     * Anchors the sprite's right edge at x with y at its vertical middle, and draws only while
     * alphaSupported is set.
     */
    public static void drawSprite(Graphics g, SpriteImage spr, int x, int y)
    {
        if (RallyCanvas.alphaSupported)
            spr.draw(g, 0, 0, x - spr.width, (y - (spr.height >> 1)), spr.width, spr.height, 0);
    }

    /**
     * Allocates 30 particles, clears the weather and sets the overlay rectangle. thunderTimer
     * starts at the roll threshold, so the first updateWeather call picks weather at once.
     */
    public static void initWeather(int x, int y, int w, int h, int t)
    {
        particlePos = new int[30 * 2];
        particleVel = new int[30 * 2];
        particleWeight = new byte[30];
        particleAlive = new byte[30];
        weatherType = 0;
        thunderWarning = false;
        thunderTimer = 0x5000;
        setOverlay(x, y, w, h, t);
    }

    /**
     * Drops the particle arrays, which every Track instance shares.
     */
    public static void clearWeather()
    {
        particlePos = null;
        particleVel = null;
        particleWeight = null;
        particleAlive = null;
    }

    /**
     * The last argument sets overlayTimer, and -1 selects the rows-based bolt length.
     */
    public static void setOverlay(int x1, int y1, int x2, int y2, int v)
    {
        overlayX = (short)x1;
        overlayY = (short)y1;
        overlayWidth = (short)x2;
        overlayHeight = (short)y2;
        overlayTimer = (short)v;
    }

    /**
     * Respawns the particle whose x sits at even slot i (particle i >> 1). Position, weight and
     * alive state depend on weatherType and thunderWarning.
     */
    public static void spawnParticle(int i)
    {
        // Spacing between the 30 columns across the overlay, at least 1 to keep the modulo valid.
        int r = overlayWidth / 30;

        if(r == 0)
            r = 1;

        // Places particle n in column n of 30, plus jitter within one column. For example, a width
        // of 180 puts particle 10 at 60 plus up to 5.
        particlePos[i] = (((i >> 1) *  overlayWidth) / 30 + GameData.randomInt() % r) << 8;

        switch(weatherType)
        {
        default:
            // Starts above the overlay top, up to half its height, so it falls into view.
            particlePos[i+1] = (0 - GameData.randomInt() % (overlayHeight / 2)) << 8;
            particleWeight[i >> 1] = (byte)(6 * (8 + GameData.randomInt() % 12));
            break;

        case 2:
            particlePos[i+1] = (0 - GameData.randomInt() % (overlayHeight / 2)) << 8;
            particleWeight[i >> 1] = (byte)((8 + GameData.randomInt() % 8) << 2);
            break;

        case 3:
            // Type 3 starts anywhere within the overlay height.
            particlePos[i+1] = (GameData.randomInt() % overlayHeight) << 8;
            particleWeight[i >> 1] = (byte)(6 * (8 + GameData.randomInt() % 16));
            break;
        }

        // Particles spawned during a thunder wind-down stay dead.
        particleAlive[i >> 1] = thunderWarning ? (byte)0 : (byte)1;
    }

    /**
     * Respawns all 30 particles by slot index.
     */
    public static void spawnAllParticles()
    {
        for(int _i = 0; _i < 30; _i++)
            spawnParticle(_i << 1);

    }

    /**
     * Draws a three-segment zigzag bolt from a random point near the overlay top, then washes the
     * overlay with translucent white.
     */
    public static void drawLightning(Graphics g)
    {
        // Starting x lies within the middle three quarters of the overlay width.
        int _s = overlayX + (overlayWidth >> 3) + GameData.randomInt() % (3 * overlayWidth >> 2);
        int _slot = overlayY;
        int len;

        // The bolt length comes either from the undrawn part of the view (divided by 6) or from
        // overlayTimer / 3.
        if(overlayTimer == -1)
            len = ((overlayHeight - rowsDrawn) / 3) >> 1;
        else
            len = overlayTimer / 3;

        g.setColor(255, 255, 255);

        // Each bolt segment zigzags opposite to the previous one.
        int endX = 0;

        for(int i = 0; i < 3; i++)
        {
            if(endX < 0)
                endX = 8 + (GameData.randomInt() & 7);
            else
                endX = -(8 + (GameData.randomInt() & 7));

            // Each segment is len plus a random remainder of len, so len must be nonzero.
            int endY = len + (GameData.randomInt() % len);
            g.drawLine(_s, _slot, _s + endX, _slot + endY);
            _s += endX;
            _slot += endY;
        }

        // The translucent fill gives the flash over the whole overlay.
        RallyCanvas.fillTiled(g, overlayX, overlayY, overlayWidth, overlayHeight, 255, 255, 255, 192);
    }

    /**
     * Draws each live particle as a line, a filled arc or a short streak, depending on
     * weatherType. It adds occasional ring sparkles and draws lightning on a flash tick.
     */
    public static void drawParticles(Graphics g)
    {
        switch(weatherType)
        {
        default:
            break;

        case 1:
            g.setColor(192, 192, 192);
            break;

        case 2:
            g.setColor(230, 230, 230);
            break;

        case 3:
            g.setColor(0xff, 0xe3, 0xb4);
            break;
        }

        for (int i = 0; i < 30; i++)
        {
            // Dead particles are skipped.
            if (particleAlive[i] != (byte) 1)
                continue;

            int slot = i << 1;
            int x = overlayX + (particlePos[slot] >> 8);
            int y = overlayY + (particlePos[slot + 1] >> 8);

            // Particles outside the overlay's horizontal span are not drawn.
            if (x < overlayX || x > overlayX + overlayWidth)
                continue;

            int j, k;

            switch (weatherType)
            {
                default:
                    break;

                case 1:
                    // The streak runs along the velocity, 4 to 7 times its length over 256, varied
                    // by particle index.
                    g.drawLine(x, y,
                               x + ((particleVel[slot] * (4 + (i & 3))) >> 8),
                               y + ((particleVel[slot + 1] * (4 + (i & 3))) >> 8));
                    break;

                case 2:
                    // Arc size is 3 to 5 pixels.
                    int a = 2 + (i & 3);

                    if (a < 3)
                        a = 3;

                    // The sweep of 225 + i degrees varies each particle's shape.
                    g.fillArc(x, y, a, a, 0, 225 + i);
                    break;

                case 3:
                    g.drawLine(x, y,
                               x + ((particleVel[slot] * (2 + (i & 1))) >> 8),
                               y + ((particleVel[slot + 1] * (1 + (i & 1))) >> 8));
                    break;
            }

            // Roughly one in 32 checks on every eighth particle draws a small ring at a random
            // overlay point. This is skipped for type 3 and during a wind-down.
            if (weatherType != 3 &&
                    (i & 7) == 7 && (GameData.randomInt() & 0x1f) == 31 && !thunderWarning)
            {
                j = overlayX + GameData.randomInt() % overlayWidth;
                k = overlayY + GameData.randomInt() % overlayHeight;
                g.drawArc(j, k, 2 + (i & 3), 2 + (i & 3), 0, 360);
            }
        }

        // flashActive lasts only the tick updateLightning fires it.
        if (weatherType == 1 && flashActive)
            drawLightning(g);
    }

    /**
     * Advances the lightning timer. Every 0x1400 units a coin flip may schedule a burst of
     * flashes, and each flash sets flashActive for one tick.
     */
    public static void updateLightning(int v)
    {
        // Cleared every tick, so a flash is drawn only once.
        flashActive = false;
        lightningTimer += v;

        // The burst window ends here, and half the time a new burst of up to 3 flashes is
        // scheduled.
        if(lightningTimer >= 0x1400)
        {
            lightningTimer = 0;
            lightningCount = 0;
            if((GameData.randomInt() & 1) != 0)
            {
                lightningMax = (byte)(1 + GameData.randomInt() % 3);
                nextFlash = (short)(GameData.randomInt() & 0x3ff);
            }
        } else
        if(lightningMax != 0 && lightningCount < lightningMax && lightningTimer >= nextFlash)
        {
            // A flash fires once its delay passes, and the delay for the next flash is re-rolled.
            lightningTimer = 0;
            nextFlash = (short)(GameData.randomInt() & 0x3ff);
            lightningCount++;
            flashActive = true;

            // After the last flash of a burst, no more fire until the next window.
            if(lightningCount >= lightningMax)
            {
                lightningMax = 0;
                lightningCount = 0;
                nextFlash = 0;
            }
        }
    }

    /**
     * Every 0x5000 time units, rolls between a thunder wind-down and new weather chosen from r. It
     * then tilts each live particle by its distance from the overlay centre and the speed ratio,
     * moves it, and respawns it when it leaves the area. The weather ends once all particles are
     * dead.
     */
    public static void updateWeather(int v, boolean thunder, int r, int speed, int maxSpeed)
    {
        int _cos = 0;
        int _sin = 256;

        // thunderTimer is a short, and the 0x5000 threshold keeps it in range.
        thunderTimer += v;

        // The threshold check also fires on the first call after initWeather.
        if(thunderTimer >= 0x5000)
        {
            thunderTimer = 0;

            // The threshold comes from the track save byte through thunderChances.
            if(thunder && (GameData.randomInt() & 0x7f) >= thunderChances[GameData.getSaveByte(GameData.trackOffset)])
            {
                thunderWarning = true;

            } else
            {

                // r >> 1 selects the type: 0 and other values give 1, 1 gives 3 and 2 gives 2.
                switch(r >> 1)
                {
                case 0:
                default:
                    weatherType = 1;
                    break;

                case 1:
                    weatherType = 3;
                    break;

                case 2:
                    weatherType = 2;
                    break;
                }

                // In a race, new weather ends a wind-down; the track preview sets the flag itself.
                if(thunder)
                    thunderWarning = false;

                // Signals a state change to the canvas and fills the overlay with fresh particles.
                RallyCanvas.pendingIcon = 5;
                spawnAllParticles();
            }
        }

        if(weatherType != 0)
        {
            int half = overlayWidth >> 1;
            int vv;
            int minSpeed;

            if(weatherType != 3)
            {
                // The tilt gain grows with speed and the clamp is an eighth of a turn. For
                // example, overlay width 176 (half 88) and speed 8800 give vv = 100 * 100 / 6 =
                // 1666.
                vv = speed / half * (halfSineLen) / 6;
                minSpeed = (halfSineLen) / 4;
            } else
            {
                // Type 3 uses a fixed speed with a quarter-turn clamp instead of the player's
                // speed.
                maxSpeed = 25600;
                vv = (25600 / half) * (halfSineLen) / 6;
                minSpeed = (halfSineLen) / 2;
            }

            int deadCount = 0;

            for (int i = 0; i < 30; i++)
            {
                if (particleAlive[i] == (byte) 0)
                    deadCount++;
                else
                {
                    int slot = i << 1;
                    // Tilt is proportional to the particle's offset from the centre over maxSpeed,
                    // so maxSpeed must be nonzero. For example, with vv 1666 and maxSpeed 8800, a
                    // particle at the right edge tilts 16 steps.
                    int angle = (vv * ((particlePos[slot] >> 8) - half)) / maxSpeed;

                    if (weatherType == 2)
                        angle += (GameData.randomInt() & 0x3f) - 32;

                    // The clamp keeps the angle within ±minSpeed table steps.
                    if (angle < -minSpeed)
                        angle = -minSpeed;
                    else if (angle > minSpeed)
                        angle = minSpeed;

                    // Negative angles are moved into table range before indexing.
                    if (angle < 0)
                        angle += sineTableLen;

                    // Rotates the downward vector (0, 256) by the angle, so x becomes 256 times
                    // the sine of the angle and y 256 times the cosine.
                    particleVel[slot] = (_cos * cosine(angle) + _sin * sineTable[angle]) >> 15;
                    particleVel[slot + 1] = (_sin * cosine(angle) - _cos * sineTable[angle]) >> 15;
                    // Movement is weight times velocity times elapsed, over 1024.
                    particlePos[slot] += ((particleWeight[i] * particleVel[slot]) * v) >> 10;
                    particlePos[slot + 1] += ((particleWeight[i] * particleVel[slot + 1]) * v) >> 10;

                    // Respawns particles that leave the sides or bottom, and type 3 particles that
                    // rise more than one height above the top.
                    if (particlePos[slot] < 0 ||
                            particlePos[slot] >= overlayWidth << 8 ||
                            particlePos[slot + 1] >= overlayHeight << 8 ||
                            (weatherType == 3 && particlePos[slot + 1] < -overlayHeight << 8))
                    {
                        spawnParticle(slot);
                    }
                }
            }

            // Once every particle is dead, the wind-down ends, the weather clears and the canvas
            // is signalled.
            if(deadCount == 30)
            {
                thunderWarning = false;
                weatherType = 0;
                RallyCanvas.pendingIcon = 6;
            }

            // Lightning timing runs only while weather is active.
            updateLightning(v);
        }
    }

    /**
     * Per-tick update. It scrolls the backdrop from the player's world position, places it above
     * the road, drifts and wraps both shadows, then updates smoke and weather.
     */
    public void update(int elapsed)
    {
        // worldPos is scaled so that one table period maps to one backdrop width.
        cameraPos = (short)((RallyCanvas.playerCar.worldPos * roadSprite.width) / sineTableLen);

        // Brings negative scroll values into [0, width).
        for(; cameraPos < 0; cameraPos += roadSprite.width) { }

        // Puts the backdrop bottom on the farthest drawn road row from the last drawRoad, shifted
        // like the road by clearance and heightOffset.
        playerY = (short)(RallyCanvas.screenHeight - rowsDrawn - roadSprite.height + RallyCanvas.playerCar.clearance - RallyCanvas.playerCar.heightOffset);
        // The fixed-point drift adds xSpeedScale / 256 pixels per 1024 elapsed time units.
        playerXFixed += (xSpeedScale * elapsed) >> 10;

        // Wraps back by one backdrop width once the position passes it.
        if((playerXFixed / 256) >= roadSprite.width)
        {
            playerXFixed = playerXFixed - roadSprite.width * 256;
        }

        // The second shadow drifts by ySpeedScale and wraps the same way.
        opponentXFixed += (ySpeedScale * elapsed) >> 10;

        if((opponentXFixed / 256) >= roadSprite.width)
        {
            opponentXFixed = opponentXFixed - roadSprite.width * 256;
        }

        updateSmoke(elapsed);
        // Weather always allows thunder here. The save byte selects the type and the player's
        // speed and target speed set the particle tilt.
        updateWeather(elapsed, true, GameData.getSaveByte(GameData.trackOffset), RallyCanvas.playerCar.speed, RallyCanvas.playerCar.targetSpeed);
    }
}
