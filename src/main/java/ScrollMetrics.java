/**
 * Used for computing scrollbar dimensions.
 */
public final class ScrollMetrics
{
    private int total;
    private int visible;
    private int threshold;

    public final int getThumbSize()
    {
        // When the content fits within the threshold, the thumb spans the track: visible 100 gives
        // 99 and offset 0.
        if (total <= threshold)
        {
            return visible - 1;
        }
        // Otherwise it scales by threshold/total: visible 100, threshold 50, total 200 gives 25.
        return (visible * threshold) / total;
    }

    public final int getThumbOffset(int offset)
    {
        if (total <= threshold)
        {
            return 0;
        }

        if ((offset + visible) == total)
        {
            // At the very end the thumb is pinned to the bottom: visible 100, total 200, offset
            // 100 gives 100 - 25 - 1 = 74.
            return visible - getThumbSize() - 1;
        }

        return (visible * offset) / total;
    }

    public final int getTotal()
    {
        return total;
    }

    public final void setTotal(int total)
    {
        this.total = total;
    }

    public final void setVisible(int visible)
    {
        this.visible = visible;
    }

    public final void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }
}
