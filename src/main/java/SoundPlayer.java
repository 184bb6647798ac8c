/*
 * Plays game sounds through the MIDP media API. A fixed table maps each sound id to a resource and
 * its playback settings, and players keeps one Player per row, created by load and rewound or
 * closed by release. play finds the row, stops every sound, then starts it either on a
 * SoundStarter thread or inline after loading. startPlayer starts nothing while the player at
 * activeIndex is still STARTED.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    // per sound: id, resource number, preload flag, keep-after-stop flag, format,
    // loop count, ..., start-in-thread flag, ...
    private byte[][] table = {
        {0, 0, 0, 0, 6, 0, 0, 1, 0},
        {1, 1, 0, 0, 6, 0, 0, 1, 0},
        {2, 2, 0, 0, 6, 0, 0, 1, 0},
        {3, 3, 0, 0, 6, 0, 0, 1, 0},
        {4, 4, 0, 0, 6, 0, 0, 1, 0},
        {10, 10, 0, 0, 6, 0, 0, 1, 0},
        {11, 11, 0, 0, 6, 0, 0, 1, 0},
        {12, 12, 0, 0, 6, -1, 1, 1, 0}
    };
    /**
     * Parallel to table rows; null means the player was never created or was closed.
     */
    Player[] players = new Player[table.length];
    /**
     * Row picked by the last play call; SoundStarter reads it when its thread runs, not when it is
     * created.
     */
    private int currentIndex;
    /**
     * Row last started successfully; it starts at 0, so the first check looks at row 0.
     */
    private int activeIndex;

    private final Random random = new Random();

    public SoundPlayer() {
        for (int h = 0; h < table.length; h++) {
            // Only rows with the preload flag set are created up front; no row in the table sets
            // it, so every player is created on first play.
            if (table[h][2] == 1) {
                load(h);
            }
        }
    }

    public void play(int soundIndex) {

        // Sounds play only if either of these option flags is set; otherwise play does nothing.
        if (Traffic.options[0] || Traffic.options[1]) {

            this.currentIndex = indexOf(soundIndex);
            if (this.currentIndex < 0) {
                return;
            }

            // Stopping everything first means the activeIndex check in startPlayer normally finds
            // a stopped player.
            this.stopAll();


            // Column 7 is 1 in every row, so starting always runs on a separate SoundStarter
            // thread.
            if (table[currentIndex][7] == 1) {
                new SoundStarter(this).start();
            } else if (table[currentIndex][2] == 1) {
                startPlayer(currentIndex);
            } else {
                load(currentIndex);
                startPlayer(currentIndex);
            }
        }
    }

    public void stop(int soundIndex) {
        int h = indexOf(soundIndex);
        if (h < 0) {
            return;
        }
        release(h);
    }

    public void stopAll() {

        for (int h = 0; h < table.length; h++) {
            release(h);
        }

        System.gc();

    }

    private void release(int h) {
        switch (table[h][4]) {

            case 6:
            case 7:

                // MIDI or IMELODY
                if (players[h] != null) {
                    Player player = players[h];
                    try {
                        player.stop();
                        player.setMediaTime(0);
                        // With keep flag 0 the player is closed and its slot nulled, so the next
                        // play must load it again; with flag 1 it stays allocated, stopped and
                        // rewound.
                        if (table[h][3] == 0) {
                            player.deallocate();
                            player.close();
                            players[h] = null;
                        }
                    } catch (Exception e) {
                    }
                }
                break;

            default:
                break;

        }
    }

    public void load(int h) {

        // A player that is already prefetched is reused as is.
        if (players[h] != null && players[h].getState() == Player.PREFETCHED) {
            return;
        }

        String format = null;
        String extension = null;

        // Only codes 6, 7 and 8 name a resource; any other code leaves both strings null and no
        // player is created.
        switch (table[h][4]) {

            case 6:

                // MIDI
                extension = ".mid";
                format = "audio/midi";

                break;

            case 7:

                // IMELODY
                extension = ".iml";
                format = "audio/imelody";

                break;

            case 8:

                // VOICE
                extension = ".amr";
                format = "audio/amr";

                break;

            default:
                break;

        }

        if ((players[h] == null) && (extension != null && format != null)) {

            // The path comes from the resource number and extension, for example resource 10 with
            // format 6 gives "/sounds/10.mid".
            InputStream stream = this.getClass().getResourceAsStream("/sounds/" + table[h][1] + extension);
            try {
                players[h] = Manager.createPlayer(stream, format);

                if (players[h] != null) {
                    players[h].prefetch();
                }
            } catch (Exception e) {
                try {
                    // If creating or prefetching fails, a short tone plays instead: note 50 for
                    // 500 ms at volume 50.
                    Manager.playTone(50, 500, 50);
                } catch (Exception ex) {
                }
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }

        }
    }

    private void startPlayer(int h) {
        switch (table[h][4]) {

            case 6:
            case 7:
                // MIDI or IMELODY
                if (players[h] != null) {
                    Player player = players[h];

                    if (player.getState() == Player.PREFETCHED) {
                        // Skips the start while the player at activeIndex is still playing.
                        if ((players[activeIndex] == null) || players[activeIndex].getState() != Player.STARTED) {
                            // A negative count, as in the id 12 row, loops forever; otherwise the
                            // value plus one is the number of plays, so 0 plays once.
                            if (table[h][5] < 0) {
                                player.setLoopCount(-1);
                            } else {
                                player.setLoopCount(table[h][5] + 1);
                            }
                            try {

                                // Rewinds so every play starts from the beginning.
                                player.setMediaTime(0);
                                ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                                player.start();
                                // activeIndex changes only after start returns without an
                                // exception.
                                activeIndex = h;
                            } catch (Exception e) {
                            }
                        }

                    }
                }
                break;

            default:
                break;

        }
    }

    /**
     * A random number from 0 to n - 1.
     */
    public int random(int n) {
        return random.nextInt(n);
    }

    /**
     * Linear search of column 0; ids 10 to 12 sit in rows 5 to 7, so id 10 gives 5, and an unknown
     * id gives -1.
     */
    public int indexOf(int soundId) {
        for (int h = 0; h < table.length; h++) {

            if (table[h][0] == soundId) {
                return h;
            }

        }
        return -1;
    }

    /**
     * These static accessors let SoundStarter read the private table and current row and call the
     * private startPlayer.
     */
    static byte[][] getTable(SoundPlayer player) {
        return player.table;
    }

    static int getCurrentIndex(SoundPlayer player) {
        return player.currentIndex;
    }

    static void startPlayerAt(SoundPlayer player, int h) {
        player.startPlayer(h);
    }

}
