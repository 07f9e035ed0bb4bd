/*
 * Base class for sound playback with one shared instance, created as AudioChannel and returned by
 * getInstance. The base loads raw records by id into a cache, then hands them to the decode,
 * onPlay and onStop hooks, which subclasses override. playSound runs onStop for the current id,
 * then loadSound, then onPlay. Volume is stored as scale, relative to baseScale 100.
 */
package unnamed;

import java.util.Vector;

public class SoundPlayer
{
  private static int baseScale = 100;
  private static final SoundPlayer instance = new AudioChannel();
  protected int scale = baseScale;
  protected boolean muted = false;
  protected int currentId = -1;
  protected int loopCount = 1;
  private int stopRequested = 0;
  
  private boolean enabled = true;

  protected Object loadedData;

  /**
   * Parallel vectors: the record at each index of dataCache belongs to the id at the same index of
   * idCache.
   */
  private Vector dataCache;
  private Vector idCache;

  protected SoundPlayer()
  {
    new Vector();
    dataCache = new Vector();
    idCache = new Vector();
  }

  protected Object decode(byte[] data)
  {
    return null;
  }
  
  public static final SoundPlayer getInstance() {
    return instance;
  }

  public final void requestStop()
  {
    stopRequested = 1;
  }

  public final void clearCurrent()
  {
    loopCount = -1;
  }

  public void setScale(int percent)
  {
    // Converts percent to baseScale units. With baseScale 100, setScale(50) stores 50 and getScale
    // returns 50. Integer division truncates.
    scale = (baseScale * percent / 100);
  }

  public final int getScale()
  {
    return scale * 100 / baseScale;
  }

  public void loadSound(int id)
  {
    // Asking for the sound already current leaves loadedData as it is and skips decoding.
    if (currentId == id) {
      return;
    }
    byte[] audioRecord;
    // Records are read once and then served from the cache
    if (idCache.contains(new Integer(id))) {
      audioRecord = (byte[])dataCache.elementAt(idCache.indexOf(new Integer(id)));
    } else {
      byte[] record = GameScreen.loadRecord(id);
      dataCache.addElement(record);
      idCache.addElement(new Integer(id));
      audioRecord = record;
    }
    // Decodes again on every load, even for a cached record. The base decode returns null.
    loadedData = decode(audioRecord);
  }

  protected final Object getLoadedData()
  {
    return loadedData;
  }

  protected boolean isBusy()
  {
    return false;
  }

  public final void playSound(int id)
  {
    // Playback is refused while disabled, or while a subclass reports busy after requestStop.
    if ((!enabled) || ((isBusy()) && (stopRequested == 1)))
    {
      return;
    }
    
    onStop(currentId);
    loadSound(id);
    onPlay(id);
  }

  protected void onPlay(int id) {}

  protected void onStop(int id) {}

  public final void stopSound()
  {
    if (currentId == -1) {
      return;
    }
    onStop(currentId);
  }

  public void onTick(int ticks) {}

  public final void setEnabled(boolean flag)
  {
    enabled = flag;
    if (!flag) {
      // stopSound calls onStop only when currentId is not -1.
      stopSound();
    }
  }
}
