/**
 * Pauses 100 ms, loads the stage sprites for the current screen, then prepares the pending screen,
 * reading the high score from record 1 for screen 11. It then clears the loading flag, switches to
 * the pending screen and resets the pending value to -1.
 */
class LoaderThread extends Thread {

    private final Traffic traffic;

    LoaderThread(Traffic traffic) {
        this.traffic = traffic;
    }

    public void run() {
        try {
            sleep(100);
        } catch (Exception e) {
        }

        traffic.loadStageSprites(traffic.screenId);

        switch (Traffic.getPendingScreen(traffic)) {

            case 11:

                byte[] data = Traffic.loadBytes(traffic, 1);

                // little-endian int stored in four bytes
                if (data.length >= 4) {
                    // Each (b + 256) % 256 turns a signed byte into 0..255 before shifting; bytes
                    // {-24, 3, 0, 0} give 232 + 3*256 = 1000.
                    traffic.highScore = (((data[3] + 256) % 256) << 24)
                            | (((data[2] + 256) % 256) << 16)
                            | (((data[1] + 256) % 256) << 8)
                            | (((data[0] + 256) % 256));
                } else {
                    traffic.highScore = 0;
                }

                traffic.setSubState(17);


                break;

            case 39:

                traffic.setSubState(17);
                break;

            default:
                break;

        }


        Traffic.setLoading(traffic, false);
        traffic.changeScreen(Traffic.getPendingScreen(traffic));

        Traffic.setPendingScreen(traffic, -1);

    }
}
