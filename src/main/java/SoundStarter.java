/**
 * Thread body used by SoundPlayer.play: starts the sound at the manager's current row, first
 * loading it unless that row's preload flag is 1.
 */
class SoundStarter extends Thread {

    private final SoundPlayer manager;

    SoundStarter(SoundPlayer manager) {
        this.manager = manager;
    }

    public void run() {

        if (SoundPlayer.getTable(manager)[SoundPlayer.getCurrentIndex(manager)][2] == 1) {
            SoundPlayer.startPlayerAt(manager, SoundPlayer.getCurrentIndex(manager));
        } else {
            manager.load(SoundPlayer.getCurrentIndex(manager));
            SoundPlayer.startPlayerAt(manager, SoundPlayer.getCurrentIndex(manager));
        }
    }
}
