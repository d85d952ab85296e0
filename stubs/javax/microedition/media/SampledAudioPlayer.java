// Stands in for MicroEmulator 2.0.4's player of the same name, which its Manager.createPlayer makes
// for "audio/x-wav". That one's getState always answers 0. This one plays through a Java Sound
// Clip and keeps MIDP's player states.
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.microemu.midp.media.BasicPlayer;

class SampledAudioPlayer extends BasicPlayer
{

    private AudioInputStream stream;
    private Clip clip;
    // Hears the clip for the current play only.
    private LineListener play;

    boolean open(InputStream in, String type)
    {
        try
        {
            stream = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            setState(REALIZED);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public synchronized void prefetch() throws MediaException
    {
        if(clip != null)
            return;
        try
        {
            Clip opened = AudioSystem.getClip();
            opened.open(stream);
            clip = opened;
        }
        catch(Exception e)
        {
            throw new MediaException(e.toString());
        }
        setState(PREFETCHED);
    }

    public synchronized void start() throws MediaException
    {
        prefetch();
        if(getState() == STARTED)
            return;
        // A clip played to its end starts again from the beginning.
        if(clip.getFramePosition() >= clip.getFrameLength())
            clip.setFramePosition(0);
        // Java Sound hands its events over late, to the listeners the clip had when it sent them:
        // with a new listener for each play, an earlier play's STOP does not end this one.
        clip.removeLineListener(play);
        play = new LineListener()
        {
            public void update(LineEvent event)
            {
                stopped(this, event);
            }
        };
        clip.addLineListener(play);
        setState(STARTED);
        clip.start();
    }

    private synchronized void stopped(LineListener listener, LineEvent event)
    {
        if(listener == play && event.getType() == LineEvent.Type.STOP)
            setState(PREFETCHED);
    }

    public synchronized void stop()
    {
        if(getState() != STARTED)
            return;
        clip.stop();
        setState(PREFETCHED);
    }

    public synchronized long setMediaTime(long now)
    {
        clip.setMicrosecondPosition(now);
        return now;
    }

    public synchronized void close()
    {
        if(clip != null)
            clip.close();
        setState(CLOSED);
    }

    public String getContentType()
    {
        return "audio/x-wav";
    }

    public Control getControl(String type)
    {
        return null;
    }

    public Control[] getControls()
    {
        return new Control[0];
    }
}
