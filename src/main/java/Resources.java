/*
 * Static helpers for images, saved settings, localized strings, a bitmap font and sound. Images
 * are loaded straight from JAR resources or rebuilt from two byte streams. Settings and high
 * scores are written to record 1 of a record store and read back in exactly the same field order,
 * through GameCanvas statics. loadFont must run before any bitmap-font drawing, measuring or
 * wrapping. Sounds are prefetched players indexed by number, and playerIndex tracks the one last
 * started.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class Resources
{

    /**
     * Shared input stream: loadStrings, loadFont and loadSounds each open it again and close it
     * when done.
     */
    protected static DataInputStream reader;
    /**
     * Cached open store: loadState leaves it open, while saveState closes it and sets it to null
     * after each write.
     */
    private static RecordStore recordStore;
    protected static String strings[];
    /**
     * Number of entries in strings; clearStrings resets it to 0.
     */
    protected static short stringCount = 0;
    /**
     * Stays -1 until it is loaded or set; loadStrings treats -1 as 0, and values 0 to 4 each
     * select a string file.
     */
    protected static byte language;
    protected static boolean extraFlag;
    protected static boolean fontReady;
    private static Image fontImage;
    /**
     * Source position of each glyph inside fontImage, indexed by the character's position in
     * drawChar's table.
     */
    private static short glyphX[];
    private static short glyphY[];
    /**
     * Pixel width of each glyph, returned by drawChar and summed by measureText.
     */
    private static byte glyphAdvance[];
    protected static byte charHeight;
    protected static byte charSpacing;
    private static Player players[];
    /**
     * -1 when no player is tracked as the current one.
     */
    private static int playerIndex;

    public Resources()
    {
    }

    /**
     * An IOException yields null, so callers must check the result.
     */
    protected static final Image loadImage(String s)
    {
        Image image = null;
        try
        {
            image = Image.createImage(s);
            System.gc();
        }
        catch(IOException ioexception) { }
        return image;
    }

    // Rebuilds an image by inserting the bytes of the second resource into the first at a stored offset.
    protected static final Image loadImageParts(String s, String s1)
    {
        Image image = null;
        try
        {
            // The first stream holds an int byte count, an int insertion offset and then the
            // bytes; the second holds an int byte count and its bytes.
            DataInputStream datainputstream = new DataInputStream(Class.forName("PP").getResourceAsStream(s));
            byte bu1[] = new byte[datainputstream.readInt()];
            int j = datainputstream.readInt();
            datainputstream.readFully(bu1);
            datainputstream.close();
            datainputstream = null;
            System.gc();
            datainputstream = new DataInputStream(Class.forName("PP").getResourceAsStream(s1));
            byte bu2[] = new byte[datainputstream.readInt()];
            datainputstream.readFully(bu2);
            datainputstream.close();
            datainputstream = null;
            System.gc();
            byte bu3[] = new byte[bu1.length + bu2.length];
            // Example: bu1 has 100 bytes with j = 10 and bu2 has 20 bytes, giving 120 bytes:
            // bu1[0..9], then bu2 at 10..29, then bu1[10..99] at 30..119.
            System.arraycopy(bu1, 0, bu3, 0, j);
            System.arraycopy(bu2, 0, bu3, j, bu2.length);
            System.arraycopy(bu1, j, bu3, j + bu2.length, bu1.length - j);
            bu1 = null;
            bu2 = null;
            System.gc();
            image = Image.createImage(bu3, 0, bu3.length);
            bu3 = null;
            System.gc();
        }
        catch(Throwable throwable) { }
        return image;
    }

    protected static final boolean loadState()
    {
        try
        {
            // The store is opened without creating it, so a first run with no save throws, the
            // exception is caught, and the method returns false.
            if(recordStore == null)
                recordStore = RecordStore.openRecordStore("pINK", false);
            if(recordStore != null)
            {
                // Fields must be read in the same order and types that saveState writes them;
                // record 1 is the only record used.
                byte bu1[] = recordStore.getRecord(1);
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(bu1));
                language = datainputstream.readByte();
                GameCanvas.soundOn = datainputstream.readBoolean();
                GameCanvas.autoExit = datainputstream.readBoolean();
                GameCanvas.hintsOn = datainputstream.readBoolean();
                GameCanvas.musicOn = datainputstream.readBoolean();
                GameCanvas.difficulty = datainputstream.readByte();
                GameCanvas.bonusUnlocked = datainputstream.readBoolean();
                GameCanvas.startLevel = datainputstream.readByte();
                GameCanvas.startScore = datainputstream.readInt();
                GameCanvas.gameReady = datainputstream.readBoolean();
                // The loop count comes from the current array length, so changing that length
                // misaligns saved records written with the old length.
                for(int i = 0; i < GameCanvas.highScoreNames.length; i++)
                {
                    GameCanvas.highScoreNames[i] = datainputstream.readUTF();
                    GameCanvas.highScores[i] = datainputstream.readInt();
                }

                extraFlag = datainputstream.readBoolean();
                datainputstream.close();
                datainputstream = null;
                System.gc();
                return true;
            }
        }
        catch(Exception exception)
        {
            System.gc();
        }
        return false;
    }

    protected static final void saveState()
    {
        try
        {
            // Unlike loadState, this creates the store when it is absent.
            if(recordStore == null)
                recordStore = RecordStore.openRecordStore("pINK", true);
            if(recordStore != null)
            {
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeByte(language);
                dataoutputstream.writeBoolean(GameCanvas.soundOn);
                dataoutputstream.writeBoolean(GameCanvas.autoExit);
                dataoutputstream.writeBoolean(GameCanvas.hintsOn);
                dataoutputstream.writeBoolean(GameCanvas.musicOn);
                dataoutputstream.writeByte(GameCanvas.difficulty);
                dataoutputstream.writeBoolean(GameCanvas.bonusUnlocked);
                dataoutputstream.writeByte(GameCanvas.startLevel);
                dataoutputstream.writeInt(GameCanvas.startScore);
                dataoutputstream.writeBoolean(GameCanvas.gameReady);
                for(int i = 0; i < GameCanvas.highScoreNames.length; i++)
                {
                    dataoutputstream.writeUTF(GameCanvas.highScoreNames[i]);
                    dataoutputstream.writeInt(GameCanvas.highScores[i]);
                }

                dataoutputstream.writeBoolean(extraFlag);
                dataoutputstream.flush();
                byte abyte0[] = bytearrayoutputstream.toByteArray();
                dataoutputstream.close();
                // A fresh store has no records, so the first save adds one (it becomes record 1)
                // and later saves overwrite record 1.
                if(recordStore.getNumRecords() == 0)
                    recordStore.addRecord(abyte0, 0, abyte0.length);
                else
                    recordStore.setRecord(1, abyte0, 0, abyte0.length);
                abyte0 = null;
                // Closing and clearing the field makes the next load or save reopen the store.
                recordStore.closeRecordStore();
                recordStore = null;
                System.gc();
            }
        }
        catch(Exception exception)
        {
            System.gc();
        }
    }

    protected static final void loadStrings()
    {
        if(language == -1)
            language = 0;
        String s = null;
        // Values 0 to 4 each map to one language file.
        switch(language)
        {
        case 0:
            s = "/EN.bin";
            break;

        case 1:
            s = "/FR.bin";
            break;

        case 2:
            s = "/IT.bin";
            break;

        case 3:
            s = "/DE.bin";
            break;

        case 4:
            s = "/ES.bin";
            break;
        }
        try
        {
            reader = new DataInputStream(Class.forName("PP").getResourceAsStream(s));
            // File format: a short count followed by that many UTF strings.
            stringCount = reader.readShort();
            strings = new String[stringCount];
            for(int i = 0; i < stringCount; i++)
                strings[i] = reader.readUTF();

        }
        catch(Throwable throwable) { }
        // Closing runs in its own try so it still happens after a read failure.
        try
        {
            reader.close();
            reader = null;
            System.gc();
        }
        catch(Throwable throwable1) { }
    }

    protected static final void clearStrings()
    {
        // Entries and array are released so the language can be reloaded with loadStrings.
        for(int i = 0; i < stringCount; i++)
            strings[i] = null;

        strings = null;
        stringCount = 0;
        System.gc();
    }

    static final void loadFont()
    {
        try
        {
            // font.dat layout: a byte glyph count, a byte character height, then for each glyph a
            // short x, a short y and a byte advance; the count is a signed byte, so it cannot
            // exceed 127.
            reader = new DataInputStream(Class.forName("PP").getResourceAsStream("/font.dat"));
            fontImage = loadImage("/font.png");
            byte numGlyphs = reader.readByte();
            glyphX = new short[numGlyphs];
            glyphY = new short[numGlyphs];
            glyphAdvance = new byte[numGlyphs];
            charHeight = reader.readByte();
            for(int i = 0; i < numGlyphs; i++)
            {
                glyphX[i] = reader.readShort();
                glyphY[i] = reader.readShort();
                glyphAdvance[i] = reader.readByte();
            }

            charSpacing = 1;
            // Set only after every glyph entry has been read.
            fontReady = true;
            reader.close();
            reader = null;
            System.gc();
        }
        catch(Throwable throwable) { }
        System.gc();
    }

    protected static final int drawChar(Graphics g, char c, int x, int y)
    {
        // A character's position in this table is its glyph index, so the table order must match
        // the glyph order in font.dat.
        String s_chars = "0123456789',()-\\/?@.:!\277\241&ABCDEFGHIJKLMNOPQRSTUVWXYZ\312\302\333\324\316\311\301\332\323\315\310\300\331\322\314\313\304\334\326\317\321 ;*\337abcdefghijklmnopqrstuvwxyz\352\342\373\356\347\351\341\372\363\355\350\340\371\354\344\374\366\361";
        int charIndex = s_chars.indexOf(c);
        // Characters not in the table use the last glyph.
        if(charIndex == -1)
            charIndex = glyphAdvance.length - 1;
        // The clip limits drawing to one glyph cell, and the whole font image is shifted so the
        // glyph lands at (x, y); for example, a glyph at (30, 12) drawn at (100, 50) places the
        // image at (70, 38). Anchor 20 is TOP|LEFT.
        g.setClip(x, y, glyphAdvance[charIndex], charHeight);
        g.drawImage(fontImage, x - glyphX[charIndex], y - glyphY[charIndex], 20);
        return glyphAdvance[charIndex];
    }

    protected static final void drawText(Graphics graphics, int i, String s, int j, int k, int l)
    {
        // Mode 1 draws with the device font in color l; any other mode uses bitmap glyphs and
        // ignores l.
        if(i == 1)
        {
            graphics.setColor(l);
            graphics.drawString(s, j, k, 20);
            return;
        }
        // drawChar changes the clip, so the caller's clip is saved here and restored after the
        // loop.
        int i1 = graphics.getClipX();
        int j1 = graphics.getClipY();
        int k1 = graphics.getClipWidth();
        int l1 = graphics.getClipHeight();
        int i2 = j;
        for(int j2 = 0; j2 < s.length(); j2++)
            i2 += drawChar(graphics, s.charAt(j2), i2, k) + charSpacing;

        graphics.setClip(i1, j1, k1, l1);
    }

    protected static final void drawTextRight(Graphics graphics, int i, String s, int j, int k, int l)
    {
        if(i == 1)
        {
            graphics.setColor(l);
            // Anchor 24 is TOP|RIGHT, so the string ends at x = j.
            graphics.drawString(s, j, k, 24);
            return;
        } else
        {
            // Shifting left by the measured width makes the bitmap text end at j.
            drawText(graphics, i, s, j - measureText(s), k, 0xfff0a0d0);
            return;
        }
    }

    protected static final void drawTextCentered(Graphics graphics, int i, String s, int j, int k, int l)
    {
        if(i == 1)
        {
            graphics.setColor(l);
            // Anchor 17 is TOP|HCENTER.
            graphics.drawString(s, j, k, 17);
            return;
        } else
        {
            // Half the width is taken with a shift, for example width 41 gives 20, so text starts
            // at j - 20.
            drawText(graphics, i, s, j - (measureText(s) >> 1), k, 0xfff0a0d0);
            return;
        }
    }

    // Sum of glyph widths plus one pixel of spacing per character.
    protected static final int measureText(String s)
    {
        // Starting from the length adds one pixel per character, for example "AB" with widths 5
        // and 6 measures 2 + 11 = 13.
        int l = s.length();
        for(int j = s.length(); j-- > 0;)
        {
            int charIndex = "0123456789',()-\\/?@.:!\277\241&ABCDEFGHIJKLMNOPQRSTUVWXYZ\312\302\333\324\316\311\301\332\323\315\310\300\331\322\314\313\304\334\326\317\321 ;*\337abcdefghijklmnopqrstuvwxyz\352\342\373\356\347\351\341\372\363\355\350\340\371\354\344\374\366\361".indexOf(s.charAt(j));
            if(charIndex == -1)
                charIndex = glyphAdvance.length - 1;
            l += glyphAdvance[charIndex];
        }

        return l;
    }

    /**
     * Null input returns null and blank input returns one empty line. Newlines split paragraphs,
     * and an empty paragraph becomes an empty line. Words are added greedily while the measured
     * line still fits width.
     */
    protected static final String[] wrapText(String text, int width)
    {
        if(text == null)
            return null;
        Vector wrappedLines = new Vector();
        if(text.trim().length() == 0)
            wrappedLines.addElement("");
        else
        {
            Vector paragraphs = split(text, '\n');
            for(int p = 0; p < paragraphs.size(); p++)
                if(((String)paragraphs.elementAt(p)).length() == 0)
                    wrappedLines.addElement("");
                else
                {
                    Vector words = split((String)paragraphs.elementAt(p), ' ');
                    StringBuffer line = new StringBuffer();
                    // The first word of a paragraph starts a line without a width check, so a word
                    // wider than width still gets a line of its own.
                    line.append((String)words.elementAt(0));
                    short wordIndex = 1;
                    do
                    {
                        if(wordIndex >= words.size())
                            break;
                        String word = (String)words.elementAt(wordIndex);
                        // The candidate is measured with its joining space; if it is too wide, the
                        // current line is emitted and the word starts the next one.
                        if(measureText(line + " " + word) > width)
                        {
                            wrappedLines.addElement(line.toString());
                            line.setLength(0);
                        } else
                        {
                            line.append(" ");
                        }
                        line.append(word);
                        wordIndex++;
                    } while(true);
                    // Emits the last line of the paragraph.
                    wrappedLines.addElement(line.toString());
                    line.setLength(0);
                    words.setSize(0);
                }
            wrappedLines.trimToSize();
        }
        String s1[] = new String[wrappedLines.size()];
        wrappedLines.copyInto(s1);
        wrappedLines.setSize(0);
        wrappedLines = null;
        text = null;
        System.gc();
        return s1;
    }

    /**
     * Positions are held in shorts. Text is trimmed, and a trailing separator is appended so the
     * last piece is captured, for example "a b" becomes "a b " and splits into "a" and "b".
     * Adjacent separators give empty pieces.
     */
    private static final Vector split(String text, char splitOn)
    {
        Vector result = new Vector();
        if(text == null || text.length() == 0)
            return result;
        short startPos = 0;
        text = text.trim();
        if(!text.endsWith(String.valueOf(splitOn)))
            text = text + splitOn;
        for(short pos = (short)text.indexOf(splitOn, startPos); pos >= 0; pos = (short)text.indexOf(splitOn, startPos))
        {
            result.addElement(text.substring(startPos, pos));
            startPos = (short)(pos + 1);
        }

        return result;
    }

    protected static final void loadSounds()
    {
        String s_soundType = "";
        try
        {
            // Players loaded before, as by playSound's retry, are closed before they are replaced.
            if(players != null)
                for(int counter = 0; counter < players.length; counter++)
                    if(players[counter] != null)
                        players[counter].close();

            // s.dat layout: a short count, then for each sound an int length followed by that many
            // bytes.
            reader = new DataInputStream(Class.forName("PP").getResourceAsStream("/s.dat"));
            short numSounds = reader.readShort();
            players = new Player[numSounds];
            for(int counter = 0; counter < numSounds; counter++)
            {
                int soundDataLength = reader.readInt();
                byte soundBytes[] = new byte[soundDataLength];
                for(int byteCounter = 0; byteCounter < soundDataLength; byteCounter++)
                    soundBytes[byteCounter] = reader.readByte();

                // Indices 0, 2, 3, 4 and 6 are MIDI and 1 and 5 are WAV; any higher index reuses
                // the previous type.
                switch(counter)
                {
                case 0:
                case 2:
                case 3:
                case 4:
                case 6:
                    s_soundType = "audio/midi";
                    break;

                case 1:
                case 5:
                    s_soundType = "audio/x-wav";
                    break;
                }
                players[counter] = Manager.createPlayer(new ByteArrayInputStream(soundBytes), s_soundType);
                // Every player is prefetched while the sounds load.
                players[counter].prefetch();
                soundBytes = null;
            }

            // Resets the tracker because the players array has just been replaced.
            playerIndex = -1;
            reader.close();
        }
        catch(Throwable ex)
        {
            // After a failure, slots that were not yet created stay null, and the other methods
            // check for null before using a slot.
            try
            {
                reader.close();
            }
            catch(Throwable t) { }
        }
    }

    public static final void playSound(int soundNum)
    {
        try
        {
            // A new sound starts only when none is tracked as playing,
            // except sound 2, which always passes this test.
            if(playerIndex == -1 || players[playerIndex] == null || players[playerIndex].getState() != Player.STARTED || soundNum == 2)
            {
                // Set before start, so the sound stays tracked even if start throws.
                playerIndex = soundNum;
                players[soundNum].start();
                if(players[soundNum].getState() != Player.STARTED)
                {
                    // Player did not start; reload all sounds and retry once.
                    loadSounds();
                    playerIndex = soundNum;
                    players[soundNum].start();
                }
            }
        }
        catch(Throwable t)
        {
            try
            {
                // On failure, the requested player is stopped if it exists.
                if(players[soundNum] != null)
                    players[soundNum].stop();
            }
            catch(Throwable t2) { }
        }
    }

    public static final void stopSound(int soundNum)
    {
        try
        {
            if(players[soundNum] == null)
                return;
            players[soundNum].stop();
            // Rewinding makes the next start play from the beginning; the tracker is cleared
            // whichever sound was tracked.
            players[soundNum].setMediaTime(0L);
            playerIndex = -1;
        }
        catch(Throwable t) { }
    }

    public static final void stopAllSounds()
    {
        try
        {
            for(int counter = 0; counter < players.length; counter++)
                if(players[counter] != null)
                {
                    players[counter].stop();
                    players[counter].setMediaTime(0L);
                }

            // Clearing the tracker lets the next playSound start whichever sound is asked for.
            playerIndex = -1;
        }
        catch(Throwable t) { }
    }

    static 
    {
        // Defaults: language unset, font not loaded, store not open and no player tracked.
        language = -1;
        extraFlag = false;
        fontReady = false;
        recordStore = null;
        playerIndex = -1;
    }
}
