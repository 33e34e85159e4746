import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public static int frameDelay = 185;
	public static int randomSeed = (int) System.currentTimeMillis();
	public static String appVersion;
	public static int curScreen;
	public static int frame;
	public static int previousState;
	public static String[] labels;
	public static int frameCounter2 = 0;
	public static int cursorIndex;
	public static boolean optionFlag = false;
	public static SpriteSheet backgroundSprite;
	public static SpriteSheet fontTitle;
	public static SpriteSheet fontMenu;
	public static SpriteSheet aboutSprite;
	public static SpriteSheet backgroundPanel;
	public static SpriteSheet[] spriteSheets;
	public static SpriteSheet fontLarge;
	public static int scrollOffset3;
	public static int loadStep;
	public static int loadTotal;
	public static int lastKey;
	public static int gameState = 0;
	public static int initialState = 1;
	public static int countdownTimer = 0;
	public static int lastSoundCount = 0;
	public static int activeItem = -1;
	
	public static int streamCount;
	// read position (entry index) of the open resource stream when entries are not cached
	public static int lastTick;
	public static int[] entryOffsets;
	public static byte[][] entryData;
	public static InputStream resourceStream;
	
	public static boolean musicEnabled = true;
	public static byte[] adpcmTable;
	public static long lastSoundTime = System.currentTimeMillis();
	public static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[24];
	
	public static Player currentPlayer;
	public static String[] mediaTypes =  {"", "audio/x-wav", "audio/midi"};
	public static int eventCount = 0;
	
	// priority of each sound: a sound only interrupts one with a higher value
	public static final int[] blockTypes = { 
		0, 0, 0, 0, 1, 1, 0,  0, 0, 0, 2, 2, 1, 2, 1, 2, 2, 2,
	    2, 2, 1, 2, 2, 1, 2, 2,	1, 2, 2, 2, 2, 5, 5, 5,	
	    5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
	
	public static int lastPressed = -1;
	public static long elapsedMillis = 0L;
	public static int lastHover = -1;
	public static Graphics screenGraphics;
	public static int lastEvent = -1;
	
	// screen stack
	public static int[] pendingSlots = new int[8];
	public static int[] cooldowns = new int[8];
	public static int[] screenStackState = new int[8];
	public static int activeSlot = -1;
	
	public static int screenId;
	public static int curState;
	public static int curSelection;
	
	public static int[] menuItems;
	public static int itemCount;	
	public static int unlockedCount;
	public static int flags = 0;
	public static boolean itemsDrawn = false;
	public static boolean actionLocked = false;
	public static boolean menuBuilt = false;
	public static boolean introDone = false;
	public static boolean extraKeysFlag = false;
	public static Image titleImage = null;
	public static int page;
	public static Image splashImage;
	public static int gridWidth;
	public static int difficulty2;
	public static int cellWidth;
	public static int cellHeight;
	public static int currentCount;
	public static int focusedRow;
	public static byte[][] levelFiles;
	public static Image backgroundImage;
	public static Graphics backBuffer;
	public static int inputMask;
	public static int[] sinTable;
	
    public static int nextRandom()
    {
        // The int multiply wraps modulo 2^32. The top 16 bits are returned unsigned, so results
        // range from 0 to 65535.
        return (randomSeed = 1664525 * randomSeed + 1013904223) >>> 16;
    }
    
	public static int absValue(int a)
	{
	    return a<=0 ? -a : a;
	}
	
	private static int sinValue( int a) {
		return sinTable[0xff & a];
	}
	
	private static int cosValue( int a) {
		// 256 units make a full turn, so 64 is a quarter turn. cosValue(0) reads sinTable[64], and
		// negative arguments wrap through the mask.
		return sinTable[0xff & (64-a)];
	}
	
	// header: 16-bit entry count, then one 32-bit little-endian offset per entry
	private static boolean loadResource( String groupName, boolean cacheAll) {
		closeResource();
		try {
			resourceStream = groupName.getClass().getResourceAsStream(groupName);
			// Count is 16-bit little-endian. A missing resource or a short read lands in the catch
			// and returns false.
			streamCount = resourceStream.read();
			streamCount &=  0x000000ff;
			streamCount += (resourceStream.read() & 0x000000ff) << 8;
			
			entryOffsets = new int[streamCount];
			int idx;
			for(idx = 0; idx<streamCount;idx++) 
			{
				entryOffsets[idx] = resourceStream.read() & 0x000000ff;
				entryOffsets[idx] += (resourceStream.read() & 0x000000ff) << 8;
				entryOffsets[idx] += (resourceStream.read() & 0x000000ff) << 16;
				entryOffsets[idx] += (resourceStream.read() & 0x000000ff) << 24;
			}
			
		    if(cacheAll)
		    {
		      entryData = new byte[streamCount][];
		      // The last offset only marks the end of the data, so count offsets describe count-1
		      // entries.
		      for (idx = 0; idx < streamCount - 1; idx++) {
		    	  int size;
		    	  // Zero-length entries stay null and consume no bytes, which keeps the stream
		    	  // aligned with the next entry.
		    	  if ((size = entryOffsets[idx+1] - entryOffsets[idx]) > 0) {
		    		  entryData[idx] = new byte[size];
		    		  resourceStream.read(entryData[idx]);
		    	  }
		      }  
		      resourceStream.close();
		      resourceStream = null;
		      System.gc();
		    } else {
		    	// lastTick used as pos of stream
		    	lastTick=0;
		    }   
		} catch (Exception e) {
			return false;
		}
		System.gc();
		return true;
	}

	/**
	 * Also drops offsets and the cache even when no stream is open, so a later readEntry sees
	 * count 0 and returns null.
	 */
	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
			} catch(Exception e) {
			}
		}
		entryOffsets = null;
		entryData = (byte[][])null;
		streamCount = 0;
		System.gc();
	}

	private static void clearEntry( int idx) {
		// Has no effect in streaming mode, where entryData is null.
		if((idx < 0) || (idx >= streamCount - 1) || (entryData == null)) return;
	    entryData[idx] = null;
	    System.gc();
	}

	private static byte[] readEntry( int idx) {	
		byte[] entry = null;
		// Returns null for indexes outside 0..count-2 and for zero-length entries, in both cached
		// and streaming mode.
		if((idx < 0) || (idx >= streamCount - 1)) return null;
		int size;
		if ((size = entryOffsets[idx + 1] - entryOffsets[idx]) == 0) return null;
		if (entryData == null) {
			// entries can only be read forward from the open stream
			try {
				if (idx < lastTick) return null;
				// Offsets are relative, and the stream sits at the start of entry lastTick, so
				// only the distance between the two offsets is skipped.
				int skip=entryOffsets[idx]-entryOffsets[lastTick];
				// skip() may skip fewer bytes than asked, so it loops until the whole distance is
				// covered.
				for(long skipped = 0; skipped<skip; skipped+=resourceStream.skip(skip-skipped));
				entry = new byte[size];
				resourceStream.read(entry);
				// After a read the stream is positioned at the next entry. Callers must therefore
				// request entries in ascending order; an earlier index returns null.
				lastTick=idx+1;
			} catch(Exception e) {
			}
			System.gc();
			return entry;
		} else {
			entry=entryData[idx];
		}
		return entry;
		
	}
	 
	private static void clearStreams() {
		for (int randomIndex = 0; randomIndex < 24; randomIndex++) {
			soundStreams[randomIndex]=null;
		}
		currentPlayer = null;
		System.gc();
	}

	private static void loadSounds(boolean boo) {
	    soundStreams= new ByteArrayInputStream[24];
	    loadResource("/s", false);
	    if (boo) {
	    	soundStreams[0] = new ByteArrayInputStream(readEntry(0));
	    } else {
	    	int idx = 1;
	    	// Only one music track is kept, chosen by cellHeight; values not listed here use track
	    	// 1.
	    	switch (cellHeight) {
	    		case 0 : idx=2; break;
	    		case 1 : idx=3; break;
	    		case 3: 
	    		case 4: idx=4; break;
	    		case 5: idx=5; break;
	    	}
	    	soundStreams[idx] = new ByteArrayInputStream(readEntry(idx));
	    	// Entries are read in ascending index order because the group is opened in streaming
	    	// mode.
	    	for(idx = 6; idx < 24; idx++) {
	    		byte[] audio= readEntry(idx);
	    		// Entries from 10 onwards are ADPCM and are turned into WAV data, so adpcmTable
	    		// must already be loaded.
	    		if (idx >= 10) audio = decodeAdpcm(audio);
	    		if (audio != null) soundStreams[idx] = new ByteArrayInputStream(audio);
	    	}
	    }
	    closeResource();
	}
	
	private static boolean isSoundPlaying() {
		if (currentPlayer==null) return false;
		try {
			if (currentPlayer.getState() != Player.STARTED
					&& (currentPlayer.getDuration() / 1000L) < System.currentTimeMillis() - elapsedMillis) {
				return false;
			}
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	public static void playSound( int index) {
		System.out.println("Play Sound: "+index);
		lastHover = index;
		// The throttle is measured from the last sound that passed the priority check, and
		// lastHover is recorded even when the request is dropped.
		if (System.currentTimeMillis() - lastSoundTime < 500) return; // no more than 1/2 sec
		int id = index;
	    int type = 0;
	    
	    // soundon/off
	    if(musicEnabled)
	    {
	      if(id >= 0)
	      {
	        int blockType = blockTypes[id];
	        int currentBlockType = 666;

	        // A finished or stopped player no longer blocks anything. 666 exceeds every priority,
	        // so any sound may start.
	        if(!isSoundPlaying()) lastPressed = -1;

	        if(lastPressed >= 0) currentBlockType = blockTypes[lastPressed];

	        // While something plays, every sixth request for 25 gets top priority and can
	        // interrupt it.
	        if(id == 25 && currentBlockType != 666)
	        {
	          if(eventCount < 6) {
	            eventCount++;	         
	          } 
	          if (eventCount == 6) {
	            blockType = 0;
	            eventCount = 0;
	          }
	        }

	        if(blockType < currentBlockType)
	        {
	          stopSound();
	          // Stores the id before remapping, so later priority checks use that id's own
	          // blockTypes value.
	          lastPressed = index;
	          System.out.println("currentPlaying_real_index: "+ lastPressed);
	          // some ids share another sound, 27 to 30 play nothing
	          switch (id) {
	          	case 25: id = 18; break;
	          	case 26: id = 14; break;
	          	case 27:
	          	case 28: return;
	          	case 29: return;
	          	case 30: return;
	          }
	          System.out.println("After case: "+id);
	          // Ids below 8 are played as MIDI; the rest are played as WAV.
	          type = id < 8 ? 2 : 1;         
	  		  try {
	  			  int mt=type;
	  			  if (soundStreams[id]==null) { lastPressed = -1; return;}
	        	  // Streams are shared between plays, so each one must be rewound before a new
	        	  // player reads it.
	        	  soundStreams[id].reset();
	        	  currentPlayer = Manager.createPlayer(soundStreams[id], mediaTypes[mt]);
	        	  // Ids 4 and 5 loop until stopped.
	        	  if (id == 4 || id == 5) {
	        	  		System.out.println("if 2 cond");
	        	  		currentPlayer.setLoopCount(-1);
	        	  }
	        	  currentPlayer.realize();
	        	  currentPlayer.start();
			  	  ((VolumeControl)((Controllable)currentPlayer).getControl("VolumeControl")).setLevel(40);
			  	  elapsedMillis = System.currentTimeMillis();
			  		}
	  			catch(Exception e) {
	  			}
	          // Also set when player creation throws, so a failed sound still starts the 500 ms
	          // window.
	          lastSoundTime= System.currentTimeMillis();
	        }
	      }
	    }    
	}

	private static void stopSound() {
		try {
			if (currentPlayer != null) {
				System.out.println("STOP snd");
				lastPressed = -1;
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
				System.gc();
				lastPressed = -1;
			}
		} catch (Exception e) {
		}
	}
	
	// decodes one IMA ADPCM block into 505 unsigned 8-bit PCM samples
	private static void decodeAdpcmBlock( byte[] inData, byte[] outPCM, int inPos, int outpos)
	{
	  	int samplePred = readShort(inData, inPos);
	  	int stepSizeIdx = inData[inPos+2];
	  	// Block header is 4 bytes: 16-bit predictor, step index at +2 and an unused byte at +3;
	  	// nibble data starts after it.
	  	inPos+=4;
	  	
	  	int lastByte = 0;
	  	boolean ableToRead = false;
	  	int nibble = 0;
	    
	    // adpcmTable layout as read here: bytes 0-39 are the WAV header template, 40-71 are 16
	    // index adjustments (one 16-bit value per nibble) and 72 onwards is the step table, 2
	    // bytes per step index from 0 to 88.
	    int step = readShort(adpcmTable, 72 + (stepSizeIdx << 1));
	    outPCM[outpos] = (byte)(samplePred >>> 8);
	    outPCM[outpos] = (byte)(outPCM[outpos] & 0x7f | ~outPCM[outpos] & 0x80); // flip sign bit: signed to unsigned 8-bit
	    outpos++;
	    
	    // The 252 data bytes left in a 256-byte block give two nibbles each, so 504 samples. With
	    // the header sample that makes 505 outputs per block.
	    for (int i = 0; i < 504; i++) {
	    	// The high nibble of each byte is decoded before its low nibble.
	    	if (ableToRead) { // second nibble of the byte: lower 4 bits
	    		nibble =  lastByte & 0x0F;
	    	} else { // first nibble: upper 4 bits of the next byte
	    		nibble = lastByte = inData[inPos++]; 
	    		nibble >>= 4;
	    		nibble &= 0x0F;
	      	}
	    	ableToRead = !ableToRead;
	    	// The index is moved for the next step while diffq still uses the step read for the
	    	// current one, so the step must only be reloaded after the sample is applied.
	    	stepSizeIdx += readShort(adpcmTable, 40 + (nibble<<1));
	    	if (stepSizeIdx < 0) stepSizeIdx = 0; 
	    	// Clamped to 0..88 so the lookup stays inside the step table.
	    	if (stepSizeIdx > 88) stepSizeIdx = 88;
	    	int sign = nibble & 8;
	    	int delta = nibble & 7;
	    	// diffq approximates (delta + 0.5) * step / 4. For example, step 16 and delta 5 give 2
	    	// + 16 + 4 = 22.
	    	int diffq = step >> 3;
	    	if ((delta & 4) != 0) diffq+=step;
	    	if ((delta & 2) != 0) diffq+=step>>1;
	    	if ((delta & 1) != 0) diffq+=step>>2;
	    	if (sign  != 0) samplePred-=diffq; else samplePred+=diffq;
	    	step = readShort(adpcmTable, 72 + (stepSizeIdx << 1));
	    	// Keeps the high byte of the 16-bit prediction. Flipping bit 7 maps signed to
	    	// unsigned, so 0 becomes 0x80 and -32768 becomes 0x00.
	    	outPCM[outpos] = (byte) (samplePred >>> 8);
	        outPCM[outpos] = (byte) (outPCM[outpos] & 0x7f | ~outPCM[outpos] & 0x80);
	        outpos++;
	    }
	}
	
	// builds a WAV file: 44-byte header (template from adpcmTable) followed by the decoded blocks
	private static byte[] decodeAdpcm( byte[] inADPCM) {
		// The count is read as unsigned, so it ranges from 0 to 255.
		int samplesCount = inADPCM[0];
		samplesCount &= 0xff; // save unsigned value
		int inPos=1;
		int a = 505; // decoded samples per 256-byte input block
		// Example: 3 blocks give 1515 PCM bytes and a 1559-byte file.
		int size = a*samplesCount;
		byte[] outPCM = new byte[size+44];
		System.arraycopy(adpcmTable, 0, outPCM, 0, 40);
		// RIFF size excludes the 8-byte RIFF tag and size field, so 3 blocks store 1551 here.
		// Offset 40 holds the data chunk length.
		writeIntLe(outPCM, 4, size+44-8);
		writeIntLe(outPCM, 40, size);
		int outpos = 44;
		// Input must hold 1 + 256 * count bytes. A count byte of 0 yields a header-only WAV.
		for (int i = 0; i < samplesCount; i++) {
			decodeAdpcmBlock(inADPCM, outPCM, inPos, outpos);
			inPos+=256; 	// next block
			outpos+=505;
		}
		return outPCM;
	}
	
	private static void loadTitleScreen() {
		GameData.cache = null;
		SpriteSheet.cacheState[0]=0;
		  System.gc();
		  
		  backgroundImage = Image.createImage(264, 308);
		  backBuffer = backgroundImage.getGraphics();
		  loadResource("/d1", true);
		  
		  SpriteSheet.sharedData = readEntry(0);
		  backgroundSprite = new SpriteSheet();
		  backgroundSprite.load(readEntry(1), 0);
		  fontMenu = new SpriteSheet();		 
		  fontMenu.load(readEntry(2), 0);
		  fontMenu.prepare();
		  fontTitle = new SpriteSheet();
		  fontTitle.load(readEntry(5), 0);		  
		  storePage(0, readEntry(3), readEntry(4));
		  closeResource();
	}
    
	private void initGame2() {
		this.setFullScreenMode(true);

		loadTitleScreen();
		    
		curScreen = 1;
		System.currentTimeMillis();
		redrawFrame();
		waitFrames(30, 100);

		backgroundSprite = null;
		System.gc();

		// load intro screens
		curScreen = 2;
		page = 0;
		System.currentTimeMillis();
		redrawFrame();
	    
		waitFrames(30, 100);
	    page++;
	      
		System.currentTimeMillis();
		redrawFrame();
		waitFrames(20, 100);
	      
	    fontTitle = null;
	    System.gc();
	      
	    System.currentTimeMillis();      
	    curScreen = 4;      
	    this.loadAssets();
	    
	    curScreen = 6;  
	    
	    int mode = musicEnabled ? 1 : 2;
	    // Sound stays off while the screen is set up. Its previous value survives only as the
	    // state passed below, 1 for on and 2 for off.
	    musicEnabled = false;
	    setScreenWithState(7, mode);
	    showScreen(2);
	}
	  
	private void loadAssets() {
	    syncSaveRecord(false);
	    
	    appVersion = ((MIDlet) GloftDIEH.instance).getAppProperty("MIDlet-Version");
	      
	    lastEvent = 0;
	    loadResource("/d2", true); 
	    updateProgress();  
	      
	    // Must be loaded before loadSounds runs, since decodeAdpcm takes its header template and
	    // tables from here.
	    adpcmTable = readEntry(0);
	      
	    byte[] randomEntry = readEntry(1);
	    // Fills an existing array of at least 256 slots with 4-byte values; it does not allocate
	    // one.
	    for (int randomIndex = 0; randomIndex < 256; randomIndex++) {
	        sinTable[randomIndex] = readInt(randomEntry, randomIndex << 2);
	    }
	      
	    // Entries 7 to 13 go into an existing array of at least 7 slots.
	    for (int randomIndex = 0; randomIndex < 7; randomIndex++) {
	        levelFiles[randomIndex] = readEntry(7 + randomIndex);
	    }
	      
	    updateProgress();  
	      
	    this.storePage(1, readEntry(3), readEntry(4));
	    // Only drops the cache's reference once the page has been stored.
	    clearEntry(3);
	    clearEntry(4);
	      
	    updateProgress(); 
	      
	    this.storePage( 2, readEntry(5), readEntry(6));
	    clearEntry(5);
	    clearEntry(6);
	      
	    labels = new String[5];
	      
	    labels[0] = "";
	    labels[1] = ".";
	    labels[2] = ".."; 
	    labels[3] = "..."; 
	    labels[4] = getPageText(2, 122);
	      
	    updateProgress();
	      
	    aboutSprite = new SpriteSheet();
	    aboutSprite.load(readEntry(2), 0);
	    aboutSprite.prepare();
	    closeResource();
	    updateProgress();  
	      
	    updateProgress(); 
	      
	    System.currentTimeMillis();
	    System.gc();

	    waitFrames(4, 100);      
	}
	
	private void updateProgress() {
	    // A negative lastEvent disables progress counting and redraws.
	    if(lastEvent < 0) return;
	    lastEvent++;
	    redrawFrame();
	}
	
	private static void drawLoading( boolean fixedScale, int ticker) {
		if (fixedScale) {
	        backBuffer.setClip(0, 0, 240, 298);
	        backBuffer.setColor(5797564);
	        backBuffer.fillRect(0, 0, 240, 298);
		    screenGraphics.setClip(0, 0, 240, 298);
		    SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
		      
		} else {
			screenGraphics.setClip(0, 0, 240, 298);
			SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0,20);
		}
		
		fontMenu.setPalette(0);
		drawTicker(ticker);		    
	}
	
	private static void drawLoadingScreen() {
		drawProgressBar();	    
	}

	private static void drawProgressBar() {
	     screenGraphics.setClip(0, 0, 240, 298);
	     screenGraphics.setColor(0); 
	      
	     screenGraphics.fillRect(0, 0, 240, 298);
	      
	     // progress bar grows from the centre, 72 steps in total
	     int progressWidth = (120 * lastEvent) / 72;
	     screenGraphics.setColor(15003129); 
	     // Half-width grows to 120 at 72 steps. For example, lastEvent 36 gives a bar from x 60 to
	     // 180.
	     screenGraphics.fillRect(120 - progressWidth, 239, progressWidth << 1, 6);
	      
	     screenGraphics.setColor(5995903);
	     screenGraphics.drawRect(120 - progressWidth, 239, progressWidth << 1, 6);
	      
	     fontMenu.setPalette(0);	      
	     drawTicker(lastEvent);
	}
	
	private static void resetLevel() {
		cellWidth = currentCount;
		cellHeight = focusedRow;
		curScreen = 15;
		drawDialog(42, -1, 67, 67);
	    drawProgress(backBuffer);
	    titleImage = null;
	    frameCounter2 = 0;
	}

	private static void drawBackground() {
		if (backgroundSprite == null) {
			return;
		}
	    
	    screenGraphics.setColor(0);  
	    screenGraphics.fillRect(0, 0, 240, 298);
		backgroundSprite.drawFrame(screenGraphics, 0, 120, 149, 0, 0, 0);		
	}
	
	private static void updateIntro() {
		frameCounter2--;
	    
	    SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
	    fontLarge.drawFrame(screenGraphics, 1, 120,
	        298 - 12, 0, 0, 0);
	      
	    if(!introDone) 
	    {
	      // Registered only once; introDone stops the full-screen button being added again every
	      // frame.
	      addButton(0, 0, 240, 298, 41);	          
	      introDone = true;
	    }
	      
	    int event = consumePressed();
	      
	    if((inputMask != 0) || (event == 41))
	    {
	      curScreen = 6;
	      updateItemFlags();
	      setScreenWithState(0, 1);
	      frameCounter2 = 0;
	      activeItem = -1;
	      
	      showScreen(2);
	    } 
	      
	    // blinking prompt
	    if (frameCounter2 % 6 != 0) {      
	        fontMenu.setPalette(0);      
	        fontMenu.drawTextBox(screenGraphics, getPageText(2, 246),
	            120, 298 - 75, 240, 3);
	    }
	}
	
	private static void drawIntro() {		
		if (page == 0) {
	        screenGraphics.setColor(0xffffff);
	        screenGraphics.fillRect(0, 0, 240, 298);
	        fontTitle.drawFrame(screenGraphics, 0, 120, 149, 0, 0, 0);
	      
	        fontMenu.setPalette(0);
	        fontMenu.drawTextBox(screenGraphics, getPageText(0, 1), 120, 298 - 10, 240, 33);
		}else 
	    {
	        screenGraphics.setColor(0xff000000);
	        screenGraphics.fillRect(0, 0, 240, 298);
	        fontMenu.setPalette(0);
	        fontMenu.drawTextBox(screenGraphics, getPageText(0, 0), 120,
	          149, 240, 3);
	    }
	}
	
	private static void updateSplash() {
		frameCounter2++;
		int event = consumePressed();
	    
	    if(event == 7) {
	    	inputMask = 65536;
	    }
	      
	    // skip the splash screens
	    if((inputMask & 0x10000) != 0) {
	    	// Setting the counter to 45 with page 2 makes the branch below leave the splash on
	    	// this same frame.
	    	frameCounter2 = 45;
	        page = 2;
	    }
	    
	    if(page == 0) {
	    	// Each splash image is drawn into the back buffer once, on frame 1, and then copied to
	    	// the screen every frame.
	    	if (frameCounter2 == 1) {
	            try {
	              splashImage = Image.createImage("/e_1.png");
	              backBuffer.setClip(0, 0, 240, 298);
	              backBuffer.setColor(-16777216);
	              backBuffer.fillRect(0, 0, 240, 298);
	              SpriteSheet.drawImage(backBuffer, splashImage, 120, 59, 17);
	              fontMenu
	                  .drawTextBox(backBuffer, getPageText(0, 4),
	                      120,
	                      298 - 60, 240, 3);
	            } catch(Exception e){
	            	
	            }
	      }
	      else if (frameCounter2 == 45) {
	        page = 1;
	        frameCounter2 = 0;
	      }
	      
	      SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
	    } else {
	        if (frameCounter2 == 1 && page == 1) {
	            try {
	              splashImage = Image.createImage("/e_2.png");
	              backBuffer.setClip(0, 0, 240, 298);
	              backBuffer.setColor(-16777216);
	              backBuffer.fillRect(0, 0, 240, 298);
	              SpriteSheet.drawImage(backBuffer, splashImage, 120, 59, 17);
	              fontMenu.drawTextBox(backBuffer, getPageText(0, 4 + page),
	                  120, 298 - 60, 240,
	                  3);
	            } catch(Exception e){
	            	
	            }
	          } else if (frameCounter2 == 45) {
	            if (page == 1) {
	              page++;
	              frameCounter2 = 0;
	            } else {
	              // Empties the screen stack before moving to screen 41.
	              while (activeSlot >= 0)
	                popScreen();
	              curScreen = 41;
	            }
	          }

	        SpriteSheet.drawImage(screenGraphics, backgroundImage, 0, 0, 20);
	    }

		fontMenu.setPalette(0);
		fontMenu.drawText(screenGraphics, getPageText(0, 7), 0, 298, 36);
	}
	
	private static void pushScreen() {
		// The stack holds at most 8 saved screens, and activeSlot -1 means it is empty.
		activeSlot++;
	    pendingSlots[activeSlot] = curScreen;
	    cooldowns[activeSlot] = screenId;
	    screenStackState[activeSlot] = curState;
	    
	    curState = 1;
	    curSelection = -1;
	    frameCounter2 = 0;
	    
	    if(curScreen == 6 || curScreen == 17) {
	      updateItemFlags();
	    }
	}
	
	private static void popScreen() {
		// Needs activeSlot >= 0. The saved screen is rebuilt through setScreenWithState, so its
		// buttons and item counts are recomputed.
		curScreen = pendingSlots[activeSlot];
	    setScreenWithState(cooldowns[activeSlot], screenStackState[activeSlot]);
	    activeSlot--;
	    frameCounter2 = 0;
	    if(curScreen == 6) updateItemFlags();
	    
	    // resume the looping music when returning to the game
	    if ((curScreen == 16) && (gameState == 0)) {
	    	// cellHeight 3 to 5 correspond to the looping tracks 4 and 5 chosen in loadSounds.
	    	int idx = -1;
	    	switch (cellHeight) {
	    		case 3: 
	    		case 4: idx = 4; break;
	    		case 5: idx = 5; break;    			
	    	}	    		
	    	if (idx >= 0) playSound(idx);
	    }
	}
	
	private static void setScreen(int som) {
		pushScreen();
		setScreenWithState(som, 1);
		activeItem = -1;
	}
	
	private static void setScreenWithState(int idx, int state) {
	    flags = idx;
	    if(idx == 9) {
		      clearButtons();
		      menuBuilt = false;
		      itemsDrawn = false;
		      extraKeysFlag = false;
	    }
	    
	    if(idx == 0 || idx == 7) {
	        clearButtons();
	        itemsDrawn = false;
	        addButton(0, 285, 60, 13, 7);
	        extraKeysFlag = false;
	    }
	    	    
	    //add soft keys panel
	    if((idx >= 1 || idx <= 8) && idx != 7) {
	    	System.out.println(" 2 Soft Keys added");
	    	itemsDrawn = false;
	    	clearButtons();
	    	if (!actionLocked) {
		        addButton(0, 285, 60, 13, 7);
		        addButton(180, 285, 60, 13, 8);
		        actionLocked= true;
	    	}
	    }
	    screenId = idx;
	    curState = state;
	    curSelection = -1;
	    
	    menuItems =  screenTable[idx];
	    itemCount = 0;
	    unlockedCount = 0;
	    
	    // 0x20000 marks hidden items, 0x10000 disabled ones
	    for(int randomIndex = 1; randomIndex <= (menuItems.length - 3); randomIndex++)
	    {
	      // Items sit at indexes 1 to length-3. Element 0 and the last two entries are not
	      // counted.
	      if((menuItems[randomIndex] & 0x20000) == 0)
	      {
	        itemCount++;

	        if((menuItems[randomIndex] & 0x10000) == 0)
	          unlockedCount++;
	      }
	    }

	    if(unlockedCount > 0) {
	      // Advances to the first item with neither bit set, wrapping to 1. The unlockedCount
	      // check guarantees such an item exists, otherwise this loop would never end.
	      while((menuItems[curState] & 0x30000) != 0)
	      {
	        curState++;
	        if(curState > (menuItems.length - 3))
	          curState = 1;
	      }
	    }	 
	}
	
	private static String getLabel( int id)
	{	 
	    if(id == 11) {
	    	// When music is off the next text id is used.
	    	return(getPageText(1, musicEnabled ? id : (id + 1)));
	    }
	    if(id == 20) {
	    	return(getPageText(1, id + difficulty2)); 
	    }
	    if(id == 17) {
	    	return(getPageText(1, id + difficulty2)); 
	    }
	    if(id == 2) {
	    	return(getPageText(1, (gridWidth < 2) ? 2 : 3));
	    }    
	    return(getPageText(1, id));
	}
	
	private static void drawGradient( Graphics g, int y) {
		int v4, v5;
	    for (int randomIndex = 0; randomIndex < 16; randomIndex++) {
	      // Each pass is brighter and narrower on the same row. Pass 0 draws grey 15 across
	      // 0..239, and pass 15 draws 255 across 112..127.
	      v4 = 0xf + (randomIndex << 4);
	      g.setColor(v4, v4, v4);
	      v5 = 120 - (randomIndex * 120 >> 4);
	      g.drawLine(120 - v5, y, 120 + v5 - 1, y);
	    }
	}

}
