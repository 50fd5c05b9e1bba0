/*
 * Holds one MIDI player, built from title.mid by loadTracks, and remembers the playing one in
 * current. play does nothing while the stored "sound" value is 0 or while current is still
 * started. Otherwise it sets the volume to 70 and starts the track. stop halts current and clears
 * it. loadTracks must run before play, because the entries of players start out null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Loads and plays MIDI tracks for background music and sound cues.
public class MusicPlayer {

    public boolean loadTracks() {
        InputStream inputStream = null;
        try {
            for (int index = 0; index < players.length; ++index) {
                if (index == 0) inputStream = this.getClass().getResourceAsStream("res/sfx/title.mid");
                if (inputStream != null) players[index] = Manager.createPlayer(inputStream, "audio/midi");
                // A missing resource or player skips realize and prefetch for that slot.
                // Exceptions are printed, and true is returned regardless.
                if (inputStream == null || players[index] == null) continue;
                players[index].realize();
                players[index].prefetch();
                inputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    public boolean play(int trackIndex) {
        // Returns false only when sound is off or a track is still started. An out-of-range index
        // or an exception still returns true.
        if(RecordStorage.getInt("sound") == 0) return false;
        if (trackIndex < players.length) {
            try {
                if (current != null && current.getState() == Player.STARTED) 
                    return false;
                
                players[trackIndex].stop();
                ((VolumeControl)players[trackIndex].getControl("VolumeControl")).setLevel(70);
                players[trackIndex].start();
                this.current = players[trackIndex];
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return true;
    }

    public boolean stop() {
        if (this.current != null) {
            try {
                this.current.stop();
            } catch (Exception exception) { }
        }
        // Cleared even when stopping throws, so a later play is not blocked by the started-state
        // check.
        this.current = null;
        return true;
    }

    public Player current;
    public Player[] players;
    public final int startIndex;
    public static boolean initialized;
    
    public MusicPlayer() {
        startIndex = 0;
        players = new Player[1];
    }

}
