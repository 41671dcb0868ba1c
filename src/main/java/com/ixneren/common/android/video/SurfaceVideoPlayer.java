package com.ixneren.common.android.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.debug.DebugConfig;
import com.ixneren.common.time.Clock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A video player engine that renders on a surface of the user's chooing.
 * 
 * The engine will play on real time and decoded samples will be rendered on the {@link Surface}.
 *
 * Use methods such as {@link #prepare()} or {@link #start()} to control the playback.
 * 
 * Synchronization can be done by using a {@link FrameSyncChecker}
 * 
 * Example Usage:
 * <pre class="prettyprint">{@code
 * SurfaceVideoPlayer player = new SurfaceVideoPlayer(clock);
 * player.setDataSource(pathToVideo);
 * player.setSurface(surface);
 * player.prepare();
 * player.start();
 * }
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class SurfaceVideoPlayer {
	public static final boolean DEBUG = DebugConfig.isEnabled();
	/**
	 * Not final: in debug builds each constructor overwrites this shared tag, so every instance
	 * logs under the newest one.
	 */
	public static String TAG = "SurfaceVideoPlayer";
	/**         
	 * Listens to changes in {@link SurfaceVideoPlayer}.
	 * 
	 * Listeners are notified on a thread which is not a thread
	 * in which SurfaceVideoPlayer was created.
	 */
	interface PlayerListener {
		
		/**
		 * Notified when the first frame has been decoded and is
		 * currently on the surface
		 */
		void onFirstFrame(SurfaceVideoPlayer player);
		
		/**
		 * Called upon error while decoding.
		 */
		void onError(Exception e);
	}
	
	/**         
	 * Listens to the completion of a seek operation
	 * 
	 * Listeners are notified on a thread which is not a thread
	 * in which SurfaceVideoPlayer was created.
	 */
	interface SeekCompleteListener {

		void onSeekComplete(SurfaceVideoPlayer player);
	}
	
	/**
	 * Synchronizes the returning of frames from {@link SurfaceVideoPlayer}.
	 * 
	 * While playing, the {@link SurfaceVideoPlayer} keeps waiting until a new frame
	 * is available or a new command is posted.
	 * 
	 * The {@link FrameSyncChecker} should be aware of any seeks.
	 */
	interface FrameSyncChecker {
		
		/**
		 * Wait for a new frame.
		 * @param timeoutMs max time to wait.
		 * @return true if a new frame is available.
		 */
		boolean waitForFrame(int timeoutMs);
	}

	private Clock clock;
	private PlayerListener listener = null;
	private SeekCompleteListener seekCompleteListener = null;
	
	private String dataSourcePath;
	private Surface surface;
	private FrameSyncChecker frameSyncChecker = null;
	private boolean prepared = false;
	
	/**
	 * Volatile because the decoder thread writes it while other threads read it.
	 */
	private volatile long presentationTimeUs;
	private int rotationDegrees = 0;
	private int videoWidth;
	private int videoHeight;
	private long durationUs;
	private int videoTrackIndex;
	
	private float speedFactor = 1f;
	
	private boolean finished = false;
	private DecoderThread decoderThread;
	
	private MediaExtractor extractor = null;
	
	private ActionQueue actionQueue = new ActionQueue();
	private boolean naturallyRotated=false;
	
	/**
	 * Creates a new player 
	 */
	public SurfaceVideoPlayer(Clock clock) {
		this.clock = clock;
		if (DEBUG) {
			TAG = "SurfaceVideoPlayer-"+Integer.toHexString(toString().hashCode());
		}
	}

	/**
	 * Sets the video dataSource
	 * @param path to a file
	 * @throws IllegalArgumentException Throws if {@code path} is null
	 * @throws FileNotFoundException Throws if path is not readable or does not exist.
	 */	
	public void setDataSource(String path) throws FileNotFoundException {
		if (path == null) {
			throw new IllegalArgumentException("Path is null");
		}
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		if (!file.canRead()) {
			throw new FileNotFoundException("Unable to read " + path);
		}
		
		this.dataSourcePath = path;
	}
	
  public boolean isNaturallyRotated(){
    return naturallyRotated;
  }
  
	/**                         
	 * Change speed 
	 * @param speedFactor  1f for normal speed. 0.5 for half speed and 2.0 for double speed
	 * @throws IllegalStateException - If already prepared
	 */
	void setSpeedFactor(float speedFactor) {
		if (prepared) {
			throw new IllegalStateException("Already prepared. Call Change speed factor only before calling prepare");
		}
		
		this.speedFactor = speedFactor;
	}
	
	/**
	 * Sets the surface to draw the frames on.
	 * 
	 * See {@link MediaCodec#configure(android.media.MediaFormat, Surface, android.media.MediaCrypto, int)}
	 * 
	 * @param surface to receive frames.
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
	}
	
	/**
	 * Sets the listener
	 * 
	 * @param listener to listen.
	 */
	void setListener(PlayerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Sets the seek complete listeners for the player
	 * 
	 * @param listener to listen
	 */
	void setSeekCompleteListener(SeekCompleteListener listener) {
		this.seekCompleteListener = listener;
	}
	
	/**
	 * Prepares the player for operation.
	 * 
	 * @throws IOException Throws if failed to read the file from the storage.
	 * @throws IllegalStateException if {@link #setDataSource(String)} was not called before.
	 */
	public void prepare() throws IOException {
		if (prepared) {
			throw new IllegalStateException("Already prepared");
		}
		
		if (dataSourcePath == null) {
			throw new IllegalStateException("Did not call setDataSource");
		}
		// Set before any extractor work; a failure below releases the extractor and clears it
		// again, so prepare can be called again.
		prepared = true;
		
		boolean prepareOk = false;
		extractor = new MediaExtractor();
		try {
		extractor.setDataSource(dataSourcePath);
		
		videoTrackIndex = findVideoTrack(extractor);
		
		if (videoTrackIndex < 0) {
			throw new RuntimeException("No video track found in " + dataSourcePath);
		}
		extractor.selectTrack(videoTrackIndex);
			
		MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
		
		videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
		videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
		durationUs = format.getLong(MediaFormat.KEY_DURATION);
		// Durations are kept in playback time: 10,000,000 us at speed 2 becomes 5,000,000 us.
		durationUs = (long) (durationUs / speedFactor);

    if(format.containsKey(MediaFormat.KEY_ROTATION)){
      rotationDegrees = format.getInteger(MediaFormat.KEY_ROTATION);
    }else{
      // No rotation key in the format: fall back to the metadata reader
      rotationDegrees = VideoMetadataReader.getInstance().getRotation(dataSourcePath);
      if(rotationDegrees == 90|| rotationDegrees == 270|| rotationDegrees==-90 || rotationDegrees==-270){
        naturallyRotated=true;
        ErrorReporter.getInstance().report(new IllegalStateException("Naturally rotated video without orientation header"));
      }
    }

    // A quarter-turn rotation swaps the reported size: 1920x1080 at 90 degrees becomes 1080x1920.
    if (rotationDegrees == 90 || rotationDegrees == 270|| rotationDegrees==-90 || rotationDegrees==-270) {
			int tmp = videoWidth;
			videoWidth = videoHeight;
			videoHeight = tmp;
		}
    
		if (DEBUG) {
			Log.d(TAG, "File=" + dataSourcePath + " speed=" + speedFactor);
			Log.d(TAG, "Movie duration=" + durationUs + " size=" + videoWidth + "x" + videoHeight + " rotate:" + rotationDegrees);
		}
		prepareOk = true;
		} finally {
			if (!prepareOk) {
				extractor.release();
				extractor = null;
				prepared = false;
			}
		}

		decoderThread = new DecoderThread();
		// From here the decoder thread owns the extractor and codec. Control reaches it only
		// through actionQueue and the thread's fields.
		decoderThread.start();
	}

	/**                                 
	 * Start the playback
	 * @throws IllegalArgumentException - If not prepared
	 */
	public synchronized void start() {
		if (DEBUG) {
			Log.d(TAG, "Request start");
		}
		checkPrepared();
		
		// Command codes shared with DecoderThread and ActionQueue: 1 start, 2 stop, 3 seek, 4
		// pause. 0 means none pending.
		actionQueue.postCommand(1);
	}
	                       
	/**                                 
	 * Pause the playback
	 * @throws IllegalArgumentException - If not prepared
	 */	
	public synchronized void pause() {
		if (DEBUG) {
			Log.d(TAG, "Request pause");
		}		
		checkPrepared();
		
		actionQueue.postCommand(4);
	}
	
	/**
	 * Stops the playback.
	 * 
	 * The {@link #isFinished()} will return true after this call when the player has actually stopped.
	 */
	public synchronized void stop() {
		if (DEBUG) {
			Log.d(TAG, "Request stop");
		}		
		
		if (decoderThread != null) {
			// The flag ends the decode loops, and posting stop also wakes a thread blocked in
			// awaitCommand.
			decoderThread.requestStop();
			actionQueue.postCommand(2);
			decoderThread = null;
		}
		
		prepared = false;
	}
	
	/**
	 * Whether the playback has finished.
	 */
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Returns the rotation in degrees
	 * @throws IllegalArgumentException - If not prepared
	 */
	public int getRotationDegrees() {
		checkPrepared();
		
		return rotationDegrees;
	}
	
	/**
	 * Returns the duration of the video.
	 */
	public long getDurationUs() {
		return durationUs;
	}
	
	/**
	 * Returns the presentation time in US for the last frame drawn to the surface.
	 */
	public long getPresentationTimeUs() {
		return presentationTimeUs;
	}
	
	/**
	 * Seek to the requested position
	 * @param positionUs position in US.
	 * @throws IllegalArgumentException - If not prepared
	 */
	private void seekToUs(long positionUs) {
		if (DEBUG) {
			Log.d(TAG, "Request seek to " + positionUs + " us");
		}
		checkPrepared();
		
		decoderThread.seek(positionUs);
	}
	
	/**
	 * Seek to the requested position
	 * @param positionMs position in milliseconds
	 * @throws IllegalArgumentException - If not prepared
	 */
	public void seekTo(int positionMs) {
		// Widening before the multiply keeps large positions from overflowing int: 3,000,000 ms
		// becomes 3,000,000,000 us.
		seekToUs((long)positionMs * 1000l);
	}
	
	
	private void checkPrepared() {
		if (!prepared) {
			throw new IllegalArgumentException("Not prepared");
		}
	}
	
	/**
	 * Returns the index of the first video stream in {@code extractor}.
	 */
	private int findVideoTrack(MediaExtractor extractor) {
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/")) {
				if (DEBUG) {
					Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
				}
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Each step has its own try, so a failing stop or reset still lets release run. reset is only
	 * called on Lollipop and later.
	 */
	private void releaseCodec(MediaCodec codec) {
		if (codec != null) {
			if (DEBUG) {
				Log.d(TAG, "Releasing decoder");
			}
			
			try {
				codec.stop();
			}catch (Exception e) {
				AppLog.logException(TAG, "Exception while stopping. File path: " + dataSourcePath, e);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					codec.reset();
				}catch (Exception e) {
					AppLog.logException(TAG, "Exception while releasing. File path: " + dataSourcePath, e);
				}
			}
			
			try {
				codec.release();
				if (DEBUG) {
					Log.d(TAG, "Released decoder for file path: " + dataSourcePath);
				}
			}catch (Exception e) {
				AppLog.logException(TAG, "Exception while releasing. File path: " + dataSourcePath, e);
			}
		}
	}
	
	/**
	 * States: 0 waiting for the first frame, 1 paused, 2 playing, 3 seeking (dropping frames until
	 * the target).
	 */
	private class DecoderThread extends Thread {
		private int state = 0;
		private boolean stopRequested = false;
		private long seekTargetUs = 0;
		
		@Override
		public void run() {
			// Negative values are more favorable than the default priority of 0.
			Process.setThreadPriority(-3);
			changeState(0);
			
			try {
				decodeLoop();
			}catch (IOException e) {
				AppLog.error(TAG, "Failed to read video frames. Probably decoder problems.", e);
				if (listener != null) {
					listener.onError(e);
				}
			}
			// Set on both normal exit and error, so isFinished turns true after a failed decode
			// too.
			finished = true;
			if (DEBUG) {
				Log.d(TAG, "Thread stopped");
			}
		}
		
		private void requestStop() {
			stopRequested = true;
		}
		
		private void seek(long seekTargetUs) {
			// Out-of-state seeks are logged and ignored.
			if (state != 0 && state != 1 && state != 3) {
				AppLog.warn(TAG, "Seek ignored. state=" + state);
				return;
			}
			
			// The target is in playback time and is clamped to the speed-scaled duration. The
			// extractor later seeks to target * speedFactor, so 4 s at speed 2 reads from 8 s.
			this.seekTargetUs = Math.min(seekTargetUs, getDurationUs());
			changeState(1);
			
			// Wakes a thread paused in awaitCommand.
			actionQueue.postCommand(3);
		}
		
		private void changeState(int newState) {
			if (DEBUG) {
				Log.d(TAG, "Change state " + state + " -> " + newState);
			}
			state = newState;
		}
		
		/**
		 * Each pass creates a codec, decodes to the end of the stream, then waits in
		 * waitForEosAction. A seek after the end starts another pass with a fresh codec. On exit,
		 * the extractor and the caller's surface are released here.
		 */
		private void decodeLoop() throws IOException {
			MediaCodec codec = null;
			try {
				while (!stopRequested) {
					try {
						MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
						format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
						
						if (DEBUG) {
							Log.d(TAG, "Allocating outputs surface");
						}
						
						String mime = format.getString(MediaFormat.KEY_MIME);
						if (DEBUG) {
							Log.d(TAG, "Allocating decoder for mime " + mime + ". File path: " + dataSourcePath);
						}
						codec = MediaCodec.createDecoderByType(mime);
						decodeFrames(format, codec);
						releaseCodec(codec);
						codec = null;
						
						waitForEosAction();
					}catch (Exception e) {
						ErrorReporter.getInstance().report(e);
						// Any failure ends the loop. run then reports it to the listener and marks
						// the player finished.
						throw new IOException(e);
					}
				}
			}finally {
				releaseCodec(codec);
				extractor.release();
				extractor = null;
				surface.release();
			}
		}
		
		/**
		 * After the end of the stream, only stop or seek ends the wait; start and pause commands
		 * are consumed and ignored.
		 */
		private void waitForEosAction() {
			if (!stopRequested) {
				if (DEBUG) {
					Log.d(TAG, "Waiting for EOS action");
				}
				changeState(1);
				
				boolean completed = true;
				
				while (completed) {
					int action = actionQueue.awaitCommand();
					switch (action) {
						case 2:
							if (DEBUG) {
								Log.d(TAG, "EOS Action command:stop");
							}
							stopRequested = true;
							completed = false;
							break;
						case 3:
							if (DEBUG) {
								Log.d(TAG, "EOS Action command:seek " + seekTargetUs + " us");
							}
							changeState(3);
							// Reading restarts from the sync frame at or before the target.
							// decodeFrames then drops frames in state 3 until it reaches the
							// target.
							extractor.seekTo((long)(seekTargetUs * speedFactor), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
							completed = false;
							break;
					}
				}
			}
		}
		
		/**
		 * Decode frames until stop requested.
		 */
		private void decodeFrames(MediaFormat format, MediaCodec codec) {
			// Decoded frames are rendered straight to the surface through releaseOutputBuffer.
			codec.configure(format, surface, null, 0);
			codec.start();

			ByteBuffer[] decoderInputBuffers = codec.getInputBuffers();
	       
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			// Playback position (ms) the real time clock resumes from on start
			int resumePositionMs = 0;
			boolean inputDone = false;
			boolean outputDone = false;
			long realtimeStartMs = 0;
			long realTimeInputEosMs = 0;
			
			// Timeout to use while dequeue. Using 0 makes the thread busy-wait
			long timeoutUs = 10000l;
			while (!outputDone && !stopRequested) {
				if (DEBUG) {
					Log.d(TAG, "Reader thread loop inputDone=" + inputDone + " outputDone=" + outputDone);
				}
	   
				if (!inputDone) {
					int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
					if (inputBufIndex >= 0) {
						ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
	 
						// Extractor returns the size of the read sample or EOF
						int chunkSize = extractor.readSampleData(inputBuf, 0);
					
						if (DEBUG) {
							Log.d(TAG, "Read Chunk size " + chunkSize);
						}	 
		                if (chunkSize < 0) {
		                    // End of stream -- send empty frame with EOS flag set.
		                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0L,
		                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		                    inputDone = true;
		                    realTimeInputEosMs = clock.now();
		                    if (DEBUG) {
		                    	Log.d(TAG, "sent input EOS");
		                    }
		                } else {
		                    if (extractor.getSampleTrackIndex() != videoTrackIndex) {
		                    	AppLog.warn(TAG, "WEIRD: got sample from track " +
		                    			extractor.getSampleTrackIndex() + ", expected " + videoTrackIndex);
		                    }
		                    long presentationTimeUs = extractor.getSampleTime();
		                    codec.queueInputBuffer(inputBufIndex, 0 /* offset */, chunkSize,
		                    	presentationTimeUs, 0 /*flags*/);
		                    
		                    if (DEBUG) {	
			                    Log.d(TAG, "Queued buffer, size=" + chunkSize + " presentationTimeUs=" + presentationTimeUs +
		                    			" delta: " + (presentationTimeUs / 1000 - seekTargetUs / 1000));
		                    }
		                    
		                    extractor.advance();
		                }		
					} else {
						if (DEBUG) {
							Log.d(TAG, "Input buffer not available");
						}
					}
				}
				
				// Stops waiting if the decoder does not signal output end of stream within 1000 ms
				// of input end of stream.
				if (inputDone && !outputDone) {
					// Give up when no output EOS arrives within a second after input EOS
					long timeSinceInputEnded = clock.now() - realTimeInputEosMs;
					if (timeSinceInputEnded >= 1000) {
						ErrorReporter.getInstance().report(new IllegalStateException("Giving up on waiting for outputDone"));
						outputDone = true;
					}
				}

				if (!outputDone) {				
					int decoderStatus = codec.dequeueOutputBuffer(info, timeoutUs);
	                
					if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
	                    // no output available yet
	                    if (DEBUG) {
	                    	Log.d(TAG, "No output from decoder available");
	                    }
	                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	                    // Not expected for a decoder, but this is fine.
	                	if (DEBUG) {
	                		Log.d(TAG, "Decoder output buffers changed");
	                	}
	                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	                    // Expected once we’re processing some buffers
	                    MediaFormat newFormat = codec.getOutputFormat();
	                    if (DEBUG) {
	                    	Log.d(TAG, "Decoder output format changed: " + newFormat);
	                    }
	                } else if (decoderStatus < 0) {
	                    throw new IllegalStateException("Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);       
	                } else { // decoderStatus >= 0	
	                	if (DEBUG) {
	                		Log.d(TAG, "surface decoder given buffer " + decoderStatus + " size " + info.size);
	                	}
	                	if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                		// Complete the job
	                		outputDone = true;
	                		if (DEBUG) {
		                		Log.d(TAG, "Output EOS");
		                	}
	                	}
	
	                	// Empty buffers, such as a bare end-of-stream marker, are neither rendered
	                	// nor timed.
	                	boolean buffered = info.size != 0;
	                	// realtimeStartMs is set to now minus the resume position, so this is the
	                	// playback position. Resumed at 3000 ms, 500 ms later it reads 3500.
	                	int realCurrentTimeMs = (int)(clock.now() - realtimeStartMs);
	                	if (buffered) {
	                		// Presentation time in playback ms: 4,000,000 us at speed 2 gives
	                		// 2000.
	                		int currentPresentationTimeMs = (int) (info.presentationTimeUs / 1000 / speedFactor);
	                		if (state == 2) {
		                		// Sleeps until the frame is due; a late frame is shown at once.
		                		if (realCurrentTimeMs < currentPresentationTimeMs) {	                			
		    	                    int timeToWait = currentPresentationTimeMs - realCurrentTimeMs;
		    	                    if (DEBUG) {
		    	                    	Log.d(TAG, "Waiting " + timeToWait + " at " + realCurrentTimeMs);
		    	                    }
		                			clock.sleep(timeToWait);
		                			if (DEBUG) {
		                				Log.d(TAG, "Wait ended");
		                			}
		                		}
	                		}else if (state == 3) {
	                			// Seeking. Drop frames until reach target
	                			int seekTargetMs = (int)(seekTargetUs / 1000);
	                			
		                		// Reaching the end of input also finishes a seek whose target lies
		                		// past the last frame. Afterwards the player pauses at the target.
		                		if (inputDone || currentPresentationTimeMs >= seekTargetMs) {
		                			changeState(1);
		                			
		                			// Lets input feeding resume after a seek that ran into the end
		                			// of input.
		                			inputDone = false;
		                			if (DEBUG) {
		                				Log.d(TAG, "Seek complete @ " + seekTargetMs);
		                			}
		                			
		                			if (seekCompleteListener != null) {
		                				seekCompleteListener.onSeekComplete(SurfaceVideoPlayer.this);	
		                			}
		                			resumePositionMs = seekTargetMs;
		                		}
	                		}
	                	}
	                					
						if (frameSyncChecker != null) {
							if (DEBUG) {
								Log.d(TAG, "Start waiting for frameSyncChecker");
							}
							
							boolean gotFrame = false;
							
							int maxWaitMs = 200 * 30;
							
							// Exits only when a frame arrives, playback leaves state 2, or a
							// command is pending. maxWaitMs never ends the loop.
							while (!gotFrame && state == 2 && !actionQueue.hasCommand()) {
								gotFrame = frameSyncChecker.waitForFrame(200);
								maxWaitMs -= 200;
								if (maxWaitMs < 0 && !gotFrame) {
									// Keeps waiting past this point until a frame or a command arrives
								}
							}
							
							if (DEBUG) {
								Log.d(TAG, "Ended waiting for frameSyncChecker");
							}
						}
						
						if (buffered) {
							// Updated before rendering, so readers see the time of the frame about
							// to appear, in playback time.
							presentationTimeUs = (long) (info.presentationTimeUs / speedFactor);
						}

						codec.releaseOutputBuffer(decoderStatus, buffered);
						
						if (buffered) {
							// First frame: pause, notify, then apply any seek target stored before
							// the first frame.
							if (state == 0) {
								changeState(1);
								resumePositionMs = 0; // resume position reset
								
								if (listener != null) {
									listener.onFirstFrame(SurfaceVideoPlayer.this);
								}
								
								if (seekTargetUs > 0) {
									if (DEBUG) {
			                			Log.d(TAG, "Starting initial seek to " + seekTargetUs + " us");
			                		}
		
				                    extractor.seekTo((long)(seekTargetUs * speedFactor), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				                    changeState(3);
				                    // The seek is carried out here, so the pending seek command is
				                    // discarded.
				                    actionQueue.clearCommand();
								}
							}else if (state == 2) {
								if (DEBUG) {
									Log.d(TAG, "Checking reader action");
								}
								
								// Non-blocking. Only pause is acted on; any other command taken
								// here is dropped, though stop still ends the loop through
								// stopRequested.
								int action = actionQueue.takeCommand();
								if (action == 4) {
									if (DEBUG) {
				                		Log.d(TAG, "Changing stat e to paused");
				                	}
				                	changeState(1);
				                	// Pausing remembers the playback position so start resumes
				                	// from it.
				                	resumePositionMs = realCurrentTimeMs;
								}
							}
							
							if (state == 1) { // paused
								if (DEBUG) {
			                		Log.d(TAG, "Paused, waiting for action");
			                	}
								
								int action = actionQueue.awaitCommand();
								switch (action) {
									case 1: // start
										if (DEBUG) {
						                	Log.d(TAG, "Action command:start");
						                }
										changeState(2);
										// Backdates the start so realCurrentTimeMs continues from
										// resumePositionMs.
										realtimeStartMs = clock.now() - resumePositionMs;

										break;
									case 2: // stop
										if (DEBUG) {
											Log.d(TAG, "Action command:stop");
										}
	
										stopRequested = true;
										break;
									case 3: // seek	
										if (DEBUG) {
											Log.d(TAG, "Action command:seek " + seekTargetUs + " us");
										}
										
										extractor.seekTo((long)(seekTargetUs * speedFactor), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
										changeState(3);
										// Discards frames still queued from before the seek.
										codec.flush();
										break;
									default:
										if (DEBUG) {
		                					Log.d(TAG, "Unknown pause action received: " + action);
		                				}
										break;
								}
							}
						}
	                }
				}
			}
		}
		
	}

	/**
	 * A single-slot mailbox: a newer command replaces one not yet taken, and posting the pending
	 * command again changes nothing.
	 */
	private static class ActionQueue {
		private int command = 0;
		
	  public synchronized void clearCommand() {
			postCommand(0);
		}
		
		public synchronized void postCommand(int command) {
			if (this.command != command) {
				this.command = command;
				// Clearing to 0 wakes no one, since awaitCommand waits for a nonzero command.
				if (command != 0) {
					notifyAll();
				}
			}
		}
		
		synchronized int awaitCommand() {
			// Interrupts are swallowed; only a posted command ends the wait.
			while (command == 0) {
				try {
					wait();
				} catch (InterruptedException ignore) {
				}
			}
			int cmd = command;
			command = 0;
			return cmd;
		}
		
		public synchronized int takeCommand() {
			int cmd = command;
			command = 0;
			return cmd;
		}
		
		synchronized boolean hasCommand() {
			return command != 0;
		}
	}
}
