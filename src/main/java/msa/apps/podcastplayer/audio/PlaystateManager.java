package msa.apps.podcastplayer.audio;

import android.content.Context;

import msa.apps.podcastplayer.database.PlayStateDatabaseHelper;

/**
 * The Enum PlaystateManager.
 */
public enum PlaystateManager {
    
    /** The instance. */
    INSTANCE;
    
    /**
     * Inits the playstate manager.
     *
     * @param context the context
     */
    public void initPlaystateManager(Context context) {
        PlayStateDatabaseHelper.INSTANCE.initPlayStateDatabaseHelper(context);
        
    }
    
    /**
     * Adds the to database.
     *
     * @param name the name
     * @param state the state
     */
    public void addToDatabase(String name, int state) {
        try {
            PlayStateDatabaseHelper.INSTANCE.addItem(name, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Update database.
     *
     * @param guid the guid
     * @param state the state
     */
    public void updateDatabase(final String guid, final int state) {
        // Each update runs on its own new thread, so two quick updates for one guid can reach the
        // database in either order. Errors are only logged.
        new Thread() {
            @Override
            public void run() {
                try {
                    PlayStateDatabaseHelper.INSTANCE.updateItem(guid, state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Removes the from database.
     *
     * @param name the name
     */
    public synchronized void removeFromDatabase(final String name) {
        // synchronized covers only starting the thread, not the deletion itself.
        new Thread() {
            @Override
            public void run() {
                try {
                    PlayStateDatabaseHelper.INSTANCE.deleteItem(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Gets the state from database.
     *
     * @param name the name
     * @param createIfNotExist the create if not exist
     * @return the state from database
     */
    public int getStateFromDatabase(String name, boolean createIfNotExist) {
        // Runs on the calling thread and returns 0 when the lookup fails, which AudioPlayer treats
        // as no saved position.
        int result = 0;
        try {
            result = PlayStateDatabaseHelper.INSTANCE.getItem(name, createIfNotExist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
