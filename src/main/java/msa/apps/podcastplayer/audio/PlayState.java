package msa.apps.podcastplayer.audio;

/**
 * The Enum PlayState.
 */
public enum PlayState {
    
    /** The buffering. */
    BUFFERING(0),
    
    /** The playing. */
    PLAYING(1),
    
    /** The paused. */
    PAUSED(2),
    
    /** The error. */
    ERROR(3),
    
    /** The stopped. */
    STOPPED(4),
    
    /** The unknow. */
    UNKNOW(5),
    
    /** The reset. */
    RESET(6),
    
    /** The connection timeout. */
    CONNECTION_TIMEOUT(7),
    
    /** The connection error. */
    CONNECTION_ERROR(8),
    
    /** The no network. */
    CONNECTION_NO_NETWORK(9);
    
    /** The value. */
    private int value;  
    
    /**
     * Instantiates a new play state.
     *
     * @param value the value
     */
    private PlayState(int value) {  
            // Codes come from each constant's argument, not from declaration order, so inserting
            // or reordering constants leaves getValue results unchanged.
            this.value = value;  
    }  
    
    /**
     * Gets the value.
     *
     * @return the value
     */
    public int getValue() {  
            return value;  
    }  
}
