// Stand-in for media3's AudioManagerCompat.getAudioManager (not in media3 1.5.1).
package audio;

import android.content.Context;
import android.media.AudioManager;

public class AudioServices {
    /**
     * Looks the service up on every call, while media3's AudioManagerCompat keeps one AudioManager
     * per application context and returns it again.
     */
    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
