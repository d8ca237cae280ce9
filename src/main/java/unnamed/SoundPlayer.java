/*
 * Wraps MMAPI as a shared single instance, with one MIDI player for music and an array of
 * prefetched WAV players for effects. playMidi replaces and prefetches the music player, play and
 * replay start it, and stop closes it. Each start sets the volume from midiVolume scaled by
 * volumeScale / 5. loadWavs builds the effect players, sharing one Player among repeated names,
 * and playSoundEffect maps an action index into that array through PlayerData.keyActions. The
 * fixed sleeps between state changes block the calling thread.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	
	private Player player = null;
	private static SoundPlayer instance = null;
	/**
	 * Gates only play and replay; playMidi, stop and effects ignore it.
	 */
	private boolean enabled = true;
	private VolumeControl volumeControl;
	private VolumeControl wavVolumeControl;
	/**
	 * Volume level is midiVolume * volumeScale / 5, so midiVolume 3 gives setLevel(60) and 5 gives
	 * 100.
	 */
	public int midiVolume;
	private int volumeScale = 100;	
	public int wavVolume;
	private Player[] wavPlayers;
	
	private SoundPlayer() {
	}
	
	public final void playMidi(String fileName,int level) 
    {
    	try
        {
    		// Failures while closing are swallowed, and finally drops the reference anyway, so a
    		// new player is always attempted.
    		if (this.player != null)
            {
    			this.player.close();
    			
    			Thread.sleep(100L);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
        	this.player = null;
        }
    	
    	try
        {
    		// The path is used as given, unlike WAV names, which get a folder prefix. The player
    		// is only prefetched here; play or replay must start it.
    		this.player = Manager.createPlayer(getClass().getResourceAsStream(fileName) ,"audio/midi");
    		
    		Thread.sleep(200L);
    		
    		this.player.prefetch();
            Thread.sleep(200L);
            
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            System.out.println(new StringBuffer().append("mid:").append(this.midiVolume).append("wav:").append(this.wavVolume).toString());
            
            this.volumeControl.setLevel(this.midiVolume * this.volumeScale / 5);    			
            
            return;
    }
        catch (Exception e) 
	    {
	    	  // On any failure the player may be null or not yet prefetched; play and replay then
	    	  // report the error through their own catch.
	    	  return;
	    }    	
    } 
	
	public static SoundPlayer getInstance() 
	{
		if (instance == null)
		{
			instance =  new SoundPlayer();
		}
		
		return instance;
	}	

    public final int getState()
    {
        if (this.player != null)
        {
            return this.player.getState();
        }

        // With no player this returns 0, the value of Player.CLOSED, so callers see the same state
        // as a closed player.
        return 0;
    }

    public final void replay()
    {
        if (!this.enabled)
        {
            return;
        }

        try
        {
            // Stopping first lets the state steps below find the player already PREFETCHED or
            // earlier, so start is reached. A null player throws here and lands in the catch.
            this.player.stop();
            Thread.sleep(100L);
            
            Thread.sleep(100L);

            // Each step moves the player up one state, from UNREALIZED to STARTED.
            if (this.player.getState() == Player.UNREALIZED)
            {
                this.player.realize();
            }

            Thread.sleep(100L);

            if (this.player.getState() == Player.REALIZED)
            {
                this.player.prefetch();
            }

            Thread.sleep(100L);

            if (this.player.getState() == Player.PREFETCHED)
            {
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                this.volumeControl.setLevel(this.midiVolume * this.volumeScale / 5);
                this.player.start();
            }

            // Any path that does not end in STARTED is turned into an exception so that the catch
            // logs it.
            if (this.player.getState() != Player.STARTED)
            {
                throw new Exception("replay error!");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Logs a fixed message prefix followed by the exception text.
            System.out.println(new StringBuffer().append("音乐播放出错").append(e.toString()).toString());
        }
    }

    public final void play()
    {
        if (!this.enabled)
        {
            return;
        }

        try
        {
            // Unlike replay, this starts only from PREFETCHED; an already STARTED player passes
            // the check without being restarted.
            if (this.player.getState() == Player.PREFETCHED)
            {
                this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                this.volumeControl.setLevel(this.midiVolume * this.volumeScale / 5);
                this.player.start();
            }

            if (this.player.getState() != Player.STARTED)
            {
                throw new Exception("play error!");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("音乐播放出错").append(e.toString()).toString());
        }
    }

    public final void stop()
    {
    	if (this.player == null) return;
        try
        {
            this.player.stop();
            this.player.close();
            // The reference is cleared in both try and finally, so even a failed stop or close
            // leaves no player.
            this.player = null;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            System.out.println(new StringBuffer().append("音乐停止出错").append(e.toString()).toString());
        }
        finally
        {
            this.player = null;
        }
    }	

    public final void loadWavs(String[] names) 
    {
    	// A player shared by several slots is visited once per slot. stop and deallocate failures
    	// are ignored, and close still runs for each slot.
    	if (this.wavPlayers != null)
        {
    		for(int i=0;i<this.wavPlayers.length;i++)
    			if (this.wavPlayers[i] != null)
    			{
    				try
    				{
    					this.wavPlayers[i].stop();
    					this.wavPlayers[i].deallocate();	
    				}
    				catch (Exception e)
    				{
    				}
    				finally
    				{
    					this.wavPlayers[i].close();                    
    				}
    			}
        }    	    
    	this.wavPlayers = new Player[names.length];   
    	for(int i=0;i<this.wavPlayers.length;i++)
    	{
	    	try
	    	{
	    		int target=-1;
	    		// Names seen earlier reuse that slot's player: {"a","b","a"} creates two players,
	    		// and slot 2 points to slot 0's.
	    		for(int j=0;j<i;j++)	    			
	    			if (names[j].equals(names[i]))
	    			{
	    				this.wavPlayers[i] = this.wavPlayers[j];
	    				target = j;
	    				break;	    				
	    			}	    		
	    		if (target == -1)
	    		{
		    		this.wavPlayers[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/song/wav/").append(names[i]).toString()),"audio/x-wav");
		    		Thread.sleep(100L);
		    		this.wavPlayers[i].realize();
		    		Thread.sleep(100L);
		    		this.wavPlayers[i].prefetch();
		            Thread.sleep(200L);
		            
		    		// The volume is set once, at load time, so a later wavVolume change reaches
		    		// effects only after another loadWavs. This field keeps the control of the
		    		// last player created.
		    		this.wavVolumeControl = (VolumeControl)this.wavPlayers[i].getControl("VolumeControl");                            
		    		this.wavVolumeControl.setLevel(this.wavVolume * this.volumeScale / 5);
	    		}	    		
	    	}
		    catch (Exception e)
		    {
		    	 // A failed load leaves its slot null, and playSoundEffect returns silently for
		    	 // it.
		    	 e.printStackTrace();
		    }
		    
    	}
    	
    }
    
    public final void playSoundEffect(int index)
    {
        if (this.wavPlayers == null)
        {
            return;
        }

        // An action id of 0 means no sound. Index -1 skips this check, and the loop below then
        // leaves wi at 0.
        if (index != -1 && PlayerData.getInstance().keyActions[index] == 0)
        {
            return;
        }

        // identical sounds share a player, so count only the ids that have one
        int wi = 0;
        // Counts non-zero ids up to and including index: with keyActions {5,0,7}, index 0 gives wi
        // 1, index 2 gives wi 2, and index -1 gives wi 0.
        for (int i = 0; i <= index; i++) 
        	if (PlayerData.getInstance().keyActions[i] != 0) 
        		wi++;
        
        if (this.wavPlayers[wi] == null)
        {
            return;
        }

        try
        {
        	// Calling start on a player that is already playing has no effect, so a repeated
        	// effect does not restart mid-sound.
        	this.wavPlayers[wi].start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
