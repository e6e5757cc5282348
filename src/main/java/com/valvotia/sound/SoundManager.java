package com.valvotia.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound players in two groups split at splitIndex. While a group is disabled,
 * only the requested index is remembered.
 */
public class SoundManager {

    public static int[] channelOrder = {
            1, 2, 3, 1, 3, 2, 3, 1, 2, 2, 3, 1
    };

    public static final String[] musicFiles = {
            "mainmenu.mid",
            "mudi.mid",
            "huayuan.mid",
            "shamo.mid"
    };

    public static boolean soundEnabled = false;
    public static boolean secondaryEnabled = false;
    public static boolean paused = false;

    private static int secondIndex = -1;
    private static int firstIndex;
    public static byte splitIndex;
    private static Player[] players;

    /**
     * Creates the music players once, during start-up loading: music is the first group. The
     * files are read as "/bin/" + name. A player the phone cannot make (no sound device) stays
     * null, which play and stop already allow.
     */
    public static void loadPlayers() {
        if (players != null) {
            return;
        }
        splitIndex = (byte) musicFiles.length;
        players = new Player[musicFiles.length];
        for (int i = 0; i < musicFiles.length; i++) {
            try {
                players[i] = Manager.createPlayer(SoundManager.class.getResourceAsStream("/bin/" + musicFiles[i]), "audio/midi");
            } catch (Exception e) {
                // MediaException or IOException: this track stays silent.
            }
        }
    }

    /**
     * With sound off, the index is only recorded in its group's slot so the caller can start it
     * later; nothing plays and no player is touched.
     */
    public static void play(int index, int loopCount) {
        if (!soundEnabled) {
            if (index < splitIndex)
                firstIndex = index;
            else
                secondIndex = index;
            return;
        }
        if (players == null) {
            System.out.println(">>>>>>>  m_sound[" + index + "]" + "不存在 ");
            return;
        }

        // Indexes below splitIndex form the first group, gated by soundEnabled; the rest form the
        // second group, gated by secondaryEnabled.
        if (index < splitIndex) {
            if (!soundEnabled) {
                firstIndex = index;
                return;
            }
        } else {
            if (!secondaryEnabled) {
                secondIndex = index;
                return;
            }
        }

        // A player that is already running is left alone, so asking again for a playing track does
        // not restart it.
        if (players[index] != null && players[index].getState() != Player.STARTED) {

            // Each group plays one player at a time: the previous index in the same group is
            // stopped before the new one becomes current.
            if (index < splitIndex) {
                if (firstIndex >= 0) {
                    stop(firstIndex);
                }
                firstIndex = index;
            } else {
                if (secondIndex >= 0) {
                    stop(secondIndex);
                }
                secondIndex = index;
            }

            try {
                players[index].setLoopCount(loopCount);
                players[index].start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (players[index] == null) {
            System.out.println(">>>>>>>  m_sound[" + index + "]" + "不存在 ");
        }
    }

    public static int getFirstIndex() {
        return firstIndex;
    }


    /**
     * Stops player i only if it is running; any exception from stop is swallowed.
     */
    public static void stop(int i) {
        try {
            if (players[i] == null) {
                System.out.println(">>>>>>>  m_sound[" + i + "]" + "不存在 ");

                return;
            }
            if (players[i].getState() == Player.STARTED)
                players[i].stop();
        } catch (Exception e) {
        }
    }
}
