// Stands in for MicroEmulator 2.0.4's player of the same name, which its Manager.createPlayer makes
// for "audio/midi". That one closes itself at the end of its media and rewinds through
// Sequencer.setMicrosecondPosition, which can deadlock with the sequencer's own thread. This one
// keeps MIDP's player states, rewinds by tick and plays through one synthesizer that all share.
package javax.microedition.media;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

import org.microemu.midp.media.BasicPlayer;

class MidiAudioPlayer extends BasicPlayer
{

    private static Synthesizer synthesizer;
    private Sequence sequence;
    private Sequencer sequencer;

    boolean open(InputStream stream, String type)
    {
        try
        {
            sequence = MidiSystem.getSequence(stream);
            setState(REALIZED);
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    // The first player to need the synthesizer opens it.
    private static synchronized Receiver receiver() throws MidiUnavailableException
    {
        if(synthesizer == null)
        {
            Synthesizer opened = MidiSystem.getSynthesizer();
            opened.open();
            synthesizer = opened;
        }
        return synthesizer.getReceiver();
    }

    public synchronized void prefetch() throws MediaException
    {
        if(sequencer != null)
            return;
        try
        {
            Sequencer opened = MidiSystem.getSequencer(false);
            opened.open();
            opened.setSequence(sequence);
            opened.getTransmitter().setReceiver(receiver());
            sequencer = opened;
        }
        catch(Exception e)
        {
            throw new MediaException(e.toString());
        }
        setState(PREFETCHED);
    }

    public synchronized int getState()
    {
        // The sequencer stops by itself at the end of the sequence.
        if(super.getState() == STARTED && !sequencer.isRunning())
            setState(PREFETCHED);
        return super.getState();
    }

    public synchronized void start() throws MediaException
    {
        prefetch();
        if(getState() == STARTED)
            return;
        // A sequence played to its end starts again from the beginning.
        if(sequencer.getTickPosition() >= sequence.getTickLength())
            sequencer.setTickPosition(0L);
        sequencer.start();
        setState(STARTED);
    }

    public synchronized void stop()
    {
        if(getState() != STARTED)
            return;
        sequencer.stop();
        setState(PREFETCHED);
    }

    // By tick, at the sequence's mean tempo.
    public synchronized long setMediaTime(long now)
    {
        sequencer.setTickPosition(now * sequence.getTickLength() / Math.max(1L, sequence.getMicrosecondLength()));
        return now;
    }

    public synchronized void close()
    {
        if(sequencer != null)
            sequencer.close();
        setState(CLOSED);
    }

    public String getContentType()
    {
        return "audio/midi";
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
