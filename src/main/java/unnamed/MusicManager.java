package unnamed;

/**
 * Lazily created singleton; getInstance is unsynchronized, so it assumes calls come from one
 * thread.
 */
public final class MusicManager {

    private static MusicManager instance;
    private GameApp midlet;
    boolean started = false;
    DialogManager dialog = DialogManager.getInstance();

    private MusicManager() {
    }

    public static MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    /**
     * Shows the message as a confirm box and marks it started, so the next visible tick of
     * GameApp.run shows it again; the midlet reference is only stored.
     */
    public final void start(GameApp midlet, String message) {
        this.midlet = midlet;
        this.started = true;
        dialog.show(message, true);
    }
}
