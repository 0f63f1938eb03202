/*
 * Loads and plays MIDI background music through the MIDP media API. loadGroup closes every open
 * player and builds new ones only for the tracks of one group, reading each file fully into memory
 * with readResource. playTrack then starts one of those loaded tracks and records it in
 * currentPlayer, and stopTrack stops it. playTrack does nothing until musicLevel is at least 1,
 * and a track must be loaded by loadGroup before it can play.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Legacy JSR - 135 media API controller for MIDI files.
 */
public final class MusicPlayer {

    /**
     * Playback gate: playTrack returns at once while this is below 1.
     */
    public byte musicLevel;
    public String[] trackPaths;
    /**
     * Each row lists trackPaths indexes that are loaded together; loadGroup rewrites the last slot
     * of row 1 for the chosen level, and that value stays until the next call.
     */
    public int[][] trackGroups;
    /**
     * Both arrays are indexed by track number, parallel to trackPaths; entries stay null for
     * tracks outside the loaded group.
     */
    public Player[] players;
    public VolumeControl[] volumeControls;
    /**
     * Track index of the last started player, or -1 when none; stopTrack does not reset it.
     */
    public int currentPlayer;

    public MusicPlayer() {

        // music is off by default
        musicLevel = 0;

        // possible music files
        trackPaths = new String[]{
            "/title",
            "/map",
            "/library", "/skyscraper", "/street", "/hotel", "/sewer",
            "/win",
            "/lose",
            "/timeattack"
        };

        // track groups
        trackGroups = new int[][]{
            {0, 1},
            {7, 8, 9}
        };

        players = new Player[trackPaths.length];
        volumeControls = new VolumeControl[trackPaths.length];
        currentPlayer = -1;
    }

    public final void loadGroup(int index) {
        byte[] midiFile;

        // map index to group
        int group = 1;
        // Example: index -1 picks group 0 (tracks 0 and 1); index -2 sets row 1 to {7, 8, 9};
        // index 3 sets it to {7, 8, 5}.
        switch (index) {
            case -1:
                group = 0;
                break;
            case -2:
                trackGroups[1][2] = 9;
                break;
            default:
                trackGroups[1][2] = 2 + index;
                break;
        }

        // load new group
        String fileType = "audio/midi";
        // The first exception ends loading: tracks already loaded stay usable and the rest of the
        // group stays null.
        try {
            // Every previous player is released first, so at most one group's tracks are held at a
            // time.
            for (int i = 0; i < players.length; ++i) {
                if (players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }
            }
            for (int i = 0; i < trackGroups[group].length; ++i) {
                int track = trackGroups[group][i];
                // Skips slot values past the end, such as 10 from index 8.
                if (track < players.length) {
                    // A missing or empty file leaves that track null, which playTrack then
                    // ignores.
                    if ((midiFile = readResource(trackPaths[track] + ".mid")) != null) {
                        players[track] = Manager.createPlayer(new ByteArrayInputStream(midiFile), fileType);
                        players[track].realize();
                        if (track == 7 || track == 8) {    // single play
                            players[track].setLoopCount(1);
                        } else {    // loop 200 times
                            players[track].setLoopCount(200);
                        }
                        volumeControls[track] = (VolumeControl) players[track].getControl("VolumeControl");
                        volumeControls[track].setLevel(100);
                    }
                }
            }
        } catch (Exception ignore) {
            // nothing to do about it here
        }
    }

    public final void playTrack(int trackId) {
        if (musicLevel < 1) {
            return;
        }
        if (trackId >= players.length) {
            return;
        }
        if (players[trackId] == null) {
            return;
        }
        try {
            // Switching tracks stops the old one first; restarting the same track skips the stop.
            if (trackId != currentPlayer && currentPlayer != -1) {
                stopTrack();
            }
            // prefetch reacquires the resources that stopTrack released with deallocate.
            players[trackId].prefetch();
            players[trackId].start();
            currentPlayer = trackId;
        } catch (Exception ignore) {
            // A failed start clears the current track, so stopTrack then has nothing to stop.
            currentPlayer = -1;
        }
    }

    public final void stopTrack() {
        if (currentPlayer == -1) {
            return;
        }
        try {
            // stop followed by deallocate frees the player's resources while keeping it realized
            // for a later playTrack.
            players[currentPlayer].stop();
            players[currentPlayer].deallocate();
        } catch (Exception ignore) {
            // nothing to do about it here
        }
    }

    // reads a resource of at most 40000 bytes into memory
    private static byte[] readResource(final String filePath) {

        byte[] data = null;

        try {
            if (filePath == null) {
                return data;
            }

            // Resolves the absolute path against the classpath through the Runtime class.
            InputStream file = Runtime.getRuntime().getClass().getResourceAsStream(filePath);
            if (file == null) {
                return data;
            }

            // This first pass only measures the size: skip reports how many bytes it passed,
            // capped at 40000, and the stream is then reopened for the real read. Example: a
            // 25000-byte file gives a 25000-byte buffer, while a 60000-byte file keeps only its
            // first 40000 bytes.
            int length = (int) file.skip(40000);
            file.close();
            file = null;
            // An empty resource yields null, as do a null path, a missing resource and any
            // exception.
            if (length < 1) {
                return data;
            }

            file = Runtime.getRuntime().getClass().getResourceAsStream(filePath);
            data = new byte[length];
            int dataOffset = 0;
            // read may return fewer bytes than asked, so the loop continues at dataOffset until
            // the buffer is full or the stream ends.
            while (true) {
                int read = file.read(data, dataOffset, data.length - dataOffset);
                dataOffset += read;
                if (read == -1 || dataOffset >= data.length) {
                    break;
                }
            }

            file.close();
            file = null;

        } catch (Exception e) {
            return null;
        }

        return data;
    }
    
}
