import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable// проигрыватель аудио-треков 
{
	private static Player[] players;// плееры по слотам
	
	/**
	 * A value of 100 or more marks a MIDI track; 100 is subtracted again in run.
	 */
	private static int pendingTrack = -1;// трек ожидающий воспроизведения 
	private static int currentTrack = -1;// номер текущего трэка
	private static int lastSlot     = -1;
	
	private static AudioSettings settings = null;
 
	/**
	 * Row 0 is for MIDI and row 1 for WAV, indexed by settings.volumeIndex, so that index must be
	 * 0..2.
	 */
	private int[][] volumeLevels =
	{
		{60,80,100},
		{40,60,80}
	};
	
	public SoundPlayer(AudioSettings audioSettings)
	{
		settings = audioSettings;
		players = new Player[3];// создать слоты плееров
	}
	
	public void run()// запуск воспроизведения
	{
		if(pendingTrack==-1) return;// если нет трека для воспроизведения 
		
		if(pendingTrack<100) playTrack(pendingTrack,true);// если воспроизведение wav-формата
		else playTrack(pendingTrack-100,false);// если воспроизведение midi-формата
	}
	
	public void setPending(int track,boolean isWav)// установить трек воспроизведения 
	{ pendingTrack = (isWav)? track : track+100; }// если воспроизведение wav-формата	
	
	private void createPlayer(int slot,int track,boolean isWav)// создание собственно самого плеера 
	{
		try
		{
			if(isWav) players[slot] = Manager.createPlayer(
				getClass().getResourceAsStream(track+".wav"),"audio/x-wav");
		
			else players[slot] = Manager.createPlayer(
				getClass().getResourceAsStream(track+".mid"),"audio/midi");
			
			players[slot].realize();
			
			// Waits at most about 5 ms; the player may still not be realized afterwards.
			for(int i=0;i<5;++i)// до 5 попыток дождаться готовности плеера
			{
				if(players[slot].getState()!=Player.REALIZED)// если плеер не успел загрузиться
				{
					Thread.sleep(1);
				}
				else break;// если плеер загрузился
		
			}
		}// try
		catch(Exception e) {}		
	}	
	
	private synchronized void playTrack(int track,boolean isWav)// воспроизведение трека
	{
		// WAV tracks below 6 use slot 0 and the others use slot 1; all MIDI tracks share slot 2.
		int slot = (isWav)? (track<6 ? 0:1) : 2;// определение рабочего слота
		
		// Only track 2 and tracks above 4 are left running when requested again; any other track
		// restarts from the beginning.
		if(track==currentTrack&&(track>4||track==2))// если трек уже запущен 
		{
			if(players[slot]==null || players[slot].getState() != Player.STARTED)// и воспроизведение завершено 
			{
				releasePlayer(slot);// освобождение трека из слотов 
				createPlayer(slot,track,isWav);// создание медиаплеера из потока
			}
			else return;
		}
		else
		{
			releasePlayer(slot);// освобождение трека из слотов 
			createPlayer(slot,track,isWav);// создание медиаплеера из потока
		}
		
		// If createPlayer failed, players[slot] is null and the track is skipped.
		if(players[slot]==null || players[slot].getState()!=Player.REALIZED) return;// если плеер не успел создаться
		
		currentTrack = track;// задать номер текущего трека
		
		try// запуск воспроизведения трека
		{
			VolumeControl volume = (VolumeControl)((Controllable)players[slot]).getControl("VolumeControl");
			volume.setLevel(volumeLevels[(isWav)?1:0][settings.volumeIndex]);
			
			players[slot].start();
		}
		catch(MediaException me) {}		

		// This is also reached when start failed, so a failed track is not retried.
		pendingTrack = -1;// трек уже в обработке 
	}
	
	private void releasePlayer(int slot)// освобождение плеера с заданного слота
	{
		pendingTrack = -1;// не воспроизводить трек с предыдущего вызова
		
		if(players[slot]!=null)
		{
			if(players[slot].getState()==Player.STARTED)
			{
				try { players[slot].stop(); }
				catch(Exception e) {}
			}
			
			players[slot].close();
		}
		
		players[slot] = null;
	}
	
	public void releaseAll()// освободить все каналы воспроизведения
	{
		for(int i=0;i<3;++i) releasePlayer(i);// очистить все воспроизведения 
	}
	
	public void stopCurrent()// остановить текущую композицию
	{
		// Only track 2 in slot 0 is stopped; other tracks keep playing.
		if(currentTrack==2 && players[0]!=null && players[0].getState()==Player.STARTED) { releasePlayer(0); }
	}	
}
