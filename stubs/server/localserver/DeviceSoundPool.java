/*
 * Stand-in for the device's sound player under Robolectric (a shadow of android.media.SoundPool,
 * registered in src/test/resources/robolectric.properties): a sample loads at once and the load
 * listener hears of it, as on a device once the file is read; each play starts a stream with an id
 * of its own, counted apart from the sample ids, that plays until it is stopped by that id.
 * Nothing is heard.
 */
package localserver;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(SoundPool.class)
public class DeviceSoundPool extends ShadowSoundPool {

    @RealObject
    private SoundPool pool;
    private SoundPool.OnLoadCompleteListener listener;
    /** The resource of each sample id, and of each stream id now playing. */
    private final Map<Integer, Integer> samples = new HashMap<>();
    private final Map<Integer, Integer> streams = new HashMap<>();
    private int lastStream = 1000;

    @Override
    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        super.setOnLoadCompleteListener(listener);
        this.listener = listener;
    }

    @Override
    @Implementation
    protected int load(Context context, int resId, int priority) {
        final int sample = super.load(context, resId, priority);
        samples.put(sample, resId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadComplete(pool, sample, 0);
                }
            }
        });
        return sample;
    }

    @Override
    @Implementation
    protected int _play(int sample, float left, float right, int priority, int loop, float rate,
                        int playerId) {
        super._play(sample, left, right, priority, loop, rate, playerId);
        // An unloaded sample id still gets a non-zero stream id, with a null resource, whereas
        // Android's SoundPool returns 0 when play fails.
        streams.put(++lastStream, samples.get(sample));
        return lastStream;
    }

    @Implementation
    protected void stop(int stream) {
        streams.remove(stream);
    }

    /** The resources of the streams now playing. */
    public List<Integer> playing() {
        return new ArrayList<>(streams.values());
    }
}
