package com.evvevel.app;

/** H.264 level limits on picture size, macroblock rate and bitrate. */
final class AvcLevelPolicy {
    // level constant, max frame size in MBs, max MB rate per second, max bitrate in kbit/s
    private static final int[][] LEVELS = {
        {1, 99, 1485, 64},            {2, 99, 1485, 128},
        {4, 396, 3000, 192},          {8, 396, 6000, 384},
        {16, 396, 11880, 768},        {32, 396, 11880, 2000},
        {64, 792, 19800, 4000},       {128, 1620, 20250, 4000},
        {256, 1620, 40500, 10000},    {512, 3600, 108000, 14000},
        {1024, 5120, 216000, 20000},  {2048, 8192, 245760, 20000},
        {4096, 8192, 245760, 50000},  {8192, 8704, 522240, 50000},
        {16384, 22080, 589824, 135000}, {32768, 36864, 983040, 240000},
        {65536, 36864, 2073600, 240000}, {131072, 139264, 4177920, 240000},
        {262144, 139264, 8355840, 480000}, {524288, 139264, 16711680, 800000},
    };

    private AvcLevelPolicy() {}

    /**
     * Returns the first level constant at or below ceilingLevel whose limits all hold, or 0 when
     * none fits. Rows are in ascending order, so the first match is the lowest level. A ceiling
     * not in the table ranks -1, so the loop never runs and 0 is returned.
     */
    static int select(int width, int height, int frameRate, int bitrate, int ceilingLevel) {
        if (width <= 0 || height <= 0 || frameRate <= 0 || bitrate <= 0) {
            throw new IllegalArgumentException("invalid AVC picture budget");
        }
        // Rounds up to whole 16-pixel macroblocks: 1920x1080 gives 120 x 68 = 8160 MBs. At 30 fps
        // that is 244800 MB/s, which first fits the 2048 row.
        long widthMbs = (width + 15L) / 16L;
        long heightMbs = (height + 15L) / 16L;
        long frameMbs = widthMbs * heightMbs;
        // Computed in long so a large frame times the rate cannot overflow int.
        long mbRate = frameMbs * frameRate;
        int ceiling = rank(ceilingLevel);
        for (int i = 0; i <= ceiling; ++i) {
            int[] level = LEVELS[i];
            // Each picture side in MBs may not exceed sqrt(8 * max frame size).
            if (frameMbs <= level[1] && mbRate <= level[2] && bitrate <= level[3]
                    && widthMbs * widthMbs <= 8L * level[1]
                    && heightMbs * heightMbs <= 8L * level[1]) {
                // Level 2048 is raised to 4096 when the ceiling permits it.
                return level[0] == 2048 && ceiling >= rank(4096) ? 4096 : level[0];
            }
        }
        return 0;
    }

    /**
     * Index of the row holding idc, or -1 for a constant not in the table.
     */
    private static int rank(int idc) {
        for (int i = 0; i < LEVELS.length; ++i) {
            if (LEVELS[i][0] == idc) return i;
        }
        return -1;
    }
}
