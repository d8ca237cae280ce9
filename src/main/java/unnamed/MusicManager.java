package unnamed;

/**
 * Lazily created singleton; getInstance is unsynchronized, so it assumes calls come from one
 * thread.
 */
public final class MusicManager {

    private static MusicManager instance;
    private GameApp midlet;
    boolean started = false;
    DialogManager player = DialogManager.getInstance();

    private MusicManager() {
    }

    public static MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    /**
     * Marks music as started and plays the named track with the looping flag set; the midlet
     * reference is only stored.
     */
    public final void start(GameApp midlet, String musicName) {
        this.midlet = midlet;
        this.started = true;
        player.show(musicName, true);
    }
}
