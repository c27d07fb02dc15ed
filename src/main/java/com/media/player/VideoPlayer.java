package com.media.player;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.Surface;

import com.f.a.anim.SpriteNode;
import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.core.Texture;
import com.f.a.model.Bounds;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.GlUtil;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONObject;

public class VideoPlayer extends SpriteNode {
	// textures
	private int textureId;

	// trigger variables
	private int videoTrack = -1;
	private boolean sourceReady = false;
	private boolean prepared = false;
	private boolean finished = true;
	private boolean frameAvailable = false;
	private boolean ready = false;
	private boolean paused = false;

	// state
	private boolean looping = false;
	private boolean useCodec = false;
	private String path;

	// decoder & surface
	private Surface surface;
	private SurfaceTexture surfaceTexture;
	private MediaCodec codec;
	private MediaExtractor extractor;
	private MediaPlayer mediaPlayer;

	// buffers
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private MediaCodec.BufferInfo bufferInfo;
	/**
	 * 8 floats of 4 bytes: x and y for each of the four quad corners.
	 */
	private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private byte[] frameBuffer;
	private byte[] yPlane;
	private byte[] uPlane;
	private byte[] vPlane;
	private int[] textureIds;

	private JsonListener finishListener;

	// status
	private int state; // 2-input, 1-output, 0-end
	private int outputIndex;

	// timestamp
	private long startTime;

	private int videoWidth;
	private int videoHeight;
	private int stride;
	private int sliceHeight;

	// temp file stream
	private FileInputStream stream;

	/**
	 * Dequeue decoded output, copy it into the planes and handle end of stream. The output buffer is released later in renderFrame.
	 */
	private void readOutput() {
		state = 2;
		// Wait at most 10000 microseconds (10 ms) for decoded output.
		outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
		switch (outputIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				outputBuffers = codec.getOutputBuffers();
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			default:
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
					// buffer
					ByteBuffer buffer = outputBuffers[outputIndex];

					// frame buffer
					if (frameBuffer == null || frameBuffer.length != bufferInfo.size) {
						frameBuffer = new byte[bufferInfo.size];
					}
					buffer.get(frameBuffer);
					buffer.position(bufferInfo.offset);
					buffer.rewind();

					// split
					splitYuv(frameBuffer);
					// Hold this output buffer; renderFrame releases it once its presentation time
					// is due.
					state = 1;
				}
				break;
		}

		// stop
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			// Loop by rewinding the source and restarting the clock; the flush invalidates every
			// dequeued buffer, so outputIndex is cleared to keep renderFrame from releasing a
			// stale index.
			if (looping) {
				extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
				startTime = System.currentTimeMillis();
				codec.flush();
				bufferInfo = new MediaCodec.BufferInfo(); // reset
				outputIndex = -1;
			} else {
				// State 0 and finished make renderFrame do nothing from now on; the end is reported
				// as the player's completion does.
				state = 0;
				finished = true;
				notifyFinished();
			}
		}
	}

	/**
	 * Close stream.
	 */
	private void closeStream() {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
			}
			stream = null;
		}
	}

	/**
	 * Notify about end of video playing by calling json listener onJsonReady with null result.
	 */
	private void notifyFinished() {
		// just pass null as a result
		if (finishListener != null) {
			finishListener.onJsonReady(null);
		}
	}

	/**
	 * Report that the video can't be played: the source is closed and the failure function runs.
	 */
	private void reportFailure() {
		finished = true;
		closeStream();
		fireEnd();
	}

	/**
	 * Configure decoder by specific codec (with the same name as mime type).
	 * 
	 * @return If decoder was successfully configured
	 */
	private boolean configureDecoder() {
		MediaFormat format = extractor.getTrackFormat(videoTrack);
		String mime = format.getString(MediaFormat.KEY_MIME);
		videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
		videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
		try {
			codec = MediaCodec.createDecoderByType(mime);
		} catch (Exception e) {
			System.out.println("not support mime!");
		}
		if (codec == null) {
			return false;
		}

		codec.configure(format, null, null, 0);

		// try to calculate actual stride and slice height
		MediaFormat outputFormat = codec.getOutputFormat();
		try {
			stride = outputFormat.getInteger(MediaFormat.KEY_STRIDE);
			sliceHeight = outputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
		} catch (Exception e) {
			stride = 0;
			sliceHeight = 0;
		}
		// Fall back to the video size when the codec reports no usable stride or slice height.
		if (stride == 0 || sliceHeight == 0) {
			stride = videoWidth;
			sliceHeight = videoHeight;
		}
		// The stride rounds up to a multiple of 16, so it never falls below the width: 854 becomes
		// 864. The slice height rounds to the nearest multiple of 16, with halves rounding up (as
		// GlRenderer.drawYuvFrame counts its rows): 1080 becomes 1088, 720 stays 720, 1079 becomes
		// 1072.
		stride = ((stride + 15) / 16) * 16;
		sliceHeight = ((sliceHeight + 8) / 16) * 16;

		// y chroma u chroma v
		int y_size = stride * sliceHeight;
		int c_stride = stride / 2;
		int c_sliceHeight = sliceHeight / 2;
		int c_size = c_stride * c_sliceHeight;

		// plane buffers
		yPlane = new byte[y_size];
		uPlane = new byte[c_size];
		vPlane = new byte[c_size];

		codec.start();
		return true;
	}

	/**
	 * Prepare extractor and select video track by mime header.
	 * 
	 * @return If proper track was found
	 */
	private boolean openExtractor() {
		// find video track
		extractor = new MediaExtractor();
		try {
			// The stream stays open while the extractor reads from its descriptor; closeStream()
			// closes it later.
			stream = FileCache.getInstance().openTempStream(path);
			extractor.setDataSource(stream.getFD());
		} catch (Exception e) {
			return false;
		}
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			// Only the first video track is used.
			if (mime.startsWith("video/")) {
				videoTrack = i;
				break;
			}
		}
		if (videoTrack == -1) {
			return false;
		}
		extractor.selectTrack(videoTrack);
		return true;
	}

	/**
	 * Initialize media player rendering into the surface.
	 */
	private void initMediaPlayer() {
		System.out.println("sal video init");

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setSurface(surface);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer player) {
				System.out.println("sal video trigger prepared");
				width = player.getVideoWidth();
				height = player.getVideoHeight();
				player.start();
				ready = true;
				prepared = true;
				fireStart();
				markDirty();
			}
		});
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer player) {
				System.out.println("sal video trigger seek");
				player.start();
				ready = true;
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				System.out.println("sal video trigger complete");
				if (looping) {
					player.seekTo(0);
				} else {
					ready = false;
					frameAvailable = false;
					finished = true;
					closeStream();
					notifyFinished();
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer player, int what, int extra) {
				System.out.println("sal video error(what, extra): (" + what + "," + extra + ")");
				reportFailure();
				// Returning false makes MediaPlayer also call the completion listener after this
				// one.
				return false;
			}
		});
	}

	/**
	 * Start playing using low level codec API.
	 */
	private void startCodec() {
		if (!openExtractor()) {
			// Reported as the player's error listener does.
			reportFailure();
			return;
		}
		if (!configureDecoder()) {
			return;
		}

		// textures
		textureIds = new int[3];
		textureIds[0] = GlRenderer.getInstance().generateTextureId();
		textureIds[1] = GlRenderer.getInstance().generateTextureId();
		textureIds[2] = GlRenderer.getInstance().generateTextureId();

		// context and initial state
		ready = true;
		// Set here because the SurfaceTexture callback only fires for media player output, not for
		// decoded frames copied into planes.
		frameAvailable = true;
		inputBuffers = codec.getInputBuffers();
		outputBuffers = codec.getOutputBuffers();
		bufferInfo = new MediaCodec.BufferInfo();
		startTime = System.currentTimeMillis();
		// Begin in the input state with no held output buffer.
		state = 2;
		outputIndex = -1;

		width = videoWidth;
		height = videoHeight;
		fireStart();
		markDirty();
	}

	/**
	 * Open source from cache and prepare media player.
	 */
	private void prepareMediaPlayer() {
		System.out.println("sal video load res");

		try {
			// open source stream
			stream = FileCache.getInstance().openTempStream(path);

			mediaPlayer.reset();
			mediaPlayer.setLooping(looping);
			mediaPlayer.setDataSource(stream.getFD());
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			// Reported as the player's error listener does.
			reportFailure();
		}
	}

	/**
	 * Start decoding or playback once the source is ready.
	 */
	private void tryStart() {
		if (sourceReady && !prepared) {
			// Set before starting, so this runs only once even if opening or configuring fails.
			prepared = true;
			// Close any earlier stream before openExtractor or prepareMediaPlayer opens a new one.
			closeStream();
			if (useCodec) {
				startCodec();
			} else {
				prepareMediaPlayer();
			}
		}
	}

	/**
	 * Split frame into planes.
	 * 
	 * @param packed Decoded frame data with interleaved chroma
	 */
	private void splitYuv(byte[] packed) {
		// y
		int ySize = yPlane.length;
		System.arraycopy(packed, 0, yPlane, 0, ySize);

		// u and v
		int cLength = stride * sliceHeight / 4; // assume stride is the same for luminance and chrominance
		for (int i = 0; i < cLength; i++) {
			uPlane[i] = packed[ySize + i * 2];
			vPlane[i] = packed[ySize + i * 2 + 1];
		}
	}

	/**
	 * Retrieve data from video source and enqueue it to codec.
	 */
	private void feedInput() {
		// input
		int index = codec.dequeueInputBuffer(10000);
		if (index < 0) {
			return;
		}
		ByteBuffer buffer = inputBuffers[index];
		int sampleSize = extractor.readSampleData(buffer, 0);
		// A negative size means the source is exhausted, so an empty end-of-stream buffer is
		// queued instead.
		if (sampleSize < 0) {
			codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		} else {
			codec.queueInputBuffer(index, 0, sampleSize, extractor.getSampleTime(), 0);
			extractor.advance();
		}
	}

	/**
	 * Stop codec, clear resources.
	 */
	private void releaseCodec() {
		// Setting finished first makes renderFrame stop touching the codec.
		finished = true;

		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}

		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
	}

	/**
	 * Stop player.
	 */
	private void releasePlayer() {
		if (mediaPlayer == null) {
			return;
		}

		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	/**
	 * Advance the codec: release the shown frame once it is due, feed input and read output.
	 */
	private void renderFrame() {
		if (finished) {
			return;
		}

		switch (state) {
			case 2:
				// input
				feedInput();
				// output
				readOutput();
				break;
			case 1:
				long presentationTime = bufferInfo.presentationTimeUs;
				// Keep showing the held frame until its timestamp, in microseconds divided by 1000
				// to get milliseconds, has elapsed since startTime. For example, 500000 us waits
				// 500 ms. A timestamp of 0 is shown at once.
				if (presentationTime != 0 && presentationTime / 1000 > (System.currentTimeMillis() - startTime)) {
					return;
				}

				// release buffer
				if (outputIndex >= 0) {
					// A negative index means nothing is held, for example right after a looping
					// flush.
					codec.releaseOutputBuffer(outputIndex, false /** render to surface */
					);
					state = 2;
				}
				// input
				feedInput();
				// output
				readOutput();
				break;
			case 0:
			default:
				break;
		}
	}

	/**
	 * Recalculate the vertex quad from bounds, anchor and target texture size.
	 */
	private void drawFrame() {
		// vertex bounds, texture bounds
		Bounds vBounds = getBounds();
		float left = vBounds.left;
		float top = vBounds.top;
		float drawScaleX = vBounds.width;
		float drawScaleY = vBounds.height;

		// texture screen
		Texture aImg = null;
		if (parent != null) {
			aImg = parent.getTexture();
		}

		// anchor
		if (anchorX != 0f || anchorY != 0f) {
			// The anchor offset uses the same scaled size as the quad below.
			left -= width * anchorX * drawScaleX;
			top -= height * anchorY * drawScaleY;
		}

		// bounds
		int texWidth = Engine.scaledWidth;
		int texHeight = Engine.scaledHeight;
		float[] b = { left, left + width * drawScaleX, top, top + height * drawScaleY };

		// texture size
		if (aImg != null) {
			// A parent texture's size takes the place of the scaled screen size.
			texWidth = aImg.width;
			texHeight = aImg.height;
		}

		// quad vertices
		GlUtil.getInstance().setQuad(vertexBuffer, 0, b, texWidth, texHeight);
		// Rewind so GL reads the quad from its first vertex.
		vertexBuffer.position(0);

		// done
		dirty = false;
	}

	/**
	 * Finished flag.
	 * 
	 * @return If video was finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Pause current video playing.
	 */
	public void pause() {
		// Pausing applies only to the media player path; the codec path has no pause.
		if (ready && !paused && !useCodec) {
			mediaPlayer.pause();
			paused = true;
		}
	}

	/**
	 * Play video.
	 * 
	 * @param path Source of video
	 * @param looping Looping flag
	 */
	public void play(String path, boolean looping) {
		this.path = path;
		this.looping = looping;
		finished = false;

		// if not cached, load it
		sourceReady = FileCache.getInstance().isCached(path);
		if (!sourceReady) {
			Engine.queuePreload(new String[] { path }, new JsonListener() {
				public void onJsonReady(JSONObject json) {
					// Only sets the flag; tryStart picks it up on the next update().
					sourceReady = true;
				}
			}, 1);
		}
	}

	/**
	 * Resume current paused video.
	 */
	public void resume() {
		if (ready && paused && !useCodec) {
			mediaPlayer.start();
			paused = false;
		}
	}

	/**
	 * Set json listener to be notified about end of video playing. <br>
	 * Data would be null, any other attached listeners will be overwritten.
	 * 
	 * @param newListener Attached listener to be notified about video ending
	 */
	public void setFinishListener(JsonListener newListener) {
		finishListener = newListener;
	}

	/**
	 * Destroy video player.
	 */
	@Override
	public void destroy() {
		super.destroy();

		if (useCodec) {
			releaseCodec();
		} else {
			releasePlayer();
		}
		closeStream();
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		if (textureId >= 0) {
			GlRenderer.getInstance().deleteTexture(textureId);
		}
		if (textureIds != null) {
			for (int id : textureIds) {
				GlRenderer.getInstance().deleteTexture(id);
			}
			textureIds = null;
		}

		finishListener = null;
		paused = false;
	}

	@Override
	public void draw() {
		// Nothing is drawn until playback is started, the node is visible and a frame exists.
		if (!prepared || !isVisible() || !ready || !frameAvailable) {
			return;
		}

		if (useCodec) {
			// draw
			renderFrame();
			// frameBuffer stays null until the first decoded frame is copied, so the planes hold
			// no picture before then.
			if (frameBuffer != null) {
				GlRenderer.getInstance().drawYuvFrame(textureIds, vertexBuffer, texCoordBuffer, alpha, yPlane, uPlane, vPlane, videoWidth, videoHeight);
			}
		} else {
			// draw
			surfaceTexture.updateTexImage();
			GlRenderer.getInstance().drawTexturedQuad(textureId, vertexBuffer, texCoordBuffer, alpha);
		}
	}

	@Override
	public void update() {
		// start codec or media player once the source is ready
		tryStart();

		// permitted
		if (!prepared || !isVisible() || !ready || !frameAvailable) {
			return;
		}

		// update
		super.update();

		// if dirty, recalculate the quad
		if (dirty) {
			drawFrame();
		}
	}

	/**
	 * Constructor for video player.
	 * 
	 * @param useCodec If using codec or just built-in media player
	 */
	public VideoPlayer(boolean useCodec) {
		// bounds for texture coordinates
		texCoordBuffer.put(new float[] { 0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f });
		texCoordBuffer.position(0);

		// surface for media player output
		textureId = GlRenderer.getInstance().prepareCopyTexture();
		// The surface is created in both modes, but only the media player renders into it.
		surfaceTexture = new SurfaceTexture(textureId);
		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				frameAvailable = true;
			}
		});
		surface = new Surface(surfaceTexture);

		this.useCodec = useCodec;
		if (!useCodec) {
			initMediaPlayer();
		}
	}
}
