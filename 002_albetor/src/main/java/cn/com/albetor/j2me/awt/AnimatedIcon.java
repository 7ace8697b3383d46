/*
 * Paints one frame from an array of icons, chosen by the time in the paint context, and cycles
 * through all frames once per interval. setFrames checks its input, records the start time and
 * takes its width and height from the first frame. paint turns the context time into a frame index
 * and hands the context to that frame.
 */
package cn.com.albetor.j2me.awt;

public final class AnimatedIcon extends Icon
{
    /**
     * Holds a single null element, so a default-constructed icon finds a null frame at index 0 and
     * paints nothing.
     */
    public final static Icon[] EMPTY = new Icon[1];

    private Icon[] frames = EMPTY;

    private int intervalTime = 1;

    private long startTime;

    public AnimatedIcon()
    {}

    public AnimatedIcon(Icon[] icons, int intervalTime)
    {
        setFrames(icons, intervalTime);
    }

    private void setFrames(Icon[] frames, int intervalTime)
    {
        if (frames == null || frames.length == 0)
        {
            throw new IllegalArgumentException(this + " setAni, invalid icons");
        }

        if (intervalTime < 1)
        {
            throw new IllegalArgumentException(this
                    + " setAni, invalid intervalTime");
        }

        this.frames = frames;
        this.intervalTime = intervalTime;
        startTime = System.currentTimeMillis();
        // A null first frame leaves width and height at their current values.
        if (frames[0] == null)
            return;

        width = frames[0].getWidth();
        height = frames[0].getHeight();
    }

    public final void paint(PaintContext pc)
    {
        Icon current = frames[frameIndex(pc.time)];
        if (current == null)
            return;
        current.paint(pc);
    }

    /**
     * Maps the time within one interval onto the frame range. Example: 4 frames with interval 1000
     * and elapsed 750 gives 750 * 4 / 1000 = 3. Times before startTime count back from the end of
     * the interval, so the frame index stays between 0 and frames.length - 1.
     */
    private int frameIndex(long curTime)
    {
        if (curTime >= startTime)
        {
            return (int) ((curTime - startTime) % intervalTime) * frames.length
                    / intervalTime;
        }
        else
        {
            return (intervalTime - 1 - (int) ((startTime - curTime) % intervalTime))
                    * frames.length / intervalTime;
        }
    }
}
